/*
 * Maps a native struct of eight inline bytes followed by one int, laid out in field-index order.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Array;
import org.bridj.ann.Field;

public class Chunk extends StructObject {
	@Field(0)
	@Array(8)
	public Pointer<Byte> bytes;
	@Field(1)
	public int checksum;

	public Chunk() {
		super();
	}

	public Chunk(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
