/*
 * Carries what is needed to show a table of rows in a popup and read the selection back: page
 * title, column titles, which columns are hyperlinks, row data, a dimension mapping, selected row
 * indexes going in and coming out, popup type and style, parameters, button and selection flags,
 * and the name of a class that implements the behaviour. Every field starts as null and every
 * setter returns void. Collections are stored by reference, not copied, so a caller that keeps and
 * edits a list or map changes what this object holds.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicEntryEntityPojo {
	/**
	 * 页面名称
	 */
	private String pageTitleString;
	
	/**
	 * 字段标题
	 */
	private Map<String,String> headerMap;
	
	/**
	 * 超链接类型字段
	 */
	private Set<String> hyperLinkHeaderStringSet;
	
	/**
	 * 单一行数据
	 */
	private List<Map<String,String>> rowMapList;
	
	/**
	 * 维度映射
	 */
	private Map<String,String> dimensionMap;
	
	/**
	 * 输入选中行索引
	 */
	private List<Integer> inputSelectRowIndexIntegerList;
	
	/**
	 * 输出选中行索引
	 */
	private List<Integer> outputSelectRowIndexIntegerList;
	
	/**
	 * 弹窗类型
	 */
	private String showTypeEnumString;
	
	/**
	 * 弹窗样式
	 */
	private StylePojo stylePojo;
	
	/**
	 * 参数传递
	 */
	private Map<String,String> paramMap;
	
	/**
	 * 打开样式
	 */
	private Boolean onlyCloseButtonBoolean;
	
	/**
	 * 多选
	 */
	private Boolean multiBoolean;
	
	/**
	 * 功能实现类
	 */
	private String classNameString;
	
	/**
	 * 强制选择
	 */
	private Boolean mustSelectBoolean;

	public String getPageTitleString() {
		return pageTitleString;
	}

	public void setPageTitleString(String pageTitleString) {
		this.pageTitleString = pageTitleString;
	}

	/**
	 * The title map holds string keys and string titles; being a map, each key appears once.
	 */
	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(Map<String, String> headerMap) {
		this.headerMap = headerMap;
	}

	/**
	 * Being a set, a header listed twice is kept once.
	 */
	public Set<String> getHyperLinkHeaderStringSet() {
		return hyperLinkHeaderStringSet;
	}

	public void setHyperLinkHeaderStringSet(Set<String> hyperLinkHeaderStringSet) {
		this.hyperLinkHeaderStringSet = hyperLinkHeaderStringSet;
	}

	/**
	 * Each map in the list is one row of string keys and string values; the list order is the row
	 * order, which the index lists below refer to.
	 */
	public List<Map<String, String>> getRowMapList() {
		return rowMapList;
	}

	public void setRowMapList(List<Map<String, String>> rowMapList) {
		this.rowMapList = rowMapList;
	}

	public Map<String, String> getDimensionMap() {
		return dimensionMap;
	}

	public void setDimensionMap(Map<String, String> dimensionMap) {
		this.dimensionMap = dimensionMap;
	}

	/**
	 * Input and output selections are separate lists, so setting one never changes the other.
	 */
	public List<Integer> getInputSelectRowIndexIntegerList() {
		return inputSelectRowIndexIntegerList;
	}

	public void setInputSelectRowIndexIntegerList(List<Integer> inputSelectRowIndexIntegerList) {
		this.inputSelectRowIndexIntegerList = inputSelectRowIndexIntegerList;
	}

	/**
	 * Stays null until set; nothing here fills it from the input selection.
	 */
	public List<Integer> getOutputSelectRowIndexIntegerList() {
		return outputSelectRowIndexIntegerList;
	}

	public void setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
		this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
	}

	public String getShowTypeEnumString() {
		return showTypeEnumString;
	}

	public void setShowTypeEnumString(String showTypeEnumString) {
		this.showTypeEnumString = showTypeEnumString;
	}

	public StylePojo getStylePojo() {
		return stylePojo;
	}

	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}

	public Map<String, String> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	/**
	 * The three flags are Boolean wrappers, so unset means null, distinct from false, and unboxing
	 * an unset flag throws NullPointerException.
	 */
	public Boolean getOnlyCloseButtonBoolean() {
		return onlyCloseButtonBoolean;
	}

	public void setOnlyCloseButtonBoolean(Boolean onlyCloseButtonBoolean) {
		this.onlyCloseButtonBoolean = onlyCloseButtonBoolean;
	}

	public Boolean getMultiBoolean() {
		return multiBoolean;
	}

	public void setMultiBoolean(Boolean multiBoolean) {
		this.multiBoolean = multiBoolean;
	}

	/**
	 * Holds only a class name; nothing here loads or checks that class.
	 */
	public String getClassNameString() {
		return classNameString;
	}

	public void setClassNameString(String classNameString) {
		this.classNameString = classNameString;
	}

	public Boolean getMustSelectBoolean() {
		return mustSelectBoolean;
	}

	public void setMustSelectBoolean(Boolean mustSelectBoolean) {
		this.mustSelectBoolean = mustSelectBoolean;
	}
	
}
