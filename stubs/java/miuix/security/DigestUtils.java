// Stand-in for the miuix UI library's miuix.security.DigestUtils: the digest of a stream by the
// framework's MessageDigest.
package miuix.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    /**
     * Reads the stream to its end (without closing it) and returns its digest by the named
     * algorithm, e.g. "SHA-1" or "SHA-256".
     */
    public static byte[] get(InputStream is, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            digest.update(buffer, 0, count);
        }
        return digest.digest();
    }
}
