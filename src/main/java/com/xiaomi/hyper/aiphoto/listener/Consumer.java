package com.xiaomi.hyper.aiphoto.listener;

/**
 * Consumes the given component
 */
public interface Consumer<T> {
    boolean consume(T t);
}
