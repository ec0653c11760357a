/*
 * Shared SWT helper singleton for the client's windows and forms. It shapes windows, drags and
 * resizes them with a Tracker, and builds zero-margin layouts, labels and skinned combos. It binds
 * form widgets to and from a Map through their KS.NAME data: fillControlValue writes into widgets,
 * collectValue reads them back and runs validators. Validation failures pile up in the static
 * KSValidateText fields, and showValidationErrors reports them, clears them and throws. It also
 * draws skinned tabs and buttons, builds visitor icons and a marketing score, and caches images in
 * an ImageRegistry. The tracker, tip state, visitor history and cache belong to the single
 * instance, so all callers share them.
 */
package cn.jalsavel.frame;

import cn.jalsavel.comm.LanguageType;
import cn.jalsavel.constant.CcConstant;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.util.FileUtil;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.MathUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.enums.IncrementServices;
import cn.jalsavel.frame.exception.KsValidateException;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.frame.validate.KSValidateText;
import cn.jalsavel.frame.widgets.KSCombo;
import cn.jalsavel.frame.widgets.KSRawCombo;
import cn.jalsavel.frame.widgets.KSText;
import cn.jalsavel.frame.widgets.KsEnableVisiblePanel;
import cn.jalsavel.main.dialoglist.KSIconsFrom;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.commoncfg.CcMarketingIndexForm;
import cn.jalsavel.web.form.crm.CrmClientTypeForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.managecenter.McCompanySiteInfoForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.SystemShellTip;
import org.eclipse.swt.widgets.SystemTip;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tracker;

/**
 * 公共方法
 */
public class SystemFrame implements ResourceInterface{
	
	/**
	 * Created eagerly when the class loads. Every caller of getInstance gets this one object, so
	 * the tracker, tip fields, visitor history and image cache below are shared across the whole
	 * client.
	 */
	private static SystemFrame instance = new SystemFrame();
	
	public static SystemFrame getInstance(){
		return instance;
	}
	
	/**
	 * 窗口Shell居中显示
	 * @param shell
	 */
	public void centerShell(Shell shell){
		// Centres on the primary monitor, whatever monitor the shell is on. Example: a 1920x1080
		// monitor and a 400x300 shell give location (760, 390). A null or disposed shell is
		// ignored.
		if(shell != null && !shell.isDisposed()){
			Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
			int sw = bounds.width;
			int sh = bounds.height;
			shell.setLocation((sw - shell.getBounds().width)/2,(sh - shell.getBounds().height)/2);
		}
	}
	/**
	 * 构建圆角区域
	 * @param rect
	 * @return
	 */
	public Region buildCornerRegion(Rectangle rect){
		// The region starts as the whole rectangle; the transparent pixels of the four corner
		// images are then cut out of it. The caller owns the returned Region and must dispose it.
		Region rg = new Region();
		rg.add(rect);
		
		Image imgNW = swtResources.getImage(R.main_mnw);
		Image imgNE = swtResources.getImage(R.main_mne);
		Image imgSW = swtResources.getImage(R.main_msw);
		Image imgSE = swtResources.getImage(R.main_mse);
		
		// Starts from the full rectangle and removes each corner image's region at its corner. For
		// example, with rect (0,0,400,300) and 6 px corners, the images sit at (0,0), (394,0),
		// (0,294) and (394,294).
		// Each corner's temporary region is disposed once subtracted.
		Region corner = imageToRegion(imgNW, new Point(rect.x,rect.y));
		rg.subtract(corner);
		corner.dispose();
		// The x offset right-aligns the NE image inside rect: rect.x + rect.width - image width.
		// The SW and SE corners use the same rule on the y axis with the image height.
		corner = imageToRegion(imgNE, new Point(rect.width - imgNE.getBounds().width + rect.x,rect.y));
		rg.subtract(corner);
		corner.dispose();
		corner = imageToRegion(imgSW, new Point(rect.x,rect.height - imgSW.getBounds().height + rect.y));
		rg.subtract(corner);
		corner.dispose();
		
		corner = imageToRegion(imgSE,new Point(rect.width - imgSE.getBounds().width + rect.x,rect.height - imgSE.getBounds().height + rect.y));
		rg.subtract(corner);
		corner.dispose();
	
		return rg;
	}
	/**
	 * 图片透明部份换成Region
	 * @param img
	 * @param at
	 * @return
	 */
	public Region imageToRegion(Image img,Point at){
	    // this will be used to create the composite mask region
	    Region region = new Region();
	    // Returns a region made of one 1x1 square for every transparent pixel, offset by the
	    // image's own x/y and by at. The caller must dispose it, as buildCornerRegion does after
	    // each subtract.
	    ImageData imageData = img.getImageData();
	  
	    if (imageData.alphaData != null) {
	        // use the alpha channel to setup the region mask
	        for (int y = 0; y < imageData.height; y++) {
	            for (int x = 0; x < imageData.width; x++) {
	                int alpha = imageData.getAlpha(x, y);
	                // A pixel counts as transparent only when its alpha is below 5 out of 255.
	                // Partly transparent edge pixels stay in the shape.
	                if (alpha < 5) {
	                    // this point of the image is transparent, so we
	                    // create a square of mask for it
	                    region.add(imageData.x + x + at.x, imageData.y + y + at.y, 1, 1);
	                }
	            }
	        }
	    } else {
	        // create the mask from the transparency mask of imageData
	        ImageData mask = imageData.getTransparencyMask();
	        for (int y = 0; y < mask.height; y++) {
	            for (int x = 0; x < mask.width; x++) {
	                int maskPixelValue = mask.getPixel(x, y);
	                if (maskPixelValue == 0) {
	                    // create a mask square for each transparent (unset) pixel of the mask
	                    region.add(imageData.x + x + at.x, imageData.y + y + at.y, 1, 1);
	                }
	            }
	        }
	    }
	 
	    return region;
	}
	
	
	/**
	 * One Tracker is created lazily on the current display and reused by moveShell and
	 * resizeShell. A disposed tracker is replaced on the next call.
	 */
	Tracker tracker;
	
	private void removeTrackerListeners() {
		// Clears Move listeners left by an earlier resizeShell. Without this, the old resize
		// handler would still reshape the rectangle during a later move or resize.
		Listener[] listeners = tracker.getListeners(SWT.Move);
		if (listeners != null)
			for (int i = 0; i < listeners.length; i++)
				tracker.removeListener(SWT.Move, listeners[i]);
	}
	/**
	 * 拖动窗口
	 * @param shell
	 * @param startPoint 按下鼠标的坐标
	 */
	public void moveShell(final Shell shell,Point startPoint,int xleft,int yleft){
		// Must run on the UI thread, because Display.getCurrent() is null elsewhere. Returns at
		// once when there is no press point.
		if (startPoint == null)
			return;
		
		// Draw a tracker rect that we ant to use to resize from on top of the
		// existing rect.
		Rectangle rect1 = shell.getClientArea();
		// Maps the client area into display coordinates so the stippled rectangle overlays the
		// shell on screen.
		Rectangle rect =  Display.getCurrent().map(shell, null, rect1);
		if (tracker == null
				|| tracker.isDisposed()) {
			tracker = new Tracker(Display.getCurrent(), SWT.NONE);
		} else {
			removeTrackerListeners();
		}
		tracker.setStippled(true);
		
		
		tracker.setRectangles(new Rectangle[] { rect });
		// Move the tracker and the shell if it wasn't canceled
		if (!tracker.open()) return;
		// tracker.open() blocks until the user releases or cancels. A cancel returns false and
		// leaves the shell where it was.
		Rectangle finalRect = tracker.getRectangles()[0];
		
		if(finalRect.y < 0){
			finalRect.y = 0;
		}
		
		Display dp = shell.getDisplay();	
		Rectangle dpRect = dp.getClientArea();
		// Keeps at least 100 px between the top edge and the bottom of the display's client area.
		// Example: height 1040 and y 1000 leave 40 < 100, so y becomes 940.
		if(dpRect.height - finalRect.y < 100){
			finalRect.y = dpRect.height - 100;
		}
		// Keeps at least 125 px of the shell on screen horizontally. Example: a 1920 wide display
		// and an 800 wide shell give leftMin -675 and rightMax 1795.
		int leftMin = -(shell.getBounds().width - 125);
		int rightMax = dpRect.width - 125;
		if(finalRect.x < leftMin){
			finalRect.x = leftMin;
		}
		if(finalRect.x > rightMax){
			finalRect.x = rightMax;
		}
		
		
		shell.setLocation(finalRect.x, finalRect.y);
	}
	
	/**
	 * 
	 * @param shell
	 * @param startPoint
	 * @param flags 数组 {左移,上移,增宽度,增高,xFlag,yFlag}
	 */
	public void resizeShell(final Shell shell,final Point startPoint,final boolean[] flags){
		// Drags an edge or corner and applies the final rectangle, held to the 100 px minimums.
		// startPoint is compared with the Tracker event's x/y, so it must use the same display
		// coordinates.
		if (startPoint == null)
			return;
		
		// Draw a tracker rect that we ant to use to resize from on top of the
		// existing rect.
		Rectangle rect1 = shell.getClientArea();
		Rectangle rect =  Display.getCurrent().map(shell, null, rect1);
		if (tracker == null
				|| tracker.isDisposed()) {
			tracker = new Tracker(Display.getCurrent(), SWT.NONE);
		} else {
			removeTrackerListeners();
		}
		tracker.setStippled(true);
		tracker.setRectangles(new Rectangle[] { rect });
		
		
		// Resize the tracker and the shell if it wasn't canceled
		final Rectangle initialRect = Display.getCurrent().map(shell, null, shell.getClientArea());
		
		tracker.addListener(SWT.Move, new Listener() {				
			@Override
			public void handleEvent(Event e) {
				Rectangle tRect = tracker.getRectangles()[0];
				
				boolean xflag = flags[0];//是否移动x坐标
				boolean yflag = flags[1];//是否移动y坐标
				boolean wflag = flags[2];//是否改变宽度
				boolean hflag = flags[3];//是否改变高度
				boolean kx = flags[4];//拉伸X轴
				boolean ky = flags[5];//拉伸Y轴
				
				if(wflag){//改变宽度
					// With kx false the offset is negated, for dragging the left edge. Example:
					// flags {true,false,true,false,false,false} and a mouse 20 px left of start
					// give xdist -20, width +20 and x -20, so the right edge stays put.
					int xdist = e.x - startPoint.x;
					if(!kx)xdist = -xdist;
					tRect.width = initialRect.width + xdist;	
				}else{
					tRect.width = initialRect.width;
				}
				
				if(hflag){
					int ydist = e.y - startPoint.y;
					if(!ky)ydist = -ydist;
					tRect.height = initialRect.height + ydist;
				}else{
					tRect.height = initialRect.height;//高度不变
				}
				
				if(xflag){
					tRect.x = initialRect.x + (e.x - startPoint.x);	
				}else{
					tRect.x = initialRect.x;//x坐标不能移动
				}
				
				if(yflag){
					tRect.y = initialRect.y + (e.y - startPoint.y);	
				}else{
					tRect.y = initialRect.y;//y坐标不能移动
				}
				
				// Writes the computed rectangle back so the on-screen outline follows these rules,
				// not the tracker's own move.
				tracker.setRectangles(new Rectangle[] { tRect });
			}
		});
		
		if(!tracker.open()) return;
		Rectangle rect2 = tracker.getRectangles()[0];
		// Clamps only the final size. While dragging, the outline may be smaller than 100x100.
		setBoundsWithMinimum(shell, rect2);
	}
	
	/**
	 * Smallest width and height, in pixels, that resizeShell will apply to a shell.
	 */
	private int minWidth = 100;
	private int minHeight = 100;
	
	private void setBoundsWithMinimum(Shell shell, Rectangle r) {
		r.width = Math.max(minWidth, r.width);
		r.height = Math.max(minHeight, r.height);
		shell.setBounds(r.x,r.y, r.width, r.height);
	}
	
	
	/**
	 * Column widths may differ; use createGridLayoutWithEqualColumns for equal ones.
	 */
	public GridLayout createGridLayout(int column){
		return createGridLayoutWithEqualColumns(column, false);
	}
	
	public GridLayout createGridLayoutWithEqualColumns(int column,boolean equal){
		// Every margin and spacing is zeroed, so children sit edge to edge and any gaps come from
		// spacer labels or layout data.
		GridLayout defaultLayout = new GridLayout(column, equal);
		
		defaultLayout.marginBottom = 0;
		defaultLayout.marginTop = 0;
		defaultLayout.marginLeft = 0;
		defaultLayout.marginRight = 0;
		defaultLayout.marginHeight = 0;
		defaultLayout.marginWidth = 0;
		defaultLayout.horizontalSpacing = 0;
		defaultLayout.verticalSpacing = 0;
		return defaultLayout;
	}
	
	public Label createLabel(Composite parent){
		return createLabelWithHeight(parent, 10);
	}
	
	/**
	 * 设置指定高度
	 * @param parent
	 * @param cyHeight
	 * @return
	 */
	public Label createLabelWithHeight(Composite parent,Integer cyHeight){
		// Creates an empty spacer label. A null height sets no layout data, so the parent layout
		// sizes it. Otherwise it fills horizontally with the given height hint.
		Label line = new Label(parent, SWT.NONE);
		if(cyHeight != null){
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.heightHint = cyHeight;
			line.setLayoutData(data);
		}
		line.setFont(swtResources.getFont(FontResources.f9,SWT.NONE));
		return line;
	}
	
	/**
	 * 创建默认高度label -- 默认高度 10
	 * @param parent
	 * @return
	 */
	public Label createLabelWithDefaultHint(Composite parent){
		return createLabelWithHint(parent,10);
	}
	
	/**
	 * 创建带有高度提示的label
	 * @param parent
	 * @param cyHeight
	 * @return
	 */
	public Label createLabelWithHint(Composite parent,Integer cyHeight){
		// Style 1 is passed on and, as explained in createLabelWithHintAndStyle, ends up as the
		// height hint.
		return createLabelWithHintAndStyle(parent, cyHeight,1);
	}
	
	/**
	 * 创建带有高度提示的label
	 * @param parent
	 * @param cyHeight
	 * @return
	 */
	public Label createLabelWithHintAndStyle(Composite parent,Integer cyHeight,int style){
		Label line = new Label(parent, SWT.NONE);
		if(cyHeight != null){
			// GridData(int, int) takes (widthHint, heightHint). cyHeight becomes the width hint
			// and style the height hint, so the default call makes a 10 wide by 1 high label.
			line.setLayoutData(new GridData(cyHeight,style));
		}
		line.setFont(swtResources.getFont(FontResources.f9,SWT.NONE));
		return line;
	}
	
	/**
	 * 填充控件值
	 * @param control
	 * @param dto
	 */
	public List<Control> fillControlValues(Composite control,Map<String,Object> dto){
		// Walks the tree depth-first and fills each named descendant from dto. A
		// KsEnableVisiblePanel supplies its own child list instead of SWT getChildren(). Null or
		// disposed roots give an empty list.
		List<Control> list = new ArrayList<Control>();
		if(control == null || control.isDisposed()) return list;
		if (control instanceof Composite) {
			Composite comp = (Composite) control;
			Control[] childControls;
			if(comp instanceof KsEnableVisiblePanel){
				childControls = ((KsEnableVisiblePanel)comp).getChildControls();
			}else{
				childControls = comp.getChildren();
			}
			
			for (Control childCtrl : childControls) {
				// A child composite is filled itself before its own children, so a named composite
				// can also carry a value.
				fillControlValue(childCtrl, dto);
				if (childCtrl instanceof Composite) {
					list.addAll(fillControlValues((Composite) childCtrl, dto));
				}
			}
		}else{
			fillControlValue(control, dto);
		}
		
		return list;
	}
	
	/**
	 * 填充控件值
	 * @param control
	 * @param dto
	 */
	public List<Control> fillControlValuesList(Composite control,Map<String,Object> dto){
		List<Control> list = new ArrayList<Control>();
		// A null or empty map returns at once without touching any widget.
		if(dto == null || dto.size() < 1) return list;
		Control[] childControls;
		// Like fillControlValues, but widget results are kept, and a panel with no children ends
		// the walk early.
		if(control instanceof KsEnableVisiblePanel){
			childControls = ((KsEnableVisiblePanel)control).getChildControls();
		}else{
			childControls = control.getChildren();
		}
		if(childControls == null || childControls.length < 1) return list;
		for (Control childCtrl : childControls) {
			Control rd =  fillControlValue(childCtrl, dto);
			if (childCtrl instanceof Composite) {
				list.addAll(fillControlValuesList((Composite) childCtrl, dto));
			}
			if(rd != null){
				list.add(rd);
			}
		}
		return list;
	}
	
	/**
	 * 填充Control控件
	 * @param control
	 * @param dto
	 * @return
	 */
	protected Control fillControlValue(Control control,Map<String,Object> dto){
		// Only controls carrying KS.NAME data take part. The name is the map key, and a missing or
		// null entry becomes "", so every setter gets a non-null value.
		if(dto == null || dto.size() < 1) return null;
		Object name = control.getData(KS.NAME);
		if(name != null){
			Object value = dto.get(name);
			if(value == null){
				value = "";
			}
			if(control instanceof Button){//选中
				int style = control.getStyle();
				// Buttons are split by style bits: a checkbox and a radio both go through
				// setCheckValue, and any other button keeps the value as "value" data.
				if((style&SWT.CHECK) > 0){//复选按钮
					setCheckValue((Button)control, value);
				}else if((style&SWT.RADIO) > 0){//单选按钮
					setButtonValue((Button)control, value);
				}else{
					control.setData("value", value);
				}
			}else if(control instanceof Text){
				((Text)control).setText(KSUtil.getString(value));
				// The "value" data is updated only when the Text already had some, which keeps a
				// coded value paired with its displayed text.
				if(control.getData("value") != null){
					control.setData("value", value);
				}
				// Fires a synthetic FocusOut so the text's focus-out listeners run as if the user
				// had left the field.
				SWTUtil.doSwtEvent(control,SWT.FocusOut);
			}else if(control instanceof Label){
				// java.sql.Timestamp extends java.util.Date but not java.sql.Date, so it takes the
				// timestamp branch. A java.sql.Date is shown as a date only.
				if(value instanceof Date && !(value instanceof java.sql.Date)){
					value = KSUtil.dateToTimestampString((Date)value);
				}else if(value instanceof java.sql.Date){
					value = KSUtil.dateToString((Date)value);
				}
				((Label)control).setText(KSUtil.getString(value));
			}else if(control instanceof Browser){//设置编辑器内容		
				((Browser)control).execute("setEditorContent(\""+ KSUtil.string2Html((String)value)+"\")");
			}else if (control instanceof CDateTime) {//填充日期时分
				// A Date is set directly. A non-empty string goes through two parsers and falls
				// back to raw text if both fail. The empty string from a missing value clears the
				// selection.
				if(value instanceof Date){
					((CDateTime)control).setSelection((Date)value);
				}else if(!"".equals(value)){
					String str = value.toString();
					Date d = KSUtil.stringDateAndTimeToDate(str);
					if(d == null) d = KSUtil.stringDateAndTime(str);
					if(d != null){
						((CDateTime)control).setSelection(d);
					}else{
						((CDateTime)control).setTextDateAndTime(str,true);
					}
				}else{
					((CDateTime)control).setSelection(null);	
				}
			}else if(control instanceof KSCombo){
				((KSCombo)control).setValue(value);
			}else if(control instanceof StyledText){//填充文本域
				((StyledText)control).setText(KSUtil.getString(value));
			}else if(control instanceof Combo){//下拉列表
				// The value is matched against the code stored under each item index. When no item
				// matches, the current selection stays.
				selectComboItem((Combo)control, value);
			}else{//把值存在控件上，方便获取
				// Any other widget keeps the value as "value" data, where getControlValue reads it
				// back.
				control.setData("value", value);
			}
			return null;
		}
		return null;
	}

	public void setButtonValue(Button control,Object value){
		// A radio button uses the same matching rules as a checkbox.
		setCheckValue(control, value);
	}
	
	public void setCheckValue(Button control,Object value){
		if(value == null){
			value = "";
		}
		// "value" data set on the button switches to code matching. Without it, the value itself
		// decides true or false through KSUtil.isTrue on its string form.
		Object ov = control.getData("value");
		PrintInfoUtil.print("setCheckValue:" + control + " = " + value + " ov :" + ov);
		if(ov == null){//没有value值的时候，说明可通过值直接判断是否选中状态(可通过值判断)
			control.setSelection(KSUtil.isTrue(value.toString()));
		}else if(ov.equals(value) || ov.toString().equals(value.toString())){
			control.setSelection(true);
		}else if (value instanceof Collection<?>){//多选的时候value是集合
			// A multi-select field stores a collection. Example: code "B" and value ["A","B"]
			// select the button.
			control.setSelection(((Collection) value).contains(ov));
		}else{
			control.setSelection(false);
		}
	}
	
	/**
	 * 选择Combo下拉列表值对应的项
	 * @param combo
	 * @param value
	 */
	public boolean selectComboItem(Combo combo,Object value){
		// Each item's code is stored as combo data under its index as a string ("0", "1", ...), as
		// the create*Combo methods do. Returns true when nothing matched and false once an item is
		// selected.
		boolean selectFlag = true;
		//可根据Text值或数据库dm的值来选择当前项 -- 选择指定的下拉列表
		for(int i = 0;i < combo.getItemCount();i++){
			Object dm = combo.getData(i + "");
			// A null or empty value selects the first item whose code is null or empty, usually a
			// leading "unselected" entry.
			if((value == null || "".equals(value)) && (dm == null || "".equals(dm))){
				selectFlag = false;
				combo.select(i);
				break;
			}else{
				if(value != null && value.equals(dm)){
					selectFlag = false;
					combo.select(i);
					break;
				}
			}
		}
		return selectFlag;
	}
	
	
	/**
	 * 验证表单控件值
	 * @param formControl
	 */
	public void validateControls(Control formControl,Map<String,Object> dto) throws KsValidateException{
		// Walks the whole tree with validation on. It either returns normally with values gathered
		// into dto, or throws KsValidateException.
		validateControlsRecursive(formControl,dto,true);
	}
	
	/**
	 * 表单验证方法
	 * @param co
	 * @param paramters
	 * @throws KsValidateException
	 */
	public void validateControlsRecursive(Control co,Map<String,Object> paramters,boolean validate) throws KsValidateException{
		// Collects each descendant's value into paramters, recursing into composites. A
		// non-simulated validator failure throws out of collectValue and is caught below.
		try{
			if(co instanceof Composite){
				Control[] childControls;
				if(co instanceof KsEnableVisiblePanel){
					childControls = ((KsEnableVisiblePanel)co).getChildControls();
				}else{
					childControls = ((Composite)co).getChildren();
				}
				
				for(Control child : childControls){
					collectValue(child, paramters,validate);
					if(child instanceof Composite){
						validateControlsRecursive(child, paramters,validate);
					}
				}
			}else{
				collectValue(co, paramters,validate);
			}
		}catch(KsValidateException e){
			// When errors were recorded, showValidationErrors reports them, which throws a fresh
			// KsValidateException. Otherwise the original exception is rethrown.
			if(validate && KSValidateText.firstInvalidControl != null && KSValidateText.errorMessages.size() > 0){
				showValidationErrors();
			}else{
				throw e;
			}
		}
		// Simulated validators record errors without throwing, so those failures are reported
		// here, after the whole tree has been visited.
		if(validate && KSValidateText.firstInvalidControl != null && KSValidateText.errorMessages.size() > 0){
			showValidationErrors();
		}
	}
	
	
	/**
	 * Joins the non-null messages with newlines, drops the last newline, shows them in a dialog on
	 * the first invalid control's shell and focuses that control. Example: ["Name required", null,
	 * "Too long"] shows two lines.
	 */
	private void showValidationErrors() {
		try {
			if (KSValidateText.firstInvalidControl != null && KSValidateText.errorMessages.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for(String errorMsg : KSValidateText.errorMessages){
					if(errorMsg != null){
						sb.append(errorMsg).append("\n");
					}
				}
				
				if(sb.length() > 0){
					sb.deleteCharAt(sb.length() - 1);//去除最后\n
					KSValidateDialog.open(KSValidateText.firstInvalidControl.getShell(),sb.toString());	
					try {
						KSValidateText.firstInvalidControl.setFocus();
					} catch (Exception e) {
						PrintInfoUtil.print(e);
					}
				}
				
			}
		} catch (Exception e) {
			PrintInfoUtil.print(e);
		}
		// Clears the shared error state, so the next validation starts fresh, and always throws,
		// even if showing the dialog failed.
		KSValidateText.clear();
		throw new KsValidateException();//关闭所有 抛出异常
	}
		
	/**
	 * 获取表单值
	 * @param formControl
	 * @param dto
	 * @return
	 */
	public Map<String,Object> collectFormValues(Composite formControl,Map<String,Object> dto){
		// Reads only the direct children of formControl and does not recurse. Each read validates.
		// A null dto is replaced by a new HashMap, and recorded errors end in an exception, not a
		// return.
		Control[] ctls;
		try{
			if(formControl instanceof KsEnableVisiblePanel){
				ctls = ((KsEnableVisiblePanel)formControl).getChildControls();
			}else{
				ctls = formControl.getChildren();
			}
			
			if(dto == null){
				dto = new HashMap<String,Object>();
			}
			
			for(Control co : ctls){
				collectControlValue(co,dto);
			}
		}catch(KsValidateException e){
			if(KSValidateText.firstInvalidControl != null && KSValidateText.errorMessages.size() > 0){
				showValidationErrors();
			}else{
				throw e;
			}
		}
		if(KSValidateText.firstInvalidControl != null && KSValidateText.errorMessages.size() > 0){
			showValidationErrors();
		}
		return dto;
	}
	
	/**
	 * 填充表单Map数据
	 * @param co
	 * @param dto
	 * @throws KsValidateException
	 */
	protected void collectControlValue(Control co,Map<String,Object> dto){
		// Validation is always on for this path.
		collectValue(co, dto, true);
	}
	
	/**
	 * 填充表单Map数据
	 * @param co
	 * @param dto
	 * @param validate
	 * @throws KsValidateException
	 */
	protected void collectValue(Control co,Map<String,Object> dto,boolean validate){
		PrintInfoUtil.print("name="+co.getData("name")+",co:"+co+",validate:"+validate);
		// Only a String name takes part; controls with no name or a non-String name are skipped.
		Object name = co.getData(KS.NAME);
		if(name instanceof String){
			String key = (String)name;
			if(key != null){//控件设置了数据标签才获取数据
				
				if(validate){
					// The validator sits under the data key "validate". Its failure message is
					// queued and the first failing control is remembered for focusing.
					KSValidateText kvt = (KSValidateText)co.getData("validate");//验证对象
					if(kvt != null){//进行验证
						boolean v = kvt.validate(co);
						if(!v){
							KSValidateText.errorMessages.add(kvt.getMessage());
							if(KSValidateText.firstInvalidControl == null){//记录第一个需要验证的控件
								KSValidateText.firstInvalidControl = co;
							}
							if(!KSUtil.isTrue(kvt.simulate)){//如果是非模拟验证则抛出异常
								throw new KsValidateException();
							}
						}
					}
				}
				
				// Several controls with one name add up into a collection. Example: checked boxes
				// "a" then "b" named "tags" first put "a", then wrap it into ["a"] and add "b". An
				// existing collection is changed in place.
				Object dtoValue = dto.get(key);
				Collection<Object> cd = null;//多选项
				if(dtoValue != null){
					if(dtoValue instanceof Collection<?>){//已（多选）情况
						cd = (Collection<Object>)dtoValue;//集合选项
					}else{
						cd = new ArrayList<Object>();
						cd.add(dtoValue);
					}
				}

				// KS.VALUE data takes precedence over the widget's own content. A Label with no
				// such data is skipped entirely, leaving the map untouched.
				Object value = co.getData(KS.VALUE);//通过设置Data属性
				if(co instanceof Label && value == null){
					return ;
				}
				if(co instanceof Button){
					Button b = (Button)co;
					int style = co.getStyle() ;
					// With no code, the Boolean selection is stored. With a code, the code is kept
					// only when selected and becomes null otherwise.
					if((style&SWT.RADIO) > 0 || (style&SWT.CHECK) > 0){//属于单选按钮 或 复选按钮
						boolean v = b.getSelection();
						if(value == null){
							value = b.getSelection();
						}else{
							if(v){
							}else{
								value = null;
							}
						}
					}
				}else if(co instanceof StyledText){
					if(value == null){
						value = ((StyledText)co).getText();//文本域的值
					}
				}else if(co instanceof Text){
					if(value == null){
						value = ((Text)co).getText().trim();
					}
				}else if(co instanceof Browser){//Browser编辑器
					try{
						// Asks the page's script for the editor content. An SWTException skips
						// this control, leaving the map unchanged.
						value = ((Browser)co).evaluate("return getEditorContent()");
				
					}catch(SWTException e){
						return ;
					}
				}else if(co instanceof CDateTime){
					value = ((CDateTime)co).getText().trim();
					PrintInfoUtil.print("getCDateTime:" + key + " " + co + " = " + value);
				}else if(co instanceof KSCombo){
					value = ((KSCombo)co).getValue();
				}else if(co instanceof Combo){
					//选择
					Combo combo = (Combo)co;
					int style = combo.getStyle();
					// A read-only combo yields the code stored under its selected index; with no
					// selection the index is -1 and key "-1" is looked up. An editable combo
					// yields its trimmed text.
					if((style&SWT.READ_ONLY) != 0){//只读情况下，通过下拉列表选择code
						int index = combo.getSelectionIndex();
						value = combo.getData(index + "");
					}else{//通过输入值选择
						value = combo.getText().trim();
					}
				}
				if(value != null){
					if(cd != null){
						cd.add(value);
						dto.put(key,cd);
					}else{
						dto.put(key, value);
					}
				}else{
					// A null value never overwrites a value gathered earlier for the same key, so
					// an unchecked box in a group keeps its siblings' codes.
					if(cd == null){//为空的不用单独处理
						dto.put(key,null);	
					}
				}
			}
		}
	}
	
	public Object getControlValue(Control co){
		// Applies collectValue's per-widget rules to a single control, without validation or map
		// merging. It reads the "value" data key, has no StyledText branch, and reads a Combo by
		// index code even when it is editable.
		Object value = co.getData("value");
		if(co instanceof Button){
			Button b = (Button)co;
			int style = co.getStyle() ;
			if((style&SWT.RADIO) > 0 || (style&SWT.CHECK) > 0){//属于单选按钮 或 复选按钮
				boolean v = b.getSelection();
				if(value == null){
					value = b.getSelection();
				}else{
					if(v){
					}else{
						value = null;
					}
				}
			}
		}else if(co instanceof Text){
			if(value == null){
				value = ((Text)co).getText().trim();
			}
		}else if(co instanceof Browser){//Browser编辑器
			try{
				value = ((Browser)co).evaluate("return getEditorContent()");
			}catch(SWTException e){
				return null;
			}
		}else if(co instanceof CDateTime){
			value = ((CDateTime)co).getText().trim();
		}else if(co instanceof KSCombo){
			value = ((KSCombo)co).getValue();
		}else if(co instanceof Combo){
			//通过下拉列表选择code
			Combo combo = (Combo)co;
			int index = combo.getSelectionIndex();
			value = combo.getData(index + "");
		}
		return value;
	}
	
	public Rectangle drawTab(GC gc,String resName,int x,Rectangle drawRect){
		// Draws a tab frame with no text, using the default of four frames per skin.
		return drawTabWithText(gc, null, resName, x,drawRect);
	}
	
	public Rectangle drawTabWithText(GC gc,String text,String resName,int x,Rectangle drawRect){
		return drawTabWithState(gc, text, resName, 4, x,drawRect);
	}
	
	/**
	 * 画标签栏
	 * @param gc
	 * @param text 标签文本
	 * @param resName 皮肤名称
	 * @param count 多少皮肤(正常、鼠标点击、不可使用)
	 * @param x 标签状态
	 */
	public Rectangle drawTabWithState(GC gc,String text,String resName,int count,int x,Rectangle drawRect){
		// The skin is a horizontal strip of count equal frames, and x picks one. Example: a 320x30
		// strip with count 4 gives 80 px frames, and x = 2 draws source columns 160 to 239. The
		// returned bounds are one frame placed at drawRect's origin.
		Image img = swtResources.getImage(resName);
		
		int imgWidth = img.getBounds().width/count;//每个背景图片宽度
		int imgHeight = img.getBounds().height;
		
		int drawX = drawRect.x;
		Rectangle bounds = new Rectangle(drawX,drawRect.y,imgWidth,imgHeight);
		gc.drawImage(img, x * imgWidth, 0, imgWidth, imgHeight, drawX, drawRect.y, imgWidth, imgHeight);
		
		if(text != null && !"".equals(text)){
			gc.setFont(swtResources.getFont(FontResources.f9,SWT.NONE));
			Point ext = gc.textExtent(text);
			
			int textX =0;
			int drawWidth = drawRect.width;
			if(drawWidth > 0){
				// With a positive drawRect.width, that width is also subtracted before halving,
				// and ceil rounds up. Otherwise the text is centred in one frame: an 80 px frame
				// and 40 px of text give textX 20.
				textX = (int)Math.ceil(((double)(imgWidth - drawWidth - ext.x))/2);
			}else{
				textX = (imgWidth - ext.x)/2;
			}
			
			int textY = (imgHeight - ext.y)/2;
			// Frame 3 draws its text in gray, then restores the previous foreground for later
			// drawing on the same GC.
			if(x == 3){//不可用状态
				Color fgColor = gc.getForeground();
				gc.setForeground(swtResources.getColor(R.color_gray8));
				gc.drawString(text, textX, textY,true);
				gc.setForeground(fgColor);
			}else{
				gc.drawString(text, textX, textY,true);
			}
		}
		return bounds;
	}
	
	/**
	 * 根据状态画按钮
	 * @param gc
	 * @param text
	 * @param btnResName -- 皮肤
	 * @param x -- 状态
	 * @param drawRect
	 * @return
	 */
	public Rectangle drawBottomButton(GC gc,String text,String btnResName,int x,Rectangle drawRect){
		// The button is bottom-aligned inside drawRect.height. Example: height 40 and a 28 px
		// image give startY 12.
		Image img = swtResources.getImage(btnResName);
		
		int imgWidth = img.getBounds().width;//背景图片宽度
		int imgHeight = img.getBounds().height;//背景图片高度
		int drawX = drawRect.x;
		
		int startY = drawRect.height - imgHeight;
		
		Rectangle bounds = new Rectangle(drawX , startY,imgWidth,imgHeight);//整个区域矩形
		
		if(text != null && !"".equals(text)){
			Point ext = gc.textExtent(text);
			
			int textX = (imgWidth - ext.x)/2;
			
			int textY = startY + (imgHeight - ext.y)/2;
			// Only state 2 draws the skin image, with bold text moved 3 px down. Other states draw
			// just the text, and nothing at all is drawn without text.
			if(x == 2){//按钮是按下状态
				textY = textY + 3;
				if(img!=null){
					gc.drawImage(img, 0, 0, imgWidth,imgHeight,bounds.x,bounds.y,imgWidth,imgHeight);
				}
				
				Font oldFont = gc.getFont();
				gc.setFont(swtResources.getBoldFont(FontResources.f9));
				gc.drawString(text, drawRect.x + textX, textY,true);
				gc.setFont(oldFont);
			}else{
				gc.drawString(text, drawRect.x + textX, textY,true);
			}
		}
		return bounds;
	}
	
	/**
	 * 根据状态值获取状态名称
	 * @param status
	 * @return
	 */
	public String getStatusTypeText(Integer status){
		// A null status counts as 4. Codes with no case, as well as 4, keep the offline text set
		// before the switch.
		if(status == null){
			status = 4;
		}
		String text = Messages.statustype_offline;
		switch(status){
			case 1:
				text = Messages.statustype_online;//在线
				break;
			case 6:
				text = Messages.statustype_dialog;//会话中
				break;
			case 2:
				text = Messages.statustype_busy;//忙碌
				break;
			case 3:
				text = Messages.statustype_leave;//离开
				break;
			case 4:
				text = Messages.statustype_offline;//离线
				break;
		}
		return text;
	}
	
	/**
	 * 根据状态值获取状态颜色资源
	 * @param status
	 * @return
	 */
	public String getStatusColorKey(Integer status){
		// Status 6 has no case of its own, so it falls to the offline colour key like any other
		// unlisted code.
		if(status == null){
			status = 4;
		}
		String key = "";
		switch(status){
			case 1:
				key = R.dvListColor_online;//在线
				break;
			case 2:
				key = R.dvListColor_busy;//忙碌
				break;
			case 3:
				key = R.dvListColor_leave;//离开
				break;

			case 4:
				key = R.dvListColor_offline;//离线
				break;
			default:
				key = R.dvListColor_offline;//离线
				break;
		}
		return key;
	}
	
	/**
	 * 创建样式化文本框（带边框）
	 * @param parent
	 * @param style
	 * @param data
	 * @return
	 */
	public Text createKsText(Composite parent,int style,GridData data){
		// The KSText wrapper gets the layout data and skin, but the inner Text is returned, so
		// callers set text and listeners on that widget.
		KSText kst = new KSText(parent, style);
		kst.setInnerMargin(new Rectangle(0,0,10,0));
		kst.setOuterMargin(new Rectangle(0,0,10,0));
		kst.setLayoutData(data);
		//样式
		kst.setSkin(R.widget_kstext,SWT.NONE);
		Text textWidget = kst.getTextControl();
		textWidget.setFont(swtResources.getFont(FontResources.f9,SWT.NONE));
		return textWidget;
	}
	
	/**
	 * 创建样式化下拉列表（带边框）
	 * @param parent
	 * @param style
	 * @param data
	 * @param listener
	 * @return
	 */
	public KSCombo createKsCombo(Composite parent,int style,GridData data,Listener listener){
		// The 26 px right outer margin, compared with 10 px in createKsText, is set together with
		// the skin chosen in initSkin.
		KSCombo combo = new KSCombo(parent, style);
		combo.setInnerMargin(new Rectangle(0,0,5,0));
		combo.setOuterMargin(new Rectangle(0,0,26,0));
		combo.setLayoutData(data);
		//样式
		combo.initSkin(style,R.widget_kscombo,listener);
		combo.setFont(swtResources.getFont(FontResources.f9,SWT.NONE));
		return combo;
	}
	
	/**
	 * 创建样式化下拉列表（无边框）
	 * @param parent
	 * @param style
	 * @param data
	 * @param listener
	 * @return
	 */
	public KSRawCombo createKsRawCombo(Composite parent,int style,GridData data,Listener listener){
		// Same setup as createKsCombo except that no font is set here.
		KSRawCombo combo = new KSRawCombo(parent, style);
		combo.setInnerMargin(new Rectangle(0,0,5,0));
		combo.setOuterMargin(new Rectangle(0,0,26,0));
		combo.setLayoutData(data);
		//样式
		combo.initSkin(style,R.widget_kscombo,listener);
		return combo;
	}
	
	
	/**
	 * 记下面板的类型（存为面板数据 "panelType"）
	 * @param composite
	 * @param type
	 */
	public void setPanelType(Composite composite, int type) {
		// Stored as a boxed Integer under the data key "panelType".
		composite.setData("panelType", type);
	}
	
	/**
	 * 控件的圆角处理
	 * @param composite
	 * @param diameter
	 */
	public void applyRoundedCorners(Composite composite, int diameter) {
		// Rounds all four corners.
		applyRoundedCornersWithBottom(composite, diameter,true);
	}
	
	/**
	 * 控件的圆角处理
	 * @param composite
	 * @param diameter
	 * @param isBottomCirle 是否处理底部圆角
	 */
	public void applyRoundedCornersWithBottom(Composite composite, int diameter,boolean isBottomCirle) {
	    // The composite's shape becomes its client area minus, at each corner, the pixels outside
	    // a quarter circle of radius diameter centred diameter px inward. setRegion takes the new
	    // region before the old one is disposed.
	    Region oldRegion = composite.getRegion();
	    Region parentRegion = new Region();
	    Rectangle rc = composite.getClientArea();
	    Point centerNW = new Point(rc.x, rc.y);
	    Point centerNE2 = new Point(rc.x + diameter, rc.y + diameter);
	    parentRegion.add(rc);	      
	    subtractCorner(centerNW, centerNE2, diameter, parentRegion);
	   
	    Point centerNE = new Point(rc.x + rc.width, rc.y);
	    Point centerNW2 = new Point(centerNE.x - diameter, centerNE.y + diameter);
	    subtractCorner(centerNE, centerNW2, diameter, parentRegion);
	   
	    if(isBottomCirle){
	        Point centerSW = new Point(rc.x, rc.y + rc.height);
	        Point centerSW2 = new Point(centerSW.x + diameter, centerSW.y - diameter);
	       
	        subtractCorner(centerSW, centerSW2, diameter, parentRegion);
	       
	        Point centerSE = new Point(rc.x + rc.width, rc.y + rc.height );
	        // The south-east centre sits one extra pixel higher than the other corners' centres.
	        Point centerSE2 = new Point(centerSE.x - diameter, centerSE.y - diameter - 1);
	        subtractCorner(centerSE, centerSE2, diameter, parentRegion);
	    }
	   
	    composite.setRegion(parentRegion);
	 
	    if (oldRegion != null) {
	        oldRegion.dispose();
	    }
	}
	 
	/**
	 * 减去圆角
	 * @param c1
	 * @param c2
	 * @param radius
	 * @param region
	 */
	public void subtractCorner(Point c1, Point c2, int radius, Region region) {
		// Scans the square between the corner c1 and the circle centre c2, with the max bound
		// excluded. It removes each pixel farther than radius from c2, so each corner costs
		// radius² checks.
		int minX, maxX, minY, maxY;
	 
		if (c1.x > c2.x) {
			minX = c2.x;
			maxX = c1.x;
	       } else {
	    	   maxX = c2.x;
	    	   minX = c1.x;
	       }
	 
	       if (c1.y > c2.y) {
	    	   minY = c2.y;
	    	   maxY = c1.y;
	       } else {
	    	   maxY = c2.y;
	    	   minY = c1.y;
	       }
	 
	       int radius2 = radius * radius;
	 
	       for (int y = minY; y < maxY; y++)
	           for (int x = minX; x < maxX; x++) {
	               // 到圆心距离的平方
	               int dx = c2.x - x;
	               int dy = c2.y - y;
	               // Example: radius 6 and centre (6,6). Pixel (0,0) has 36+36 = 72 > 36 and is
	               // removed; pixel (5,1) has 1+25 = 26 and stays.
	               if (dx * dx + dy * dy > radius2)
	            	   region.subtract(x, y, 1, 1);
	           }
	}

	/**
	 * 创建语言选择下来列表
	 * @param parent
	 * @return
	 */
	public Combo createLanguageCombo(Composite parent,String selectValue){
		// Spans one column and has no leading label item.
		return createLanguageComboFull(parent, selectValue, 1, null);
	}
	
	public Combo createLanguageComboWithSpan(Composite parent,String selectValue,int span){
		return createLanguageComboFull(parent, selectValue, span, null);
	}
	
	public Combo createLanguageComboFull(Composite parent,String selectValue,int span,String label){
		// A read-only combo whose item codes are locale strings. An optional label comes first
		// with a null code. Traditional Chinese and English appear only when their
		// IncrementServices entries are set in LocalMemoryService.
		Combo combo = new Combo(parent, SWT.BORDER|SWT.READ_ONLY);
		GridData gd = new GridData();
		gd.horizontalSpan = span;
		
		combo.setLayoutData(gd);
		combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		int index = 0;
		int selectItem = 0;
		LocalMemoryService lms = LocalSourceCtrl.getInstance().getLocalMemoryService();
		if(KSUtil.isNotEmpty(label)){
			combo.add(label);
			combo.setData(index + "",null);
			index ++ ;
		}
		
		for(LanguageType lt : LanguageType.values()){
			String locale = lt.getValue();
			if("zh_TW".equals(locale) && !lms.isConfigSet(IncrementServices.AF_OC_LANG_ZH_TW.name())){//没购买 繁体中文
				continue;
			}
			if("en".equals(locale) && !lms.isConfigSet(IncrementServices.AF_OC_LANG_EN.name())){//没购买 英文
				continue;
			}
			
			// The last index matching either the client language or selectValue wins. Example:
			// selectValue at item 1 and the client language at item 2 select item 2. With no
			// match, item 0 is selected.
			if(myDao.getLanguage().equals(locale)){//客户端语言地区
				selectItem = index;
			}
			
			combo.add(lt.getName());
			combo.setData(index + "",locale);
			if(locale.equals(selectValue)){
				selectItem = index;
			}
			index ++ ;
		}
		
		combo.select(selectItem);
		combo.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
		return combo;
	}
	
	public Combo createSiteCombo(Composite parent){
		return createSiteComboWithSpan(parent, 1);
	}
	
	public Combo createSiteComboWithSpan(Composite parent,int span){
		return createSiteComboFull(parent, span,null);
	}
	
	/**
	 * Items are company sites with their site IDs as codes. With no service, the combo ends empty.
	 * An empty site list returns before the selection and font are set.
	 */
	public Combo createSiteComboFull(Composite parent,int span,String unsel){
		
		LocalMemoryService lms = LocalSourceCtrl.getInstance().getLocalMemoryService();
		
		int index = 0;
		
		Combo combo = new Combo(parent, SWT.BORDER|SWT.READ_ONLY);
		combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		GridData gd = new GridData();
		gd.horizontalSpan = span;
		gd.widthHint = 100;
		combo.setLayoutData(gd);
		
		if(lms != null){
			List<McCompanySiteInfoForm> siteInfoList = lms.getCompanySites();
			PrintInfoUtil.print("--------------siteInfo: "+siteInfoList);
			if(siteInfoList == null || siteInfoList.size() <1){
				return combo;
			}
			//未选择项
			if(KSUtil.isNotEmpty(unsel)){
				combo.add(unsel);
				combo.setData(index + "",null);
				index ++ ;
			}
			
			for(McCompanySiteInfoForm siteInfo : siteInfoList){
	        	try{
	        		combo.add(siteInfo.getSiteName());
	        		// The index advances only after both calls succeed. A site that throws is
	        		// skipped, keeping later codes on their own items.
	        		combo.setData(index + "", siteInfo.getSiteId());
	        		index ++ ;
	        	}catch (Exception e) {
	        	}
	        }
		}
		
		combo.select(0);
		combo.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
		PrintInfoUtil.print("---combo--: "+combo);
		return combo;
	}
	
	
	public Combo createCustomerCombo(Composite parent){
		return createCustomerComboWithSpan(parent, 1);
	}
	
	public Combo createCustomerComboWithSpan(Composite parent,int span){
		return createCustomerComboWithText(parent, span, null);
	}
	
	public Combo createCustomerComboWithText(Composite parent,int span,String unsel){
		// Read-only, so collectValue reads the selected customer ID rather than the text.
		Combo combo = new Combo(parent, SWT.BORDER|SWT.READ_ONLY);//只读
		combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		combo.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
		return fillCustomerCombo(combo, span,unsel);
	}
	
	public Combo createCurrentCustomerCombo(Composite parent,int span,String unsel){
		Combo combo = new Combo(parent, SWT.BORDER|SWT.READ_ONLY);//只读
		combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		combo.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
		return fillCurrentCustomerCombo(combo, span,unsel);
	}
	
	public Combo createCustomerListCombo(Composite parent){
		// Editable, so collectValue reads the typed text, trimmed, instead of the index code.
		Combo combo = new Combo(parent, SWT.BORDER);
		combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		combo.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
		return fillCustomerCombo(combo, 1,null);
	}
	
	/**
	 * 填充登录客服下拉列表
	 * @param combo
	 * @param span -- 需占用的列数
	 * @param unsel
	 * @return
	 */
	public Combo fillCustomerCombo(Combo combo,int span,String unsel){
		// Items show "userName[nickName]", coded by customer ID, with a 140 px width hint. An
		// empty customer list leaves the combo with no items.
		GridData gd = new GridData();
		gd.horizontalSpan = span;
		gd.widthHint = 140;
		combo.setLayoutData(gd);
		if(combo == null || combo.isDisposed()) return null;
		List<PcCustomerInfo> customerList = LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerInfoList();
		
		if(customerList == null || customerList.size() < 1) return combo;
		int index = 0;
		//未选择项
		if(KSUtil.isNotEmpty(unsel)){
			combo.add(unsel);
			combo.setData(index + "",null);
			index ++ ;
		}
		for(PcCustomerInfo customer : customerList){
        	try{
					combo.add(KSUtil.getString(getCustomerDisplayName(customer.getCustomerId())));
	        	combo.setData(index + "", customer.getCustomerId());
	        	index ++ ;
        	}catch (Exception e) {
        	}
        }
		combo.select(0);
		
		return combo;
	}
	
	/**
	 * 填充当前登录客服下拉列表
	 * @param combo
	 * @param span -- 需占用的列数
	 * @param unsel
	 * @return
	 */
	public Combo fillCurrentCustomerCombo(Combo combo,int span,String unsel){
		// Adds only the logged-in customer, shown by ID. Item 0 is selected, which is the
		// unselected label when one is given.
		GridData gd = new GridData();
		gd.horizontalSpan = span;
		gd.widthHint = 140;
		combo.setLayoutData(gd);
		if(combo == null || combo.isDisposed()) return null;
		int index = 0;
		//未选择项
		if(KSUtil.isNotEmpty(unsel)){
			combo.add(unsel);
			combo.setData(index + "",null);
			index ++ ;
		}
		PcCustomerInfo customer = LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerInfo();
		combo.add(KSUtil.getString(customer.getCustomerId()));
    	combo.setData(index + "", customer.getCustomerId());
    	
		combo.select(0);
		return combo;
	}

	/**
	 * 获取登录客服名称
	 * @param customerId
	 * @return
	 */
	public String getCustomerDisplayName(Integer customerId){
		// Uses the logged-in customer directly when the ID matches, and otherwise looks the ID up
		// in the cache. Example output: "agent01[Support]". A null or unknown ID gives "".
		if(customerId == null) return "";
		LocalMemoryService cache = LocalSourceCtrl.getInstance().getLocalMemoryService();
		PcCustomerInfo current = cache.getCustomerInfo();
		
		Integer cid = current.getCustomerId();
		StringBuilder sb = new StringBuilder();
		if(!cid.equals(customerId)){
			current = cache.getCustomerById(customerId);
		}
		if(current != null){
			sb.append(KSUtil.getString(current.getUserName())).append("[");
			sb.append(KSUtil.getString(current.getNickName())).append("]");
		}
		return sb.toString();
	}
	
	/**
	 * Returns {Integer score, String breakdown}. The score adds the weights of the factors this
	 * visitor hits, as a share of the sum of all eleven weights. With no weights configured it
	 * returns {0, ""}.
	 */
	public Object[] calculateMarketingIndex(TdVisitorInfoForm visitor,LocalMemoryService cache){

		int rt = 0;
		StringBuffer rd = new StringBuffer();  
				
		Object[] result = new Object[]{rt,rd.toString()};
		
		CcMarketingIndexForm marketFrom = cache.getMarketingIndex();
		
		if(marketFrom == null) return result;
		
		int totalCount = getTotalMarketingCount(marketFrom);
		
		if(totalCount == 0) return result;
		
		try{
			int value = 0;
			//计算来访件次
			int v_count = KSUtil.getInt(visitor.getTotalVisitTime());
			// Visit counts are exclusive buckets: 2 to 5, more than 5, and anything else, which
			// counts as a new visitor. Only one visit weight applies.
			if(v_count >= 2 && v_count <= 5){
				value += KSUtil.getInt(marketFrom.getZsViTime25());
				
				rd.append(" 【").append(Messages.market_cometovisit).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsViTime25()),totalCount)).append("%】\n");
			}else if(v_count > 5){
				value += KSUtil.getInt(marketFrom.getZsViTime5());
				rd.append(" 【").append(Messages.market_cometogreatert).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsViTime5()),totalCount)).append("%】\n");
			}else{
				value += KSUtil.getInt(marketFrom.getZsViNew());
				
				rd.append(" 【").append(Messages.market_newvisitors).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsViNew()),totalCount)).append("%】\n");
			}
			
			//是否加入会员卡
			if(visitor.getCusTypeId() != null){
				int count = KSUtil.getInt(marketFrom.getZsViCrm());
				value += count;
				
				rd.append(" 【").append(Messages.market_cardcustomers).append(": ").append(percentOf(count,totalCount)).append("%】\n");
			}
			
			//来源分值
			int sType = KSUtil.getInt(visitor.getSourceType());
			// Only sources 2, 3, 4, 5 and 8 carry a weight. Other source types add nothing to the
			// score or the text.
			switch(sType){
				case 2 ://搜索引擎
					value += KSUtil.getInt(marketFrom.getZsSrcSearch());
					
					rd.append(" 【").append(Messages.base_search_engine).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsSrcSearch()),totalCount)).append("%】\n");
					
					break;
				case 3 ://博客
					value += KSUtil.getInt(marketFrom.getZsSrcBlog());
					
					rd.append(" 【").append(Messages.market_blog).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsSrcBlog()),totalCount)).append("%】\n");
					break;
				case 4 ://论坛
					value += KSUtil.getInt(marketFrom.getZsSrcBbs());
					
					rd.append(" 【").append(Messages.market_bbs).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsSrcBbs()),totalCount)).append("%】\n");
					break;
				case 5 ://朋友推荐
					value += KSUtil.getInt(marketFrom.getZsSrcFriendly());
					
					rd.append(" 【").append(Messages.visitor_sourcetype_friendly).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsSrcFriendly()),totalCount)).append("%】\n");
					break;
				case 8 ://邮件
					value += KSUtil.getInt(marketFrom.getZsSrcEmail());
					
					rd.append(" 【").append(Messages.market_mailbox).append(": ").append(percentOf(KSUtil.getInt(marketFrom.getZsSrcEmail()),totalCount)).append("%】\n");
					break;
			}
			
			//会话信息（邀请接入 不予统计）
			String isInvite = KSUtil.getString(visitor.getDialogType());
			// Any dialog type other than "dt_v_ov", including an empty one, adds the chat weight.
			if(! "dt_v_ov".equals(isInvite)){
				int otherCount = KSUtil.getInt(marketFrom.getZsOpChat());
				value += otherCount;
				rd.append(" 【").append(Messages.market_student).append(": ").append(percentOf(otherCount,totalCount)).append("%】\n");
			}
			
			//浏览分值
			int pageCount = KSUtil.getInt(visitor.getCurVisitorPages());
			if(pageCount > 3){
				int pCount = KSUtil.getInt(marketFrom.getZsOpViewPage5());
				value += pCount;
				
				rd.append(" 【").append(Messages.market_pageview).append(": ").append(percentOf(pCount,totalCount)).append("%】\n");
			}
			
			// Integer division, so the fraction is truncated before Math.round sees it. Example:
			// total 200 and a visitor with 30 (2 to 5 visits) + 40 (search) + 20 (chat) = 90
			// scores 9000 / 200 = 45.
			rt = Math.round((value * 100)/totalCount) ;
			
		}catch(Throwable e){
			// After a failure the score stays 0, but the breakdown lines built so far are still
			// returned.
			PrintInfoUtil.print("计算营销指数出错！", e);
		}
		
		
		result[0] = rt;
		result[1] = rd.toString();
		
		return result;
	}
	
	/**
	 * 获取总营销指数
	 * @param marketFrom
	 * @return
	 */
	private int getTotalMarketingCount(CcMarketingIndexForm marketFrom){
		// The denominator of the score sums all eleven weights. The visit buckets and source cases
		// are exclusive, so no visitor can collect every weight.
		int totalCount = 0;
		totalCount += KSUtil.getInt(marketFrom.getZsViCrm());
		totalCount += KSUtil.getInt(marketFrom.getZsViNew());
		totalCount += KSUtil.getInt(marketFrom.getZsViTime25());
		totalCount += KSUtil.getInt(marketFrom.getZsViTime5());
		
		totalCount += KSUtil.getInt(marketFrom.getZsSrcBbs());
		totalCount += KSUtil.getInt(marketFrom.getZsSrcBlog());
		totalCount += KSUtil.getInt(marketFrom.getZsSrcEmail());
		totalCount += KSUtil.getInt(marketFrom.getZsSrcFriendly());
		totalCount += KSUtil.getInt(marketFrom.getZsSrcSearch());
		
		totalCount += KSUtil.getInt(marketFrom.getZsOpChat());
		totalCount += KSUtil.getInt(marketFrom.getZsOpViewPage5());
		
		return totalCount;
	}

	private double percentOf(int i,int totalCount){
		// Divides in double, so there is no integer truncation, then rounds to one decimal place.
		// Example: 30 of 200 gives 15.0.
		return MathUtil.round((i * 100)/(totalCount * 1.0D), 1);
	}
	
	/**
	 * 构建等待接入列表和正在会话列表的图标
	 * @param dto
	 * @return
	 */
	public List<KSIconsFrom> buildVisitorIcons(TdVisitorInfoForm dto){
		// Icon order: invite, client type, device, free phone, keyword or priority, source, robot,
		// repeat visit. buildVisitorIconsCompact lists the same icons in another order.
		List<KSIconsFrom> dialogList = new ArrayList<KSIconsFrom>();
		if(KSUtil.isTrue(dto.getOnceInvite())){//邀请接入
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_accessInvice);
			kif.setTip(Messages.bar_invited);
			dialogList.add(kif);
		}
		//----专业属性
		//客户类型
		Integer cusTypeId = dto.getCusTypeId();
		if(cusTypeId != null && cusTypeId.intValue() > 0){
			CrmClientTypeForm ctForm = LocalSourceCtrl.getInstance().getLocalMemoryService().getClientType(cusTypeId);
			if(ctForm != null){
				Integer iconId = ctForm.getSignPic();//类型标识符号
				if(iconId != null){
					// The client type's sign number fills the placeholder to form the icon
					// resource key.
					String lendIcon = KSUtil.getPromptingString("dvList_clienttypeicon_{0}", KSUtil.getString(iconId));
					KSIconsFrom kif = new KSIconsFrom();
					kif.setIcon(lendIcon);//客户类型
					kif.setTip(Messages.cust_type + ":" + ctForm.getTypename());
					dialogList.add(kif);
				}
			}
		}
		
		//访客终端
		String terminalType = dto.getTerminalType();
		if(terminalType != null){
			if(terminalType.equals("tt_ppc")){
				KSIconsFrom kif = new KSIconsFrom();
				kif.setIcon(R.dvList_pad);
				kif.setTip(Messages.history_flatcomputer);
				dialogList.add(kif);
			}else if(terminalType.equals("tt_mb")){
				KSIconsFrom kif = new KSIconsFrom();
				kif.setIcon(R.dvList_phone);
				kif.setTip(Messages.history_hone);
				dialogList.add(kif);
			}
		}
		//--------
		boolean hasFreePhone = KSUtil.isTrue(dto.getHasFreePhone());//是否可以回访
		if(hasFreePhone){
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_freePhone);
			kif.setTip(Messages.free_ruel);
			dialogList.add(kif);
		}
		
		//----优先级别
		boolean ifKeyword = KSUtil.isTrue(dto.getIfKeyword());//是否关键字
		String priceLevel = dto.getPriceLevel();
		// A price level takes precedence, and the keyword icon appears only when none is set.
		if(ifKeyword && KSUtil.isEmpty(priceLevel)){//关键字
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_ifKeyword);
			kif.setTip(Messages.ifkeyword);
			dialogList.add(kif);
		}else if(KSUtil.isNotEmpty(priceLevel)){//优先级：低，中，高
			String lendIcon = KSUtil.getPromptingString("dvList_price{0}", priceLevel.toLowerCase());
			
			// Enum.valueOf throws IllegalArgumentException when the resolved name is not a
			// PriceLevel constant.
			CcConstant.PriceLevel level = CcConstant.PriceLevel.valueOf(R.getLanguageString(priceLevel));
			String levelText = Messages.price_level + ":" + Messages.getLanguageString(level.getDesc());
			
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(lendIcon);//优先级别
			kif.setTip(levelText);
			dialogList.add(kif);
		}
		//-----------------结束
		
		//-----------------来源
		Integer sourceType = dto.getSourceType();
		if(sourceType != null){
			String searchEngine = dto.getSearchEngine();//搜索引擎
			// For search-engine visits the engine name is lowercased, so it must be non-null
			// whenever the source type is 2.
			if(NumberUtils.isValueEqualTo(sourceType,2)){//搜索引擎
				searchEngine = searchEngine.toLowerCase();
				String img = getSearchEngineIcon(searchEngine);
				KSIconsFrom kif = new KSIconsFrom();
				kif.setIcon(img);
				String langKey = Messages.getLanguageString(searchEngine);
				kif.setTip(Messages.base_search_engine + ":" + langKey );
				dialogList.add(kif);
			}else if(!NumberUtils.isValueEqualTo(sourceType,6)){//直接访问不显示

				String sKey = getSourceTypeKey(sourceType);
				if(KSUtil.isNotEmpty(sKey)){
					sKey = "dvList_" + sKey;
					String img = R.getLanguageString(sKey);
					KSIconsFrom kif = new KSIconsFrom();
					kif.setIcon(img);
					String langKey = "";
					// An unknown source (type 7) with a URL appends the URL in brackets to the
					// tooltip.
					if(NumberUtils.isIntEqualToValue(7, sourceType) && KSUtil.isNotEmpty(dto.getSourceUrl())){//访问来源未知
						langKey = Messages.getLanguageString("visitor_sourcetype_" + getSourceTypeKey(sourceType));
						langKey += "【" + dto.getSourceUrl() + "】";
						kif.setTip(Messages.visitor_source_type + ":" + langKey );
					}else{
						langKey = Messages.getLanguageString("visitor_sourcetype_" + getSourceTypeKey(sourceType));
						kif.setTip(Messages.visitor_source_type + ":" + langKey );
					}
					dialogList.add(kif);
				}

			}
		}
		
		//机器人处理图标
		boolean isRobotReceive = KSUtil.isTrue(dto.getIsRobotReceive());
		if(isRobotReceive){//机器人接待中
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_accessRobot);
			kif.setTip(Messages.robot_service);
			dialogList.add(kif);
		}
		
		//重复访问图标
		Integer totalVisitTime = dto.getTotalVisitTime();
		// More than one recorded visit marks a returning visitor.
		if(totalVisitTime != null && totalVisitTime.intValue() > 1){
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_accessRepeat);
			kif.setTip(Messages.visitor_time_more);
			dialogList.add(kif);
		}

		return dialogList;
	}
	
	/**
	 * 构建等待接入列表和正在会话列表的图标
	 * @param dto
	 * @return
	 */
	public List<KSIconsFrom> buildVisitorIconsCompact(TdVisitorInfoForm dto){
		// Same checks as buildVisitorIcons, but the repeat-visit icon comes second and the
		// priority icon after the source.
		List<KSIconsFrom> dialogList = new ArrayList<KSIconsFrom>();
		if(KSUtil.isTrue(dto.getOnceInvite())){//邀请接入
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_accessInvice);
			kif.setTip(Messages.bar_invited);
			dialogList.add(kif);
		}
		
		//重复访问图标
		Integer totalVisitTime = dto.getTotalVisitTime();
		if(totalVisitTime != null && totalVisitTime.intValue() > 1){
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_accessRepeat);
			kif.setTip(Messages.visitor_time_more);
			dialogList.add(kif);
		}
		
		//----专业属性
		//客户类型
		Integer cusTypeId = dto.getCusTypeId();
		if(cusTypeId != null && cusTypeId.intValue() > 0){
			CrmClientTypeForm ctForm = LocalSourceCtrl.getInstance().getLocalMemoryService().getClientType(cusTypeId);
			if(ctForm != null){
				Integer iconId = ctForm.getSignPic();//类型标识符号
				if(iconId != null){
					String lendIcon = KSUtil.getPromptingString("dvList_clienttypeicon_{0}", KSUtil.getString(iconId));
					KSIconsFrom kif = new KSIconsFrom();
					kif.setIcon(lendIcon);//客户类型
					kif.setTip(Messages.cust_type + ":" + ctForm.getTypename());
					dialogList.add(kif);
				}
			}
		}
		
		//访客终端
		String terminalType = dto.getTerminalType();
		if(terminalType != null){
			if(terminalType.equals("tt_ppc")){
				KSIconsFrom kif = new KSIconsFrom();
				kif.setIcon(R.dvList_pad);
				kif.setTip(Messages.history_flatcomputer);
				dialogList.add(kif);
			}else if(terminalType.equals("tt_mb")){
				KSIconsFrom kif = new KSIconsFrom();
				kif.setIcon(R.dvList_phone);
				kif.setTip(Messages.history_hone);
				dialogList.add(kif);
			}
		}
		//--------
		boolean hasFreePhone = KSUtil.isTrue(dto.getHasFreePhone());//是否可以回访
		if(hasFreePhone){
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_freePhone);
			kif.setTip(Messages.free_ruel);
			dialogList.add(kif);
		}
		
		//-----------------来源
		Integer sourceType = dto.getSourceType();
		if(sourceType != null){
			String searchEngine = dto.getSearchEngine();//搜索引擎
			if(NumberUtils.isValueEqualTo(sourceType,2)){//搜索引擎
				searchEngine = searchEngine.toLowerCase();
				String img = getSearchEngineIcon(searchEngine);
				KSIconsFrom kif = new KSIconsFrom();
				kif.setIcon(img);
				String langKey = Messages.getLanguageString(searchEngine);
				kif.setTip(Messages.base_search_engine + ":" + langKey );
				dialogList.add(kif);
			}else if(!NumberUtils.isValueEqualTo(sourceType,6)){//直接访问不显示

				String sKey = getSourceTypeKey(sourceType);
				if(KSUtil.isNotEmpty(sKey)){
					sKey = "dvList_" + sKey;
					String img = R.getLanguageString(sKey);
					KSIconsFrom kif = new KSIconsFrom();
					kif.setIcon(img);
					String langKey = "";
					if(NumberUtils.isIntEqualToValue(7, sourceType) && KSUtil.isNotEmpty(dto.getSourceUrl())){//访问来源未知
						langKey = Messages.getLanguageString("visitor_sourcetype_" + getSourceTypeKey(sourceType));
						langKey += "【" + dto.getSourceUrl() + "】";
						kif.setTip(Messages.visitor_source_type + ":" + langKey );
					}else{
						langKey = Messages.getLanguageString("visitor_sourcetype_" + getSourceTypeKey(sourceType));
						kif.setTip(Messages.visitor_source_type + ":" + langKey );
					}
					dialogList.add(kif);
				}

			}
		}
		
		//----优先级别
		boolean ifKeyword = KSUtil.isTrue(dto.getIfKeyword());//是否关键字
		String priceLevel = dto.getPriceLevel();
		if(ifKeyword && KSUtil.isEmpty(priceLevel)){//关键字
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_ifKeyword);
			kif.setTip(Messages.ifkeyword);
			dialogList.add(kif);
		}else if(KSUtil.isNotEmpty(priceLevel)){//优先级：低，中，高
			String lendIcon = KSUtil.getPromptingString("dvList_price{0}", priceLevel.toLowerCase());
			
			CcConstant.PriceLevel level = CcConstant.PriceLevel.valueOf(R.getLanguageString(priceLevel));
			String levelText = Messages.price_level + ":" + Messages.getLanguageString(level.getDesc());
			
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(lendIcon);//优先级别
			kif.setTip(levelText);
			dialogList.add(kif);
		}
		//-----------------结束
		
		//机器人处理图标
		boolean isRobotReceive = KSUtil.isTrue(dto.getIsRobotReceive());
		if(isRobotReceive){//机器人接待中
			KSIconsFrom kif = new KSIconsFrom();
			kif.setIcon(R.dvList_accessRobot);
			kif.setTip(Messages.robot_service);
			dialogList.add(kif);
		}

		return dialogList;
	}
	
	private String getSearchEngineIcon(String searchEngine){
		String langKey = "";
		// 360 is matched by its key(); the other engines by enum name against the lowercased
		// input. Anything unrecognised gets the generic search icon.
		if(CcConstant.Searchs.so360.key().equals(searchEngine)){
			langKey = CcConstant.Searchs.so360.name();
			langKey = R.getLanguageString("dvList_"+langKey);
		}else if(CcConstant.Searchs.baidu.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.google.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.yahoo.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.sogou.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.soso.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.bing.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.youdao.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.zhongsou.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		} else if(CcConstant.Searchs.goojje.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		} else if(CcConstant.Searchs.gougou.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else if(CcConstant.Searchs.easou.name().equals(searchEngine)){
			langKey = R.getLanguageString("dvList_"+searchEngine);
		}else{
			langKey =	R.getLanguageString("dvList_search");
		}
		return langKey;
	}
	
	
	/**
	 * The switch unboxes sourceType, so it must be non-null; callers here check first. Codes
	 * outside 1 to 10 give "".
	 */
	public static String getSourceTypeKey(Integer sourceType){
		String sKey = "";
		switch(sourceType){
			case 1://外部链接
				sKey = "link";
				break;
			case 2://搜索引擎
				sKey = "VISITOR_SOURCETYPE_SEARCH2";
				break;
			case 3://博客
				sKey = "blog";
				break;
			case 4://论坛
				sKey = "bbs";
				break;
			case 5://朋友推荐
				sKey = "friendly";
				break;
			case 6://直接访问
				sKey = "dirinput";
				break;
			case 7://未知来源
				sKey = "unknown";
				break;
			case 8://邮件跟踪
				sKey = "email";
				break;
			case 9://微信
				sKey = "weixin";
				break;
			case 10://微博
				sKey = "mblog";
				break;
		}
		return sKey;
	}
	
	/**
	 * 移除过长部份
	 * @param gc
	 * @param text -- 显示文本
	 * @param dwidth -- 可使用的显示长度
	 * @return
	 */
	public String truncateText(GC gc,String text,int dwidth){
		// Uses "..." as the suffix.
		return truncateTextWithSuffix(gc, text, dwidth, "...");
	}
	
	/**
	 * 移除过长部份
	 * @param gc
	 * @param text -- 显示文本
	 * @param dwidth -- 可使用的显示长度
	 * @return
	 */
	public String truncateTextWithSuffix(GC gc,String text,int dwidth,String suffix){
		// Estimates the cut point in proportion. Example: 40 characters measuring 400 px with 100
		// px available give pos 10. If that prefix fits, two more characters are dropped, or one
		// when there are 3 or fewer, before the suffix is added.
		text = KSUtil.getString(text);
		try{
			//获取text所显示的字符串的长度
			int len = gc.textExtent(text).x;
			int clen = text.length();
			if(len <= dwidth){
				return text;
			}
			int pos = clen * dwidth/len;
			if(pos > 0){
				text = text.substring(0, pos);
			}
			if(gc.textExtent(text).x <= dwidth){
				clen = text.length();
				// Example: "abc" with "..." becomes "ab...". With an empty suffix nothing extra is
				// dropped.
				if(text.length() <= 3){
					if(KSUtil.isNotEmpty(suffix)){//显示文本尾部追加...
						clen -= 1;
					}
					return text.substring(0, clen) + suffix;
				}
				if(text.length() > 3){
					if(KSUtil.isNotEmpty(suffix)){//显示文本尾部追加...
						clen -= 2;
					}
					text = text.substring(0,clen) + suffix;
				}
				return text;
			}
			clen = text.length();
			len = gc.textExtent(text).x;
			// When the estimate is still too wide, one character is removed at a time until the
			// width is below dwidth. Only a result longer than 3 characters then gets the suffix.
			while(text.length() > 0 && len >= dwidth){
				clen = clen - 1;
				text = text.substring(0, clen);
				len = gc.textExtent(text).x;
			}
			if(text.length() > 3){
				clen = text.length();
				if(KSUtil.isNotEmpty(suffix)){//显示文本尾部追加...
					clen -= 2;
				}
				text = text.substring(0, clen) + suffix;
			}
		}catch(Throwable e){
			// On any failure, the text as last shortened is returned.
			PrintInfoUtil.print(e);
		}
		return text;
	}
	
	
	/**
	 * One tip shell is reused across calls, and openTipTask is a single Runnable. The same
	 * instance lets timerExec(-1, ...) cancel the pending open.
	 */
	private SystemShellTip shellTip;
	private Runnable openTipTask;
	
	/**
	 * 显示提示信息
	 * @param parent
	 * @param text
	 * @param tabBounds
	 */
	public void showTip(Composite parent,String text,Rectangle tabBounds){
		// Null, empty or disposed inputs are ignored. The tip is placed just below tabBounds,
		// which is in parent coordinates.
		if(tabBounds == null || parent == null || text == null || parent.isDisposed() || "".equals(text)) return;
		if(shellTip == null || shellTip.isDisposed()){
			shellTip = new SystemShellTip(parent, parent.getShell());
		}
		
		shellTip.setTipText(text);
		Point tipSize = shellTip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		
		Point pos = parent.toDisplay(new Point(tabBounds.x, tabBounds.y + tabBounds.height));
		Rectangle dpBounds = Display.getCurrent().getClientArea();
		
		// When the tip would run past the display's client area, it is moved up to the bottom.
		// Example: height 1040, y 1000 and a 60 px tip give y 980. x is also shifted by
		// tabBounds.x.
		if(pos.y + tipSize.y > dpBounds.height){//超出屏作大小
			pos.y = dpBounds.height - tipSize.y;
			pos.x += tabBounds.x;
		}

		shellTip.setBounds(pos.x, pos.y, tipSize.x,tipSize.y);
		//取消已排队的打开任务，500毫秒后再打开提示窗口
		shellTip.getDisplay().timerExec(-1, getOpenTipTask());
		// Cancelling first restarts the 500 ms delay on every call, so the tip opens only once the
		// pointer rests.
		shellTip.getDisplay().timerExec(500, getOpenTipTask());
	}
	
	//打开提示框Runnable
	private Runnable getOpenTipTask(){
		if(openTipTask == null){
			openTipTask = new Runnable() {
				@Override
				public void run() {
					if(shellTip != null && !shellTip.isDisposed()){
						shellTip.open();
					}
				}
			};
		}
		return openTipTask;
	}
	
	public void hideTip(){
		// Closes without disposing, so showTip can reuse the same shell.
		if(shellTip != null  && !shellTip.isDisposed()){
			shellTip.close();
		}
	}
	
	/**
	 * State for the second, delayed tip mechanism. The timer task reads these when it fires, so a
	 * later call within 500 ms changes what gets shown.
	 */
	private SystemTip systemTip;
	private Rectangle tipRect;
	private String tipText;
	private Composite tipComposite;
	
	/**
	 * 延迟500显示提示消息
	 * @param parent
	 * @param tipText -- 显示文本
	 * @param tabBounds -- 区域
	 */
	public void showTipAfterDelay(Composite parent,String tipText,Rectangle tabBounds){
		scheduleTip(parent,tipText,tabBounds,true);
	}
	
	/**
	 * 稍后显示提示消息
	 * @param parent
	 * @param tipText -- 显示文本
	 * @param tabBounds -- 区域
	 * @param showFlag
	 */
	public void scheduleTip(Composite parent,String tipText,Rectangle tabBounds,boolean showFlag){
		if(parent == null || tabBounds == null) return;
		// Empty text cancels the pending task and disposes any visible tip. The rectangle is still
		// recorded, and a later fire shows nothing because showSystemTip rejects empty text.
		if((tipText == null||"".equals(tipText))&&(systemTip !=null && !systemTip.isDisposed())){
			Display.getDefault().timerExec(-1, getScheduleTipTask());
		    systemTip.dispose();
		}
		// The same area as last time returns early, so repeated mouse moves inside one tab don't
		// reschedule. clearTip resets tipRect to allow a fresh show.
		if(tipRect != null && tabBounds.equals(tipRect)) return;
		tipRect = tabBounds;
		this.tipText = tipText;
		tipComposite = parent;//指定父控件
		Display.getDefault().timerExec(500, getScheduleTipTask());
	}
	
	private Runnable scheduleTipTask;
	//打开提示框Runnable
	private Runnable getScheduleTipTask(){
		if(scheduleTipTask == null){
			scheduleTipTask = new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread from timerExec and uses the latest parent, text and
					// area.
					if(tipComposite != null && tipText != null && tipRect != null){
						showSystemTip(tipComposite, tipText, tipRect);
					}
				}
			};
		}
		return scheduleTipTask;
	}
	
	/**
	 * 显示提示信息
	 * @param parent
	 * @param text -- 显示文本
	 * @param tabBounds -- 区域
	 */
	private void showSystemTip(Composite parent,String text,Rectangle tabBounds){
		if(tabBounds == null || parent == null || text == null || parent.isDisposed() || "".equals(text)) return;
		// Only one SystemTip exists at a time; the previous one is disposed before a new one is
		// made.
		if(systemTip !=null && !systemTip.isDisposed()){
			systemTip.dispose();
		}
		Shell shell = parent.getShell();
		systemTip = new SystemTip(shell,SWT.NONE);
		// Shown just below the area on the parent's shell, and set to hide itself.
		Point pos = parent.toDisplay(new Point(tabBounds.x, tabBounds.y + tabBounds.height));
		systemTip.setAutoHide(true);
		systemTip.setMessage(text);
		systemTip.setLocation(pos);
		systemTip.setVisible(true);
	}
	
	/**
	 * 清除提示
	 */
	public void clearTip(){
		// Forgets the last area, cancels any pending show and disposes a visible tip. The next
		// scheduleTip then schedules again even for the same area.
		tipRect = null;
		Display.getDefault().timerExec(-1, getScheduleTipTask());
		if(systemTip !=null && !systemTip.isDisposed()){
			systemTip.dispose();
			systemTip = null;
			tipRect = null;
		}
	}
	
	/**
	 * Most recent visitor first. getVisitorHistory returns this list itself, so changes made
	 * through it affect the history here.
	 */
	private LinkedList<TdVisitorInfoForm> visitorHistory = new LinkedList<TdVisitorInfoForm>();
	
	public List<TdVisitorInfoForm> getVisitorHistory(){
		return visitorHistory;
	}
	
	/**
	 * 添加访客到历史访客列表
	 * @param dto
	 */
	public void addVisitorHistory(TdVisitorInfoForm dto){
		updateVisitorHistory(dto,true);
	}
	
	/**
	 * 将访客信息添加至'访客'栏列表中
	 * @param dto
	 */
	public void updateVisitorHistory(TdVisitorInfoForm dto,boolean insert){
		// Removes the first entry with the same visitor ID and inserts dto at the front. With
		// insert false, only visitors already listed are refreshed, and new ones are ignored.
		try{
			String visitorId = dto.getVisitorId();
			//已存在的访客先移除
			if(visitorHistory != null && visitorHistory.size() > 0){
				for(TdVisitorInfoForm vif : visitorHistory){
					String vId = vif.getVisitorId();
					if(vId != null && vId.equals(visitorId)){
						boolean b = visitorHistory.remove(vif);
						PrintInfoUtil.print(" 测试: b : " + b);
						if(b){//已经移除了
							insert = true;
						}
						// Stops iterating right after the removal, which avoids a
						// ConcurrentModificationException from the for-each iterator.
						break;
					}
				}
			}
			
			if(insert){//插入开头
				visitorHistory.add(0,dto);
			}
			PrintInfoUtil.print(" 测试:" + visitorHistory.size());
		}catch(Exception e){
			// Any failure, such as a null dto, is printed, and the history stays as it was.
			PrintInfoUtil.print(e);
		}
	}
	
	private ImageRegistry imageRegistry;
	
	/**
	 * 获取缩放后的缓存图片
	 * @param originImg -- 原始图片
	 * @param imgKey -- 显示缓存key
	 * @param h_w -- 宽高（图片设置大小）
	 * @param width
	 * @return
	 */
	public Image getScaledImage(Image originImg,String imgKey,int h_w,int width){
		if(originImg == null) return null;
		// The cache key is a plain concatenation. Example: "logo" with 32 and 64 gives "logo3264".
		imgKey = imgKey + h_w + width;
		
		if(imageRegistry == null){
			imageRegistry = new ImageRegistry();
		}

		Image showImg = imageRegistry.get(imgKey);
		// Scales to a square h_w by h_w, so width affects only the key. The registry owns the
		// cached images; callers must not dispose them.
		if(showImg == null || showImg.isDisposed()){
			// 数据缩放
			ImageData toImageData = originImg.getImageData().scaledTo(h_w, h_w);
			// 新图
			showImg = new Image(Display.getDefault(), toImageData);
			//缓存起来
			imageRegistry.put(imgKey, showImg);
		}
		return showImg;
	}
	
	/**
	 * 删除缓存图片
	 */
	public void disposeImageCache(){
		if(imageRegistry != null){
			// Disposes the registry together with every image cached through the scaling and
			// avatar loaders.
			imageRegistry.dispose();
		}
	}
	
	/**
	 * 在背景上画白色圆角边框
	 * @param gc
	 * @param bgRect
	 */
	public void drawWhiteBorder(GC gc,Rectangle bgRect){
		// Draws in white, whatever the GC's foreground was, and leaves that colour set.
		gc.setForeground(swtResources.getColor(R.color_white));
		//选择框
		gc.drawRoundRectangle(bgRect.x, bgRect.y, bgRect.width - 1 , bgRect.height - 1, 6, 6);
	}

	/**
	 * 加载头像缩略图
	 * @param headUrl
	 * @return
	 */
	public Image loadAvatarThumbnail(String headUrl,Integer customerId,int width,int height){
		if(KSUtil.isEmpty(headUrl)) return null;
		// The second-last path segment serves as both the local file name and the cache key. The
		// URL needs at least two segments, because this indexing sits outside the try.
		String[] parts = headUrl.split("\\/");
		String v = KSUtil.getString(parts[parts.length - 2]);
		// Replaces the URL's last character with "46". Example: ".../abc123/0" becomes
		// ".../abc123/46", with v = "abc123".
		headUrl = headUrl.substring(0,(headUrl.length() - 1));
		headUrl=headUrl+"46";   //缩略图大小
		
		if(imageRegistry == null){
			imageRegistry = new ImageRegistry();
		}
		
		String headImgKey = v + width + height;
		
		Image headImg = imageRegistry.get(headImgKey);
		
		if(headImg == null || headImg.isDisposed()){
			
			String imagePath = FileUtil.getImagePath() + "/" + customerId + "/" + v;
			
			File imageFile = new File(imagePath);
			
			try{
				// The file under customerId is downloaded only when absent; an existing file is
				// reused as is.
				if(!imageFile.exists()){
					imageFile.getParentFile().mkdirs();
					imageFile.createNewFile();
					Httptools.getFileFromServer(headUrl,imagePath);
				}
				
				Image tempImg;
				try(InputStream inputStream = new FileInputStream(imageFile)){
					tempImg = swtResources.getImage(inputStream);
				}
				
				ImageData toImageData = tempImg.getImageData().scaledTo(width, height);
				headImg = new Image(Display.getDefault(), toImageData);
				imageRegistry.put(headImgKey, headImg);
				
				// Only the scaled copy is cached. The full-size decoded image is disposed here,
				// and a failure leaves the method returning null.
				tempImg.dispose();
				
			}catch(Exception e){
				PrintInfoUtil.print("微信头像 path:" + imageFile,e);
			}

		}
		
		return headImg;
	}
	/**
	 * 加载头像
	 * @param headUrl
	 * @return
	 */
	public Image loadAvatarImage(String headUrl,Integer customerId,Long fileSize){
		if(KSUtil.isEmpty(headUrl)) return null;
		String[] parts = headUrl.split("\\/");
		// The last path segment serves as both the file name and the cache key. The key ignores
		// customerId, so equal file names share one cached image.
		String v = KSUtil.getString(parts[parts.length - 1]);
		 headUrl = Httptools.getCoreHost() + "/" + headUrl;
		
		if(imageRegistry == null){
			imageRegistry = new ImageRegistry();
		}
		String headImgKey = v;
		
		Image headImg = imageRegistry.get(headImgKey);

		if(headImg == null  || headImg.isDisposed()){

			String imagePath = FileUtil.getImagePath() + "/" + customerId + "/" + v;

			File imageFile = new File(imagePath);

			try{

				// Downloads again when the file is missing or its length differs from the expected
				// fileSize.
				if(!imageFile.exists()||!NumberUtils.isLongValueEqual(fileSize, imageFile.length())){

					imageFile.getParentFile().mkdirs();

					imageFile.createNewFile();

					Httptools.getFileFromServer(headUrl,imagePath);
				}

				Image tempImg;
				try(InputStream inputStream = new FileInputStream(imageFile)){
					tempImg = swtResources.getImage(inputStream);
				}

				// The decoded image is cached unscaled and owned by the registry.
				headImg = tempImg;

				imageRegistry.put(headImgKey, headImg);
				
			}catch(Exception e){

				PrintInfoUtil.print("微信头像 path:" + imageFile,e);

			}

		}

		return headImg;
	}

	public String downloadSoundFile(String url){
		String filePath = null;
		try {
			// The URL is split on '&'. The second part is read as a type and the last part is the
			// download location. Example: "x&amr&/voice/a1.amr" saves to "a1.amr" under the sound
			// path.
			String[] arrString=url.split("&");
			if(arrString!=null&&arrString.length>0){
				String type=arrString[1];
				String name=arrString[arrString.length-1];
				String[] regName=name.split("/");
				String fileName=regName[regName.length-1];

		    	filePath = FileUtil.getSoundPath() + "/"+ fileName ;
				File file = new File(filePath);
				
				// An existing file is returned without downloading. Any failure, including fewer
				// than two '&' parts, is printed and null returned.
				if(!file.exists()){
					file.getParentFile().mkdirs();
					file.createNewFile();
					Httptools.getFileFromServer(name,filePath);
				}			
				return filePath;
			}

		} catch (Exception e) {
			PrintInfoUtil.print(" 下载音频",e);
		}
		return filePath;
	}

	public boolean isDownloadRetryEnabled(){
		return myDao.getBooleanConfigValue("a_dl_re");
	}
}
