/*
 * Colleague row of the self-drawn list. It extends KSItem with the colleague's status, a transfer
 * tip, two icon references and the rectangles of the name, tip and icons. The painting side stores
 * those rectangles through the setters. onFellowMouseDown later tests a click against the two icon
 * rectangles, then either opens the chat record or starts a dialog with the colleague held as the
 * user object. Getters for things this list does not draw return null.
 */
package cn.jalsavel.main.dialoglist.VTree;

import cn.jalsavel.frame.SystemFrame;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.individual.PcCustomerInfo;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * 同事行：用户对象为同事的 PcCustomerInfo，子项为该同事的访客。
 * 两行式（lite）时第二行显示转接信息，右边是“聊天记录”（pre）和“对话”（at）两个图标。
 */
public class KSCItem extends KSItem {

	private static final long serialVersionUID = 1L;

	/** 同事的状态（1 在线 2 忙碌 3 离开 4 离线），名称后显示它的文字和颜色 */
	private Integer status;
	private String transferTip;
	private String preUrl;
	private String atUrl;
	/**
	 * These rectangles are screen geometry only, so they are left out of serialization. They stay
	 * null until their setters are called.
	 */
	private transient Rectangle nameBounds;
	private transient Rectangle transferTipBounds;
	private transient Rectangle atImageBounds;
	private transient Rectangle preImageBounds;
	private transient Rectangle portraitBounds;

	public KSCItem(KSTree tree, Integer type) {
		super(tree, type);
	}

	/**
	 * 按下鼠标：左键点“聊天记录”图标打开与该同事的记录，点“对话”图标打开与他的对话。
	 */
	public void onFellowMouseDown(Event event) {
		// Only the left button counts, and only when the user object is a PcCustomerInfo. Any
		// other row is ignored.
		if (event.button != 1 || !(getUserObject() instanceof PcCustomerInfo)) {
			return;
		}
		PcCustomerInfo colleague = (PcCustomerInfo) getUserObject();
		// The record icon is tested first, so it wins where the two rectangles overlap. Clicks
		// elsewhere in the row do nothing. event.x and event.y must be in the same coordinates as
		// the stored rectangles.
		if (preImageBounds != null && preImageBounds.contains(event.x, event.y)) {
			MainCtrl.getInstance().openColleagueRecord(colleague.getCustomerId());
		} else if (atImageBounds != null && atImageBounds.contains(event.x, event.y)) {
			MainCtrl.getInstance().getVisitorCtrl().selectColleague(colleague);
		}
	}

	/** 总是两行式 */
	public boolean isLite() {
		return true;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/** 状态的文字 */
	public String getStateTip() {
		// The stored status is passed to SystemFrame as it is, null included.
		return SystemFrame.getInstance().getStatusTypeText(status);
	}

	public String getTransferTip() {
		return transferTip;
	}

	public void setTransferTip(String transferTip) {
		this.transferTip = transferTip;
	}

	/** 新消息的提示；本列表不显示，为 null */
	public String getNewMsgTip() {
		return null;
	}

	/** 头像；本列表不显示，为 null */
	public String getPortraitUrl() {
		return null;
	}

	public String getPreUrl() {
		return preUrl;
	}

	public void setPreUrl(String preUrl) {
		this.preUrl = preUrl;
	}

	public String getAtUrl() {
		return atUrl;
	}

	public void setAtUrl(String atUrl) {
		this.atUrl = atUrl;
	}

	public Rectangle getNameBounds() {
		return nameBounds;
	}

	public void setNameBounds(Rectangle nameBounds) {
		this.nameBounds = nameBounds;
	}

	/** 状态提示的区域；本列表不单独画它，为 null */
	public Rectangle getStateTipBounds() {
		return null;
	}

	/** 新消息提示的区域；本列表不画它，为 null */
	public Rectangle getNewMsgTipBounds() {
		return null;
	}

	public Rectangle getTransferTipBounds() {
		return transferTipBounds;
	}

	public void setTransferTipBounds(Rectangle transferTipBounds) {
		this.transferTipBounds = transferTipBounds;
	}

	/** “发送消息”的区域；本列表不画它，为 null */
	public Rectangle getSendNoteBounds() {
		return null;
	}

	public void setAtImageBounds(Rectangle atImageBounds) {
		this.atImageBounds = atImageBounds;
	}

	public void setPreImageBounds(Rectangle preImageBounds) {
		this.preImageBounds = preImageBounds;
	}

	public void setPortraitBounds(Rectangle portraitBounds) {
		this.portraitBounds = portraitBounds;
	}
}
