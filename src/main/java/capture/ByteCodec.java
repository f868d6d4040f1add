package capture;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteCodec
{
	public final static int CR = '\r';
	public final static int LF = '\n';
	public final static byte[] CRLF_BYTES = new byte[]{CR,LF};
	
	private ByteCodec()
	{}
	
	/**
	 * Returns the size of {@code writable} in bytes. The size is the number of
	 * bytes that {@link Writable#writeTo(OutputStream) writeTo} writes for the
	 * specified writable.
	 * 
	 * @param writable Something that should be measured.
	 * 
	 * @return the size of {@code writable} in bytes, or 0 if it is {@code null}
	 *             or writing it fails.
	 */
	public final static int sizeOf(final Writable writable)
	{
		if(writable == null)
			return 0;
		try
		{
			// The output is counted and then thrown away. writeTo runs in full, so it must have no
			// side effects for this count to be a plain measurement.
			final CountingOutputStream counter = new CountingOutputStream();
			writable.writeTo(counter);
			return counter.getCount();
		}
		catch(final IOException e)
		{
			return 0;
		}
	}
	
	/**
	 * Copies {@code len} bytes from the array {@code data}, starting at the
	 * offset {@code off}, to a new array and returns that array. This is a
	 * convenience method for
	 * {@link System#arraycopy(Object, int, Object, int, int) System.arraycopy(...)}.
	 * 
	 * @param data The array that the bytes should be copied from.
	 * @param off The offset from which to start copying.
	 * @param len The number of bytes that should be copied.
	 * 
	 * @return The copy, as a new array.
	 * 
	 * @throws ArrayIndexOutOfBoundsException See
	 *             {@link System#arraycopy(Object, int, Object, int, int)
	 *             System.arraycopy(...)}.
	 */
	public final static byte[] copyRange(final byte[] data, final int off, final int len)
	{
		final byte[] result = new byte[len];
		System.arraycopy(data, off, result, 0, result.length);
		return result;
	}
	
	/**
	 * Reads {@code length} bytes from the input stream {@code in} and returns them in
	 * a new byte array. The stream's {@code available()} is polled every ten
	 * milliseconds until all bytes have been read or {@code timeoutms} milliseconds
	 * have passed without the data arriving.
	 *
	 * @param in The input stream from which the data is to be read.
	 * @param length The number of bytes that should be read and returned.
	 * @param timeoutms The timeout in milliseconds.
	 *
	 * @return A new array with the {@code length} bytes that were read.
	 * 
	 * @throws IOException There were problems reading the data from the stream, or
	 *             waiting for the requested amount of data has timed out.
	 */
	public final static byte[] readBytesWithTimeout(final InputStream in, final int length, final int timeoutms) throws IOException
	{
		final byte[] data = new byte [length];
		return readFullyWithTimeout(in, data, 0, length, timeoutms);
	}
	
	/**
	 * Reads up to {@code length} bytes from the input stream {@code in} with a single
	 * call to {@code read} and returns them in a new byte array. If fewer bytes are
	 * read, the rest of the array stays zero.
	 * 
	 * @param in The input stream from which the data is to be read.
	 * @param length The size of the returned array.
	 *
	 * @return A new array of {@code length} bytes.
	 * 
	 * @throws IOException There were problems reading the data from the stream.
	 */
	public final static byte[] readBytes(final InputStream in, final int length) throws IOException
	{
		final byte[] read = new byte[length];
		// The count returned by read() is dropped. A short read leaves the tail zero, and end of
		// stream looks the same as zero bytes.
		in.read(read);
		return read;
	}
	
	/**
	 * Reads {@code len} bytes into {@code buffer} at {@code offset}, polling the
	 * stream every ten milliseconds until the data has arrived or the timeout expires.
	 */
	public final static byte[] readFullyWithTimeout(final InputStream is, final byte[] buffer, int offset, int len, final int timeoutms) throws IOException
	{
		// The wait is counted in 10 ms sleeps, so it is rounded down to whole ticks. For example,
		// 25 ms gives 2 ticks. Because the test is ticks-- < 0, the loop sleeps ticks + 1 times
		// before it throws.
		long ticks = timeoutms / 10;
	    while(len > 0)
	    {
	        // Reading at most available() bytes means read() never blocks. The timeout therefore
	        // covers the whole transfer, not just the gap between bytes.
	        final int available = Math.min(len, is.available());
	        if(available > 0)
	        {	
		        final int read = is.read(buffer, offset, available);
		        offset += read;
		        len -= read;
	        }
	        else
	        {
	        	// Sleeps happen only while nothing is available. Time spent in read() is not
	        	// counted against the timeout.
	        	if(ticks-- < 0)
	        		throw new IOException("Timeout expired!");
	        	Threads.sleepQuietly(10);
	        }
	        // When len starts at zero or below, the loop is skipped and the buffer is returned
	        // without being touched.
	        if(len == 0)
	        	break;
	    }
	    return buffer;
	}
	
	public final static byte[] readAll(final InputStream in) throws IOException
	{
		// Everything that available() reports is read with one read() call. Bytes that arrive
		// later are not read, and the stream is closed even when that read returns fewer bytes
		// or throws.
		try
		{
			return readBytes(in, in.available());
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Reads one byte, 0 to 255, and throws EOFException at end of stream.
	 */
	private static int readUnsignedByte(final InputStream in) throws IOException
	{
		final int b = in.read();
		if(b < 0)
			throw new EOFException();
		return b;
	}
	
	public final static int readShortBE(final byte[] data, final int offset)
	{
		// The result is unsigned, in the range 0 to 65535. Bytes 0x12 0x34 give 0x1234 = 4660.
		return (((data[offset+0]&0xFF) << 8) + ((data[offset+1]&0xFF) << 0));
	}
	
	public final static int readShortLE(final byte[] data, final int offset)
	{
		return (((data[offset+1]&0xFF) << 8) + ((data[offset+0]&0xFF) << 0));
	}
	public final static int readShortBE(final InputStream in) throws IOException
	{
		// End of stream before the last byte throws EOFException, so a truncated value is never
		// returned as data.
		return (readUnsignedByte(in)<<8) + (readUnsignedByte(in)<<0);
	}
	

	public final static int readShortLE(final InputStream in) throws IOException
	{
		return (readUnsignedByte(in)<<0) + (readUnsignedByte(in)<<8);
	}
	
	public final static int writeShortBE(final byte[] bytes, final int off, final int value)
	{
		bytes[off+0] = (byte)(value >> 8);
		bytes[off+1] = (byte)(value >> 0);
		return 2;
	}
	
	public final static int writeShortLE(final byte[] bytes, final int off, final int value)
	{
		bytes[off+0] = (byte)(value >> 0);
		bytes[off+1] = (byte)(value >> 8);
		return 2;
	}
	
	public final static int writeShortBE(final OutputStream out, final int value) throws IOException
	{
		out.write((value>>8) & 0xFF);
		out.write((value>>0) & 0xFF);
		return 2;
	}
	public final static int writeShortLE(final OutputStream out, final int value) throws IOException
	{
		out.write((value>>0) & 0xFF);
		out.write((value>>8) & 0xFF);
		return 2;
	}
	
	// MEDIUMs
	
	public final static int readMediumBE(final byte[] d, final int off)
	{
		return (((d[off+0]&0xFF) << 16) + ((d[off+1]&0xFF) << 8) + ((d[off+2]&0xFF)<<0));
	}
	
	public final static int readMediumLE(final byte[] d, final int off)
	{
		return (((d[off+0]&0xFF) << 0) + ((d[off+1]&0xFF) << 8) + ((d[off+2]&0xFF)<<16));
	}
	
	public final static int readMediumBE(final InputStream in) throws IOException
	{
		return (readUnsignedByte(in)<<16) + (readUnsignedByte(in)<<8) + (readUnsignedByte(in)<<0);
	}
	
	public final static int writeMediumBE(final OutputStream out, final int v) throws IOException
	{
		out.write((v>>16) & 0xFF);
		out.write((v>>8) & 0xFF);
		out.write((v>>0) & 0xFF);
		return 3;
	}

	public final static int writeMediumBE(final byte[] bytes, final int off, final int value)
	{
		bytes[off+0] = (byte)(value >> 16);
		bytes[off+1] = (byte)(value >> 8);
		bytes[off+2] = (byte)(value >> 0);
		return 3;
	}

	
	// INTs
	
	public final static int readIntBE(final byte[] d, final int off)
	{
		// Bit 31 comes from the top byte, so a first byte of 0x80 or higher makes the result
		// negative.
		return (((d[off+0]&0xFF) << 24) + ((d[off+1]&0xFF) << 16) + ((d[off+2]&0xFF)<<8) + ((d[off+3]&0xFF)<<0));
	}
		
	public final static int readIntLE(final byte[] d, final int off)
	{
		return (((d[off+0]&0xFF) << 0) + ((d[off+1]&0xFF) << 8) + ((d[off+2]&0xFF)<<16) + ((d[off+3]&0xFF)<<24));
	}
	
	public final static int readIntBE(final InputStream in) throws IOException
	{
		return (readUnsignedByte(in)<<24) + (readUnsignedByte(in)<<16) + (readUnsignedByte(in)<<8) + (readUnsignedByte(in)<<0);
	}
	
	public final static int readIntLE(final InputStream in) throws IOException
	{
		return (readUnsignedByte(in)<<0) + (readUnsignedByte(in)<<8) + (readUnsignedByte(in)<<16) + (readUnsignedByte(in)<<24);
	}

	public final static int writeIntBE(final byte[] bytes, final int off, final int value)
	{
		bytes[off+0] = (byte)(value >> 24);
		bytes[off+1] = (byte)(value >> 16);
		bytes[off+2] = (byte)(value >> 8);
		bytes[off+3] = (byte)(value >> 0);
		return 4;
	}
	
	public final static int writeIntLE(final byte[] bytes, final int off, final int value)
	{
		bytes[off+0] = (byte)(value >> 0);
		bytes[off+1] = (byte)(value >> 8);
		bytes[off+2] = (byte)(value >> 16);
		bytes[off+3] = (byte)(value >> 24);
		return 4;
	}
	
	public final static int writeIntBE(final OutputStream out, final int v) throws IOException
	{
		out.write((v>>24) & 0xFF);
		out.write((v>>16) & 0xFF);
		out.write((v>>8) & 0xFF);
		out.write((v>>0) & 0xFF);
		return 4;
	}
	public final static int writeIntLE(final OutputStream out, final int v) throws IOException
	{
		out.write((v>>0) & 0xFF);
		out.write((v>>8) & 0xFF);
		out.write((v>>16) & 0xFF);
		out.write((v>>24) & 0xFF);
		return 4;
	}
	
	// LONGs
	
	public final static long readLongBE(final byte[] d, final int off)
	{
		return (((long)(d[off+0]&0xFF) << 56L) + ((long)(d[off+1]&0xFF) << 48L) + ((long)(d[off+2]&0xFF)<<40L) + ((long)(d[off+3]&0xFF)<<32L)+ ((long)(d[off+4]&0xFF) << 24L) + ((long)(d[off+5]&0xFF) << 16L) + ((long)(d[off+6]&0xFF)<<8L) + ((long)(d[off+7]&0xFF)<<0L));
	}
	
	public final static long readLongLE(final byte[] d, final int off)
	{
		return (((long)(d[off+0]&0xFF) << 0) + ((long)(d[off+1]&0xFF) << 8L) + ((long)(d[off+2]&0xFF)<<16L) + ((long)(d[off+3]&0xFF)<<24L)+ ((long)(d[off+4]&0xFF) << 32L) + ((long)(d[off+5]&0xFF) << 40L) + ((long)(d[off+6]&0xFF)<<48L) + ((long)(d[off+7]&0xFF)<<56L));
	}
	
	public final static long readLongBE(final InputStream in) throws IOException
	{
		return ((long)readUnsignedByte(in)<<56) + ((long)readUnsignedByte(in)<<48) + ((long)readUnsignedByte(in)<<40) + ((long)readUnsignedByte(in)<<32) + ((long)readUnsignedByte(in)<<24) + ((long)readUnsignedByte(in)<<16) + ((long)readUnsignedByte(in)<<8) + ((long)readUnsignedByte(in)<<0);
	}
	
	public final static long readLongLE(final InputStream in) throws IOException
	{
		return ((long)readUnsignedByte(in)<<0) + ((long)readUnsignedByte(in)<<8) + ((long)readUnsignedByte(in)<<16) + ((long)readUnsignedByte(in)<<24) + ((long)readUnsignedByte(in)<<32) + ((long)readUnsignedByte(in)<<40) + ((long)readUnsignedByte(in)<<48) + ((long)readUnsignedByte(in)<<56);
	}
	
	public final static int writeLongBE(final byte[] bytes, final int off, final long value)
	{
		bytes[off+0] = (byte)(value >> 56);
		bytes[off+1] = (byte)(value >> 48);
		bytes[off+2] = (byte)(value >> 40);
		bytes[off+3] = (byte)(value >> 32);
		bytes[off+4] = (byte)(value >> 24);
		bytes[off+5] = (byte)(value >> 16);
		bytes[off+6] = (byte)(value >> 8);
		bytes[off+7] = (byte)(value >> 0);
		return 8;
	}
	
	public final static int writeLongLE(final byte[] bytes, final int off, final long v)
	{
		bytes[off+0] = (byte)(v >> 0);
		bytes[off+1] = (byte)(v >> 8);
		bytes[off+2] = (byte)(v >> 16);
		bytes[off+3] = (byte)(v >> 24);
		bytes[off+4] = (byte)(v >> 32);
		bytes[off+5] = (byte)(v >> 40);
		bytes[off+6] = (byte)(v >> 48);
		bytes[off+7] = (byte)(v >> 56);
		return 8;
	}
	
	public final static int writeLongBE(final OutputStream out, final long v) throws IOException
	{
		out.write((int)((v>>56) & 0xFF));
		out.write((int)((v>>48) & 0xFF));
		out.write((int)((v>>40) & 0xFF));
		out.write((int)((v>>32) & 0xFF));
		out.write((int)((v>>24) & 0xFF));
		out.write((int)((v>>16) & 0xFF));
		out.write((int)((v>>8) & 0xFF));
		out.write((int)((v>>0) & 0xFF));
		return 8;
	}
	public final static int writeLongLE(final OutputStream out, final long v) throws IOException
	{
		out.write((int)((v>>0) & 0xFF));
		out.write((int)((v>>8) & 0xFF));
		out.write((int)((v>>16) & 0xFF));
		out.write((int)((v>>24) & 0xFF));
		out.write((int)((v>>32) & 0xFF));
		out.write((int)((v>>40) & 0xFF));
		out.write((int)((v>>48) & 0xFF));
		out.write((int)((v>>56) & 0xFF));
		return 8;
	}
	
	// ====== UTF8 ======
	
	public final static String readUtf8(final DataInput in, final int length) throws IOException
	{
		// One char per input byte is enough. A UTF-8 sequence never yields more UTF-16 units than
		// it has bytes: 4 bytes give 2 chars.
		final char[] data = new char[length];
		int len = 0;
		for(int i = 0; i < length;)
		{
			// The & 0xFF keeps c in 0 to 255, so the first test can only fail for lead bytes of
			// 128 or more.
			final int c = (in.readByte()&0xFF);
			if(c >= 0 && c <= 127)
			{
				i++;
				data[len++] = (char)c;
			}
			else
			{
				if(c >= 192 && c <= 223)
				{
					// length counts bytes, not chars. A multi-byte sequence advances i by its full
					// width, so a sequence that crosses the limit is still read whole.
					i += 2;
					final int a = (in.readByte()&0xFF);
					data[len++] = (char) (((c&0x1F) << 6) | (a&0x3F));
				}
				else
				{
					if(c >= 224 && c <= 239)
					{
						i += 3;
						final int a = (in.readByte()&0xFF);
						final int b = (in.readByte()&0xFF);
						data[len++] = (char) (((c&0x0F) << 12) | ((a&0x3F) << 6) | ((b&0x3F) << 0));
					}
					else
					{
						// Every lead byte of 240 or more, and stray continuation bytes 128 to 191,
						// land here and are decoded as four-byte sequences. Character.toChars
						// throws IllegalArgumentException if the code point is out of range.
						i += 4;
						final char[] chars = Character.toChars(((c&0x07) << 18) | (((in.readByte()&0xFF) & 0x3F) << 12) | (((in.readByte()&0xFF) & 0x3F) << 6) | (((in.readByte()&0xFF) & 0x3F) << 0));
						for(int j = 0; j < chars.length; j++)
							data[len++] = chars[j];
					}
				}
			}
		}
		return new String(data, 0, len);
	}
	
	public final static String readUtf8(final InputStream in, final int length) throws IOException
	{
		final char[] data = new char[length];
		int len = 0;
		for(int i = 0; i < length;)
		{
			// End of stream before length bytes are read throws EOFException.
			final int c = readUnsignedByte(in);
			if(c >= 0 && c <= 127)
			{
				i++;
				data[len++] = (char)c;
			}
			else
			{
				if(c >= 192 && c <= 223)
				{
					i += 2;
					final int a = readUnsignedByte(in);
					data[len++] = (char) (((c&0x1F) << 6) | (a&0x3F));
				}
				else
				{
					if(c >= 224 && c <= 239)
					{
						i += 3;
						final int a = readUnsignedByte(in);
						final int b = readUnsignedByte(in);
						data[len++] = (char) (((c&0x0F) << 12) | ((a&0x3F) << 6) | ((b&0x3F) << 0));
					}
					else
					{
						i += 4;
						final char[] chars = Character.toChars(((c&0x07) << 18) | (((readUnsignedByte(in)&0xFF) & 0x3F) << 12) | (((readUnsignedByte(in)&0xFF) & 0x3F) << 6) | (((readUnsignedByte(in)&0xFF) & 0x3F) << 0));
						for(int j = 0; j < chars.length; j++)
							data[len++] = chars[j];
					}
				}
			}
		}
		return new String(data, 0, len);
	}
	
	public final static String readUtf8(final byte[] data, final int offset, final int count)
	{
		final char[] value = new char[count];
		int j = 0;
		for( int i = 0; i < count; )
		{
			// The loop can read past offset + count by up to three bytes when the last sequence is
			// cut short. It then throws ArrayIndexOutOfBoundsException only if that runs past the
			// array.
			final int c = data[offset+i++]&0xFF;
			if( c >= 0 && c <= 127)
			{
				value[j++] = (char)c;
			}
			else
			{
				if( c >= 192 && c <= 223 )
				{
					final int a = data[offset+i++]&0xFF;
					value[j++] = (char)(((c&0x1F)<<6)|(a&0x3F));
				}
				else
				{
					if( c >= 224 && c <= 239 )
					{
						final int a = data[offset+i++]&0xFF;
						final int b = data[offset+i++]&0xFF;
						value[j++] = (char)(((c&0x0F)<<12)|((a&0x3F)<<6)|((b&0x3F)<<0));
					}
					else
					{
						final char[] chars = Character.toChars(((c&0x07)<<18)|(((data[offset+i++]&0xFF)&0x3F)<<12)|(((data[offset+i++]&0xFF)&0x3F)<<6)|(((data[offset+i++]&0xFF)&0x3F)<<0));
						for( int k = 0; k < chars.length; k++ )
							value[j++] = chars[k];
					}
				}
			}
		}
		return new String(value, 0, j);
	}
	
	public final static int utf8Length(final String data)
	{
		if(data == null)
			return 0;
		int len = 0;
		for(int i = 0, length = data.length(); i < length; i++)
		{
			final int c = data.charAt(i);
			if(c >= 0x0000 && c <= 0x007F)
				len += 1;
			else if(c > 0x07FF)
				len += 3;
			else
				len += 2;
		}
		return len;
	}
	
	/**
	 * d must have room for utf8Length(s) bytes from offset. The return value is the number of
	 * bytes written.
	 */
	public final static int writeUtf8(final byte[] d, final int offset, final String s)
	{
		if(s == null)
			return 0;
		int pos = offset;
		for(int i = 0, length = s.length(); i < length; i++)
		{
			final int c = s.charAt(i);
			// Surrogates are encoded one char at a time as 3 bytes each. A supplementary character
			// therefore takes 6 bytes, which the readers here decode as two chars again.
			if(c >= 0x0000 && c <= 0x007F)
				d[pos++] = (byte) c;
			else if(c > 0x07FF)
			{
				d[pos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				d[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				d[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
			else
			{
				d[pos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				d[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
		}
		return pos - offset;
	}
	
	public final static int writeUtf8(final OutputStream out, final String data) throws IOException
	{
		if(data == null)
			return 0;
		int len = 0;
		for(int i = 0, length = data.length(); i < length; i++)
		{
			final int c = data.charAt(i);
			if(c >= 0x0000 && c <= 0x007F)
			{
				len++;
				out.write((byte) c);
			}
			else if(c > 0x07FF)
			{
				len += 3;
				out.write((byte) (0xE0 | ((c >> 12) & 0x0F)));
				out.write((byte) (0x80 | ((c >> 6) & 0x3F)));
				out.write((byte) (0x80 | ((c >> 0) & 0x3F)));
			}
			else
			{
				len += 2;
				out.write((byte) (0xC0 | ((c >> 6) & 0x1F)));
				out.write((byte) (0x80 | ((c >> 0) & 0x3F)));
			}
		}
		return len;
	}
	
	public final static int writeUtf8(final DataOutput out, final String data) throws IOException
	{
		if(data == null)
			return 0;
		int len = 0;
		for(int i = 0, length = data.length(); i < length; i++)
		{
			final int c = data.charAt(i);
			if(c >= 0x0000 && c <= 0x007F)
			{
				len++;
				out.writeByte((byte) c);
			}
			else if(c > 0x07FF)
			{
				len += 3;
				out.writeByte((byte) (0xE0 | ((c >> 12) & 0x0F)));
				out.writeByte((byte) (0x80 | ((c >> 6) & 0x3F)));
				out.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
			}
			else
			{
				len += 2;
				out.writeByte((byte) (0xC0 | ((c >> 6) & 0x1F)));
				out.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
			}
		}
		return len;
	}

	// Reads bytes up to a CR, skips the byte after it and returns the number of bytes stored
	public static int readLine(InputStream in, byte[] buffer) throws IOException
	{
		   // The buffer is not bounds-checked, so a line longer than buffer.length throws
		   // ArrayIndexOutOfBoundsException. The CR is not stored, and the byte after it is
		   // consumed whatever its value.
		   int i = 0;
		   int b;
		   while ((b = in.read()) != -1) 
		   {
		     if (b == CR) 
		     {
		         in.read();
		         break;
		     }
		     buffer[i++] = (byte)b;
		   }
		   return i;	
	}
	
    // =========================================================================
    // Static Helpers
    // =========================================================================
    
	final static class CountingOutputStream extends OutputStream
	{
		private int count = 0;
		
		public CountingOutputStream()
		{}
		
		public int getCount()
		{
			return count;
		}
		
		@Override
		public void write(final int b) throws IOException
		{
			count++;
		}
		
		/**
		 * Only length is counted. offset and the buffer contents are ignored, because nothing is
		 * stored.
		 */
		@Override
		public void write(final byte[] buffer, final int offset, final int length) throws IOException
		{
			count += length;
		}
	}
	
}
