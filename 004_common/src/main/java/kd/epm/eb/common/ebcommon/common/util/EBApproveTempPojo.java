/*
 * Serializable holder for one dimension entry of an approval template, with a getter and setter
 * for each field. It stores the dimension's identity and name, a member id, name and number, a
 * file key, an integer scope, and a model id in pid.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.Serializable;

public class EBApproveTempPojo implements Serializable {

    /**
     * Fixed serialization id, so instances written earlier still read back while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -6336402783555855627L;
    private String Dimension;
    private String Dimid;
    private String FileKey;
    private String dimName;
    private String dimNumber;
    private int scope;
    private String pid;//模型
    private String DimensionName;
    private String DimensionId;

    public EBApproveTempPojo() {
    }

    /**
     * Fills every field except FileKey and pid; the first argument goes to DimensionId.
     */
    public EBApproveTempPojo(String DimensionID, String DimensionName, String Dimension, String dimid, String dimName, String dimNumber, int scope) {
        this.DimensionId = DimensionID;
        this.DimensionName = DimensionName;
        this.Dimension = Dimension;
        this.Dimid = dimid;
        this.dimName = dimName;
        this.dimNumber = dimNumber;
        this.scope = scope;
    }

    /**
     * Sets only the member id, name and number, leaving scope at 0 and the other fields null.
     */
    public EBApproveTempPojo(String dimid, String dimName, String dimNumber, boolean isSys, boolean isshow) {
        this.Dimid = dimid;
        this.dimName = dimName;
        this.dimNumber = dimNumber;
    }

    public String getDimension() {
        return Dimension;
    }

    public void setDimension(String dimension) {
        Dimension = dimension;
    }

    public String getFileKey() {
        return FileKey;
    }

    public void setFileKey(String fileKey) {
        FileKey = fileKey;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimid() {
        return Dimid;
    }

    public void setDimid(String dimid) {
        Dimid = dimid;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getDimensionName() {
        return DimensionName;
    }

    public void setDimensionName(String dimensionName) {
        DimensionName = dimensionName;
    }

    public String getDimensionId() {
        return DimensionId;
    }

    public void setDimensionId(String dimensionId) {
        DimensionId = dimensionId;
    }
}
