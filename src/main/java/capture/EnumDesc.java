package capture;

/**
 * v4l2_fmtdesc, 64 bytes.
 */
public class EnumDesc extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                          index;

    @org.bridj.ann.Field(1)
    public int                          type;

    @org.bridj.ann.Field(2)
    public int                          flags;

    @org.bridj.ann.Field(3)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte>      description;

    @org.bridj.ann.Field(4)
    public int                          pixelFormat;

    @org.bridj.ann.Field(5)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Integer>   reserved;

    public EnumDesc ()
    {}

    public EnumDesc (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
