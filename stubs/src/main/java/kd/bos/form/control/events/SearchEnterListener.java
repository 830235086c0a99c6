/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
public class SearchEnterListener {

    public void search(SearchEnterEvent event) {
    }

    public Object getPageCache() {
        return null;
    }

    public Object getView() {
        return null;
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
    }

    public void switchShowLeftPanel(boolean showLeftTree) {
    }

    public void initReportPlugin(String reporttype) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void clickRefresh() {
    }

    public void workFlowStatusChanged() {
    }

    public QFilter setEntityFilter() {
        return null;
    }

    public void fireCurrTreeNodeClick() {
    }

    public void filterCurrentUser(Object qb) {
    }

    public String getMutexKey() {
        return null;
    }

    public void pageRelease(EventObject e) {
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    public void sendMsg(Object com) {
    }

    public void examineRemark(String number) {
    }

    public boolean isNeedMutexLock() {
        return false;
    }

    public String getPluginName() {
        return null;
    }

    public Object getAppCacheMutexRequestService() {
        return null;
    }

    public boolean notEmpty(Object approveBillInfo) {
        return false;
    }

    public boolean isEmpty(Object approveBillInfo) {
        return false;
    }

    public void processMutex() {
    }

    public void showInContainerDesigner(Object inContainer, List examineReportProcessIds) {
    }

    public void addSpecialParam(ListShowParameter listShowParameter) {
    }

    public void addItemClickListeners(String value, String value2, String value3, String value4) {
    }

    public void addF7SelectListener(Object reportPreparationListPlugin, String[] values) {
    }

    public void addAfterF7SelectListener(Object reportPreparationListPlugin, String value, String value2, String value3, String value4, String value5) {
    }

    public void addAfterF7SelectListener(Object reportPreparationListPlugin, String[] f7Keys) {
    }

    public Object getEntryValue(String key, String value, int i) {
        return null;
    }

}
