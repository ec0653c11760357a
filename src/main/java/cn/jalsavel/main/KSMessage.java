/*
 * Lays out a horizontal SashForm with a chat column and a browser info pane. The chat column holds
 * a header with title and typing labels, the message record, a preview label, the input, and a bar
 * with hint, shake and send. Send and shake go to MessageCtrl. The show methods switch between
 * visitor, colleague and empty states by setting the title, input enablement, shake visibility and
 * whether the info pane is hidden. Info HTML is written through page scripts, so until the page
 * finishes loading it is buffered in pendingInfo, and the progress listener flushes it.
 */
package cn.jalsavel.main;

import cn.jalsavel.cs.controller.maintool.OrderManageCtrl;
import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.history.CommonRecordPanel;
import cn.jalsavel.main.message.KSMessageRecord;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 对话面板：左边是对话记录（KSMessageRecord）、访客正在输入的内容、输入框和发送按钮，
 * 右边是访客信息页（改名、纠正 IP 所在地）。与同事对话时不显示访客信息，多一个闪屏按钮。
 * 由 MessageCtrl 控制。
 */
public class KSMessage extends Composite implements ResourceUiInterface {

	private SashForm sash;
	private Composite chatPanel;
	private Label titleLabel;
	private Label typingLabel;
	private KSMessageRecord record;
	private Label previewLabel;
	private StyledText input;
	private Label hintLabel;
	private Button shakeButton;
	private Button sendButton;
	private CommonRecordPanel infoPanel;
	/** 访客信息页已载入；载入前要显示的内容先放在 pendingInfo */
	private boolean infoLoaded;
	private String pendingInfo;

	public KSMessage(Composite parent) {
		super(parent, SWT.NONE);
		// initData runs after createControls because it writes to infoPanel and the labels that
		// createControls creates.
		createControls();
		initData();
	}

	private void createControls() {
		setLayout(frameUtil.createGridLayout(1));
		sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		chatPanel = new Composite(sash, SWT.NONE);
		chatPanel.setLayout(frameUtil.createGridLayout(1));

		Composite header = new Composite(chatPanel, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginHeight = 3;
		header.setLayout(headerLayout);
		titleLabel = projectGuiUtil.createLabel(header, SWT.NONE);
		titleLabel.setFont(swtResources.getBoldFont(FontResources.f10));
		titleLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		typingLabel = projectGuiUtil.createLabel(header, SWT.NONE);
		typingLabel.setForeground(swtResources.getColor(R.color_gray6));
		typingLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		record = new KSMessageRecord(chatPanel, SWT.NONE);
		// The record builds its children through an explicit createControls call after
		// construction.
		record.createControls();
		record.setLayoutData(new GridData(GridData.FILL_BOTH));

		previewLabel = projectGuiUtil.createLabel(chatPanel, SWT.NONE);
		previewLabel.setForeground(swtResources.getColor(R.color_gray6));
		previewLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		input = new StyledText(chatPanel, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData inputData = new GridData(GridData.FILL_HORIZONTAL);
		// The input box has a fixed height of 70 pixels, while the record above takes the
		// remaining height.
		inputData.heightHint = 70;
		input.setLayoutData(inputData);

		Composite bar = new Composite(chatPanel, SWT.NONE);
		bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The bar has three columns: the hint label grabs the spare width, and the shake and send
		// buttons follow at their natural size.
		bar.setLayout(new GridLayout(3, false));
		hintLabel = projectGuiUtil.createLabel(bar, SWT.NONE);
		hintLabel.setForeground(swtResources.getColor(R.color_red));
		hintLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		shakeButton = projectGuiUtil.createButton(bar, SWT.PUSH);
		shakeButton.setText("闪屏");
		sendButton = projectGuiUtil.createButton(bar, SWT.PUSH);
		sendButton.setText("发送");

		infoPanel = new CommonRecordPanel(sash);
		HtmlUtil.addListeners(infoPanel);
		// The chat column starts with 70% of the width and the info pane with 30%.
		sash.setWeights(new int[] {70, 30});
		addListener();
	}

	private void addListener() {
		sendButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MainCtrl.getInstance().getMessageCtrl().send();
			}
		});
		shakeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MainCtrl.getInstance().getMessageCtrl().shake();
			}
		});
		// 回车发送，Ctrl/Shift+回车换行
		input.addVerifyKeyListener(new VerifyKeyListener() {
			@Override
			public void verifyKey(VerifyEvent e) {
				// Plain Enter cancels the newline with doit = false and sends instead; Ctrl+Enter
				// or Shift+Enter insert a newline as usual.
				if ((e.character == SWT.CR || e.character == SWT.LF) && (e.stateMask & (SWT.CTRL | SWT.SHIFT)) == 0) {
					e.doit = false;
					MainCtrl.getInstance().getMessageCtrl().send();
				}
			}
		});
		input.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Any edit to the input clears the hint shown under it.
				hintLabel.setText("");
			}
		});
		infoPanel.getBrowser().addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				// The first completed load marks the page ready and flushes the buffered info;
				// after that showVisitorInfo writes straight into the page.
				infoLoaded = true;
				if (pendingInfo != null) {
					executeInfo(pendingInfo);
					pendingInfo = null;
				}
			}
		});
	}

	@Override
	public void initData() {
		// The page loads asynchronously, so the showNone call below only buffers an empty info
		// string, which is flushed once the load completes.
		infoPanel.getBrowser().setText(HtmlUtil.loadHtmlForHistoryVisitorInfo(false));
		showNone();
	}

	/** 对话记录 */
	public KSMessageRecord getRecord() {
		return record;
	}

	/** 显示与访客的对话；canSend 为能否给该访客发消息 */
	public void showVisitor(TdVisitorInfoForm visitor, boolean canSend) {
		titleLabel.setText(KSUtil.getString(visitor.getVisitorName()));
		showPreview(null);
		showTyping(false);
		setInputEnabled(canSend);
		setShakeVisible(false);
		// Passing null restores both panes; showColleague maximizes the chat column, which hides
		// the info pane.
		sash.setMaximizedControl(null);
		layout(true, true);
	}

	/** 显示与同事的对话 */
	public void showColleague(PcCustomerInfo colleague) {
		titleLabel.setText(Messages.dl_colleague_record + " - " + KSUtil.getString(colleague.getNickName()));
		showPreview(null);
		showTyping(false);
		setInputEnabled(true);
		setShakeVisible(true);
		sash.setMaximizedControl(chatPanel);
		layout(true, true);
	}

	/** 没有对话对象 */
	public void showNone() {
		titleLabel.setText("");
		showPreview(null);
		showTyping(false);
		setInputEnabled(false);
		setShakeVisible(false);
		showVisitorInfo(null);
		layout(true, true);
	}

	public void setInputEnabled(boolean enabled) {
		input.setEnabled(enabled);
		sendButton.setEnabled(enabled);
	}

	private void setShakeVisible(boolean visible) {
		// exclude removes the button's cell from the grid as well as hiding it; the callers'
		// layout(true, true) applies the change.
		shakeButton.setVisible(visible);
		((GridData) shakeButton.getLayoutData()).exclude = !visible;
	}

	/** 访客信息页；form 为 null 时清空 */
	public void showVisitorInfo(OcHdVisitorInfoForm form) {
		// The form is stored on the browser as a marker, so the asynchronous orders callback can
		// tell whether this form is still the one shown.
		infoPanel.getBrowser().setData(KS.VALUE, form);
		String html = form == null ? "" : HtmlUtil.parseVisitorInfoToHtml(form);
		if (infoLoaded) {
			executeInfo(html);
		} else {
			pendingInfo = html;
		}
		if (form != null) {
			showVisitorOrders(form);
		}
	}

	/** 访客的预约单，接在访客信息页后面：只接在要它的那次显示（页上仍是这个 form）后面 */
	private void showVisitorOrders(final OcHdVisitorInfoForm form) {
		// The orders request completes later through the callback, possibly after another visitor
		// has been shown.
		OrderManageCtrl.listVisitorOrders(form.getVisitorId(), new KsCommCommandImpl(getShell()) {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				List<OcAppointRecordForm> orders = (List<OcAppointRecordForm>) result;
				// The result is dropped when it is empty or when a different form is now stored on
				// the browser; the comparison is by identity.
				if (orders == null || orders.isEmpty() || infoPanel.getBrowser().getData(KS.VALUE) != form) return;
				String html = HtmlUtil.parseOrder2Html(orders, null);
				if (infoLoaded) {
					// Orders are appended to the info already on the page without clearing it.
					infoPanel.getBrowser().execute("appendHtml('" + record.escapeJs(html) + "');");
				} else {
					// Orders are appended to the buffered info so a single flush writes both.
					pendingInfo += html;
				}
			}
		});
	}

	private void executeInfo(String html) {
		// The HTML is escaped because it is embedded in a single-quoted JavaScript string; the
		// page is cleared before the new info is appended.
		infoPanel.getBrowser().execute("clearMessageHistory();appendHtml('" + record.escapeJs(html) + "');");
	}

	/** 访客正在输入的内容（2/28），null 为不显示 */
	public void showPreview(String text) {
		boolean show = KSUtil.isNotEmpty(text);
		// A null or empty text hides the label without dereferencing it. Whitespace runs collapse
		// to one space, so "a\n  b" shows as "a b".
		previewLabel.setText(show ? "访客正在输入：" + text.replaceAll("\\s+", " ") : "");
		previewLabel.setVisible(show);
		((GridData) previewLabel.getLayoutData()).exclude = !show;
		chatPanel.layout();
	}

	/** 访客的输入状态（2/76） */
	public void showTyping(boolean typing) {
		typingLabel.setText(typing ? "对方正在输入…" : "");
		// The header is laid out so the label resizes to the new text.
		typingLabel.getParent().layout();
	}

	/** 输入框下方的提示 */
	public void showHint(String text) {
		hintLabel.setText(KSUtil.getString(text));
	}

	public String getInputText() {
		return input.getText();
	}

	public void setInputText(String text) {
		input.setText(KSUtil.getString(text));
		// The caret moves to the end so typing continues after the inserted text.
		input.setCaretOffset(input.getCharCount());
	}

	public void focusInput() {
		input.setFocus();
	}

	@Override
	public void refreshSkin() {
	}

	@Override
	public boolean saveOrUpate() {
		return false;
	}
}
