/*
 * Carries one cell value change: the old value, the new value, an optional origin value, the
 * affected cell and an optional AreaInfo. It is the argument of
 * SpreadActionListener.cellValueUpdate. A receiver can mark the change cancelled, store a
 * replacement value or raise the set-null flag, and each of these is read back through its
 * matching getter.
 */
package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class CellValueEvent {
    private Object oldValue;
    private Object newValue;
    /**
     * Set only by the constructors that take an originValue argument, and null otherwise.
     */
    private Object originValue;
    private ECell cell;
    private boolean isCancel;
    /**
     * Null until resetValue is called, so a null here looks the same as resetValue(null).
     */
    private Object resetValue;
    private boolean setValueNull;

    /**
     * Null unless it is passed to one of the two AreaInfo constructors or to setAreaInfo.
     */
    private AreaInfo areaInfo;

    public CellValueEvent(Object oldValue, Object newValue, Object originValue, ECell cell) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.originValue = originValue;
        this.cell = cell;
    }

    public CellValueEvent(Object oldValue, Object newValue, ECell cell) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.cell = cell;
    }

    public CellValueEvent(Object oldValue, Object newValue, ECell cell, AreaInfo areaInfo) {
        this(oldValue, newValue, cell);
        this.areaInfo = areaInfo;
    }

    public CellValueEvent(Object oldValue, Object newValue, Object originValue, ECell cell,
        AreaInfo areaInfo) {
        this(oldValue, newValue, originValue, cell);
        this.areaInfo = areaInfo;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOriginValue() {
        return originValue;
    }

    public ECell getCell() {
        return cell;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void resetValue(Object value) {
        resetValue = value;
    }

    public Object getResetValue() {
        return resetValue;
    }

    public boolean isSetValueNull() {
        return setValueNull;
    }

    public void setSetValueNull(boolean setValueNull) {
        this.setValueNull = setValueNull;
    }

    public AreaInfo getAreaInfo() {
        return areaInfo;
    }

    public void setAreaInfo(AreaInfo areaInfo) {
        this.areaInfo = areaInfo;
    }
}
