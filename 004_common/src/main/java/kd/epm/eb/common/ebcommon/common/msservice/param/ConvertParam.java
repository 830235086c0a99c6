/*
 * Carries the inputs of a conversion request: a template id, a currency pair, a model pair, member
 * lists per dimension and one fixed member per dimension. toString and cast2Self turn it into JSON
 * and back so it can travel as a string. Either direction turns an IOException into a
 * KDBizException that carries only the message.
 */
package kd.epm.eb.common.ebcommon.common.msservice.param;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.epm.eb.common.ebcommon.common.Pair;

public class ConvertParam {

	private Map<String, String[]> dimScope = new HashMap<>();
	private Object templateId;
	private Pair<Long, String> cvtCurrency;
	private Map<String, Pair<String, Long>> fixScopeParam = new HashMap<>();

	private Pair<Long, String> model;

	/**
	 * Stays true, whichever constructor is used, until setNeedMonitorDataStatus(false) is called.
	 */
	private boolean isNeedMonitorDataStatus = true;

	public ConvertParam() {
	}

	public ConvertParam(Object templateId, Pair<Long, String> cvtCurrency,
			Pair<Long, String> model) {

		this.templateId = templateId;
		this.cvtCurrency = cvtCurrency;
		this.model = model;
	}

	/**
	 * Adding the same dimension twice replaces its earlier members, and the varargs array is
	 * stored as passed.
	 */
	public void addScope(String dimNum, String... membsNum) {
		dimScope.put(dimNum, membsNum);
	}

	public Map<String, String[]> getScope() {
		return dimScope;
	}

	/**
	 * Only one member is kept per dimension, so a second call for the same dimension overwrites
	 * the first.
	 */
	public void addFixScope(String dimNum, String membNum, Long membId) {
		fixScopeParam.put(dimNum, Pair.onePair(membNum, membId));
	}

	public Map<String, Pair<String, Long>> getFixScopeParam() {
		return fixScopeParam;
	}

	public Object getTemplateId() {
		return templateId;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public Pair<Long, String> getCvtCurrency() {
		return cvtCurrency;
	}

	public boolean isNeedMonitorDataStatus() {
		return isNeedMonitorDataStatus;
	}

	public void setNeedMonitorDataStatus(boolean isNeedMonitorDataStatus) {
		this.isNeedMonitorDataStatus = isNeedMonitorDataStatus;
	}

	public String toString() {
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	public static ConvertParam cast2Self(String json) {
		try {
			return JSONUtils.cast(json,
					ConvertParam.class);
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
	}

}
