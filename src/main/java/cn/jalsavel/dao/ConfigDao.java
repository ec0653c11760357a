/*
 * Keeps two property sets behind one eagerly built singleton. The first is per-user values that
 * fall back to DefaultConfig and then to "". The second is user-independent base values loaded
 * lazily from base.properties. Typed getters parse the string from getStringConfigValue. Writes
 * change memory first and reach disk only once a file is known.
 */
package cn.jalsavel.dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import cn.jalsavel.cs.util.FileUtil;

/**
 * 本地配置（myDao）。
 * 用户配置：默认值来自 DefaultConfig，登录后（setUser）保存在
 * FileUtil.getFilePath() + compId/customerId/config.properties，登录前只在内存里。
 * 基础配置（与用户无关）：FileUtil.getFilePath() + base.properties。
 * 没有值的键读作 false / "" / 0。
 */
public class ConfigDao {

	private static final ConfigDao instance = new ConfigDao();

	/** 默认值；第一次读时才建，因为 DefaultConfig 要用 ResourceInterface，而它又要用本类 */
	private Map<String, String> defaults;
	private Properties userValues = new Properties();
	private File userFile;
	private Properties baseValues;

	public static ConfigDao getInstance() {
		return instance;
	}

	private ConfigDao() {
	}

	/**
	 * 登录后调用：读入并从此保存到该用户的配置文件。
	 */
	public synchronized void setUser(Integer compId, Integer customerId) {
		// Example: compId 3 and customerId 17 give getFilePath() + "3/17/config.properties".
		userFile = new File(FileUtil.getFilePath() + compId + "/" + customerId + "/config.properties");
		// Replaces the in-memory user values, so values set before login are not carried over.
		userValues = load(userFile);
	}

	public synchronized String getStringConfigValue(String key) {
		String value = userValues.getProperty(key);
		if (value == null) {
			if (defaults == null) {
				// Built on the first miss, by which time ResourceInterface has finished
				// initialising.
				defaults = new DefaultConfig().getValues();
			}
			value = defaults.get(key);
		}
		return value == null ? "" : value;
	}

	public boolean getBooleanConfigValue(String key) {
		// Only "true", in any letter case, yields true; anything else, including "", is false.
		return Boolean.parseBoolean(getStringConfigValue(key).trim());
	}

	public int getIntConfigValue(String key) {
		String value = getStringConfigValue(key).trim();
		// Empty gives 0; any other text that is not an integer throws NumberFormatException.
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	/**
	 * 客户端语言（"zh_CN"、"zh_TW"、"en"...），默认 "zh_CN"。
	 */
	public String getLanguage() {
		String language = getStringConfigValue("language");
		return language.isEmpty() ? "zh_CN" : language;
	}

	public synchronized void updateConfigValue(String key, String value) {
		userValues.setProperty(key, value);
		// Before setUser there is no file, so the change lives only in memory.
		if (userFile != null) {
			store(userValues, userFile);
		}
	}

	public synchronized boolean getBooleanBaseValue(String key) {
		return Boolean.parseBoolean(getBaseValues().getProperty(key, "").trim());
	}

	public synchronized void saveBaseConfigValue(String key, String value) {
		getBaseValues().setProperty(key, value);
		store(baseValues, getBaseFile());
	}

	private Properties getBaseValues() {
		if (baseValues == null) {
			baseValues = load(getBaseFile());
		}
		return baseValues;
	}

	private static File getBaseFile() {
		return new File(FileUtil.getFilePath() + "base.properties");
	}

	private static Properties load(File file) {
		Properties props = new Properties();
		// A missing file yields empty properties; a read error is printed and whatever was loaded
		// is kept.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}

	private static void store(Properties props, File file) {
		// Creates the user or data directory on the first save.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
