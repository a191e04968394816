/*
 * Checks phone and verification code formats with regexes, and converts loose values to int or
 * JSONArray with fallbacks.
 */
package koc.common.utils;

import org.json.JSONArray;

public class StringUtils {

	/** 手机号：1开头的11位数字 */
	public static boolean isMobileNO(String value) {
		// matches needs the whole string to fit the pattern, so 12 digits or a leading 0 fail.
		return value != null && value.matches("1\\d{10}");
	}

	/** 验证码：4到6位数字 */
	public static boolean isVerifyCode(String value) {
		return value != null && value.matches("\\d{4,6}");
	}

	public static int ToInt(Object value) {
		return ToInt(value, 0);
	}

	public static int ToInt(Object value, int defaultValue) {
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			// Other values are parsed from their trimmed text: " 42 " gives 42, while "4.2" or
			// null gives the default.
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static JSONArray ToJSONArray(String value) {
		try {
			return new JSONArray(value);
		} catch (Exception e) {
			return null;
		}
	}
}
