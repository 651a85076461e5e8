/*
 * Glide bitmap transformation that blurs the source into a pooled bitmap of the requested size,
 * then draws the source on top, filled with one color. Radius and color together define its
 * identity in equals, hashCode and the disk cache key, so cached results are shared only between
 * instances with matching values.
 */
package com.miui.gallery.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;
import com.miui.gallery.util.BaseBitmapUtils;
import com.miui.gallery.util.StaticContext;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import miuix.graphics.BitmapFactory;

public class GaussianColorBlur extends BitmapTransformation {
    private static final byte[] ID_BYTES =
            "com.miui.gallery.load.resource.bitmap.GaussianColorBlur.1".getBytes(Key.CHARSET);

    private final int mRadius;
    private final int mColor;

    public GaussianColorBlur(int radius, int filterColor) {
        this.mRadius = radius;
        this.mColor = filterColor;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GaussianColorBlur) {
            GaussianColorBlur other = (GaussianColorBlur) o;
            return this.mRadius == other.mRadius && this.mColor == other.mColor;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Folds the radius, then the color, into a fixed seed, so instances that equals treats as
        // equal also hash alike.
        return Util.hashCode(mColor, Util.hashCode(mRadius, -468973160));
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,
                               int outHeight) {
        Bitmap bmp = pool.get(outWidth, outHeight, BaseBitmapUtils.getAlphaSafeConfig(toTransform));
        // A pooled bitmap may be flagged opaque; forcing alpha keeps transparent areas of the
        // result transparent.
        bmp.setHasAlpha(true);
        final Bitmap ret = BitmapFactory.fastBlur(StaticContext.sGetAndroidContext(), toTransform, bmp, mRadius);
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // SRC_IN keeps each source pixel's alpha but replaces its color with mColor, so the source
        // is drawn at its own size from the top-left corner as a single-color silhouette.
        paint.setColorFilter(new BlendModeColorFilter(mColor, BlendMode.SRC_IN));
        canvas.drawBitmap(toTransform, 0.0f, 0.0f, paint);
        return ret;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Eight bytes hold two 4-byte ints, radius first and then color.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putInt(mRadius);
        buffer.putInt(mColor);
        messageDigest.update(buffer.array());
    }
}
