/*
 * Static helpers that read and write the change-type dimension tables on the epm route with raw
 * SQL. The read methods each run one query and return null, or an empty map, when nothing matches;
 * where several rows match, the last row read wins. The write methods build a statement from a
 * table name and a comma-separated column list, such as the ones getFiled and getLaFiled return,
 * and run it as one batch. Each Object[] must therefore supply its values in that column order.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Dimension;

public class ChangeTypeUpUtils {
	private static final DBRoute epm = BgBaseConstant.epm;
	/**
	 * Column list for member rows; passed as fieldStr, its 19 names give 19 placeholders and fix
	 * the order of each parameter array.
	 */
	public static String getFiled(){
		String fileId = "fid,fnumber,flongnumber,fmodelid,fparentid,fdimensionid,fseq,fstatus,fmodifierid,fmodifytime,fcreatorid,fcreatetime,flevel,fisleaf,fchangeway,fdatatype,faggoprt,fmembersource,fenable";
		return  fileId;
	}
	/**
	 * Four-column list for the name rows, shaped for insertLaRows.
	 */
	public static String getLaFiled(){
		String fileId = "fpkid,fid,flocaleid,fname";
		return  fileId;
	}
	/**
	 * Maps each model whose freporttype is '4' to its creator id, keyed by fid and fnumber joined
	 * with "!!"; for example, id 100 and number M01 give the key "100!!M01".
	 */
	public static  Map<String,String> getAllEbModel(){
		Map<String,String > map = new HashMap<String,String >();
		DataSet ds = DB.queryDataSet("EbChangeTypeSqlInsertMemUpServiceImpl",epm,"select fid,fnumber,fcreatorid from t_eb_model where freporttype = '4' ", null);
		// Try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet dataSet = ds;)  {
			while (dataSet != null && dataSet.hasNext()) {
				Row row = dataSet.next();
				map.put(row.getString("fid")+"!!"+row.getString("fnumber"),row.getString("fcreatorid"));
			}
		}
		return map;
	}
	/**
	 * Finds the dimension of the given model whose number equals changeType and returns null when
	 * there is none; the Dimension is built with an empty string as its second argument.
	 */
	public static Dimension getDimension(Long modelid,String changeType){
		Dimension dimension = null;
		DataSet ds = DB.queryDataSet("EbChangeTypeSqlInsertMemUpServiceImpl",epm,"select fid,fnumber from t_eb_dimension where fmodelid = ?  and  fnumber = ?", new Object[] { modelid,changeType});
		try (
				DataSet dataSet = ds;
		)  {
			while (dataSet != null && dataSet.hasNext()) {
				Row row = dataSet.next();
				dimension = new Dimension(row.getLong("fid"),"",row.getString("fnumber"));
			}
		}
		return dimension;
	}
	/**
	 * Returns the fid and long number of the matching change-type structure row joined by "!!",
	 * for example "200!!A.B", or null when no row matches.
	 */
	public static String getParentMem(Long modelId,String number){
		String  id0Andlongnumber = null;
		DataSet ds = DB.queryDataSet("EbChangeTypeSqlInsertMemUpServiceImpl",epm,"select fid,flongnumber from t_eb_structofchangetype where fmodelid = ?  and  fnumber = ?", new Object[] { modelId,number});
		try (
				DataSet dataSet = ds;
		)  {
			while (dataSet != null && dataSet.hasNext()) {
				Row row = dataSet.next();
				id0Andlongnumber = row.getString("fid")+"!!"+row.getString("flongnumber");
			}
		}
		return id0Andlongnumber;
	}
	/**
	 * Builds "insert into T(cols) values(?,...)" with one ? per column and runs every parameter
	 * array in one batch; a null or empty list returns without touching the database. For fieldStr
	 * "a,b,c" the loop yields "?,?,?," and deleteCharAt drops the last comma.
	 */
	public static void insertRows(String fieldStr,String ebTableName,List<Object[]> paramsList) {
		if (paramsList == null || paramsList.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
		int length = fieldStr.split(",").length;
		for (int i = 0; i < length; i++) {
			sql.append("?,");
		}
		sql.deleteCharAt(sql.length() - 1).append(")");
		DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
	}
	/**
	 * Each parameter array must hold, in order, the long number, the parent id, the member number
	 * and the model id; every matched row also gets flevel '4'.
	 */
	public static void updateRows(String ebTableName,List<Object[]> paramsList) {
		if (paramsList == null || paramsList.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("update  ").append(ebTableName).append("  set flongnumber = ?,fparentid = ?,flevel = '4' where fnumber = ? and fmodelid = ?");
		DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
	}
	/**
	 * Builds the statement the same way as insertRows and is used with the name column list.
	 */
	public static void insertLaRows(String fieldStr,String ebTableName,List<Object[]> paramsList) {
		if (paramsList == null || paramsList.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
		int length = fieldStr.split(",").length;
		for (int i = 0; i < length; i++) {
			sql.append("?,");
		}
		sql.deleteCharAt(sql.length() - 1).append(")");
		DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
	}
	/**
	 * Deletes only rows whose fnumber is 'ActuerChanges', with no model filter, so matching rows
	 * of every model go.
	 */
	public static void deleteRows(String ebTableName) {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from   ").append(ebTableName).append("   where fnumber = 'ActuerChanges'");
		DB.execute(DBRoute.of("epm"), sql.toString());
	}

}
