/*
 * Holds four string keys that are set once in the constructor and exposed only through getters, so
 * an instance cannot change after creation.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * <h1>申报区域业务列key的维护</h1>
 * 
 */
public class BillBizColumnInfo implements Serializable {
	private String applyKey;
	private String auditKey;
	private String splitKey;
	private String auditTextKey;
	
	/**
	 * Arguments are stored as given, and null is accepted for any key.
	 */
	public BillBizColumnInfo(String applyKey, String auditKey, String splitKey,String auditTextKey) {
		this.applyKey = applyKey;
		this.auditKey = auditKey;
		this.splitKey = splitKey;
		this.auditTextKey=auditTextKey;
	}

	public String getApplyKey() {
		return applyKey;
	}

	public String getAuditKey() {
		return auditKey;
	}

	public String getSplitKey() {
		return splitKey;
	}

	public String getAuditTextKey() {
		return auditTextKey;
	}
	
}
