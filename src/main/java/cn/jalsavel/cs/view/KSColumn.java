/*
 * Table column header whose splitter is a 2 by 22 pixel image label with a resize cursor, in place
 * of the base class's vertically filling blank label; it prints a line each time a splitter is
 * built.
 */
package cn.jalsavel.cs.view;

import cn.jalsavel.cs.util.PrintInfoUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class KSColumn extends KsTableColumn
{
	public KSColumn(KSTable table, int style,String title)
	{
		super(table, style,title);
	}

	@Override
	protected Control createSplitter()
	{
		PrintInfoUtil.print("-------- 列显示 ------： ");
		Label splitter =  projectGuiUtil.createLabel(this,SWT.CENTER);
		// Width and height hints, which computeSplitterSize in the base class reads back.
		final GridData gdata = new GridData(2, 22);
		splitter.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
		splitter.setLayoutData(gdata);
		splitter.setImage(swtResources.getImage(R.insideBar_tableSplit));
		return splitter;
	}
}
