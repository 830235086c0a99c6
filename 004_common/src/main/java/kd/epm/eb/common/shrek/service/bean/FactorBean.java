package kd.epm.eb.common.shrek.service.bean;

import java.io.Serializable;

/**
 * A member's factor as returned by the OLAP server: its number and storage type (for example
 * "dynamicCalc").
 */
public class FactorBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String storageType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
