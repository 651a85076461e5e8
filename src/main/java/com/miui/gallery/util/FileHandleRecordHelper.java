package com.miui.gallery.util;

public class FileHandleRecordHelper {

    private FileHandleRecordHelper() {
    }

    /**
     * @return the invoker tag of a file operation: the caller's tag and the action, e.g.
     * "AiPhotoPageFragment#doSaving"
     */
    public static String appendInvokerTag(String tag, String action) {
        return tag + "#" + action;
    }
}
