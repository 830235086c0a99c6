/*
 * Describes one dimension-backed table column: the dimension's number, name and id, the column key
 * and name, and a lock flag. All fields are mutable through setters. Unlike DimColumnObj, it is
 * not Serializable.
 */
package kd.epm.eb.common.applybill;

public class DimensionColumnObj {
    /**
     * 维度编码
     */
    private String dimNumber;
    /**
     * 维度名称
     */
    private String dimName;

    /**
     * 维度id
     */
    private Long dimId;

    /**
     * 列key
     */
    private String colKey;

    /**
     * 列名称
     */
    private String colName;

    public DimensionColumnObj() {
    }

    /**
     * Argument order is dimension number, dimension name, dimension id, column key, column name;
     * isLock keeps its default of false until setLock is called.
     */
    public DimensionColumnObj(String dimNumber, String dimName, Long dimId, String colKey, String colName) {
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.dimId = dimId;
        this.colKey = colKey;
        this.colName = colName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    /**
     * 是否被锁定
     */
    private boolean isLock;

    public boolean isLock() {
        return isLock;
    }

    /**
     * With the setter named setLock and the getter isLock, bean tools see the property as lock
     * rather than isLock.
     */
    public void setLock(boolean lock) {
        isLock = lock;
    }
}
