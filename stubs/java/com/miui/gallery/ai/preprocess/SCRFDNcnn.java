package com.miui.gallery.ai.preprocess;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.util.Log;

/**
 * Stand-in for the native SCRFD face detector (an NCNN model no registry serves). It finds faces
 * with the framework's android.media.FaceDetector instead. It can't tell people apart:
 * recognition only checks that both the photo and the reference face show a face; it does not
 * compare them. The "models" hold no data, so loading and releasing them only mark the state.
 */
public class SCRFDNcnn {
    private static final String TAG = "SCRFDNcnn";
    private static final int MAX_FACES = 5;

    private boolean mModelLoaded;
    private boolean mFaceFeatureModelLoaded;

    public boolean loadModel() {
        mModelLoaded = true;
        return true;
    }

    public boolean loadFaceFeatureModel() {
        mFaceFeatureModelLoaded = true;
        return true;
    }

    /**
     * @param singleFace when true the photo must show exactly one face, else at least one
     * @return whether the photo shows the faces asked for
     */
    public boolean start(Bitmap bitmap, boolean singleFace, int originWidth, int originHeight) {
        if (!mModelLoaded) {
            return false;
        }
        int faces = countFaces(bitmap);
        Log.d(TAG, "start: " + faces + " face(s) in " + originWidth + "x" + originHeight);
        return singleFace ? faces == 1 : faces > 0;
    }

    /**
     * Passes a photo that fits start() when the reference bitmap shows a face as well.
     */
    public boolean recognition(Bitmap bitmap, Bitmap faceBitmap, boolean singleFace, int originWidth, int originHeight) {
        if (!mFaceFeatureModelLoaded || !start(bitmap, singleFace, originWidth, originHeight)) {
            return false;
        }
        return countFaces(faceBitmap) > 0;
    }

    public void release() {
        mModelLoaded = false;
    }

    public void releaseFaceFeatureModel() {
        mFaceFeatureModelLoaded = false;
    }

    private static int countFaces(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 2 || bitmap.getHeight() < 1) {
            return 0;
        }
        // FaceDetector reads RGB_565 bitmaps of even width only.
        int width = bitmap.getWidth() & ~1;
        Bitmap source = width == bitmap.getWidth() ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight());
        Bitmap rgb565 = source.copy(Bitmap.Config.RGB_565, false);
        try {
            FaceDetector detector = new FaceDetector(width, rgb565.getHeight(), MAX_FACES);
            return detector.findFaces(rgb565, new FaceDetector.Face[MAX_FACES]);
        } catch (Throwable t) {
            Log.w(TAG, "face detection failed", t);
            return 0;
        } finally {
            rgb565.recycle();
            if (source != bitmap) {
                source.recycle();
            }
        }
    }
}
