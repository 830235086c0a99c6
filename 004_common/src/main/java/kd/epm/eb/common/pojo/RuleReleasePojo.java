/*
 * Request bean for a rule release. It names the model and business model by id and carries the
 * list of RuleReleaseRowPojo rows to release. It also holds a free-form parameter string and a
 * release type string. Every field starts null, and the setters keep the references as given.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleReleasePojo {
	//模型id
	private Long modelIdLong;
	//业务模型id
	private Long businessModelIdLong;
	//单据行数据
	private List<RuleReleaseRowPojo> ruleReleaseRowPojoList;
	//输入参数
	private String paramString;
	//发布类型
	private String typeString;
	public Long getModelIdLong() {
		return modelIdLong;
	}
	public void setModelIdLong(Long modelIdLong) {
		this.modelIdLong = modelIdLong;
	}
	public Long getBusinessModelIdLong() {
		return businessModelIdLong;
	}
	public void setBusinessModelIdLong(Long businessModelIdLong) {
		this.businessModelIdLong = businessModelIdLong;
	}
	/**
	 * The row list is returned as stored, so adding or removing rows through the result changes
	 * this request.
	 */
	public List<RuleReleaseRowPojo> getRuleReleaseRowPojoList() {
		return ruleReleaseRowPojoList;
	}
	public void setRuleReleaseRowPojoList(List<RuleReleaseRowPojo> ruleReleaseRowPojoList) {
		this.ruleReleaseRowPojoList = ruleReleaseRowPojoList;
	}
	public String getParamString() {
		return paramString;
	}
	public void setParamString(String paramString) {
		this.paramString = paramString;
	}
	/**
	 * typeString is an unconstrained String; nothing here limits it to particular values.
	 */
	public String getTypeString() {
		return typeString;
	}
	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}
}
