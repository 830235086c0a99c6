package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    public static int getDetailRange(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        // The view is chosen by the dimension's own number, so the map must be keyed by dimension
        // number. A missing key passes a null view id.
        Long viewId = viewMap.get(dimension.getNumber());
        List<Member> allMembers = dimension.getAllMembers(viewId);
        // Counts distinct leaf member numbers in the dimension's view. A number shared by several
        // leaf members is counted once.
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
        return collect.size();
    }

    public static RuleManageRowPojo getFocusRuleManageRowPojo(String focusRuleIdLongString, ModelPojo modelPojo) {
        // The focus id is the receiver of equals, so it must not be null. The overload below
        // guarantees a non-blank id.
        return LambdaUtils.getTarget(modelPojo.getRuleManageRowPojoList(), item -> focusRuleIdLongString.equals(item.getIdString()));
    }

    public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
        // Returns null for a missing model or a blank focus id instead of searching.
        if (modelPojo == null) {
            return null;
        }
        String focusIdString = modelPojo.getFocusIdString();
        if (StringUtils.isBlank(focusIdString)) {
            return null;
        }
        return getFocusRuleManageRowPojo(focusIdString, modelPojo);
    }

    public static List<RuleRefMember> getRuleRefMember2(Long modelIdLong, List<Long> ruleIdLongList) {
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }
        List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(originRuleManageRowPojoList)) {
            return null;
        }


        // Sized for the input ids, but rules with no MEMBER-type quotes are skipped. The result
        // can therefore be shorter than the input, or empty. Null is returned only for empty input
        // or when no rows are found.
        List<RuleRefMember> ruleRefMemberList = new ArrayList<>(ruleIdLongList.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : originRuleManageRowPojoList) {
            List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(Lists.newArrayList(ruleManageRowPojo));
            if (memberQuoteDaoList == null || memberQuoteDaoList.isEmpty()) {
                continue;
            }
            // Only direct member references count here. Other quote types are dropped before the
            // dimension lookup.
            memberQuoteDaoList = memberQuoteDaoList.stream().filter(item -> MemberTypeEnum.MEMBER == item.getMemberType()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                continue;
            }
            RuleRefMember ruleRefMember = new RuleRefMember(ObjUtils.getLong(ruleManageRowPojo.getIdString()));
            ruleRefMemberList.add(ruleRefMember);
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

            for (MemberQuoteDao memberQuoteDao : memberQuoteDaoList) {
                // Quotes whose dimension or member no longer resolves in the model cache are
                // skipped silently instead of failing the whole rule.
                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                if (dimension == null) {
                    continue;
                }

                Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(memberQuoteDao.getDatasetId());
                Long viewIdLong = viewsByBusModel.get(dimension.getNumber());
                Member member = dimension.getMember(memberQuoteDao.getResourceId());
                if (member == null) {
                    continue;
                }
                // Keeps one entry per dimension number. The view id is fixed by the first quote
                // seen for that dimension. Later quotes for the same dimension only add member
                // numbers, even if their dataset maps to another view.
                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                        v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewIdLong));
                ruleViewRefMember.getMembers().add(member.getNumber());
            }
        }

        return ruleRefMemberList;
    }

    @Deprecated
    public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }

        // Rules are restricted to the given model here. The formula and function queries below
        // filter only by rule id, but their results are read only for rule ids present in this
        // map.
        Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid")
                .where("{} = {} and {} in {}", "fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList))
                .toLongRowMap("fid");
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field("fruleid", "fmemberkey", "fdimenstionjsonfix")
                .whereIn("fruleid", ruleIdLongList)
                .toRowList()
                .stream()
                .collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field("fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype", "ffunctioninfostr")
                .whereIn("fruleid", ruleIdLongList).toRowList();
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionList);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
            RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
            ruleRefMemberList.add(ruleRefMember);
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
            EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();

            // The view map includes base views, so members can be resolved in dimensions that are
            // not bound to the business model directly.
            Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizmodelId);
            // The use-scope conditions, formula accounts and functions below all add into the same
            // refMemberMap for this rule. A dimension referenced by more than one source gets a
            // single merged member set.
            LambdaUtils.run(() -> {
                String usescopeString = ebBizruleset.getUsescopeString();
                if (StringUtils.isBlank(usescopeString)) {
                    return;
                }
                // The use scope is stored as JSON of FormulaCondition objects. A blank scope or an
                // empty list contributes no members.
                List<FormulaCondition> formulaConditionList =
                    JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
                    });
                if (CollectionUtils.isEmpty(formulaConditionList)) {
                    return;
                }
                for (FormulaCondition formulaCondition : formulaConditionList) {
                    Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberConditionList)) {
                        continue;
                    }
                    for (MemberCondition memberCondition : memberConditionList) {
                        // A property condition stands for every member holding that property
                        // value. A plain condition resolves one member by number in the rule's
                        // view.
                        if (memberCondition.isProp()) {
                            // Property members are looked up by the key
                            // "dimensionNumber!propertyLongNumber". For example, dimension
                            // "Entity" and long number "Region.East" give "Entity!Region.East".
                            // The property cache expands this to the matching member numbers.
                            Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(memberPropCache,
                                String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                    viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
                        } else {
                            Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), memberCondition.getNumber());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                    viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        }
                    }
                }
            });

            LambdaUtils.run(() -> {
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ebBizrulesetEntry.getKey());
                if (CollectionUtils.isEmpty(ebBizruleformulaaccList)) {
                    return;
                }
                for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                    String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
                    if (StringUtils.isBlank(dimenstionjsonfixString)) {
                        continue;
                    }
                    // The fixed dimension JSON is parsed as an array of FormulaMemberDto. A blank
                    // string or an empty array adds nothing.
                    List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
                    if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                        continue;
                    }
                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                        // Variable members have no fixed member to record, so they are skipped.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            continue;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }
                        Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), formulaMemberDto.getNumber());
                        if (member == null) {
                            continue;
                        }
                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                viewsByBusModel.get(dimension.getNumber())));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            LambdaUtils.run(() -> {
                // Rules with no stored functions have no entry in this map and add nothing from
                // this step.
                if (MapUtils.isEmpty(functionFormulaPojoMap)) {
                    return;
                }
                List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ebBizruleset.getIdLong());
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return;
                }

                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // Only tokens typed "function" are examined. New-style functions report their
                    // own references, resolved below by member id. All function tokens then also
                    // go through the sub-formula parsing that follows.
                    if ("function".equals(formulaPojo.getTypeString())) {
                        if (formulaPojo.isNewFun()) {
                            IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                            List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong, ebBizruleset.getBizctrlrangeidLong(), ebBizruleset.getIdLong());
                            if (CollectionUtils.isNotEmpty(funQuoteList)) {
                                for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                    Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    // A quote without member ids carries nothing to record and is
                                    // skipped.
                                    Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                    if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                        continue;
                                    }
                                    for (Long memberIdLong : memberIdLongSet) {
                                        Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), memberIdLong);
                                        if (member == null) {
                                            continue;
                                        }
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                                viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }
                                }
                            }
                        }

                        // Functions without sub-formulas have no member arguments to extract.
                        List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                        if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                            continue;
                        }
                        String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                        if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                            // An IsChild function must have exactly six sub-parts. Index 2 must be
                            // the dimension token ("indivisible") and index 4 the member token.
                            // Any other shape is ignored rather than guessed at.
                            if (subFormulaPojoList.size() != 6) {
                                continue;
                            }
                            FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                            if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                                continue;
                            }
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }

                            Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                            if (dimension == null) {
                                continue;
                            }
                            Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), memberFormulaPojo.getNumberString());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                    viewsByBusModel.get(dimension.getNumber())));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                            // A Count function needs at least six sub-parts. Index 2 is the
                            // dimension, and every "member" token from index 4 onward is a counted
                            // member. Other tokens in that tail, such as separators, are skipped
                            // by the type check below.
                            if (subFormulaPojoList.size() < 6) {
                                continue;
                            }
                            FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                            if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                                continue;
                            }
                            for (int i = 4; i < subFormulaPojoList.size(); i++) {
                                FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                                if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                    continue;
                                }
                                String memberNumberString = memberFormulaPojo.getNumberString();
                                if (StringUtils.isBlank(memberNumberString)) {
                                    continue;
                                }
                                // Splits on a literal dot because split takes a regex. For
                                // "Acc01.Level1" the last part is "Level1" (6 chars), so the
                                // substring keeps 12 - 6 - 1 = 5 chars, giving "Acc01". A number
                                // with several dots loses only its last segment.
                                String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                    continue;
                                }
                                // drop the trailing ".range" part to get the member number
                                String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                                Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                                if (dimension == null) {
                                    continue;
                                }
                                Member member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), realMemberNumberString);
                                if (member == null) {
                                    continue;
                                }
                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                    v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                        viewsByBusModel.get(dimension.getNumber())));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }
                        } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                            // Recognition functions always refer to account members, so the main
                            // members are resolved in the Account dimension. Their non-main
                            // members name their own dimension.
                            Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                            for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                                if (subFormulaPojo == null) {
                                    continue;
                                }
                                if (!"member".equals(subFormulaPojo.getTypeString())) {
                                    continue;
                                }
                                Member member = accountDim.getMember(viewsByBusModel.get(accountDim.getNumber()), subFormulaPojo.getNumberString());
                                if (member != null) {
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(accountDim.getNumber(),
                                        v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(), viewsByBusModel.get(accountDim.getNumber())));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                                // Non-main members are read even when the main account member did
                                // not resolve.
                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    // This reuses the variable from the main-member lookup. The
                                    // assignment must stay after the main member has been added.
                                    member = dimension.getMember(viewsByBusModel.get(dimension.getNumber()), formulaMembPojo.getNumberString());
                                    if (member != null) {
                                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(),
                                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                                viewsByBusModel.get(dimension.getNumber())));
                                        ruleViewRefMember.getMembers().add(member.getNumber());
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        return ruleRefMemberList;
    }

    public static Map<Long, List<FormulaPojo>> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = Maps.newHashMap();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            // Each stored function row is rebuilt through the factory from its key, info string
            // and type. The owning rule id and display string are set before converting it to a
            // formula token.
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(),
                ebRulefunction.getFunctioninfostrString(),
                ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            // Tokens are grouped by owning rule id in row order, so each rule keeps its own list.
            // Rules without functions get no key.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // The left dataset is taken from the left-hand account member of the rule, looked up in
        // that rule's own model cache.
        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), getLeftAccountNumberString(ruleManageRowPojo)).getDatasetId();
    }
}
