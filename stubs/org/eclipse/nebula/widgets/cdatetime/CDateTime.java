/*
 * Stand-in for Nebula's CDateTime (org.eclipse.nebula.widgets.cdatetime.CDateTime).
 * No package registry reachable here serves Nebula, so this small control takes its place.
 * It has only the members the client calls (SWTUtil.createData/createTime, SystemFrame,
 * OrderEdite, OrderQuery): a Composite holding one Text that shows the selected date in the
 * pattern given at construction and parses the typed text back in getSelection(). As Nebula's
 * field, it never keeps text that is not wholly a date: such text gives way to the last date.
 * Written from those callers, not from Nebula's source.
 */
package org.eclipse.nebula.widgets.cdatetime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CDateTime extends Composite {

	private final String pattern;
	private final Text text;
	private Date selection;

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
		text.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event event) {
				getSelection();
			}
		});
	}

	/** Shows the date in the pattern; null empties the field. */
	public void setSelection(Date date) {
		selection = date;
		text.setText(date == null ? "" : format().format(date));
	}

	/**
	 * The date typed in the field, or null when it is empty. Text that is not wholly a date in
	 * the pattern is not kept: the field shows its last date again and that date is returned.
	 */
	public Date getSelection() {
		String s = text.getText().trim();
		ParsePosition pos = new ParsePosition(0);
		Date date = format().parse(s, pos);
		if (s.length() == 0 || date != null && pos.getIndex() == s.length()) {
			selection = date;
		} else {
			setSelection(selection);
		}
		return selection;
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * Shows the date that starts the text in the pattern (a "yyyy-MM-dd HH:mm" value in a date
	 * field keeps its date); a text that does not start with a date empties the field.
	 */
	public void setTextDateAndTime(String value, boolean normalize) {
		setSelection(value == null ? null : format().parse(value, new ParsePosition(0)));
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
