/*
 * Loads the company's generated codes from the core service into a GenerateCodeList, opens a
 * non-blocking GenerateCodeShell for one code, and submits per-code settings as gc2_ requests.
 * getCompName stays null until a gc2_list reply has arrived, and getCodeShell returns the shell
 * from the latest openCodeShell call.
 */
package cn.jalsavel.cs.controller.setup;

import cn.jalsavel.constant.GcConstant.PhoneGCAction;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.setup.generatecode.GenerateCodeList;
import cn.jalsavel.cs.setup.generatecode.GenerateCodeShell;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.generatecode2.Gc2BasicCfgForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * 生成代码：载入公司的代码，打开代码窗口，提交代码的设置。
 * 核心服务的请求：gc2_list {} 回复 HashMap（"compName" 公司名称，"codes" List&lt;Gc2BasicCfgForm&gt;）；
 * 设置 gc2_&lt;PhoneGCAction&gt;，如 gc2_leavewordSet {codeId, leaveTitle, ...}。
 */
public class GenerateCodeCtrl {

	/** 公司名称（gc2_list 回复的） */
	private String compName;

	/** 打开着的代码窗口 */
	private GenerateCodeShell codeShell;

	public GenerateCodeCtrl() {
	}

	/** 载入公司的生成代码，显示到列表 */
	public void loadCodes(final GenerateCodeList list) {
		// The command is bound to the list widget, and its success callback unpacks the reply map.
		KsCommCommandImpl command = new KsCommCommandImpl(list) {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				Map<String, Object> map = (Map<String, Object>) result;
				// The company name is kept even when the list has already been closed; only the
				// list update is skipped.
				compName = (String) map.get("compName");
				if (!list.isDisposed()) list.setCodes((List<Gc2BasicCfgForm>) map.get("codes"));
			}
		};
		command.setBusy(true);
		MainCtrl.request("gc2_list", new HashMap<String, Object>(), command);
	}

	public String getCompName() {
		return compName;
	}

	/** 打开一个代码的窗口（不阻塞） */
	public void openCodeShell(Shell parent, Gc2BasicCfgForm form) {
		// Each call replaces the field, so an earlier shell can no longer be reached from here.
		codeShell = new GenerateCodeShell(parent, form);
		codeShell.setBlockOnOpen(false);
		codeShell.open();
	}

	/** 当前（最近打开）的代码窗口 */
	public GenerateCodeShell getCodeShell() {
		return codeShell;
	}

	/**
	 * 提交代码的一项设置；owner 的进度条显示到回复为止。
	 */
	public void sendAction(Map<String, Object> params, PhoneGCAction action, LeaveWordDialog owner, KsCommCommandImpl command) {
		owner.setProgressBarVisible(true);
		// The params map is sent as given; only the request name is built here.
		MainCtrl.request("gc2_" + action.name(), params, command);
	}
}
