/*
 * Maps the V4L2 tuner frequency for BridJ ioctl calls.
 */
package capture;

/**
 * v4l2_frequency, 44 bytes.
 */
public class Frequency extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                          tuner;

    @org.bridj.ann.Field(1)
    public int                          type;

    @org.bridj.ann.Field(2)
    public int                          frequency;

    /**
     * Offsets: tuner 0, type 4, frequency 8; eight ints from 12 give 12 + 32 = 44 bytes.
     */
    @org.bridj.ann.Field(3)
    @org.bridj.ann.Array(8)
    public org.bridj.Pointer<Integer>   reserved;

    public Frequency ()
    {}

    public Frequency (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
