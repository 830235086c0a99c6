/*
 * Stops an import into an existing model when a dimension in the import file has the same number
 * as a dimension in the target model but a different member model. The check runs on the JSON that
 * is already parsed and stored on the import parameter, so it does nothing until the file has been
 * read. It gathers every conflicting number first, then throws one business exception that names
 * them all. The singleton has no mutable state.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入到已有模型时，检查目标模型中已在使用的维度
 */
public class DataModelOlapCheck {

    private static final Log log = LogFactory.getLog(DataModelOlapCheck.class);

    private static class InnerClass {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialization makes this thread-safe.
         */
        private static DataModelOlapCheck instance = new DataModelOlapCheck();
    }

    public static DataModelOlapCheck getInstance() {
        return InnerClass.instance;
    }

    private DataModelOlapCheck() {
    }

    /**
     * 文件中的维度与目标模型中同编码的维度，成员类型（成员表单）必须相同：目标维度的成员已在数据中使用，不能换成另一类成员
     */
    public void checkAlreadyUsedDimen(DataModelImportParam importParam, DataModelGlobalParam globlaParams) {
        // A new model (isExist false) or an unparsed file means there is nothing to compare, so
        // the method returns without error.
        if (importParam == null || !importParam.isExist() || importParam.getJsonAllObject() == null) {
            return;
        }
        JSONObject dimForm = importParam.getJsonAllObject().getJSONObject(DataModelTransEnum.dimension.getFormID());
        JSONArray dimRows = dimForm == null ? null : dimForm.getJSONArray(DataModelTransEnum.dimension.getTableName());
        // Row 0 is the header, so a size of 0 or 1 means there are no dimension rows.
        if (dimRows == null || dimRows.size() <= 1) {
            return;
        }
        // If the target model has no cache helper, the whole check is skipped rather than failed.
        IModelCacheHelper modelCacheHelper = DataModelImportGetNewValue.getInstance().getModelCacheHelper(importParam.getToModelID());
        if (modelCacheHelper == null) {
            return;
        }
        // Conflicts are collected instead of thrown on first sight, so a single message lists
        // every offending dimension.
        List<String> conflicts = new ArrayList<>(4);
        // 第一行是表头
        for (int i = 1; i < dimRows.size(); i++) {
            JSONObject row = dimRows.getJSONObject(i);
            String number = row == null ? null : row.getString("FNUMBER");
            String memberModel = row == null ? null : row.getString("FMEMBERMODEL");
            // Rows without a number or a member model are skipped; they are never treated as
            // conflicts.
            if (StringUtils.isBlank(number) || StringUtils.isBlank(memberModel)) {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(number);
            // The comparison ignores case, and a dimension that is missing from the target or has
            // a null member model passes. Example: file "A" with model "m" against target "M"
            // passes; against target "n", number "A" is recorded.
            if (dimension != null && dimension.getMemberModel() != null && !memberModel.equalsIgnoreCase(dimension.getMemberModel())) {
                conflicts.add(number);
            }
        }
        if (!conflicts.isEmpty()) {
            DataModelUtil.doLog("checkAlreadyUsedDimen: " + conflicts, log);
            // Numbers are joined with commas, e.g. conflicts [A, B] fill %1 with "A,B".
            throw new KDBizException(ResManager.loadResFormat("目标体系中已存在维度 %1，与导入文件中的维度类型不同，不能导入。",
                    "DataModelOlapCheck_0", "epm-eb-formplugin", String.join(",", conflicts)));
        }
    }
}
