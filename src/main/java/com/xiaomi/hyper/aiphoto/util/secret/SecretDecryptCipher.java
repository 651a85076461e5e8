/*
 * Decrypts a stream chunk by chunk in one of two modes. FULL passes every chunk through the cipher
 * and finishes it at end of file or on a -1 length. HEADER decrypts only the first
 * mEncryptedHeaderSize bytes of the stream and copies later bytes unchanged. Each call gives
 * currentOffset as the stream position after its chunk, so chunks must come in order. Once
 * fillHeaderBuffer has stored a decrypted header, header chunks are copied from it instead of
 * being run through the cipher, and reset builds a fresh cipher from the stored key.
 */
package com.xiaomi.hyper.aiphoto.util.secret;

import com.miui.gallery.util.CryptoUtil;
import com.miui.gallery.util.logger.DefaultLogger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * 解密密码类(Cipher)，把解密过程分成 Header 和 Full两种模式。
 */
public class SecretDecryptCipher {

    //用于解密的Cipher对象
    private Cipher mCipher;
    //解密因子
    private final byte[] mKey;
    //解密模式
    private final DecryptMode mDecryptMode;
    //加密后的header大小
    private final int mEncryptedHeaderSize;
    //缓存的解密后header数据
    private byte[] mDecryptedHeaderDataBuffer = null;
    //整个文件大小
    private final long mFileSize;

    /**
     * SecretDecryptCipher的解密模式，分别为{@link #FULL}和{@link #HEADER}
     */
    public enum DecryptMode {
        /**
         * 完整解密
         */
        FULL,

        /**
         * 只解密文件头
         */
        HEADER
    }

    /**
     * 构造一个SecretDecryptCipher
     *
     * @param key         解密因子
     * @param decryptMode 解密模式，Header或者Full模式
     * @param fileSize    文件大小
     */
    public SecretDecryptCipher(byte[] key, DecryptMode decryptMode, long fileSize) {
        mKey = key;
        // A null cipher makes decrypt copy input straight to output.
        mCipher = CryptoUtil.getCipher(key, Cipher.DECRYPT_MODE);
        mDecryptMode = decryptMode;
        mFileSize = fileSize;
        // HEADER mode compares stream offsets against this size to tell header bytes from the
        // rest.
        mEncryptedHeaderSize = CryptoUtil.getEncryptedHeaderSize(fileSize);
    }

    /**
     * 在<code>DecryptMode#FULL</code>模式下进行解密
     *
     * @param inputBuf      要解密的原始数据
     * @param len           要解密数据的长度
     * @param currentOffset 读取本段数据后的流偏移
     * @param outputBuf     解密后的数据全部写入输出缓存
     * @param outputOffset  解密后的数据写入输出缓存的起始位置
     * @return 如果没有出现异常，返回写入输出缓存的字节数，否则返回-1
     */
    private int decryptModeFull(byte[] inputBuf, int len, long currentOffset, byte[] outputBuf, int outputOffset) {
        int decryptedLength = 0;

        try {
            //len == -1 说明当前doFinal了
            if (len == -1) {
                // With no more input, doFinal flushes any bytes the cipher still holds and
                // finishes the operation.
                decryptedLength = mCipher.doFinal(outputBuf,outputOffset);
            } else if (currentOffset == mFileSize) {
                // A chunk that ends exactly at the file size is the last one, so the operation
                // finishes here.
                decryptedLength = mCipher.doFinal(inputBuf, 0, len, outputBuf, outputOffset);
            } else {
                // update may return fewer bytes than len, because the cipher can hold back a
                // partial block until later input or doFinal.
                decryptedLength = mCipher.update(inputBuf, 0, len, outputBuf, outputOffset);
            }
        } catch (IllegalBlockSizeException ex) {
            DefaultLogger.e(SecretDecryptCipher.class.getSimpleName(),
                    "IllegalBlockSizeException");
            ex.printStackTrace();
            // Every failure returns -1 instead of throwing, so callers must check for it.
            decryptedLength = -1;
        } catch (BadPaddingException ex) {
            DefaultLogger.e(SecretDecryptCipher.class.getSimpleName(), "BadPaddingException");
            ex.printStackTrace();
            decryptedLength = -1;
        } catch (ShortBufferException ex) {
            DefaultLogger.e(SecretDecryptCipher.class.getSimpleName(), "ShortBufferException");
            ex.printStackTrace();
            decryptedLength = -1;
        }
        return decryptedLength;
    }

    /**
     * 在<code>DecryptMode#HEADER</code>模式下进行解密
     *
     * @param inputBuf      要解密的原始数据
     * @param len           要解密数据的长度
     * @param currentOffset 读取本段数据后的流偏移
     * @param outputBuf     解密后的数据全部写入输出缓存
     * @param outputOffset  解密后的数据写入输出缓存的起始位置
     * @return 如果没有出现异常，返回本次处理的字节数，否则返回-1
     */
    private int decryptModeHeader(byte[] inputBuf, int len, long currentOffset, byte[] outputBuf, int outputOffset) {
        if (len == -1) {
            return -1;
        }

        // 本段数据在流中的起始偏移
        long offsetDiff = currentOffset - len;
        try {
            // 本段数据完全在header之后，原样返回
            if (offsetDiff >= mEncryptedHeaderSize) {
                // The whole chunk lies past the header, so it is copied unchanged.
                System.arraycopy(inputBuf, 0, outputBuf, 0, len);
                return len;
            }

            // The chunk ends exactly at the header's end, so it is the last encrypted piece and
            // doFinal completes the header.
            if (currentOffset == mEncryptedHeaderSize) {
                if (null == mDecryptedHeaderDataBuffer) {
                    return mCipher.doFinal(inputBuf, 0, len, outputBuf, outputOffset);
                } else {
                    // The cached header is indexed by the chunk's start offset in the stream.
                    System.arraycopy(mDecryptedHeaderDataBuffer, (int) offsetDiff, outputBuf, 0, len);
                    return len;
                }
            }

            // offsetDiff < mEncryptedHeaderSize && currentOffset < mEncryptedHeaderSize
            if (currentOffset < mEncryptedHeaderSize) {
                if (null == mDecryptedHeaderDataBuffer) {
                    // The chunk lies wholly inside the header, so it is decrypted with update and
                    // the cipher stays open for the next header chunk.
                    return mCipher.update(inputBuf, 0, len, outputBuf, outputOffset);
                } else {
                    System.arraycopy(mDecryptedHeaderDataBuffer, (int) offsetDiff, outputBuf, 0, len);
                    return len;
                }
            }

            // offsetDiff < mEncryptedHeaderSize && currentOffset > mEncryptedHeaderSize
            int encryptedLength = (int) (mEncryptedHeaderSize - offsetDiff);
            int decryptedLength;
            if (null == mDecryptedHeaderDataBuffer) {
                decryptedLength = mCipher.doFinal(inputBuf, 0, encryptedLength, outputBuf, outputOffset);
            } else {
                System.arraycopy(mDecryptedHeaderDataBuffer, (int) offsetDiff, outputBuf, 0, encryptedLength);
                decryptedLength = encryptedLength;
            }
            // The unencrypted tail goes right after the decrypted header bytes in the output.
            System.arraycopy(inputBuf, encryptedLength, outputBuf, decryptedLength + outputOffset, len - encryptedLength);

            // The header must decrypt to the same length it had when encrypted; otherwise the tail
            // is misplaced relative to len, so the chunk is rejected.
            if (encryptedLength != decryptedLength) {
                DefaultLogger.e(SecretDecryptCipher.class.getSimpleName(), "decrypt fail: encryptedLength[%d], decryptedLength[%d]",
                        encryptedLength, decryptedLength);
                return -1;
            }

            return len;
        } catch (IllegalBlockSizeException ex) {
            DefaultLogger.e(SecretDecryptCipher.class.getSimpleName(),
                    "IllegalBlockSizeException");
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            DefaultLogger.e(SecretDecryptCipher.class.getSimpleName(), "BadPaddingException");
            ex.printStackTrace();
        } catch (ShortBufferException ex) {
            DefaultLogger.e(SecretDecryptCipher.class.getSimpleName(), "ShortBufferException");
            ex.printStackTrace();
        }

        // This is reached only after one of the exceptions above was logged.
        return -1;
    }

    /**
     * 解密输入流的数据
     *
     * @param inputBuf      要解密的原始数据
     * @param len           要解密数据的长度
     * @param currentOffset 读取本段数据后的流偏移
     * @param outputBuf     解密后的数据全部写入输出缓存
     * @param outputOffset  解密后的数据写入输出缓存的起始位置
     * @return 如果没有出现异常，返回本次处理的字节数，否则返回-1
     */
    public int decrypt(byte[] inputBuf, int len, long currentOffset, byte[] outputBuf, int outputOffset) {
        if (null == mCipher) {
            // With no cipher, the data is copied through unchanged and its full length is
            // reported.
            System.arraycopy(inputBuf, 0, outputBuf, 0, len);
            return len;
        }
        if (mDecryptMode == DecryptMode.FULL) {
            return decryptModeFull(inputBuf, len, currentOffset, outputBuf, outputOffset);
        } else {
            return decryptModeHeader(inputBuf, len, currentOffset, outputBuf, outputOffset);
        }
    }

    /**
     * 保存流头数据到内部缓存，后续读取header时直接使用
     *
     * @param headerBuffer 流头数据（已解密）
     */
    public void fillHeaderBuffer(byte[] headerBuffer) {
        // The array is kept as passed, and HEADER mode later reads from it at each chunk's stream
        // offset, so it must cover the header range being read.
        mDecryptedHeaderDataBuffer = headerBuffer;
    }

    /**
     * 获取解密模式
     *
     * @return 解密模式
     */
    public DecryptMode getDecryptMode() {
        return mDecryptMode;
    }

    /**
     * 返回加密时header大小
     *
     * @return 加密header大小
     */
    public int getEncryptedHeaderSize() {
        return mEncryptedHeaderSize;
    }

    /**
     * 重置解密对象，重置后解密对象进入初始可用状态。
     */
    public void reset() {
        // A new cipher lets a stream be decrypted again from its start after doFinal; the cached
        // header buffer is kept.
        mCipher = CryptoUtil.getCipher(mKey, Cipher.DECRYPT_MODE);
    }

}
