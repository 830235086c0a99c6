/*
 * Applies main-sub rules to single field values while rows are imported. getSpecialValues starts
 * from the value already produced for the current line and overrides sync date, sync status,
 * change-date and entity fields according to the main-sub parameters and the config. noNeedQuery
 * tells whether the config lists a table's field as needing no lookup. setSyncLogInfo files a
 * message in the result's tip map under the current table and the row's number.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * @desc : 特殊字段处理
 **/

public class DMMainSubSpecial {

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation guarantees it is created once.
     */
    private static class InnerClass {
        private static DMMainSubSpecial instance = new DMMainSubSpecial();
    }

    public static DMMainSubSpecial getInstance() {
        return DMMainSubSpecial.InnerClass.instance;
    }

    /**
     * 特殊字段不需要查询字典表或者其他表
     */
    public boolean noNeedQuery(String tableName, String fieldName) {
        // Each table maps to one field name, compared with case-sensitive equals; a table that is
        // not listed yields false.
        if (DMMainSubConfig.getInstance().noNeedQuerys.containsKey(tableName)) {
            return DMMainSubConfig.getInstance().noNeedQuerys.get(tableName).equals(fieldName);
        }
        return false;
    }

    /**
     * 特殊字段处理
     */
    public Object getSpecialValues(DataModelInnerParam innerParam, Object returnObject) {
        Object result = returnObject;
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String field = currentLine.getFieldName();
        String table = currentLine.getTableName();
        boolean isMainSubModel = innerParam.getImportParam().getMainSubImportParam().isMainSubModel();
        Boolean subSync = innerParam.getImportParam().getMainSubImportParam().getSubSync();
        Date syncDate = innerParam.getImportParam().getMainSubImportParam().getSyncDate();
        //同步日期,同步状态标记,更新日期
        if (DMMainSubConfig.mainSubModelFields.contains(table) && isMainSubModel) {
            if ("FSYNCDATE".equalsIgnoreCase(field)) {//同步日期
                if (subSync && syncDate != null)
                    result = syncDate;
                else
                    result = TimeServiceHelper.now();
            }
            if ("FSYNCSTATUS".equalsIgnoreCase(field)) //同步状态
                result = "1";
            // Change-date fields are replaced only when syncing sub models, using syncDate or the
            // current time if it is null. By contrast, FSYNCDATE above falls back to the current
            // time whenever sync is off.
            if (subSync && DataModelConfig.changeDateFields.contains(field)) {//更新日期
                if (syncDate != null)
                    result = syncDate;
                else
                    result = TimeServiceHelper.now();
            }
        }
        //主子模型导入时,不能同步的实体字段值置为0
        if (isMainSubModel && DMMainSubCheck.icEntityFields.contains(field)) {
            if (!DMMainSubCheck.getInstance().canSyncFields(innerParam, field, table))
                result = 0;
        }

        return result;
    }

    /**
     * 设置同步日志消息
     */
    public void setSyncLogInfo(String errorInfo, DataModelInnerParam innerParam, String curTableName) {
        Map<String, Map<String, List<Object>>> tipInfoMap = innerParam.getResult().getTipInfoMap();
        Map<String, List<Object>> stringListMap = tipInfoMap.computeIfAbsent(curTableName, t -> new LinkedHashMap<>(16));

        DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(curTableName);
        // For an unknown table, the table's bucket is still created but the message is dropped.
        // The key is the row's value of the enum's number column in upper case, and the
        // LinkedHashMap keeps numbers in arrival order.
        if (enumByTableName != null) {
            String fnumber = innerParam.getCurrentLine().getLineJsonObj().getString(enumByTableName.getFnumber().toUpperCase());
            List<Object> objects = stringListMap.computeIfAbsent(fnumber, t -> new ArrayList<>(16));
            objects.add(errorInfo);
        }
    }
}
