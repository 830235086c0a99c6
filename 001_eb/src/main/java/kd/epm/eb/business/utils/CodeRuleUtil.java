/*
 * Gets a generated code for an entity. Each call looks up the platform's ICodeRuleService through
 * ServiceFactory and asks it for the number whose rule conditions match the given bill data.
 */
package kd.epm.eb.business.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/**
 * 编码规则工具
 */
public class CodeRuleUtil {

    /**
     * 按实体的编码规则生成编码
     *
     * @param key           实体编码
     * @param dynamicObject 用于匹配编码规则条件的单据数据
     * @return 编码规则生成的编码
     */
    public static String getCodeRuleNumber(String key, DynamicObject dynamicObject) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return service.getNumber(key, dynamicObject, null);
    }
}
