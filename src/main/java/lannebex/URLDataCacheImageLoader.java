/*
 * Loads one image through the cache on a thread started in its constructor, then always reports to
 * imageLoaded, passing null if loading failed.
 */
package lannebex;

import java.awt.image.BufferedImage;
import java.net.URL;

public class URLDataCacheImageLoader implements Runnable {
    URL loadMe;
    URLDataCache source;

    URLDataCacheImageLoader(URL url, URLDataCache s) {
        loadMe=url;
        source=s;
        new Thread(this).start();
    }

    public void run() {
        BufferedImage b=null;
        try {
            b=source.getImage(loadMe);
        } catch (Exception e) {
            e.printStackTrace();
        }
        source.imageLoaded(loadMe, b);
    }
}
