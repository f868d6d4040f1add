/*
 * BridJ struct with an inline 32-byte name and a 4-int reserved block, plus constants for its type
 * and flags fields; its sizeOf sets the CODE_G_TUNER request code.
 */
package capture;

public class Channel extends org.bridj.StructObject
{
    /**
     * The type values are plain numbers, not bits, so compare them with ==.
     */
    public final static int INPUT_TYPE         = 1;
    public final static int OUTPUT_TYPE        = 2;

    /**
     * Each FLAG constant is a single distinct bit (2 << 16 is 0x20000 and 4 << 16 is 0x40000), so
     * they combine with OR and are tested with AND; FLAG_CAPTURE | FLAG_STREAM is 0x100 | 0x40000
     * = 0x40100.
     */
    public final static int FLAG_TUNER        = 0x0001;
    public final static int FLAG_AUDIO        = 0x0002;
    public final static int FLAG_STANDARD     = 0x0004;
    public final static int FLAG_CAPTURE      = (1 << 8);
    public final static int FLAG_OUTPUT       = (1 << 9);
    public final static int FLAG_WRITE        = (1 << 16);
    public final static int FLAG_READ         = (2 << 16);
    public final static int FLAG_STREAM       = (4 << 16);
    public final static int FLAG_MMAP         = (1 << 24);
    public final static int FLAG_USERPTR      = (1 << 25);
    public final static int FLAG_DMABUF       = (1 << 26);

    @org.bridj.ann.Field(0)
    public int                     index;

    @org.bridj.ann.Field(1)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte> name;

    @org.bridj.ann.Field(2)
    public int                     type;

    @org.bridj.ann.Field(3)
    public int                     audio;

    @org.bridj.ann.Field(4)
    public int                     tuner;

    /**
     * frequency is a Java long, so it maps as an 8-byte native field.
     */
    @org.bridj.ann.Field(5)
    public long                    frequency;

    @org.bridj.ann.Field(6)
    public int                     flags;

    @org.bridj.ann.Field(7)
    @org.bridj.ann.Array(4)
    public org.bridj.Pointer<Integer> reserved;

    public Channel ()
    {}

    public Channel (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
