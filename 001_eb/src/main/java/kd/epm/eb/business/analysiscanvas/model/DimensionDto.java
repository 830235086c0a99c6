package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * A dimension of a data layout with its members.
 */
public class DimensionDto {

    /**
     * 维度编码
     */
    private String dim;

    /**
     * 成员
     */
    private List<MemberModel> members;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public List<MemberModel> getMembers() {
        return members;
    }

    public void setMembers(List<MemberModel> members) {
        this.members = members;
    }
}
