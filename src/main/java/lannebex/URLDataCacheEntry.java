/*
 * Holds the bytes fetched from one URL and whether the fetch succeeded. load reads the whole body
 * on the calling thread; loadAsync runs the same load on a new thread and then reports the entry
 * to its listener.
 */
package lannebex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLDataCacheEntry implements Runnable {
	private URL source;
	private byte[] byteBuffer;
	private boolean valid;
	private URLDataCacheEntryListener listener=null;
	
	URLDataCacheEntry(URL url) {
		source=url;
		byteBuffer=null;
		valid=false;
	}
	
	boolean isValid() {
		return valid;
	}
	
	boolean load() {
		ByteArrayOutputStream received=new ByteArrayOutputStream(4096);
		valid=false;
		try {
			URLConnection conn=null;
			conn=source.openConnection();
			// Connecting gives up after 8 s and each read after 10 s, ending in the catch below.
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(10000);
			conn.connect();
			// The stream is closed however the read ends, releasing the connection.
			try (InputStream in=conn.getInputStream()) {
				int b;
				while ((b=in.read())!=-1) {
					received.write(b);
				}
			}
			byteBuffer=received.toByteArray();
			// Set only after the whole body was read, so size reports 0 for a failed or partial
			// fetch.
			valid=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	void loadAsync(URLDataCacheEntryListener listener) {
		this.listener=listener;
		new Thread(this).start();
	}
	
	byte[] getByteArray() {
		return byteBuffer;
	}
	
	int size() {
		if (valid==false) return 0;
		return byteBuffer.length;
	}
	
	URL getSource() {
		return source;
	}

	public void run() {
		load();
		listener.entryLoaded(this);
	}
}
