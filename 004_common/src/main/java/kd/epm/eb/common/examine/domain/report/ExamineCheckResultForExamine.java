/*
 * Holds the outcome of one examine in a check: its id and number, its definition, its result level
 * and the result items it produced, plus the dimension analysis kept alongside them. The export
 * row's addExamineCheckResultForExamine reads the number and the result level from here.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * @title: ExamineCheckResultForExamine
 */
public class ExamineCheckResultForExamine {
    private String examineNumber;
    private Long examineId;
    private ExamineDto examineDto;
    private ExamineCheckResultEnum examineCheckResultEnum;
    /**
     * Maps a dimension to the member value shared across the compared sides; paired with
     * diffDimensions, which lists the dimensions that differ.
     */
    private Map<String, String> sameMembers;
    private List<String> diffDimensions;
    /**
     * For each member key, the set of dimension names that key uses.
     */
    private Map<String, Set<String>> memberKeyUsedDimMap;
    /**
     * Starts as an empty list, so addExamineCheckResultItem works without calling the setter
     * first.
     */
    private List<ExamineCheckResultItem> examineCheckResultItemList = new ArrayList<>(16);

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(ExamineDto examineDto) {
        this.examineDto = examineDto;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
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

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public void setMemberKeyUsedDimMap(Map<String, Set<String>> memberKeyUsedDimMap) {
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
    }

    public List<ExamineCheckResultItem> getExamineCheckResultItemList() {
        return examineCheckResultItemList;
    }

    public void setExamineCheckResultItemList(List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    /**
     * Appends without checking for duplicates; the setter above replaces the list, and later adds
     * go to the new list.
     */
    public void addExamineCheckResultItem(ExamineCheckResultItem examineCheckResultItem) {
        this.examineCheckResultItemList.add(examineCheckResultItem);
    }
}
