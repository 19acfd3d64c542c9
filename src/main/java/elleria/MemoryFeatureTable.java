/*
 * Holds features and their attribute rows in memory. All rows share one list, and each polygon,
 * polyline and point stores the index of its row as its reference. The range constructor copies
 * slices of another FeatureTable, numbering polygons first, then polylines, then points. merge
 * appends further slices and skips features whose GTF_ID value has already been seen. The add
 * methods append single features after the existing rows. Rows are stored exactly as the source's
 * getRow returns them.
 */
package elleria;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class MemoryFeatureTable implements FeatureTable {
	/**
	 * The column-list constructor keeps the caller's list itself; the copying constructor takes a
	 * shallow copy of the source's list.
	 */
	private ArrayList<DataCellType> columns;
	/**
	 * Indexed by the reference held in each polygon, polyline or point.
	 */
	private ArrayList<ArrayList<DataCell>> rows;
	private ArrayList<ReferencedPath2D> polygons;
	private ArrayList<ReferencedPath2D> polylines;
	private ArrayList<ReferencedPoint2D> points;	
	/**
	 * GTF_ID values already taken, truncated to int; merge consults them to drop repeats.
	 */
	private HashSet<Integer> featureIDs;
	/**
	 * Stays null for tables built from a column list.
	 */
	private URL sourceURL;
	
	/**
	 * Starts with no features or rows; the add methods fill it, and each call appends one row.
	 */
	public MemoryFeatureTable(ArrayList<DataCellType> c) {
		columns = c;
		sourceURL = null;
		rows = new ArrayList<ArrayList<DataCell>>(1);
		polygons = new ArrayList<ReferencedPath2D>(1);
		polylines = new ArrayList<ReferencedPath2D>(1);
		points = new ArrayList<ReferencedPoint2D>(1);
		featureIDs = new HashSet<Integer>(1);
	}
	
	/**
	 * Copies the inclusive ranges startPoly..endPoly, startLines..endLines and
	 * startPoints..endPoints, and a negative start skips that kind. An empty range such as 0..-1
	 * copies nothing. Each copy gets a new reference equal to its new row position. For example,
	 * polygons 0..2 plus points 0..1 become rows 0-2 and 3-4.
	 */
	public MemoryFeatureTable(FeatureTable source, int startPoly, int endPoly, int startLines, int endLines, int startPoints, int endPoints) {
		sourceURL = source.getSource();
		columns = new ArrayList<DataCellType>(source.getColumns());
		int rowIndex = 0;
		// Only a capacity hint: it adds end minus start for each range, and a negative sum becomes
		// 10. Three empty ranges of 0..-1 give -3, so the hint is 10.
		int rowSize = endPoly - startPoly + endLines - startLines + endPoints - startPoints;
		if (rowSize < 0) {
			rowSize = 10;
		}
		rows = new ArrayList<ArrayList<DataCell>>(rowSize);
		// When the source has no GTF_ID column this is -1, and no IDs are recorded.
		int fidColumn = source.findColumnIndex(FeatureTable.GTF_ID_FIELD);
		featureIDs = new HashSet<Integer> (rowSize);
		if (startPoly >= 0) {	
			polygons = new ArrayList<ReferencedPath2D>(endPoly - startPoly + 1);
			// iterate over the index range stored in the Tile class
			for (int i = startPoly; i <= endPoly; i++) {
				// note Tile's FeatureDescriptor's have a reference into the MemoryFeatureTable 
				// which is a single Shapefile's worth of geoms, so the reference will often be
				// different from the row index
				ReferencedPath2D polygon = source.getPolygon(i);
				// create a new element in polygons, referenced to the current row index
				ReferencedPath2D newPoly = new ReferencedPath2D(polygon, rowIndex);
				// add it to polygons
				polygons.add(newPoly);
				// get the row related to the input ReferencedPath2D
				ArrayList<DataCell> row = source.getRow(polygon.getReference());
				// add the row at the current index
				rows.add(row);
				// The constructor records IDs but, unlike merge, keeps features whose ID repeats.
				if (fidColumn >= 0) {
					// The ID is read as a double and cast to int, so 12.7 is recorded as 12.
					featureIDs.add(new Integer((int)row.get(fidColumn).getDouble()));
				}
				// increment the current row index
				rowIndex ++;
			}
		}
		else {
			// A skipped kind still gets an empty list, so the num methods and merge can use it.
			polygons = new ArrayList<ReferencedPath2D>(0);
		}
		if (startLines >= 0) {	
			polylines = new ArrayList<ReferencedPath2D>(endLines - startLines + 1);
			// iterate over the index range stored in the Tile class
			for (int i = startLines; i <= endLines; i++) {
				ReferencedPath2D polyline = source.getPolyline(i);
				ReferencedPath2D newLine = new ReferencedPath2D(polyline, rowIndex);
				polylines.add(newLine);
				ArrayList<DataCell> row = source.getRow(polyline.getReference());
				rows.add(row);
				if (fidColumn >= 0) {
					featureIDs.add(new Integer((int)row.get(fidColumn).getDouble()));
				}
				rowIndex ++;
			}
		}
		else {
			polylines = new ArrayList<ReferencedPath2D>(0);			
		}
		if (startPoints >= 0) {
			points = new ArrayList<ReferencedPoint2D>(endPoints - startPoints + 1);
			for (int i = startPoints; i <= endPoints; i++) {
				ReferencedPoint2D point = source.getPoint(i);
				ReferencedPoint2D newPoint = new ReferencedPoint2D(point, rowIndex);
				points.add(newPoint);
				ArrayList<DataCell> row = source.getRow(point.getReference());
				rows.add(row);
				if (fidColumn >= 0) {
					featureIDs.add(new Integer((int)row.get(fidColumn).getDouble()));
				}
				rowIndex ++;
			}
		}
		else {
			 points = new ArrayList<ReferencedPoint2D>(0);
		}
	}
	
	/**
	 * Every start is -1, so only the columns and source URL are taken; features are added
	 * afterwards.
	 */
	public MemoryFeatureTable(FeatureTable source) {
		this(source, -1, -1, -1, -1, -1, -1);
	}
	
	/**
	 * Appends inclusive ranges of source after the existing rows, using the same range rules as
	 * the constructor. If source has a GTF_ID column, a feature whose truncated ID is already in
	 * featureIDs is dropped. Otherwise its ID is recorded, so of two tiles sharing a feature only
	 * the first copy stays. Columns are not compared, and source rows are stored as they are.
	 */
	public void merge(FeatureTable source, int startPoly, int endPoly, int startLines, int endLines, int startPoints, int endPoints) {
		// New references continue from the current row count, so existing features keep their
		// rows.
		int rowIndex = rows.size();
		int fidColumn = source.findColumnIndex(FeatureTable.GTF_ID_FIELD);
		if (startPoly >= 0) {	
			// Hints are one short per range; the lists still grow as needed.
			rows.ensureCapacity(rows.size() + (endPoly - startPoly));
			polygons.ensureCapacity(polygons.size() + (endPoly - startPoly));
			for (int i = startPoly; i <= endPoly; i++) {
				ReferencedPath2D polygon = source.getPolygon(i);
				ArrayList<DataCell> row = source.getRow(polygon.getReference());
				if (fidColumn >= 0) {
					boolean exists = featureIDs.contains(new Integer((int)row.get(fidColumn).getDouble()));
					if (exists) {
						// A dropped feature adds no row and does not advance rowIndex, so
						// references stay dense.
						continue;
					}
					else {
						featureIDs.add(new Integer((int)row.get(fidColumn).getDouble()));
					}
				}
				ReferencedPath2D newPoly = new ReferencedPath2D(polygon, rowIndex);
				polygons.add(newPoly);				
				rows.add(row);
				rowIndex ++;
			}
		}
		if (startLines >= 0) {	
			rows.ensureCapacity(rows.size() + (endLines - startLines));
			polylines.ensureCapacity(polylines.size() + (endLines - startLines));
			for (int i = startLines; i <= endLines; i++) {
				ReferencedPath2D polyline = source.getPolyline(i);
				ArrayList<DataCell> row = source.getRow(polyline.getReference());
				if (fidColumn >= 0) {
					boolean exists = featureIDs.contains(new Integer((int)row.get(fidColumn).getDouble()));
					if (exists) {
						continue;
					}
					else {
						featureIDs.add(new Integer((int)row.get(fidColumn).getDouble()));
					}
				}
				ReferencedPath2D newLine = new ReferencedPath2D(polyline, rowIndex);
				polylines.add(newLine);
				rows.add(row);
				rowIndex ++;
			}
		}
		if (startPoints >= 0) {
			rows.ensureCapacity(rows.size() + (endPoints - startPoints));
			points.ensureCapacity(points.size() + (endPoints - startPoints));
			for (int i = startPoints; i <= endPoints; i++) {
				ReferencedPoint2D point = source.getPoint(i);
				ArrayList<DataCell> row = source.getRow(point.getReference());
				if (fidColumn >= 0) {
					boolean exists = featureIDs.contains(new Integer((int)row.get(fidColumn).getDouble()));
					if (exists) {
						continue;
					}
					else {
						featureIDs.add(new Integer((int)row.get(fidColumn).getDouble()));
					}
				}
				ReferencedPoint2D newPoint = new ReferencedPoint2D(point, rowIndex);
				points.add(newPoint);
				rows.add(row);
				rowIndex ++;
			}
		}
	}
	
	public void addPolygon(Path2D.Double poly, ArrayList<DataCell> row) {
		// The reference is the index the row is about to take, so the row must be appended right
		// after. Path2D.Double.getBounds2D returns a Rectangle2D.Double, and that becomes the cull
		// rectangle.
		ReferencedPath2D newPoly = new ReferencedPath2D(poly, rows.size(), (Rectangle2D.Double)poly.getBounds2D());
		polygons.add(newPoly);
		rows.add(row);
	}
	
	public void addPolyline(Path2D.Double poly, ArrayList<DataCell> row) {
		ReferencedPath2D newPoly = new ReferencedPath2D(poly, rows.size(), (Rectangle2D.Double)poly.getBounds2D());
		polylines.add(newPoly);
		rows.add(row);
	}
	
	public void addPoint(Point2D.Double point, ArrayList<DataCell> row) {
		// Points carry no bounds; as with the other add methods, the reference is the next row
		// index.
		ReferencedPoint2D newPoint = new ReferencedPoint2D(point, rows.size()); 
		points.add(newPoint);
		rows.add(row);
	}
		
	/**
	 * Linear, case-insensitive search over column names; the first match wins and -1 means no such
	 * column.
	 */
	public int findColumnIndex(String name) {
		Iterator<DataCellType> it = columns.iterator();
		int i = 0;
		while (it.hasNext()) {
			DataCellType dct = it.next();
			if (dct.getName().equalsIgnoreCase(name)) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Returns the live list, so changes made through it change this table's columns.
	 */
	public ArrayList<DataCellType> getColumns() {
		return columns;
	}
	
	public ReferencedPoint2D getPoint(int i) {
		return points.get(i);
	}
	
	public ReferencedPath2D getPolygon(int i) {
		return polygons.get(i);
	}
	
	public ReferencedPath2D getPolyline(int i) {
		return polylines.get(i);
	}
	
	/**
	 * Like the other getters, this throws IndexOutOfBoundsException for an index outside the list.
	 */
	public ArrayList<DataCell> getRow(int i) {
		return rows.get(i);
	}
	
	public int numPoints() {
		return points.size();
	}
	
	public int numPolygons() {
		return polygons.size();
	}
	
	public int numPolylines() {
		return polylines.size();
	}
	
	public int numRows() {
		return rows.size();
	}
	
	public URL getSource() {
		return sourceURL;
	}
}
