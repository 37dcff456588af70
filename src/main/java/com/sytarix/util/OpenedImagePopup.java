/*
 * Shows a bitmap in a popup that grows in with a 700 ms scale animation and shrinks out before it
 * closes. A touch on the content, or the back key, starts the shrinking animation, and the popup
 * closes only when that animation ends. The content view must hold an ImageView with id
 * image_show, which is looked up once in the constructor.
 */
package com.sytarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sytarix.komo.R;

public class OpenedImagePopup extends PopupWindow {

	private View viewContent;
	private ImageView imvShow;

	public OpenedImagePopup(View contentView, int width, int height,
			boolean focusable) {

		super(contentView, width, height, focusable);

		this.viewContent = contentView;

		viewContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				animationDismiss();
				return true;
			}
		});

		// Focusable in touch mode so the content view can receive the back key through its key
		// listener.
		this.getContentView().setFocusableInTouchMode(true);
		this.getContentView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isBackDown = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isBackDown = true;
				}
				if (isBackDown) {
					animationDismiss();
				}
				// Consumes only the back key; every other key is left unhandled.
				return isBackDown;
			}
		});
		
		imvShow = (ImageView) viewContent.findViewById(R.id.image_show);

	}

	public void show(Context context, Bitmap bitmap, View parent) {
		
		imvShow.setImageBitmap(bitmap);
		
		// Scales from zero to full size with the x pivot at the view's right edge; fillAfter keeps
		// the final frame.
		Animation scaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1f,
				3, 1f);
		scaleAnim.setDuration(700);
		scaleAnim.setFillAfter(true);
		imvShow.startAnimation(scaleAnim);
		
		// Places the popup vertically centred on the parent's window with no offset.
		super.showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}


	private void animationDismiss() {
		
		Animation scaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1f,
				3, 1f);
		scaleAnim.setDuration(700);
		scaleAnim.setFillAfter(true);
		imvShow.startAnimation(scaleAnim);
		// Attached right after the animation starts, which is still before it ends, so
		// onAnimationEnd closes the popup once the shrink finishes.
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
	}

}
