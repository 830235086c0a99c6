/*
 * Lists the spreadsheet context-menu entries, each pairing a localised display name with a fixed
 * command identifier. A private static factory builds each name when its constant is created. Each
 * name is a MultiLangEnumBridge that holds a default Chinese text, a resource key of the form
 * ContextMenuItemsEnum_n, and the epm-eb-spread project. getName resolves the text through the
 * bridge on every call, while getNumber returns the identifier unchanged.
 */
package kd.epm.eb.spread.command.rangedefined;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ContextMenuItemsEnum {
    /**
     * The constants may call the factories in their initialisers because these are static methods.
     * Static fields declared in the enum would not yet be initialised while the constants are
     * being built.
     */
    COPY(getCopy(), "copy"),
    CUT(getCut(), "cut"),
    /**
     * PASTE uses resource key 35, so the keys do not follow declaration order throughout.
     */
    PASTE(getPaste(), "paste"),
    /**
     * The second argument is the value getNumber returns. Code that compares against these strings
     * depends on their exact spelling and case.
     */
    PASTEOPTIONS(getPasteoptions(), "pasteOptions"),
    PASTEALL(getPasteall(), "pasteAll"),
    PASTEFORMULA(getPasteformula(), "pasteFormula"),
    PASTEVALUES(getPastevalues(), "pasteValues"),
    PASTEFORMATTING(getPasteformatting(), "pasteFormatting"),
    PASTEVALUESFORMATTING(getPastevaluesformatting(), "pasteValuesFormatting"),
    PASTEFORMULAFORMATTING(getPasteformulaformatting(), "pasteFormulaFormatting"),
    CLEARCONTENTS(getClearcontents(), "clearContents"),
    INSERTROWS(getInsertrows(), "insertRows"),
    INSERTCOLUMNS(getInsertcolumns(), "insertColumns"),
    DELETEROWS(getDeleterows(), "deleteRows"),
    DELETECOLUMNS(getDeletecolumns(), "deleteColumns"),
    INSERTSHEET(getInsertsheet(), "insertSheet"),
    DELETESHEET(getDeletesheet(), "deleteSheet"),
    FILTER(getFilter(), "filter"),
    SORT(getSort(), "sort"),
    SLICERSORTASCEND(getSlicersortascend(), "slicerSortAscend"),
    SLICERSORTDESCEND(getSlicersortdescend(), "slicerSortDescend"),
    INSERTCOMMENT(getInsertcomment(), "insertComment"),
    EDITCOMMENT(getEditcomment(), "editComment"),
    DELETECOMMENT(getDeletecomment(), "deleteComment"),
    TOGGLECOMMENT(getTogglecomment(), "toggleComment"),
    HIDEROWS(getHiderows(), "hideRows"),
    UNHIDEROWS(getUnhiderows(), "unhideRows"),
    HIDECOLUMNS(getHidecolumns(), "hideColumns"),
    UNHIDECOLUMNS(getUnhidecolumns(), "unhideColumns"),
    HIDESHEET(getHidesheet(), "hideSheet"),
    UNHIDESHEET(getUnhidesheet(), "unhideSheet"),
    REMOVESLICER(getRemoveslicer(), "removeSlicer"),
    INSERTROWMANY(getInsertrowmany(), "insertRowMany"),
    /**
     * The identifier here is insertColMany, not a camel-cased form of the constant name. Lookups
     * by number must use this exact string.
     */
    INSERTCOLUMNMANY(getInsertcolumnmany(), "insertColMany"),
    INSERTFLOATROWS(getInsertFloatRows(), "insertFloatRows"),
    RICHTEXT(getRichtext(), "richText"),
    INSERTCOPIEDCELLS(getInsertCopiedCells(), "insertCopiedCells"),
    ROWHEADERINSERTCOPIEDCELLS(getRowHeaderinsertCopiedCells(), "rowHeaderinsertCopiedCells"),
    COLHEADERINSERTCOPIEDCELLS(getColHeaderinsertCopiedCells(), "colHeaderinsertCopiedCells"),
    INSERTCUTCELLS(getInsertCutCells(), "insertCutCells"),
    /**
     * The row-header and column-header cut entries share resource keys 37 and 38 with the
     * copied-cell entries, so each pair shows the same translated text.
     */
    ROWHEADERINSERTCUTCELLS(getRowHeaderinsertCutCells(), "rowHeaderinsertCutCells"),
    COLHEADERINSERTCUTCELLS(getColHeaderinsertCutCells(), "colHeaderinsertCutCells"),
    CELLSFORMAT(getCellsFormat(), "cellsFormat"),
    DELETEROWORCOLUMNS(getDeleteRowOrColumns(), "deleteRowOrColumns");


    /**
     * Stored as the bridge rather than a resolved string, so the text is loaded anew on each
     * getName call.
     */
    private MultiLangEnumBridge name;
    /**
     * Set once in the constructor. No setter exists, so it keeps its value for the life of the
     * constant.
     */
    private String number;

    ContextMenuItemsEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Resolves the text through the bridge on every call; nothing is cached.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }



    /**
     * Each factory returns a new bridge, and each is referenced by exactly one constant, so it
     * runs once when that constant is created.
     */
    private static MultiLangEnumBridge getCopy(){
       return new MultiLangEnumBridge("复制","ContextMenuItemsEnum_0","epm-eb-spread");
    }

    private static MultiLangEnumBridge getCut(){
        return new MultiLangEnumBridge("剪切","ContextMenuItemsEnum_1","epm-eb-spread");
    }

    private static MultiLangEnumBridge getPaste(){
        return new MultiLangEnumBridge("粘贴","ContextMenuItemsEnum_35","epm-eb-spread");
    }
    /**
     * From paste options through formula and formatting, keys 2 to 8 follow declaration order.
     */
    private static MultiLangEnumBridge getPasteoptions(){
        return new MultiLangEnumBridge("粘贴选项","ContextMenuItemsEnum_2","epm-eb-spread");
    }

    private static MultiLangEnumBridge getPasteall(){
        return new MultiLangEnumBridge("全部粘贴","ContextMenuItemsEnum_3","epm-eb-spread");
    }

    private static MultiLangEnumBridge getPasteformula(){
        return new MultiLangEnumBridge("公式","ContextMenuItemsEnum_4","epm-eb-spread");
    }

    private static MultiLangEnumBridge getPastevalues(){
        return new MultiLangEnumBridge("值","ContextMenuItemsEnum_5","epm-eb-spread");
    }

    private static MultiLangEnumBridge getPasteformatting(){
        return new MultiLangEnumBridge("格式","ContextMenuItemsEnum_6","epm-eb-spread");
    }

    private static MultiLangEnumBridge getPastevaluesformatting(){
        return new MultiLangEnumBridge("值&格式","ContextMenuItemsEnum_7","epm-eb-spread");
    }

    private static MultiLangEnumBridge getPasteformulaformatting(){
        return new MultiLangEnumBridge("公式&格式","ContextMenuItemsEnum_8","epm-eb-spread");
    }

    /**
     * From clear contents onward, keys keep following declaration order up to 34. Key 35 is
     * skipped here because PASTE uses it.
     */
    private static MultiLangEnumBridge getClearcontents(){
        return new MultiLangEnumBridge("清除","ContextMenuItemsEnum_9","epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertrows(){
        return new MultiLangEnumBridge("插入行","ContextMenuItemsEnum_10","epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertcolumns(){
        return new MultiLangEnumBridge("插入列","ContextMenuItemsEnum_11","epm-eb-spread");
    }

    private static MultiLangEnumBridge getDeleterows(){
        return new MultiLangEnumBridge("删除行","ContextMenuItemsEnum_12","epm-eb-spread");
    }

    private static MultiLangEnumBridge getDeletecolumns(){
        return new MultiLangEnumBridge("删除列","ContextMenuItemsEnum_13","epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertsheet(){
        return new MultiLangEnumBridge("插入表","ContextMenuItemsEnum_14","epm-eb-spread");
    }

    private static MultiLangEnumBridge getDeletesheet(){
        return new MultiLangEnumBridge("删除表","ContextMenuItemsEnum_15","epm-eb-spread");
    }

    private static MultiLangEnumBridge getFilter(){
        return new MultiLangEnumBridge("过滤","ContextMenuItemsEnum_16","epm-eb-spread");
    }

    private static MultiLangEnumBridge getSort(){
        return new MultiLangEnumBridge("排序","ContextMenuItemsEnum_17","epm-eb-spread");
    }

    /**
     * The two slicer sort entries carry A-to-Z and Z-to-A direction texts.
     */
    private static MultiLangEnumBridge getSlicersortascend(){
        return new MultiLangEnumBridge("从A到Z","ContextMenuItemsEnum_18","epm-eb-spread");
    }

    private static MultiLangEnumBridge getSlicersortdescend(){
        return new MultiLangEnumBridge("从Z到A","ContextMenuItemsEnum_19","epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertcomment(){
        return new MultiLangEnumBridge("插入批注","ContextMenuItemsEnum_20","epm-eb-spread");
    }

    private static MultiLangEnumBridge getEditcomment(){
        return new MultiLangEnumBridge("编辑批注","ContextMenuItemsEnum_21","epm-eb-spread");
    }

    private static MultiLangEnumBridge getDeletecomment(){
        return new MultiLangEnumBridge("删除批注","ContextMenuItemsEnum_22","epm-eb-spread");
    }

    /**
     * The toggle entry uses one text that covers both showing and hiding comments.
     */
    private static MultiLangEnumBridge getTogglecomment(){
        return new MultiLangEnumBridge("显示/隐藏 批注","ContextMenuItemsEnum_23","epm-eb-spread");
    }

    private static MultiLangEnumBridge getHiderows(){
        return new MultiLangEnumBridge("隐藏行","ContextMenuItemsEnum_24","epm-eb-spread");
    }

    private static MultiLangEnumBridge getUnhiderows(){
        return new MultiLangEnumBridge("显示行","ContextMenuItemsEnum_25","epm-eb-spread");
    }

    private static MultiLangEnumBridge getHidecolumns(){
        return new MultiLangEnumBridge("隐藏列","ContextMenuItemsEnum_26","epm-eb-spread");
    }

    private static MultiLangEnumBridge getUnhidecolumns(){
        return new MultiLangEnumBridge("显示列","ContextMenuItemsEnum_27","epm-eb-spread");
    }

    private static MultiLangEnumBridge getHidesheet(){
        return new MultiLangEnumBridge("隐藏表","ContextMenuItemsEnum_28","epm-eb-spread");
    }

    private static MultiLangEnumBridge getUnhidesheet(){
        return new MultiLangEnumBridge("显示表","ContextMenuItemsEnum_29","epm-eb-spread");
    }

    private static MultiLangEnumBridge getRemoveslicer(){
        return new MultiLangEnumBridge("移除","ContextMenuItemsEnum_30","epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertrowmany(){
        return new MultiLangEnumBridge("插入多行","ContextMenuItemsEnum_31","epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertcolumnmany(){
        return new MultiLangEnumBridge("插入多列","ContextMenuItemsEnum_32","epm-eb-spread");
    }

    private static MultiLangEnumBridge getInsertFloatRows(){
        return new MultiLangEnumBridge("插入浮动行","ContextMenuItemsEnum_33","epm-eb-spread");
    }

    private static MultiLangEnumBridge getRichtext(){
        return new MultiLangEnumBridge("富文本","ContextMenuItemsEnum_34","epm-eb-spread");
    }

    /**
     * Copied-cell insertion starts a later run of keys at 36, after PASTE's 35.
     */
    private static MultiLangEnumBridge getInsertCopiedCells(){
        return new MultiLangEnumBridge("插入复制的单元格","ContextMenuItemsEnum_36","epm-eb-spread");
    }

    /**
     * Same default text and key as the row-header cut entry, so translating key 37 changes both
     * menu items.
     */
    private static MultiLangEnumBridge getRowHeaderinsertCopiedCells(){
        return new MultiLangEnumBridge("活动单元格下移","ContextMenuItemsEnum_37","epm-eb-spread");
    }

    /**
     * Key 38 is likewise shared with the column-header cut entry.
     */
    private static MultiLangEnumBridge getColHeaderinsertCopiedCells(){
        return new MultiLangEnumBridge("活动单元格右移","ContextMenuItemsEnum_38","epm-eb-spread");
    }

    /**
     * Key 39 is the only key used solely for cut-cell insertion.
     */
    private static MultiLangEnumBridge getInsertCutCells(){
        return new MultiLangEnumBridge("插入剪切的单元格","ContextMenuItemsEnum_39","epm-eb-spread");
    }

    private static MultiLangEnumBridge getRowHeaderinsertCutCells(){
        return new MultiLangEnumBridge("活动单元格下移","ContextMenuItemsEnum_37","epm-eb-spread");
    }

    private static MultiLangEnumBridge getColHeaderinsertCutCells(){
        return new MultiLangEnumBridge("活动单元格右移","ContextMenuItemsEnum_38","epm-eb-spread");
    }

    /**
     * Keys 40 and 41 are the highest in use. A new entry that needs its own translation must use a
     * key not already taken.
     */
    private static MultiLangEnumBridge getCellsFormat(){
        return new MultiLangEnumBridge("设置单元格格式","ContextMenuItemsEnum_40","epm-eb-spread");
    }

    private static MultiLangEnumBridge getDeleteRowOrColumns(){
        return new MultiLangEnumBridge("删除单元格","ContextMenuItemsEnum_41","epm-eb-spread");
    }



}
