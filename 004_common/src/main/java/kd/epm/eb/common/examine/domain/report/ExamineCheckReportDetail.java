/*
 * Holds one detail line of an examine report: an info type with a name and value, the dimension
 * range it sits in, a parent id and a member key. It has only plain getters and setters.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.examine.enums.ExamineInfoTypeEnum;

/**
 * 审核报告明细实体类
 */
public class ExamineCheckReportDetail implements Serializable {

    /**
     * id and parentId are primitive longs, so a detail whose ids were never set reads 0, not null.
     */
    private long id;

    /**
     * Unlike the ids, the type, name, value, range and member key are objects and stay null until
     * their setters run.
     */
    private ExamineInfoTypeEnum examineInfoTypeEnum;

    private String name;

    private String value;

    private Map<String, String> dimRange;//明细所在的维值范围

    private long parentId;

    private String memberKey;// 数据集内，用于审核数据的唯一标识

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ExamineInfoTypeEnum getExamineInfoTypeEnum() {
        return examineInfoTypeEnum;
    }

    public void setExamineInfoTypeEnum(ExamineInfoTypeEnum examineInfoTypeEnum) {
        this.examineInfoTypeEnum = examineInfoTypeEnum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getDimRange() {
        return dimRange;
    }

    public void setDimRange(Map<String, String> dimRange) {
        this.dimRange = dimRange;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }
}
