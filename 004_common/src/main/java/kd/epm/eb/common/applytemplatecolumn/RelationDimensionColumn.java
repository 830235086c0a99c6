/*
 * Describes a column whose values are members of a dimension in another business model. It records
 * its own model and dimension ids, the related model and dimension ids, a dimension scheme id, the
 * member ranges and a display option. Its type is fixed to RelationDimension and its field type to
 * BaseDataField. The ids are primitive longs, so any id never set reads as 0, not null.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * 关联其他维度列。
 */

@JsonTypeName(value = "RelationDimensionColumn")
public class RelationDimensionColumn extends BaseColumn {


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
     * 模型id
     */
    private long bussinessModelId;

    /**
     * 被关联模型Id
     */
    private long relationBussinessModelId;

    /**
     * 维度id
     */
    private long dimensionId;

    /**
     * 被关联维度Id
     */
    private long relationDimensionId;

    /**
     * 维度方案id
     */
    private long dimensionBussSchemeId;


    /**
     *
     * 模型对象的 关联维度字段（FIcode）
     */
    private String dimensionrelationidtype;


    /**
     * 获取数据集成员范围
     */
    private List<DimensionMemberRange> dimensionMemberRanges;


    /**
     * 数据返回字段方式
     */

    private ShowOptionEnum showOptionEnum;

    public String getDimensionrelationidtype() {
        return dimensionrelationidtype;
    }

    public void setDimensionrelationidtype(String dimensionrelationidtype) {
        this.dimensionrelationidtype = dimensionrelationidtype;
    }

    /**
     * Null until set; otherwise one of the four ShowOptionEnum choices.
     */
    public ShowOptionEnum getShowOptionEnum() {
        return showOptionEnum;
    }



    /**
     * Returns BaseDataField for every instance, overriding BaseColumn's version.
     */
    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.BaseDataField;
    }

    public void setShowOptionEnum(ShowOptionEnum showOptionEnum) {
        this.showOptionEnum = showOptionEnum;
    }


    @Override
    public ColumnEnum getType() {
        return ColumnEnum.RelationDimension;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }

    /**
     * This is the id of the model being linked to; getBussinessModelId returns the column's own
     * model id, and the two must not be swapped.
     */
    public long getRelationBussinessModelId() {
        return this.relationBussinessModelId;
    }

    public void setRelationBussinessModelId(long relationBussinessModelId) {
        this.relationBussinessModelId = relationBussinessModelId;
    }

    /**
     * This is the id of the linked dimension; getDimensionId returns the column's own dimension
     * id.
     */
    public long getRelationDimensionId() {
        return this.relationDimensionId;
    }

    public void setRelationDimensionId(long relationDimensionId) {
        this.relationDimensionId = relationDimensionId;
    }

    public long getDimensionBussSchemeId() {
        return dimensionBussSchemeId;
    }

    public void setDimensionBussSchemeId(long dimensionBussSchemeId) {
        this.dimensionBussSchemeId = dimensionBussSchemeId;
    }
}
