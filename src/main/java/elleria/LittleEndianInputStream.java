package elleria;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that also reads little-endian ints and doubles. The big-endian reads of
 * DataInputStream, readInt among them, throw EOFException at the end of the data.
 */
public class LittleEndianInputStream extends DataInputStream {
	
	public LittleEndianInputStream(InputStream is) {
		super(is);
	}
	
	public int readLEInt() throws IOException {
		return Integer.reverseBytes(readInt());
	}
	
	public double readLEDouble() throws IOException {
		return Double.longBitsToDouble(Long.reverseBytes(readLong()));
	}
}
