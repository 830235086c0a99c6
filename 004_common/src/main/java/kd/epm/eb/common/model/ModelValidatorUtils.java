/*
 * Checks a model's name before saving: it returns a localized error message when the name is empty
 * or already used by another epm_model record, and null when both checks pass.
 */
package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ModelValidatorUtils {
    
    /**
     * 判断模型名称是否存在。
     * 1、为空不能保存
     * 2、同名不能保存
     *
     * @param model 模型信息
     * @return 错误消息
     */
    public static String exitsName(DynamicObject model) {
        // A null name stays null so that the empty check rejects it.
        String name = model.get("name") == null ? null : String.valueOf(model.get("name"));
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString(
                    "名称不能为空。",
                    "BgmdModelSaveValidator_1",
                    "epm-eb-cube",
                    new Object[0]);
        }
        Long modelId = model.getLong("id");
        // Only the input is trimmed, so an input of " Budget" clashes with a stored "Budget".
        QFilter filter = new QFilter("name", "=", name.trim());
        // A model that already has an id is excluded from the search, so re-saving it under its
        // own name is not reported as a duplicate.
        if (IDUtils.isNotNull(modelId)) {
            filter.and(new QFilter("id", "!=", modelId));
        }
        if (QueryServiceHelper.exists("epm_model", new QFilter[]{filter})) {
            return ResManager.loadKDString(
                    "存在相同的名称",
                    "BgmdModelSaveValidator_8",
                    "epm-eb-cube",
                    new Object[0]);
        }
        return null;
    }
    
    
}
