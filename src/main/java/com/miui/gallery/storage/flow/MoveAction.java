/*
 * Holds a source and a destination path and, on run, hands the whole move to
 * ActionDependent.moveFile, returning its success flag; no permission lookup is made here.
 */
package com.miui.gallery.storage.flow;

import com.miui.gallery.storage.ActionDependent;

/**
 * Moves a file to a destination path.
 */
public class MoveAction {
    private final String mPath;
    private final String mDestination;
    private final ActionDependent mDependent;

    public MoveAction(String path, String destination, ActionDependent dependent) {
        mPath = path;
        mDestination = destination;
        mDependent = dependent;
    }

    public boolean run() {
        return mDependent.moveFile(mPath, mDestination);
    }
}
