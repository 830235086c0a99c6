/*
 * Renders ElementPojo trees into HTML-like markup. A flat list whose items point to their parents
 * can be assembled into a tree and then rendered, or a tree can be rendered directly. Rendering is
 * recursive: each element merges its attribute map, generated style, class list and bare attribute
 * strings into its start tag, then writes its children, its value or a self-closing end. With
 * formatting on, each tag is indented by its depth, which getDeepInteger counts through parent
 * links. getString sets those links on each child before it recurses.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ElementUtils {
	
	public static final String DIV_STRING = "div";
	
	public static final String SPAN_STRING = "span";
	
	public static final String STYLE_STRING = "style";
	
	public static final String CLASS_STRING = "class";
	
	public static final String ONE_SPACE_STRING = " ";
	
	public static final String FOUR_SPACE_STRING = "    ";
	
	public static final String EMPTY_STRING = "";
	
	public static final String NEW_LINE_STRING = "\n";
	
	public static final String GREATER_THAN_SIGN_STRING = ">";
	
	public static final String LESS_THAN_SIGN_STRING = "<";
	
	public static final String DIVISION_SIGN_STRING = "/";
	
	public static final String EQUAL_SIGN_STRING = "=";
	
	public static final String QUOTATION_MARK_STRING = "\"";
	
	public static final String HTML_STRING = "HTML";
	
	public static final String BR_STRING = "</br>";
	
	public static final String ORIGIN_STRING = "ORIGIN_STRING";
	
	public static final String ROOT_STRING = "ROOT_STRING";
	
	public static final String rowspan = "rowspan";
	
	public static final String colspan = "colspan";
	
	public static final String tr = "tr";
	
	public static final String td = "td";
	
	public static final String input = "input";
	
	public static final String type = "type";
	
	public static final String value = "value";
	
	public static final String table = "table";
	
	public static final String thead = "thead";
	
	public static final String tbody = "tbody";
	
	public static final String th = "th";
	
	public static final String id = "id";
	
	public static final String width = "width";
	
	public static final String height = "height";
	
	/**
	 * Sets only the tag name and leaves every other property at ElementPojo's defaults.
	 */
	public static ElementPojo create(String nameString) {
		ElementPojo elementPojo = new ElementPojo();
		elementPojo.setNameString(nameString);
		return elementPojo;
	}
	
	public static ElementPojo createDivElementPojo() {
		return ElementUtils.create(DIV_STRING);
	}
	
	public static String getString(ElementPojo elementPojo) {
		return getString(elementPojo, false);
	}
	
	/**
	 * Needs exactly one item with no parent; zero or several such items return null. The recursion
	 * removes items from a copy, so the caller's list is not changed.
	 */
	public static ElementPojo getRootElementPojo(List<ElementPojo> elementPojoList) {
		List<ElementPojo> rootElementPojoList = elementPojoList.stream()
		    .filter(item -> item.getParentElementPojo() == null)
		    .collect(Collectors.toList());
		if (rootElementPojoList.size() != 1) {
			return null;
		}
		ElementPojo rootElementPojo = rootElementPojoList.get(0);
		List<ElementPojo> tempElementPojoArrayList = new ArrayList<>(elementPojoList);
		getRootElementPojo(rootElementPojo, tempElementPojoArrayList);
		return rootElementPojo;
	}
	
	/**
	 * Removes the visited element from the working list, then adopts as children every remaining
	 * item whose parent is this exact instance (compared with ==), in list order. Items that
	 * cannot be reached from the root are never attached. A childless element keeps whatever child
	 * list it already had.
	 */
	public static void getRootElementPojo(ElementPojo elementPojo, List<ElementPojo> elementPojoList) {
		if (elementPojo == null || elementPojoList == null || elementPojoList.isEmpty()) {
			return;
		}
		
		elementPojoList.remove(elementPojo);
		// 添加子节点
		List<ElementPojo> subElementList = elementPojoList.stream()
		    .filter(item -> {
		    	ElementPojo parentElementPojo = item.getParentElementPojo();
		    	if (parentElementPojo == null) {
		    		return false;
			    }
		    	return parentElementPojo == elementPojo;
		    })
		    .collect(Collectors.toList());
		if (subElementList.isEmpty()) {
			return;
		}
		elementPojo.setElementPojoList(subElementList);
		
		// 添加子节点的子节点，递归
		for (ElementPojo subElementPojo : subElementList) {
			getRootElementPojo(subElementPojo, elementPojoList);
		}
	}
	
	/**
	 * Returns null when the list does not have exactly one root.
	 */
	public static String getString(List<ElementPojo> elementPojoList, Boolean formatBoolean) {
		ElementPojo rootElementPojo = getRootElementPojo(elementPojoList);
		if (rootElementPojo == null) {
			return null;
		}
		return getString(rootElementPojo, formatBoolean);
	}
	
	public static String getString(ElementPojo elementPojo, Boolean formatBoolean) {
		// A text node short-circuits: its text is returned as-is, with no tag, and its attributes
		// and children are ignored.
		if (elementPojo.getTextString() != null) {
			return elementPojo.getTextString();
		}
		StringBuilder stringBuilder = new StringBuilder();
		Integer deepInteger = null;
		// The depth is taken from parent links, so a child of the root (depth 1) starts on a new
		// line with four spaces. The root (depth 0) gets no leading newline.
		if (Boolean.TRUE.equals(formatBoolean)) {
			deepInteger = getDeepInteger(elementPojo, null);
			if (deepInteger != 0) {
				stringBuilder.append(ElementUtils.NEW_LINE_STRING);
			}
			stringBuilder.append(repeat(FOUR_SPACE_STRING, deepInteger));
		}
		stringBuilder.append(ElementUtils.LESS_THAN_SIGN_STRING).append(elementPojo.getNameString());
		
		// 属性集合：<div
		{
			// Works on a copy so the element's own map is not changed, and LinkedHashMap keeps the
			// attributes in insertion order in the output.
			Map<String, String> finalAttributeMap = new LinkedHashMap<>(16);
			Map<String, String> attributeMap = elementPojo.getAttributeMap();
			if (attributeMap != null && !attributeMap.isEmpty()) {
				finalAttributeMap.putAll(attributeMap);
			}
			StylePojo stylePojo = elementPojo.getStylePojo();
			
			// <div style="">
			String styleString = StyleUtils.getString(stylePojo);
			if (StringUtils.isNotBlank(styleString)) {
				String valueStyleString = finalAttributeMap.get(STYLE_STRING);
				if (StringUtils.isBlank(valueStyleString)) {
					valueStyleString = EMPTY_STRING;
				}
				// The generated style is placed before any style value already in the attribute
				// map. For example, "color:red;" joined with an existing "width:1px" gives
				// "color:red;width:1px".
				finalAttributeMap.put(STYLE_STRING, styleString + valueStyleString);
			}
			// <div class="">
			List<String> classStringList = elementPojo.getClassStringList();
			if (CollectionUtils.isNotEmpty(classStringList)) {
				StringBuilder classStringBuilder = new StringBuilder();
				for (String classString : classStringList) {
					if (StringUtils.isBlank(classString)) {
						continue;
					}
					// Each non-blank class is followed by a space, and the existing class value is
					// appended after that before trimming. For example, ["a","b"] with an existing
					// "c" gives "a b c". If every entry is blank, the existing class attribute is
					// left unchanged.
					classStringBuilder.append(classString).append(ONE_SPACE_STRING);
				}
				String classString = classStringBuilder.toString();
				String valueClassString = finalAttributeMap.get(CLASS_STRING);
				if (StringUtils.isBlank(valueClassString)) {
					valueClassString = EMPTY_STRING;
				}
				if (StringUtils.isNotBlank(classString)) {
					finalAttributeMap.put(CLASS_STRING, (classString + valueClassString).trim());
				}
			}
			
			// Each entry is written as key="value" in map order.
			finalAttributeMap.forEach((key, value) -> {
				stringBuilder.append(ElementUtils.ONE_SPACE_STRING)
				    .append(key)
				    .append(ElementUtils.EQUAL_SIGN_STRING)
				    .append(ElementUtils.QUOTATION_MARK_STRING)
				    .append(value)
				    .append(ElementUtils.QUOTATION_MARK_STRING);
			});
			
			// Bare attribute strings come after all keyed attributes and are written exactly as
			// given.
			List<String> attributeStringList = elementPojo.getAttributeStringList();
			if (attributeStringList != null && !attributeStringList.isEmpty()) {
				attributeStringList.forEach(attributeString -> {
					stringBuilder.append(ElementUtils.ONE_SPACE_STRING)
					    .append(attributeString);
				});
			}
		}
		
		List<ElementPojo> elementPojoList = elementPojo.getElementPojoList();
		
		// <div>
		if (elementPojoList != null && !elementPojoList.isEmpty()) {
			stringBuilder.append(ElementUtils.GREATER_THAN_SIGN_STRING);
			elementPojoList.forEach(subElementPojo -> {
				// The parent link is set before recursing so that the child's depth, and therefore
				// its indentation, is correct. This also changes the tree passed in.
				subElementPojo.setParentElementPojo(elementPojo);
				stringBuilder.append(getString(subElementPojo, formatBoolean));
			});
			// With formatting on, the closing tag of an element that has children goes on its own
			// line at the same indentation as its start tag.
			if (Boolean.TRUE.equals(formatBoolean) && deepInteger != null) {
				stringBuilder.append(ElementUtils.NEW_LINE_STRING);
				stringBuilder.append(repeat(FOUR_SPACE_STRING, deepInteger));
			}
			stringBuilder.append(ElementUtils.LESS_THAN_SIGN_STRING)
			    .append(ElementUtils.DIVISION_SIGN_STRING)
			    .append(elementPojo.getNameString())
			    .append(ElementUtils.GREATER_THAN_SIGN_STRING);
		} else {
			// A childless element flagged as single closes itself as "<name .../>", and its value
			// is not written.
			if (Boolean.TRUE.equals(elementPojo.getSingleBoolean())) {
				stringBuilder.append(ElementUtils.DIVISION_SIGN_STRING)
				    .append(ElementUtils.GREATER_THAN_SIGN_STRING);
				return stringBuilder.toString();
			}
			stringBuilder.append(ElementUtils.GREATER_THAN_SIGN_STRING);
			// Otherwise the value, if any, goes between the tags, for example "<span>abc</span>";
			// a null value gives an empty element.
			if (elementPojo.getValueString() != null) {
				stringBuilder.append(elementPojo.getValueString());
			}
			stringBuilder.append(ElementUtils.LESS_THAN_SIGN_STRING)
			    .append(ElementUtils.DIVISION_SIGN_STRING)
			    .append(elementPojo.getNameString())
			    .append(ElementUtils.GREATER_THAN_SIGN_STRING);
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Walks parent links up to the root, adding one per step: the root gives 0, its child 1, and a
	 * grandchild 2.
	 */
	public static Integer getDeepInteger(ElementPojo elementPojo, Integer deepInteger) {
		if (deepInteger == null) {
			deepInteger = 0;
		}
		if (elementPojo.getParentElementPojo() == null) {
			return deepInteger;
		}
		deepInteger++;
		return getDeepInteger(elementPojo.getParentElementPojo(), deepInteger);
	}
	
	/**
	 * Returns a String whose value is the input String, repeated n times.
	 */
	public static String repeat(String string, int countInt) {
		// A null input gives null; a count of zero or less, or an empty string, gives "". For
		// example, repeat("    ", 2) gives eight spaces.
		if (null == string) {
			return null;
		} else if (countInt <= 0 || string.length() == 0) {
			return EMPTY_STRING;
		} else if (countInt == 1) {
			return string;
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < countInt; i++) {
				stringBuilder.append(string);
			}
			return stringBuilder.toString();
		}
	}
}
