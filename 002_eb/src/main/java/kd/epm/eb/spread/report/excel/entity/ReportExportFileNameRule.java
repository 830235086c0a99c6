/*
 * Holds the inputs for building an export file name: a joining string and a list of dimension
 * member names. Both are stored as given and can be replaced through the setters.
 */
package kd.epm.eb.spread.report.excel.entity;

import java.util.List;

public class ReportExportFileNameRule {
    /**
     * 拼接字符
     */
    private String concatChar;
    /**
     * 公共维度信息
     */
    private List<String> dimMemberNameList;

    /**
     * The list is kept by reference and is not copied.
     */
    public ReportExportFileNameRule(String concatChar, List<String> dimMemberNameList) {
        this.concatChar = concatChar;
        this.dimMemberNameList = dimMemberNameList;
    }

    public String getConcatChar() {
        return concatChar;
    }

    public void setConcatChar(String concatChar) {
        this.concatChar = concatChar;
    }

    public List<String> getDimMemberNameList() {
        return dimMemberNameList;
    }

    public void setDimMemberNameList(List<String> dimMemberNameList) {
        this.dimMemberNameList = dimMemberNameList;
    }

}
