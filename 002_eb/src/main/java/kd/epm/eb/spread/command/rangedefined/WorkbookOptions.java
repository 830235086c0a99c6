/*
 * Carries optional workbook-level grid settings for display, clipboard and the context menu. Most
 * fields are wrapper types that start as null, so null can mark a setting that was never given,
 * apart from an explicit false. The exception is allowExtendPasteRange, which starts as false. The
 * getters and setters pass values through unchanged.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

public class WorkbookOptions implements Serializable {


    //指定中空区域背景色	grid
    private String grayAreaBackColor = null;
    // 是否允许复制单元格的样式到Excel	grid
    private Boolean allowCopyPasteExcelStyle = null;
    // 列标头是否可见	grid
    private Boolean colHeaderVisible = null;
    // 行标头是否可见	grid
    private Boolean rowHeaderVisible = null;
    //是否允许多区域粘贴
    // allowExtendPasteRange 可选的 boolean值	grid
    // 此属性用于控制是否允许重复选定区域中复制的内容，而不受所选定区域的影响。要复制的区域可以以不同的形式扩展：以水平或垂直方式，部分或完全地。但是，结果区域不可以是选定区域的交集或与选定区域相同。
    // 可在选定区域上应用此属性。
    private Boolean allowExtendPasteRange = false;
    // 指定剪贴板上的数据如何实现，用组合值。为枚举值相加之和，为以下内容之一:clipboardOptionsTextAndStyle、clipboardOptionsTextOnly、clipboardOptionsStyleOnly、clipboardOptionsNoip。	grid
    private Integer clipBoardOptions = null;
    // 是否允许右键菜单
    private Boolean allowContextMenu = null;


    /**
     * The colour string is stored without any format check.
     */
    public String getGrayAreaBackColor() {
        return grayAreaBackColor;
    }

    public void setGrayAreaBackColor(String grayAreaBackColor) {
        this.grayAreaBackColor = grayAreaBackColor;
    }

    public Boolean getAllowCopyPasteExcelStyle() {
        return allowCopyPasteExcelStyle;
    }

    public void setAllowCopyPasteExcelStyle(Boolean allowCopyPasteExcelStyle) {
        this.allowCopyPasteExcelStyle = allowCopyPasteExcelStyle;
    }

    public Boolean getColHeaderVisible() {
        return colHeaderVisible;
    }

    public void setColHeaderVisible(Boolean colHeaderVisible) {
        this.colHeaderVisible = colHeaderVisible;
    }

    public Boolean getRowHeaderVisible() {
        return rowHeaderVisible;
    }

    public void setRowHeaderVisible(Boolean rowHeaderVisible) {
        this.rowHeaderVisible = rowHeaderVisible;
    }


    /**
     * This returns false rather than null unless the setter was given null.
     */
    public Boolean getAllowExtendPasteRange() {
        return allowExtendPasteRange;
    }

    /**
     * The parameter name differs from the field name, but it writes allowExtendPasteRange.
     */
    public void setAllowExtendPasteRange(Boolean allExtendPasteRange) {
        this.allowExtendPasteRange = allExtendPasteRange;
    }

    /**
     * This is the summed option value as stored; no check is made that the sum is a valid
     * combination.
     */
    public Integer getClipBoardOptions() {
        return clipBoardOptions;
    }

    public void setClipBoardOptions(Integer clipBoardOptions) {
        this.clipBoardOptions = clipBoardOptions;
    }

    /**
     * Null until set, which lets "not given" differ from false.
     */
    public Boolean getAllowContextMenu() {
        return allowContextMenu;
    }

    public void setAllowContextMenu(Boolean allowContextMenu) {
        this.allowContextMenu = allowContextMenu;
    }
}
