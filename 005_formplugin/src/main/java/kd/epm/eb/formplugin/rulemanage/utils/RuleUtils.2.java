package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleUtils {


    public static void openRule(IFormView formView, OpenRulePojo openRulePojo) {
        // scheme 是业务模型?
        // 如果是, 则校验是否有数据集, 如果没有数据集, 提示打开失败
        if (ObjUtils.notNullOrZero(openRulePojo.getBusinessModelIdLong())) {
            // A business model id of null or zero means no business model, so the dataset check is
            // skipped.
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(openRulePojo.getBusinessModelIdLong());
            if (CollectionUtils.isEmpty(dataSetIdLongList)) {
                throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
            }
        }

        // The account check is skipped when there is no model id or the model has no Account
        // member. It fails only when that member exists with no children.
        LambdaUtils.run(() -> {
            if (ObjUtils.nullOrZero(openRulePojo.getModelIdLong())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRulePojo.getModelIdLong());
            // 体系名为Account的科目
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                return;
            }
            List<Member> accountChildrenMemberList = accountMember.getChildren();
            if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
                throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员", "RuleManagePlugin2_116", "epm-eb-formplugin"));
            }
        });


        // NEW and PREVIEW skip rule selection checks because they do not open existing rules.
        // Every other type, including COPY and EDIT, needs 1 to 50 existing ids.
        if (!StringUtils.equalsAny(openRulePojo.getTypeString(), OpenRulePojoTypeEnum.NEW.name(), OpenRulePojoTypeEnum.PREVIEW.name())) {

            // 只允许选择1-50条业务规则

            if (CollectionUtils.isEmpty(openRulePojo.getRuleIdLongList())) {
                throw new KDBizException(ResManager.loadKDString("请选择至少一条业务规则", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
            }
            // With 50 ids the open passes, and with 51 it fails.
            if (openRulePojo.getRuleIdLongList().size() > 50) {
                throw new KDBizException(ResManager.loadKDString("请不要一次选择超过50条规则", "BizRuleGroupListPlugin2_46", "epm-eb-formplugin"));
            }

            // 编码不允许有重复
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "frulebatch")
                    .whereIn("fid", openRulePojo.getRuleIdLongList())
                    .toRowList();
            // Rules are grouped by number, and any number held by two or more of the selected
            // rules aborts the open. The message lists each such number once, joined with commas.
            Set<String> moreThanOneRuleNumberStringSet = ebBizrulesetList.stream().collect(Collectors.groupingBy(item -> item.getNumberString()))
                    .entrySet().stream().filter(item -> item.getValue().size() > 1)
                    .map(item -> item.getKey()).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(moreThanOneRuleNumberStringSet)) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的规则不止一个", "RuleManagePlugin3_35", "epm-eb-formplugin", StrUtils.join(",", moreThanOneRuleNumberStringSet)));
            }
            // 规则都存在
            Set<Long> existRuleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            // Selected ids with no stored row remain after the subtraction.
            // CollectionUtils.subtract keeps repeats, so an id chosen twice and missing is listed
            // twice.
            Collection<Long> subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(), existRuleIdLongSet);
            if (CollectionUtils.isNotEmpty(subtractCollection)) {
                throw new KDBizException(ResManager.loadResFormat("ID为%1的业务规则不存在", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", subtractCollection)));
            }
            // 批量生成的规则请单独打开
            LambdaUtils.run(() -> {
                // The left list holds rules with a nonzero batch id and the right list holds the
                // rest. A selection is allowed only when it is all batch-generated or all
                // ordinary.
                Pair<List<EbBizruleset>, List<EbBizruleset>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(ebBizrulesetList, item -> ObjUtils.notNullOrZero(item.getRulebatchLong()));
                List<EbBizruleset> ruleBatchEbBizrulesetList = matchedAndNotMatchedListPair.getLeft();
                if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                    return;
                }
                // A mix of batch-generated and ordinary rules is rejected, and the message names
                // the batch-generated ones.
                if (CollectionUtils.isNotEmpty(matchedAndNotMatchedListPair.getRight())) {
                    String messageString = ruleBatchEbBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                    throw new KDBizException(ResManager.loadResFormat("批量生成的规则请单独打开%1", "RuleManagePlugin3_43", "epm-eb-formplugin", messageString));
                }

                // This mutates the caller's pojo before it is serialized below, so the opened form
                // and its caption see RULE_BATCH instead of the incoming type.
                openRulePojo.setTypeString(OpenRulePojoTypeEnum.RULE_BATCH.name());
            });
        }


        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_rulemanage5");
        // 打开规则的一些参数
        openParameter.put(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        IFormView parentView = formView.getParentView();
        // Without a parent view the parent page id is an empty string. The calling view's own page
        // id is also sent as the custom param parentpageid.
        showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());

        // A fresh page id is generated on every call, so each open creates a new page.
        showParameter.setPageId(StrUtils.getSimpleUuidIdString());
        showParameter.setStatus(OperationStatus.EDIT);
        // An unrecognized or absent show type falls back to MainNewTabPage.
        ShowType showType = EnumUtils.getEnum(ShowType.class, openRulePojo.getShowTypeString());
        if (showType == null) {
            // 默认MainNewTabPage
            showType = ShowType.MainNewTabPage;
        }
        showParameter.getOpenStyle().setShowType(showType);
        // The order of these checks matters. The type checks run first, so a pojo with readonly
        // set but type EDIT or RULE_BATCH still gets that caption. Only types matching none of
        // these checks fall through to the "modify" caption.
        LambdaUtils.run(() -> {
            if (OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-预览", "BizRuleGroupListPlugin2_51", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())
                    || OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-新增", "BizRuleGroupListPlugin2_2", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-编辑", "BizRuleGroupListPlugin2_44", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-批量生成的规则", "BizRuleGroupListPlugin2_50", "epm-eb-formplugin"));
                return;
            }
            if (OpenRulePojoTypeEnum.READ_ONLY.name().equals(openRulePojo.getTypeString())
                    || Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                showParameter.setCaption(ResManager.loadKDString("业务规则-只读模式", "BizRuleGroupListPlugin2_52", "epm-eb-formplugin"));
                return;
            }
            showParameter.setCaption(ResManager.loadKDString("业务规则-修改", "BizRuleGroupListPlugin2_42", "epm-eb-formplugin"));
            return;
        });
        showParameter.setCustomParam("parentpageid", formView.getPageId());
        formView.showForm(showParameter);
    }

}
