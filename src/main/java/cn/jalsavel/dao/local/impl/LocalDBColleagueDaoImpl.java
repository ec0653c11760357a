/*
 * Reads and writes colleague-to-colleague chat records in the DIALOGRECORD_COLLEAGUE table through
 * one shared Apache Commons DbUtils QueryRunner, using a connection fetched from
 * PersonDBSource.getConnection() at the start of every method. The count and page queries build
 * the same optional WHERE tail from a keyword and date bounds, so a page and its total agree for
 * the same arguments. User ids are concatenated into the SQL text, while keyword and dates are
 * bound as parameters. Rows are mapped onto OcColleagueDialogRecordForm beans by column name.
 */
package cn.jalsavel.dao.local.impl;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.dao.local.LocalDBColleagueDao;
import cn.jalsavel.dbhelper.PersonDBSource;
import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public class LocalDBColleagueDaoImpl implements LocalDBColleagueDao{
	/**
	 * Created without a DataSource, so every call passes its Connection explicitly.
	 */
	private static QueryRunner runner = new QueryRunner();
	/**
	 * Inserts one record; the five placeholders follow the column list passed to
	 * getTableColumnParms, so both must keep the same order as args.
	 */
	@Override
	public void addColleagueRecord(OcColleagueDialogRecordForm record)throws Exception {
		Connection conn = PersonDBSource.getConnection();
		String sql = "insert into DIALOGRECORD_COLLEAGUE "+KSUtil.getTableColumnParms("senderId,senderName,receiverId,recContent,sendTime")+" VALUES(?,?,?,?,?)";
		PrintInfoUtil.print("sql 保存同事对话记录："+sql);
		// sendTime is converted to timestamp text via KSUtil before binding, not bound as a Date.
		Object[] args = { record.getSenderId(),record.getSenderName(),record.getReceiverId(),record.getRecContent(),KSUtil.dateToTimestampString(record.getSendTime())};
		runner.update(conn, sql, args);
	}

	/**
	 * Counts messages exchanged in either direction between the two users, narrowed by optional
	 * keyword and date bounds.
	 */
	@Override
	public Integer countColleagueRecords(Integer senderId,Integer receiverId, String messageSearch, String startTime,String endTime) throws Exception {
		Connection conn = PersonDBSource.getConnection();
		StringBuffer sb = new StringBuffer();
		// bound values in the order their placeholders appear in sb
		List<Object> params = new ArrayList<Object>();
		String  recContentForSql = KSUtil.getString(messageSearch);
		// A keyword that is empty or only blanks adds no filter.
		if (KSUtil.isNotEmpty(recContentForSql)
				&&  (!"".equals(recContentForSql.trim()))) {
			sb.append(" and recContent like ? ");
			// Wrapped for a substring match: "hi" becomes "%hi%".
			params.add("%"+recContentForSql+"%");
		}
		if (KSUtil.isNotEmpty(startTime) && KSUtil.isNotEmpty(endTime)) {
			// Appending 23:59:59 makes the end day inclusive: an end day D is compared as "D
			// 23:59:59", so messages late on D still count.
			String endDate = endTime + " 23:59:59";
			sb.append(" and sendTime>=datetime(?)").append(" and datetime(?)>=sendTime");
			params.add(startTime);
			params.add(endDate);
		}else if(KSUtil.isNotEmpty(startTime)){
			sb.append(" and sendTime>=datetime(?)");
			params.add(startTime);
		}else if(KSUtil.isNotEmpty(endTime)){
			String endDate = endTime + " 23:59:59";
			sb.append(" and  datetime(?)>=sendTime");
			params.add(endDate);
		}
		// If either id is null it is concatenated as the text null, and senderId=null never
		// matches in SQL, so the count is 0.
		String sql = "select count(*) from DIALOGRECORD_COLLEAGUE where ((senderId="+senderId+" and receiverId="+receiverId+") or (senderId="+receiverId+" and receiverId="+senderId+")) "+sb.toString();
		PrintInfoUtil.print("sql 查询同事历史对话记录总数："+sql);
		Object o = runner
				.query(conn,sql,new ScalarHandler(1),params.toArray());
		// The scalar from column 1 is turned into an Integer by KSUtil.parseDbCountValue.
		return KSUtil.parseDbCountValue(o);
	}

	/**
	 * Returns one page of the two users' conversation, newest first, using the same filters as
	 * countColleagueRecords.
	 */
	@Override
	public List<OcColleagueDialogRecordForm> pageColleagueRecords(Integer senderId, Integer receiverId, int pageSize,
			int pageNum, String messageSearch, String startTime, String endTime) throws Exception {
		Connection conn = PersonDBSource.getConnection();
		StringBuffer sb = new StringBuffer();
		// bound values in the order their placeholders appear in sb
		List<Object> params = new ArrayList<Object>();
		String  recContentForSql = KSUtil.getString(messageSearch);
		if (KSUtil.isNotEmpty(recContentForSql)
				&&  (!"".equals(recContentForSql.trim()))) {
			sb.append(" and recContent like ? ");
			params.add("%"+recContentForSql+"%");
		}
		if (KSUtil.isNotEmpty(startTime) && KSUtil.isNotEmpty(endTime)) {
			String endDate = endTime + " 23:59:59";
			sb.append(" and sendTime>=datetime(?)").append(" and datetime(?)>=sendTime");
			params.add(startTime);
			params.add(endDate);
		}else if(KSUtil.isNotEmpty(startTime)){
			sb.append(" and sendTime>=datetime(?)");
			params.add(startTime);
		}else if(KSUtil.isNotEmpty(endTime)){
			String endDate = endTime + " 23:59:59";
			sb.append(" and  datetime(?)>=sendTime");
			params.add(endDate);
		}
		// The offset is (pageNum-1)*pageSize: pageNum 3 with pageSize 20 gives limit 40,20, and
		// pageNum 1 starts at 0; id desc breaks ties between messages with equal sendTime.
		String sql = "select * from DIALOGRECORD_COLLEAGUE where ((senderId="+senderId+" and receiverId="+receiverId+") or (senderId="+receiverId+" and receiverId="+senderId+")) "+sb.toString()+" order by sendTime desc,id desc limit "+(pageNum-1)*pageSize+","+pageSize;
		PrintInfoUtil.print("sql 查询同事历史对话记录(分页)："+sql);
		return (List<OcColleagueDialogRecordForm>) runner
				.query(conn, sql,new BeanListHandler(OcColleagueDialogRecordForm.class),params.toArray());
	}

	/**
	 * Lists every message the user sent or received, with any colleague, within optional date
	 * bounds and with no keyword filter.
	 */
	@Override
	public List<OcColleagueDialogRecordForm> listAllColleagueRecords(Integer senderId,String startTime, String endTime) throws Exception {
		Connection conn = PersonDBSource.getConnection();
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		if (KSUtil.isNotEmpty(startTime) && KSUtil.isNotEmpty(endTime)) {
			String endDate = endTime + " 23:59:59";
			sb.append(" and sendTime>=datetime(?)").append(" and datetime(?)>=sendTime");
			params.add(startTime);
			params.add(endDate);
		}else if(KSUtil.isNotEmpty(startTime)){
			sb.append(" and sendTime>=datetime(?)");
			params.add(startTime);
		}else if(KSUtil.isNotEmpty(endTime)){
			String endDate = endTime + " 23:59:59";
			sb.append(" and  datetime(?)>=sendTime");
			params.add(endDate);
		}
		String sql = "select * from DIALOGRECORD_COLLEAGUE where (senderId="+senderId+" or receiverId="+senderId+") "+sb.toString()+" order by sendTime desc,id desc";
		PrintInfoUtil.print("sql 查询同事历史对话记录(全部)："+sql);
		return (List<OcColleagueDialogRecordForm>) runner
				.query(conn, sql,new BeanListHandler(OcColleagueDialogRecordForm.class),params.toArray());
	}

	/**
	 * Returns the latest limit messages between the two users in chronological order.
	 */
	@Override
	public List<OcColleagueDialogRecordForm> listMainColleagueRecords(Integer senderId, Integer receiverId,int limit) throws Exception {
		Connection conn = PersonDBSource.getConnection();
		// The inner query picks the newest limit rows and the outer query re-sorts them ascending,
		// so with limit 50 the last 50 messages come back oldest to newest.
		String sql = "select * from (select \"DIALOGRECORD_COLLEAGUE\".* from \"DIALOGRECORD_COLLEAGUE\" where  (\"senderId\"="+senderId+" and \"receiverId\"="+receiverId+") or (\"senderId\"="+receiverId+" and \"receiverId\"="+senderId+") order by \"sendTime\" desc limit 0,"+limit+" ) order by \"sendTime\" asc,\"id\" asc";
		PrintInfoUtil.print("sql 查询同事对话记录(主界面)："+sql);
		return (List<OcColleagueDialogRecordForm>) runner
				.query(conn, sql,new BeanListHandler(OcColleagueDialogRecordForm.class));
	}

	/**
	 * Deletes every record where the user is sender or receiver, which clears their conversations
	 * with all colleagues at once.
	 */
	@Override
	public void deleteColleagueRecords(Integer userId)throws Exception {
		Connection conn = PersonDBSource.getConnection();
		String sql = "delete from DIALOGRECORD_COLLEAGUE where senderId="+userId+" or receiverId="+userId;
		runner.update(conn, sql);
	}

}
