/*
 * Fetches one page of items from a start offset with a limit.
 */
package com.valmerel;

import java.util.List;

/**
 * 分页加载
 */
public interface Loader<T> {

	public List<T> loadNext(int start, int limit);
}
