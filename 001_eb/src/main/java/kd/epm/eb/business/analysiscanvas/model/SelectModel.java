/*
 * Holds a selector component on top of BaseModel: dim gives the dimension and its member range,
 * members the options offered, value the number of the chosen option, and name the dimension's
 * display name.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * Selector component: a dimension whose chosen member filters the linked components.
 */
public class SelectModel extends BaseModel {

    /**
     * 维度及可选成员范围
     */
    private DimensionModel dim;

    /**
     * 可选成员
     */
    private List<SelectOption> members;

    /**
     * 选中成员编码
     */
    private String value;

    /**
     * 维度名称
     */
    private String name;

    public DimensionModel getDim() {
        return dim;
    }

    public void setDim(DimensionModel dim) {
        this.dim = dim;
    }

    public List<SelectOption> getMembers() {
        return members;
    }

    public void setMembers(List<SelectOption> members) {
        this.members = members;
    }

    /**
     * Null until a member is chosen or set; nothing here checks that it matches one of members.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
