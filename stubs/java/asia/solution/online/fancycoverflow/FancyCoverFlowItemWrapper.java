/*
 * Stand-in for FancyCoverFlowItemWrapper of the FancyCoverFlow library, written from this
 * project's calls (not the library's code): holds one cover-flow item, sized like it, and draws it
 * with a settable colour saturation.
 */
package asia.solution.online.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class FancyCoverFlowItemWrapper extends ViewGroup {
	private final Paint saturationPaint = new Paint();
	private float saturation = 1f;

	public FancyCoverFlowItemWrapper(Context context) {
		super(context);
	}

	/** 1 draws the item as it is, 0 in grey. */
	public void setSaturation(float saturation) {
		if (saturation == this.saturation)
			return;
		this.saturation = saturation;
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);
		saturationPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() == 0) {
			setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
			return;
		}
		View item = getChildAt(0);
		item.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(item.getMeasuredWidth(), item.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0)
			getChildAt(0).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (saturation == 1f) {
			super.dispatchDraw(canvas);
			return;
		}
		int count = canvas.saveLayer(null, saturationPaint);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(count);
	}
}
