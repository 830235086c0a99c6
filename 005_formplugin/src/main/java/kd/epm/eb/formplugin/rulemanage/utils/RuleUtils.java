package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleErrorPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleUtils {

    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 自增id得页面缓存key
     */
    public static final String epm_rule_auto_increment = "epm_rule_auto_increment";
    /**
     *  modelid
     */
    public static final String modelid = "modelid";

    // parentPage
    public static final String parentpageid = "parentpageid";
    // 互斥页面formid
    public static final String formId = "formId";

    /**
     * 规则互斥锁的cache的key
     */
    public static final String RULE_MUTEX_KEY_STRING = "RULE_MUTEX_KEY_STRING";

    /**
     * edit
     */
    public static final String SUFFIX_EDIT = ".edit";

    /**
     * 产生引用关系
     * @param modelLong 模型标识
     */
    public static void createMemberReference(Long modelLong) {
        // 获取模型下所有的规则
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid"})
                .whereEqual("fmodel", modelLong)
                .toRowList();
        // No rules in the model means no references to create.
        if(CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }
        // 遍历
        for(EbBizruleset ebBizruleset : ebBizrulesetList){
            /**
             * run 出现异常就不做任何事件 继续执行
             */
            LambdaUtils.run(() -> {
                // 构建规则
                List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ebBizruleset.getIdLong()));
                if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
                    return;
                }
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleManageRowPojoList);
                if(CollectionUtils.isEmpty(memberQuoteDaoList)){
                    return;
                }
                // 产生引用
                QuoteSave.get().save(memberQuoteDaoList);
            }, throwable -> LambdaUtils.doNothing());
        }
    }

    /**
     * 获取所有存在异常的规则
     * @param ebBizrulesetMap 所有的业务规则
     * @param ebBizruleformulaaccList 所有的规则公式
     * @return 所有异常的规则
     */
    public static Map<String, RuleErrorPojo> getRuleErrorPojoMap(Map<String, EbBizruleset> ebBizrulesetMap, List<EbBizruleformulaacc> ebBizruleformulaaccList) {
        // Returns null rather than an empty map when there are no rules.
        // getTipNotificationStringList treats both alike.
        if(MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        // 构建返回对象
        Map<String, RuleErrorPojo> ruleErrorPojoMap = new LinkedHashMap<>(16);

        // 取第一个规则
        EbBizruleset firstEbBizruleset = ebBizrulesetMap.values().iterator().next();
        // 获取模型标识
        Long modelLong = firstEbBizruleset.getModelLong();
        if(modelLong == null) {
            return null;
        }
        // 获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelLong, true);
        for(Map.Entry<String,EbBizruleset> entry : ebBizrulesetMap.entrySet()) {
            // 获取规则id
            String ruleIdString = entry.getKey();
            EbBizruleset ebBizruleset = entry.getValue();
            // 维度及维度成员为空
            if(StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
                continue;
            }
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
            });
            for(FormulaCondition formulaCondition : formulaConditionList) {
                // 校验维度是否存在
                Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
                if(dimension == null) {
                    // One RuleErrorPojo per rule id, created on the first problem found. Later
                    // problems for the same rule append to its lists. The LinkedHashMap keeps rule
                    // insertion order until sorting.
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new LinkedList<>();
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionIdLong(formulaCondition.getDimension());
                    dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                    dimensionPojoList.add(dimensionPojo);
                } else {
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if(CollectionUtils.isEmpty(memberConditionList)){
                        continue;
                    }
                    // 校验维度成员是否存在
                    for(MemberCondition memberCondition : memberConditionList){
                        // 维度成员是属性或模板变量，跳过
                        if(memberCondition.isProp() || TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(),dimension.getNumber())){
                            continue;
                        }
                        Member member = dimension.getMember(memberCondition.getNumber());
                        if(member == null) {
                            RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                            ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                            ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                            List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                            if(memberPojoList == null) {
                                memberPojoList = new LinkedList<>();
                                ruleErrorPojo.setMemberPojoList(memberPojoList);
                            }
                            DimensionPojo dimensionPojo = new DimensionPojo();
                            dimensionPojo.setDimensionNumberString(formulaCondition.getDimensionNumber());
                            MemberPojo memberPojo = new MemberPojo();
                            memberPojo.setMemberIdLong(ObjUtils.getLong(memberCondition.getId()));
                            memberPojo.setDimensionPojo(dimensionPojo);
                            memberPojo.setMemberNumberString(memberCondition.getNumber());
                            memberPojoList.add(memberPojo);
                        }
                    }
                }
            }
        }

        // ebBizruleformulaaccList must not be null once the rule map is non-empty. It is iterated
        // without a check.
        for(EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
            if(StringUtils.isBlank(ebBizruleformulaacc.getDimenstionjsonfixString())) {
                continue;
            }
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);
            if(CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            String ruleIdString = ObjUtils.getString(ebBizruleformulaacc.getRuleidLong());
            // The formula's rule id must be a key of ebBizrulesetMap. The error branches below
            // dereference ebBizruleset without a null check.
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleIdString);
            for(FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // Variables, and members recognised by TemplateVarCommonUtil as template
                // variables, are not model members. They are skipped before the dimension check,
                // so they never count as errors.
                if(Boolean.TRUE.equals(formulaMemberDto.getVariable()) || TemplateVarCommonUtil.checkIsVar(formulaMemberDto.getNumber(), formulaMemberDto.getDimNumber())) {
                    continue;
                }
                // 校验维度是否存在
                Dimension dimension = modelCache.getDimension(formulaMemberDto.getDimNumber());
                if(dimension == null) {
                    RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                    ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                    ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                    List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
                    if (dimensionPojoList == null) {
                        dimensionPojoList = new LinkedList<>();
                        ruleErrorPojo.setDimensionPojoList(dimensionPojoList);
                    }
                    DimensionPojo dimensionPojo = new DimensionPojo();
                    dimensionPojo.setDimensionNumberString(formulaMemberDto.getDimNumber());
                    dimensionPojoList.add(dimensionPojo);
                } else {
                    // 校验维度成员是否存在
                    Member member = dimension.getMember(formulaMemberDto.getNumber());
                    if(member == null) {
                        RuleErrorPojo ruleErrorPojo = ruleErrorPojoMap.computeIfAbsent(ruleIdString, k->new RuleErrorPojo());
                        ruleErrorPojo.setBizctrlrangeIdLong(ebBizruleset.getBizctrlrangeidLong());
                        ruleErrorPojo.setRuleNumberString(ebBizruleset.getNumberString());
                        List<MemberPojo> memberPojoList = ruleErrorPojo.getMemberPojoList();
                        if(memberPojoList == null) {
                            memberPojoList = new LinkedList<>();
                            ruleErrorPojo.setMemberPojoList(memberPojoList);
                        }
                        DimensionPojo dimensionPojo = new DimensionPojo();
                        dimensionPojo.setDimensionNumberString(dimension.getNumber());
                        MemberPojo memberPojo = new MemberPojo();
                        memberPojo.setMemberIdLong(formulaMemberDto.getId());
                        memberPojo.setDimensionPojo(dimensionPojo);
                        memberPojo.setMemberNumberString(formulaMemberDto.getNumber());
                        memberPojoList.add(memberPojo);
                    }
                }
            }
        }

        // Resolving control-range names is best effort. Any failure inside this block is swallowed
        // by LambdaUtils.run, and the error map is still returned without names.
        LambdaUtils.run(() -> {
            if(MapUtils.isEmpty(ruleErrorPojoMap)){
                return;
            }
            Set<Long> bizctrlrangeIdLongSet = ruleErrorPojoMap.values().stream()
                    .map(RuleErrorPojo::getBizctrlrangeIdLong)
                    .filter(item -> item != null && item > 0)
                    .collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(bizctrlrangeIdLongSet)){
                return;
            }
            // 模型范围
            Map<String, Map<String, Object>> businessmodelRowMap = DbUtils.getColumnRowMap(
                    "t_eb_businessmodel",
                    DBRoute.of("epm"),
                    StrUtils.format("select fid,fname from t_eb_businessmodel where fid in {}", DbUtils.getInValueString(bizctrlrangeIdLongSet)),
                    null,
                    "fid"
            );
            if(MapUtils.isEmpty(businessmodelRowMap)){
                return;
            }
            for(RuleErrorPojo ruleErrorPojo : ruleErrorPojoMap.values()){
                Long bizctrlrangeIdLong = ruleErrorPojo.getBizctrlrangeIdLong();
                if(bizctrlrangeIdLong == null){
                    continue;
                }
                // Rows are keyed by the "fid" column as a string, so the Long id is converted with
                // ObjUtils.getString before lookup.
                Map<String, Object> businessmodelMap = businessmodelRowMap.get(ObjUtils.getString(bizctrlrangeIdLong));
                if(MapUtils.isEmpty(businessmodelMap)){
                    continue;
                }
                ruleErrorPojo.setBizctrlrangeNameString(ObjUtils.getString(businessmodelMap.get("fname")));
            }
        });

        return ruleErrorPojoMap;
    }

    /**
     * 构建异常提示消息
     * @param ruleErrorPojoMap 所有异常的规则
     * @return 异常提示消息
     */
    public static List<String> getTipNotificationStringList(Map<String, RuleErrorPojo> ruleErrorPojoMap) {
        if(MapUtils.isEmpty(ruleErrorPojoMap)) {
            return null;
        }
        // 按规则编码排序
        List<RuleErrorPojo> ruleErrorPojoArrayList = new ArrayList<>(ruleErrorPojoMap.values());
        final int ruleErrorPojoArrayListSizeInt = ruleErrorPojoArrayList.size();
        ruleErrorPojoArrayList = ruleErrorPojoArrayList.stream()
                .sorted(
                        Comparator.comparing(ruleErrorPojo -> {
                            String ruleNumberString = ruleErrorPojo.getRuleNumberString();
                            if(StringUtils.isBlank(ruleNumberString)){
                                return ruleErrorPojoArrayListSizeInt;
                            }
                            String[] itemNumberStringArray = ruleNumberString.split(":");
                            if(ArrayUtils.isEmpty(itemNumberStringArray)){
                                return ruleErrorPojoArrayListSizeInt;
                            }
                            ruleNumberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                            // 去除前缀0.
                            ruleNumberString = ruleNumberString.replaceAll("^(0+)","");
                            if(!NumberUtils.isCreatable(ruleNumberString)){
                                return ruleErrorPojoArrayListSizeInt;
                            }
                            return NumberUtils.createInteger(ruleNumberString);
                        })
                ).collect(Collectors.toList());
        List<String> tipNotificationStringList = new ArrayList<>(16);
        // These four header lines are always emitted before any rule lines, so a non-null result
        // is never empty. Callers treat "non-empty" as "errors exist".
        tipNotificationStringList.add(ResManager.loadKDString("下列业务规则有问题，数据修复方案", "RuleManageQueryOp_1", "epm-eb-formplugin", new Object[]{}));
        tipNotificationStringList.add(ResManager.loadKDString("如果不需要对应的规则,在规则列表中删除对应的规则即可", "RuleManageQueryOp_3", "epm-eb-formplugin", new Object[]{}));
        tipNotificationStringList.add(ResManager.loadKDString("如果仍需要对应的规则,则请先创建以下维度或维度成员", "RuleManageQueryOp_2", "epm-eb-formplugin", new Object[]{}));
        tipNotificationStringList.add(ResManager.loadKDString("注：允许下列业务规则以只读方式打开以便截图保存", "RuleManageQueryOp_8", "epm-eb-formplugin", new Object[]{}));
        // The loop bound is the pre-sort size, which is safe because sorting keeps every element.
        // The 1-based index i + 1 is the number shown in each "%1.业务规则" line, so it follows the
        // sorted order.
        for(int i = 0;i < ruleErrorPojoArrayListSizeInt;i++) {
            RuleErrorPojo ruleErrorPojo = ruleErrorPojoArrayList.get(i);
            List<DimensionPojo> dimensionPojoList = ruleErrorPojo.getDimensionPojoList();
            tipNotificationStringList.add(ResManager.loadResFormat("%1.业务规则:%2", "RuleManageQueryOp_4", "epm-eb-formplugin", i + 1, ruleErrorPojo.getRuleNumberString()));
            if(StringUtils.isNotBlank(ruleErrorPojo.getBizctrlrangeNameString())){
                tipNotificationStringList.add(ruleErrorPojo.getBizctrlrangeNameString());
            }
            if(CollectionUtils.isNotEmpty(dimensionPojoList)) {
                // Dimension and member numbers are collected into sets. This removes duplicates
                // reported by several conditions or formulas, and the output order is not defined.
                String dimensionString = String.join(",",dimensionPojoList.stream().map(DimensionPojo::getDimensionNumberString).collect(Collectors.toSet()));
                tipNotificationStringList.add(ResManager.loadResFormat("维度不存在:%1","RuleManageQueryOp_6","epm-eb-formplugin",dimensionString));
            }
            // 只有维度异常的规则没有成员列表
            List<MemberPojo> withoutVariableMemberPojoList = ruleErrorPojo.getMemberPojoList() == null ? new ArrayList<>() : ruleErrorPojo.getMemberPojoList().stream()
                    .filter(item -> !Boolean.TRUE.equals(item.getVariableBoolean())
                            && !Boolean.TRUE.equals(item.getPropBoolean())
                            && StringUtils.isNotBlank(item.getMemberNumberString()))
                    .collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(withoutVariableMemberPojoList)) {
                String memberString = String.join(",",withoutVariableMemberPojoList.stream().map(item -> item.getDimensionPojo().getDimensionNumberString() + "->" + item.getMemberNumberString()).collect(Collectors.toSet()));
                tipNotificationStringList.add(ResManager.loadResFormat("维度成员不存在:%1","RuleManageQueryOp_7","epm-eb-formplugin",memberString));
            }

        }
        return tipNotificationStringList;
    }

    /**
     * 检测是否存在异常的规则，存在则弹出提示
     * @param modelIdLong 模型标识
     * @param formView 表单视图
     * @return 是否存在异常的规则
     */
    public static boolean checkExistErrorBoolean(Long modelIdLong, IFormView formView) {
        // Rules whose fruletype is '1' are excluded. The formula query below uses the same filter
        // as a subquery, so both sides cover the same rule set.
        Map<String, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fperiodoffset", "fusescope", "fnumber","fbizctrlrangeid", "fmodel"})
                // 主规则
                .whereAppend(new String[]{"fmodel", "= ?", "and", "fruletype<> '1'"})
                // modelId
                .paramNumber(new Number[]{modelIdLong})
                // 执行
                .toStringRowMap("fid");
        List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field(new String[]{"fruleid", "fmemberkey", "fdimenstionjsonfix"})
                .whereAppend(new String[]{"fruleid", "in","(","select","fid","from","t_eb_bizruleset","where","fmodel","= ?", "and", "fruletype", "<> '1')"})
                .paramNumber(new Number[]{modelIdLong})
                .toRowList();

        // 校验公式关联维度及维度成员
        Map<String, RuleErrorPojo> ruleErrorPojoMap = getRuleErrorPojoMap(ebBizrulesetMap, ebBizruleformulaaccList);

        // 构建消息提示
        List<String> tipNotificationStringList = getTipNotificationStringList(ruleErrorPojoMap);

        // 消息提示框
        if(!CollectionUtils.isEmpty(tipNotificationStringList) && formView != null) {
            // 构建提示对象
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            dynamicAlertPojo.setTitleString(ResManager.loadKDString("维度及维度成员检测结果","RuleManageQueryOp_9","epm-eb-formplugin", new Object[]{}));
            dynamicAlertPojo.setMessageString(String.join("\n",tipNotificationStringList));
            // "know" sets the alert to a single acknowledge action. The method returns true right
            // after opening it.
            dynamicAlertPojo.setOperationTypeString("know");
            // 提示
            DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
            // true means at least one rule references a missing dimension or member.
            return true;
        }
        return false;
    }

}
