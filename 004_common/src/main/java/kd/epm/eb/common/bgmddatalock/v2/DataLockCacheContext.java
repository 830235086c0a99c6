/*
 * Holds a version id string next to a DataLockChecker; the two fields are independent of each
 * other and both stay null until their setters run.
 */
package kd.epm.eb.common.bgmddatalock.v2;

/**
 * 数据锁定缓存对象(建立数据锁定索引、加速锁定规则)
 */
public class DataLockCacheContext {

    private String versionId;

    private DataLockChecker dataLockChecker;


    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public DataLockChecker getDataLockChecker() {
        return dataLockChecker;
    }

    public void setDataLockChecker(DataLockChecker dataLockChecker) {
        this.dataLockChecker = dataLockChecker;
    }


}
