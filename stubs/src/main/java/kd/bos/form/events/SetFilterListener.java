/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
public interface SetFilterListener {

    default void setFilter(SetFilterEvent evt) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void addClickListeners(String[] values) {
    }

    default void addItemClickListeners(String[] values) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void addF7SelectListener(Object analyseReportTemplateListPlugin, String value) {
    }

    default void addObjOpLog(String value, Object value2) {
    }

    default void addClickListeners(String value, String value2) {
    }
}
