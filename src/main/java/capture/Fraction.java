/*
 * Two-int BridJ struct, numerator then denominator, embedded by value in Format and Triple.
 */
package capture;

public class Fraction extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int  numerator;

    @org.bridj.ann.Field(1)
    public int denominator;

    public Fraction ()
    {}

    public Fraction (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
