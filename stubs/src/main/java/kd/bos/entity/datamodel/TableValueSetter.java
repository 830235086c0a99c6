/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

public class TableValueSetter {

    public TableValueSetter() {
    }

    public TableValueSetter(String[] values) {
    }

    public void addRow(Object[] values) {
    }

    public TableValueSetter(String value, String value2, String value3) {
    }

    public void addRow(Long id, String value, String name) {
    }

    public void set(String key, Object value, Integer i) {
    }

    public Object get(String key, int i) {
        return null;
    }
}
