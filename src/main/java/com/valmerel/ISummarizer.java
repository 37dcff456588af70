/*
 * Builds a string signature for a value and tests a signature against a value.
 */
package com.valmerel;

public interface ISummarizer<T> {
	/**
	 * 创建标识符
	 */
	public String summarize(T t);

	public boolean matched(String signature, T t);
}
