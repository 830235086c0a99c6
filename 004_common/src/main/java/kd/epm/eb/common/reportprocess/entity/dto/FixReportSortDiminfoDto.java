/*
 * Serializable, mutable holder for how one dimension is sorted, identified by its dimension number
 * and position index. It has no logic beyond accessors and a toString that prints every field.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;

public class FixReportSortDiminfoDto implements Serializable {

    /**
     * 父子合并
     */
    private String levelCombo;
    private String sortOrder;
    private String orderBy;
    private int index;
    private String dimnumber;
    /**
     * 手动拖拽排序
     */
    private boolean custom;

    public FixReportSortDiminfoDto() {
    }

    /**
     * levelCombo is not a parameter here, so it stays null until setLevelCombo is called; the
     * no-argument constructor leaves every String field null, index at 0 and custom false.
     */
    public FixReportSortDiminfoDto(String sortOrder, String orderBy, int index,
        String dimnumber, boolean custom) {
        this.sortOrder = sortOrder;
        this.orderBy = orderBy;
        this.index = index;
        this.dimnumber = dimnumber;
        this.custom = custom;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getLevelCombo() {
        return levelCombo;
    }

    public void setLevelCombo(String levelCombo) {
        this.levelCombo = levelCombo;
    }

    @Override
    public String toString() {
        // The String fields are wrapped in single quotes, so a null prints as 'null', while index
        // and custom print bare.
        return "FixReportSortDiminfoDto{" +
                "levelCombo='" + levelCombo + '\'' +
                ", sortOrder='" + sortOrder + '\'' +
                ", orderBy='" + orderBy + '\'' +
                ", index=" + index +
                ", dimnumber='" + dimnumber + '\'' +
                ", custom=" + custom +
                '}';
    }
}
