/*
 * Keeps downloaded URL contents in memory in two least-recently-used lists split by size, and
 * hands them out as byte streams or decoded images. Lookups search the big list, then the small
 * one, and move a hit to the front. Misses are fetched through URLDataCacheEntry, inserted at the
 * front, and the tail is trimmed. prime and bulkLoadImages start background loads and poll atomic
 * counters, which the callbacks decrement, until the work drains.
 */
package lannebex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class URLDataCache implements URLDataCacheEntryListener {
	private static URLDataCache instance=null;	
	/**
	 * Holds entries larger than BIG_CACHE_THRESHOLD bytes, with the most recently used at index 0.
	 * Each list is locked on itself whenever it is read or changed.
	 */
	private ArrayList<URLDataCacheEntry> bigCache;
	private ArrayList<URLDataCacheEntry> smallCache;
	/**
	 * At most 200 large entries and 1500 small ones are kept. A body of exactly 4000 bytes goes to
	 * the small list; one of 4001 bytes goes to the big one.
	 */
	private static final int BIG_CACHE_SIZE=200;
	private static final int SMALL_CACHE_SIZE=1500;
	private static final int BIG_CACHE_THRESHOLD=4000;
	private static final int MAX_LOADER_THREADS=8;
	
	private AtomicInteger inFlightCounter=new AtomicInteger(0);
	private AtomicInteger loadingCounter=new AtomicInteger(0);

    /**
     * Collects the results of the current bulkLoadImages call from the loader threads; it is null
     * between calls.
     */
    Hashtable<URL, BufferedImage> loadedImages=null;
	
	public static synchronized URLDataCache getInstance() {
		if (instance==null) {
			instance=new URLDataCache();
		}
		return instance;
	}
	
	private URLDataCache() {
		bigCache=new ArrayList<URLDataCacheEntry>();
		smallCache=new ArrayList<URLDataCacheEntry>();
	}
	
	/**
	 * Returns a fresh stream over the cached bytes, or null on a miss. The hit is moved to index 0
	 * so that trimming the tail drops the least recently used entry.
	 */
	private InputStream getCachedInputStream(URL url) {
		byte[] buffer=(byte[])null;
		URLDataCacheEntry entry;
		synchronized(bigCache) {
			for (int i=0; i<bigCache.size(); i++) {
				entry=bigCache.get(i);
				if (entry.getSource().equals(url)) {
					buffer=entry.getByteArray();
					
					bigCache.remove(i); //move to the front of the LRU cache
					bigCache.add(0, entry);
					return new ByteArrayInputStream(buffer);
				}
			}
		}
		
		synchronized(smallCache) {
			for (int i=0; i<smallCache.size(); i++) {
				entry=smallCache.get(i);
				if (entry.getSource().equals(url)) {
					buffer=entry.getByteArray();
					
					smallCache.remove(i); //move to the front of the LRU cache
					smallCache.add(0, entry);
					return new ByteArrayInputStream(buffer);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike getCachedInputStream, this leaves the order of both lists unchanged.
	 */
	private boolean isCached(URL url) {
		byte[] buffer=(byte[])null;
		URLDataCacheEntry entry;
		synchronized(bigCache) {
			for (int i=0; i<bigCache.size(); i++) {
				entry=bigCache.get(i);
				if (entry.getSource().equals(url)) {
					return true;
				}
			}
		}
		
		synchronized(smallCache) {
			for (int i=0; i<smallCache.size(); i++) {
				entry=smallCache.get(i);
				if (entry.getSource().equals(url)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public InputStream getInputStream(URL url) {
		byte[] buffer=(byte[])null;
		URLDataCacheEntry entry;
		
		//first, check the cache:
		InputStream is=this.getCachedInputStream(url);
		if (is!=null) {
			return is;
		}
		
		//not there? Start fetching!
		entry=new URLDataCacheEntry(url);
		if (entry.load()==false) {
			return null;
		}
		buffer=entry.getByteArray();
		int size=entry.size();
		
		if (size>BIG_CACHE_THRESHOLD) {//put it in the big cache
			synchronized (bigCache) {
				bigCache.add(0, entry);
				while (bigCache.size()>BIG_CACHE_SIZE) { //remove old stuff: Least recently used cache
					bigCache.remove(bigCache.size()-1);
				}
			}
		} else { //put it in the small cache
			synchronized (smallCache) {
				smallCache.add(0, entry);
				while (smallCache.size()>SMALL_CACHE_SIZE) { //remove old stuff: Least recently used cache
					smallCache.remove(smallCache.size()-1);
				}
			}
		}
		
		return new ByteArrayInputStream(buffer);
	}

	/**
	 * Runs on each loader thread that prime starts. Failed loads are not cached, but the counter
	 * is still decremented so prime's wait can end.
	 */
	public void entryLoaded(URLDataCacheEntry entry) {
		if (entry.isValid()==true) {      //cache if needed
			int size=entry.size();
			if (size>BIG_CACHE_THRESHOLD) {//put it in the big cache
				synchronized (bigCache) {
					bigCache.add(0, entry);
					while (bigCache.size()>BIG_CACHE_SIZE) { //remove old stuff: Least recently used cache
						bigCache.remove(bigCache.size()-1);
					}
				}
			} else { //put it in the small cache
				synchronized (smallCache) {
					smallCache.add(0, entry);
					while (smallCache.size()>SMALL_CACHE_SIZE) { //remove old stuff: Least recently used cache
						smallCache.remove(smallCache.size()-1);
					}
				}
			}
		}
		
		inFlightCounter.getAndDecrement();
	}

	/**
	 * Because the method is synchronized, only one prime runs at a time. URLs already cached are
	 * skipped, and the rest load in the background.
	 */
	public synchronized void prime(ArrayList<URL> urls) {
		URL url;
		URLDataCacheEntry entry;
		inFlightCounter.set(0);
		for (int i=0; i<urls.size(); i++) {
			url=urls.get(i);
			if (this.isCached(url)==false) { //if not already in the cache
				entry=new URLDataCacheEntry(url); //then create a loading entry and dispatch an asynchronous loader 
				inFlightCounter.getAndIncrement();
				entry.loadAsync(this);
				// While more than 8 loads are in flight, waits in steps of 20 ms, giving up after
				// 1000 steps (about 20 seconds) and dispatching the next URL anyway.
				for (int limit=0; (inFlightCounter.get()>MAX_LOADER_THREADS)&&limit<1000; limit++) {
					try {
						Thread.sleep(20);
					} catch(InterruptedException e) {}
				}
			}
		}
		
		// Waits at most about 50 seconds (1000 steps of 50 ms), then returns even if some loads
		// are still running.
		for (int limit=0; (inFlightCounter.get()>0)&& limit<1000; limit++) {
			try {
				Thread.sleep(50);
			} catch(InterruptedException e) {}
		}
	}
	
	
	/**
	 * Matches entries by the URL's string form and removes at most one entry from each list.
	 */
	private void invalidate(URL url) {
		String source=url.toString();
		URLDataCacheEntry entry;
		synchronized (bigCache) {
			for (int i=0; i<bigCache.size(); i++) {
				entry=bigCache.get(i);
				if (entry.getSource().toString().equals(source)) {
					bigCache.remove(i);
					break;
				}
			}
		}
		
		synchronized(smallCache) {
			for (int i=0; i<smallCache.size(); i++) {
				entry=smallCache.get(i);
				if (entry.getSource().toString().equals(source)) {
					smallCache.remove(i);
					break;
				}
			}
		}
	}
	
	public BufferedImage getImage(URL url) {
		BufferedImage b=null;
		InputStream is;
		
		try {
			is=getInputStream(url);
			if (is==null) {
				return null;
			}
			try {
				b=ImageIO.read(is);
			} catch (Exception e) {
				// Bytes that fail to decode are dropped so that a later call fetches them again; a
				// null result from ImageIO.read leaves them cached.
				invalidate(url);
				b=null;
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}

    /**
     * Null images are left out of the result but still count as finished.
     */
    void imageLoaded(URL url, BufferedImage buffer) {
        if (buffer!=null) {
            loadedImages.put(url, buffer);
        }
        loadingCounter.getAndDecrement();
    }

    /**
     * Returns only the images that decoded, keyed by URL, so duplicate URLs end up as one key.
     */
    public synchronized Hashtable<URL, BufferedImage> bulkLoadImages(ArrayList<URL> urls) {
        loadedImages = new Hashtable<URL, BufferedImage>(urls.size());
        loadingCounter.set(0);
        for (int i = 0; i < urls.size(); i++) {
            loadingCounter.incrementAndGet();
            new URLDataCacheImageLoader(urls.get(i), this);
            // Keeps about 8 loaders running, waiting at most 1000 steps of 10 ms before each next
            // URL.
            for (int limit = 0; (loadingCounter.get() > MAX_LOADER_THREADS) && limit < 1000; limit++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    //DO NOTHING:
                }
            }
        }

        // This wait has no step limit: it returns only after every loader has called imageLoaded.
        while (loadingCounter.get() > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                //DO NOTHING:
            }

        }
        Hashtable<URL, BufferedImage> copy = loadedImages;
        loadedImages = null;
        return copy;

    }

}
