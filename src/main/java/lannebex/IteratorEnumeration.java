/*
 * Wraps an Iterator as an Enumeration, each method passing straight through to it.
 */
package lannebex;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class IteratorEnumeration<T> implements Enumeration<T> {
	private Iterator<T> iterator;
	
	/**
	 * Private, so instances come only from the enumeration factory, which infers T.
	 */
	private IteratorEnumeration(Iterator<T> it) {
		iterator = it;
	}
	
	public static <T> Enumeration<T> enumeration(Iterator<T> it) {
		return new IteratorEnumeration<T>(it);
	}
	
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}
	
	public T nextElement() {
		return iterator.next();
	}
}
