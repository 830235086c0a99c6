/*
 * Gets the platform code-rule service from ServiceFactory by the name in the ICodeRuleService
 * constant and asks it for document numbers. Numbers can be requested for one entity object, for a
 * list of objects, or for the object a DynamicObjectBuilder produces.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/**
 * 得到单据编码
 */
public class CodeRuleServiceUtils {

    /**
     * Service name passed to ServiceFactory.getService; it matches the interface name and is used
     * by every lookup in this class.
     */
    public static final String ICodeRuleService = "ICodeRuleService";

    /**
     * 得到单据编号
     * @param entityNameString 实体名称
     * @param dynamicObject 实体对象
     * @return String
     */
    public static String getNumber(String entityNameString, DynamicObject dynamicObject) {
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService);
        return codeRuleService.getNumber(entityNameString, dynamicObject, null);
    }

    /**
     * 得到单据编号列表
     * @param entityNameString 实体名称
     * @param dynamicObjectList 实体对象
     * @return List<String>
     */
    public static List<String> getNumberStringList(String entityNameString, List<DynamicObject> dynamicObjectList) {
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService);
        return codeRuleService.getNumbers(entityNameString, dynamicObjectList);
    }

    /**
     * 得到编号
     *
     * @param dynamicObjectBuilder 实体构建
     * @return String
     */
    public static String getNumberStringList(DynamicObjectBuilder dynamicObjectBuilder) {
        // Returns one number: the builder's entity name and built object are passed to getNumber.
        return getNumber(dynamicObjectBuilder.getEntityNameString(), dynamicObjectBuilder.toDynamicObject());
    }

}
