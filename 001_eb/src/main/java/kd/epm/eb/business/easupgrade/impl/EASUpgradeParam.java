/*
 * Holds the settings for one upgrade run: the source data source id, the data center and
 * source-to-target table map derived from it, flags choosing which data to move, the application
 * type, and the target data source and model ids. Setting the source id is the step that fills
 * dataCenter and the table map. Until setUpgradeSourceId or setTableMap() has run, getDataCenter
 * returns null and getTableMap returns an empty map.
 */
package kd.epm.eb.business.easupgrade.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASSchema;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.impl.dao.EASSchema;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class EASUpgradeParam  implements IEASUpgradeParam {

    /**
     * 迁移数据源
     */
    private Long upGradeSourceId ;

    /**
     * 数据中心
     */
    private String dataCenter ;

    /**
     * Changing the source id reloads dataCenter and the table map from the database at once, so
     * the id must name an existing isc_data_source record when this is called.
     */
    public void setUpgradeSourceId(Long upGradeSourceId) {
        this.upGradeSourceId = upGradeSourceId;
        // 源数据源改变后，重新加载表映射关系
        this.setTableMap();
    }

    @Override
    public Long getUpgradeSourceId() {
        return upGradeSourceId;
    }

    @Override
    public String getDataCenter() {
        return dataCenter;
    }

    /**
     * 表映射关系
     */
    private Map<String,String> tableMap = new HashMap<>(16);


    @Override
    public Map<String, String> getTableMap() {
        return tableMap;
    }

    /**
     * 根据迁移数据源重新加载表映射关系
     */
    @Override
    public void setTableMap() {
        // The lookup chain runs from the source id to the isc_data_source record, then its
        // dblink_id, then the isc_database_link record, then data_center. The data center found
        // here and the source id together select the mapping rows below.
        DynamicObject srcDataSource = BusinessDataServiceHelper.loadSingle(upGradeSourceId, "isc_data_source");
        long dblinkId = srcDataSource.getLong("dblink_id");
        DynamicObject dblink = BusinessDataServiceHelper.loadSingle(dblinkId, "isc_database_link");
        // When no database link record is found, dataCenter becomes the empty string rather than
        // staying null.
        if(dblink != null){
            this.dataCenter = dblink.getString("data_center");
        }else{
            this.dataCenter = "";
        }

        QFilter qFilter = new QFilter("easdbsource", "=", upGradeSourceId);
        qFilter.and(new QFilter("easdbcenter" , "=" , this.dataCenter));
        DynamicObjectCollection easTables = QueryServiceHelper.query("eb_eas_table","srctable,tartable",qFilter.toArray());
        // Each row maps a source table name (srctable) to a target table name (tartable). Rows are
        // put into the current map without clearing it first, so a srctable that appears more than
        // once keeps the tartable read last.
        for(DynamicObject easTable : easTables) {
            tableMap.put(easTable.getString("srctable"), easTable.getString("tartable"));
        }
    }

    /**
     * 设置表映射关系
     */
    public void setTableMap(Map<String, String> tableMap) {
        // Stores the reference without copying it, so this object shares the caller's map. A later
        // setTableMap() or setUpgradeSourceId call writes its rows into that same map.
        this.tableMap = tableMap;
    }

    @Override
    public String getSyncTableName(String tableName) {
        // Passes this whole parameter object, together with the name and a true flag, to
        // EASDimUpgradeUtils.getSyncTable.
        return EASDimUpgradeUtils.getSyncTable(this, tableName, true);
    }

    /**
     * This flag, upgradeData and syncData all default to true, so each reads true until its setter
     * turns it off.
     */
    private boolean upgradeBaseData = true;
    /**
     * 是否升级基础维度数据
     */
    public void setUpgradeBaseData( boolean upgradeBaseData){
        this.upgradeBaseData = upgradeBaseData;
    }
    /**
     * 是否升级基础维度数据
     * @return Boolean
     * */
    public boolean  isUpgradeBaseData(){
        return upgradeBaseData;
    }

    private boolean upgradeData = true;
    /**
     * 是否同步业务数据
     */
    public void setUpgradeData( boolean upgradeData){
        this.upgradeData = upgradeData;
    }
    /**
     * 是否同步业务数据
     * @return Boolean
     * */
    public boolean  isUpgradeData(){
        return upgradeData;
    }

    private IEASSchema easSchema = null;
    /**
     * The schema is created on the first call and then reused, so later calls on this object
     * return the same EASSchema instance.
     */
    public IEASSchema getEASSchema(){
        if(null == easSchema){
            easSchema = new EASSchema();
        }
        return easSchema;
    }

    /**
     * Stays null until setApplication is called; no default application type is assumed.
     */
    private ApplicationTypeEnum type = null;
    /**
     * 应用类型  预算 or 报表
     */
    public void setApplication( ApplicationTypeEnum type){
        this.type = type;
    }
    /**
     * 应用类型  预算 or 报表
     * @return ApplicationTypeEnum
     * */
    public ApplicationTypeEnum getApplication(){
        return type;
    }

    /**
     * The target data source and model ids start at 0L rather than null, so their getters return
     * null only if a caller passes null to the setter.
     */
    private Long epmDataSourceId = 0L;
    /**
     * 设置目标数据源ID
     */
    public void setEpmDataSourceId(Long epmDataSourceId){
        this.epmDataSourceId = epmDataSourceId;
    }
    /**
     * 获取目标数据源ID
     * @return Long
     * */
    public Long  getEpmDataSourceId(){
        return epmDataSourceId;
    }

    private Long upgradeModelId = 0L;
    /**
     * 目标模型ID
     */
    public void setUpgradeModelId(Long upgradeModelId){
        this.upgradeModelId = upgradeModelId;
    }
    /**
     * 目标模型ID
     * @return Long
     * */
    public Long getUpgradeModelId(){
        return upgradeModelId;
    }

    private boolean syncData = true;
    /**
     * 同步业务数据，一般报表迁移的初始化数据迁移
     */
    @Override
    public boolean isSyncData() {
        return syncData;
    }
    /**
     * 同步业务数据，一般报表迁移的初始化数据迁移
     */
    @Override
    public void setSyncData(boolean syncData) {
        this.syncData = syncData;
    }
}
