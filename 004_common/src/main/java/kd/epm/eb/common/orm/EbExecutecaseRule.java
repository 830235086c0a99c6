/*
 * Maps one row of t_eb_executecase_rule onto a bean with an entry id, an fid column, a sequence
 * number, a business rule id and a scope string. Each is bound through OrmColumnAnnotation and
 * mirrored by a public column-name constant, and the setters return the instance for chaining.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

@OrmTableAnnotation("t_eb_executecase_rule")
public class EbExecutecaseRule {
   
	/**
	 * Table of "执行方案规则子表"
	 */
    public static final String t_eb_executecase_rule = "t_eb_executecase_rule";
	/**
	 * fentryid
	 */
    public static final String fentryid = "fentryid";
	@OrmColumnAnnotation("fentryid")
	private Long entryidLong;
	
    public Long getEntryidLong() {
		return this.entryidLong;
	}

	public EbExecutecaseRule setEntryidLong(Long entryidLong) {
		this.entryidLong = entryidLong;
		return this;
	}

	/**
	 * fid
	 */
    public static final String fid = "fid";
	/**
	 * This column has the same name, fid, as the id column of EbExecutecase, while the row also
	 * carries its own fentryid value.
	 */
	@OrmColumnAnnotation("fid")
	private Long idLong;
	
    public Long getIdLong() {
		return this.idLong;
	}

	public EbExecutecaseRule setIdLong(Long idLong) {
		this.idLong = idLong;
		return this;
	}

	/**
	 * 序号
	 */
    public static final String fseq = "fseq";
	/**
	 * fseq is stored as given, and neither ordering nor gaps are checked here.
	 */
	@OrmColumnAnnotation("fseq")
	private Long seqLong;
	
    public Long getSeqLong() {
		return this.seqLong;
	}

	public EbExecutecaseRule setSeqLong(Long seqLong) {
		this.seqLong = seqLong;
		return this;
	}

	/**
	 * 业务规则
	 */
    public static final String fbizruleid = "fbizruleid";
	@OrmColumnAnnotation("fbizruleid")
	private Long bizruleidLong;
	
    public Long getBizruleidLong() {
		return this.bizruleidLong;
	}

	public EbExecutecaseRule setBizruleidLong(Long bizruleidLong) {
		this.bizruleidLong = bizruleidLong;
		return this;
	}

	/**
	 * 影响范围
	 */
    public static final String fscope = "fscope";
	/**
	 * Unlike the scope column of EbIntegrationLog, fscope here has no max-length annotation.
	 */
	@OrmColumnAnnotation("fscope")
	private String scopeString;
	
    public String getScopeString() {
		return this.scopeString;
	}

	public EbExecutecaseRule setScopeString(String scopeString) {
		this.scopeString = scopeString;
		return this;
	}

}
