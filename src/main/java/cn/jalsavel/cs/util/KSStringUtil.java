/*
 * Fills the {0} placeholder in a text with the current calendar year through
 * KSUtil.getPromptingString.
 */
package cn.jalsavel.cs.util;

import java.util.Calendar;

/**
 * 文本处理
 */
public class KSStringUtil {

	/** 把文本中的 {0} 换成当前年份，如 "2008-{0}" 为 "2008-2025" */
	public static String getCurrentYear(String text) {
		return KSUtil.getPromptingString(text, Calendar.getInstance().get(Calendar.YEAR));
	}
}
