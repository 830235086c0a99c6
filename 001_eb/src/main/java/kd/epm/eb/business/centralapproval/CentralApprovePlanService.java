/*
 * Reads centralized approval plans (eb_centralappplan) of a model and maps each loaded row to an
 * ApprovePlan. getApprovePlanCfgByNumbers builds the query filter, and toApprovePlan copies the
 * header fields, the template and central-plan references, and the approver rows grouped by
 * approver type. getRows and getRefId shield the mapping from absent entry collections and empty
 * references. The class holds no state and is used as a singleton.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CenClassifyTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集中审批方案配置（eb_centralappplan）：待上报模板、集中审批时的归口方案、审批人设置
 */
public class CentralApprovePlanService {

    private static final String ENTITY = "eb_centralappplan";

    /**
     * Property list passed to load; every field toApprovePlan reads, including the entry fields,
     * must appear here.
     */
    private static final String FIELDS = "id, number, name, model, iscenapprove, classifytype,"
            + " templateentity.template, centralplanentity.centralplan,"
            + " approverentity.auditortype, approverentity.auditorrange, approverentity.billorgkey,"
            + " approverentity.wfrole, approverentity.relationtype, approverentity.referenceperson,"
            + " approverentity.person";

    private static final CentralApprovePlanService INSTANCE = new CentralApprovePlanService();

    public static CentralApprovePlanService getInstance() {
        return INSTANCE;
    }

    private CentralApprovePlanService() {
    }

    /**
     * 体系下的审批方案；编码为空时取全部
     */
    public List<ApprovePlan> getApprovePlanCfgByNumbers(Set<String> numbers, Long modelId) {
        List<ApprovePlan> plans = new ArrayList<>(16);
        // A null set means no number filter and returns every plan of the model; an empty set
        // means none and returns an empty list without a query.
        if (numbers != null && numbers.isEmpty()) {
            return plans;
        }
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        if (numbers != null) {
            filter.and(new QFilter("number", QCP.in, numbers));
        }
        // Plans come back sorted by number.
        DynamicObject[] planObjs = BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray(), "number");
        if (planObjs == null) {
            return plans;
        }
        for (DynamicObject planObj : planObjs) {
            plans.add(toApprovePlan(planObj));
        }
        return plans;
    }

    private ApprovePlan toApprovePlan(DynamicObject planObj) {
        ApprovePlan plan = new ApprovePlan();
        plan.setId(planObj.getLong("id"));
        plan.setNumber(planObj.getString("number"));
        plan.setName(planObj.getString("name"));
        plan.setCenApprove(planObj.getBoolean("iscenapprove"));
        plan.setTypeEnum(CenClassifyTypeEnum.getTypeByNumber(planObj.getString("classifytype")));
        List<Long> templates = new ArrayList<>(8);
        // An empty template reference is added as null, because getRefId here returns null rather
        // than 0.
        for (DynamicObject row : getRows(planObj, "templateentity")) {
            templates.add(getRefId(row, "template"));
        }
        plan.setTemplates(templates);
        List<Long> centralPlans = new ArrayList<>(8);
        for (DynamicObject row : getRows(planObj, "centralplanentity")) {
            centralPlans.add(getRefId(row, "centralplan"));
        }
        plan.setCentralPlans(centralPlans);
        Map<ApproverTypeEnum, List<ApproverDto>> approvers = new HashMap<>(4);
        for (DynamicObject row : getRows(planObj, "approverentity")) {
            // Rows whose approver type value matches no ApproverTypeEnum are skipped entirely.
            ApproverTypeEnum type = ApproverTypeEnum.getApproverEnumByValue(row.getString("auditortype"));
            if (type == null) {
                continue;
            }
            ApproverDto dto = new ApproverDto();
            dto.setAuditortype(row.getString("auditortype"));
            dto.setAuditorrange(row.getString("auditorrange"));
            dto.setBillorgkey(row.getString("billorgkey"));
            dto.setWfrole(getRefId(row, "wfrole"));
            dto.setRelationtype(row.getString("relationtype"));
            dto.setReferenceperson(row.getString("referenceperson"));
            // The relation enum is set only when relationtype holds text; non-numeric text throws
            // NumberFormatException and ends the load.
            if (StringUtils.isNotEmpty(row.getString("relationtype"))) {
                dto.setRelation(ApproverRelationEnum.getByValue(Integer.parseInt(row.getString("relationtype"))));
            }
            dto.setPerson(getRefId(row, "person"));
            // Dtos are grouped by type in row order, so a plan with two PERSON rows and one RELATE
            // row maps PERSON to two dtos and RELATE to one.
            approvers.computeIfAbsent(type, f -> new ArrayList<>(4)).add(dto);
        }
        plan.setApprovers(approvers);
        return plan;
    }

    /**
     * Returns an empty collection for an absent entry, so the loops above need no null check.
     */
    private DynamicObjectCollection getRows(DynamicObject obj, String entry) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
        return rows == null ? new DynamicObjectCollection() : rows;
    }

    /**
     * Returns null, not 0, when the property holds neither a reference object nor a number.
     */
    private Long getRefId(DynamicObject row, String prop) {
        Object value = row.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
