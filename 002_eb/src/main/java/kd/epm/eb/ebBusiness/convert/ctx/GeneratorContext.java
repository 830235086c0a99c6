package kd.epm.eb.ebBusiness.convert.ctx;

import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/**
 * 主要部分的逻辑 跟 ReportCvtContext 一致
 */
public class GeneratorContext extends ReportCvtContext {
    /**
     * @param modelVo
     * @param cvtCurrVo
     * @param fixScopeParameter 固定参数
     * @param templateId
     */
    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, Long templateId) {
        super(modelVo, cvtCurrVo, fixScopeParameter, templateId);
    }

    /**
     * @param modelVo
     * @param cvtCurrVo
     * @param fixScopeParameter 固定参数
     * @param model
     */
    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, TemplateModel model) {
        super(modelVo, cvtCurrVo, fixScopeParameter, model);
    }

    /**
     * @param modelVo
     * @param cvtCurrVo
     * @param fixScopeParameter 固定参数
     */
    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
    }

    /**
     * 注意不能有过滤条件
     */
    @Override
    protected void initCondition() {
        // Skips the formula-type and convertible change-type filters, so
        // getConvertFormulaEnumByType and getExchangeTypeFilter return null here.
        this.initQueryScenarioInputChangeType();
    }

}
