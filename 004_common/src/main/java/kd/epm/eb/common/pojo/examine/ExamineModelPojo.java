/*
 * Serializable description of a comment model. Its range is given as a set of ExamineGroup member
 * groups and a list of ExamineRangePojo dimension entries, plus a display colour string and a
 * display position string. Because both collections are ordinary fields, serializing this object
 * also needs their elements to be serializable.
 */
package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineGroup;

/**
 * @Description:评论模型pojo
 */
public class ExamineModelPojo  implements Serializable {

    /**
     * serialVersionUID is fixed at 1, so serialized forms stay compatible while the fields remain
     * the same.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 评论范围-成员组
     * */
    private Set<ExamineGroup> examineGroupExamineRangePojoList;
    /**
     * 评论范围-维度
     * */
    private List<ExamineRangePojo> examineDimensionExamineRangePojoList;

    /**
     * 评论颜色
     * */
    private String remarkColor;

    /**
     * 显示位置
     * */
    private String showType;

    public String getRemarkColor() {
        return remarkColor;
    }

    public void setRemarkColor(String remarkColor) {
        this.remarkColor = remarkColor;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    /**
     * Despite its List-style name, the group range is a Set, so duplicate ExamineGroup entries
     * collapse according to their equals and hashCode.
     */
    public Set<ExamineGroup> getExamineGroupExamineRangePojoList() {
        return examineGroupExamineRangePojoList;
    }

    public void setExamineGroupExamineRangePojoList(Set<ExamineGroup> examineGroupExamineRangePojoList) {
        this.examineGroupExamineRangePojoList = examineGroupExamineRangePojoList;
    }

    public List<ExamineRangePojo> getExamineDimensionExamineRangePojoList() {
        return examineDimensionExamineRangePojoList;
    }

    public void setExamineDimensionExamineRangePojoList(List<ExamineRangePojo> examineDimensionExamineRangePojoList) {
        this.examineDimensionExamineRangePojoList = examineDimensionExamineRangePojoList;
    }
}
