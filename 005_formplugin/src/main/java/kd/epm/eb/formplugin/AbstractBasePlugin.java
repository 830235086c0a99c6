package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.formplugin.analysereport.AnalyseReportEditPlugin;
import kd.epm.eb.formplugin.centralrelation.CentralRangePlugin;
import kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeEditPlugin;

public abstract class AbstractBasePlugin {
    public Object log;

    public void registerListener(EventObject e) {
        // GAP: body to write
    }

    public void afterCreateNewData(EventObject e) {
        // GAP: body to write
    }

    public void itemClick(ItemClickEvent evt) {
        // GAP: body to write
    }

    public void click(EventObject evt) {
        // GAP: body to write
    }

    public Long getModelId() {
        // GAP: body to write
        return null;
    }

    public Long getBizModelId() {
        // GAP: body to write
        return null;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // GAP: body to write
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // GAP: body to write
    }

    public void afterLoadData(EventObject e) {
        // GAP: body to write
    }

    public Map<Long, Long> getVarValUserRecord() {
        // GAP: body to write
        return null;
    }

    public Map<Long, Set<Long>> getDimVarInfo() {
        // GAP: body to write
        return null;
    }

    public boolean loadUserRecord() {
        // GAP: body to write
        return false;
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        // GAP: body to write
    }

    public void beforeClosed(BeforeClosedEvent e) {
        // GAP: body to write
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // GAP: body to write
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // GAP: body to write
    }

    public void initialize() {
        // GAP: body to write
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // GAP: body to write
    }

    public void onGetControl(OnGetControlArgs e) {
        // GAP: body to write
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        // GAP: body to write
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // GAP: body to write
    }

    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        // GAP: body to write
    }

    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        // GAP: body to write
    }

    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        // GAP: body to write
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // GAP: body to write
    }

    public Set<String> getLogSignsFromForm() {
        // GAP: body to write
        return null;
    }

    public void remove(UploadEvent evt) {
        // GAP: body to write
    }

    public void afterBindData(EventObject e) {
        // GAP: body to write
    }

    public void beforeBindData(EventObject e) {
        // GAP: body to write
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // GAP: body to write
    }

    public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> auditData) {
        // GAP: body to write
        return null;
    }

    public String getBillNumber() {
        // GAP: body to write
        return null;
    }

    public void saveBillData(boolean isSubmit, String opKey, BillVerifyResult verifyResult) {
        // GAP: body to write
    }

    public Log getLog() {
        // GAP: body to write
        return null;
    }

    public void afterCopyData(EventObject e) {
        // GAP: body to write
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // GAP: body to write
    }

    public String getCurrentDimNumber(String controlKey) {
        // GAP: body to write
        return null;
    }

    public void cellDoubleClick(CellClickEvent event) {
        // GAP: body to write
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        // GAP: body to write
    }

    public boolean isCheckModel() {
        // GAP: body to write
        return false;
    }

    public void upload(UploadEvent evt) {
        // GAP: body to write
    }

    public void afterRemove(UploadEvent evt) {
        // GAP: body to write
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        // GAP: body to write
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
        // GAP: body to write
    }

    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // GAP: body to write
    }

    public void customEvent(CustomEventArgs e) {
        // GAP: body to write
    }

    public void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
        // GAP: body to write
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // GAP: body to write
    }

    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        // GAP: body to write
    }

    public void afterSetBgDefaultField() {
        // GAP: body to write
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // GAP: body to write
    }

    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // GAP: body to write
    }

    public void addItemClickListeners(String value) {
        // GAP: body to write
    }

    public void addClickListeners(Object value) {
        // GAP: body to write
    }

    public void openVarValSelForm(AnalyseReportEditPlugin analyseReportEditPlugin) {
        // GAP: body to write
    }

    public IPageCache getPageCache() {
        // GAP: body to write
        return null;
    }

    public IFormView getView() {
        // GAP: body to write
        return null;
    }

    public void fillBackVarVal(ListSelectedRowCollection returnData) {
        // GAP: body to write
    }

    public void dealPropChange(PropertyChangedArgs e) {
        // GAP: body to write
    }

    public Model getModel() {
        // GAP: body to write
        return null;
    }

    public boolean isEmpty(Object schemeId) {
        // GAP: body to write
        return false;
    }

    public Object getValue(String key, Object value) {
        // GAP: body to write
        return null;
    }

    public Object selValInfo() {
        // GAP: body to write
        return null;
    }

    public boolean notEmpty(Object billNumber) {
        // GAP: body to write
        return false;
    }

    public void initVarEntry(Long modelId) {
        // GAP: body to write
    }

    public IModelCacheHelper getIModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public void addClickListeners(String value, String value2, String value3, String value4) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5) {
        // GAP: body to write
    }

    public long getUserId() {
        // GAP: body to write
        return 0L;
    }

    public void openDropdownConfig(Object value, Object view, Long modelId, String dimNumber, String relateId, String value2) {
        // GAP: body to write
    }

    public Object getControl(String key) {
        // GAP: body to write
        return null;
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7, String value8) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6, String value7) {
        // GAP: body to write
    }

    public void cachePageId(Object pageCache, String value, String pageId) {
        // GAP: body to write
    }

    public void addF7SelectListener(Object value, String[] values) {
        // GAP: body to write
    }

    public AttachmentPanel getAttachmentPanel() {
        // GAP: body to write
        return null;
    }

    public void setBillId() {
        // GAP: body to write
    }

    public Long getBillId() {
        // GAP: body to write
        return null;
    }

    public void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId, String itemKey, int rowIndex) {
        // GAP: body to write
    }

    public IModelCacheHelper getModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public void deleteAttachment() {
        // GAP: body to write
    }

    public void saveAttachment() {
        // GAP: body to write
    }

    public void writeLog(String value, String value2) {
        // GAP: body to write
    }

    public CentralAppShowInfo getCentralAppShowInfo() {
        // GAP: body to write
        return null;
    }

    public void switchF7(BeforeF7SelectEvent beforeF7SelectEvent, Long bizCtrlRangeId, SingleTreeF7Parameter singleTreeF7Parameter) {
        // GAP: body to write
    }

    public void doEBCheckPermission(String applicationId, String permItemKey, String opBarItemKey) {
        // GAP: body to write
    }

    public String getBizAppId() {
        // GAP: body to write
        return null;
    }

    public void addF7SelectListener(CentralRangePlugin centralRangePlugin, String value, String value2, String value3, String value4) {
        // GAP: body to write
    }

    public void setAllRuleData(Object id) {
        // GAP: body to write
    }

    public List<DynamicObject> saveOffsetRuleAcounts(Object dynamicObjectType) {
        // GAP: body to write
        return null;
    }

    public void writeSuccessLog(String opName, String value) {
        // GAP: body to write
    }

    public void writeFailLog(String value, String value2) {
        // GAP: body to write
    }

    public void addF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, QFilter qFilter) {
        // GAP: body to write
    }

    public Long getPageF7Id(String key) {
        // GAP: body to write
        return null;
    }

    public void addF7SelectListener(DataReleaseSchemeEditPlugin dataReleaseSchemeEditPlugin, String value, String value2, String value3, String value4, String value5, String value6, String value7) {
        // GAP: body to write
    }

    public void addItemClickListeners(String value, String value2) {
        // GAP: body to write
    }

    public String getBizEntityNumber() {
        // GAP: body to write
        return null;
    }

    public void switchLeftTreeF7(BeforeF7SelectEvent beforeF7SelectEvent, long businessModel, LeftTreeF7Parameter leftTreeF7Parameter) {
        // GAP: body to write
    }

    public boolean isNewEbForm() {
        // GAP: body to write
        return false;
    }

    public Stack getF7FilterId(BeforeF7SelectEvent beforeF7SelectEvent, String value) {
        // GAP: body to write
        return null;
    }

    public void addF7Filters(BeforeF7SelectEvent beforeF7SelectEvent, List list) {
        // GAP: body to write
    }

    public void updateSubSign(String value, String value2, Object value3) {
        // GAP: body to write
    }

    public void addClickListeners(String value, String value2, String value3, String value4, String value5, String value6) {
        // GAP: body to write
    }

    public Long getBaseDataId(Model model, String value) {
        // GAP: body to write
        return null;
    }
}
