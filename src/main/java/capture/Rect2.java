package capture;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

/**
 * V4L1 video_mmap: the frame to capture, its height, width and palette.
 */
public class Rect2 extends StructObject {
	@Field(0)
	public int frame;
	@Field(1)
	public int height;
	@Field(2)
	public int width;
	@Field(3)
	public int format;

	public Rect2() {
		super();
	}

	public Rect2(Pointer<? extends StructObject> pointer) {
		super(pointer);
	}
}
