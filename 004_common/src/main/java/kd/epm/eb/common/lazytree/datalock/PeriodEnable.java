/*
 * Serializable value pairing a period number with an enabled flag; the constructor sets both, and
 * each field has its own getter and setter, so an instance can be changed after it is built.
 */
package kd.epm.eb.common.lazytree.datalock;

import java.io.Serializable;

public class PeriodEnable implements Serializable {
    private static final long serialVersionUID = 2250868568520278646L;
    private String periodNumber;
    private boolean isEnable;


    public PeriodEnable(String periodNumber, boolean isEnable) {
        this.periodNumber = periodNumber;
        this.isEnable = isEnable;
    }


    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }
}
