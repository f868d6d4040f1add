package capture;

/**
 * Eight ints, 32 bytes; embedded by value in Format2.Payload and Request.
 */
public class Rect extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int  left;

    @org.bridj.ann.Field(1)
    public int  top;

    @org.bridj.ann.Field(2)
    public int  width;

    @org.bridj.ann.Field(3)
    public int  height;

    @org.bridj.ann.Field(4)
    public int  x;

    @org.bridj.ann.Field(5)
    public int  y;

    @org.bridj.ann.Field(6)
    public int  flags;

    @org.bridj.ann.Field(7)
    public int  reserved;

    public Rect ()
    {}

    public Rect (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
