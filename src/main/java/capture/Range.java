/*
 * Two-int BridJ struct with min at Field 0 and max at Field 1.
 */
package capture;

public class Range extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int  min;

    @org.bridj.ann.Field(1)
    public int max;

    public Range ()
    {}

    public Range (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
