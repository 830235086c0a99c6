/*
 * Carries one report formula as plain serializable data: an id, number and name, a single left
 * member, a list of right members, the formula text and its function list. An instance can point
 * to another instance of the same type, so formulas can be linked into a chain that callers follow
 * through getBeforeReportShowBizRuleBo until it returns null. No field is checked or defaulted, so
 * each reference stays null until its setter runs.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * 报表取数公式业务对象
 */
public class ReportShowBizRuleBo implements Serializable {

	/**
	 * Keeping this value fixed lets serialized instances still deserialize after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = -6203848831280216717L;

	private Long id;

	private String number;

	private String name;

	private ReportShowBizRuleMemberBo leftMember;

	private List<ReportShowBizRuleMemberBo> rightMembers;

	/**
	 * Another formula object of the same type, or null; setting it links instances into a chain.
	 */
	private ReportShowBizRuleBo beforeReportShowBizRuleBo;

	private String formulaString;

	/**
	 * The setter stores the caller's list itself, so later changes to that list show through
	 * getFunction.
	 */
	private List<RuleFunction> function;
	
	private String mainDimensionNum;

	/**
	 * Set on its own and never derived here from rightMembers or the linked formula.
	 */
	private String beforeRightMemberKey;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ReportShowBizRuleMemberBo getLeftMember() {
		return leftMember;
	}
	public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
		this.leftMember = leftMember;
	}
	public List<ReportShowBizRuleMemberBo> getRightMembers() {
		return rightMembers;
	}
	public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
		this.rightMembers = rightMembers;
	}

	public ReportShowBizRuleBo getBeforeReportShowBizRuleBo() {
		return beforeReportShowBizRuleBo;
	}
	public void setBeforeReportShowBizRuleBo(ReportShowBizRuleBo beforeReportShowBizRuleBo) {
		this.beforeReportShowBizRuleBo = beforeReportShowBizRuleBo;
	}

	public void setFormulaString(String formulaString) {
		this.formulaString = formulaString;
	}

	public String getFormulaString() {
		return formulaString;
	}

	public void setFunction(List<RuleFunction> function) {
		this.function = function;
	}

	public List<RuleFunction> getFunction() {
		return function;
	}
	public void setMainDimensionNum(String mainDimensionNum) {
		this.mainDimensionNum = mainDimensionNum;
	}

	public String getMainDimensionNum() {
		return mainDimensionNum;
	}

	public void setBeforeRightMemberKey(String beforeRightMemberKey) {
		this.beforeRightMemberKey = beforeRightMemberKey;
	}

	public String getBeforeRightMemberKey() {
		return beforeRightMemberKey;
	}
}
