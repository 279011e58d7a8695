/*
 * Checks that TileOverlay answers a tile request by joining the provider's four child tiles from
 * the next zoom level into one 512-pixel tile, and that it returns the provider's own tile when no
 * child exists.
 */
package app.util;

import static com.google.android.gms.maps.model.TileProvider.NO_TILE;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileOverlayTest {

	/**
	 * A 256-pixel square PNG filled with one colour, so each child can be told apart by a single
	 * pixel.
	 */
	static Tile solid(int color) {
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new Tile(256, 256, png.toByteArray());
	}

	@Test
	public void joinsTheFourChildTilesIntoOne512PixelTile() {
		// zoom 4 holds the children of tile (3, 5) at zoom 3, all but (7, 11)
		TileProvider provider = (x, y, z) -> z != 4 || (x == 7 && y == 11) ? NO_TILE
				: solid(0xff000000 | (x == 6 ? 0xff0000 : 0x00ff00) | (y == 10 ? 0x0000ff : 0));
		Tile tile = new TileOverlay(provider).getTile(3, 5, 3);
		Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		assertEquals(512, tile.width);
		assertEquals(512, image.getWidth());
		// The children of (3, 5) are x 6 to 7 and y 10 to 11; x picks the column and y the row:
		// (6, 10), red plus blue, at top left, (6, 11), red, at bottom left, (7, 10), green plus
		// blue, at top right, and the missing (7, 11) leaves bottom right transparent.
		assertEquals(0xffff00ff, image.getPixel(100, 100));
		assertEquals(0xffff0000, image.getPixel(100, 400));
		assertEquals(0xff00ffff, image.getPixel(400, 100));
		assertEquals(0, image.getPixel(400, 400));
	}

	@Test
	public void fallsBackToTheProvidersOwnTileWithoutChildren() {
		Tile own = solid(0xff808080);
		TileProvider provider = (x, y, z) -> z == 3 && x == 3 && y == 5 ? own : NO_TILE;
		// Without children the provider's tile is returned as the very same object.
		assertSame(own, new TileOverlay(provider).getTile(3, 5, 3));
	}
}
