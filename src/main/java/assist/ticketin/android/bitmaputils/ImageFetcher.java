/*
 * On the calling thread loadImage checks the memory cache and shows a hit at once. On a miss it
 * queues a job on a pool shared by all fetchers; the job waits while work is paused, then tries
 * the disk cache, then downloads and decodes the image, adds it to the cache and posts it to the
 * main thread. The view's tag holds the url of its latest request, so a late result for a reused
 * view is dropped. pauseWork and exitTasksEarly are both guarded by pauseLock. Until addImageCache
 * is called nothing is cached and every request downloads.
 */
package assist.ticketin.android.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URLs into ImageViews, in the background, scaled down to the given
 * size, through an ImageCache. Work can be paused while a list is flung.
 */
public class ImageFetcher {
	/**
	 * Static, so at most two jobs run at once across all fetchers; further requests queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final int imageSize;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Object pauseLock = new Object();
	private ImageCache imageCache;
	private boolean pauseWork = false;
	private boolean exitTasksEarly = false;

	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * Caches are kept per folder for the whole process, so they outlive the screen without a
	 * retained fragment in the fragment manager.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		imageCache = ImageCache.getInstance(cacheParams);
	}

	/** Shows the cached image at once, or fetches it; the view keeps the url of its last request. */
	public void loadImage(final Object data, final ImageView imageView) {
		final String url = String.valueOf(data);
		// The tag is set before the early return, so a job still running for an older url of this
		// view finds a mismatch and leaves the view alone.
		imageView.setTag(url);
		Bitmap cached = imageCache != null ? imageCache.getBitmapFromMemCache(url) : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					// Waits in a loop because notifyAll wakes every waiter and a wakeup can be
					// spurious; a set exitTasksEarly also ends the wait.
					while (pauseWork && !exitTasksEarly) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							// An interrupted job drops its request and leaves the view as it is.
							return;
						}
					}
				}
				// Checked again after the wait, so jobs released by setExitTasksEarly(true) end
				// without any disk or network work.
				if (exitTasksEarly) {
					return;
				}
				Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromDiskCache(url) : null;
				if (bitmap == null) {
					bitmap = download(url);
					if (bitmap != null && imageCache != null) {
						imageCache.addBitmapToCache(url, bitmap);
					}
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread: nothing is shown if the fetch failed, if
						// tasks were told to exit meanwhile, or if the view has since been asked
						// for another url.
						if (result != null && !exitTasksEarly && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image's dimensions into outWidth and outHeight,
			// without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			// Doubles the sample size until one more halving would take the longest side below
			// imageSize. For a 2000 pixel side and imageSize 300: 2000/2 = 1000 and 2000/4 = 500
			// both pass, 2000/8 = 250 stops, so inSampleSize is 4 and the image decodes at 500.
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= imageSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork) {
				// Only resuming wakes the waiting jobs; pausing makes jobs wait only if they reach
				// the wait after this point.
				pauseLock.notifyAll();
			}
		}
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		synchronized (pauseLock) {
			this.exitTasksEarly = exitTasksEarly;
			// Wakes paused jobs as well, so they see the flag and end.
			pauseLock.notifyAll();
		}
	}

	public void flushCache() {
		if (imageCache != null) {
			imageCache.flush();
		}
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.close();
		}
	}

	public void clearCache() {
		if (imageCache != null) {
			imageCache.clearCache();
		}
	}
}
