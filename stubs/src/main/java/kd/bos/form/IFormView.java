/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    default Object getService(Object value) {
        return null;
    }

    default FormShowParameter getFormShowParameter() {
        return null;
    }

    default Object getControl(String key) {
        return null;
    }

    default IDataModel getModel() {
        return null;
    }

    default void updateView(String entryKey) {
    }

    default IPageCache getPageCache() {
        return null;
    }

    default String getEntityId() {
        return null;
    }

    default void updateView(String entryKey, int rowIndex) {
    }

    default void showTipNotification(Object value) {
    }

    default void showForm(FormShowParameter formShowParameter) {
    }

    default String getPageId() {
        return null;
    }

    default IFormView getView(String pageId) {
        return null;
    }

    default void sendFormAction(IFormView formView) {
    }

    default IFormView getParentView() {
        return null;
    }

    default void updateControlMetadata(String value, Object value2) {
    }

    default void cacheFormShowParameter() {
    }

    default void setVisible(boolean value, String fieldKey) {
    }

    default IFormView getViewNoPlugin(String parentPageId) {
        return null;
    }

    default void showErrorNotification(String messageString) {
    }

    default void showSuccessNotification(String messageString) {
    }

    default void setVisible(boolean value, String bizCtrlRangeKey, String bizModelKey) {
    }

    default boolean existView(String pageId) {
        return false;
    }

    default void showTipNotification(String infos, int value) {
    }

    default void setEnable(Boolean value, String[] values) {
    }

    default void setVisible(Boolean value, Object value2) {
    }

    default void close() {
    }

    default void setVisible(boolean value, String value2, String value3, String value4) {
    }

    default void showConfirm(String value, Object okCancel, ConfirmCallBackListener confirmCallBackListener) {
    }
}
