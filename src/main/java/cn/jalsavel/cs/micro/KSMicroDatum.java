/*
 * Displays one WeChat user's profile in a two-column label grid and lets the remark and phone be
 * edited. showVisitor clears the panel and requests wx_userInfo, save sends wx_saveUserInfo, and
 * both replies pass through fill. wxId and dirty are the shared state: wxId lets replies for a
 * previously shown user be dropped, and dirty keeps unsaved edits from being overwritten when the
 * same user is shown again.
 */
package cn.jalsavel.cs.micro;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;

import java.util.HashMap;
import java.util.Map;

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
 * 快捷区里的微信资料：微信用户的昵称、性别、地区、关注时间，可改备注名和电话并保存。
 * 资料经 ShortcutCtrl.loadMicroData 读（wx_userInfo）和存（wx_saveUserInfo）。
 */
public class KSMicroDatum extends Composite implements ResourceUiInterface {

	private Label wxIdLabel;
	private Label nicknameLabel;
	private Label sexLabel;
	private Label areaLabel;
	private Label subscribeLabel;
	private Text remarkText;
	private Text phoneText;
	private Button saveButton;
	private Label stateLabel;

	/** 显示着的微信号，没有为 null */
	private String wxId;
	/** 备注名或电话改了还没保存 */
	private boolean dirty;

	public KSMicroDatum(Composite parent) {
		super(parent, SWT.NONE);
		createControls();
		initData();
	}

	private void createControls() {
		setBackground(swtResources.getColor(R.color_white));
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		// Two columns hold a caption and then its value. The title spans both, and the state label
		// shares the last row with the save button.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 8;
		layout.verticalSpacing = 6;
		setLayout(layout);
		Label title = projectGuiUtil.createLabel(this, SWT.NONE, "微信资料");
		title.setFont(swtResources.getBoldFont(FontResources.f10));
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		wxIdLabel = row("微信号");
		nicknameLabel = row("昵称");
		sexLabel = row("性别");
		areaLabel = row("地区");
		subscribeLabel = row("关注时间");
		projectGuiUtil.createRightLabel(this, "备注名");
		remarkText = projectGuiUtil.createText(this, SWT.BORDER);
		remarkText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		projectGuiUtil.createRightLabel(this, Messages.visitor_phone);
		phoneText = projectGuiUtil.createText(this, SWT.BORDER);
		phoneText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Any edit, whether typed or set by code, marks the form dirty; fill resets the flag
		// afterwards.
		Listener modify = new Listener() {
			public void handleEvent(Event e) {
				dirty = true;
			}
		};
		remarkText.addListener(SWT.Modify, modify);
		phoneText.addListener(SWT.Modify, modify);
		stateLabel = projectGuiUtil.createLabel(this, SWT.NONE);
		stateLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		stateLabel.setForeground(swtResources.getColor(R.color_gray67));
		saveButton = projectGuiUtil.createButton(this, SWT.PUSH, "保存", new Listener() {
			public void handleEvent(Event e) {
				save();
			}
		});
	}

	private Label row(String name) {
		projectGuiUtil.createRightLabel(this, name);
		Label value = projectGuiUtil.createLabel(this, SWT.NONE);
		value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return value;
	}

	@Override
	public void initData() {
		showVisitor(null, null);
	}

	@Override
	public void refreshSkin() {
	}

	@Override
	public boolean saveOrUpate() {
		return false;
	}

	/**
	 * 显示微信用户 visitorId（微信号）的资料；null 时清空。同一个用户的备注名或电话改了还没保存时不重读。
	 * @param recId 对话的 recId（资料不因对话而变）
	 */
	public void showVisitor(final String visitorId, Long recId) {
		// For the same user with unsaved edits, the reload is skipped so typed changes are not
		// lost.
		if (visitorId != null && visitorId.equals(wxId) && dirty) return;
		wxId = visitorId;
		// Fields are cleared before the request, so no earlier profile shows while loading or
		// after a failure.
		fill(new HashMap<String, String>());
		stateLabel.setText("");
		remarkText.setEnabled(visitorId != null);
		phoneText.setEnabled(visitorId != null);
		saveButton.setEnabled(visitorId != null);
		// With no user, the fields stay empty and disabled and no request is made.
		if (visitorId == null) return;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wxId", visitorId);
		MainCtrl.getInstance().getShortcutCtrl().loadMicroData("wx_userInfo", params, new KsCommCommandImpl(this) {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				// The reply is applied only while the panel exists and still shows the user it was
				// requested for. A reply that is not a map leaves the fields cleared.
				if (!isDisposed() && visitorId.equals(wxId) && result instanceof Map) fill((Map<String, String>) result);
			}

			@Override
			public void onFailure(Throwable e) {
				PrintInfoUtil.print("微信资料 " + visitorId, e);
				if (!isDisposed()) stateLabel.setText("资料读取失败");
			}
		});
	}

	private void save() {
		// The id is captured so the reply is matched to the user that was saved, not to whoever is
		// shown when it arrives.
		final String id = wxId;
		if (id == null) return;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wxId", id);
		params.put("remark", remarkText.getText().trim());
		params.put("phone", phoneText.getText().trim());
		// Disabled until the reply arrives to block a second submit. It is re-enabled on failure,
		// or on success while the same user is still shown; a user change in between has already
		// set it through showVisitor.
		saveButton.setEnabled(false);
		MainCtrl.getInstance().getShortcutCtrl().loadMicroData("wx_saveUserInfo", params, new KsCommCommandImpl(this) {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				if (isDisposed() || !id.equals(wxId)) return;
				saveButton.setEnabled(true);
				if (result instanceof Map) fill((Map<String, String>) result);
				stateLabel.setText("已保存");
			}

			@Override
			public void onFailure(Throwable e) {
				if (!isDisposed()) saveButton.setEnabled(true);
				super.onFailure(e);
			}
		});
	}

	private void fill(Map<String, String> user) {
		wxIdLabel.setText(KSUtil.getString(user.get("wxId")));
		nicknameLabel.setText(KSUtil.getString(user.get("nickname")));
		String sex = user.get("sex");
		// Sex codes: "1" is male, "2" is female, and anything else or a missing value is blank.
		sexLabel.setText("1".equals(sex) ? Messages.base_men : "2".equals(sex) ? Messages.base_women : "");
		StringBuilder area = new StringBuilder();
		// Non-empty parts are joined with single spaces; for example, country A, an empty province
		// and city C give "A C".
		for (String key : new String[] {"country", "province", "city"}) {
			if (KSUtil.isNotEmpty(user.get(key))) area.append(area.length() > 0 ? " " : "").append(user.get(key));
		}
		areaLabel.setText(area.toString());
		subscribeLabel.setText(KSUtil.getString(user.get("subscribeTime")));
		remarkText.setText(KSUtil.getString(user.get("remark")));
		phoneText.setText(KSUtil.getString(user.get("phone")));
		// Cleared last because the setText calls above fire Modify events that would otherwise
		// leave dirty set.
		dirty = false;
		// Laid out again because the label texts change length.
		layout(true);
	}
}
