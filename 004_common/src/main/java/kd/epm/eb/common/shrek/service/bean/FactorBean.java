package kd.epm.eb.common.shrek.service.bean;

public class FactorBean {

    public String getStorageType() {
        // GAP: body to write
        return null;
    }
}
