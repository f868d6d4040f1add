/*
 * BridJ struct of two ints, a Fraction embedded by value, two more ints and an inline four-int raw
 * block; because Fraction is nested, changing Fraction's fields also moves reserved1, reserved2
 * and raw.
 */
package capture;

public class Format extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int              type;
    @org.bridj.ann.Field(1)
    public int              padding;

    @org.bridj.ann.Field(2)
    public Fraction              fmt;

    @org.bridj.ann.Field(3)
    public int                    reserved1;
    @org.bridj.ann.Field(4)
    public int                    reserved2;

    @org.bridj.ann.Field(5)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Integer> raw;

    public Format ()
    {}

    public Format (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
