package capture;

/**
 * Field order follows the Field indices, which set the native memory layout; reordering or
 * retyping fields changes the struct size and offsets.
 */
public class StructBuffer extends org.bridj.StructObject
{
    /**
     * These mode values are separate bits, so they can be combined with OR.
     */
    public final static int MODE_READ  = 1;
    public final static int MODE_WRITE = 1 << 4;

    public final static int SIZE_LIMIT = 80000;
    public final static int NO_FD      = -1;

    @org.bridj.ann.Field(0)
    public int            index;
    @org.bridj.ann.Field(1)
    public int            type;

    @org.bridj.ann.Field(2)
    public int            memory;

    @org.bridj.ann.Field(3)
    public int            length;
    @org.bridj.ann.Field(4)
    public int            offset;

    @org.bridj.ann.Field(5)
    public int            flags;

    @org.bridj.ann.Field(6)
    public org.bridj.Pointer<FrameInfo> pointer;

    @org.bridj.ann.Field(7)
    public int            count;

    public StructBuffer ()
    {
    }

    /**
     * Wraps existing native memory at the pointer instead of allocating a new struct.
     */
    public StructBuffer (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
