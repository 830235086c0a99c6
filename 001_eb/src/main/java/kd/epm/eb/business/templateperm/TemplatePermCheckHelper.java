/*
 * Answers two permission questions for a model: whether a template may be used for an
 * organization, where model managers pass outright and everyone else goes through the template
 * permission service, and whether any of a list of user-group ids appears as a model manager in
 * the model's permission entries.
 */
package kd.epm.eb.business.templateperm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

public class TemplatePermCheckHelper {

    /**
     * 判断是不是有模板权限
     *
     * @param model      模型
     * @param userId     用户id
     * @param templateId 模板id
     * @param entityId   组织id
     */
    public static boolean checkUserOrUserGroupTemplatePerm(Long model,Long userId, Long templateId,Long entityId) {
        boolean modelManager = ModelServiceHelper.isModelManager(model);
        if(modelManager){
            return true;
        }
        // Non-managers are checked with the template type fixed to BUDGET.
        return TemplatePermServiceHelper.checkHasTemplatePerm(model,TemplateTypeEnum.BUDGET, templateId, entityId);
    }

    public static boolean userGroupIsManager(List<Long> ids, Long model){
        // Loads every model permission header of this model once, then scans each header's entries
        // for each id.
        QFilter filter = new QFilter("model","=",model);
        DynamicObject[] modelManagerList = BusinessDataServiceHelper
                .load("epm_modelperm", "model, modelpermentry, etype, eusers",filter.toArray());
        for(Long id:ids){
            for (DynamicObject dynamicObject : modelManagerList) {
                DynamicObjectCollection modelpermentry = dynamicObject.getDynamicObjectCollection("modelpermentry");
                for (DynamicObject object : modelpermentry) {
                    String etype = object.getString("etype");
                    long userId = object.getLong("eusers.id");
                    // Only user-group entries match; an empty id list or no match at all falls
                    // through to false.
                    if (UserTypeEnum.USERGROUP.getCode().equals(etype)
                            && id.equals(userId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
