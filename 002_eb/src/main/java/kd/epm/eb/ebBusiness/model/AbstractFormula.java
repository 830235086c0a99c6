/*
 * Base for formula evaluators: holds the formula text, the context it runs in (template,
 * organization, row and column members, extra parameters) and the outputs a run leaves behind.
 * Callers set the context through the setters, call excute, then read the numeric result, the text
 * result or the message. The class itself computes nothing, and its logger is created for the
 * concrete subclass.
 */
package kd.epm.eb.ebBusiness.model;

import java.util.Map;

import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;

public abstract class AbstractFormula {

	protected WatchLogger log;
	protected String formulaStr;//公式串
	protected String msg;//返回信息
	/**
	 * Starts at 0.0, so reading it before or without a run yields zero rather than null.
	 */
	protected Double result=0.0D;//公式计算结果
	/**
	 * Starts empty for the same reason; text-returning functions fill it.
	 */
	protected String stringResult="";//文本结果：主要用返回函数使用
	protected long templeId;//模板ID
	protected long orgMemberId;//组织ID
	protected String orgMemberNum;//组织编码
	protected String[] rowcols;//行列
	protected String[] rowcolMemNum;//行列成员编码
	protected Map<String,Object> params;//扩展参数：些上传中的自定义函数使用，如果有其它需要，可以加入
	/**
	 * Stays true until a subclass or caller marks the formula otherwise.
	 */
	private boolean isComplete = true;
	private String originalFormula;

	public boolean isComplete() {
		return isComplete;
	}

	public void setComplete(boolean complete) {
		isComplete = complete;
	}

	public void setOriginalFormula(String originalFormula) {
		this.originalFormula = originalFormula;
	}

	public String getOriginalFormula() {
		return originalFormula;
	}

	public AbstractFormula(String formulaStr) {
		// getClass returns the runtime subclass, so log entries name the concrete formula type.
		this.log = BcmLogFactory.getWatchLogInstance(this.getClass());
		this.formulaStr = formulaStr;
	}
	public Map<String,Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setResult(Double result) {
		this.result = result;
	}

	public Double getResult() {
		return result;
	}

	public long getTempleId() {
		return templeId;
	}

	public void setTempleId(long templeId) {
		this.templeId = templeId;
	}

	public long getOrgMemberId() {
		return orgMemberId;
	}

	public void setOrgMemberId(long orgMemberId) {
		this.orgMemberId = orgMemberId;
	}
	
	public String getOrgMemberNum() {
		return orgMemberNum;
	}

	public void setOrgMemberNum(String orgMemberNum) {
		this.orgMemberNum = orgMemberNum;
	}

	public String[] getRowcols() {
		return rowcols;
	}

	public void setRowcols(String[] rowcols) {
		this.rowcols = rowcols;
	}

	public String[] getRowcolMemNum() {
		return rowcolMemNum;
	}

	public void setRowcolMemNum(String[] rowcolMemNum) {
		this.rowcolMemNum = rowcolMemNum;
	}	
	public String getFormulaStr() {
		return formulaStr;
	}

	public void setFormulaStr(String formulaStr) {
		this.formulaStr = formulaStr;
	}

	//对公式进行解析计算
	public  abstract void excute(Long id);

	public String getStringResult() {
		return stringResult;
	}

	public void setStringResult(String stringResult) {
		this.stringResult = stringResult;
	}
}
