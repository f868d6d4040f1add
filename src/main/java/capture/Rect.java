/*
 * Eight int fields in Field order 0 to 7. Adding a field grows Request and so changes CODE_G_PARM,
 * CODE_S_PARM and CODE_S_CTRL, while Format2.Payload stays 200 bytes unless Rect exceeds that.
 */
package capture;

/**
 * Eight ints, 32 bytes (v4l2_pix_format); embedded by value in Format2.Payload and Request.
 */
public class Rect extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int  width;

    @org.bridj.ann.Field(1)
    public int  height;

    @org.bridj.ann.Field(2)
    public int  pixelFormat;

    @org.bridj.ann.Field(3)
    public int  field;

    @org.bridj.ann.Field(4)
    public int  bytesPerLine;

    @org.bridj.ann.Field(5)
    public int  sizeImage;

    @org.bridj.ann.Field(6)
    public int  colorspace;

    @org.bridj.ann.Field(7)
    public int  priv;

    public Rect ()
    {}

    public Rect (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
