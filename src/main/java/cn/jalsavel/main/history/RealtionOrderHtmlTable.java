/*
 * Adds nothing to CommonRecordPanel; it only gives this page its own type, with the inherited
 * browser filling it.
 */
package cn.jalsavel.main.history;

import org.eclipse.swt.widgets.Composite;

/**
 * 访客的联系人、预约单、留言列表页面。
 */
public class RealtionOrderHtmlTable extends CommonRecordPanel {

	public RealtionOrderHtmlTable(Composite parent) {
		super(parent);
	}
}
