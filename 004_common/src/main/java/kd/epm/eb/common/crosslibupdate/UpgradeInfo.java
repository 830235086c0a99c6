/*
 * Groups an upgrade sign string, a DBRoute and three UpgradeTableInfo values named main, ref and
 * multi. All are set and read through plain accessors with no checks or defaults.
 */
package kd.epm.eb.common.crosslibupdate;

import kd.bos.db.DBRoute;

public class UpgradeInfo {

    private String upgradeSign;

    private DBRoute route;

    /**
     * Each table field stays null until its setter is called, so readers must handle null.
     */
    private UpgradeTableInfo mainTable;

    private UpgradeTableInfo refTable;

    private UpgradeTableInfo multiTable;

    public String getUpgradeSign() {
        return upgradeSign;
    }

    public void setUpgradeSign(String upgradeSign) {
        this.upgradeSign = upgradeSign;
    }

    public DBRoute getRoute() {
        return route;
    }

    public void setRoute(DBRoute route) {
        this.route = route;
    }

    public UpgradeTableInfo getMainTable() {
        return mainTable;
    }

    public void setMainTable(UpgradeTableInfo mainTable) {
        this.mainTable = mainTable;
    }

    public UpgradeTableInfo getRefTable() {
        return refTable;
    }

    public void setRefTable(UpgradeTableInfo refTable) {
        this.refTable = refTable;
    }

    public UpgradeTableInfo getMultiTable() {
        return multiTable;
    }

    public void setMultiTable(UpgradeTableInfo multiTable) {
        this.multiTable = multiTable;
    }
}
