/*
 * Builds validation message texts from a field name and shows them through
 * KSPromptDialog.openSync, returning once the dialog is closed. getContentLength measures HTML
 * input by its visible characters.
 */
package cn.jalsavel.frame.validate;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.widgets.KSHintDialog;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.widgets.Shell;

/**
 * 校验提示：拼装提示文字并显示。get* 方法返回不带换行的一句，
 * 其余 *Message 方法末尾带换行，便于连续拼接多条。
 */
public class KSValidateDialog {

	/** 名称不能为空 */
	public static String getRequiredMessage(String name) {
		return name + "不能为空";
	}

	public static String requiredMessage(String name) {
		return getRequiredMessage(name) + "\n";
	}

	/** 名称：长度在 min 到 max 之间 */
	public static String getLengthRangeMessage(String name, int min, int max) {
		// The min and max values are filled into the Messages.base_limite_char template by
		// KSUtil.getPromptingString.
		return name + "：" + KSUtil.getPromptingString(Messages.base_limite_char, String.valueOf(min), String.valueOf(max));
	}

	public static String invalidMessage(String name) {
		return name + "：格式不正确\n";
	}

	public static String maxLengthMessage(String name, int max) {
		return name + "：长度不能超过" + max + "个字符\n";
	}

	/**
	 * HTML 内容的文字长度：去掉标签，每个字符实体（如 &amp;nbsp;）算一个字符。
	 */
	public static int getContentLength(String html) {
		if (html == null) {
			// null counts as length zero.
			return 0;
		}
		// Example: "<b>a&amp;b</b>" first loses its tags to "a&amp;b", then the entity becomes one
		// "_", giving 3.
		String text = html.replaceAll("<[^>]*>", "").replaceAll("&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z]+);", "_");
		return text.length();
	}

	/** 显示校验提示（警告），关闭后返回 */
	public static void showMessage(Shell shell, String message) {
		KSPromptDialog.openSync(shell, Messages.base_prompt, message, KSHintDialog.PROMPT_WARN, false);
	}

	/** 显示校验错误，关闭后返回 */
	public static void showError(Shell shell, String message) {
		KSPromptDialog.openSync(shell, Messages.err_title, message, KSHintDialog.PROMPT_ERROR, false);
	}

	/** 显示表单校验结果，关闭后返回 */
	public static void open(Shell shell, String message) {
		// Behaves exactly like showMessage.
		showMessage(shell, message);
	}
}
