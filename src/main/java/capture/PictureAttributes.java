/*
 * Maps the seven 16-bit picture settings of a V4L1 device as one native struct.
 */
package capture;

/**
 * V4L1 video_picture, 14 bytes.
 */
public class PictureAttributes extends org.bridj.StructObject
{
    /**
     * Fields are laid out in Field index order; seven shorts need no padding and make the 14
     * bytes.
     */
    @org.bridj.ann.Field(0)
    public short                        brightness;

    @org.bridj.ann.Field(1)
    public short                        hue;

    @org.bridj.ann.Field(2)
    public short                        colour;

    @org.bridj.ann.Field(3)
    public short                        contrast;

    @org.bridj.ann.Field(4)
    public short                        whiteness;

    @org.bridj.ann.Field(5)
    public short                        depth;

    @org.bridj.ann.Field(6)
    public short                        palette;

    public PictureAttributes ()
    {}

    /**
     * Views an existing native struct through io instead of allocating a new one, so reads and
     * writes go to that memory.
     */
    public PictureAttributes (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
