/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.io.Serializable;

/** A field of a RowMeta: name (and alias) and data type. */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private DataType dataType = DataType.AnyType;
    private boolean nullable = true;

    public Field() {
    }

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public Field(String name, Object dataType) {
        this(name, dataType instanceof DataType ? (DataType) dataType : null);
    }

    public Field(String alias, String name, Object dataType, boolean nullable) {
        this(name, dataType);
        this.alias = alias;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name;
    }
}
