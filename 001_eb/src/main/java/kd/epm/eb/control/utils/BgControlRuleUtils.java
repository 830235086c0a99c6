/*
 * Resolves which budget-control rule applies to each control parameter, and builds the Excel
 * template used to import such rules. Rule lookup runs per business model: a rule's header and
 * account rows and its dimension rows are queried separately, joined in memory into wrapper
 * objects with two sub-objects (MAIN_RULE_FIELD and USER_DEFINED_RULE_FIELD), and indexed by
 * organisation number, then account number. Each parameter's organisation long number and account
 * long number are then walked from the leaf upwards to pick the most specific rule in force at its
 * business time; if none is found, the model's default rule is used. Group sequence numbers seen
 * on the chosen rules trigger a second load of every rule in those groups, shared among the
 * grouped parameters. The template side builds a sheet of model rows and header labels whose texts
 * must match the localized label helpers.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance state, so any instance behaves the same as any other; every field is a static
 * constant.
 */
public class BgControlRuleUtils {

    private static final Log log = LogFactory.getLog(BgControlRuleUtils.class);

    /**
     * 获取规则工具实例
     *
     * @return
     */
    public static BgControlRuleUtils getInterface() {
        // Returns a fresh instance on each call; nothing is cached between calls.
        return new BgControlRuleUtils();
    }

    /**
     * Flat select list covering the rule header, its account entry and the dimension entry, where
     * each of the seven user-defined slots has a member number and name plus a dimension id.
     */
    public final static String RULE_FIELDS = "id,model,periodclassify," +
            "controltype,coefficient,isbeyond,effectivedate," +
            "invaliddate,createdate,illustrate,group.id," +
            "group.groupname,group.groupseq,accounts.account.id," +
            "accounts.account.name,accounts.account.number," +
            "dimentions.id,dimentions.groupaccount.id,dimentions.groupaccount.number," +
            "dimentions.groupaccount.name,dimentions.userdefined1.number,dimentions.userdefined1.name," +
            "dimentions.userdefined2.number,dimentions.userdefined2.name,dimentions.userdefined3.number,dimentions.userdefined3.name," +
            "dimentions.userdefined4.number,dimentions.userdefined4.name,dimentions.userdefined5.number,dimentions.userdefined5.name," +
            "dimentions.userdefined6.number,dimentions.userdefined6.name,dimentions.userdefined7.number,dimentions.userdefined7.name," +
            "dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3,dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7";

    /**
     * Select list for the first rule query and the default-rule query, and also the property list
     * of the MAIN_RULE_FIELD sub-object. "isfreetype" is in none of the type sets below, so no
     * typed property is registered for it.
     */
    public final static String RULE_FIELDS_ACCOUNT_MAIN = "id,model,periodclassify," +
            "controltype,coefficient,isbeyond,isfreetype,effectivedate," +
            "invaliddate,createdate,illustrate,group.id," +
            "group.groupname,group.groupseq,accounts.account.id," +
            "accounts.account.name,accounts.account.number";

    /**
     * Property name under which a wrapper holds the header and account row of a rule.
     */
    public final static String MAIN_RULE_FIELD = "mainRuleField";

    /**
     * Property name under which a wrapper holds the rule's dimension-entry row, or an empty
     * sub-object when the rule has none.
     */
    public final static String USER_DEFINED_RULE_FIELD = "userDefinedRuleField";

    /**
     * Only the id plus dimension-entry fields. The id lets these rows be joined back to header
     * rows in handleRuleObjs.
     */
    public final static String RULE_FIELDS_USER_DEFINED = "id," +
            "dimentions.id,dimentions.groupaccount.id," +
            "dimentions.groupaccount.number," +
            "dimentions.groupaccount.name,dimentions.userdefined1.number,dimentions.userdefined1.name," +
            "dimentions.userdefined2.number,dimentions.userdefined2.name,dimentions.userdefined3.number,dimentions.userdefined3.name," +
            "dimentions.userdefined4.number,dimentions.userdefined4.name,dimentions.userdefined5.number,dimentions.userdefined5.name," +
            "dimentions.userdefined6.number,dimentions.userdefined6.name,dimentions.userdefined7.number,dimentions.userdefined7.name," +
            "dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3,dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7";

    /**
     * Header-only field list used when loading whole groups. Rows from this list carry no account
     * number, so group wrappers never have "accounts.account.number" set.
     */
    public final static String RULE_FIELDS_MAIN = "id,model,periodclassify," +
            "controltype,coefficient,isbeyond,effectivedate," +
            "invaliddate,createdate,illustrate,group.id," +
            "group.groupname,group.groupseq";

    /**
     * The label helpers below return localized column texts. getHeaderList uses them to build the
     * header and createWorkBook compares against them to attach tips and drop-downs, so both
     * places must use the same resource key.
     */
    private static String getPeriodClassifyCn() {
        return ResManager.loadKDString("明细期间分类*", "BgControlRuleUtils_7", "epm-eb-business");
    }

    private static String getControlTypeCn() {
        return ResManager.loadKDString("控制方式*", "BgControlRuleUtils_8", "epm-eb-business");
    }

    private static String getGroupDimCn() {
        return ResManager.loadKDString("分组维度", "RuleControlListPlugin_69", "epm-eb-business");
    }

    private static String getOboDimCn() {
        return ResManager.loadKDString("分组维度（逐一分组维度）", "RuleControlListPlugin_70", "epm-eb-business");
    }

    private static String getGroupDimGroupByNameCn() {
        return ResManager.loadKDString("分组维度组合名称（可多选用逗号分隔）", "RuleControlListPlugin_71", "epm-eb-business");
    }

    private static String getGroupDimGroupByNumberCn() {
        return ResManager.loadKDString("分组维度组合编码（可多选用逗号分隔）", "RuleControlListPlugin_72", "epm-eb-business");
    }

    /**
     * 作为默认规则的数据类型
     *
     * @return 默认规则的类型
     */
    public DynamicObject createDefaultRuleObj() {
        // Both sub-objects are built from the field lists, so every registered property starts as
        // null. Callers reading dimension numbers therefore get empty values and treat the object
        // as a rule that sets no dimensions.
        DynamicObjectType dt = new DynamicObjectType("ruleObject");
        // Registers the two DynamicObject-typed properties before any object of this type is
        // created.
        handleRuleObjectDynamicObjectType(dt);
        // 创建默认的规则对象，需要包含账户明细字段，以及一个自定义维度字段
        DynamicObject defaultRuleObj = new DynamicObject(dt);
        // Main part gets the typed fields of RULE_FIELDS_ACCOUNT_MAIN, and the user-defined part
        // gets those of RULE_FIELDS_USER_DEFINED.
        handleRuleObjMainFieldDynamicObject(defaultRuleObj);
        handleRuleObjUserDefinedFieldDynamicObject(defaultRuleObj);
        return defaultRuleObj;
    }

    /**
     * 查询预算控制规则
     *
     * @param controlData    预算控制系统参数
     * @param controlParams  控制参数
     */
    public void queryControlRule(BgControlData controlData, Collection<IControlParam> controlParams) {
        // With no data or no parameters nothing is queried and no parameter receives a setting.
        if (null == controlData || null == controlParams || controlParams.isEmpty()) {
            return;
        }
        //按业务模型分组
        Map<Long, Collection<IControlParam>> paramMap = new HashMap<>(10);
        // A parameter without a business model is skipped here and so never gets a rule or a
        // default setting from this call.
        for (IControlParam param : controlParams) {
            if (param.getBizModel() == null) {
                continue;
            }
            // Groups parameters by business model key so each model's rules are queried only once,
            // however many parameters share it.
            paramMap.computeIfAbsent(param.getBizModel().getKey(), (key)-> new ArrayList<>(10)).add(param);
        }
        for(Entry<Long, Collection<IControlParam>> entry : paramMap.entrySet()){
            // The BizModel instance is looked up again from controlData by the same key; the
            // per-model overload does not check it for null.
            queryControlRule(controlData.getBizModels().get(entry.getKey()),controlData, entry.getValue());
        }
    }

    /**
     * 查询预算控制规则
     *
     * @param bizModel       业务模型
     * @param controlData    预算控制系统参数
     * @param controlParams  控制参数
     */
    public void queryControlRule(BizModel bizModel, BgControlData controlData, Collection<IControlParam> controlParams ) {
        // Only controlData and the parameters are checked; bizModel is dereferenced below without
        // a null check.
        if (null == controlData || null == controlParams || controlParams.isEmpty()) {
            return;
        }
        // Caches lookup results by time bucket plus member key. Null results are stored too, so
        // containsKey separates "looked up, nothing found" from "not yet looked up" and a failed
        // lookup is not repeated.
        Map<String, DynamicObject> cacheRuleMap = new HashMap<>(16);
        // Remembers the organisation at which a cached rule was found, so a cache hit can restore
        // the parameter's setting organisation that getRule would otherwise have set.
        Map<String, String> cacheRuleOrgMap = new HashMap<>(16);
        Collection<String> orgNums;
        String accountNum = null;
        String[] tmpNums = null;
        Set<String> bgAccountNums = new HashSet<>();
        Set<String> orgUnitNums = new HashSet<>();
        // Collects every segment of each organisation and account long number, so rules assigned
        // to any ancestor are loaded. For example, "A!A01!A0101" adds A, A01 and A0101.
        for(IControlParam controlParam : controlParams){
            // The organisation always comes from the budget side (true).
            tmpNums = controlParam.getOrgUnit(true).getLongNumber().split("!");
            if(tmpNums != null){
                for(String number : tmpNums){
                    orgUnitNums.add(number);
                }
            }
            // Both the budget account (true) and the actual account (false) are collected, because
            // rules are looked up for each side below.
            tmpNums = controlParam.getAccount(true).getLongNumber().split("!");
            if(tmpNums != null){
                for(String number : tmpNums){
                    bgAccountNums.add(number);
                }
            }
            // Actual-side account segments go into the same set, so one query covers both lookups.
            tmpNums = controlParam.getAccount(false).getLongNumber().split("!");
            if(tmpNums != null){
                for(String number : tmpNums){
                    bgAccountNums.add(number);
                }
            }
        }


        // First query: rule headers with their account rows for this model whose account number is
        // one of the collected segments.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", bizModel.getId()));
        // Only models not owned by EB carry a business-model column to filter on.
        if(!bizModel.isEBByModel()){
            builder.add(new QFilter("bussmodel", "=", bizModel.getControlBusModelId()));
        }
        // A rule with several account rows comes back once per matching account row; all of them
        // share the same id.
        builder.add(new QFilter("accounts.account.number", "in", bgAccountNums));
        // 规则缓存，键值 ： 组织+账户、规则对象集合
        Map<String, Map<String, List<DynamicObject>>> ruleMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> orgRuleMap = null;
        List<DynamicObject> rules = null;
        // 缓存默认规则
        DynamicObject defaultRule = null;
        Map<Long, Set<Long>> proMaps = new HashMap<>(16);
        long time01 = System.currentTimeMillis();
        //分别查询全局字段和全局维度子表，再在代码中进行join
        DynamicObjectCollection mainRuleObjs = QueryServiceHelper.query("eb_bgcontrolrulemain",
                RULE_FIELDS_ACCOUNT_MAIN, builder.toArrays());
        time01 = System.currentTimeMillis() - time01;

        // Second query: the dimension rows of rules for the same model, read with a separate
        // filter because their account column is "dimentions.groupaccount" rather than the account
        // entry.
        builder = new QFBuilder();
        builder.add(new QFilter("model", "=", bizModel.getId()));
        if(!bizModel.isEBByModel()){
            builder.add(new QFilter("bussmodel", "=", bizModel.getControlBusModelId()));
        }
        // Keeps dimension rows whose group account is one of the collected account numbers.
        builder.add(new QFilter("dimentions.groupaccount.number", "in", bgAccountNums));
        // Adds the condition for dimension rows that name no group account (0 or null); these rows
        // are then paired with each account row of their rule.
        builder.or(new QFilter("dimentions.groupaccount", "=", 0L)
                .or(new QFilter("dimentions.groupaccount", "=", null)));
        long time01_1 = System.currentTimeMillis();
        DynamicObjectCollection userDefinedRuleObjs = QueryServiceHelper.query(
                "eb_bgcontrolrulemain", RULE_FIELDS_USER_DEFINED,
                builder.toArrays());
        time01_1 = System.currentTimeMillis() - time01_1;
        // Logging is decided by the first parameter's needLog flag for the whole batch.
        BgControlLogUtils.info(controlData.getStats(), controlParams.iterator().next().isNeedLog(),
                "budget-control-log : use_time_mainRuleObjs_size:" + mainRuleObjs.size()
                        +"_query_time01:" + time01
                        +"_userDefinedRuleObjs_size:" + userDefinedRuleObjs.size()
                        +"_query_time01_1:" + time01_1);

        long time1 = System.currentTimeMillis();
        // One wrapper type is built here and reused below for group rules and for default-rule
        // settings.
        DynamicObjectType dt = new DynamicObjectType("ruleObject");
        handleRuleObjectDynamicObjectType(dt);
        // needRemoveDup is true, so a dimension row whose group account differs from the account
        // row's number is not paired with it.
        DynamicObjectCollection ruleObjs = handleRuleObjs(mainRuleObjs, userDefinedRuleObjs, dt, true);
        time1 = System.currentTimeMillis() - time1;
        BgControlLogUtils.info(controlData.getStats(), controlParams.iterator().next().isNeedLog(),
                "budget-control-log : use_time_handleRuleObjs_time1:" + time1);
        // 待获取规则的日期
        List<Long> timestamplist = new ArrayList<>(16);
        // With no rules, timestamplist stays empty, ruleMap stays empty, and every parameter falls
        // through to the default rule.
        if (ruleObjs != null && !ruleObjs.isEmpty()) {
            Set<Long> ruleIds = new HashSet<>();
            // 规则组织
            Map<Long, Set<String>> ruleOrgNums = new HashMap<>();
            orgNums = null;
            // 规则的生效与失效时间
            Set<Long> timestamps = new HashSet<>();
            // Collects each distinct effective and invalid date. Sorted, they split the time axis
            // into buckets that become part of the cache key, so two parameters with different
            // business times share a cached result only when the same rules are in force for both.
            for (DynamicObject rule : ruleObjs) {
                if(rule.getDynamicObject(MAIN_RULE_FIELD).getDate("effectivedate") != null){
                    timestamps.add(rule.getDynamicObject(MAIN_RULE_FIELD).getDate("effectivedate").getTime());
                }
                if(rule.getDynamicObject(MAIN_RULE_FIELD).getDate("invaliddate") != null){
                    timestamps.add(rule.getDynamicObject(MAIN_RULE_FIELD).getDate("invaliddate").getTime());
                }
                // 记录规则id
                ruleIds.add(rule.getDynamicObject(MAIN_RULE_FIELD).getLong("id"));
            }
            // The set removes duplicate dates before sorting.
            timestamplist.addAll(timestamps);
            // The bucket search below needs ascending order.
            Collections.sort(timestamplist);
            // 获取组织属性编码
            List<Map<String, Object>> proValueMap = getPropValueId(bizModel.getId(), orgUnitNums);
            // Distribution rows are matched either by organisation number or by a property value
            // that one of the parameters' organisations holds, limited to the rules loaded above.
            builder = new QFBuilder();
            builder.add(new QFilter("allotedorg.number", "in", orgUnitNums)
                    .or(new QFilter("property.id", "in", proValueMap.stream().map(item->item.get("fpropertyvalueid")).collect(Collectors.toSet())))
            );
            // Restricting by rule id keeps distribution rows of rules that were not loaded out of
            // ruleOrgNums.
            builder.add(new QFilter("controlrulemainid", "in", ruleIds));
            // The dataset is ordered by allotted organisation and closed by try-with-resources.
            try(DataSet rst = QueryServiceHelper.
                queryDataSet("queryRuleDistOrgs","eb_ocntrolrule_allotorg", "controlrulemainid, allotedorg.number,property.id",
                    builder.toArrays(), "allotedorg.id")){
                Set<String> numbers = null;
                while (rst.hasNext()) {
                    Row row = rst.next();
                    // Every returned rule id gets a set, even if the row adds nothing to it.
                    orgNums = ruleOrgNums.computeIfAbsent(row.getLong("controlrulemainid"), key-> new HashSet<>());
                    // A row with an organisation number is a direct assignment; otherwise, the row
                    // counts only if its property value belongs to one of the looked-up
                    // organisations.
                    if(row.getString("allotedorg.number") != null){
                        orgNums.add(row.getString("allotedorg.number"));
                    }else if(row.getLong("property.id") != 0L && proValueMap.stream().anyMatch(item-> row.getString("property.id").equals(String.valueOf(item.get("fpropertyvalueid"))))){
                        numbers = proValueMap.stream().filter(item-> row.getString("property.id").equals(String.valueOf(item.get("fpropertyvalueid"))))
                                .map(item->(String)item.get("fnumber")).collect(Collectors.toSet());
                        orgNums.addAll(numbers);
                        // proMaps records which rules were assigned through which property value.
                        // It is used to order rules and to detect two property-based rules that
                        // conflict.
                        Set<Long> mainIds = proMaps.computeIfAbsent(row.getLong("property.id"), key -> new HashSet<>());
                        mainIds.add(row.getLong("controlrulemainid"));
                    }
                }
            }
            // A rule is filed under the dimension row's group account when that is set, otherwise
            // under its account row's number.
            for (DynamicObject rule : ruleObjs) {
                // An empty dimension sub-object returns null here, so rules without dimension rows
                // always take the account row's number.
                if (StringUtils.isNotEmpty(rule.getDynamicObject(USER_DEFINED_RULE_FIELD).getString("dimentions.groupaccount.number"))) {
                     accountNum = rule.getDynamicObject(USER_DEFINED_RULE_FIELD).getString("dimentions.groupaccount.number");
                } else {
                     accountNum = rule.getDynamicObject(MAIN_RULE_FIELD).getString("accounts.account.number");
                }
                // A rule whose id has no distribution rows gets no entry in ruleMap and can never
                // be matched by organisation.
                orgNums = ruleOrgNums.get(rule.getDynamicObject(MAIN_RULE_FIELD).get("id"));
                if (orgNums != null) {
                    for (String orgNum : orgNums) {
                        // ruleMap is organisation number, then account number, then candidate
                        // rules; the same wrapper may appear under many organisations.
                        orgRuleMap = ruleMap.computeIfAbsent(orgNum, key -> new HashMap<>());
                        rules = orgRuleMap.computeIfAbsent(accountNum, key -> new ArrayList<>());
                        // Rules that do not come from a property value are put at the front of the
                        // list, so getRule sees direct organisation assignments before
                        // property-derived ones. Among themselves they end up in reverse insertion
                        // order because each goes to index 0.
                        if(proMaps.isEmpty() || proMaps.values().stream().noneMatch(mainIds->mainIds.contains(rule.getDynamicObject(MAIN_RULE_FIELD).getLong("id")))){
                            rules.add(0, rule);
                        }else{
                            rules.add(rule);
                        }

                    }
                }
            }
        }

        // 缓存需要获取的分组号，用于接下来的分组规则获取
        Set<Integer> groupNos = new HashSet<>();
        int groupNo = 0;
        // Gathers the id of every candidate rule so that the per-rule grouping data can be fetched
        // in two batch queries instead of one per rule.
        Set<Long> ruleIdSet = new HashSet<>(16);
        for(Entry<String, Map<String, List<DynamicObject>>> entry : ruleMap.entrySet()){
            Map<String, List<DynamicObject>> accountRuleMap = entry.getValue();
            for(Entry<String, List<DynamicObject>> accountRule : accountRuleMap.entrySet()){
                List<DynamicObject> accountRules = accountRule.getValue();
                ruleIdSet.addAll(accountRules.stream().map(ruleObj->ruleObj.getDynamicObject(MAIN_RULE_FIELD).getLong("id")).collect(Collectors.toSet()));
            }
        }
        // Rule id, then group-dimension id, then the member numbers expanded from that dimension's
        // member ranges.
        Map<Long, Map<Long, Set<String>>> oboMemberNumberMapByRuleIds = getGroupRuleOboMemberNumberMapByRuleIds(ruleIdSet);
        // Rule id, then the ids of its group dimensions flagged as one-by-one dimensions.
        Map<Long, List<Long>> oboDimIdMap = getGroupRuleOboDimIdMap(ruleIdSet);
        for (IControlParam controlParam : controlParams) {
            // 获取规则
            int bizTimeIndex = -1;
            // With no dated rules all parameters share bucket 0, so a null business time does not
            // make the key differ.
            if(timestamplist.isEmpty()){
                bizTimeIndex = 0;
            }
            // A null business time with dated rules leaves the bucket at -1.
            if (!timestamplist.isEmpty() && controlParam.getBizTime() != null) {
                Long bizTime = controlParam.getBizTime().getTime();
                // A time before the first date also stays at -1.
                if (bizTime.compareTo(timestamplist.get(0)) >= 0) {
                    // For times inside the range, the bucket is the first index from 1 whose date
                    // is not earlier than the time. With dates [100, 200, 300]: time 100 or 200
                    // gives 1, 250 gives 2.
                    if (bizTime.compareTo(timestamplist.get(timestamplist.size() - 1)) < 0) {
                        for (int i = 1; i < timestamplist.size(); i++) {
                            // The bound is inclusive, so a time equal to a date falls into the
                            // bucket ending at that date.
                            if (bizTime.compareTo(timestamplist.get(i)) <= 0) {
                                bizTimeIndex = i;
                                break;
                            }
                        }
                    }else{
                        // A time at or after the last date gets bucket size; with [100, 200, 300],
                        // 300 and 400 both give 3.
                        bizTimeIndex = timestamplist.size();
                    }
                }
            }
            // Budget-side member key prefixed by the time bucket; parameters with equal keys reuse
            // one lookup result.
            String ruleKey = bizTimeIndex+"!"+BgControlUtils.getMemberKey(
                    controlParam, true, true, true, bizModel.getDimensions());
            DynamicObject rule = null;
            // A cached null leaves rule null, so the parameter goes to the default-rule branch
            // without another lookup.
            if (cacheRuleMap.containsKey(ruleKey)) {
                rule = cacheRuleMap.get(ruleKey);
                if (rule != null) {
                    controlParam.setSettingOrg(cacheRuleOrgMap.get(ruleKey));
                }
            } else {
                // Budget-side lookup (isBudget true), which on success also sets the parameter's
                // setting organisation.
                rule = getRule(controlData, bizModel.getDimensions(), controlParam, ruleMap, true, proMaps, oboMemberNumberMapByRuleIds, oboDimIdMap);
                // Stored even when null, which is what makes the containsKey check above work for
                // misses.
                cacheRuleMap.put(ruleKey, rule);
                if (rule != null) {
                    cacheRuleOrgMap.put(ruleKey, controlParam.getSettingOrg());
                }
            }
            if (rule != null) {
                // A fresh setting object is built for each parameter even on a cache hit, so
                // settings are not shared between parameters.
                BgControlSetting setting = BgControlSetting.loadFromDynamicobject(rule);
                // Attaches one-by-one dimension ids and member sets, when the rule has any, before
                // the group number is read.
                handleRuleOboDimsAndOboMemMap(setting, oboMemberNumberMapByRuleIds, oboDimIdMap);
                controlParam.setSetting(setting);
                groupNo = controlParam.getSetting().getGroupNo();
                if (groupNo > 0) {
                    groupNos.add(groupNo);
                }
            } else {
                // The default rule is queried only when first needed and then reused. If the query
                // finds nothing, defaultRule stays null and is queried again for the next
                // parameter that needs it.
                if (defaultRule == null) {
                    // Queried by model id only, without a business-model filter.
                    defaultRule = queryDefaultRule(bizModel.getId());
                    if (defaultRule == null) {
                        // Parameters flagged for adjustment checking are only marked as lacking a
                        // default setting and keep a null setting; that is why the group pass
                        // below skips null settings.
                        if(controlParam.getAdjustCheckFlag()){
                            controlParam.setAdjustCheckNoDefaultSetting(true);
                        }else{
                            // Every other parameter is handed to ControlException.notDefaultRule
                            // with the business model.
                            ControlException.notDefaultRule(bizModel);
                        }
                    } else {
                        // 设置默认规则
                        setControlParamSettingByDefaultRule(defaultRule, dt, controlParam);
                    }
                } else {
                    // 设置默认规则
                    setControlParamSettingByDefaultRule(defaultRule, dt, controlParam);
                }
            }
            // 判断实际科目是否启用了分组控制
            ruleKey = bizTimeIndex+"!act!"+BgControlUtils.getMemberKey(
                    controlParam, false, true, true, bizModel.getDimensions());
            // This key carries the time bucket. The lookup runs only when the bucket is not -1.
            // With a -1 bucket and no cached entry, rule is null and nothing is added.
            if (!cacheRuleMap.containsKey(ruleKey) && bizTimeIndex>=0) {
                // Actual-side lookup (isBudget false). When it finds a rule, getRule also
                // overwrites the parameter's setting organisation with the organisation where this
                // rule was found.
                rule = getRule(controlData, bizModel.getDimensions(), controlParam, ruleMap, false, proMaps, oboMemberNumberMapByRuleIds, oboDimIdMap);
                cacheRuleMap.put(ruleKey, rule);
            }else{
                rule = cacheRuleMap.get(ruleKey);
            }
            // An actual-side rule is kept only when it belongs to a group. Ungrouped ones are
            // ignored, so they never replace the budget-side setting.
            if(rule != null){
                BgControlSetting setting = BgControlSetting.loadFromDynamicobject(rule);
                groupNo = setting.getGroupNo();
                if (groupNo > 0) {
                    groupNos.add(groupNo);
                    handleRuleOboDimsAndOboMemMap(setting, oboMemberNumberMapByRuleIds, oboDimIdMap);
                    // Collected on the parameter as separate group settings rather than replacing
                    // its main setting.
                    controlParam.getActParentGroupSetting().add(setting);
                }
            }
        }
        // Group rules are loaded only when some chosen rule had a positive group number.
        if(!groupNos.isEmpty()){
            Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<>();
            List<BgControlSetting> _rules = null;
                // The filter has no account condition, so every rule of each needed group is
                // loaded, whatever its account.
                builder = new QFBuilder();
                builder.add(new QFilter("model", "=", bizModel.getId()));
                if(!bizModel.isEBByModel()){
                    builder.add(new QFilter("bussmodel", "=", bizModel.getControlBusModelId()));
                }
                // Group numbers come from both the budget-side and the actual-side rules.
                builder.add(new QFilter("group.groupseq", "in", groupNos));
                long time02 = System.currentTimeMillis();
                mainRuleObjs = QueryServiceHelper.query(
                        "eb_bgcontrolrulemain", RULE_FIELDS_MAIN, builder.toArrays());
                time02 = System.currentTimeMillis() - time02;

                long time02_1 = System.currentTimeMillis();
                // Uses the same filter for the dimension rows, so they join to the header rows by
                // id.
                userDefinedRuleObjs = QueryServiceHelper.query(
                        "eb_bgcontrolrulemain", RULE_FIELDS_USER_DEFINED,
                        builder.toArrays());
                time02_1 = System.currentTimeMillis() - time02_1;
                BgControlLogUtils.info(controlData.getStats(), controlParams.iterator().next().isNeedLog(),
                        "budget-control-log : use_time_mainRuleObjs_size:" + mainRuleObjs.size()
                                +"_query_time02:" + time02
                                +"_userDefinedRuleObjs_size:" + userDefinedRuleObjs.size()
                                +"_query_time02_1:" + time02_1);
                long time2 = System.currentTimeMillis();
                // needRemoveDup is false here. Since these headers carry no account number, each
                // header row is paired with every dimension row of its rule.
                ruleObjs = handleRuleObjs(mainRuleObjs, userDefinedRuleObjs, dt, false);
                time2 = System.currentTimeMillis() - time2;
                BgControlLogUtils.info(controlData.getStats(), controlParams.iterator().next().isNeedLog(),
                        "budget-control-log : use_time_handleRuleObjs_time2:" + time2);
                if (ruleObjs != null && !ruleObjs.isEmpty()) {
                    for (DynamicObject ruleObj : ruleObjs) {
                        // 获取分组号
                        groupNo = ruleObj.getDynamicObject(MAIN_RULE_FIELD).getInt("group.groupseq");
                        _rules = groupRuleMap.get(groupNo);
                        if (_rules == null) {
                            _rules = new ArrayList<>();
                            groupRuleMap.put(groupNo, _rules);
                        }
                        // 将行的配置设置
                        BgControlSetting setting = BgControlSetting.loadFromDynamicobject(ruleObj);
                        // initMemberMap runs on each group setting before the one-by-one data is
                        // attached.
                        setting.initMemberMap();
                        handleRuleOboDimsAndOboMemMap(setting, oboMemberNumberMapByRuleIds, oboDimIdMap);
                        _rules.add(setting);
                    }
                // One map holding all loaded groups is shared by reference among the grouped
                // parameters; each one picks its own group from it by number.
                for (IControlParam controlParam : controlParams) {
                    // Every parameter whose own setting is grouped gets the same shared map with
                    // all loaded groups. Parameters flagged by the no-default-rule path have no
                    // setting and are skipped.
                    if (controlParam.getSetting() == null) {
                        // A null setting here comes only from the adjustment-check path above.
                        continue;
                    }
                    // Only the main (budget-side) setting decides whether the map is attached; a
                    // parameter grouped only on the actual side does not receive it here.
                    groupNo = controlParam.getSetting().getGroupNo();
                    if (groupNo > 0) {
                        // The map is not copied, so a change made through one parameter is seen by
                        // all the others.
                        controlParam.setGroupRuleMap(groupRuleMap);
                    }
                }
            }
        }
    }

    /**
     * Wraps the queried default row as the main sub-object and adds an empty dimension sub-object,
     * so the setting loader sees the same shape as for a matched rule.
     */
    private void setControlParamSettingByDefaultRule(DynamicObject defaultRule, DynamicObjectType dt, IControlParam controlParam) {
        // 设置默认规则
        DynamicObject dynamicObject = new DynamicObject(dt);
        // The two sets happen between beginInit and endInit, the object's initialisation phase.
        dynamicObject.beginInit();
        dynamicObject.set(MAIN_RULE_FIELD, defaultRule);
        handleRuleObjUserDefinedFieldDynamicObject(dynamicObject);
        dynamicObject.endInit();
        // Each parameter gets its own setting, built from the shared default row.
        controlParam.setSetting(BgControlSetting.loadFromDynamicobject(dynamicObject));
        // 标记为默认规则
        controlParam.getSetting().setDefault(true);
    }

    /**
     * Copies the one-by-one dimension ids and the member-number map onto a setting only when
     * non-empty entries exist for its id; otherwise the setting keeps whatever it already had.
     */
    private void handleRuleOboDimsAndOboMemMap(BgControlSetting setting, Map<Long, Map<Long, Set<String>>> oboMemberMapByRuleIds, Map<Long, List<Long>> oboDimIdMap) {
        if(setting == null){
            return;
        }
        // 处理逐一分组维度
        if (CollectionUtils.isNotEmpty(oboDimIdMap.get(setting.getId()))) {
            setting.setOboDimIds(oboDimIdMap.get(setting.getId()));
        }
        // 处理逐一分组成员范围
        if (oboMemberMapByRuleIds.get(setting.getId()) != null && !oboMemberMapByRuleIds.get(setting.getId()).isEmpty()) {
            setting.setOboMemberNumberMap(oboMemberMapByRuleIds.get(setting.getId()));
        }
    }

    /**
     * Every property of the new sub-object is null, which getRule and getRuleMember read as "this
     * rule sets no dimension".
     */
    private void handleRuleObjUserDefinedFieldDynamicObject(DynamicObject dynamicObject) {
        DynamicObjectType userDefinedFieldDt = new DynamicObjectType("userDefinedFieldDt");
        // The sub-object's properties are the typed fields of RULE_FIELDS_USER_DEFINED.
        handleRuleObjDetailFieldDynamicObjectType(userDefinedFieldDt, RULE_FIELDS_USER_DEFINED);
        dynamicObject.set(USER_DEFINED_RULE_FIELD,new DynamicObject(userDefinedFieldDt));
    }

    /**
     * Builds an empty main part typed from RULE_FIELDS_ACCOUNT_MAIN; used only for
     * createDefaultRuleObj.
     */
    private void handleRuleObjMainFieldDynamicObject(DynamicObject dynamicObject) {
        DynamicObjectType mainDt = new DynamicObjectType("mainFieldDt");
        handleRuleObjDetailFieldDynamicObjectType(mainDt, RULE_FIELDS_ACCOUNT_MAIN);
        dynamicObject.set(MAIN_RULE_FIELD,new DynamicObject(mainDt));
    }

    /**
     * The wrapper itself has only these two object-valued properties; all rule fields live in the
     * sub-objects.
     */
    private void handleRuleObjectDynamicObjectType(DynamicObjectType dt) {
        dt.registerSimpleProperty(new DynamicSimpleProperty(MAIN_RULE_FIELD, DynamicObject.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty(USER_DEFINED_RULE_FIELD, DynamicObject.class, null));
    }

    /**
     * Registers one typed property per field name by checking the type sets in order. A name found
     * in no set is silently skipped and so cannot be set or read on the object.
     */
    private void handleRuleObjDetailFieldDynamicObjectType(DynamicObjectType dt, String ruleDetailField) {
        // Names are split on bare commas, so a name must match a set entry exactly with no
        // surrounding spaces.
        String[] ruleDetailFieldArr = ruleDetailField.split(",");
        for(String field : ruleDetailFieldArr){
            // Each field is matched against the type sets in order, and the first set containing
            // it decides the property type.
            if (LONG_RULE_FIELDS_SET.contains(field)){
                dt.registerSimpleProperty(new DynamicSimpleProperty(field, Long.class, null));
            }else if (STRING_RULE_FIELDS_SET.contains(field)){
                dt.registerSimpleProperty(new DynamicSimpleProperty(field, String.class, null));
            }else if (BIGDECIMAL_RULE_FIELDS_SET.contains(field)){
                dt.registerSimpleProperty(new DynamicSimpleProperty(field, BigDecimal.class, null));
            }else if (BOOLEAN_RULE_FIELDS_SET.contains(field)){
                dt.registerSimpleProperty(new DynamicSimpleProperty(field, Boolean.class, null));
            }else if (TIMESTAMP_RULE_FIELDS_SET.contains(field)){
                dt.registerSimpleProperty(new DynamicSimpleProperty(field, Timestamp.class, null));
            }else if (INTEGER_RULE_FIELDS_SET.contains(field)){
                dt.registerSimpleProperty(new DynamicSimpleProperty(field, Integer.class, null));
            }
        }
    }

    /**
     * Fields registered as Long: ids and the seven dimension-id slots.
     */
    private static final Set<String> LONG_RULE_FIELDS_SET = Sets.newHashSet("id","model","group.id","accounts.account.id",
            "dimentions.id","dimentions.groupaccount.id",
            "dimentions.userdefineddimid1","dimentions.userdefineddimid2","dimentions.userdefineddimid3",
            "dimentions.userdefineddimid4","dimentions.userdefineddimid5","dimentions.userdefineddimid6",
            "dimentions.userdefineddimid7");

    /**
     * Fields registered as String: enum codes, texts, and member numbers and names of accounts and
     * dimension slots.
     */
    private static final Set<String> STRING_RULE_FIELDS_SET = Sets.newHashSet("periodclassify",
            "controltype", "illustrate", "group.groupname","accounts.account.name",
            "accounts.account.number", "dimentions.groupaccount.number",
            "dimentions.groupaccount.name", "dimentions.userdefined1.number", "dimentions.userdefined1.name",
            "dimentions.userdefined2.number", "dimentions.userdefined2.name", "dimentions.userdefined3.number",
            "dimentions.userdefined3.name", "dimentions.userdefined4.number", "dimentions.userdefined4.name",
            "dimentions.userdefined5.number", "dimentions.userdefined5.name", "dimentions.userdefined6.number",
            "dimentions.userdefined6.name", "dimentions.userdefined7.number", "dimentions.userdefined7.name");

    /**
     * The coefficient is the only decimal field.
     */
    private static final Set<String> BIGDECIMAL_RULE_FIELDS_SET = Sets.newHashSet("coefficient");

    /**
     * Dates are registered as Timestamp; inclusiveTime reads them back through getDate.
     */
    private static final Set<String> TIMESTAMP_RULE_FIELDS_SET = Sets.newHashSet("effectivedate",
            "invaliddate", "createdate");

    /**
     * The group sequence is registered as Integer and read with getInt when rules are bucketed by
     * group.
     */
    private static final Set<String> INTEGER_RULE_FIELDS_SET = Sets.newHashSet("group.groupseq");

    /**
     * The one Boolean field.
     */
    private static final Set<String> BOOLEAN_RULE_FIELDS_SET = Sets.newHashSet("isbeyond");

    /**
     * Full field list, including group dimensions and one-by-one member ranges. Its entries have
     * spaces after commas, unlike the lists above that are split by
     * handleRuleObjDetailFieldDynamicObjectType.
     */
    public final static String RULE_FIELDS_NEW = "id,model, periodclassify, controltype, coefficient, isbeyond, effectivedate, invaliddate, createdate, " +
            "illustrate, group.id, group.groupname, group.groupseq, accounts.account.id, accounts.account.name, accounts.account.number, " +
            "dimentions.id,dimentions.groupaccount.id,dimentions.groupaccount.number,dimentions.groupaccount.name," +
            "dimentions.userdefined1.number, dimentions.userdefined1.name, dimentions.userdefined2.number, dimentions.userdefined2.name, " +
            "dimentions.userdefined3.number, dimentions.userdefined3.name, dimentions.userdefined4.number, dimentions.userdefined4.name, " +
            "dimentions.userdefined5.number, dimentions.userdefined5.name, dimentions.userdefined6.number, dimentions.userdefined6.name, " +
            "dimentions.userdefined7.number, dimentions.userdefined7.name, " +
            "dimentions.userdefineddimid1, dimentions.userdefineddimid2, dimentions.userdefineddimid3, dimentions.userdefineddimid4, " +
            "dimentions.userdefineddimid5, dimentions.userdefineddimid6, dimentions.userdefineddimid7,"+
            "groupdims.groupdim.id,groupdims.groupdim.name,groupdims.groupdim.number,groupdims.isobodim," +
            "obomemranges.obomember.id,obomemranges.obomember.name,obomemranges.obomember.number,obomemranges.memrange";

    /**
     * 合并处理主干数据对象与维表维度数据对象
     *
     * @param acccountRuleObjs    科目规则集合对象
     * @param userDefinedRuleObjs 全局维度规则集合对象
     * @param needRemoveDup       是否需要去除全局字段和全局维度科目不一致的规则
     * @param dt                  数据集合类型
     * @return 返回规则集合
     */
    @NotNull
    private DynamicObjectCollection handleRuleObjs(DynamicObjectCollection acccountRuleObjs, DynamicObjectCollection userDefinedRuleObjs, DynamicObjectType dt, boolean needRemoveDup) {
        // Joins header or account rows to dimension rows by rule id and returns one wrapper per
        // pair. Example: rule 7 has account rows A1 and A2 and dimension rows with group accounts
        // A1 and empty; with needRemoveDup, A1 pairs with both and A2 only with the empty row,
        // giving three wrappers. Rule ids that have only dimension rows produce nothing.
        DynamicObjectCollection ruleObjs = new DynamicObjectCollection();
        // No header rows means an empty, never null, result.
        if (acccountRuleObjs != null && !acccountRuleObjs.isEmpty()) {
            // A rule with several account rows has several header rows under one id.
            Map<Long, List<DynamicObject>> grpAcccountRuleMap = acccountRuleObjs.stream().collect(Collectors.groupingBy(item->item.getLong("id")));
            // Without any dimension rows, every header row becomes a wrapper with an empty
            // dimension part.
            if (userDefinedRuleObjs != null && !userDefinedRuleObjs.isEmpty()) {
                Map<Long, List<DynamicObject>> grpUserDefinedRuleMap = userDefinedRuleObjs.stream().collect(Collectors.groupingBy(item->item.getLong("id")));
                for(Entry<Long, List<DynamicObject>> entry : grpAcccountRuleMap.entrySet()){
                    Long ruleId = entry.getKey();
                    List<DynamicObject> accountRules = entry.getValue();
                    List<DynamicObject> userDefinedRules = grpUserDefinedRuleMap.get(ruleId);
                    for(DynamicObject accountRule : accountRules){
                        // A rule with header rows but no dimension rows still yields one wrapper
                        // per header row.
                        if(CollectionUtils.isNotEmpty(userDefinedRules)){
                            for (DynamicObject userDefinedRule : userDefinedRules) {
                                // 全局维度的科目和科目明细表字段中的科目不一致，就略过
                                if (needRemoveDup && StringUtils.isNotEmpty(accountRule.getString("accounts.account.number")) && StringUtils.isNotEmpty(userDefinedRule.getString("dimentions.groupaccount.number"))
                                        && !StringUtils.equals(accountRule.getString("accounts.account.number"), userDefinedRule.getString("dimentions.groupaccount.number"))) {
                                    // A pair is dropped only when both account numbers are present
                                    // and differ; an empty number on either side always pairs.
                                    continue;
                                }
                                // Each pair gets its own wrapper, but the sub-objects are the
                                // query rows themselves and are shared between wrappers of the
                                // same rule.
                                DynamicObject newRuleObj = new DynamicObject(dt);
                                newRuleObj.set(MAIN_RULE_FIELD, accountRule);
                                newRuleObj.set(USER_DEFINED_RULE_FIELD, userDefinedRule);
                                ruleObjs.add(newRuleObj);
                            }
                        }else{
                            // Same shape as a paired wrapper, with an empty dimension part.
                            handleOnlyMainFieldRuleObj(dt, ruleObjs, accountRule);
                        }
                    }
                }
            } else {
                // This branch runs when the dimension query returned no rows at all.
                for (DynamicObject accountRule : acccountRuleObjs) {
                    handleOnlyMainFieldRuleObj(dt, ruleObjs, accountRule);
                }
            }
        }
        return ruleObjs;
    }

    /**
     * Creates a wrapper holding only a header or account row, with a fresh empty dimension part.
     */
    private void handleOnlyMainFieldRuleObj(DynamicObjectType dt, DynamicObjectCollection ruleObjs, DynamicObject accountRule) {
        DynamicObject newRuleObj = new DynamicObject(dt);
        newRuleObj.set(MAIN_RULE_FIELD, accountRule);
        handleRuleObjUserDefinedFieldDynamicObject(newRuleObj);
        ruleObjs.add(newRuleObj);
    }

    /**
     * @param controlData       预算控制系统参数
     * @param dimensions        维度集合
     * @param controlParam      预算控制参数
     * @param ruleMap           规则缓存集合
     * @param isBudget          匹配维度信息是否从预算一方中获取
     * @param proMaps           成员属性全局id存放map
     * @param oboMemberNumberMapByRuleIds 逐一分组维度成员map
     * @param oboDimIdMap                 逐一分组维度id map
     * @return
     */
    private DynamicObject getRule(BgControlData controlData, Collection<Dimension> dimensions, IControlParam controlParam,
                                  Map<String, Map<String, List<DynamicObject>>> ruleMap, boolean isBudget, Map<Long, Set<Long>> proMaps,
                                  Map<Long, Map<Long, Set<String>>> oboMemberNumberMapByRuleIds, Map<Long, List<Long>> oboDimIdMap) {
        // Tries the organisation's own number first, then each ancestor, stopping at the first
        // organisation whose rule set yields a rule. For "G!G1!G11" the order is G11, G1, G, so a
        // rule on a lower organisation always wins over one on its parent.
        if (dimensions == null || controlParam == null || ruleMap == null) {
            return null;
        }
        // 规则
        DynamicObject rule = null;
        // 执行实体
        Member orgUnit = controlParam.getOrgUnit(true);
        // 申请科目
        Member account = controlParam.getAccount(isBudget);
        BgControlLogUtils.info(controlData.getStats(), controlParam.isNeedLog(), "budget-control-log : -rule-orgUnit-" + orgUnit.getLongNumber());
        BgControlLogUtils.info(controlData.getStats(), controlParam.isNeedLog(), "budget-control-log : -rule-account-" + account.getLongNumber());

        // 拆分组织长编码
        String[] orgNumbers = orgUnit.getLongNumber().split("!");
        Map<String, List<DynamicObject>> orgRuleMap = null;
        // 从本级组织开始逐级向上获取
        for (int i = orgNumbers.length - 1; i >= 0 && rule == null; i--) {
            // Organisations with no rules in ruleMap are skipped without a lookup.
            orgRuleMap = ruleMap.get(orgNumbers[i]);
            if (orgRuleMap != null) {
                rule = getRule(controlData, dimensions, controlParam, orgUnit, account, orgRuleMap, proMaps, oboMemberNumberMapByRuleIds, oboDimIdMap);
                if (rule != null) {
                    // Records on the parameter the organisation at which the rule was found; the
                    // caller caches this for later cache hits.
                    controlParam.setSettingOrg(orgNumbers[i]);
                }
            }
        }
        return rule;
    }

    /**
     * 从规则集合中，先根据科目容错级别取出一个科目规则集，然后再从科目规则集合中获取到一条作为规则
     * @param controlData       预算控制系统参数
     * @param dimensions        维度集合
     * @param controlParam      预算控制参数
     * @param entity            当前组织对象
     * @param account           申请科目对象
     * @param orgRuleMap        取出此组织的规则
     * @param proMaps           成员属性全局id存放map
     * @param oboDimIdMap       逐一分组维度id map
     * @param oboMemberNumberMapByRuleIds  逐一分组维度成员map
     * @return 单条 合适的规则
     */
    private DynamicObject getRule(BgControlData controlData, Collection<Dimension> dimensions, IControlParam controlParam,
                                  Member entity, Member account, Map<String, List<DynamicObject>> orgRuleMap,
                                  Map<Long, Set<Long>> proMaps, Map<Long, Map<Long, Set<String>>> oboMemberNumberMapByRuleIds,
                                  Map<Long, List<Long>> oboDimIdMap) {
        // Scores the rules of one organisation against the parameter. Rules whose dimension values
        // all match are preferred, ranked by how many dimensions they fix; otherwise the first
        // rule that fixes no dimension is used. Outside the time window, or with a mismatching
        // member, a rule is skipped.
        if (dimensions == null || controlParam == null || account == null || orgRuleMap == null) {
            return null;
        }
        // 规则
        DynamicObject rule = null;
        List<DynamicObject> rules = null;
        DynamicObject acctRule = null;
        DynamicObject userdefRule = null;
        String userDefNumber = null;
        String memberNum = null;
        boolean hasExtDim = false;
        boolean hasRule = false;
        boolean ruleHasExt = false;
        int extDimSize = 0;
        int oldDimSize = 0;
        // 逐一进行账户范围选择，可获得匹配更高的规则
        String[] tmpNums = account.getLongNumber().split("!");
        // Walks the account long number from the leaf upwards. The loop does not stop when a rule
        // is found, so a dimension rule on an ancestor account can still replace one found lower
        // if it fixes more dimensions.
        for (int i = tmpNums.length - 1; i >= 0; i--) {
            rules = orgRuleMap.get(tmpNums[i]);
            if (rules != null) {
                // Rule order matters here: directly assigned rules come before property-derived
                // ones because of how ruleMap was filled.
                for (DynamicObject _rule : rules) {
                    hasExtDim = false;
                    ruleHasExt = false;
                    hasRule = true;
                    extDimSize = 0;
                    // 规则是否在业务时点内
                    if (!inclusiveTime(_rule, controlParam.getBizTime())) {
                        // A null business time makes inclusiveTime false for every rule, so such a
                        // parameter matches nothing here.
                        continue;
                    }
                    // 先判断是否存在维度成员的控制
                    for (Dimension dimension : dimensions) {
                        // Only user-defined dimensions are compared; others never reject a rule.
                        if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            continue;
                        }
                        // 处理逐一分组维度的规则设置
                        Map<Long, Set<String>> oboMemberNumberMapByDimId = oboMemberNumberMapByRuleIds.get(_rule.getDynamicObject(MAIN_RULE_FIELD).getLong("id"));
                        // 取出规则成员，有可能找不到
                        userDefNumber = getRuleMember(_rule, dimension, controlParam, oboMemberNumberMapByDimId);
                        // When the one-by-one map gives nothing, the rule's slot for this
                        // dimension is found through the control scheme.
                        if (StringUtils.isEmpty(userDefNumber)) {
                            // This scheme-based lookup can still find a number when the
                            // dimension-id slot search returned none.
                            userDefNumber = getRuleMember(controlParam.getBizModel(), controlParam.getControlScheme(), _rule, dimension);
                        }
                        // 规则有此维度，判断规则成员是否能在预算侧匹配上
                        if (StringUtils.isNotEmpty(userDefNumber) && null != dimension) {
                            // 规则控制了此维度
                            hasExtDim = true;
                            // Always compared with the budget-side member, even when the lookup is
                            // for the actual account.
                            Member member = controlParam.getMember(true, dimension.getNumber());
                            // A missing member neither counts nor rejects, so a rule can end up
                            // with hasExtDim true and a count of zero.
                            if (member == null) {
                                // 错误保护，此维度在预算侧没取到成员
                                continue;
                            }
                            // Matching is by exact member number; a rule on a parent member does
                            // not match a child member here.
                            memberNum = member.getNumber();
                            BgControlLogUtils.info(controlData.getStats(), controlParam.isNeedLog(), "budget-control-log : " + dimension.getNumber() + "-" + userDefNumber + "/" + memberNum);
                            // Each matching dimension adds one to the rule's specificity score.
                            if (memberNum.equals(userDefNumber)) {
                                extDimSize++;
                            } else {
                                // One mismatching dimension rejects the whole rule.
                                hasRule = false;
                                break;
                            }
                        } else {
                            continue;
                        }
                    }
                    // 检查规则本身是否设置了拓展维度
                    if (!hasExtDim && _rule != null) {
                        // Even if no current dimension resolved a value from the rule, the rule is
                        // still not treated as account-only when any of its seven slots holds a
                        // member number.
                        for (int d = 1; d <= 7; d++) {
                            if (StringUtils.isNotEmpty(_rule.getDynamicObject(USER_DEFINED_RULE_FIELD).getString("dimentions.userdefined"+d+".number"))) {
                                ruleHasExt = true;
                                break;
                            }
                        }
                        // A rule with one-by-one dimensions is also not account-only.
                        if (CollectionUtils.isNotEmpty(oboDimIdMap.get(_rule.getDynamicObject(MAIN_RULE_FIELD).getLong("id")))) {
                            ruleHasExt = true;
                        }
                    }
                    // 规则没有拓展维度，为默认规则
                    if (!hasExtDim && !ruleHasExt ) {
                        // The first account-only rule seen wins, and since accounts are walked
                        // from the leaf up, it belongs to the most specific account level that has
                        // one.
                        if(acctRule == null){
                            BgControlLogUtils.info(controlData.getStats(), controlParam.isNeedLog(), "budget-control-log : acctRule = " + JSONUtils.toString(_rule));
                            acctRule = _rule;
                        }else if(acctRule.get(MAIN_RULE_FIELD) != null && acctRule.getDynamicObject(MAIN_RULE_FIELD).getString("accounts.account.number").equals(tmpNums[i])){
                            // Another account-only rule at the same account level triggers the
                            // property-conflict check, which throws when both came from different
                            // property values.
                            hasMorePropertyRule(controlParam, acctRule, _rule, proMaps,entity,account);
                        }
                    } else if (hasExtDim && hasRule) {
                        // Reached only when every dimension the rule fixes matched the budget
                        // member.
                        BgControlLogUtils.info(controlData.getStats(), controlParam.isNeedLog(),
                                "budget-control-log : oldDimSize = " + oldDimSize + " extDimSize = " + extDimSize + " Rule = " + JSONUtils.toString(_rule));

                        // On an equal score the rule found first is kept, after the
                        // property-conflict check has run.
                        if (oldDimSize == extDimSize) {
                            // The conflict check runs only when no account-only rule exists yet or
                            // when it sits at this same account level.
                            if(acctRule == null || (acctRule != null && acctRule.get(MAIN_RULE_FIELD) != null && acctRule.getDynamicObject(MAIN_RULE_FIELD) != null
                                      && StringUtils.equals(acctRule.getDynamicObject(MAIN_RULE_FIELD).getString("accounts.account.number"),tmpNums[i]))){
                                // Compares the current best dimension rule with the new one
                                // through hasMorePropertyRule.
                                hasMorePropertyRule(controlParam, userdefRule, _rule, proMaps,entity,account);
                            }
                            // On an equal score an existing userdefRule is kept and the new rule
                            // is skipped.
                            if(userdefRule == null){
                                userdefRule = _rule;
                            }else{
                                if(extDimSize>oldDimSize){
                                    userdefRule = _rule;
                                }else{
                                    continue;
                                }
                            }
                        } else if (extDimSize > oldDimSize) {
                            // A strictly higher score replaces the current choice. Example: R1
                            // fixes one matching dimension (score 1), R2 fixes two (score 2), so
                            // R2 is chosen.
                            userdefRule = _rule;
                        } else {
                            continue;
                        }
                        // rule is set only through this branch, so an account-only rule is used
                        // only when no dimension rule matched.
                        rule = userdefRule;
                        oldDimSize = extDimSize;
                    }
                }
                // After each account level, the account-only rule fills in when no dimension rule
                // has been found so far.
                if(rule == null && acctRule != null){
                    BgControlLogUtils.info(controlData.getStats(), controlParam.isNeedLog(),
                            "budget-control-log :  use acctRule = " + JSONUtils.toString(acctRule));
                    rule = acctRule;
                }
            }
        }
        return rule;
    }

    /**
     * Finds the property value through which each rule was assigned; if a rule appears under
     * several, the last entry iterated wins. When both rules came from different property values,
     * the same organisation and account are covered ambiguously and a business exception is
     * thrown.
     */
    private void hasMorePropertyRule(IControlParam controlParam,DynamicObject existRule, DynamicObject newRule, Map<Long, Set<Long>> proMaps , Member entity, Member account) {
        Long provalId1;
        Long provalId2;
        provalId1 = null;
        provalId2 = null;
        // Without property-based assignments there can be no conflict.
        if (proMaps.isEmpty()) {
            return;
        }
        // A rule missing from every set leaves its id null, so directly assigned rules never
        // trigger the exception.
        for (Entry<Long, Set<Long>> entry : proMaps.entrySet()) {
            Set<Long> mainIds = entry.getValue();
            if (mainIds.contains(existRule.getDynamicObject(MAIN_RULE_FIELD).getLong("id"))) {
                provalId1 = entry.getKey();
            }
            if (mainIds.contains(newRule.getDynamicObject(MAIN_RULE_FIELD).getLong("id"))) {
                provalId2 = entry.getKey();
            }
        }
        // Two rules from the same property value do not conflict here.
        if (provalId1 != null && provalId2 != null && !provalId1.equals(provalId2)) {
            // Property value names come from the member property cache of the model stored on the
            // existing rule.
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(existRule.getDynamicObject(MAIN_RULE_FIELD).getLong("model"));
            String pn1 = propCache.getPropertyValue(provalId1).getName(); // 属性值的名称
            String pn2 = propCache.getPropertyValue(provalId2).getName(); // 属性值的名称
            String businessmodelName = null;
            // The business-model name is filled in only for the bgmd model type; otherwise it is
            // passed as null.
            if(CommonUtils.isBgmdModel(controlParam.getBizModel().getId())){
                DynamicObject bussObj = BusinessDataServiceHelper.loadSingle(controlParam.getBizModel().getControlBusModelId(),"eb_businessmodel");
                if(bussObj != null){
                    businessmodelName = bussObj.getString("name");
                }
            }
            // The message names the model, business model, organisation, both property values
            // joined by "、", and the account.
            throw new KDBizException(new ErrorCode("EB090002", ResourceUtils.repeatProp(
                    controlParam.getBizModel().getName(),businessmodelName,
                    entity.getName() , pn1 + "、" + pn2,
                    account.getName())));
        }
    }

    /**
     * Checks whether a business time falls within a rule's effective and invalid dates. Both
     * bounds are inclusive: with effective 100 and invalid 300, times 100 and 300 are inside and
     * 301 is outside.
     */
    private boolean inclusiveTime(DynamicObject rule, Date bizTime) {
        // A missing business time counts as outside every rule.
        if (rule == null || bizTime == null) {
            return false;
        }
        boolean inclusive = true;
        // 获取生失效日期
        Date effectiveDate = rule.getDynamicObject(MAIN_RULE_FIELD).getDate("effectivedate");
        Date invalidDate = rule.getDynamicObject(MAIN_RULE_FIELD).getDate("invaliddate");
        // A rule with no dates is always in force.
        if (effectiveDate == null && invalidDate == null) {
            return true;
        }
        // Each open bound is unlimited on its side, so a rule with only an effective date stays in
        // force from then on.
        if (effectiveDate != null && bizTime.before(effectiveDate)) {
            inclusive = false;
        }
        // Only a time strictly after the invalid date excludes the rule.
        if (invalidDate != null && invalidDate.before(bizTime)) {
            inclusive = false;
        }
        return inclusive;
    }

    /**
     * 查询默认预算控制规则
     *
     * @param modelId 体系id
     * @return 默认预算控制规则
     */
    protected DynamicObject queryDefaultRule(long modelId) {
        // Fetches the model's rule flagged as default with the same header and account fields as
        // the first rule query; the caller treats a null result as "no default rule".
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model.id", "=", modelId));
        // 筛选默认规则
        builder.add(new QFilter("isdefault", "=", '1'));
        // queryOne returns a single row, so only one default is used even if several rows carry
        // the flag.
        return QueryServiceHelper.queryOne("eb_bgcontrolrulemain", RULE_FIELDS_ACCOUNT_MAIN, builder.toArrays());
    }

    /**
     * 从预控规则中获取当前成员
     *
     * @param rule                预控规则
     * @param dimension           维度
     * @param controlParam        预算控制参数
     * @param oboMemNumMapByDimId 逐一分组维度成员map
     * @return 规则中指定的维度成员编码
     */
    public static String getRuleMember(DynamicObject rule, Dimension dimension, IControlParam controlParam, Map<Long, Set<String>> oboMemNumMapByDimId) {
        // Gives the rule's member number for one dimension. For a one-by-one dimension it returns
        // the parameter's own member when that member is in the rule's expanded set, so it
        // matches; otherwise it returns some member of the set, which then fails the equality
        // check in getRule. Other dimensions use the matching dimension-id slot.
        if(rule == null){
            return null;
        }
        // 判断是否为逐一分组维度
        Set<String> oboMemeberNumbers = new HashSet<>(16);
        // The map is per rule; a null map or a missing dimension entry falls through to the slot
        // search.
        if (oboMemNumMapByDimId != null) {
            oboMemeberNumbers = oboMemNumMapByDimId.get(dimension.getId());
        }
        // A one-by-one set with a null member for the dimension leads to the final return null,
        // not to the slot search.
        if (CollectionUtils.isNotEmpty(oboMemeberNumbers)) {
            Member member = controlParam.getMember(true, dimension.getNumber());
            // The first condition repeats the outer check; what decides here is the member.
            if (CollectionUtils.isNotEmpty(oboMemeberNumbers) && member != null) {
                String memberNumber = member.getNumber();
                if (oboMemeberNumbers.contains(memberNumber)) {
                    return memberNumber;
                }else {
                    // HashSet iteration order is unspecified, so which number comes back is not
                    // fixed; it only matters that it differs from the parameter's member.
                    return oboMemeberNumbers.iterator().next();
                }
            }
        }else {
            Long dimId = null;
            // Scans the seven slots for the one whose stored dimension id equals this dimension's
            // id and returns that slot's member number.
            for(int i = 1; i<=7; i++){
                dimId = rule.getDynamicObject(USER_DEFINED_RULE_FIELD).getLong("dimentions.userdefineddimid"+i);
                // An empty dimension part returns null ids, which the null check skips.
                if (dimId!=null && dimId.compareTo(dimension.getId())==0) {
                    return rule.getDynamicObject(USER_DEFINED_RULE_FIELD).getString("dimentions.userdefined"+i+".number");
                }
            }
        }
        return null;
    }

    /**
     * 根据规则来获取逐一分组维度
     * @param ruleIds 规则ids
     * @return
     */
    public static Map<Long, List<Long>> getGroupRuleOboDimIdMap(Set<Long> ruleIds){
        // Returns rule id to one-by-one group dimension ids. Rules with no such dimension have no
        // key, which callers read through CollectionUtils.isNotEmpty.
        Map<Long, List<Long>> oboDimIdMapByRuleId = new HashMap<>(ruleIds.size());
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in",ruleIds));
        // Only group-dimension rows flagged as one-by-one are read.
        builder.add(new QFilter("groupdims.isobodim", "=", true));
        String selectFiles = "id,groupdims.groupdim";
        // The query is not sorted, so id order within each list follows the rows returned.
        DynamicObjectCollection oboDims = QueryServiceHelper.query("eb_bgcontrolrulemain", selectFiles, builder.toArrays(), "");
        if(oboDims != null && !oboDims.isEmpty()) {
            // The grouped map replaces the presized empty map only when rows exist.
            oboDimIdMapByRuleId = oboDims.stream()
                    .collect(Collectors.groupingBy(
                            item -> item.getLong("id"),
                            Collectors.mapping(item -> item.getLong("groupdims.groupdim"), Collectors.toList())
                    ));
        }
        return oboDimIdMapByRuleId;
    }

    /**
     * 从预控规则中获取当前成员
     *
     * @param bizModel      业务模型
     * @param controlScheme 控制方案
     * @param rule          预控规则
     * @param dimension     维度
     * @return 规则中指定的维度成员编码
     */
    public static String getRuleMember(BizModel bizModel, BgControlScheme controlScheme, DynamicObject rule, Dimension dimension) {
        // Finds the slot name the control scheme assigns to the dimension and reads that slot's
        // member number from the rule's dimension part. It returns null when any argument is null
        // or the wrapper lacks the property, so differently shaped objects do not fail.
        if (bizModel != null && controlScheme != null && rule != null){
            // BgControlUtils.getUserDefined decides which slot name holds this dimension for the
            // model and scheme.
            String userDefined = BgControlUtils.getUserDefined(bizModel, controlScheme, dimension);
            if (StringUtils.isNotEmpty(userDefined)) {
                // The slot name becomes a field name of the form "dimentions.<slot>.number",
                // matching the names registered from RULE_FIELDS_USER_DEFINED.
                String fieldKey = "dimentions." + userDefined + ".number";
                // Both property checks are by name; a slot name that is not registered returns
                // null instead of failing on getString.
                if (rule.getDataEntityType().getProperties().get(USER_DEFINED_RULE_FIELD) != null &&
                        rule.getDynamicObject(USER_DEFINED_RULE_FIELD).getDataEntityType().getProperties().get(fieldKey) != null) {
                    return rule.getDynamicObject(USER_DEFINED_RULE_FIELD).getString(fieldKey);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds the import template: rows 0 to 2 hold a title, the model number and the
     * business-model number, and row 3 holds the column headers from getHeaderList, with tips and
     * drop-down lists attached to matching headers.
     */
    @NotNull
    public static XSSFWorkbook createWorkBook(Long modelId, Long bussModelId) {
        // bgmd and BG models take their dimension columns from the business model's control
        // dimensions; other models take all user-defined dimensions.
        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean ebModelFlag = modelCacheHelper.getModelobj().isModelByEB();

        // The workbook has a single sheet with the default name.
        XSSFWorkbook workBook = new XSSFWorkbook();

        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // The header loop later sets every header column to 5000, including column 0, which
        // replaces the 10000 width set here.
        XSSFSheet xssfSheet = workBook.createSheet();
        // This width holds only until the header loop runs.
        xssfSheet.setColumnWidth(0, 10000);
        List<kd.epm.eb.common.cache.impl.Dimension> businessModelList=new ArrayList<>(16);
        // 业务模型对应的自定义维
        List<DynamicObject> userDefineDimensionList = new ArrayList<>(16);
        // Only one of the two lists gets filled; getHeaderList reads the one that matches the same
        // model test.
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            businessModelList = getBusinessModelList(modelId, bussModelId);
        } else { // 申报模型
            userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId,true);
        }
        // The header list is built before any rows, so its order sets the column positions.
        List<String> headerList = getHeaderList(modelId, bgmdModelFlag, businessModelList, userDefineDimensionList);

        // 前三行为体系与业务模型信息
        for (int i = 0; i < 3; i++) {
            // Every one of the three rows gets cells 0 and 1, even where a cell stays empty.
            XSSFRow headerRow1 = xssfSheet.createRow(i);
            XSSFCell cell0 = headerRow1.createCell(0, CellType.STRING);
            XSSFCell cell1 = headerRow1.createCell(1, CellType.STRING);
            // Row 0 carries only the title text.
            if (i == 0) {
                cell0.setCellValue(ResManager.loadKDString("控制方式设置", "BgControlRuleUtils_15", "epm-eb-business"));
            }
            if (i == 1) {
                cell0.setCellValue(ResManager.loadKDString("体系编码*", "BgControlRuleUtils_16", "epm-eb-business"));
                cell1.setCellValue(modelCacheHelper.getModelobj().getNumber());
            }
            if (i == 2) {
                // For EB models the business-model row gets a label with no value and is hidden
                // with zero height.
                if (ebModelFlag) {
                    cell0.setCellValue(ResManager.loadKDString("业务模型编码*", "BgControlRuleUtils_17", "epm-eb-business"));
                    // Hidden rows stay in the file and keep their cell values.
                    headerRow1.setZeroHeight(true);
                }
                // For bgmd and BG models the row holds the business-model number read from cache,
                // or an empty cell when the id loads nothing, and is also hidden.
                if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
                    cell0.setCellValue(ResManager.loadKDString("业务模型编码*", "BgControlRuleUtils_17", "epm-eb-business"));
                    DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(bussModelId, "eb_businessmodel");
                    if (object != null) {
                        cell1.setCellValue(object.getString("number"));
                    } else {
                        cell1.setCellValue("");
                    }
                    cell1.setCellStyle(style);
                    headerRow1.setZeroHeight(true);
                }
                // Row 2's label cell is styled whichever branch ran.
                cell0.setCellStyle(style);
            }
        }
        // 第四行为列头
        XSSFRow headerRow1 = xssfSheet.createRow(3);

        // Tips and combos are attached by comparing each header with the localized label texts, so
        // headers and labels must come from the same resource keys.
        for (int i = 0; i < headerList.size(); i++) {
            String columnName = headerList.get(i);
            // Overrides the width set for column 0 above.
            xssfSheet.setColumnWidth(i, 5000);
            XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
            cell.setCellValue(columnName);
            cell.setCellStyle(style);
            // Fetched once per header cell; the same utility serves tips and drop-downs.
            FileImportUtils fileImportUtils = FileImportUtils.getInstance();
            if(getGroupDimCn().equals(columnName)){
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，分组控制方式时可填预算控制维度中的自定义维度，可多选用逗号分隔，填写格式维度名称#维度编码", "BgControlRuleUtils_0", "epm-eb-business"));
            }
            if(getOboDimCn().equals(columnName)){
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，填写要求与分组维度一致，不能与分组维度的已选维度相同。逐一分组维度的成员及范围填在对应的维度列，可多选用逗号分隔，维度成员名称填写格式维度成员名称#维度成员范围名称，范围名称仅可选所有下级_含自己（50）或所有下级_仅明细成员（90）。维度成员编码填写格式维度成员编码#维度成员范围编码，范围编码仅可选50或90", "BgControlRuleUtils_1", "epm-eb-business"));
            }
            if(getGroupDimGroupByNameCn().equals(columnName)){
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，可多选用逗号分隔，填写格式维度成员名称#维度成员名称，如果分组维度是大排列组合，无需填写分组维度组合名称；如果分组维度不是大排列组合，则需要填写分组维度组合名称，按照所填的维度组合生成分组成员记录。", "BgControlRuleUtils_2", "epm-eb-business"));
            }
            if(getGroupDimGroupByNumberCn().equals(columnName)){
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("非必填项，可多选用逗号分隔，填写格式：维度成员编码#维度成员编码，如果分组成员是分组维度的大排列组合，无需填写分组维度组合编码；如果分组成员不是大排列组合，则需要填写分组维度组合编码，按照所填的维度组合生成分组成员记录。", "BgControlRuleUtils_3", "epm-eb-business"));
            }
            // This label uses a resource key from another module; it must match the one
            // getHeaderList adds, or the tip is not attached.
            if(ResManager.loadKDString("适用组织属性编码", "RuleControlImportPlugin_78", "epm-eb-formplugin").equals(columnName)){
                fileImportUtils.setCellTips(cell, ResManager.loadKDString("如果多属性分类的成员编码重复，则需要标注属性分类，格式：分类编码!成员编码；如果未标注属性分类编码，则同时匹配多属性分类的相同编码成员。", "BgControlRuleUtils_18", "epm-eb-business"));
            }
            // The drop-down offers each period-classification enum's name in enum order.
            if (getPeriodClassifyCn().equals(columnName)) {
                String[] periodClassifyArray = Arrays.stream(RulePeriodClassifyEnum.values())
                        .map(RulePeriodClassifyEnum::getName)
                        .toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, periodClassifyArray);
            }
            if (getControlTypeCn().equals(columnName)) {
                String[] controlTypeArray = Arrays.stream(RuleControlTypeEnum.values())
                        .map(RuleControlTypeEnum::getName)
                        .toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, controlTypeArray);
            }
        }
        return workBook;
    }

    /**
     * Fixed leading columns, then two columns per dimension, then fixed trailing columns. A
     * dimension named "Project" numbered "PJ" adds "Project#PJ.name" and "Project#PJ.number".
     */
    @NotNull
    public static List<String> getHeaderList(Long modelId, boolean bgmdModelFlag, List<kd.epm.eb.common.cache.impl.Dimension> businessModelList, List<DynamicObject> userDefineDimensionList) {
        // 列头
        List<String> headerList = new ArrayList<>(16);
        // These five columns always come first, whatever the model type.
        headerList.add(ResManager.loadKDString("分组控制名称", "BgControlRuleUtils_4", "epm-eb-business"));
        headerList.add(getGroupDimCn());
        headerList.add(getOboDimCn());
        headerList.add(ResManager.loadKDString("科目名称（可多选用逗号分隔）", "BgControlRuleUtils_5", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("科目编码*（可多选用逗号分隔）", "BgControlRuleUtils_6", "epm-eb-business"));
        // Repeats createWorkBook's test, so the list it filled is the one read here.
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            StringBuilder sb = new StringBuilder();
            // Columns follow list order, which getBusinessModelList sorts by sequence.
            for (int i = 0; i < businessModelList.size(); i++) {
                StringBuilder temp = new StringBuilder();
                kd.epm.eb.common.cache.impl.Dimension dimension = businessModelList.get(i);
                // temp holds the shared "name#number." prefix for both of a dimension's columns.
                temp.append(dimension.getName()).append('#').append(dimension.getNumber()).append('.');
                // sb is cleared after each use, so each header is just the prefix plus its suffix.
                headerList.add(sb.append(temp).append("name").toString());
                sb.delete(0, sb.length());
                headerList.add(sb.append(temp).append("number").toString());
                sb.delete(0, sb.length());
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < userDefineDimensionList.size(); i++) {
                StringBuilder temp = new StringBuilder();
                DynamicObject object = userDefineDimensionList.get(i);
                temp.append(object.getString("name")).append('#').append(object.getString("number")).append('.');
                headerList.add(sb.append(temp).append("name").toString());
                sb.delete(0, sb.length());
                headerList.add(sb.append(temp).append("number").toString());
                sb.delete(0, sb.length());
            }
        }

        headerList.add(getPeriodClassifyCn());
        headerList.add(getControlTypeCn());
        headerList.add(ResManager.loadKDString("柔性系数*", "BgControlRuleUtils_9", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("是否允许超预算*", "BgControlRuleUtils_10", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("适用组织编码", "BgControlRuleUtils_11", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("适用组织", "BgControlRuleUtils_12", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("适用组织属性编码", "RuleControlImportPlugin_78", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("适用组织属性", "RuleControlImportPlugin_79", "epm-eb-formplugin"));
        headerList.add(getGroupDimGroupByNameCn());
        headerList.add(getGroupDimGroupByNumberCn());
        headerList.add(ResManager.loadKDString("说明", "RuleControlListPlugin_63", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("生效日期", "BgControlRuleUtils_13", "epm-eb-business"));
        headerList.add(ResManager.loadKDString("失效日期", "BgControlRuleUtils_14", "epm-eb-business"));
        return headerList;
    }

    /**
     * Returns the user-defined dimensions in the business model's control dimensions, sorted by
     * sequence. The list is empty for a null or zero model id and for models that are neither bgmd
     * nor BG.
     */
    public static List<kd.epm.eb.common.cache.impl.Dimension> getBusinessModelList(Long modelId, Long bussModelId){
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions = new ArrayList<>(10);
        // A null or zero model id returns the empty list without any query.
        if (modelId!=null && modelId!=0L ){

            // The same model test as in createWorkBook; other models return the empty list.
            if (CommonUtils.isBgmdModel(modelId)
                    || ModelUtil.isBGModel(modelId)) {
                // 取业务模型控制维度中的自定义维度
                dimensions = new ArrayList<>(10);
                DynamicObject model = ModelUtils.getModel(modelId);
                // 参数准备
                QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
                // Without a business-model id, entries of every business model of the model are
                // read, and a dimension listed under several of them is added once per listing.
                if (IDUtils.isNotEmptyLong(bussModelId)) {
                    qFilter.and(new QFilter("businessmodel", "=", bussModelId));
                }
                // One row per control-dimension entry.
                DynamicObjectCollection query = QueryServiceHelper
                        .query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{qFilter});
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                for (DynamicObject dynamicObject : query) {
                    long dimId = dynamicObject.getLong("entryentity.dimensionid");
                    kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimId);
                    // Keeps only dimensions whose member model is the user-defined member tree.
                    if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
                        dimensions.add(dimension);
                    }
                }
                // Sorting by sequence fixes the order of the dimension column pairs in the
                // template.
                dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
            }
        }
        return dimensions;
    }

    /**
     * Reads, for the given organisation numbers in this model, each organisation's property value
     * id with its number, the value name and the property id. Callers use "fpropertyvalueid" and
     * "fnumber" from each row map.
     */
    private List<Map<String, Object>> getPropValueId(Long modelId, Set<String> orgNums){
        List<Map<String, Object>> proList = new ArrayList<>(16);
        // Joins organisation structure, member property value and custom property value tables by
        // id.
        StringBuilder sql = new StringBuilder("select b.fpropertyvalueid,a.fnumber,c.fname,c.fpropertyid from t_eb_structofent a,t_eb_memberpropertyvalue b,t_eb_custompropertyvalue c ");
        sql.append("where a.fid = b.fid and b.fpropertyvalueid = c.fid and a.fmodelid = ");
        sql.append(modelId);
        sql.append(" and a.fnumber in (");
        // 组织编码以参数方式传入
        List<Object> params = new ArrayList<>(orgNums.size() + 1);
        // With no organisation numbers, a single placeholder keeps the IN list syntactically
        // valid.
        if (orgNums.isEmpty()) {
            sql.append('?');
            params.add("");
        } else {
            // One placeholder per organisation number, so the numbers are passed as bound
            // parameters rather than written into the SQL.
            sql.append(String.join(",", Collections.nCopies(orgNums.size(), "?")));
            params.addAll(orgNums);
        }
        sql.append(")");
        // The dataset is closed by try-with-resources after being turned into a list of maps.
        try (DataSet ds = DB.queryDataSet("dimensionproperty", DBRoute.of("epm"),
                sql.toString(), params.toArray())) {
            // A null dataset gives an empty list rather than null.
            if (ds == null) {
                return proList;
            } else {
                return CommonServiceHelper.transDataSet(ds);
            }
        }
    }

    /**
     * For each rule, maps every one-by-one group dimension to the member numbers covered by its
     * ranges. Rules with no one-by-one dimension are absent from the result, which
     * handleRuleOboDimsAndOboMemMap and getRuleMember treat as "no restriction".
     */
    public static Map<Long, Map<Long, Set<String>>> getGroupRuleOboMemberNumberMapByRuleIds(Set<Long> ids){
        Map<Long, Map<Long, Set<String>>> oboMemberNumberMapByRuleId = new HashMap<>(ids.size());
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", ids));
        // Only rules with a dimension flagged as one-by-one return rows.
        builder.add(new QFilter("groupdims.isobodim", "=", true));
        String selectFiles = "id,model,bussmodel,groupdims.groupdim.id,groupdims.groupdim.number,"
                +"obomemranges.obomember.id,obomemranges.obomember.number,obomemranges.obodim.id,"+
                "obomemranges.obodim.number,obomemranges.memrange";
        // Each row pairs one group-dimension row with one member-range row of the same rule.
        DynamicObjectCollection oboMemberRanges = QueryServiceHelper.query("eb_bgcontrolrulemain", selectFiles, builder.toArrays(), "");
        if (oboMemberRanges != null && !oboMemberRanges.isEmpty()) {
            Map<Long, List<DynamicObject>> grpOboMemberRangeMapByRuleId = oboMemberRanges.stream().collect(
                    Collectors.groupingBy(item -> item.getLong("id")));
            // The view id is used to expand members in the view that the business model sets for
            // the dimension.
            Long viewId = 0L;
            for (Entry<Long, List<DynamicObject>> entry : grpOboMemberRangeMapByRuleId.entrySet()) {
                Long ruleId = entry.getKey();
                List<DynamicObject> oboMemsByRule = entry.getValue();
                // Model and business model are header fields, so the first row of a rule stands
                // for all of them.
                long modelId = oboMemsByRule.get(0).getLong("model");
                long bussModel = oboMemsByRule.get(0).getLong("bussmodel");
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                // Groups the rule's rows by group dimension so each dimension gets its own member
                // set.
                Map<Long, List<DynamicObject>> grpOboMemberRangeMap = oboMemsByRule.stream().collect(
                        Collectors.groupingBy(item -> item.getLong("groupdims.groupdim.id")));
                Map<Long, Set<String>> oboMemberNumberMap = new HashMap<>(16);
                for (Entry<Long, List<DynamicObject>> oboMemEntry : grpOboMemberRangeMap.entrySet()) {
                    Long oboDimId = oboMemEntry.getKey();
                    List<DynamicObject> oboMems = oboMemEntry.getValue();
                    kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(oboDimId);
                    // The view is looked up only when the rule has a business model.
                    if (IDUtils.isNotEmptyLong(bussModel)) {
                        viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bussModel, dimension.getNumber());
                    }
                    Set<kd.epm.eb.common.cache.impl.Member> members = new HashSet<>(16);
                    Set<String> memberNumbers = new HashSet<>(16);
                    for (DynamicObject oboMem : oboMems) {
                        // A range row that belongs to this same dimension and names a member is
                        // expanded by its stored range code, parsed as an integer and mapped
                        // through RangeEnum.
                        if (IDUtils.equals(oboMem.getLong("groupdims.groupdim.id"), oboMem.getLong("obomemranges.obodim.id"))
                                && IDUtils.isNotEmptyLong(oboMem.getLong("obomemranges.obomember.id"))) {
                            // The set removes members reached through overlapping ranges.
                            members.addAll(modelCacheHelper.getMember(oboMem.getString("obomemranges.obodim.number"), viewId,
                                    oboMem.getString("obomemranges.obomember.number"),
                                    RangeEnum.getRangeByVal(Integer.parseInt(oboMem.getString("obomemranges.memrange"))).getIndex()));
                        } else {
                            // Otherwise, the member whose number equals the dimension's number is
                            // expanded with RangeEnum.ALL.
                            members.addAll(modelCacheHelper.
                                    getMember(oboMem.getString("groupdims.groupdim.number"), viewId, oboMem.getString("groupdims.groupdim.number"), RangeEnum.ALL.getIndex()));
                        }
                    }
                    // Only member numbers are kept, since getRuleMember compares numbers.
                    memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    oboMemberNumberMap.put(oboDimId, memberNumbers);
                }
                oboMemberNumberMapByRuleId.put(ruleId, oboMemberNumberMap);
            }
        }
        return oboMemberNumberMapByRuleId;
    }
}
