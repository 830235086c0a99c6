package kd.epm.eb.olap.impl.metadata;

import java.util.List;
import java.util.Map;
import kd.epm.eb.olap.api.metadata.IOlapData;

public class OlapData {

    public static IOlapData of(long userId, Long busModelId, long datasetId, String[] values, Map dimensionMap, List cells) {
        // GAP: body to write
        return null;
    }
}
