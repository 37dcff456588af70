package com.valmerel;

import java.io.InputStream;
import java.util.List;

public interface ICache<T> {
	/**
	 * @param key
	 *            -hash to key
	 * @return null if no found
	 */
	public abstract T get(String key);

	/**
	 * Stores the stream's data under key so a later get(key) can find it.
	 */
	public abstract void put(String key, InputStream in) ;

	/**
	 * 
	 * @return not null
	 */
	public abstract List<String> getKeySet();

	public T createNew(String key);
}
