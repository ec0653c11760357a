/*
 * Opens the settings window and edits the status auto-replies through the core service. The add,
 * update and delete methods only build their parameter maps, then share requestResponses. Its
 * callback takes the full reply list and pushes it into the local memory cache, the tray's
 * auto-answer submenu and the StatusResponseList. A single GenerateCodeCtrl lives as long as this
 * object and is handed out to the code-generation views, so the company name it loads stays
 * available.
 */
package cn.jalsavel.cs.controller.setup;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.setup.hiccup.HiccupShell;
import cn.jalsavel.cs.setup.hiccup.StatusResponseList;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * 设置：打开设置窗口，状态自动回复的增删改。
 * 核心服务的请求 pc_sr_add {replyTitle}、pc_sr_update {replyId, replyTitle}、pc_sr_delete {replyId}，
 * 都回复公司的全部自动回复（List&lt;PcStatusResponseForm&gt;）。
 */
public class SetupCtrl {

	/** 打开着的设置窗口 */
	private HiccupShell setupShell;

	private final GenerateCodeCtrl generateCodeCtrl = new GenerateCodeCtrl();

	public SetupCtrl() {
	}

	/**
	 * 打开设置窗口并选中 tab（HiccupShell.AUTO_ANSWER_TAB 等）；已打开时切到该页并放到最前。
	 */
	public void openSetupShell(int tab) {
		// A window that was never opened and one that has been closed are handled the same way: a
		// new one is created below.
		Shell shell = setupShell == null ? null : setupShell.getShell();
		if (shell != null && !shell.isDisposed()) {
			setupShell.selectTab(tab);
			shell.setVisible(true);
			// The existing window is reused instead of opening a second one; it switches tab, then
			// is shown and activated.
			shell.forceActive();
			return;
		}
		setupShell = new HiccupShell(MainCtrl.getInstance().getMainShell(), tab);
		// Non-blocking, so open returns at once and the main window stays usable.
		setupShell.setBlockOnOpen(false);
		setupShell.open();
	}

	public GenerateCodeCtrl getGenerateCodeCtrl() {
		return generateCodeCtrl;
	}

	/** 添加自动回复 */
	public void addStatusResponse(String replyTitle, StatusResponseList list) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("replyTitle", replyTitle);
		requestResponses("pc_sr_add", params, list);
	}

	/** 修改自动回复的内容 */
	public void updateStatusResponse(Integer replyId, String replyTitle, StatusResponseList list) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("replyId", replyId);
		params.put("replyTitle", replyTitle);
		requestResponses("pc_sr_update", params, list);
	}

	/** 删除自动回复 */
	public void deleteStatusResponse(Integer replyId, StatusResponseList list) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("replyId", replyId);
		requestResponses("pc_sr_delete", params, list);
	}

	/**
	 * 发请求；成功后换掉缓存的自动回复，重建托盘的自动回复子菜单，并刷新列表。
	 */
	private void requestResponses(String action, Map<String, Object> params, final StatusResponseList list) {
		KsCommCommandImpl command = new KsCommCommandImpl(list) {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				List<PcStatusResponseForm> responses = (List<PcStatusResponseForm>) result;
				// The cache is replaced before the tray submenu and the list are refreshed. The
				// cache and tray still update when the list has been disposed.
				LocalSourceCtrl.getInstance().getLocalMemoryService().setStatusResponses(responses);
				MainCtrl.getInstance().getTrayMenu().refreshAutoAnswerMenu();
				if (!list.isDisposed()) list.refreshData();
			}
		};
		command.setBusy(true);
		MainCtrl.request(action, params, command);
	}
}
