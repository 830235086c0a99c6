/*
 * Holds one budget-control occupation record and converts it to and from other forms.
 * createFromControlParam copies amounts, business ids and one member per control dimension from an
 * IControlParam, and records Entity/Account/user-defined budget mappings as a JSON string.
 * createControlParam turns records back into IControlParam objects, filling the budget-side
 * members from each model's cached start version and from that JSON. getObject writes the record
 * as an eb_bgcontrolrecord DynamicObject for saving. The member-key and parent-key getters compute
 * their values once and cache them, so members should be final before the first key call.
 */
package kd.epm.eb.control.impl.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 控制单独使用的控制记录信息<br>
 * 主要存在于控制运行时的补充占用和存在库中的控制记录<br>
 * 其中补充占用指 每一次执行存在的占用, 不包含-初始占用
 */

public class BgControlRecord extends AbstractBgControlRecord implements IControlAmount {

	private static final long serialVersionUID = -3965131344663949608L;

	/**
	 * 初始占用与补充占用统一对象管理, 通过占用类型区分
	 */
	public enum OccupationType {

		/**
		 * The first argument is the value stored in the record's occupation-type field; the bridge
		 * gives the multi-language display name.
		 */
		INITOCC("initocc", // 初始占用
				new MultiLangEnumBridge("初始占用", "BgControlRecord_1", "epm-eb-business")), 
		REVOCC("revocc", // 补充占用(临时占用)
				new MultiLangEnumBridge("补充占用", "BgControlRecord_2", "epm-eb-business")), 
		WOOCC("woocc", // 冲销占用
				new MultiLangEnumBridge("冲销占用", "BgControlRecord_3", "epm-eb-business")), 
		CLSOCC("clsocc", // 关闭占用
				new MultiLangEnumBridge("关闭占用", "BgControlRecord_4", "epm-eb-business")), 
		REPOCC("repocc", // 重启占用
				new MultiLangEnumBridge("重启占用", "BgControlRecord_5", "epm-eb-business")), 
		EXECUTE("execute",// 执行
				new MultiLangEnumBridge("执行", "BgControlRecord_6", "epm-eb-business"));

		/**
		 * 实体中实际存储的字段值
		 */
		private String number;
		/**
		 * 展示的名称
		 */
		private MultiLangEnumBridge name;

		OccupationType(String number, MultiLangEnumBridge name) {
			this.number = number;
			this.name = name;
		}

		public String getNumber() {
			return number;
		}

	}

	/**
	 * The copy comes from clone(), and then this record's BizModel is set on it explicitly.
	 */
	public BgControlRecord getClone() {
		BgControlRecord newobj = (BgControlRecord) this.clone();
		newobj.setBizModel(this.getBizModel());
		return newobj;
	}

	/**
	 * 获取占用记录数据<br>
	 * 仅可获取正常的记录 不可获取冲销等数据
	 * 
	 * @param controlParam
	 * @param entityNumber 占用记录存放的表
	 * @param dimensions 占用记录关联的控制维度
	 * @param createTime 占用记录创建时间
	 * @param operation  不可传冲销/重启/关闭
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation) {
		// Passes a null occupation period, so getObject later stores 0 in occperiod for such a
		// record.
		return createFromControlParam(controlParam, entityNumber, dimensions, createTime, operation, null);
	}

	/**
	 * 获取占用记录数据<br>
	 * 仅可获取正常的记录 不可获取冲销等数据
	 * 
	 * @param controlParam
	 * @param entityNumber 占用记录存放的表
	 * @param dimensions 占用记录关联的控制维度
	 * @param createTime 占用记录创建时间
	 * @param operation  不可传冲销/重启/关闭
	 * @param occPeriod  占用期间
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation, Member occPeriod) {
		// Missing input yields null rather than an exception, so callers must handle a null
		// record; controlParam.getSetting() must be non-null further down.
		if (controlParam == null || StringUtils.isEmpty(entityNumber) || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		BgControlRecord record = new BgControlRecord();
		record.setEntityNumber(entityNumber);
		record.setCreateTime(createTime);
		record.setBizModel(controlParam.getBizModel());
		record.setEntityNumber(entityNumber);
		record.setBizId(controlParam.getBizId());
		record.setBizNumber(controlParam.getBizNumber());
		record.setOperation(operation);
		record.setAmount(controlParam.getAmount());
		record.setSetting(controlParam.getSetting().getId());
		record.setRefBizId(controlParam.getRefBizId());
		record.setEntryId(controlParam.getEntryId());
		record.setOccPeriod(occPeriod);
		record.setOnlyCheck(controlParam.isOnlyCheck());
		// For each control dimension, the record keeps the member from the param's non-budget
		// (false) side.
		for (Dimension dimension : dimensions) {
			record.setMember(controlParam.getMember(false, dimension.getNumber()));
		}
		// 非标准维度
		record.setBgMemberJson(getBudgetMemberJson(controlParam, dimensions));

		// These request-side members feed getReqKey and are written to reqorgunit/reqaccount by
		// getObject.
		record.setReqOrgUnit(controlParam.getReqMember(SysDimensionEnum.Entity.getNumber()));
		record.setReqAccount(controlParam.getReqMember(SysDimensionEnum.Account.getNumber()));
		// The metric member is added even when Metric is not among the given dimensions, but only
		// if the param has one.
		Member metric = controlParam.getMember(false, SysDimensionEnum.Metric.getNumber());
		if(metric != null)
			record.setMember(metric);
		// The trace id of the current request is stored as requestId, tying the record to the call
		// that produced it.
		record.setRequestId(RequestContext.get().getTraceId());
		// 默认是已确认的
		record.setStatus(Status.CONFIRM);
		return record;
	}

	/**
	 * 获取占用的非标准维度值json格式<br>
	 * 包含组织、科目维度，以及通过BgDimensionServiceHelper.hasUserDefinedDimension判断有UserDefined的维度
	 * 
	 * @param controlParam
	 * @param dimensions 占用记录关联的控制维度
	 */
	public static String getBudgetMemberJson(IControlParam controlParam, Collection<Dimension> dimensions) {
		// Other dimensions are skipped. For example, a record member with id 100 and budget member
		// 200 gives {"100":"200"}. With no budget member it gives {"100":"100"}. Empty dimensions
		// give "{}". The false-side member must exist for every dimension that is kept.
		JSONObject bgMemberJson = new JSONObject();
		for (Dimension dimension : dimensions) {
			if (!(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
					|| BgDimensionServiceHelper.hasUserDefinedDimension(dimension))) {
				continue;
			}
			// 非标准维度
			if (controlParam.getMember(true, dimension.getNumber()) != null) {
				bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString(),
						controlParam.getMember(true, dimension.getNumber()).getId().toString());
			} else {
				bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString(),
						controlParam.getMember(false, dimension.getNumber()).getId().toString());
			}
		}
		return bgMemberJson.toJSONString();
	}

	/**
	 * 由控制记录生成控制参数
	 * 
	 * @param controlParameter
	 * @param controlRecords 控制记录
	 */

	public static List<IControlParam> createControlParam(IControlParameter controlParameter, List<BgControlRecord> controlRecords) {
		// Builds one IControlParam per record, in input order, with a matching initial capacity.
		List<IControlParam> controlParams = new ArrayList<>(controlRecords.size());
		// Indexes every cached model by BizModel.getKey(model id, start version's business model
		// id), using 0 when there is no start version. Each record's bizModel.getKey() must match
		// one of these keys.
		Collection<BizModel> allModels = CacheServiceHelper.queryCacheByScenVerNoTime();
		Map<Long, BizModel> bizModelMap = new HashMap<>(16);
		if (allModels != null) {
			allModels.forEach(f -> {
				BizModel model = bizModelMap.put(
						BizModel.getKey(f.getId(), f.getStartVersion() == null ? 0L : f.getStartVersion().getLong("bussmodel.id")),
						f);
			});
		}
		// The JSON is parsed again for each record and reset to null when the record has none, so
		// one record's mapping never leaks into the next.
		JSONObject bgMemberJson = null;
		// Model cache helpers are shared by model id across the records of this call, so each
		// model is fetched once.
		Map<Long, IModelCacheHelper> cachehelper = new HashMap<>(1);
		for (BgControlRecord controlRecord : controlRecords) {
			if (StringUtils.isNotEmpty(controlRecord.getBgMemberJson())) {
				bgMemberJson = JSONObject.parseObject(controlRecord.getBgMemberJson());
			} else {
				bgMemberJson = null;
			}
			BizModel bizModel = controlRecord.getBizModel();
			IControlParam controlParam = new ControlParam();
			controlParam.setBizModel(bizModel);
			controlParam.setAmount(controlRecord.getAmount());
			// The amend value starts equal to the stored amount.
			controlParam.setAmend(controlRecord.getAmount());
			controlParam.setBizNumber(controlRecord.getBizNumber());
			controlParam.setBizId(controlRecord.getBizId());
			controlParam.setRefBizId(controlRecord.getRefBizId());
			controlParam.setEntityNumber(controlRecord.getEntityNumber());

			List<Dimension> dimensions = bizModel.getDimensions();
			// First pass: every model dimension gets the record's stored member on the false side.
			for (Dimension dimension : dimensions) {
				controlParam.setMember(false, controlRecord.getMember(dimension));
			}
			// Runs after the members are set, because the business time is parsed from the param.
			Date bizTime = BgPeriodUtils.parseBizTime(controlParam);
			controlParam.setBizTime(bizTime);
			// bizModelMap is never null here; the real failure is a record whose model key has no
			// cached entry, which raises the "version not found" error.
			if (bizModelMap == null || bizModelMap.get(bizModel.getKey()) == null) {
				throw new KDBizException(ResManager.loadKDString("未找到控制版本信息", "BgControlRecord_7", "epm-eb-business", new Object[0]));
			}
			DynamicObject controlVersion = bizModelMap.get(bizModel.getKey()).getStartVersion();
			IModelCacheHelper modelCache = cachehelper.get(bizModel.getId());
			if (modelCache == null) {
				modelCache = ModelCacheContext.getOrCreate(bizModel.getId());
				cachehelper.put(bizModel.getId(), modelCache);
			}

			// Second pass: fills the budget (true) side for each dimension. ChangeType and
			// InternalCompany also overwrite the false side set in the first pass.
			for (Dimension dimension : dimensions) {
				Member member = null;
				// Audit trail comes from the control version when its id is non-null and non-zero;
				// otherwise it falls back to ATTotal with a null id.
				if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
					if (controlVersion != null) {
						Long atId = (Long) controlVersion.get("audittrail.id");
						if (atId != null && atId != 0L) {
							member = new Member(atId, (String) controlVersion.get("audittrail.name"),
									(String) controlVersion.get("audittrail.number"));
							member.setDimension(dimension);
							controlParam.setMember(true, member);

						}
					}
					// 流程不存在，或者流程id为0，用默认值
					if (member == null) {
						member = new Member(null, "ATTotal", "ATTotal");
						member.setDimension(dimension);
						controlParam.setMember(true, member);
					}
				} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
					// The budget side always gets CurrentPeriod and the record side always gets
					// Occupation, whatever was stored.
					member = new Member(null, "CurrentPeriod", "CurrentPeriod");
					member.setDimension(dimension);
					controlParam.setMember(true, member);

					member = new Member(null, "Occupation", "Occupation");
					member.setDimension(dimension);
					controlParam.setMember(false, member);

				} else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
					member = null;
					// The datatype field is read only when the version's entity type has that
					// property. A missing property, null or 0 falls back to Budget.
					if (controlVersion != null
							&& controlVersion.getDataEntityType().getProperties().containsKey("datatype.id")) {
						Long dtId = (Long) controlVersion.get("datatype.id");
						if (dtId != null && dtId != 0L) {
							member = new Member(dtId, (String) controlVersion.get("datatype.name"),
									(String) controlVersion.get("datatype.number"));
						}
					}
					if (member == null) {
						member = new Member(null, "Budget", "Budget");
					}
					member.setDimension(dimension);
					controlParam.setMember(true, member);

				} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
					// The same ICNone member, with a null id, is used for both sides.
					member = new Member(null, "ICNone", "ICNone");
					member.setDimension(dimension);
					controlParam.setMember(true, member);
					controlParam.setMember(false, member);

				} else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
					// The budget side takes the version fields and the record side takes the
					// acversion fields. Without a control version, the false side keeps the stored
					// member and the true side is left unset.
					if (controlVersion != null) {
						Member version = new Member((Long) controlVersion.get("version.id"), (String) controlVersion.get("version.name"),
								(String) controlVersion.get("version.number"));
						version.setDimension(dimension);
						controlParam.setMember(true, version);

						version = new Member((Long) controlVersion.get("acversion.id"),
								(String) controlVersion.get("acversion.name"),
								(String) controlVersion.get("acversion.number"));
						version.setDimension(dimension);
						controlParam.setMember(false, version);
					}
				} else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
						|| BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					// The budget member is looked up in the model cache by the mapped id. For
					// example, with {"100":"200"} and a stored member 100, member 200 is used. A
					// missing JSON, a missing key or a cache miss falls back to the stored member.
					if (StringUtils.isNotEmpty(controlRecord.getBgMemberJson())) {
						// Assumes the record holds a member for every Entity, Account or
						// user-defined dimension of the model.
						Long memberId = controlRecord.getMember(dimension).getId();
						if (bgMemberJson != null && bgMemberJson.containsKey(String.valueOf(memberId))) {
							kd.epm.eb.common.cache.impl.Member _member = modelCache.getMember(dimension.getNumber(), IDUtils.toLong(bgMemberJson.getString(String.valueOf(memberId))));
							if (_member != null) {
								Member m = Member.loadFormCache(_member);
								m.setDimension(dimension);
								controlParam.setMember(true, m);
							} else {
								controlParam.setMember(true, controlRecord.getMember(dimension));
							}
						} else {
							controlParam.setMember(true, controlRecord.getMember(dimension));
						}
					} else {
						controlParam.setMember(true, controlRecord.getMember(dimension));
					}
				} else {
					controlParam.setMember(true, controlRecord.getMember(dimension));
				}
			}
			controlParams.add(controlParam);
		}
		return controlParams;
	}

	/**
	 * 通过处理单的占用记录生成控制记录
	 * 
	 * @param bgControlRecord 占用记录
	 * @param createTime      控制记录的创建时间
	 * @param operation    操作
	 * @return
	 */
	public static BgControlRecord createFromControlParam(BgControlRecord bgControlRecord, Date createTime, String operation) {
		// The clone keeps every field, including status, amount and bgMemberJson; only the create
		// time and operation are replaced.
		if (bgControlRecord == null) {
			return null;
		}
		BgControlRecord record = bgControlRecord.getClone();
		record.setCreateTime(createTime);
		record.setOperation(operation);
		return record;
	}

	public DynamicObject getObject() {
		// Each call draws a fresh global id, so converting the same record twice yields two
		// objects with different ids.
		DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_bgcontrolrecord"));
		obj.set("id", DBServiceHelper.genGlobalLongId());
		obj.set("entitynumber", getEntityNumber());
		obj.set("bizid", getBizId());
		obj.set("biznumber", getBizNumber());
		obj.set("amount", getAmount());
		obj.set("creator", getCreator());
		obj.set("createtime", getCreateTime());
		obj.set("operation", getOperation());
		// A null setting or occupation period is stored as 0.
		obj.set("settingid", getSetting() != null ? getSetting() : 0L);
		obj.set("occperiod", getOccPeriod() != null ? getOccPeriodId() : 0L);
		obj.set("model", getBizModel().getId());
		obj.set("reqorgunit", getReqOrgUnitId());
		obj.set("reqaccount", getReqAccountId());

		// Each model dimension needs a stored member. A user-defined dimension writes to the
		// column named by getEBUserDefined and is skipped if that is null; any other dimension
		// writes to the column mapped from its number by getRecordProps.
		for (Dimension dimension : getBizModel().getDimensions()) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				String userDefined = BgControlUtils.getEBUserDefined(dimension);
				if (userDefined != null) {
					obj.set(userDefined, getMember(dimension).getId());
				}

			} else {
				obj.set(BgControlRecordUtils.getRecordProps().get(dimension.getNumber()), getMember(dimension).getId());
			}
		}
		obj.set("occtype", getOccType());
		obj.set("bgmemberjson", getBgMemberJson());
		obj.set("refbizid", getRefBizId());
		obj.set("entryid", getEntryId());
		obj.set("requestId", getRequestId());
		obj.set("status", getStatus());
		return obj;
	}

	/**
	 * Lazily built keys. Once computed they are never recomputed, so member changes made
	 * afterwards are not reflected.
	 */
	private String memberKey = null;
	private String memberKeyIgnPeriod = null;

	/**
	 * 成员Key
	 * 
	 * @return (维度编码1\成员编码1!维度编码2\成员编码2..
	 */
	public String getMemberKey(boolean ignPeriod) {
		// A model without dimensions is reported through ControlException.errorBizModel() before
		// any key is built.
		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			ControlException.errorBizModel();
		}
		// The third argument of BgControlUtils.getMemberKey is what distinguishes the
		// period-ignoring key from the full key; each variant is cached separately.
		if (ignPeriod) {
			if (memberKeyIgnPeriod == null) {
				memberKeyIgnPeriod = BgControlUtils.getMemberKey(this, false, true, getBizModel().getDimensions());
			}
			return memberKeyIgnPeriod;
		} else {
			if (memberKey == null) {
				memberKey = BgControlUtils.getMemberKey(this, false, false, getBizModel().getDimensions());
			}
			return memberKey;
		}
	}

	/**
	 * 成员Key
	 * 
	 * @return (维度编码1\成员编码1!维度编码2\成员编码2..
	 */
	public String getMemberKey() {
		return getMemberKey(false);
	}

	@Override
	public String getReqKey() {
		// Joins the request org unit id and account id with "!". For example, 11 and 22 give
		// "11!22".
		return getReqOrgUnitId() + "!" + getReqAccountId();
	}

	@Override
	public Member getReqOrgUnitOcc() {
		return getReqOrgUnit();
	}

	@Override
	public Member getReqAccountOcc() {
		return getReqAccount();
	}

	private String dataKey = null;

	/**
	 * 成员Key 忽略了变动类型维度
	 * 
	 * @return (维度编码1\成员编码1!维度编码2\成员编码2..
	 */
	public String getMemberKeyByIgnChangeType() {
		// Passes true for both flags, so besides change type this key uses the same period setting
		// as the ignPeriod key; it is cached in dataKey.
		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			ControlException.errorBizModel();
		}
		if (dataKey == null) {
			dataKey = BgControlUtils.getMemberKey(this, true, true, getBizModel().getDimensions());
		}
		return dataKey;
	}

	// 是否是移除的
	private boolean isRemove = false;

	public void setRemove(boolean isRemove) {
		this.isRemove = isRemove;
	}

	public boolean isRemove() {
		return isRemove;
	}

	// 是否仅检查
	private boolean isOnlyCheck = false;

	public void setOnlyCheck(boolean isOnlyCheck) {
		this.isOnlyCheck = isOnlyCheck;
	}

	public boolean isOnlyCheck() {
		return isOnlyCheck;
	}

	// 是否是占用的
	@Override
	public boolean isOccupation() {
		// Every record of this class reports false here.
		return false;
	}

	@Override
	public BigDecimal getOccValue() {
		// Returns the stored amount; newAmount is not used here.
		return getAmount();
	}

	// 在生成控制参数时，最新金额有可能和db金额不一致
	private BigDecimal newAmount = null;

	public void setNewAmount(BigDecimal newAmount) {
		this.newAmount = newAmount;
	}

	public BigDecimal getNewAmount() {
		return newAmount;
	}

	/**
	 * 上下文成员
	 */
	@Override
	public Member getMember(boolean isBudget, String dimensionNumber) {
		// 控制记录的上下文只有一个
		Member member = getMember(dimensionNumber);
		if (member != null && getBizModel() != null) {
			member.setDimension(getBizModel().getDimension(dimensionNumber));
			Long modelId = getBizModel().getId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			kd.epm.eb.common.cache.impl.Member _m = modelCacheHelper.getMember(dimensionNumber, member.getNumber());
			if (_m != null) {
				member.setLongNumber(_m.getLongNumber());
			}
		}
		return member;
	}

	private Set<String> parentMemberkeyByBudget = null;

	@Override
	public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members) {
		// Computed only on the first call, so the members map passed later is ignored. The
		// record's own full member key is removed from the set.
		if (parentMemberkeyByBudget == null) {
			parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false, getBizModel().getDimensions(), members);
			parentMemberkeyByBudget.remove(getMemberKey());
		}
		return parentMemberkeyByBudget;
	}

	/**
	 * Status codes are stored as strings. createFromControlParam marks new records CONFIRM.
	 */
	public static class Status {

		// 正常
		public static final String NORMAL = "1";
		// 数据库中占用记录的状态 已确认
		public static final String CONFIRM = "2";
		// 数据库中占用记录的状态 已删除
		public static final String DEL = "3";
	}
}
