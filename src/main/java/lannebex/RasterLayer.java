package lannebex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * A class for a raster layer. A raster layer contains a collection
 * of tile sets.
 *
 */
public class RasterLayer 
{

  private URL layerURL;           // URL of the GeoICE raster layer file
  private String title;           // The layer title
  private String description;     // The layer description
  private URL legendURL;          // The legend URL
  private boolean visible;        // Layer default visibility
  private ArrayList<TileSet> tilesets;  // Vector of the layer tile sets
  private ArrayList<URL> infoFeatures;  // URLs of the info features
  private float alpha;            // Alpha value
  private boolean loaded;         // Is the layer loaded?


  /**
   * The layer constructor.
   *
   * @param layerURL The URL of the layer file
   * @param visible The default layer visibility
   * @param title  The default layer title; if null, the actual layer title is used
   */
  public RasterLayer (URL layerURL, boolean visible, String title)
  {
    this.layerURL = null;
    this.title = null;
    this.description = null;
    this.legendURL = null;
    this.visible = false;
    this.tilesets = null;
    this.infoFeatures = null;
    // Stays 1.0 unless the file has an alpha line. Parsed values are stored without a range check.
    this.alpha = 1.0f;
    this.loaded = false;

    this.layerURL = layerURL;
    this.visible = visible;
    this.title = title;

  }


  /**
   * Gets the layer URL.
   *
   * @return The layer URL
   */
  public URL getURL ()
  {
    return this.layerURL;
  }


  /**
   * Gets the layer title.
   *
   * @return The layer title
   */
  public String getTitle ()
  {
    // A title given to the constructor is kept, because load skips title lines while the title is
    // non-null.
    if (this.title == null && this.loaded == false) {
      try {
        this.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return this.title;
  }


  /**
   * Gets the layer description.
   *
   * @return The layer description
   */
  public String getDescription ()
  {
    if (this.loaded == false) {
      try {
        this.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return this.description;
  }


  /**
   * Returns the layer legend.
   *
   * @return The URL of the legend
   */
  public URL getLegendURL()
  {
    if (this.loaded == false) {
      try {
        this.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return this.legendURL;
  }


  /**
   * Gets if the layer is visible by default.
   *
   * @return true, if the layer is visible
   */
  public boolean getDefaultVisible ()
  {
    return this.visible;
  }


  /**
   * Gets the vector of the layer tilesets.
   *
   * @return The vector of tile sets
   */
  public ArrayList<TileSet> getTileSets ()
  {
    if (this.loaded == false) {
      try {
        this.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return this.tilesets;
  }


  /**
   * Gets the info features for the layer.
   *
   * @return The vector of info feature URLs
   */
  public ArrayList<URL> infoFeatures ()
  {
    if (this.loaded == false) {
      try {
        this.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return this.infoFeatures;
  }


  /**
   * Gets the alpha value for this raster layer.
   *
   * @return The alpha value
   */
  public float getAlpha ()
  {
    if (this.loaded == false) {
      try {
        this.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return this.alpha;
  }


  /**
   * Gets the vector of tiles that are needed to render the
   * view area.
   *
   * @param pixSize The pixel size of the view
   * @param extent The view extent
   * @return The vector of tiles
   */
  public ArrayList<Tile> getTiles(double pixSize, Extent extent) {

    if (this.loaded == false) {
      try {
        this.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The list is empty when the file names no tile set or the load stopped before any tileset
    // line.
    if (this.tilesets.size() == 0) {
      return new ArrayList<Tile>();
    }

    // Determine the proper tile set to use
    int found = this.tilesets.size() - 1;
    // Takes the first tile set whose pixel size is at least the view's, so the file should list
    // sets from finest to coarsest. If none qualifies, the last one is used. With sets of 1, 4 and
    // 16, a view of 3 gets 4 and a view of 20 gets 16.
    for (int i = 0; i < this.tilesets.size(); i++) {
      TileSet ts = this.tilesets.get(i);
      if (ts.pixSize >= pixSize) {
        found = i;
        break;
      }
    }

    TileSet tileset = this.tilesets.get(found);
    return tileset.getTiles(this.layerURL, extent);

  }


  /**
   * Loads the GeoICE layer file.
   *
   * @throws java.lang.Exception
   */
  public void load () throws Exception {

    // Only a completed load sets loaded. After a failure every getter tries again, and the lists
    // below are recreated, dropping any entries read before the error.
    if (this.loaded) {
      return;
    }

    this.tilesets = new ArrayList<TileSet>();
    this.infoFeatures = new ArrayList<URL>();

    // Read the header of the layer
    InputStream input = URLDataCache.getInstance().getInputStream(this.layerURL);
    // The reader decodes with the platform default charset.
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    String line = reader.readLine();
    // The header line also enters the loop below, where it matches no keyword.
    if (line == null || line.startsWith("GEOICE/RASTER") == false) {
      throw new Exception("Bad GeoICE layer file: " + this.layerURL.toString());
    } else {
      line = line.trim();
    }

    // Load the rest of the file
    int lineNum = 1;
    while (line != null) {
      // Blank lines and lines starting with a single quote are skipped. Keywords need a trailing
      // space, and later description, legend and alpha lines replace earlier ones.
      if (line.length() != -0 && !line.startsWith("'")) {
        if (line.startsWith("title ") && this.title == null) {
          this.title = line.substring("title ".length()).trim();
        } else if (line.startsWith("description ") ) {
          this.description = line.substring("description ".length()).trim();
        } else if (line.startsWith("legend ")) {
          // Relative paths resolve against the layer file's URL, as they do for infofeature lines.
          URL url = new URL(this.layerURL, line.substring("legend ".length()).trim());
          this.legendURL = url;
        } else if (line.startsWith("tileset ")) {
          String tileDesc = line.substring("tileset ".length()).trim();
          if (tileDesc.length() == 0) {
            throw new Exception("Empty tileset description in GeoICE layer file in "
                                + "line: " + Integer.toString(lineNum));
          }
          TileSet ts = new TileSet(tileDesc);
          if (ts.isValid() == false) {
            throw new Exception("Bad tileset description in GeoICE layer file in "
                                + "line: " + Integer.toString(lineNum));
          }
          this.tilesets.add(ts);
        } else if (line.startsWith("infofeature ")) {
          this.infoFeatures.add(new URL(this.layerURL, line.substring("infofeature ".length()).trim()));
        } else if (line.startsWith("alpha ")) {
          String floatStr = line.substring("alpha ".length()).trim();
          try {
            this.alpha = Float.parseFloat(floatStr);
          } catch (NumberFormatException nfe) {
            throw new Exception("Bad alpha parameter in GeoICE layer file in "
                                 + "line: " + Integer.toString(lineNum));
          }
        }
      }
      line = reader.readLine();
      if (line != null)
        line = line.trim();
      // Counting starts at 1 for the header, so error messages give the file's own line number.
      lineNum++;
    }
    this.loaded = true;

  }

}
