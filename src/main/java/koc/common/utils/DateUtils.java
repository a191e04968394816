/*
 * Reformats a date string into another pattern by trying two input patterns in turn.
 */
package koc.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd" 转为 outPattern；无法解析时原样返回 */
	public static String TransformDate(String date, String outPattern) {
		if (date == null) return "";
		// The longer pattern goes first, because parse reads only a prefix: "yyyy-MM-dd" would
		// accept a date-time and drop its time.
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				Date d = new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
				return new SimpleDateFormat(outPattern, Locale.US).format(d);
			} catch (Exception e) {
				// 下一个格式
			}
		}
		return date;
	}
}
