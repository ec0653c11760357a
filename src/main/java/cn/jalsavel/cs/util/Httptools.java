/*
 * Holds the server addresses and the login token as shared static state, set after login and read
 * by every request. requestCore encodes parameters as a UTF-8 form body, POSTs it to the core host
 * and turns the XML reply into objects with XStream, which accepts only types under cn.jalsavel.
 * The other methods download a URL to a file, GET a URL as text, or resolve keys from
 * urls.properties.
 */
package cn.jalsavel.cs.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpException;

import com.thoughtworks.xstream.XStream;

/**
 * HTTP 访问。核心服务（core host）的请求：参数以表单 POST 到 {@code <core host>/<action>}，
 * 回复为 KsMessage 的 XStream XML（不用别名）。三个主机地址在登录后由 setHosts 设置。
 */
public class Httptools {

	private static final XStream XSTREAM = new XStream();
	static {
		XSTREAM.allowTypesByWildcard(new String[] {"cn.jalsavel.**"});
	}

	private static final Properties URLS = new Properties();
	static {
		// Loaded once when the class initializes; a read failure aborts initialization, and the
		// class cannot be used.
		try (InputStream in = Httptools.class.getResourceAsStream("urls.properties")) {
			URLS.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("urls.properties", e);
		}
	}

	/**
	 * volatile because setHosts and setUserToken write these fields while other threads read them
	 * when making requests.
	 */
	private static volatile String coreHost;
	private static volatile String bsHost;
	private static volatile String fileHost;
	private static volatile String userToken;

	/** 核心服务、网站（图片等）和文件服务的地址，如 http://127.0.0.1:8080，不以 '/' 结尾 */
	public static void setHosts(String core, String bs, String file) {
		coreHost = core;
		bsHost = bs;
		fileHost = file;
	}

	/** 登录后的令牌，随每个核心服务请求发送（userToken），核心服务据此认出客服 */
	public static void setUserToken(String token) {
		userToken = token;
	}

	public static String getCoreHost() {
		return coreHost;
	}

	public static String getBsHost() {
		return bsHost;
	}

	public static String getFileHost() {
		return fileHost;
	}

	/** urls.properties 里配置的地址；以 '/' 开头的相对于核心服务 */
	public static String getString(String key) {
		String v = URLS.getProperty(key);
		// coreHost is read at call time. A value "/chat/send" gives coreHost + "/chat/send", a
		// full URL is returned as is, and an unknown key gives null.
		return v != null && v.startsWith("/") ? coreHost + v : v;
	}

	/**
	 * 请求核心服务，带上登录令牌。参数中 "class" 键（BeanMap 带的）和 null 值不发送，日期按 yyyy-MM-dd HH:mm:ss 发送。
	 * @return 回复的对象（KsMessage）
	 */
	public static Object requestCore(String action, Map<?, ?> params) throws IOException {
		StringBuilder body = new StringBuilder();
		// The token, when set, is always the first pair, and every later pair gets an "&" prefix
		// once the body is non-empty. Example: token "abc" with {id=5, class=X, memo=null} gives
		// "userToken=abc&id=5".
		if (userToken != null) body.append("userToken=").append(encode(userToken));
		for (Map.Entry<?, ?> e : params.entrySet()) {
			Object v = e.getValue();
			if (v == null || "class".equals(e.getKey())) continue;
			if (v instanceof Date) v = KSUtil.dateToTimestampString((Date) v);
			body.append(body.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(v));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(coreHost + "/" + action).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on an HTTP error status, so a failed request ends in
		// that exception, not in a parsed reply.
		return XSTREAM.fromXML(read(conn));
	}

	/** 下载到文件；服务器没有该文件时抛出 FileNotFoundException */
	public static void getFileFromServer(String url, String filePath) throws IOException {
		// The URL stream is opened before the file, so a URL that cannot be opened leaves the
		// target untouched. Otherwise an existing file at filePath is overwritten.
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(filePath)) {
			in.transferTo(out);
		}
	}

	/**
	 * GET 网址（params 不为 null 时作为查询参数附加），返回内容文本。访问不了时抛出 HttpException。
	 */
	public static String getStringInputStreamByGet(String url, Map<?, ?> params) throws HttpException {
		StringBuilder sb = new StringBuilder(url);
		try {
			if (params != null) {
				for (Map.Entry<?, ?> e : params.entrySet()) {
					sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
				}
			}
			return read((HttpURLConnection) new URL(sb.toString()).openConnection());
		} catch (IOException e) {
			throw new HttpException(sb + ": " + e, e);
		}
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String encode(Object o) {
		// null becomes "" before encoding, so a null value is sent as "key=". A space encodes as
		// '+'.
		return URLEncoder.encode(KSUtil.getString(o), StandardCharsets.UTF_8);
	}
}
