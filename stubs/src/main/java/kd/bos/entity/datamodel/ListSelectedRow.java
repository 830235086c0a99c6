/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

import java.util.Map;

public class ListSelectedRow {

    public ListSelectedRow() {
    }

    public ListSelectedRow(Long key) {
    }

    public ListSelectedRow(Object value) {
    }

    public void setDataMap(Map dataMap) {
    }

    public Object getPrimaryKeyValue() {
        return null;
    }

    public void setPrimaryKeyValue(Long primaryKeyValue) {
    }

    public void setNumber(String number) {
    }

    public void setName(String name) {
    }

    public Object getNumber() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getDataMap() {
        return null;
    }

    public void setRowKey(Object rowKey) {
    }

    public int getRowKey() {
        return 0;
    }

    public String getBillStatus() {
        return null;
    }

    public boolean isPkLongType() {
        return false;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
    }
}
