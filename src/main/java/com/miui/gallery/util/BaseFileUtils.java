package com.miui.gallery.util;

/**
 * Base of the app's FileUtils; the file helpers the app uses are declared there.
 */
public abstract class BaseFileUtils {
}
