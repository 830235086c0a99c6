/*
 * Describes a numeric column whose value is drawn through a business model. It stores a model id,
 * a dimension id, a dimension scheme id, a list of dimension mappings, and the submit-ignore and
 * summary flags. Its type is fixed to RelationValue and its field type to NumberField. Unlike
 * RelationDimensionColumn, it keeps no separate related-model or related-dimension id.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * 关联数量列
 */
@JsonTypeName(value = "RelationValueColumn")
public class RelationValueColumn extends BaseColumn {


    /**
     * 提交忽略
     */
    private boolean beforesubmitnolook;

    /**
     * The three ids are primitive longs, so an unset id reads as 0, not null.
     */
    private long bussinessModelId;

    private long dimensionId;

    private long dimensionBussSchemeId;

    /**
     * 维度设置
     */
    private List<DataMapDimension> dataMapDimensions;

    /**
     * 是否会计科目行汇总结果列
     */
    private boolean issummary;

    /**
     * 汇总结果来源字段
     */
    private String hcolumnkey;


    @Override
    public ColumnEnum getType() {
        return ColumnEnum.RelationValue;
    }

    /**
     * Returns NumberField for every instance, whatever BaseColumn holds, the same as NumberColumn.
     */
    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.NumberField;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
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

    public long getDimensionBussSchemeId() {
        return dimensionBussSchemeId;
    }

    public void setDimensionBussSchemeId(long dimensionBussSchemeId) {
        this.dimensionBussSchemeId = dimensionBussSchemeId;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
    }

    public boolean isIssummary() {
        return issummary;
    }

    public void setIssummary(boolean issummary) {
        this.issummary = issummary;
    }

    public String getHcolumnkey() {
        return hcolumnkey;
    }

    public void setHcolumnkey(String hcolumnkey) {
        this.hcolumnkey = hcolumnkey;
    }
}
