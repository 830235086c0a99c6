/*
 * Bean linking an input rule, by id and number, to an output rule id for a rule release change.
 */
package kd.epm.eb.common.pojo;

public class RuleReleaseChangePojo {
	//输入规则id
	private Long inputRuleIdLong;
	//输入规则编号
	private String inputRuleNumberString;
	//输出规则id
	private Long outputRuleIdLong;
	/**
	 * The ids are boxed Long values that default to null; compare them with equals, since ==
	 * compares references outside the small cached range.
	 */
	public Long getInputRuleIdLong() {
		return inputRuleIdLong;
	}
	public void setInputRuleIdLong(Long inputRuleIdLong) {
		this.inputRuleIdLong = inputRuleIdLong;
	}
	public String getInputRuleNumberString() {
		return inputRuleNumberString;
	}
	public void setInputRuleNumberString(String inputRuleNumberString) {
		this.inputRuleNumberString = inputRuleNumberString;
	}
	public Long getOutputRuleIdLong() {
		return outputRuleIdLong;
	}
	public void setOutputRuleIdLong(Long outputRuleIdLong) {
		this.outputRuleIdLong = outputRuleIdLong;
	}
}
