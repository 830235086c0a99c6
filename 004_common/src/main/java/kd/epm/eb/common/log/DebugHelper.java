/*
 * Dumps entity metadata to the error log for debugging. For each entity number it reads the stored
 * metadata text straight from the meta database. It also logs the runtime type resolved by the
 * metadata service as JSON, so the two can be compared side by side.
 */
package kd.epm.eb.common.log;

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

@Deprecated
public class DebugHelper {
	
	private static final Log log = LogFactory.getLog(DebugHelper.class);

	public static void debugDataObjectType(String... types) {
		for (String type : types) {
			// The same type string serves as both FNUMBER and FKEY in the lookup.
			log.error("query DataEntityType[" + type + "] from db -->" + doQueryMeta(type, type, RuntimeMetaType.Entity));
			DynamicObjectType entityType = MetadataServiceHelper.getDataEntityType(type);
			log.error("query DataEntityType[" + type + "] JSON-->" + EntityItemTypes.toJsonString(entityType));
		}
	}

	/**
	 * Returns the first column of the first matching row in T_META_ENTITY. If no row matches or
	 * the stored value is blank, it returns an empty string.
	 */
	private static String doQueryMeta(String number, String ctlKey, RuntimeMetaType type) {
		String sql = "select FDATA from T_META_ENTITY where FNUMBER = ? and FKEY = ? and FTYPE = ?";
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FNUMBER", 12, number);
		params[1] = new SqlParameter(":FKEY", 12, ctlKey);
		params[2] = new SqlParameter(":FTYPE", 5, type.getValue());
		ResultSetHandler<Object> callBackHanlder = new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet rs) throws Exception {
				Object fdata = null;
				try {
					if (rs.next()) {
						fdata = rs.getString(1);
					}
					return fdata;
				} catch (SQLException e) {
					// SQL failures while reading the row are rethrown as KDException with the SQL
					// error code and the driver message.
					throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s",e.getMessage())});
				}
			}
		};
		String result = (String) DB.query(DBRoute.meta, sql, params, callBackHanlder);
		if (StringUtils.isBlank(result)) {
			result = "";
		}
		return result;
	}

}
