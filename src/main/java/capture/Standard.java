/*
 * BridJ struct with an index, an inline 32-byte id, three ints, an 8-byte long and an inline
 * four-int name, plus STD constants; its sizeOf sets CODE_ENUM_FRAMESIZES.
 */
package capture;

public class Standard extends org.bridj.StructObject
{
    /**
     * The STD values are the sequential numbers 1 to 3, not separate bits, so they cannot be
     * combined with OR.
     */
    public final static int STD_PAL    = 1;
    public final static int STD_NTSC   = 2;
    public final static int STD_SECAM  = 3;

    @org.bridj.ann.Field(0)
    public int   index;

    @org.bridj.ann.Field(1)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte> id;

    @org.bridj.ann.Field(2)
    public int                     frameperiodNum;

    @org.bridj.ann.Field(3)
    public int                     frameperiodDen;

    @org.bridj.ann.Field(4)
    public int                     framelines;

    @org.bridj.ann.Field(5)
    public long                    reserved;

    @org.bridj.ann.Field(6)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Integer> name;

    public Standard ()
    {}

    public Standard (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
