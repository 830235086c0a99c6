/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface TabSelectListener {

    default void setFilter(SetFilterEvent e) {
    }

    default void tabSelected(TabSelectEvent arg0) {
    }

    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    default void treeNodeClick(TreeNodeEvent arg0) {
    }

    default void closedCallBack(ClosedCallBackEvent evt) {
    }

    default void listRowClick(ListRowClickEvent evt) {
    }

    default TreeView getControl(Object value) {
        return null;
    }

    default void addClickListeners(String value, String value2, String value3, String value4) {
    }

    default IPageCache getPageCache() {
        return null;
    }

    default IFormView getView() {
        return null;
    }

    default Object getModel() {
        return null;
    }
}
