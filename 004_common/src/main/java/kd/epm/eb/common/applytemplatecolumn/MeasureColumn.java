/*
 * Describes a measure column. Its type is fixed to ColumnEnum.Measure while its field type is left
 * to BaseColumn. It carries flags for skipping on submit and for marking a summary or cumulative
 * result, plus its list of dimension mappings. JsonTypeName gives Jackson the logical name
 * MeasureColumn for this subclass when polymorphic typing is used.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * 值列。
 */
@JsonTypeName(value = "MeasureColumn")
public class MeasureColumn extends BaseColumn {

    /**
     * 提交忽略
     */
    private boolean beforesubmitnolook;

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

    /**
     * 累计
     */
    private boolean isaggregation;

    private boolean containRowDim;

    /**
     * Bean introspection derives the property name isaggregation from this isIsaggregation getter
     * and the setIsaggregation setter.
     */
    public boolean isIsaggregation() {
        return isaggregation;
    }

    public void setIsaggregation(boolean isaggregation) {
        this.isaggregation = isaggregation;
    }

    /**
     * Reports Measure for every instance, overriding BaseColumn's version.
     */
    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Measure;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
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

    public boolean isContainRowDim() {
        return containRowDim;
    }

    public void setContainRowDim(boolean containRowDim) {
        this.containRowDim = containRowDim;
    }
}
