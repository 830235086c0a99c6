/*
 * Bundles the extra data shown beside a report check. This includes the examine definition, the
 * members shared by all conditions, the dimensions that differ, the result items, and, per member
 * key, the set of dimension and date keys used by sub-conditions. It is filled either through the
 * five-argument constructor or through setters. Every field is stored and returned as the same
 * reference the caller gave, with no copying or checks.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * 报表提交检查时需要显示在前台的其它数据
 */
public class ExamineReportOtherInfo {

    /**
     * Null after the no-argument constructor until setExamineDto is called.
     */
    private ExamineDto examineDto;
    /**
     * 相同的维度
     */
    private Map<String, String> sameMembers;
    /**
     * 不同的维度
     */
    private List<String> diffDimensions;

    /**
     * Each item pairs a main row with its detail rows. See ExamineCheckResultItem.
     */
    private List<ExamineCheckResultItem> examineCheckResultItemList;
    /**
     * 在相同条件下，每一个条件的子条件中，使用到的维度和日期的成员key列表
     */
    private Map<String, Set<String>> memberKeyUsedDimMap;

    /**
     * Leaves every field null. Callers must set what they need before reading it.
     */
    public ExamineReportOtherInfo() {
    }

    /**
     * The argument order differs from the field order: memberKeyUsedDimMap comes before the item
     * list. The types differ, so a swap will not compile.
     */
    public ExamineReportOtherInfo(ExamineDto examineDto, Map<String, String> sameMembers, List<String> diffDimensions, Map<String, Set<String>> memberKeyUsedDimMap, List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineDto = examineDto;
        this.sameMembers = sameMembers;
        this.diffDimensions = diffDimensions;
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(ExamineDto examineDto) {
        this.examineDto = examineDto;
    }

    public Map<String, String> getSameMembers() {
        return sameMembers;
    }

    public void setSameMembers(Map<String, String> sameMembers) {
        this.sameMembers = sameMembers;
    }

    public List<String> getDiffDimensions() {
        return diffDimensions;
    }

    public void setDiffDimensions(List<String> diffDimensions) {
        this.diffDimensions = diffDimensions;
    }

    public List<ExamineCheckResultItem> getExamineCheckResultItemList() {
        return examineCheckResultItemList;
    }

    public void setExamineCheckResultItemList(List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public void setMemberKeyUsedDimMap(Map<String, Set<String>> memberKeyUsedDimMap) {
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
    }
}
