package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlSetting;

public class BudgetAdjustCheckUtils {

    public static Map<String, BigDecimal> getAdjustValueMap(List compareDataPojoList, String value, String formType) {
        // GAP: body to write
        return null;
    }

    public static boolean checkCustomDimExist(Long modelId, Long value) {
        // GAP: body to write
        return false;
    }

    public static boolean checkAuditTrailParamRelation(Long modelId, String formType) {
        // GAP: body to write
        return false;
    }

    public static Object showMemberName(Member member) {
        // GAP: body to write
        return null;
    }

    public static Object showCtrlSet(BgControlSetting setting) {
        // GAP: body to write
        return null;
    }

    public static String showGroupName(BgControlSetting setting) {
        // GAP: body to write
        return null;
    }
}
