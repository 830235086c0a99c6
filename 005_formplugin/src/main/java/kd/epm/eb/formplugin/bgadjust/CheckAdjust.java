package kd.epm.eb.formplugin.bgadjust;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * Submit checks of the transfer bill (bill type "2"); see {@link AdjustCheckSupport}: final budgets
 * not below zero, no repeated dimension combination, and every transfer group adding up to zero.
 */
public class CheckAdjust {

    /**
     * List submit of BG transfer bills: only the passed bills are checked; errors go to the bill
     * infos.
     */
    public static void bgmbatchIsSubmitAdjust(DynamicObject[] passedBills, Map definedDimMap, DynamicInfoCollection billInfos) {
        AdjustCheckSupport.checkBillInfos(billInfos, true, AdjustCheckSupport.billIds(passedBills));
    }

    /**
     * List submit of EB transfer bills; errors go to the bill infos.
     */
    public static void batchIsSubmitAdjust(DynamicInfoCollection billInfos, List headDimKeys, Map customDimInfo) {
        AdjustCheckSupport.checkBillInfos(billInfos, true, null);
    }

    /**
     * Check of the transfer bill open in the edit form; shows the errors and returns whether there
     * are any.
     */
    public static boolean bgmIsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, Object view, String itemClickBar, String formType) {
        return AdjustCheckSupport.checkEditForm(dataModel, view, itemClickBar, true);
    }
}
