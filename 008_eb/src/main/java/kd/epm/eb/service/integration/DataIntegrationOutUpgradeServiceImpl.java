/*
 * Before an upgrade's SQL script runs, this class empties the tables behind every integration
 * record of type 'output'. It reads target schema ids from the epm route, looks up each schema's
 * table name on the eip route, and truncates that table on the route named after the "@". The
 * UpgradeResult is returned as constructed, so truncate failures never reach the caller.
 */
package kd.epm.eb.service.integration;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

//数据发布升级Service
public class DataIntegrationOutUpgradeServiceImpl implements IUpgradeService {
	
	private static final Log log = LogFactory.getLog(DataIntegrationOutUpgradeServiceImpl.class);
	
	@Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String sql="select ftargetobjid from t_eb_integration where ftype='output'";
        // A set, so duplicate target ids from several integration records turn into one lookup
        // each.
        Set<String> tarIds = Sets.newHashSet();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				tarIds.add(row.getString("ftargetobjid"));
			}
		}
        // The early return avoids building an empty "in()" clause.
        if (tarIds.isEmpty()) {
			return result;
		}

        // The ids are joined bare with commas, so {"101","102"} gives "fid in(101,102)".
        String iscSql="select ftable_name from t_isc_dataschema where fid in("+String.join(",",tarIds)+")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("eip"), iscSql)) {
        	while (ds.hasNext()) {
				Row row = ds.next();
				String tableNameStr = row.getString("ftable_name");
				// For example, "t_tmp@etl" splits into table "t_tmp" and route key "etl". A value
				// without "@" gives a blank route key and is skipped.
				String tableName=StringUtils.substringBefore(tableNameStr, "@");
				String ruteKey=StringUtils.substringAfter(tableNameStr, "@");
				if (StringUtils.isAnyBlank(tableName,ruteKey)) {
					continue;
				}
				try{
					DB.execute(DBRoute.of(ruteKey), "truncate table "+tableName);
				}catch(Exception ex){
					log.warn("清空临时表失败:"+tableName);
				}
			}
		}
        return result;
    }
}
