package com.sytarix.util.selecttext.drag;

import android.view.View;

/**
 * Interface defining an object that can originate a drag that started within
 * its bounds.
 */
public interface DragSource {
	/**
	 * A callback for drop completion, success/failure.
	 */
	void onDropCompleted(View target, boolean success);

	void setDragController(DragController dragController);

	boolean allowDrag();
}
