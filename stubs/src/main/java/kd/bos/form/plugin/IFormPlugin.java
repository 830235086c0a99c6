/** Stand-in for the host platform's interface of this name: the events a form plug-in receives. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);

    IFormView getView();

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void itemClick(kd.bos.form.control.events.ItemClickEvent evt) {
    }

    default void click(EventObject evt) {
    }

    default void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    default void closedCallBack(kd.bos.form.events.ClosedCallBackEvent closedCallBackEvent) {
    }

    default void destory() {
    }
}
