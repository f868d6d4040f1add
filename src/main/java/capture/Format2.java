/*
 * A type int plus a union payload; its sizeOf feeds the G_FMT, S_FMT and TRY_FMT codes.
 */
package capture;

public class Format2 extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                           type;
    /**
     * Alignment(8) places the payload at offset 8, leaving four bytes of padding after type.
     */
    @org.bridj.ann.Field(1)
    @org.bridj.ann.Alignment(8)
    public Payload                       payload;

    public Format2 ()
    {}

    public Format2 (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }

    /**
     * As a union, pix and raw share memory, and the union spans its largest member, the 200-byte
     * raw array.
     */
    @org.bridj.ann.Union
    public static class Payload extends org.bridj.StructObject
    {
        @org.bridj.ann.Field(0)
        public Rect                      pix;

        @org.bridj.ann.Field(1)
        @org.bridj.ann.Array(200)
        public org.bridj.Pointer<Byte>   raw;

        public Payload ()
        {}

        public Payload (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
        {
            super (io);
        }
    }
}
