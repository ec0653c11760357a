package cn.jalsavel.cs.controller.setup;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;

/**
 * 客服管理：部门。
 * 核心服务的请求 mc_dept_save {deptId（新部门没有）, deptName} 回复部门的 id（Integer，新部门为新的 id）。
 */
public class ServiceManageCtrl {

	public ServiceManageCtrl() {
	}

	/** 保存部门（没有 deptId 为添加）；回调收到部门的 id */
	public void saveDept(KsCommCommandImpl command, McDepartmentInfoForm deptForm) {
		MainCtrl.request("mc_dept_save", KSUtil.setBean2Map(deptForm), command);
	}
}
