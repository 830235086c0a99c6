/*
 * Shows a list of templates for the model passed in and opens a batch-export page for 1 to 10 of
 * the selected rows. The form's custom parameters "modelId", "type", "templateId" and "pageDomain"
 * drive both the list filter set in afterCreateNewData and the parameters handed to the export
 * page. Ticking "enable" adds or removes a status filter on the same list. The export page opens
 * inside this view, and when it closes with action "close" this view closes as well.
 */
package kd.epm.eb.formplugin.templateImport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class BgMoreExportPlugin extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_export"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billlistap = this.getView().getControl("billlistap");
        // The list only shows templates of the opening model and template type; "type" is compared
        // as a string, so a type of 0 becomes "0".
        QFilter filter = new QFilter("model", "=", getModelId()).and("templatetype", "=", String.valueOf(getTempateType()));
        FilterParameter fp = new FilterParameter();
        Long templateId = getTemplateId();
        // getTemplateId() returns 0 when no "templateId" parameter was passed, and in that case
        // every template of the model and type is listed rather than a single one.
        if (templateId != 0L) {
            filter.and("id", "=", templateId);
        }
        List<QFilter> qFilters = fp.getQFilters();
        qFilters.add(filter);
        // A "status" = "1" filter is present from the start; propertyChanged on "enable" removes
        // or re-adds it, so the initial list matches a ticked "enable".
        QFilter filter1 = new QFilter("status", "=", "1");
        qFilters.add(filter1);
        billlistap.setFilterParameter(fp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        // Only the first entry of the change set is read, so this assumes "enable" changes one row
        // at a time.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        String name = property.getName();
        if (StringUtils.equals(name, "enable")) {
            BillList billlistap = this.getView().getControl("billlistap");
            FilterParameter filterParameter = billlistap.getFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Ticking adds a new status filter, and unticking removes the first filter whose
            // property is "status". The model/type filter built in afterCreateNewData reports
            // "model" as its property, so it is never removed here.
            if ((Boolean) newValue) {
                QFilter filter = new QFilter("status", "=", "1");
                qFilters.add(filter);
            } else {
                Iterator<QFilter> iterator = qFilters.iterator();
                while (iterator.hasNext()) {
                    QFilter next = iterator.next();
                    String prop = next.getProperty();
                    if (StringUtils.equals(prop, "status")) {
                        iterator.remove();
                        break;
                    }
                }
            }
            // The changed filter list is set back and the list refreshed so the new status
            // condition takes effect immediately.
            billlistap.setFilterParameter(filterParameter);
            billlistap.refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = (((Control)evt.getSource())).getKey();
        switch (key) {
            case "btn_export":
                openPage();
                break;
            default:
                break;
        }
    }

    private void openPage() {
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // The export page accepts between 1 and 10 templates; any other count stops here with a
        // business exception before anything is opened or logged.
        if(selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("至少选择一条数据", "BgMoreExportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        if(selectedRows.size() > 10) {
            throw new KDBizException(ResManager.loadKDString("最多导出10条", "BgMoreExportPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        List<Long> templateId = getTemplateId(selectedRows);
        // With template type 0 the ids go over as a plain list under "templateIds" with "more" =
        // "1". Otherwise they are Base64-serialised under "templateId" with "more" as the integer
        // 2, so the export page must read each variant in its own way.
        if(isBcm()) {
            formShowParameter.setCustomParam("templateIds", templateId);
            formShowParameter.setCustomParam("more", "1");
        }else {
            formShowParameter.setCustomParam("templateId", SerializationUtils.serializeToBase64(templateId));
            formShowParameter.setCustomParam("more", 2);
        }
        formShowParameter.setCustomParam("pageDomain", getPageDomain());
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setFormId("eb_newexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap1");
        // The "close" action id is what closedCallBack checks to close this view once the export
        // page is closed.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));

        String opName = ResManager.loadKDString("模板导出","BgMoreExportPlugin_2",
                "epm-eb-formplugin",new Object[0]);
        String opDescription = ResManager.loadResFormat("导出id:%1","BgMoreExportPlugin_3",
                "epm-eb-formplugin",new Object[]{String.join(",",templateId.toString())});
        OperationLogUtil.log(getView().getFormShowParameter().getAppId()
                , getView().getFormShowParameter().getFormId(), opName, opDescription);

        this.getView().showForm(formShowParameter);
    }

    private Object getPageDomain() {
        return this.getView().getFormShowParameter().getCustomParam("pageDomain");
    }

    public void setListFilter() {
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        billlistap.getDataPermQFilters().add(new QFilter("model", "=", getModelId()).and("templatetype", "=",getTempateType()));
    }

    public boolean isBcm(){
        // A missing "type" parameter also yields 0 from getTempateType(), so it is handled the
        // same way as an explicit type 0.
        if(this.getTempateType() == 0) {
            return true;
        }else {
            return false;
        }
    }
    public DynamicObject[] getListTemplateDynamicObject(List<Long> ids){
        // Loads full "eb_templateentity_bg" objects for the given primary keys.
        DynamicObject[] dimensionDyObjArray = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("eb_templateentity_bg"));
        return dimensionDyObjArray;
    }
    public List<Long> getTemplateId(ListSelectedRowCollection selectedRows){
        List<Long> ids = new ArrayList<Long>(16);
        for (ListSelectedRow listSelectedRow:selectedRows){
            // Each selected row's primary key is parsed from its string form, so a key that is not
            // numeric throws NumberFormatException.
            ids.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        return ids;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Closes this list once the export page opened by openPage closes with the "close" action.
        if(actionId.equals("close")){
            this.getView().close();
        }
    }

    @Override
    public Long getModelId() {
        // Falls back to 0 when the form was opened without a "modelId" parameter; the cast assumes
        // the caller stored a Long.
        if(this.getView().getFormShowParameter().getCustomParam("modelId") != null) {
            return (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
        }
        return 0L;
    }

    public Integer getTempateType() {
        // Falls back to 0 when "type" is absent, which isBcm treats as type 0.
        if(this.getView().getFormShowParameter().getCustomParam("type") != null) {
            return (Integer)this.getView().getFormShowParameter().getCustomParam("type");
        }
        return 0;
    }
    public Long getTemplateId() {
        // A result of 0 tells afterCreateNewData not to add the single-id filter.
        if(this.getView().getFormShowParameter().getCustomParam("templateId") != null) {
            return (Long)this.getView().getFormShowParameter().getCustomParam("templateId");
        }
        return 0L;
    }
}
