/*
 * Holds resource names as public String fields whose values equal their names, grouped into
 * images, colors, source and search-engine icons, and priority codes. One shared instance is
 * created eagerly. getLanguageString resolves a field name by reflection, returns the field's
 * value when it is a String, and otherwise hands the name back unchanged, so unknown names pass
 * through to callers as they are.
 */
package cn.jalsavel.resource;

import java.lang.reflect.Field;

/**
 * 资源名称：每个字段的值就是它在 SWTResourceManager 里的图片或颜色名。
 * getLanguageString(name) 按字段名取值（SystemFrame 用它把 "dvList_baidu" 之类映射为图片名，
 * 把访客的优先级代码映射为 CcConstant.PriceLevel 的常量名）。
 */
public class KSRName {

	/**
	 * Created when the class loads, so getInstance never returns null and every caller reads the
	 * same object.
	 */
	private static final KSRName instance = new KSRName();

	public static KSRName getInstance() {
		return instance;
	}

	// 图片
	public String DL_NEX = "DL_NEX";
	/**
	 * Image names are used as keys for images/<name>.png on the classpath; a name with no such
	 * file falls back to the blank placeholder in SWTResourceManager.
	 */
	public String DL_NPX = "DL_NPX";
	public String DL_OLD_ACCESSFIRST = "DL_OLD_ACCESSFIRST";
	public String DL_OLD_ACCESSINVICE = "DL_OLD_ACCESSINVICE";
	public String DL_OLD_ACCESSREPEAT = "DL_OLD_ACCESSREPEAT";
	public String DL_OLD_ACCESSROBOT = "DL_OLD_ACCESSROBOT";
	public String DL_OLD_DIALOGING = "DL_OLD_DIALOGING";
	public String DL_OLD_INVITING = "DL_OLD_INVITING";
	public String DL_OLD_LEAVE = "DL_OLD_LEAVE";
	public String DL_OLD_READING = "DL_OLD_READING";
	public String DL_OLD_TURNNING = "DL_OLD_TURNNING";
	public String DL_OLD_WAITING = "DL_OLD_WAITING";
	public String DL_clock = "DL_clock";
	public String base_err = "base_err";
	public String base_headRight = "base_headRight";
	public String base_help = "base_help";
	public String base_loading = "base_loading";
	public String base_more = "base_more";
	public String base_promptGif = "base_promptGif";
	public String base_warn = "base_warn";
	public String code_title2 = "code_title2";
	public String colleage_enter = "colleage_enter";
	public String colleage_slBack = "colleage_slBack";
	public String dvList_accessInvice = "dvList_accessInvice";
	public String dvList_accessRepeat = "dvList_accessRepeat";
	public String dvList_accessRobot = "dvList_accessRobot";
	public String dvList_freePhone = "dvList_freePhone";
	public String dvList_ifKeyword = "dvList_ifKeyword";
	public String dvList_pad = "dvList_pad";
	public String dvList_phone = "dvList_phone";
	public String history_hTitle2 = "history_hTitle2";
	public String insideBar_bottomback = "insideBar_bottomback";
	public String insideBar_pagingNext = "insideBar_pagingNext";
	public String insideBar_pagingUp = "insideBar_pagingUp";
	public String insideBar_sortDown = "insideBar_sortDown";
	public String insideBar_sortUp = "insideBar_sortUp";
	public String insideBar_tableSplit = "insideBar_tableSplit";
	public String main_ks120 = "main_ks120";
	public String main_ksScript = "main_ksScript";
	public String main_menu = "main_menu";
	public String main_mne = "main_mne";
	public String main_mnw = "main_mnw";
	public String main_mse = "main_mse";
	public String main_msw = "main_msw";
	public String main_prompt = "main_prompt";
	public String main_tdvi = "main_tdvi";
	public String microImg_lastquery = "microImg_lastquery";
	public String microImg_loading = "microImg_loading";
	public String microImg_norecord = "microImg_norecord";
	public String microImg_predialog = "microImg_predialog";
	public String microImg_time = "microImg_time";
	public String person_back = "person_back";
	public String shImg_robtArrow = "shImg_robtArrow";
	public String shImg_robtLeaf = "shImg_robtLeaf";
	public String shImg_robtSet = "shImg_robtSet";
	public String shImg_wordClose = "shImg_wordClose";
	public String shImg_wordLeaf = "shImg_wordLeaf";
	public String shImg_wordOpen = "shImg_wordOpen";
	public String shImg_wordQuery = "shImg_wordQuery";
	public String shImg_wordRefresh = "shImg_wordRefresh";
	public String status_dlBusy = "status_dlBusy";
	public String status_dlLeave = "status_dlLeave";
	public String status_dlOffline = "status_dlOffline";
	public String status_dlOnline = "status_dlOnline";
	public String status_mennLeave = "status_mennLeave";
	public String status_menuBusy = "status_menuBusy";
	public String status_menuExit = "status_menuExit";
	public String status_menuOffline = "status_menuOffline";
	public String status_meunOnline = "status_meunOnline";
	public String widget_blueBtn = "widget_blueBtn";
	public String widget_kscombo = "widget_kscombo";
	public String widget_kstext = "widget_kstext";

	// 颜色
	public String color_black = "color_black";
	/**
	 * Color names are keys of SWTResourceManager's color table; a name missing from that table
	 * makes getColor return null.
	 */
	public String color_black0 = "color_black0";
	public String color_black3 = "color_black3";
	public String color_blue = "color_blue";
	public String color_blue2 = "color_blue2";
	public String color_blue4 = "color_blue4";
	public String color_bluee8 = "color_bluee8";
	public String color_gray6 = "color_gray6";
	public String color_gray67 = "color_gray67";
	public String color_gray72 = "color_gray72";
	public String color_gray8 = "color_gray8";
	public String color_grayf = "color_grayf";
	public String color_grayf5 = "color_grayf5";
	public String color_grayf8 = "color_grayf8";
	public String color_green0 = "color_green0";
	public String color_green00 = "color_green00";
	public String color_green0d = "color_green0d";
	public String color_red = "color_red";
	public String color_white = "color_white";
	public String color_whitee = "color_whitee";
	public String dvListColor_busy = "dvListColor_busy";
	public String dvListColor_coVisitor = "dvListColor_coVisitor";
	public String dvListColor_leave = "dvListColor_leave";
	public String dvListColor_myVisitor = "dvListColor_myVisitor";
	public String dvListColor_offline = "dvListColor_offline";
	public String dvListColor_online = "dvListColor_online";

	// 访客来源、搜索引擎图标（SystemFrame 按 "dvList_" + 名称查找）
	public String dvList_link = "dvList_link";
	/**
	 * A source name with no field here comes back from getLanguageString unchanged; used as an
	 * image key, it then resolves to the blank placeholder.
	 */
	public String dvList_blog = "dvList_blog";
	public String dvList_bbs = "dvList_bbs";
	public String dvList_friendly = "dvList_friendly";
	public String dvList_unknown = "dvList_unknown";
	public String dvList_email = "dvList_email";
	public String dvList_weixin = "dvList_weixin";
	public String dvList_mblog = "dvList_mblog";
	public String dvList_so360 = "dvList_so360";
	public String dvList_baidu = "dvList_baidu";
	public String dvList_google = "dvList_google";
	public String dvList_yahoo = "dvList_yahoo";
	public String dvList_sogou = "dvList_sogou";
	public String dvList_soso = "dvList_soso";
	public String dvList_bing = "dvList_bing";
	public String dvList_youdao = "dvList_youdao";
	public String dvList_zhongsou = "dvList_zhongsou";
	public String dvList_goojje = "dvList_goojje";
	public String dvList_gougou = "dvList_gougou";
	public String dvList_easou = "dvList_easou";
	public String dvList_search = "dvList_search";

	// 访客优先级代码（TdVisitorInfoForm.priceLevel）-> CcConstant.PriceLevel 常量名；
	// 图标名为 "dvList_price" + 代码小写，如 dvList_priceh
	public String L = "LOW";
	/**
	 * The one-letter field names are the codes themselves: getLanguageString("M") yields "MIDDLE",
	 * while a code with no field, such as "X", comes back as "X".
	 */
	public String M = "MIDDLE";
	public String H = "HIGH";

	/**
	 * Private, so the getInstance object is the only one; getLanguageString reads its fields from
	 * that object.
	 */
	private KSRName() {
	}

	/**
	 * 名为 name 的字段的值；没有这个字段时返回 name 本身（null 返回 null）。
	 */
	public String getLanguageString(String name) {
		// Class.getField throws NullPointerException on a null name, so null is answered before
		// any reflection.
		if (name == null) {
			return null;
		}
		try {
			// getField sees only public fields, so the private instance field is never matched. A
			// name like "instance" therefore falls through and is returned as it is.
			Field field = KSRName.class.getField(name);
			// Only String fields return their value; any other matched field falls through to
			// return the name itself.
			if (field.getType() == String.class) {
				return (String) field.get(this);
			}
		} catch (NoSuchFieldException e) {
			// 不是资源名
		} catch (IllegalAccessException e) {
			// public 字段，不会发生
		}
		// Reached for unknown names: getLanguageString("foo") returns "foo", so callers get back
		// the input rather than null.
		return name;
	}
}
