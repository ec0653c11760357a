/*
 * A serializable type with no fields; instances carry no data.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 对话评分。
 */
public class OcHdTalkGradeForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public OcHdTalkGradeForm() {
	}
}
