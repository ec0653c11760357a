/*
 * Declares operations on locally stored version records: fetching a version by company id and
 * terminal key or from a caller-supplied Connection, inserting, updating and deleting versions,
 * their detail rows, status and log entries, and listing or counting over a date range. Every
 * method declares Exception, so callers must handle failure from any implementation.
 */
package cn.jalsavel.dao.local;

import cn.jalsavel.cs.bean.OcVersion;
import cn.jalsavel.frame.from.KSInfoNum;

import java.sql.Connection;
import java.util.List;

public interface LocalDBOcVersionDao {

	OcVersion getVersionInfo(Integer companyId,String terminalKey) throws Exception;

	/**
	 * Unlike the keyed methods, this works on a Connection the caller already holds.
	 */
	OcVersion loadVersion(Connection conn) throws Exception;

	void saveVersion(OcVersion kServiceAppVersion) throws Exception;

	void insertVersion(Integer companyId,String terminalKey) throws Exception;

	void updateVersion(Integer companyId,String terminalKey) throws Exception;

	void deleteVersion(Integer companyId,String terminalKey) throws Exception;

	void insertVersionDetail(Integer companyId,String terminalKey,String versionNum,String attr) throws Exception;

	void updateVersionStatus(Integer companyId,String terminalKey,Integer status) throws Exception;

	void insertVersionLog(Integer companyId,String terminalKey,Integer status)throws Exception;

	void deleteVersionLog(Integer companyId,String terminalKey,Integer status)throws Exception;
	
	/**
	 * Start and end dates are passed as strings, so their format must match what the
	 * implementation expects.
	 */
	List<KSInfoNum> listVersionNums(Connection conn,Integer companyId,String startDate,String endDate) throws Exception;

	int countVersions(Connection conn,String startDate,String endDate) throws Exception;

}
