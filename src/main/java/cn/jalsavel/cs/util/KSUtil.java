/*
 * Static helpers that turn loose values from forms, beans and server replies into strings,
 * numbers, booleans and dates, treating null as empty text. The class also owns one shared daemon
 * Timer.
 */
package cn.jalsavel.cs.util;

import cn.jalsavel.resource.Messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanMap;

/**
 * 通用转换工具：空值、数字、日期与字符串
 */
public class KSUtil {

	/** 访客列表和重连共用的计时器（守护线程） */
	private static final Timer VISITOR_TIMER = new Timer("ks-visitor-timer", true);

	/** null 为 ""，其它取 toString() */
	public static String getString(Object o) {
		return o == null ? "" : o.toString();
	}

	/** null 或 toString() 为空串 */
	public static boolean isEmpty(Object o) {
		return o == null || o.toString().length() == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/** 数字或数字文本转 Integer；null、空串和非数字为 null */
	public static Integer getInteger(Object o) {
		// A Number is cut toward zero by intValue, so 3.9 gives 3. Text is trimmed, so " 42 "
		// gives 42, while "4.2" gives null.
		if (o instanceof Number) return ((Number) o).intValue();
		String s = getString(o).trim();
		try {
			return s.length() == 0 ? null : Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 同 getInteger，取不到时为 0 */
	public static int getInt(Object o) {
		Integer i = getInteger(o);
		return i == null ? 0 : i;
	}

	/** 数字或数字文本转 Long；null、空串和非数字为 0 */
	public static Long getLong(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			// Empty text makes Long.valueOf throw, so null and "" both give 0L.
			return Long.valueOf(getString(o).trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** "true"（不分大小写）为真 */
	public static Boolean getBoolean(String s) {
		// Boolean.valueOf gives false for null and for anything but "true" in any case, so "1" is
		// false here but true for isTrue(String).
		return Boolean.valueOf(s);
	}

	public static boolean isTrue(Boolean b) {
		return Boolean.TRUE.equals(b);
	}

	/** "true"（不分大小写）或 "1" 为真 */
	public static boolean isTrue(String s) {
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	/** 是/否 文字 */
	public static String getBooleanChar(Boolean b) {
		return isTrue(b) ? Messages.base_yes : Messages.base_no;
	}

	/** 按文本比较，null 与 "" 相等 */
	public static boolean eq(Object a, Object b) {
		return getString(a).equals(getString(b));
	}

	/** 依次把 {0}、{1}... 换成参数 */
	public static String getPromptingString(String pattern, Object... args) {
		String s = pattern;
		for (int i = 0; i < args.length; i++) {
			// Every occurrence of each index is replaced, and a placeholder with no argument
			// stays: "{0}/{1}" with ("a") gives "a/{1}".
			s = s.replace("{" + i + "}", getString(args[i]));
		}
		return s;
	}

	/** 不足两位前面补 0，如 5 为 "05" */
	public static String getStringZeroBefore(int n) {
		// Only 0 to 9 get a leading zero; -5 stays "-5".
		return n < 10 && n >= 0 ? "0" + n : String.valueOf(n);
	}

	/** yyyy-MM-dd HH:mm:ss；null 为 null */
	public static String dateToTimestampString(Date d) {
		// Creates a new SimpleDateFormat on each call, because that class is not thread-safe.
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/** yyyy-MM-dd；null 为 null */
	public static String dateToString(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/** yyyy-MM-dd（后面的时间忽略）；解析不了为 null */
	public static Date stringToDate(String s) {
		return parse(s, "yyyy-MM-dd");
	}

	/** yyyy-MM-dd HH:mm:ss；解析不了为 null */
	public static Date stringDateAndTimeToDate(String s) {
		return parse(s, "yyyy-MM-dd HH:mm:ss");
	}

	/** yyyy-MM-dd HH:mm；解析不了为 null */
	public static Date stringDateAndTime(String s) {
		return parse(s, "yyyy-MM-dd HH:mm");
	}

	private static Date parse(String s, String pattern) {
		if (isEmpty(s)) return null;
		try {
			// DateFormat.parse reads from the start and ignores trailing text, which is why a
			// date-and-time string still parses with "yyyy-MM-dd".
			return new SimpleDateFormat(pattern).parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** 共用的计时器 */
	public static Timer getVisitorTime() {
		// A java.util.Timer runs all its tasks on one thread, so a slow task delays every other
		// task scheduled on this timer.
		return VISITOR_TIMER;
	}

	/** 转成 JS 双引号字符串里可放的文本 */
	public static String string2Html(String s) {
		if (s == null) return "";
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled: a"b becomes a\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}

	/** 关键字的中英文逗号、顿号、分号和空白统一成英文逗号，如 "a，b c" 为 "a,b,c" */
	public static String str2comma(String s) {
		// Trace: "；a,,b " becomes ",a,b," once each run is collapsed, then the leading and
		// trailing commas are dropped to give "a,b".
		return s.replaceAll("[,，、;；\\s]+", ",").replaceAll("^,|,$", "");
	}

	/** bean 的属性转成可改的 Map（不含 class） */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Map<String, Object> setBean2Map(Object bean) {
		// BeanMap is a live view of the bean, so it is copied into a HashMap that can be changed
		// freely. "class" is removed because BeanMap lists getClass() as a property.
		Map<String, Object> map = new HashMap<String, Object>((Map) new BeanMap(bean));
		map.remove("class");
		return map;
	}

	/** count(*) 的结果转 Integer，null 为 0 */
	public static Integer parseDbCountValue(Object o) {
		return getInt(o);
	}

	/** "a,b" 为 "(a,b)" */
	public static String getTableColumnParms(String columns) {
		return "(" + columns + ")";
	}

	/** 取第一个匹配的分组；没有匹配时原样返回 */
	public static String getFilterString(String s, String regex, int group) {
		Matcher m = Pattern.compile(regex).matcher(s);
		// Example: regex "id=(\d+)" with group 1 on "x id=12" gives "12".
		return m.find() ? m.group(group) : s;
	}

	/** 浏览器语言代码（如 "zh-cn,zh;q=0.9"）转成语言名称，如 "中文 (中国)" */
	public static String getBrowserLang(String lang) {
		// Only the first tag before ',' or ';' is used, so "en-us,en;q=0.8" uses "en-us". A tag
		// with no display name, such as an empty one, returns the input unchanged.
		String code = lang.split("[,;]")[0].trim();
		String name = Locale.forLanguageTag(code).getDisplayName(Locale.SIMPLIFIED_CHINESE);
		return name.length() == 0 ? lang : name;
	}
}
