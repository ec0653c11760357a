package cn.jalsavel.frame.widgets;

import cn.jalsavel.frame.ResourceInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * 带皮肤边框的文本框：外层面板画皮肤图片，里面放一个无边框的 Text。
 * 边距用 Rectangle 表示：x 左、y 上、width 右、height 下。外边距是皮肤两端不拉伸的部分，
 * 内边距是皮肤与文本之间的空白。
 */
public class KSText extends Composite implements ResourceInterface {

	private Text text;
	private Rectangle innerMargin = new Rectangle(0, 0, 0, 0);
	private Rectangle outerMargin = new Rectangle(0, 0, 0, 0);
	private String skinKey;

	public KSText(Composite parent, int style) {
		super(parent, SWT.DOUBLE_BUFFERED);
		text = new Text(this, style & ~SWT.BORDER);
		setLayout(new Layout() {
			@Override
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
				int dw = outerMargin.x + outerMargin.width + innerMargin.x + innerMargin.width;
				int dh = outerMargin.y + outerMargin.height + innerMargin.y + innerMargin.height;
				Point size = text.computeSize(wHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, wHint - dw), SWT.DEFAULT, flushCache);
				size.x += dw;
				size.y += dh;
				if (skinKey != null) {
					size.y = Math.max(size.y, swtResources.getImage(skinKey).getBounds().height);
				}
				if (wHint != SWT.DEFAULT) size.x = wHint;
				if (hHint != SWT.DEFAULT) size.y = hHint;
				return size;
			}

			@Override
			protected void layout(Composite composite, boolean flushCache) {
				Rectangle area = getClientArea();
				int left = outerMargin.x + innerMargin.x;
				int right = outerMargin.width + innerMargin.width;
				int top = outerMargin.y + innerMargin.y;
				int bottom = outerMargin.height + innerMargin.height;
				int height = text.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).y;
				int room = Math.max(0, area.height - top - bottom);
				height = Math.min(height, room);
				// 单行文本在可用高度内垂直居中
				text.setBounds(area.x + left, area.y + top + (room - height) / 2,
						Math.max(0, area.width - left - right), height);
			}
		});
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if (skinKey == null) return;
				Image image = swtResources.getImage(skinKey);
				KSCombo.drawSlices(e.gc, image, getClientArea(), outerMargin.x, outerMargin.width);
			}
		});
	}

	public void setInnerMargin(Rectangle innerMargin) {
		this.innerMargin = innerMargin;
		layout(true);
	}

	public void setOuterMargin(Rectangle outerMargin) {
		this.outerMargin = outerMargin;
		layout(true);
	}

	/**
	 * 设置皮肤图片。
	 * @param skinKey 图片资源名
	 * @param backgroundMode 面板的背景继承方式（SWT.NONE 时文本保留自己的背景）
	 */
	public void setSkin(String skinKey, int backgroundMode) {
		this.skinKey = skinKey;
		setBackgroundMode(backgroundMode);
		layout(true);
		redraw();
	}

	public Text getTextControl() {
		return text;
	}
}
