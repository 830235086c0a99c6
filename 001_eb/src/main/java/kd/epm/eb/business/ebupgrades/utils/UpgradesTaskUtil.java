/*
 * Copies rows of a database table into a sibling backup table, restores them from it, deletes them
 * together with rows in referencing tables, updates columns, clears entity caches and groups
 * queried rows by model id. Each group of overloads passes down to one method that takes every
 * argument, filling in defaults: the backup table is the table name plus "_bak", the route key is
 * "epm", the key column is "fid" and backup clears earlier copies first. Filters are SQL predicate
 * strings placed into statements with String.format. A typical sequence is backupsData before rows
 * change, then rollDataFromBak, which checks that the backup covers the current ids, deletes the
 * current rows and reinserts the backed-up ones.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.constants.DatabaseType;
import kd.epm.eb.business.ebupgrades.constants.ITableCreate;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * The class holds no instance fields; callers use the shared object from getInstance, and every
 * method works only on its arguments and the database.
 */
public class UpgradesTaskUtil {

    /**
     * Created eagerly when the class loads; because there are no instance fields, sharing this
     * object carries no state from one call to the next.
     */
    private final static UpgradesTaskUtil instance= new UpgradesTaskUtil();

    private final static Log log = LogFactory.getLog(UpgradesTaskUtil.class);



    public static UpgradesTaskUtil getInstance(){
        return instance;
    }




    /**
     * 数据备份
     * @param table 表名
     * @param ids 主键id
     */
    public void backupsDataByIds(String table, Collection<Long> ids) {
        // Defaults the key column to "fid", so the ids are matched against that column.
        backupsDataByIds(table, ids, "fid");

    }
    /**
     * 数据备份
     * @param table 表名
     * @param ids 主键id
     * @param property 对应的属性
     */
    public void backupsDataByIds(String table, Collection<Long> ids, String property) {

        // Backup table name comes from getDefaultBakTable; for example table "t_a" is backed up
        // into "t_a_bak".
        backupsDataByIds(table,getDefaultBakTable(table), ids, property);

    }


    /**
     * 数据备份
     * @param table 表名
     * @param backupsTable 备份表名
     * @param ids 主键id
     * @param property 对应的属性
     */
    public void backupsDataByIds(String table,String backupsTable, Collection<Long> ids, String property) {

        // Uses the "epm" route key for the database connection.
        backupsDataByIds(table,backupsTable,"epm", ids, property);

    }



    /**
     * 数据备份
     * @param table 表名
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param ids 主键id
     * @param property 对应的属性
     */
    public void backupsDataByIds(String table,String backupsTable,String routeKey, Collection<Long> ids, String property) {

        // Passes true so rows matching the same ids are removed from an existing backup table
        // first, which keeps repeated backups from stacking duplicate copies.
        backupsDataByIds(table,backupsTable,routeKey, ids, property,true);

    }


    /**
     * 数据备份
     * @param table 表名
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param ids 主键id
     * @param property 对应的属性
     * @param needClearData 是否需要先清理备份表中需要备份的数据
     */
    public void backupsDataByIds(String table,String backupsTable, String routeKey, Collection<Long> ids, String property,Boolean needClearData) {

        // Joins the ids into an IN list; for ids {3, 7} and property "fid" the filter becomes "fid
        // in (3,7)", and an empty collection gives "fid in ()".
        String filterIds = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        String filterSql="%s in (%s)";
        String filterParam=String.format(filterSql,property, filterIds);

        backupsData(table,backupsTable,routeKey,filterParam,needClearData);


    }

    /**
     * 数据备份
     * @param table 表名
     * @param filterParam 备份操作
     */
    public void backupsData(String table, String filterParam) {

        // Same default naming as the id-based overloads: the backup goes to table plus "_bak".
        backupsData(table,getDefaultBakTable(table), filterParam);

    }

    /**
     * 数据备份
     * @param table 表名
     * @param backupsTable 备份表的名称
     * @param filterParam 备份操作
     */
    public void backupsData(String table,String backupsTable, String filterParam) {

        backupsData(table,backupsTable,"epm", filterParam);

    }



    /**
     * 数据备份
     * @param table 表名
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param filterParam 备份操作
     */
    public void backupsData(String table,String backupsTable,String routeKey, String filterParam) {


        // Defaults to clearing backed-up rows that match the filter before copying.
        backupsData(table,backupsTable,routeKey,filterParam,true);

    }



    /**
     * 数据备份
     * @param table 表名
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param filterParam 备份操作
     * @param needClearData 是否需要先清理备份表中需要备份的数据
     */
    public void backupsData(String table,String backupsTable,String routeKey, String filterParam,Boolean needClearData) {


        DBRoute dbRoute=DBRoute.of(routeKey);

        // Whether the backup table exists decides between creating it and clearing it.
        boolean existsBackUpTable = DB.exitsTable(dbRoute,backupsTable);

        // A newly created table holds nothing, so clearing is only needed on the existing-table
        // branch.
        if (!existsBackUpTable) {

            //创表
            createBackupTable(dbRoute,backupsTable, table);

        }else if (needClearData){
            // Deletes backup rows matching the same filter, so rows backed up under this filter
            // earlier are replaced rather than duplicated.
            clearBakTableData(dbRoute,backupsTable,filterParam);
        }


        // The first two %s take the backup table and column list, the select reuses the same list
        // from the source table, and the last %s is the filter.
        String insertSql="insert into %s(%s) select %s from %s where %s";


        // Only columns present in both tables are copied, so a backup table whose columns differ
        // from the source still accepts the insert; for source columns a, b, c and backup columns
        // a, c, d the copy uses a and c.
        List<String> columnNames_bak = DB.getColumnNames(dbRoute,backupsTable);
        List<String> columnNames=DB.getColumnNames(dbRoute,table);
        columnNames.retainAll(columnNames_bak);
        // The set drops repeated names; its order may differ from the list, but the same joined
        // string is used for both the insert list and the select list, so the columns still line
        // up.
        Set<String> columnNames_new=new HashSet<>(columnNames);
        String columns = String.join(",", columnNames_new);
        DB.execute(dbRoute,String.format(insertSql,backupsTable,columns,columns,table,filterParam));


    }



    /**
     * Deletes backup rows with the filter written for the source table, so the filter must only
     * name columns the backup table also has.
     */
    private void clearBakTableData(DBRoute dbRoute, String backupsTable, String filterParam) {

        String sql="delete from %s where %s";
        DB.execute(dbRoute,String.format(sql,backupsTable,filterParam));


    }

    /**
     * Picks the backup-table SQL for the route's database type; the template takes the backup
     * table name and then the source table name. If no DatabaseType matches, every type's SQL is
     * tried in turn, and if the matching type's SQL throws a KDException, all other types are
     * tried with that one skipped.
     */
    public void createBackupTable(DBRoute dbRoute,String backupsTable,String srcTable) {

        DBType dbType = DB.getDBType(dbRoute);
        log.info("UpgradesTaskUtil_backTable: table --- "+srcTable+" dbType --- "+dbType.name());
        // A null result means the reported database type matched none of the DatabaseType entries.
        DatabaseType dataBaseType = DatabaseType.getDataBaseType(dbType.getValue());
        if(dataBaseType==null){
            DatabaseType[] databaseTypes = DatabaseType.values();
            createBackupTableInLoop(dbRoute, backupsTable, srcTable, databaseTypes, 0,null);
        }else{
            Class<?> tableCreate = dataBaseType.getTableCreate();
            // The ITableCreate implementation is instantiated from the class held by the enum
            // entry, and its getBackUpSql supplies the format string.
            ITableCreate create = (ITableCreate) TypesContainer.createInstance(tableCreate);
            String backUpSql = create.getBackUpSql();
            try {
                DB.execute(dbRoute,String.format(backUpSql,backupsTable,srcTable));
            }catch (KDException exception){
                // Only KDException is caught here; any other exception from the statement reaches
                // the caller without trying other types.
                log.error(exception);
                DatabaseType[] databaseTypes = DatabaseType.values();
                createBackupTableInLoop(dbRoute, backupsTable, srcTable, databaseTypes, 0,dataBaseType);
            }
        }

    }

    /**
     * Tries the backup SQL of each DatabaseType from index onward, recursing to the next index
     * after a skip or a KDException. For example, with three types where type 1 already failed, it
     * tries type 0, skips type 1, tries type 2 and throws once the index reaches 3; the first
     * success ends the recursion.
     */
    private void createBackupTableInLoop(DBRoute dbRoute, String backupsTable, String srcTable,
                                         DatabaseType[] databaseTypes,int index,DatabaseType databaseType){

        int length = databaseTypes.length;
        // Every candidate has been tried or skipped, so the table could not be created and a
        // business exception is raised.
        if(index>=length){
            throw new KDBizException(ResManager.loadKDString("备份表失败，请联系管理员处理。", "UpgradesTaskUtil_0", "epm-eb-business", new Object[0]));
        }
        // Skips the type that has already failed; when databaseType is null no entry equals it, so
        // every type is tried.
        if(databaseType==databaseTypes[index]){
            index++;
            createBackupTableInLoop(dbRoute, backupsTable, srcTable, databaseTypes, index,databaseType);
        }else{
            Class<?> tableCreate = databaseTypes[index].getTableCreate();
            ITableCreate create = (ITableCreate) TypesContainer.createInstance(tableCreate);
            String backUpSql = create.getBackUpSql();
            try {
                DB.execute(dbRoute,String.format(backUpSql,backupsTable,srcTable));
            }catch (KDException exception){
                log.error(exception);
                index++;
                createBackupTableInLoop(dbRoute, backupsTable, srcTable, databaseTypes, index,databaseType);
            }
        }
    }


    /**
     * Naming rule shared by every overload that does not take an explicit backup table.
     */
    public String getDefaultBakTable(String table){
        return table+"_bak";
    }


    /**
     *  从备份表中还原数据
     * @param table 表名
     * @param filterParam 还原数据的过滤操作
     */
    public void rollDataFromBak(String table, String filterParam) {
        // Defaults to deleting only the table's own rows, not its language table.
        rollDataFromBak(table,filterParam,false);

    }


    /**
     * 从备份中还原数据
     * @param table 表名
     * @param filterParam 还原数据
     * @param needDelRefData 是否需要先删除本表的关联表
     */
    public void rollDataFromBak(String table, String filterParam, Boolean needDelRefData) {

        // Uses the same filter both for the coverage check and for the delete and restore.
        rollDataFromBak(table,filterParam,filterParam,needDelRefData);

    }


    /**
     * 从备份中还原数据
     * @param table 表名
     * @param filterParam 删除本表数据
     * @param checkFilterParam 还原数据
     * @param needDelRefData 是否需要先删除本表的关联表
     */
    public void rollDataFromBak(String table, String filterParam, String checkFilterParam, Boolean needDelRefData) {

        rollDataFromBak(table,getDefaultBakTable(table),filterParam,checkFilterParam,needDelRefData);

    }


    /**
     * 从备份中还原数据
     * @param table 表名
     * @param filterParam 删除和还原数据的过滤操作
     * @param backupsTable 备份表名
     * @param checkFilterParam 还原数据
     * @param needDelRefData 是否需要先删除本表的关联表
     */
    public void rollDataFromBak(String table,String backupsTable, String filterParam,String checkFilterParam, Boolean needDelRefData) {

        rollDataFromBak(table,backupsTable,"epm",filterParam,checkFilterParam,needDelRefData);

    }



    /**
     * 从备份中还原数据
     * @param table 表名
     * @param filterParam 删除和还原数据的过滤操作
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param checkFilterParam 还原数据
     * @param needDelRefData 是否需要先删除本表的关联表
     */
    public void rollDataFromBak(String table,String backupsTable,String routeKey, String filterParam,String checkFilterParam, Boolean needDelRefData) {
        // The language table ("_l" suffix, joined on fid) is the only referencing table added, and
        // only when needDelRefData is true.
        List<Map<String, String>> refTablePropertyList=new ArrayList<>(16);

        if (needDelRefData) {
            refTablePropertyList.add(getLanguageTableProperty(table));

        }
        rollDataFromBak(table,backupsTable,routeKey,filterParam,checkFilterParam,refTablePropertyList,needDelRefData);

    }



    /**
     * 从备份中还原数据
     * @param table 表名
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param filterParam 删除和还原数据的过滤操作
     * @param refTablePropertyList 外键引用的表列表,非必填
     * @param needDelRefData 是否需要先删除本表的关联表
     */
    public void rollDataFromBak(String table,String backupsTable,String routeKey, String filterParam,String checkFilterParam, List<Map<String, String>> refTablePropertyList,Boolean needDelRefData) {

        // Runs before any delete, so when the backup lacks rows the method throws with the table
        // untouched; the check uses checkFilterParam while the delete and restore use filterParam.
        checkCanReCoverFromBak(table,backupsTable,routeKey,checkFilterParam);

        // With referencing tables, their rows are deleted first and then the table's own rows.
        if(needDelRefData){

            delDataWithRefTable(table,refTablePropertyList,routeKey,filterParam);

        }else{

            delDataWithoutRef(table,routeKey,filterParam);
        }


        // Reinserts only into the main table; rows deleted from referencing tables are not
        // restored by this call.
        reCoverFromBak(table,backupsTable,routeKey,filterParam);

    }

    /**
     * Every fid currently matching the filter must also appear in the backup. Current ids {1, 2}
     * against backup ids {1, 2, 5} pass; current ids {1, 3} against backup {1, 2} throw. An empty
     * current set always passes.
     */
    private void checkCanReCoverFromBak(String table, String backupsTable, String routeKey, String checkFilterParam) {
        DBRoute dbRoute=DBRoute.of(routeKey);
        Set<Long> curIds = getPkIds(dbRoute,table,checkFilterParam);
        Set<Long> bakIds = getPkIds(dbRoute,backupsTable,checkFilterParam);
        if(!bakIds.containsAll(curIds)){
            throw  new KDBizException(ResManager.loadKDString("需回滚的数据缺失，请检查", "UpgradesTaskUtil_1", "epm-eb-business", new Object[0]));
        }

    }
    /**
     * Reads the fid column of every matching row, so both the table and its backup must have a
     * column named fid.
     */
    private Set<Long> getPkIds(DBRoute dbRoute,String table,String filterParam){
        Set<Long> pkIds=new HashSet<>(16);
        String sql= "select fid from %s where %s";
        // try-with-resources closes the DataSet even if reading a row fails.
        try(DataSet ds = DB.queryDataSet("queryPkIds", dbRoute,String.format(sql,table,filterParam))){
            while(ds.hasNext()){
                Row row = ds.next();
                pkIds.add(row.getLong("fid"));

            }
        }
        return pkIds;

    }




    /**
     * 删除数据,只支持删除单表
     * @param table 表名
     * @param filterParam 删除操作
     */
    public void delDataWithoutRef(String table, String filterParam) {

        delDataWithoutRef(table,"epm",filterParam);
    }



    /**
     * 删除数据,只支持删除单表
     * @param table 表名
     * @param filterParam 删除操作
     */
    public void delDataWithoutRef(String table, String routeKey, String filterParam) {

        // Issues one delete on the given table with the filter placed after where, touching no
        // other table.
        DBRoute dbRoute=DBRoute.of(routeKey);

        String sql="delete from %s where %s";

        DB.execute(dbRoute,String.format(sql,table,filterParam));

    }


    /**
     * 删除数据,删除本表以及多语言表
     * @param table 表名
     * @param filterParam 删除操作
     */
    public void delDataWithRefTable(String table, String filterParam) {

        // Adds the table's language table (table plus "_l", matched on fid) as the only
        // referencing table.
        List<Map<String, String>> refTablePropertyList=new ArrayList<>(16);
        refTablePropertyList.add(getLanguageTableProperty(table));
        delDataWithRefTable(table,refTablePropertyList, filterParam);

    }

    /**
     * For table "t_a" this gives referTable "t_a_l" with both join columns "fid".
     */
    public Map<String,String> getLanguageTableProperty(String table) {
        return getRefTablePropertyMap(table+"_l","fid","fid");
    }


    /**
     * The three keys are the ones delRefTableData reads: refProperty_table is the column selected
     * from the main table, and refProperty_refTable is the column in the referencing table matched
     * against it.
     */
    public Map<String,String> getRefTablePropertyMap(String refTable,String refProperty_table,String refProperty_refTable) {

        Map<String,String> refTablePropertyMap=new HashMap<>(16);
        refTablePropertyMap.put("referTable",refTable);
        refTablePropertyMap.put("refProperty_table",refProperty_table);
        refTablePropertyMap.put("refProperty_refTable",refProperty_refTable);
        return refTablePropertyMap;
    }

    /**
     * 删除数据
     * @param table 表名
     * @param refTableProperties 引用到table的表集合
     * @param filterParam 删除操作
     */
    public void delDataWithRefTable(String table, List<Map<String, String>> refTableProperties, String filterParam) {
        // Uses route "epm" and also deletes the main table's rows after the referencing ones.
        delDataWithRefTable(table,refTableProperties,"epm",filterParam,false);


    }

    /**
     * 删除数据
     * @param table 表名
     * @param refTableProperties 引用到table的表集合
     * @param routeKey 数据中心key
     * @param filterParam 删除操作
     */
    public void delDataWithRefTable(String table, List<Map<String, String>> refTableProperties,String routeKey, String filterParam) {
        delDataWithRefTable(table,refTableProperties,routeKey,filterParam,false);

    }

    /**
     * 删除数据
     * @param table 表名
     * @param refTableProperties 引用到table的表集合
     * @param routeKey 数据中心key
     * @param filterParam 删除操作
     * @param onlyDelRef 是否只删除关联数据
     */
    public void delDataWithRefTable(String table, List<Map<String, String>> refTableProperties, String routeKey,String filterParam, Boolean onlyDelRef) {

        DBRoute dbRoute=DBRoute.of(routeKey);

        // Referencing rows must go first: their delete selects matching keys from the main table
        // through the filter, so deleting the main rows before would leave nothing for the
        // subquery to find.
        for (Map<String, String> refTableProperty : refTableProperties) {

            delRefTableData(refTableProperty,dbRoute,table,filterParam);

        }

        // When onlyDelRef is true the main table's rows are kept and only referencing rows are
        // removed.
        if (!onlyDelRef) {

            delDataWithoutRef(table,routeKey,filterParam);
        }

    }

    private void delRefTableData(Map<String, String> refTableProperty,DBRoute dbRoute,String table, String filterParam) {
        String refTable = refTableProperty.get("referTable");
        String refProperty_table = refTableProperty.get("refProperty_table");
        String refProperty_refTable = refTableProperty.get("refProperty_refTable");
        // For referTable "t_a_l", both join columns "fid", table "t_a" and filter "fmodelid = 1"
        // this gives "delete from t_a_l where fid in (select fid from t_a where fmodelid = 1)".
        String sql="delete from %s where %s in (select %s from %s where %s)";
        DB.execute(dbRoute,String.format(sql,refTable,refProperty_refTable,refProperty_table,table,filterParam));

    }


    /**
     * 从备份中还原数据
     * @param table 表名
     * @param ids 需还原数据的id
     */
    public void reCoverFromBak(String table, Collection<Long> ids) {

        // Matches the ids against the "fid" column of the backup table.
        reCoverFromBak(table, ids, "fid");

    }
    /**
     * 从备份中还原数据
     * @param table 表名
     * @param ids 还原数据的id
     * @param property 过滤的属性名称
     */
    public void reCoverFromBak(String table, Collection<Long> ids, String property) {

        reCoverFromBak(table,getDefaultBakTable(table), ids, property);

    }
    /**
     * 从备份中还原数据
     * @param table 表名
     * @param backupsTable 备份表名
     * @param ids 还原数据的id
     * @param property 过滤的属性名称
     */
    public void reCoverFromBak(String table,String backupsTable, Collection<Long> ids, String property) {

        reCoverFromBak(table,backupsTable,"epm", ids, property);

    }

    /**
     * 从备份中还原数据
     * @param table 表名
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param ids 还原数据的id
     * @param property 过滤的属性名称
     */
    public void reCoverFromBak(String table,String backupsTable, String routeKey, Collection<Long> ids, String property) {

        String filterParam="%s in (%s)";
        // Builds the same IN filter as the backup path; ids {4, 9} with property "fid" give "fid
        // in (4,9)".
        String filter=String.format(filterParam,property,ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        reCoverFromBak(table,backupsTable,routeKey,filter);
    }




    /**
     * 从备份中还原数据
     * @param table 表名
     * @param filterParam 还原数据操作
     */
    public void reCoverFromBak(String table, String filterParam) {
        // Restores from table plus "_bak".
        reCoverFromBak(table,getDefaultBakTable(table), filterParam);
    }

    /**
     * 从备份中还原数据
     * @param table 表名
     * @param backupsTable 备份表名
     * @param filterParam 还原数据操作
     */
    public void reCoverFromBak(String table,String backupsTable, String filterParam) {
        reCoverFromBak(table, backupsTable,"epm",filterParam);
    }

    /**
     * 从备份中还原数据
     * @param table 表名
     * @param backupsTable 备份表名
     * @param routeKey 数据中心key
     * @param filterParam 还原数据操作
     */
    public void reCoverFromBak(String table,String backupsTable, String routeKey, String filterParam) {

        DBRoute dbRoute=DBRoute.of(routeKey);

        // Copies in the opposite direction from backupsData: from the backup table into the main
        // table.
        String insertSql="insert into %s(%s) select %s from %s where %s";

        // Unlike backupsData, the column list is not intersected, so the main table must have
        // every column of the backup table. Existing matching rows are not removed here;
        // rollDataFromBak deletes them before calling this.
        List<String> columnNames=DB.getColumnNames(dbRoute,backupsTable);
        String columns = String.join(",", columnNames);
        DB.execute(dbRoute,String.format(insertSql,table,columns,columns,backupsTable,filterParam));

    }


    /**
     * 更新数据
     * @param table 表名
     * @param updateMap 需更新的数据
     * @param filterParam 过滤参数
     */

    public void updateData(String table, Map<String, Object> updateMap, String filterParam) {

        updateData(table,updateMap,"epm",filterParam);

    }

    /**
     * 更新数据
     * @param table 表名
     * @param updateMap 需更新的数据
     * @param filterParam 过滤参数
     * @param routeKey 数据中心key
     */
    public void updateData(String table, Map<String, Object> updateMap,String routeKey, String filterParam) {
        // Both lists are filled in the same loop, so the nth placeholder in the set clause always
        // pairs with the nth bound value.
        List<Object> updateValueList=new ArrayList<>(16);
        List<String> values=new ArrayList<>(16);

        DBRoute dbRoute=DBRoute.of(routeKey);

        for (Map.Entry<String, Object> updateEntry : updateMap.entrySet()) {
            // Each key becomes "column = ?"; for {fstatus: "A", fenable: true} the clause is
            // "fstatus = ?,fenable = ?" with parameters "A" and "1", in whatever order the map
            // iterates.
            values.add(updateEntry.getKey()+" = ?");
            Object value = updateEntry.getValue();
            updateValueList.add(convertValue(value));
        }


        String updateSql="update %s set %s where %s";
        updateSql=String.format(updateSql,table,String.join(",",values),filterParam);
        // Values are bound as parameters, while the table name and filter are placed into the SQL
        // text.
        DB.execute(dbRoute,updateSql,updateValueList.toArray());
    }

    /**
     * Booleans become the strings "1" or "0" and Dates become java.sql.Timestamp with the same
     * milliseconds; null and every other type are returned unchanged because instanceof is false
     * for them.
     */
    private Object convertValue(Object value) {
        if(value instanceof Boolean){
            //布尔值转成1或0保存
            Boolean booleanValue=Convert.toBool(value);
            return booleanValue?"1":"0";
        }else if(value instanceof Date){
            Date date=ConvertUtils.toDate(value);
            return new Timestamp(date.getTime());
        }
        return value;
    }


    /**
     * 清理数据库缓存
     * @param baseModel 实体名称
     */
    public void clearDataEntityCache(String baseModel) {
        // Looks up the entity type by name, then clears both the cache tied to the type and the
        // cache of filter results, so later ORM reads go back to the database.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseModel);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByDt();
        cacheManager.removeByFilterDt();
    }

    /**
     * 根据id清理数据库缓存
     * @param baseModel 实体名称
     * @param keys 主键
     */
    public void clearDataEntityCache(String baseModel, Object[] keys) {
        // Removes only the cache entries of the given primary keys, leaving the rest of the
        // entity's cache in place.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseModel);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByPrimaryKey(keys);
    }


    /**
     * 使用orm,查询需删除数据
     * @param dataContext 数据容器
     * @param qFilter 数据过滤条件
     * @return 基于modelId分类的数据
     */
    public Map<Long, List<DynamicObject>> queryAndFillDataContextByOrm(OldDataContext dataContext, QFilter qFilter) {



        // Groups by the "model" field of the entity.
        return queryAndFillDataContextByOrm(dataContext, qFilter, "model");
    }


    /**
     * 使用ORM,查询需删除数据
     * @param dataContext 数据容器
     * @param qFilter 数据过滤条件
     * @return 基于模型分类的数据
     */
    public Map<Long, List<DynamicObject>> queryAndFillDataContextByOrm(OldDataContext dataContext, QFilter qFilter, String modelFieldKey) {



        Map<Long, List<DynamicObject>> toDelDataMap=new HashMap<>(16);
        List<String> selectFields = dataContext.getSelectFields();
        // The model field is appended to the field list from the context so the query returns it
        // for grouping.
        selectFields.add(modelFieldKey);
        String table = dataContext.getTable();

        // Queries through the entity name from getTable, using the field names as the selected
        // properties.
        DynamicObjectCollection data = QueryServiceHelper.query(table,String.join(",",selectFields),new QFilter[]{qFilter});

        for (DynamicObject datum : data) {
            // Rows sharing a model id are collected into one list; the map's key set is the
            // distinct model ids found.
            long modelId = datum.getLong(modelFieldKey);
            List<DynamicObject> toDelList = toDelDataMap.computeIfAbsent(modelId, k -> new ArrayList<>(16));
            toDelList.add(datum);
        }

        return toDelDataMap;
    }

    /**
     * 使用sql,查询需删除数据
     * @param dataContext 数据容器
     * @param filterParam 过滤语句
     */
    public Map<Long, List<DynamicObject>> queryAndFillDataContextBySql(OldDataContext dataContext, String filterParam) {
        // Defaults the grouping column to "fmodelid".
        return queryAndFillDataContextBySql(dataContext,filterParam,"fmodelid");
    }

    /**
     * 使用sql,查询需删除数据
     * @param dataContext 数据容器
     * @param filterParam 过滤语句
     */
    public  Map<Long, List<DynamicObject>> queryAndFillDataContextBySql(OldDataContext dataContext, String filterParam,String modelFieldKey) {
        // Uses the "epm" route key.
        return queryAndFillDataContextBySql(dataContext, "epm", filterParam,modelFieldKey);
    }

    /**
     * 使用sql,查询需删除数据
     * @param dataContext 数据容器
     * @param routeKey 数据中心key
     * @param filterParam 过滤语句
     */
    public  Map<Long, List<DynamicObject>> queryAndFillDataContextBySql(OldDataContext dataContext,String routeKey, String filterParam,String modelFieldKey) {



        Map<Long, List<DynamicObject>> toDelDataMap=new HashMap<>(16);
        List<String> selectFields = dataContext.getSelectFields();
        Map<String, String> specialFieldMap = dataContext.getSpecialFieldMap();
        // Each field maps to a column expression aliased back to the field name: a field listed in
        // the special field map uses that expression, any other field gets an "f" prefix, so
        // "number" becomes "fnumber as number".
        List<String> sqlFields = selectFields.stream().map(e->{
            String specialField = specialFieldMap.get(e);
            if(specialField!=null){
                return specialField+" as "+e;
            }
            return "f"+e+" as "+e;
        }).collect(Collectors.toList());
        // The model field is selected as its own column so that it can be read back from every row
        // below.
        sqlFields.add(modelFieldKey);
        selectFields.add(modelFieldKey);
        // The SQL reads from the physical table from getRealTable, and the same name is passed
        // when converting the result to dynamic objects.
        String table = dataContext.getRealTable();

        DBRoute dbRoute=DBRoute.of(routeKey);

        DataSet dataSet = DB.queryDataSet("queryOldData",dbRoute,String.format("select %s from %s where %s",String.join(",",sqlFields),table,filterParam));

        // No matching rows returns an empty map.
        if(dataSet.isEmpty()||!dataSet.hasNext()){
            return toDelDataMap;
        }
        // Turns the raw rows into dynamic objects whose properties are the aliases, so the model
        // key can be read by name.
        DynamicObjectCollection oldData = ORMUtil.toDynamicObjectCollection(dataSet, table);
        for (DynamicObject datum : oldData) {
            long modelId = datum.getLong(modelFieldKey);
            List<DynamicObject> toDelList = toDelDataMap.computeIfAbsent(modelId, k -> new ArrayList<>(16));
            toDelList.add(datum);
        }

        return toDelDataMap;


    }


    /**
     * Only the table and the select fields are carried over; whatever else the source context
     * holds, such as the special field map and real table read by the SQL path, stays at a new
     * OldDataContext's values in the copy.
     */
    public OldDataContext copyOldDataContext(OldDataContext oldDataContext) {
        OldDataContext oldDataContext_copy=new OldDataContext();
        oldDataContext_copy.setTable(oldDataContext.getTable());
        oldDataContext_copy.setSelectFields(oldDataContext.getSelectFields());
        return oldDataContext_copy;
    }


    /**
     * 获取关联的过滤参数
     * @param table 关联表
     * @param qFilter 过滤参数
     * @return 过滤参数
     */
    public String getRefFilter(String table,QFilter qFilter) {
        // Defaults both the subquery column and the outer column to "fid".
        return getRefFilter(table,qFilter,"fid","fid");
    }


    /**
     * 获取关联的过滤参数
     * @param table 关联表
     * @param qFilter 过滤参数
     * @param refProperty 关联属性
     * @param curProperty 当前属性
     * @return 过滤参数
     */
    public String getRefFilter(String table,QFilter qFilter, String refProperty, String curProperty) {

        // For table "t_a" and a filter whose toString is "fmodelid = 1" this gives "fid in (select
        // fid from t_a where fmodelid = 1)"; the QFilter's toString output is used as the SQL
        // predicate.
        String sql="%s in (select %s from %s where %s)";
        return String.format(sql,curProperty,refProperty,table,qFilter.toString());
    }




    /**
     * 获取成员树数据
     * @param memberTreeModel 成员实体
     * @param qFilter 过滤条件
     * @return 基于modelId分类的数据
     */
    public Map<Long,List<DynamicObject>> getMemberMap(String memberTreeModel, QFilter qFilter){
        Map<Long,List<DynamicObject>> memberMap=new HashMap<>(16);
        // Gets the matching ids through the central approval service, then loads full member
        // objects for those ids.
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, memberTreeModel, null);

        DynamicObject[] members = BusinessDataServiceHelper.load(idList.toArray(),EntityMetadataCache.getDataEntityType(memberTreeModel));

        // No loaded members returns an empty map.
        if (members.length==0) {
            return memberMap;
        }



        for (DynamicObject member : members) {
            // Groups members by the id of their model reference, so each key lists the members of
            // one model.
            Long modelId = member.getLong("model.id");
            List<DynamicObject> memberList = memberMap.computeIfAbsent(modelId, k -> new ArrayList<>(16));
            memberList.add(member);
        }
        return memberMap;
    }

}
