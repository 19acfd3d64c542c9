/*
 * Presents a window of a file, starting at a byte offset and optionally limited to a length, as an
 * InputStream read through a private 2048-byte buffer. load() opens the file and seeks to the
 * start, and it must succeed before any read. Until then, and once the window or the file runs
 * out, reads return -1. Reaching the end closes the underlying file itself, so close() acts only
 * while ok is still true.
 */
package telnolor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream {

	private File file;              // what is the file we are reading
	private RandomAccessFile infile;// current open file stream
	/**
	 * Absolute byte offset where reading begins; length is the window size in bytes, and 0 or less
	 * means read to the end of the file.
	 */
	private long start;
	private long length;
	/**
	 * Bytes handed out so far, counted from start rather than from the beginning of the file.
	 */
	private long currentPos;
	private boolean ok;
	
	private static final int bufSize = 2048;
	private byte buffer[] = new byte[2048];
	/**
	 * bufRead is the number of valid bytes in buffer and bufCursor the next one to hand out;
	 * bufCursor >= bufRead means the buffer must be refilled.
	 */
	private int bufRead;
	private int bufCursor;
	
	public RandomAccessFileInputStream( File file, long start, long length ) {
		this.file = file;
		this.start = start;
		this.length = length;
		this.ok = false;
		this.currentPos = 0;
	}

	public boolean load() {
		try {
			infile = new RandomAccessFile( file, "r" );
			infile.seek( start );
			bufRead = 0;
			bufCursor = 0;
			currentPos = 0;
			ok = true;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return ok;			
	}
	
	@Override
	public void close() throws IOException {
		if ( ok ) {
			infile.close();
			ok = false;
		}
	}
	
	@Override
	public int read() throws IOException {
		if ( !ok ) {
			return -1;
		}
		// With length 10, the eleventh call finds currentPos at 10 and ends the stream.
		if ( (length>0) && (currentPos>=length) ) {
			infile.close();
			ok = false;
			return -1;
		}
		if ( bufCursor >= bufRead ) {
			// buffer is empty
			bufRead = infile.read( buffer );
			if ( bufRead <= 0 ) {
				infile.close();
				ok = false;
				return -1;
			}
			bufCursor = 0;
		}
		byte value = buffer[bufCursor];
		bufCursor++;
		currentPos++;
		// Masking turns a signed byte such as -1 into 255, so only the end of the stream yields
		// -1.
		return value & 0xff;
	}
	
	@Override
	public int read(byte b[]) throws IOException {
		return read( b, 0, b.length );
	}
	
	@Override
	public int read(byte b[], int start, int writeLength) throws IOException {
		// always try to fill the entire buffer
		int writeBufferSize = b.length;
		if ( writeBufferSize == 0 ) {
			return 0;
		}
		if ( !ok ) {
			return -1;
		}
		if ( (length>0) && (currentPos>=length) ) {
			infile.close();
			ok = false;
			return -1;
		}
		int writePos = start;
		int writeEnd = writeBufferSize;
		if ( writeLength + start < writeEnd ) { writeEnd = writeLength + start; }
		// never read past the end of the entry
		if ( (length>0) && (writeEnd - start > length - currentPos) ) { writeEnd = start + (int)(length - currentPos); }
		while ( (writePos < writeEnd) && (bufCursor < bufRead) ) {
			b[writePos] = buffer[bufCursor];
			writePos++;
			bufCursor++;
			currentPos++;
		}
		// At most one refill happens per call, so a call can return fewer bytes than asked for
		// while more remain.
		if ( bufCursor >= bufRead ) {
			// buffer is empty
			bufRead = infile.read( buffer );
			if ( bufRead <= 0 ) {
				infile.close();
				ok = false;
				if ( writePos == start ) {
					return -1;
				} else {
					return writePos - start;	
				}
			}
			bufCursor = 0;
		}
		while ( (writePos < writeEnd) && (bufCursor < bufRead) ) {
			b[writePos] = buffer[bufCursor];
			writePos++;
			bufCursor++;
			currentPos++;
		}
		return writePos - start;
	}
	
}
