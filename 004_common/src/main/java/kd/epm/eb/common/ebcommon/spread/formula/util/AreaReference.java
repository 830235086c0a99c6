package kd.epm.eb.common.ebcommon.spread.formula.util;

/**
 * An area between two cells written in A1 style, such as "A1:B2". Rows of -1 on both corners give
 * whole columns ("A:B"), columns of -1 on both corners give whole rows ("1:3").
 */
public class AreaReference {

    private final CellReference[] cells;

    public AreaReference(int startRow, int startCol, int endRow, int endCol) {
        this.cells = new CellReference[]{new CellReference(startRow, startCol), new CellReference(endRow, endCol)};
    }

    /**
     * Reads an area such as "A1:B2", "$A$1:B2", "A:B" or "1:3".
     *
     * @throws IllegalArgumentException when the text is not such an area
     */
    public AreaReference(String ref) {
        int index = ref.indexOf(':');
        if (index < 0) {
            throw new IllegalArgumentException("invalid area reference: " + ref);
        }
        this.cells = new CellReference[]{new CellReference(ref.substring(0, index)),
                new CellReference(ref.substring(index + 1))};
    }

    /**
     * The start corner at index 0 and the end corner at index 1.
     */
    public CellReference[] getCells() {
        return cells;
    }

    @Override
    public String toString() {
        return cells[0].toString() + ':' + cells[1].toString();
    }
}
