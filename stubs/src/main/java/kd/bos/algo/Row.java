/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

/** One row of a DataSet: values by field index or field name. */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    private int indexOf(Object key) {
        if (key instanceof Number) {
            return ((Number) key).intValue();
        }
        return rowMeta.getFieldIndex(String.valueOf(key));
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[indexOf(name)];
    }

    public Object get(Object key) {
        return values[indexOf(key)];
    }

    public String getString(Object key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(Object key) {
        return (Long) DataType.LongType.convertValue(get(key));
    }

    public Integer getInteger(Object key) {
        return (Integer) DataType.IntegerType.convertValue(get(key));
    }

    public BigDecimal getBigDecimal(Object key) {
        Object v = get(key);
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(String.valueOf(v));
        }
        return (BigDecimal) DataType.BigDecimalType.convertValue(v);
    }

    public Double getDouble(Object key) {
        return (Double) DataType.DoubleType.convertValue(get(key));
    }

    public Boolean getBoolean(Object key) {
        return (Boolean) DataType.BooleanType.convertValue(get(key));
    }

    public Date getDate(Object key) {
        return (Date) DataType.DateType.convertValue(get(key));
    }

    public Timestamp getTimestamp(Object key) {
        return (Timestamp) DataType.TimestampType.convertValue(get(key));
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
