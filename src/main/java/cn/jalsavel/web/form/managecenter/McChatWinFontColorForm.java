/*
 * A serializable bean holding five colour strings for the chat window: one each for the customer
 * name, customer message, visitor name and visitor message, plus one for other text.
 */
package cn.jalsavel.web.form.managecenter;

import java.io.Serializable;

/**
 * 聊天窗口字体颜色（#rrggbb）。
 */
public class McChatWinFontColorForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Colours are stored as raw text. Nothing here checks the #rrggbb shape, so a malformed, empty
	 * or null value passes through unchanged to whoever reads it.
	 */
	private String customerName;
	private String customerMsg;
	private String visitorName;
	private String visitorMsg;
	private String other;

	public McChatWinFontColorForm() {
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerMsg() {
		return customerMsg;
	}

	public void setCustomerMsg(String customerMsg) {
		this.customerMsg = customerMsg;
	}

	public String getVisitorName() {
		return visitorName;
	}

	public void setVisitorName(String visitorName) {
		this.visitorName = visitorName;
	}

	public String getVisitorMsg() {
		return visitorMsg;
	}

	public void setVisitorMsg(String visitorMsg) {
		this.visitorMsg = visitorMsg;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}
}
