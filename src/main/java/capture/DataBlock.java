/*
 * Maps a native struct: sixteen inline bytes, an int, then an untyped pointer.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Array;
import org.bridj.ann.Field;

public class DataBlock extends StructObject {
	@Field(0)
	@Array(16)
	public Pointer<Byte> data;
	@Field(1)
	public int length;
	@Field(2)
	public Pointer next;

	public DataBlock() {
		super();
	}

	/**
	 * Views existing native memory at the given pointer.
	 */
	public DataBlock(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
