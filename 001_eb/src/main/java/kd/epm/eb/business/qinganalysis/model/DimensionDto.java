/*
 * A serializable pair of a dimension number and the members chosen for it, used in the layout and
 * value field settings of a data source.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;
import java.util.List;

/**
 * A dimension of a data source with its chosen members.
 */
public class DimensionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度编码
     */
    private String dimNumber;

    /**
     * 成员
     */
    private List<DimMemberDto> members;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<DimMemberDto> getMembers() {
        return members;
    }

    /**
     * Keeps the given list itself; a null list is stored, and getMembers then returns null.
     */
    public void setMembers(List<DimMemberDto> members) {
        this.members = members;
    }
}
