package cn.jalsavel.cs.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值计算
 */
public class MathUtil {

	/** 四舍五入到 scale 位小数，如 round(33.333, 1) 为 33.3 */
	public static double round(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
