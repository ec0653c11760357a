package cn.jalsavel.cs.setup;

/**
 * 设置窗口的数据：载入、显示和校验。
 */
public interface SetData {

	/** 载入数据 */
	void initData();

	/** 把载入的数据显示到界面 */
	void refreshData();

	/** 校验界面上的数据，返回错误提示，没有错误为 null */
	String doValidate();
}
