package com.xiaomi.hyper.aiphoto;

/**
 * XML resource IDs, read through getXml or a preference inflater.
 */
public abstract class R$xml {
    public static int aiphoto_preference = 2132082688;
    public static int privacy_settings = 2132082691;
}
