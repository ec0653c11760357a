package cn.jalsavel.cs.util;

import org.eclipse.swt.SWT;

/**
 * 控件数据键与常量
 */
public class KS {

	/** 表单字段名（控件 data 键） */
	public static final String NAME = "name";

	/** 控件/树节点上保存的值（data 键） */
	public static final String VALUE = "value";

	/** 树节点上保存的完整文本（data 键） */
	public static final String TEXT = "text";

	/** 手形光标 */
	public static final int HAND = SWT.CURSOR_HAND;
}
