package lannebex;

import java.net.URL;

/**
 * A tile class.
 */
public class Tile {
  public double originX, originY; // Lower left tile origin
  public double pixSize;          // Pixel size
  public URL url;                 // Image URL
  public int tileX, tileY;        // Tile dimensions in pixels

  /**
   * Origins and pixel size are in world units; sx and sy give the tile size in pixels.
   */
  public Tile (URL u, double oX, double oY, double ps, int sx, int sy) {
    this.url = u;
    this.originX = oX;
    this.originY = oY;
    this.pixSize = ps;
    this.tileX = sx;
    this.tileY = sy;
  }
}
