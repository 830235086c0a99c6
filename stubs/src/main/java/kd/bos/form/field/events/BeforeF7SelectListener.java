/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.form.control.EntryFieldAp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SortAndFilterEvent;
public class BeforeF7SelectListener {

    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    public void pageRelease(EventObject e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void closeTab() {
    }

    protected void loadReport() {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void addItemClickListeners(String value, String value2) {
    }

    public void addClickListeners(String value, String value2) {
    }

    public boolean checkControlKeyPrefix(Object view, Object key) {
        return false;
    }

    public void initEntryFieldStyle(EntryFieldAp f7Field) {
    }

    public Object initF7Control(String ctrlKey, OnGetControlArgs e, BasedataEdit f7) {
        return null;
    }

    public String getPluginName() {
        return null;
    }

    public String queryDimBumberByLoWNumber(Object view, String value) {
        return null;
    }

    public void addItemClickListeners(String value, String value2, String value3, String value4) {
    }

    public void addClickListeners(String value, String value2, String value3) {
    }

    public void addClickListeners(String[] values) {
    }

    public void sendMsg(Object view, Object com) {
    }

    public Object log;

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void initialize() {
    }

    public boolean isCheckModel() {
        return false;
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public Long getModelId() {
        return null;
    }

    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public String getBGRPSpecialEntity() {
        return null;
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void afterBindData(EventObject e) {
    }

    public String getCurrentDimNumber(String controlKey) {
        return null;
    }

    public void afterSetBgDefaultField() {
    }

    public void beforeBindData(EventObject e) {
    }

    public void onGetControl(OnGetControlArgs source) {
    }

    public void click(EventObject evt) {
    }

    public void onProgress(ProgressEvent progressEvent) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return false;
    }

    public void setSortAndFilter(List<SortAndFilterEvent> list) {
    }

    public void beforeCreateFilterInfo(CreateFilterInfoEvent event) {
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void search(SearchEnterEvent searchEnterEvent) {
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
    }

    public void cellClick(CellClickEvent evt) {
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    public boolean isNeedMutexLock() {
        return false;
    }

    public String getMutexKey() {
        return null;
    }

    public void statusTabSelected(String cusControlKey, String statusTabId) {
    }

    public void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds) {
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    public String getBaseName(String controlType) {
        return null;
    }

    public String getDataMeta(String controlType) {
        return null;
    }

    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        return null;
    }

    public String getMainSubModelNumber() {
        return null;
    }

    public Boolean needCheckNumber(String controlType) {
        return null;
    }

    public void createListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void addF7SelectListener(Object offsetEntryAddNewPluginV2, Object value) {
    }

    public IFormView getView() {
        return null;
    }

    public Object getPageCache() {
        return null;
    }

    public BasedataEdit getControl(String key) {
        return null;
    }

    public void addItemClickListeners(Object value) {
    }

    public Object getCustomFormParam(String key) {
        return null;
    }

    public boolean isNewEbForm() {
        return false;
    }

    public Object getValue(String key, Object value) {
        return null;
    }

    public Object getModel() {
        return null;
    }

    public static boolean checkPeriodUserDefine(IFormView parameterView, Object view) {
        return false;
    }

    public void selectMembers(Object view, Object model, Object dataDeletePlugin, Long modelId, Long busModelId, Long datasetId) {
    }

    public Map<String, List<String>> getMemberNums(Object model) {
        return null;
    }

    public void addF7SelectListener(Object dataLockCasePlugin, String value, String value2, String value3, String value4, String value5, String value6, String value7) {
    }

    public void writeLog(String value, Object value2) {
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5) {
    }

    public Object trimName(Object name) {
        return null;
    }

    public void addTreeNodeClickListener(Object dataPermByMemberPlugin, String treeViewKey) {
    }

    public boolean notEmpty(Object value) {
        return false;
    }

    public boolean isEmpty(Object value) {
        return false;
    }

    public void addItemClickListeners(String value, String value2, String value3) {
    }

    public void dealMemberChange(Object value, String propName) {
    }

    public void getOrCacheObj(Map dimInfoMap, Object value, String value2, boolean value3, Class clazz, boolean value4) {
    }

    public Object getOrCacheObjWithDef(Object value, Object value2, String value3, boolean value4, Class clazz, boolean value5) {
        return null;
    }

    public void markNewEbForm(boolean newEbModel) {
    }

    public boolean isEmptyStr(String cacheStr) {
        return false;
    }

    public void setView(Object view) {
    }

    public void setBizRules(List ruleIds) {
    }

    public void visitNewPage(FormShowParameter parameter, boolean isRecord, IFormPlugin formPlugin) {
    }

    public void openF7Form(Object areaInfo, boolean value, Object view) {
    }

    public void mulCustomF7(Object view, String dimNumber, List qFilters, Set seletedIds, CloseCallBack closeCallBack, List filterNums, Long viewId, boolean isAllLeafChild) {
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9) {
    }

    public Object getAppCacheMutexRequestService() {
        return null;
    }

    public void statusTabCustomEvent(CustomEventArgs e) {
    }

    public void processMutex() {
    }

    public void showInContainerDesigner(Object inContainer, List examineReportProcessIds) {
    }

    public Object getFocusEntryValue(String key, String value, String value2) {
        return null;
    }

    public boolean curCustomInitialized(String statusTabControlKey) {
        return false;
    }

    public void updateStatusTabs(String statusTabControlKey, Object value, Object value2) {
    }

    public String getCurSelStatusTabId(String statusTabControlKey) {
        return null;
    }

    public boolean compareTabIdsChange(List customStatusTabs, List sourceCustomStatusTabs) {
        return false;
    }

    public void statusTabReLoad(String statusTabControlKey, List customStatusTabs, String targetFocusTabKey) {
    }

    public void focusStatusTab(String statusTabControlKey, String targetFocusTabKey) {
    }

    public void initStatusTabAp() {
    }

    public void canDoOperation(String value) {
    }

    public void updateSubSign(String value, String number, Set set) {
    }

    public void addF7SelectListener(Object versionCopySchemePlugin, String value, String value2, String value3) {
    }

    public void addItemClickListeners(String[] values) {
    }

}
