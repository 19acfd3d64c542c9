/*
 * Receives each asynchronously loaded entry, failed ones included.
 */
package lannebex;

public interface URLDataCacheEntryListener {
	public void entryLoaded(URLDataCacheEntry entry);
}
