/*
 * Describes a run of bytes inside an array by offset and length, with equality and hashing based
 * on the bytes in that run, not on which array holds them.
 */
package capture;

public final class ByteSlice {

    public final byte[] data;

    public final int offset;

    public final int length;

    public ByteSlice(final int length) {
        this(new byte[length]);
    }

    public ByteSlice(final byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Views from offset to the array's end, since the main constructor cuts data.length down to
     * what is left.
     */
    public ByteSlice(final byte[] data, final int offset) {
        this(data, offset, data.length);
    }

    public ByteSlice(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.offset = offset;
        // Keeps the run inside the array: a 10-byte array with offset 4 and length 10 gets length
        // 6.
        this.length = Math.min(length, data.length - offset);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof ByteSlice)) {
            return false;
        }
        final ByteSlice other = (ByteSlice) o;
        // Runs of equal length are compared byte by byte, each from its own offset.
        if (length != other.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (data[offset + i] != other.data[other.offset + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the contents only, as equals compares them.
        int hash = 1;
        for (int i = 0; i < length; i++) {
            hash = 31 * hash + data[offset + i];
        }
        return hash;
    }

}
