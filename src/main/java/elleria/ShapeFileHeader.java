package elleria;

import java.io.IOException;

/**
 * The 100-byte main header of a shape file. Only the big-endian file code is checked; the rest
 * (unused ints, length, version, shape type and bounds) is read past, as nothing uses it.
 */
public class ShapeFileHeader {
	
	public void read(LittleEndianInputStream leis) throws IOException, ShapeReaderException {
		int fileCode = leis.readInt();
		if (fileCode != 9994) {
			throw new ShapeReaderException("Not a shape file, file code " + fileCode);
		}
		leis.readFully(new byte[96]);
	}
}
