package com.leancloud;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class ProviderPathUtils {
	/** 相册返回的 Uri 转成文件路径，取不到时返回 null */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Uri queryUri = uri;
		String selection = null;
		String[] selectionArgs = null;
		// 4.4 以上 ACTION_OPEN_DOCUMENT 返回的文档 Uri，如 "image:42"
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Images.Media._ID + "=?";
			selectionArgs = new String[] { split[split.length - 1] };
		}
		Cursor cursor = context.getContentResolver().query(queryUri,
				new String[] { MediaStore.Images.Media.DATA }, selection,
				selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
