/*
 * BridJ struct of two ints, an inline 32-byte array and a final int; its sizeOf sets the
 * CODE_CROPCAP request code, so field changes alter that code.
 */
package capture;

public class Parm extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                    type;
    @org.bridj.ann.Field(1)
    public int                    flags;

    @org.bridj.ann.Field(2)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte> driver;

    @org.bridj.ann.Field(3)
    public int                     capability;

    public Parm ()
    {}

    public Parm (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
