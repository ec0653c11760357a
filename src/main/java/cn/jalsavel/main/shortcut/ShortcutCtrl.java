/*
 * Backs the shortcut panel's common-phrase tree and visitor card. It reads phrases and phrase
 * types from the inherited wordStore and typeCache, then narrows them by owner key, language and
 * search text for the KSCommonWord view. Server requests go through Httptools.requestCore inside
 * Eclipse Jobs, and a reply code other than 8 becomes a ServerException. The local caches are then
 * patched to match, and most widget work is posted with Display.asyncExec. Owner keys are strings
 * holding a number plus a "C" (company) or "P" (personal) marker. A belongType of 1 picks the
 * company word list, and any other value picks the personal list keyed by compCsId.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.cs.controller.SaveCardBaseCtrl;
import cn.jalsavel.cs.excel.CommonXmlDataVo;
import cn.jalsavel.cs.micro.KSMicroDatum;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.cs.util.FileUtil;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.frame.contents.KsCommCommand;
import cn.jalsavel.frame.exception.ClientException;
import cn.jalsavel.frame.exception.ServerException;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.KSReduceSchedule;
import cn.jalsavel.main.KSShortcut;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcVisitorCardForm;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanMap;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.jboss.netty.util.internal.ConcurrentHashMap;

public class ShortcutCtrl extends SaveCardBaseCtrl
{
	//主的窗体，快捷方式栏
	private KSShortcut shortcut;
	
	//常用语窗体
	private KSCommonWord commonWordView;
	
	//常用语导入窗体
	private CommonExcel excelDialog;
	
	/**
	 * Phrases from the most recent findCommonWords call, keyed by their languageType (a null
	 * language is a valid key). groupByLanguageType rebuilds it and findCommonWords reads from it,
	 * so the two calls share this state.
	 */
	private Map<String, List<CcCommonLangForm>> wordsByLanguage = new HashMap<String, List<CcCommonLangForm>>();
	
	
	//用于保存弹出式页面
	private Map<Long, CommonWordEditor> editorMap;
	
	/**
	 * 初始化 
	 * @param shortcut
	 */
	public ShortcutCtrl(KSShortcut shortcut)
	{
		// commonWordView is taken from the shortcut once, here, so later methods that use it keep
		// this instance.
		this.shortcut = shortcut;
		this.commonWordView = shortcut.getCommonWord();
	}
	
	/**
	 * 加载常用语
	 */
	public void loadCommonWords()
	{
		try
		{
			// The "a_cl_f" config value, the owner data and the recent-customer list are all read
			// on the calling thread. The UI runnable below receives them already loaded.
			final String configValue = myDao.getStringConfigValue("a_cl_f");
			//个人
			final PcCustomerInfo ownerInfo = getCustomerInfo();
			
			List colleagues = localMemoryService.getRecentCustomers();
			
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					// The check runs at execution time, because the runnable is queued and may run
					// after the shortcut field changes.
					if (shortcut != null)
					{
						//初始化常用语所属
						shortcut.getCommonWord().initOwnerCombo(configValue, ownerInfo, colleagues);
					}
				}
			});
		}
		catch (Throwable t)
		{
			// Errors from reading the config or owner data are logged here; errors thrown inside
			// the queued runnable are not caught by this block.
			PrintInfoUtil.print("常用语 - 初始化常用语所属出错！", t);
		}
	}
	
	
	/**
	 * Rebuilds the phrase tree for the view's current owner key and optionally expands it.
	 * Background Jobs call it after they change the caches, and saveCommonWord also calls it from
	 * a UI runnable.
	 */
	public void refreshWordView(final boolean expandAll)
	{
		try
		{
			// The company and customer ids are captured before queuing, so the runnable reads the
			// type cache with the ids current at call time.
			final Integer compId = getCustomerInfo().getCompId();
			final Integer customerId = getCustomerInfo().getCustomerId();
			
			Display.getDefault().asyncExec(new Runnable()
			{
                public void run()
                {
                	try
                	{
	                    if (shortcut != null)
	                    {
	                    	KSCommonWord commonWord = shortcut.getCommonWord();
	                    	String ownerLabel = commonWord.getOwnerKey();
	                    	// The types come from the cache and the phrases from findCommonWords,
	                    	// both for the same owner key, so the tree's groups and leaves match.
	                    	List types = typeCache.getTypesByKey(compId, customerId, ownerLabel);
	                    	List<CcCommonLangForm> commonWords = findCommonWords(ownerLabel);
	                    	commonWord.refreshTree(types, commonWords);
	                    	
	                    	if(expandAll) commonWord.expandAll();
	                    }
                	}
                	catch(Throwable t)
                	{
                		PrintInfoUtil.print(t);
                	}
                }
			});
		}
		catch(Throwable t)
		{
			PrintInfoUtil.print("常用语 - 初始化常用语出错！", t);
		}
	}
	
	/**
	 * 按语种分类
	 * @param list
	 */
	public void groupByLanguageType(List<CcCommonLangForm> list)
	{
		// A null list leaves the previous grouping in place; a non-null but empty list clears it.
		if(list == null) return;
		wordsByLanguage.clear();
		// The original order is kept within each language bucket, and null entries are skipped.
		for(CcCommonLangForm obj : list)
		{
			if(obj == null) continue;
			String language = obj.getLanguageType();
			List temp = wordsByLanguage.get(language);
			if(temp == null)
			{
				temp = new ArrayList();
				wordsByLanguage.put(language, temp);
			}
			temp.add(obj);
		}
	}
	
	
	/**
	 * 根据所属找相应的常用语(用于界面显示的list)
	 */
	public List<CcCommonLangForm> findCommonWords(String belong)
	{
		List<CcCommonLangForm> result = new ArrayList();
		try
		{		
			List<CcCommonLangForm> list = new ArrayList();
			//客服ID
			PcCustomerInfo pci = getCustomerInfo();
			if(pci == null) return result;
			Integer compId = pci.getCompId();
			Integer customerId = pci.getCustomerId();
			
			//如果所属为空，则获取所有常用语
			if(KSUtil.isEmpty(belong))
			{
				list = wordStore.getAllWords(compId, customerId);
			}
			//否则：公司
			else if(belong.indexOf("C") != -1)
			{
				list = wordStore.getCompanyWords(compId, customerId);
			}
			//否则：个人
			else
			{
				//获取个人常用语的所属根据 所属（个人）
				list = wordStore.getPersonalWords(compId, customerId, KSUtil.getInteger(belong.replace("P", "")));
			}
			
			//按语种分出来
			groupByLanguageType(list);
			
			if(shortcut != null)
			{
				KSCommonWord commonWord = shortcut.getCommonWord();
				String language = commonWord.getSelectedLanguage();
				String keyWord = commonWord.getSearchText();
				
				// With no language selected, result stays the empty list created above, even if
				// phrases were loaded.
				if(KSUtil.isNotEmpty(language))
				{
					result = wordsByLanguage.get(language);
					
					if(KSUtil.isNotEmpty(keyWord))
					{
						result = filterByKeyword(result, keyWord);
					}
				}
				
				PrintInfoUtil.print("查找常用语 belong:" + belong + "  languageType:" + language + "  keyWord:" + keyWord);
			}
		}
		catch(Throwable t)
		{
			PrintInfoUtil.print("常用语 - 获取具体常用语信息(用于界面显示的list)出错！", t);
		}
		return result;
	}
	
	/**
	 * 筛选
	 * @param list
	 * @param keyword
	 * @return
	 */
	public List<CcCommonLangForm> filterByKeyword(List<CcCommonLangForm> list, String keyword)
	{
		// A null list is returned as is, and a blank keyword returns the original list. The
		// keyword itself must not be null, because trim is called on it.
		if(list == null) return list;
		
		keyword = keyword.trim();
		
		if("".equals(keyword)) return list;
		
		String content = null;
		String title = null;
		int index;
		List<CcCommonLangForm> result = new ArrayList();
		
		// The match is a case-sensitive substring test on content first, then on title. For
		// example, the keyword "ship" matches a title "Shipping" only if the case agrees, so
		// "Ship" would be needed.
		for(CcCommonLangForm obj : list)
		{
			content = obj.getContent();
			title = obj.getTitle();
			
			index = -1;
			if(content != null) index = content.indexOf(keyword);
			if(index == -1 && title != null) index = title.indexOf(keyword);
			
			if(index != -1) result.add(obj);
		}
		
		return result;
	}
	
	
	/**
	 * 下载常用语
	 */
	public void downloadCommonWords(final String lastSelect)
	{
		//执行业务方法
		new Job("downloadCommonWord"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					Integer compId = null;
					Integer customerId = null;
					
					Map parms = new HashMap();
					// "12C" becomes compId 12 and is sent as compId; otherwise "7P" becomes
					// customerId 7 and is sent as customerId. Only one of the two parameters is
					// ever sent.
					if(lastSelect.indexOf("C") != -1)
					{
						compId = KSUtil.getInteger(lastSelect.replace("C", ""));
						parms.put("compId", compId);
					}
					else
					{
						customerId = KSUtil.getInteger(lastSelect.replace("P", ""));
						parms.put("customerId", customerId);
					}
					
					KsMessage ksMsg = (KsMessage)Httptools.requestCore("cc_cl_loadBC", parms);
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					//初始化常用语
					Integer selfCompId = getCustomerInfo().getCompId();
					Integer selfCustomerId = getCustomerInfo().getCustomerId();
					List<CcCommonLangForm> comLangForms = (List)ksMsg.getBean();
					// The reply is stored under the signed-in user's ids; the parsed id only
					// decides which list it replaces. The setAllWords branch is reached only when
					// the parsed id came back null.
					if(compId != null)
					{
						wordStore.setCompanyWords(selfCompId, selfCustomerId, comLangForms);
					}
					else if(customerId != null)
					{
						wordStore.setPersonalWords(selfCompId, selfCustomerId, customerId, comLangForms);
					}
					else
					{
						wordStore.setAllWords(selfCompId, selfCustomerId,comLangForms);
					}
					//界面刷新
					refreshWordView(false);
				}catch (Throwable t) {
					PrintInfoUtil.print("常用语 - 根据当前选中的所属去服务器下载常用语出错！", t);
				}
				return Status.OK_STATUS;
			}
		}.schedule();

	}
	
	/**
	 * 刷新常用语
	 */
	public void reDownloadCommonWords(final String lastSelect)
	{
		//执行业务方法
		new Job("reDownCommonWords"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					Integer compId = null;
					Integer customerId = null;
					
					Map parms = new HashMap();
					if(lastSelect.indexOf("C") != -1)
					{
						compId = KSUtil.getInteger(lastSelect.replace("C", ""));
						parms.put("compId", compId);
					}
					else
					{
						customerId = KSUtil.getInteger(lastSelect.replace("P", ""));
						parms.put("customerId", customerId);
					}
					
					KsMessage ksMsg = (KsMessage)Httptools.requestCore("cc_cl_redown", parms);
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					Integer selfCompId = getCustomerInfo().getCompId();
					Integer selfCustomerId = getCustomerInfo().getCustomerId();
					
					//初始化常用语
					HashMap<String,List> bean = (HashMap)ksMsg.getBean();
					
					// Both lists must be present; a missing key makes the size log throw, and the
					// catch below logs it without touching the caches.
					List types = bean.get("types");
					List forms = bean.get("forms");
					
					PrintInfoUtil.print("重新下载常用语 types:"+types.size()+"  forms:"+forms.size());
					
					//先存分类
					typeCache.setTypes(types);
					//再存对应的常用语
					if(compId != null)
					{
						wordStore.setCompanyWords(selfCompId, selfCustomerId, forms);
					}
					else if(customerId != null)
					{
						wordStore.setPersonalWords(selfCompId, selfCustomerId, customerId, forms);
					}
					else
					{
						wordStore.setAllWords(selfCompId, selfCustomerId,forms);
					}
					//界面刷新
					refreshWordView(false);
				}catch (Throwable t) {
					PrintInfoUtil.print("常用语 - 重新下载常用语信息出错！", t);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	
	//刷新访客名片
	public void refreshVisitorCard()
	{
		if(shortcut == null) return;
		//设置分类列表
		KSVisitorCard vc = shortcut.getVisitorCard();
		List types = localMemoryService.getVisitorCardColumns();
		//设置其中按钮列表
		List buttons = localMemoryService.getVisitorCardSubColumns();
		if(vc != null) vc.setLists(types,buttons);
	}
	
	/**
	 *根据访客ID查找并显示其名片 
	 * @param visitorId
	 */
	public void showVisitorCard(final String visitorId, final Long recId)
	{
		// The current panel's message class decides which kind of card applies.
		Class messageClass = MainCtrl.getInstance().getCurrentPanel().getMessageClass();
		PrintInfoUtil.print(" 根据访客ID查找并显示其名片 visitorId : " + visitorId + "  messageClass: "+messageClass);
		//如果是微聊面板，则显示微聊资料
		if(KSMicroMessage.class.equals(messageClass))
		{
			KSMicroDatum sp = shortcut.getMicroDatum();
			if(sp != null)
			{
				sp.showVisitor(visitorId, recId);
			}
			//显示微聊名片
			shortcut.showMicroCard(visitorId);
		}
		else
		{
			//开一个线程来加载名片
			new Job("visitorCard")
			{
				protected IStatus run(IProgressMonitor monitor)
				{
					try 
					{
						Map parms = new HashMap();
						parms.put("visitorId", visitorId);
						
						KsMessage ksMsg = (KsMessage)Httptools.requestCore("oc_viscard_detail", parms);
						int code = ksMsg.getCode();
						if(code != 8)
						{
							throw new ServerException(code);
						}
						
						final OcVisitorCardForm cardForm = (OcVisitorCardForm)ksMsg.getBean();
						
						if(shortcut != null)
						{
							final KSVisitorCard vc = shortcut.getVisitorCard();
							Display.getDefault().asyncExec(new Runnable(){
								public void run()
								{
									// When the server returns no card, or a card without a
									// visitorId, a blank card holding only recId is shown instead.
									// This way the panel still opens for the record.
									if(cardForm == null || cardForm.getVisitorId() == null)
									{
										OcVisitorCardForm newVC = new OcVisitorCardForm();
										newVC.setRecId(recId);
										if(vc != null)
										{
											vc.fillCard(newVC);
										}
										shortcut.showCard(newVC);
									}
									else
									{
										if(vc != null)
										{
											//初始化名片框
											vc.fillCard(cardForm,recId);
										}
										//填值
										shortcut.showCard(cardForm, recId);
									}
								}
							});
						}
					}
					catch (Throwable t)
					{
						PrintInfoUtil.print("根据访客ID查找并显示其名片",t);
					}
					return Status.OK_STATUS;
				}
			}.schedule();
		}	
	}
	
	/**
	 * 打开常用语编辑窗
	 * @param shell
	 * @param word
	 * @param preId
	 */
	public void openWordEditor(final Shell shell, CcCommonLangForm word, Long preId)
	{
		Long id = null;
		if(editorMap == null)
		{
			editorMap = new ConcurrentHashMap<Long, CommonWordEditor>();
		}
		if(word != null) id = word.getId();
		CommonWordEditor wordDialog = null;
		if(id != null) wordDialog = editorMap.get(id);
		// A disposed editor counts as absent: its map entry is dropped and a new editor is built.
		if(wordDialog == null || wordDialog.isDisposed())
		{
			if(id != null) editorMap.remove(id);
			if(word == null)
			{
				word = new CcCommonLangForm();
				word.setTypeId(commonWordView.getSelectedTypeId());
				word.setBelongType(commonWordView.getSelectedBelongType());
				word.setLanguageType(commonWordView.getSelectedLanguage());
				word.setPreId(preId);
			}
			//弹出编辑窗口
			String groupName = null;
			Map<Integer, TreeItem> wordTypes = commonWordView.getTypeItems();
			
			// The group name shown in the editor is the trimmed text of the tree item for the
			// phrase's typeId; it stays null if the type has no tree item.
			TreeItem parentItem = wordTypes.get(word.getTypeId());
			if(parentItem != null) groupName = parentItem.getText().trim();
			
			wordDialog = new CommonWordEditor(shell, word, groupName);
			wordDialog.setSize(560, 460);
			if(id != null) editorMap.put(id, wordDialog);
		}
		// The title and form are set after open, so a reused editor is refreshed with the latest
		// phrase object each time.
		wordDialog.open();
		wordDialog.setTitle(id == null ? Messages.word_add:Messages.word_modify);
		wordDialog.setForm(word);
	}
	
	/**
	 * 保存常用语
	 * @param wordDialog
	 * @param commonWord
	 */
	public void saveCommonWord(final CommonWordEditor wordDialog, final CcCommonLangForm commonWord)
	{
		//执行业务方法
		new Job("saveCommonWord"){
			protected IStatus run(IProgressMonitor monitor)
			{
				if(wordDialog != null)wordDialog.setBusy(true);
				
				KsMessage ksMsg = null;
				try 
				{
					Map parms = new HashMap();
					// The request parameters are copied from the form's bean properties at this
					// point; the compCsId values set just below are assigned after the copy.
					parms.putAll(new BeanMap(commonWord));
					parms.put("version", MainCtrl.VERSION);
					// Belong type 0 is personal. The owner comes from the "a_cl_f" config by
					// dropping its last character ("7P" gives 7); with no config, the signed-in
					// customer is used. Any other belong type uses the company id.
					if(NumberUtils.isValueEqualTo(commonWord.getBelongType(), 0))
					{
						String belong = myDao.getStringConfigValue("a_cl_f");
						if(KSUtil.isNotEmpty(belong))
						{
							Integer customerId = KSUtil.getInteger(belong.substring(0, belong.length() - 1));
							parms.put("customerId", customerId);
							commonWord.setCompCsId(customerId);
						}
						else
						{
							commonWord.setCompCsId(getCustomerInfo().getCustomerId());
						}
					}
					else
					{
						commonWord.setCompCsId(getCustomerInfo().getCompId());
					}
					
					Long id = commonWord.getId();
					if(id == null)
					{
						ksMsg = (KsMessage)Httptools.requestCore("cc_cl_add", parms);
					}
					else
					{
						ksMsg = (KsMessage)Httptools.requestCore("cc_cl_update_short", parms);
					}
					
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					//无错误后的跟进
					if(id == null)
					{
						id = (Long)ksMsg.getBean();
						if(id != null)
						{
							commonWord.setId(id);
							//落地处理本地缓存
							addLocalWord(commonWord);
							//刷新树
							Display.getDefault().asyncExec(new Runnable(){
								public void run()
								{
									commonWordView.addLangItem(commonWord);
								}
							});
						}
					}
					else
					{
						//落地处理本地缓存
						updateLocalWord(commonWord);
						
						Display.getDefault().asyncExec(new Runnable(){
							public void run()
							{
								commonWordView.refreshSelectedItem(commonWord);
								//重新刷新一下树
								refreshWordView(false);
							}
						});
					}
					
					if(wordDialog != null)
					{
						wordDialog.setBusy(false);
						Display.getDefault().asyncExec(new Runnable(){
							public void run()
							{
								wordDialog.close();
							}
						});
					}
				}catch (final Throwable t) {
					PrintInfoUtil.print("常用语- 保存常用语失败！", t);
					if(wordDialog != null)
					{
						KSPromptDialog.openError(wordDialog.getShell(), t);
						wordDialog.setBusy(false);
					}
					else if(commonWordView != null && commonWordView.isDisposed() == false)
					{
						Display.getDefault().asyncExec(new Runnable(){
							public void run()
							{
								KSPromptDialog.openError(commonWordView.getShell(), t);
							}
						});
					}
					refreshWordView(false);
				}
				finally{
					// The finally block runs on success and on failure, so the view's selection
					// handling is turned back on whichever way the save ends.
					if(commonWordView != null && commonWordView.isDisposed() == false)
					{
						commonWordView.setSelectionSuppressed(false);
					}
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * 删除常用语
	 * @param word
	 * @param ksCommCommand
	 */
	public void deleteCommonWord(final CcCommonLangForm word, final KsCommCommand ksCommCommand)
	{
		//执行业务方法
		new Job("deleteCommonWord"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					if(word != null)
					{
						Long id = word.getId();
						Map parms = new HashMap();
						// The id is sent as a string under "ids"; a null id becomes "null".
						parms.put("ids",id + "");
						
						KsMessage ksMsg = (KsMessage)Httptools.requestCore("cc_cl_delete", parms);
						int code = ksMsg.getCode();
						if(code != 8)
						{
							throw new ServerException(code);
						}
						Display.getDefault().asyncExec(new Runnable()
						{
							public void run()
							{
								ksCommCommand.execute(null);
							}
						});
					}
				}catch (Throwable t) {
					PrintInfoUtil.print("常用语- 删除常用语出错！", t);
					ksCommCommand.execute(t);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	
	/**
	 * 上下移动常用语排序
	 */
	public void moveCommonWord(final CcCommonLangForm sourceWord, final CcCommonLangForm targetWord)
	{
		if(sourceWord == null || targetWord == null) return;
		
		PrintInfoUtil.print("上下移动常用语 sourceWord:"+sourceWord+"  targetWord:"+targetWord);
		
		//执行业务方法
		new Job("moveCommonWord"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					Map parms = new HashMap();
					parms.put("goal", sourceWord.getId());
					parms.put("target", targetWord.getId());
					
					KsMessage ksMsg = (KsMessage)Httptools.requestCore("cc_cl_move", parms);
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					
					// The cache is swapped before the tree so that a later refresh from the cache
					// shows the same order as the swapped tree.
					swapWordContents(sourceWord, targetWord);
					
					Display.getDefault().asyncExec(new Runnable()
					{
						public void run()
						{
							commonWordView.swapLangs(sourceWord, targetWord);
						}
					});
				}catch (Throwable t) {
					PrintInfoUtil.print("常用语- 移动常用语出错！", t);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * 本地添加常用语
	 * @param word
	 */
	public void addLocalWord(CcCommonLangForm word)
	{
		if(word == null) return;
		try
		{
			Integer compCsId = word.getCompCsId();
			Integer belongType = word.getBelongType();
			Integer compId = getCustomerInfo().getCompId();
			Integer customerId = getCustomerInfo().getCustomerId();
			
			
			if(belongType.intValue() == 1)
			{
				PrintInfoUtil.print("添加常用语到本地 是公司的 compCsId:" + compCsId);
				List list = wordStore.getCompanyWords(compId, customerId);
				list.add(word);
				wordStore.setCompanyWords(compId, customerId, list);
			}
			else
			{
				PrintInfoUtil.print("添加常用语到本地 是个人的 compCsId:" + compCsId);
				List list = wordStore.getPersonalWords(compId, customerId, compCsId);
				list.add(word);
				wordStore.setPersonalWords(compId, customerId, compCsId, list);
			}
		} 
		catch (Exception e)
		{
			PrintInfoUtil.print("常用语 - 本地添加常用语到本地出错！", e);
		}
	}
	
	/**
	 * 本地修改常用语
	 * @param word
	 */
	public void updateLocalWord(CcCommonLangForm word)
	{
		if(word == null) return;
		try
		{
			Integer compCsId = word.getCompCsId();
			Integer belongType = word.getBelongType();
			Integer compId = getCustomerInfo().getCompId();
			Integer customerId = getCustomerInfo().getCustomerId();
			
			if(belongType.intValue() == 1)
			{
				PrintInfoUtil.print("修改常用语到本地 是公司的 compCsId:" + compCsId);
				List list = wordStore.getCompanyWords(compId, customerId);
				for(CcCommonLangForm obj : (List<CcCommonLangForm>)list)
				{
					if(NumberUtils.isLongValueEqual(word.getId(), obj.getId()))
					{//根据id来更新
						obj.setBelongType(word.getBelongType());
						obj.setContent(word.getContent());
						obj.setTitle(word.getTitle());
						obj.setHotkey(word.getHotkey());
						obj.setAssistHotKey(word.getAssistHotKey());
						obj.setTypeId(word.getTypeId());
						
						break;
					}
				}
				wordStore.setCompanyWords(compId, customerId, list);
			}
			else
			{
				PrintInfoUtil.print("修改常用语到本地 是个人的 compCsId:" + compCsId);
				List list = wordStore.getPersonalWords(compId, customerId, compCsId);
				for(CcCommonLangForm obj : (List<CcCommonLangForm>)list)
				{
					if(NumberUtils.isLongValueEqual(word.getId(), obj.getId()))
					{//根据id来更新
						obj.setBelongType(word.getBelongType());
						obj.setContent(word.getContent());
						obj.setTitle(word.getTitle());
						obj.setHotkey(word.getHotkey());
						obj.setAssistHotKey(word.getAssistHotKey());
						obj.setTypeId(word.getTypeId());
						
						break;
					}
				}
				wordStore.setPersonalWords(compId, customerId, compCsId, list);
			}
		} 
		catch (Exception e)
		{
			PrintInfoUtil.print("常用语 - 本地修改常用语到本地出错！", e);
		}
	}
	
	/**
	 * 本地删除常用语
	 * @param word
	 */
	public void removeLocalWord(CcCommonLangForm word)
	{
		if(word == null) return;
		try
		{
			Integer compCsId = word.getCompCsId();
			Integer belongType = word.getBelongType();
			Integer compId = getCustomerInfo().getCompId();
			Integer customerId = getCustomerInfo().getCustomerId();
			
			
			if(belongType.intValue() == 1)
			{
				PrintInfoUtil.print("添加常用语到本地 是公司的 compCsId:" + compCsId);
				CcCommonLangForm wordToRemove = null;
				List list = wordStore.getCompanyWords(compId, customerId);
				for(CcCommonLangForm obj : (List<CcCommonLangForm>)list)
				{
					if(NumberUtils.isLongValueEqual(word.getId(), obj.getId()))
					{//根据id来删除
						wordToRemove = obj;
						break;
					}
				}
				
				if(wordToRemove != null)
				{
					list.remove(wordToRemove);
					//设置序号
					fixPreIds(wordToRemove, list);
					
					wordStore.setCompanyWords(compId, customerId, list);
				}
			}
			else
			{
				PrintInfoUtil.print("添加常用语到本地 是个人的 compCsId:" + compCsId);
				CcCommonLangForm wordToRemove = null;
				List list = wordStore.getPersonalWords(compId, customerId, compCsId);
				for(CcCommonLangForm obj : (List<CcCommonLangForm>)list)
				{
					if(NumberUtils.isLongValueEqual(word.getId(), obj.getId()))
					{//根据id来删除
						wordToRemove = obj;
						break;
					}
				}
				
				if(wordToRemove != null)
				{
					list.remove(wordToRemove);
					
					//设置序号
					fixPreIds(wordToRemove, list);
					
					wordStore.setPersonalWords(compId, customerId, compCsId, list);
				}
			}
		} 
		catch (Exception e)
		{
			PrintInfoUtil.print("常用语 - 本地删除常用语到本地出错！", e);
		}
	}
	
	/**
	 * 设置对应删除的常用语的后一个的序号
	 * @param form
	 * @param list
	 */
	private void fixPreIds(CcCommonLangForm form, List<CcCommonLangForm> list)
	{
		if(list == null || list.size() == 0) return;
		
		CcCommonLangForm parent = null;
		
		Long targetId = form.getId();
		Integer targetBel = form.getBelongType();
		String targetLangType = form.getLanguageType();
		Integer targetTypeId = form.getTypeId();
		
		int isFound = 0;
		Long wId ;
		
		PrintInfoUtil.print("要删除的常用语"+targetId+"  "+form.getTitle()+"  "+targetBel+"  "+targetLangType + "  " + targetTypeId);
		
		CcCommonLangForm tempForm = null;
		for(CcCommonLangForm obj : list)
		{
			if(obj == null) continue;
			tempForm = obj;
			wId = tempForm.getId();
			
			PrintInfoUtil.print("当前匹配的常用语"+wId+"  "+tempForm.getTitle()+"  "+tempForm.getBelongType()+"  "+tempForm.getLanguageType()+"  "+tempForm.getTypeId());
			
			// Before the first larger id is found, same-group entries with smaller or equal ids
			// keep moving parent forward. The parent is therefore the true predecessor only when
			// the list is ordered by ascending id within the group.
			if(isFound == 0)
			{
				if(targetBel.equals(tempForm.getBelongType()) && targetLangType.equals(tempForm.getLanguageType()) && targetTypeId.equals(tempForm.getTypeId()))
				{
					//id 比被删除项大时即已越过被删除项
					if(tempForm.getId().compareTo(targetId) > 0)
					{
						PrintInfoUtil.print("找到了上一个常用语id："+wId+" 此时的form: "+parent);
						isFound = 1;
					}
					else parent = tempForm;
				}
			}
			// This check runs in the same iteration that sets isFound, so the first larger entry
			// is tested too. After that, the preId test applies to every later entry, whatever its
			// group.
			if(isFound == 1)
			{
				if(targetId.equals(tempForm.getPreId()))
				{
					PrintInfoUtil.print("找到了需要更改preId的常用语id："+wId);
					//找到表示找到了对应删除的常用语的后一个常用语，-1表示没有父级
					tempForm.setPreId(parent == null ? -1L : parent.getId().longValue());
				}
			}
		}
	}
	
	/**
	 * 互换两个对换的常用语内容
	 * @param form
	 * @param form1
	 */
	private void swapWordContents(CcCommonLangForm form, CcCommonLangForm form1)
	{
		Integer compCsId = form.getCompCsId();
		Integer belongType = form.getBelongType();
		Integer compId = getCustomerInfo().getCompId();
		Integer customerId = getCustomerInfo().getCustomerId();
		
		if(belongType.intValue() == 1)
		{
			List list = wordStore.getCompanyWords(compId, customerId);
			swapInList(form, form1, list);
			wordStore.setCompanyWords(compId, customerId, list);
		}
		else
		{
			List list = wordStore.getPersonalWords(compId, customerId, compCsId);
			swapInList(form, form1, list);
			wordStore.setPersonalWords(compId, customerId, compCsId, list);
		}
	}
	
	/**
	 * 在列表中互换 两个对象的内容
	 * @param form
	 * @param form1
	 * @param list
	 */
	private void swapInList(CcCommonLangForm form, CcCommonLangForm form1, List<CcCommonLangForm> list)
	{
		boolean p1 = false;
		boolean p2 = false;
		if(list != null && form != null && form1 != null)
		{
			Long id = form.getId();
			Long id1 = form1.getId();
			
			for(CcCommonLangForm obj : list)
			{
				if(id.equals(obj.getId()))
				{
					obj.setBelongType(form1.getBelongType());
					obj.setCompCsId(form1.getCompCsId());
					obj.setContent(form1.getContent());
					obj.setHotkey(form1.getHotkey());
					obj.setAssistHotKey(form1.getAssistHotKey());
					obj.setTitle(form1.getTitle());
					
					p1 = true;
				}
				else if(id1.equals(obj.getId()))
				{
					obj.setBelongType(form.getBelongType());
					obj.setCompCsId(form.getCompCsId());
					obj.setContent(form.getContent());
					obj.setHotkey(form.getHotkey());
					obj.setAssistHotKey(form.getAssistHotKey());
					obj.setTitle(form.getTitle());
					
					p2 = true;
				}
				
				// The loop stops as soon as both ids have been handled; an id that is missing just
				// leaves its flag false.
				if(p1 == true && p2 == true) break;
			}
		}
	}
	
	
	/**
	 * 添加顶层常用语类别
	 */
	public void addTopLevelType(Shell shell, TreeItem parentItem)
	{
		if(shell == null) return;
		try 
		{
			String parentKey = shortcut.getCommonWord().getOwnerKey();
			if(KSUtil.isEmpty(parentKey))
			{
				// An empty owner key falls back to the "a_cl_f" config value.
				parentKey = myDao.getStringConfigValue("a_cl_f");
			}
			//如果在顶级添加分类则出现对话框
			if(parentItem != null || KSUtil.isNotEmpty(parentKey))
			{
				commonWordView.createNewType(parentItem, null, null, getCustomerInfo().getCompId(), getCustomerInfo().getCustomerId());
			}
			else
			{
				//顶级添加
				boolean hasSelf = localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_SELF_UP.name());
				boolean hasComp = localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_HIDECOMP.name());
				//两种权限都有时让用户选择所属
				if(hasSelf && hasComp)
				{
					WordTypeRoot wordType = new WordTypeRoot(shell);
					wordType.open();
					PrintInfoUtil.print("wordType.getOptionStatus() : "+wordType.getOptionStatus());
					if(wordType.getOptionStatus())
					{
						int belong = wordType.getType();
						PrintInfoUtil.print("wordType.getOptionStatus() belong: "+belong);
						if(belong == 1)
						{
							// For company types, the index passed in is the number of existing
							// level-1 types under the key "<compId>C". With three top-level
							// company types, for example, the new type gets index 3.
							List list = typeCache.getTypesByKey(getCustomerInfo().getCompId(), getCustomerInfo().getCustomerId(), getCustomerInfo().getCompId()+"C");
							int index = 0;
							for(CcCommonLangTypeForm form : (List<CcCommonLangTypeForm>)list)
							{
								if(form.getLevelNo().intValue() == 1)index ++;
							}
							commonWordView.createNewType(parentItem, index, belong, getCustomerInfo().getCompId(), getCustomerInfo().getCustomerId());
						}
						else
						{
							// Personal top-level types pass a null index.
							commonWordView.createNewType(parentItem, null, belong, getCustomerInfo().getCompId(), getCustomerInfo().getCustomerId());
						}
					}
				}
				//只有公司分类权限
				else if(hasComp)
				{
					List list = typeCache.getTypesByKey(getCustomerInfo().getCompId(), getCustomerInfo().getCustomerId(), getCustomerInfo().getCompId()+"C");
					int index = 0;
					for(CcCommonLangTypeForm form : (List<CcCommonLangTypeForm>)list)
					{
						if(form.getLevelNo().intValue() == 1)index ++;
					}
					commonWordView.createNewType(parentItem, index, 1, getCustomerInfo().getCompId(), getCustomerInfo().getCustomerId());
				}
				else if(hasSelf)
				{
					commonWordView.createNewType(parentItem, null, 0, getCustomerInfo().getCompId(), getCustomerInfo().getCustomerId());
				}
			}
		}
		catch (Throwable t)
		{
			PrintInfoUtil.print("常用语 - 添加顶层分类", t);
		}
	}
	
	
	/**
	 * 保存常用语分类
	 * @param wordType
	 */
	public void saveWordType(final CcCommonLangTypeForm wordType)
	{
		//执行业务方法
		new Job("saveCommonWordType"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					Integer typeId = wordType.getTypeId();
					Integer compCsId = wordType.getCompCsId();
					Integer belongType = wordType.getBelongType();
					
					KsMessage ksMsg = null;
					if(typeId == null)
					{
						ksMsg = (KsMessage)Httptools.requestCore("cc_lt_nadd", new BeanMap(wordType));
					}
					else
					{
						Map parms = new HashMap();
						parms.put("typeId", typeId);
						parms.put("content", wordType.getContent());
						parms.put("belongType",belongType);
						parms.put("compCsId",compCsId);
						
						ksMsg = (KsMessage)Httptools.requestCore("cc_lt_nupdate", parms);
					}
					
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					
					
					Integer compId = getCustomerInfo().getCompId();
					Integer customerId = getCustomerInfo().getCustomerId();
					List newList = (List)ksMsg.getBean();
					List tempList = new ArrayList();
					// The owner key is compCsId plus "C" for belong type 1, otherwise plus "P".
					// compCsId 12 with belong type 1 gives "12C". A null belongType throws and is
					// logged.
					if(belongType.intValue() == 1)
					{
						tempList = typeCache.getTypesByKey(compId, customerId, compCsId+"C");
					}
					else
					{
						tempList = typeCache.getTypesByKey(compId, customerId, compCsId+"P");
					}
					List list = typeCache.getCachedTypes();
					if(list == null) list = new ArrayList();
					// The old entries for this owner are removed, matched by the form's equals,
					// before the server's full list for the owner is appended. This keeps other
					// owners' types untouched.
					list.removeAll(tempList);
					list.addAll(newList);
					
					//保存新的分类
					if(typeId == null)
					{
						CcCommonLangTypeForm newForm = null;
						// The new type is found in the reply by matching indexNo, levelNo and
						// content against the submitted form, since its id is not known until now.
						for(CcCommonLangTypeForm form1 : (List<CcCommonLangTypeForm>)newList)
						{
							if(form1 == null) continue;
							if(NumberUtils.isBoxedValueEqual(form1.getIndexNo(), wordType.getIndexNo())
									&& NumberUtils.isBoxedValueEqual(form1.getLevelNo(), wordType.getLevelNo())
									&& form1.getContent().equals(wordType.getContent()))
							{
								newForm = form1;
								PrintInfoUtil.print("新添加分类情况 重新设置树项obj");
								break;
							}
						}
						
						if(newForm != null)
						{
							final CcCommonLangTypeForm obj = newForm;
							Display.getDefault().asyncExec(new Runnable()
							{
								public void run()
								{
									commonWordView.finishNewType(obj);
								}
							});
						}
					}
				}catch (Throwable t) {
					PrintInfoUtil.print("常用语 - 保存常用语类别出错！", t);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * 删除常用语分类
	 * @param wordType
	 * @param ksCommCommand
	 */
	public void deleteWordType(final CcCommonLangTypeForm wordType, final KsCommCommand ksCommCommand)
	{
		//执行业务方法
		new Job("deleteCommonWordType"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					Integer compCsId = wordType.getCompCsId();
					Integer belongType = wordType.getBelongType();
					Map parms = new HashMap();
					parms.put("ids",wordType.getTypeId());
					parms.put("belongType",belongType);
					parms.put("compCsId",compCsId);
					
					KsMessage ksMsg = (KsMessage)Httptools.requestCore("cc_lt_ndelete", parms);
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					//删除对应的常用语
					List<CcCommonLangTypeForm> types = (List)ksMsg.getBean();
					Integer compId = getCustomerInfo().getCompId();
					Integer customerId = getCustomerInfo().getCustomerId();
					List wordList = new ArrayList();
					List typeList = new ArrayList();
					if(belongType.intValue() == 1)
					{
						wordList = wordStore.getCompanyWords(compId, customerId);
						typeList = typeCache.getTypesByKey(compId, customerId, compCsId+"C");
						// The cached type list for this owner is read before removeTypeLocalWords
						// changes the cache, so it still holds the deleted type ids to compare
						// against.
						removeTypeLocalWords(types, typeList,wordList);
						wordStore.setCompanyWords(compId, customerId, wordList);
					}
					else
					{
						wordList = wordStore.getPersonalWords(compId, customerId, compCsId);
						typeList = typeCache.getTypesByKey(compId, customerId, compCsId+"P");
						removeTypeLocalWords(types,typeList,wordList);
						wordStore.setPersonalWords(compId, customerId, compCsId, wordList);
					}
					
					Display.getDefault().asyncExec(new Runnable()
					{
						public void run()
						{
							ksCommCommand.execute(null);
						}
					});
					
				}catch (Throwable t) {
					PrintInfoUtil.print("常用语 - 删除常用语类别出错！", t);
					ksCommCommand.execute(t);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	
	/**
	 * 上下移动常用语分类
	 * @param sourceType
	 * @param targetType
	 */
	public void moveWordType(final CcCommonLangTypeForm sourceType, final CcCommonLangTypeForm targetType)
	{//执行业务方法
		if(sourceType == null || targetType == null) return;
		new Job("moveCommonWordType"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					Integer belongType = sourceType.getBelongType();
					Integer compCsId = sourceType.getCompCsId();
					
					Map parms = new HashMap();
					parms.put("goal", sourceType.getTypeId());
					parms.put("target", targetType.getTypeId());
					parms.put("belongType",belongType);
					parms.put("compCsId",compCsId);
					
					KsMessage ksMsg = (KsMessage)Httptools.requestCore("cc_lt_nmove", parms);
					int code = ksMsg.getCode();
					// Reply code 1243 is accepted along with 8, and its bean is used in the same
					// way.
					if(code != 8 && code != 1243)
					{
						throw new ServerException(code);
					}
					
					List newList = (List)ksMsg.getBean();
					
					//初始化常用语分类
					Integer compId = getCustomerInfo().getCompId();
					Integer customerId = getCustomerInfo().getCustomerId();
					List tempList = new ArrayList();
					if(belongType.intValue() == 1)
					{
						tempList = typeCache.getTypesByKey(compId, customerId, compCsId+"C");
					}
					else
					{
						tempList = typeCache.getTypesByKey(compId, customerId, compCsId+"P");
					}
					List list = typeCache.getCachedTypes();
					list.removeAll(tempList);
					list.addAll(newList);
					//界面刷新
					refreshWordView(false);
				}catch (Throwable t) {
					PrintInfoUtil.print("常用语 - 上移/下移常用语分类出错！", t);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	
	/**
	 * 本地删除常用语分类时，本地删除常用语分类
	 * @param serverTypes
	 * @param removeTypes
	 * @param results
	 */
	public void removeTypeLocalWords(List<CcCommonLangTypeForm> serverTypes, List<CcCommonLangTypeForm> removeTypes,List<CcCommonLangForm> results)
	{
		try 
		{
		    // The type cache is updated first, so it changes even when the early return below
		    // skips the phrase pass.
		    List tempCachedTypes = typeCache.getCachedTypes();
		    tempCachedTypes.removeAll(removeTypes);
		    tempCachedTypes.addAll(serverTypes);
			//比较，需要删除的常用语分类
			Set<Integer> serverToCache = new HashSet<Integer>();
			if(serverTypes != null)
			{
				 for(CcCommonLangTypeForm obj:serverTypes)
				 {
					 if(obj != null && obj.getTypeId() != null)
					 {
						 serverToCache.add(obj.getTypeId());
					 }
				 }
			}
			//本地取缺
			Set<Integer> removeToCache = new HashSet<Integer>();
			for(CcCommonLangTypeForm obj:removeTypes)
			{
				if(obj == null || obj.getTypeId() == null) continue;
				if(!serverToCache.contains(obj.getTypeId()))
				{
					removeToCache.add(obj.getTypeId());
				}
			}
			List<CcCommonLangForm> removeForm = new ArrayList<CcCommonLangForm>();
			PrintInfoUtil.print("删除分类 - 需要删除的常用语分类："+removeToCache);
			// With no phrases there is nothing to prune; the type cache has already been updated
			// above.
			if(results == null || results.size() == 0) return;
			if(!removeToCache.isEmpty())
			{
				//从常用语中删除 分类对应的常用语
				for(CcCommonLangForm obj : results)
				{
					if(obj == null) continue;
					PrintInfoUtil.print("删除分类 - 删除常用语 - 当前常用语分类 typeId："+obj.getTypeId());
					if(removeToCache.contains(obj.getTypeId()))
					{
						PrintInfoUtil.print("删除分类 - 删除常用语 - 要删除的快捷键："+obj.getAssistHotKey()+"  ==  "+obj.getHotkey());
						removeForm.add(obj);
					}
				}
				results.removeAll(removeForm);
			}
		} 
		catch (Exception e)
		{
			PrintInfoUtil.print("常用语 - 本地删除常用语分类时出错！", e);
		}
	}
	
	
	/**
	 * 常用语导入
	 * @param type
	 */
	public void showExcelDialog(int type)
	{
		//获取语言
		String language = commonWordView.getSelectedLanguage();
		//获取所属
		String belong = shortcut.getCommonWord().getOwnerKey();
		if(KSUtil.isEmpty(belong))
		{
			belong = myDao.getStringConfigValue("a_cl_f");
		}
		
		Integer compId = getCustomerInfo().getCompId();
		// A personal key such as "7P" replaces the company id with 7. Any other key keeps the
		// signed-in company id.
		if(belong.indexOf("P") != -1)
		{
			compId = KSUtil.getInteger(belong.replace("P", ""));
		}
		
		
		if(excelDialog == null ||excelDialog.isDisposed())
		{
			excelDialog = new CommonExcel(shortcut.getShell(), this);
		}
		//显示导入对话框
		excelDialog.start(type, compId, language);
		excelDialog.open();
	}
	
	/**
	 * 常用语导出EXCEL
	 * @param shell
	 * @param tree
	 */
	public void exportWords(Shell shell, TreeItem tree)
	{
		if(tree == null) return;
		if(tree.getItemCount() < 1)
		{
			KSPromptDialog.openError(shell, Messages.word_nodenoword);
			return;
		}
		// A null file name means the user cancelled, and nothing is exported.
		String fileName = FileUtil.openFileDialog(shell, new String[]{"*.xls"}, Messages.word_word, Messages.base_file_exists);
		if(fileName != null)
		{
			KSReduceSchedule scheduleDialog = new KSReduceSchedule(shell);
			scheduleDialog.setSize(320, 160);
			scheduleDialog.open();
			
			Object obj = tree.getData(KS.VALUE);
			//获取语言
			String language = commonWordView.getSelectedLanguage();
			
			Integer compId = getCustomerInfo().getCompId();
			
			scheduleDialog.start(this, obj, Messages.word_expword, fileName, compId, language);
		}
	}
	
	
	/**
	 * 获取常用语Excel模板的列对象
	 * @return
	 */
	public CommonXmlDataVo[] getExcelColumns()
	{
		CommonXmlDataVo[] vos = new CommonXmlDataVo[9];
		
		vos[0] = new CommonXmlDataVo("typeNo", Messages.word_excel_typeid, Integer.class);
		vos[1] = new CommonXmlDataVo("typeName", Messages.word_excel_typename, String.class);
		vos[2] = new CommonXmlDataVo("pNo", Messages.word_excel_pid, Integer.class);
		vos[3] = new CommonXmlDataVo("levelNo", Messages.word_excel_lvevl, Integer.class);
		vos[4] = new CommonXmlDataVo("languageType", Messages.base_languagetype, String.class);
		vos[5] = new CommonXmlDataVo("belongType", Messages.word_belongtype, String.class);
		vos[6] = new CommonXmlDataVo("title", Messages.base_title, String.class);
		vos[7] = new CommonXmlDataVo("content", Messages.base_content, String.class);
		vos[8] = new CommonXmlDataVo("hotkey", Messages.base_hotkey, String.class);
		
		return vos;
	}
	
	/**
	 * 常用语导入
	 * @param url
	 * @param parms
	 * @param ksCommCommand
	 */
	public void importCommonWords(final String url, final Map<String, Object> parms, final KsCommCommand ksCommCommand)
	{
		//执行业务方法
		new Job("importCommonWord"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					//调用导入的方法
					KsMessage ksMsg = (KsMessage)Httptools.requestCore(url, parms);
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					
					final Object obj = ksMsg.getBean();
					Display.getDefault().asyncExec(new Runnable()
					{
						public void run()
						{
							//以导入结果来回调
							ksCommCommand.execute(obj);
						}
					});
				}catch (final Throwable t) {
					PrintInfoUtil.print("常用语 - 导入常用语出错！",t);
					Display.getDefault().asyncExec(new Runnable()
					{
						public void run()
						{
							//以导入异常来回调
							ksCommCommand.execute(t);
						}
					});
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * 常用语模板下载
	 * @param parentShell
	 * @param fileName 
	 */
	public void downloadTemplet(final Shell parentShell, final String fileName)
	{
		final String url = Httptools.getString("cc_cl_templet");
		new Job("templet"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try{
					Httptools.getFileFromServer(url, fileName);
					KSPromptDialog.openSuccess(parentShell, Messages.word_templet_download);
				}catch (FileNotFoundException e) {
					KSPromptDialog.openError(parentShell, Messages.base_import_filenotfound, false);
				}catch (final Throwable t) {
					PrintInfoUtil.print("常用语模板下载",new ClientException(9600, t));
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * 执行发送方请求微聊的微信资料
	 * @param url
	 * @param parms
	 * @param ksCommCommand
	 */
	public void loadMicroData(final String url, final Map parms, final KsCommCommand ksCommCommand)
	{
		//执行业务方法
		new Job("editMicroDaumData"){
			protected IStatus run(IProgressMonitor monitor)
			{
				try 
				{
					KsMessage ksMsg = (KsMessage)Httptools.requestCore(url, parms);
					int code = ksMsg.getCode();
					if(code != 8)
					{
						throw new ServerException(code);
					}
					
					final Object obj = ksMsg.getBean();
					Display.getDefault().asyncExec(new Runnable()
					{
						public void run()
						{
							ksCommCommand.execute(obj);
						}
					});
				}catch (Throwable t) {
					PrintInfoUtil.print("查看/编辑微信资料[url]:"+url+"！",t);
					String message = t.getMessage();
					PrintInfoUtil.print("查看/编辑微信资料[url]:"+url+"！", new ClientException(9600, t));
					// A failure whose message is exactly "9008" is logged but gives no callback,
					// so the caller hears nothing in that case.
					if(!"9008".equals(message))
					{
						Display.getDefault().asyncExec(new Runnable()
						{
							public void run()
							{
								ksCommCommand.execute(t);
							}
						});
					}
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	
	/**
	 * 记录点击的常用语次数，用来排序
	 * @param hashMap
	 * @param form
	 */
	public void recordClick(HashMap<Long,Long> hashMap, CcCommonLangForm form)
	{
		if(hashMap == null) hashMap = new HashMap<Long,Long>();
		Long nums = hashMap.get(form.getId());
		if(nums == null)
		{
			nums = 1L;
		}
		else
		{
			nums = nums + 1;
		}
		hashMap.put(form.getId(), nums);
		
		form.setClickNum(nums);
		
		//保存记录
		saveClickCounts(hashMap);
	}
	
	/**
	 * 记录点击的常用语次数，用来排序
	 * @param hashMap
	 */
	public void saveClickCounts(HashMap<Long,Long> hashMap)
	{
		FileOutputStream out = null;
		ObjectOutputStream out1 = null;
		try {
			
			PcCustomerInfo pci = getCustomerInfo();
			Integer compId = pci.getCompId();
			Integer customerId = pci.getCustomerId();
			
			String filename = FileUtil.getFilePath() + "\\" + compId + "\\" + (customerId + 1100) + "\\" + "words" + "\\" + customerId + "P" + ".dat" ;
			
			FileUtil.createFile(filename);
			
			out =new FileOutputStream(filename);
			out1 =new ObjectOutputStream(out); 
  
			if(hashMap != null)
			{
				out1.writeObject(hashMap);
			}
  
			// The streams are closed here and again in finally; the finally block also covers the
			// path where writing throws.
			if(out != null)
			{
				out.close();
			}
			if(out1 != null )
			{
				out1.close();
			}
		}
		catch(Exception e) 
		{
			PrintInfoUtil.print("保存常用语点击次数出错！", e);
			
		}
		finally
		{
			try{
				if(out != null)
				{
					out.close();
				}
				if(out1 != null )
				{
					out1.close();
				}
			}catch(IOException e){
			}
		}
	}
	
	/**
	 * 加载 常用语点击次数，用来排序
	 * @return
	 */
	public HashMap<Long,Long> loadClickCounts()
	{
		HashMap<Long,Long> hashMap = new HashMap<Long,Long>();
		FileInputStream in = null;
		ObjectInputStream in1 = null;
		try 
		{
			PcCustomerInfo pci = getCustomerInfo();
			Integer compId = pci.getCompId();
			Integer customerId = pci.getCustomerId();
			
			String filename = FileUtil.getFilePath() + "\\" + compId + "\\" + (customerId + 1100) + "\\" + "words" + "\\" + customerId + "P" + ".dat" ;
			
			File file = new File(filename);
			
			if(file.exists()) 
			{
				in = new FileInputStream(filename); 
				in1 = new ObjectInputStream(in); 
  
				try 
				{
					// Objects are read until EOFException ends the stream, and the last one read
					// wins. A file written by saveClickCounts holds one map, and a header-only
					// file leaves the empty map.
					while(true) 
					{
						hashMap = (HashMap<Long,Long>) in1.readObject();
					}
				} 
				catch (EOFException e) 
				{
					if(in != null)
					{
						in.close();
					}
					if(in1 != null)
					{
						in1.close();
					}
				}
			}
		} 
		catch (Exception e) {
			PrintInfoUtil.print("取得常用语点击次数出错！", e);
		}
		finally
		{
			try{
				if(in1 != null)
				{
					in1.close();
				}
				if(in != null)
				{
					in.close();
				}
			}catch(IOException e){
			}
		}
		return hashMap;
	}
}
