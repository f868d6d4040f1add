package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Array;
import org.bridj.ann.Field;

public class IndexTable extends StructObject {
	@Field(0)
	public int size;
	@Field(1)
	public int frames;
	/**
	 * Holds up to 32 inline ints, regardless of the size and frames values.
	 */
	@Field(2)
	@Array(32)
	public Pointer<Integer> offsets;

	public IndexTable() {
		super();
	}

	public IndexTable(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
