package capture;

/**
 * V4L1 video_clip, 24 bytes: a clipping rectangle and the next one in the list.
 */
public class FrameInfo extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                          x;

    @org.bridj.ann.Field(1)
    public int                          y;

    @org.bridj.ann.Field(2)
    public int                          width;

    @org.bridj.ann.Field(3)
    public int                          height;

    /**
     * The 24 bytes are four ints plus this pointer, so they assume 8-byte pointers.
     */
    @org.bridj.ann.Field(4)
    public org.bridj.Pointer<FrameInfo> next;

    public FrameInfo ()
    {}

    public FrameInfo (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
