/*
 * Declares the local-store operations for colleague dialog records, each of which may throw any
 * exception. Count and page take the same sender, receiver, message and time filters, so the count
 * can size the pages.
 */
package cn.jalsavel.dao.local;

import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;

import java.util.List;

/**
 * 同事对话记录（本地库 DIALOGRECORD_COLLEAGUE）。
 */
public interface LocalDBColleagueDao {

	public void addColleagueRecord(OcColleagueDialogRecordForm record) throws Exception;

	public Integer countColleagueRecords(Integer senderId, Integer receiverId, String messageSearch, String startTime, String endTime) throws Exception;

	public List<OcColleagueDialogRecordForm> pageColleagueRecords(Integer senderId, Integer receiverId, int pageSize,
			int pageNum, String messageSearch, String startTime, String endTime) throws Exception;

	public List<OcColleagueDialogRecordForm> listAllColleagueRecords(Integer senderId, String startTime, String endTime) throws Exception;

	public List<OcColleagueDialogRecordForm> listMainColleagueRecords(Integer senderId, Integer receiverId, int limit) throws Exception;

	public void deleteColleagueRecords(Integer userId) throws Exception;
}
