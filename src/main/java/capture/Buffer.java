/*
 * Maps its annotated fields one-for-one onto a native buffer descriptor in Field index order.
 * BridJ.sizeOf of this class feeds the QUERYBUF, QBUF and DQBUF request codes, so adding, removing
 * or reordering fields changes those codes.
 */
package capture;

public class Buffer extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                          index;

    @org.bridj.ann.Field(1)
    public int                          type;

    /** Number of bytes occupied by data in the buffer (payload). */
    @org.bridj.ann.Field(2)
    public int                          bytesused;

    @org.bridj.ann.Field(3)
    public int                          flags;

    @org.bridj.ann.Field(4)
    public int                          field;

    /**
     * timestamp and timecode are nested structs embedded by value, so their full sizes count
     * toward this struct's layout.
     */
    @org.bridj.ann.Field(5)
    public org.bridj.TimeT.timeval      timestamp;

    @org.bridj.ann.Field(6)
    public Timecode                     timecode;

    /** Order of the buffer in the whole sequence. */
    @org.bridj.ann.Field(7)
    public int                          sequence;

    @org.bridj.ann.Field(8)
    public int                          memory;
    /**
     * SizeT follows the platform pointer width, so the offsets after it differ between 32-bit and
     * 64-bit runtimes.
     */
    @org.bridj.ann.Field(9)
    public org.bridj.SizeT              offsetUnion;

    /** Size of data in the buffer. */
    @org.bridj.ann.Field(10)
    public int                          length;

    @org.bridj.ann.Field(11)
    public int                          reserved2;

    @org.bridj.ann.Field(12)
    public int                          reserved;

    public Buffer ()
    {}

    public Buffer (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
