/*
 * Copies the tip information gathered during import, keyed by table and then by record number,
 * into the main/sub import parameter's error descriptions, keyed by form id and then by number. It
 * merges into existing maps and sets rather than replacing them, so repeated calls accumulate.
 * Duplicate texts collapse because descriptions are stored as strings in sets.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubImportParam;

/**
 * 导入成功（未中断）时，把按表、按编码收集的数据提示记到主子模型导入参数的错误描述中（按表单、按编码）
 */
public class DMSpecialFeildModel {

    private static class InnerClass {
        private static DMSpecialFeildModel instance = new DMSpecialFeildModel();
    }

    public static DMSpecialFeildModel getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFeildModel() {
    }

    public void updateModelError(DataModelInnerParam innerParam) {
        if (innerParam == null || innerParam.getResult() == null || innerParam.getImportParam() == null) {
            return;
        }
        Map<String, Map<String, List<Object>>> tipInfoMap = innerParam.getResult().getTipInfoMap();
        if (tipInfoMap == null || tipInfoMap.isEmpty()) {
            return;
        }
        DMMainSubImportParam mainSubImportParam = innerParam.getImportParam().getMainSubImportParam();
        if (mainSubImportParam == null) {
            return;
        }
        for (Map.Entry<String, Map<String, List<Object>>> tableEntry : tipInfoMap.entrySet()) {
            // Tables with no form id are dropped; several tables of one form merge under that form
            // id.
            String formId = DataModelTransEnum.getFormIDByTableName(tableEntry.getKey());
            if (formId == null || tableEntry.getValue() == null) {
                continue;
            }
            Map<String, Set<String>> numberDescs = mainSubImportParam.getErrorTransFormDataDesc()
                    .computeIfAbsent(formId, t -> new HashMap<>(16));
            for (Map.Entry<String, List<Object>> numberEntry : tableEntry.getValue().entrySet()) {
                // Each number gets a set even when its list is null, so the number appears with no
                // descriptions.
                Set<String> descs = numberDescs.computeIfAbsent(numberEntry.getKey(), t -> new HashSet<>(16));
                if (numberEntry.getValue() != null) {
                    // String.valueOf turns a null info into "null" instead of failing.
                    numberEntry.getValue().forEach(info -> descs.add(String.valueOf(info)));
                }
            }
        }
    }
}
