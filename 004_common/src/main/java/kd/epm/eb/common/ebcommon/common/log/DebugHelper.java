/*
 * Writes two views of each named entity type to the error log so they can be compared: the raw
 * metadata text stored in the database, and the runtime type as JSON. For each name, a
 * parameterized query on the meta route reads FDATA from T_META_ENTITY, using the name as both
 * number and key with the Entity runtime type. The metadata service's DynamicObjectType for that
 * name is then serialized with EntityItemTypes.
 */
package kd.epm.eb.common.ebcommon.common.log;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DebugHelper {
	

	private static final Log log = LogFactory.getLog(DebugHelper.class);

	public static void debugDataObjectType(String... tableNames) {

		for (String tn : tableNames) {

			//db
			log.error("query DataEntityType[" + tn + "] from db -->" + doQueryMeta(tn,tn, RuntimeMetaType.Entity));
			//metas
			DynamicObjectType dot = MetadataServiceHelper.getDataEntityType(tn);
			log.error("query DataEntityType[" + tn + "] JSON-->" + EntityItemTypes.toJsonString(dot));
		}
	}


	/**
	 * Returns FDATA of the first matching row, or an empty string when no row matches or the value
	 * is blank.
	 */
	private static String doQueryMeta(String fnumber, String fkey, RuntimeMetaType type) {
		String sql = "select FDATA from T_META_ENTITY where FNUMBER = ? and FKEY = ? and FTYPE = ?";

		SqlParameter[] sqlParameters = new SqlParameter[3];
		sqlParameters[0] = new SqlParameter(":FNUMBER", java.sql.Types.VARCHAR, fnumber);
		sqlParameters[1] = new SqlParameter(":FKEY", java.sql.Types.VARCHAR, fkey);
		sqlParameters[2] = new SqlParameter(":FTYPE", java.sql.Types.SMALLINT, type.getValue());

		ResultSetHandler<Object> callBackHanlder = new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				// 获取单个数据结果
				Object sFdata = null;
				try {
					while (resultSet.next()) {
						sFdata = resultSet.getString(1);
						// Only the first row is read; any further matches are ignored.
						break;
					}
				} catch (SQLException e) {
					// Row-reading SQL errors are rethrown as a KDException carrying the SQL error
					// code and the driver message.
					throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s",e.getMessage())});
				}

				return sFdata;
			}
		};

		String sRet = (String) DB.query(DBRoute.meta, sql, sqlParameters, callBackHanlder);
		if (StringUtils.isBlank(sRet)) sRet = "";

		return sRet;

	}


}
