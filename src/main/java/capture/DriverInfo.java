/*
 * BridJ struct whose size encodes VIDIOC_QUERYCAP; three fixed-length byte arrays come first, then
 * a version, a capability bit mask and a reserved block.
 */
package capture;

public class DriverInfo extends org.bridj.StructObject
{
    /**
     * The CAP values are bits to test against capabilities with AND; 0x04000001 has both video
     * capture and streaming set.
     */
    public final static int CAP_VIDEO_CAPTURE = 1;
    public final static int CAP_VIDEO_OUTPUT  = 0x00000002;
    public final static int CAP_STREAMING     = 0x04000000;
    public final static int CAP_READWRITE     = 0x01000000;

    @org.bridj.ann.Field(0)
    @org.bridj.ann.Array(16)
    public org.bridj.Pointer<Byte>  driver;

    @org.bridj.ann.Field(1)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte>  card;

    @org.bridj.ann.Field(2)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte>  busInfo;

    @org.bridj.ann.Field(3)
    public int                      version;

    @org.bridj.ann.Field(4)
    public int                      capabilities;

    @org.bridj.ann.Field(5)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Integer> reserved;

    public DriverInfo ()
    {}

    public DriverInfo (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
