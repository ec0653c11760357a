/*
 * Shows WeChat-user transfer offers in a small always-on-top tool window at the bottom right of
 * the main window's monitor, with one row per user keyed by wxId. insert can be called from any
 * thread and hands its work to the UI thread through asyncExec, while remove and place run on the
 * UI thread. All of them share the static shell and rows map. Every change to rows resizes and
 * repositions the window through place. Removing the last row disposes the window, so the next
 * insert builds a new one.
 */
package cn.jalsavel.cs.micro;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 同事转给我的微信用户（7/406）：屏幕右下角的小窗口里一行一个，点“接受”接入。
 * 接入、超时或对话结束后这一行去掉，没有行时窗口关闭。
 */
public class KSMicroInsertTransfer {

	/**
	 * Created lazily by insert and set back to null by remove once rows is empty; null or disposed
	 * means no window is showing.
	 */
	private static Shell shell;
	/** wxId -> 这个用户的一行 */
	private static final Map<String, Composite> rows = new LinkedHashMap<String, Composite>();

	/** 加一个转给我的微信用户（任何线程）；同一用户已在列时换成新的 */
	public static void insert(final MessageBean bean) {
		// Messages whose content is not a dialog form are dropped before any UI work is queued.
		if (!(bean.getMsgContent() instanceof WxVisitorDialogForm)) return;
		final WxVisitorDialogForm form = (WxVisitorDialogForm) bean.getMsgContent();
		// SWT widgets may only be touched on the UI thread, so the rest runs there; bean and form
		// are captured for the closure.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MainShell main = MainCtrl.getInstance().getMainShell();
				// Without a live main window there is no parent for the tool window, so the offer
				// is dropped.
				if (main == null || main.isDisposed()) return;
				// Removing any existing row first makes a repeated transfer for the same user
				// replace the old row; if that was the only row, the shell is disposed here and
				// rebuilt just below.
				remove(form.getWxId());
				if (shell == null || shell.isDisposed()) {
					// Owned by the main shell, which place later uses to find the monitor.
					shell = new Shell(main, SWT.TITLE | SWT.ON_TOP | SWT.TOOL);
					shell.setText("微信转接");
					shell.setLayout(new GridLayout(1, false));
				}
				Composite row = new Composite(shell, SWT.NONE);
				row.setLayout(new GridLayout(2, false));
				row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// When the controller has no name for the user, the label falls back to the raw
				// wxId.
				String user = KSMicroCtrl.getInstance().getUserName(form.getWxId());
				Label text = new Label(row, SWT.NONE);
				text.setText(KSUtil.getString(bean.getSenderName()) + " 把微信用户 " + (user != null ? user : form.getWxId()) + " 转给您");
				Button accept = new Button(row, SWT.PUSH);
				accept.setText("接受");
				accept.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						// After the controller is told to accept, the row removes itself, which
						// may also close the window.
						KSMicroCtrl.getInstance().acceptTransfer(form);
						remove(form.getWxId());
					}
				});
				// The key must be the same wxId that remove is later called with.
				rows.put(form.getWxId(), row);
				place();
				shell.setVisible(true);
			}
		});
	}

	/** 去掉一个微信用户的转接（界面线程） */
	public static void remove(String wxId) {
		// An unknown wxId gives null here, so only the shell checks below run.
		Composite row = rows.remove(wxId);
		if (row != null && !row.isDisposed()) row.dispose();
		if (shell == null || shell.isDisposed()) return;
		if (rows.isEmpty()) {
			// Nulling the field as well makes the next insert build a fresh shell.
			shell.dispose();
			shell = null;
		} else {
			place();
		}
	}

	private static void place() {
		// Preferred size with the current rows, so the window fits them exactly.
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = shell.getParent().getMonitor().getClientArea();
		// Bottom-right of the parent's monitor client area, 10 px from the right and 60 px above
		// the bottom; e.g. area 0,0,1920,1040 and size 300x80 give x=1610, y=900.
		shell.setBounds(area.x + area.width - size.x - 10, area.y + area.height - size.y - 60, size.x, size.y);
		shell.layout(true, true);
	}
}
