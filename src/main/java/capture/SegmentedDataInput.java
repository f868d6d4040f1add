/*
 * Reads an ordered array of byte slices as one continuous stream, decoding DataInput values in
 * big-endian order and allowing random access through seek. Three cursors move together:
 * segmentIndex picks the slice, segmentPos indexes that slice's data array directly with its
 * offset included, and position counts bytes across all slices. Reads advance all three, and seek
 * recomputes them from the slice lengths. The typed readers check available first, so they throw
 * EOFException rather than return a partly read value.
 */
package capture;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class SegmentedDataInput extends SeekableInputStream implements DataInput {

    private static final String MESSAGE_NOT_AVAILABLE = "Data is not available";

    private final ByteSlice[] segments;

    /**
     * Sum of all slice lengths, fixed at construction; available, length and seek all measure
     * against it.
     */
    private final int totalLength;

    private int segmentIndex = 0;

    /**
     * An index into the current slice's data array, not relative to the slice, so it runs from
     * offset to offset plus length.
     */
    private int segmentPos = 0;

    private int position = 0;

    public SegmentedDataInput(final ByteSlice[] segments) {
        // At least one segment is needed, since the first one's offset is read here.
        this.segments = segments;
        this.totalLength = sumLengths(this.segments);
        this.segmentIndex = 0;
        this.segmentPos = this.segments[this.segmentIndex].offset;
        this.position = 0;
    }

    @Override
    public int available() throws IOException {
        return Math.max(0, this.totalLength - position);
    }

    @Override
    public int read() throws IOException {
        // Since a byte is still left, the loop below stops on a later slice before passing the
        // last one.
        if (this.available() == 0) {
            return -1;
        }
        ByteSlice segment = this.segments[this.segmentIndex];
        // Moves past the current segment once it is used up, and past any empty segments after it.
        while (this.segmentPos - segment.offset == segment.length) {
            segment = this.segments[++this.segmentIndex];
            this.segmentPos = segment.offset;
        }
        position++;
        return segment.data[this.segmentPos++] & 255; // convert to unsigned value
    }

    @Override
    public int read(final byte[] destination, final int offset, final int length)
            throws IOException {
        if (this.available() == 0) {
            return -1;
        }
        int currentOffset = offset;
        int currentLength = length;

        int count = 0;
        while (currentLength > 0) {
            ByteSlice segment = this.segments[this.segmentIndex];
            // Bytes left in this slice, found by turning segmentPos back into a slice-relative
            // index.
            int bytesRemaining = segment.length - (this.segmentPos - segment.offset);
            // When the request fits exactly, segmentPos is left at the slice's end; the next call
            // moves on through read()'s loop or this method's else branch.
            if (bytesRemaining >= currentLength) {
                System.arraycopy(segment.data, this.segmentPos, destination, currentOffset,
                                 currentLength);
                this.segmentPos += currentLength;
                count += currentLength;
                currentLength = 0;
            } else {
                System.arraycopy(segment.data, this.segmentPos, destination, currentOffset,
                                 bytesRemaining);
                count += bytesRemaining;
                currentLength -= bytesRemaining;
                currentOffset += bytesRemaining;
                // Running off the last slice returns fewer bytes than asked and leaves available
                // at 0, so later reads return -1. Slices of 3 and 5 bytes, asked for 10 from the
                // start, copy 3 then 5 and return 8.
                if (++this.segmentIndex == this.segments.length) {
                    break;
                }
                this.segmentPos = this.segments[this.segmentIndex].offset;
            }
        }
        position += count;
        return count;
    }

    @Override
    public long skip(final long n) throws IOException {
        if (n < 0) {
            return 0;
        }
        int i;
        // Skips by reading one byte at a time, so the cost grows with n; a short skip returns how
        // many bytes were passed.
        for (i = 0; i < n; i++) {
            if (this.available() == 0) {
                return i;
            }
            this.read();
        }
        return n;
    }

    @Override
    public long position() throws IOException {
        return position;
    }

    @Override
    public long length() throws IOException {
        return totalLength;
    }

    @Override
    public void seek(final long position) throws IOException {
        checkPosition(position, totalLength);

        long sum = 0;
        int i;
        for (i = 0; i < segments.length; i++) {
            ByteSlice segment = segments[i];
            sum += segment.length;
            // The >= test puts a position on a boundary at the end of the earlier slice, which
            // read() then steps past: with slices of 3 and 5 bytes at offset 0, seek(3) gives
            // slice 0 at index 3, and seek(4) gives slice 1 at index 5 - (8 - 4) = 1.
            if (sum >= position) {
                this.segmentIndex = i;
                // sum is the end of this segment, so step back from its end
                this.segmentPos = (int) (segment.offset + segment.length - (sum - position));
                this.position = (int) position;
                break;
            }
        }
    }

    @Override
    public boolean readBoolean() throws EOFException, IOException {
        if (this.available() > 0) {
            // Any nonzero byte reads as true.
            return this.read() != 0;
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public byte readByte() throws EOFException, IOException {
        if (this.available() > 0) {
            // The cast keeps the byte signed, unlike readUnsignedByte.
            return (byte) this.read();
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public char readChar() throws EOFException, IOException {
        if (this.available() > 1) {
            int ch1 = read() & 255;
            int ch2 = read() & 255;
            if ((ch1 | ch2) < 0) {
                throw new EOFException("Unknown char");
            }
            // The first byte is the high half, as in DataInput.
            return (char) ((ch1 << 8) + (ch2 << 0));
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public double readDouble() throws EOFException, IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws EOFException, IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public void readFully(final byte[] dest) throws EOFException, IOException {
        readFully(dest, 0, dest.length);
    }

    @Override
    public void readFully(final byte[] dest, final int offset, final int length)
            throws EOFException, IOException {
        // One read call copies across all segments, so it fills dest once length bytes are left.
        if (this.available() < length) {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
        read(dest, offset, length);
    }

    @Override
    public int readInt() throws EOFException, IOException {
        if (this.available() > 3) {
            int b1 = read() & 255;
            int b2 = read() & 255;
            int b3 = read() & 255;
            int b4 = read() & 255;
            // Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
            return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public String readLine() throws EOFException, IOException {
        throw new IOException("Method is not supported");
    }

    @Override
    public long readLong() throws EOFException, IOException {
        if (this.available() > 7) {
            // Each byte is widened to long before shifting, since an int shifted by 32 or more
            // would wrap its shift count.
            long b1 = read() & 255;
            long b2 = read() & 255;
            long b3 = read() & 255;
            long b4 = read() & 255;
            long b5 = read() & 255;
            long b6 = read() & 255;
            long b7 = read() & 255;
            long b8 = read() & 255;
            return (b1 << 56) + (b2 << 48) + (b3 << 40) + (b4 << 32) + (b5 << 24)
                    + (b6 << 16) + (b7 << 8) + (b8 << 0);
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public short readShort() throws EOFException, IOException {
        if (this.available() > 1) {
            int b1 = read() & 255;
            int b2 = read() & 255;
            // The short cast makes results above 32767 negative: bytes 0xFF 0xFE give -2.
            return (short) ((b1 << 8) + (b2 << 0));
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public String readUTF() throws EOFException, IOException {
        // The two-byte length prefix is unsigned, as in DataInput.
        int length = this.readUnsignedShort();

        // The stream itself, now just past the prefix, is passed on with the decoded length.
        return ByteCodec.readUtf8((InputStream) this, length);
    }

    @Override
    public int readUnsignedByte() throws EOFException, IOException {
        if (this.available() > 0) {
            return read() & 255;
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public int readUnsignedShort() throws EOFException, IOException {
        if (this.available() > 1) {
            int ch1 = read() & 255;
            int ch2 = read() & 255;
            // With no short cast the result stays in 0 to 65535.
            return ((ch1 << 8) + (ch2 << 0));
        } else {
            throw new EOFException(MESSAGE_NOT_AVAILABLE);
        }
    }

    @Override
    public int skipBytes(final int n) throws EOFException, IOException {
        // The cast cannot overflow, as skip never returns more than n.
        return (int) skip(n);
    }

    public final int getPosition() {
        return position;
    }

    private static int sumLengths(final ByteSlice[] segments) {
        int total = 0;
        for (final ByteSlice item : segments) {
            total += item.length;
        }
        return total;
    }

}
