/*
 * Immutable description of one spreadsheet column: all three values are fixed by the constructor
 * and are only read back through the getters.
 */
package cn.jalsavel.cs.excel;

/**
 * Excel 表的一列：对应的属性名（也是导入时 XML 数据的元素名）、表头文字和值的类型。
 */
public class CommonXmlDataVo {

	private final String name;
	private final String label;
	private final Class<?> type;

	public CommonXmlDataVo(String name, String label, Class<?> type) {
		this.name = name;
		this.label = label;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/** Integer.class 或 String.class */
	public Class<?> getType() {
		return type;
	}
}
