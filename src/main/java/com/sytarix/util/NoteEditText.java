/*
 * Extends EditText to draw dotted horizontal rules under its text lines when useCustom is true. A
 * single Paint is built in the constructor and reused on every onDraw pass after the normal text
 * drawing.
 */
package com.sytarix.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoteEditText extends EditText{
	
	private Paint mPaint;
	private boolean useCustom = true;

	public NoteEditText(Context context) {
		this(context, null);
	}
	
	public NoteEditText(Context context , AttributeSet attrs) {
		super(context, attrs);

		// The paint is created here; the single-argument constructor comes through this one too.
		if(useCustom){
			
			mPaint = new Paint();
			mPaint.setStrokeWidth(1);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setColor(Color.parseColor("#E0D9A7"));
			// Dashes of 1 pixel on and 1 pixel off, giving the dotted look.
			PathEffect effects = new DashPathEffect(new float[]{1,1},0); 
			mPaint.setPathEffect(effects); 
		}
	}
	
	@Override
	public void onDraw(Canvas canvas){
		
		super.onDraw(canvas);
		
		if(useCustom){
			
			int height = getHeight();			
			int h = getLineHeight();
			// Draws one rule for each full line height that fits in the view. With height 300 and
			// line height 40, n is 7 and rules fall at y = 40 through 280, plus the top padding.
			int n = height / h;
			
			for(int i = 0; i < n ; ++i)
			{
				int y = (i + 1) * h + getPaddingTop();
				canvas.drawLine(0, y, getWidth() - 1, y, mPaint);
			}
		}
	}
}
