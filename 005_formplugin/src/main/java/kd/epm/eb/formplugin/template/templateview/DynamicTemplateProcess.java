package kd.epm.eb.formplugin.template.templateview;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;

/**
 * Spread process of a dynamic template shown inside another page (the report query page): it
 * serves the spread actions of the given spread control and keeps the template model of the page
 * ("TemplateModel" and "bgtemplate_info", taken from the page cache or from the form parameters).
 */
public class DynamicTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport {

    private static final String DEFAULT_SPREAD_KEY = "spreadjs";

    private String spreadKey;
    private ITemplateModel templateModel;

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
        // the container is bound to the spread key
        this.spreadContainer = null;
    }

    @Override
    public String getSpreadKey() {
        return StringUtils.isEmpty(spreadKey) ? DEFAULT_SPREAD_KEY : spreadKey;
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        // a new view means a new request: nothing read for the previous one is kept
        this.templateModel = null;
        this.ebSpreadManager = null;
        this.spreadContainer = null;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public ITemplateModel getTemplateModel() {
        if (templateModel != null) {
            return templateModel;
        }
        String template = getPageCache().get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            return null;
        }
        templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        if (templateModel != null && templateModel.getTemplateBaseInfo() == null) {
            String baseInfo = getPageCache().get(BGTEMPLATE_INFO);
            if (StringUtils.isEmpty(baseInfo)) {
                baseInfo = (String) getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
            }
            if (StringUtils.isNotEmpty(baseInfo)) {
                templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseInfo));
            }
        }
        return templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    @Override
    public void cacheTemplateModel() {
        if (templateModel == null) {
            return;
        }
        getPageCache().put(TEMPLATE_MODEL, TemplateModelJSONUtil.toJSONString(templateModel));
        if (templateModel.getTemplateBaseInfo() != null) {
            getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        }
    }
}
