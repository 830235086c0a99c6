/*
 * Describes one column of an import or export template: a column number kept as text, the header
 * caption and a hint text. Every field can be changed through its setter after construction.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * @description 导入导出模板表头列实体类
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 4049697915886816656L;
    private String columnNum;
    private String header;
    private String tips;

    public Header() {
    }

    /**
     * This form leaves columnNum null, so readers of getColumnNum must allow for a missing column
     * number.
     */
    public Header(String header, String tips) {
        this.header = header;
        this.tips = tips;
    }

    public Header(String columnNum, String header, String tips) {
        this.columnNum = columnNum;
        this.header = header;
        this.tips = tips;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getColumnNum() {
        return columnNum;
    }

    public void setColumnNum(String columnNum) {
        this.columnNum = columnNum;
    }
}
