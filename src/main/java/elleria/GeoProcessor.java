package elleria;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GeoProcessor {
	// return a copy of the given FeatureTable clipped by clipPath 
	public static MemoryFeatureTable ClipByPolygon(FeatureTable ftab, Path2D.Double clipPath) {
		Area clipPoly = new Area(clipPath);
		// All ranges are -1, so the table starts empty, with the source's columns and URL.
		MemoryFeatureTable result = new MemoryFeatureTable(ftab);
		// clip the polygons
		int numPolys = ftab.numPolygons();
		for (int i = 0; i < numPolys; i++) {
			// get the polygon
			ReferencedPath2D poly = ftab.getPolygon(i);
			Area segment = new Area(poly);
			// clip it
			segment.intersect(clipPoly);
			if (!segment.isEmpty()) {
				// the polygon remains so add it to the result
				result.addPolygon(new Path2D.Double(segment), ftab.getRow(poly.getReference()));
			}
		}
		// now filter the points
		int numPoints = ftab.numPoints();
		for (int i = 0; i < numPoints; i++) {
			// get the point
			ReferencedPoint2D point = ftab.getPoint(i);
			// is the point inside the clip polygon?
			if (clipPoly.contains(point)) {
				// the point is contained by the clip polygon so add it to the result
				result.addPoint(point, ftab.getRow(point.getReference()));
			}
		}
		return result;
	}
	
	// return the result of merging all polygons in ftab into one big polygon
	public static Path2D.Double CalculateMergedArea(FeatureTable ftab) {
		Area area = new Area();
		int numPolys = ftab.numPolygons();
		for (int i = 0; i < numPolys; i++) {
			area.add(new Area(ftab.getPolygon(i)));
		}
		return new Path2D.Double(area);
	}
	
	// return a MemoryFeatureTable containing polygons formed by merging all polygons with the same column value
	// overlaps between polygons are included in both polygons
	public static MemoryFeatureTable SummarisePolygons(FeatureTable ftab, DataCellType column) {
		// the column to merge the polygons by
		int columnIndex = ftab.findColumnIndex(column.getName());
		if (columnIndex < 0) {
			return null;
		}
		
		// create the Columns of the output table
		ArrayList<DataCellType> cols = new ArrayList<DataCellType> (1);
		// the first column contains the field value that the polygons are merged by
		cols.add(column);
		// create the summary table
		MemoryFeatureTable summary = new MemoryFeatureTable(cols);
		// create a HashMap mapping the summarisable value to the summarising Area (the summary polygon)
		HashMap<String, Area> sumMap = new HashMap <String, Area> ();
		// visit all polygons
		int numPolys = ftab.numPolygons();
		for (int i = 0; i < numPolys; i++) {
			ReferencedPath2D poly = ftab.getPolygon(i);
			// get the attribute used to group polys
			String groupValue = ftab.getRow(poly.getReference()).get(columnIndex).getString();
			if (sumMap.containsKey(groupValue)) {
				// this area is already in the list, the polygon must be added to it
				Area area = sumMap.get(groupValue);
				// Area.add unions in place, so the entry in the map is updated without putting it
				// again.
				area.add(new Area(poly));
			}
			else {
				// this area is not in the list of summarising shapes, create one
				Area area = new Area(poly);
				sumMap.put(groupValue, area);
			}
		}
		// construct Paths from the summarising Area objects
		Set<Map.Entry<String,Area>> set = sumMap.entrySet();
		Iterator<Map.Entry<String,Area>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String,Area> e = it.next();
			if (column.getType() == DataCellType.TEXT) {
				TextDataCell cell = new TextDataCell(e.getKey());
				ArrayList<DataCell> row = new ArrayList<DataCell>(1);
				row.add(cell);
				summary.addPolygon(new Path2D.Double(e.getValue()), row);
			}
			else {
				NumberDataCell cell = new NumberDataCell(Double.parseDouble(e.getKey()));
				ArrayList<DataCell> row = new ArrayList<DataCell>(1);
				row.add(cell);
				summary.addPolygon(new Path2D.Double(e.getValue()), row);
			}
		}
		return summary;
	}

	// return the Area contained by the path
	public static double CalculateArea(Path2D.Double path) {
		PathIterator it = path.getPathIterator(null);
		int segType;
		double sum = 0;
		double[] readArray = new double[6];

		while (!it.isDone()) {
			segType = it.currentSegment(readArray);
			if (segType == PathIterator.SEG_MOVETO) {
				double x0 = readArray[0];
				double y0 = readArray[1];
				double xprev = x0;
				double yprev = y0;
				it.next();
				while (!it.isDone()) {
					segType = it.currentSegment(readArray);
					if (segType == PathIterator.SEG_LINETO) {
						double x = readArray[0];
						double y = readArray[1];
						sum = sum + (xprev * y - x * yprev);
						xprev = x;
						yprev = y;
						it.next();
					}
					else {
						// A non-LINETO segment ends the ring without being consumed, so the outer
						// loop handles it next.
						break;
					}
				}
				// Closes the ring back to its MOVETO point, so an explicit CLOSE segment adds
				// nothing.
				sum = sum + (xprev * y0 - x0 * yprev);
			}
			else {
				it.next();
			}
		}
		return -sum/2.0;
		
	}
}
