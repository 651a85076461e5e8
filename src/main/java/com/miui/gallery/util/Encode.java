package com.miui.gallery.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encode {

    private Encode() {
    }

    /**
     * @return the SHA-1 digest of the bytes as lower-case hex, or "" when there are none
     */
    public static String SHA1Encode(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
