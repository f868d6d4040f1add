package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Array;
import org.bridj.ann.Field;
import org.bridj.ann.Union;

/**
 * PROPVARIANT with the union members read here: VT_CLSID (puuid) and VT_UI8 (uhVal).
 */
public class VariantStruct extends StructObject {
    /**
     * vt selects the union member: read puuid only for VT_CLSID and uhVal only for VT_UI8.
     */
    @Field(0)
    public short vt;
    @Field(1)
    public short wReserved1;
    @Field(2)
    public short wReserved2;
    @Field(3)
    public short wReserved3;
    @Field(4)
    public Data data;

    /**
     * All members share offset 8, right after the four 2-byte shorts.
     */
    @Union
    public static class Data extends StructObject {
        @Field(0)
        public Pointer<Guid> puuid;
        @Field(1)
        public long uhVal;
        /**
         * Two pointers wide like BLOB and the counted arrays, the largest members, so that the
         * struct has the full PROPVARIANT size (24 bytes on 64-bit) that GetItem copies into.
         */
        @Field(2)
        @Array(2)
        public Pointer<Pointer<?>> blob;
    }
}
