/*
 * Embeds three Fraction structs by value, one after another, so its size is three times
 * Fraction's.
 */
package capture;

public class Triple extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public Fraction first;

    @org.bridj.ann.Field(1)
    public Fraction second;

    @org.bridj.ann.Field(2)
    public Fraction third;

    public Triple ()
    {}

    public Triple (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
