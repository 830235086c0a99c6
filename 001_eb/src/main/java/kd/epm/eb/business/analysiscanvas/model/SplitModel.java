/*
 * Holds a split component's settings as a plain bean: the chosen dimension number, the chosen
 * member and its display name, and the configuration of the other dimensions. It sits on top of
 * the model and dataset ids that BaseModel carries.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class SplitModel extends BaseModel {


    /**
     * 所选维度
     */
    private String dim;

    /**
     * 成员名称
     */
    private String memName;

    /**
     * 所选成员
     */
    private MemberModel member;

    /**
     * 其他维度
     */
    private List<DimensionModel> dims;


    public String getDim() {
        return this.dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getMemName() {
        return this.memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }

    public MemberModel getMember() {
        return this.member;
    }

    public void setMember(MemberModel member) {
        this.member = member;
    }

    public List<DimensionModel> getDims() {
        return this.dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }


}
