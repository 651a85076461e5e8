/*
 * Checked wrapper for server failures raised by the providers; its message is the wrapped
 * exception's toString, class name included.
 */
package com.xiaomi.hyper.aiphoto.cloud;

public class GalleryMiCloudServerException extends Exception {
    private Exception mCloudServerException;

    public GalleryMiCloudServerException(Exception cloudServerException) {
        mCloudServerException = cloudServerException;
    }

    @Override
    public String getMessage() {
        return mCloudServerException.toString();
    }
}
