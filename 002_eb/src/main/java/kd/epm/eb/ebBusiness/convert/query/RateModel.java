/*
 * Carries one set of exchange rates for a currency translation: opening-year, period-end, average
 * and user-defined rates, plus a map of further rates looked up by rate number. The isMultiply
 * flag tells whether amounts are multiplied or divided by a rate, precision gives the rate's
 * scale, and entityNum names the entity scope the rates belong to. State is set through the
 * constructor or setters, and the class does no arithmetic itself.
 */
package kd.epm.eb.ebBusiness.convert.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Description 汇率实体
 */
public class RateModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 年初 */
    private BigDecimal beginyearRate;

    private BigDecimal beginyearAvgRate;

    private BigDecimal beginyearUfRate;

    /** 期末 */
    private BigDecimal periodendRate;

    /** 平均 */
    private BigDecimal averageRate;

    /** 自定义汇率 */
    private BigDecimal userdefineRate;

    /**
     * Extra rates keyed by rate number; may be null, which getRateByNumber treats the same as a
     * missing key.
     */
    private Map<String ,BigDecimal> rateMap;

    /** 折算方式 false：除， true：乘*/
    private boolean isMultiply = false;

    /** 汇率精度 */
    private int precision;

    /** 当前实体范围 */
    private String entityNum;

    /**
     * Keeps the given map reference itself, so later changes to that map show through
     * getRateByNumber.
     */
    public RateModel(BigDecimal beginyearRate, BigDecimal beginyearAvgRate, BigDecimal beginyearUfRate, BigDecimal periodendRate,
                     BigDecimal averageRate, BigDecimal userdefineRate,Map<String ,BigDecimal> rateMap,boolean isMultiply,int precision,
                     String entityNum) {
        this.beginyearRate = beginyearRate;
        this.beginyearAvgRate = beginyearAvgRate;
        this.beginyearUfRate = beginyearUfRate;
        this.periodendRate = periodendRate;
        this.averageRate = averageRate;
        this.userdefineRate = userdefineRate;
        this.rateMap = rateMap;
        this.isMultiply = isMultiply;
        this.precision = precision;
        this.entityNum = entityNum;
    }

    /**
     * Returns zero rather than null when the map is absent or has no entry for the number; for
     * example an unknown number yields BigDecimal.ZERO.
     */
    public BigDecimal getRateByNumber(String rateNumber){
        if(rateMap!=null){
            BigDecimal bigDecimal = rateMap.get(rateNumber);
            if(bigDecimal != null){
                return bigDecimal;
            }
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getBeginyearRate() {
        return beginyearRate;
    }

    public void setBeginyearRate(BigDecimal beginyearRate) {
        this.beginyearRate = beginyearRate;
    }

    public BigDecimal getPeriodendRate() {
        return periodendRate;
    }

    public void setPeriodendRate(BigDecimal periodendRate) {
        this.periodendRate = periodendRate;
    }

    public BigDecimal getAverageRate() {
        return averageRate;
    }

    public void setAverageRate(BigDecimal averageRate) {
        this.averageRate = averageRate;
    }

    public BigDecimal getUserdefineRate() {
        return userdefineRate;
    }

    public BigDecimal getBeginyearAvgRate() {
        return beginyearAvgRate;
    }

    public BigDecimal getBeginyearUfRate() {
        return beginyearUfRate;
    }

    public void setUserdefineRate(BigDecimal userdefineRate) {
        this.userdefineRate = userdefineRate;
    }

    public boolean isMultiply() {
        return isMultiply;
    }

    public void setMultiply(boolean multiply) {
        isMultiply = multiply;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    /**
     * Both overrides only delegate to Object, so object identity, not field values, drives the
     * string form and the hash.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
