/*
 * Handle type for a submitted job; it declares no methods.
 */
package com.miui.gallery.concurrent;

public interface Future<T> {
}
