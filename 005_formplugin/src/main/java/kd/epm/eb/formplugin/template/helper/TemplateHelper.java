package kd.epm.eb.formplugin.template.helper;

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
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcess;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * Template helpers of the report query list and of the fixed template designer.
 */
public class TemplateHelper {

    private static final String TEMPLATE_ENTITY = "eb_templateentity";

    /**
     * Ids of the templates of the model, limited to the data sets of the business model when one
     * is given.
     */
    public static Set<Long> queryTemplateId(Long modelId, Long businessModelId) {
        Set<Long> ids = new HashSet<>(16);
        if (modelId == null || modelId == 0L) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if (businessModelId != null && businessModelId != 0L) {
            filter.and(new QFilter("dataset.businessmodel", "=", businessModelId));
        }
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
        if (dynamicObject == null || !(view instanceof IFormView)) {
            return;
        }
        IFormView formView = (IFormView) view;
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), TEMPLATE_ENTITY);
        if (dyna == null) {
            formView.showTipNotification(ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin"));
            return;
        }
        String pageId = formView.getPageId() + dyna.getLong("id");
        IFormView mainView = formView.getMainView();
        if (mainView != null && mainView.getView(pageId) != null) {
            IFormView opened = mainView.getView(pageId);
            opened.activate();
            formView.sendFormAction(opened);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        // the designer of the template's type: a dynamic template's, else the fixed template's
        parameter.setFormId(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(dyna.getString("templatetype")) ? BgConstant.EB_DYNAMICTEMPLATE
                : BgConstant.EB_FIXTEMPLATE);
        parameter.setPageId(pageId);
        Long modelId = fixTemplateProcess != null ? fixTemplateProcess.getModelId() : Long.valueOf(dyna.getLong("model.id"));
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        parameter.setCustomParam("listPageID", formView.getPageId());
        parameter.setCaption(ResManager.loadResFormat("编辑模板-%1 %2", "TemplateListPlugin_31", "epm-eb-budget", dyna.getString("name"), ""));
        // what the designer reads: the template's layout as its save stored it, and its base info
        parameter.setCustomParam("TemplateModel", dyna.getString("data"));
        BgTemplate info = new BgTemplate();
        info.setId(dyna.getLong("id"));
        info.setNumber(dyna.getString("number"));
        info.setName(dyna.getString("name"));
        info.setModelID(dyna.getLong("model.id"));
        info.setDatasetID(dyna.getLong("dataset.id"));
        info.setCatalog(dyna.getLong("templatecatalog.id"));
        info.setDataunit(dyna.getString("dataunit"));
        info.setTemplatetype(dyna.getInt("templatetype"));
        parameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(info));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formView.showForm(parameter);
    }
}
