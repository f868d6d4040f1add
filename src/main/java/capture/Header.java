/*
 * Maps a native struct of six ints followed by a 256-byte inline buffer, in field-index order.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Array;
import org.bridj.ann.Field;

public class Header extends StructObject {
	@Field(0)
	public int id;
	@Field(1)
	public int flags;
	@Field(2)
	public int count;
	@Field(3)
	public int offset;
	@Field(4)
	public int size;
	@Field(5)
	public int mode;
	/**
	 * Inline storage inside the struct, not a separate allocation.
	 */
	@Field(6)
	@Array(256)
	public Pointer<Byte> buffer;

	public Header() {
		super();
	}

	public Header(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
