package kd.epm.eb.business.utils;

public class DatasetCheckUtil {

    public static boolean checkQutoByTemplate(long modelId, long dataSetId) {
        // GAP: body to write
        return false;
    }

    public static boolean checkQutoByBizrule(long modelId, long dataSetId) {
        // GAP: body to write
        return false;
    }

    public static boolean checkQutoByApllyTemplate(long modelId, long dataSetId) {
        // GAP: body to write
        return false;
    }
}
