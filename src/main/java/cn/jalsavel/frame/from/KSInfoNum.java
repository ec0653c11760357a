/*
 * Mutable name and count pair; both start null and are returned exactly as set.
 */
package cn.jalsavel.frame.from;

/**
 * 按名称统计的数量（如某个版本号的记录数）。
 */
public class KSInfoNum {

	private String name;
	private Integer num;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getNum() {
		return num;
	}

	public void setNum(Integer num) {
		this.num = num;
	}
}
