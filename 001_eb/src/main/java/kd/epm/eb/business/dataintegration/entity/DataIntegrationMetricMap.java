package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataIntegrationMetricMap {

    public static List<DataIntegrationMetricMap> of(DynamicObjectCollection metricmapCol) {
        // GAP: body to write
        return null;
    }

    public String getMetrictarget() {
        // GAP: body to write
        return null;
    }

    public String getMetricsource() {
        // GAP: body to write
        return null;
    }
}
