/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.form.events.MessageBoxClosedEvent;
import java.util.EventObject;
import java.util.List;
import java.util.function.Function;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.report.filter.ReportFilter;
public interface RowClickEventListener {

    default void entryRowDoubleClick(RowClickEvent evt) {
    }

    default void entryRowClick(RowClickEvent evt) {
    }

    default void confirmCallBack(MessageBoxClosedEvent mbce) {
    }

    default void addClickListeners(String value, String value2, String value3) {
    }

    default void exitAndReturnMul(Object model) {
    }

    default void exitAndReturn(Object model) {
    }

    default void addClickListeners(String[] values) {
    }

    default void addItemClickListeners(String[] values) {
    }

    default String getPluginName() {
        return null;
    }

    default void afterF7Select(AfterF7SelectEvent event) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void initialize() {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void afterSetModelValue(DynamicObject scheme) {
    }

    default void registerListener(EventObject e) {
    }

    default void beforeF7Select(BeforeF7SelectEvent event) {
    }

    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    default void itemClick(ItemClickEvent evt) {
    }

    default void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
    }

    default void search(SearchEnterEvent event) {
    }

    default void customEvent(CustomEventArgs customEventArgs) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void addItemClickListeners(String value, String value2, String value3) {
    }

    default void addTreeNodeClickListener(Object bailOrgFormPlugin, String value) {
    }

    default void beforeExitConfirmBack(Object result) {
    }

    default Object getCustomFormParam(String key) {
        return null;
    }

    default ReportFilter getControl(String key) {
        return null;
    }

    default IFormView getView() {
        return null;
    }

    default Object getModel() {
        return null;
    }

    default Object getPageCache() {
        return null;
    }

    default void addItemClickListeners(Object value) {
    }

    default void addF7SelectListener(Function function, String[] values) {
    }

    default String getMemberKeyByDimGroupInfo(Object value, List showDimensionList) {
        return null;
    }

    default void addItemClickListeners(String value, String value2) {
    }

    default void addF7SelectListener(Object ruleFunctionEditPlugin, String key, String value) {
    }

    default Object getValue(String key, Object value) {
        return null;
    }

}
