/*
 * Three-int BridJ struct; the Field indexes fix the native order, and the pointer constructor maps
 * it onto existing memory.
 */
package capture;

public class Capability extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int flags;
    @org.bridj.ann.Field(1)
    public int size;

    @org.bridj.ann.Field(2)
    public int reserved;

    public Capability ()
    {}

    public Capability (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
