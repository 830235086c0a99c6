/*
 * Copies one source table, picked by a data source id and a table name, into a table in the "epm"
 * database through the integration service's data-copy feature. The private sync method drives the
 * whole run: it logs the start, loads the source schema, creates or empties the target table, and
 * registers that table as a target schema. It then rebuilds a data-copy scheme and a manual
 * trigger and executes them, either synchronously or asynchronously. Records in eb_eas_table map
 * each data source, data center and source table to its generated target table, so repeat runs
 * reuse that table.
 */
package kd.epm.eb.business.easupgrade.sync;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.easupgrade.utils.EASTableSyncLogUtil;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Both public entry points share sync and differ only in whether the copy waits for its result.
 */
public class AbstractSync implements ISync {

    @Override
    public void start(Long srcDsId, String table) {
        sync(srcDsId, table, false);
    }

    @Override
    public void startSync(Long srcDsId, String table) {
        sync(srcDsId, table, true);
    }

    /**
     * The order of steps matters: the target table must exist before syncMetaData can register it,
     * and the data-copy scheme must be saved before the trigger that references it. The scheme and
     * trigger number is the table name followed by the source id, so table T_A with source 100
     * gives T_A100. Each run therefore replaces its earlier scheme and trigger rather than adding
     * new ones.
     */
    private void sync(Long srcDsId, String table, boolean sync) {
        // The log row is created before the try, so that the catch block can mark it failed
        // whatever later step throws.
        long logId = EASTableSyncLogUtil.writeLog(srcDsId, table);
        try {
            DynamicObject src = createSrcDsObject(srcDsId, table);
            DynamicObject srcDataSource = BusinessDataServiceHelper.loadSingle(srcDsId, "isc_data_source");
            long dblinkId = srcDataSource.getLong("dblink_id");
            DynamicObject dblink = BusinessDataServiceHelper.loadSingle(dblinkId, "isc_database_link");
            String dataCenter = dblink.getString("data_center");

            // Returns a T_EB_EAS_ table name that is either freshly created or an existing, now
            // emptied, table from an earlier run.
            String tableName = creatTargetTable(srcDsId, dataCenter, src, table);
            // The target data source is the one whose database link type is "self"; only its
            // number is loaded, for the metadata call below.
            QFilter qFilter = new QFilter("dblink.database_type", "=", "self");
            DynamicObject iscDs = BusinessDataServiceHelper.loadSingle("isc_data_source", "number", qFilter.toArray());

            // The "@epm" suffix passes the route together with the table name, so the service
            // reads the new table's columns from that database.
            Long tarId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData", new Object[]{iscDs.getString("number"), "TABLE", tableName + "@epm"});
            DynamicObject tar = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");

            DynamicObject dataCopy = createDataCopy(src, tar, table + srcDsId);
            DynamicObject trigger = createTrigger(dataCopy);

            long triggerId = trigger.getLong("id");
            String triggerNumber = trigger.getString("number");
            Map<String, Object> result;
            if (sync) {
                result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute", new Object[]{triggerNumber, null});
                // In synchronous mode the result is already final, so the log is updated from it
                // after the run.
                EASTableSyncLogUtil.upLog(logId, result, tableName);
            } else {
                // In asynchronous mode the log records the trigger id before execution starts,
                // because the run finishes later and reports back through the OnTaskSuccess
                // handler registered in createTrigger.
                EASTableSyncLogUtil.upLog(logId, triggerId, tableName);
                result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "execute", new Object[]{triggerNumber, null});
            }
            // A failed result is turned into an exception here, so its msg reaches the log through
            // the catch block below.
            if (!(Boolean) result.get("success")) {
                throw new KDBizException((String) result.get("msg"));
            }
        } catch (Exception e) {
            // The detailed message is kept only in the log; the exception thrown to the caller
            // always carries the same fixed localized text.
            EASTableSyncLogUtil.updateFailLog(logId, e.getMessage());
            throw new KDBizException(ResManager.loadKDString("集成服务云连接异常，请检查，详情日志请到集成管理-连接配置中查看。", "EASDataUpgrade_6", "epm-eb-business"));
        }
    }

    /**
     * Asks the integration service to register or refresh the metadata of the named source table,
     * then loads the resulting schema; any error is rethrown with its message only.
     */
    public DynamicObject createSrcDsObject(DynamicObject srcDs, String table) {
        try {
            Long srcId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData", new Object[]{srcDs.getString("number"), "TABLE", table});
            return BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema");
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public DynamicObject createSrcDsObject(Long srcDsId, String table) {
        DynamicObject srcDs = BusinessDataServiceHelper.loadSingle(srcDsId, "isc_data_source");
        return createSrcDsObject(srcDs, table);
    }

    /**
     * Saves the mapping so that later runs for the same data source, data center and table find
     * this target table.
     */
    private void addEasTable(Long dataSourceId, String dataCenter, String srctable, String tartable) {
        DynamicObject easTable = BusinessDataServiceHelper.newDynamicObject("eb_eas_table");
        easTable.set("easdbsource", dataSourceId);
        easTable.set("easdbcenter", dataCenter);
        easTable.set("srctable", srctable);
        easTable.set("tartable", tartable);
        easTable.set("id", GlobalIdUtil.genGlobalLongId());
        SaveServiceHelper.save(new DynamicObject[]{easTable});
    }

    /**
     * An existing mapping is reused only if its table still exists; otherwise the table is built
     * from the source schema's properties.
     */
    private String creatTargetTable(Long dataSourceId, String dataCenter, DynamicObject src, String tableName) {
        QFilter qFilter = new QFilter("easdbsource", "=", dataSourceId);
        qFilter.and(new QFilter("easdbcenter", "=", dataCenter));
        qFilter.and(new QFilter("srctable", "=", tableName));
        DynamicObject easTable = QueryServiceHelper.queryOne("eb_eas_table", "tartable", qFilter.toArray());
        DBRoute epm = DBRoute.of("epm");
        String tarTable;
        if (easTable == null) {

            // 创建 目标表
            DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
            if (properties == null || properties.size() < 1) {
                throw new KDBizException(ResManager.loadKDString("源对象属性为空，请选择其它集成对象", "DataIntegrationService_3", "epm-eb-business"));
            }
            // The global id makes each generated table name unique.
            long id = GlobalIdUtil.genGlobalLongId();
            tarTable = "T_EB_EAS_" + id;
            String pk = "";
            StringBuilder sb = new StringBuilder();
            sb.append(" create table ").append(tarTable).append(" (");
            // Every column is followed by a comma, so columns A and B give "create table T ( A x ,
            // B y ," before the closing step.
            for (DynamicObject property : properties) {
                String propName = property.getString("prop_name");
                property.getString("prop_label");
                String dataType = property.getString("data_type");
                boolean isPrimaryKey = property.getBoolean("is_primary_key");
                if (isPrimaryKey) {
                    // If several properties are marked as primary key, only the last one becomes
                    // the constraint, because pk is overwritten.
                    pk = " constraint pk_" + tarTable + " primary key(" + propName + ") ";
                }
                sb.append(" ").append(propName).append(" ").append(transformFileType(dataType));
                sb.append(" ,");
            }
            String ddl = sb.toString();
            // With a key, the trailing comma stays and the constraint follows it; without one,
            // everything from the last comma on is cut off so the column list closes cleanly.
            if (StringUtils.isNotBlank(pk)) {
                ddl += pk;
            } else {
                ddl = StringUtils.substring(ddl, 0, ddl.lastIndexOf(","));
            }
            ddl += ")";
            DB.execute(epm, ddl);

            addEasTable(dataSourceId, dataCenter, tableName, tarTable);
        } else {
            tarTable = easTable.getString("tartable");
            boolean hasTable = SqlBatchUtils.hasTable(tarTable);
            if (!hasTable) {
                // A mapping whose table no longer exists is deleted, so the recursive call finds
                // no mapping and takes the creation path, recursing only once.
                DeleteServiceHelper.delete("eb_eas_table", qFilter.toArray());
                // the recorded table is gone: create a fresh one and use it
                return creatTargetTable(dataSourceId, dataCenter, src, tableName);
            }
            // The reused table is emptied so that the copy fully reloads it instead of appending
            // to old rows.
            DB.execute(DBRoute.of("epm"), "truncate table " + tarTable);

        }
        return tarTable;
    }

    /**
     * Types are matched by substring, so "DECIMAL(19,0)" becomes bigint and "decimal(10,0)"
     * becomes int; only an exact "date" becomes datetime, and every other type passes through
     * unchanged.
     */
    private String transformFileType(String dataType) {
        if (StringUtils.containsIgnoreCase(dataType, "decimal(19,0)")) {
            dataType = "bigint";
        } else if (StringUtils.containsIgnoreCase(dataType, "decimal(10,0)")) {
            dataType = "int";
        } else if (StringUtils.equalsIgnoreCase(dataType, "date")) {
            dataType = "datetime";
        }
        return dataType;
    }

    /**
     * Deletes any scheme with the same number, then saves a new one in BreakOnError mode. Each
     * source column maps to the target column of the same name, which holds because the target
     * table was built from these same properties, and primary keys are marked as candidate keys.
     */
    private DynamicObject createDataCopy(DynamicObject src, DynamicObject tar, String schemeNumber) {

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", "=", schemeNumber);
        DeleteServiceHelper.delete("isc_data_copy", qfBuilder.toArrays());

        Long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        dc.set("id", id);
        dc.set("source_schema", src);
        dc.set("data_source", src.get("group"));
        dc.set("target_schema", tar);
        dc.set("data_target", tar.get("group"));
        dc.set("mode", "BreakOnError");
        dc.set("number", schemeNumber);
        dc.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", id));
        dc.set("proxy_user", "#{creator}");
        dc.set("creator", UserUtils.getUserId());
        dc.set("createtime", new Timestamp(System.currentTimeMillis()));
        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject property : properties) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", property.getString("prop_name"));
            boolean isPrimaryKey = property.getBoolean("is_primary_key");
            item.set("candidate_key", isPrimaryKey);
            item.set("mapping_src_column", property.getString("prop_name"));

            items.add(item);
        }
        SaveServiceHelper.save(new DynamicObject[]{dc});

        return dc;
    }

    /**
     * Replaces any trigger with the scheme's number by a new enabled manual trigger pointing at
     * the given scheme.
     */
    private DynamicObject createTrigger(DynamicObject dataCopy) {

        String schemeNumber = dataCopy.getString("number");

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", "=", schemeNumber);
        DeleteServiceHelper.delete("isc_data_copy_trigger", qfBuilder.toArrays());

        Long id = GlobalIdUtil.genGlobalLongId();

        DynamicObject tr = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");

        tr.set("id", id);
        tr.set("trigger_type", "manual");
        tr.set("data_copy", dataCopy);
        tr.set("number", schemeNumber);
        tr.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", id));
        tr.set("trace_all", Boolean.FALSE);
        tr.set("enable", 1);
        tr.set("creator", UserUtils.getUserId());
        tr.set("createtime", new Timestamp(System.currentTimeMillis()));
        tr.set("status", "C");

        MainEntityType mainEntity = (MainEntityType) tr.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("event_handlers");
        DynamicObjectCollection items = tr.getDynamicObjectCollection("event_handlers");

        DynamicObject item = new DynamicObject(entryType);
        // The single handler calls the eb callback service once the copy task succeeds; the
        // asynchronous path relies on this to finish its work.
        item.set("datacopy_event", "OnTaskSuccess");
        item.set("target_consumer", "TargetSystem");
        item.set("event_handler", "msvc://epm.eb.SyncCallBackService.call");

        items.add(item);

        SaveServiceHelper.save(new DynamicObject[]{tr});

        return tr;
    }

}
