package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;
import java.util.Set;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.bos.form.events.HyperLinkClickEvent;

public class MainSubAbstractFormPlugin {
    public Object log;

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // GAP: body to write
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // GAP: body to write
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public void initialize() {
        // GAP: body to write
    }

    public void onGetControl(OnGetControlArgs e) {
        // GAP: body to write
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // GAP: body to write
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // GAP: body to write
    }

    public String getBizAppId() {
        // GAP: body to write
        return null;
    }

    public void beforeClosed(BeforeClosedEvent e) {
        // GAP: body to write
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // GAP: body to write
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // GAP: body to write
    }

    public void afterLoadData(EventObject e) {
        // GAP: body to write
    }

    public void customEvent(CustomEventArgs e) {
        // GAP: body to write
    }

    public void upload(UploadEvent evt) {
        // GAP: body to write
    }

    public void afterRemove(UploadEvent evt) {
        // GAP: body to write
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public void addItemClickListeners(Object value) {
        // GAP: body to write
    }

    public Object getControl(String key) {
        // GAP: body to write
        return null;
    }

    public IPageCache getPageCache() {
        // GAP: body to write
        return null;
    }

    public Model getModel() {
        // GAP: body to write
        return null;
    }

    public void writeSuccessLog(String value, String value2) {
        // GAP: body to write
    }

    public void writeFailLog(String value, String value2) {
        // GAP: body to write
    }

    public void addClickListeners(String[] values) {
        // GAP: body to write
    }

    public void updateSubSign(String value, Object value2, Object value3) {
        // GAP: body to write
    }

    public void updateSubSign(String value, Set set, Object value2, QFilter qFilter) {
        // GAP: body to write
    }

    public void writeLog(String value, String value2) {
        // GAP: body to write
    }

    public void addItemClickListeners(String value, String value2, String value3, String value4, String value5, String value6) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11) {
        // GAP: body to write
    }

    public int checkItemPermission(Long userId, Long modelId, Object bizAppId, String value, String key) {
        // GAP: body to write
        return 0;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public void showExamineFormulaSetting(String value, Object e) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3) {
        // GAP: body to write
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        // GAP: body to write
    }
}
