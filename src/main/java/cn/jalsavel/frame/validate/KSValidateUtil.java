/*
 * Stateless checks for length, web addresses and mobile numbers; null fails the pattern checks but
 * passes the length check.
 */
package cn.jalsavel.frame.validate;

import java.util.regex.Pattern;

/**
 * 常用校验。
 */
public class KSValidateUtil {

	private static final Pattern URL = Pattern.compile("^(?i)https?://[\\w-]+(\\.[\\w-]+)*(:\\d{1,5})?(/\\S*)?$");

	/** 手机号：1 开头的 11 位数字 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	/** 长度不超过 max；null 不检查 */
	public static boolean checkMaxLength(String value, int max) {
		return value == null || value.length() <= max;
	}

	/** http:// 或 https:// 开头的网址 */
	public static boolean isUrl(String value) {
		return value != null && URL.matcher(value.trim()).matches();
	}

	public static boolean isPhone(String value) {
		// Input is trimmed first, so surrounding spaces are ignored.
		return value != null && PHONE.matcher(value.trim()).matches();
	}
}
