/*
 * Runs the business rules assigned to a report template against a cube, limited to the dimension
 * members the caller passes in. calcAggrageAndFormula checks its inputs and collects rule ids and
 * contents through getBizRules. It then wraps the cube number, the member scope and the rules in a
 * single BizRuleExecParam and hands that to OlapServiceHelper, along with the application type
 * taken from the cached model. If the helper returns any error messages, they are joined into one
 * KDBizException, so one failing rule fails the whole call.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * 报表计算服务：对模板分配的业务规则（聚合、公式），按报表涉及的维度成员执行
 */
public class CalcServiceImpl {

    private static final Log log = LogFactory.getLog(CalcServiceImpl.class);

    /**
     * 执行聚合和公式
     * @param modelId 体系ID
     * @param modelNumber 体系编码（cube）
     * @param templateId 模板ID
     * @param isSave 是否保存时执行
     * @param ebCustormParam 维度编码 -> 成员编码，规则的执行范围
     */
    public void calcAggrageAndFormula(Long modelId, String modelNumber, Long templateId, Boolean isSave, Map<String, Set<String>> ebCustormParam) {
        // A missing id, a blank cube number or an empty member scope makes the call return without
        // doing anything and without raising an error.
        if (IDUtils.isNull(modelId) || StringUtils.isEmpty(modelNumber) || IDUtils.isNull(templateId)
                || ebCustormParam == null || ebCustormParam.isEmpty()) {
            return;
        }
        List<Pair<Long, String>> bizRules = getBizRules(templateId);
        // Returning here when no rule has content also skips the model cache lookup and the script
        // call.
        if (bizRules.isEmpty()) {
            return;
        }
        BizRuleExecParam param = new BizRuleExecParam(modelNumber);
        param.setEBCustormParam(ebCustormParam);
        param.setBizRuleList(bizRules);
        // The application type is chosen by the report type index stored on the cached model
        // object.
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType());
        // isSave is only written to the log; it does not change which rules run.
        log.info("budget-script-log : calcAggrageAndFormula, template = " + templateId + ", isSave = " + isSave + ", rules = " + bizRules.size());
        Map<Long, String> errors = OlapServiceHelper.excuteScript4ReportParams(modelNumber, Collections.singletonList(param), app);
        // Each error message goes on its own line, so two failing rules give a two-line exception
        // message.
        if (errors != null && !errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors.values()));
        }
    }

    /**
     * 模板分配方案下启用的规则，按分配顺序、规则执行顺序排列；无公式的规则不执行
     */
    private List<Pair<Long, String>> getBizRules(Long templateId) {
        // Allocations are requested sorted by execseq, and each catalog's rules by executeseq, so
        // every rule of an earlier allocation is appended before any rule of a later one.
        List<Pair<Long, String>> bizRules = new ArrayList<>(16);
        Collection<DynamicObject> allocates = BusinessDataServiceHelper.loadFromCache("eb_brallocateentity", "id,catalog.id",
                new QFilter[]{new QFilter("template", "=", templateId)}, "execseq").values();
        for (DynamicObject allocate : allocates) {
            // Only rules with status "1" in the allocation's catalog are taken; a catalog
            // allocated twice to the template contributes its rules twice.
            QFilter filter = new QFilter("status", "=", "1").and(new QFilter("catalog", "=", allocate.getLong("catalog.id")));
            Collection<DynamicObject> rules = BusinessDataServiceHelper.loadFromCache("eb_bizruleentity", "id,content",
                    new QFilter[]{filter}, "executeseq").values();
            for (DynamicObject rule : rules) {
                String content = rule.getString("content");
                // A rule with empty content has nothing to execute and is left out of the list.
                if (StringUtils.isNotEmpty(content)) {
                    bizRules.add(Pair.onePair(rule.getLong("id"), content));
                }
            }
        }
        return bizRules;
    }
}
