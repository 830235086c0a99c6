/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import java.util.Map;

public class FormShowParameter {

    public void setFormId(String formId) {
    }

    public Object getOpenStyle() {
        return null;
    }

    public void setCustomParams(Map params) {
    }

    public void setCaption(Object caption) {
    }

    public void setCustomParam(String key, Object value) {
    }

    public Object getCustomParams() {
        return null;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }

    public String getParentFormId() {
        return null;
    }

    public void setHasRight(boolean hasRight) {
    }

    public String getAppId() {
        return null;
    }

    public Object getCustomParam(String key) {
        return null;
    }

    public String getFormId() {
        return null;
    }

    public void setParentPageId(Object pageId) {
    }

    public void setStatus(Object status) {
    }

    public Object getFormConfig() {
        return null;
    }

    public String getParentPageId() {
        return null;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setPageId(String pageId) {
    }

    public void setShowClose(boolean showClose) {
    }

    public void setFormConfig(FormConfig formConfig) {
    }

    public void addCustPlugin(String plugin) {
    }

    public Object getPermissionItemId() {
        return null;
    }

    public void setParentFormId(Object entityId) {
    }

    public String getStatus() {
        return null;
    }

    public Object getServiceAppId() {
        return null;
    }

    public Object getPageId() {
        return null;
    }

    public Object getRootPageId() {
        return null;
    }

    public void setRootPageId(Object pageId) {
    }

    public static FormShowParameter createFormShowParameter(Map openParameter) {
        return null;
    }

    public void setSendToClient(boolean sendToClient) {
    }

    public void setAppId(String appId) {
    }

    public CloseCallBack getCloseCallBack() {
        return null;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
    }

    public Object getShowParameter() {
        return null;
    }

    public Object getStatusValue() {
        return null;
    }
}
