/*
 * Font point sizes passed to font lookups such as getBoldFont.
 */
package cn.jalsavel.resource;

/**
 * 字体大小（磅）。
 */
public class FontResources {
	public static int f9 = 9;
	public static int f10 = 10;
	public static int f11 = 11;
}
