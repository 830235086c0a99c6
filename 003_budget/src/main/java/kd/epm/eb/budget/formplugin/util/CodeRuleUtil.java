/*
 * Produces numbers for new records, either from the platform code-rule service for an entity or by
 * appending time-based suffixes to a parent member's number.
 */
package kd.epm.eb.budget.formplugin.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 功能描述：
 *      实现编码规则的获取
 */
public class CodeRuleUtil {

    /**
     * @param entityNumber 实体编码
     * @param property     设置为当前系统时间的属性，可为空
     * @return 返回编码规则生成的编码
     */
    public static String getCodeRuleNumber(String entityNumber, String property) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // An empty object of the entity is built so the code-rule service has data to evaluate.
        // When property is given, it is first stamped with the current system time.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getCurrentSystemTime());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    /**
     * @description 获得指定的父成员的子成员的码值；
     * 子成员码值为父成员码值加上当前时间毫秒数与序号之和
     */
    public static String[] getDimMembNumber(String entityNumber, DynamicObject member, int num) {
        String parentNum = member.getString("number");
        // All numbers share one timestamp and differ by index. Parent A01 at 1000 ms with num 2
        // gives A011000 and A011001. A num of 0 gives an empty array.
        long timeMillis = System.currentTimeMillis();
        String[] numbers = new String[num];
        for (int i = 0; i < num; i++) {
            numbers[i] = parentNum + (timeMillis + i);
        }
        return numbers;
    }

}
