/*
 * Stand-in for Nebula's CDateTime (org.eclipse.nebula.widgets.cdatetime.CDateTime).
 * No package registry reachable here serves Nebula, so this small control takes its place.
 * It has only the members the client calls (SWTUtil.createData/createTime, SystemFrame,
 * OrderEdite, OrderQuery): a Composite holding one Text that shows the selected date in the
 * pattern given at construction and parses the typed text back in getSelection().
 * Written from those callers, not from Nebula's source.
 */
package org.eclipse.nebula.widgets.cdatetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CDateTime extends Composite {

	private final String pattern;
	private final Text text;

	/**
	 * @param style style of the inner Text (e.g. SWT.BORDER)
	 * @param pattern SimpleDateFormat pattern, e.g. "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"
	 */
	public CDateTime(Composite parent, int style, String pattern) {
		super(parent, SWT.NONE);
		this.pattern = pattern;
		setLayout(new FillLayout());
		text = new Text(this, style);
		text.setMessage(pattern);
	}

	/** Shows the date in the pattern; null empties the field. */
	public void setSelection(Date date) {
		text.setText(date == null ? "" : format().format(date));
	}

	/** The date typed in the field, or null when it is empty or does not match the pattern. */
	public Date getSelection() {
		String s = text.getText().trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return format().parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * Puts the text in the field as given. With normalize, a text whose start matches the
	 * pattern is shown again in the pattern (a "yyyy-MM-dd HH:mm" value in a date field keeps
	 * its date); a text that does not match stays as it is.
	 */
	public void setTextDateAndTime(String value, boolean normalize) {
		text.setText(value == null ? "" : value);
		if (normalize) {
			Date d = getSelection();
			if (d != null) {
				setSelection(d);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		text.setFont(font);
	}

	private SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		return f;
	}
}
