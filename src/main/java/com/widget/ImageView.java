/*
 * An ImageView that holds an image URL and delegates loading to an IImageLoader, which reads the
 * URL, sizes and default image back through the IImageView methods. A load starts when the view
 * has a positive size different from the size last loaded and a URL is set, or when forced by a
 * fixed-size request or a size change; otherwise the default drawable is shown. reset clears the
 * loaded size so a new source loads even at the same size.
 */
package com.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valmerel.IImageLoader;
import com.valmerel.IImageView;
import com.valmerel.IProgressWatcher;

public class ImageView extends android.widget.ImageView implements IImageView {
	
	/**
	 * loadedW and loadedH record the size of the last load request, not of the bitmap.
	 */
	String url;
	int dimenW;
	int dimenH;
	int loadedW;
	int loadedH;
	Bitmap loadedBitmap;
	
	IImageLoader imageLoader;
	IProgressWatcher watcher;
	Drawable defaultDrawable;
	int defaultImageRes;
	
	public void setImageLoader(IImageLoader imageLoader) {
    	this.imageLoader = imageLoader;
    }
	
	public void setDefaultDrawable(Drawable defaultDrawable) {
	    this.defaultDrawable = defaultDrawable;
	}
	
	public void setDefaultImageRes(int defaultImageRes) {
        this.defaultImageRes = defaultImageRes;
        try {
            // If the resource lookup throws, the exception is swallowed and the previous default
            // drawable stays.
            setDefaultDrawable(getContext().getResources().getDrawable(this.defaultImageRes));
        } catch (Exception ex) {
            ;
        }
    }
	
	public ImageView(Context context) {
		super(context);
	}
	
	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
	    super.setImageBitmap(bm);
	    
	    // Recorded so getLoadedBitmap returns whatever bitmap was set last, including by the
	    // loader.
	    this.loadedBitmap = bm;
	}
	
	public Bitmap getLoadedBitmap() {
        return loadedBitmap;
    }
	
	public void setImageSource(String url, int dimenW, int dimenH) {
		this.dimenW = dimenW;
		this.dimenH = dimenH;
		setImageSource(url);
	}
	
	public void setDimenW(int dimenW) {
        this.dimenW = dimenW;
    }
	
	public void setDimenH(int dimenH) {
        this.dimenH = dimenH;
    }
	
	public void setImageSource(String url) {
		reset();
		this.url = url;
		// Not forced: before layout the size is 0, so the default image shows and onSizeChanged
		// starts the load later.
		startLoadingImage(getWidth(), getHeight(), false);
	}
	
	public String getUrl() {
		return this.url;
	}
	
	private void reset() {
		this.loadedH = 0;
		this.loadedW = 0;
		this.url = null;
	}
	
	public void setImageSourceFixedSize(String url, int w, int h) {
		reset();
		this.url = url;
		startLoadingImage(w, h, true);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forced, so a resize always reloads; with no URL only the loaded size is updated.
		startLoadingImage(w, h, true);
	}
	
	public int getLoadedH() {
		return loadedH;
	}
	
	public int getLoadedW() {
		return loadedW;
	}
	
	public View getParentView() {
		return null;
	}
	
	public void setWatcher(IProgressWatcher watcher) {
		this.watcher = watcher;
	}
	
	private void startLoadingImage(int w, int h, boolean force) {
		// Example: loaded at 100x100 and asked again at 100x100 unforced, load is false and the
		// default image is shown.
		boolean load = w > 0 && h > 0 && (w != loadedW || h != loadedH) && this.url != null;
		if (!(force | load)) {
			setImageDrawable(defaultImage());
		} else {
			this.loadedW = w;
			this.loadedH = h;
			IImageLoader imageLoader = getImageLoader();
			if (imageLoader == null) {
				System.out.println("Can not load image " + this.url + " with null image loader");
			} else {
				if(this.url != null) {
					imageLoader.load(this, this.defaultImageRes, watcher);
				}
			}
		}
	}
	
	@Override
	public String imageSource() {
		return this.url;
	}
	
	@Override
	public int realHeight() {
		return getHeight();
	}
	
	@Override
	public android.widget.ImageView provide() {
		return this;
	}
	
	@Override
	public int realWidth() {
		return getWidth();
	}
	
	@Override
	public int heightDimenResourceId() {
		return dimenH;
	}
	
	@Override
	public int widthDimenResourceId() {
		return dimenW;
	}
	
	@Override
	public Drawable defaultImage() {
		return defaultDrawable;
	}
	
	public IImageLoader getImageLoader() {
		return imageLoader;
	}
}
