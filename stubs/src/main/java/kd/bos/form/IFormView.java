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

    /**
     * Gives null in this stub, unlike the platform, where a view returns the show parameter it was
     * opened with.
     */
    default FormShowParameter getFormShowParameter() {
        return null;
    }

    /**
     * Every key gives null in this stub, while the platform's view returns the control of that key
     * on its form.
     */
    default <T extends Control> T getControl(String key) {
        return null;
    }

    /**
     * Null in this stub, while the platform's view returns its data model, so any call made on the
     * result here throws a NullPointerException.
     */
    default IDataModel getModel() {
        return null;
    }

    default void updateView(String entryKey) {
    }

    /**
     * Null in this stub, unlike the platform, where a view returns the cache of its page.
     */
    default IPageCache getPageCache() {
        return null;
    }

    default String getEntityId() {
        return null;
    }

    default void updateView(String entryKey, int rowIndex) {
    }

    default void showTipNotification(Object message) {
    }

    /**
     * Does nothing in this stub: no form is opened, while the platform shows the form the
     * parameter describes.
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

    default void updateControlMetadata(String key, Object metadata) {
    }

    default void cacheFormShowParameter() {
    }

    default void setVisible(boolean visible, String fieldKey) {
    }

    default void setVisible(Boolean visible, String... keys) {
    }

    default void setEnable(Boolean enabled, int rowIndex, String key1, String key2, String key3, String key4) {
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

    default void setVisible(boolean visible, String bizCtrlRangeKey, String bizModelKey) {
    }

    /**
     * Always false in this stub, for any page id, whereas the platform tells whether a view of
     * that page id exists.
     */
    default boolean existView(String pageId) {
        return false;
    }

    default void showTipNotification(String infos, int delay) {
    }

    default void setEnable(Boolean enabled, String[] keys) {
    }

    default void setVisible(Boolean visible, Object keys) {
    }

    default void close() {
    }

    default void setVisible(boolean visible, String key1, String key2, String key3) {
    }

    default void showConfirm(String message, Object okCancel, ConfirmCallBackListener confirmCallBackListener) {
    }

    default void showForm(Object formShowParameter) {
    }

    default void showOperationResult(OperationResult result) {
    }

    default void showMessage(String message) {
    }

    default void activate() {
    }

    default void addService(Class clazz, Object service) {
    }

    default void returnDataToParent(Object data) {
    }

    default void setEnable(Boolean enabled, Object keys) {
    }

    default void updateView() {
    }

    default IFormView getMainView() {
        return null;
    }

    default void showMessage(String message, String detail, Object type) {
    }

    default void openUrl(Object url) {
    }

    default void setEnable(Boolean enabled, Object rowIndex, Object keys) {
    }

    default void addCustomControls(Object keys) {
    }

    /**
     * Ignored in this stub, while the platform runs the operation of this key on the view's data.
     */
    default void invokeOperation(String operateKey) {
    }

    default void invokeOperation(String operateKey, OperateOptionPrivate op) {
    }

    default IFormView getView(Object pageId) {
        return null;
    }

    default void setVisible(boolean visible, String key1, String key2, String key3, String key4, String key5) {
    }

    default void setVisible(boolean visible, String key1, String key2, String key3, String key4) {
    }

    default void updateControlMetadata(Object key, Object metadata) {
    }

    default void executeClientCommand(String methodName, Object[] args) {
    }

    default void initialize(FormShowParameter params) {
    }

    default void setEnable(Boolean enabled, String key1, String key2, String key3) {
    }

    default void setVisible(Boolean visible, String key1, String key2, String key3, String key4, String key5, String key6, String key7) {
    }

    default void setStatus(OperationStatus status) {
    }

    default void setFormTitle(LocaleString formTitle) {
    }

    default void setReturnData(Object returnData) {
    }

    default void setEnable(Boolean enabled, String key1, String key2, String key3, String key4, String key5, String key6) {
    }

    default void showConfirm(String message, String detail, Object okCancel, Object type, ConfirmCallBackListener confirmCallBackListener, Map btnNames) {
    }

    default void hideLoading() {
    }

    default void showLoading(Object tip) {
    }

    default void showConfirm(String message, Object options) {
    }

    default void refresh() {
    }

    default void setVisible(boolean visible, String key1, String key2, String key3, String key4, String key5, String key6, String key7, String key8, String key9, String key10, String key11, String key12, String key13) {
    }

    default Object getRootControl() {
        return null;
    }

    default void setEnable(boolean enabled, String key1, String key2, String key3, String key4, String key5) {
    }

    default void showSuccessNotification(Object message) {
    }

    default void setVisible(boolean visible, String key1, String key2, String key3, String key4, String key5, String key6) {
    }

    default void setVisible(boolean visible, String key1, String key2, String key3, String key4, String key5, String key6, String key7, String key8, String key9, String key10) {
    }

    default void addClientCallBack(String key, int milliseconds) {
    }

    default void showSuccessNotification(String message, int delay) {
    }

    default void setEnable(Boolean enabled, Object rowIndexOrKey, String key1, String key2, String key3) {
    }

    default void setEnable(Boolean check, Object i, String key1, String key2) {
    }

    default void showConfirm(String message, Object okCancel, Object save, ConfirmCallBackListener confirmCallBackListener) {
    }

    default void setEnable(boolean enabled, String key1, String key2, String key3, String key4, String key5, String key6, String key7, String key8, String key9, String key10, String key11, String key12) {
    }

    default void setClientReturnData(Object data) {
        returnDataToParent(data);
    }

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " " + detail, options, listener);
    }
}
