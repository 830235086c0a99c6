package kd.epm.eb.olap.impl.calc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * Member rows of one dimension of the calculation cube (number, parent, weight and the like, as
 * the row meta says).
 */
public class DimensionInput extends Input implements Iterable<Object[]> {

    private RowMeta rowMeta;

    private List<Object[]> members = new ArrayList<>(0);

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * The list is kept as given, so rows added to it later are read too.
     */
    public void setMembers(List<Object[]> members) {
        this.members = members;
    }

    public List<Object[]> getMembers() {
        return members;
    }

    @Override
    public Iterator<Object[]> iterator() {
        return members.iterator();
    }
}
