/*
 * Stand-in for SnapType of the nshmura snappy-smooth-scroller library, written from this
 * project's calls (not the library's code): where the target item ends up in the list.
 */
package com.nshmura.snappysmoothscroller;

public enum SnapType {
	/** Item start at the list start. */
	START,
	/** Item end at the list end. */
	END,
	/** Item centre at the list centre. */
	CENTER,
	/** Just far enough to make the item fully visible. */
	VISIBLE
}
