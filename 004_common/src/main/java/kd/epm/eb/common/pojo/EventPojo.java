/*
 * Describes an event wired on a page: an optional page id, exactly one of a custom control key, a
 * JS listener name or a backend method name, a parameter string, a prevent-default flag and
 * scripts to run. The one-of-three rule is stated only in comments; nothing here enforces it, so a
 * caller can set more than one target. Setters return this.
 */
package kd.epm.eb.common.pojo;

/**
 * 事件对象
 */
public class EventPojo {
	
	/**
	 * 页面唯一标识 <br/>
	 * 多个页面事件时候必填 <br/>
	 * 单一页面事件看性能选择是否填写 <br/>
	 */
	private String pageIdString;
	
	// ↓↓↓↓↓↓↓↓↓↓ 三选一 ↓↓↓↓↓↓↓↓↓↓
	
	/**
	 * 自定义控件标识
	 */
	private String customControlKeyString;
	
	/**
	 * JS监听事件名
	 */
	private String listenMethodNameString;
	
	/**
	 * 后台方法名
	 */
	private String methodNameString;
	
	// ↑↑↑↑↑↑↑↑↑↑ 三选一 ↑↑↑↑↑↑↑↑↑↑
	
	/**
	 * 方法参数
	 */
	private String paramString;
	
	/**
	 * 阻止默认方法
	 */
	private Boolean preventDefaultBoolean;
	
	/**
	 * JS可执行内容（多个）
	 */
	private EvalPojo evalPojo;

	public String getPageIdString() {
		return pageIdString;
	}

	/**
	 * May be left null when only one page is involved, at the cost the field comment notes.
	 */
	public EventPojo setPageIdString(String pageIdString) {
		this.pageIdString = pageIdString;
		return this;
	}

	public String getCustomControlKeyString() {
		return customControlKeyString;
	}

	public EventPojo setCustomControlKeyString(String customControlKeyString) {
		this.customControlKeyString = customControlKeyString;
		return this;
	}

	public String getListenMethodNameString() {
		return listenMethodNameString;
	}

	public EventPojo setListenMethodNameString(String listenMethodNameString) {
		this.listenMethodNameString = listenMethodNameString;
		return this;
	}

	public String getMethodNameString() {
		return methodNameString;
	}

	public EventPojo setMethodNameString(String methodNameString) {
		this.methodNameString = methodNameString;
		return this;
	}

	public String getParamString() {
		return paramString;
	}

	public EventPojo setParamString(String paramString) {
		this.paramString = paramString;
		return this;
	}

	/**
	 * Null when unset, which is not the same as false; unboxing it then throws
	 * NullPointerException.
	 */
	public Boolean getPreventDefaultBoolean() {
		return preventDefaultBoolean;
	}

	public EventPojo setPreventDefaultBoolean(Boolean preventDefaultBoolean) {
		this.preventDefaultBoolean = preventDefaultBoolean;
		return this;
	}

	public EvalPojo getEvalPojo() {
		return evalPojo;
	}

	/**
	 * Scripts use the same EvalPojo holder that CommonComponentModelPojo uses.
	 */
	public EventPojo setEvalPojo(EvalPojo evalPojo) {
		this.evalPojo = evalPojo;
		return this;
	}
}
