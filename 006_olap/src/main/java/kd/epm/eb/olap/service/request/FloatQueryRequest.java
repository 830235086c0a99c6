/*
 * Serializable request object that carries the parameters of a floating-dimension data query: the
 * model and dataset ids, a map from dimension to member sets, the floating dimension numbers, a
 * fixed-dimension block, a range type and a top-items filter flag. Every field is stored and
 * returned through plain accessors with no checks, so nulls and empty collections pass through
 * unchanged. The nested FixedDim holds a list of dimension numbers alongside a list of
 * member-number lists.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 维度浮动-数据浮动
 */
public class FloatQueryRequest implements Serializable {

    private String number;

    /**
     * Starts at 0, so a request whose seq is never set reports seq=0.
     */
    private int seq = 0;

    /**
     * A Long wrapper, so it stays null until setModelId is called.
     */
    private Long modelId;

    private Long datasetId;

    /**
     * 维度-成员
     */
    private Map<String, Set<String>> memberInfo;

    /**
     * 浮动维度的编码
     */
    private List<String> floatDims;

    /**
     * Stays null until set, and toString then prints fixedDim=null.
     */
    private FixedDim fixedDim;

    /**
     * 范围类型
     */
    private int rangeType;

    /**
     * 是否从前多少项筛选
     */
    private boolean filterTopItems;


    /**
     * Stored as a plain int with no range check and defaults to 0.
     */
    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it also change this request.
     */
    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    @Override
    public String toString() {
        // The datasetId value is printed under the label bizModelId, and memberInfo does not
        // appear in the text at all.
        return "FloatQueryRequest{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", modelId=" + modelId +
                ", bizModelId=" + datasetId +
                ", floatDims=" + floatDims +
                ", fixedDim=" + fixedDim +
                ", rangeType=" + rangeType +
                ", filterTopItems=" + filterTopItems +
                '}';
    }

    /**
     * @Description 固定项
     */
    public static class FixedDim implements Serializable {

        private List<String> dimNumbers;

        /**
         * An element list may itself be null, since setMemberNumbers stores its argument as given.
         */
        private List<List<String>> memberNumbers;

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }

        @Override
        public String toString() {
            // Each list prints through its own toString, so a nested value appears as something
            // like [[a, b], [c]].
            return "FixedDim{" +
                    "dimNumbers=" + dimNumbers +
                    ", memberNumbers=" + memberNumbers +
                    '}';
        }
    }
}
