/*
 * Serializable settings of an upgrade request: target model, source, EPM data source, application
 * type, and switches for base data, data and sync.
 */
package kd.epm.eb.business.easupgrade.face;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

public interface IEASUpgradeParam extends Serializable {
    
    void setUpgradeModelId(Long upgradeModelId);
    
    Long getUpgradeModelId();
    
    void setUpgradeSourceId(Long upgradeSourceId);
    
    Long getUpgradeSourceId();

    String getDataCenter();

    Map<String, String> getTableMap();

    /**
     * Takes no argument, so an implementation fills the table mapping from its own state; call it
     * before getTableMap or getSyncTableName.
     */
    void setTableMap();

    /**
     * Turns a logical table name into its sync table name; IChecker.existTables relies on this.
     */
    String getSyncTableName(String tableName);

    void setUpgradeBaseData(boolean upgradeBaseData);

    boolean isUpgradeBaseData();

    void setUpgradeData(boolean upgradeData);

    boolean isUpgradeData();

    IEASSchema getEASSchema();

    void setApplication(ApplicationTypeEnum application);

    ApplicationTypeEnum getApplication();

    void setEpmDataSourceId(Long epmDataSourceId);

    Long getEpmDataSourceId();

    boolean isSyncData();

    void setSyncData(boolean syncData);


}
