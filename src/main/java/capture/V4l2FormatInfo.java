/*
 * Maps what a V4L1 device reports about itself, for reading back through VideoForLinux.ioctl,
 * which copies the fields to and from native memory.
 */
package capture;

/**
 * V4L1 video_capability, 60 bytes: name, type flags (bit 0: capture), channel count and size limits.
 */
public class V4l2FormatInfo extends org.bridj.StructObject
{
    /**
     * Inline 32-byte name buffer; the text ends at the first zero byte.
     */
    @org.bridj.ann.Field(0)
    @org.bridj.ann.Array(32)
    public org.bridj.Pointer<Byte>      card;

    /**
     * Test capabilities & 1 to learn whether the device can capture.
     */
    @org.bridj.ann.Field(1)
    public int                          capabilities;

    @org.bridj.ann.Field(2)
    public int                          channels;

    @org.bridj.ann.Field(3)
    public int                          audios;

    /**
     * Size limits in pixels; 32 name bytes plus seven ints make the 60 bytes.
     */
    @org.bridj.ann.Field(4)
    public int                          maxWidth;

    @org.bridj.ann.Field(5)
    public int                          maxHeight;

    @org.bridj.ann.Field(6)
    public int                          minWidth;

    @org.bridj.ann.Field(7)
    public int                          minHeight;

    public V4l2FormatInfo ()
    {}

    public V4l2FormatInfo (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
