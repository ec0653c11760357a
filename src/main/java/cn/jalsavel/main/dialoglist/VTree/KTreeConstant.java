/*
 * Fixed palette for the custom-drawn list: each constant packs a 24-bit 0xRRGGBB value that can be
 * read as a hex string or as an SWT RGB.
 */
package cn.jalsavel.main.dialoglist.VTree;

import org.eclipse.swt.graphics.RGB;

/**
 * 自绘列表用的常量。
 */
public class KTreeConstant {

	/**
	 * 列表的颜色：名称为色系加上十六进制值的头两位。
	 */
	public enum KTreeColor {
		WHITE(0xFFFFFF),
		BLACK(0x000000),
		GREY_F8(0xF8F8F8),
		GREY_E8(0xE8E8E8),
		GREY_DF(0xDFDFDF),
		BULUE_00(0x0066CC),
		YELLOW_D9(0xD9A300);

		private final int rgb;

		private KTreeColor(int rgb) {
			this.rgb = rgb;
		}

		/** "#RRGGBB" */
		public String getHex() {
			// %06X pads to six upper-case digits, so BLACK gives #000000 and not #0.
			return String.format("#%06X", rgb);
		}

		/** 颜色值 */
		public RGB getValue() {
			// Shifts split the packed value into its bytes; for example 0xD9A300 gives red 217,
			// green 163 and blue 0.
			return new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
		}
	}
}
