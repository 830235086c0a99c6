/*
 * Holds a spreadsheet header's range and a header table map as a plain mutable bean; both fields
 * start null and are read and written only through the accessors.
 */
package kd.epm.eb.spread.template.headerarea;

import java.util.Map;

/**
 * 表头设置实现类。
 *
 */
public class DefaultHeaderAreaSetting implements IHeaderAreaSetting {

    private HeaderAreaInfo headerAreaInfo;
    private Map<String, Object> headerTable;

    public HeaderAreaInfo getHeaderAreaInfo() {
        return headerAreaInfo;
    }

    public void setHeaderAreaInfo(HeaderAreaInfo headerAreaInfo) {
        this.headerAreaInfo = headerAreaInfo;
    }

    public Map<String, Object> getHeaderTable() {
        return headerTable;
    }

    /**
     * Stores the caller's map by reference, so later changes to that map show through
     * getHeaderTable.
     */
    public void setHeaderTable(Map<String, Object> headerTable) {
        this.headerTable = headerTable;
    }
}
