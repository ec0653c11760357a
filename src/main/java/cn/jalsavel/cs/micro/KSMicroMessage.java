/*
 * Panel for one WeChat dialog, with a header (name, state, take and end buttons), the record view
 * and an input box with a send button. showDialog is the entry point. It stores the session, calls
 * updateState to set the labels and enable the controls, and calls loadRecords unless the same
 * dialog is shown again. The buttons and Enter pass the current session straight to KSMicroCtrl.
 * Replies arrive later in KsCommCommandImpl callbacks, which check isDisposed plus the load
 * counter or the session identity, so stale replies are ignored.
 */
package cn.jalsavel.cs.micro;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.message.KSMessageRecord;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.weixin.WxDialogInfoHisForm;
import cn.jalsavel.web.form.weixin.WxDialogRecordForm;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * 微信对话：上面是用户名称、对话状态和“接入”“结束对话”，中间是对话记录（KSMessageRecord），
 * 下面是输入框和“发送”（回车发送，Ctrl/Shift+回车换行）。只有我接待中的对话可以输入。
 */
public class KSMicroMessage extends Composite implements ResourceUiInterface {

	/**
	 * Shared controller singleton; every action and lookup here goes through it.
	 */
	private final KSMicroCtrl ctrl = KSMicroCtrl.getInstance();

	private Label nameLabel;
	private Label stateLabel;
	private Button takeButton;
	private Button endButton;
	private KSMessageRecord record;
	private Text input;
	private Button sendButton;

	/** 打开着的对话；没有为 null */
	private WxVisitorDialogForm session;
	/** 每次读对话记录加一，过时的结果不再显示 */
	private int loadCount;

	public KSMicroMessage(Composite parent) {
		super(parent, SWT.NONE);
		// The controls must exist before initData, because it calls showDialog, which writes to
		// them.
		createControls();
		initData();
	}

	private void createControls() {
		setLayout(frameUtil.createGridLayout(1));

		Composite header = new Composite(this, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setBackground(swtResources.getColor(R.color_bluee8));
		// Four columns: name, state (which takes the spare width), take button and end button.
		GridLayout hl = new GridLayout(4, false);
		hl.marginHeight = 3;
		header.setLayout(hl);
		nameLabel = projectGuiUtil.createLabel(header, SWT.NONE);
		nameLabel.setFont(swtResources.getBoldFont(FontResources.f10));
		nameLabel.setBackground(header.getBackground());
		stateLabel = projectGuiUtil.createLabel(header, SWT.NONE);
		stateLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		stateLabel.setBackground(header.getBackground());
		stateLabel.setForeground(swtResources.getColor(R.color_green0));
		takeButton = projectGuiUtil.createButton(header, SWT.PUSH, "接入", new Listener() {
			public void handleEvent(Event e) {
				// Clicks are ignored while no dialog is open.
				if (session != null) ctrl.take(session);
			}
		});
		endButton = projectGuiUtil.createButton(header, SWT.PUSH, "结束对话", new Listener() {
			public void handleEvent(Event e) {
				if (session != null) ctrl.end(session);
			}
		});
		// Each button gets its own GridData because updateState casts getLayoutData() to set
		// exclude on it.
		takeButton.setLayoutData(new GridData());
		endButton.setLayoutData(new GridData());

		record = new KSMessageRecord(this, SWT.NONE);
		record.setLayoutData(new GridData(GridData.FILL_BOTH));
		record.createControls();

		input = new Text(this, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 70;
		input.setLayoutData(gd);
		input.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
		input.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				// Plain Enter or keypad Enter sends; with Ctrl or Shift held the key passes
				// through and inserts a newline. doit=false keeps the sending Enter out of the
				// text.
				if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & (SWT.CTRL | SWT.SHIFT)) == 0) {
					e.doit = false;
					send();
				}
			}
		});

		Composite bottom = new Composite(this, SWT.NONE);
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bottom.setLayout(new GridLayout(1, false));
		sendButton = projectGuiUtil.createButton(bottom, SWT.PUSH, "发送", new Listener() {
			public void handleEvent(Event e) {
				send();
			}
		});
		sendButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
	}

	@Override
	public void initData() {
		// Starts empty: no session, a cleared record view, and the input and send button disabled.
		showDialog(null, false, "initData");
	}

	@Override
	public void refreshSkin() {
	}

	@Override
	public boolean saveOrUpate() {
		return false;
	}

	/**
	 * 打开一个微信对话（dialogForm 为 null 时清空）。同一次对话（wxId 与 lastRecId 都相同）只更新状态，
	 * reload 为 true 时重读记录。最近联系人在前面（微信页签选中）时把微信对话放到对话区最前面。
	 * @param from 调用方，只用于日志
	 */
	public void showDialog(WxVisitorDialogForm dialogForm, boolean reload, String from) {
		PrintInfoUtil.print("微信对话 showDialog from " + from + ": " + (dialogForm == null ? null : dialogForm.getWxId()));
		// Bumping loadCount makes any record query still in flight get discarded when it returns.
		if (dialogForm == null) {
			session = null;
			loadCount++;
			record.showRecord(null, 1, false, from);
			updateState();
			return;
		}
		// "Same dialog" means the same user and the same last record id, so a new conversation
		// with the same user counts as different and reloads.
		boolean same = session != null && KSUtil.eq(session.getWxId(), dialogForm.getWxId())
				&& KSUtil.eq(session.getLastRecId(), dialogForm.getLastRecId());
		session = dialogForm;
		MainShell shell = getShell() instanceof MainShell ? (MainShell) getShell() : null;
		// Only when the recent-contacts panel is showing is the message panel brought forward.
		if (shell != null && shell.getMicroLastPanel().isVisible()) {
			shell.showMessagePanel(KSMicroMessage.class);
		}
		updateState();
		// Example: the same session with reload=false only refreshes the header; reload=true, or a
		// different wxId or lastRecId, rereads the records.
		if (!same || reload) loadRecords(dialogForm.getLastRecId());
	}

	/** 打开着的对话（WxVisitorDialogForm），没有为 null */
	public Object getCurrentSession() {
		return session;
	}

	public void setInputText(String text) {
		input.setText(text == null ? "" : text);
		// Moves the caret to the end of the new text.
		input.setSelection(input.getCharCount());
	}

	public String getInputText() {
		return input.getText();
	}

	/** 在对话记录末尾加一条 */
	public void appendRecord(WxDialogRecordForm rf) {
		// The record is rendered to HTML by its recType and appended; the open session is not
		// checked.
		record.appendHtml2(HtmlUtil.parseHtmlMessage2Div(rf, KSUtil.getInt(rf.getRecType())));
	}

	private void send() {
		// The input is enabled only for my own dialog, so Enter and the button do nothing
		// otherwise. The text is passed on as is and is not cleared here.
		if (session != null && input.getEnabled()) ctrl.sendMessage(session, input.getText());
	}

	/** 名称、状态、按钮和输入框跟着对话的状态 */
	private void updateState() {
		// Captured so the async name lookup can tell whether this same form object is still open.
		final WxVisitorDialogForm form = session;
		boolean mine = false;
		boolean waiting = false;
		if (form == null) {
			nameLabel.setText("");
			stateLabel.setText("");
		} else {
			String name = ctrl.getUserName(form.getWxId());
			nameLabel.setText(name != null ? name : KSUtil.getString(form.getWxId()));
			// On a name miss the wxId is shown and the user is loaded; the callback reruns
			// updateState only if this exact form is still the session.
			if (name == null) {
				ctrl.loadUser(form.getWxId(), new KsCommCommandImpl(this) {
					@Override
					public void onSuccess(Object result) {
						if (!isDisposed() && session == form) updateState();
					}

					@Override
					public void onFailure(Throwable e) {
						PrintInfoUtil.print(e);
					}
				});
			}
			// The state is picked in order: history flag first, then no agent (waiting, can be
			// taken), then me (mine, can send and end), else another agent's name. E.g. hasInHis
			// false and curCusId null mean waiting: take button shown, input disabled.
			Integer cusId = form.getCurCusId();
			if (KSUtil.isTrue(form.getHasInHis())) {
				stateLabel.setText(Messages.micro_pencil);
			} else if (cusId == null) {
				waiting = true;
				stateLabel.setText(Messages.micro_await);
			} else if (SocketCtrl.getInstance().isMe(cusId)) {
				mine = true;
				stateLabel.setText(Messages.micro_dialoguec);
			} else {
				stateLabel.setText(KSUtil.getPromptingString(Messages.micro_offer, ctrl.localMemoryService.getCustomerName(cusId)));
			}
		}
		takeButton.setVisible(waiting);
		((GridData) takeButton.getLayoutData()).exclude = !waiting;
		endButton.setVisible(mine);
		((GridData) endButton.getLayoutData()).exclude = !mine;
		input.setEnabled(mine);
		sendButton.setEnabled(mine);
		layout(true, true);
	}

	/** 读一次对话的记录，并显示“查看以前的对话”（有上一次对话时） */
	private void loadRecords(final Long recId) {
		// Each load gets a new number; callbacks compare it with loadCount so only the latest load
		// is shown.
		final int count = ++loadCount;
		// The record for recId is shown right away; the query below adds to it.
		record.showRecord(recId, 1, false, null);
		// Without a record id there is nothing to query.
		if (recId == null) return;
		ctrl.queryPreDialog(recId, new KsCommCommandImpl(this) {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				if (isDisposed() || count != loadCount) return;
				// The result type decides what happens: a list replaces the shown messages with
				// the rendered records, and a history form shows the previous dialog by its
				// preRecid.
				if (result instanceof List) {
					// 读记录时已显示的消息也在这份记录里，先清掉免得显示两遍
					record.clearMessages();
					StringBuilder sb = new StringBuilder();
					for (WxDialogRecordForm rf : (List<WxDialogRecordForm>) result) {
						sb.append(HtmlUtil.parseHtmlMessage2Div(rf, KSUtil.getInt(rf.getRecType())));
					}
					// An empty list leaves the view cleared.
					if (sb.length() > 0) record.appendHtml2(sb.toString());
				} else if (result instanceof WxDialogInfoHisForm) {
					record.showPreDialog2(((WxDialogInfoHisForm) result).getPreRecid());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				PrintInfoUtil.print("微信对话记录 " + recId, e);
			}
		});
	}
}
