/*
 * Holds the properties of one analysis canvas request as a mutable bean: a data type, an event
 * name, page configuration, an untyped payload, design flags, a container type and an i18n map,
 * all set through plain accessors. The trace id field is filled at construction from the current
 * request context.
 */
package kd.epm.eb.formplugin.analysiscanvas.model;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;

public class PropsData {
	
	private PropsDataType dataType;
	
	private String eventName;
	
	private PageConfig pageConfig;// 页面信息
	
	private Object data;

	/**
	 * A boxed Boolean, so the getter returns null until a value is set, which is distinct from
	 * false.
	 */
	private Boolean designMode;
	
	private String designStatus;
	
	private String boxType;//容器类型
	
	private Map<String, String> i18n;
	
	/**
	 * 此次请求TraceId
	 */
	private String t = RequestContext.get().getTraceId();
	
	public PropsDataType getDataType() {
		return dataType;
	}

	public void setDataType(PropsDataType dataType) {
		this.dataType = dataType;
	}
	
	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public PageConfig getPageConfig() {
		return pageConfig;
	}

	public void setPageConfig(PageConfig pageConfig) {
		this.pageConfig = pageConfig;
	}

	public Boolean getDesignMode() {
		return designMode;
	}

	public void setDesignMode(Boolean designMode) {
		this.designMode = designMode;
	}

	public String getDesignStatus() {
		return designStatus;
	}

	public void setDesignStatus(String designStatus) {
		this.designStatus = designStatus;
	}

	public String getBoxType() {
		return boxType;
	}

	public void setBoxType(String boxType) {
		this.boxType = boxType;
	}

	public Map<String, String> getI18n() {
		return i18n;
	}

	public void setI18n(Map<String, String> i18n) {
		this.i18n = i18n;
	}

	public String getT() {
		return t;
	}

	/**
	 * Overrides the trace id captured at construction, for example with one carried over from an
	 * earlier request.
	 */
	public void setT(String t) {
		this.t = t;
	}
}
