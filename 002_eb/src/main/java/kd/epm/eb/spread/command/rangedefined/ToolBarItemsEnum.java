/*
 * Defines the toolbar items of the spreadsheet, each pairing a display name resolved through
 * MultiLangEnumBridge with a fixed string code. Each constant gets its name from a private static
 * factory that builds a bridge from default Chinese text, a resource key and the "epm-eb-spread"
 * project. getName resolves that text when called and getNumber returns the code. getValuesNoMerge
 * gives callers all items in declaration order except merge cells.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description 工具条元素定义，格式 name:多语言名称 number:编码
 */
public enum ToolBarItemsEnum {
    /**
     * The constructor arguments call static factory methods rather than reading static fields,
     * which works during constant initialisation because methods do not depend on the enum's
     * static fields being set yet.
     */
    FONTSTYLE(getFontstyle(), "FontStyle"),
    FONTDECORATION(getFontdecoration(), "FontDecoration"),
    FOREANDBACKCOLOR(getForeandbackcolor(), "ForeAndBackColor"),
    CELLSBORDER(getCellsborder(), "CellsBorder"),
    CLEARCELLS(getClearcells(), "ClearCells"),
    CELLSFORMAT(getCellsformat(), "CellFormat"),
    WORDWRAP(getWordwrap(), "WordWrap"),
    TEXTALIGN(getTextalign(), "TextAlign"),
    TEXTINDENT(getTextindent(), "TextIndent"),
    LOCKCELLS(getLockcells(), "LockCells"),
    MERGECELLS(getMergecells(), "MergeCells"),
    //    数据验证选项
    DATAVALIDATION(getDataValidation(), "DataValidation"),
    INSERTROWANDCOL(getInsertrowandcol(), "InsertRowAndCol"),
    FROZENSHEETS(getFrozensheets(), "FrozenSheets"),
    UPLOADFILE(getUploadfile(), "UploadFile"),
    SWITCHVIEW(getSwitchview(), "SwitchView"),
    PRINT(getPrint(), "Print"),
    SORTANDFILTER(getSortandfilter(), "SortAndFilter"),
    SETTING(getSetting(), "Setting"),
    VERTICALALIGN(getVerticalalign(), "VerticalAlign"),
    EXPORTFILE(getExportfile(), "ExportFile"),
    ;

    /**
     * Kept as the bridge rather than a resolved string, so the text is looked up on every getName
     * call instead of once when the class loads.
     */
    private MultiLangEnumBridge name;
    /**
     * Codes do not always match the constant name (CELLSFORMAT has "CellFormat"), so callers must
     * use getNumber rather than name().
     */
    private String number;

    ToolBarItemsEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public static List<ToolBarItemsEnum> getValuesNoMerge() {
        // The capacity is one less than the constant count because exactly one constant is
        // skipped: 21 constants give a list of 20.
        List<ToolBarItemsEnum> values = new ArrayList<>(values().length - 1);
        for (ToolBarItemsEnum toolBarItemsEnum : values()) {
            // Identity comparison is enough because enum constants are singletons.
            if (toolBarItemsEnum == MERGECELLS) {
                // 合并单元格不开放
                continue;
            }
            values.add(toolBarItemsEnum);
        }
        // A new ArrayList is built on each call, so a caller may change it without affecting other
        // callers.
        return values;
    }

    public String getName() {
        // Delegates to the bridge each time, so two calls may return different text if the bridge
        // resolves a different language.
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    private static MultiLangEnumBridge getFontstyle() {
        return new MultiLangEnumBridge("字体样式", "ToolBarItemsEnum_0", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getFontdecoration() {
        return new MultiLangEnumBridge("加粗、斜体、下划线", "ToolBarItemsEnum_1", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getForeandbackcolor() {
        return new MultiLangEnumBridge("前后背景色", "ToolBarItemsEnum_2", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getCellsborder() {
        return new MultiLangEnumBridge("设置边框", "ToolBarItemsEnum_3", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getClearcells() {
        return new MultiLangEnumBridge("清除单元格", "ToolBarItemsEnum_4", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getCellsformat() {
        return new MultiLangEnumBridge("单元格格式", "ToolBarItemsEnum_5", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getWordwrap() {
        return new MultiLangEnumBridge("自动换行", "ToolBarItemsEnum_6", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getTextalign() {
        return new MultiLangEnumBridge("文本对齐", "ToolBarItemsEnum_7", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getTextindent() {
        return new MultiLangEnumBridge("文本缩进", "ToolBarItemsEnum_8", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getLockcells() {
        return new MultiLangEnumBridge("锁定单元格", "ToolBarItemsEnum_9", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getMergecells() {
        return new MultiLangEnumBridge("合并单元格", "ToolBarItemsEnum_10", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getDataValidation() {
        // Key _20 is out of sequence with its neighbours; see the DATAVALIDATION constant.
        return new MultiLangEnumBridge("数据验证", "ToolBarItemsEnum_20", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertrowandcol() {
        return new MultiLangEnumBridge("插入和删除行列", "ToolBarItemsEnum_11", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getFrozensheets() {
        return new MultiLangEnumBridge("冻结窗体", "ToolBarItemsEnum_12", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getUploadfile() {
        return new MultiLangEnumBridge("导入", "ToolBarItemsEnum_13", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getSwitchview() {
        return new MultiLangEnumBridge("切换视图", "ToolBarItemsEnum_14", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getPrint() {
        return new MultiLangEnumBridge("打印", "ToolBarItemsEnum_15", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getSortandfilter() {
        return new MultiLangEnumBridge("筛选", "ToolBarItemsEnum_16", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getSetting() {
        return new MultiLangEnumBridge("设置", "ToolBarItemsEnum_17", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getVerticalalign() {
        return new MultiLangEnumBridge("对齐方式", "ToolBarItemsEnum_18", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getExportfile() {
        return new MultiLangEnumBridge("导出", "ToolBarItemsEnum_19", "epm-eb-spread");
    }


}
