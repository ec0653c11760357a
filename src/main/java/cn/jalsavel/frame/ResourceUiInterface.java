/*
 * Adds the SWT helper singleton to the shared resources and declares the load, reskin and save
 * steps each UI class implements.
 */
package cn.jalsavel.frame;

import cn.jalsavel.cs.util.SWTUtil;

/**
 * 界面类的公共资源与约定方法。
 */
public interface ResourceUiInterface extends ResourceInterface {
	SWTUtil projectGuiUtil = SWTUtil.getInstance();

	/** 加载数据 */
	void initData();

	/** 刷新皮肤 */
	void refreshSkin();

	/** 保存或更新 */
	boolean saveOrUpate();
}
