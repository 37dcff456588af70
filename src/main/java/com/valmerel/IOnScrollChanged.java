/*
 * Callback, with no arguments, for when a scroll position changes.
 */
package com.valmerel;

public interface IOnScrollChanged {
	public void onScrollChanged();
}
