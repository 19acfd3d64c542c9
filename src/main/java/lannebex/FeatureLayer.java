package lannebex;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a GeoICE feature layer.
 */
public class FeatureLayer
{
    private URL layerURL;
    private String title;
    private String description;
    /**
     * tilesets and aliases are created only by load(), so load() must run before any tile or alias
     * query.
     */
    private ArrayList<TileSet> tilesets;
    private HashMap<String, String> aliases;
    
    public FeatureLayer(URL url) {
    	layerURL = url;
    }    
    
    /** Returns the layer's URL. */
    public URL getURL() { return layerURL; }
    
    /** Returns the layer's title. */
    public String getTitle() { return title; }
    
    /** Returns the layer's description, or null if it has none. */
    public String getDescription() { return description; }
    
    /** Returns the list of {@link TileSet}s in the layer. */
    public ArrayList<TileSet> getTileSets() { return tilesets; }
    
    /** Returns a map of column names to column aliases.  Not all columns
     * will be in this map. */
    public Map<String, String> getColumnAliases() { return aliases; }
    
    /** Returns the tiles that are needed from the best-matching {@link TileSet} 
	 * for the given raster pixel size and desired extent.  The actual tile
	 * that is returned may have a pixel size larger or smaller than the requested
	 * value, depending on the tiles that are available for the given region of
	 * interest.
	 * @param pixSize The desired pixel size
	 * @param extent The region for which tiles are wanted
	 * @return The list of available tiles (may be an empty list)
	 */	
	public ArrayList<Tile> getTiles(double pixSize, Extent extent)
	{
		if(tilesets.size() == 0)
			return new ArrayList<Tile>();

		// find best-scale raster-set for desired scale
		int found = tilesets.size() - 1;
		// Picks the first tile set in file order whose pixel size is at least the request, else
		// the last one. With sizes 1, 4, 16, a request of 3 picks 4 and a request of 20 picks 16.
		for(int i = 0; i < tilesets.size(); i++) {
			if(tilesets.get(i).pixSize >= pixSize) {
				found = i;
				break;
			}
		}		
		TileSet tileset = tilesets.get(found);
		return tileset.getTiles(layerURL, extent);			
	}
	
	/** Returns the tiles that are needed from the best-matching {@link TileSet} 
	 * for the given raster pixel size and desired extent.
	 * @param pixSize The desired pixel size
	 * @param extent The region for which tiles are wanted
	 * @return The list of available tiles (may be an empty list)
	 */
	public ArrayList<Tile> getTiles(double pixSize, Rectangle2D.Double extent)
	{
		// Converts origin plus size to corners: x=10, y=20, width 5, height 5 gives 10 20 15 25.
		Extent e = new Extent(extent.x, extent.y, extent.width + extent.x, 
				extent.height + extent.y);
		return getTiles(pixSize, e);
	}
	
	/** Returns the tiles that are needed from the best-matching {@link TileSet} 
	 * for the given raster pixel size and desired shape.
	 * @param pixSize The desired pixel size
	 * @param shape The region for which tiles are wanted
	 * @return The list of available tiles (may be an empty list)
	 */
	public ArrayList<Tile> getTiles(double pixSize, Path2D.Double shape)
	{
		ArrayList<Tile> tiles = getTiles(pixSize, (Rectangle2D.Double)shape.getBounds2D());
		ArrayList<Tile> matches = new ArrayList<Tile>();
		
		// Each tile covers pixSize*tileX by pixSize*tileY units from its origin, e.g. pixel size 2
		// and 256 pixels gives 512 units. Tiles that touch the bounding box but not the shape are
		// dropped.
		Area clipPoly = new Area(shape);
		// remove tiles that are completely outside the clipping polygon
		for(int i = 0; i < tiles.size(); i++) {
			Tile tile = tiles.get(i);
			if(clipPoly.intersects(tile.originX, tile.originY, 
					tile.pixSize*tile.tileX, tile.pixSize*tile.tileY))
				matches.add(tile);
		}		
		return matches;
	}
	
	/** Returns the tile that contains a point, given the requested pixel size. */
	public Tile getTile(double pixSize, double locX, double locY)
	{
		if(tilesets.size() == 0) return null;

		// find best-scale raster-set for desired scale
		int found = tilesets.size() - 1;
		for(int i = 0; i < tilesets.size(); i++) {
			if(tilesets.get(i).pixSize >= pixSize) {
				found = i;
				break;
			}
		}		
		TileSet tileset = tilesets.get(found);
		return tileset.getTile(layerURL, locX, locY);
	}
	
	/**
	 * Returns the extent of the best-matching tile set, or <code>null</code>
	 * if the layer has no tile sets.
	 */
	public Extent getTilesExtent(double pixSize) {
		if(tilesets.size() == 0) return null;

		// find best-scale raster-set for desired scale
		int found = tilesets.size() - 1;
		for(int i = 0; i < tilesets.size(); i++) {
			if(tilesets.get(i).pixSize >= pixSize) {
				found = i;
				break;
			}
		}		
		TileSet tileset = tilesets.get(found);
		return tileset.getExtent();		
	}
	
	/**
	 * Returns all of the tiles for the closest scale tile set
	 */
	public ArrayList<Tile> getAllTiles(double pixSize)
	{
		// Unlike getTiles, this returns null rather than an empty list when there are no tile
		// sets.
		if(tilesets.size() == 0) return null;

		// find best-scale raster-set for desired scale
		int found = tilesets.size() - 1;
		for(int i = 0; i < tilesets.size(); i++) {
			if(tilesets.get(i).pixSize >= pixSize) {
				found = i;
				break;
			}
		}		
		TileSet tileset = tilesets.get(found);
		return tileset.getAllTiles(layerURL);		
	}
	
	/** Loads the feature layer header information from the feature layer's data file. */
    public void load() throws Exception
    {	
        tilesets = new ArrayList<TileSet>();
        aliases = new HashMap<String,String>();

        InputStream is = URLDataCache.getInstance().getInputStream(layerURL);        
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
    	// Read file, line by line
        String b = br.readLine();
        // The header is checked before trimming, so leading whitespace fails it. The header line
        // then passes through the loop and matches no keyword.
        if(b == null || !b.startsWith("GEOICE/FEATURE"))
        	throw new Exception("Bad GeoICE layer file");
        b = b.trim();        
        int lineNum = 1;
        // Lines are trimmed, so a keyword with nothing after it loses its trailing space and is
        // ignored. Lines starting with an apostrophe are comments.
        while(b != null) {
        	if(b.length() == 0 || b.startsWith("'")) {
        		// skip
        	}
	    	else if(b.startsWith("title ")) {
        		title = b.substring("title ".length()).trim();
	    	}
        	else if(b.startsWith("description ")) {
        		description = b.substring("description ".length()).trim();
        	}
        	else if(b.startsWith("tileset "))
        	{
        		String tileDesc = b.substring("tileset ".length()).trim();
        		if(tileDesc.length() == 0)
        			throw new Exception("Empty tileset description in GeoICE feature layer file in line: " + Integer.toString(lineNum));        		
        		// Tile sets are kept in file order, which the pixel-size searches above depend on.
        		TileSet ts = new TileSet(tileDesc);
        		if(!ts.isValid())
        			throw new Exception("Bad tileset description in GeoICE feature layer file in line: " + Integer.toString(lineNum));        		
        		tilesets.add(ts);
        	}
        	else if(b.startsWith("alias "))
        	{
        		String aliasDesc = b.substring("alias ".length()).trim();
        		// Exactly one colon is allowed. A repeated column name replaces the earlier alias.
        		String[] tokens = aliasDesc.split(":");
        		if(tokens.length != 2)
        			throw new Exception("Bad alias description in GeoICE feature layer file in line: " + Integer.toString(lineNum));
        		aliases.put(tokens[0].trim(), tokens[1].trim());
        	}
        	b = br.readLine();
    		if(b != null) b = b.trim();
    		lineNum++;
        }        
    }
}
