/*
 * Parameters for opening rule management: rule ids, model and business-model ids, read-only and
 * ignore-check flags, the new-form flag, type and show type strings, and an optional preview
 * ModelPojo. Setters return this so calls can be chained, as in new
 * OpenRulePojo().setModelIdLong(1L).setReadonlyBoolean(true). Because they are not void, the
 * standard java.beans Introspector does not treat them as property setters.
 */
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.List;

/**
 * 机制管理打开的Pojo
 *
 *
 */
public class OpenRulePojo {


	/**
	 * 机制列表
	 */
	private List<Long> ruleIdLongList;

	/**
	 * 模型id
	 */
	private Long modelIdLong;
	
	/**
	 * 运行参数 模型
	 */
	private Long businessModelIdLong;
	
	
	/**
	 * 是否只读
	 */
	private Boolean readonlyBoolean;
	
	/**
	 * 忽略 function check 的检查结果
	 */
	private Boolean ignoreCheckResultBoolean;
	
	
	private Boolean fromNewEbFormBoolean;
	
	/**
	 * 类型
	 */
	private String typeString;
	
	private String showTypeString;
	
	private ModelPojo previewModelPojo;
    
	/**
	 * Creates a one-slot list on first use, then appends, so repeated calls collect several ids.
	 * If a list was given through setRuleIdLongList, the id is added to that same list, and a null
	 * id is stored as a null element.
	 */
	public void singleRuleIdLong(Long ruleIdLong) {
		if(ruleIdLongList == null) {
			ruleIdLongList = new ArrayList<>(1);
		}
		this.ruleIdLongList.add(ruleIdLong);
	}

	public List<Long> getRuleIdLongList() {
		return ruleIdLongList;
	}

	/**
	 * Keeps the given list by reference; later singleRuleIdLong calls add to it.
	 */
	public OpenRulePojo setRuleIdLongList(List<Long> ruleIdLongList) {
		this.ruleIdLongList = ruleIdLongList;
		return this;
	}

	public Long getModelIdLong() {
		return modelIdLong;
	}

	public OpenRulePojo setModelIdLong(Long modelIdLong) {
		this.modelIdLong = modelIdLong;
		return this;
	}


	public Boolean getReadonlyBoolean() {
		return readonlyBoolean;
	}

	public OpenRulePojo setReadonlyBoolean(Boolean readonlyBoolean) {
		this.readonlyBoolean = readonlyBoolean;
		return this;
	}

	public Boolean getIgnoreCheckResultBoolean() {
		return ignoreCheckResultBoolean;
	}

	public OpenRulePojo setIgnoreCheckResultBoolean(Boolean ignoreCheckResultBoolean) {
		this.ignoreCheckResultBoolean = ignoreCheckResultBoolean;
		return this;
	}

	public Boolean getFromNewEbFormBoolean() {
		return fromNewEbFormBoolean;
	}

	public OpenRulePojo setFromNewEbFormBoolean(Boolean fromNewEbFormBoolean) {
		this.fromNewEbFormBoolean = fromNewEbFormBoolean;
		return this;
	}

	public String getTypeString() {
		return typeString;
	}

	public OpenRulePojo setTypeString(String typeString) {
		this.typeString = typeString;
		return this;
	}

	public Long getBusinessModelIdLong() {
		return businessModelIdLong;
	}

	public OpenRulePojo setBusinessModelIdLong(Long businessModelIdLong) {
		this.businessModelIdLong = businessModelIdLong;
		return this;
	}

    /**
     * Null unless a preview ModelPojo was attached through the chained setter.
     */
    public ModelPojo getPreviewModelPojo()
    {
        return previewModelPojo;
    }

    public OpenRulePojo setPreviewModelPojo(ModelPojo previewModelPojo)
    {
        this.previewModelPojo = previewModelPojo;
        return this;
    }

	public String getShowTypeString() {
		return showTypeString;
	}

	public OpenRulePojo setShowTypeString(String showTypeString) {
		this.showTypeString = showTypeString;
		return this;
	}
	
}
