/*
 * Serializable carrier of the options for a manual data collection run: organisation numbers, a
 * batch size, and the year, period and application numbers. DataGatherRunService passes it
 * unchanged to each application's collection service.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 手动执行数据采集的参数.
 */
public class DataGatherHandCallParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty set, but the setter accepts any set, including null.
     */
    private Set<String> orgNums = new HashSet<>(16);

    /**
     * Defaults to 0 when never set.
     */
    private int sqlBatch;

    private String yearNum;

    private String periodNum;

    private String appNum;

    public Set<String> getOrgNums() {
        return orgNums;
    }

    public void setOrgNums(Set<String> orgNums) {
        this.orgNums = orgNums;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getYearNum() {
        return yearNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }
}
