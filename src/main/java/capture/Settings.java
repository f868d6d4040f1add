/*
 * Maps a native struct of five consecutive ints, whose order in memory follows the field indexes.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class Settings extends StructObject {
	@Field(0)
	public int first;
	@Field(1)
	public int second;
	@Field(2)
	public int third;
	@Field(3)
	public int fourth;
	@Field(4)
	public int fifth;

	public Settings() {
		super();
	}

	public Settings(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
