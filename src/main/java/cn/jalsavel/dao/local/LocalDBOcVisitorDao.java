/*
 * Declares storage operations for visitor records: saving one visitor, fetching one by id,
 * searching, counting and exporting with an advanced query form and ordering, listing by date
 * range or company, updating or deleting by id, and listing a visitor's dialog records. Every
 * method declares Exception.
 */
package cn.jalsavel.dao.local;

import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.query.OcVisitorInfoAdvQueryForm;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface LocalDBOcVisitorDao {

	void saveVisitorInfo(OcHdVisitorInfoForm visitorInfo) throws Exception;

    /**
     * Takes the same query form and ordering as searchVisitors, so a total and its matching list
     * can be built from one form.
     */
    int countVisitors(OcVisitorInfoAdvQueryForm condForm, String orderby)throws Exception;

	List<OcHdVisitorInfoForm> searchVisitors(OcVisitorInfoAdvQueryForm condForm, String orderby) throws Exception;

	OcHdVisitorInfoForm getVisitorInfo(Long visitorId) throws Exception;

	List<OcHdVisitorInfoForm> findVisitors(String startDate,String endDate,String orderby) throws Exception;
	
	List<OcHdVisitorInfoForm> exportVisitors(OcVisitorInfoAdvQueryForm condForm, String orderby) throws Exception;

	/**
	 * Visitor ids here are String, while getVisitorInfo takes Long and listVisitorDialogs Integer,
	 * so callers convert between these forms.
	 */
	void deleteVisitor(String visitorId) throws Exception;

	/**
	 * Each map entry pairs a field name with the new value to store for it.
	 */
	void updateVisitor(String visitorId, Map<String, Object> updateMap) throws Exception;

	List<String> listVisitorIds(String threshold, OcVisitorInfoAdvQueryForm ccVisitorInfoAdvForm) throws Exception;

	void updateVisitorField(String visitorId, String stateUpdate) throws Exception;

	List<OcHdVisitorInfoForm> listVisitorsByCompany(Integer companyId, String begin, String end, String orderStateUpdate) throws Exception;

	List<OcHdVisitorInfoForm> searchAllVisitors(OcVisitorInfoAdvQueryForm condForm) throws Exception;

    List<OcHdDialogRecordForm>  listVisitorDialogs(Integer visitorId, String visitorName, int i, Integer companyId, String startDate, String endDate) throws Exception;

    /**
     * The only method here that receives a Connection, so it runs against one the caller already
     * holds.
     */
    boolean hasVisitorRecord(Connection localDBConn, Integer loginCompanyId, String visitorId, Integer size, String publicDateString, Long news_Id) throws Exception;
}
