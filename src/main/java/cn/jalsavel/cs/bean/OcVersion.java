/*
 * Serializable record of the local version with no fields; the fixed serialVersionUID keeps the
 * stream identifier stable when the class changes.
 */
package cn.jalsavel.cs.bean;

import java.io.Serializable;

/**
 * 本地版本记录。
 */
public class OcVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	public OcVersion() {
	}
}
