/*
 * Holds the options shared by the member selection parameters in this package: tree and leaf
 * rules, data-set ids, query filters, preselected ids, permission checks and view settings.
 * LeftTreeF7Parameter and SingleTreeF7Parameter extend it. It is a plain holder whose setters
 * store values unchanged. The list setters keep the caller's list reference, and the list getters
 * return the internal list. Changes made through a getter, such as adding a filter to
 * getqFilters(), therefore alter this object. isNeedVar is reached through two getter and setter
 * pairs that share one field.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseF7Parameter implements Serializable {
	private static final long serialVersionUID = -587398407367480791L;

	/**
	 * Boolean.FALSE and Boolean.TRUE are auto-unboxed into these primitive fields, so they behave
	 * like plain false and true defaults.
	 */
	private boolean isKeepTree = Boolean.FALSE;					// 是否保持树形层级
	private boolean isOnlyLeaf = Boolean.FALSE;					// 是否只能选择叶子
	private boolean isNotLeaf  = Boolean.FALSE;                 //  不能选择叶子
	/**
	 * Unlike the other lists this one starts null, so readers must null-check it before iterating.
	 */
	private List<String> optionalNumber = null;					// 可选择的叶子编码
	/**
	 * The initial capacity of 10 only sizes the backing array; each list starts empty.
	 */
	private List<Long> dataSetIds = new ArrayList<Long>(10);	// 数据集Id
	private List<QFilter> qFilters = new ArrayList<QFilter>(10);// 查询过滤器
	
	private List<Object> echoIds = new ArrayList<Object>(10);	// 默认选中成员id
	private boolean isCheckPerm = Boolean.TRUE;                 // 是否看过滤成员权限
	
	private boolean isOpenByButto = Boolean.FALSE;              // 是否是单据上的 F7打开的
	private boolean openAnalyseView = false;                     //是否开启报表成员分析视图
	/**
	 * Boxed and without an initializer, so getViewId() returns null until it is set, and unboxing
	 * that null into a long throws NullPointerException.
	 */
	private Long viewId;
	private boolean isNeedVar = Boolean.FALSE;  //是否需要变量，默认不需要
	private boolean forceDisableView = false;
	
	private boolean isQueryDecompose = false;
	
	private boolean isShowDrcrdirect = false; //是否展示借贷
	
	private boolean ignoreEnable=false;

	/**
	 * Protected rather than private, so subclasses can read and write it directly without the
	 * accessors.
	 */
	protected boolean isNeedAddVirtualMember = false;
	
	private boolean canSelectRoot = true;

	public boolean isKeepTree() {
		return isKeepTree;
	}
	public void setKeepTree(boolean isKeepTree) {
		this.isKeepTree = isKeepTree;
	}
	public boolean isOnlyLeaf() {
		return isOnlyLeaf;
	}
	public void setOnlyLeaf(boolean isOnlyLeaf) {
		this.isOnlyLeaf = isOnlyLeaf;
	}
	public List<String> getOptionalNumber() {
		return optionalNumber;
	}
	public void setOptionalNumber(List<String> optionalNumber) {
		this.optionalNumber = optionalNumber;
	}
	public List<Long> getDataSetIds() {
		return dataSetIds;
	}
	/**
	 * Passing null replaces the default empty list, and later callers of getDataSetIds() then
	 * receive null.
	 */
	public void setDataSetIds(List<Long> dataSetIds) {
		this.dataSetIds = dataSetIds;
	}
	/**
	 * Returns the live list, so additions made through this getter go straight into this
	 * parameter.
	 */
	public List<QFilter> getqFilters() {
		return qFilters;
	}
	public void setqFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}
	public List<Object> getEchoIds() {
		return echoIds;
	}
	public void setEchoIds(List<Object> echoIds) {
		this.echoIds = echoIds;
	}
	public boolean isCheckPerm() {
		return isCheckPerm;
	}
	public void setCheckPerm(boolean isCheckPerm) {
		this.isCheckPerm = isCheckPerm;
	}
	public boolean isNotLeaf() {
		return isNotLeaf;
	}
	public void setNotLeaf(boolean isNotLeaf) {
		this.isNotLeaf = isNotLeaf;
	}
	public boolean isOpenByButto() {
		return isOpenByButto;
	}
	public void setOpenByButto(boolean isOpenByButto) {
		this.isOpenByButto = isOpenByButto;
	}
	public Long getViewId() {
		return viewId;
	}
	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}
	public boolean isOpenAnalyseView() {
		return openAnalyseView;
	}
	public void setOpenAnalyseView(boolean openAnalyseView) {
		this.openAnalyseView = openAnalyseView;
	}
	/**
	 * Reads the same field as isNeedVar(); both accessor pairs stay in step because they share
	 * storage.
	 */
	public boolean getIsNeedVar() {
		return isNeedVar;
	}
	public void setIsNeedVar(boolean isNeedVar) {
		this.isNeedVar = isNeedVar;
	}
	public boolean isForceDisableView() {
		return forceDisableView;
	}
	public void setForceDisableView(boolean forceDisableView) {
		this.forceDisableView = forceDisableView;
	}
	/**
	 * A static accessor for the serialization id; it reads no instance state.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	public boolean isNeedVar() {
		return isNeedVar;
	}
	public void setNeedVar(boolean isNeedVar) {
		this.isNeedVar = isNeedVar;
	}
	public boolean isQueryDecompose() {
		return isQueryDecompose;
	}
	public void setQueryDecompose(boolean queryDecompose) {
		this.isQueryDecompose = queryDecompose;
	}
	public boolean isShowDrcrdirect() {
		return isShowDrcrdirect;
	}
	public void setShowDrcrdirect(boolean showDrcrdirect) {
		this.isShowDrcrdirect = showDrcrdirect;
	}
	public boolean isNeedAddVirtualMember() {
		return isNeedAddVirtualMember;
	}
	public void setNeedAddVirtualMember(boolean isNeedAddVirtualMember) {
		this.isNeedAddVirtualMember = isNeedAddVirtualMember;
	}

	public boolean isIgnoreEnable() {
		return ignoreEnable;
	}
	public void setIgnoreEnable(boolean ignoreEnable) {
		this.ignoreEnable = ignoreEnable;
	}

	public boolean isCanSelectRoot() {
		return canSelectRoot;
	}

	public void setCanSelectRoot(boolean canSelectRoot) {
		this.canSelectRoot = canSelectRoot;
	}
}
