/*
 * Supplies interface text through public static String fields filled once, during class
 * initialization, from a UTF-8 properties file on the classpath. The static initializer first
 * loads every key into the shared Properties table. It then walks the public fields by reflection
 * and gives each static String field the text stored under its own name, or the name itself when
 * the file lacks that key. The first read of a field such as Messages.main_card therefore triggers
 * the load. getLanguageString serves keys that have no field, reading the same table with the same
 * fallback.
 */
package cn.jalsavel.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 界面文字，类加载时从类路径 cn/jalsavel/resource/messages.properties（UTF-8）读入。
 * 文件里没有的字段取字段名本身。
 */
public class Messages {

	/**
	 * Read through the class loader, so the path is relative to the classpath root and must not
	 * start with a slash.
	 */
	private static final String BUNDLE = "cn/jalsavel/resource/messages.properties";

	/**
	 * Holds every loaded key, including keys that have no matching field; getLanguageString reads
	 * it after initialization.
	 */
	private static final Properties texts = new Properties();

	/**
	 * Each field's name is its key in the properties file, so a new text reached by field needs a
	 * public static String field with exactly that key as its name. These fields have no
	 * initializers. An initializer written after the static block would run later in textual order
	 * and overwrite the loaded text.
	 */
	public static String about_kst;
	public static String about_kuaisahang;
	public static String about_kuaisahang2;
	public static String about_visons;
	public static String bar_filter_filter;
	public static String bar_invited;
	public static String base_addtime;
	public static String base_advquery;
	public static String base_all;
	public static String base_answer;
	public static String base_clear;
	public static String base_communal;
	public static String base_communalandme;
	public static String base_company;
	public static String base_content;
	public static String base_date;
	public static String base_file_exists;
	public static String base_help;
	public static String base_hotkey;
	public static String base_import_filenotfound;
	public static String base_isnotvisitor;
	public static String base_isquestion;
	public static String base_keywords;
	public static String base_ksprompt;
	public static String base_languagetype;
	public static String base_limite_char;
	public static String base_me;
	public static String base_men;
	public static String base_minute;
	public static String base_more;
	public static String base_nextpage;
	public static String base_no;
	public static String base_ok;
	public static String base_pieces;
	public static String base_previouspage;
	public static String base_prompt;
	public static String base_question;
	public static String base_search_engine;
	public static String base_second;
	public static String base_title;
	public static String base_women;
	public static String base_yes;
	public static String code_anewtest;
	public static String code_atoncetest;
	public static String code_atoncetip;
	public static String code_computer;
	public static String code_copy;
	public static String code_copysucc;
	public static String code_correct;
	public static String code_detectionCode;
	public static String code_error;
	public static String code_phone;
	public static String code_qq;
	public static String code_testcodetip;
	public static String code_testurl;
	public static String cust_type;
	public static String dialog_history_visitor;
	public static String dialog_record_err;
	public static String dialog_record_hide;
	public static String dialog_record_predis;
	public static String dialog_record_show;
	public static String dialog_record_succ;
	public static String dialog_remark;
	public static String dl_colleague_record;
	public static String dl_visitor_dialoging;
	public static String dl_visitor_inviting;
	public static String dl_visitor_leave;
	public static String dl_visitor_lineup;
	public static String dl_visitor_myitem;
	public static String dl_visitor_reading;
	public static String dl_visitor_turnning;
	public static String dl_visitor_waiting;
	public static String err_base_thisnoempty;
	public static String err_gc_noinitdata;
	public static String err_title;
	public static String feedback;
	public static String free_ruel;
	public static String fu_followup_content;
	public static String fu_followup_service;
	public static String fu_followup_time;
	public static String history_colleaguerecord;
	public static String history_flatcomputer;
	public static String history_hone;
	public static String ifkeyword;
	public static String leaveword_content;
	public static String leaveword_find;
	public static String leaveword_processing_server;
	public static String leaveword_processing_time;
	public static String leaveword_time;
	public static String leaveword_title;
	public static String main_card;
	public static String main_hide;
	public static String main_history;
	public static String main_show;
	public static String market_bbs;
	public static String market_blog;
	public static String market_cardcustomers;
	public static String market_cometogreatert;
	public static String market_cometovisit;
	public static String market_mailbox;
	public static String market_newvisitors;
	public static String market_pageview;
	public static String market_student;
	public static String message_content_flitter;
	public static String message_info;
	public static String message_send_clkresend;
	public static String message_send_resend;
	public static String micro_await;
	public static String micro_dialoguec;
	public static String micro_give;
	public static String micro_inserttime;
	public static String micro_norecord;
	public static String micro_offer;
	public static String micro_pencil;
	public static String micro_predialog;
	public static String micro_refresh;
	public static String micro_service;
	public static String newbie;
	public static String note_sendnote;
	public static String online_help;
	public static String ororder_add;
	public static String ororder_age;
	public static String ororder_condition;
	public static String ororder_division;
	public static String ororder_doctor;
	public static String ororder_expert;
	public static String ororder_id;
	public static String ororder_modify;
	public static String ororder_name;
	public static String ororder_seetime;
	public static String ororder_service;
	public static String ororder_sex;
	public static String ororder_time;
	public static String phone_firm;
	public static String phone_look;
	public static String phone_message;
	public static String phone_sendEiaml;
	public static String price_level;
	public static String rk_addtype;
	public static String rk_addwording;
	public static String rk_answer;
	public static String rk_belongtype;
	public static String rk_edittip_keyword;
	public static String rk_edittip_quest;
	public static String rk_edittip_sort;
	public static String rk_modify;
	public static String rk_phoneerror2;
	public static String rk_queryscope;
	public static String rk_querytype;
	public static String rk_sendphone;
	public static String rk_type;
	public static String robot_service;
	public static String service_addbranch;
	public static String service_branchname;
	public static String service_modifybranch;
	public static String shortcut_word;
	public static String statustype_autoanswer;
	public static String statustype_busy;
	public static String statustype_contact_way;
	public static String statustype_dialog;
	public static String statustype_exit;
	public static String statustype_leave;
	public static String statustype_logout;
	public static String statustype_offline;
	public static String statustype_online;
	public static String tdvi_diainlet;
	public static String tdvi_diapage;
	public static String tdvi_ip_info;
	public static String tdvi_otherinfo;
	public static String tdvi_pre_accept;
	public static String tdvi_search_keyword;
	public static String tdvi_source_ip;
	public static String tdvi_source_link;
	public static String tdvi_source_province;
	public static String tdvi_source_site;
	public static String tdvi_source_type;
	public static String tdvi_system_browser;
	public static String tdvi_system_displaycolor;
	public static String tdvi_system_lang;
	public static String tdvi_system_os;
	public static String tdvi_system_resolution;
	public static String tdvi_this_entertime;
	public static String tdvi_visit_first;
	public static String tdvi_visit_pages;
	public static String tdvi_visit_pretime;
	public static String tdvi_visit_time;
	public static String tdvi_visitor_id;
	public static String tray_checknewversion;
	public static String tray_define;
	public static String visitor_dialog_ip;
	public static String visitor_dialog_ipcity;
	public static String visitor_dialog_iplocation;
	public static String visitor_dialog_iprealitycity;
	public static String visitor_dialog_title;
	public static String visitor_dialog_visitor;
	public static String visitor_email;
	public static String visitor_find_tip;
	public static String visitor_name;
	public static String visitor_name_change;
	public static String visitor_name_changetip;
	public static String visitor_phone;
	public static String visitor_source_info;
	public static String visitor_source_type;
	public static String visitor_sourcetype_bbs;
	public static String visitor_sourcetype_blog;
	public static String visitor_sourcetype_email;
	public static String visitor_sourcetype_enquire;
	public static String visitor_sourcetype_friendly;
	public static String visitor_sourcetype_link;
	public static String visitor_sourcetype_mblog;
	public static String visitor_sourcetype_search;
	public static String visitor_sourcetype_unknown;
	public static String visitor_sourcetype_weixin;
	public static String visitor_system_displaycolorunit;
	public static String visitor_system_info;
	public static String visitor_time_more;
	public static String visitor_truename;
	public static String web_site;
	public static String word_add;
	public static String word_belongtype;
	public static String word_excel_lvevl;
	public static String word_excel_pid;
	public static String word_excel_typeid;
	public static String word_excel_typename;
	public static String word_expword;
	public static String word_lang;
	public static String word_modify;
	public static String word_newtype;
	public static String word_nodenoword;
	public static String word_query;
	public static String word_querytip;
	public static String word_refresh;
	public static String word_templet_download;
	public static String word_their;
	public static String word_word;

	static {
		// If the file is absent, getResourceAsStream returns null and the InputStreamReader
		// constructor throws NullPointerException, so class initialization fails, just as it does
		// for an IOException.
		try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(BUNDLE);
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			texts.load(reader);
		} catch (IOException e) {
			// Wrapping the checked exception lets it leave the static block. The class then stays
			// unusable, and later uses throw NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
		// getFields returns only public fields, so the private BUNDLE and texts constants are
		// never touched.
		for (Field field : Messages.class.getFields()) {
			// Both checks are needed: Field.set(null, …) on an instance field throws
			// NullPointerException, and a non-String field cannot take the text.
			if (field.getType() == String.class && Modifier.isStatic(field.getModifiers())) {
				try {
					// A missing key falls back to the field name: if the file has no main_card,
					// Messages.main_card becomes "main_card". An untranslated label then shows its
					// key instead of null.
					field.set(null, texts.getProperty(field.getName(), field.getName()));
				} catch (IllegalAccessException e) {
					// Not reached while the fields stay non-final; declaring one of them static
					// final would make Field.set throw IllegalAccessException here.
					throw new ExceptionInInitializerError(e);
				}
			}
		}
	}

	/**
	 * Everything is static, so instances are never created.
	 */
	private Messages() {
	}

	/**
	 * key 对应的文字；没有时返回 key 本身（null 返回 null）。
	 */
	public static String getLanguageString(String key) {
		// Properties.getProperty throws NullPointerException on a null key, so null is answered
		// first.
		if (key == null) {
			return null;
		}
		// Unlike the fields, this sees any key in the file: a present key returns its text, and an
		// absent key such as "no_such" returns "no_such".
		return texts.getProperty(key, key);
	}
}
