/*
 * Carries one row of imported mapping data linking a business type, its source object, an extended
 * attribute, a base attribute and a budget dimension, each given by id, number and name. It is a
 * plain mutable bean with setters and getters only; nothing is validated or derived, and unset
 * reference fields stay null.
 */
package kd.epm.eb.common.dao.adjust;

public class ImportDataPojo {

	/**
	 * The id fields are boxed Long, so each may be null when not set, and comparing two of them
	 * with == compares references rather than values.
	 */
	private Long biztypeid;  //业务类型id
	private Long bizid; //业务源id
	private Long bizextid;  //扩展属性id
	private Long dimid;     //基础属性id
	private Long budimid;    //预算维id
	/**
	 * Boxed Integer, so an unset range is null; unboxing it into an int throws
	 * NullPointerException.
	 */
	private Integer range;
	/**
	 * Primitive int, so an object that never had setIscontain called reads 0, which by this
	 * field's own comment means not contained; values other than 0 and 1 are not rejected.
	 */
	private int iscontain; // 0--不包含,1--包含
	private String biztypenumber; // 业务类型编码
	private String biztypename; // 业务类型名称
	private String biznumber; //业务类型编码 -> 值
	private String bizname;  // 业务类型名称->值
	private String dimnumber;  //基础属性编码
	private String dimname;   //基础属性名称->值
	private String budimnumber;  //预算维度编码
	private String budimname;  //预算维名称
	private String biznumberext; //附加字段编码的值
	private String biznameext;   // 附加字段名称的值

	private String assistbiztypenumber; // 辅助字段的业务对象，也是基础数据的业务对象
	/**
	 * Kept as a String rather than a boolean; the class accepts any text, so what counts as fuzzy
	 * matching depends on the values callers write.
	 */
	private String wildcardstatus; // 基础数据是否模糊匹配

	public Integer getRange() {
		return range;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

	public Long getBizextid() {
		return bizextid;
	}

	public void setBizextid(Long bizextid) {
		this.bizextid = bizextid;
	}

	public String getBiznumberext() {
		return biznumberext;
	}

	public void setBiznumberext(String biznumberext) {
		this.biznumberext = biznumberext;
	}

	public String getBiznameext() {
		return biznameext;
	}

	public void setBiznameext(String biznameext) {
		this.biznameext = biznameext;
	}

	public Long getBizid() {
		return bizid;
	}

	public void setBizid(Long bizid) {
		this.bizid = bizid;
	}

	public Long getDimid() {
		return dimid;
	}

	public void setDimid(Long dimid) {
		this.dimid = dimid;
	}

	public String getBiznumber() {
		return biznumber;
	}

	public void setBiznumber(String biznumber) {
		this.biznumber = biznumber;
	}

	public String getBizname() {
		return bizname;
	}

	public void setBizname(String bizname) {
		this.bizname = bizname;
	}

	public String getDimnumber() {
		return dimnumber;
	}

	public void setDimnumber(String dimnumber) {
		this.dimnumber = dimnumber;
	}

	public String getDimname() {
		return dimname;
	}

	public void setDimname(String dimname) {
		this.dimname = dimname;
	}

	public Long getBudimid() {
		return budimid;
	}

	public void setBudimid(Long budimid) {
		this.budimid = budimid;
	}

	public String getBudimnumber() {
		return budimnumber;
	}

	public void setBudimnumber(String budimnumber) {
		this.budimnumber = budimnumber;
	}

	public String getBudimname() {
		return budimname;
	}

	public void setBudimname(String budimname) {
		this.budimname = budimname;
	}

	public int getIscontain() {
		return iscontain;
	}

	public void setIscontain(int iscontain) {
		this.iscontain = iscontain;
	}

	public void setBiztypeid(Long biztypeid) {
		this.biztypeid = biztypeid;
	}

	public Long getBiztypeid() {
		return biztypeid;
	}

	public void setBiztypenumber(String biztypenumber) {
		this.biztypenumber = biztypenumber;
	}

	public String getBiztypenumber() {
		return biztypenumber;
	}

	public void setBiztypename(String biztypename) {
		this.biztypename = biztypename;
	}

	public String getBiztypename() {
		return biztypename;
	}

	public String getAssistbiztypenumber() {
		return assistbiztypenumber;
	}

	public void setAssistbiztypenumber(String assistbiztypenumber) {
		this.assistbiztypenumber = assistbiztypenumber;
	}

	public String getWildcardstatus() {
		return wildcardstatus;
	}

	public void setWildcardstatus(String wildcardstatus) {
		this.wildcardstatus = wildcardstatus;
	}

}
