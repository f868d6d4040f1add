/*
 * Maps the V4L1 channel description for BridJ ioctl calls.
 */
package capture;

/**
 * V4L1 video_channel, 48 bytes.
 */
public class FormatDescription extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                          channel;

    /**
     * 32 bytes at offset 4, after channel.
     */
    @org.bridj.ann.Field(1)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte>      name;

    @org.bridj.ann.Field(2)
    public int                          tuners;

    @org.bridj.ann.Field(3)
    public int                          flags;

    /**
     * tuners is at 36 and flags at 40; type at 44 and norm at 46 end the struct at 48 bytes.
     */
    @org.bridj.ann.Field(4)
    public short                        type;

    @org.bridj.ann.Field(5)
    public short                        norm;

    public FormatDescription ()
    {}

    public FormatDescription (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
