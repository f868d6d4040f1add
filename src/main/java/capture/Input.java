package capture;

/**
 * The 32-byte description sits between ints, so its length sets the offset of every field after it.
 */
public class Input extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                      index;
    @org.bridj.ann.Field(1)
    public int                      type;
    @org.bridj.ann.Field(2)
    public int                      flags;

    @org.bridj.ann.Field(3)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte>  description;

    @org.bridj.ann.Field(4)
    public int                      pixelFormat;

    @org.bridj.ann.Field(5)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Integer> reserved;

    public Input ()
    {}

    public Input (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
