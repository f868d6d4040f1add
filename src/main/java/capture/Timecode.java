/*
 * Maps a V4L2 frame timecode so that it can be read from a captured buffer.
 */
package capture;

/**
 * v4l2_timecode, 16 bytes; embedded by value in Buffer.
 */
public class Timecode extends org.bridj.StructObject
{
    /**
     * Two ints, four bytes and four user bytes give the 16 bytes, laid out in Field index order.
     */
    @org.bridj.ann.Field(0)
    public int                          type;

    @org.bridj.ann.Field(1)
    public int                          flags;

    @org.bridj.ann.Field(2)
    public byte                         frames;

    @org.bridj.ann.Field(3)
    public byte                         seconds;

    @org.bridj.ann.Field(4)
    public byte                         minutes;

    @org.bridj.ann.Field(5)
    public byte                         hours;

    /**
     * An inline four-byte array inside the struct, not a pointer to separate memory.
     */
    @org.bridj.ann.Field(6)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Byte>      userbits;

    public Timecode ()
    {}

    /**
     * Binds to existing native memory instead of allocating a new struct.
     */
    public Timecode (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
