/*
 * Gives a FileChannel over an encrypted file that decrypts bytes as they are read, keeping a
 * SecretDecryptCipher in step with the delegate channel's position. Each read pulls encrypted
 * bytes from the delegate and passes them, along with the delegate's position after that read, to
 * the cipher. The cipher's state follows the byte stream, so moving the position replays it.
 * Moving backward resets the cipher and re-decrypts from the start of the file in 4096-byte
 * chunks, and moving forward decrypts and discards the bytes in between. In HEADER mode the
 * constructor decrypts the header once up front; writes, locks, mapping and transfers go straight
 * to the delegate.
 */
package com.xiaomi.hyper.aiphoto.util.secret;

import com.miui.gallery.util.logger.DefaultLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class SecretDecryptFileChannelWrapper extends FileChannel {

    /**
     * Underlying channel that holds the encrypted bytes; its position is the position this wrapper
     * reports.
     */
    private final FileChannel mDelegateChannel;
    /**
     * Stateful decryptor; its state must match the delegate's position for reads to decrypt
     * correctly.
     */
    private final SecretDecryptCipher mDecryptCipher;

    /**
     * Both fields are assigned before fillCipherHeaderBuffer runs, because that method uses the
     * cipher and the channel; when it returns, the delegate is back at 0.
     */
    public SecretDecryptFileChannelWrapper(FileChannel channel,
                                           SecretDecryptCipher decryptCipher) {
        mDelegateChannel = channel;
        mDecryptCipher = decryptCipher;
        fillCipherHeaderBuffer();
    }

    /**
     * Only in HEADER mode: decrypts the first getEncryptedHeaderSize() bytes once and, if that
     * succeeds, hands them to fillHeaderBuffer. Any exception is printed and swallowed, so
     * construction never fails here.
     */
    private void fillCipherHeaderBuffer() {
        if (mDecryptCipher.getDecryptMode() != SecretDecryptCipher.DecryptMode.HEADER) {
            return;
        }
        try {
            mDelegateChannel.position(0);
            // Both buffers are sized to the header so a single read and decrypt covers it; a
            // shorter file gives a smaller readCount.
            byte[] encryptedByteBuffer = new byte[mDecryptCipher.getEncryptedHeaderSize()];
            byte[] decryptedByteBuffer = new byte[mDecryptCipher.getEncryptedHeaderSize()];
            int readCount = mDelegateChannel.read(ByteBuffer.wrap(encryptedByteBuffer));
            // The position passed is the delegate's position after the read, that is, the end of
            // the header bytes just read.
            int decryptedCount = mDecryptCipher.decrypt(encryptedByteBuffer, readCount, mDelegateChannel.position(), decryptedByteBuffer, 0);
            // Reset after the header pass so later reads start from a fresh cipher, matching the
            // rewind to 0 below. A failed pass caches no header, so header reads go to the cipher.
            mDecryptCipher.reset();
            if (decryptedCount != -1) {
                mDecryptCipher.fillHeaderBuffer(decryptedByteBuffer);
            }
            mDelegateChannel.position(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Replays the cipher from the start of the file up to the given position.
    private void seekCipherFromHead(long position) throws IOException {
        // Resetting and rewinding first means the chunks below feed the cipher the same byte
        // sequence as a read from the start.
        mDecryptCipher.reset();
        mDelegateChannel.position(0);
        // Targets of 4096 bytes or less take one read and one decrypt; the decrypted output is
        // thrown away, since only the cipher state matters.
        if (position <= 4096) {
            byte[] encryptedByteBuffer = new byte[(int) position];
            byte[] decryptedByteBuffer = new byte[(int) position];
            int readCount = mDelegateChannel.read(ByteBuffer.wrap(encryptedByteBuffer));
            mDecryptCipher.decrypt(encryptedByteBuffer, readCount, mDelegateChannel.position(), decryptedByteBuffer, 0);
            return;
        }
        byte[] encryptedByteBuffer = new byte[4096];
        byte[] destByteBuffer = new byte[4096];
        // Example: position 10000 replays chunks of 4096, 4096 and then 1808 bytes, after which
        // count reaches 0.
        long count = position;
        while (count > 0) {
            int seekCount;
            if (count > 4096) {
                seekCount = 4096;
            } else {
                seekCount = (int) count;
            }
            // The last partial chunk gets its own smaller buffer so the replay doesn't read past
            // the target position.
            if (seekCount != 4096) {
                encryptedByteBuffer = new byte[seekCount];
            }
            int readCount = mDelegateChannel.read(ByteBuffer.wrap(encryptedByteBuffer));
            // The end of the file ends the replay; position() then sets the delegate past it.
            if (readCount == -1) {
                break;
            }
            mDecryptCipher.decrypt(encryptedByteBuffer, readCount, mDelegateChannel.position(), destByteBuffer, 0);
            // Subtracting the bytes actually read, not seekCount, makes a short read repeat the
            // missing part in the next pass.
            count -= readCount;
        }
    }

    /**
     * Called before the delegate moves, so position() here still gives the old position and
     * decides between replaying from the start and skipping forward.
     */
    private void seekCipherToPosition(long position) throws IOException {
        if (position == position()) {
            return;
        }
        if (position < position()) {
            seekCipherFromHead(position);
        } else {
            seekToLargerPosition(position);
        }
    }

    // Advances the cipher from the current position to a later one.
    private void seekToLargerPosition(long newPosition) throws IOException {
        if (newPosition == position()) {
            return;
        }
        // Example: moving from 100 to 5000 gives count 4900, which is decrypted as 4096 bytes and
        // then 804, starting at the current delegate position.
        long count = newPosition - position();
        if (count < 0) {
            throw new IOException("error position");
        }
        if (count <= 4096) {
            byte[] encryptedByteBuffer = new byte[(int) count];
            byte[] destByteBuffer = new byte[(int) count];
            int readCount = mDelegateChannel.read(ByteBuffer.wrap(encryptedByteBuffer));
            mDecryptCipher.decrypt(encryptedByteBuffer, readCount, mDelegateChannel.position(), destByteBuffer, 0);
            return;
        }
        byte[] encryptedByteBuffer = new byte[4096];
        byte[] destByteBuffer = new byte[4096];
        while (count > 0) {
            int seekCount;
            if (count > 4096) {
                seekCount = 4096;
            } else {
                seekCount = (int) count;
            }
            if (seekCount != 4096) {
                encryptedByteBuffer = new byte[seekCount];
            }
            int readCount = mDelegateChannel.read(ByteBuffer.wrap(encryptedByteBuffer));
            if (readCount == -1) {
                break;
            }
            mDecryptCipher.decrypt(encryptedByteBuffer, readCount, mDelegateChannel.position(), destByteBuffer, 0);
            count -= readCount;
        }
    }

    @Override
    public void force(boolean metaData) throws IOException {
        mDelegateChannel.force(metaData);
    }

    @Override
    protected void implCloseChannel() throws IOException {
        mDelegateChannel.close();
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) throws IOException {
        return mDelegateChannel.lock(position, size, shared);
    }

    /**
     * Mapping and transfers use the delegate directly, so the bytes they give are the stored,
     * encrypted ones and the cipher doesn't advance.
     */
    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        return mDelegateChannel.map(mode, position, size);
    }

    @Override
    public long position() throws IOException {
        return mDelegateChannel.position();
    }

    @Override
    public FileChannel position(long newPosition) throws IOException {
        if (position() == newPosition) {
            return this;
        }
        // Position 0 only needs a fresh cipher, with no bytes replayed.
        if (newPosition == 0) {
            mDecryptCipher.reset();
        } else {
            seekCipherToPosition(newPosition);
        }
        // Setting the delegate again covers a replay that stopped early at end of file and leaves
        // the channel exactly at newPosition.
        mDelegateChannel.position(newPosition);
        return this;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Reads up to dst's remaining bytes and puts them at its position, which advances.
        byte[] encryptedByteBuffer = new byte[dst.remaining()];
        int readCount = mDelegateChannel.read(ByteBuffer.wrap(encryptedByteBuffer));
        if (readCount == -1) {
            return -1;
        }
        // Sized to the bytes actually read, so a short read at the end of the file decrypts only
        // what arrived.
        byte[] destBytes = new byte[readCount];
        // position() is now past the bytes just read, which is the offset the cipher receives for
        // this chunk.
        readCount = mDecryptCipher.decrypt(encryptedByteBuffer, readCount, position(), destBytes, 0);
        // A failed decrypt is reported as end of stream, and dst is left untouched.
        if (readCount == -1) {
            DefaultLogger.e("SecretDecryptFileChannelWrapper", "decrypt fail");
            return -1;
        } else {
            dst.put(destBytes, 0, readCount);
        }
        return readCount;
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        // The cipher is moved to position for the read, and the channel's position is put back.
        long oldPosition = position();
        position(position);
        try {
            return read(dst);
        } finally {
            // Runs even when the read throws; moving back to a lower oldPosition replays the
            // cipher from the start of the file.
            position(oldPosition);
        }
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) {
        DefaultLogger.d("SecretDecryptFileChannelWrapper", "read(ByteBuffer[] dsts, int offset, int length)");
        return 0;
    }

    @Override
    public long size() throws IOException {
        return mDelegateChannel.size();
    }

    @Override
    public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
        return mDelegateChannel.transferFrom(src, position, count);
    }

    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        return mDelegateChannel.transferTo(position, count, target);
    }

    @Override
    public FileChannel truncate(long size) throws IOException {
        mDelegateChannel.truncate(size);
        return this;
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        return mDelegateChannel.tryLock(position, size, shared);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return mDelegateChannel.write(src);
    }

    @Override
    public int write(ByteBuffer src, long position) throws IOException {
        return mDelegateChannel.write(src, position);
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        return mDelegateChannel.write(srcs, offset, length);
    }
}
