/*
 * Holds the shared inputs of one budget-control run: the business models keyed by their own key,
 * the requesting org unit, the business time, log statistics and an optional process map. Models
 * can be set from a map or a collection, and either setter replaces the whole map rather than
 * merging into it. copy builds a sibling object that keeps the org unit, time, stats,
 * multi-control flag and process but carries other models. getParentIds loads the org unit's
 * parent ids on first use and caches them.
 */
package kd.epm.eb.control.impl.model;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;

/**
 * 控制通用的数据结构
 */
public class BgControlData {

	// 是否多模型控制
	private boolean isMultiControl = false;

	public void setMultiControl(boolean isMultiControl) {
		this.isMultiControl = isMultiControl;
	}

	public boolean isMultiControl() {
		return isMultiControl;
	}

	/**
	 * Keyed by BizModel.getKey(); starts empty so the multi-control constructor leaves a usable
	 * map.
	 */
	private Map<Long, BizModel> bizModels = new HashMap<>(10);
	private BizOrgUnit bizOrgUnit;
	private Date bizTime;

	public Map<Long, BizModel> getBizModels() {
		return bizModels;
	}

	public void setBizModels(Map<Long, BizModel> bizModels) {
		this.bizModels = bizModels;
	}

	/**
	 * Rebuilds the map from the collection, keyed by each model's getKey(); a null collection
	 * leaves an empty map, and models sharing a key overwrite earlier ones.
	 */
	public void setBizModels(Collection<BizModel> bizModels) {
		this.bizModels = new HashMap<>(10);
		if (bizModels != null) {
			for (BizModel bizModel : bizModels) {
				this.bizModels.put(bizModel.getKey(), bizModel);
			}
		}

	}

	public BizOrgUnit getBizOrgUnit() {
		return bizOrgUnit;
	}

	public Date getBizTime() {
		return bizTime;
	}

	private Map<String, Object> process = null;

	private LogStats stats;

	public void setProcess(Map<String, Object> process) {
		this.process = process;
	}

	public Map<String, Object> getProcess() {
		return process;
	}

	public LogStats getStats() {
		return stats;
	}

	// 是否需要采集日志
	private boolean isNeedLog = false;

	public boolean isNeedLog() {
		return isNeedLog;
	}

	/**
	 * Single-model constructor: a null model gives an empty map, and isNeedLog stays false here,
	 * unlike the other constructor.
	 */
	public BgControlData(BizModel bizModel, BizOrgUnit bizOrgUnit, Date bizTime, LogStats stats) {
		Map<Long, BizModel> bizModels = new HashMap<>(1);
		if (bizModel != null) {
			bizModels.put(bizModel.getKey(), bizModel);
		}
		this.bizModels = bizModels;
		this.bizOrgUnit = bizOrgUnit;
		this.bizTime = bizTime;
		this.stats = stats;
	}

	/**
	 * Multi-control constructor: the model map keeps its empty default and isNeedLog is read once
	 * from BgControlLogUtils.
	 */
	public BgControlData(boolean isMultiControl, BizOrgUnit bizOrgUnit, Date bizTime, LogStats stats) {
		this.isMultiControl = isMultiControl;
		this.bizOrgUnit = bizOrgUnit;
		this.bizTime = bizTime;
		this.stats = stats;
		this.isNeedLog = BgControlLogUtils.isNeedLog();
	}

	private Set<Long> parentIds;

	/**
	 * Returns null when there is no org unit or its id is null or 0. Otherwise the parents of
	 * getOrgId() are fetched once and cached, so later calls return the same set.
	 */
	public Set<Long> getParentIds() {
		if (getBizOrgUnit() == null || getBizOrgUnit().getId() == null || getBizOrgUnit().getId() == 0) {
			return null;
		}
		if (parentIds == null) {
			parentIds = OrgUtils.getParentIds("bos_org_structure", getBizOrgUnit().getOrgId(), true, OrgViewTypeEnum.IS_ORGUNIT);
		}
		return parentIds;
	}

	/**
	 * 复制当前传参，但是其中的模型信息替换为另一个模型
	 * 
	 * @param bizModels
	 * @return
	 */

	public BgControlData copy(Collection<BizModel> bizModels) {
		// A null collection gives a copy that keeps the clone's empty model map; null elements are
		// skipped.
		if(bizModels == null) {
			return copy((Map<Long, BizModel>) null);
		}
		Map<Long, BizModel> bizModelMap = new HashMap<>(10);
		for (BizModel bizModel : bizModels) {
			if (bizModel != null)
				bizModelMap.put(bizModel.getKey(), bizModel);
		}
		return copy(bizModelMap);
	}

	public BgControlData copy(Map<Long, BizModel> bizModels) {
		// The copy goes through the multi-control constructor, so isNeedLog is read again rather
		// than copied, and parentIds is not carried over but reloaded on demand.
		BgControlData clone = new BgControlData(isMultiControl(), getBizOrgUnit(), getBizTime(), getStats());
		if (bizModels != null) {
			clone.setBizModels(bizModels);
		}
		// The process map is shared by reference between original and copy.
		clone.setProcess(getProcess());
		return clone;
	}

}
