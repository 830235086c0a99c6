/*
 * Extends SchemeDimension with a stored column order that reorders and filters the row dimensions
 * returned by getRowDimensions.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.model.Dimension;

/**
 * @ClassName SchemeOrderDimension
 **/
public class SchemeOrderDimension extends SchemeDimension {


    private static final long serialVersionUID = -4899783439543850097L;
    private List<String> dimColOrder = null;

    /**
     * Shares the source's page, row and column lists by reference; dimProperties is not taken over
     * and stays the new empty map.
     */
    public SchemeOrderDimension(SchemeDimension schemeDimension) {
        this.setColDimensions(schemeDimension.getColDimensions());
        this.setPageDimensions(schemeDimension.getPageDimensions());
        this.setRowDimensions(schemeDimension.getRowDimensions());
    }

    public SchemeOrderDimension() {

    }

    public List<String> getDimColOrder() {
        return dimColOrder;
    }

    public void setDimColOrder(List<String> dimColOrder) {
        this.dimColOrder = dimColOrder;
    }

    public List<Dimension> getRowDimensions() {
        List<Dimension> rowDimensions = super.getRowDimensions();
        if (dimColOrder == null) {
            return rowDimensions;
        } else {
            // Builds a new list in dimColOrder order, matching by dimension number: with rows A,
            // B, C and order C, X, A the result is C, A, since X matches nothing and B is not
            // named. A key repeated in the order adds its dimension twice.
            List<Dimension> rowDimensionsWithOrder = new ArrayList<>(16);
            for (String dimColKey : dimColOrder) {
                Dimension dimension = null;
                for (Dimension rowDimension : rowDimensions) {
                    String number = rowDimension.getNumber();
                    if (number.equals(dimColKey)) {
                        dimension = rowDimension;
                        break;
                    }
                }
                if (dimension != null) {
                    rowDimensionsWithOrder.add(dimension);
                }
            }
            return rowDimensionsWithOrder;
        }
    }

}
