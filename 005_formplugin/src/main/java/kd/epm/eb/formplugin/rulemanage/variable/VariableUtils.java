/*
 * Builds the child period variables under a year-level period variable as new eb_periodvariable
 * objects, without saving them. setChildrens walks half-years, quarters and months in nested loops
 * and calls newVariable for each one. Every child gets a fresh global id at creation, which lets
 * the next level point at its parent before anything is persisted. One call adds 18 objects to
 * saves: 2 half-years, 4 quarters and 12 months.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 期间变量的公共方法
 */
public class VariableUtils {

    /** 期间类型：年 */
    public static final int PERIOD_TYPE_YEAR = 0;
    /** 期间类型：半年 */
    public static final int PERIOD_TYPE_HALF_YEAR = 1;
    /** 期间类型：季度 */
    public static final int PERIOD_TYPE_QUARTER = 2;
    /** 期间类型：月（明细） */
    public static final int PERIOD_TYPE_MONTH = 3;

    private VariableUtils() {
    }

    /**
     * 为多层级的年度变量生成下级变量：年下两个半年，每个半年下两个季度，每个季度下三个月。
     * 下级变量编码为上级编码加后缀（如 @BaseY.HF1、@BaseY.Q1、@BaseY.M01，与期间成员的后缀相同），偏移量与年度变量相同，
     * parentid 为上级变量 id；生成的变量放入 saves，由调用方保存。
     *
     * @param number      年度变量编码
     * @param name        年度变量名称
     * @param dimensionId 期间维度 id
     * @param offset      偏移（年）
     * @param saves       待保存的变量
     * @param parentId    年度变量 id
     */
    public static void setChildrens(String number, String name, String dimensionId, int offset, Set<DynamicObject> saves,
                                    Long modelId, Object userId, Long parentId) {
        // Both counters live outside the loops so numbering runs on across parents: the second
        // half-year gets Q3 and Q4, and Q4 holds M10 to M12.
        int month = 1;
        int quarter = 1;
        for (int half = 1; half <= 2; half++) {
            DynamicObject halfYear = newVariable(number + ".HF" + half,
                    ResManager.loadResFormat("%1第%2半年", "VariableUtils_0", "epm-eb-formplugin", name, half),
                    dimensionId, offset, PERIOD_TYPE_HALF_YEAR, modelId, userId, parentId);
            saves.add(halfYear);
            for (int q = 0; q < 2; q++, quarter++) {
                DynamicObject quarterVar = newVariable(number + ".Q" + quarter,
                        ResManager.loadResFormat("%1第%2季度", "VariableUtils_1", "epm-eb-formplugin", name, quarter),
                        dimensionId, offset, PERIOD_TYPE_QUARTER, modelId, userId, halfYear.getLong("id"));
                saves.add(quarterVar);
                for (int m = 0; m < 3; m++, month++) {
                    // Pads to two digits: month 3 becomes "03", and month 11 stays "11".
                    String monthNumber = month < 10 ? "0" + month : String.valueOf(month);
                    saves.add(newVariable(number + ".M" + monthNumber,
                            ResManager.loadResFormat("%1%2月", "VariableUtils_2", "epm-eb-formplugin", name, month),
                            dimensionId, offset, PERIOD_TYPE_MONTH, modelId, userId, quarterVar.getLong("id")));
                }
            }
        }
    }

    private static DynamicObject newVariable(String number, String name, String dimensionId, int offset, int periodType,
                                             Long modelId, Object userId, Long parentId) {
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        // The id is assigned here rather than on save because children read it as their parentid
        // straight away.
        variable.set("id", GlobalIdUtil.genGlobalLongId());
        variable.set("number", number);
        variable.set("name", name);
        variable.set("dimension", dimensionId);
        variable.set("periodtype", periodType);
        variable.set("grouptype", 2);
        variable.set("offset", offset);
        variable.set("createtime", new Date());
        variable.set("creater", userId);
        variable.set("model", modelId);
        // Stored as the string form of the id; for example, 123 becomes "123".
        variable.set("parentid", String.valueOf(parentId));
        return variable;
    }
}
