/*
 * Holds the list of cells one read produced. The no-argument form starts empty, and the list form
 * keeps the given list, or an empty one for null, as the view's contents.
 */
package kd.epm.eb.olap.impl.query;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQueryView;

/**
 * Cells read by a query, in reading order.
 */
public class KDQueryView implements IKDQueryView {

    private static final long serialVersionUID = -1709616460812233216L;

    private final List<IKDCell> cells;

    public KDQueryView() {
        this.cells = new ArrayList<>();
    }

    public KDQueryView(List<IKDCell> cells) {
        this.cells = cells == null ? new ArrayList<>() : cells;
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }
}
