package kd.epm.eb.olap.impl.metadata;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * Default {@link IKDCell}.
 */
public class KDCell implements IKDCell {

    private static final long serialVersionUID = 2358207718313839106L;

    private final IKDCellMeta meta;
    private IKDValue value;
    private IKDValue oldValue;
    private boolean detail = true;

    public KDCell(IKDCellMeta meta) {
        this.meta = meta == null ? new KDCellMeta() : meta;
    }

    public KDCell(IKDCellMeta meta, Object value) {
        this(meta);
        this.value = value == null ? null : KDValue.valueOf(value);
    }

    /**
     * A cell with only coordinates; its value is null.
     */
    public static IKDCell of(String[] meta) {
        return new KDCell(KDCellMeta.of(meta));
    }

    public static IKDCell of(String[] members, Object value) {
        return new KDCell(KDCellMeta.of(members), value);
    }

    /**
     * A row as read from the OLAP reader: index 0 holds the value and the members follow. A row
     * without a value gives null.
     */
    public static IKDCell of(Object[] row) {
        return of(row, false);
    }

    /**
     * Same row layout as {@link #of(Object[])}; with {@code allowNull} a row without a value still
     * gives a cell.
     */
    public static IKDCell of(Object[] row, boolean allowNull) {
        if (row == null || row.length == 0) {
            return null;
        }
        if (row[0] == null && !allowNull) {
            return null;
        }
        String[] members = new String[row.length - 1];
        for (int i = 1; i < row.length; i++) {
            members[i - 1] = row[i] == null ? null : row[i].toString();
        }
        return new KDCell(KDCellMeta.of(members), row[0]);
    }

    /**
     * Members of the data taken in the order of the dimensions.
     */
    public static IKDCell of(BgData bgData, Object value, List<Dimension> dimensions) {
        String[] members = new String[dimensions == null ? 0 : dimensions.size()];
        for (int i = 0; i < members.length; i++) {
            members[i] = bgData.getMemberNumber(dimensions.get(i).getNumber());
        }
        return new KDCell(KDCellMeta.of(members), value);
    }

    @Override
    public IKDCellMeta getMeta() {
        return meta;
    }

    @Override
    public IKDValue getValue() {
        return value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value;
    }

    @Override
    public IKDValue getOldValue() {
        return oldValue;
    }

    @Override
    public void setOldValue(IKDValue oldValue) {
        this.oldValue = oldValue;
    }

    @Override
    public String getKey() {
        return meta.getKey();
    }

    @Override
    public boolean getDetail() {
        return detail;
    }

    @Override
    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "KDCell{" + meta + "=" + value + '}';
    }
}
