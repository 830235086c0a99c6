package kd.epm.eb.business.expr;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the cell values queried for one cube, keyed by their coordinate.
 */
public class DataReader implements IDataReader {

    private Coordy coordy;

    private Map<Object, Object> data = new HashMap<>(16);

    public DataReader() {
        this(new Coordy());
    }

    public DataReader(Coordy coordy) {
        this.coordy = coordy;
    }

    public int size() {
        return data.size();
    }

    /**
     * Cells whose members are not all in the cube are not kept.
     */
    public void addData(Member[] members, Object value) {
        Object key = coordy.getKey(members);
        if (key != null) {
            data.put(key, value);
        }
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        Object key = coordy.getKey(evaluator.getCurrentMembers());
        return key == null ? null : data.get(key);
    }
}
