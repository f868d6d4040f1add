/*
 * Maps a native struct of three consecutive ints, read and written through BridJ in field-index
 * order.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class Color2 extends StructObject {
	@Field(0)
	public int red;
	@Field(1)
	public int green;
	@Field(2)
	public int blue;

	public Color2() {
		super();
	}

	public Color2(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
