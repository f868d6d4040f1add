/*
 * Maps the V4L2 buffer request for BridJ, read and written through ioctl calls.
 */
package capture;

/**
 * v4l2_requestbuffers, 20 bytes: the driver writes back the number of buffers it granted.
 */
public class BufferRequest extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                          count;

    @org.bridj.ann.Field(1)
    public int                          type;

    @org.bridj.ann.Field(2)
    public int                          memory;

    @org.bridj.ann.Field(3)
    public int                          capabilities;

    /**
     * Four bytes after four ints: 16 + 4 = 20.
     */
    @org.bridj.ann.Field(4)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Byte>      reserved;

    public BufferRequest ()
    {}

    /**
     * Wraps existing native memory, so field reads and writes go straight to it.
     */
    public BufferRequest (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
