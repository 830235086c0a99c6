package kd.epm.eb.formplugin.rulebatch;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Static helpers that save, load, open and delete rule batch plans together with their relation
 * rows and member references.
 */
public class RuleBatchUtils {
    /**
     * Runs the two validations first, then upserts the batch header, replaces its relation rows,
     * and rebuilds member references last, so references describe the rows just saved.
     */
    public static void save(RuleBatchPlanPojo ruleBatchPlanPojo) {
        checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
        checkRuleBatchPlanPojo(ruleBatchPlanPojo);
        LambdaUtils.run(() -> {
            Date nowDate = TimeServiceHelper.now();
            long currUserIdLong = RequestContext.get().getCurrUserId();
            // An existing header is loaded so that its creation date and creator are kept; only a
            // new header gets createdate and creater, both taken from this same call.
            DynamicObject rulebatchDynamicObject = LambdaUtils.get(() -> {
                EbRulebatch ebRulebatch = OrmBuilder.clazz(EbRulebatch.class)
                        .field("fid")
                        .whereEqual("fid", ruleBatchPlanPojo.getIdLong())
                        .getTarget();
                if (ebRulebatch != null) {
                    return BusinessDataServiceHelper.loadSingle(
                            ruleBatchPlanPojo.getIdLong(),
                            EntityMetadataCache.getDataEntityType("eb_rulebatch"));
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatch");
                dynamicObject.set("id", ruleBatchPlanPojo.getIdLong());
                dynamicObject.set("createdate", nowDate);
                dynamicObject.set("creater", currUserIdLong);
                return dynamicObject;
            });
            // Modify date and modifier are set on both paths and share one timestamp with
            // createdate, so a new record has equal create and modify times.
            rulebatchDynamicObject.set("modifydate", nowDate);
            rulebatchDynamicObject.set("modifier", currUserIdLong);
            rulebatchDynamicObject.set("model", ruleBatchPlanPojo.getModelIdLong());
            rulebatchDynamicObject.set("bizctrlrange", ruleBatchPlanPojo.getBusinessModelIdLong());
            rulebatchDynamicObject.set("dataset", ruleBatchPlanPojo.getDatasetIdLong());
            rulebatchDynamicObject.set("number", ruleBatchPlanPojo.getNumberString());
            rulebatchDynamicObject.set("name", ruleBatchPlanPojo.getNameString());
            // The template row is stored as a JSON string and is read back into RuleManageRowPojo
            // by getRuleBatchPlanPojo.
            rulebatchDynamicObject.set("ruletemplate",
                    JsonUtils.getJsonString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), false, true));
            SaveServiceHelper.save(CollUtils.getArray(rulebatchDynamicObject));
        });
        LambdaUtils.run(() -> {
            // All relation rows of this batch are deleted before any are written, so the saved
            // rows are exactly the incoming list. An empty or null list leaves the batch with no
            // relations.
            DeleteServiceHelper.delete("eb_rulebatchrelation", CollUtils.getArray(
                    new QFilter("rulebatch", "=", ruleBatchPlanPojo.getIdLong())));
            if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                return;
            }
            // This map is read after the delete above, so it only holds rows still present in
            // storage at this point.
            Map<Long, EbRulebatchrelation> ebRulebatchrelationMap = OrmBuilder
                    .clazz(EbRulebatchrelation.class)
                    .field("fid")
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");
            // Only rule sets of this model that already point at this batch are looked up; a row's
            // rule id outside this set is not written to the relation.
            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder
                    .clazz(EbBizruleset.class)
                    .field("fid", "fstatus")
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");
            DynamicObject[] rulebatchrelationDynamicObjectArray = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                    .stream()
                    .map(item -> {
                        DynamicObject dynamicObject = LambdaUtils.get(() -> {
                            Long idLong = ObjUtils.getLong(item.getIdString());
                            // A row loads its stored record only when its id is non-zero and is
                            // still in the map; otherwise a new record is created with the row's
                            // id, which keeps the id the caller supplied.
                            if (ObjUtils.notNullOrZero(idLong) && ebRulebatchrelationMap.containsKey(idLong)) {
                                return BusinessDataServiceHelper.loadSingle(
                                        idLong,
                                        EntityMetadataCache.getDataEntityType("eb_rulebatchrelation")
                                );
                            }
                            DynamicObject _dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                            _dynamicObject.set("id", idLong);
                            return _dynamicObject;
                        });
                        dynamicObject.set("rulebatch", ruleBatchPlanPojo.getIdLong());
                        if (ebBizrulesetMap.containsKey(item.getRuleIdLong())) {
                            dynamicObject.set("rule", item.getRuleIdLong());
                        }
                        // The row is serialised to JSON and then the id and rule id are removed,
                        // because those are kept in their own columns and getRuleBatchPlanPojo
                        // puts them back from those columns.
                        ObjectNode objectNode = (ObjectNode) JsonUtils.readTree(JsonUtils.getJsonString(item, false, true));
                        objectNode.remove("idString");
                        objectNode.remove("ruleIdLong");
                        dynamicObject.set("scope", objectNode.toString());
                        return dynamicObject;
                    })
                    .toArray(DynamicObject[]::new);
            SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);
            // Collects the rule ids named by the incoming rows; with no rows there is nothing to
            // compare, so this step is skipped.
            LambdaUtils.run(() -> {
                Set<Long> ruleIdLongSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream()
                        .map(item -> item.getRuleIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                    return;
                }
                Set<Long> extraRuleIdLongSet = OrmBuilder
                        .clazz(EbRulebatch.class)
                        .field("fid")
                        .whereEqual("fid", ruleBatchPlanPojo.getIdLong())
                        .whereNotIn("fid", ruleIdLongSet)
                        .toRowList()
                        .stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(extraRuleIdLongSet)) {
                    return;
                }
                // Removes the rules found by the query above for this model.
                RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), extraRuleIdLongSet);
            });
        });
        createRuleBatchMemberReference(ruleBatchPlanPojo);
    }
    /**
     * Builds member references for one formula's scopes. Returns null, not an empty list, when the
     * formula or its scope list is null or empty.
     */
    public static List<MemberQuoteDao> getRuleBatchPlanFormulaPojoMemberQuoteDaoList(RuleBatchPlanPojo ruleBatchPlanPojo,
                                                                                     IModelCacheHelper modelCacheHelper,
                                                                                     List<EbPeriodvariable> ebPeriodvariableList,
                                                                                     Map<String, Long> viewMap,
                                                                                     RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo) {
        if (ruleBatchPlanFormulaPojo == null) {
            return null;
        }
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        // The property cache is fetched once for the model and reused for every member in the
        // loop.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            if (ruleBatchPlanScopePojo == null) {
                continue;
            }
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            Dimension dimension = modelCacheHelper
                    .getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
            for (MemberPojo memberPojo : memberPojoList) {
                // Each member is handled by exactly one branch, checked in this order: property
                // value, then period variable, then ordinary dimension member. A member that
                // cannot be resolved is skipped without an error.
                LambdaUtils.run(() -> {
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
                        CustomPropertyValue customPropertyValue = MemberPropCache
                                .getCustomPropertyValue(memberPropCache, memberPojo.getLongMemberNumberString());
                        if (customPropertyValue == null) {
                            return;
                        }
                        // Property value references carry zero for the business model and
                        // dimension ids, unlike the other two kinds.
                        memberQuoteDaoList.add(
                                new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(),
                                        0L,
                                        0L, customPropertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE,
                                        MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                        return;
                    }
                    if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        // A variable matches only when both its dimension id and its number equal
                        // those of the scope member; the first match is used.
                        EbPeriodvariable ebPeriodvariable = LambdaUtils
                                .getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong())
                                        && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                        if (ebPeriodvariable == null) {
                            return;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(),
                                ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), ebPeriodvariable.getIdLong(),
                                MemberTypeEnum.VARIABLE,
                                MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                        return;
                    }
                    // Ordinary members are resolved in the view that viewMap gives for the
                    // dimension number; a dimension with no entry passes a null view.
                    Member member = modelCacheHelper.getMember(dimension.getNumber(),
                            viewMap.get(dimension.getNumber()), memberPojo.getMemberNumberString());
                    if (member == null) {
                        return;
                    }
                    memberQuoteDaoList.add(
                            new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(),
                                    ruleBatchPlanPojo.getBusinessModelIdLong(),
                                    dimension.getId(), member.getId(),
                                    MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                });
            }
        }
        return memberQuoteDaoList;
    }
    /**
     * Replaces the relation rows with the given ids by deleting them and inserting new records
     * with the same ids. Unlike save, the whole row, including id and rule id, is written into
     * scope, and the rule id is written with no check against existing rule sets.
     */
    public static void updateRuleBatchRelation(Long ruleBatchPlanIdLong, List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }
        Set<Long> needUpdateRuleBatchRelationIdLongSet = ruleBatchPlanRowPojoList
                .stream()
                .map(item -> ObjUtils.getLong(item.getIdString()))
                .collect(Collectors.toSet());
        DeleteServiceHelper.delete("eb_rulebatchrelation",
                CollUtils.getArray(
                        new QFilter("id", "in", needUpdateRuleBatchRelationIdLongSet)));
        DynamicObject[] rulebatchrelationDynamicObjectArray = ruleBatchPlanRowPojoList
                .stream()
                .map(item -> {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                    dynamicObject.set("id", ObjUtils.getLong(item.getIdString()));
                    dynamicObject.set("rulebatch", ruleBatchPlanIdLong);
                    dynamicObject.set("rule", item.getRuleIdLong());
                    dynamicObject.set("scope", JsonUtils.getJsonString(item, false, true));
                    return dynamicObject;
                })
                .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);
    }
    /**
     * Opens the batch plan form in a new main tab in add mode. Nothing happens when the view or
     * the parameter is null.
     */
    public static void open(IFormView currentFormView, OpenRuleBatchPojo openRuleBatchPojo) {
        if (currentFormView == null || openRuleBatchPojo == null) {
            return;
        }
        LambdaUtils.run(() -> {
            // With no model id the account check is skipped, but the form is still opened.
            if (ObjUtils.nullOrZero(openRuleBatchPojo.getModelIdLong())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRuleBatchPojo.getModelIdLong());
            // The account root is looked up by using the account dimension number as both
            // dimension and member number. If the root is missing the form still opens; if it
            // exists with no children an error is raised and the form does not open.
            Member accountMember = modelCacheHelper
                    .getMember(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                return;
            }
            List<Member> accountChildrenMemberList = accountMember.getChildren();
            if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
                throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员", "RuleManagePlugin2_116",
                        "epm-eb-formplugin", new Object[0]));
            }
        });
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_rule_batch_plan");
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The whole parameter object is passed as JSON, keyed by its class name, so the opened
        // form can read it back with that key.
        formShowParameter.setCustomParam(OpenRuleBatchPojo.class.getName(),
                JsonUtils.getJsonString(openRuleBatchPojo));
        currentFormView.showForm(formShowParameter);
    }
    /**
     * Relations of each batch are removed first, one batch at a time, then all batch headers are
     * deleted in one call. A null or empty list does nothing.
     */
    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        if (CollectionUtils.isEmpty(ruleBatchIdLongList)) {
            return;
        }
        for (Long ruleBatchIdLong : ruleBatchIdLongList) {
            deleteRuleBatchRelationByRuleBatch(modelIdLong, ruleBatchIdLong);
        }
        DeleteServiceHelper.delete("eb_rulebatch",
                CollUtils.getArray(
                        new QFilter("id", "in", ruleBatchIdLongList)));
    }
    /**
     * Returns only enabled rule sets of the model that belong to one of the given batches, with
     * id, number and batch id loaded.
     */
    public static List<EbBizruleset> getEnableEbBizrulesetList(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        return OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList();
    }
    /**
     * Loads a batch with its rows for editing. Every row starts disabled; only rows whose rule set
     * exists in this model and is enabled are switched on and listed as released.
     */
    public static RuleBatchPlanPojo getRuleBatchPlanPojo(Long ruleBatchIdLong) {
        RuleBatchPlanPojo ruleBatchPlanPojo = new RuleBatchPlanPojo();
        ruleBatchPlanPojo.setIdLong(ruleBatchIdLong);
        EbRulebatch ebRulebatch = OrmBuilder.clazz(EbRulebatch.class)
                .field(
                        "fmodel",
                        "fbizctrlrange",
                        "fdataset",
                        "fnumber",
                        "fname",
                        "fruletemplate")
                .whereEqual("fid", ruleBatchIdLong)
                .getTarget();
        ruleBatchPlanPojo.setModelIdLong(ebRulebatch.getModelLong());
        ruleBatchPlanPojo.setBusinessModelIdLong(ebRulebatch.getBizctrlrangeLong());
        ruleBatchPlanPojo.setDatasetIdLong(ebRulebatch.getDatasetLong());
        ruleBatchPlanPojo.setNameString(ebRulebatch.getNameString());
        ruleBatchPlanPojo.setNumberString(ebRulebatch.getNumberString());
        // Reads back the template JSON written by save.
        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(JsonUtils.<RuleManageRowPojo>readValue(
                ebRulebatch.getRuletemplateString(),
                RuleManageRowPojo.class));
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder
                .clazz(EbRulebatchrelation.class)
                .fieldAll()
                .whereEqual("frulebatch", ruleBatchIdLong)
                .toRowList();
        // With no relation rows the plan is returned without a head row and with no row list set.
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            return ruleBatchPlanPojo;
        }
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ebRulebatchrelationList.stream()
                .map(item -> {
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils
                            .readValue(item.getScopeString(), RuleBatchPlanRowPojo.class);
                    // Id and rule id come from their own columns because save removes them from
                    // the scope JSON.
                    ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(item.getIdLong()));
                    ruleBatchPlanRowPojo.setRuleIdLong(item.getRuleLong());
                    // A row without a stored rule id gets a new global id, so every returned row
                    // has a non-zero rule id and the sort below never compares nulls.
                    if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                    }
                    ruleBatchPlanRowPojo.setEnableBoolean(false);
                    return ruleBatchPlanRowPojo;
                }).collect(Collectors.toList());
        LambdaUtils.run(() -> {
            Set<Long> ruleIdLongSet = ruleBatchPlanRowPojoList.stream()
                    .map(item -> item.getRuleIdLong())
                    .filter(item -> ObjUtils.notNullOrZero(item))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }
            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fstatus")
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereIn("fid", ruleIdLongSet)
                    .toLongRowMap("fid");
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }
            // The released list is created only when at least one rule set is found; otherwise it
            // stays as the plan created it.
            ruleBatchPlanPojo.setReleaseRuleIdLongList(new ArrayList<>(16));
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                    continue;
                }
                EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleBatchPlanRowPojo.getRuleIdLong());
                if (ebBizruleset == null) {
                    continue;
                }
                if (!EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(ebBizruleset.getStatusString())) {
                    continue;
                }
                ruleBatchPlanRowPojo.setEnableBoolean(true);
                ruleBatchPlanPojo.getReleaseRuleIdLongList().add(ebBizruleset.getIdLong());
            }
        });
        // Rows are returned in ascending rule id order, so rows with generated ids sort after or
        // among stored ones by value, not by storage order.
        List<RuleBatchPlanRowPojo> sortRleBatchPlanRowPojoList = ruleBatchPlanRowPojoList
                .stream()
                .sorted(Comparator.comparing(item -> item.getRuleIdLong()))
                .collect(Collectors.toList());
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(sortRleBatchPlanRowPojoList);
        return ruleBatchPlanPojo;
    }
}
