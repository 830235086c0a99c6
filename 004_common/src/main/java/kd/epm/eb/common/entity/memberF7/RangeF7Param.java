/*
 * Holds the options for a range-based member selection: view visibility, permission checks,
 * default range, filters, model and data-set ids, member conditions, display pattern, variable
 * mode and excluded members. It does not extend BaseF7Parameter and declares its own fields of
 * similar names. isNeedVar here is a String rather than a boolean. Variable mode is stored as one
 * int code. That code is written by setVariableType and by two boolean setters that can overwrite
 * each other, and it is read by two exact-match tests. The set of excluded member ids stays null
 * until it is assigned or created lazily by the first successful addExcludeMemberId call.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

public class RangeF7Param implements Serializable {
	private static final long serialVersionUID = 7870744708696346875L;
	private boolean isShowView = true;
	private boolean isEnableView = false;
	private boolean isNeedPermCheck = false;
	private DimMembPermType permType = null;
	private RangeEnum defaultRange = null;
	private List<QFilter> qFilters = null;
	private boolean isSingleSelect = false;
	private CloseCallBack closeCallBack = null;
	/**
	 * Boxed with a default of 0L, but the setter accepts null, so getBizModelId() may return null
	 * and unboxing it would throw.
	 */
	private Long bizModelId = 0L;
	private Long datasetId = 0L;
	private List<MemberCondition> con_list = null;
	private F7RangeTypeEnum rangeType = null;
	private String sign = null;
	private boolean openProperty = false;
	/**
	 * Defaults to NORMAL, so callers that never set a pattern get the plain pattern.
	 */
	private F7PatternEnum pattern = F7PatternEnum.NORMAL;
	private boolean isCheckFloat = false;  //不使用浮动需要检查
	/**
	 * 自定义范围的性质过滤
	 */
	private List<String> userRange = null;
	private FormShowParameter showParameter = null;
	private String memberInfo = null;
	/**
	 * A String here, unlike the boolean field of the same name in BaseF7Parameter, so its values
	 * are not interchangeable.
	 */
	private String isNeedVar = null;
	private boolean isQueryDecompose = false;
	
	
	/**
	 * Only 1 and 2 are recognised by the tests below; any other value, including 0, counts as
	 * neither single nor multiple.
	 */
	private int variableType = 0;//0 = 普通，1=单选变量，2=多选变量
	
	/**
	 * Separate from showDisable below; the two flags are set and read independently.
	 */
	private boolean showDisableVisible = true;
	
	public void setShowDisableVisible(boolean showDisableVisible) {
		this.showDisableVisible = showDisableVisible;
	}
	
	public boolean isShowDisableVisible() {
		return showDisableVisible;
	}
	
	private boolean showDisable = false;
	
	public void setShowDisable(boolean showDisable) {
		this.showDisable = showDisable;
	}
	public boolean isShowDisable() {
		return showDisable;
	}
	
	public int getVariableType() {
		return variableType;
	}
	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}
	
	/**
	 * Tests the exact code, so with variableType set to 3 through setVariableType both this and
	 * isSingleVariable() return false.
	 */
	public boolean isMultiVariable() {
		return variableType == 2;
	}
	public boolean isSingleVariable() {
		return variableType == 1;
	}
	
	private boolean lockRangeSelect = false;
	
	public void setLockRangeSelect(boolean lockRangeSelect) {
		this.lockRangeSelect = lockRangeSelect;
	}
	
	public boolean isLockRangeSelect() {
		return lockRangeSelect;
	}
	

	/**
	 * Passing false writes 0 unconditionally. For example, setMultiVariable(true) followed by
	 * setSingleVariable(false) leaves variableType at 0, so the multiple mode is lost as well.
	 */
	public void setSingleVariable(boolean singleVariable) {
		if(singleVariable) {
			variableType = 1;
		}else {
			variableType = 0;
		}
	}
	/**
	 * Passing false writes 0 whatever the current mode is. For example, setSingleVariable(true)
	 * followed by setMultiVariable(false) resets the single mode too.
	 */
	public void setMultiVariable(boolean multiVariable) {
		if(multiVariable) {
			variableType = 2;
		}else {
			variableType = 0;
		}
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public boolean isShowView() {
		return isShowView;
	}

	public void setShowView(boolean isShowView) {
		this.isShowView = isShowView;
	}

	public boolean isEnableView() {
		return isEnableView;
	}

	public void setEnableView(boolean isEnableView) {
		this.isEnableView = isEnableView;
	}

	public boolean isNeedPermCheck() {
		return isNeedPermCheck;
	}

	public void setNeedPermCheck(boolean needPermCheck) {
		this.isNeedPermCheck = needPermCheck;
	}

	public void setPermType(DimMembPermType permType) {
		this.permType = permType;
	}

	public DimMembPermType getPermType() {
		return permType;
	}

	public RangeEnum getDefaultRange() {
		return defaultRange;
	}

	public void setDefaultRange(RangeEnum defaultRange) {
		this.defaultRange = defaultRange;
	}

	public List<QFilter> getqFilters() {
		return qFilters;
	}

	public void setqFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public boolean isSingleSelect() {
		return isSingleSelect;
	}

	public void setSingleSelect(boolean isSingleSelect) {
		this.isSingleSelect = isSingleSelect;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}
	public Long getDatasetId() {
		return datasetId;
	}
	public List<MemberCondition> getCon_list() {
		return con_list;
	}

	public void setCon_list(List<MemberCondition> con_list) {
		this.con_list = con_list;
	}

	public F7RangeTypeEnum getRangeType() {
		return rangeType;
	}

	public void setRangeType(F7RangeTypeEnum rangeType) {
		this.rangeType = rangeType;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public boolean isOpenProperty() {
		return openProperty;
	}

	public void setOpenProperty(boolean openProperty) {
		this.openProperty = openProperty;
	}

	public F7PatternEnum getPattern() {
		return pattern;
	}

	public void setPattern(F7PatternEnum pattern) {
		this.pattern = pattern;
	}

	public List<String> getUserRange() {
		return userRange;
	}

	public void setUserRange(List<String> userRange) {
		this.userRange = userRange;
	}

	public FormShowParameter getShowParameter() {
		return showParameter;
	}

	public void setShowParameter(FormShowParameter showParameter) {
		this.showParameter = showParameter;
	}

	public String getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(String memberInfo) {
		this.memberInfo = memberInfo;
	}

	public String getIsNeedVar() {
		return isNeedVar;
	}

	public void setIsNeedVar(String isNeedVar) {
		this.isNeedVar = isNeedVar;
	}

	public boolean isCheckFloat() {
		return isCheckFloat;
	}

	public void setCheckFloat(boolean isCheckFloat) {
		this.isCheckFloat = isCheckFloat;
	}

	public boolean isQueryDecompose() {
		return isQueryDecompose;
	}

	public void setQueryDecompose(boolean queryDecompose) {
		this.isQueryDecompose = queryDecompose;
	}
	
	/**
	 * Defaults to true, so selection counts as required unless a caller turns it off.
	 */
	private boolean mustSelected = true;  //设置必须选择时才使用
	public void setMustSelected(boolean mustSelected) {
		this.mustSelected = mustSelected;
	}
	public boolean isMustSelected() {
		return mustSelected;
	}
	private boolean showLevel = false;
	public void setShowLevel(boolean showLevel) {
		this.showLevel = showLevel;
	}
	public boolean isShowLevel() {
		return showLevel;
	}
	
	
	private boolean showExclude = false;
	public void setShowExclude(boolean showExclude) {
		this.showExclude = showExclude;
	}
	public boolean isShowExclude() {
		return showExclude;
	}
	
	/**
	 * Stays null until setExcludeMemberIds is called or an id is added, so getExcludeMemberIds()
	 * may return null.
	 */
	private Set<Long> excludeMemberIds = null;
	
	/**
	 * Keeps the caller's set reference, so later addExcludeMemberId calls write into that same
	 * set.
	 */
	public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
		this.excludeMemberIds = excludeMemberIds;
	}
	
	public Set<Long> getExcludeMemberIds() {
		return excludeMemberIds;
	}
	
	/**
	 * An id that IDUtils.isNull rejects returns early, before the set is created. Otherwise the
	 * set is created as a HashSet when it is null and the id is added, and a duplicate id leaves
	 * the set unchanged.
	 */
	public void addExcludeMemberId(Long memberId) {
		if (IDUtils.isNull(memberId)) {
			return;
		}
		if(excludeMemberIds == null){
			excludeMemberIds = new HashSet<>();
		}
		excludeMemberIds.add(memberId);
	}


	/**
	 * Separate from LeftTreeF7Parameter's field of the same name; this setter returns void and
	 * cannot be chained.
	 */
	private boolean canSelectBudgetPeriodRoot = true;

	public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
		this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
	}

	public boolean isCanSelectBudgetPeriodRoot() {
		return canSelectBudgetPeriodRoot;
	}
}
