/*
 * Base loader holding a result list and a total count, which this class never sets itself;
 * subclasses implement loadNext.
 */
package com.valmerel;

import java.util.ArrayList;
import java.util.List;

public abstract class PaginatedLoader<T> implements Loader<T> {
	
	int totalResult;

	List<T> results = new ArrayList<T>();

	public int getTotalResult() {
		return totalResult;
	}

	public List<T> getResults() {
		return results;
	}

}
