/*
 * Loads images into views, either by URI or from an IImageView provider, reporting to a watcher;
 * caches can be cleared and loads cancelled.
 */
package com.valmerel;

import android.widget.ImageView;

import java.util.List;

public interface IImageLoader {
	public abstract void resetCache();

	public abstract void clearCache(String key);

	public abstract void load(ImageView view, String uri, int defaultResourceId, IProgressWatcher watcher);

	public abstract void load(IImageView provider, int defaultImageId, IProgressWatcher watcher);

	public abstract void cancel(List<String> uris);
}
