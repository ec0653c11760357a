/*
 * Shared cache of SWT images, colors and fonts looked up by name, plus system cursors. An image
 * name resolves to images/<name>.png on the classpath, with images/blank.png as fallback.
 * getImagePath also copies the resolved file under getDir() once per run so a browser can load it,
 * while getImage decodes the file into a cached Image. A color name goes through the static COLORS
 * table to "#rrggbb", then value16ToRgb, then the RGB-keyed cache. A cached object found disposed
 * is recreated on the next lookup, and synchronized methods guard the maps.
 */
package cn.jalsavel.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import cn.jalsavel.cs.util.FileUtil;

/**
 * 图片、颜色、字体、光标。
 * 图片名 key 对应类路径上的 images/key.png；没有这张图时用 images/blank.png（空白占位图）。
 * 颜色名对应下面颜色表里的 "#rrggbb"。取到的图片/颜色/字体都缓存共用，调用方不要释放。
 */
public class SWTResourceManager {

	/** 图片在类路径上的目录 */
	private static final String IMAGE_DIR = "images/";
	/** 缺图时的占位图 */
	private static final String BLANK_IMAGE = IMAGE_DIR + "blank.png";

	/**
	 * Creating the singleton needs no Display, because resources are made only when first looked
	 * up.
	 */
	private static final SWTResourceManager instance = new SWTResourceManager();

	/** 颜色名 -> "#rrggbb" */
	private static final Map<String, String> COLORS = new HashMap<String, String>();
	static {
		// R
		COLORS.put("color_black", "#000000");
		COLORS.put("color_black0", "#000000");
		COLORS.put("color_black3", "#333333");
		COLORS.put("color_blue", "#0000ff");
		COLORS.put("color_blue2", "#1e50a2");
		COLORS.put("color_blue4", "#4169e1");
		COLORS.put("color_bluee8", "#e8f2fe");
		COLORS.put("color_gray6", "#666666");
		COLORS.put("color_gray67", "#676767");
		COLORS.put("color_gray72", "#727272");
		COLORS.put("color_gray8", "#888888");
		COLORS.put("color_grayf", "#f0f0f0");
		COLORS.put("color_grayf5", "#f5f5f5");
		COLORS.put("color_grayf8", "#f8f8f8");
		COLORS.put("color_green0", "#008000");
		COLORS.put("color_green00", "#00a000");
		COLORS.put("color_green0d", "#0d8f0d");
		COLORS.put("color_red", "#ff0000");
		COLORS.put("color_white", "#ffffff");
		COLORS.put("color_whitee", "#eeeeee");
		COLORS.put("dvListColor_online", "#008000");
		COLORS.put("dvListColor_busy", "#ff8c00");
		COLORS.put("dvListColor_leave", "#daa520");
		COLORS.put("dvListColor_offline", "#808080");
		COLORS.put("dvListColor_myVisitor", "#0066cc");
		COLORS.put("dvListColor_coVisitor", "#996600");
		// SKINR
		COLORS.put("dvlisColor_adccb", "#ddeef7");
		COLORS.put("dvlisColor_adcsub", "#ffffff");
		COLORS.put("dvlisColor_adlvbs", "#ffffff");
		COLORS.put("dvlisColor_adlvbd", "#f5f9fd");
		COLORS.put("dvlisColor_adrbc", "#ffffff");
		COLORS.put("dvlisColor_adscb", "#ffffff");
		COLORS.put("dvlisColor_adsnmy", "#0066cc");
		COLORS.put("dvlisColor_adsnco", "#996600");
		COLORS.put("mainColor_sashForm", "#dfe8f1");
		COLORS.put("shColor_aclbge", "#f2f9ff");
	}

	/**
	 * Keyed by the exact string passed to getImage, so a name and its images/ path load the same
	 * file into two separate Image objects.
	 */
	private final Map<String, Image> images = new HashMap<String, Image>();
	/**
	 * RGB implements equals and hashCode, so names with equal hex values, such as color_black and
	 * color_black0, share one Color.
	 */
	private final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private final Map<String, Font> fonts = new HashMap<String, Font>();
	/** 本次运行已复制到 getDir() 下的图片 */
	private final Set<String> copied = new HashSet<String>();

	public static SWTResourceManager getInstance() {
		return instance;
	}

	private SWTResourceManager() {
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		// Display.getCurrent is null off the UI thread; falling back to getDefault still gives
		// lookups from other threads a Display.
		return display != null ? display : Display.getDefault();
	}

	/**
	 * 浏览器用的图片目录（绝对路径，以 '/' 结尾）：
	 * "file:///" + getDir() + getImagePath(key) 指向一个真实文件。
	 */
	public static String getDir() {
		return FileUtil.getFilePath() + "res/";
	}

	/**
	 * "#rrggbb" -> RGB。
	 */
	public static RGB value16ToRgb(String value) {
		// Example: "#1e50a2" parses to 0x1e50a2, giving red 0x1e (30), green 0x50 (80) and blue
		// 0xa2 (162). A value without '#' works too, and invalid hex throws NumberFormatException.
		String hex = value.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		int v = Integer.parseInt(hex, 16);
		return new RGB((v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff);
	}

	/** 图片名 -> 类路径上的图片路径 */
	private String resolvePath(String key) {
		String path = IMAGE_DIR + key + ".png";
		// getResource returns null when the file is absent, which selects the placeholder: the key
		// "nope" gives images/blank.png.
		return getClass().getClassLoader().getResource(path) != null ? path : BLANK_IMAGE;
	}

	/**
	 * 图片名对应的类路径相对路径（images/key.png，缺图时 images/blank.png），
	 * 同时把这张图复制到 getDir() 下，供浏览器用 file:/// 地址加载。不需要 Display。
	 */
	public synchronized String getImagePath(String key) {
		String path = resolvePath(key);
		// Set.add is true only the first time a path is seen in this run, so each file is copied
		// at most once unless a copy fails.
		if (copied.add(path)) {
			File target = new File(getDir() + path);
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
				// Creates getDir()/images/ if needed before copying, and an existing copy is
				// overwritten.
				target.getParentFile().mkdirs();
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// Forgetting the path lets a later call try the copy again; the relative path is
				// returned either way.
				copied.remove(path);
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * 取图片（缓存共用）。keyOrPath 可以是图片名、getImagePath 返回的路径（images/...）
	 * 或本地图片文件的路径；图片名没有对应的图时返回占位图。keyOrPath 为 null 时返回 null。
	 */
	public synchronized Image getImage(String keyOrPath) {
		if (keyOrPath == null) {
			return null;
		}
		Image image = images.get(keyOrPath);
		// A cached image that has been disposed counts as missing, and it is reloaded and replaced
		// in the map.
		if (image != null && !image.isDisposed()) {
			return image;
		}
		File file = new File(keyOrPath);
		// Strings under images/ are always read from the classpath, even if a local file with that
		// name exists. Other strings are tried first as local files, then as image names.
		if (!keyOrPath.startsWith(IMAGE_DIR) && file.isFile()) {
			image = new Image(getDisplay(), file.getAbsolutePath());
		} else {
			// An images/ path is used as given and is not checked against the placeholder.
			String path = keyOrPath.startsWith(IMAGE_DIR) ? keyOrPath : resolvePath(keyOrPath);
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
				image = new Image(getDisplay(), in);
			} catch (IOException e) {
				throw new IllegalStateException("image " + keyOrPath, e);
			}
		}
		images.put(keyOrPath, image);
		return image;
	}

	/**
	 * 从流读一张新图片（不缓存，由调用方释放）。不关闭流。
	 */
	public Image getImage(InputStream in) {
		return new Image(getDisplay(), in);
	}

	/**
	 * 在 at.x/at.y 处画图片名 key 对应的图，返回所画区域；没有图时返回 null。
	 */
	public Rectangle drawImage(GC gc, Rectangle at, String key) {
		// Uses the cached getImage, so the drawn image stays owned by the cache. Null is returned
		// only for a null key; a name with no picture draws the placeholder.
		Image image = getImage(key);
		if (image == null) {
			return null;
		}
		Rectangle bounds = image.getBounds();
		gc.drawImage(image, at.x, at.y);
		// The size comes from the image: a 16×16 icon drawn at (4, 2) returns (4, 2, 16, 16).
		return new Rectangle(at.x, at.y, bounds.width, bounds.height);
	}

	/**
	 * 颜色名对应的 "#rrggbb"，未知的名称返回 null。不需要 Display。
	 */
	public String getColorValue(String key) {
		return COLORS.get(key);
	}

	/**
	 * 颜色名对应的颜色（缓存共用），未知的名称返回 null。
	 */
	public Color getColor(String key) {
		String value = COLORS.get(key);
		return value == null ? null : getColor(value16ToRgb(value));
	}

	/**
	 * 皮肤颜色（皮肤颜色名也在颜色表里）。
	 */
	public Color getSkinColor(String skinKey) {
		// Skin color names share the COLORS table, so this is the same lookup as getColor.
		return getColor(skinKey);
	}

	public synchronized Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		// A disposed Color is recreated and stored under the same RGB key.
		if (color == null || color.isDisposed()) {
			color = new Color(getDisplay(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	/**
	 * 系统字体，指定大小和样式（SWT.NORMAL/BOLD/ITALIC）。
	 */
	public Font getFont(int size, int style) {
		// Takes the face name of the system font's first FontData entry; only the size and style
		// vary.
		FontData[] data = getDisplay().getSystemFont().getFontData();
		return getFont(data[0].getName(), size, style);
	}

	public synchronized Font getFont(String name, int size, int style) {
		// The key joins face, size and style. A face F at 10 points bold gives "F|10|1", because
		// SWT.BOLD is 1.
		String key = name + '|' + size + '|' + style;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(getDisplay(), name, size, style);
			fonts.put(key, font);
		}
		return font;
	}

	public Font getBoldFont(int size) {
		return getFont(size, SWT.BOLD);
	}

	/**
	 * 系统光标（SWT.CURSOR_*），由 Display 管理，不要释放。
	 */
	public Cursor getCursor(int id) {
		return getDisplay().getSystemCursor(id);
	}
}
