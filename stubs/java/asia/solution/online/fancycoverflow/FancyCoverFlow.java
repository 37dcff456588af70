/*
 * Stand-in for FancyCoverFlow of the FancyCoverFlow library, written from this project's calls
 * (not the library's code): a Gallery that keeps the cover-flow settings a subclass reads when it
 * transforms its items.
 */
package asia.solution.online.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.util.AttributeSet;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {
	/** Camera for turning items about their vertical axis. */
	protected final Camera transformationCamera = new Camera();
	/** Distance from the centre over which the effects grow; MAX_VALUE: half the width plus an item. */
	protected int actionDistance = Integer.MAX_VALUE;
	/** Alpha of an item at the action distance; 1 turns the effect off. */
	protected float unselectedAlpha = 1f;
	/** Saturation of an item at the action distance; 1 turns the effect off. */
	protected float unselectedSaturation = 1f;
	/** Degrees an item at the action distance is turned; 0 turns the effect off. */
	protected int maxRotation = 0;
	/** Scale of items away from the centre; 1 turns the effect off. */
	protected float unselectedScale = 0.7f;

	public FancyCoverFlow(Context context) {
		super(context);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
