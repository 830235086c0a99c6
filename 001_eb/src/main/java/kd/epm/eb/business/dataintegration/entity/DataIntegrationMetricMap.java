/*
 * Turns the rows of a scheme's metric mapping entry into a list of source-to-target pairs, one per
 * row in collection order, with no filtering or checks.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A row of a scheme's metric mapping (metricmapentity): the source field and the target metric.
 */
public class DataIntegrationMetricMap {

    /**
     * 源字段
     */
    private String metricsource;

    /**
     * 目标指标
     */
    private String metrictarget;

    public String getMetricsource() {
        return metricsource;
    }

    public void setMetricsource(String metricsource) {
        this.metricsource = metricsource;
    }

    public String getMetrictarget() {
        return metrictarget;
    }

    public void setMetrictarget(String metrictarget) {
        this.metrictarget = metrictarget;
    }

    /**
     * A null collection yields an empty, modifiable list, never null; duplicate rows are kept.
     */
    public static List<DataIntegrationMetricMap> of(DynamicObjectCollection metricmapCol) {
        // Sized to the row count up front; the null test comes first because size() cannot be
        // called on null.
        List<DataIntegrationMetricMap> list = new ArrayList<>(metricmapCol == null ? 0 : metricmapCol.size());
        if (metricmapCol == null) {
            return list;
        }
        for (DynamicObject row : metricmapCol) {
            DataIntegrationMetricMap metricMap = new DataIntegrationMetricMap();
            // Both values are copied as text by their property keys.
            metricMap.setMetricsource(row.getString("metricsource"));
            metricMap.setMetrictarget(row.getString("metrictarget"));
            list.add(metricMap);
        }
        return list;
    }
}
