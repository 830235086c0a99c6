package kd.epm.eb.business.dataGather.entity;

import java.util.Set;

public class DataGatherHandCallParam {

    public void setOrgNums(Set org) {
        // GAP: body to write
    }

    public void setSqlBatch(int sqlBatch) {
        // GAP: body to write
    }

    public void setPeriodNum(String periodNum) {
        // GAP: body to write
    }

    public void setAppNum(String appnum) {
        // GAP: body to write
    }

    public void setYearNum(String yearNum) {
        // GAP: body to write
    }
}
