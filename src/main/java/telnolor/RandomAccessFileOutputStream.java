/*
 * Buffers bytes for an already open RandomAccessFile and writes them 2048 at a time at the file's
 * current pointer; close() only flushes and leaves the file open for its owner.
 */
package telnolor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileOutputStream extends OutputStream {

	private RandomAccessFile outfile;
	
	private static final int bufSize = 2048;
	private byte buffer[] = new byte[2048];
	private int bufCursor;
	
	public RandomAccessFileOutputStream( RandomAccessFile outfile ) {
		this.outfile = outfile;
		bufCursor = 0;
	}

	@Override
	public void close() throws IOException {
		flush();
	}
	
	@Override
	public void flush() throws IOException {
		if ( bufCursor > 0 ) {
			outfile.write( buffer, 0, bufCursor );
			bufCursor = 0;
		}
	}

	@Override
	public void write(int b) throws IOException {
		buffer[bufCursor] = (byte)b;
		bufCursor++;
		// A full buffer is written whole, so the cursor never passes bufSize.
		if ( bufCursor >= bufSize ) {
			outfile.write( buffer );
			bufCursor = 0;
		}
	}

}
