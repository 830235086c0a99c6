/*
 * Context for viewing a rule's relations. It holds the original ModelPojo, a map from id to
 * formula-condition lists for custom properties, and the functions in scope. The map and list
 * start empty with capacity 16, so the getters return non-null collections until a setter passes
 * null.
 */
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * 机制管理 规则 关联（修改）查看
 *
 */
public class RuleAuditPojo {

	/**
	 * 原始数据
	 */
	private ModelPojo modelPojo;

	/**
	 * 上下文中的自定义属性， 根据id
	 */
	private Map<Long, List<FormulaCondition>> allFormulaConditionMap = new HashMap<>(16);
	
	/**
	 * 上下文中的函数
	 */
	private List<IRuleFunction> functionList = new ArrayList<>(16);
	
	public ModelPojo getModelPojo() {
		return modelPojo;
	}

	public void setModelPojo(ModelPojo modelPojo) {
		this.modelPojo = modelPojo;
	}
	

	/**
	 * Returns the held map itself, so callers can fill it in place without calling the setter.
	 */
	public Map<Long ,List<FormulaCondition>> getAllFormulaConditionMap() {
		return allFormulaConditionMap;
	}

	public void setAllFormulaConditionMap(Map<Long, List<FormulaCondition>> allFormulaConditionMap) {
		this.allFormulaConditionMap = allFormulaConditionMap;
	}

	/**
	 * Returns the held function list by reference; entries added by callers stay on this object.
	 */
	public List<IRuleFunction> getFunctionList() {
		return functionList;
	}

	public void setFunctionList(List<IRuleFunction> functionList) {
		this.functionList = functionList;
	}
}
