/*
 * Declares storage operations for dialog records: inserting single records, updating and archiving
 * them, deleting by company, user or id, and many lookups by page, keyword, user, session, dialog
 * and date range. Every method declares Exception, so any implementation may fail on any call.
 */
package cn.jalsavel.dao.local;

import cn.jalsavel.dbhelper.PersonDBManySource;
import cn.jalsavel.web.form.onlinecs.TdDialogRecordForm;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

public interface LocalDBTdRecordDao {

	Boolean insertDialogRecord(Long companyId, Date dialogRecord, String sessionId, String content, Long userId, Integer type) throws Exception;

	/**
	 * Insert and update take a caller's Connection and a whole form, unlike insertDialogRecord,
	 * which takes the separate fields.
	 */
	void insertRecord(Connection connection, TdDialogRecordForm dialogRecordForm) throws Exception;

	void updateRecord(Connection connection, TdDialogRecordForm dialogRecordForm) throws Exception;

	/**
	 * Records older than the given date are handled with the given status; wide is passed through
	 * to the implementation unchanged.
	 */
	void archiveRecords(Long companyId, Long userId, Date ago, Integer status, int wide) throws Exception;

	void removeRecords(Long companyId, Long userId) throws Exception;

	List<TdDialogRecordForm> listRecordsByPage(int page) throws Exception;

	List<TdDialogRecordForm> listRecordsByKeyword(Long companyId, String keyword) throws Exception;

	List<TdDialogRecordForm> listRecordsByUser(Long companyId) throws Exception;

	List<TdDialogRecordForm> listRecentRecords(Long companyId, int wide) throws Exception;

	/**
	 * The highest record id comes back as a String, not a number.
	 */
	String getMaxRecordId() throws Exception;
	
	void clearRecords() throws Exception;
	
	/**
	 * Stats and summary rows are untyped Object arrays, so each caller must know the column order
	 * the implementation returns.
	 */
	List<Object[]> listRecordStats() throws Exception;

	List<Object[]> listRecordSummary() throws Exception;
	
	List<TdDialogRecordForm> searchRecords(Long companyId, String keyword) throws Exception;

	/**
	 * Company id is a String in these range queries but a Long in the other company lookups, so
	 * callers convert accordingly.
	 */
	List<TdDialogRecordForm> searchRecordsByRange(String companyId, String keyword, Integer order, String startDate, String endDate) throws Exception;

	List<TdDialogRecordForm> findRecordsByCriteria(String companyId, String keyword, String field, Integer order, String startDate, String endDate) throws Exception;

	List<TdDialogRecordForm> findRecordsForUser(Long userId) throws Exception;

	List<TdDialogRecordForm> findRecordsBySession(String companyId, Integer userId, String username, String fieldType) throws Exception;

	List<TdDialogRecordForm> findRecordsByDialog(String companyId, String username, Integer userId, String startDate, String endDate) throws Exception;

	/**
	 * Returns the company's record ids as a boxed Integer array.
	 */
	Integer[] getRecordIds(Long companyId) throws Exception;
	
	void deleteRecord(Long recordId) throws Exception;

	void markRecordsRead(Long userId, Long companyId) throws Exception;

	List<TdDialogRecordForm> listRecordsSince(Long companyId) throws Exception;

	TdDialogRecordForm getRecord(Long groupId, Long userId, int grade) throws Exception;

	/**
	 * Takes the split database description, from which records are brought into local storage.
	 */
	void importRecords(PersonDBManySource splitDbInfo) throws Exception;

    boolean hasRecord(Long senderId, Integer senderType) throws Exception;

    List<TdDialogRecordForm> listRecordsForRange(String startDate,String endDate) throws Exception;
}
