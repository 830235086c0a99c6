/*
 * Describes a text column of an apply template, which Jackson identifies by the type name
 * TextColumn when reading or writing BaseColumn values polymorphically. It always reports
 * ColumnEnum.Text and FieldTypeEnum.TextField. It holds settings such as the bound dimension,
 * member ranges, a max length that defaults to 50 and an edit style that defaults to 0. It also
 * carries flags for a related dimension, for hiding before submit and for hyperlink display.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * 文本类型的列
 */
@JsonTypeName("TextColumn")
public class TextColumn extends BaseColumn{
    private long dimensionId;
    // 提交前是否不可见
    private boolean beforesubmitnolook;

    /**
     * Because of the is-getter and setRelationDimension, bean introspection exposes this as the
     * property relationDimension, not isRelationDimension; isHyperLink likewise appears as
     * hyperLink.
     */
    private boolean isRelationDimension;

    private int maxLength = 50;

    private int editStyle = 0;



    private boolean isHyperLink = false;


    /**
     * Stays null until set; the getter and setter pass the same list reference through.
     */
    private List<DimensionMemberRange> dimensionMemberRanges;

    // 如果是关联维度，是否有一个绑定度量需要回显

    private long metricmemberid;



    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Text;
    }

    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.TextField;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
    }

    public boolean isRelationDimension() {
        return isRelationDimension;
    }

    public void setRelationDimension(boolean relationDimension) {
        isRelationDimension = relationDimension;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }

    public long getMetricmemberid() {
        return metricmemberid;
    }

    public void setMetricmemberid(long metricmemberid) {
        this.metricmemberid = metricmemberid;
    }

    public boolean isHyperLink() {
        return isHyperLink;
    }

    public void setHyperLink(boolean hyperLink) {
        isHyperLink = hyperLink;
    }
}
