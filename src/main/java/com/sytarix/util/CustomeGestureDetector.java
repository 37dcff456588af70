/*
 * Loads both slide animations once in the constructor and reuses them for every fling on the given
 * web view.
 */
package com.sytarix.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import com.sytarix.komo.R;

/*
 * Plays a slide animation on the web view when a single-pointer horizontal fling is detected.
 */
public class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	public WebView webview;
	public Animation slideLeftAnim ;
	public Animation slideRightAnim;
	public CustomeGestureDetector(Context context,WebView wv){
		
		webview =wv; 
		slideLeftAnim=AnimationUtils.loadAnimation(context, R.drawable.slideleft);
		slideRightAnim=AnimationUtils.loadAnimation(context, R.drawable.slideright);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings with a missing start or end event, or with more than one pointer, return false.
		if (e1 == null || e2 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
		try { // right to left swipe
			
			// A fling needs more than 100 pixels of travel and more than 800 pixels per second. A
			// start x of 500 and an end x of 350 at -1200 moves left and plays slideRightAnim; the
			// reverse direction plays slideLeftAnim.
			if(e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
				webview.startAnimation(slideRightAnim);
				return true;
			}  else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
				webview.startAnimation(slideLeftAnim);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}


}
