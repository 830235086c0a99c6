package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * One OLAP cell: its coordinates, its value and, after a save, the value it replaced.
 */
public interface IKDCell extends Serializable {

    IKDCellMeta getMeta();

    IKDValue getValue();

    void setValue(IKDValue value);

    IKDValue getOldValue();

    void setOldValue(IKDValue oldValue);

    /**
     * Key of the coordinates, equal for cells with the same members.
     */
    String getKey();

    /**
     * Whether every member of the cell is a leaf (a stored, detail cell).
     */
    boolean getDetail();

    void setDetail(boolean detail);
}
