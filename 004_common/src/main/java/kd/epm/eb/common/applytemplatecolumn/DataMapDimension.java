/*
 * A serializable record of a dimension, by id and number, together with a dimensionRememberId, a
 * membNum and an isVar flag. CalculateColumn keeps a list of these records.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class DataMapDimension implements Serializable {

    private static final long serialVersionUID = 5978085340963357267L;

    /**
     * The ids are primitive, so an unset id reads as 0, never null.
     */
    private long dimensionId;
    private String dimNum;
    private long dimensionRememberId;

    private String membNum;
    private boolean isVar;

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getDimensionRememberId() {
        return dimensionRememberId;
    }

    public void setDimensionRememberId(long dimensionRememberId) {
        this.dimensionRememberId = dimensionRememberId;
    }

    public String getMembNum() {
        return membNum;
    }

    public void setMembNum(String membNum) {
        this.membNum = membNum;
    }

    public boolean isVar() {
        return isVar;
    }

    /**
     * Because the accessors are isVar and setVar, bean tools such as Jackson name this property
     * var, not isVar.
     */
    public void setVar(boolean var) {
        isVar = var;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }
}
