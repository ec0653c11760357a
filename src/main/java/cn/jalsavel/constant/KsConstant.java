/*
 * Shared constants; the customer-service client type has a single value, PC.
 */
package cn.jalsavel.constant;

/**
 * 公共常量
 */
public class KsConstant {

	/** 客服端类型 */
	public enum OnlineCsType {
		PC
	}
}
