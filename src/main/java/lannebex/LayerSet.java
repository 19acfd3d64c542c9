package lannebex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/** Represents  GeoICE layer set, which is a collection of layers. */
public class LayerSet
{
	private URL layerSetURL;
	private Extent extent;
	private String title = null;
	private String description;
	private ArrayList<Object> layers;
	private ArrayList<Double> preferredPixelSizes;
	private boolean loaded = false;
	
	// parameters provided by parent layerset, may override those of this layerset
	private boolean visible = false;
	
	/**
	 * A non-null override title from the parent layer set takes precedence over this file's own
	 * title line.
	 */
	public LayerSet(URL url, boolean vis, String override) {
		layerSetURL = url;
		visible = vis;
		title = override;
	}
	
	/** Returns the layer set's URL. */
	public URL getURL() { return layerSetURL; }
	
	/** Returns the layer set's extent, or <code>null</code> if this value is unset. */
	public Extent getExtent() { return extent; }
	
	/** Returns the layer set's title,  or <code>null</code> if this value is unset. */
	public String getTitle() { return title; }
	
	/** Returns the layer set's description,  or <code>null</code> if this value is unset. */
	public String getDescription() { return description; }
	
	/** Returns the list of children (either {@link LayerSet}s or {@link RasterLayer}s). */
	public ArrayList<Object> getChildren() { return layers; }
	
	/** Returns the preferred pixel sizes for the layer set, or <code>null</code> if the
	 * layer set has not been loaded. */
	public ArrayList<Double> getPreferredPixelSizes() { return preferredPixelSizes; }
	
	/** Returns the index of the first pixel size option whose value is greater
	 * than or equal to the desired scale, or the last index if there is none. */
	public int getBestPixelSizeIndex(double desiredScale) {
		// Before load() the list is null, and with an empty list this returns -1. With sizes 1 2
		// 5, a desired 1.5 returns 1 and a desired 10 returns the last index, 2.
		for(int i = 0; i < preferredPixelSizes.size(); i++) {
			if(preferredPixelSizes.get(i) >= desiredScale) {				
				return i;
			}
		}
		return preferredPixelSizes.size() - 1;
	}
	
	/** Indicates whether the layer is visible or not. */
	public boolean getDefaultVisible() { return visible; }
	
	/** Loads the layer set header information from the layer set's data file. */
    public void load() throws Exception
    {
    	// loaded is set only after the whole file parses, so a failed load is repeated from
    	// scratch on the next call.
    	if(loaded) return;
    	
        layers = new ArrayList<Object>();
        preferredPixelSizes = new ArrayList<Double>();
        
        InputStream is = URLDataCache.getInstance().getInputStream(layerSetURL);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));        
        // Read file, line by line
        String b = br.readLine();
        // The header must begin the first line exactly. An empty file fails here too.
        if(b == null || !b.startsWith("GEOICE/LAYERSET"))
        	throw new Exception("Bad GeoICE layerset file");
        b = b.trim();        
        int lineNum = 1;
        while(b != null) {
        	if(b.length() == 0 || b.startsWith("'")) {
        		// skip
        	}
        	else if(title == null && b.startsWith("title ")) {
        		title = b.substring("title ".length()).trim();
	    	}
        	else if(b.startsWith("description ")) {
        		description = b.substring("description ".length()).trim();
        	}
        	else if(b.startsWith("extent "))
        	{
        		String extentDesc = b.substring("extent ".length()).trim();
        		extent = new Extent(extentDesc);
        		if(!extent.isValid())
        			throw new Exception("Bad extent description in GeoICE layerset file '" + layerSetURL.toString()
        				+ "' in line: " + Integer.toString(lineNum));
        	}
        	else if(b.startsWith("layer "))
        	{
        		String layerDesc = b.substring("layer ".length()).trim();
        		if(layerDesc.length() == 0)
        			throw new Exception("Empty layer description in GeoICE layerset file in line: " + Integer.toString(lineNum));        		
        		
        		// Splitting into at most three tokens keeps spaces inside the override title.
        		// "roads.txt off Main Roads" gives roads.txt resolved against this file's URL,
        		// hidden, titled "Main Roads".
        		String[] tokens = layerDesc.split("\\s", 3);
        		layerDesc = tokens[0];
        		URL layerURL = new URL(layerSetURL, layerDesc);
        		
        		boolean layerOn = true;
        		// Only the exact word "off" hides the child. Any other second token leaves it
        		// visible.
        		if(tokens.length >= 2 && tokens[1].equals("off"))
        			layerOn = false;
        		
        		String override = null;
        		if(tokens.length >= 3)
        			override = tokens[2];
        		RasterLayer layer = new RasterLayer(layerURL, layerOn, override);
            	try {
            		// Inserting at index 0 makes the children list the reverse of file order, with
            		// layers and layer sets mixed.
            		layers.add(0,layer);
            	}
            	catch(Exception e) {
        			throw new Exception("Invalid layer description in GeoICE layerset file '" + layerURL.toString()
        				+ "' in line: " + Integer.toString(lineNum));
            	}
        	}
        	else if(b.startsWith("layerset "))
        	{
        		String layerDesc = b.substring("layerset ".length()).trim();
        		if(layerDesc.length() == 0)
        			throw new Exception("Empty layerset description in GeoICE layerset file in line: " + Integer.toString(lineNum));        		
        		
        		String[] tokens = layerDesc.split("\\s", 3);
        		layerDesc = tokens[0];
        		URL layerURL = new URL(layerSetURL, layerDesc);
        		boolean layerOn = true;
        		if(tokens.length >= 2 && tokens[1].equals("off"))
        			layerOn = false;
        		
        		String override = null;
        		if(tokens.length >= 3)
        			override = tokens[2];
        		
            	LayerSet ls = new LayerSet(layerURL, layerOn, override);
            	try {
            		layers.add(0,ls);
            	}
            	catch(Exception e) {
        			throw new Exception("Invalid layerset description in GeoICE layerset file '" + layerURL.toString()
        				+ "' in line: " + Integer.toString(lineNum));
            	}
        	}
        	else if(b.startsWith("pixsize "))
        	{
        		String pixDesc = b.substring("pixsize ".length()).trim();
        		// Values accumulate across pixsize lines. A double space gives an empty token,
        		// which fails to parse and aborts the load.
        		String[] tokens = pixDesc.split("\\s");        		
        		for(int i = 0; i < tokens.length; i++)
        			try {
        				Double pixsize = new Double(Double.parseDouble(tokens[i]));
        				preferredPixelSizes.add(pixsize);
        			}
        			catch(NumberFormatException e) {
            			throw new Exception("Invalid pixsize description in GeoICE layerset file in line: " + Integer.toString(lineNum));        				
        			}
        	}
        	b = br.readLine();
        	if(b != null) b = b.trim();
        	lineNum++;
        }
        loaded = true;
    }
}
