/*
 * Immutable reply holder that pairs the core service's result code with its result object, both
 * set once in the constructor.
 */
package cn.jalsavel.comm;

/**
 * 核心服务的回复：code 为 8 表示成功，bean 为结果
 */
public class KsMessage {

	private int code;

	private Object bean;

	public KsMessage(int code, Object bean) {
		this.code = code;
		this.bean = bean;
	}

	public int getCode() {
		return code;
	}

	public Object getBean() {
		return bean;
	}
}
