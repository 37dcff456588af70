/*
 * Tracks one drag at a time for a layer that forwards its touch events here. onInterceptTouchEvent
 * records the down point that startDrag turns into finger offsets, so startDrag belongs after a
 * down. onTouchEvent then moves the view by rewriting its MyAbsoluteLayout position, and an up or
 * cancel seen by either method ends the drag.
 */
package com.sytarix.util.selecttext.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Moves a view of a MyAbsoluteLayout with the finger: startDrag begins it, the layer's touch
 * events (in the layer's coordinates) move the view, and lifting the finger drops it on the drop
 * target under it.
 */
public class DragController {

	public static final int DRAG_ACTION_MOVE = 0;

	private DragListener mListener;
	private final ArrayList<View> mDropTargets = new ArrayList<View>();

	private boolean mDragging;
	private View mDragView;
	private DragSource mDragSource;
	private float mMotionDownX;
	private float mMotionDownY;
	private int mOffsetX;
	private int mOffsetY;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener listener) {
		mListener = listener;
	}

	public void addDropTarget(View target) {
		mDropTargets.add(target);
	}

	/**
	 * Starts dragging v from the last touch down.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (!source.allowDrag()) {
			return;
		}
		mDragView = v;
		mDragSource = source;
		// Offset of the finger inside the view: down at (150, 80) on a view at (100, 60) gives
		// (50, 20), so a move to (200, 90) places it at (150, 70).
		mOffsetX = (int) mMotionDownX - v.getLeft();
		mOffsetY = (int) mMotionDownY - v.getTop();
		mDragging = true;
		if (mListener != null) {
			mListener.onDragStart(source, dragInfo, dragAction);
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mMotionDownX = ev.getX();
			mMotionDownY = ev.getY();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mDragging) {
				endDrag((int) ev.getX(), (int) ev.getY());
			}
		}
		// Once a drag runs, true claims the gesture so its moves reach onTouchEvent.
		return mDragging;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) mDragView.getLayoutParams();
			lp.x = x - mOffsetX;
			lp.y = y - mOffsetY;
			mDragView.setLayoutParams(lp);
			if (mListener != null) {
				mListener.onDragMove(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag(x, y);
			break;
		}
		return true;
	}

	private void endDrag(int x, int y) {
		mDragging = false;
		View target = null;
		for (View v : mDropTargets) {
			// A point inside 0..width and 0..height of a target counts as a hit; the first such
			// target in adding order wins.
			if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
				target = v;
				break;
			}
		}
		if (mListener != null) {
			mListener.onDragEnd();
		}
		// With no hit the source gets a null target and false.
		mDragSource.onDropCompleted(target, target != null);
		mDragView = null;
	}
}
