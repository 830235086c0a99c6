/*
 * Builds the data for the rule release dialog and opens it. getRuleReleasePojo reads the chosen
 * rules and pairs each rule whose number ends in ".edit" with the rule of the same number without
 * that suffix in the same model and business model. It also adds each rule's magnification times
 * from RuleService. openRuleReleasePlugin either uses a ready pojo or builds one from an id list,
 * then passes it to the modal form as JSON.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则发布界面（eb_rule_release）的打开和待发布规则的整理
 */
public class RuleReleaseUtils {

    private RuleReleaseUtils() {
    }

    /**
     * 打开规则发布界面
     *
     * @param view  当前视图
     * @param rules 待发布规则的 id 列表，或已整理好的 {@link RuleReleasePojo}
     */
    @SuppressWarnings("unchecked")
    public static void openRuleReleasePlugin(Object view, Object rules, CloseCallBack closeCallBack) {
        if (!(view instanceof IFormView) || rules == null) {
            return;
        }
        // Any rules object that is not a RuleReleasePojo is cast to a list of ids; an object that
        // is not a List throws ClassCastException here.
        RuleReleasePojo ruleReleasePojo = rules instanceof RuleReleasePojo
                ? (RuleReleasePojo) rules : getRuleReleasePojo((List<Long>) rules);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RuleReleasePlugin.eb_rule_release);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(RuleReleasePojo.class.getName(), JsonUtils.getJsonString(ruleReleasePojo));
        showParameter.setCloseCallBack(closeCallBack);
        ((IFormView) view).showForm(showParameter);
    }

    /**
     * 待发布规则：编码以 .edit 结尾的规则是已发布规则的修改版本，同时带出原规则的 id 和公式；
     * 另带出每条规则的数据放大倍数。体系和业务模型取第一条规则的。
     */
    public static RuleReleasePojo getRuleReleasePojo(List<Long> ruleIdLongList) {
        RuleReleasePojo ruleReleasePojo = new RuleReleasePojo();
        List<RuleReleaseRowPojo> rows = new ArrayList<>(16);
        ruleReleasePojo.setRuleReleaseRowPojoList(rows);
        // A null or empty id list, or ids that match no stored rule, still return a pojo with an
        // empty, non-null row list.
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return ruleReleasePojo;
        }
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fformulashow", "fmodel", "fbizctrlrangeid")
                .whereIn("fid", ruleIdLongList)
                .toRowList();
        if (CollectionUtils.isEmpty(rules)) {
            return ruleReleasePojo;
        }
        // Model and business model come from the first row returned; the query for original rules
        // below filters on them.
        EbBizruleset first = rules.get(0);
        ruleReleasePojo.setModelIdLong(first.getModelLong());
        ruleReleasePojo.setBusinessModelIdLong(first.getBizctrlrangeidLong());

        // Example: numbers "R01.edit" and "R02" give the set {"R01"}; substringBeforeLast drops
        // only the last ".edit", so "A.edit.edit" maps to "A.edit".
        Set<String> originNumbers = rules.stream()
                .map(EbBizruleset::getNumberString)
                .filter(number -> number != null && number.endsWith(".edit"))
                .map(number -> StringUtils.substringBeforeLast(number, ".edit"))
                .collect(Collectors.toSet());
        Map<String, EbBizruleset> originMap = new HashMap<>(16);
        if (!originNumbers.isEmpty()) {
            List<EbBizruleset> origins = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "fformulashow")
                    .whereEqual("fmodel", first.getModelLong())
                    .whereEqual("fbizctrlrangeid", first.getBizctrlrangeidLong())
                    .whereIn("fnumber", originNumbers)
                    .toRowList();
            if (origins != null) {
                // If several original rules share a number, the last one returned wins in the map.
                for (EbBizruleset origin : origins) {
                    originMap.put(origin.getNumberString(), origin);
                }
            }
        }

        Map<Long, RuleEnlargePojo> enlargeMap = new HashMap<>(16);
        // The rules are listed again through RuleService by id to compute magnification times;
        // these are keyed by rule id, and null entries from RuleUtils are skipped.
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, null, ruleIdLongList);
        if (CollectionUtils.isNotEmpty(ruleDtoList)) {
            for (RuleEnlargePojo enlarge : RuleUtils.getRuleEnlargePojoList(ruleDtoList)) {
                if (enlarge != null) {
                    enlargeMap.put(enlarge.getRuleIdLong(), enlarge);
                }
            }
        }

        // Rows follow the order of the query result, not the order of the input id list.
        for (EbBizruleset rule : rules) {
            RuleReleaseRowPojo row = new RuleReleaseRowPojo();
            row.setIdLong(rule.getIdLong());
            row.setRuleNumberString(rule.getNumberString());
            row.setRuleNameString(rule.getNameString());
            row.setRuleFormulashowString(rule.getFormulashowString());
            if (rule.getNumberString() != null && rule.getNumberString().endsWith(".edit")) {
                EbBizruleset origin = originMap.get(StringUtils.substringBeforeLast(rule.getNumberString(), ".edit"));
                // An edited rule whose original is not found keeps a null origin id and formula.
                if (origin != null) {
                    row.setOriginRuleIdLong(origin.getIdLong());
                    row.setOriginRuleFormulashowString(origin.getFormulashowString());
                }
            }
            RuleEnlargePojo enlarge = enlargeMap.get(rule.getIdLong());
            // A rule without an enlargement entry keeps a null magnification value.
            if (enlarge != null) {
                row.setMagnificationTimesBigInteger(enlarge.getMagnificationTimesBigInteger());
            }
            rows.add(row);
        }
        return ruleReleasePojo;
    }
}
