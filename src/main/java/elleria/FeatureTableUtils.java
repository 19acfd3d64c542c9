package elleria;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Every lookup here is a linear scan returning the first match. A later feature or row with the
 * same key is never returned.
 */
public class FeatureTableUtils {
	// search for a point with the given row index, return -1 if not found
	public static int findPoint(FeatureTable ftab, int rowIndex) {
		int numPoints = ftab.numPoints();
		for (int i = 0; i < numPoints; i++) {
			ReferencedPoint2D p = ftab.getPoint(i);
			if (p.getReference() == rowIndex) {
				return i;
			}
		}
		return -1;
	}
	
	// search for a polyline with the given row index, return -1 if not found
	public static int findPolyline(FeatureTable ftab, int rowIndex) {
		int numPolys = ftab.numPolylines();
		for (int i = 0; i < numPolys; i++) {
			ReferencedPath2D p = ftab.getPolyline(i);
			if (p.getReference() == rowIndex) {
				return i;
			}
		}
		return -1;
	}
	
	// search for a polygon with the given row index, return -1 if not found
		public static int findPolygon(FeatureTable ftab, int rowIndex) {
			int numPolys = ftab.numPolygons();
			for (int i = 0; i < numPolys; i++) {
				ReferencedPath2D p = ftab.getPolygon(i);
				if (p.getReference() == rowIndex) {
					return i;
				}
			}
			return -1;
		}

	// find a row with the given text value in the given column
	// returns -1 if no match found
	public static int findRowIndex(FeatureTable ftab, String columnName, String value) {
		// The column is found through ftab.findColumnIndex, which in MemoryFeatureTable ignores
		// case.
		int columnIndex = ftab.findColumnIndex(columnName);
		if (columnIndex < 0) {
			// this column does not exist
			return -1;
		}
		int numRows = ftab.numRows();
		for (int i = 0; i < numRows; i++) {
			ArrayList<DataCell> row = ftab.getRow(i);
			DataCell dc = row.get(columnIndex);
			// Objects.equals lets a null cell string match a null value without throwing.
			if (Objects.equals(dc.getString(), value)) {
				return i;
			}
		}
		return -1;
	}
	
	// find a row with the given numeric value in the given column
	// returns -1 if no match found
	public static int findRowIndex(FeatureTable ftab, String columnName, double value) {
		int columnIndex = ftab.findColumnIndex(columnName);
		if (columnIndex < 0) {
			// this column does not exist
			return -1;
		}
		int numRows = ftab.numRows();
		for (int i = 0; i < numRows; i++) {
			ArrayList<DataCell> row = ftab.getRow(i);
			DataCell dc = row.get(columnIndex);
			// Exact double comparison: NaN never matches, 0.0 matches -0.0, and values differing
			// in the last bit do not match.
			if (dc.getDouble() == value) {
				return i;
			}
		}
		return -1;
	}
}
