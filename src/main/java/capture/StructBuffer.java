/*
 * BridJ struct of a rectangle, a chromakey, flags and a clip list given by a pointer and a count,
 * plus window flag and clip constants.
 */
package capture;

public class StructBuffer extends org.bridj.StructObject
{
    /**
     * The window flags are separate bits, so they can be combined with OR.
     */
    public final static int WINDOW_INTERLACE = 1;
    /**
     * 1 << 4 is 16, so both flags together give 17.
     */
    public final static int WINDOW_CHROMAKEY = 1 << 4;

    public final static int CLIPMAP_SIZE     = 80000;
    public final static int CLIP_BITMAP      = -1;

    @org.bridj.ann.Field(0)
    public int            x;
    @org.bridj.ann.Field(1)
    public int            y;

    @org.bridj.ann.Field(2)
    public int            width;

    @org.bridj.ann.Field(3)
    public int            height;
    @org.bridj.ann.Field(4)
    public int            chromakey;

    @org.bridj.ann.Field(5)
    public int            flags;

    /**
     * clips stores only an address; the entries it points to live outside this struct's memory.
     */
    @org.bridj.ann.Field(6)
    public org.bridj.Pointer<FrameInfo> clips;

    @org.bridj.ann.Field(7)
    public int            clipcount;

    public StructBuffer ()
    {
    }

    public StructBuffer (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
