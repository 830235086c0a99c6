/*
 * Extends page dimension entries with default parent number, float, quick-add and cell style
 * settings. Each default getter returns null or false and each default setter drops its argument,
 * so an implementation must override both methods of a pair for a value to stick.
 */
package kd.epm.eb.spread.template.arearangedim;

import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

public interface IRowColDimensionEntry extends IPageDimensionEntry {

    default String getDefaultParentNum() {
        return null;
    }

    default void setDefaultParentNum(String defaultParentNum) {

    }

    // 该维度成员是否浮动
    default boolean isFloat() {
        return false;
    }

    default void setFloat(boolean isFloat) {

    }

    // 是否启用快速添加新成员
    default boolean isQuickAddNew() {
        return false;
    }

    default void setQuickAddNew(boolean isQuickAddNew) {

    }

    default CellStyleInfo getCellStyleInfo() {
        return null;
    }

    default void setStyle(CellStyleInfo cellStyleInfo) {

    }
}
