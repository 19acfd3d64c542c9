package elleria;

import java.io.IOException;

/**
 * The 100-byte main header of a shape file. File code and length are big-endian, the rest
 * little-endian; the length is in 16-bit words.
 */
public class ShapeFileHeader {
	private int fileCode;
	private int fileLength;
	private int version;
	private int shapeType;
	private double[] bounds = new double[8]; // xmin, ymin, xmax, ymax, zmin, zmax, mmin, mmax
	
	public void read(LittleEndianInputStream leis) throws IOException, ShapeReaderException {
		fileCode = leis.readInt();
		if (fileCode != 9994) {
			throw new ShapeReaderException("Not a shape file, file code " + fileCode);
		}
		leis.skipBytes(20); // five unused ints
		fileLength = leis.readInt();
		version = leis.readLEInt();
		shapeType = leis.readLEInt();
		for (int i = 0; i < bounds.length; i++) {
			bounds[i] = leis.readLEDouble();
		}
	}
}
