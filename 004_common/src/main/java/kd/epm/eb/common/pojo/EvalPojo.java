/*
 * Holds a list of script strings to execute plus a deprecated console flag; setters return this.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class EvalPojo {

	@Deprecated
	private Boolean consoleBoolean;
	
	/**
	 * 执行内容
	 */
	private List<String> evalStringList;

	@Deprecated
	public Boolean getConsoleBoolean() {
		return consoleBoolean;
	}
	
	@Deprecated
	public EvalPojo setConsoleBoolean(Boolean consoleBoolean) {
		this.consoleBoolean = consoleBoolean;
		return this;
	}

	/**
	 * Returns the stored list itself, or null if none was set.
	 */
	public List<String> getEvalStringList() {
		return evalStringList;
	}

	/**
	 * Keeps the caller's list, so adding to it afterwards adds scripts to this object.
	 */
	public EvalPojo setEvalStringList(List<String> evalStringList) {
		this.evalStringList = evalStringList;
		return this;
	}
}
