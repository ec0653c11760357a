/*
 * Shows a non-modal dialog that lists STEPS as numbered rows. createCenter lays the rows out in a
 * two-column grid. setSize only sets the title and leaves the size to the dialog and its contents.
 * No listeners are added.
 */
package cn.jalsavel.main;

import cn.jalsavel.cs.ui.KSPublicDialog;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 新手引导（托盘菜单“帮助 - 新手引导”）：给新客服的几步说明。
 */
public class NewbieGuide extends KSPublicDialog {

	/** 各步说明 */
	static final String[] STEPS = {
		"在“设置”里的生成代码页取得网页代码，装到网站的每个页面上；装好后，打开网站的访客才会出现在访客列表里。",
		"左边的访客列表按状态分组：等待接入、我的访客、浏览中、已离开，还列出各位同事。",
		"双击等待接入的访客即可接入对话；浏览中的访客可以双击邀请，或直接与其对话。",
		"在中间的对话区输入内容并发送；右边的常用语双击即可填入输入框，访客名片也在右边。",
		"右击托盘图标可切换在线、忙碌、离开，并选择自动回复。",
		"对话结束后，在托盘菜单“历史记录”里查看访客接待记录和同事聊天记录；访客留言在“查找留言”里查看。",
	};

	public NewbieGuide(Shell parentShell) {
		super(parentShell);
	}

	/** 打开新手引导窗口（不阻塞） */
	public static void open(Shell parent) {
		NewbieGuide guide = new NewbieGuide(parent);
		guide.setBlockOnOpen(false);
		guide.open();
	}

	@Override
	public void setSize(Shell shell) {
		shell.setText(Messages.newbie);
	}

	@Override
	public void createCenter(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 15;
		layout.marginHeight = 12;
		layout.verticalSpacing = 10;
		body.setLayout(layout);
		for (int i = 0; i < STEPS.length; i++) {
			// Numbering starts at 1 from the array index; the bold label stays at the top of its
			// cell so it lines up with the first line of wrapped text.
			Label number = projectGuiUtil.createLabel(body, SWT.NONE, "第" + (i + 1) + "步");
			number.setFont(swtResources.getBoldFont(FontResources.f9));
			number.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
			Label text = projectGuiUtil.createLabel(body, SWT.WRAP, STEPS[i]);
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
			// A fixed width hint makes the long step text wrap at 420 pixels instead of widening
			// the dialog.
			data.widthHint = 420;
			text.setLayoutData(data);
		}
	}

	@Override
	public void addListener() {
	}
}
