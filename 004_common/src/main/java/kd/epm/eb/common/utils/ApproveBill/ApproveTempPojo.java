/*
 * Serializable holder for one chosen dimension member of an approval bill. It stores
 * dimension-level fields (Dimension, DimensionId, DimensionName, FileKey) and member-level fields
 * (Dimid, dimName, dimNumber, scope, pid) behind plain getters and setters. Maps of these lists,
 * keyed like dim_entity, are what ApproveBillQuery deserializes from a bill's dimensionjson, where
 * only getDimNumber of the first entity entry is read.
 */
package kd.epm.eb.common.utils.ApproveBill;

import java.io.Serializable;

public class   ApproveTempPojo  implements Serializable {


    /**
     * Objects already serialized into stored dimensionjson deserialize only while this value stays
     * the same.
     */
    private static final long serialVersionUID = -6336402783555855627L;

    private String Dimension;
    private String FileKey;
    private String dimName;
    private String dimNumber;
    private String Dimid;
    private int scope;
    private String pid;
    private String DimensionName;
    private String DimensionId;


    public ApproveTempPojo() { }



    /**
     * Parameter names differ in case from the fields: DimensionID fills DimensionId and dimid
     * fills Dimid. pid and FileKey stay null.
     */
    public ApproveTempPojo(String DimensionID,String DimensionName, String Dimension, String  dimid, String dimName, String dimNumber, int scope) {
        this.DimensionId = DimensionID;
        this.DimensionName = DimensionName;
        this.Dimension = Dimension;
        this.Dimid = dimid;
        this.dimName = dimName;
        this.dimNumber = dimNumber;
        this.scope = scope;
    }

    /**
     * isSys and isshow are not stored. Only member id, name and number are set, scope stays 0 and
     * the other fields stay null.
     */
    public ApproveTempPojo( String dimid, String dimName, String dimNumber, boolean isSys, boolean isshow) {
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
        return  DimensionName;
    }

    public void setDimensionName(String dimensionName) {
        DimensionName = dimensionName;
    }

    public String getDimensionId() {
        return  DimensionId;
    }

    public void setDimensionId(String dimensionId) {
        DimensionId = dimensionId;
    }
}
