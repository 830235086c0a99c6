package kd.epm.eb.olap.enums;

/**
 * Kind of a report row or analysis column: plain data, or custom (computed by an expression). The
 * index is what the column entries store.
 */
public enum DataRowEnum {
    DATA(0),
    CUSTOM(1);

    private final int index;

    DataRowEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The kind with the stored index; DATA for an unknown index.
     */
    public static DataRowEnum valueOf(int index) {
        for (DataRowEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return DATA;
    }
}
