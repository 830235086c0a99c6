/*
 * Reads report list entries in eb_reportlistentity by template id and group id for the report
 * formulas. getRptInfo returns one field's value: a multilingual value becomes its locale text,
 * and the template data field becomes a data-unit label. getRptInfoDyc returns one query row with
 * several fields, which the date formula uses.
 */
package kd.epm.eb.ebBusiness.formula.rptformula;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RptFormulaUtil {

    /**
     * Lower-case names of the report functions, matching the names RptFormulaContext switches on.
     */
    public static final List<String> rptformulas = Collections.unmodifiableList(Arrays.asList("rptinfo", "rptdate"));

    /**
     * 获取报表信息
     *
     * @param templateId 模板ID
     * @param field      报表字段名称
     * @param groupId    groupId
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T getRptInfo(Long templateId, String field,String groupId) {
        T result = null;
        // A null or empty field returns null without querying.
        if (field == null || field.isEmpty()) {
            return result;
        }
        QFilter templateIdf = new QFilter("template", "=", templateId);
        QFilter groupIdf = new QFilter("groupid", "=", groupId);
        // The field is also the select list, so only that property is loaded. The result is null
        // when no entry matches both filters.
        DynamicObject dyc = BusinessDataServiceHelper.loadSingle("eb_reportlistentity", field, new QFilter[]{templateIdf, groupIdf});
        if (dyc != null) {
            // For the template data field, the template string is passed by reflection to
            // SpreadUtil.getSpreadModelDataUnit, with the class looked up by name through
            // TypesContainer. The returned unit is then turned into a label.
            if ("template.data".equals(field)) {
                String template = dyc.getString("template.data");
                Class<?> spreadModel = TypesContainer.getOrRegister("kd.epm.eb.ebSpread.common.util.SpreadUtil");

                try {
                    Method getSpreadModelDataUnit = spreadModel.getMethod("getSpreadModelDataUnit",String.class);
                    // The method is static, so the invoke target is null. The int result is turned
                    // into its string code for getDataUnitName.
                    int dataunit = (int) getSpreadModelDataUnit.invoke(null, template);
                    return (T)getDataUnitName(Integer.toString(dataunit));
                } catch (NoSuchMethodException e) {
                    throw new KDBizException(ResManager.loadResFormat("获取报表字段%1错误，template:%2,groupid:%3", "RptFormulaUtil_0", "epm-eb-spread", field,template,groupId));
                } catch (IllegalAccessException e) {

                    throw new KDBizException(ResManager.loadResFormat("获取报表字段%1错误，template:%2,groupid:%3", "RptFormulaUtil_0", "epm-eb-spread", field,template,groupId));
                } catch (InvocationTargetException e) {
                    throw new KDBizException(ResManager.loadResFormat("获取报表字段%1错误，template:%2,groupid:%3", "RptFormulaUtil_0", "epm-eb-spread", field,template,groupId));
                }
            }

            //OrmLocaleValue
            if (dyc.get(field) != null && dyc.get(field).getClass().getSimpleName().equals("OrmLocaleValue")) {
                result =(T) ((OrmLocaleValue)dyc.get(field)).getLocaleValue();
            }else{
                result =(T) dyc.get(field);
            }


        }
        return result;
    }

    private static String getDataUnitName(String unit){
        if(unit == null){
            return ResManager.loadKDString("元表","RptFormulaUtil_1", "epm-eb-spread");
        }
        // Codes 0, 3, 4, 6 and 8 map to localized unit labels. Any other code is returned
        // unchanged, and null gets the same label as "0".
        switch (unit){
            case "0":
                return ResManager.loadKDString("元表","RptFormulaUtil_1", "epm-eb-spread");
            case "3":
                return ResManager.loadKDString("千元表","RptFormulaUtil_2", "epm-eb-spread");
            case "4":
                return ResManager.loadKDString("万元表","RptFormulaUtil_3", "epm-eb-spread");
            case "6":
                return ResManager.loadKDString("百万元表","RptFormulaUtil_4", "epm-eb-spread");
            case "8":
                return ResManager.loadKDString("亿元表","RptFormulaUtil_5", "epm-eb-spread");
            default:
                return unit;
        }
    }

    /**
     * 获取报表信息
     *
     * @param templateId 模板ID
     * @param selectField 查询字段集合
     * @return
     */
    public static DynamicObject getRptInfoDyc(Long templateId, String selectField,String groupId) {
        // An empty select list returns null without querying.
        if (selectField == null || selectField.isEmpty()) {
            return null;
        }
        QFilter templateIdf = new QFilter("template", "=", templateId);
        QFilter groupIdf = new QFilter("groupid", "=", groupId);
        return QueryServiceHelper.queryOne("eb_reportlistentity", selectField, new QFilter[]{templateIdf, groupIdf});
    }
}
