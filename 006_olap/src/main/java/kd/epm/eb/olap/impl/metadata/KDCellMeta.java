/*
 * Holds the member numbers of one cell and derives from them a text key and value-based equality,
 * so two metas with equal arrays act as the same map key.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.Arrays;

import kd.epm.eb.olap.api.metadata.IKDCellMeta;

/**
 * Member numbers of one cell.
 */
public class KDCellMeta implements IKDCellMeta {

    private static final long serialVersionUID = -6043512917650328245L;

    /** Separator of the member numbers in {@link #getKey()}. */
    public static final String KEY_SPLIT = ",";

    private String[] number;

    public KDCellMeta() {
        this.number = new String[0];
    }

    /**
     * The array is held as passed in, so the key, hash and equality follow any later change to it;
     * null becomes an empty array.
     */
    public KDCellMeta(String[] values) {
        this.number = values == null ? new String[0] : values;
    }

    public static KDCellMeta of(String[] memberArray) {
        return new KDCellMeta(memberArray);
    }

    @Override
    public String[] getNumber() {
        return number;
    }

    @Override
    public String getKey() {
        // Joins the numbers in array order, e.g. {"E1","P1"} gives "E1,P1"; an empty array gives
        // an empty key.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length; i++) {
            if (i > 0) {
                sb.append(KEY_SPLIT);
            }
            sb.append(number[i]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof IKDCellMeta && Arrays.equals(number, ((IKDCellMeta) obj).getNumber());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(number);
    }

    @Override
    public String toString() {
        return Arrays.toString(number);
    }
}
