/*
 * Creates and drops tables on the "epm" database route. createTable builds a CREATE TABLE
 * statement from caller-supplied column keys and types, drops any existing table of the same
 * generated name, and returns that name. Callers keep the returned name and later pass it to
 * dropTable or dropTables. The drop methods check that a table exists before issuing DROP TABLE,
 * so missing names are skipped.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * eb建表方法
 * 
 */
public class TableHelper {
	
	private TableHelper() {
	}

	/**
	 * 创建表
	 *
	 * @param tableColumnList 列
	 * @return tableName 返回表名
	 */
	public static String createTable(List<TableColumn> tableColumnList) {
		// A null or empty column list creates nothing and returns an empty string, so callers must
		// treat "" as meaning no table.
		if (CollectionUtils.isEmpty(tableColumnList)) {
			return "";
		}
		String tableNamePrefix = "t_eb_dimrange";
		// The lower-cased short id is also used in the primary-key constraint name, so each
		// generated table gets its own constraint name.
		String tableNameSuffix = Uuid8.generateShortUuid().toLowerCase();
		String tableName = tableNamePrefix + tableNameSuffix;
		DBRoute dbRoute = new DBRoute("epm");

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("create table ").append(tableName);
		sqlBuilder.append('(');
		// fid is always the first column and the primary key; each caller column is appended
		// verbatim as "key type, ", and the constraint clause ends the list.
		sqlBuilder.append("fid bigint default 0 not null, ");
		for (TableColumn tableColumn : tableColumnList) {
			sqlBuilder.append(tableColumn.getKey()).append(" ").append(tableColumn.getType()).append(", ");
		}
		sqlBuilder.append("constraint eb_dimrange").append(tableNameSuffix).append("pk primary key (fid)");
		sqlBuilder.append(')');

		// Any existing table with the generated name is dropped first, so the CREATE statement
		// does not collide with it.
		if (exitsTable(dbRoute, tableName))
			DB.execute(dbRoute, "drop table " + tableName);

		DB.execute(dbRoute, sqlBuilder.toString());

		return tableName;
	}

	/**
	 * 修改表
	 *
	 * @param tableName       表名
	 * @param tableColumnList 列
	 */
	public static void alterTable(String tableName, List<TableColumn> tableColumnList) {
	}

	/**
	 * 按表名删除表
	 *
	 * @param tableName 表名
	 */
	public static void dropTable(String tableName) {
		// A null or empty name returns without touching the database.
		if (StringUtils.isEmpty(tableName)) {
			return;
		}

		DBRoute dbRoute = new DBRoute("epm");
		if (DB.exitsTable(dbRoute, tableName)) {
			DB.execute(dbRoute, "drop table " + tableName);
		}
	}

	/**
	 * 按表名批量删除表
	 *
	 * @param tableNames 表名
	 */
	public static void dropTables(Set<String> tableNames) {
		if (CollectionUtils.isEmpty(tableNames)) {
			return;
		}

		DBRoute dbRoute = new DBRoute("epm");
		// 表名不能作为语句参数绑定，只删除已存在的表
		for (String tableName : tableNames) {
			// Each name is checked on its own, so names that do not exist are skipped and the rest
			// are still dropped.
			if (exitsTable(dbRoute, tableName)) {
				DB.execute(dbRoute, "drop table " + tableName);
			}
		}
	}

	/**
	 * 表是否存在
	 *
	 * @param dbRoute   数据库源
	 * @param tableName 表名
	 * @return boolean
	 */
	private static boolean exitsTable(DBRoute dbRoute, String tableName) {
		return DB.exitsTable(dbRoute, tableName);
	}

	/**
	 * 新增字段
	 *
	 * @param tableName  表名
	 * @param columnList 字段
	 */
	private static void addColumn(String tableName, List<TableColumn> columnList) {
	}

	/**
	 * 删除字段
	 *
	 * @param tableName  表名
	 * @param columnList 字段
	 */
	private static void delColumn(String tableName, List<TableColumn> columnList) {
	}

}
