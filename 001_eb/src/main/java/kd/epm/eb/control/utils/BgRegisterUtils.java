package kd.epm.eb.control.utils;

import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;

public class BgRegisterUtils {

    public static String[] queryRegisterBizUnit(Object entityNumber) {
        // GAP: body to write
        return null;
    }

    public static Object[] getBizUnit(LogStats stats, IControlParameter parameter, String[] props) {
        // GAP: body to write
        return null;
    }

    public static void checkDefaultProps(LogStats stats, Object[] objProps, String[] props) {
        // GAP: body to write
    }

    public static BizModel isMultiControl(String[] props) {
        // GAP: body to write
        return null;
    }

    public static Map<String, Object[]> getBizUnitBatch(Object parameter, String[] props) {
        // GAP: body to write
        return null;
    }

    public static void checkHasDefaultSet(IControlParameter parameter, String[] props, LogStats stats) {
        // GAP: body to write
    }

    public static String getFieldName(MainEntityType entityType, String billField) {
        // GAP: body to write
        return null;
    }
}
