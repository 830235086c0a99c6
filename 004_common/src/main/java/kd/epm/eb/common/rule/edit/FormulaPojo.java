/*
 * Node of a rule formula as exchanged with the front end. It holds identity, type, display text
 * and function key. Other dimension members hang off notMainMemberList as FormulaMembPojo entries.
 * Nested formulas are reached through subFormulaPojoList and childFormulaPojo, both of type
 * FormulaPojo, so one object can root a tree. Serializing a node walks the whole tree beneath it.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

/**
 * 公式函数类的Pojo
 *
 */
public class FormulaPojo implements Serializable {
	private static final long serialVersionUID = -1L;
	//uuid
	private String uuidString;
	//-----以下id相关内容只针对科目
	//科目成员id
	private String idString;
	//科目主成员
	private String mainMemberIdString;
	//-----任意维度类型，如科目是KEY
	private String typeString;
	//是否新的功能函数，机制管理模块才有的
	private boolean isNewFun=false;
	//工具类型
	private String toolEnumKeyString;
	//文本显示值，如：科目SR
	private String valueString;
	//模型成员Number
	private String numberString;
	//-----函数
	//函数类型key
	private String keyString;

	//其他维度串
	private List<FormulaMembPojo> notMainMemberList;
	//需不需要依赖，初始化text的可输入性要用到
	private Boolean needDependBoolean;
	//回调方法名（前端）
	private String callbackMethodNameString;
	//获取下一个参数文本显示值时返回list<FormulaPojo>
	private List<FormulaPojo> subFormulaPojoList;
	//某一个功能函数的子公式
	private FormulaPojo childFormulaPojo;
	//新增个性化维度
	private List<String> individualDimensionNumberStringList;

	private String tipString;

	/**
	 * Boxed flag, so "not set" (null) is distinct from false; callers unboxing it must check for
	 * null.
	 */
	private Boolean removeBoolean;

	/**
	 * 样式
	 */
	private StylePojo stylePojo;

	/**
	 * Starts at 0 rather than null, so a fresh object reports 0; the setter accepts null and would
	 * then replace that default.
	 */
	private Integer aggType = 0;


	public String getUuidString() {
		return uuidString;
	}
	public void setUuidString(String uuidString) {
		this.uuidString = uuidString;
	}
	public String getIdString() {
		return idString;
	}
	public void setIdString(String idString) {
		this.idString = idString;
	}

	public String getMainMemberIdString() {
		return mainMemberIdString;
	}
	public void setMainMemberIdString(String mainMemberIdString) {
		this.mainMemberIdString = mainMemberIdString;
	}
	public String getTypeString() {
		return typeString;
	}
	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}

	/**
	 * Primitive field initialised to false; the isNewFun/setNewFun pair is the bean form of that
	 * boolean property.
	 */
	public boolean isNewFun() {
		return isNewFun;
	}
	public void setNewFun(boolean isNewFun) {
		this.isNewFun = isNewFun;
	}
	public String getToolEnumKeyString() {
		return toolEnumKeyString;
	}
	public void setToolEnumKeyString(String toolEnumKeyString) {
		this.toolEnumKeyString = toolEnumKeyString;
	}
	public String getValueString() {
		return valueString;
	}
	public void setValueString(String valueString) {
		this.valueString = valueString;
	}
	public String getNumberString() {
		return numberString;
	}
	public void setNumberString(String numberString) {
		this.numberString = numberString;
	}
	public String getKeyString() {
		return keyString;
	}
	public void setKeyString(String keyString) {
		this.keyString = keyString;
	}

	/**
	 * Returns the held list itself, not a copy, so changes made by the caller alter this formula's
	 * members directly.
	 */
	public List<FormulaMembPojo> getNotMainMemberList() {
		return notMainMemberList;
	}
	public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
		this.notMainMemberList = notMainMemberList;
	}
	public String getCallbackMethodNameString() {
		return callbackMethodNameString;
	}
	public void setCallbackMethodNameString(String callbackMethodNameString) {
		this.callbackMethodNameString = callbackMethodNameString;
	}
	/**
	 * Returns the held list by reference and may be null when the next-parameter values have not
	 * been filled.
	 */
	public List<FormulaPojo> getSubFormulaPojoList() {
		return subFormulaPojoList;
	}
	public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
		this.subFormulaPojoList = subFormulaPojoList;
	}
	/**
	 * Boxed Boolean, null until set, and read when initialising whether the text input is
	 * editable.
	 */
	public Boolean getNeedDependBoolean() {
		return needDependBoolean;
	}
	public void setNeedDependBoolean(Boolean needDependBoolean) {
		this.needDependBoolean = needDependBoolean;
	}
	/**
	 * Links one nested formula below this one; together with subFormulaPojoList it makes this type
	 * recursive.
	 */
	public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
		this.childFormulaPojo = childFormulaPojo;
	}
	public FormulaPojo getChildFormulaPojo() {
		return childFormulaPojo;
	}

	public List<String> getIndividualDimensionNumberStringList() {
		return individualDimensionNumberStringList;
	}
	public void setIndividualDimensionNumberStringList(List<String> individualDimensionNumberStringList) {
		this.individualDimensionNumberStringList = individualDimensionNumberStringList;
	}

	public String getTipString() {
		return tipString;
	}

	public void setTipString(String tipString) {
		this.tipString = tipString;
	}

	public Boolean getRemoveBoolean() {
		return removeBoolean;
	}

	public void setRemoveBoolean(Boolean removeBoolean) {
		this.removeBoolean = removeBoolean;
	}

	public StylePojo getStylePojo() {
		return stylePojo;
	}

	public void setStylePojo(StylePojo stylePojo) {
		this.stylePojo = stylePojo;
	}

	public void setAggType(Integer aggType) {
		this.aggType = aggType;
	}

	public Integer getAggType() {
		return aggType;
	}
}
