/*
 * Reads approval-plan settings and centralized schemes (eb_centralscheme), and turns approver
 * settings into user ids. Plans are read through CentralApprovePlanService. Schemes are loaded
 * with BusinessDataServiceHelper, and addRange expands their account and entity rows through the
 * model cache of each scheme's own model. getApprovers resolves one approver type over a list of
 * ApproverDto, querying workflow roles or reading reference persons from an ApproveBill.
 * getPlanByWorkFlow loads the bill named by a workflow business key and returns its waiting plan
 * numbers. The class holds no state and is used as a singleton through getInstance.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.ReferencePersonEnum;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 审批方案工具类：审批方案、归口方案（eb_centralscheme）及审批人
 */
public class ApprovePlanUtil {

    private static final String CENTRAL_SCHEME = "eb_centralscheme";

    /**
     * Property list passed to load in getCentralSchemes; every property that method reads,
     * including the entry fields, must be listed here.
     */
    private static final String SCHEME_FIELDS = "id, number, name, status, modifier, modifydate, model, bizrange,"
            + " entitynumber, entryentity1.accountnumber, entryentity1.accountscope,"
            + " entryentity2.entitynumber1, entryentity2.checker";

    private static final ApprovePlanUtil INSTANCE = new ApprovePlanUtil();

    public static ApprovePlanUtil getInstance() {
        return INSTANCE;
    }

    private ApprovePlanUtil() {
    }

    /**
     * A null set returns every plan of the model; an empty set returns an empty list without a
     * query, as CentralApprovePlanService decides.
     */
    public List<ApprovePlan> getApprovePlansByNumber(Set<String> numbers, Long modelId) {
        return CentralApprovePlanService.getInstance().getApprovePlanCfgByNumbers(numbers, modelId);
    }

    /**
     * 审批方案分类名称；未分类时为空
     */
    public String getApprovePlanClassifyName(ApprovePlan approvePlan) {
        if (approvePlan == null || approvePlan.getTypeEnum() == null) {
            return null;
        }
        return approvePlan.getTypeEnum().getName();
    }

    public List<CentralScheme> getCentralSchemesByModelId(Long modelId) {
        // Loads every scheme of the model without keeping expanded members, so only the id sets of
        // accounts and entities are filled.
        return getCentralSchemes(new QFilter("model", QCP.equals, modelId), false);
    }

    public List<CentralScheme> getCentralSchemesById(List<Long> schemeIds, boolean withMembers) {
        // A null or empty id list returns an empty list without querying.
        if (schemeIds == null || schemeIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        return getCentralSchemes(new QFilter("id", QCP.in, schemeIds), withMembers);
    }

    /**
     * 归口方案。
     * <p>
     * Account and entity ranges are expanded to member ids through the model cache; with
     * withMembers the expanded members themselves are kept as well.
     */
    public List<CentralScheme> getCentralSchemes(QFilter qFilter, boolean withMembers) {
        List<CentralScheme> schemes = new ArrayList<>(16);
        // A null qFilter passes a null filter array to load.
        DynamicObject[] schemeObjs = BusinessDataServiceHelper.load(CENTRAL_SCHEME, SCHEME_FIELDS,
                qFilter == null ? null : qFilter.toArray());
        if (schemeObjs == null) {
            return schemes;
        }
        for (DynamicObject schemeObj : schemeObjs) {
            CentralScheme scheme = new CentralScheme();
            scheme.setId(schemeObj.getLong("id"));
            scheme.setNumber(schemeObj.getString("number"));
            scheme.setName(schemeObj.getString("name"));
            scheme.setStatus(schemeObj.getBoolean("status"));
            scheme.setModifier(getRefId(schemeObj, "modifier"));
            scheme.setModifyDate(schemeObj.getDate("modifydate"));
            scheme.setBizRangeId(getRefId(schemeObj, "bizrange"));
            DynamicObject centralEntity = schemeObj.getDynamicObject("entitynumber");
            // The cache is opened per scheme from the scheme's own model, so schemes of different
            // models in one load are expanded against their own members.
            Long modelId = getRefId(schemeObj, "model");
            // Without a model no cache is opened, and addRange then keeps only the raw ids of the
            // referenced members.
            IModelCacheHelper modelCache = IDUtils.isNull(modelId) ? null : ModelCacheContext.getOrCreate(modelId);
            if (centralEntity != null) {
                scheme.setCentralEntity(centralEntity.getLong("id"));
                // The central entity id is set even when the cache has no member for it; only the
                // Member object depends on the cache.
                if (modelCache != null) {
                    Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), centralEntity.getLong("id"));
                    if (member != null) {
                        scheme.setCentralEntityMember(member);
                    }
                }
            }
            DynamicObjectCollection accountRows = schemeObj.getDynamicObjectCollection("entryentity1");
            if (accountRows != null) {
                for (DynamicObject row : accountRows) {
                    DynamicObject account = row.getDynamicObject("accountnumber");
                    if (account == null) {
                        continue;
                    }
                    // An empty scope means the account alone (RangeEnum.ONLY); a non-numeric scope
                    // throws NumberFormatException and ends the whole load.
                    int scope = StringUtils.isEmpty(row.getString("accountscope")) ? RangeEnum.ONLY.getIndex()
                            : Integer.parseInt(row.getString("accountscope"));
                    addRange(modelCache, SysDimensionEnum.Account.getNumber(), account, scope,
                            scheme.getAccounts(), withMembers ? scheme.getAccountMembers() : null);
                }
            }
            DynamicObjectCollection entityRows = schemeObj.getDynamicObjectCollection("entryentity2");
            if (entityRows != null) {
                for (DynamicObject row : entityRows) {
                    DynamicObject entity = row.getDynamicObject("entitynumber1");
                    if (entity != null) {
                        // Entity rows have no scope column and are always expanded with
                        // RangeEnum.ALL.
                        addRange(modelCache, SysDimensionEnum.Entity.getNumber(), entity, RangeEnum.ALL.getIndex(),
                                scheme.getEntities(), withMembers ? scheme.getEntityMembers() : null);
                    }
                    // Checkers are read from every entity row, including rows whose entity is
                    // empty, and all go into the scheme's single approver collection.
                    DynamicObjectCollection checkers = row.getDynamicObjectCollection("checker");
                    if (checkers != null) {
                        for (DynamicObject checker : checkers) {
                            DynamicObject user = checker.getDynamicObject("fbasedataid");
                            if (user != null) {
                                scheme.getApprovers().add(user.getLong("id"));
                            }
                        }
                    }
                }
            }
            schemes.add(scheme);
        }
        return schemes;
    }

    /**
     * Expands one referenced member into ids by dimension number and scope. For example, an
     * account with scope ALL whose cache range returns three members adds those three ids and,
     * when members is not null, the three Member objects.
     */
    private void addRange(IModelCacheHelper modelCache, String dimNumber, DynamicObject memberObj, int scope,
                          Set<Long> ids, List<Member> members) {
        // With no cache, only the member's own id is recorded and no Member object is added.
        if (modelCache == null) {
            ids.add(memberObj.getLong("id"));
            return;
        }
        List<Member> rangeMembers = modelCache.getMember(dimNumber, memberObj.getString("number"), scope);
        // An empty expansion falls back to the raw id, so the id set is never left without the
        // referenced member; the members list gets nothing in this case.
        if (rangeMembers == null || rangeMembers.isEmpty()) {
            ids.add(memberObj.getLong("id"));
            return;
        }
        for (Member member : rangeMembers) {
            ids.add(member.getId());
            if (members != null) {
                members.add(member);
            }
        }
    }

    /**
     * Accepts either a loaded reference object or a plain number and returns 0 when the property
     * holds neither.
     */
    private Long getRefId(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * 审批单当前节点待审的审批方案编码（逗号分隔）
     */
    public String getPlanByWorkFlow(String businessKey, String curNode) {
        // An empty business key returns null without a query.
        if (StringUtils.isEmpty(businessKey)) {
            return null;
        }
        // The business key is the approve bill id as text, converted with IDUtils.toLong.
        ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", QCP.equals, IDUtils.toLong(businessKey)));
        if (approveBill == null || approveBill.getCentralWaitPlan() == null) {
            return null;
        }
        // Joins the waiting plan numbers in list order, so ["P1", "P2"] gives "P1,P2".
        return String.join(",", approveBill.getCentralWaitPlan());
    }

    /**
     * 审批人：指定人员；工作流角色的成员；与审批单引用人员的关系（本人）
     */
    public Set<Long> getApprovers(ApproverTypeEnum type, List<ApproverDto> approverDtos, ApproveBill approveBill) {
        // The result is a set, so a user reached through several settings appears once.
        Set<Long> approvers = new HashSet<>(16);
        if (type == null || approverDtos == null) {
            return approvers;
        }
        // The single type argument applies to each dto; settings of other types in the list are
        // read through that type's field and skipped when that field is empty.
        for (ApproverDto dto : approverDtos) {
            switch (type) {
                case PERSON:
                    if (IDUtils.isNotNull(dto.getPerson())) {
                        approvers.add(dto.getPerson());
                    }
                    break;
                case WORKFLOW_ROLE:
                    if (IDUtils.isNotNull(dto.getWfrole())) {
                        // One query per role setting; all users in the role's entry rows become
                        // approvers.
                        DynamicObjectCollection users = QueryServiceHelper.query("wf_roleentry", "user",
                                new QFilter[]{new QFilter("role", QCP.equals, dto.getWfrole())});
                        users.forEach(u -> approvers.add(u.getLong("user")));
                    }
                    break;
                case RELATE:
                    // RELATE needs the bill; with a null bill getReferencePerson returns null and
                    // nothing is added.
                    Long person = getReferencePerson(dto.getReferenceperson(), approveBill);
                    // Only the referenced person themself can be resolved here; reporting lines
                    // of the organisation are not kept by the budget system.
                    if (IDUtils.isNotNull(person) && (dto.getRelation() == null || dto.getRelation() == ApproverRelationEnum.ONESELF)) {
                        approvers.add(person);
                    }
                    break;
                default:
                    break;
            }
        }
        return approvers;
    }

    /**
     * Maps the reference-person value to a user id on the bill; an unknown value or a null bill or
     * reference gives null.
     */
    private Long getReferencePerson(String reference, ApproveBill approveBill) {
        if (approveBill == null || reference == null) {
            return null;
        }
        if (ReferencePersonEnum.CREATER.getValue().equals(reference)) {
            return approveBill.getCreator();
        } else if (ReferencePersonEnum.MODIFIER.getValue().equals(reference)) {
            return approveBill.getModifier();
        } else if (ReferencePersonEnum.AUDITOR.getValue().equals(reference)) {
            return approveBill.getAuditor();
        } else if (ReferencePersonEnum.REPORTER.getValue().equals(reference)) {
            // For REPORTER, the first entry with a reporter wins, so later entries' reporters are
            // not used.
            for (ApproveBillEntry entry : approveBill.getApproveBillEntries()) {
                if (IDUtils.isNotNull(entry.getReporter())) {
                    return entry.getReporter();
                }
            }
        }
        return null;
    }
}
