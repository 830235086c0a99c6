package kd.epm.eb.formplugin.bgadjust;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.model.DynamicInfoCollection;

public class CheckAdjust {

    public static void bgmbatchIsSubmitAdjust(DynamicObject[] passedBills, Map definedDimMap, DynamicInfoCollection billInfos) {
        // GAP: body to write
    }

    public static void batchIsSubmitAdjust(DynamicInfoCollection billInfos, List headDimKeys, Map customDimInfo) {
        // GAP: body to write
    }

    public static boolean bgmIsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, Object view, String itemClickBar, String formType) {
        // GAP: body to write
        return false;
    }
}
