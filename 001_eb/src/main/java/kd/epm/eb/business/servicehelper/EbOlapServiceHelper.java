package kd.epm.eb.business.servicehelper;

import java.util.Map;
import kd.bos.olap.dataSources.SelectCommandInfo;

public class EbOlapServiceHelper {

    public static EbBatchSave getBatchSave() {
        // GAP: body to write
        return null;
    }

    public static Map<String, Object> queryData(SelectCommandInfo commandInfo, String cubeNumber) {
        // GAP: body to write
        return null;
    }
}
