/*
 * Holds everything one rule execution needs to share between steps: the model cache, view map,
 * member property cache, variable values, data-lock checker, execution config and a successor map.
 * All fields except the push-execution flag are final and are set once in the constructor.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;

public class RuleExecContext {
	private final IModelCacheHelper modelCache;
	private final Map<String, Long> viewMap;
	private final MemberPropCache memberPropCache;
	private final Map<String, Map<String, Set<String>>> varValues;
	private final IDataLockChecker checker;
	private final ExecuteRuleConfig execConfig;
	private final Map<String, Set<String>> offSuccessorMap;
	/**
	 * Only mutable field; defaults to false until setPushRuleExecution is called.
	 */
	private boolean pushRuleExecution;

	/**
	 * Keeps the references it is given without copying, so later changes the caller makes to these
	 * maps are visible through the getters.
	 */
	public RuleExecContext(IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache,
			Map<String, Map<String, Set<String>>> varValues, IDataLockChecker checker, ExecuteRuleConfig execConfig,
			Map<String, Set<String>> offSuccessorMap) {
		this.modelCache = modelCache;
		this.viewMap = viewMap;
		this.memberPropCache = memberPropCache;
		this.varValues = varValues;
		this.checker = checker;
		this.execConfig = execConfig;
		this.offSuccessorMap = offSuccessorMap;

	}

	public IModelCacheHelper getModelCache() {
		return modelCache;
	}

	public Map<String, Long> getViewMap() {
		return viewMap;
	}

	public MemberPropCache getMemberPropCache() {
		return memberPropCache;
	}

	public IDataLockChecker getChecker() {
		return checker;
	}


	public Map<String, Map<String, Set<String>>> getVarValues() {
		return varValues;
	}


	public ExecuteRuleConfig getExecConfig() {
		return execConfig;
	}

	public Map<String, Set<String>> getOffSuccessorMap() {
		return offSuccessorMap;
	}

	public void setPushRuleExecution(boolean pushRuleExecution) {
		this.pushRuleExecution = pushRuleExecution;
	}

	public boolean isPushRuleExecution() {
		return pushRuleExecution;
	}
}
