/*
 * Gives an InputStream over a ParcelFileDescriptor whose reads all go through a
 * SecretDecryptFileChannelWrapper, so callers receive decrypted bytes. A Builder creates the
 * stream, and build() then checks the key and file size before calling init, which creates the
 * cipher and the wrapper channel. getChannel returns the wrapper, which is null until build() has
 * run, so the stream must be built before any read. Every read overload goes through that channel,
 * which keeps the position and the cipher state in step.
 */
package com.xiaomi.hyper.aiphoto.util.secret;

import android.os.ParcelFileDescriptor;

import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.util.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SecretDecryptFileInputStreamWrapper extends ParcelFileDescriptor.AutoCloseInputStream {
    private SecretDecryptFileChannelWrapper mChannelWrapper;

    // Created through Builder
    SecretDecryptFileInputStreamWrapper(ParcelFileDescriptor fd) {
        super(fd);
    }

    private void initChannel(SecretDecryptCipher decryptCipher) {
        // Only the first init creates a channel; a later call keeps the existing wrapper and its
        // cipher.
        if (mChannelWrapper == null) {
            // super.getChannel gives the raw channel of the descriptor, which the wrapper
            // decrypts.
            FileChannel channel = super.getChannel();
            mChannelWrapper = new SecretDecryptFileChannelWrapper(channel, decryptCipher);
        }
    }

    @Override
    public FileChannel getChannel() {
        return mChannelWrapper;
    }

    protected void init(byte[] secretKey, SecretDecryptCipher.DecryptMode decryptMode, long fileSize) {
        initChannel(new SecretDecryptCipher(secretKey, decryptMode, fileSize));
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        if (getChannel().read(ByteBuffer.wrap(buffer)) == -1) {
            return -1;
        }
        // The mask maps the byte to 0 to 255, so a byte of 0xFF isn't confused with the -1
        // end-of-stream value.
        return buffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return getChannel().read(ByteBuffer.wrap(buffer));
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int readCount;
        // Reads into a temporary array of length bytes, then copies only the bytes that arrived to
        // offset; on 0 or -1 nothing is copied.
        byte[] tmpBuffer = new byte[length];
        readCount = getChannel().read(ByteBuffer.wrap(tmpBuffer));
        if (readCount > 0) {
            System.arraycopy(tmpBuffer, 0, buffer, offset, readCount);
        }
        return readCount;
    }

    public static class Builder {
        private long fileSize;
        private byte[] secretKey = null;
        /**
         * FULL is the default unless isVideo(true) selects HEADER.
         */
        private SecretDecryptCipher.DecryptMode decryptMode = SecretDecryptCipher.DecryptMode.FULL;
        private SecretDecryptFileInputStreamWrapper wrapper;

        public Builder(ParcelFileDescriptor fd) {
            wrapper = new SecretDecryptFileInputStreamWrapper(fd);
        }

        public SecretDecryptFileInputStreamWrapper build() throws IOException {
            if (null == wrapper) {
                DefaultLogger.e("SecretDecryptFileInputStreamWrapper", "wrapper null!");
                throw new IOException();
            }
            // A key that is missing or not exactly 16 bytes is replaced by the local secret key
            // instead of failing.
            if (null == secretKey || secretKey.length != 16) {
                DefaultLogger.e("SecretDecryptFileInputStreamWrapper", "wrong format key");
                secretKey = FileUtils.getLocalSecretKey();
            }
            // fileSize is required; the unset default of 0 makes build fail.
            if (fileSize == 0) {
                DefaultLogger.e("SecretDecryptFileInputStreamWrapper", "fileSize can't be zero");
                throw new IOException();
            }
            wrapper.init(secretKey, decryptMode, fileSize);
            return wrapper;
        }

        public Builder secretKey(byte[] secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder fileSize(long fileSize){
            this.fileSize = fileSize;
            return this;
        }

        public Builder isVideo(boolean isVideo){
            if(isVideo){
                this.decryptMode = SecretDecryptCipher.DecryptMode.HEADER;
            }else{
                this.decryptMode = SecretDecryptCipher.DecryptMode.FULL;
            }
            return this;
        }
    }
}
