/*
 * Holds two string-to-string maps, one for panel keys and one for entry keys, plus an ordered list
 * of column keys; every field is null until its setter runs, and the getters return the stored
 * references.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class DynamicKeyMapping {
    /**
     * 面板标识映射
     */
    private Map<String, String> panelKeyMapping;
    /**
     * 分录标识映射
     */
    private Map<String, String> entryKeyMapping;

    private List<String> colKeyList;

    public Map<String, String> getPanelKeyMapping() {
        return panelKeyMapping;
    }

    public void setPanelKeyMapping(Map<String, String> panelKeyMapping) {
        this.panelKeyMapping = panelKeyMapping;
    }

    public Map<String, String> getEntryKeyMapping() {
        return entryKeyMapping;
    }

    public void setEntryKeyMapping(Map<String, String> entryKeyMapping) {
        this.entryKeyMapping = entryKeyMapping;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }
}
