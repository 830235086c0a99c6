/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

import java.util.Map;

/** One selected row of a list: its primary key, number, name, row key and the row's data. */
public class ListSelectedRow {

    private Object primaryKeyValue;
    private String number;
    private String name;
    private Map<String, Object> dataMap = new java.util.HashMap<>();
    private int rowKey;
    private String billStatus;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Long key) {
        this.primaryKeyValue = key;
    }

    public ListSelectedRow(Object value) {
        this.primaryKeyValue = value;
    }

    @SuppressWarnings("unchecked")
    public void setDataMap(Map dataMap) {
        this.dataMap = dataMap;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Long primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The key of the entry row selected, on a list that shows entry rows; null otherwise. */
    private Object entryPrimaryKeyValue;

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setRowKey(Object rowKey) {
        this.rowKey = rowKey instanceof Number ? ((Number) rowKey).intValue() : 0;
    }

    public int getRowKey() {
        return rowKey;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public boolean isPkLongType() {
        return primaryKeyValue instanceof Long;
    }

    /** The row's primary key, as text. */
    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
