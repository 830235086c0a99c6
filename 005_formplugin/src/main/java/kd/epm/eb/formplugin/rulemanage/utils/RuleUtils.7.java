package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 发布
     */
    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        // Empty input, a missing first rule and no matching rows all report the same "nothing to
        // release" message.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空"
                    , "DynamicEntryEntityUtils_7"
                    , "epm-eb-formplugin"));
        }

        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fmodel", "fbizctrlrangeid").whereEqual("fid", ruleIdLongCollection.iterator().next()).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空"
                    , "DynamicEntryEntityUtils_7"
                    , "epm-eb-formplugin"));
        }

        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        List<EbBizruleset> ebBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class)
                        .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus","frulebatch")
                        .whereIn("fid", ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空"
                    , "DynamicEntryEntityUtils_7"
                    , "epm-eb-formplugin"));
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLongCollection));
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Validation runs before any write. Every check up to the delete step throws on failure
        // and leaves the data untouched.
        checkAndReorganize(null, modelPojo);

        // Rules locked for editing by another user block the release. Locks held by the current
        // user are ignored, see getMutexMessageString.
        LambdaUtils.run(() -> {
            String mutexMessageString = getMutexMessageString(Lists.newArrayList(ruleIdLongCollection));
            if (StringUtils.isBlank(mutexMessageString)) {
                return;
            }

            throw new KDBizException(mutexMessageString);
        });

        // Grouping on the number without the ".edit" suffix finds a rule and its draft both in one
        // request. Releasing both would make them collide on the same number, so the request is
        // rejected.
        List<List<EbBizruleset>> groupEbBizrulesetList =
                ebBizrulesetList.stream().collect(Collectors.groupingBy(
                        item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit"))
                ).values().stream().filter(item -> item.size() > 1).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]"))
                    )
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1为同组规则"
                    , "DynamicEntryEntityUtils_8"
                    , "epm-eb-formplugin"
                    , messageString));
        }

        // Only rules not yet enabled may be released. A single already-enabled rule fails the
        // whole request before anything is written.
        List<EbBizruleset> enableEbBizrulesetList =
                ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream()
                    .map(EbBizruleset::getNumberString)
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1已是发布状态"
                    , "DynamicEntryEntityUtils_9"
                    , "epm-eb-formplugin"
                    , contentString));
        }

        // Any other row in the same model and business control range with the same number blocks
        // the release. Only the first rule's model and range are used, so the code assumes all
        // rules in the request share them.
        List<EbBizruleset> repetitiveEbBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class)
                        .field("fid", "fnumber")
                        .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                        .whereEqual("fbizctrlrangeid",firstEbBizruleset.getBizctrlrangeidLong())
                        .whereIn("fnumber", ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet()))
                        .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                        .toRowList();
        if (CollectionUtils.isNotEmpty(repetitiveEbBizrulesetList)) {
            // The joined text lists every repetitive number once per repetitive row. For example,
            // two hits give "[A,B],[A,B]".
            String contentString = repetitiveEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> repetitiveEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]"))
                    )
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("同一体系同一业务模型下存在相同编码的规则%1"
                    , "RuleReleasePlugin_19"
                    , "epm-eb-formplugin"
                    , contentString));
        }

        // Removes the counterpart of each rule being released: for "X.edit" that is "X", and for
        // "X" it is "X.edit". Released rules that share a number with another row are removed too.
        // The lookup is limited to the model and business control range of the first rule, and
        // rows being released are excluded by id. The list is returned so the later steps can
        // remap ids and rebuild the graph.
        List<EbBizruleset> needDeleteEbBizrulesetList = LambdaUtils.get(() -> {
            Set<String> needDeleteRuleNumberStringSet =
                    ebBizrulesetList.stream().map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                        }

                        return RuleUtils.addEditSuffixString(item.getNumberString());
                    }).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                return null;
            }

            List<EbBizruleset> _needDeleteEbBizrulesetList =
                    OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid", "fnumber")
                            .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                            .whereIn("fnumber", Sets.union(
                                    needDeleteRuleNumberStringSet,
                                    ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                            .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                            .toRowList();
            if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                return null;
            }

            Set<Long> _needDeleteRuleIdLongSet = _needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong())
                    .collect(Collectors.toSet());
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);

            return _needDeleteEbBizrulesetList;
        });

        LambdaUtils.run(() -> {
            for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);

                // Sets the status to enabled and drops the ".edit" suffix. A number without the
                // suffix is kept as is, since substringBeforeLast returns the whole string when
                // the separator is absent.
                OrmBuilder.clazz(EbBizruleset.class).setSqlString("fstatus=?,fnumber=?")
                        .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(), StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                        .whereEqual("fid", ebBizruleset.getIdLong()).update();
            }

            if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                return;
            }

            // Keyed by number. This cannot collide, because the repetitive-number check above has
            // already rejected any other row sharing a number with a released rule.
            Map<String, EbBizruleset> ebBizrulesetMap =
                    needDeleteEbBizrulesetList.stream()
                            .filter(item -> !item.getNumberString().endsWith(".edit"))
                            .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }

            List<EbBizruleset> editEbBizrulesetList =
                    ebBizrulesetList.stream()
                            .filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                return;
            }

            // For each released draft, the row is renumbered to the base number and then takes
            // over the id of the deleted original. The rule id stays stable for callers:
            // outputRuleIdLong then reports the original id, not the draft id.
            for (EbBizruleset ebBizruleset : editEbBizrulesetList) {

                EbBizruleset originEbBizruleset
                        = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(),".edit"));
                if (originEbBizruleset == null) {
                    continue;
                }

                RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());

                // The rule row id is rewritten before its formula and function rows. The formula
                // rows (fruleid) and function rows still point at the draft id until the two
                // updates below follow.
                OrmBuilder.clazz(EbBizruleset.class).setColumnString("fid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fid", ebBizruleset.getIdLong()).update();

                OrmBuilder.clazz(EbBizruleformulaacc.class).setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong()).update();

                OrmBuilder.clazz(EbRulefunction.class).setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong()).update();

                // Member quotes are rebuilt from the rule under its reused id, so they are saved
                // against the id that survives.
                List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                    continue;
                }

                QuoteSave.get().save(memberQuoteDaoList);
            }

            // These are the draft ids that no longer exist as rule rows after the remap. Their
            // main/sub flags and member quotes are cleared under the old ids.
            Set<Long> needDeleteRuleIdLongSet =
                    editEbBizrulesetList.stream()
                            .map(item -> item.getIdLong()).collect(Collectors.toSet());
            // 更新主子公式标志
            RuleUtils.mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);

            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                    new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        });

        // Once released, the not-yet-enabled rules left in the same rule batches under this model
        // are removed.
        LambdaUtils.run(() -> {
            List<EbBizruleset> ruleBatchEbBizrulesetList =
                    ebBizrulesetList.stream().filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong()))
                            .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                return;
            }

            Set<Long> ruleBatchIdLongSet =
                    ruleBatchEbBizrulesetList.stream().map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
            for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                OrmBuilder.clazz(EbBizruleset.class)
                        .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                        .whereEqual("frulebatch", ruleBatchIdLong)
                        .whereEqual("fstatus",EbBizrulesetStatusEnum.NOT_ENABLE)
                        .delete();
            }
        });

        // The overlap check and the graph update run over all rules listed for the first rule's
        // business control range. The affected ids include both the released rules and the deleted
        // counterparts.
        LambdaUtils.run(() -> {
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), true, null);
            checkScopeOfApplicationOverlap(ruleDtoList);

            Set<Long> affectedRuleIdLongSet =
                    ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
                affectedRuleIdLongSet.addAll(
                        needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
            }

            // 更新图
            RuleGraphService.getInstance().updateGraphByBizCtrlRange(
                    firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList, affectedRuleIdLongSet,
                    firstEbBizruleset.getModelLong());
        });

        // Holds one entry per released rule, keyed by its input id. The output id differs from the
        // input only for drafts that replaced an original.
        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }

    /**
     * Disables the enabled rules among the given ids. Model and business control range come from
     * the first id only. Ids already disabled are skipped silently, unless none is enabled.
     */
    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待取消发布的规则为空"
                    , "RuleManagePlugin3_26"
                    , "epm-eb-formplugin"));
        }

        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fmodel", "fbizctrlrangeid")
                .whereEqual("fid", firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则"
                    , "RuleManagePlugin3_34"
                    , "epm-eb-formplugin"
                    , firstRuleIdLong));
        }

        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus")
                .whereIn("fid", ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则"
                    , "RuleManagePlugin3_34"
                    , "epm-eb-formplugin"
                    , StrUtils.join(",", ruleIdLongCollection)));
        }

        // Only enabled rules are changed. If none of the given rules is enabled, the call fails.
        ebBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("所选的规则已是未发布状态"
                    , "RuleManagePlugin3_33"
                    , "epm-eb-formplugin"));
        }

        Set<Long> enableRuleIdLongSet =
                ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        OrmBuilder.clazz(EbBizruleset.class).field("fstatus")
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid", enableRuleIdLongSet).update();

        // After the status update, the relations of the disabled rules are switched off and the
        // case statuses of the model and range are recomputed.
        RuleRelationService.getInstance().disableRules(firstEbBizruleset.getBizctrlrangeidLong(), enableRuleIdLongSet);

        RuleCaseService.getInstance().updateStatus(firstEbBizruleset.getModelLong(), firstEbBizruleset.getBizctrlrangeidLong());
    }

    /**
     * Returns null when no lock exists or every lock belongs to the current user. Otherwise it
     * returns one "being edited by" message per foreign lock, joined with commas.
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }

        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        List<MutexPojo> notCurrentUserMutexPojoList =
                mutexPojoList.stream().filter(item -> currUserIdLong != item.getUserIdLong())
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }

        return notCurrentUserMutexPojoList.stream()
                .map(
                    item -> ResManager.loadResFormat("%1正在被%2编辑"
                            , "RuleManagePlugin3_29"
                            , "epm-eb-formplugin"
                            , item.getParamString(), item.getUserNameString())
                )
                .collect(Collectors.joining(","));
    }

    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        return LockUtils.getMutexList(LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * Locks each rule id under the RULE_MUTEX_KEY_STRING prefix for the current user. The map
     * value, the rule number, is stored as the display parameter used in messages.
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long, String> ruleIdAndNumberMap) {
        RequestContext requestContext = RequestContext.get();
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream().map(item -> {
            MutexPojo mutexPojo = new MutexPojo();
            mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
            mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
            mutexPojo.setUserIdLong(requestContext.getCurrUserId());
            mutexPojo.setUserNameString(requestContext.getUserName());
            mutexPojo.setParamString(item.getValue());
            return mutexPojo;
        }).collect(Collectors.toList());
        return LockUtils.setMutexList(mutexPojoList);
    }

    /**
     * A null or zero model id, or an empty id list, means nothing to remove.
     */
    public static void removeRuleMutexPojoList(Long modelIdLong, List<Long> ruleIdLongList) {
        if (ObjUtils.nullOrZero(modelIdLong) || CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }

        LockUtils.removeMutexPojoList(ObjUtils.getString(modelIdLong), LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

}
