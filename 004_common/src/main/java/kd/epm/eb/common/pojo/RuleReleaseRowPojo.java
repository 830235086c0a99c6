/*
 * Bean for one rule row in a release. It holds the rule's id, number, name and formula display
 * text. Alongside them sit the id and formula display text of the rule it came from, plus a
 * BigInteger multiplier. Holding current and origin values side by side lets a caller compare a
 * row with its source, and every field is null until set.
 */
package kd.epm.eb.common.pojo;

import java.math.BigInteger;

public class RuleReleaseRowPojo {
	//id
	private Long idLong;
	//规则编号
	private String ruleNumberString;
	//规则名称
	private String ruleNameString;
	//规则公式说明
	private String ruleFormulashowString;
	//源规则公式说明
	private String originRuleFormulashowString;
	//原id
	private Long originRuleIdLong;
	//放大倍数
	private BigInteger magnificationTimesBigInteger;
	public Long getIdLong() {
		return idLong;
	}
	public void setIdLong(Long idLong) {
		this.idLong = idLong;
	}
	public String getRuleNumberString() {
		return ruleNumberString;
	}
	public void setRuleNumberString(String ruleNumberString) {
		this.ruleNumberString = ruleNumberString;
	}
	public String getRuleNameString() {
		return ruleNameString;
	}
	public void setRuleNameString(String ruleNameString) {
		this.ruleNameString = ruleNameString;
	}
	public String getRuleFormulashowString() {
		return ruleFormulashowString;
	}
	public void setRuleFormulashowString(String ruleFormulashowString) {
		this.ruleFormulashowString = ruleFormulashowString;
	}
	/**
	 * The origin formula text is independent of ruleFormulashowString; setting one never updates
	 * the other.
	 */
	public String getOriginRuleFormulashowString() {
		return originRuleFormulashowString;
	}
	public void setOriginRuleFormulashowString(String originRuleFormulashowString) {
		this.originRuleFormulashowString = originRuleFormulashowString;
	}
	public Long getOriginRuleIdLong() {
		return originRuleIdLong;
	}
	public void setOriginRuleIdLong(Long originRuleIdLong) {
		this.originRuleIdLong = originRuleIdLong;
	}
	/**
	 * The multiplier is a BigInteger, so it holds only whole numbers of any size and is null until
	 * set; arithmetic goes through its methods, such as multiply, not through operators.
	 */
	public BigInteger getMagnificationTimesBigInteger() {
		return magnificationTimesBigInteger;
	}
	public void setMagnificationTimesBigInteger(BigInteger magnificationTimesBigInteger) {
		this.magnificationTimesBigInteger = magnificationTimesBigInteger;
	}
}
