package cn.jalsavel.enums;

/**
 * 公司购买的增值服务（按 name() 查询）
 */
public enum IncrementServices {
	/** 繁体中文 */
	AF_OC_LANG_ZH_TW,
	/** 英文 */
	AF_OC_LANG_EN,
	/** 智能输入 */
	AF_OC_AUTOINPUT,
	/** 智能提示 */
	AF_OC_AUTOTG,
	/** 访客接待记录 */
	AF_RO_REC,
	/** 排队接待 */
	AF_OC_JBZDFP
}
