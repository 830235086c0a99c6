package kd.epm.eb.business.combinoffset;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.model.BgData;

public class OffsetHelper {

    public static List<BgData> getBgDataFromOffsetEntryObjects(Collection collection, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }

    public static Object getInfo(List list) {
        // GAP: body to write
        return null;
    }

    public static List<BgData> getBgDataFromOffsetEntries(List offsetEntries, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }

    public static List<BgData> mergeBgdatas(List bgDataToSave, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }

    public static Map<String, Set<String>> validatePermission(List bgDataToSave, DataPermTypeEnum dataPermTypeEnum, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }

    public static void saveBgdataToOlap(List mergeBgdatas, IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
    }

    public static boolean validateRule(OffsetRule rule) {
        // GAP: body to write
        return false;
    }
}
