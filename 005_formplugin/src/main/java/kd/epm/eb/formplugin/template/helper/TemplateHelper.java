/*
 * Looks up template ids for a model and opens the template designer for a template row.
 * queryTemplateId filters eb_templateentity on the model, narrows it to a business model's data
 * sets when one is given, and collects the ids. handleOpenTemplateProcess reloads the template and
 * reuses an open designer tab whose page id is the caller's page id plus the template id.
 * Otherwise it opens the old or new designer form in a new main tab, passing the model id, list
 * page id, caption and serialized template.
 */
package kd.epm.eb.formplugin.template.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;

/**
 * Template helpers of the report query list and of the fixed template designer.
 */
public class TemplateHelper {

    private static final String TEMPLATE_ENTITY = "eb_templateentity";

    /**
     * Ids of the templates of the model, limited to the data sets of the business model when one
     * is given.
     */
    public static Set<Long> queryTemplateId(Long value, Long value2) {
        Set<Long> ids = new HashSet<>(16);
        // A null or 0 model id gives an empty set without querying.
        if (value == null || value == 0L) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", value);
        if (value2 != null && value2 != 0L) {
            filter.and(new QFilter("dataset.businessmodel", "=", value2));
        }
        // Ids go into a set, so duplicates collapse.
        DynamicObjectCollection rows = QueryServiceHelper.query(TEMPLATE_ENTITY, "id", new QFilter[]{filter});
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Opens the template designer of the template (a row of eb_templateentity holding at least its
     * id) in a new tab of the main page, or activates it when it is already open.
     */
    public static void handleOpenTemplateProcess(DynamicObject dynamicObject, Object view, FixTemplateProcess fixTemplateProcess) {
        // Does nothing when the row is null or the view isn't an IFormView.
        if (dynamicObject == null || !(view instanceof IFormView)) {
            return;
        }
        IFormView formView = (IFormView) view;
        // Reloads by primary key, so a template deleted after the list was loaded is caught here
        // and reported.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), TEMPLATE_ENTITY);
        if (dyna == null) {
            formView.showTipNotification(ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin"));
            return;
        }
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);

        // The page id is the list page id followed by the template id: list page abc and template
        // 42 give abc42, so each template opens at most one designer per list page.
        String pageId = formView.getPageId() + template.getId();
        IFormView mainView = formView.getMainView();
        if (mainView != null && mainView.getView(pageId) != null) {
            IFormView opened = mainView.getView(pageId);
            opened.activate();
            formView.sendFormAction(opened);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        // Old templates open eb_template_process; all others open eb_multiviewtemplate.
        parameter.setFormId(template.isOldTemplate() ? "eb_template_process" : "eb_multiviewtemplate");
        parameter.setPageId(pageId);
        // The model comes from the designer process when one is given, and otherwise from the
        // reloaded template row.
        Long modelId = fixTemplateProcess != null ? fixTemplateProcess.getModelId() : Long.valueOf(dyna.getLong("model.id"));
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        parameter.setCustomParam("listPageID", formView.getPageId());
        Object versionNumber = template.get("versionnumber");
        // A BigDecimal version becomes V with one decimal via float: 2 gives V2.0. Any other value
        // leaves the caption without a version.
        String version = versionNumber instanceof BigDecimal ? String.format("V%.1f", ((BigDecimal) versionNumber).floatValue()) : "";
        parameter.setCaption(ResManager.loadResFormat("编辑模板-%1 %2", "TemplateListPlugin_31", "epm-eb-budget", template.getName(), version));
        // The template is passed as serialized bytes, so the designer receives its own copy of the
        // model.
        parameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formView.showForm(parameter);
    }
}
