/*
 * BridJ struct of count, memory, a pointer field that stores only an address, and an embedded
 * Rect; its sizeOf sets CODE_G_PARM, CODE_S_PARM and CODE_S_CTRL.
 */
package capture;

public class Request extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                     count;

    @org.bridj.ann.Field(1)
    public int                     memory;

    @org.bridj.ann.Field(2)
    public org.bridj.Pointer       pointer;

    @org.bridj.ann.Field(3)
    public Rect                    capability;

    public Request ()
    {}

    public Request (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
