/*
 * Three-value state enum, SUCCESS, ERROR or LOADING, with no attached data.
 */
package com.xiaomi.hyper.aiphoto.ai.arch;

public enum Status {
    SUCCESS,
    ERROR,
    LOADING
}
