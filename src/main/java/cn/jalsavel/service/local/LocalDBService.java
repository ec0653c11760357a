/*
 * Declares the local persistence operations for chat history and cached reference data. These
 * cover visitor dialog records, transfer records, colleague dialog records, visitor information,
 * HD dialog records, visitor cards, robot knowledge entries, per-session visitors, schema versions
 * and info counts. Each group pairs batch and single saves with lookups and deletes keyed by
 * customer, visitor, company or dialog identifiers. Identifier parameters are typed as Long,
 * Integer or String depending on the method, so callers must convert to match each signature. Only
 * some methods declare throws Exception, and those force callers to catch or propagate it.
 */
package cn.jalsavel.service.local;

import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.frame.contents.KsCommCommand;
import cn.jalsavel.frame.from.KSInfoNum;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdTalkGradeForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.OcVisitorCardSubForm;
import cn.jalsavel.web.form.onlinecs.TdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;
import cn.jalsavel.web.form.query.OcVisitorInfoAdvQueryForm;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地数据库操作接口定义。
 */
public interface LocalDBService {
	
	/**
	 * Returns a single record, not a list; offset is a primitive int, so unlike the Long ids it
	 * cannot be passed as null.
	 */
	public TdDialogRecordForm findDialogRecordAt(Long customerId, Long visitorId, int offset);
	
	/**
	 * Takes Integer ids while most dialog-record methods take Long, so callers holding a Long must
	 * convert first.
	 */
	public boolean isRecordOwned(Integer companyId, Integer customerId)throws Exception;
	
	public boolean isCodeUsed(Integer c, String st)throws Exception;
	
	/**
	 * The class is passed as a raw Class, so the compiler checks nothing about which type it
	 * names.
	 */
	public boolean isCustomerMatched(PcCustomerInfo customerInfo, Class cls)throws Exception;
	
	/**
	 * The boolean answers the question only when no exception is thrown; callers must handle the
	 * checked Exception separately.
	 */
	public boolean isDatabaseReady()throws Exception;
	
	/**
	 * Batch counterpart of insertDialogRecord; both return void, so callers get no count or
	 * generated id back.
	 */
	public void saveDialogRecords(List<TdDialogRecordForm> records);
	
	public void insertDialogRecord(TdDialogRecordForm record);
	
	public void updateDialogRecord(TdDialogRecordForm record);
	
	public void deleteDialogRecord(TdDialogRecordForm record);
	
	/**
	 * transType is a primitive int while dialogIndex is an Integer, so only dialogIndex may be
	 * null.
	 */
	public void addTransferRecord(Long customerId, Long visitorId, Date transferTime, Integer dialogIndex, int transType);

	public void removeTransferRecord(Long customerId, Long visitorId);
	
	public List<TdDialogRecordForm> findDialogRecordsByStatus(int dialogStatus);
	
	public List<TdDialogRecordForm> findDialogRecordsByVisitor(Long customerId, String customerName);
	
	public List<TdDialogRecordForm> findDialogRecordsByCommand(Long customerId, String customerName, KsCommCommand command);

	
	public List<TdDialogRecordForm> findDialogRecordsBySession(Long visitorId);
	
	public List<TdDialogRecordForm> findDialogRecordsByPage(Long customerId, int pageSize)throws Exception;
	
	/**
	 * Returns a String, whereas findDialogIdsByVisitor returns Integer ids.
	 */
	public String getLastDialogId();
	
	/**
	 * Each row is an untyped Object array, so callers read columns by position and must cast each
	 * value.
	 */
	public List<Object[]> findDialogSummaries();
	
	public List<Object[]> findDialogStatistics();
	
	public List<TdDialogRecordForm> findDialogRecordsByKeyword(Long customerId, String keyword);
	
	/**
	 * Shares most filters with queryDialogRecordsByDetail but in a different order; every one of
	 * these is a String or Integer, so swapped arguments still compile.
	 */
	public List<TdDialogRecordForm> searchDialogRecords(String fromDate, String toDate, Integer messageType, String keyword, String typeText);
	
	/**
	 * customerId is a String here, unlike the Long customerId used by the other dialog-record
	 * lookups.
	 */
	public List<TdDialogRecordForm> queryDialogRecordsByDetail(String keyword, String fromDate, String toDate, Integer messageType, String typeText, String customerId);

	public List<TdDialogRecordForm> findDialogRecordsForCustomer(Long visitorId);
	
	/**查询指定条件下的历史会话*/
	public List<TdDialogRecordForm> findDialogRecordsByAgent(String languageId,Integer limit,String key,String value);
	
	public List<TdDialogRecordForm> findDialogRecordsByRange(String companyId,String customerId,Integer offset,String fromTime,String toTime);
	
	/**
	 * 根据访客ID，查询该访客的所有会话ID。
	 * @param visitorId 访客ID
	 * @return ID集合
	 */
	public Integer[] findDialogIdsByVisitor(Long visitorId);
	
	/**
	 * 将指定的会话删除。
	 * @param visitorId 访客ID
	 */
	public void deleteDialogsByVisitor(Long visitorId);
	
	/**
	 * 设置会话内容为已读。
	 * @param visitorId
	 * @param companyId
	 */
	public void markDialogsRead(Long visitorId,Long companyId);
	
	/**
	 * Keys map to sets, so a value appears at most once per key.
	 */
	public Map<String, Set<String>> mapDialogKeywords(Long visitorId);
	
	public void saveColleagueRecords(List<OcColleagueDialogRecordForm> addList);

	public void saveColleagueRecord(OcColleagueDialogRecordForm record);
	
	public void removeColleagueRecords(Integer uid);
	
	/**
	 * pageSize and pageNo are primitive ints and must always be supplied; the result comes back
	 * wrapped in a QueryResult.
	 */
	public QueryResult<OcColleagueDialogRecordForm> queryColleagueRecords(Integer uid, Integer visitorId, int pageSize, int pageNo, String searchType,String customerId,String initTime);
	
	public List<OcColleagueDialogRecordForm> findColleagueRecordsByName(Integer friendId, String type,String customerId);
	
	/**
	 * final on an interface method parameter does not bind implementations or callers; the same
	 * holds for the other final parameters below.
	 */
	public List<OcColleagueDialogRecordForm> findColleagueRecordsByDept(final Integer uid, final Integer departmentId);
	
	public List<Object[]> findColleagueSummaries(Integer uid, String dialogId,String historyTime,String customerId);
	
	public void deleteColleagueRecordsByKey(Integer friendId, String dialogId);
	
	public void markColleagueRecordsRead(final Integer uid, final String dialogId);
	
	public void clearColleagueRecords(Integer uid, String dialogId);
	
	/**
	 * Both flags are passed as strings rather than booleans.
	 */
	public void updateColleagueRecordFields(Integer visitorId, String dialogId, String burnFlagStr, String topFlagStr);
	
	public void assignColleagueRecord(Integer visitorId, String dialogId, Integer orgId );
	
	public void unassignColleagueRecord(Integer visitorId, String dialogId, Integer customerId);
	
	public void transferColleagueRecord(Integer friendId, String callRecordIdStr, Integer departmentId);
	
	/**
	 * Returns a Date as well as saving, and declares throws Exception.
	 */
	public Date saveVisitorInfos(List<OcHdVisitorInfoForm> visitorInfoForms, KsCommCommand command)throws Exception;
	
	public QueryResult<OcHdVisitorInfoForm> queryVisitorInfos(final OcVisitorInfoAdvQueryForm queryForm, String historyTime);
	
	public OcHdVisitorInfoForm findVisitorInfo(Long visitorId);
	
	public List<OcHdVisitorInfoForm> findVisitorInfosByCode(String visitorCode, String cardType, String vid);
	
	public List<OcHdVisitorInfoForm> searchVisitorInfos(OcVisitorInfoAdvQueryForm queryForm, String historyTime);
	
	/**
	 * Several ids are passed as one String rather than as a collection.
	 */
	public void deleteVisitorInfo(String visitorIds);
	
	public Date saveTalkGrades(List<OcHdTalkGradeForm> talkGradeForms);
	
	public List<String> findVisitorIdsByQuery(String visit,OcVisitorInfoAdvQueryForm aqf);
	
	public void updateVisitorField(String visitTime, String customerId);
	
	/**根据搜索条件查询历史会话*/
	public List<OcHdVisitorInfoForm> findVisitorInfosByAgent(Integer offset,String key,String value,String customerId) ;
	
	/**根据搜索条件查询历史会话*/
	public List<OcHdVisitorInfoForm> findVisitorInfosByQuery(final OcVisitorInfoAdvQueryForm advForm);
	
	/**查询会话聊天记录*/
	public List<OcHdDialogRecordForm> findHdDialogs(final Integer pageSize,String visitorId,Integer companyId,final String currentPage,final String extId) ;
	
	public List<OcHdDialogRecordForm> findHdDialogsBySite(final Integer pageSize,String visitorId,Integer companyId,final String currentPage,final String siteId) ;
	
	public void saveHdDialogRecords(List<OcHdDialogRecordForm> addList, KsCommCommand command)throws Exception;
	
	public List<OcHdDialogRecordForm> findHdDialogsFiltered(final boolean allFlag, final Integer dialogType, final Long dialogMsgId,final String dialogTime,final String languageId, final String companyId, final String customerId);

	public List<OcHdDialogRecordForm> findHdDialogsByKey(String startTime,String endTime,String languageId);
	
	public List<OcHdDialogRecordForm> findHdDialogsBySession(Long visitorId);
	
	public List<OcHdDialogRecordForm> findHdDialogsByVisitor(Long visitorId);
	
	public List<OcHdDialogRecordForm> findHdDialogsByDate(String startTime,String endTime,String visitorId);
	
	/**
	 * Takes any Collection, matching findVisitorCards, which returns one.
	 */
	public Date saveVisitorCards(Collection<OcVisitorCardSubForm> visitorCardForms);

	public void saveVisitorCard(OcVisitorCardSubForm visitorCardForm);
	
	public void clearVisitorCards();
	
	/**
	 * Returns a boxed Integer, unlike countInfoNums, which returns a primitive int.
	 */
	public Integer countVisitorCards();
	
	public void deleteVisitorCardsByAgent(Integer uid);
	
	public void flushCache();
	
	public void saveRobotKnow(CcRobotKnowForm knowForm);
	
	public void saveRobotKnows(List<CcRobotKnowForm> knowForms);
	
	public void deleteRobotKnows(final List<Integer> ids);
	
	public void updateRobotKnow(final CcRobotKnowForm knowForm);
	
	public void deleteRobotKnowsByKey(final Integer companyId, final String languageId, String knowTypeId, String robotKnowId);
	
	public List<CcRobotKnowForm> findRobotKnows(final String languageId, String likeName);
	
	/**
	 * Uses the same filters as findRobotKnows plus Integer page size and page number.
	 */
	public List<CcRobotKnowForm> findRobotKnowsPaged(final String languageId, String likeName, final Integer pageSize, final Integer currPage);
	
	public CcRobotKnowForm findRobotKnow(final Integer knowId);
	
	public void moveRobotKnow(Integer knowId, Integer currPage);
	
	public void saveTdVisitors(List<TdVisitorInfoForm> visitorForms);
	
	public void saveTdVisitor(TdVisitorInfoForm visitorForm);
	
	public List<TdVisitorInfoForm> findTdVisitors(Long customerId, String cardType, Integer companyId, String extId, String firstTalked);
	
	public List<TdVisitorInfoForm> findTdVisitorsByRange(Long customerId, String cardType, Integer companyId, String extId, String firstTalked);
	
	public List<TdVisitorInfoForm> findTdVisitorsByAgent(String customerId, Integer companyId, String visitorId, String start);
	
	public TdVisitorInfoForm findTdVisitor(Long visitorId);
	
	public Collection<OcVisitorCardSubForm> findVisitorCards();
	
	public boolean hasVisitorCard(Long customerId, Integer companyId);
	
	/**
	 * The time is given as a string and the card id as a Long, alongside Integer company id and
	 * type.
	 */
	public boolean hasDuplicateRecord(Integer companyId, String dialogTimeStr, Integer dialogType,
			String dialogMsg, Long cardId);
	
	/**
	 * Both versions are primitive ints; declares throws Exception.
	 */
	public void updateSchemaVersion(int currentVersion, int appVersion)throws Exception;
	
	public List<KSInfoNum> findInfoNums(Integer companyId,String startTime,String endTime);
	
	/**总数量*/
	public int countInfoNums(Integer customerId,String startTime,String endTime);
	
	public List<TdDialogRecordForm> findTdDialogsByKey(String styleId ,String dateTime);
}
