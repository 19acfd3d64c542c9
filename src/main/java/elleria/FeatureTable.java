/*
 * A table of geometric features kept in three indexed lists: points, polylines and polygons. Each
 * feature carries an int reference naming the attribute row that getRow returns. The column list
 * describes the cells of every row.
 */
package elleria;

import java.net.URL;
import java.util.ArrayList;

public interface FeatureTable {
	public final static int SHAPE_TYPE_POINT = 0;
	public final static int SHAPE_TYPE_POLYLINE = 1;
	public final static int SHAPE_TYPE_POLYGON = 2;	
	public final static int ROW_SELECTION = 3;
	public final static String GTF_ID_FIELD = "GTF_ID";
	
	public abstract ArrayList<DataCellType> getColumns();
	public abstract int findColumnIndex(String columnName);
	public abstract int numPoints();
	public abstract int numPolylines();
	public abstract int numPolygons();
	public abstract URL getSource();
	
	public abstract ReferencedPoint2D getPoint(int i);
	public abstract ReferencedPath2D getPolyline(int i);
	public abstract ReferencedPath2D getPolygon(int i);
	public abstract ArrayList<DataCell> getRow(int i);
	public abstract int numRows();
}
