package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * A dimension with its chosen members; s marks a dimension fixed to its first member, otherwise
 * the member comes from the selector relSelectId.
 */
public class DimensionModel {

    /**
     * 维度编码
     */
    private String dim;

    /**
     * 成员
     */
    private List<MemberModel> mems;

    /**
     * 关联的过滤器组件id
     */
    private String relSelectId;

    /**
     * 是否固定成员
     */
    private Boolean s;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public List<MemberModel> getMems() {
        return mems;
    }

    public void setMems(List<MemberModel> mems) {
        this.mems = mems;
    }

    public String getRelSelectId() {
        return relSelectId;
    }

    public void setRelSelectId(String relSelectId) {
        this.relSelectId = relSelectId;
    }

    public boolean getS() {
        return s != null && s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }
}
