/*
 * Checks the trimmed text of Text, Combo or StyledText controls against a required flag and a
 * maximum length, keeping the reason for the last failure in message. The static errorMessages and
 * firstInvalidControl are shared by every instance and must be cleared between form validations.
 */
package cn.jalsavel.frame.validate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 输入控件的校验对象，存在控件的 data "validate" 上，由 SystemFrame 收集表单时调用。
 * 一次表单校验中的错误记在静态的 errorMessages / firstInvalidControl 里，显示后 clear()。
 */
public class KSValidateText {

	/** 本次校验收集到的错误信息 */
	public static List<String> errorMessages = new ArrayList<String>();
	/** 本次校验第一个未通过的控件 */
	public static Control firstInvalidControl;

	/** 为 true 时未通过也继续收集其它控件（一次显示全部错误），否则第一个错误即停止 */
	public Boolean simulate;

	private final String name;
	private final boolean required;
	private final int maxLength;
	private String message;

	/**
	 * @param name      字段名，用于提示
	 * @param required  是否必填
	 * @param maxLength 最大长度，小于等于 0 表示不限
	 */
	public KSValidateText(String name, boolean required, int maxLength) {
		this.name = name;
		this.required = required;
		this.maxLength = maxLength;
	}

	/** 校验控件文字（去掉首尾空白），未通过时 getMessage() 给出原因 */
	public boolean validate(Control control) {
		// Reset so getMessage reflects only this call.
		message = null;
		String value;
		if (control instanceof Text) {
			value = ((Text) control).getText();
		} else if (control instanceof Combo) {
			value = ((Combo) control).getText();
		} else if (control instanceof StyledText) {
			value = ((StyledText) control).getText();
		} else {
			// Other control types always pass.
			return true;
		}
		// Trimming means whitespace-only input fails a required field and surrounding spaces never
		// count toward the length.
		value = value.trim();
		if (required && value.length() == 0) {
			message = KSValidateDialog.getRequiredMessage(name);
		} else if (maxLength > 0 && !KSValidateUtil.checkMaxLength(value, maxLength)) {
			// trim drops the newline that maxLengthMessage appends, so both failure messages have
			// the same single-line form.
			message = KSValidateDialog.maxLengthMessage(name, maxLength).trim();
		}
		return message == null;
	}

	public String getMessage() {
		return message;
	}

	/** 清除本次校验的记录 */
	public static void clear() {
		errorMessages.clear();
		firstInvalidControl = null;
	}
}
