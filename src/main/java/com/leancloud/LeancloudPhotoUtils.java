package com.leancloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bralavik.biz.utils.APPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LeancloudPhotoUtils {
	// 压缩后最长边不超过此值
	private static final int MAX_SIZE = 1280;

	/** 本地文件存在就显示本地文件，否则从 url 加载 */
	public static void displayImageCacheElseNetwork(ImageView imageView,
			String localPath, String url) {
		if (localPath != null && new File(localPath).exists()) {
			url = Uri.fromFile(new File(localPath)).toString();
		}
		APPUtils.ImageLoad(true, false, url, imageView, -1, -1, true);
	}

	/** suffix 是防缓存参数（图片可能刚重新上传），所以不缓存 */
	public static void displayImageOnNetwork(ImageView imageView, String url,
			String suffix) {
		APPUtils.ImageLoad(false, false, url + suffix, imageView, -1, -1, true);
	}

	/** 缩小解码后写成 JPEG */
	public static void compressImage(String srcPath, String destPath) {
		if (srcPath == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		while (options.outWidth / sample > MAX_SIZE
				|| options.outHeight / sample > MAX_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return;
		}
		new File(destPath).getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(destPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bitmap.recycle();
	}
}
