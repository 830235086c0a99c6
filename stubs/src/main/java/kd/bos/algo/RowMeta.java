/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** The fields of the rows of a DataSet, in order; names are matched without case. */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta() {
        this(new Field[0]);
    }

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields;
    }

    public RowMeta(List<Field> fields) {
        this(fields.toArray(new Field[0]));
    }

    public RowMeta(Object fields) {
        this(fields instanceof Field[] ? (Field[]) fields
                : fields instanceof List ? ((List<?>) fields).toArray(new Field[0]) : new Field[0]);
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("field not found: " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    public int getFieldIndex(String name, boolean throwIfAbsent) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name) || fields[i].getAlias().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfAbsent) {
            throw new IllegalArgumentException("field not found: " + name);
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(getFieldNames());
    }
}
