/*
 * Maps each element of a list through a caller-supplied converter into a new ArrayList, keeping
 * the input order.
 */
package com.lorsavan;

import java.util.ArrayList;
import java.util.List;

public class ConvertUtil {

	public interface IConvert<T, V> {
		V convert(T v);
	}

	public static <T, V> List<V> convertFrom(List<T> org, IConvert<T, V> converter) {

		List<V> ret = new ArrayList<V>();
		for (T t : org) {
			V v = converter.convert(t);
			ret.add(v);
		}
		return ret;
	}

}
