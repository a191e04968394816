package koc.common.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import koc.common.utils.FileUtils;
import koc.common.utils.HttpUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 异步图片加载：http(s) 地址（经 HttpUtils.resolveUrl）或 file: 地址，内存 + 文件缓存。
 * 空值或非地址时清掉视图原有的图（复用的行不再显示上一项的图，露出占位底色），也不再接收之前的加载结果。
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private final FileCache fileCache;
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private final Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();
	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final boolean cache, final boolean fadeIn, final String url, final ImageView imageView,
			int imageVisibilityWhileLoading, final ProgressBar progressBar, final boolean loadOnlyFromCache,
			final int minWidth, final int minHeight, final boolean minSampleSize, final int screenWidth) {
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:"))) {
			imageViews.remove(imageView);
			imageView.setImageDrawable(null);
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = cache ? memoryCache.get(url) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			return;
		}
		if (imageVisibilityWhileLoading >= 0) imageView.setVisibility(imageVisibilityWhileLoading);
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url, cache, loadOnlyFromCache, minWidth, minHeight, minSampleSize, screenWidth);
				if (loaded != null && cache) memoryCache.put(url, loaded);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(imageViews.get(imageView))) return;
						if (loaded != null) {
							imageView.setImageBitmap(loaded);
							if (fadeIn) {
								AlphaAnimation animation = new AlphaAnimation(0f, 1f);
								animation.setDuration(300);
								imageView.startAnimation(animation);
							}
						}
						imageView.setVisibility(View.VISIBLE);
						if (progressBar != null) progressBar.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	private Bitmap load(String url, boolean cache, boolean loadOnlyFromCache, int minWidth, int minHeight,
			boolean minSampleSize, int screenWidth) {
		try {
			if (url.startsWith("file:")) {
				return decode(new File(Uri.parse(url).getPath()), minWidth, minHeight, minSampleSize, screenWidth);
			}
			File file = fileCache.getFile(url);
			if (!file.exists()) {
				if (loadOnlyFromCache) return null;
				download(url, file);
			}
			Bitmap bitmap = decode(file, minWidth, minHeight, minSampleSize, screenWidth);
			if (!cache) file.delete();
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "load " + url, e);
			return null;
		}
	}

	private static void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtils.resolveUrl(url)).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		File temp = File.createTempFile("img", ".tmp", file.getParentFile());
		try {
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			out.write(FileUtils.readStream(in));
			out.close();
			in.close();
			temp.renameTo(file);
		} finally {
			temp.delete();
			conn.disconnect();
		}
	}

	/** 按 minWidth/minHeight（或 screenWidth）取 inSampleSize，不小于所需尺寸 */
	private static Bitmap decode(File file, int minWidth, int minHeight, boolean minSampleSize, int screenWidth) {
		if (!file.exists()) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		int width = minWidth > 0 ? minWidth : screenWidth;
		if (minSampleSize && (width > 0 || minHeight > 0)) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int sample = 1;
			while ((width <= 0 || options.outWidth / (sample * 2) >= width)
					&& (minHeight <= 0 || options.outHeight / (sample * 2) >= minHeight)
					&& options.outWidth / (sample * 2) > 0) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
