package assist.ticketin.android.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A memory cache of decoded images in front of a disk cache of their files, one per folder name,
 * kept for the life of the process.
 */
public class ImageCache {
	private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;
	/** Images added since the last flush, not yet written to disk. */
	private final Map<String, Bitmap> pendingWrites = new HashMap<String, Bitmap>();

	private ImageCache(ImageCacheParams params) {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * params.memCacheSizePercent);
		memoryCache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
		diskCacheDir = new File(params.context.getCacheDir(), params.diskCacheDirName);
	}

	static synchronized ImageCache getInstance(ImageCacheParams params) {
		ImageCache cache = caches.get(params.diskCacheDirName);
		if (cache == null) {
			cache = new ImageCache(params);
			caches.put(params.diskCacheDirName, cache);
		}
		return cache;
	}

	Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	/** Reads the file of the url, or null if none is stored; found images go into memory too. */
	synchronized Bitmap getBitmapFromDiskCache(String url) {
		File file = fileFor(url);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	synchronized void addBitmapToCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
		pendingWrites.put(url, bitmap);
	}

	/** Writes the images added since the last flush to their files. */
	synchronized void flush() {
		diskCacheDir.mkdirs();
		for (Map.Entry<String, Bitmap> entry : pendingWrites.entrySet()) {
			try {
				FileOutputStream out = new FileOutputStream(fileFor(entry.getKey()));
				entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		pendingWrites.clear();
	}

	/** Empties both caches. */
	synchronized void clearCache() {
		memoryCache.evictAll();
		pendingWrites.clear();
		File[] files = diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/** Writes what is pending and drops the memory copies; the files stay for the next screen. */
	synchronized void close() {
		flush();
		memoryCache.evictAll();
	}

	private File fileFor(String url) {
		return new File(diskCacheDir, Integer.toHexString(url.hashCode()) + ".png");
	}

	/**
	 * Where a cache keeps its files (a folder of the app's cache directory) and the share of the
	 * app's memory its decoded images may take.
	 */
	public static class ImageCacheParams {
		private final Context context;
		private final String diskCacheDirName;
		private float memCacheSizePercent = 0.1f;

		public ImageCacheParams(Context context, String diskCacheDirName) {
			this.context = context.getApplicationContext();
			this.diskCacheDirName = diskCacheDirName;
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}
}
