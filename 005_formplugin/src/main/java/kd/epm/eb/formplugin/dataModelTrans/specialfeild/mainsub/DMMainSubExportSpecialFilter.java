/*
 * Extends a table's export filter so that tables not marked for main/sub transfer export no rows,
 * while other tables keep their filter unchanged.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 主子模型导出（模型导出、模型同步、模型数据同步）时表的特殊过滤条件
 */
public class DMMainSubExportSpecialFilter {

    private static class InnerClass {
        private static DMMainSubExportSpecialFilter instance = new DMMainSubExportSpecialFilter();
    }

    public static DMMainSubExportSpecialFilter getInstance() {
        return InnerClass.instance;
    }

    private DMMainSubExportSpecialFilter() {
    }

    /**
     * 在原过滤条件上追加：不属于主子模型传输的表（表定义 isMainSubModel 不为1）不导出数据
     */
    public String addSpecialFilter(String filter, String table, DataModelExportParam dmParam) {
        if (table == null) {
            return filter;
        }
        // Tables with no enum entry, and tables whose isMainSubModel is 1, keep the original
        // filter.
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
        if (transEnum == null || transEnum.getIsMainSubModel() == 1) {
            return filter;
        }
        // " 1 != 1 " is never true, so the query returns nothing. Example: "fmodelid = 5" becomes
        // "fmodelid = 5 and  1 != 1 ", and a blank filter becomes the condition alone.
        String cond = " 1 != 1 ";
        return StringUtils.isBlank(filter) ? cond : filter + " and " + cond;
    }
}
