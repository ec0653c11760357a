/*
 * Holds one static helper that prepares keywords for HTML output.
 */
package cn.jalsavel.utils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 字符串工具。
 */
public class StringUtils {

	/**
	 * 搜索关键词转成可直接放进 HTML 的文字，null 为空串。
	 */
	public static String escapeKeyword(String keyword) {
		// escapeHtml turns markup characters into entities; for example, a<b becomes a&lt;b.
		return keyword == null ? "" : StringEscapeUtils.escapeHtml(keyword);
	}
}
