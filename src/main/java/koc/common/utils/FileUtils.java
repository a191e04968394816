/*
 * Reads a whole stream into memory and parses a UTF-8 file as one JSON object.
 */
package koc.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class FileUtils {

	/** 读取JSON文件；文件不存在或无法解析时返回null */
	public static JSONObject readFile_JSONObject(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return new JSONObject(new String(readStream(in), "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing file, a read error and bad JSON all come back as null.
			return null;
		}
	}

	/** 读完输入流 */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at the end of the stream; each short read copies just its n bytes.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
