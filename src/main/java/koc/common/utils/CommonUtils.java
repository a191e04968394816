/*
 * Static helpers for a short toast, a check for a connected active network, and a hex MD5 digest.
 */
package koc.common.utils;

import java.security.MessageDigest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class CommonUtils {

	public static void showToask(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** 网络是否可用 */
	public static boolean checkNetState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service or an active network, the check reports false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 32位小写MD5(UTF-8) */
	public static String MD5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff maps the signed byte to 0..255, so -1 prints as ff; the 16 digest bytes
				// give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A missing algorithm or charset, or a null value, surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
