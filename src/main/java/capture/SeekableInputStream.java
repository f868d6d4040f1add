/*
 * Abstract input stream that subclasses make repositionable through seek and position. length
 * returns -1 unless overridden, and mark is reported as supported.
 */
package capture;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {

	public abstract void seek(long pos) throws IOException;
	
	public abstract long position() throws IOException;
	
	@Override
	public boolean markSupported()
	{
		return true;
	}
	
	public long length() throws IOException
	{
		return -1;
	}
	
	public static int clampToInt(final long l)
	{
		return l > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) l;
	}
	
	/**
	 * Valid positions run from 0 to limit minus one.
	 */
	public static void checkPosition(final long pos, final long limit)
	{
		Arguments.requireLongInRange("pos", pos, 0L, limit - 1L);
	}

}
