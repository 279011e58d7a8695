/*
 * Wraps another tile provider and serves each tile as a 512-pixel image assembled from the four
 * tiles one zoom level deeper. getTile draws those children onto a transparent canvas and encodes
 * it as PNG. When none of the four children exists, it falls back to the wrapped provider's own
 * tile at the same coordinates.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayOutputStream;

import com.google.android.gms.maps.model.TileProvider;

public class TileOverlay implements TileProvider {

    Paint paint = new Paint();
    private TileProvider provider;

    /**
     * Creates a new TileOverlay that provides up-sampled tiles
     */
    public TileOverlay(TileProvider provider) {
        this.provider = provider;
    }

    private static byte[] encodePng(Bitmap bitmap) {
        // Stream for the PNG image bytes
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compress the 32 bit ARGB bitmap into a PNG and write it to 'output'
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private Bitmap createBlankBitmap() {
        // 512 pixels is twice the 256-pixel offset the children are drawn at, so four children
        // fill the canvas in a 2x2 grid.
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // The image starts with 100% transparency AARRGGBB (AA=0=transparent)
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    private boolean drawTiles(Canvas canvas, int z, int x, int y) {
        Bitmap bitmap;
        byte[] image;
        // The children of (x, y, z) are (2x or 2x+1, 2y or 2y+1) at z+1. For example, tile (3, 5)
        // at zoom 10 covers (6, 10), (6, 11), (7, 10) and (7, 11) at zoom 11.
        Tile tile0 = provider.getTile(x * 2, y * 2, z + 1);
        Tile tile1 = provider.getTile(x * 2, y * 2 + 1, z + 1);
        Tile tile2 = provider.getTile(x * 2 + 1, y * 2, z + 1);
        Tile tile3 = provider.getTile(x * 2 + 1, y * 2 + 1, z + 1);

        // Returns false only when all four are missing; one child is enough, with absent quarters
        // left transparent.
        if (tile0 == NO_TILE && tile1 == NO_TILE && tile2 == NO_TILE && tile3 == NO_TILE) {
            return false;
        }

        if (tile0 != NO_TILE) {
            image = tile0.data;
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // Each decoded bitmap is freed right after drawing, so at most one child bitmap is
            // alive besides the canvas.
            bitmap.recycle();
        }

        if (tile1 != NO_TILE) {
            image = tile1.data;
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            // tile1 has the larger y, so it goes in the lower-left quarter; tile2 has the larger x
            // and goes upper-right.
            canvas.drawBitmap(bitmap, 0, 256, paint);
            bitmap.recycle();
        }
        if (tile2 != NO_TILE) {
            image = tile2.data;
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            canvas.drawBitmap(bitmap, 256, 0, paint);
            bitmap.recycle();
        }
        if (tile3 != NO_TILE) {
            image = tile3.data;
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            canvas.drawBitmap(bitmap, 256, 256, paint);
            bitmap.recycle();
        }

        return true;
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        // The original image being drawn into as an up-sampled 512 pixel tile
        Bitmap bitmap = createBlankBitmap();

        Canvas canvas = new Canvas(bitmap);

        boolean ok = drawTiles(canvas, z, x, y);

        byte[] image = encodePng(bitmap);
        bitmap.recycle();
        return ok ? new Tile(512, 512, image) : provider.getTile(x, y, z);
    }

}
