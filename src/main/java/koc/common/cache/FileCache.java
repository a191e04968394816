package koc.common.cache;

import java.io.File;

import android.content.Context;

/**
 * 文件缓存目录：应用的缓存目录，拿不到应用 Context（如在 onCreate 之前构造）时用 java.io.tmpdir。
 */
public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		File base = null;
		try {
			base = context.getApplicationContext().getCacheDir();
		} catch (Exception e) {
			// context 为 null 或尚未 attach
		}
		if (base == null) base = new File(System.getProperty("java.io.tmpdir"));
		cacheDir = new File(base, "koc_cache");
		cacheDir.mkdirs();
	}

	/** 以分隔符结尾 */
	public String getCacheDir() {
		return cacheDir.getAbsolutePath() + File.separator;
	}

	File getFile(String url) {
		cacheDir.mkdirs();
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
