/*
 * Builds the catalog-and-dataset tree for a model and sets up data copy plans between integration
 * objects and generated tables in the "epm" database route. It also turns saved query JSON into
 * member lists. The outbound path (createOutPlan) and the inbound path (createPlan) run the same
 * steps in order: find or create a table recorded in eb_integration_router, have the ISC service
 * sync that table's metadata into a schema object, save an isc_data_copy with column mappings,
 * then save an isc_data_copy_trigger that points at it. Every generated column is an integration
 * property name prefixed with "f", and the mappings depend on that prefix. checkAndRebuildPlan
 * compares an existing table with its source schema and rebuilds both the table and the mappings
 * when they no longer match.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.DatasetCatalog;
import kd.epm.eb.business.dataintegration.entity.DiDataset;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据集成服务类
 *
 */
public class DataIntegrationService {


    /**
     * Used by the table-drop paths to record each table they drop.
     */
    private static final Log log = LogFactory.getLog(DataIntegrationService.class);

    /**
     *  静态内部类实现单例模式，首次调用getInstance()时才初始化instance
     */
    private static class InnerClass {
        /**
         * The JVM initialises the holder class only once, under its class-initialisation lock, so
         * concurrent first calls to getInstance still share one instance.
         */
        private static DataIntegrationService instance = new DataIntegrationService();
    }

    public static DataIntegrationService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that the holder's instance is the only one ever created.
     */
    private DataIntegrationService() {

    }

    public TreeNode getDatasetTree(Long modelId) {
        // A null or non-positive model id yields a placeholder node whose id and parent id are
        // both "0", without running any query, so the caller still gets a non-null root.
        if (modelId == null || modelId < 1) {
            return new TreeNode("0", "0", ResManager.loadKDString("未命名", "DataIntegrationService_0", "epm-eb-business", new Object[0]));
        }
        // Both queries use the same model filter, and each is ordered by creation time. This fixes
        // the order of siblings in the finished tree, because recursiveTree collects children in
        // list order.
        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter("model", "=", modelId));
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_datasetcatalog", "id,number,name,model,parent,longname,createtime", qb.toArrays(), "createtime asc");
        DynamicObjectCollection dataset = QueryServiceHelper.query("eb_dataset", "id,number,name,description,catalog,model,createdate as createtime", qb.toArrays(), "createdate asc");
        List<DatasetCatalog> catalogList = DatasetCatalog.of(catalogs);
        List<DiDataset> datasetList = DiDataset.of(dataset);
        List<TreeNode> treeNodes = new ArrayList<>(10);
        catalogList.forEach(e -> {
            // A catalog node takes its parent catalog id as parent, and a dataset node takes its
            // catalog id, so datasets hang under their catalogs. Ids become strings through + ""
            // so that recursiveTree can compare them with equals.
            TreeNode node = new TreeNode(e.getParentId() + "", e.getId() + "", e.getName());
            treeNodes.add(node);
        });
        datasetList.forEach(e -> {
            TreeNode node = new TreeNode(e.getCatalog() + "", e.getId() + "", e.getName());
            treeNodes.add(node);
        });

        // The root is the first node whose parent id is the string "0". If no catalog has that
        // parent, the Optional is empty and get() throws NoSuchElementException. Nodes that cannot
        // be reached from this root are never attached.
        TreeNode root = treeNodes.stream().filter(e -> "0".equals(e.getParentid())).findFirst().get();
        recursiveTree(root,treeNodes);
        return root;
    }


    /**
     * Outbound plan: data flows from a generated table into the target integration object tarId.
     * Each dimMaperList row supplies a "dimtarget" column, and metricField and pkField name target
     * columns; each one is mapped from the table column "f" plus its lower-cased name. Returns the
     * source schema id, target schema id, trigger id and table name.
     */
    public DataIntegrationPlan createOutPlan(long modelId, Long datasetId, Long srcDsId, Long tarId, DynamicObjectCollection dimMaperList, String metricField, String pkField) {
        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");
        String tarType = tarObj.getString("type");
        // A target of type SERVICE gets an empty plan, and no table, data copy or trigger is
        // created.
        if ("SERVICE".equalsIgnoreCase(tarType)) {
            //servie类型没有dataCopy
            return new DataIntegrationPlan();
        }

        //步骤一，拿到临时表，并创建
        String tableName = createTableByTarobj(modelId, datasetId, tarObj);
        //步骤二，同步数据源对象
        DynamicObject iscDs = BusinessDataServiceHelper.loadSingle(srcDsId, "isc_data_source");
        // The ISC service registers the table, addressed as name@epm, as a metadata schema under
        // the given data source and returns that schema's id, which becomes the copy's source. The
        // table must already exist, so this runs after createTableByTarobj.
        Long srcId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData", new Object[]{iscDs.getString("number"), "TABLE", tableName + "@epm"});
        DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema");

        //步骤三,保存dc
        DynamicObject dataCopy = createOutDataCopy(srcObj, tarObj, tableName, dimMaperList, metricField, pkField);
        //步骤四,保存输出的trigger
        DynamicObject trigger = createOutTrigger(dataCopy);
        return new DataIntegrationPlan(srcObj.getLong("id"), tarObj.getLong("id"), trigger.getLong("id"), tableName);
    }

    /**
     * Router rows are keyed by model, dataset and the target schema id as a string, so the same
     * target for the same dataset reuses one table name. When no name is recorded, the name
     * becomes t_eb_tmp_ followed by the current millisecond clock value.
     */
    private String createTableByTarobj(long modelId, Long datasetId, DynamicObject tarObj) {
        String tableName = "";
        String routeSource = tarObj.get("id") + "";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("modelid", "=", modelId);
        qfBuilder.add("datasetId", "=", datasetId);
        qfBuilder.add("source", "=", routeSource);
        DynamicObject dyRouter = QueryServiceHelper.queryOne("eb_integration_router", "id,modelid,datasetid,source,table", qfBuilder.toArrays());
        if (dyRouter != null) {
            tableName = dyRouter.getString("table");
        }
        if (StringUtils.isBlank(tableName)) {
            tableName = "t_eb_tmp_" + System.currentTimeMillis();
        }
        DBRoute epm = DBRoute.of("epm");
        // An existing table is reused only when each target property has a column "f"+prop_name,
        // compared ignoring case; for example, property "Amount" is satisfied by column "FAMOUNT".
        // Extra columns are ignored, and with no properties the flag stays true, so the table is
        // kept.
        boolean exitsTable = DB.exitsTable(epm, tableName);
        if (exitsTable) {
            DynamicObjectCollection properties = tarObj.getDynamicObjectCollection("prop_entryentity");
            List<String> columnNames = DB.getColumnNames(epm, tableName);
            boolean match = true;
            for (DynamicObject prop : properties) {
                String propName = "f" + prop.getString("prop_name");
                match = columnNames.stream().anyMatch(e -> e.equalsIgnoreCase(propName));
                if (!match) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return tableName;
            }
            // The drop must come before the create below, because the new table takes the same
            // name.
            DB.execute(epm, "drop table " + tableName);
            log.warn("createDatasetTable-drop table" + tableName);
        }

        createTableByTarobj(tableName, tarObj);
        // The router row is written only when no table existed before this call. Rebuilding an
        // existing table leaves the router as it was.
        if (!exitsTable) {
            DynamicObject newrouter = BusinessDataServiceHelper.newDynamicObject("eb_integration_router");
            newrouter.set("modelid", modelId);
            newrouter.set("datasetid", datasetId);
            newrouter.set("source", routeSource);
            newrouter.set("table", tableName);
            SaveServiceHelper.save(new DynamicObject[]{newrouter});
        }
        return tableName;
    }

    /**
     * Inbound plan for integration diId: the generated table receives data from source schema
     * srcId, and the metadata sync under data source tarDsId registers that table as the target
     * schema. The data copy and the trigger both take diId as their id and replace any earlier
     * ones.
     */
    public DataIntegrationPlan createPlan(long diId, long modelId, long datasetId, Long srcId, Long tarDsId) {
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema");
        //步骤一：创建表，有一个字段映射的关系的表
        String tableName = creatTargetTable(modelId, datasetId, src);

        //步骤二，同步数据源对象
        DynamicObject iscDs = BusinessDataServiceHelper.loadSingle(tarDsId, "isc_data_source");
        // The sync runs after creatTargetTable, so the target schema reflects the table's current
        // columns.
        Long tarId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData", new Object[]{iscDs.getString("number"), "TABLE", tableName + "@epm"});
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");

        //步骤三,保存dc
        DynamicObject dataCopy = createDataCopy(diId, src, tar);
        //步骤四,保存触发器
        DynamicObject trigger = createTrigger(diId, dataCopy);
        return new DataIntegrationPlan(src.getLong("id"), tar.getLong("id"), trigger.getLong("id"), tableName);
    }

    /**
     * Returns false and changes nothing while the table still matches the source. Otherwise it
     * drops and recreates the table, resyncs its metadata, rewrites the data copy mappings and
     * returns true. The data copy is loaded by the integration's own id, which is the id
     * createDataCopy saves it under.
     */
    public boolean checkAndRebuildPlan(DataIntegration di) {
        DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(di.getSourceobjId(), "isc_metadata_schema");
        //判断是否要重新生成
        DBRoute epm = DBRoute.of("epm");
        List<String> columnNames = DB.getColumnNames(epm, di.getTableName());
        // Example: source properties a and b with columns fa and fb return false. Columns fa, fb
        // and fc fail the size check and cause a rebuild, and so does a table missing fb.
        DynamicObjectCollection properties = srcObj.getDynamicObjectCollection("prop_entryentity");
        // The table is kept only when the column count equals the source property count and every
        // property has its "f" column.
        if (columnNames.size() == properties.size() && properties.stream().allMatch(p -> columnNames.stream().anyMatch(e -> e.equalsIgnoreCase("f" + p.getString("prop_name"))))) {
            return Boolean.FALSE;
        }
        //创建表，有一个字段映射的关系的表
        DB.execute(epm, "drop table " + di.getTableName());
        log.info("checkAndRebuildPlan-drop table " + di.getTableName());
        createTable(srcObj, di.getTableName());

        //步骤二，同步数据源对象
        DynamicObject iscDs = BusinessDataServiceHelper.loadSingle(di.getTargetsysId(), "isc_data_source");
        // The metadata is resynced so the target schema picks up the recreated columns.
        Long tarId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData", new Object[]{iscDs.getString("number"), "TABLE", di.getTableName() + "@epm"});
        BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");

        //步骤三,保存dc
        DynamicObject dc = BusinessDataServiceHelper.loadSingle(di.getId(), "isc_data_copy");
        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        // The old mappings are cleared, so the rewritten list holds exactly one entry per current
        // source property. Each entry maps prop_name to "f"+prop_name and copies is_primary_key
        // into candidate_key.
        items.clear();
        for (DynamicObject prop : properties) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", "f" + prop.getString("prop_name"));
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            item.set("candidate_key", isPrimaryKey);
            item.set("mapping_src_column", prop.getString("prop_name"));
            items.add(item);
        }
        SaveServiceHelper.update(dc);

        return Boolean.TRUE;
    }

    /**
     * Deleting by id diId first lets the new trigger reuse that id. As a result, an integration
     * has a single trigger whose id equals the integration id and whose number is diId@epm.
     */
    private DynamicObject createTrigger(long diId, DynamicObject dataCopy) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", diId);
        DeleteServiceHelper.delete("isc_data_copy_trigger", qfBuilder.toArrays());

        DynamicObject tr = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        tr.set("id", diId);
        tr.set("trigger_type", "manual");
        tr.set("data_copy", dataCopy);
        tr.set("number", diId + "@epm");
        tr.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", diId));
        tr.set("trace_all", Boolean.FALSE);
        tr.set("enable", 1);
        tr.set("creator", UserUtils.getUserId());
        tr.set("createtime", new Timestamp(System.currentTimeMillis()));
        tr.set("status", "C");
        MainEntityType mainEntity = (MainEntityType) tr.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("event_handlers");
        DynamicObjectCollection items = tr.getDynamicObjectCollection("event_handlers");
        DynamicObject item = new DynamicObject(entryType);
        item.set("datacopy_event", "OnTaskSuccess");
        item.set("target_consumer", "TargetSystem");
        // When the copy task raises OnTaskSuccess, the trigger calls this microservice endpoint
        // for the target system.
        item.set("event_handler", "msvc://epm.eb.IntegrationStartupCallbackService.successCallback");
        items.add(item);
        SaveServiceHelper.save(new DynamicObject[]{tr});
        return tr;
    }

    /**
     * The trigger id is the hashCode of the data copy number, so repeated outbound plans for the
     * same table and target find the same trigger. An existing trigger is returned as loaded,
     * without changes. The hash can be negative.
     */
    private DynamicObject createOutTrigger(DynamicObject dataCopy) {
        String dataCopyNumber = dataCopy.getString("number");
        int id = dataCopyNumber.hashCode();
        if (QueryServiceHelper.exists("isc_data_copy_trigger", id)) {
            return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
        }
        DynamicObject tr = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        tr.set("id", id);
        tr.set("trigger_type", "manual");
        tr.set("data_copy", dataCopy);
        tr.set("number", dataCopy.getString("number"));
        tr.set("name", dataCopy.getString("number"));
        tr.set("trace_all", Boolean.FALSE);
        tr.set("enable", 1);
        tr.set("creator", UserUtils.getUserId());
        tr.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{tr});
        return tr;
    }

    //输入的同步
    private DynamicObject createDataCopy(long diId, DynamicObject src, DynamicObject tar) {
        // Inbound data copy for integration diId: any copy with that id is deleted first, and the
        // new one is saved under it. Each source property maps prop_name to the table column
        // "f"+prop_name, with candidate_key taken from is_primary_key; for example, source
        // property code feeds column fcode.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", diId);
        DeleteServiceHelper.delete("isc_data_copy", qfBuilder.toArrays());

        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        dc.set("id", diId);
        dc.set("source_schema", src);
        dc.set("data_source", src.get("group"));
        dc.set("target_schema", tar);
        dc.set("data_target", tar.get("group"));

        dc.set("mode", "BreakOnError");
        dc.set("number", diId + "@epm");
        dc.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", diId));
        dc.set("proxy_user", "#{creator}");
        dc.set("creator", UserUtils.getUserId());
        dc.set("createtime", new Timestamp(System.currentTimeMillis()));
        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject prop : properties) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", "f" + prop.getString("prop_name"));
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            item.set("candidate_key", isPrimaryKey);
            item.set("mapping_src_column", prop.getString("prop_name"));
            items.add(item);
        }
        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc;
    }

    private DynamicObject createOutDataCopy(DynamicObject src, DynamicObject tar, String tableName, DynamicObjectCollection dimMaperList, String metricField, String pkField) {
        String tarNumber = tar.getString("number");
        // The data copy id is the hashCode of the table name, so a later call for the same table
        // loads and updates that copy. On reuse, only the schemas and groups are refreshed; the
        // number, name, mode and creator set at first creation are kept.
        int id = tableName.hashCode();
        boolean exists = QueryServiceHelper.exists("isc_data_copy", id);
        DynamicObject dc = null;
        if (exists) {
            dc = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
            dc.set("source_schema", src);
            dc.set("data_source", src.get("group"));
            dc.set("target_schema", tar);
            dc.set("data_target", tar.get("group"));
        } else {
            dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
            dc.set("id", id);
            dc.set("source_schema", src);
            dc.set("data_source", src.get("group"));
            dc.set("target_schema", tar);
            dc.set("data_target", tar.get("group"));
            dc.set("mode", "BreakOnError");
            dc.set("number", tableName + "_" + tarNumber);
            dc.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", tableName + "_" + tarNumber));
            dc.set("proxy_user", "#{creator}");
            dc.set("creator", UserUtils.getUserId());
            dc.set("createtime", new Timestamp(System.currentTimeMillis()));
        }


        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        // The mappings are rebuilt from scratch on every call: one per dimension mapper, one for
        // the metric, and one for the key when the target is a table or entity. Example: dimtarget
        // "Account" maps source column "faccount" to target column "Account".
        items.clear();
        for (DynamicObject dimMaper : dimMaperList) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", dimMaper.getString("dimtarget"));
            item.set("mapping_src_column", "f" + dimMaper.getString("dimtarget").toLowerCase());
            items.add(item);
        }
        DynamicObject metricItem = new DynamicObject(entryType);
        metricItem.set("mapping_tar_column", metricField );
        metricItem.set("mapping_src_column", "f" + metricField.toLowerCase());
        items.add(metricItem);


        String tarType = tar.getString("type");
        // TABLE and ENTITY targets must declare at least one primary key property, otherwise
        // KDBizException is thrown before anything is saved. The presence check looks for any key
        // property, while the mapped key column comes from the pkField argument and is marked as
        // candidate key.
        if ("TABLE".equalsIgnoreCase(tarType) || "ENTITY".equalsIgnoreCase(tarType)) {
            DynamicObjectCollection properties = tar.getDynamicObjectCollection("prop_entryentity");
            Optional<DynamicObject> pkObj = properties.stream().filter(e -> e.getBoolean("is_primary_key")).findFirst();
            if (!pkObj.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("目标集成对象没有设置主键", "DataIntegrationService_2", "epm-eb-business", new Object[0]));
            }
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", pkField);
            item.set("candidate_key", Boolean.TRUE);
            item.set("mapping_src_column", "f" + pkField.toLowerCase());
            items.add(item);
        }
        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc;
    }

    /**
     * Router rows here are keyed by model, dataset and the source schema number, whereas the
     * outbound path keys on the schema id. A recorded table is rebuilt only when some source
     * property lacks its "f" column, so extra columns are tolerated. Without a record, a fresh
     * t_eb_tmp_ name is made.
     */
    private String creatTargetTable(long modelId, long datasetId, DynamicObject src) {
        String tableName = "";
        String number = src.getString("number");
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("modelid", "=", modelId);
        qfBuilder.add("datasetId", "=", datasetId);
        qfBuilder.add("source", "=", number);
        DynamicObject dyRouter = QueryServiceHelper.queryOne("eb_integration_router", "id,modelid,datasetid,source,table", qfBuilder.toArrays());
        if (dyRouter != null) {
            tableName = dyRouter.getString("table");
        }
        DBRoute epm = DBRoute.of("epm");
        if (StringUtils.isNotBlank(tableName)) {
            List<String> columnNames = DB.getColumnNames(epm, tableName);
            DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
            //判断是否要重新生成
            Boolean isChange = Boolean.FALSE;
            for (DynamicObject prop : properties) {
                String fieldName = "f" + prop.getString("prop_name");
                if (!columnNames.stream().anyMatch(e -> e.equalsIgnoreCase(fieldName))) {
                    isChange = Boolean.TRUE;
                }
            }
            if (!isChange) {
                //已经存在不需要重新生成
                return tableName;
            }
            // The existence check means a router that names a missing table still leads to the
            // table being created.
            if (DB.exitsTable(epm, tableName)) {
                DB.execute(epm, "drop table " + tableName);
                log.warn("creatTargetTable-drop table" + tableName);
            }
        } else {
            tableName = "t_eb_tmp_" + System.currentTimeMillis();
        }

        createTable(src, tableName);


        // A router row is saved after every create, both for a fresh name and after rebuilding a
        // recorded table.
        DynamicObject newrouter = BusinessDataServiceHelper.newDynamicObject("eb_integration_router");
        newrouter.set("modelid", modelId);
        newrouter.set("datasetid", datasetId);
        newrouter.set("source", number);
        newrouter.set("table", tableName);
        SaveServiceHelper.save(new DynamicObject[]{newrouter});
        return tableName;
    }

    /**
     * 创建表
     *
     * @param src       源集成对象
     * @param tableName 表名
     */
    private void createTable(DynamicObject src, String tableName) {
        DBRoute epm = DBRoute.of("epm");
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        // An object with no properties is rejected, because the statement would define no columns.
        if (properties == null || properties.size() < 1) {
            throw new KDBizException(ResManager.loadKDString("源对象属性为空，请选择其它集成对象", "DataIntegrationService_3", "epm-eb-business", new Object[0]));
        }
        String pk = "";
        StringBuilder sb = new StringBuilder();
        // Example: properties id (primary key, decimal(19,0)) and name (varchar(50)) give " create
        // table T ( fid bigint , fname varchar(50) , constraint pk_T primary key(fid) )". When
        // several properties are keys, only the last one becomes the primary key.
        sb.append(" create table ").append(tableName).append(" (");
        for (DynamicObject prop : properties) {
            String propName = "f" + prop.getString("prop_name");
            prop.getString("prop_label");
            String dataType = prop.getString("data_type");
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            if (isPrimaryKey) {
                pk = " constraint pk_" + tableName + " primary key(" + propName + ") ";
            }
            sb.append(" ").append(propName).append(" ").append(transformFileType(dataType));
            sb.append(" ,");
        }
        String ddl = sb.toString();
        if (StringUtils.isNotBlank(pk)) {
            ddl += pk;
        } else {
            // Without a key, the trailing comma after the last column is cut off before the
            // closing parenthesis is added. With a key, the constraint follows that comma instead.
            ddl = StringUtils.substring(ddl, 0, ddl.lastIndexOf(","));
        }
        ddl += ")";
        DB.execute(epm, ddl);

    }


    /**
     * Builds the same statement as createTable, but from the target object's properties and
     * without the empty-properties check.
     */
    private void createTableByTarobj(String tableName, DynamicObject tarObj) {
        StringBuilder sb = new StringBuilder();
        sb.append(" create table ").append(tableName).append(" (");
        String pk = "";
        DynamicObjectCollection properties = tarObj.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject prop : properties) {
            String propName = "f" + prop.getString("prop_name");
            String dataType = prop.getString("data_type");
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            if (isPrimaryKey) {
                pk = " constraint pk_" + tableName + " primary key(" + propName + ") ";
            }
            sb.append(" ").append(propName).append(" ").append(transformFileType(dataType));
            sb.append(" ,");
        }
        String ddl = sb.toString();
        if (StringUtils.isNotBlank(pk)) {
            ddl += pk;
        } else {
            ddl = StringUtils.substring(ddl, 0, ddl.lastIndexOf(","));
        }
        ddl += ")";
        DBRoute epm = DBRoute.of("epm");
        DB.execute(epm, ddl);

    }

    /**
     * 转换数据类型
     *
     * @param dataType 集成对象的数据类型
     * @return 建表用的数据类型
     */
    private String transformFileType(String dataType) {
        // The decimal forms are matched as substrings ignoring case, so "DECIMAL(19,0)" becomes
        // bigint. Only an exact "date", in any case, becomes datetime. Any other value, including
        // null, is returned unchanged.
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
     * 平铺的数据组装成树
     *
     * @param parent 父节点
     * @param list   平铺的数据
     */
    private  void recursiveTree(TreeNode parent, List<TreeNode> list) {
        // The parent id is blanked as a node is entered, so that node can no longer match as
        // anyone's child. If parent ids form a cycle, the recursion therefore stops instead of
        // revisiting nodes; the root's "0" is cleared the same way.
        parent.setParentid("");
        List<TreeNode> children = list.stream().filter(e -> e.getParentid().equals(parent.getId())).collect(Collectors.toList());
        // A node with no children is flagged as a leaf, and that is where the recursion stops.
        if (children.isEmpty()) {
            parent.setLeaf(Boolean.TRUE);
            return;
        }
        parent.setChildren(children);
        for (TreeNode child : children) {
            recursiveTree(child, list);
        }
    }

    /**
     * 获取查询参数Map
     *
     * @param dyQuery    数据集成查询集合
     * @param modelIdLong 模型Id
     * @return 返回paramMap
     */
    public static Map<String, List<Member>> getParamMap(DynamicObject dyQuery, Long modelIdLong) {
        // Only the member map is returned, but the parsed query objects are still normalised as a
        // side effect.
        return getParamMapAndDataIntegrationQueryListPair(dyQuery, modelIdLong).getLeft();
    }

    public static Pair<Map<String, List<Member>>, List<DataIntegrationQuery>> getParamMapAndDataIntegrationQueryListPair(DynamicObject dyQuery, Long modelIdLong) {
        // The left side maps each query's dimension number to the members expanded from its member
        // pojos through the model cache, using each pojo's scope; the right side is the normalised
        // query list. The view map built with toMap throws IllegalStateException if two of the
        // dataset's dimensions share a number.
        IModelCacheHelper imodelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 数据集成的查询对象
        String queryjson = dyQuery.getString("queryjson");
        // 数据集id
        long datasetId = dyQuery.getLong("datasetid");

        // 数据集下的维度
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);

        // key为维度编码，value为viewId
        Map<String, Long> viewMap = dimensions.stream().collect(Collectors.toMap(Dimension::getNumber, Dimension::getViewId));

        List<DataIntegrationQuery> dataIntegrationQueryList = JSON.parseArray(queryjson, DataIntegrationQuery.class);

        // Queries saved only as member ids are first converted into member pojos with the
        // only-selected scope, so the loop below handles a single form.
        dataIntegrationQueryList = getDataIntegrationQueryList(dataIntegrationQueryList, modelIdLong, viewMap);

        Map<String, List<Member>> paramMap = new HashMap<>(16);

        for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
            List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();

            // A query left without pojos, having neither pojos nor ids, gets no entry in the map.
            if (CollectionUtils.isEmpty(dataIntegrationMemberPojoList)) {
                continue;
            }

            List<Member> memberList = new ArrayList<>(16);

            for (DataIntegrationMemberPojo dataIntegrationMemberPojo : dataIntegrationMemberPojoList) {
                // The scope string is parsed as an int, so a non-numeric scope throws
                // NumberFormatException. The view id is looked up in viewMap by dimension number.
                memberList.addAll(imodelCacheHelper.getMember(dataIntegrationMemberPojo.getDimensionNumberString(), viewMap.get(dataIntegrationMemberPojo.getDimensionNumberString()) , dataIntegrationMemberPojo.getMemberNumberString(), Integer.parseInt(dataIntegrationMemberPojo.getScopeString())));
            }

            // A later query with the same dimension number replaces the earlier entry.
            paramMap.put(dataIntegrationQuery.getDimNumber(), memberList);
        }
        return Pair.of(paramMap, dataIntegrationQueryList);
    }

    /**
     * Mutates the given query objects in place and returns a new list holding those same objects
     * in the same order. Queries that already have pojos, or that have no member ids, pass through
     * unchanged.
     */
    public static List<DataIntegrationQuery> getDataIntegrationQueryList(List<DataIntegrationQuery> dataIntegrationQueryList, Long modelIdLong, Map<String, Long> viewMap) {
        IModelCacheHelper imodelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        List<DataIntegrationQuery> newDataIntegrationQueryList = new ArrayList<>(16);

        for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
            newDataIntegrationQueryList.add(dataIntegrationQuery);

            List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();

            // 已有集成成员列表的直接跳过
            if (CollectionUtils.isNotEmpty(dataIntegrationMemberPojoList)) {
                continue;
            }

            // 将选择的成员id转换为集成成员类，包含维度编码、成员编码、范围
            List<Long> memberIdLongList = dataIntegrationQuery.getMemberIds();
            if (CollectionUtils.isEmpty(memberIdLongList)) {
                continue;
            }

            // This point is reached only with a null or empty pojo list: null gets a fresh list,
            // while an empty list is filled as it is.
            if (dataIntegrationMemberPojoList == null) {
                dataIntegrationMemberPojoList = new ArrayList<>(16);
            }

            // 范围为仅选定成员
            for (Long memberIdLong : memberIdLongList) {
                DataIntegrationMemberPojo dataIntegrationMemberPojo = new DataIntegrationMemberPojo();
                dataIntegrationMemberPojo.setMemberIdLong(memberIdLong);
                dataIntegrationMemberPojo.setDimensionNumberString(dataIntegrationQuery.getDimNumber());
                // The scope is RangeEnum.ONLY's index as a string, which the map builder later
                // parses back to fetch just this member.
                dataIntegrationMemberPojo.setScopeString(ObjUtils.getString(RangeEnum.ONLY.getIndex()));

                // The member number is found by id in the dimension's view, so the pojo carries
                // the number that the later member expansion looks up.
                Member member = imodelCacheHelper.getMember(dataIntegrationMemberPojo.getDimensionNumberString(), viewMap.get(dataIntegrationMemberPojo.getDimensionNumberString()), memberIdLong);
                dataIntegrationMemberPojo.setMemberNumberString(member.getNumber());
                dataIntegrationMemberPojoList.add(dataIntegrationMemberPojo);
            }
            // 删除memberIdLongList的值，后续只需要对DataIntegrationMemberPojoList进行解析
            dataIntegrationQuery.setMemberIds(null);
            // 设置DataIntegrationMemberPojoList的值
            dataIntegrationQuery.setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
        }

        return newDataIntegrationQueryList;
    }
}
