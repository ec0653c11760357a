/*
 * Marker type with no fields, only a no-argument constructor.
 */
package cn.jalsavel.socket.common;

import java.io.Serializable;

/**
 * 客服信息（socket 消息内容）。
 */
public class CustomerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public CustomerInfo() {
	}
}
