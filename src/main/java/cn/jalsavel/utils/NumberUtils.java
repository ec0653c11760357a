package cn.jalsavel.utils;

import java.math.BigDecimal;

/**
 * 数值型数据操作
 */
public class NumberUtils {

	/**
	 * 此方法主要针对Integer类型与int数据进行比较, null按0处理
	 * 
	 * @param i1
	 * @param i2
	 * @return boolean
	 */
	public static boolean isValueEqualTo(Integer i1, int i2) {
		return (i1 == null ? 0 : i1) == i2;
	}

	/**
	 * 此方法主要针对Integer类型与整型数据进行比较
	 * 
	 * @param i1
	 * @param i2
	 * @return boolean
	 */
	public static boolean isBoxedValueEqual(Integer i1, Integer i2) {
		// Casting to Integer makes equals compare values rather than references. A null on either
		// side counts as 0, so (null, 0) is true.
		return ((Integer) (i1 == null ? 0 : i1)).equals((i2 == null ? 0 : i2));
	}

	/**
	 * 对null进行处理
	 * 
	 * @param i1
	 * @param i2
	 * @return boolean
	 */
	public static boolean isIntEqualToValue(int i1, Integer i2) {
		return i1 == (i2 == null ? 0 : i2);
	}

	/**
	 * 判断当前值是否为null或者0<br/>
	 * 存在为null的情况则返回true. <br/>
	 * 
	 * @param i1
	 * @return boolean
	 */
	public static boolean isNullOrZero(Integer i1) {
		if (i1 != null && i1 != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 不为null&& 不为0
	 * 
	 * @param i1
	 * @return boolean
	 */
	public static boolean isNonZero(Integer i1) {
		if (i1 != null && i1 != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 长整型数据比较的方法
	 * 
	 * @param l1
	 * @param l2
	 * @return boolean
	 */
	public static boolean isLongValueEqual(Long l1, Long l2) {
		// The literal 0 is promoted to long here, so both sides are Long. Otherwise Long.equals
		// would get an Integer and return false.
		return ((Long) (l1 == null ? 0 : l1)).equals((l2 == null ? 0 : l2));
	}

	/**
	 * 将物件中String/Number转成BigDecimal
	 * 
	 * @param i1
	 * @return BigDecimal
	 */
	public static BigDecimal toBigDecimal(Object i1) {
		// Anything whose text is not numeric throws NumberFormatException. The int and long
		// converters below truncate toward zero, so "12.7" gives 12 and "-3.9" gives -3.
		return new BigDecimal(i1 == null ? "0" : i1.toString());
	}

	/**
	 * 将物件中String/Number转成int值
	 * 
	 * @param i1
	 * @return int
	 */
	public static int toIntValue(Object i1) {
		return toBigDecimal(i1).intValue();
	}

	/**
	 * 将物件中String/Number转成Integer
	 * 
	 * @param i1
	 * @return Integer
	 */
	public static Integer toIntegerValue(Object i1) {
		return toIntValue(i1);
	}

	/**
	 * 将物件中String/Number转成double值
	 * 
	 * @param i1
	 * @return double
	 */
	public static double toDoubleValue(Object i1) {
		return toBigDecimal(i1).doubleValue();
	}

	/**
	 * 将物件中String/Number转成Double
	 * 
	 * @param i1
	 * @return Double
	 */
	public static Double toDoubleBoxed(Object i1) {
		return toDoubleValue(i1);
	}

	/**
	 * 将物件中String/Number转成long值
	 * 
	 * @param i1
	 * @return long
	 */
	public static long toLongValue(Object i1) {
		return toBigDecimal(i1).longValue();
	}

	/**
	 * 将物件中String/Number转成Long
	 * 
	 * @param i1
	 * @return Long
	 */
	public static Long toLongBoxed(Object i1) {
		return toLongValue(i1);
	}

	/**
	 * 转成整数后是否不为0.
	 * 
	 * @param i1
	 * @return boolean
	 */
	public static boolean isNonZeroNumber(Object i1) {
		// The value is boxed from an int, so it is never null. Only fractions under one in size
		// become 0: "0.4" gives false, "3.5" gives true.
		Integer value = toBigDecimal(i1).intValue();
		if (null == value) {
			return false;
		} else if (value != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 将值为null的integer转为0, 非null返回原值.
	 * 
	 * @param it
	 * @return int
	 */
	public static int unboxIntOrZero(Integer it) {
		if (it == null) {
			return 0;
		} else {
			return it;
		}
	}

	/**
	 * 将Object转化为Integer
	 * 
	 * @param val
	 * @return Integer
	 */
	public static Integer toInteger(Object val) {
		if (val == null) {
			return null;
		}
		if (val instanceof Number) {
			return ((Number) val).intValue();
		} else {
			// Only plain integer text parses here. "1.5" throws, while a Number such as 2.9 is
			// truncated to 2.
			return new Integer(val.toString());
		}
	}

	/**
	 * 将Object转化为Int, 为null时返回0.
	 * 
	 * @param val
	 * @return int
	 */
	public static int toIntOrZero(Object val) {
		Integer intv = toInteger(val);
		return intv == null ? 0 : intv;
	}

	/**
	 * 将Object转化为Long
	 * 
	 * @param val
	 * @return Long
	 */
	public static Long toLong(Object val) {
		if (val == null) {
			return null;
		}
		if (val instanceof Number) {
			return ((Number) val).longValue();
		} else {
			return new Long(val.toString());
		}
	}

	/**
	 * 将Object转化为long, 为null时返回0.
	 * 
	 * @param val
	 * @return long
	 */
	public static long toLongOrZero(Object val) {
		Long longv = toLong(val);
		return longv == null ? 0 : longv;
	}

	/**
	 * 将Object转化为Double
	 * 
	 * @param val
	 * @return Double
	 */
	public static Double toDouble(Object val) {
		if (val == null) {
			return null;
		}
		if (val instanceof Number) {
			return ((Number) val).doubleValue();
		} else {
			return new Double(val.toString());
		}
	}

	/**
	 * 将Object转化为double, 为null时返回0.
	 * 
	 * @param val
	 * @return double
	 */
	public static double toDoubleOrZero(Object val) {
		Double doublev = toDouble(val);
		return doublev == null ? 0.0d : doublev;
	}

	/**
	 * 将Object转化为Boolean
	 * 
	 * @param val
	 * @return Boolean
	 */
	public static Boolean toBoolean(Object val) {
		if (val == null) {
			return null;
		} else if (val instanceof Number) {
			return ((Number) val).intValue() != 0;
		} else if (val instanceof Boolean) {
			return (Boolean) val;
		}
		try {
			// Only "true", in any case, gives true. Text such as "1" or "yes" gives false.
			return new Boolean(val.toString());
		} catch (Exception ex) {
			return val.toString().trim().length() > 0;
		}
	}

	/**
	 * 将Object转化为Boolean, 为null时返回false.
	 * 
	 * @param val
	 * @return boolean
	 */
	public static boolean toBooleanOrFalse(Object val) {
		Boolean boolv = toBoolean(val);
		return boolv == null ? false : boolv;
	}

	/**
	 * 为null时返回默认值.
	 * 
	 * @param it
	 * @param defint
	 * @return
	 */
	public static int unboxIntOrDefault(Integer it, int defint) {
		if (it == null) {
			return defint;
		} else {
			return it;
		}
	}

	/**
	 * 将20___1格式转成Integer[20,1];
	 * 
	 * @param key
	 * @return
	 */
	public static Integer[] parseIntPair(String key) {
		Integer[] result = new Integer[2];
		if (key == null || "".equals(key)) {
			return result;
		}
		// "20___1" gives [20, 1] and "___5" gives [null, 5]. Missing parts stay null.
		// Integer.decode reads "0x1F" as hex and "010" as octal 8.
		String[] keys = key.split("___");
		if (keys != null && keys.length > 0 && key != null && !"".equals(keys[0])) {
			result[0] = Integer.decode(keys[0]);
		}
		if (keys != null && keys.length > 1 && key != null && !"".equals(keys[1])) {
			result[1] = Integer.decode(keys[1]);
		}
		return result;
	}

}
