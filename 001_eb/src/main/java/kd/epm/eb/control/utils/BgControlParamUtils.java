/*
 * Turns the rows of a business document into budget-control parameters. builderParams creates one
 * IControlParam per row map, filling a budget-side (true) and an actual-side (false) member for
 * each dimension from the field names in props. It then runs a fixed chain of passes over the
 * whole list: loading org and item objects, the account check, the free-type flag, member
 * resolution and mapping, control rules, period members and process amounts. Last, it can merge
 * duplicate rows. The IControlParameter and BgControlScheme held by the instance are read by these
 * passes, so both must be set before builderParams runs. Members are resolved in batches: ids or
 * numbers are gathered per dimension across all params, queried once, and written back, and
 * members that do not exist are collected and raised as one exception.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgItemMapping;
import kd.epm.eb.control.impl.model.BgItemMappingMember;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * Carries no state but the parameter and scheme fields; get() gives a fresh instance, which is
 * then configured through the chained setters.
 */
public class BgControlParamUtils {
    private final static Log log = LogFactory.getLog(BgControlParamUtils.class);

    /**
     * Source of the entity number, data manager, control manager and bizUtils used by the passes;
     * builderParams returns an empty list while this is null.
     */
    private IControlParameter parameter = null;

    /**
     * Returns this so calls chain, as in get().setParameter(p).setScheme(s).
     */
    public BgControlParamUtils setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public IControlParameter getParameter() {
		return parameter;
    }

    /**
     * Supplies the biz-model key, the metric field and the item mappings; getBizModel yields null
     * while this is null.
     */
    private BgControlScheme scheme = null;

    public BgControlParamUtils setScheme(BgControlScheme scheme) {
        this.scheme = scheme;
        return this;
    }

    public BgControlScheme getScheme() {
        return scheme;
    }

    /**
     * Builds a new instance on each call, so parameter and scheme set for one document do not
     * carry over to another.
     */
    public static BgControlParamUtils get() {
        return new BgControlParamUtils();
    }

    /**
     * Looks up the scheme's biz-model key in the control data's model map. A missing link anywhere
     * in the chain gives null, which createBaseControlParam reports through
     * ControlException.errorBizModel.
     */
    private BizModel getBizModel(BgControlData controlData){
		if(controlData == null || controlData.getBizModels() == null || getScheme() == null || getScheme().getBizModelKey() == null)
            return null;
        return controlData.getBizModels().get(getScheme().getBizModelKey());
    }

    /**
     * props maps logical names such as orgUnit, bizItem, bizTime, currency, changeType and the
     * user-defined dimension keys to field names, and each propsMap entry holds one row's field
     * values. The result is empty when the parameter, the data or the rows are missing.
     */
    public Collection<IControlParam> builderParams(BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap){
		if(getParameter() == null || controlData == null || propsMap == null || propsMap.isEmpty())
            return new ArrayList<>();

		// Each pass is bracketed by begin/end markers in the shared LogStats, so the time spent in
		// each step can be read from the stats.
		controlData.getStats().add("begin-builderParams");

		// The log flag is read once, and every param built below gets the same value.
		boolean isNeedLog = BgControlLogUtils.isNeedLog();
		List<IControlParam> controlParams = new ArrayList<>(propsMap.size());
        IControlParam param = null;
        // One param per row; a null from createControlParam is dropped rather than added.
        for(Map<String, Object> values : propsMap){
            param = createControlParam(controlData, props, values);
			if(param != null) {
				param.setNeedLog(isNeedLog);
				controlParams.add(param);
            }
        }

		controlData.getStats().add("begin-buildObject");
        // Runs before the other passes, so that later steps see org and account objects loaded
        // from the database instead of the placeholder objects built from the row.
        buildObject(controlParams);
		controlData.getStats().add("end-buildObject");

		/**
		 * 校验预算表是否存在申请单上的科目
		 */
		controlData.getStats().add("begin-whiteBillControl");
		whiteBillControl(controlData.getStats(), getScheme(), controlParams);
		controlData.getStats().add("end-whiteBillControl");

		controlData.getStats().add("begin-isFreeType");
		// Must precede fillMembers, because checkMember reads isFreeType to decide whether a param
		// with an unknown account is dropped or reported as an error.
		isFreeType(controlParams,controlData);
		controlData.getStats().add("end-isFreeType");

		controlData.getStats().add("begin-fillMembers");
		// May remove params from controlParams, so the later passes only see the params that
		// survived member checking.
		fillMembers(controlData, controlParams);
		controlData.getStats().add("end-fillMembers");

		controlData.getStats().add("begin-buildControlRule");
		buildControlRule(controlData, controlParams);
		controlData.getStats().add("end-buildControlRule");

		controlData.getStats().add("begin-fillPeriodMembers");
		// Period members are filled only here, because createBaseControlParam and fillMembers both
		// skip the Period, BudgetPeriod and Metric dimensions.
		fillPeriodMembers(getBizModel(controlData), controlData, controlParams);
		controlData.getStats().add("end-fillPeriodMembers");

		controlData.getStats().add("begin-buildProcess");
        buildProcess(controlData, controlParams);
		controlData.getStats().add("end-buildProcess");

        return mergeControlParams(controlData, controlParams);
    }

    /**
     * Merges only when BgControlLogUtils.isMergeEntry is on; otherwise the same list comes back.
     * The key joins the budget member key, the actual member key and the request key with "!". The
     * first param with a key is kept, and later params with the same key add their amend and
     * amount into it and are dropped. For example, keys A, B, A with amounts 10, 5, 7 give two
     * params, A with 17 and B with 5.
     */
    public Collection<IControlParam> mergeControlParams(BgControlData controlData, List<IControlParam> controlParams){
		if(controlParams == null || controlParams.isEmpty() || !BgControlLogUtils.isMergeEntry())
			return controlParams;

		// LinkedHashMap keeps the params in the order each key was first seen.
		Map<String, IControlParam> paramMap = new LinkedHashMap<>(controlParams.size());
		String key = null;
		IControlParam merge = null;
		for(IControlParam param : controlParams){
			key = param.getMemberKeyByBudget() + "!" + param.getMemberKeyByActual() + "!" + param.getReqKey();
			merge = paramMap.get(key);
			if (merge != null) {
				merge.setAmend(add(merge.getAmend(), param.getAmend()));
				merge.setAmount(add(merge.getAmount(), param.getAmount()));
			} else {
				paramMap.put(key, param);
			}
		}

		// Returns a new list, so the caller's list keeps every unmerged param.
		return new ArrayList<>(paramMap.values());
	}

	/**
	 * Adds with nulls tolerated: null plus 3 gives 3, 2 plus null gives 2, null plus null gives
	 * null, and 2 plus 3 gives 5.
	 */
	public static BigDecimal add(BigDecimal value1, BigDecimal value2){
		if(value2 != null) {
			if(value1 == null)
				return value2;
			else
				return value1.add(value2);
		} else
			return value1;
	}

	/**
	 * Computes one "budget not enabled" flag for the whole model and control data and copies it to
	 * every param, so all params share the same value.
	 */
	private void isFreeType(List<IControlParam> controlParams, BgControlData controlData) {
		//不启用预算
		boolean freeType = BgControlWhiteUtils.isFreeType(getBizModel(controlData),controlData);

		for (IControlParam controlParam:controlParams
			 ) {
			controlParam.setFreeType(freeType);
		}
	}

	/**
	 * Hands the account-existence check for the document's entity number to BgControlWhiteUtils,
	 * together with the stats, the params and the scheme.
	 */
	private void whiteBillControl(LogStats stats,BgControlScheme scheme,List<IControlParam> controlParams) {
		BgControlWhiteUtils.isExitAccount(stats,getParameter().getEntityNumber(),controlParams,scheme);
	}

	/**
	 * createBaseControlParam first sets a default member for each dimension, and the build calls
	 * that follow overwrite those defaults from the row. The order matters: buildChangeType, for
	 * instance, replaces the CurrentPeriod budget member set by the base step, and buildExtMember
	 * replaces the root and none defaults of user-defined dimensions.
	 */
	protected IControlParam createControlParam(BgControlData controlData, Map<String, String> props, Map<String, Object> values){
        IControlParam controlParam = createBaseControlParam(controlData, props, values);

        buildBase(controlParam, values);
        buildOrg(controlParam, props);
        buildAccount(controlParam, props);
        buildPeriod(controlParam, props);
        buildCurrency(controlParam, props);
        buildVersion(controlParam);
        buildChangeType(controlParam, props);
        buildExtMember(controlParam, props);

        return controlParam;
    }

	/**
	 * Picks the alias field for the dimension: orgUnitAlias for Entity, bizItemAlias for Account,
	 * currencyAlias for Currency, changeTypeAlias for ChangeType, and for a user-defined dimension
	 * its key plus "Alias", but only when the key itself is in props. It returns the row value
	 * under that field as a String. For example, bizItemAlias mapped to itemname with a row value
	 * of Travel gives "Travel" for Account; an unmapped field or a null value gives null.
	 */
	public static String getReqAlias(IControlParam param, Dimension dimension){
		if(param == null || dimension == null)
			return null;
		if(param.getPropValueMap() == null) {
			log.info("getReqAlias-propValueMap-null");
			return null;
		}
		if (param.getProps() == null) {
			log.info("getReqAlias-props-null");
			return null;
		}

		String aliasField = null;
		if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
			aliasField = param.getProps().get("orgUnitAlias");
		} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			aliasField = param.getProps().get("bizItemAlias");
		} else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
			aliasField = param.getProps().get("currencyAlias");
		} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
			aliasField = param.getProps().get("changeTypeAlias");
		} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
			String userDefinedId = BgControlScheme.getUserDefendKey(dimension);
			if (param.getProps().containsKey(userDefinedId)) {
				aliasField = param.getProps().get(userDefinedId+"Alias");
			}
		}

		if (aliasField != null && param.getPropValueMap().get(aliasField) != null) {
			String value = String.valueOf(param.getPropValueMap().get(aliasField));
			if (StringUtils.isEmpty(value)) {
			}
			return value;
		}

		return null;
	}

    /**
     * Creates the param and seeds the default budget-side and actual-side members for each
     * dimension that the row does not supply. The build methods then overwrite these defaults.
     */
    protected IControlParam createBaseControlParam(BgControlData controlData, Map<String, String> props, Map<String, Object> values){
        ControlParam controlParam = new ControlParam();
		controlParam.setStats(controlData.getStats());
        controlParam.setControlScheme(getScheme());
        controlParam.setControlType(ControlTypeEnum.OCCUPATION);
		// OCCUPATION is the default control type; EXECUTE is chosen only when the manager is not
		// standard and is set to execute.
		if(!getParameter().getControlManager().isStandard() && getParameter().getControlManager().isExecute())
			controlParam.setControlType(ControlTypeEnum.EXECUTE);
        controlParam.setBizModel(getBizModel(controlData));
        // If errorBizModel returns instead of throwing, the param comes back without props or
        // members.
        if(controlParam.getBizModel() == null){
			ControlException.errorBizModel();
			return controlParam;
		}
        controlParam.setProps(props);
        controlParam.setPropValueMap(values);

        // The entry id is taken only when the row value is a Long, and the sequence only when it
        // is an Integer; other types leave them unset.
        Object entryId = values.get(props.get("entryProp"));
        if(entryId instanceof Long)
            controlParam.setEntryId((Long)entryId);
        Object entrySeq = values.get(props.get("entrySeqProp"));
        if(entrySeq instanceof Integer)
        	controlParam.setEntrySeq((Integer)entrySeq);

		Member member = null;

		// The scenario-version record for this model supplies the audit-trail and data-type
		// defaults below, and buildVersion reads the same record.
		DynamicObject controlVersion = getParameter().getDataManager().getScenVersion().get(BgControlUtils.getSVKey(controlParam.getBizModel()));
		for(Dimension dimension : controlParam.getBizModel().getDimensions()){
			// The metric comes from the scheme's metric field as a leaf on both sides; if the
			// scheme has none, the dimension falls through to the skip below.
			if(SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())){
				Member metric = getScheme().getMetricField();
				if(metric != null){
					metric.setDimension(dimension);
					metric.setLeaf(true);
					controlParam.setMember(true, metric);
					controlParam.setMember(false, metric);
					continue;
				}
			}

			// Year is set later by buildPeriod and the period by fillPeriodMembers, so nothing is
			// seeded here for Year, Period or Metric.
			if(SysDimensionEnum.Year.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
				continue;//年、期间、度量 分期间处理

			//审计轨迹、数据类型 先预算指定此值
			if(SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())){
				member = null;
				// The budget side uses the version's audit trail only when the record has that
				// property and a non-zero id; otherwise it uses ATTotal. The actual side is always
				// EntityInput.
				if(controlVersion != null && controlVersion.getDataEntityType().getProperties().containsKey("audittrail.id")) {
					Long atId = (Long)controlVersion.get("audittrail.id");
					if(atId != null && atId != 0L){
						member = new Member(atId, (String)controlVersion.get("audittrail.name"), (String)controlVersion.get("audittrail.number"));
						member.setDimension(dimension);
						controlParam.setMember(true, member);
					}
				}

				if(member == null) {
					member = new Member(null, "ATTotal", "ATTotal");
					member.setDimension(dimension);
					controlParam.setMember(true, member);
				}

				member = new Member(null, "EntityInput", "EntityInput");
				member.setDimension(dimension);
				controlParam.setMember(false, member);

				continue;
			}else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
				// The budget side is CurrentPeriod and the actual side Occupation; buildChangeType
				// may later replace only the budget side.
				member = new Member(null, "CurrentPeriod", "CurrentPeriod");
				member.setDimension(dimension);
				controlParam.setMember(true, member);

				member = new Member(null, "Occupation", "Occupation");
				member.setDimension(dimension);
				controlParam.setMember(false, member);

				continue;
			}else if(SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())){
				member = null;
				// The budget side takes the version's data type when it is present and non-zero,
				// else Budget; the actual side is always Actual.
				if(controlVersion != null && controlVersion.getDataEntityType().getProperties().containsKey("datatype.id")) {
					Long dtId = (Long)controlVersion.get("datatype.id");
					if(dtId != null && dtId != 0L){
						member = new Member(dtId, (String)controlVersion.get("datatype.name"), (String)controlVersion.get("datatype.number"));
					}
				}

				if(member == null) {
					member = new Member(null, "Budget", "Budget");
				}
				member.setDimension(dimension);
				controlParam.setMember(true, member);

				member = new Member(null, "Actual", "Actual");
				member.setDimension(dimension);
				controlParam.setMember(false, member);

				continue;
			}else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
				// The same ICNone Member instance goes to both sides, so a change to one side's
				// object shows on the other.
				member = new Member(null, "ICNone", "ICNone");
				member.setDimension(dimension);
				controlParam.setMember(true, member);
				controlParam.setMember(false, member);

				continue;
			}else if(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Process.getNumber().equals(dimension.getNumber())){
				member = new Member(null, "IRpt", "IRpt");
				member.setDimension(dimension);
				controlParam.setMember(true, member);
				controlParam.setMember(false, member);

				continue;
			}else if(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Scenario.getNumber().equals(dimension.getNumber())){
				member = new Member(null, "NoScenario", "NoScenario");
				member.setDimension(dimension);
				controlParam.setMember(true, member);
				controlParam.setMember(false, member);

				continue;
			}else if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				member = BgDimensionServiceHelper.getRootMember(dimension);
			}else
				member = BgDimensionServiceHelper.getNoneMember(dimension);

			controlParam.setMember(true, member);
			//填充实际维度成员
			member = BgDimensionServiceHelper.getNoneMember(dimension);
			controlParam.setMember(false, member);
		}

        return controlParam;
    }

    //处理业务基础字段
    protected void buildBase(IControlParam controlParam, Map<String, Object> values){
        if(controlParam == null || values == null)
            return ;

        // bizId comes from the row's id and bizNumber from the bill-number field configured for
        // the entity, falling back to the row's number field.
        Object id = values.get("id");
        if(id != null)
            controlParam.setBizId(id.toString());
        controlParam.setBizNumber((String)values.get(getParameter().getBizUtils().getBillNumberField(getParameter().getEntityNumber())));
        if(StringUtils.isEmpty(controlParam.getBizNumber()))
            controlParam.setBizNumber((String)values.get("number"));

		// When the row has no id, the parameter's own bizId is used.
		if(StringUtils.isEmpty(controlParam.getBizId()))
			controlParam.setBizId(getParameter().getBizId());

		// The shared parameter's bizNo is written only while it is still empty, so the earliest
		// row that supplies a number sets it for the whole document.
		if(StringUtils.isEmpty(getParameter().getBizNo()))
			getParameter().setBizNo(controlParam.getBizNumber());
    }

    //处理组织维度
    protected void buildOrg(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null)
            return;

        // A single placeholder entity object is built from the row's id, number and name fields
        // and wrapped three times, for the budget, actual and request slots. buildObject later
        // swaps each wrapper for the org-structure record found by number.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Entity.getMemberTreemodel());
        buildModel(object, props.get("orgUnit"), props.get("orgUnitNum"), props.get("orgUnitAlias"), controlParam.getPropValueMap());
        controlParam.setOrgUnitObj(true, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));//预算使用的行政组织dy
        controlParam.setOrgUnitObj(false, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));//实际取值使用的行政组织dy
        controlParam.setReqOrgUnitObj(new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));//申请单上的行政组织
        // One Member built from the placeholder is shared by the budget, actual and request slots.
        Member orgUnit = Member.loadFromDynamicObject(object);
        orgUnit.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Entity.getNumber()));
        controlParam.setOrgUnit(true, orgUnit);
        controlParam.setOrgUnit(false, orgUnit);
        controlParam.setReqMember(orgUnit);
        // Records the row field name for the Entity dimension; checkMember uses getProp to key the
        // not-exist map and the error message.
        controlParam.setProp(SysDimensionEnum.Entity.getNumber(), props.get("orgUnit"));
    }

    //处理科目维度
    protected void buildAccount(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null)
            return;

        // Follows the pattern of buildOrg: the same placeholder item object fills the budget,
        // actual and request account slots, and buildObject replaces them by id.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Account.getMemberTreemodel());
        buildModel(object, props.get("bizItem"), props.get("bizItemNum"), props.get("bizItemAlias"), controlParam.getPropValueMap());
        controlParam.setAccountObj(true, object);//预算使用的科目dy
        controlParam.setAccountObj(false, object);//实际取值使用的科目dy
        controlParam.setReqAccountObj(object);//申请单上的科目dy
        Member account = Member.loadFromDynamicObject(object);
        account.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Account.getNumber()));
        controlParam.setAccount(true, account);//预算使用的科目
        controlParam.setAccount(false, account);//实际取值使用的科目
        controlParam.setReqMember(account);//申请单上的科目
        controlParam.setProp(SysDimensionEnum.Account.getNumber(), props.get("bizItem"));
    }

    //处理期间维度（通过业务日期计算而得），处理年维度、月（季、期间）维度在fillPeriodMembers中处理
    protected void buildPeriod(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || props == null)
            return;

        // The business time is read from the row field named by props bizTime; a value that cannot
        // be converted is reported through ControlException.errorBizTime.
        String prop = props.get("bizTime");
        Object propValue = controlParam.getPropValueMap().get(prop);
        Date bizTime = ConvertUtils.toDate(propValue);
        if(bizTime == null)
            ControlException.errorBizTime(prop, propValue);
        controlParam.setBizTime(bizTime);

        Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();
        // Year members are numbered FY plus the calendar year, so a business time in year 2023
        // gives FY2023. Calendar.getInstance uses the default time zone, which decides the year
        // near its boundary.
        if(dimensionMap.containsKey(SysDimensionEnum.Year.getNumber())){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bizTime);

            Member year = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Year.getNumber()));
            year.setNumber("FY" + calendar.get(Calendar.YEAR));
            controlParam.setMember(true, year);
            controlParam.setMember(false, year);
        }else if(dimensionMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())){
            //预算期间在fillPeriodMembers中处理
        }

        // The bizTime field name is recorded under the Year dimension number even when the model
        // uses BudgetPeriod instead.
        controlParam.setProp(SysDimensionEnum.Year.getNumber(), prop);
    }

    //处理币种维度
    protected void buildCurrency(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null)
            return;

        // The currency Member is filled by buildMember from the row's id, number and alias fields,
        // and the same instance is placed on both sides.
        Member currency = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Currency.getNumber()));
        buildMember(currency, props.get("currency"), props.get("currencyNum"), props.get("currencyAlias"), controlParam.getPropValueMap());
        controlParam.setMember(true, currency);
        controlParam.setMember(false, currency);
        controlParam.setProp(SysDimensionEnum.Currency.getNumber(), props.get("currency"));
    }

    //处理变动类型维度
    protected void buildChangeType(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null)
            return;

        String changeTypeId = props.get("changeType");
        // Runs only when props names a change-type field, and only the budget side is overwritten;
        // the actual side keeps Occupation from createBaseControlParam.
        if (StringUtils.isNotEmpty(changeTypeId)) {
            Member changeType = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.ChangeType.getNumber()));
            buildMember(changeType, changeTypeId, props.get("changeTypeNum"), props.get("changeTypeAlias"), controlParam.getPropValueMap());
            controlParam.setMember(true, changeType);
            controlParam.setProp(SysDimensionEnum.ChangeType.getNumber(), changeTypeId);
        }
    }

    protected void buildVersion(IControlParam controlParam){
        if(controlParam == null || controlParam.getBizModel() == null)
            return;

        Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();

        DynamicObject controlVersion = getParameter().getDataManager().getScenVersion().get(BgControlUtils.getSVKey(controlParam.getBizModel()));
        // The budget side takes version.* and the actual side acversion.* from the
        // scenario-version record. Without that record, both sides keep the none member set by
        // createBaseControlParam.
        if(controlVersion != null) {
            Dimension versionDim = dimensionMap.get(SysDimensionEnum.Version.getNumber());

            Member version = new Member((Long)controlVersion.get("version.id"), (String)controlVersion.get("version.name"), (String)controlVersion.get("version.number"));
            version.setDimension(versionDim);
            controlParam.setMember(true, version);

            version = new Member((Long)controlVersion.get("acversion.id"), (String)controlVersion.get("acversion.name"), (String)controlVersion.get("acversion.number"));
            version.setDimension(versionDim);
            controlParam.setMember(false, version);
        }
    }

    protected void buildExtMember(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null)
            return;

        Member member = null;
        Member noneMember = null;

        Collection<Dimension> dimensions = controlParam.getBizModel().getDimensions();
        if(dimensions != null){
            String userDefinedId = null, userDefinedNum = null, userDefinedAlias = null;
            for(Dimension dimension : dimensions){
                // Only user-defined dimensions whose key appears in props are read from the row;
                // the others keep their root and none defaults.
                if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    userDefinedId = BgControlScheme.getUserDefendKey(dimension);
                    if (!props.containsKey(userDefinedId))
                        continue;
                    userDefinedNum = userDefinedId + "Num";
                    userDefinedAlias = userDefinedId + "Alias";

                    member = new Member(dimension);
                    member.setDimension(dimension);
                    buildMember(member, props.get(userDefinedId), props.get(userDefinedNum), props.get(userDefinedAlias), controlParam.getPropValueMap());
                    // When the row gives neither an id nor a number, the none member's number and
                    // name are copied in and the dimension is flagged through setHasNoneMember.
                    if(member.getId() == null && StringUtils.isEmpty(member.getNumber())){
                        noneMember = BgDimensionServiceHelper.getNoneMember(dimension);
                        member.setNumber(noneMember.getNumber());
                        member.setName(noneMember.getName());
                        member.setDimension(dimension);
                        controlParam.setHasNoneMember(dimension.getNumber());
                    }
                    // The same instance goes to both sides and replaces the root (budget) and none
                    // (actual) defaults.
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                    controlParam.setProp(dimension.getNumber(), props.get(userDefinedId));
                }
            }
        }
    }

    /**
     * Fills id, number and name from the row, skipping each part whose field name is empty. The id
     * is taken from a non-zero Long, a numeric String or a DynamicObject's id, and any parse or
     * lookup failure leaves it unset: a value of "123" gives id 123, while "abc" gives none.
     * String numbers and names are trimmed, and other non-null values use toString.
     */
    private void buildMember(Member member, String propId, String propNumber, String propAlias, Map<String, Object> values){
        if(member == null || values == null || values.isEmpty())
            return;

        Object obj = null;
        String tmpStr = null;
        if(StringUtils.isNotEmpty(propId)) {
            obj = values.get(propId);
			if (obj instanceof Long) {
				Long value = (Long) obj;
				if (value != 0L) {
					member.setId((Long) obj);
				}
            } else if (obj instanceof String) {
                try {
                    member.setId(Long.parseLong((String) obj));
                } catch (NumberFormatException ex) {
                    //ignore
                }
            } else if(obj instanceof DynamicObject){
				try {
					member.setId(((DynamicObject)obj).getLong("id"));
				} catch (Exception ex){
					//ignore
				}
			}

        }

        if(StringUtils.isNotEmpty(propNumber)) {
            obj = values.get(propNumber);
            if (obj instanceof String) {
                tmpStr = (String) obj;
                if (tmpStr != null) {
                    member.setNumber(tmpStr.trim());
                }
            } else if(obj != null) {
                member.setNumber(obj.toString());
            }
        }

        if(StringUtils.isNotEmpty(propAlias)) {
            obj = values.get(propAlias);
            if (obj instanceof String) {
                tmpStr = (String) obj;
                if (tmpStr != null) {
                    member.setName(tmpStr.trim());
                }
            } else if(obj != null) {
                member.setName(obj.toString());
            }
        }
    }

    /**
     * Copies raw row values into the placeholder object. A DynamicObject value has its id
     * extracted; any other id value is stored as it is, whatever its type.
     */
    private void buildModel(DynamicObject object, String propId, String propNumber, String propAlias, Map<String, Object> values){
        if(object == null || values == null)
            return;

        if(StringUtils.isNotEmpty(propId)) {
			Object obj = values.get(propId);
			if (obj instanceof DynamicObject) {
				object.set("id", ((DynamicObject)obj).getLong("id"));
			}else
				object.set("id", values.get(propId));
        }

        if(StringUtils.isNotEmpty(propNumber))
            object.set("number", values.get(propNumber));

        if(StringUtils.isNotEmpty(propAlias))
            object.set("name", values.get(propAlias));
    }

    //控制参数中数据，设置business对应的对象（与对象相关的）
    protected void buildObject(Collection<IControlParam> controlParams){
        if(controlParams == null || controlParams.isEmpty())
            return;

        String number = null;
        Long id = null;

        Set<String> orgUnitNums = new HashSet<>(controlParams.size() * 3);
        Set<Long> itemIds = new HashSet<>(controlParams.size() * 3);
        for(IControlParam controlParam : controlParams){
            orgUnitNums.add(controlParam.getOrgUnitObj(true).getNumber());
            orgUnitNums.add(controlParam.getOrgUnitObj(false).getNumber());
            orgUnitNums.add(controlParam.getReqOrgUnitObj().getNumber());
            itemIds.add(controlParam.getAccountObj(true).getLong("id"));
            itemIds.add(controlParam.getAccountObj(false).getLong("id"));
            itemIds.add(controlParam.getReqAccountObj().getLong("id"));
        }
        Map<String, DynamicObject> bizOrgUnitMap = OrgUtils.getOrgUnitMapByNums("bos_org_structure", BgControlOrgUtils.getOrgUnitType(), orgUnitNums);
        Map<Object, DynamicObject> bizItemMap = getParameter().getBizUtils().queryBizItem(getParameter().getBizUtils().getBizItemType(getParameter().getEntityNumber()), itemIds);

        for(IControlParam controlParam : controlParams){
            number = controlParam.getOrgUnitObj(true).getNumber();
            if(bizOrgUnitMap.containsKey(number))
                controlParam.setOrgUnitObj(true, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            number = controlParam.getOrgUnitObj(false).getNumber();
            if(bizOrgUnitMap.containsKey(number))
                controlParam.setOrgUnitObj(false, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            number = controlParam.getReqOrgUnitObj().getNumber();
            if(bizOrgUnitMap.containsKey(number))
                controlParam.setReqOrgUnitObj(new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));

            id = controlParam.getAccountObj(true).getLong("id");
            if(bizItemMap.containsKey(id))
                controlParam.setAccountObj(true, bizItemMap.get(id));
            id = controlParam.getAccountObj(false).getLong("id");
            if(bizItemMap.containsKey(id))
                controlParam.setAccountObj(false, bizItemMap.get(id));
            id = controlParam.getReqAccountObj().getLong("id");
            if(bizItemMap.containsKey(id))
                controlParam.setReqAccountObj(bizItemMap.get(id));
        }
    }

    //处理维度默认值、集中维度、替代维度及读取来自数据集的维度
    public void fillMembers(BgControlData controlData, Collection<IControlParam> controlParams){
		if(controlData == null || controlParams == null || controlParams.isEmpty())
            return;

		BizModel bizModel = getBizModel(controlData);
		// Without a model from the scheme, the first param's model key is used to pick the model
		// from the control data.
		if(bizModel == null) {
			for (IControlParam controlParam : controlParams) {
				if (controlParam.getBizModel() != null) {
					bizModel = controlData.getBizModels().get(controlParam.getBizModel().getKey());
					break;
				}
			}
		}
		if(bizModel == null){
			ControlException.errorBizModel();
			return;
		}

		Map<String, Set<Long>> memberIdMap = new HashMap<>();//ID 汇总
		Collection<Dimension> dimensions = bizModel.getDimensions();
		Member member = null;

		//将预算数据使用映射后的数据重新赋值
		controlData.getStats().add("begin-mappingMember-false");
		// The first mapping pass uses ids, because most members carry only ids at this point.
		mappingMember(controlData.getStats(), bizModel, controlParams, false);
		controlData.getStats().add("end-mappingMember-false");

		controlData.getStats().add("begin-getMemberIds");
		// 不存在的成员
		Map<Pair<String, String>, List<String>> notExistMemberMap = Maps.newLinkedHashMap();

		for(IControlParam controlParam : controlParams) {
			for (Dimension dimension : dimensions) {
				member = controlParam.getMember(true, dimension.getNumber());
				// Only members that have a non-zero id but no number need the id lookup; members
				// that already have a number wait for the number query below.
				if(member != null && StringUtils.isEmpty(member.getNumber()) && member.getId() != null && member.getId() != 0L)
					getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
				member = controlParam.getMember(false, dimension.getNumber());
				if(member != null && StringUtils.isEmpty(member.getNumber()) && member.getId() != null && member.getId() != 0L)
					getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
			}
		}

		Map<String, Object> object = null;
		Map<String, Set<String>> checkMemberMap = new HashMap<>();
		Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();
		List<IControlParam> removeControlParam = new ArrayList<>(16);

		Map<String, Map<String, Member>> userMembers = MemberServiceHelper.queryUserDefinedSysMember(bizModel);
		// Loads members by id in one query per dimension; checkMemberById runs only for dimensions
		// that returned results.
		Map<String, Map<Object, DynamicObject>> memberIds = MemberServiceHelper.queryByIds(bizModel.getDimensionMap(), memberIdMap);
		if(!memberIds.isEmpty()){
			for(IControlParam controlParam : controlParams) {
				for (Dimension dimension : dimensions) {
					if (memberIds.containsKey(dimension.getNumber())) {
						checkMemberById(memberIds, userMembers, checkMemberMap, bizModel, controlParam, dimension, notExistMemberMap);
					}
				}
			}
		}

		//将预算数据重新使用映射的值
		controlData.getStats().add("begin-mappingMember-true");
		// The second mapping pass runs by number, now that the id lookup has filled in numbers.
		mappingMember(controlData.getStats(), bizModel, controlParams, true);
		controlData.getStats().add("end-mappingMember-true");

		Map<String, Set<String>> memberNumMap = new HashMap<>();

		//集中维度处理
		boolean hasCentralized = true;
		// Centralized replacement is skipped when the calc parameter carries a query-set rule, and
		// otherwise needs isQueryCentralized to be on.
		if(getParameter().getCalcParameter() instanceof CalcMemberParameter){
			CalcMemberParameter calcParam = (CalcMemberParameter)getParameter().getCalcParameter();
			if(calcParam.isHasQuerySetRule())
				hasCentralized = false;
		}

		if(hasCentralized && getParameter().isQueryCentralized()) {
			controlData.getStats().add("begin-centralizedMember");
			centralizedMember(bizModel, controlData, controlParams);
			controlData.getStats().add("end-centralizedMember");
		}

		controlData.getStats().add("begin-replaceNoDimMember");
		// 替代非所有维度的成员
		replaceNoDimMember(bizModel, false, controlData, controlParams);
		replaceNoDimMember(bizModel, true, controlData, controlParams);

		controlData.getStats().add("end-centralizedMember");

		//读取成员标识
		for(IControlParam controlParam : controlParams) {
			for (Dimension dimension : dimensions) {
				if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) ||
						SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) ||
						SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
					continue;//期间、度量 分期间处理

				member = controlParam.getMember(true, dimension.getNumber());
				if (member == null){
					BgControlLogUtils.info(controlData.getStats(), true, "budget member is null, dimension number = " + dimension.getNumber());
					continue;
				}
				if (member != null && StringUtils.isNotEmpty(member.getNumber()))
					getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
				member = controlParam.getMember(false, dimension.getNumber());
				if (member == null){
					BgControlLogUtils.info(controlData.getStats(), true, "actual member is null, dimension number = " + dimension.getNumber());
				}
				if (member != null && StringUtils.isNotEmpty(member.getNumber()))
					getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());

				if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
					member = controlParam.getReqMember(dimension.getNumber());
					if (member != null && StringUtils.isNotEmpty(member.getNumber()))
						getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
					else
						getMembers(memberNumMap, dimension.getNumber());
				}else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
					member = controlParam.getReqMember(dimension.getNumber());
					if (member != null && StringUtils.isNotEmpty(member.getNumber()))
						getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
					else
						getMembers(memberNumMap, dimension.getNumber());
				}else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
					getMembers(memberNumMap, dimension.getNumber()).add("Occupation");
					getMembers(memberNumMap, dimension.getNumber()).add("Execute");
				}
			}
		}

		controlData.getStats().add("begin-queryByNumber");
		// The numbers are queried once per dimension, and the result is also cached in the data
		// manager under the model id.
		Map<String, Map<String, Map<String, Object>>> members = MemberServiceHelper.queryByNumber(bizModel.getId(), dimensionMap, bizModel.getView(), memberNumMap);
		getParameter().getDataManager().addModelMembers(bizModel.getId(), members);
		controlData.getStats().add("end-queryByNumber");


		for(IControlParam controlParam : controlParams){
			for (Dimension dimension : dimensions) {
				if(SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) ||
						SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) ||
						SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
					continue;//期间、度量 分期间处理

				checkMember(members, userMembers, checkMemberMap, bizModel, controlParam, dimension, removeControlParam, notExistMemberMap);

				// After the check, the request members for Entity and Account are swapped for the
				// loaded members; a number not found leaves the request member as it was.
				if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
					member = controlParam.getReqMember(dimension.getNumber());
					if(member != null){
						object = members.get(dimension.getNumber()).get(member.getNumber());
						if(object != null){
							member = Member.loadFromDynamicObject(object);
							member.setDimension(dimension);
							controlParam.setReqMember(member);
						}else{
							member = controlParam.getReqMember(dimension.getNumber());
						}
					}
				}else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
					member = controlParam.getReqMember(dimension.getNumber());
					if(member != null){
						object = members.get(dimension.getNumber()).get(member.getNumber());
						if(object != null){
							member = Member.loadFromDynamicObject(object);
							member.setDimension(dimension);
							controlParam.setReqMember(member);
						}else{
							member = controlParam.getReqMember(dimension.getNumber());
						}
					}
				}
			}
		}
		//不存在的成员抛出异常
		if (!getParameter().isHasShareQuery() && getScheme() != null && notExistMemberMap != null && !notExistMemberMap.isEmpty()) {
			int i = 1;
			StringBuilder str = new StringBuilder();
			// 查询当前方案引用的是哪个维度公式组
			QFilter filter = new QFilter("cardentity", "=", getScheme().getDetailId());
			DynamicObject mateGroup = QueryServiceHelper.queryOne("eb_adddimmaterule", "id,name,cardentity.title", filter.toArray());
			String prop = notExistMemberMap.keySet().stream().map(k -> {
				if (getParameter().getControlManager().isStandard()) {
					IDataEntityProperty property = DynamicObjectUtils.getEntityProperty(getParameter().getBizObj(), k.p1);
					if (property == null) {
						return k.p1;
					}
					return DynamicObjectUtils.getDisplayName(property);
				}
				return k.p1;
			}).collect(Collectors.joining("、"));
			str.append(ControlException.notExistByMemberFirst(prop, bizModel, mateGroup == null ? "" : mateGroup.getString("name"), mateGroup == null ? "" : mateGroup.getString("cardentity.title"))).append("\r\n");
			for (Map.Entry<Pair<String, String>, List<String>> entry : notExistMemberMap.entrySet()) {
				String dimName = entry.getKey().p2;
				List<String> notExistMembers = entry.getValue();
				str.append(ControlException.notExistMemberByDim(i++, dimName, notExistMembers)).append("\r\n");
			}
			str.setLength(str.length() - 1);
			ControlException.notExistMember(str.toString());
		}

		// Removal waits until after the loops, because removing from the collection while
		// iterating it with for-each would throw ConcurrentModificationException.
		if (removeControlParam.size() > 0) {
			for (IControlParam cp : removeControlParam) {
				controlParams.remove(cp);
			}
		}
    }

	/**
	 * Does nothing for models where isEBByModel is true. For each param it finds the dimensions of
	 * the control model that the account's dataset lacks, and replaces their members on one side.
	 * The budget side gets the dimension's all member, numbered as the dimension itself, and the
	 * actual side gets the none member. For example, control dimensions Entity, Account and
	 * Project with an account dataset holding only Entity and Account cause Project to be
	 * replaced.
	 */
	private void replaceNoDimMember(BizModel bizModel, boolean isBudget, BgControlData controlData, Collection<IControlParam> controlParams) {
		if(controlData == null || bizModel == null || controlParams == null || controlParams.isEmpty() || bizModel.isEBByModel()){
			return;
		}

		Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap();

		kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
		Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = null;

		List<String> calcDims = new ArrayList<>();

		List<String> ctrlDims = bizModel.getDimensions().stream().map(d->d.getNumber()).collect(Collectors.toList());

		for(IControlParam param : controlParams){
			Member _member = param.getMember(isBudget, SysDimensionEnum.Account.getNumber());
			if(_member==null){
				continue;
			}
			// An account number missing from the cache is skipped here, since member checking
			// reports it.
			kd.epm.eb.common.cache.impl.Member accMember = accountDim.getMember(_member.getNumber());
			if(accMember==null){
				//没有该科目 校验的时候直接就报错了
				continue;
			}
			//计算控制模型设置的维度 相比科目所在模型的维度，多出来的维度列表
			calcDims.clear();
			calcDims.addAll(ctrlDims);
			datasetDimMap = bizModel.getModelCache().getDimensionMap(accMember.getDatasetId());
			// What remains in calcDims after the removal is the control dimensions that the
			// account's dataset lacks.
			calcDims.removeAll(datasetDimMap.keySet());

			for(String dimNumber : calcDims){
				_member = param.getMember(isBudget, dimNumber);
				if(_member==null || _member.getNumber()==null|| dimensionMap.get(dimNumber)==null) {
					//校验的时候才报错
					continue;
				}
				kd.epm.eb.common.cache.impl.Dimension dimension = dimensionMap.get(dimNumber);
				// Members that are already the all member or the none member are left as they are.
				if(_member.getNumber().equals(dimension.getShortNumber())
						|| _member.getNumber().equals(dimension.getNoneNumber())){
					//已是所有成员或无成员
					continue;
				}
				kd.epm.eb.common.cache.impl.Member ctrlMember ;
				if(isBudget){//预算 用所有维度成员替代
					ctrlMember = dimension.getMember(dimension.getNumber());
				}else{//实际数 用无数据成员替代
					ctrlMember = dimension.getMember(dimension.getNoneNumber());
				}
				// If the cache has no replacement member, the original member stays.
				if(ctrlMember!=null){
					Member _m = Member.loadFormCache(ctrlMember);
					_m.setDimension(_member.getDimension());
					param.setMember(isBudget,_m);
				}
			}

		}

		return;
	}

	/**
	 * On the budget side, a number found in the query result becomes the loaded member. Otherwise
	 * the first param to hit a given missing number stops its budget query and either queues the
	 * param for removal or records the member in notExistMemberMap. The actual side follows the
	 * same steps, without the business-model test and without the null fallback.
	 */
	protected void checkMember(Map<String, Map<String, Map<String, Object>>> members, Map<String, Map<String, Member>> userMembers, Map<String, Set<String>> checkMemberMap,
							  BizModel bizModel, IControlParam controlParam, Dimension dimension, List<IControlParam> removeControlParam,
							   Map<Pair<String, String>, List<String>> notExistMemberMap){
    	if(members == null || userMembers == null || checkMemberMap == null || bizModel == null || controlParam == null || dimension == null)
    	    return;

		Map<String, Object> object = null;
		List<String> notExistMemberList = null;
		Member member = controlParam.getMember(true, dimension.getNumber());
		if(member != null){
			if(StringUtils.isNotEmpty(member.getNumber())) {
				object = members.get(dimension.getNumber()).get(member.getNumber());
				// In a model where isEBByModel is false, a found account is treated as missing
				// when its dataset belongs to a different business model than the one the control
				// uses.
				if(object != null && dimension.getNumber().equals(SysDimensionEnum.Account.getNumber()) && !bizModel.isEBByModel()){
					kd.epm.eb.common.cache.impl.Member accMember = bizModel.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), String.valueOf(object.get("number")));
					if(accMember != null && accMember.getDatasetId() != null && accMember.getDatasetId() != 0){
						Long busModelId = bizModel.getModelCache().getBusModelByDataSet(accMember.getDatasetId());
						if(IDUtils.isNotNull(busModelId) && IDUtils.isNotNull(bizModel.getControlBusModelId()) &&
								!busModelId.equals(bizModel.getControlBusModelId()))
							object = null;
					}
				}
				if(object != null){
					member = Member.loadFromDynamicObject(object);
					member.setDimension(dimension);
					controlParam.setMember(true, member);
				}else{
					member = controlParam.getMember(true, dimension.getNumber());
					// isSameAccount runs before the dedupe check, so when a free-type param
					// repeats an account number already recorded as missing, that param is also
					// removed.
					isSameAccount(controlParam,checkMemberMap,member,removeControlParam);

					// The shared checkMemberMap makes only the first param with a given missing
					// number flag its query, write history and be recorded; later repeats skip all
					// three.
					if (checkMember(checkMemberMap, member)) {
						controlParam.setQueryBudget(false);

						// In standard mode, the unresolved member is written to the member-mapping
						// history under the model, the entity and the row field.
						if(getParameter().getControlManager().isStandard())
							BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(), controlParam.getProp(member.getDimension().getNumber()), member);

						//排除科目
						if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber()) && controlParam.isFreeType()) {
							removeControlParam.add(controlParam);
						} else {

							notExistMemberList = notExistMemberMap.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()), dimension.getName()), f -> Lists.newLinkedList());
							notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
						}
					}
				}
			}
		}else{
			// A null budget member on a user-defined dimension is filled with the member that
			// userMembers keys by the dimension's own number.
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
				member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
				member.setDimension(dimension);
				controlParam.setMember(true, member);
			}
		}

		member = controlParam.getMember(false, dimension.getNumber());
		if(member != null && StringUtils.isNotEmpty(member.getNumber())){
			object = members.get(dimension.getNumber()).get(member.getNumber());
			if(object != null){
				member = Member.loadFromDynamicObject(object);
				member.setDimension(dimension);
				controlParam.setMember(false, member);
			}else{
				member = controlParam.getMember(false, dimension.getNumber());
				isSameAccount(controlParam,checkMemberMap,member,removeControlParam);
				if (checkMember(checkMemberMap, member)) {
					controlParam.setQueryBudget(false);

					if(getParameter().getControlManager().isStandard())
						BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(), controlParam.getProp(member.getDimension().getNumber()), member);

					//排除科目
					if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber()) && controlParam.isFreeType()) {
						removeControlParam.add(controlParam);
					} else {
						notExistMemberList = notExistMemberMap.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()), dimension.getName()), f -> Lists.newLinkedList());
						notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
					}
				}
			}
		}
    }

	/**
	 * 预算科目不引用匹配到的预算
	 */
	private void isSameAccount(IControlParam controlParam,Map<String, Set<String>> memberMap, Member member, List<IControlParam> removeControlParam) {
		if(!member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber()))
			return;

		Set<String> members;
		if(memberMap == null || member == null)
			return;

		members = memberMap.get(member.getDimension().getNumber());
		if(members == null)
			return;

		if(members.contains(member.getNumber()) && controlParam.isFreeType()){
			removeControlParam.add(controlParam);
		}
	}

	/**
	 * Mirrors checkMember for members that carry an id but no number. A member found by id also
	 * becomes the request member on the budget side. An unknown id is recorded in
	 * notExistMemberMap on its first occurrence, with no free-type removal path.
	 */
	protected void checkMemberById(Map<String, Map<Object, DynamicObject>> members, Map<String, Map<String, Member>> userMembers, Map<String, Set<String>> checkMemberMap,
								 BizModel bizModel, IControlParam controlParam, Dimension dimension, Map<Pair<String, String>, List<String>> notExistMemberMap){
		if(members == null || userMembers == null || checkMemberMap == null || bizModel == null || controlParam == null || dimension == null)
			return;

		Member member = controlParam.getMember(true, dimension.getNumber());
		List<String> notExistMemberList = null;
		if(member != null){
			if(member.getId() != null && member.getId() != 0L && StringUtils.isEmpty(member.getNumber())) {
				DynamicObject object = members.get(dimension.getNumber()).get(member.getId());
				if (object != null) {
					member = Member.loadFromDynamicObject(object);
					member.setDimension(dimension);
					controlParam.setMember(true, member);
					controlParam.setReqMember(member);
				}else if (checkMember(checkMemberMap, member)) {
					controlParam.setQueryBudget(false);
					if(getParameter().getControlManager().isStandard())
						BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(), controlParam.getProp(member.getDimension().getNumber()), member);
					notExistMemberList = notExistMemberMap.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()), dimension.getName()), f -> Lists.newLinkedList());
					notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
				}

			}
		}else{
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
				member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
				member.setDimension(dimension);
				controlParam.setMember(true, member);
			}
		}

		member = controlParam.getMember(false, dimension.getNumber());
		// Unlike the budget side, the actual member is not checked for null before its id is read.
		if(member.getId() != null && member.getId() != 0L && StringUtils.isEmpty(member.getNumber())) {
			DynamicObject object = members.get(dimension.getNumber()).get(member.getId());
			if (object != null) {
				member = Member.loadFromDynamicObject(object);
				member.setDimension(dimension);
				controlParam.setMember(false, member);
			}else if (checkMember(checkMemberMap, member)) {
					controlParam.setQueryBudget(false);
					if(getParameter().getControlManager().isStandard())
						BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(), controlParam.getProp(member.getDimension().getNumber()), member);
					notExistMemberList = notExistMemberMap.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()), dimension.getName()), f -> Lists.newLinkedList());
					notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
				}
		}
	}

	/**
	 * Returns true the first time a dimension and number pair is seen and records it, and false
	 * after that. For example, Account 6601 gives true, then false on the next call. A null map or
	 * member returns true.
	 */
	private boolean checkMember(Map<String, Set<String>> memberMap, Member member){
		if(memberMap == null || member == null)
			return true;

		boolean check = true;
		Set<String> members = memberMap.get(member.getDimension().getNumber());
		if(members == null){
			members = new HashSet<>();
			memberMap.put(member.getDimension().getNumber(), members);
		}
		if(members.contains(member.getNumber()))
			check = false;
		else
			members.add(member.getNumber());
		return check;
	}

	/**
	 * Get-or-create for the per-dimension number set, so callers can add without checking for the
	 * key.
	 */
	private Set<String> getMembers(Map<String, Set<String>> memberMap, String dimensionNumber){
		Set<String> memberSet = memberMap.get(dimensionNumber);
		if(memberSet == null){
			memberSet = new HashSet<>();
			memberMap.put(dimensionNumber, memberSet);
		}
		return memberSet;
	}

	/**
	 * Get-or-create for the per-dimension id set, used the same way as getMembers.
	 */
	private Set<Long> getMemberIds(Map<String, Set<Long>> memberIdMap, String dimensionNumber){
		Set<Long> memberSet = memberIdMap.get(dimensionNumber);
		if(memberSet == null){
			memberSet = new HashSet<>();
			memberIdMap.put(dimensionNumber, memberSet);
		}
		return memberSet;
	}

	/**
	 * For each mapped dimension, scheme.mapping returns a budget and actual pair in member[0] and
	 * member[1], and optionally a mapping record. With hasNumber false the mapping matches by id,
	 * and with true by number.
	 */
	protected void mappingMember(LogStats stats, BizModel bizModel, Collection<IControlParam> controlParams, boolean hasNumber){
		if(getScheme() == null || bizModel == null || controlParams == null || controlParams.isEmpty())
			return;
		//用户 不从eb_businessmodel 读取模型时 存在缓存没有real_member_number的情况
		if(!getParameter().getControlManager().isStandard() && hasNumber && getScheme() != null){
			handleMemberIdEmpty(bizModel, controlParams);
		}

		//将预算数据使用映射后的数据重新赋值
		for(IControlParam controlParam : controlParams){
			for(Dimension dimension : bizModel.getDimensions()){
				if(!isNeedMappingDim(dimension)) continue;
				Member member = controlParam.getMember(true, dimension.getNumber());
				if(getScheme() != null){
					BgItemMappingMember _member = getScheme().mapping(hasNumber, member, controlParam.getPropValueMap());
					// The mapping record is kept for budget write-back when the parameter needs
					// mapping data, or when detailed logging is on.
					if(_member.mapping != null && (getParameter().isNeedMappingData() || LogStats.isNeedDetailLog(stats)))//预算反写需要实现对应关系
						controlParam.setMappingData(dimension.getNumber(), _member.mapping);
					// The budget member is replaced when the mapping returns another instance or a
					// different number, and the pre-mapping member is kept as the request member.
					if (member != _member.member[0] || (member.getNumber() != null && !member.getNumber().equals(_member.member[0].getNumber()))) {
						controlParam.setMember(true, _member.member[0]);
						controlParam.setReqMember(member);
					}
                    // The actual side is left alone for ChangeType, or when the mapping returns
                    // the same instance with the same number or with no number.
                    if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()) || (member == _member.member[1] && (member.getNumber() == null ||  member.getNumber().equals(_member.member[1].getNumber()))) ) {
						//变动类型或实际成员未变化时不替换
					} else {
						controlParam.setMember(false, _member.member[1]);
					}
                }
            }
        }
    }

    /**
	 * 用户使用非eb_businessmodel 中的模型 存在real_member_id为0的情况
	 * @param bizModel
	 * @param controlParams
	 */
	private void handleMemberIdEmpty(BizModel bizModel, Collection<IControlParam> controlParams){
//		获取 成员id没有的 成员编号集合 分组<维度编号，成员编号集合>
		Map<String,Set<String>> memNumMapByDimNum = new HashMap<>(16);
		for(IControlParam controlParam : controlParams){
			for(Dimension dimension : bizModel.getDimensions()){
				if(!isNeedMappingDim(dimension)) continue;
				Member member = controlParam.getMember(true, dimension.getNumber());
				// Only the budget side is checked; actual members are not given ids here.
				if(IDUtils.isEmptyLong(member.getId())){
					Set<String> memNumSet = memNumMapByDimNum.computeIfAbsent(dimension.getNumber(),k->new HashSet<>(16));
					memNumSet.add(member.getNumber());
				}
			}
		}

		Map<Long, BgItemMapping> mappings = getScheme().getMappings();


//		获取 真实成员id 分组<维度编号,<成员编号,成员id>>
		Map<String,Map<String,Long>> memIdMapByDimNum = new HashMap<>(16);
		for(Map.Entry<String,Set<String>> entry : memNumMapByDimNum.entrySet()){
			String dimNumber = entry.getKey();
			if(getScheme().getHasMappings()==null) continue;
			Long mappingId = getScheme().getHasMappings().get(dimNumber);
			if(IDUtils.isEmptyLong(mappingId))continue;
			Set<String> memNumSet = entry.getValue();
			BgItemMapping bgItemMapping = mappings.get(mappingId);
			if(bgItemMapping==null || bgItemMapping.getChild()==null||bgItemMapping.getChild().isEmpty())
				continue;
			Map<String, Long> memIdMap = bgItemMapping.getMemberIdsByNumberSet(memNumSet);
			if(memIdMap!=null && memIdMap.size()>0)
				memIdMapByDimNum.put(dimNumber,memIdMap);
		}
//		遍历补全成员id
		for(IControlParam controlParam : controlParams){
			for(Dimension dimension : bizModel.getDimensions()){
				if(!isNeedMappingDim(dimension)) continue;
				Member member = controlParam.getMember(true, dimension.getNumber());
				if(IDUtils.isEmptyLong(member.getId())){
					if(memIdMapByDimNum.get(dimension.getNumber())!=null){
						member.setId(memIdMapByDimNum.get(dimension.getNumber()).get(member.getNumber()));
					}
				}
			}
		}
	}

	/**
	 * Only user-defined dimensions and Entity, Account, Currency and ChangeType take part in
	 * mapping.
	 */
	private boolean isNeedMappingDim(Dimension dimension) {
		if(dimension == null) return false;
		return BgDimensionServiceHelper.hasUserDefinedDimension(dimension) || SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber());
	}


	/**
	 * Loads the centralized rules cached under getCentralizedKey. When a rule applies, the param's
	 * entity member on both sides is replaced by the central org member, keeping the old member's
	 * dimension.
	 */
	protected void centralizedMember(BizModel bizModel, BgControlData controlData, Collection<IControlParam> controlParams){
		if(controlData == null || controlParams == null || controlParams.isEmpty())
	        return;
		if(bizModel == null)
			return;
		controlData.getStats().addInfo("begin-centralizedMember.");

		String _centralizedKey = getCentralizedKey(bizModel);

		List<Centralized> centralizeds = BgControlCache.getCentralized(_centralizedKey);
		if(centralizeds != null && !centralizeds.isEmpty()) {
			for(IControlParam controlParam : controlParams) {
				Member member = getCentData(controlParam, centralizeds);
				if (member != null) {
					Member oldMember = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());
					member.setDimension(oldMember.getDimension());
					controlParam.setMember(true, member);
					controlParam.setMember(false, member);
				}
			}
		}
		controlData.getStats().add("end-centralizedMember.");
    }

    /**
     * 集中校验key
     * @param bizModel
     * @return
     */
    public static String getCentralizedKey(BizModel bizModel) {
    	String _modelId = String.valueOf(bizModel.getId());
		String _busModelId;
		if(!bizModel.isEBByModel() && !IDUtils.isNull(bizModel.getControlBusModelId()))
			_busModelId = String.valueOf(bizModel.getControlBusModelId());
		else
			_busModelId = "0";
		String _centralizedKey = _modelId +"@"+_busModelId;
		return _centralizedKey;
	}

	/**
	 * Finds the central org for a param's budget entity and account. A rule applies when it has no
	 * business model or the param's, and lists the account number. An entry matches when its org
	 * range holds the org number itself or the number followed by # and a suffix. For a rule on a
	 * dimension other than Entity, that dimension's budget member must also be in the entry's
	 * business range.
	 */
	private Member getCentData(IControlParam controlParam, List<Centralized> centralizedList){
		if(controlParam == null || centralizedList == null || centralizedList.isEmpty())
	        return null;
		Member _account = controlParam.getMember(true, SysDimensionEnum.Account.getNumber());
		Member _orgUnit = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());
		Member centraMember = null;
		Set<String> lastCentraMember = new HashSet<>(16);
		for(Centralized centralized : centralizedList){
			if((!IDUtils.isNotNull(centralized.getBusModelId()) || centralized.getBusModelId().compareTo(controlParam.getBizModel().getControlBusModelId()) == 0) &&
					_account != null && centralized.getAccounts().contains(_account.getNumber()) &&
					_orgUnit != null){
				Member _bizMember;
				if(!SysDimensionEnum.Entity.getNumber().equals(centralized.getDimNumber()))
					_bizMember = controlParam.getMember(true, centralized.getDimNumber());
				else
					_bizMember = null;
				for (Centralized.CentEntry _centEntry : centralized.getEntries().values()) {
					Member n = _orgUnit;
					String modelName = controlParam.getBizModel().getName();
					String businessModelName = null;
					// For a bgmd model, the business model name is loaded for each entry only to
					// go into the conflict message.
					if (CommonUtils.isBgmdModel(controlParam.getBizModel().getId())) {
						DynamicObject bussObj = BusinessDataServiceHelper.loadSingle(controlParam.getBizModel().getControlBusModelId(), "eb_businessmodel");
						if (bussObj != null) {
							businessModelName = bussObj.getString("name");
						}
					}
					// A range entry such as ORG01#P1 matches org ORG01, and the part after #
					// becomes the tip in the conflict message.
					if (_centEntry.getOrgRange().contains(n.getNumber()) || _centEntry.getOrgRange().stream().anyMatch(k -> k.startsWith(n.getNumber()+"#"))) {
						if (_bizMember != null) {
							if (_centEntry.getBizRange().contains(_bizMember.getNumber())) {
								// A second matching entry that names a different central org
								// raises KDBizException with both orgs; the same org again is
								// accepted.
								if(centraMember != null && !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())){
									String mem = _centEntry.getOrgRange().stream().filter(k -> k.equals(n.getNumber())||k.startsWith(n.getNumber()+"#")).findFirst().get();
									if(mem.contains("#")){
										String s2 = lastCentraMember.stream().filter(k -> k.equals(n.getNumber())||k.startsWith(n.getNumber()+"#")).findFirst().get();
										// When both entries carry a # suffix, the tip joins the
										// earlier entry's suffix and the current one with 、.
										String tip = s2.contains("#") ? (s2.split("#")[1]+"、"+mem.split("#")[1]): mem.split("#")[1];
										throw  new KDBizException(ResourceUtils.moreCentral(modelName, businessModelName, mem.split("#")[0], tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
									}
									String s2 = lastCentraMember.stream().filter(k -> k.equals(n.getNumber())||k.startsWith(n.getNumber()+"#")).findFirst().get();
									String tip = s2.contains("#") ? s2.split("#")[1] : "";
									throw  new KDBizException(ResourceUtils.moreCentral(modelName, businessModelName, mem, tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
								}
								// Remembers this entry's org range, so a later conflict can quote
								// the suffix that matched before.
								centraMember = _centEntry.toCentOrgMember();
								lastCentraMember = _centEntry.getOrgRange();
						    }
						} else {
							if(centraMember != null && !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())){
								String mem = _centEntry.getOrgRange().stream().filter(k -> k.equals(n.getNumber())||k.startsWith(n.getNumber()+"#")).findFirst().get();
								if(mem.contains("#")){
									String s2 = lastCentraMember.stream().filter(k -> k.equals(n.getNumber())||k.startsWith(n.getNumber()+"#")).findFirst().get();
									String tip = s2.contains("#") ? (s2.split("#")[1]+"、"+mem.split("#")[1]): mem.split("#")[1];
									throw  new KDBizException(ResourceUtils.moreCentral(modelName, businessModelName, mem.split("#")[0], tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
								}
								String s2 = lastCentraMember.stream().filter(k -> k.equals(n.getNumber())||k.startsWith(n.getNumber()+"#")).findFirst().get();
								String tip = s2.contains("#") ? s2.split("#")[1] : "";
								throw  new KDBizException(ResourceUtils.moreCentral(modelName, businessModelName, mem, tip, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
							}
							centraMember = _centEntry.toCentOrgMember();
							lastCentraMember = _centEntry.getOrgRange();
						}
	    			}
				}
			}
		}
	    return centraMember;
	}

	/**
	 * Control rules for all params are queried through the BgControlRuleUtils interface.
	 */
	protected void buildControlRule(BgControlData controlData, Collection<IControlParam> controlParams){
		BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
	}

	/**
	 * Returns at once when the parameter says no period needs filling. The Period dimension serves
	 * models where isEBByModel is true and BudgetPeriod serves the others. The period number comes
	 * from the model's user-defined period utils when set, otherwise from BgPeriodUtils by the
	 * setting's period type: month, quarter, half year or year.
	 */
	public void fillPeriodMembers(BizModel bizModel, BgControlData controlData, Collection<IControlParam> controlParams){
		if(controlData == null || controlParams == null || controlParams.isEmpty() || bizModel == null)
			return;

		if (getParameter().isNotFillPeriod()) { // 无需填充期间成员
			return;
		}

		Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();
		Map<String, Set<String>> memberNumMap = new HashMap<>();

		String periodNum = null;
		Dimension dimension = null;
		Member member = null;
		boolean isEbModel = bizModel.isEBByModel();
		if(isEbModel) {
			dimension = dimensionMap.get(SysDimensionEnum.Period.getNumber());
		}else {
			dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
		}

		CalendarHelper helper = new CalendarHelper();
		for(IControlParam controlParam : controlParams){
			// The helper is reset to each param's business time, which buildPeriod filled from the
			// row.
			helper.setTime(controlParam.getBizTime());
    		int periodType = controlParam.getSetting().getPeriodType().getIndex();
    		
			if(controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
				periodNum = controlParam.getBizModel().getPeriodUtils().getPeriodNumber(periodType, controlParam.getBizTime());
			}else if(BgControlPeriodTypeEnum.MONTH.getIndex() == periodType) {
				if(isEbModel) {
					periodNum = BgPeriodUtils.getPeriodMonth(helper.getCurrentlyMonth());
				}else {
					periodNum = BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(), helper.getCurrentlyMonth());
				}
    		} else if (BgControlPeriodTypeEnum.QUARTER.getIndex() == periodType){
				if(isEbModel) {
					periodNum = BgPeriodUtils.getPeriodQuarter(helper.getCurrentlyQuarter());
				}else {
					periodNum = BgPeriodUtils.getBgPeriodQuarter(helper.getCurrentlyYear(), helper.getCurrentlyQuarter());
				}
    		} else if (BgControlPeriodTypeEnum.HALFYEAR.getIndex() == periodType){
				if(isEbModel) {
					periodNum = BgPeriodUtils.getPeriodHalfYear(helper.getCurrentlyHalfYear());
				}else {
					periodNum = BgPeriodUtils.getBgPeriodHalfYear(helper.getCurrentlyYear(),helper.getCurrentlyQuarter());
				}
    		} else if (BgControlPeriodTypeEnum.YEAR.getIndex() == periodType) {
				periodNum = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
    		}

			// One Member with the computed number goes to both sides; after the query below each
			// side receives its own loaded instance.
			Member period = new Member(dimension);
 			period.setNumber(periodNum);
			period.setLeaf(false);

			controlParam.setMember(true, period);//预算
			controlParam.setMember(false, period);//实际
			getMembers(memberNumMap, dimension.getNumber()).add(controlParam.getMember(true, dimension.getNumber()).getNumber());//申请单维度成员
		}

		// The period numbers are queried once for all params; no view is passed here, unlike the
		// query in fillMembers.
		Map<String, Map<String, Map<String, Object>>> members = MemberServiceHelper.queryByNumber(bizModel.getId(), dimensionMap, null, memberNumMap);
		Map<String, Object> object = null;

		for(IControlParam controlParam : controlParams){
			object = members.get(dimension.getNumber()).get(controlParam.getMember(true, dimension.getNumber()).getNumber());
			// A period number the model lacks is reported through ControlException.notExistMember
			// for that side.
			if(object != null){
				member = Member.loadFromDynamicObject(object);
				member.setDimension(dimension);
				controlParam.setMember(true, member);//预算
			}else{
				member = controlParam.getMember(true, dimension.getNumber());
				ControlException.notExistMember(ControlException.notExistByMember(dimension, bizModel,  member));
			}

			object = members.get(dimension.getNumber()).get(controlParam.getMember(false, dimension.getNumber()).getNumber());
			if(object != null){
				member = Member.loadFromDynamicObject(object);
				member.setDimension(dimension);
				controlParam.setMember(false, member);//实际
			}else{
				member = controlParam.getMember(false, dimension.getNumber());
				ControlException.notExistMember(ControlException.notExistByMember(dimension, bizModel,  member));
			}
		}
	}

	/**
	 * 获取执行数 申请数
	 */
	protected void buildProcess(BgControlData controlData, Collection<IControlParam> controlParams){
		if (controlParams == null || controlParams.isEmpty() ) {
			return;
		}

		if (getParameter().isNeedMappingData()) {
			if (!getParameter().getDataManager().getExeApplyFields().isEmpty()) {
				BgControlLogUtils.info(controlData.getStats(), true, "queryMappings-getExeApplyFields=" + JSONUtils.toString(getParameter().getDataManager().getExeApplyFields()));
				getParameter().getControlManager().setExecute(true);
				getParameter().getControlManager().setOccupation(true);
				getParameter().getDataManager().getApplyFields().clear();
				getParameter().getDataManager().getApplyFields().addAll(getParameter().getDataManager().getExeApplyFields());
				BgControlProcessUtils.buildProcess(getParameter(), controlData, controlParams);
				for(IControlParam param : controlParams){
					// Copied right after the run, because the occupation run below overwrites the
					// amount.
					param.setExeAmount(param.getAmount());
				}
			}
			if (!getParameter().getDataManager().getOccApplyFields().isEmpty()) {
				BgControlLogUtils.info(controlData.getStats(), true, "queryMappings-getOccApplyFields=" + JSONUtils.toString(getParameter().getDataManager().getOccApplyFields()));
				getParameter().getControlManager().setExecute(false);
				getParameter().getControlManager().setOccupation(true);
				getParameter().getDataManager().getApplyFields().clear();
				getParameter().getDataManager().getApplyFields().addAll(getParameter().getDataManager().getOccApplyFields());
				BgControlProcessUtils.buildProcess(getParameter(), controlData, controlParams);
				for(IControlParam param : controlParams){
					param.setOccAmount(param.getAmount());
				}
			}
		} else {
			BgControlProcessUtils.buildProcess(getParameter(), controlData, controlParams);
		}
	}
}
