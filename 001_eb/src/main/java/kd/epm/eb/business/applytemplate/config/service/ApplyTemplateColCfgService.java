package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Map;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import java.util.List;

public class ApplyTemplateColCfgService {

    public static ApplyTemplateColCfgService getInstance() {
        // GAP: body to write
        return null;
    }

    public FormTypeEnum getFormTypeEnumByBillType(String number) {
        // GAP: body to write
        return null;
    }

    public Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMapByTemplateIds(ArrayList arrayList, FormTypeEnum formTypeEnumByBillType) {
        // GAP: body to write
        return null;
    }

    public Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> queryColAuditTrailAllCfgByTemplateId(Set templateIds, FormTypeEnum billFormType) {
        // GAP: body to write
        return null;
    }

    public Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> queryColCfgMapByTemplateId(Long templateId, FormTypeEnum formTypeEnumByBillType) {
        // GAP: body to write
        return null;
    }

    public Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMapByTemplateIds(List templateIds, FormTypeEnum formTypeEnumByBillType) {
        // GAP: body to write
        return null;
    }
}
