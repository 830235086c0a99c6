/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** SQL text built in pieces, with its parameters in order. */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a piece of SQL, a blank between it and the text before, as the host joins them. */
    public SqlBuilder append(String text, Object... values) {
        separate(text);
        sql.append(text);
        if (values != null) {
            for (Object v : values) {
                params.add(v);
            }
        }
        return this;
    }

    /** Appends "text IN (?, ?, ...)" with the values (an array or a collection) as parameters. */
    public SqlBuilder appendIn(String text, Object values) {
        List<Object> vals = new ArrayList<>();
        if (values instanceof Collection) {
            vals.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                vals.add(Array.get(values, i));
            }
        } else if (values != null) {
            vals.add(values);
        }
        separate(text);
        sql.append(text).append(" IN (");
        if (vals.isEmpty()) {
            sql.append("NULL");
        }
        for (int i = 0; i < vals.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(vals.get(i));
        }
        sql.append(")");
        return this;
    }

    /** The pieces are kept apart by a blank, as the host's builder keeps them. */
    private void separate(String text) {
        if (sql.length() > 0 && text != null && !text.isEmpty() && !Character.isWhitespace(sql.charAt(sql.length() - 1))
                && !Character.isWhitespace(text.charAt(0))) {
            sql.append(' ');
        }
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
