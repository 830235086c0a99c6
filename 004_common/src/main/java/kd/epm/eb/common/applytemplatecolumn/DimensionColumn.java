/*
 * A template column bound to one dimension of a business model, holding the model and dimension
 * ids, the dimension number, the member ranges offered and a display option. Overrides fix its
 * kind to Dimension and its field type to BaseDataField, so the inherited setters for those values
 * do not change what the getters return.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonTypeName("DimensionColumn")
public class DimensionColumn extends BaseColumn {
    /**
     * Both ids are primitive and read 0 when never set.
     */
    private long bussinessModelId;
    private long dimensionId;
    
    private String dimNumber;

    /**
     * Null until set; the setter keeps the caller's list as passed, so later changes by the caller
     * show here.
     */
    private List<DimensionMemberRange> dimensionMemberRanges;

    private ShowOptionEnum showOptionEnum;

    public ShowOptionEnum getShowOptionEnum() {
        return showOptionEnum;
    }

    /**
     * Fixed, so dimension columns are always handled as base data fields.
     */
    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.BaseDataField;
    }

    public void setShowOptionEnum(ShowOptionEnum showOptionEnum) {
        this.showOptionEnum = showOptionEnum;
    }

    public long getBussinessModelId() {
        return bussinessModelId;
    }

    public void setBussinessModelId(long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /**
     * Ignores the inherited type field, so setType has no effect here.
     */
    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Dimension;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
