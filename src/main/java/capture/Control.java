/*
 * BridJ struct of three ints followed by an inline five-int name array; its sizeOf sets the
 * CODE_QBUF and CODE_DQBUF request codes, so changing its fields changes those codes.
 */
package capture;

public class Control extends org.bridj.StructObject
{
    @org.bridj.ann.Field(0)
    public int                      id;
    @org.bridj.ann.Field(1)
    public int                      type;
    @org.bridj.ann.Field(2)
    public int                      flags;

    @org.bridj.ann.Field(3)
    @org.bridj.ann.Array(5)
    public org.bridj.Pointer<Integer> name;

    public Control ()
    {}

    public Control (final org.bridj.Pointer<? extends org.bridj.StructObject> io)
    {
        super (io);
    }
}
