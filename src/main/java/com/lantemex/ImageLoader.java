/*
 * Loads images into ImageViews without blocking the caller, keeping decoded bitmaps in an
 * in-memory LruCache and, when allowed, the raw bytes in a pluggable file cache. bind records
 * which address each view wants, serves a memory hit at once, and otherwise shows the default
 * image and queues a task on a three-thread pool. The task reads the bytes from the file cache,
 * the network or the content resolver, then decodes them with power-of-two sampling and caches the
 * bitmap. deliver then posts the result to the main thread, where it is applied only if the view
 * still wants that address. Pending tasks are kept by address so cancelAllTaskSubtract can stop
 * them; boundUrls and tasks are each guarded by locking on the map itself.
 */
package com.lantemex;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.valmerel.ICache;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads images from http(s), file or content addresses into ImageViews on background threads,
 * keeping decoded bitmaps in memory and, when allowed, the downloaded bytes in a file cache.
 */
public class ImageLoader {
	/**
	 * Name under which an application may publish a shared loader through getSystemService.
	 */
	public static final String IMAGE_LOADER_SERVICE = "com.lantemex.imageloader";

	public interface Callback {
		void onImageLoaded(ImageView image, String url);

		void onImageError(ImageView image, String url, Throwable error);
	}

	private final ContentResolver resolver;
	/**
	 * At most three loads run at once; further tasks wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
	/**
	 * The budget is one eighth of the heap limit, counted in bytes because sizeOf returns each
	 * bitmap's byte count. For example, a 256 MB heap allows 32 MB of bitmaps. Keys are the full
	 * address strings.
	 */
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Holds the last address bound to each view, and deliver compares against it. The views are
	 * weak keys, so a view that is otherwise unreachable drops out. Both the caller's thread and
	 * the main thread touch this map, so every access locks on it.
	 */
	private final Map<ImageView, String> boundUrls = new WeakHashMap<ImageView, String>();
	/**
	 * Pending loads keyed by address, and a second bind of the same address replaces the entry.
	 * Each pool task removes its own entry when it finishes.
	 */
	private final Map<String, Future<?>> tasks = new HashMap<String, Future<?>>();
	private ICache<File> filesCached;
	private boolean saveToDisk = true;
	private Drawable defaultImage;

	public ImageLoader(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * The loader the application publishes; IllegalStateException when there is none.
	 */
	public static ImageLoader get(Context context) {
		Object loader = context.getApplicationContext().getSystemService(IMAGE_LOADER_SERVICE);
		if (!(loader instanceof ImageLoader))
			throw new IllegalStateException("ImageLoader not available");
		return (ImageLoader) loader;
	}

	public void setFilesCached(ICache<File> cache) {
		filesCached = cache;
	}

	public void setSaveToDisk(boolean enable) {
		saveToDisk = enable;
	}

	public void setDefaultImage(Drawable drawable) {
		defaultImage = drawable;
	}

	/**
	 * File cache key: the hexadecimal hash code of the address, so equal addresses always map to
	 * the same cache entry.
	 */
	private static String key(String url) {
		return Integer.toHexString(url.hashCode());
	}

	/**
	 * Shows the image at url in view, scaled down to about width x height; the default image shows
	 * meanwhile. The callback is told on the main thread.
	 */
	public void bind(final ImageView view, final String url, final Callback callback, final int width, final int height,
			int defaultImageId) {
		// Recorded before the cache check, so a slower load started earlier for this view is
		// discarded when it arrives.
		synchronized (boundUrls) {
			boundUrls.put(view, url);
		}
		// A null address skips the lookup, because LruCache.get throws on a null key.
		Bitmap cached = url == null ? null : memory.get(url);
		if (cached != null) {
			// A memory hit is applied synchronously on the calling thread, and its callback also
			// runs there rather than through the main handler.
			view.setImageBitmap(cached);
			if (callback != null)
				callback.onImageLoaded(view, url);
			return;
		}
		// A non-zero resource id takes precedence over the drawable set by setDefaultImage.
		if (defaultImageId != 0)
			view.setImageResource(defaultImageId);
		else
			view.setImageDrawable(defaultImage);
		// An empty or null address leaves the default image showing and reports the error right
		// away, on the calling thread.
		if (url == null || url.isEmpty()) {
			if (callback != null)
				callback.onImageError(view, url, new IllegalArgumentException("no image address"));
			return;
		}
		Future<?> task = executor.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					// Runs on a pool thread. decode returns null when BitmapFactory cannot decode
					// the bytes, and that case becomes an IllegalStateException.
					bitmap = decode(read(url), width, height);
					if (bitmap == null)
						error = new IllegalStateException("not an image: " + url);
					else
						memory.put(url, bitmap);
				} catch (Throwable t) {
					// Catching Throwable means even an OutOfMemoryError during decoding reaches
					// the callback as an error instead of ending the task silently.
					error = t;
				}
				synchronized (tasks) {
					tasks.remove(url);
				}
				// The bitmap may also be null here; deliver then reports the error and leaves the
				// default image in place.
				deliver(view, url, bitmap, error, callback);
			}
		});
		synchronized (tasks) {
			tasks.put(url, task);
		}
	}

	private void deliver(final ImageView view, final String url, final Bitmap bitmap, final Throwable error,
			final Callback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The lock matches the one in bind; url is non-null here because bind returns
				// early for null.
				synchronized (boundUrls) {
					// the view was bound to another image meanwhile
					if (!url.equals(boundUrls.get(view)))
						return;
				}
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
					if (callback != null)
						callback.onImageLoaded(view, url);
				} else if (callback != null) {
					callback.onImageError(view, url, error);
				}
			}
		});
	}

	private byte[] read(String url) throws Exception {
		// The file cache is consulted first; a hit skips the network and the resolver and is never
		// written back.
		File file = filesCached == null ? null : filesCached.get(key(url));
		if (file != null) {
			InputStream in = new FileInputStream(file);
			try {
				return IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
		}
		// Only http and https go through java.net.URL. Any other address is parsed as a Uri for
		// ContentResolver.openInputStream, which handles content, file and android.resource
		// schemes.
		InputStream in = url.startsWith("http://") || url.startsWith("https://") ? new URL(url).openStream()
				: resolver.openInputStream(Uri.parse(url));
		byte[] data;
		try {
			data = IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
		// Freshly fetched bytes are stored only when both a cache is set and saving is enabled.
		if (saveToDisk && filesCached != null)
			filesCached.put(key(url), new ByteArrayInputStream(data));
		return data;
	}

	/**
	 * The first pass reads only the dimensions; the sample size is then doubled while halving once
	 * more still meets both targets. For example, a 2000x1500 image for 400x300 gives sample 2,
	 * then 4, and stops at 8 because 2000/8 = 250 < 400, so it decodes at about 500x375. A zero or
	 * negative target decodes at full size.
	 */
	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
				sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Cancels every pending load except those of the given addresses.
	 */
	public void cancelAllTaskSubtract(List<String> keep) {
		// Entries not in keep are cancelled with interruption and removed; a null keep cancels
		// every entry.
		synchronized (tasks) {
			Iterator<Map.Entry<String, Future<?>>> it = tasks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Future<?>> entry = it.next();
				if (keep == null || !keep.contains(entry.getKey())) {
					entry.getValue().cancel(true);
					it.remove();
				}
			}
		}
	}

	/**
	 * Forgets the image of url, in memory and on disk.
	 */
	public void clear(String url) {
		// Drops the memory entry, then deletes the cached file if the file cache knows this
		// address.
		memory.remove(url);
		File file = filesCached == null ? null : filesCached.get(key(url));
		if (file != null)
			file.delete();
	}

	public void resetCache() {
		// Only the memory cache is emptied; files stay in the file cache.
		memory.evictAll();
	}
}
