package lannebex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements a simple image cache primarily for tile images.
 */
public class TileImageCache implements Runnable {

  // The hash table for the image cache
  private Hashtable<String, BufferedImage> imageCache;

  // The cache LayerTreeNode root
  private LayerTreeNode rootNode;

  // Is the cache enabled?
  private boolean cacheEnabled;

  // The render thread
  private Thread rendererThread = null;

  // The render thread listener
  private TileImageCacheListener rendererListener = null;

  // Primes the render thread?
  private boolean primeRenderer = true;

  // The current buffer and its draw parameters
  private Integer currentBufferLock = new Integer(0);
  private Image currentBuffer = null;
  private double currentLowerX, currentLowerY;
  private double currentPixSize;
  private int currentWidth, currentHeight;

  // The next buffer and its draw parameters
  private Integer nextBufferLock = new Integer(0);
  private Image nextBuffer = null;
  private double nextLowerX, nextLowerY;
  private double nextPixSize;
  private int nextWidth, nextHeight;


  /**
   * The constructor. Starts the rendering thread.
   *
   * @param root The LayerTreeNode root
   * @param appSettings The application settings object
   * @param listener The render listener
   */
  public TileImageCache (LayerTreeNode root,
                         AppSettings appSettings,
                         TileImageCacheListener listener) {

    this.imageCache = new Hashtable<String, BufferedImage>();
    this.rootNode = root;

    // Set if the cache is enabled
    if (appSettings != null) {
      this.cacheEnabled = appSettings.isImageCacheEnabled();
    } else {
      this.cacheEnabled = true; // Default on
    }

    // Start the rendering thread
    this.rendererListener = listener;
    this.rendererThread = new Thread(this);
    this.rendererThread.start();

  }


  /**
   * Enables or disables the cache.
   *
   * @param enable Should the cache be enabled or disabled
   */
  public synchronized void setCacheEnable (boolean enable) {
    // Disabling flushes and drops every cached image. Enabling only sets the flag, and the cache
    // refills on later renders. A render in progress finishes first, so it never sees the flag
    // change halfway.
    if (enable == false && this.cacheEnabled == true)
    {
      // Clear all cached images
      Enumeration<BufferedImage> e = this.imageCache.elements();
      while (e.hasMoreElements())
      {
        BufferedImage image = e.nextElement();
        image.flush();
      }
      System.gc();
      this.imageCache.clear();
    }
    this.cacheEnabled = enable;
  }


  /**
   * Checks if the cache is enabled.
   *
   * @return the state of the cache
   */
  public boolean isCacheEnabled () {
    return this.cacheEnabled;
  }


  /**
   * The rendering thread
   */
  @Override
  public void run () {
    for (;;) {
      Image buffer = null;
      double lowerX = 0.0, lowerY = 0.0;
      double pixSize = 1.0;
      int width = 1, height = 1;
      // Polls every 20 ms. Taking the pending buffer also clears nextBuffer, so the next
      // notifyDraw creates a fresh image instead of touching the one being rendered.
      while (buffer == null) {
        synchronized (this.nextBufferLock) {
          buffer = this.nextBuffer;
          lowerX = this.nextLowerX;
          lowerY = this.nextLowerY;
          pixSize = this.nextPixSize;
          width = this.nextWidth;
          height = this.nextHeight;
          nextBuffer = null;
        }
        if (buffer == null) {
          try {
            Thread.sleep(20);
            continue;
          } catch (InterruptedException ie) {
            // On interrupt the buffer stays null, so drawBuffer returns at once and a null buffer
            // is published.
            break;
          }
        }
      }

      this.drawBuffer(buffer, lowerX, lowerY, pixSize, width, height);

      // The buffer and its parameters are published together under the lock, so draw never pairs
      // an image with another view's coordinates.
      synchronized (this.currentBufferLock) {
        this.currentBuffer = buffer;
        this.currentLowerX = lowerX;
        this.currentLowerY = lowerY;
        this.currentPixSize = pixSize;
        this.currentWidth = width;
        this.currentHeight = height;
      }

      if (this.rendererListener != null) {
        this.rendererListener.tileImageCacheRenderFinished(this);
      }
    }
  }


  /**
   * Notifies the cache renderer that there is a new buffer to cache.
   *
   * @param panelSource The panel that needs to be drawn
   * @param lowerX The lower left X coordinate of the view
   * @param lowerY The lower left Y coordinate of the view
   * @param pixSize The pixel size of the view
   * @param width The pixel width of the view
   * @param height The pixel height of the view
   */
  public void notifyDraw (Component panelSource, double lowerX, double lowerY, double pixSize,
                          int width, int height) {
    synchronized (this.nextBufferLock) {
      // Calls between renders coalesce. The pending image is reused when the size matches, and
      // only the view parameters are replaced.
      if (this.nextBuffer == null
          || this.nextWidth != width
          || this.nextHeight != height) {
        this.nextBuffer = panelSource.createImage(width, height);
      }
      this.nextLowerX = lowerX;
      this.nextLowerY = lowerY;
      this.nextPixSize = pixSize;
      this.nextWidth = width;
      this.nextHeight = height;
    }

  }


  /**
   * Draws the next buffer to pre-draw.
   *
   * @param buffer The next buffer to draw.
   * @param lowerX The lower left X coordinate of the view
   * @param lowerY The lower left Y coordinate of the view
   * @param pixSize The pixel size of the view
   * @param width The pixel width of the view
   * @param height The pixel height of the view
   */
  private synchronized void drawBuffer (Image buffer, double lowerX, double lowerY, double pixSize,
                            int width, int height) {
    if (buffer == null) {
      return;
    }

    Graphics2D bufferGraphics = (Graphics2D)buffer.getGraphics();

    // Set the rendering hints for speed
    bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_OFF);
    bufferGraphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    bufferGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                                    RenderingHints.VALUE_RENDER_SPEED);
    bufferGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    bufferGraphics.setColor(Color.white);
    // Areas that no tile covers stay white.
    bufferGraphics.fillRect(0, 0, width, height);

    // Call preDraw from the draw panel
    this.rendererListener.preDraw(this, buffer, lowerX, lowerY, pixSize, width, height);

    // First determine the images we have to draw
    Extent extent = new Extent (lowerX, lowerY, width * pixSize + lowerX, height * pixSize + lowerY);
    Hashtable<String, BufferedImage> newCache = null;
    if (this.cacheEnabled) {
      newCache = new Hashtable<String, BufferedImage>();
    }
    ArrayList<RasterLayer> layers = this.rootNode.getVisibleRasterLayers();

    // Pre-load the tiles that are not in the cache
    ArrayList<URL> primers = new ArrayList<URL>(50);
    // Layers run from last to first, so the first layer in the list is painted last, on top. The
    // extent spans width*pixSize by height*pixSize world units: 800 px at pixSize 2 from x 100
    // covers 100 to 1700.
    for (int i = layers.size() - 1; i >= 0; i--) {
      RasterLayer layer = layers.get(i);
      ArrayList<Tile> tiles = layer.getTiles(pixSize, extent);
      for (int j = 0; j < tiles.size(); j++) {
        Tile tile = tiles.get(j);
        boolean prime = true;
        if (this.cacheEnabled) {
          prime = (this.imageCache.get(tile.url.toString())) == null;
        }
        if (prime) {
          primers.add(tile.url);
        }
      }
    }
    // Every uncached tile, or every tile when caching is off, is fetched in one bulk call before
    // any drawing starts.
    Hashtable<URL, BufferedImage> loaded = URLDataCache.getInstance().bulkLoadImages(primers);

    // Again go through all tiles and draw them
    for (int i = layers.size() - 1; i >= 0; i--) {
      RasterLayer layer = layers.get(i);
      ArrayList<Tile> tiles = layer.getTiles(pixSize, extent);
      for (int j = 0; j < tiles.size(); j++) {
        Tile tile = tiles.get(j);
        BufferedImage image = null;
        if (this.cacheEnabled) {
          image = this.imageCache.get(tile.url.toString());
        }
        if (image == null) {
          // Take the image from the bulk loaded ones
          image = loaded.get(tile.url);
        }
        if (image != null) {
          // Hints that the image may be kept in accelerated memory.
          image.setAccelerationPriority(1.0f);
          if (this.cacheEnabled) {
            // Only tiles drawn in this pass enter the new cache. The rest are flushed below, so
            // the cache holds just the last view's tiles.
            newCache.put(tile.url.toString(), image);
          }
          // This is exact double equality; any other pixel size takes the scaled path.
          if (tile.pixSize == pixSize) {
            // We can draw the tile directly to the graphics (waaay faster)
            int tileX = (int)((tile.originX - lowerX)/pixSize);
            // World Y grows upward while image rows grow downward. With height 500, pixSize 2,
            // lowerY 0, tile originY 200 and 256 rows, the tile row is 500 - 100 - 256 = 144.
            int tileY = height - (int)((tile.originY - lowerY)/pixSize) - tile.tileY;
            bufferGraphics.drawImage(image, tileX, tileY, null);
          } else {
            double tileSizeX = tile.tileX * tile.pixSize;
            double tileSizeY = tile.tileY * tile.pixSize;
            double originX = (tile.originX - lowerX) / pixSize;
            double originY = height - (tile.originY - lowerY) / pixSize;
            double endX = (tile.originX - lowerX + tileSizeX) / pixSize;
            double endY = height - (tile.originY - lowerY + tileSizeY) / pixSize;
            // On screen the destination runs from the tile's lower left to its upper right, and
            // the source runs from the image's bottom row to its top, so scaling keeps the tile
            // upright. A tile at pixSize 4 in a view at pixSize 2 is drawn twice as large.
            bufferGraphics.drawImage(image, (int)originX, (int)originY, (int)endX, (int)endY,
                                     0, tile.tileY, tile.tileX, 0, null);
          }

          // Flush the image if the cache is not enabled
          if (this.cacheEnabled == false) {
            // With caching off, no image outlives the draw.
            image.flush();
          }
        }
      }
    }

    // Flush all other images not in the new cache
    if (this.cacheEnabled) {
      Set<String> oldKeys = this.imageCache.keySet();
      Iterator<String> it = oldKeys.iterator();
      while (it.hasNext()) {
        String key = it.next();
        if (newCache.containsKey(key) == false) {
          BufferedImage image = this.imageCache.get(key);
          image.flush();
        }
      }

      // Collect some garbage
      System.gc();

      // Make the new cache the current one
      this.imageCache.clear();
      this.imageCache = null;
      this.imageCache = newCache;
    }

    bufferGraphics.dispose();

    // Call postDraw from the draw panel
    this.rendererListener.postDraw(this, buffer, lowerX, lowerY, pixSize, width, height);

  }


  /**
   * Draws the next view for the caller.
   *
   * @param panel The panel that is drawn
   * @param g The drawing graphics for the caller
   * @param lowerX The lower left X coordinate of the view
   * @param lowerY The lower left Y coordinate of the view
   * @param pixSize The pixel size of the view
   * @param width The pixel width of the view
   * @param height The pixel height of the view
   */
  public void draw (Component panel, Graphics g, double lowerX, double lowerY, double pixSize,
                    int width, int height) {

    // If the renderer is just starting...
    if (primeRenderer) {
      // The first call only queues a render and draws nothing. Later calls show the last finished
      // buffer.
      primeRenderer = false;
      notifyDraw(panel, lowerX, lowerY, pixSize, width, height);
      return;
    }

    // Get the current buffer and its parameters
    Image buffer = null;
    double bufferLowerX = 0.0, bufferLowerY = 0.0, bufferPixSize = 1.0;
    int bufferWidth = 1, bufferHeight = 1;
    synchronized (this.currentBufferLock) {
      buffer = this.currentBuffer;
      bufferLowerX = this.currentLowerX;
      bufferLowerY = this.currentLowerY;
      bufferPixSize = this.currentPixSize;
      bufferWidth = this.currentWidth;
      bufferHeight = this.currentHeight;
    }

    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);

    if (buffer != null) {
      if (bufferPixSize == pixSize) {
        // Draw the buffer directly
        int offsetX = (int)((bufferLowerX - lowerX)/pixSize);
        // Row 0 is the top edge, so a change of height moves the buffer down by the difference.
        int offsetY = height - bufferHeight - (int)((bufferLowerY - lowerY)/pixSize);
        g.drawImage(buffer, offsetX, offsetY, null);
      } else {
        // At another scale the old buffer is stretched, using the same bottom-to-top source
        // mapping as the tiles.
        double sizeX = bufferWidth * bufferPixSize;
        double sizeY = bufferHeight * bufferPixSize;
        double originX = (bufferLowerX - lowerX) / pixSize;
        double originY = height - (bufferLowerY - lowerY) / pixSize;
        double endX = (bufferLowerX - lowerX + sizeX) / pixSize;
        double endY = height - (bufferLowerY - lowerY + sizeY) / pixSize;
        g.drawImage(buffer, (int)originX, (int)originY, (int)endX, (int)endY,
                    0, bufferHeight, bufferWidth, 0, null);
      }

      // If the size of the draw panel change, request a new draw
      if (bufferHeight != height || bufferWidth != width) {
        this.notifyDraw(panel, lowerX, lowerY, pixSize, width, height);
      }
    }
  }

}
