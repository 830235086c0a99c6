/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.ListRowClickEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.F7SelectedListRemoveEvent;

/**
 * Event hooks of a list form's plug-in, each empty here, so a subclass overrides only those it
 * handles. The two filter readers ask the view only when it is a list view, otherwise giving an
 * empty list or null; getSelectedMainOrgIds copies the view's ids into a new list. getSelectRows
 * and packageData(Object) always return null in this stub.
 */
public class AbstractListPlugin extends AbstractFormPlugin {

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void chat(ChatEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
    }

    /** The main organisations chosen in the list's main-org filter. */
    public java.util.List<Long> getSelectedMainOrgIds() {
        return getView() instanceof kd.bos.mvc.list.ListView
                ? new java.util.ArrayList<>(((kd.bos.mvc.list.ListView) getView()).getSelectedMainOrgIds()) : new java.util.ArrayList<>();
    }

    /** The values chosen in the list's filter, as its view keeps them. */
    public ControlFilters getControlFilters() {
        return getView() instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) getView()).getControlFilters() : null;
    }

    public void expandClick(ListExpandEvent e) {
    }

    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public Map<? extends String, ? extends List<String>> getSelectRows(Object listSelectedRowCollection) {
        return null;
    }

    public Object packageData(Object event) {
        return null;
    }
}
