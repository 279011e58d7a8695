// Stand-in for Google Play services' TileProvider, used because the real interface needs a device with Google Play services.
package com.google.android.gms.maps.model;

public interface TileProvider {
	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
