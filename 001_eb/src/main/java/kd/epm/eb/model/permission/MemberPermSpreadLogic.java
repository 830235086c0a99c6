/*
 * Builds member parent-child relations from the query rows by delegating to the static
 * MemberPermHelper.BuildPCRelation in the ebBusiness service helper package.
 */
package kd.epm.eb.model.permission;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 成员父子关系构建；逻辑与 kd.epm.eb.ebBusiness.serviceHelper.MemberPermSpreadLogic 相同，直接复用
 */
public class MemberPermSpreadLogic {

    public Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        // The class has no fields, so every instance gives the same result for the same rows.
        return kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper.BuildPCRelation(doc);
    }
}
