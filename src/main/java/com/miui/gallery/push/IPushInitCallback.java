/*
 * Callback type passed to push initialization; it declares no methods.
 */
package com.miui.gallery.push;

public interface IPushInitCallback {
}
