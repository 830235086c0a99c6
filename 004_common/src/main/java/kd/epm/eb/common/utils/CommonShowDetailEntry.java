/*
 * Holds a tabular detail view as serializable data. Column definitions sit in an ordered list, and
 * rows are Object arrays in a parallel list. Three key sets mark hidden columns and columns with
 * special message display. getColumnIndex turns column keys into positions in the column list,
 * building its map lazily on first call.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @apiNote 汇总数据前的详细数据分页显示
 */
public class CommonShowDetailEntry implements Serializable {

    private static final long serialVersionUID = 8919236701199693546L;

    /**
     * Order matters: getColumnIndex reports each key's position in this list.
     */
    private List<Column> columns = new ArrayList<>(16);
    public List<Column> getColumns() {
        return columns;
    }
    /**
     * Appends a column with no type (type stays "") and returns it so group, field or max length
     * can be set afterwards. Columns added after the first getColumnIndex call are not in its
     * cached map.
     */
    public Column addColumn(String columnKey, String columnAlias) {
        Column col = new Column(columnKey, columnAlias);
        getColumns().add(col);
        return col;
    }
    /**
     * Same as the two-argument form, but also sets the type, which has no setter and can only be
     * given through a constructor.
     */
    public Column addColumn(String columnKey, String columnAlias, String columnType) {
        Column col = new Column(columnKey, columnAlias, columnType);
        getColumns().add(col);
        return col;
    }



    /**
     * Each element is one row; callers own the layout of values inside each array.
     */
    private List<Object[]> datas = new ArrayList<>(16);
    public List<Object[]> getDatas() {
        return datas;
    }

    /**
     * 隐藏的列
     */
    private Set<String> hideColumnKey = new HashSet<>();
    public Set<String> getHideColumnKey() {
        return hideColumnKey;
    }

    /**
     * 值为null时不显示提示信息的列
     */
    private Set<String> nullNoShowMsgColumnKey = new HashSet<>();

    public Set<String> getNullNoShowMsgColumnKey() {
        return nullNoShowMsgColumnKey;
    }

    /**
     * 值要显示成写着的内容
     */
    private Set<String> noShowMsgColumnKey = new HashSet<>();

    public Set<String> getNoShowMsgColumnKey() {
        return noShowMsgColumnKey;
    }

    /**
     * 获取列索引
     */
    Map<String, Integer> columnIndex = null;

    /**
     * Built once and then reused. When keys repeat, the first position wins: keys [a, b, a] give
     * {a=0, b=1}. A null key is stored like any other, because HashMap accepts null.
     */
    public Map<String, Integer> getColumnIndex() {
        if (columnIndex == null) {
            columnIndex = new HashMap<>(getColumns().size());
            for (int i = 0; i < getColumns().size(); i++) {
                if (!columnIndex.containsKey(getColumns().get(i).getColumnKey())) {
                    columnIndex.put(getColumns().get(i).getColumnKey(), i);
                }
            }
        }
        return columnIndex;
    }

    /**
     * 列
     */
    public static class Column implements Serializable {

        private static final long serialVersionUID = -2621101814941615583L;

        /**
         * Leaves key and alias null and type "".
         */
        public Column() {
        }

        public Column(String columnKey, String columnAlias) {
            this.columnAlias = columnAlias;
            this.columnKey = columnKey;
        }

        public Column(String columnKey, String columnAlias, String columnType) {
            // Delegates key and alias, then adds the type.
            this(columnKey, columnAlias);
            this.columnType = columnType;
        }

        /**
         * 该列的类型
         */
        private String columnType = "";
        /**
         * 该列的key
         */
        private String columnKey = null;
        /**
         * 该列的名称
         */
        private String columnAlias = null;
        /**
         * 所属分组的key
         */
        private String groupKey = null;
        /**
         * 所属分组的名称
         */
        private String groupAlias = null;

        private String columnField = null;

        //表格最大显示字数
        private int maxShowLength = 0;
        /**
         * 资源或者内容名称
         */
        public void setColumnAlias(String columnAlias) {
            this.columnAlias = columnAlias;
        }
        /**
         * 资源或者内容名称
         */
        public String getColumnAlias() {
            return columnAlias;
        }
        public void setColumnKey(String columnKey) {
            this.columnKey = columnKey;
        }
        public String getColumnKey() {
            return columnKey;
        }

        public void setGroupKey(String groupKey) {
            this.groupKey = groupKey;
        }
        public String getGroupKey() {
            return groupKey;
        }
        public void setGroupAlias(String groupAlias) {
            this.groupAlias = groupAlias;
        }
        public String getGroupAlias() {
            return groupAlias;
        }

        public void setColumnField(String columnField) {
            this.columnField = columnField;
        }
        public String getColumnField() {
            return columnField;
        }

        public String getColumnType() {
            return columnType;
        }

        /**
         * 0 is the default and means no length was set.
         */
        public void setMaxShowLength(int maxShowLength) {
            this.maxShowLength = maxShowLength;
        }

        public int getMaxShowLength() {
            return maxShowLength;
        }
    }
}
