/*
 * BridJ struct of six ints in Field index order; the no-argument constructor gets fresh native
 * memory and the pointer constructor overlays existing memory.
 */
package capture;

public class Crop extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int type;
    @org.bridj.ann.Field(1)
    public int left;
    @org.bridj.ann.Field(2)
    public int top;
    @org.bridj.ann.Field(3)
    public int width;
    @org.bridj.ann.Field(4)
    public int height;
    @org.bridj.ann.Field(5)
    public int reserved;

    public Crop ()
    {}

    public Crop (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
