// Stand-in for the miuix UI library's miuix.graphics.BitmapFactory: fastBlur scales the source into
// the destination bitmap and blurs it there (three box-blur passes each way, close to a Gaussian).
package miuix.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapFactory {
    private static final int PASSES = 3;

    /**
     * Returns dst, holding src scaled to dst's size and blurred with the given radius in pixels.
     */
    public static Bitmap fastBlur(Context context, Bitmap src, Bitmap dst, int radius) {
        dst.eraseColor(Color.TRANSPARENT);
        new Canvas(dst).drawBitmap(src, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        if (radius <= 0) {
            return dst;
        }
        int w = dst.getWidth();
        int h = dst.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        dst.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < PASSES; i++) {
            // Each pass blurs along rows and writes transposed, so two passes cover both axes.
            blurRowsTransposed(pixels, buffer, w, h, radius);
            blurRowsTransposed(buffer, pixels, h, w, radius);
        }
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        return dst;
    }

    private static void blurRowsTransposed(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                int added = in[row + Math.min(x + r + 1, w - 1)];
                int removed = in[row + Math.max(x - r, 0)];
                a += (added >>> 24) - (removed >>> 24);
                red += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                green += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                blue += (added & 0xff) - (removed & 0xff);
            }
        }
    }
}
