/*
 * Builds SQL text by appending fragments to one StringBuilder while collecting the values for its
 * ? placeholders in the same order, so that getSQL and the matching parameter array can be passed
 * together. There are two separate parameter lists. Plain values added by equal, great, in and the
 * append overloads without a field name are read by getParams. SqlParameter objects added by the
 * overloads that take a field name and column type are read by getSQLParams. Neither getter merges
 * the other list, so one style should be used per statement, and reset clears the text and both
 * lists for reuse.
 */
package kd.epm.eb.common.ebcommon.common.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

/**
 * SQL Builder for RDB<br>
 * NOT Support @code{@link Enum} params
 */
public class SQLBuilder4RDB {

    /**
     * Plain values in placeholder order; each one passes through getPrimitiveValue, so enums are
     * rejected here.
     */
    private List<Object> params = new ArrayList<>();
    /**
     * Typed parameters, kept apart from params and not checked for enums.
     */
    private List<SqlParameter> sqlParams = new ArrayList<>();
    private StringBuilder sql;

    private static final int defaultCapacity = 500;
    private static final String JOIN_INNER = " INNER JOIN ";
    private static final String JOIN_LEFT = " LEFT JOIN ";
    private static final String JOIN_RIGHT = " RIGHT JOIN ";
    private static final String TOKEN_EQUAL = " = ";
    private static final String TOKEN_QUEST = " ? ";
    private static final String TOKEN_GREAT = " > ";
    private static final String TOKEN_LESS = " < ";
    private static final String TOKEN_GREATEQUAL = " >= ";
    private static final String TOKEN_LESSEQUAL = " <= ";
    private static final String KW_IN = " IN ";
    private static final String KW_NOTIN = " NOT IN ";
    private static final String KW_ON = " ON ";
    private static final String KW_SELECT = "SELECT ";

    private static final String KW_FROM = " FROM ";
    private static final String KW_WHERE = " WHERE ";
    private static final String KW_GROUPBY = " GROUP BY ";
    private static final String KW_AND = " AND ";


    public SQLBuilder4RDB() {
        sql = new StringBuilder(defaultCapacity);
    }

    public SQLBuilder4RDB(int capacity) {
        sql = new StringBuilder(capacity);
    }

    // SQL Parts ================================
    public SQLBuilder4RDB append(String sqlPart) {
        sql.append(sqlPart);
        return this;
    }

    /**
     * SELECT has no leading space, unlike FROM, WHERE and the other keywords, so select() joins
     * directly to any text before it.
     */
    public SQLBuilder4RDB select() {
        this.append(KW_SELECT);
        return this;
    }

    public SQLBuilder4RDB from() {
        this.append(KW_FROM);
        return this;
    }

    public SQLBuilder4RDB where() {
        this.append(KW_WHERE);
        return this;
    }

    public SQLBuilder4RDB groupBy() {
        this.append(KW_GROUPBY);
        return this;
    }

    public SQLBuilder4RDB and() {
        this.append(KW_AND);
        return this;
    }

    /**
     * Writes a space, the column, " = " and " ? ", then records val; equal("fid", 5) after where()
     * gives " WHERE  fid =  ? " with params [5].
     */
    public SQLBuilder4RDB equal(String colName, Object val) {
        blank().append(colName + TOKEN_EQUAL + TOKEN_QUEST, val);
        return this;
    }

    public SQLBuilder4RDB great(String colName, Object val) {
        blank().append(colName + TOKEN_GREAT + TOKEN_QUEST, val);
        return this;
    }

    public SQLBuilder4RDB less(String colName, Object val) {
        blank().append(colName + TOKEN_LESS + TOKEN_QUEST, val);
        return this;
    }

    public SQLBuilder4RDB greatEqual(String colName, Object val) {
        blank().append(colName + TOKEN_GREATEQUAL + TOKEN_QUEST, val);
        return this;
    }

    public SQLBuilder4RDB lessEqual(String colName, Object val) {
        blank().append(colName + TOKEN_LESSEQUAL + TOKEN_QUEST, val);
        return this;
    }

    /**
     * Since params is a Collection, the append(String, Collection) overload runs: in("fid", [1, 2,
     * 3]) adds " fid IN (?,?,?)" and three values. An empty collection gives " fid IN ()", and a
     * null one throws from toArray.
     */
    public SQLBuilder4RDB in(String colName, Collection<?> params) {
        this.blank().append(colName + KW_IN, params);
        return this;
    }

    public SQLBuilder4RDB notIn(String colName, Collection<?> params) {
        this.blank().append(colName + KW_NOTIN, params);
        return this;
    }


    public SQLBuilder4RDB joinInner(String table, String leftCol, String rightCol) {
        wrapperJoinSql(JOIN_INNER, table, leftCol, rightCol);
        return this;
    }


    public SQLBuilder4RDB joinLeft(String table, String leftCol, String rightCol) {
        wrapperJoinSql(JOIN_LEFT, table, leftCol, rightCol);
        return this;
    }

    public SQLBuilder4RDB joinRight(String table, String leftCol, String rightCol) {
        wrapperJoinSql(JOIN_RIGHT, table, leftCol, rightCol);
        return this;
    }

    /**
     * Produces a space, the join keyword, a space, the table, a space, " ON ", leftCol, " = " and
     * rightCol; the columns are written as given, with no placeholder.
     */
    private void wrapperJoinSql(String joinType, String table, String leftCol, String rightCol) {
        this.blank()
                .append(joinType).blank().append(table).blank().append(KW_ON)
                .append(leftCol).append(TOKEN_EQUAL).append(rightCol);
    }

    public SQLBuilder4RDB blank() {
        sql.append(' ');
        return this;
    }

    public SQLBuilder4RDB newLine() {
        sql.append('\n');
        return this;
    }

    /**
     * Uses StringBuilder.append(Object), so the value's toString text goes straight into the SQL
     * with no placeholder; null adds the word null.
     */
    public SQLBuilder4RDB append(Object sqlPart) {
        sql.append(sqlPart);
        return this;
    }

    public SQLBuilder4RDB append(String sqlPart, Object param) {
        sql.append(sqlPart);
        params.add(getPrimitiveValue(param));
        return this;
    }

    /**
     * Adds exactly one SqlParameter whatever the fragment holds, so sqlPart carries its own single
     * ? placeholder.
     */
    public SQLBuilder4RDB append(String sqlPart, String fieldName, int colType, Object param) {
        sql.append(sqlPart);
        sqlParams.add(new SqlParameter(fieldName, colType, param));
        return this;
    }

    public SQLBuilder4RDB append(String sqlPart, String fieldName, int colType, Collection<?> coll) {
        this.append(sqlPart, fieldName, colType, coll.toArray());
        return this;
    }

    public SQLBuilder4RDB append(String sqlPart, String fieldName, int colType, Object[] param) {
        sql.append(sqlPart);

        StringBuilder paramSql = new StringBuilder("(");
        boolean hasMoreOne = false;
        // hasMoreOne puts a comma before every placeholder except the first: three values give
        // "(?,?,?)", and no values give "()".
        for (Object obj : param) {
            sqlParams.add(new SqlParameter(fieldName, colType, obj));
            if (hasMoreOne) {
                paramSql.append(',');
            }
            paramSql.append('?');
            hasMoreOne = true;
        }
        paramSql.append(')');
        sql.append(paramSql);
        return this;
    }

    public Object[] getSQLParams() {
        return sqlParams.toArray();
    }

    private Object getPrimitiveValue(Object obj) {
        // Throws for an enum; every other object, null included, is returned unchanged.
        if (obj instanceof Enum) {
            throw new IllegalArgumentException("Not support param is typeof Enum!");
        } else {
            return obj;
        }
    }

    public SQLBuilder4RDB append(String sqlPart, Collection<?> coll) {
        this.append(sqlPart, coll.toArray());
        return this;
    }


    /**
     * build sql param ,like:<br>
     * " IN (" + param1,param2 + ")"
     */
    public SQLBuilder4RDB append(String sqlPart, Object[] param) {
        sql.append(sqlPart);

        StringBuilder paramSql = new StringBuilder("(");
        boolean hasMoreOne = false;
        // Uses the same placeholder scheme as the SqlParameter version, but the values go to
        // params after the enum check. A rejected enum throws after sqlPart and the earlier values
        // have already been added.
        for (Object obj : param) {
            params.add(this.getPrimitiveValue(obj));
            if (hasMoreOne) {
                paramSql.append(',');
            }
            paramSql.append('?');
            hasMoreOne = true;
        }
        paramSql.append(')');
        sql.append(paramSql);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public void reset() {
        // Setting the length to 0 keeps the buffer's capacity for reuse.
        sql.setLength(0);
        params.clear();
        sqlParams.clear();
    }

    @Override
    public String toString() {
        return sql.toString();
    }


    public enum TestEnum {

        E1(1),
        E2(2);

        TestEnum(int val) {
            this.val = val;
        }

        private int val;
    }

}
