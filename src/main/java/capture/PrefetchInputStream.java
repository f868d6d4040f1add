package capture;

import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>InputStream</code> wrapper that will prefetch a piece of {@link InputStream}
 * data into an internal buffer for next reading operation.
 */
public final class PrefetchInputStream extends InputStream {

    /**
     * The <code>InputStream</code> from which data is prefetched.
     */
    private final InputStream source;

    /**
     * Holds prefetched bytes; the unread part starts at bufferPos and spans bufferRemaining bytes.
     */
    private final byte[] buffer;

    private int bufferPos;

    private int bufferRemaining;

    /**
     * @param source {@link InputStream} to prefetch.
     * @param bufferSize size of the internal buffer.
     */
    public PrefetchInputStream(final InputStream source, final int bufferSize) {
        this(source, new byte[bufferSize]);
    }

    public PrefetchInputStream(final InputStream source) {
        // Default buffer of 32 KiB, i.e. 32 * 1024 = 32768 bytes.
        this(source, 32 * 1024);
    }

    /**
     * Constructs a new <code>PrefetchInputStream</code> that uses the given buffer.
     *
     * @param source {@link InputStream} to prefetch.
     * @param buffer internal buffer for prefetched data.
     */
    public PrefetchInputStream(final InputStream source, final byte[] buffer) {
        this.source = source;
        this.buffer = buffer;
        bufferPos = 0;
        this.bufferRemaining = 0;
    }

    /**
     * Returns an estimate of the number of bytes available in the current
     * buffer and number of bytes that can be read from the
     * underlying stream without blocking.
     */
    @Override
    public final int available() throws IOException {
        // Buffered bytes are counted on top of what the source reports, so the sum covers both.
        return bufferRemaining + source.available();
    }

    @Override
    public int read() throws IOException {
        // The buffer is refilled only once it is fully drained.
        if (bufferRemaining == 0) {
            // Refills take as many bytes as the source reports available, and wait for one byte
            // when it reports 0; -1 is returned only at the source's end of stream.
            int count = Math.max(1, source.available());
            // With a 32768-byte buffer and 100000 bytes available, one refill loads 32768 bytes,
            // or fewer if the source's read returns fewer.
            bufferPos = 0;
            bufferRemaining = source.read(buffer, bufferPos, Math.min(buffer.length, count));
            if (bufferRemaining <= 0) {
                bufferRemaining = 0;
                return -1;
            }
        }
        bufferRemaining--;
        // Masking keeps the result in 0..255 so a byte 0xFF is not confused with -1 at end of
        // stream.
        return buffer[bufferPos++] & 255; //convert to unsigned value
    }

    /**
     * Serves buffered bytes first, then reads the rest straight from the source.
     */
    @Override
    public int read(final byte[] destination, final int offset, final int length)
            throws IOException {
        int bytesRead = 0;
        int currentOffset = offset;
        int currentLength = length;
        if (bufferRemaining > 0) {
            int count = Math.min(bufferRemaining, currentLength);
            System.arraycopy(buffer, bufferPos, destination, currentOffset, count);

            bufferPos += count;
            bufferRemaining -= count;

            currentOffset += count;
            currentLength -= count;
            bytesRead += count;
        }
        // At end of stream the source's -1 is not counted; -1 is returned only if nothing was read.
        if (currentLength > 0) {
            final int count = source.read(destination, currentOffset, currentLength);
            if (count < 0) {
                return bytesRead == 0 ? -1 : bytesRead;
            }
            bytesRead += count;
        }
        return bytesRead;
    }

    /**
     * Skips buffered bytes before asking the source to skip the remainder.
     */
    @Override
    public long skip(final long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long bytesSkipped = 0;
        long bytesRemaining = n;
        if (bufferRemaining > 0) {
            long count = Math.min(bufferRemaining, bytesRemaining);
            bufferPos += count;
            bufferRemaining -= count;
            bytesRemaining -= count;
            bytesSkipped += count;
        }
        if (bytesRemaining > 0) {
            bytesSkipped += source.skip(bytesRemaining);
        }
        return bytesSkipped;
    }

    @Override
    public void close() throws IOException {
        // Closing this stream also closes the wrapped source.
        this.source.close();
    }

}
