package elleria;

import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads polygon, polyline, and point data from a shape file
 * It is used by the shape feature table.
 *
 */
public class ShapeReader {

	private ShapeFileHeader header;
	private boolean valid = false;

	private ArrayList<ReferencedPoint2D> points = new ArrayList<ReferencedPoint2D> ();
	private ArrayList<ReferencedPath2D> polylines = new ArrayList<ReferencedPath2D> ();
	private ArrayList<ReferencedPath2D> polygons = new ArrayList<ReferencedPath2D> ();

	/** Reads the given input stream.
	  * @param is input Stream to read from
	  * @exception IOException
	  * @exception ShapeReaderException
	  */
	public void read (InputStream is) throws IOException, ShapeReaderException {
		valid = false;
		points.clear();
		polylines.clear();
		polygons.clear();

		BufferedInputStream bis = new BufferedInputStream (is);
		LittleEndianInputStream leis = new LittleEndianInputStream (bis);
		header = new ShapeFileHeader();
		header.read(leis);
		boolean betweenRecords = true;
		try {
			// prepare arrays which will be used for reading a record 
			int parts[] = new int[100]; //will contain indices into pointsX/Y where new sub-paths begin
			double pointsX[] = new double[10000];
			double pointsY[] = new double[10000];
			while (true) {
				// Read the record header
				betweenRecords = true;
				int recordNumber = leis.readInt()-1; // big endian order
				betweenRecords = false;
				int contentLength = leis.readInt();  // big endian order
				int shapeType = leis.readLEInt();				
				if (shapeType == 0)
				  continue;

				switch (shapeType) {
					case 1 : // point
						double x = leis.readLEDouble();
						double y = leis.readLEDouble();
						ReferencedPoint2D newPoint = new ReferencedPoint2D(x, y, recordNumber);
						points.add (newPoint);
						break;
					case 3 : // polyline
					case 5 : // polygon
						double xMin = leis.readLEDouble();
						double yMin = leis.readLEDouble();
						double xMax = leis.readLEDouble();
						double yMax = leis.readLEDouble();
						Rectangle2D.Double cullRect = new Rectangle2D.Double (xMin, yMin, xMax-xMin, yMax-yMin);
						int numParts = leis.readLEInt();   	// number of subpaths inside a shape
						int numPoints = leis.readLEInt();  	// number of points
						// the arrays grow only as far as data is actually present in the stream
						for (int i = 0; i < numParts; i++) {
							if (i == parts.length)
								parts = Arrays.copyOf (parts, (int)Math.min (2L*parts.length, numParts));
							parts[i] = leis.readLEInt();  // indices of paths starting at subsequent points inside
							// the points array
						}
						for (int i = 0; i < numPoints; i++) {
							if (i == pointsX.length) {
								int newLength = (int)Math.min (2L*pointsX.length, numPoints);
								pointsX = Arrays.copyOf (pointsX, newLength);
								pointsY = Arrays.copyOf (pointsY, newLength);
							}
							pointsX[i] = leis.readLEDouble(); // read all the points
							pointsY[i] = leis.readLEDouble();
						}
						for (int i = 0; i < numParts; i++) {
							if (parts[i] < 0 || parts[i] >= numPoints)
								throw new ShapeReaderException ("Invalid part index in record " + (recordNumber+1));
						}
						// winding rule 1, initial capacity numPoints
						ReferencedPath2D path = new ReferencedPath2D (1, numPoints,
						                                              recordNumber, cullRect);
						for (int i = 0; i < numParts; i++) {
							int startPath = parts[i];
							int endPath = numPoints; // points are numbered from 0 ... numPoints-1
							if (i < numParts-1)
								endPath = parts[i+1];
							path.moveTo (pointsX[startPath], pointsY[startPath]);
							for (int j = startPath; j < endPath; j++) {
								path.lineTo (pointsX[j], pointsY[j]);
							}
						}
						if (shapeType == 3)
							polylines.add (path);
						else // polygon
							polygons.add (path);
						break;
					default :
						// content length is given in 16 bit words and includes the already read shape type
						leis.skipBytes (Math.max(0, 2*contentLength - 4));
				} // switch
			} // while (true)
		} catch (EOFException x) {
			valid = betweenRecords; // the end of file is expected only where a record would start
			return;
		}
	}

  /** Returns the shape file header.
  * @return ShapeFileHeader the header from the shape file.
  */
	public ShapeFileHeader getHeader() {
		return header;
	}

  /** Returns true if the shape file was valid.
  * @return boolean return true if the shape file was valid.
  */
	public boolean isValid() {
		return valid;
	}
	
	/** Get list of points
	 * @return ArrayList list of points as ReferencedPoint2D objects
	 */
	public ArrayList<ReferencedPoint2D> getPoints() {
		return points;
	}

	/** Get list of polylines
	 * @return ArrayList list of polylines
	 */
	public ArrayList<ReferencedPath2D> getPolylines() {
		return polylines;
	}
    
	/** Get list of polygones
	 * @return ArrayList list of polygons
	 */
	public ArrayList<ReferencedPath2D> getPolygons() {
		return polygons;
	}
}
