/*
 * CellDimMember subtype for metric members that also carries a datatype and three string display
 * settings, filled only through setters.
 */
package kd.epm.eb.spread.template.spreadmanager;

public class MetricCellDimMember extends CellDimMember {
	/**
	 * 指标所有字段，指标节点添加新数据时取值用
	 */
	// 数据类型
	private Integer datatype;
	// 小数位数
	private String decimalnum;
	// 千分位
	private String sign;
	// 单位
	private String use;
	
	/**
	 * Sets only the leaf flag and number; isMetric stays false unless setMetric is called.
	 */
	public MetricCellDimMember(boolean isleaf, String dimMemberNumber) {
		super(isleaf, dimMemberNumber);
	}

	public Integer getDatatype() {
		return datatype;
	}

	public void setDatatype(Integer datatype) {
		this.datatype = datatype;
	}

	public String getDecimalnum() {
		return decimalnum;
	}

	public void setDecimalnum(String decimalnum) {
		this.decimalnum = decimalnum;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

}
