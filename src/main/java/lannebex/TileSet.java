package lannebex;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A class of a GeoICE tile set. A tileset includes a collection
 * of Tile objects that can be used to render the map at various
 * zoom levels.
 */
public class TileSet {
  public double originX, originY; // Lower left tile origin
  public double pixSize;          // Pixel size of tiles
  public int tileX, tileY;        // Tile dimensions in pixels
  public int numTilesX;           // Number of tiles on X direction
  public int numTilesY;           // Number of tiles on Y direction
  public String directory;        // The set directory (under the layer
                                  // file directory)
  public String imageExt;         // The extension of the image files
                                  // (without the dot '.')

/**
 * The constructor
 *
 * @param oX The lower left X origin
 * @param oY The lower left Y origin
 * @param ps The pixel size of the tiles
 * @param tX The tile width in pixels
 * @param tY The tile height in pixels
 * @param numX The number of tiles on X direction
 * @param numY The number of tiles on Y direction
 * @param dir The directory for the tiles
 * @param ext The image extension for the tiles
 */
  public TileSet (double oX, double oY, double ps,
                  int tX, int tY, int numX, int numY,
                  String dir, String ext) {
    this.originX = oX;
    this.originY = oY;
    this.pixSize = ps;
    this.tileX = tX;
    this.tileY = tY;
    this.numTilesX = numX;
    this.numTilesY = numY;
    this.directory = dir;
    this.imageExt = ext;
    // This constructor marks the set valid without checking its values.
    this.valid = true;
  }


  /**
   * Gets the extent of the tile set.
   *
   * @return The tile set extent
   */
  public Extent getExtent () {
    // Four 256-pixel tiles at pixSize 2 span 2048 world units.
    return new Extent(this.originX, this.originY,
                      this.originX + this.numTilesX*this.pixSize*this.tileX,
                      this.originY + this.numTilesY*this.pixSize*this.tileY);
  }


  /**
   * Checks if the constructor was created properly
   *
   * @return true if OK
   */
  public boolean isValid () {
    return this.valid;
  }
  private boolean valid;


  /**
   * Creates a tileset based on the information in the
   * layer file.
   *
   * @param desc The description
   */
  public TileSet (String desc) {
    this.valid = false;
    // Splits on each single whitespace character, so fields need exactly one separator. A double
    // space adds an empty token and changes the count.
    String tokens[] = desc.split("\\s");
    // Fields are originX originY pixSize tileX tileY numTilesX numTilesY directory [ext]. Eight
    // tokens mean no extension; "0 0 2 256 256 4 3 tiles png" has nine.
    if (tokens.length != 9 && tokens.length != 8) {
      return;
    }

    try {
      this.originX = Double.parseDouble(tokens[0]);
      this.originY = Double.parseDouble(tokens[1]);
      this.pixSize = Double.parseDouble(tokens[2]);
      this.tileX = Integer.parseInt(tokens[3]);
      this.tileY = Integer.parseInt(tokens[4]);
      this.numTilesX = Integer.parseInt(tokens[5]);
      this.numTilesY = Integer.parseInt(tokens[6]);
      this.directory = tokens[7];
      if (tokens.length == 9) {
        this.imageExt = tokens[8];
      } else {
        this.imageExt = null;
      }
    } catch (NumberFormatException e) {
      // valid stays false, so the layer loader rejects the line.
      return;
    }
    this.valid = true;
  }


  /**
   * Gets the correct tile from the tile set based on the
   * world coordinates
   *
   * @param layerURL The URL of the layer
   * @param locX The X sought coordinate
   * @param locY The Y sought coordinate
   * @return The requested tile or null if not in extent
   */
  public Tile getTile (URL layerURL, double locX, double locY) {

    // Compute the X,Y tile that is needed
    double dimX = this.pixSize * this.tileX;
    double dimY = this.pixSize * this.tileY;
    // Rounded down. With dimX 512 (pixSize 2, 256 px), an offset of 1000 gives index 1, and an
    // offset of -100 gives -1, outside the set.
    int indexX = (int)Math.floor((locX - this.originX)/dimX);
    int indexY = (int)Math.floor((locY - this.originY)/dimY);

    // If the tile is outside the bounds of this set
    if (indexX < 0 || indexY < 0 ||
        indexX >= this.numTilesX || indexY >= this.numTilesY) {
      return null;
    }

    // Form the URL and create the tile
    Tile tile = null;
    // Tiles live at directory/x-y[.ext] relative to the layer file. Directory tiles, x 2, y 5 and
    // ext png give tiles/2-5.png.
    String file = this.directory + "/"
                  + Integer.toString(indexX) + "-" + Integer.toString(indexY);
    if (this.imageExt != null) {
      file += "." + this.imageExt;
    }
    try {
      URL url = new URL(layerURL, file);
      tile = new Tile(url, this.originX + indexX * dimX, this.originY + indexY * dimY,
                         this.pixSize, this.tileX, this.tileY);
    } catch (MalformedURLException mue) {}

    // Returns null both outside the set and when the URL can't be formed.
    return tile;

  }


  /**
   * Gets the vector of all tiles needed to render a specific 
   * view area.
   *
   * @param layerURL The URL of the layer
   * @param extent   The view extent
   * @return The vector of tiles
   */
  public ArrayList<Tile> getTiles (URL layerURL, Extent extent) {

    ArrayList<Tile> tiles = new ArrayList<Tile>();

    // Compute the lower and upper tile indices
    double dimX = this.pixSize * this.tileX;
    double dimY = this.pixSize * this.tileY;
    // Index ranges are inclusive. With origin 0 and a tile span of 512, X from 600 to 1700 gives
    // columns 1 to 3.
    int startX = (int)((extent.bottomX - this.originX)/dimX);
    int startY = (int)((extent.bottomY - this.originY)/dimY);
    int endX = (int)((extent.topX - this.originX)/dimX);
    int endY = (int)((extent.topY - this.originY)/dimY);

    // Adjust the indices to within bounds
    if (startX < 0) {
      startX = 0;
    }
    if (startY < 0) {
      startY = 0;
    }
    // An extent lying wholly past the upper edges leaves start above end, and the loops add
    // nothing.
    if (endX >= this.numTilesX) {
      endX = this.numTilesX - 1;
    }
    if (endY >= this.numTilesY) {
      endY = this.numTilesY - 1;
    }

    // Create all the tiles in the requested extent
    for (int x = startX; x <= endX; x++) {
      for (int y = startY; y <= endY; y++) {
        String file = this.directory + "/"
                      + Integer.toString(x) + "-" + Integer.toString(y);
        if (this.imageExt != null) {
          file += "." + this.imageExt;
        }
        // A tile whose URL can't be formed is left out of the list.
        try {
          URL url = new URL(layerURL, file);
          Tile tile = new Tile(url, this.originX + x * dimX, this.originY + y * dimY,
                               this.pixSize, this.tileX, this.tileY);
          tiles.add(tile);
        } catch (MalformedURLException mue) {}
      }
    }

    return tiles;

  }


  /**
   * Gets the vector of all tiles in the tile set.
   *
   * @param layerURL The URL of the layer
   * @return The vector of tiles
   */
  public ArrayList<Tile> getAllTiles (URL layerURL) {

    // Tiles are listed column by column, with x outer and y inner.
    ArrayList<Tile> tiles = new ArrayList<Tile>();
    double dimX = this.pixSize * this.tileX;
    double dimY = this.pixSize * this.tileY;

    // Create all the tiles in the tile set
    for (int x = 0; x < this.numTilesX; x++) {
      for (int y = 0; y < this.numTilesY; y++) {
        String file = this.directory + "/"
                      + Integer.toString(x) + "-" + Integer.toString(y);
        if (this.imageExt != null) {
          file += "." + this.imageExt;
        }
        try {
          URL url = new URL(layerURL, file);
          Tile tile = new Tile(url, this.originX + x * dimX, this.originY + y * dimY,
                               this.pixSize, this.tileX, this.tileY);
          tiles.add(tile);
        } catch (MalformedURLException mue) {}
      }
    }

    return tiles;

  }

}
