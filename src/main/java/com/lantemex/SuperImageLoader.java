/*
 * Loads images from URLs into ImageViews through one shared ImageLoader, with a file cache in the
 * external cache folder or, if there is none, the internal one. A plain ImageView is wrapped as an
 * IImageView and passed to the IImageView load. That method works out a target size, tells the
 * watcher the task began, and hands the view, url, size and default image id to the loader. The
 * loader's callback then ends the watcher. The constructor must run first, because it gives the
 * FileCache to the loader that the cache methods later clear.
 */
package com.lantemex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.valmerel.ICache;
import com.valmerel.IImageLoader;
import com.valmerel.IImageView;
import com.valmerel.IProgressWatcher;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Đây là class xử lý tải ảnh dạng sử dụng view. Class này sẽ tính toán kích thước view
 * load: truyền vào một imageview và url: ảnh cho imageview đó
 */
public class SuperImageLoader implements IImageLoader {

    /**
     * One loader serves every call, and it is given the same FileCache that resetCache later
     * empties.
     */
    ImageLoader loader;
    ICache<File> filesCached;

    public SuperImageLoader(Context context) {
        // ImageLoader.get is tried first. If it throws IllegalStateException, a new ImageLoader on
        // the app's content resolver is made instead.
        try {
            loader = ImageLoader.get(context);
        } catch (IllegalStateException ex) {
            loader = new ImageLoader(context.getContentResolver());
        }
        filesCached = new FileCache(getStorageFile(context));
        loader.setFilesCached(filesCached);
    }

    /**
     * cho phép hoặc không cho phép lưu ảnh xuống bộ nhớ
     */
    public void setSaveToDisk(boolean cacheEnable) {
        loader.setSaveToDisk(cacheEnable);
    }

    protected final File getStorageFile(Context context) {
        File storageFolder = getExternalCacheDir(context);
        // Only the newer-SDK branch of getExternalCacheDir can give null, when Android offers no
        // external cache dir. The old-SDK path is built by hand and is never null, so there the
        // internal fallback is not reached.
        if (storageFolder == null) {
            storageFolder = getInternalCacheDir(context);
        }
        return storageFolder;
    }

    /**
     * kiểm tra xem thư mục cache trên thẻ nhớ có sẵn và ghi được không
     */
    public static boolean isAvailable(Context context) {
        File cacheDir = getExternalCacheDir(context);
        // All four checks must pass, so a missing, non-folder or read-only cache dir gives false.
        return cacheDir != null && cacheDir.exists() && cacheDir.isDirectory() && cacheDir.canWrite();
    }

    public static File getInternalCacheDir(Context contex) {
        return contex.getApplicationContext().getCacheDir();
    }

    /**
     * trả về thư mục cache ngoài thẻ nhớ
     */
    public static File getExternalCacheDir(Context contex) {
        // Up to ECLAIR_MR1 the path is built under the storage root from the package name; for
        // example, package a.b gives /Android/data/a.b/.cache/ there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            return new File(Environment.getExternalStorageDirectory(), "/Android/data/" + contex.getPackageName() + "/" + ".cache/");
        } else {
            return contex.getApplicationContext().getExternalCacheDir();
        }
    }

    @Override
    public void load(final ImageView img, final String url, final int defaultResourceId, IProgressWatcher watcher) {
        IImageView imageView = new IImageView() {
            @Override
            public ImageView provide() {
                return img;
            }

            @Override
            public String imageSource() {
                return url;
            }

            @Override
            public Drawable defaultImage() {
                // Any failure while looking up the id, such as an unknown resource, leaves null.
                Drawable drawable = null;
                try {
                    Resources res = img.getContext().getResources();
                    drawable = res.getDrawable(defaultResourceId);
                } catch (Exception e) {
                }
                return drawable;
            }

            @Override
            public int widthDimenResourceId() {
                // With no dimen ids, a view and a parent that both measure 0 give a size of 0 in
                // load.
                return 0;
            }

            @Override
            public int heightDimenResourceId() {
                return 0;
            }

            @Override
            public int realWidth() {
                return img.getWidth();
            }

            @Override
            public int realHeight() {
                return img.getHeight();
            }
        };
        load(imageView, defaultResourceId, watcher);
    }

    @Override
    public void load(IImageView imageView, int defaultImageId, IProgressWatcher watcher) {
        if (watcher != null) {
            watcher.onTaskBegins();
        }
        ImageView img = imageView.provide();

        // Size is taken from the view, then its parent ViewGroup, then dimen resources. For
        // example, a view not yet laid out gives 0x0, and a parent of 480x320 then gives w=480,
        // h=320. If either side is still 0, both sides are read again from the dimens.
        int w = imageView.realWidth(), h = imageView.realHeight();
        if (w <= 0 || h <= 0) {
            ViewParent container = img.getParent();
            if (container != null && container instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) container;
                w = group.getWidth();
                h = group.getHeight();
            }
            if (w <= 0 || h <= 0) {
                Context contex = img.getContext();
                Resources res = contex.getResources();
                // An id of 0 names no dimension; that side stays 0 and the image loads unscaled.
                w = imageView.widthDimenResourceId() == 0 ? 0 : res.getDimensionPixelSize(imageView.widthDimenResourceId());
                h = imageView.heightDimenResourceId() == 0 ? 0 : res.getDimensionPixelSize(imageView.heightDimenResourceId());
            }
        }
        beginLoad(imageView.imageSource(), img, defaultImageId, watcher, w, h);
    }

    private void beginLoad(final String url, final ImageView image, final int defaultImageId, final IProgressWatcher watcher,
                           int width, int height) {
        // Either callback ends the watcher that was begun in load.
        loader.bind(image, url, new ImageLoader.Callback() {
            @Override
            public void onImageLoaded(ImageView image, String url) {
                if (watcher != null) {
                    watcher.onTaskEnds();
                }
            }

            @Override
            public void onImageError(ImageView image, String url, Throwable ex) {
                if (watcher != null) {
                    watcher.onTaskEnds();
                }
                // The default image is set only when the view shows nothing yet, so an image
                // already there is kept. A failed lookup is ignored.
                if (image != null && image.getDrawable() == null) {
                    try {
                        Drawable drawable = image.getResources().getDrawable(defaultImageId);
                        image.setImageDrawable(drawable);
                    } catch (Exception e) {
                    }
                }
            }
        }, width, height, defaultImageId);
    }

    @Override
    public void cancel(List<String> urlToIgnore) {
        // The list is handed straight to the loader's cancelAllTaskSubtract, and which tasks stop
        // is up to the loader.
        loader.cancelAllTaskSubtract(urlToIgnore);
    }

    /**
     * set ảnh mặc định
     */
    public void setDefaultImage(Drawable df) {
        loader.setDefaultImage(df);
    }

    @Override
    public void clearCache(String url) {
        loader.clear(url);
    }

    @Override
    public void resetCache() {
        // The loader's cache is cleared first. Then the whole FileCache storage directory is
        // deleted with everything in it and made again. An IOException is only printed.
        loader.resetCache();
        // The constructor sets a FileCache here, but the field is not final, so the cast is
        // checked first.
        if (filesCached instanceof FileCache) {
            File storage = ((FileCache) filesCached).getStorage();
            // A null storage folder skips both the delete and the remake.
            if (storage != null) {
                try {
                    FileUtils.deleteDirectory(storage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Made again empty, so later loads can still save to disk.
                storage.mkdirs();
            }

        }
    }
}
