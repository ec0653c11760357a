/*
 * Resolves the user data directory and the program directory, and derives the image, sound and
 * config paths from them. It also creates files and runs a save dialog.
 */
package cn.jalsavel.cs.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * 程序与用户数据的路径，文件的建立与选择
 */
public class FileUtil {

	/**
	 * 用户数据目录，以 '/' 结尾：系统属性 ks.home，否则 ${user.home}/.jalsavel/
	 */
	public static String getFilePath() {
		String home = System.getProperty("ks.home");
		if (home == null) home = System.getProperty("user.home") + "/.jalsavel/";
		// A ks.home of "D:/data" becomes "D:/data/", so callers can append names such as
		// "log/error.log" directly.
		return home.endsWith("/") ? home : home + "/";
	}

	/** 程序目录：类路径上本程序所在的目录（打成 jar 时为 jar 所在目录），plugins 等放在这里 */
	public static String getAppPath() {
		try {
			// For classes loaded from a directory, the location is that directory; for a jar, it
			// is the jar file, so its parent is taken.
			File f = new File(FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return (f.isFile() ? f.getParentFile() : f).getAbsolutePath();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 程序配置目录（默认提示音 sound/ 在其下） */
	public static String getAppConfigPath() {
		return getAppPath() + "/config";
	}

	/** 下载的头像 */
	public static String getImagePath() {
		return getFilePath() + "images";
	}

	/** 下载的语音 */
	public static String getSoundPath() {
		return getFilePath() + "sound";
	}

	/** 建立文件（及其上级目录），已有则不动 */
	public static void createFile(String path) throws IOException {
		File f = new File(path);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		// The boolean result is ignored, so an existing file is left as is without an error.
		f.createNewFile();
	}

	/**
	 * 保存文件对话框。没有扩展名时补上第一个过滤的扩展名；文件已存在时以 existsMessage 询问是否覆盖。
	 * @return 选中的路径，取消为 null
	 */
	public static String openFileDialog(Shell shell, String[] extensions, String fileName, String existsMessage) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFilterExtensions(extensions);
		dialog.setFileName(fileName);
		String path = dialog.open();
		if (path == null) return null;
		// The first filter, such as "*.txt", loses its first character to give ".txt". "report"
		// becomes "report.txt", while "Report.TXT" matches after lower-casing and is kept.
		String ext = extensions[0].substring(1);
		if (!path.toLowerCase().endsWith(ext)) path += ext;
		if (new File(path).exists()) {
			MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			box.setMessage(existsMessage);
			// Any answer other than Yes returns null, the same as cancelling the dialog.
			if (box.open() != SWT.YES) return null;
		}
		return path;
	}
}
