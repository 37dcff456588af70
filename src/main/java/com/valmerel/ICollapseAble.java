/*
 * Something that can be shown or hidden, and reports which state holds.
 */
package com.valmerel;

public interface ICollapseAble {
	public void show();

	public void hide();

	public boolean isShow();
}
