package org.dradavia.core.domain;

/**
 * An iterable that may hold storage resources until it is closed.
 */
public interface CloseableIterable<T> extends Iterable<T> {

	/**
	 * Releases the resources held.
	 */
	public void close();
}
