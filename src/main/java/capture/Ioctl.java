package capture;

/**
 * Builds ioctl request codes as the Linux _IOR, _IOWR and _IOW macros do:
 * (direction << 30) | (size << 16) | (type << 8) | number.
 */
public final class Ioctl
{
    private Ioctl ()
    {}

    private static int encode (final int direction, final int type, final int nr, final long size)
    {
        // size has 14 bits (16 to 29), type and number 8 bits each; wider values spill into the
        // next field. Example: encodeReadWrite('v', 2, 48) = 0xC0307602.
        return (direction << 30) | ((int) size << 16) | (type << 8) | nr;
    }

    /**
     * _IOR: the driver writes the argument.
     */
    public static int encodeRead (final int type, final int nr, final long size)
    {
        return encode (2, type, nr, size);
    }

    /**
     * _IOR with no argument size.
     */
    public static int encodeRead (final int type, final int nr)
    {
        // Size 0 for requests without an argument struct.
        return encodeRead (type, nr, 0);
    }

    /**
     * _IOWR: the argument is passed to the driver and written back.
     */
    public static int encodeReadWrite (final int type, final int nr, final long size)
    {
        return encode (3, type, nr, size);
    }

    /**
     * _IOW: the driver reads the argument.
     */
    public static int encodeWrite (final int type, final int nr, final long size)
    {
        return encode (1, type, nr, size);
    }
}
