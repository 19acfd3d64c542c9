package lannebex;

import java.awt.Image;

/**
 * A listener for the rendering of the tile image cache.
 */
public interface TileImageCacheListener {

  // The rendering finished
  public void tileImageCacheRenderFinished(TileImageCache cache);

  // Pre-draw: called before the tiles are drawn to the buffer
  public void preDraw(TileImageCache cache,
                      Image buffer,
                      double lowerX, double lowerY, double pixSize,
                      int width, int height);

  // Post-draw
  public void postDraw(TileImageCache cache,
                      Image buffer,
                      double lowerX, double lowerY, double pixSize,
                      int width, int height);

}
