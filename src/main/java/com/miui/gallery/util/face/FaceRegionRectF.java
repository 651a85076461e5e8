/*
 * Carries a face box as a RectF that can also pass through a Parcel together with its orientation.
 * writeToParcel writes the four edges through RectF and then adds the orientation. CREATOR reads
 * them back in that same order.
 */
package com.miui.gallery.util.face;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A face's bounding box in fractions (0..1) of its photo's width and height, with the photo's
 * EXIF orientation.
 */
public class FaceRegionRectF extends RectF {
    public final int orientation;

    public FaceRegionRectF(float left, float top, float right, float bottom, int orientation) {
        super(left, top, right, bottom);
        this.orientation = orientation;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(orientation);
    }

    public static final Parcelable.Creator<FaceRegionRectF> CREATOR = new Parcelable.Creator<FaceRegionRectF>() {
        @Override
        public FaceRegionRectF createFromParcel(Parcel in) {
            float left = in.readFloat();
            float top = in.readFloat();
            float right = in.readFloat();
            float bottom = in.readFloat();
            // The orientation is read last because writeToParcel writes it after the four edges;
            // changing the order on either side breaks every parcel.
            return new FaceRegionRectF(left, top, right, bottom, in.readInt());
        }

        @Override
        public FaceRegionRectF[] newArray(int size) {
            return new FaceRegionRectF[size];
        }
    };
}
