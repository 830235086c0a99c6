/*
 * Four write switches with getters and setters. The data-lock check and permission check start
 * true, while increment and saving unaggregated data start false.
 */
package kd.epm.eb.common.olapdao;

/**
 * 类，用于OLAP API 写入数据的参数封装类
 */
public class OlapWriteOption {

    /**
     * Starts false; its accessors are isIncrement and setIncrement.
     */
    private boolean isIncrement;
    //是否校验数据锁，默认true
    private boolean validDataLock = true;
    //数据操作中是否进行权限检查 true:检查 false:不检查
    private boolean validPerm = true;
    //是否保存未聚合的数据
    private boolean saveUnAggData;

    public boolean isIncrement() {
        return isIncrement;
    }

    public void setIncrement(boolean increment) {
        isIncrement = increment;
    }

    public boolean isValidDataLock() {
        return validDataLock;
    }

    public void setValidDataLock(boolean validDataLock) {
        this.validDataLock = validDataLock;
    }

    public boolean isValidPerm() {return validPerm; }

    public void setValidPerm(boolean validPerm) { this.validPerm = validPerm; }

    public boolean isSaveUnAggData() { return saveUnAggData; }

    public void setSaveUnAggData(boolean saveUnAggData) { this.saveUnAggData = saveUnAggData; }
}
