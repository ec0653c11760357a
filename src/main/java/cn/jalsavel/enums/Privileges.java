package cn.jalsavel.enums;

/**
 * 账号角色的权限（按 name() 查询）
 */
public enum Privileges {
	/** 直接对话 */
	RE_DIRDIALOG,
	/** 邀请访客 */
	RE_INVITEVISITOR,
	/** 查看访客电话 */
	RE_OCVIEWPHONE,
	/** 查看访客地区 */
	RE_OCVIEWAREA,
	/** 查看访客来源 */
	RE_OCVIEWSOURCE,
	/** 访客接待记录 */
	RE_OCHDHISTORY_QUERY,
	/** 查找留言 */
	RE_OCLEAVEWORD_QUERY,
	/** 生成代码管理 */
	RE_CCGENERATECODEMGR_LIST,
	/** 维护自己的常用语 */
	RE_CCCOMMONLANG_SELF_UP,
	/** 维护企业常用语 */
	RE_CCCOMMONLANG_HIDECOMP,
	/** 查看他人的常用语 */
	RE_CCCOMMONLANG_OTHER,
	/** 维护他人的常用语 */
	RE_CCCOMMONLANG_OTHER_UP
}
