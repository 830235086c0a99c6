/*
 * Holds a slider component on top of BaseModel. varDim names the dimension whose members slide,
 * vars holds one VarRange per such member, dims fixes the other dimensions, and changeMembers
 * records the members whose values the user changed.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * Slider component: the members of one dimension whose values can be changed by sliding.
 */
public class VarModel extends BaseModel {

    /**
     * 变量维度
     */
    private String varDim;

    /**
     * 变量范围
     */
    private List<VarRange> vars;

    /**
     * 其它维度成员
     */
    private List<DimensionModel> dims;

    /**
     * 修改过的成员及数值
     */
    private List<Map<String, Object>> changeMembers;

    public String getVarDim() {
        return varDim;
    }

    public void setVarDim(String varDim) {
        this.varDim = varDim;
    }

    public List<VarRange> getVars() {
        return vars;
    }

    public void setVars(List<VarRange> vars) {
        this.vars = vars;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    /**
     * Null until set; this class fixes neither the keys of each map nor their order.
     */
    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
