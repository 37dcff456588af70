package com.sytarix.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.widget.ImageView;

public class MyImageView extends ImageView
{
	private float rotateAngle = 0;
	public MyImageView(Context context) 
	{
		super(context);
	}
	public MyImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}
	public MyImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	/**
	 * Turns 5 degrees every 100 ms and wraps past 360 back to 5. Reposts itself until StopRotate
	 * makes rotateAngle negative; that tick sets it back to 0, so a later call spins again.
	 */
	public void RotateImage() 
	{  
		
		if(rotateAngle < 0)
		{
			setRotation(0);
			rotateAngle = 0;
		} else {
			rotateAngle += 5;
			if (rotateAngle > 360) {
				rotateAngle = 5;
			}
			setRotation(rotateAngle);
			// Handler() binds to the calling thread's Looper, so start the spin from the UI
			// thread.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					RotateImage();
				}
			}, 100);
		}
	}
	public void StopRotate()
	{
		// Only a running spin (angle above zero) is stopped; the next tick resets rotation to 0.
		if(rotateAngle > 0)
			rotateAngle = -1000;
	}
}
