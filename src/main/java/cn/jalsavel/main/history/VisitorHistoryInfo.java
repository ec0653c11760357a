/*
 * A CommonRecordPanel under its own type with no added behaviour.
 */
package cn.jalsavel.main.history;

import org.eclipse.swt.widgets.Composite;

/**
 * 历史访客信息页面。
 */
public class VisitorHistoryInfo extends CommonRecordPanel {

	public VisitorHistoryInfo(Composite parent) {
		super(parent);
	}
}
