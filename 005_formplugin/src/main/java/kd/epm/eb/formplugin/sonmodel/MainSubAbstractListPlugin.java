package kd.epm.eb.formplugin.sonmodel;

import java.util.EventObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.formplugin.examine.ExamineListPlugin;

public class MainSubAbstractListPlugin {

    public void initialize() {
        // GAP: body to write
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // GAP: body to write
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // GAP: body to write
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // GAP: body to write
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        // GAP: body to write
    }

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        // GAP: body to write
    }

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        // GAP: body to write
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // GAP: body to write
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // GAP: body to write
    }

    public void beforeClick(BeforeClickEvent evt) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // GAP: body to write
    }

    public void writeLog(String opName, String opDescription) {
        // GAP: body to write
    }

    public void setFilter(SetFilterEvent e) {
        // GAP: body to write
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // GAP: body to write
    }

    public void beforeBindData(EventObject e) {
        // GAP: body to write
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // GAP: body to write
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // GAP: body to write
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // GAP: body to write
    }

    public void search(SearchEnterEvent event) {
        // GAP: body to write
    }

    public void customEvent(CustomEventArgs customEventArgs) {
        // GAP: body to write
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public void beforeClosed(BeforeClosedEvent e) {
        // GAP: body to write
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // GAP: body to write
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // GAP: body to write
    }

    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs) {
        // GAP: body to write
    }

    public void packageData(PackageDataEvent e) {
        // GAP: body to write
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // GAP: body to write
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        // GAP: body to write
    }

    public TreeView getControl(String key) {
        // GAP: body to write
        return null;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public void addItemClickListeners(String value) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7, String value8) {
        // GAP: body to write
    }

    public void addTreeNodeClickListener(ExamineListPlugin examineListPlugin, String value) {
        // GAP: body to write
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public boolean isNewEbForm() {
        // GAP: body to write
        return false;
    }

    public IPageCache getPageCache() {
        // GAP: body to write
        return null;
    }

    public Long getUserId() {
        // GAP: body to write
        return null;
    }

    public void initBillList() {
        // GAP: body to write
    }

    public String getBizEntityNumber() {
        // GAP: body to write
        return null;
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6) {
        // GAP: body to write
    }
}
