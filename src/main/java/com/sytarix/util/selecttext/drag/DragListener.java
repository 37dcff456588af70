/*
 * Callbacks that a drag reports as it starts, moves to x, y, and ends.
 */
package com.sytarix.util.selecttext.drag;

public interface DragListener {
	void onDragStart(DragSource source, Object info, int dragAction);

	void onDragEnd();

	void onDragMove(int x, int y);
}
