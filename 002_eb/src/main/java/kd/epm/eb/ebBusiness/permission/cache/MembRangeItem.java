/*
 * Permission range member whose long number may be left out at construction and resolved from the
 * tree on first read.
 */
package kd.epm.eb.ebBusiness.permission.cache;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;

/**
 * 权限控制范围下的成员项
 */
public class MembRangeItem extends MembBaseItem {

	private static final long serialVersionUID = 1L;

	public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range,
			boolean isCustom, Object modelId) {
		super(entityNum, mId, mLongNumber, mnumber, range, isCustom, modelId);
	}

	public MembRangeItem(String entityNum, Long mId, String mnumber, RangeEnum range, boolean isCustom,
			Object modelId) {
		this(entityNum, mId, null, mnumber, range, isCustom, modelId);
	}

	/**
	 * An empty long number triggers a lookup by entity, number and model; getNumber may itself
	 * query the member first, and the result is stored so later reads skip both.
	 */
	@Override
	public String getmLongNumber() {
		if (StringUtils.isEmpty(super.getmLongNumber())) {
			super.setLongNumber(TreeStructureServiceHelper.getLongNumber(super.getEntityNum(),
					super.getNumber(), super.getModelId()));
		}
		return super.getmLongNumber();
	}
}
