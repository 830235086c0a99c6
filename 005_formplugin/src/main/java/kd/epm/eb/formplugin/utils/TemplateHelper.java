package kd.epm.eb.formplugin.utils;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class TemplateHelper {

    public static Map<String, String> getF7ItemMap(String keyStr, String id, String name, String number, String dimId, String dimName, String dimNum, String dseq) {
        // GAP: body to write
        return null;
    }

    public static Map<String, List<String>> getRowColDimMemsMap(ITemplateModel templateModel) {
        // GAP: body to write
        return null;
    }

    public static boolean updateDimProperty(ITemplateModel templateModel) {
        // GAP: body to write
        return false;
    }

    public static Map<String, Integer> getDimPosMap(List rowHeaders) {
        // GAP: body to write
        return null;
    }

    public static String getDimNumByPos(Map map, int relativecol) {
        // GAP: body to write
        return null;
    }

    public static boolean checkPropertyCell(ECell cell) {
        // GAP: body to write
        return false;
    }

    public static Map<String, List<PropertyObj>> reloadHeadDimensionPropertys(Long modelId, Map dimPropertys) {
        // GAP: body to write
        return null;
    }

    public static void setPropertyCellUserObject(ECell propertyCell, String value, String value2, String number, String name, String propertyNum) {
        // GAP: body to write
    }

    public static List<Map<String, String>> getF7itemsByPropertyObj(Map dimPropertys, Long modelId) {
        // GAP: body to write
        return null;
    }

    public static List<Long> isExistsPropertySetDy(Long templateid) {
        // GAP: body to write
        return null;
    }

    public static List<Map<String, String>> getF7ItemByDy(DynamicObject dynamicObject) {
        // GAP: body to write
        return null;
    }

    public static void delDimproperty(List list) {
        // GAP: body to write
    }

    public static DynamicObject createDimPropertyDy(List f7items, Long templateid, String areaRange, Long modelId) {
        // GAP: body to write
        return null;
    }

    public static DynamicObject modifyDimPropertyDy(List f7items, DynamicObject dimPropertySetDy) {
        // GAP: body to write
        return null;
    }
}
