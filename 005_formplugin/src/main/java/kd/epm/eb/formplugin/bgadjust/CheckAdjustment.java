package kd.epm.eb.formplugin.bgadjust;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * Submit checks of the adjustment bill (bill type "1"); see {@link AdjustCheckSupport}: final
 * budgets not below zero and no repeated dimension combination.
 */
public class CheckAdjustment {

    /**
     * List submit of BG adjustment bills: only the passed bills are checked; errors go to the bill
     * infos.
     */
    public static void bgmbatchIsSubmitAdjustment(DynamicObject[] passedBills, Map definedDimMap, DynamicInfoCollection billInfos) {
        AdjustCheckSupport.checkBillInfos(billInfos, false, AdjustCheckSupport.billIds(passedBills));
    }

    /**
     * List submit of EB adjustment bills; errors go to the bill infos.
     */
    public static void batchIsSubmitAdjustment(DynamicInfoCollection billInfos, List headDimKeys, Map customDimInfo) {
        AdjustCheckSupport.checkBillInfos(billInfos, false, null);
    }

    /**
     * Check of the adjustment bill open in the edit form; shows the errors and returns whether
     * there are any.
     */
    public static boolean bgmIsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, Object view, String itemClickBar, String formType) {
        return AdjustCheckSupport.checkEditForm(dataModel, view, itemClickBar, false);
    }
}
