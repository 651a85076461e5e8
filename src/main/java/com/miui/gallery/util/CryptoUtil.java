package com.miui.gallery.util;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers of the app's locally encrypted files: AES in CTR mode without padding (the ciphertext is
 * as long as the plain text), with the 16-byte key also serving as the counter's start block.
 * Small files are encrypted whole; larger ones only in their first ENCRYPTED_HEADER_SIZE bytes.
 */
public class CryptoUtil {
    private static final String TAG = "CryptoUtil";
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    private static final int KEY_SIZE = 16;
    /** Bytes at the start of a file that are encrypted. */
    private static final int ENCRYPTED_HEADER_SIZE = 1024;

    private CryptoUtil() {
    }

    /**
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return the cipher, or null when the key is not a 16-byte key
     */
    public static Cipher getCipher(byte[] key, int mode) {
        if (key == null || key.length != KEY_SIZE) {
            Log.w(TAG, "getCipher: invalid key");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return cipher;
        } catch (Exception e) {
            Log.e(TAG, "getCipher failed", e);
            return null;
        }
    }

    /**
     * @return how many bytes at the start of a file of this size are encrypted
     */
    public static int getEncryptedHeaderSize(long fileSize) {
        return (int) Math.min(fileSize, ENCRYPTED_HEADER_SIZE);
    }
}
