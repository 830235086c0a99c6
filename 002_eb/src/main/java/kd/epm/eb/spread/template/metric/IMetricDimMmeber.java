/*
 * Contract for a member of the metric dimension, adding a dimension number, unit sign, display
 * precision and usage mode to the general dimension member.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 指标维度成员接口类。
 *
 */
public interface IMetricDimMmeber extends IDimensionMember {

    /**
     * @return 维度标识
     */
    String getDimnumber();

    void setDimnumber(String dimnumber);

    /**
     *
     * @return 指标单位
     */
    String getSign();

    void setSign(String sign);

    /**
     *
     * @return 指标显示精度
     */
    String getDecimalnum();

    void setDecimalnum(String decimalnum);

    /**
     * 指标使用方式
     * @return
     */
    String getUse();

    void setUse(String use);
}
