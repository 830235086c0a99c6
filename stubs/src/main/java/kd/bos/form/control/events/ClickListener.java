/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.entity.EntityMetadata;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Supplier;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.entity.datamodel.IDataModel;
public interface ClickListener {

    default void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }

    default void cellClick(CellClickEvent cellClickEvent) {
    }

    default void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    default void beforeBindData(EventObject eventObject) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void addClickListeners(String[] values) {
    }

    default void addItemClickListeners(String value, String value2) {
    }

    default void addItemClickListeners(Object value) {
    }

    default IFormView getView() {
        return null;
    }

    default Object getPageCache() {
        return null;
    }

    default Object getControl(String key) {
        return null;
    }

    default void addClickListeners(String value, String value2) {
    }

    default boolean checkControlKeyPrefix(Object view, Object key) {
        return false;
    }

    default void addTextFieldToMainEntity(Container container, MainEntityType mainEntityType, EntityMetadata entityMeta, String value, Object model, Object view) {
    }

    default void groupNodeChange(Object param) {
    }

    default Set<String> getSchemeDims() {
        return null;
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default boolean canRefreshCellData(Object scheme) {
        return false;
    }

    default void customEvent(CustomEventArgs e) {
    }

    default void displayDimInfoOnStatusBar(Object selector) {
    }

    default boolean isClickRowDimCell(Object selector) {
        return false;
    }

    default boolean isClickColDimCell(Object selector) {
        return false;
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default Map<String, String> getF7KeyDimMap() {
        return null;
    }

    default Map<String, String> getF7KeyDimMapMulti() {
        return null;
    }

    default Map<String, String> getDimCtrlKeyMap() {
        return null;
    }

    default long getDatasetId() {
        return 0L;
    }

    default long getBusModelId() {
        return 0L;
    }

    default Map<String, Long> getDimensionViews() {
        return null;
    }

    default Map<String, Long> getEntryDimensionViews() {
        return null;
    }

    default Map<String, String> getColIndexNameMap() {
        return null;
    }

    default Long getF7Value(String ctrlKey, String dimNumber, String entryRow) {
        return null;
    }

    default void afterF7Select(AfterF7SelectEvent e) {
    }

    default void cacheSpreadManager() {
    }

    default void initialize() {
    }

    default boolean isCheckModel() {
        return false;
    }

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void beforeF7Select(BeforeF7SelectEvent event) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void confirmCallBack(MessageBoxClosedEvent event) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void registerListener(EventObject e) {
    }

    default void itemClick(ItemClickEvent evt) {
    }

    default void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs evt) {
    }

    default void packageData(PackageDataEvent e) {
    }

    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void beforePackageData(BeforePackageDataEvent e) {
    }

    default void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    default String getCache(String key) {
        return null;
    }

    default void setCache(String key, Object value) {
    }

    default Object getFormShowParameter(String key) {
        return null;
    }

    default void resetColDrilled() {
    }

    default void setContextMenus() {
    }

    default void handleCellClick(Object selector) {
    }

    default boolean isF7Key(String key) {
        return false;
    }

    default void clearCacheF7Select(Object value) {
    }

    default void cacheF7Select(String key, Object value, Object newVal) {
    }

    default Map<String, String> getCacheF7Select() {
        return null;
    }

    default boolean isSchemeDimF7(String key) {
        return false;
    }

    default long getViewId(String dimNumber) {
        return 0L;
    }

    default boolean existSpecialParam() {
        return false;
    }

    default void addSpecialParam(Object value) {
    }

    default boolean isCommonDimF7(String key) {
        return false;
    }

    default boolean isSecondPageDimF7(String key) {
        return false;
    }

    default void clearCache(String value) {
    }

    default void setBigCache(String key, Object value) {
    }

    default String getBigCache(String key) {
        return null;
    }

    default void clearBigCache(String value) {
    }

    default List<Long> getSelectedMainOrgIds() {
        return null;
    }

    default Stack getUserId() {
        return null;
    }

    default Object getBillListControl() {
        return null;
    }

    default void writeLog(String value, String value2) {
    }

    default String getPluginName() {
        return null;
    }

    default String getRptName(Object rowData) {
        return null;
    }

    default Object getValue(String key, Object value) {
        return null;
    }

    default boolean isNewEbForm() {
        return false;
    }

    default void addF7SelectListener(Object templateUserPermPlugin, String value) {
    }

    default void addAfterF7SelectListener(Object templateUserPermPlugin, String value) {
    }

    default String getCache(String key, Class clazz) {
        return null;
    }

    default void putCache(String key, Object modelId) {
    }

    default Map<String, String> getCache(String key, Class clazz, Supplier supplier) {
        return null;
    }


    default IDataModel getModel() {
        return null;
    }

}
