/*
 * Appends timestamped messages and stack traces, encoded as UTF-8, to error.log under the user
 * data directory.
 */
package cn.jalsavel.cs.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * 错误日志：追加到 FileUtil.getFilePath() + "log/error.log"，服务器要求时上传
 */
public class ErrorUtil {

	/**
	 * synchronized keeps entries from concurrent callers from interleaving in the file. A write
	 * failure is printed to standard error and not rethrown, so callers never receive the
	 * IOException.
	 */
	public static synchronized void errorLog(String msg, Throwable e) {
		File file = new File(FileUtil.getFilePath() + "log/error.log");
		file.getParentFile().mkdirs();
		try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
			w.println(KSUtil.dateToTimestampString(new Date()) + " " + KSUtil.getString(msg));
			if (e != null) e.printStackTrace(w);
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
}
