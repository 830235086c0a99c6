/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import kd.bos.form.control.Control;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.LocaleString;

public interface IFormView {

    /** A service of the view: the view itself, its model, its page cache, a client proxy, or its controller. */
    @SuppressWarnings("unchecked")
    default <T> T getService(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return (T) this;
        }
        if (clazz == IDataModel.class) {
            return (T) getModel();
        }
        if (clazz == IPageCache.class) {
            return (T) getPageCache();
        }
        if (clazz == IClientViewProxy.class) {
            return (T) new kd.bos.mvc.form.ClientViewProxy(this);
        }
        if (clazz == kd.bos.mvc.form.IFormController.class) {
            return (T) new kd.bos.mvc.form.FormController(this);
        }
        return null;
    }

    default FormShowParameter getFormShowParameter() {
        return null;
    }

    default <T extends Control> T getControl(String key) {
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

    /**
     * In this stub, showForm, the notifications and confirms, setVisible and setEnable do nothing,
     * and most getters return null. The platform's view opens the form, shows the message or
     * changes the controls instead.
     */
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

    default void setVisible(Boolean value, String... keys) {
    }

    default void setEnable(Boolean value, int rowIndex, String key1, String key2, String key3, String key4) {
    }

    default void createControlIndex(java.util.List<? extends kd.bos.form.control.Control> controls) {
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

    default void showForm(Object formShowParameter) {
    }

    default void showOperationResult(OperationResult result) {
    }

    default void showMessage(String value) {
    }

    default void activate() {
    }

    default void addService(Class clazz, Object value) {
    }

    default void returnDataToParent(Object value) {
    }

    default void setEnable(Boolean value, Object value2) {
    }

    default void updateView() {
    }

    default IFormView getMainView() {
        return null;
    }

    default void showMessage(String value, String value2, Object value3) {
    }

    default void openUrl(Object value) {
    }

    default void setEnable(Boolean value, Object rowIndex, Object value2) {
    }

    default void addCustomControls(Object value) {
    }

    default void invokeOperation(String value) {
    }

    default void invokeOperation(String value, OperateOptionPrivate op) {
    }

    default IFormView getView(Object pageId) {
        return null;
    }

    default void setVisible(boolean value, String value2, String value3, String value4, String value5, String value6) {
    }

    default void setVisible(boolean value, String value2, String value3, String value4, String value5) {
    }

    default void updateControlMetadata(Object key, Object value) {
    }

    default void executeClientCommand(String value, Object[] values) {
    }

    default void initialize(FormShowParameter params) {
    }

    default void setEnable(Boolean value, String value2, String value3, String value4) {
    }

    default void setVisible(Boolean value, String value2, String value3, String value4, String value5, String value6, String value7, String value8) {
    }

    default void setStatus(OperationStatus status) {
    }

    default void setFormTitle(LocaleString formTitle) {
    }

    default void setReturnData(Object returnData) {
    }

    default void setEnable(Boolean value, String value2, String value3, String value4, String value5, String value6, String value7) {
    }

    default void showConfirm(String value, String value2, Object okCancel, Object value3, ConfirmCallBackListener confirmCallBackListener, Map btnNames) {
    }

    default void hideLoading() {
    }

    default void showLoading(Object value) {
    }

    default void showConfirm(String value, Object value2) {
    }

    default void refresh() {
    }

    default void setVisible(boolean value, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11, String value12, String value13, String value14) {
    }

    default Object getRootControl() {
        return null;
    }

    default void setEnable(boolean value, String value2, String value3, String value4, String value5, String value6) {
    }

    default void showSuccessNotification(Object value) {
    }

    default void setVisible(boolean value, String value2, String value3, String value4, String value5, String value6, String value7) {
    }

    default void setVisible(boolean value, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11) {
    }

    default void addClientCallBack(String key, int value) {
    }

    default void showSuccessNotification(String value, int value2) {
    }

    default void setEnable(Boolean value, Object value2, String value3, String value4, String value5) {
    }

    default void setEnable(Boolean check, Object i, String value, String value2) {
    }

    default void showConfirm(String value, Object okCancel, Object save, ConfirmCallBackListener confirmCallBackListener) {
    }

    default void setEnable(boolean value, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11, String value12, String value13) {
    }

    default void setClientReturnData(Object data) {
        returnDataToParent(data);
    }

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " " + detail, options, listener);
    }
}
