/*
 * Sends form POSTs and reads JSON answers, with an optional system property that sends every
 * http(s) address to another host. GetJson resolves the address first. It then picks url-encoded
 * or multipart encoding by whether any key starts with "file|", writes the body, and reads the
 * answer even for an error status. The answer is parsed from its first '{'. Any exception is
 * logged and returned as null.
 */
package koc.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import android.content.ContentValues;
import android.util.Log;

public class HttpUtils {
	private static final String TAG = "HttpUtils";

	/**
	 * 后端地址：系统属性 backend.url 非空时替换 http(s) 地址的协议、主机和端口，
	 * 例 http://cgi.example/mobile/biz/x -> http://127.0.0.1:8090/mobile/biz/x；未设置时原样返回。
	 */
	public static String resolveUrl(String url) {
		String backend = System.getProperty("backend.url");
		if (url == null || backend == null || backend.trim().length() == 0) return url;
		String lower = url.toLowerCase(Locale.US);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) return url;
		// start points just past "://", where the host begins.
		int start = url.indexOf("://") + 3;
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
		// The backend's trailing slashes are then stripped, so the path's leading '/' is not
		// doubled.
		backend = backend.trim();
		while (backend.endsWith("/")) backend = backend.substring(0, backend.length() - 1);
		return backend + url.substring(end);
	}

	/**
	 * POST params（"file|NAME" 的值为本地文件路径，以 multipart 上传），返回从第一个 '{' 起解析的 JSON；
	 * 失败返回 null。超时单位为秒，<=0 时连接 5 秒、读取 15 秒。
	 */
	public static JSONObject GetJson(String url, int connectTimeout, int readTimeout, ContentValues params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
			// Seconds are multiplied into the milliseconds that HttpURLConnection takes.
			conn.setConnectTimeout((connectTimeout > 0 ? connectTimeout : 5) * 1000);
			conn.setReadTimeout((readTimeout > 0 ? readTimeout : 15) * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			boolean multipart = false;
			if (params != null) {
				for (String key : params.keySet()) {
					// One file key is enough to send the whole body as multipart, plain fields
					// included.
					if (key.startsWith("file|")) multipart = true;
				}
			}
			String boundary = "----koc" + System.currentTimeMillis();
			conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			if (multipart) {
				writeMultipart(out, params, boundary);
			} else {
				StringBuilder sb = new StringBuilder();
				if (params != null) {
					// A null value is sent as an empty string: a=1 and b=null give a=1&b=, in the
					// map's order.
					for (Map.Entry<String, Object> entry : params.valueSet()) {
						if (sb.length() > 0) sb.append('&');
						Object value = entry.getValue();
						sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
					}
				}
				out.write(sb.toString().getBytes("UTF-8"));
			}
			// Closing the output ends the request body before the answer is read.
			out.close();

			InputStream in;
			// getInputStream throws for an error status, so a JSON error body is still parsed; a
			// null error stream returns null below.
			try {
				in = conn.getInputStream();
			} catch (Exception e) {
				in = conn.getErrorStream(); // 忽略HTTP状态
			}
			if (in == null) return null;
			String body = new String(FileUtils.readStream(in), "UTF-8");
			in.close();
			// Text before the first '{' is skipped, and a body with no '{' gives null.
			int index = body.indexOf('{');
			return index < 0 ? null : new JSONObject(body.substring(index));
		} catch (Exception e) {
			Log.e(TAG, "GetJson " + url, e);
			return null;
		} finally {
			// disconnect runs on every path, including the early null return.
			if (conn != null) conn.disconnect();
		}
	}

	private static void writeMultipart(OutputStream out, ContentValues params, String boundary) throws Exception {
		for (Map.Entry<String, Object> entry : params.valueSet()) {
			String key = entry.getKey();
			String value = entry.getValue() == null ? "" : entry.getValue().toString();
			// Each field opens with its own boundary line and ends with the CRLF written below.
			out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
			if (key.startsWith("file|")) {
				File file = new File(value);
				// The part name drops the five-character "file|" prefix: file|photo with /a/b.png
				// gives name photo and filename b.png.
				out.write(("Content-Disposition: form-data; name=\"" + key.substring(5) + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				try {
					out.write(FileUtils.readStream(in));
				} finally {
					in.close();
				}
			} else {
				// Plain fields are sent as their toString text.
				out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary carries the trailing "--" that ends the body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}
}
