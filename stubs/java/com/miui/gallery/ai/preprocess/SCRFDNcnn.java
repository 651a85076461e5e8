package com.miui.gallery.ai.preprocess;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.util.Log;

/**
 * Stand-in for the native SCRFD face detector (an NCNN model no registry serves). It finds faces
 * with the framework's android.media.FaceDetector instead or, where that has no native library (on
 * the JVM), as skin-coloured regions set off from the background. It can't tell people apart:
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
            int found = detector.findFaces(rgb565, new FaceDetector.Face[MAX_FACES]);
            return found > 0 ? found : skinRegions(bitmap);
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

    /**
     * Counts the skin-coloured regions (YCbCr skin range) that differ from the background (the
     * top-left pixel), cover at least 2 % of the picture and don't span it whole.
     */
    private static int skinRegions(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] skin = new boolean[w * h];
        int bg = px[0];
        for (int i = 0; i < px.length; i++) {
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, b = px[i] & 255;
            double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
            double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
            int d = Math.abs(r - ((bg >> 16) & 255)) + Math.abs(g - ((bg >> 8) & 255)) + Math.abs(b - (bg & 255));
            skin[i] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173 && d > 24;
        }
        int regions = 0;
        int[] stack = new int[w * h];
        for (int i = 0; i < skin.length; i++) {
            if (!skin[i]) continue;
            int n = 0, sp = 0, minX = w, maxX = 0, minY = h, maxY = 0;
            stack[sp++] = i;
            skin[i] = false;
            while (sp > 0) {
                int j = stack[--sp], x = j % w, y = j / w;
                n++;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? j - 1 : -1, x < w - 1 ? j + 1 : -1, y > 0 ? j - w : -1, y < h - 1 ? j + w : -1};
                for (int k : next) {
                    if (k >= 0 && skin[k]) {
                        skin[k] = false;
                        stack[sp++] = k;
                    }
                }
            }
            if (n >= w * h / 50 && maxX - minX + 1 < w && maxY - minY + 1 < h) regions++;
        }
        return regions;
    }
}
