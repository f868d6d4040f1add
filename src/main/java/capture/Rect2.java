package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

/**
 * Four ints whose native layout follows the field indices, not their names.
 */
public class Rect2 extends StructObject {
	@Field(0)
	public int x;
	@Field(1)
	public int y;
	@Field(2)
	public int width;
	@Field(3)
	public int height;

	public Rect2() {
		super();
	}

	public Rect2(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
