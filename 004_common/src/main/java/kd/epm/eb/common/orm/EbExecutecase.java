/*
 * Maps one row of the t_eb_executecase table onto a bean whose private fields are bound to columns
 * through OrmColumnAnnotation, with each column name repeated as a public String constant for
 * building queries. Setters return the instance for chaining, and getters return null for any
 * column never set, since every field is a boxed type. Only number and name carry a max-length
 * annotation, both 50.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The class annotation and the t_eb_executecase constant spell the same table name and must be
 * changed together.
 */
@OrmTableAnnotation("t_eb_executecase")
public class EbExecutecase {
   
	/**
	 * Table of "执行方案"
	 */
    public static final String t_eb_executecase = "t_eb_executecase";
	/**
	 * fid
	 */
    public static final String fid = "fid";
	@OrmColumnAnnotation("fid")
	private Long idLong;
	
    public Long getIdLong() {
		return this.idLong;
	}

	public EbExecutecase setIdLong(Long idLong) {
		this.idLong = idLong;
		return this;
	}

	/**
	 * 编码 maxLength
	 */
    public static final String fnumber = "fnumber";
	@OrmColumnAnnotation("fnumber")
	@OrmColumnMaxLengthAnnotation(50)
	private String numberString;
	
    public String getNumberString() {
		return this.numberString;
	}

	public EbExecutecase setNumberString(String numberString) {
		this.numberString = numberString;
		return this;
	}

	/**
	 * 名称 maxLength
	 */
    public static final String fname = "fname";
	@OrmColumnAnnotation("fname")
	@OrmColumnMaxLengthAnnotation(50)
	private String nameString;
	
    public String getNameString() {
		return this.nameString;
	}

	public EbExecutecase setNameString(String nameString) {
		this.nameString = nameString;
		return this;
	}

	/**
	 * 模型
	 */
    public static final String fmodelid = "fmodelid";
	/**
	 * Model and business model are two independent Long columns, and nothing here derives one from
	 * the other.
	 */
	@OrmColumnAnnotation("fmodelid")
	private Long modelidLong;
	
    public Long getModelidLong() {
		return this.modelidLong;
	}

	public EbExecutecase setModelidLong(Long modelidLong) {
		this.modelidLong = modelidLong;
		return this;
	}

	/**
	 * 业务模型
	 */
    public static final String fbusinessmodelid = "fbusinessmodelid";
	@OrmColumnAnnotation("fbusinessmodelid")
	private Long businessmodelidLong;
	
    public Long getBusinessmodelidLong() {
		return this.businessmodelidLong;
	}

	public EbExecutecase setBusinessmodelidLong(Long businessmodelidLong) {
		this.businessmodelidLong = businessmodelidLong;
		return this;
	}

	/**
	 * 分录行数
	 */
    public static final String fruleamount = "fruleamount";
	/**
	 * The row count in fruleamount is stored exactly as given. This class neither counts rows nor
	 * checks the value, so whoever sets it must keep it accurate.
	 */
	@OrmColumnAnnotation("fruleamount")
	private Long ruleamountLong;
	
    public Long getRuleamountLong() {
		return this.ruleamountLong;
	}

	public EbExecutecase setRuleamountLong(Long ruleamountLong) {
		this.ruleamountLong = ruleamountLong;
		return this;
	}

	/**
	 * 创建时间
	 */
    public static final String fcreatetime = "fcreatetime";
	/**
	 * Create and modify times are Long values, and the setters accept any value, including null,
	 * without checking that the modify time is not earlier than the create time.
	 */
	@OrmColumnAnnotation("fcreatetime")
	private Long createtimeLong;
	
    public Long getCreatetimeLong() {
		return this.createtimeLong;
	}

	public EbExecutecase setCreatetimeLong(Long createtimeLong) {
		this.createtimeLong = createtimeLong;
		return this;
	}

	/**
	 * 修改时间
	 */
    public static final String fmodifytime = "fmodifytime";
	@OrmColumnAnnotation("fmodifytime")
	private Long modifytimeLong;
	
    public Long getModifytimeLong() {
		return this.modifytimeLong;
	}

	public EbExecutecase setModifytimeLong(Long modifytimeLong) {
		this.modifytimeLong = modifytimeLong;
		return this;
	}

	/**
	 * 创建人
	 */
    public static final String fcreatorid = "fcreatorid";
	/**
	 * Creator and modifier ids are plain Long columns set by the caller, and nothing here fills
	 * them in automatically.
	 */
	@OrmColumnAnnotation("fcreatorid")
	private Long creatoridLong;
	
    public Long getCreatoridLong() {
		return this.creatoridLong;
	}

	public EbExecutecase setCreatoridLong(Long creatoridLong) {
		this.creatoridLong = creatoridLong;
		return this;
	}

	/**
	 * 修改人
	 */
    public static final String fmodifierid = "fmodifierid";
	@OrmColumnAnnotation("fmodifierid")
	private Long modifieridLong;
	
    public Long getModifieridLong() {
		return this.modifieridLong;
	}

	public EbExecutecase setModifieridLong(Long modifieridLong) {
		this.modifieridLong = modifieridLong;
		return this;
	}

}
