package elleria;

import lannebex.URLDataCache;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Implementation of the FeatureTable interface for shape files.
 *
 */
public class ShapeFeatureTable implements FeatureTable {

    private URL shapeURL;
    private ShapeReader shapeReader = null;
    private DbfInputStream dbfis = null;
    private ArrayList<DataCellType> columns = null;

    /** 
     * Constructs a shape feature table.
     *
     * @param url URL of the shape file from which the features should be read.
     */
    ShapeFeatureTable (URL url) {
      shapeURL = url;
    }

    /** 
     * Read in the data.
     *
     * @return true if the shape file and its dbf file were read successfully
     */
    boolean read() {
      boolean ok = false;
      try {
      	InputStream shapeStream = URLDataCache.getInstance().getInputStream (shapeURL);
      	shapeReader = new ShapeReader();
      	shapeReader.read (shapeStream);
      	shapeStream.close();

      	String urlStr = shapeURL.toString();
      	// we assume that the URL points to a .shp file, not a .dbf file
      	if (urlStr.endsWith(".shp"))
      	  urlStr = urlStr.substring(0, urlStr.length()-3) + "dbf";
      	URL dbfURL = new URL (urlStr);
      	
      	InputStream dbfStream = URLDataCache.getInstance().getInputStream(dbfURL);
      	dbfis = new DbfInputStream(dbfStream);
      	dbfStream.close();
      	
      	String[] columnNames = dbfis.getColumnNames();
      	byte[] columnTypes = dbfis.getTypes();
      	columns = new ArrayList<DataCellType>(columnNames.length);
      	for (int i = 0; i < columnNames.length; i++) {
      	  if (columnTypes[i] == 'N' || columnTypes[i] == 'F')
      	    columns.add (new DataCellType(DataCellType.NUMERIC, columnNames[i]));
      	  else
      	    columns.add (new DataCellType(DataCellType.TEXT, columnNames[i]));
      	}
      	ok = true;
      } catch (Exception x) {}
      return ok;      
    }
    
    /** 
     * Get the columns (data types and names) of the feature table.
     *
     * @return List of columns
     */
    public ArrayList<DataCellType> getColumns() {
      return columns;
    }
    
    /** 
     * Get a point by index.
     *
     * @param i Index into the point list
     * @return Point at the given index
     */
    public ReferencedPoint2D getPoint (int i) {
      return shapeReader.getPoints().get (i);
    }
    
    /** 
     * Get a polygon by index.
     *
     * @param i Index into the polygon list
     * @return Polygon at the given index
     */
    public ReferencedPath2D getPolygon (int i) {
      return shapeReader.getPolygons().get (i);
    }
    
    /** 
     * Get a polyline by index.
     *
     * @param i Index into the polyline list
     * @return Polyline at the given index
     */
    public ReferencedPath2D getPolyline (int i) {
      return shapeReader.getPolylines().get (i);
    }    
    
    /**
     * Get a row of the data table.
     *
     * @param i row index (0 is the first row)
     * @return row at position i as a list of DataCells
     */
    public ArrayList<DataCell> getRow (int i) {
      return dbfis.getRecords().get(i);
    }    
    
    /**
     * Number of stored Points.
     *
     * @return number of stored points
     */
    public int numPoints() {
      return shapeReader.getPoints().size();
    }
    
    /**
     * Number of stored polygons.
     *
     * @return number of stored polygons
     */
    public int numPolygons() {
      return shapeReader.getPolygons().size();
    }
    
    /**
     * Number of stored polylines.
     *
     * @return number of stored polylines
     */
    public int numPolylines() {
      return shapeReader.getPolylines().size();
    }    
    
    /**
     * Find column index by name.
     *
     * @return column index, -1 if not found
     */    
    public int findColumnIndex (String name) {
      ArrayList<DataCellType> columns = getColumns();
      for (int j=0; j<columns.size(); j++) {
        if (columns.get(j).getName().equalsIgnoreCase(name))
          return j;
      }
      return -1;
    }
    
    /**
     * Number of rows in the data table.
     *
     * @return number of rows
     */
    public int numRows() {
      return dbfis.getRecords().size();
    }
    
    /** 
     * Get the URL from which the data came.
     *
     * @return URL of the shape file
     */
    public URL getSource() {
      return shapeURL;
    }
}
