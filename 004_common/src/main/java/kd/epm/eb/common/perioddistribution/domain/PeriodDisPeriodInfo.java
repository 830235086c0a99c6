/*
 * Serializable value holder for one period in a distribution: its period code, an integer type
 * value and a BigDecimal rate; it only stores and returns them.
 */
package kd.epm.eb.common.perioddistribution.domain;

import java.io.Serializable;
import java.math.BigDecimal;

public class PeriodDisPeriodInfo implements Serializable {

    private static final long serialVersionUID = -4653033199592882613L;
    /**
     * 期间编码
     */
    private String number;
    /**
     * 类型
     */
    private Integer suff;
    /**
     * 日期换算成月份之后占据的百分比
     */
    private BigDecimal rate;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getSuff() {
        return suff;
    }

    public void setSuff(Integer suff) {
        this.suff = suff;
    }

    /**
     * The rate is null until set; no scale, rounding or range is enforced here.
     */
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
