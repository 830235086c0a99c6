/*
 * Dialog that collects settings for copying or updating templates: a begin period, an end period
 * and a template catalog. On open it loads the selected templates and prefills the periods from
 * the latest time among them. The period and catalog pickers are limited to the current model, and
 * the catalog picker's button opens a separate catalog form whose result is written back.
 * Confirming validates the periods and returns a TemplateCopyUpdateDomain to the calling form.
 */
package kd.epm.eb.budget.formplugin.template;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.template.model.TemplateCopyUpdateDomain;
import kd.epm.eb.budget.formplugin.template.util.TemplateCopyUpdateUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.template.model.TemplateCatalog;

public class TemplateCopyUpdatePlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit cataLog = (BasedataEdit) this.getControl("templatecatalog");
        BasedataEdit beginYear = (BasedataEdit) this.getControl("beginyear");
        BasedataEdit beginMonth = (BasedataEdit) this.getControl("beginmonth");
        BasedataEdit endYear = (BasedataEdit) this.getControl("endyear");
        BasedataEdit endMonth = (BasedataEdit) this.getControl("endmonth");

        // This form handles the F7 events of all five base data fields in beforeF7Select.
        cataLog.addBeforeF7SelectListener(this);
        beginYear.addBeforeF7SelectListener(this);
        beginMonth.addBeforeF7SelectListener(this);
        endYear.addBeforeF7SelectListener(this);
        endMonth.addBeforeF7SelectListener(this);

        // Clicks on btnok reach click, which builds the result.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        JSONArray templateIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("templateIds");
        // templateIds arrives as a JSON array of template ids, and each is loaded in full from
        // eb_templateentity_bg.
        List<Long> ids = templateIds.toJavaList(Long.class);
        DynamicObject[] templates =  BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("eb_templateentity_bg"));
        String realTime = null;
        for (DynamicObject template : templates) {
            String begintime = template.getString("begintime");
            String endtime = template.getString("endtime");
            // A template's effective time is its end time, or its begin time when the end time is
            // empty.
            String trueTime = StringUtils.isEmpty(endtime) ? begintime : endtime;
            // Keeps the greatest effective time by string comparison and skips empty ones;
            // realTime stays null if no template has a time.
            if(StringUtils.isNotEmpty(trueTime) && (realTime == null || realTime.compareTo(trueTime) < 0)) {
                realTime = trueTime;
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        // realTime is passed for both the begin and the end slot, along with the model's cache and
        // this form's data model.
        TemplateCopyUpdateUtils.doFillBeginEndTime(true, modelCache, realTime, realTime, this.getModel());
    }


    /**
     * The model id comes from the modelId custom parameter. An empty or missing value yields 0,
     * and a non-numeric one throws NumberFormatException.
     */
    public long getModelId() {
        String modelId = (String) getView().getFormShowParameter().getCustomParam("modelId");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        } else {
            return Long.parseLong(modelId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("templatecatalog".equals(key)) {
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            // Clicking the picker button opens the catalog form instead of the standard list, so
            // the default selection is cancelled. Other ways of opening the list only get a filter
            // to this model's catalogs.
            if (source.isF7Click()) {
                catalogedit();
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter qf = new QFilter("model", "=", this.getModelId());
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                param.getListFilterParameter().setFilter(qf);
            }
        } else if ("beginyear".equals(key)
                || "beginmonth".equals(key)
                || "endyear".equals(key)
                || "endmonth".equals(key)) {
            // Period pickers list only leaf members of this model.
            QFilter qf = new QFilter("model", "=", this.getModelId());
            QFilter qf2 = new QFilter("isleaf", "=", true);
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf.and(qf2));
        }
    }


    /**
     * Opens eb_templatemove modally in edit mode for this model's template catalogs and passes
     * this page's id. The close callback is tagged catalogedit so closedCallBack can pick out its
     * result.
     */
    protected void catalogedit() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("预算模板分类", "TemplateEditPlugin_6", "epm-eb-budget", new Object[0]));
        showParameter.setFormId("eb_templatemove");
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("cataLogType", TemplateCatalogTypeEnum.getTemplateCalcog().recombine());
        showParameter.setCustomParam("listPageID", this.getView().getPageId());
        showParameter.setCustomParam("justforedit", "true");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "catalogedit");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("catalogedit".equals(key)) {
            // Closing without returning data leaves the current catalog unchanged.
            if (evt.getReturnData() == null) {
                return;
            }
            // The returned value is the catalog id as a string. The loaded record is set straight
            // into the data entity, and the field is refreshed so it shows.
            String newId = (String) evt.getReturnData();
            TemplateCatalog catalog = new TemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(newId, catalog.getDataEntityNumber());
            catalog.setId(dyna.getLong("id"));
            catalog.setName(dyna.getString("name"));

            getModel().getDataEntity().set("templatecatalog", dyna);
            getView().updateView("templatecatalog");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            TemplateCopyUpdateDomain domain = new TemplateCopyUpdateDomain();
            DynamicObject beginyear = (DynamicObject) getModel().getValue("beginyear");
            DynamicObject beginmonth = (DynamicObject) getModel().getValue("beginmonth");
            //开始期间
            if (beginyear == null || beginmonth == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入开始期间。", "TemplateEditPlugin_4", "epm-eb-budget", new Object[0]));
                return;
            }
            // Periods are built as year number, slash, month number, and are later compared as
            // strings.
            String begintime = beginyear.getString("number") + "/" + beginmonth.getString("number");
            domain.setBeginTime(begintime);
            //结束期间
            DynamicObject endyear = (DynamicObject) getModel().getValue("endyear");
            DynamicObject endmonth = (DynamicObject) getModel().getValue("endmonth");
            // The end period is optional but needs both year and month; with only one of them set,
            // no end time is stored.
            if (endyear != null && endmonth != null) {
                String endtime = endyear.getString("number") + "/" + endmonth.getString("number");

                // An end that sorts before the begin string is rejected, and nothing is returned.
                if (endtime.compareTo(begintime) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间。", "TemplateEditPlugin_5", "epm-eb-budget", new Object[0]));
                    return;
                }
                domain.setEndTime(endtime);
            }

            // The catalog is optional; when one is chosen, its id, name and number go into the
            // domain.
            DynamicObject templatecatalog = (DynamicObject) getModel().getValue("templatecatalog");
            if (templatecatalog != null) {
                TemplateCatalog templateCatalog = new TemplateCatalog();
                templateCatalog.setId(templatecatalog.getLong("id"));
                templateCatalog.setName(templatecatalog.getString("name"));
                templateCatalog.setNumber(templatecatalog.getString("number"));
                domain.setTemplateCatalog(templateCatalog);
            }

            // The domain goes back to the opening form and the dialog closes.
            this.getView().returnDataToParent(domain);
            this.getView().close();
        }
    }
}
