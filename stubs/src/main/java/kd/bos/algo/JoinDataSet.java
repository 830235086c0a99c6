/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

/** A join of two DataSets being built: on(left field, right field), select(left fields, right fields), finish(). */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private static void pick(RowMeta meta, String[] names, List<Integer> idx, List<Field> fields) {
        if (names == null) {
            return;
        }
        for (String n : names) {
            String[] t = n.trim().split("(?i)\\s+as\\s+");
            int i = meta.getFieldIndex(t[0].trim());
            idx.add(i);
            fields.add(new Field(t.length > 1 ? t[1].trim() : meta.getField(i).getName(), meta.getField(i).getDataType()));
        }
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Row> lrows = left.takeRows();
        List<Row> rrows = right.takeRows();
        List<Integer> li = new ArrayList<>();
        List<Integer> ri = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        pick(lm, leftFields == null ? lm.getFieldNames() : leftFields, li, fields);
        pick(rm, rightFields, ri, fields);
        RowMeta meta = new RowMeta(fields);
        List<Row> out = new ArrayList<>();
        List<Row> matchedRight = new ArrayList<>();
        for (Row l : lrows) {
            boolean matched = false;
            for (Row r : rrows) {
                boolean ok = true;
                for (String[] o : on) {
                    if (!QFilter.matchValue(l.get(lm.getFieldIndex(o[0])), "=", r.get(rm.getFieldIndex(o[1])))) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    matched = true;
                    matchedRight.add(r);
                    out.add(new Row(meta, values(l, li, r, ri)));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(new Row(meta, values(l, li, null, ri)));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (Row r : rrows) {
                if (!matchedRight.contains(r)) {
                    out.add(new Row(meta, values(null, li, r, ri)));
                }
            }
        }
        return new DataSet(meta, out);
    }

    private static Object[] values(Row l, List<Integer> li, Row r, List<Integer> ri) {
        Object[] v = new Object[li.size() + ri.size()];
        for (int i = 0; i < li.size(); i++) {
            v[i] = l == null ? null : l.get(li.get(i));
        }
        for (int i = 0; i < ri.size(); i++) {
            v[li.size() + i] = r == null ? null : r.get(ri.get(i));
        }
        return v;
    }
}
