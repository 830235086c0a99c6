/*
 * Creates and extends the physical entry tables of apply templates with direct SQL on the epm
 * route. createBillEntityTable drops any table of the same name, then builds a new one from a
 * fixed set of id and audit columns plus one column per storable template column, keyed on
 * fentryid. addColumnsToEntryTable reads the existing column names and issues one alter table for
 * each new column. Both use the same filter, naming rule and type mapping, so a column added later
 * matches one created with the table.
 */
package kd.epm.eb.business.template;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

/**
 * 申报模板分录表（物理表）的建表与加列
 */
public class ApplyTemplateHelper {

    private static final Log log = LogFactory.getLog(ApplyTemplateHelper.class);

    /**
     * Every statement in this class goes to the epm database route.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    /**
     * 分录表名前缀，共 9 位；重新建表时调用方去掉前 9 位得到短表名
     */
    private static final String TABLE_PREFIX = "t_eb_ape_";

    /**
     * 固定列：单据id 及 ApplyBillConstant.fixEntityTableKey 中的各列
     */
    private static final String FIXED_COLUMNS = "fid bigint default 0 not null, "
            + "fentryid bigint default 0 not null, "
            + "fbilltype varchar(50) default ' ' not null, "
            + "fbillnumber varchar(100) default ' ' not null, "
            + "fdatatype bigint default 0 not null, "
            + "fcreator bigint default 0 not null, "
            + "fcreatedate datetime, "
            + "fmodifier bigint default 0 not null, "
            + "fmodifydate datetime";

    /**
     * 为已存在的分录表增加新列，已存在的列跳过
     */
    public static void addColumnsToEntryTable(List<BaseColumn> collect, String tableName) {
        if (collect == null || collect.isEmpty()) {
            return;
        }
        // Names are lower-cased so the comparison matches getFieldName, which also lower-cases;
        // for example, an existing FAMOUNT blocks adding famount.
        Set<String> existColumns = new HashSet<>(16);
        for (String column : DB.getColumnNames(ROUTE, tableName)) {
            existColumns.add(column.toLowerCase());
        }
        for (BaseColumn column : collect) {
            if (!isDbColumn(column)) {
                continue;
            }
            String fieldName = getFieldName(column);
            // Set.add returns false for a name already present, which skips both columns already
            // in the table and repeats within collect, so each name is altered in at most once.
            if (!existColumns.add(fieldName)) {
                continue;
            }
            // Type and default come from getFieldType, the same mapping used when the table is
            // created.
            String sql = "alter table " + tableName + " add " + fieldName + " " + getFieldType(column.getFieldtype());
            log.info("ApplyTemplateHelper addColumn: " + sql);
            DB.execute(ROUTE, sql);
        }
    }

    /**
     * 创建分录表，同名旧表先删除
     *
     * @param collect   分录的列
     * @param tablename 短表名
     * @return 完整表名
     */
    public static String createBillEntityTable(List<BaseColumn> collect, String tablename) {
        String fullTableName = TABLE_PREFIX + tablename;
        // Dropping first lets the create statement succeed when the table is rebuilt; any rows in
        // the old table are lost.
        if (DB.exitsTable(ROUTE, fullTableName)) {
            DB.execute(ROUTE, "drop table " + fullTableName);
        }
        // The statement is built as the fixed columns first, then the template columns separated
        // by commas, then the primary key clause.
        StringBuilder sql = new StringBuilder("create table ").append(fullTableName).append(" (").append(FIXED_COLUMNS);
        Set<String> fields = new HashSet<>(16);
        if (collect != null) {
            for (BaseColumn column : collect) {
                if (!isDbColumn(column)) {
                    continue;
                }
                String fieldName = getFieldName(column);
                // Only the first column with a given field name is added; later columns with the
                // same name are skipped.
                if (fields.add(fieldName)) {
                    sql.append(", ").append(fieldName).append(' ').append(getFieldType(column.getFieldtype()));
                }
            }
        }
        // The constraint is named pk_ plus the full table name, so short name demo gives
        // pk_t_eb_ape_demo, with fentryid as the key.
        sql.append(", constraint pk_").append(fullTableName).append(" primary key (fentryid))");
        log.info("ApplyTemplateHelper createTable: " + sql);
        DB.execute(ROUTE, sql.toString());
        return fullTableName;
    }

    /**
     * 与 ApplyTemplateUtils.buildInsertSql 一致：文本描述列与不入库的列不建字段
     */
    private static boolean isDbColumn(BaseColumn column) {
        // A key ending in _text, or a column flagged to be ignored, gets no database field.
        return !column.getKey().endsWith("_text") && !column.isIgnoreDB();
    }

    private static String getFieldName(BaseColumn column) {
        // Field names are f plus the processed column key, lower-cased; for example, a key that
        // dealSpColumnKey returns as Amount becomes famount.
        return ("f" + ApplyTemplateUtils.dealSpColumnKey(column)).toLowerCase();
    }

    private static String getFieldType(FieldTypeEnum fieldType) {
        // A column with no field type is stored as text, the same as TextField.
        if (fieldType == null) {
            return "nvarchar(255) default ' '";
        }
        switch (fieldType) {
            case NumberField:
                // 23 digits in total with 10 after the point, which leaves 13 before it.
                return "decimal(23,10) default 0";
            case IntField:
                return "int default 0";
            case BaseDataField:
                return "bigint default 0";
            case Boolean:
                return "char(1) default '0'";
            case Date:
            case DateTime:
                // Date and DateTime share one type with no default, so unset values stay null.
                return "datetime";
            case LongText:
            case MulBaseDataField:
                // Long text and multi-select base data get 2000 characters instead of 255.
                return "nvarchar(2000) default ' '";
            case EnumField:
                return "varchar(100) default ' '";
            case TextField:
            default:
                return "nvarchar(255) default ' '";
        }
    }
}
