/*
 * Serializable client-type bean. LocalMemoryServiceImpl.getClientType returns the first cached
 * entry whose typeid equals the requested id.
 */
package cn.jalsavel.web.form.crm;

import java.io.Serializable;

/**
 * 客户类型。
 */
public class CrmClientTypeForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A null typeid is never matched by that lookup, because it compares the requested id with
	 * equals.
	 */
	private Integer typeid;
	private String typename;
	private Integer signPic;

	public CrmClientTypeForm() {
	}

	public Integer getTypeid() {
		return typeid;
	}

	public void setTypeid(Integer typeid) {
		this.typeid = typeid;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public Integer getSignPic() {
		return signPic;
	}

	public void setSignPic(Integer signPic) {
		this.signPic = signPic;
	}
}
