/*
 * Lays out cover-flow items overlapping by a negative 50dp spacing, draws the selected child last
 * so it sits on top, and gives each child a static transformation from its horizontal distance to
 * the center. getChildStaticTransformation hands every child to validateLayout, which fades,
 * desaturates, rotates and shrinks it using settings held in inherited fields. The scaling step
 * reads centerX, which is only set in onSizeChanged, so it depends on a size pass having run
 * first. drawnAfterSelected carries state between getChildDrawingOrder calls within one drawing
 * pass.
 */
package asia.solution.online.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

public class CustomFancyCoverFlow extends FancyCoverFlow {
	
	/**
	 * Counts children drawn at or after the selected slot in the current drawing pass; reset when
	 * i is 0.
	 */
	int drawnAfterSelected;
	int centerX;

	public CustomFancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Converts 50dp to pixels with rounding, e.g. density 2 gives -100, so neighbours overlap.
		int spacing = - (int) (50*density + 0.5f);
		this.setSpacing(spacing);
		this.setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}
	
	/**
	 * Draws children left of the selection in order, then those to its right from the far end
	 * inward, and the selected one last; with 5 children and selectedIndex 2 the order is 0, 1, 4,
	 * 3, 2.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
	   if (i == 0)
	   {
	     drawnAfterSelected = 0;
	   }

	   int selectedIndex = getSelectedItemPosition() - getFirstVisiblePosition();

	   int nextItemIndex = 0;
	   if (i == childCount - 1)
	   {
	     nextItemIndex = selectedIndex;
	   }
	   else if (i < selectedIndex)
	   {
	     nextItemIndex = i;
	   }
	   else
	   {
	     drawnAfterSelected++;

	     if (childCount >= drawnAfterSelected)
	     {
	       nextItemIndex = childCount - drawnAfterSelected;
	     }
	   }

	   return nextItemIndex;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = (w - this.getPaddingLeft() - this.getPaddingRight())/2 + this.getPaddingLeft();
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child,
			Transformation t) {
		
		this.validateLayout(child, t);
		return true;
	}

	private void validateLayout(View view, Transformation outTransformation) {
		FancyCoverFlowItemWrapper item = (FancyCoverFlowItemWrapper) view;
		
		item.invalidate();
		
		final int coverflowWidth = this.getWidth();
		final int coverFlowCenter = coverflowWidth/2;
		final int childWidth = item.getWidth();
		final int childCenter = item.getLeft() + childWidth/2;

		// Normalizes the child's offset from the center to the range -1 to 1, dividing by
		// actionDistance or, when it is Integer.MAX_VALUE, by (coverflowWidth + childWidth) / 2;
		// width 1000, child 200 and child center 800 give 300 / 600 = 0.5.
		final float translationOffset = Math.min(1f, Math.max(-1f, (1f / (this.actionDistance == Integer.MAX_VALUE ? (int) ((coverflowWidth + childWidth) / 2f) : this.actionDistance) * (childCenter - coverFlowCenter))));
		
		outTransformation.clear();
		// Both alpha and matrix are applied to the child.
		outTransformation.setTransformationType(Transformation.TYPE_BOTH);

		if(this.unselectedAlpha != 1f)
		{
			// Interpolates from 1 at the center to unselectedAlpha at the edge; unselectedAlpha
			// 0.5 and offset 0.5 give 0.75.
			final float factor = 1f*(this.unselectedAlpha - 1f)*Math.abs(translationOffset) + 1f;
			outTransformation.setAlpha(factor);
		}

		if(this.unselectedSaturation != 1f)
		{
			float sat = 1f*((this.unselectedSaturation - 1f)*Math.abs(translationOffset) + 1f);
			item.setSaturation(sat);
		}

		final Matrix imageMatrix = outTransformation.getMatrix();
		
		if(this.maxRotation != 0)
		{
			// Items right of center turn negative; offset 0.5 with maxRotation 60 gives -30
			// degrees.
			int rotationAngle = (int) (-1*translationOffset*this.maxRotation);
			// save and restore keep each child's rotation from accumulating on the shared camera.
			transformationCamera.save();
			transformationCamera.rotateY(rotationAngle);
			transformationCamera.getMatrix(imageMatrix);
			transformationCamera.restore();
		}
		
		if(this.unselectedScale != 1f)
		{
			// shrink the item by up to 30% depending on its distance from the center
			final float factor = 1-Math.abs(centerX - (view.getLeft() + view.getWidth() / 2))*0.3f / centerX;
			
			final float translateX = item.getWidth()/2f;
			final float translateY = item.getHeight()/2f;
			
			// Pre-translating by minus half the size and post-translating back makes scale and
			// rotation pivot on the child's center; with centerX 500 and child center 800 the
			// factor is 1 - 300 * 0.3 / 500 = 0.82.
			imageMatrix.preScale(factor, factor);
			imageMatrix.preTranslate(-translateX, -translateY);
			imageMatrix.postTranslate(translateX, translateY);
		}
	}

}
