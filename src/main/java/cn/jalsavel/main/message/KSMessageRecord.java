/*
 * Shows a chat record in an embedded SWT browser, under a header with a title and a 'more' link.
 * The page and its JavaScript helpers are built as one string and loaded once. Java then drives
 * the page through script calls such as appendHtml, refreshMsg or setPreDialog, with text passed
 * through escapeJs so it fits inside single-quoted literals. The page talks back by setting
 * document.title to a prefixed value, which the title listener parses to resend a message, load
 * the earlier dialog record or load a pre-dialog. When appendHtml2 or showPreRecord gets false
 * from its script call, the page is rebuilt and the call is posted again about 100 ms later on the
 * UI thread.
 */
package cn.jalsavel.main.message;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.exception.ClientException;
import cn.jalsavel.frame.listener.MouseClickListener;
import cn.jalsavel.frame.widgets.KsEnableVisiblePanel;
import cn.jalsavel.main.KSHtmlPlayer;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.resource.SWTResourceManager;
import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.weixin.WxDialogInfoHisForm;
import cn.jalsavel.web.form.weixin.WxDialogRecordForm;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Of the panel lifecycle hooks, only createControls does real work; the others are empty or return
 * false.
 */
public class KSMessageRecord extends KsEnableVisiblePanel implements ResourceUiInterface {

	/**
	 * Created invisible and empty in createControls, and nothing else in this class puts content
	 * in it.
	 */
	private Composite hiddenPanel;
	/**
	 * Holds the generated page, and every script call here goes through it, so createControls must
	 * have run before any public method is used.
	 */
	private Browser browser;
	private Composite headerPanel;

	/**
	 * Record id passed by the 'more' link. It is set only when showRecord gets listType 2 and
	 * stays null until then, so an earlier click passes null.
	 */
	private Integer currentRecId;

	public KSMessageRecord(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void createControls() {
		// One-column grid that stacks the header, the hidden panel and the browser top to bottom
		// in creation order.
		setLayout(frameUtil.createGridLayout(1));
		createHeader();

		hiddenPanel = new Composite(this, SWT.NONE);
		hiddenPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hiddenPanel.setVisible(false);

		browser = new Browser(this, SWT.NONE);
		// FILL_BOTH lets the browser take all the space left below the header and the hidden
		// panel.
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		SWTUtil.appendContextMenuJs(browser);

		loadHtml();
		addTitleListener();
	}

	private void addTitleListener() {
		browser.addTitleListener(new TitleListener() {

			@Override
			public void changed(TitleEvent event) {
				try {

					String title = event.title;

					// Resend signal from the failure icon or reSendMsg. 'LOCALID=' has 8
					// characters, so for the title 'LOCALID=123', substring(8) gives '123'.
					if (title != null && title.startsWith("LOCALID=")) {
						String localId = title.substring(8, title.length());
						PrintInfoUtil.print("点击重新发送的localId：" + localId);
						// The title is cleared after the resend so that a later click on the same
						// message sets a title that differs from the current one.
						if (KSUtil.isNotEmpty(localId)) {
							MainCtrl.getInstance().getMessageCtrl().resendMessage(Long.parseLong(localId));
							browser.execute("document.title='';");
						}
					} else if (title != null && title.startsWith("QHIS=")) {
						// Earlier-record signal from qHisRec. 'QHIS=' has 5 characters, so
						// 'QHIS=456' yields '456'; a non-numeric value makes Long.valueOf throw,
						// and the outer catch logs it.
						String preRecId = title.substring(5, title.length());
						PrintInfoUtil.print("前一次对话记录preRecId：" + preRecId);
						if (KSUtil.isNotEmpty(preRecId)) {
							browser.execute("document.title='';");
							MainCtrl.getInstance().getMessageCtrl().queryPreRecord(Long.valueOf(preRecId));
						}
					} else if (title != null && title.startsWith("showPreDialog_recId=")) {
						// Pre-dialog signal from showDialog. trimToNull turns a blank or
						// whitespace-only id into null, so nothing is queried.
						String dialRecId =StringUtils.trimToNull(title.substring("showPreDialog_recId=".length()));
						if (dialRecId != null) {
							browser.execute("document.title='';");
							// 点击预对话记录触发的事件
							Long recId = Long.valueOf(dialRecId);
							// The callback gets either a WxDialogInfoHisForm, whose preRecid
							// drives the pre-dialog link, or a list of records to render; any
							// other result type is ignored.
							KSMicroCtrl.getInstance().queryPreDialog(recId,new KsCommCommandImpl(browser.getShell()){
								@Override
								public void onSuccess(Object obj) {
									if(obj instanceof WxDialogInfoHisForm){
										WxDialogInfoHisForm dialogForm = (WxDialogInfoHisForm)obj;
										showPreDialog2(dialogForm.getPreRecid());
									}else if(obj instanceof List){
										//回显预对话记录
										List<WxDialogRecordForm> list=(List<WxDialogRecordForm>)obj;
										setPreDialog2(list);
									}
								}	
								@Override
								public void onFailure(Throwable e){
									// On failure the busy state is cleared, and
									// showPreDialog2(null) hides the pre-dialog link row.
									super.setBusy(false);
									PrintInfoUtil.print(e);
									showPreDialog2(null);
								}
							});
						
						}
					}
				} catch (Throwable e) {
					// Catching Throwable keeps a parse or call failure inside the SWT title event
					// from escaping the listener; the failure is only logged.
					PrintInfoUtil.print(e);
				}
			}
		});
		// KSHtmlPlayer is handed the same browser; the instance is not kept in a field here.
		new KSHtmlPlayer(this.browser);
	}

	/**
	 * Writes preRecId as a bare JS literal: null becomes showPreDialog(null), which hides the link
	 * row, and 789 becomes showPreDialog(789). It goes through executeScript, so it may be called
	 * off the UI thread.
	 */
	public void showPreDialog2(Long preRecId) {
		// 回显预对话记录标识
		executeScript("showPreDialog(" + preRecId + ")");
	}

	public void setPreDialog2(List<WxDialogRecordForm> list) {
		// A null list does nothing. An empty list leaves recId null, and the page's setPreDialog
		// returns at once on a null recId.
		if (list == null) {
			return;
		}

		try {
			StringBuilder sb = new StringBuilder();
			String insertTime = "";
			Long recId = null;
			// The time header and recId come from the first record only, while each record adds
			// its rendered div. For three records, one header and three divs are sent.
			for (WxDialogRecordForm rf : list) {
				if (recId == null) {
					insertTime = Messages.micro_inserttime + "：" + KSUtil.dateToTimestampString(rf.getSendTime());
					recId = rf.getRecId();
				}
				sb.append(HtmlUtil.parseHtmlMessage2Div(rf, rf.getRecType()));
			}

			// The content passes through escapeJs because it sits inside single quotes; recId is
			// inserted bare, as a number or null.
			executeScript("setPreDialog(" + recId + ",'" + escapeJs(sb.toString()) + "','" + insertTime + "')");
		} catch (Exception e) {
			PrintInfoUtil.print(e);
		}

	}

	/**
	 * Builds the header row, with the record title on the left and the 'more' link on the right;
	 * showRecord shows it only for listType 2.
	 */
	private void createHeader() {
		// 标题
		headerPanel = new Composite(this, SWT.NONE);
		headerPanel.setBackground(swtResources.getColor(R.color_bluee8));

		headerPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns, one for the title and one for the link, with 5-pixel margins on each side.
		GridLayout headerLayout = frameUtil.createGridLayout(2);
		headerLayout.marginLeft = 5;
		headerLayout.marginRight = 5;
		headerPanel.setLayout(headerLayout);
		Label titLabel = projectGuiUtil.createLabel(headerPanel, SWT.NONE);
		titLabel.setText(Messages.dl_colleague_record);
		titLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		titLabel.setBackground(swtResources.getColor(R.color_bluee8));
		final CLabel moreLabel = projectGuiUtil.createCLabel(headerPanel, SWT.RIGHT);
		moreLabel.setText(Messages.base_more);
		moreLabel.setImage(swtResources.getImage(R.base_more));
		moreLabel.setToolTipText(Messages.base_more);
		moreLabel.setBackground(swtResources.getColor(R.color_bluee8));
		GridData moreData = new GridData(GridData.FILL_HORIZONTAL);
		// FILL_HORIZONTAL combined with right alignment pushes the link against the right edge.
		moreData.horizontalAlignment = SWT.RIGHT;
		moreLabel.setLayoutData(moreData);

		moreLabel.addMouseListener(new MouseClickListener() {

			@Override
			public void mouseClick(MouseEvent e) {
				// Only button 1 opens more records, using the id saved by showRecord.
				if (e.button == 1) {
					MainCtrl.getInstance().showMoreRecords(currentRecId);
				}
			}
		});

		moreLabel.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseEnter(MouseEvent e) {
				// Shows a hand cursor while the pointer is over the link.
				moreLabel.setCursor(swtResources.getCursor(KS.HAND));
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// Setting null restores the default cursor.
				moreLabel.setCursor(null);
			}

		});
	}

	/**
	 * Replaces the whole page, so any messages already shown are discarded.
	 */
	public void loadHtml() {
		browser.setText(buildPageHtml());
	}

	/**
	 * The page has one messageHistory div that holds all content, plus a hidden script block that
	 * defines the functions Java calls through browser.execute.
	 */
	public String buildPageHtml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		// Makes links inside messages open in a new window instead of replacing this page.
		sb.append("<BASE target=_blank >");
		sb.append("		<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
		sb.append(HtmlUtil.loadMessageRecordStyle(LocalSourceCtrl.getInstance().getLocalMemoryService().getChatFontColor()));
		sb.append(HtmlUtil.loadPreRecAreaStyle());
		sb.append("<style type=\"text/css\">");
		// Icon URLs are absolute file URLs: the resource directory with backslashes turned into
		// slashes, followed by each image's relative path.
		sb.append(".pre_dia_icon{background:url(file:///"+SWTResourceManager.getDir().replace("\\", "/")+swtResources.getImagePath(R.microImg_predialog)+") no-repeat;}");
		sb.append(".msg_status_fail{background:url(file:///"+SWTResourceManager.getDir().replace("\\", "/")+swtResources.getImagePath(R.base_err)+") center 2px no-repeat;" +
				   "padding:0px;width:16px;height:16px;float:left;cursor:pointer;}");
		sb.append(".msg_remark{margin:7px 0px 0px 3px; padding-left: 1px;}");
		sb.append(".remarkTitle{font-weight:bold;font-size: 13px;color: #008000;}");
		sb.append(".remarkContent{color: #666;font-size: 13px;padding-left: 15px;}");
		sb.append("</style>");
		sb.append("</head>");
		sb.append("<body id='ksHistoryBody'>");
		sb.append("\n");
		sb.append("<div id='messageHistory' contentEditable=false style='word-break:break-all; width:100%; height:100%; overflow-x:hidden;padding:0 0 5px 0 '></div>");
		sb.append("<div style=\"display:none\"><script language='javascript'>");
		sb.append("\n");
		sb.append("ksBody=document.getElementById('ksHistoryBody'); ");
		sb.append("\n");
		sb.append("mh=document.getElementById('messageHistory'); ");
		sb.append("\n");
		// Empties messageHistory and sets the title to 'stop_id='; the Java title listener here
		// has no branch for that prefix.
		sb.append("function clearMessageHistory(){mh.innerHTML=''; document.title='stop_id=';}");
		sb.append("\n");
		// Inserts an HTML string at one of four positions and returns the node at that position.
		// It uses insertAdjacentHTML when the element has it and a DOM Range fragment otherwise;
		// any other position throws.
		sb.append("var insertHtml = function(where, el, html){");
		sb.append("	where = where.toLowerCase();   ");
		sb.append("	if(el.insertAdjacentHTML){   ");
		sb.append("	     switch(where){   ");
		sb.append("	         case 'beforebegin':   ");
		sb.append("	             el.insertAdjacentHTML('BeforeBegin', html);   ");
		sb.append("	             return el.previousSibling;   ");
		sb.append("	         case 'afterbegin':   ");
		sb.append("	             el.insertAdjacentHTML('AfterBegin', html);   ");
		sb.append("	             return el.firstChild;   ");
		sb.append("	         case 'beforeend':   ");
		sb.append("	             el.insertAdjacentHTML('BeforeEnd', html);   ");
		sb.append("	             return el.lastChild;   ");
		sb.append("	         case 'afterend':   ");
		sb.append("	             el.insertAdjacentHTML('AfterEnd', html);   ");
		sb.append("	             return el.nextSibling;   ");
		sb.append("	     }");
		sb.append("	     throw 'Illegal insertion point -> \"' + where + '\"';   ");
		sb.append("	}");
		sb.append("	var range = el.ownerDocument.createRange();  ");
		sb.append("   var frag;   ");
		sb.append("   switch(where){   ");
		sb.append("     case 'beforebegin':   ");
		sb.append("        range.setStartBefore(el);   ");
		sb.append("        frag = range.createContextualFragment(html);   ");
		sb.append("        el.parentNode.insertBefore(frag, el);   ");
		sb.append("        return el.previousSibling;   ");
		sb.append("     case 'afterbegin':   ");
		// With no existing child there is no node to anchor the range to, so innerHTML is set
		// directly.
		sb.append("        if(el.firstChild){   ");
		sb.append("            range.setStartBefore(el.firstChild);   ");
		sb.append("            frag = range.createContextualFragment(html);   ");
		sb.append("            el.insertBefore(frag, el.firstChild);   ");
		sb.append("            return el.firstChild;   ");
		sb.append("        }else{   ");
		sb.append("            el.innerHTML = html;   ");
		sb.append("            return el.firstChild;   ");
		sb.append("        }   ");
		sb.append("    case 'beforeend':   ");
		sb.append("        if(el.lastChild){   ");
		sb.append("            range.setStartAfter(el.lastChild); ");
		sb.append("			 frag = range.createContextualFragment(html);   ");
		sb.append("            el.appendChild(frag);   ");
		sb.append("            return el.lastChild;   ");
		sb.append("        }else{   ");
		sb.append("            el.innerHTML = html;   ");
		sb.append("            return el.lastChild;   ");
		sb.append("        }");
		sb.append("    case 'afterend':   ");
		sb.append("       range.setStartAfter(el);   ");
		sb.append("        frag = range.createContextualFragment(html);   ");
		sb.append("        el.parentNode.insertBefore(frag, el.nextSibling);   ");
		sb.append("        return el.nextSibling;   ");
		sb.append("    }   ");
		sb.append("    throw 'Illegal insertion point -> \"' + where + '\"';   ");
		sb.append("};");
		/**
		 * <br>方法名：refreshMsg
		 * <br>描述：刷新某一条消息
		 * <br>参数：@param id
		 * <br>参数：@param value
		 * <br>返回值类型: void
		 */
		sb.append("function refreshMsg(id,value){ ");
		sb.append("	if(!id)return;");
		// Looks the id up as given, then with a 'msg_' prefix. The height is pinned to the current
		// pixel height before the content is replaced, so the row keeps its size.
		sb.append("	var div=document.getElementById(id)||document.getElementById('msg_'+id);");
		sb.append("	if(div){");
		sb.append("		div.style.height=div.offsetHeight+'px';");
		sb.append("		div.innerHTML=value?value:'';");
		sb.append("}}");
		sb.append("function alerphone(){ alert(\""+Messages.phone_look+"\"); }");
		/**
		 * <br>方法名：appendHtml
		 * <br>描述：追加html到历史会话
		 *	参数：@param value
		 *	返回值类型: void
		 */
		sb.append("function appendHtml(value){ "); 
		// Adds the HTML at the end of messageHistory, then scrolls the body to the bottom.
		sb.append("	insertHtml('beforeend',mh,value);");
		sb.append("	document.body.scrollTop=document.body.scrollHeight;");//追加消息后自动滚动到最底部
		sb.append("}");
		
		// Marks the message's 'out_'+id wrapper with status 14 and puts a clickable failure icon
		// before the 'msg_'+id element. If the wrapper already had status 14 and its parent
		// already holds an icon, it returns early, so repeated calls leave one icon.
		sb.append("function addReSendIcon(id){ ");
		sb.append("	var o=document.getElementById('msg_'+id); ");
		sb.append("	if(o){ ");
		sb.append("		var p=o.parentNode; ");
		sb.append("		var out=document.getElementById('out_'+id); ");
		sb.append("		if(out.getAttribute('status')==").append(14).append("){");
		sb.append("			if(p.innerHTML.indexOf('msg_status_fail')!=-1){return;}"); //已经有了!break;
		sb.append("		}else{");
		sb.append("			out.setAttribute('status','").append(14).append("'); ");
		sb.append("		}");
		sb.append("		var msg_status = document.createElement('div'); ");
		sb.append("		msg_status.title='").append(Messages.message_send_clkresend).append("'; ");
		sb.append("		p.style.paddingLeft='0px'; ");
		sb.append("		p.insertBefore(msg_status,o); ");
		
		// Clicking the icon sends 'LOCALID='+id through the title to the Java resend handler.
		sb.append("		msg_status.onclick=function(){");
		sb.append("\t\t\tdocument.title='LOCALID='+id; ");
		sb.append("		}; ");
		sb.append("		msg_status.className='msg_status_fail'; ");
		sb.append("	} ");
		sb.append("}");
		/**
		 * <br>方法名：reSendMsg
		 * <br>描述：重新发送消息
		 *	参数：@param id 
		 *	返回值类型: void
		 */
		sb.append("function reSendMsg(id,obj){ ");
		// Acts only while the element's class is 'reSend' and then switches it to 'reSended', so a
		// second click does not resend.
		sb.append("	if(obj.className=='reSend'){");
		sb.append("		document.title='LOCALID='+id;");
		sb.append("		obj.className='reSended';");
		sb.append("	};");
		sb.append("}");
		/**
		 * <br>方法名：delReSendMsg
		 * <br>描述：删除对于的当前div【重新发送】
		 *	参数：@param id 
		 *	返回值类型: void
		 */
		sb.append("function delReSendMsg(id){ ");
		// Removes the whole 'out_'+id wrapper if it exists.
		sb.append("	var out = document.getElementById('out_'+id); ");
		sb.append("	if(out)out.parentNode.removeChild(out); ");
		sb.append("}");
		/**
		 * <br>方法名：loadReSendIcon
		 * <br>描述：加载重新发送按钮
		 *	参数：
		 *	返回值类型: void
		 */
		sb.append("function loadReSendIcon(){ ");
		// Re-adds icons by scanning the direct DIV children that have status '14'. An id like
		// 'out_42' loses its 4-character 'out_' prefix through substring(4), giving 42.
		sb.append("	var nodes=document.getElementById('messageHistory').childNodes;");
		sb.append("	for(i=0;i<nodes.length;i++){");
		sb.append("		if(nodes[i]&&nodes[i].tagName=='DIV'&&nodes[i].getAttribute('status')=='14'){");
		sb.append("			var outid=nodes[i].id;");
		sb.append("			if(outid){");
		sb.append("					addReSendIcon(outid.substring(4,outid.length));");
		sb.append("			}");
		sb.append("		}");
		sb.append("	}");
		sb.append("}");
		sb.append("function appendTopHtml(value){ ");
		// Shows ksPreRecArea and replaces its content; that element exists only after
		// appendPreHtml has run.
		sb.append("	var o = document.getElementById('ksPreRecArea');");
		sb.append("	o.style.display='';");
		sb.append("	o.innerHTML=value;");
		sb.append("}");
		sb.append("function appendPreHtml(time,pid){ ");
		// Puts the earlier-record area and its panel in front of the existing history; the panel's
		// link calls qHisRec with pid.
		sb.append("	mh.innerHTML='<div id=ksPreRecArea></div><div id=\"ksPreRecPanel\"><div id=ksPreRecAreaLeft><span id=ksPreRecAreaTitle>").append(Messages.dialog_record_predis).append("：")
																										.append("</span><span class=\"ksPreRecAreaTime\">'+time+'</span></div><DIV id=\"ksPreRecAreaRight\"><DIV class=\"ksPreRecAreaLink\" onclick=qHisRec('+pid+');>").append(Messages.dialog_record_show).append("</DIV></DIV></DIV>'+mh.innerHTML;");
		sb.append("}");
		
		/**
		 * <br>方法名：qHisRec
		 * <br>描述：点击前一次对话记录【显示】
		 *	参数：@param pid
		 *	返回值类型: void
		 */
		sb.append("function qHisRec(pid){");
		// Sends 'QHIS='+pid when pid is set, and swaps the link for a loading image until qHisSucc
		// or qHisErr replaces it.
		sb.append("	if(pid)document.title='QHIS='+pid;");
		sb.append("	document.getElementById('ksPreRecAreaRight').innerHTML='<img src=\"file:///"+SWTResourceManager.getDir().replace("\\", "/")+swtResources.getImagePath(R.base_loading)+"\" width=\"30\" height=\"30\">';");
		sb.append("}");
		/**
		 * <br>方法名：hHisRec
		 * <br>描述：点击前一次对话记录【隐藏】
		 *	参数：@param pid
		 *	返回值类型: void
		 */
		sb.append("function hHisRec(pid){");
		// Empties and hides the loaded earlier records, then restores the original label and the
		// 'show' link.
		sb.append("	document.getElementById('ksPreRecArea').innerHTML='';");
		sb.append("	document.getElementById('ksPreRecArea').style.display='none';");
		sb.append("	document.getElementById('ksPreRecAreaTitle').innerHTML='").append(Messages.dialog_record_predis).append("：").append("';");
		sb.append("	document.getElementById('ksPreRecAreaRight').innerHTML='<DIV class=\"ksPreRecAreaLink\" onclick=qHisRec('+pid+');>").append(Messages.dialog_record_show).append("</DIV>';");
		sb.append("}");

		/**
		 * <br>方法名：qHisSucc
		 * <br>描述：显示前一次会话记录成功
		 *	参数：@param pid
		 *	参数：@param link
		 *	返回值类型: void
		 */
		sb.append("function qHisSucc(pid,link){");
		// Switches the label to the success text and the link to one that calls hHisRec.
		sb.append("	document.getElementById('ksPreRecAreaTitle').innerHTML='").append(Messages.dialog_record_succ).append("：").append("';");
		sb.append("	document.getElementById('ksPreRecAreaRight').innerHTML='<DIV class=\"ksPreRecAreaLink\" onclick=hHisRec('+pid+');>").append(Messages.dialog_record_hide).append("</DIV>';");
		sb.append("}");
		/**
		 * <br>方法名：qHisErr
		 * <br>描述：显示前一次会话记录失败
		 *	参数：@param str
		 *	返回值类型: void
		 */
		sb.append("function qHisErr(str){");
		// Replaces the left side with the no-record text and removes the link; the argument is not
		// used.
		sb.append("	document.getElementById('ksPreRecAreaLeft').innerHTML='<div class=\"ksPreRecAreaNoRec\">").append(Messages.dialog_record_err).append("</div>';");
		sb.append("	document.getElementById('ksPreRecAreaRight').innerHTML='';");
		sb.append("}");
		/**
		 * <br>方法名：appendPreRecHtml
		 * <br>描述：显示前一次会话记录
		 *	参数：@param recStr
		 *	返回值类型: void
		 */
		sb.append("function appendPreRecHtml(recStr){ ");
		// Replaces the whole ksPreRecPanel, including its label and link.
		sb.append("	document.getElementById('ksPreRecPanel').innerHTML=recStr;");
		sb.append("	document.body.scrollTop=document.body.scrollHeight;");
		sb.append("}");
		/**
		 * <br>方法名：appendRemarkMsg
		 * <br>描述：追加备注消息
		 *	参数：@param msg
		 *	返回值类型: void
		 */
		sb.append("function appendRemarkMsg(msg){");
		// A JS string replace with a string pattern changes only the first single quote into a
		// double quote.
		sb.append("	if(msg)msg=msg.replace(\"'\", \"\\\"\");");
		sb.append("	insertHtml('beforeend',mh,'<div class=\"msg_remark\"><span class=\"remarkTitle\">[").append(Messages.dialog_remark).append("]：</span><div class=\"remarkContent\">'+msg+'</div></div>');");
		sb.append("}");
		
		HtmlUtil.appendContextMenuJs(sb);
		
		sb.append(HtmlUtil.loadMessageRecordRobotFunction());
		// Link placed in the pre-dialog row; clicking it runs showDialog on the link itself.
		sb.append("var preHTML='<span class=\"pre_dia_icon\" style=\"color:#0661E3;padding-left:16px;font-size:13px;cursor: pointer;\" onclick=\"showDialog(this)\">"+Messages.micro_predialog+"</span>';");
		// On first use with a truthy recId, creates the preDialogDiv row at the top of
		// messageHistory. A falsy recId hides the row; otherwise the link is restored and recId is
		// stored as an attribute for showDialog to read.
		sb.append("function showPreDialog(recId){");
		sb.append("var pd=document.getElementById('preDialogDiv');");
		sb.append("if(!pd){");
		sb.append("if(!recId)return;");
		sb.append("pd=document.createElement('div');");
		sb.append("pd.id='preDialogDiv';");
		sb.append("pd.style.cssText='padding:4px 0px 0px;width:100%;text-align:center;';");
		sb.append("mh.insertBefore(pd,mh.firstChild);");
		sb.append("}");
		sb.append("if(!recId){");
		sb.append("pd.style.display='none';");
		sb.append("}else{");
		sb.append("pd.innerHTML=preHTML;");
		sb.append("pd.style.display='';");
		sb.append("pd.setAttribute('recId',recId);");
		sb.append("}");
		sb.append("}");
		sb.append("function showDialog(obj){");
		// Reads recId from the row, sends 'showPreDialog_recId='+recId through the title, and
		// turns the link into a loading image.
		sb.append("document.title='showPreDialog_recId='+obj.parentNode.getAttribute('recId');");
		sb.append("obj.className='';");
		sb.append("obj.innerHTML='<img src=\"file:///"+SWTResourceManager.getDir().replace("\\", "/")+swtResources.getImagePath(R.base_loading)+"\" width=\"30\" height=\"30\">';");
		sb.append("}");
		
		// Keeps one 'dialog'+recId block per record, placed right after preDialogDiv or at the
		// top. The time header is added only when the block is created, and later calls with the
		// same recId append more content.
		sb.append("function setPreDialog(recId,content,title){");
		sb.append("if(!recId || !content)return;");
		sb.append("var pd=document.getElementById('dialog'+recId);");
		sb.append("if(!pd){");
		sb.append("pd=document.createElement('div');");
		sb.append("pd.id='dialog'+recId;");
		sb.append("if(title){");
		sb.append("var tdiv=document.createElement('div');");
		sb.append("tdiv.style.cssText='padding:8px 0px 2px 2px;text-align:left;border-bottom:1px dashed #999;';");
		sb.append("tdiv.innerHTML='<span style=\"color:#555;padding-left:16px;background:url(file:///"+SWTResourceManager.getDir().replace("\\", "/")+swtResources.getImagePath(R.microImg_time)+") no-repeat 2px center;\">'+title+'</span>';");
		sb.append("pd.appendChild(tdiv);");
		sb.append("}");
		sb.append("var f=document.getElementById('preDialogDiv');");
		sb.append("if(f){");
		sb.append("mh.insertBefore(pd,f.nextSibling);");
		sb.append("}else{");
		sb.append("mh.insertBefore(pd,mh.firstChild);");
		sb.append("}");
		sb.append("}");
		sb.append("pd.innerHTML+=content;");
		sb.append("}");
		
		
		sb.append(HtmlUtil.createVoiceJS());
		sb.append("</script></div>");
		sb.append("</body>");
		sb.append("</html>");
		return sb.toString();
	}

	/**
	 * Clears the history first, so callers append records afterwards. listType 2 saves the id for
	 * the 'more' link and shows the header; any other type hides the header and, when recordId is
	 * null, shows the no-record notice.
	 */
	public void showRecord(Long recordId, int listType, boolean isMoreFlag, String messageId) {
		PrintInfoUtil.print("显示 showType :" + listType + " recId : " + recordId + " socre: " + messageId);
		browser.execute("clearMessageHistory()");
		if (listType == 2) {
			// The Long is converted through its string form, for example 1024L becomes '1024' and
			// then 1024.
			currentRecId = KSUtil.getInteger(recordId + "");
			headerPanel.setVisible(true);
		} else {
			if (recordId == null) {
				this.appendHtml2(HtmlUtil.getNoRecordHtml(Messages.base_isnotvisitor));
			}
			headerPanel.setVisible(false);

		}
		// Lays the panel out again after the header's visibility has changed.
		this.layout();
	}

	public void clearMessages() {
		browser.execute("clearMessageHistory()");
	}

	public void refreshMessage(final String id, final String value) {
		// Runs later on the UI thread through asyncExec, so it may be called from any thread;
		// value is escaped, but id is not.
		browser.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				browser.execute("refreshMsg('" + id + "','" + escapeJs(value) + "')");
			}
		});
	}

	/**
	 * Returns the result of the first attempt. When that is false, the page is rebuilt, losing
	 * earlier content, and a Job scheduled after 100 ms posts the same append to the UI thread;
	 * the retry's result is only logged.
	 */
	public boolean appendHtml2(String html) {
		// Kept final so the retry closure can reuse the same escaped text.
		final String escaped = escapeJs(html);
		boolean b = browser.execute("appendHtml('" + escaped + "')");

		PrintInfoUtil.print("recordBrowser 添加内容  bool： " + b + "  escaped: " + escaped);
		if (b == false) {
			browser.setText(buildPageHtml());
			Job job = new Job("reloadRecordBrowser") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// The Job runs off the UI thread, so the browser call is posted with
						// asyncExec.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								try {
									boolean b = browser.execute("appendHtml('" + escaped + "')");
									PrintInfoUtil.print("recordBrowser 添加内容  222 b: " + b + "  " + escaped);
								} catch (Throwable e1) {
									PrintInfoUtil.print("recordBrowser 添加内容 ", new ClientException(9600, e1));
								}
							}
						});
					} catch (Throwable e) {
						PrintInfoUtil.print("添加内容", new ClientException(9600, e));
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule(100);
		}
		return b;
	}

	/**
	 * Sends the formatted time and the id as quoted strings; returns browser.execute's result.
	 */
	public boolean appendPreRecord(Long preRecId, Date preDiaTime) {
		String time = KSUtil.dateToString(preDiaTime);
		String pid = preRecId + "";
		boolean b = browser.execute("appendPreHtml('" + time + "','" + pid + "')");
		return b;
	}

	/**
	 * Returns false without touching the page if either argument is null. Otherwise it follows the
	 * same rebuild-and-retry pattern as appendHtml2.
	 */
	public boolean showPreRecord(final Long preRecId, final Date preDiaTime) {
		if (preDiaTime != null && preRecId != null) {
			
			boolean b = appendPreRecord(preRecId, preDiaTime);
			if(!b){
				browser.setText(buildPageHtml());
				Job job = new Job("reloadRecordBrowser") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									try {
										appendPreRecord(preRecId, preDiaTime);
									} catch (Throwable e1) {
										PrintInfoUtil.print("appendPreHtml 显示最近一次对话记录 ", new ClientException(9600, e1));
									}
								}
							});
						} catch (Throwable e) {
							PrintInfoUtil.print("显示最近一次对话记录", new ClientException(9600, e));
						}
						return Status.OK_STATUS;
					}
				};
				job.schedule(100);
			}
			return b;
		} else {
			return false;
		}
	}

	/**
	 * A null or empty list shows the error text. Otherwise every record is rendered, the label
	 * switches to success with recordId as the hide target, and the HTML fills the top area.
	 */
	public void showHistoryRecords(List<OcHdDialogRecordForm> list, Long recordId) {
		if (list == null || list.size() == 0) {
			browser.execute("qHisErr();");
		} else {
			PrintInfoUtil.print("查询回来的对话记录:" + list.size());
			StringBuffer recsBuff = new StringBuffer();
			for (OcHdDialogRecordForm dialogRecordForm : list) {
				recsBuff.append(HtmlUtil.parseHtmlMessage2Div(dialogRecordForm, dialogRecordForm.getRecType()));
			}
			browser.execute("qHisSucc('" + recordId + "');");
			this.appendTopRecords(recsBuff.toString());
		}
	}

	/**
	 * Escaped because it sits in a single-quoted literal; returns browser.execute's result.
	 */
	public boolean appendTopRecords(String html) {
		html = escapeJs(html);
		boolean b = browser.execute("appendTopHtml('" + html + "')");
		return b;
	}

	/**
	 * Makes text fit a single-quoted JS literal: each backslash is doubled, each quote gets a
	 * backslash, and CR and LF become spaces. For example, the text a'b, a line break, c becomes
	 * a\'b c. Null and empty strings come back unchanged.
	 */
	public String escapeJs(String str) {
		if (str == null || str.isEmpty()) { return str; }
		return str.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'").replaceAll("\r", " ").replaceAll("\n", " ");
	}

	/**
	 * No skin-dependent work; colors and images are set once at creation.
	 */
	@Override
	public void refreshSkin() {
	}

	@Override
	public void initData() {

	}

	@Override
	public boolean saveOrUpate() {
		// Nothing to save, so it reports false.
		return false;
	}
	/**
	 * 执行Js脚本
	 * 
	 * @param script
	 */
	public void executeScript(final String script) {
		// Blank or null scripts are dropped. Others run later on the UI thread via asyncExec, so
		// callbacks on other threads can use this method.
		final String trimmed=StringUtils.trimToNull(script);
		if(trimmed==null)return;
		browser.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				browser.execute(trimmed);
			}
		});

	}

}
