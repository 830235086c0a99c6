/*
 * Keeps a template's column configuration in step with its current columns, as one record per form
 * type and column key. createDefaultCfg first deletes records whose keys are no longer present. It
 * then reads what is left and saves only the missing form type and column pairs, each with the
 * default edit type. Existing records are never overwritten, so a repeated call with the same
 * columns saves nothing new.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ApplyTemplateCfgConstants;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;

/**
 * 申报模板配置服务：按模板的表单列生成默认列配置.
 */
public class ApplyTemplateCfgService {

    private static final ApplyTemplateCfgService INSTANCE = new ApplyTemplateCfgService();

    private ApplyTemplateCfgService() {
    }

    public static ApplyTemplateCfgService getInstance() {
        return INSTANCE;
    }

    /**
     * 为模板的每种单据类型、每一列生成默认列配置：已存在的配置保留，已删除的列的配置一并删除.
     */
    public void createDefaultCfg(Long templateId, String templateNumber, ColumnList columnList) {
        // A missing template id or column list leaves the stored configuration untouched.
        if (templateId == null || templateId == 0L || columnList == null || columnList.getColumns() == null) {
            return;
        }
        // Keys are collected into a set, so duplicate or null keys produce no extra records.
        Set<String> colKeys = new HashSet<>(16);
        for (BaseColumn column : columnList.getColumns()) {
            if (column != null && column.getKey() != null) {
                colKeys.add(column.getKey());
            }
        }
        QFilter templateFilter = new QFilter("applytemplateid", QCP.equals, templateId);
        // 列已不存在的配置删除
        QFilter removeFilter = new QFilter("applytemplateid", QCP.equals, templateId);
        // With no usable column keys, the extra condition is skipped and every record of the
        // template is deleted.
        if (!colKeys.isEmpty()) {
            removeFilter.and(new QFilter("colkey", QCP.not_in, colKeys));
        }
        DeleteServiceHelper.delete(ApplyTemplateCfgConstants.EB_APPLYTEMPLATE_COLCFG, removeFilter.toArray());

        // Queried after the delete, so removed records are not counted as existing.
        DynamicObjectCollection existCfgs = QueryServiceHelper.query(ApplyTemplateCfgConstants.EB_APPLYTEMPLATE_COLCFG,
                "colkey,formtype", templateFilter.toArray());
        Set<String> existKeys = new HashSet<>(16);
        for (DynamicObject cfg : existCfgs) {
            // formtype#colkey identifies one record and matches the key built in the loop below.
            existKeys.add(cfg.getString("formtype") + "#" + cfg.getString("colkey"));
        }
        String defaultEditType = getDefaultEditType();
        List<DynamicObject> toSave = new ArrayList<>(16);
        // With two form types, columns a and b, and only the first form type's record for a
        // present, three records are saved.
        for (FormTypeEnum formType : FormTypeEnum.values()) {
            for (String colKey : colKeys) {
                if (existKeys.contains(formType.getCode() + "#" + colKey)) {
                    continue;
                }
                ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
                entity.setApplytemplateid(templateId);
                entity.setApplytemplatenumber(templateNumber);
                entity.setColkey(colKey);
                entity.setFormtype(formType.getCode());
                entity.setEdittype(defaultEditType);
                toSave.add(entity.convertToDynamic());
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The first edit-type property flagged as default, in ColCfgPropEnum's declaration order,
     * wins; WRITE is used when none is flagged.
     */
    private String getDefaultEditType() {
        for (ColCfgPropEnum prop : ColCfgPropEnum.values()) {
            if (ColCfgPropTypeEnum.EDIT_TYPE.getKey().equals(prop.getType()) && prop.getDefault()) {
                return prop.getValue();
            }
        }
        return ColCfgPropEnum.WRITE.getValue();
    }
}
