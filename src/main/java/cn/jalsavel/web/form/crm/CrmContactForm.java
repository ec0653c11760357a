/*
 * Serializable bean for one follow-up record, with a getter and setter per field and no logic.
 */
package cn.jalsavel.web.form.crm;

import java.io.Serializable;
import java.util.Date;

/**
 * 客户联系（跟进）记录。
 */
public class CrmContactForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer contactid;
	/**
	 * The getter returns the stored Date object itself, so changing it changes this record.
	 */
	private Date contactadddate;
	/**
	 * An Integer, so null means the record is not linked to a client id.
	 */
	private Integer customerid;
	private String contactcontent;

	public CrmContactForm() {
	}

	public Integer getContactid() {
		return contactid;
	}

	public void setContactid(Integer contactid) {
		this.contactid = contactid;
	}

	public Date getContactadddate() {
		return contactadddate;
	}

	public void setContactadddate(Date contactadddate) {
		this.contactadddate = contactadddate;
	}

	public Integer getCustomerid() {
		return customerid;
	}

	public void setCustomerid(Integer customerid) {
		this.customerid = customerid;
	}

	public String getContactcontent() {
		return contactcontent;
	}

	public void setContactcontent(String contactcontent) {
		this.contactcontent = contactcontent;
	}
}
