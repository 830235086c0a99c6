/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import java.util.Map;
import kd.bos.form.OpenStyle;
import kd.bos.form.CloseCallBack;

public class ListShowParameter {

    public String getBillFormId() {
        return null;
    }

    public void setBillFormId(String memberKey) {
    }

    public void setFormId(String formId) {
    }

    public void setCustomParam(String key, Object value) {
    }

    public void setCaption(Object caption) {
    }

    public Object getListFilterParameter() {
        return null;
    }

    public void setFormConfig(FormConfig formConfig) {
    }

    public void addCustPlugin(String value) {
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return null;
    }

    public boolean isMultiSelect() {
        return false;
    }

    public void setLookUp(boolean lookUp) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setListFilterParameter(Object listFilterParameter) {
    }

    public Object getCustomParam(String key) {
        return null;
    }

    public void setCustomParams(Map params) {
    }

    public OpenStyle getOpenStyle() {
        return null;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }

    public void setSelectedRows(Object[] selectedRowsList) {
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setPageId(Object pageId) {
    }

    public void setStatus(Object status) {
    }

    public void setParentPageId(Object pageId) {
    }

    public Object getCustomParams() {
        return null;
    }

    public String getFormId() {
        return null;
    }

    public Object isIsolationOrg() {
        return null;
    }

    public String getAppId() {
        return null;
    }

    public void setSelectedRow(Long modelId) {
    }
}
