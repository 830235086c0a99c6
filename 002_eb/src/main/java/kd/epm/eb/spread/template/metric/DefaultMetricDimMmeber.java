/*
 * Metric-dimension member that extends the general dimension member with a dimension number, a
 * sign and a display-precision string, all kept as plain mutable fields.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;

/**
 * 指标维度信息实现类。
 *
 */
public class DefaultMetricDimMmeber extends DefaultDimMember implements IMetricDimMmeber {

    /**
     * Starts as the metric system dimension's number, so a new member is tagged with the metric
     * dimension until setDimnumber replaces it.
     */
    private String dimnumber = SysDimensionEnum.Metric.getNumber();
    private String sign;
    /**
     * Precision is kept as a string; nothing here parses or checks it.
     */
    private String decimalnum;

    @Override
    public String getDimnumber() {
        return dimnumber;
    }

    @Override
    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getDecimalnum() {
        return decimalnum;
    }

    public void setDecimalnum(String decimalnum) {
        this.decimalnum = decimalnum;
    }

}
