package cn.jalsavel.constant;

/**
 * 生成代码的常量
 */
public class GcConstant {

	/** 手机留言设置的请求 */
	public enum PhoneGCAction {
		/** 保存留言设置 */
		leavewordSet
	}
}
