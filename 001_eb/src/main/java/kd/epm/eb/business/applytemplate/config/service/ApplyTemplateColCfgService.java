/*
 * Reads application template column settings from eb_applytemplate_colcfg, filtered by template
 * ids and, when given, by form type. getFormTypeEnumByBillType turns a bill type number into the
 * form type used in that filter. queryColCfgMap groups each column's edit type and aggregate flag
 * under template id and property type. queryColAuditTrailAllCfgByTemplateId groups each column's
 * audit trail member numbers by their use. The public query methods go through these two, which
 * share getFilters.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ApplyTemplateCfgConstants;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 申报模板列配置（eb_applytemplate_colcfg）查询服务
 */
public class ApplyTemplateColCfgService {

    private static final ApplyTemplateColCfgService INSTANCE = new ApplyTemplateColCfgService();

    private ApplyTemplateColCfgService() {
    }

    public static ApplyTemplateColCfgService getInstance() {
        return INSTANCE;
    }

    /**
     * 根据单据类型获取列配置的录入类型
     */
    public FormTypeEnum getFormTypeEnumByBillType(String number) {
        ApplyBillType billType = ApplyBillType.getBillTypeByNumber(number);
        // Collect-family types give COLLECT; audit, reject and audit-statistics types give
        // APPROVE; split types give SPLIT; every other type gives APPLY.
        switch (billType) {
            case COLLECY:
            case COLLECYVIEW:
            case COLLECTSTATISTICS:
            case COLLECTVIEWSTATISTICS:
            case OLDCOLLECY:
                return FormTypeEnum.COLLECT;
            case APPLYAUDIT:
            case COLLECYAUDIT:
            case AUDITSTATISTICS:
            case COLLECTAUDITSTATISTICS:
            case OLDAPPLYAUDIT:
            case OLDCOLLECYAUDIT:
            case REJECT:
            case APPLYREJECT:
            case COLLECTREJECT:
            case AUDIT:
                return FormTypeEnum.APPROVE;
            case SPLIT:
            case SPLITDETAIL:
            case OLDSPLIT:
                return FormTypeEnum.SPLIT;
            default:
                return FormTypeEnum.APPLY;
        }
    }

    /**
     * Both overloads delegate to queryColCfgMap, which turns each element into a Long key through
     * its toString.
     */
    public Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMapByTemplateIds(ArrayList arrayList, FormTypeEnum formTypeEnumByBillType) {
        return queryColCfgMap(arrayList, formTypeEnumByBillType);
    }

    public Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMapByTemplateIds(List templateIds, FormTypeEnum formTypeEnumByBillType) {
        return queryColCfgMap(templateIds, formTypeEnumByBillType);
    }

    public Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> queryColCfgMapByTemplateId(Long templateId, FormTypeEnum formTypeEnumByBillType) {
        List<Long> templateIds = new ArrayList<>(1);
        templateIds.add(templateId);
        // A template with no config rows still returns pre-created empty edit-type and aggregate
        // maps, while a null templateId yields null.
        return queryColCfgMap(templateIds, formTypeEnumByBillType).get(templateId);
    }

    /**
     * 查询模板各列的审计迹线成员配置：模板id -> 列key -> 审计迹线成员
     */
    public Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> queryColAuditTrailAllCfgByTemplateId(Set templateIds, FormTypeEnum billFormType) {
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> result = new HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        // One row comes back per audit trail entry line, so one template and column can span
        // several rows, which are merged into one entity.
        String fields = "applytemplateid.id as templateid,colkey,audittrailmemnum,entryentity.audittrailnum as audittrailnum,entryentity.audittrailuse as audittrailuse";
        DynamicObjectCollection rows = QueryServiceHelper.query(ApplyTemplateCfgConstants.EB_APPLYTEMPLATE_COLCFG, fields,
                getFilters(templateIds, billFormType));
        for (DynamicObject row : rows) {
            Long templateId = row.getLong("templateid");
            String colKey = row.getString("colkey");
            ApplyTemplateAtAllCfgEntity cfgEntity = result.computeIfAbsent(templateId, k -> new HashMap<>(16))
                    .computeIfAbsent(colKey, k -> new ApplyTemplateAtAllCfgEntity());
            // The page reference member is set whenever a row has one; a later row with an empty
            // value does not clear it.
            String pageRefMembNum = row.getString("audittrailmemnum");
            if (StringUtils.isNotEmpty(pageRefMembNum)) {
                cfgEntity.setPageRefMembNum(pageRefMembNum);
            }
            String auditTrailNum = row.getString("audittrailnum");
            String auditTrailUse = row.getString("audittrailuse");
            // Rows missing either the audit trail number or its use add only the page reference
            // member.
            if (StringUtils.isEmpty(auditTrailNum) || StringUtils.isEmpty(auditTrailUse)) {
                continue;
            }
            // The use code picks the field that receives the member number; an unknown code is
            // ignored, and a later row with the same use overwrites the earlier one.
            if (AuditTrailUseEnum.ADJUST_LEAF.getCode().equals(auditTrailUse)) {
                cfgEntity.setAdjustMembNum(auditTrailNum);
            } else if (AuditTrailUseEnum.ADJUST_NON_LEAF.getCode().equals(auditTrailUse)) {
                cfgEntity.setShareMembNum(auditTrailNum);
            } else if (AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(auditTrailUse)) {
                cfgEntity.setRatioMembNum(auditTrailNum);
            }
        }
        return result;
    }

    /**
     * 查询模板各列的编辑属性与聚合配置：模板id -> 配置类型 -> 列key -> 配置值
     */
    private Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMap(Collection<?> templateIds, FormTypeEnum formType) {
        Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> result = new HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        for (Object templateId : templateIds) {
            if (templateId != null) {
                // Each requested id gets empty maps up front, so ids [1, 2] with rows only for 1
                // still return an entry for 2.
                result.put(Long.valueOf(templateId.toString()), newColCfgMap());
            }
        }
        String fields = "applytemplateid.id as templateid,colkey,edittype,aggregate";
        DynamicObjectCollection rows = QueryServiceHelper.query(ApplyTemplateCfgConstants.EB_APPLYTEMPLATE_COLCFG, fields,
                getFilters(templateIds, formType));
        for (DynamicObject row : rows) {
            Long templateId = row.getLong("templateid");
            String colKey = row.getString("colkey");
            Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colCfgMap = result.computeIfAbsent(templateId, k -> newColCfgMap());
            ColCfgPropEnum editType = ColCfgPropEnum.getEnumByValue(row.getString("edittype"));
            if (editType != null) {
                // An edit type that no ColCfgPropEnum value matches leaves the column out of the
                // edit-type map.
                colCfgMap.get(ColCfgPropTypeEnum.EDIT_TYPE).put(colKey, editType);
            }
            if (isAggregate(row.getString("aggregate"))) {
                colCfgMap.get(ColCfgPropTypeEnum.AGGREGATE).put(colKey, ColCfgPropEnum.AGGREGATE);
            }
        }
        return result;
    }

    private Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> newColCfgMap() {
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colCfgMap = new HashMap<>(2);
        colCfgMap.put(ColCfgPropTypeEnum.EDIT_TYPE, new HashMap<>(16));
        colCfgMap.put(ColCfgPropTypeEnum.AGGREGATE, new HashMap<>(16));
        return colCfgMap;
    }

    private boolean isAggregate(String aggregate) {
        // The aggregate flag counts as set for the enum's AGGREGATE value, "1", or "true" in any
        // case; any other value counts as not aggregated.
        return ColCfgPropEnum.AGGREGATE == ColCfgPropEnum.getEnumByValue(aggregate)
                || "1".equals(aggregate) || "true".equalsIgnoreCase(aggregate);
    }

    private QFilter[] getFilters(Collection<?> templateIds, FormTypeEnum formType) {
        QFilter filter = new QFilter("applytemplateid", QCP.in, templateIds);
        // Without a form type, rows of all form types come back, and a column set for several form
        // types then keeps whichever row's value comes last.
        if (formType != null) {
            filter.and(new QFilter("formtype", QCP.equals, formType.getCode()));
        }
        return filter.toArray();
    }
}
