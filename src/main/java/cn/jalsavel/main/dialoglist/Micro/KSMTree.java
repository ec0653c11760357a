/*
 * Self-drawn list of WeChat contacts built on KSTree. renderItem fills a KVItem from a dialog
 * form: it sets the icon and its rectangle and shows the cached user name, or the WeChat id if
 * none is cached. When no name is cached, it asks KSMicroCtrl to load one and redraws once it
 * arrives. paintItem draws each KVItem as a two-line row with the icon, the name, an optional
 * right-aligned mark and the tip. Other rows fall back to KSTree's painting.
 */
package cn.jalsavel.main.dialoglist.Micro;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.dialoglist.KTree.KItem;
import cn.jalsavel.main.dialoglist.KTree.KVItem;
import cn.jalsavel.main.dialoglist.tree.KSTree;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * 微信联系人列表：每行画头像、名称、右上角的标记和第二行的状态提示。
 */
public class KSMTree extends KSTree {

	public KSMTree(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 按微信对话填行：头像（imageBounds 为它在行内的位置）和名称。名称（备注名或昵称）
	 * 还没取到时先显示微信号，取到后重画这一行。
	 */
	public void renderItem(final KVItem item, WxVisitorDialogForm dialogInfo, final KSMicroCtrl ctrl, Rectangle imageBounds) {
		final String wxId = dialogInfo.getWxId();
		item.setImage(swtResources.getImage(R.dvList_weixin));
		// The given rectangle is shifted 5 pixels right to leave a left padding. paintItem later
		// adds the row's own x to this offset.
		item.setImageBounds(new Rectangle(imageBounds.x + 5, imageBounds.y, imageBounds.width, imageBounds.height));
		String name = ctrl.getUserName(wxId);
		item.setText(name != null ? name : wxId);
		if (name == null) {
			// The callback updates the row only if a name is now cached and the tree is not
			// disposed, since the load can finish after the list is gone. On failure it only logs,
			// and the WeChat id stays on the row.
			ctrl.loadUser(wxId, new KsCommCommandImpl(this) {
				@Override
				public void onSuccess(Object result) {
					String n = ctrl.getUserName(wxId);
					if (n != null && !isDisposed()) {
						item.setText(n);
						redraw();
					}
				}

				@Override
				public void onFailure(Throwable e) {
					PrintInfoUtil.print("微信用户资料 " + wxId, e);
				}
			});
		}
	}

	@Override
	protected void paintItem(GC gc, KItem item, Rectangle at) {
		// Rows that are not KVItem use the base painting.
		if (!(item instanceof KVItem)) {
			super.paintItem(gc, item, at);
			return;
		}
		KVItem v = (KVItem) item;
		gc.setBackground(v.getBackground() != null ? v.getBackground() : getBackground());
		gc.fillRectangle(at);
		int x = at.x + 5;
		Rectangle ib = v.getImageBounds();
		Image image = v.getImage();
		if (image != null && ib != null) {
			Rectangle src = image.getBounds();
			// The image is centered vertically and the whole source image is scaled into ib's
			// width and height. For example, a 48-pixel row with a 32-pixel image is drawn 8
			// pixels down. The text then starts 6 pixels after the image.
			int y = at.y + (at.height - ib.height) / 2;
			gc.drawImage(image, 0, 0, src.width, src.height, at.x + ib.x, y, ib.width, ib.height);
			x = at.x + ib.x + ib.width + 6;
		}
		int right = at.x + at.width - 5;
		gc.setFont(swtResources.getFont(FontResources.f9, SWT.NORMAL));
		int lineHeight = gc.getFontMetrics().getHeight();
		// The two text lines are centered as a block. For example, a 48-pixel row with a 16-pixel
		// line height puts top 8 pixels below the row's top.
		int top = at.y + (at.height - 2 * lineHeight) / 2;
		// 右上角的标记
		if (v.getMark().length() > 0) {
			int w = gc.textExtent(v.getMark()).x;
			gc.setForeground(v.getForeground() != null ? v.getForeground() : swtResources.getColor(R.color_gray67));
			gc.drawString(v.getMark(), right - w, top, true);
			// The name's space is then limited to the area left of the mark minus a 6-pixel gap,
			// so the name and the mark never overlap.
			right = right - w - 6;
		}
		gc.setForeground(v.getForeground() != null ? v.getForeground() : swtResources.getColor(R.color_black));
		gc.drawString(frameUtil.truncateText(gc, v.getText(), right - x), x, top, true);
		if (v.getTip().length() > 0) {
			gc.setForeground(v.getTipColor() != null ? v.getTipColor() : swtResources.getColor(R.color_gray67));
			// The mark sits only on the first line, so the tip line ignores it and can use the
			// full width up to the right padding.
			gc.drawString(frameUtil.truncateText(gc, v.getTip(), at.x + at.width - 5 - x), x, top + lineHeight, true);
		}
		gc.setForeground(swtResources.getColor(R.color_grayf5));
		// Draws a one-pixel separator along the row's bottom edge.
		gc.drawLine(at.x, at.y + at.height - 1, at.x + at.width, at.y + at.height - 1);
	}
}
