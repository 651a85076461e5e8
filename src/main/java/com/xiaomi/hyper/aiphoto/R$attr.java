package com.xiaomi.hyper.aiphoto;

/**
 * Fields are not final, so they cannot be used as switch case labels; compare with if-else
 * instead.
 */
public abstract class R$attr {
    public static int outlineCornerRadius = 2130969444;
}
