/*
 * Identifies one member in a permission grant by model, entity, id, long number and range, and
 * hands matching, expansion and filter building to the strategy PermControlStrategy.getStrategy
 * returns for its range. The member number is loaded on first use, while the parent id is queried
 * on every call.
 */
package kd.epm.eb.ebBusiness.permission.cache;

import java.io.Serializable;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.permission.strategy.PermControlStrategy;

/**
 * 成员项，用于权限
 */
public class MembBaseItem
		implements
			Serializable {

	private static final long serialVersionUID = 1L;

	private Long mId;

	private String mLongNumber;

	private RangeEnum range;

	private String number;

	private String entityNum;

	/**
	 * Custom members are looked up in eb_definedpropertyvalue instead of entityNum, both for the
	 * number and for the parent.
	 */
	private boolean isCustom = false;

	private Object modelId;

	public MembBaseItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range,
			boolean isCustom, Object modelId) {
		this.mId = mId;
		this.mLongNumber = mLongNumber;
		this.range = range;
		this.number = mnumber;
		this.entityNum = entityNum;
		this.isCustom = isCustom;
		this.modelId = modelId;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public Long getmId() {
		return mId;
	}

	public String getmLongNumber() {
		return this.mLongNumber;
	}

	public void setLongNumber(String longNumber) {
		this.mLongNumber = longNumber;
	}

	public RangeEnum getRange() {
		return range;
	}

	/**
	 * An empty number counts as absent: the member is read by model id, parsed from modelId's
	 * string form as a long, and the result is kept for later calls.
	 */
	public String getNumber() {
		if (StringUtils.isNotEmpty(number))
			return number;
		this.number = MemberReader.findMemberById(Long.parseLong(modelId.toString())
				, isCustom ? "eb_definedpropertyvalue" : entityNum, mId).getNumber();
		return this.number;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public Object getModelId() {
		return modelId;
	}

	public void setModelId(Object modelId) {
		this.modelId = modelId;
	}

	public boolean isMatched(Object cpId) {

		return PermControlStrategy.getStrategy(this.range).isMatchPermission(this, cpId);

	}

	public void matchItems(Consumer<SimpleItem> c) {

		PermControlStrategy.getStrategy(this.range).matchItems(this, c);
	}

	public QFilter buildFilterByScope() {
		return PermControlStrategy.getStrategy(this.range).buildFilterByScope(this);
	}

	/**
	 * The parent column is parentid for custom members and parent otherwise; a reference value
	 * yields its id, and any other value is cast to Long.
	 */
	public long getParentId() {
		String parent = isCustom ? "parentid" : "parent";
		DynamicObject dyna =
				QueryServiceHelper.queryOne(isCustom ? "eb_definedpropertyvalue" : entityNum, parent, new QFilter[]{new QFilter("id", "=", mId)});
		Object obj = dyna.get(parent);
		if (obj instanceof DynamicObject) {
			return ((DynamicObject)obj).getLong("id");
		} else {
			return (Long)obj;
		}
	}

	/**
	 * Parts are joined with no separator: modelId 7, mId 42, isCustom false and cpId 9 give "742",
	 * then the range's string form, then "false9".
	 */
	public String genKey(Object cpId) {
		return new StringBuilder().append(this.modelId).append(this.mId).append(this.range).append(this.isCustom)
				.append(cpId).toString();
	}

	@Override
	public String toString() {
		return String.format(
				"mId:%s, mLongNumber:%s, range:%s, number:%s, entityNum:%s, isCustom:%s, modelId:%s",
				this.mId, this.mLongNumber, this.range, this.number, this.entityNum, this.isCustom, this.modelId);
	}
}
