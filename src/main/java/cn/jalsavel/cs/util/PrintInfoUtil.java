/*
 * Writes timestamped lines to standard output, tagged for status and task messages. Exceptions go
 * to standard error with their stack trace and are also appended to the error log through
 * ErrorUtil.
 */
package cn.jalsavel.cs.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 运行信息输出到控制台；异常另记入错误日志（ErrorUtil）
 */
public class PrintInfoUtil {

	public static void print(Object msg) {
		out("", msg);
	}

	public static void print(Throwable e) {
		// A null msg prints no prefix, and ErrorUtil writes an empty message.
		print(null, e);
	}

	public static void print(String msg, Throwable e) {
		System.err.println(time() + " " + (msg == null ? "" : msg + " ") + e);
		e.printStackTrace();
		ErrorUtil.errorLog(msg, e);
	}

	/** 连接、登录、消息等状态 */
	public static void printStatus(String msg) {
		out("[status] ", msg);
	}

	/** 定时任务 */
	public static void printTask(String msg) {
		out("[task] ", msg);
	}

	private static void out(String tag, Object msg) {
		System.out.println(time() + " " + tag + msg);
	}

	private static String time() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
