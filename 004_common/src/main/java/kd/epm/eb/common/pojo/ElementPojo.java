/*
 * Models a tree of markup elements: each node has a unique key, a tag name, text, a value, a
 * style, a class list, two kinds of attributes, child elements and a link to its parent. Setters
 * return this for chaining. The child list and the parent link are set separately, so adding a
 * child to elementPojoList does not set that child's parentElementPojo; keeping both sides
 * consistent is the caller's job.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Map;

/**
 * 标签元素
 *
 */
public class ElementPojo {
	
	/**
	 * 唯一性
	 */
	private String uniqueKeyString;
	
	/**
	 * 文本信息</br>
	 * 仅限于单一标签不包含子标签
	 */
	private String textString;	
	
	/**
	 * 名称
	 */
	private String nameString;
	
	/**
	 * 单一标签<br/>
	 * true-是
	 */
	private Boolean singleBoolean;
	
	/**
	 * 值
	 */
	private String valueString;
	
	/**
	 * 样式属性
	 */
	private StylePojo stylePojo;
	
	/**
	 * class 名称
	 */
	private List<String> classStringList;
	
	/**
	 * 扩展属性,特殊匹配属性
	 */
	private Map<String, String> attributeMap;
	
	/**
	 * 常规属性,非特殊匹配属性
	 */
	private List<String> attributeStringList;

	/**
	 * Child elements; null until set rather than an empty list, so walking the tree needs a null
	 * check at each node.
	 */
	private List<ElementPojo> elementPojoList;
	
	/**
	 * Back-link to the containing element; with elementPojoList it forms a cycle, so a traversal
	 * that follows both links without tracking visited nodes would not end.
	 */
	private ElementPojo parentElementPojo;

	public String getUniqueKeyString() {
		return uniqueKeyString;
	}

	public ElementPojo setUniqueKeyString(String uniqueKeyString) {
		this.uniqueKeyString = uniqueKeyString;
		return this;
	}

	public String getTextString() {
		return textString;
	}

	public ElementPojo setTextString(String textString) {
		this.textString = textString;
		return this;
	}

	public String getNameString() {
		return nameString;
	}

	public ElementPojo setNameString(String nameString) {
		this.nameString = nameString;
		return this;
	}

	/**
	 * A Boolean wrapper: null means unset, which is not the same as false.
	 */
	public Boolean getSingleBoolean() {
		return singleBoolean;
	}

	public ElementPojo setSingleBoolean(Boolean singleBoolean) {
		this.singleBoolean = singleBoolean;
		return this;
	}

	public String getValueString() {
		return valueString;
	}

	public ElementPojo setValueString(String valueString) {
		this.valueString = valueString;
		return this;
	}

	public StylePojo getStylePojo() {
		return stylePojo;
	}

	public ElementPojo setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
		return this;
	}

	public List<String> getClassStringList() {
		return classStringList;
	}

	/**
	 * Stores the given list as is, so later changes to it show through this element.
	 */
	public ElementPojo setClassStringList(List<String> classStringList) {
		this.classStringList = classStringList;
		return this;
	}

	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}

	public ElementPojo setAttributeMap(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
		return this;
	}

	public List<String> getAttributeStringList() {
		return attributeStringList;
	}

	public ElementPojo setAttributeStringList(List<String> attributeStringList) {
		this.attributeStringList = attributeStringList;
		return this;
	}
	
	public List<ElementPojo> getElementPojoList() {
		return elementPojoList;
	}

	/**
	 * Stores the given child list by reference and does not update any child's parent link.
	 */
	public ElementPojo setElementPojoList(List<ElementPojo> elementPojoList) {
		this.elementPojoList = elementPojoList;
		return this;
	}

	public ElementPojo getParentElementPojo() {
		return parentElementPojo;
	}

	public ElementPojo setParentElementPojo(ElementPojo parentElementPojo) {
		this.parentElementPojo = parentElementPojo;
		return this;
	}
}
