/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form;

import java.util.Map;

public class FormShowParameter {

    private String formId;
    private String appId;
    private String pageId;
    private Map<String, Object> customParams = new java.util.LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    private final OpenStyle openStyle = new OpenStyle();

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCustomParams(Map params) {
        // the map given is kept: what its opener puts in it later is the form's too
        if (params != null) {
            customParams = params;
        }
    }

    private String caption;

    public void setCaption(Object caption) {
        this.caption = caption == null ? null : String.valueOf(caption);
    }

    public String getCaption() {
        return caption;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private String parentFormId;

    public String getParentFormId() {
        return parentFormId;
    }

    public void setHasRight(boolean hasRight) {
    }

    public String getAppId() {
        return appId;
    }

    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public String getFormId() {
        return formId;
    }

    private String parentPageId;

    public void setParentPageId(Object pageId) {
        this.parentPageId = pageId == null ? null : String.valueOf(pageId);
    }

    private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    private FormConfig formConfig = new FormConfig();

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    /**
     * The flag is ignored in this stub, while in the platform it sets whether the opened form
     * shows its title; setShowClose below is ignored the same way.
     */
    public void setShowTitle(boolean showTitle) {
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setShowClose(boolean showClose) {
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    /**
     * The plug-in is not recorded in this stub, while the platform adds it to the plug-ins of the
     * form it opens.
     */
    public void addCustPlugin(String plugin) {
    }

    public Object getPermissionItemId() {
        return null;
    }

    public void setParentFormId(Object entityId) {
        this.parentFormId = entityId == null ? null : String.valueOf(entityId);
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public Object getServiceAppId() {
        return null;
    }

    public String getPageId() {
        return pageId;
    }

    private Object rootPageId;

    public Object getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(Object pageId) {
        this.rootPageId = pageId;
    }

    /** The show parameter of the form named under "formId": one that opens a record when a "pkId" is given; the
     * other entries are its custom parameters. */
    public static FormShowParameter createFormShowParameter(Map openParameter) {
        Map<String, Object> params = new java.util.LinkedHashMap<>(openParameter);
        FormShowParameter parameter;
        if (params.get("pkId") != null) {
            kd.bos.base.BaseShowParameter base = new kd.bos.base.BaseShowParameter();
            base.setPkId(params.get("pkId"));
            parameter = base;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId((String) params.remove("formId"));
        params.remove("pkId");
        parameter.setCustomParams(params);
        return parameter;
    }

    public void setSendToClient(boolean sendToClient) {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    public int getStatusValue() {
        return status == null ? 0 : status.getValue();
    }
}
