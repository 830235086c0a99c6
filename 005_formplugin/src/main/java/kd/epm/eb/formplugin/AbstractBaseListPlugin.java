package kd.epm.eb.formplugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.logmanage.OlapDataAuditLogListPlugin;

public abstract class AbstractBaseListPlugin {

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void onGetControl(OnGetControlArgs e) {
        // GAP: body to write
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // GAP: body to write
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // GAP: body to write
    }

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // GAP: body to write
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // GAP: body to write
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // GAP: body to write
    }

    public void writeLog(String opName, String opDescription) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public void closedCallBack(ClosedCallBackEvent cbe) {
        // GAP: body to write
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public void initialize() {
        // GAP: body to write
    }

    public IDataModel getModel() {
        // GAP: body to write
        return null;
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        // GAP: body to write
    }

    public void addItemClickListeners(String value) {
        // GAP: body to write
    }

    public void addF7SelectListener(OlapDataAuditLogListPlugin olapDataAuditLogListPlugin, String value) {
        // GAP: body to write
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public DateTimeEdit getControl(String key) {
        // GAP: body to write
        return null;
    }

    public Object getPageCache() {
        // GAP: body to write
        return null;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public void addClickListeners(String f7key) {
        // GAP: body to write
    }

    public String getBizAppId() {
        // GAP: body to write
        return null;
    }

    public String getBizEntityNumber() {
        // GAP: body to write
        return null;
    }
}
