/*
 * Reads, checks and maintains approval-type records in eb_approvaltypeentity for budget approval.
 * Allocation rows are first filtered to the header's current data version and audit type, then
 * handed to a per-audit-type implementation that fills one shared AllocateRecord. That record is
 * later compared with a new allocation to collect conflicting type names or matching template
 * records. A second group of methods works on an approval type's central-scheme relation entries:
 * it picks the schemes that apply to a submitting organisation, builds display names for them, and
 * deletes or switches them directly in the database. The single shared instance holds no other
 * state, so calls need no particular order.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveTempType;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;

public class ApproveTypeUtils {

    /**
     * The only instance returned by getInstance; there are no other fields, so nothing is kept
     * between calls.
     */
    private static final ApproveTypeUtils instance= new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance(){
        return instance;
    }

    public AllocateRecord buildAllocatedRecordFromDB(QFilter qFilter){
        // Each returned row is one entry row, with the header fields (id, name, audit_type,
        // curdataversion) repeated on it.
        DynamicObjectCollection allocatedRecords = QueryServiceHelper.query("eb_approvaltypeentity",
                "id, name, audit_type, entryentity.template as template, entryentity.entity as entity, entryentity" +
                        ".entity_range as range, curdataversion, entryentity.dataversion as dataversion, entryentity" +
                        ".audittype as audittype", new QFilter[]{qFilter});
        // recordMap and allocateRecord start empty on each call and are shared by all rows, so
        // every type implementation adds its rows to the same result.
        Map<Long, AllocateDetailRecord> recordMap = new HashMap<>(16);
        AllocateRecord allocateRecord = new AllocateRecord();
        Map<String, ApproveBaseType> approveTypeMap = new HashMap<>(16);
        for (DynamicObject allocatedRecord : allocatedRecords) {
            long curDataVersion = allocatedRecord.getLong("curdataversion");
            long dataVersion = allocatedRecord.getLong("dataversion");
            String auditType = allocatedRecord.getString("audit_type");
            String audittype = allocatedRecord.getString("audittype");
            // Keeps a row only when the entry's version equals the header's current version and
            // the entry's audittype equals the header's audit_type. For example, a header at
            // version 3 with type "0" skips an entry at version 2.
            if (!(curDataVersion == dataVersion && auditType.equals(audittype))) {
                continue;
            }
            long pkId = allocatedRecord.getLong("id");
            long templateId = allocatedRecord.getLong("template");
            long entityId = allocatedRecord.getLong("entity");
            String range = allocatedRecord.getString("range");
            String name = allocatedRecord.getString("name");
            // One implementation is created per distinct audit type and reused for later rows of
            // that type. View and model are null because no form is involved here.
            ApproveBaseType approveType = approveTypeMap.computeIfAbsent(auditType, k -> getApproveType(auditType,
                    null, null));
            approveType.buildAllocatedRecordFromDB(recordMap, allocateRecord, pkId, templateId, entityId, range,
                    name, dataVersion);

        }
        return allocateRecord;
    }


    /**
     * 判断将要分配的记录是否与原有的冲突
     * @param toAllocateRecord 将要分配的
     * @param allocatedRecord 已分配的
     * @param conflictTypeNames 冲突的类型名称
     * @param modelId 模型id
     */
    public boolean checkRecordConflict(AllocateRecord toAllocateRecord, AllocateRecord allocatedRecord,
                                       Set<String> conflictTypeNames, Long modelId, Long viewId){

        // A missing allocated record counts as no conflict, and conflictTypeNames is left
        // untouched.
        if(allocatedRecord == null)
            return false;
        List<AllocateDetailRecord> entityRecords = allocatedRecord.getEntityRecords();
        List<AllocateDetailRecord> templateRecords = allocatedRecord.getTemplateRecords();
        List<AllocateDetailRecord> mixRecords = allocatedRecord.getMixRecords();
        List<AllocateDetailRecord> toAllocateTemplateRecords = toAllocateRecord.getTemplateRecords();

        // With no template records to allocate, the result depends only on names the caller
        // already put in conflictTypeNames.
        if(toAllocateTemplateRecords.size() == 0)
            return conflictTypeNames.size() != 0;
        // 只取将要分配的第一条模板记录
        AllocateDetailRecord allocateDetailRecord = toAllocateTemplateRecords.get(0);
        // 判断原有的实体记录是否冲突
        if(entityRecords.size() != 0) {
            // Any existing entity record is a conflict: all their names are added, so the method
            // returns true without checking templates.
            entityRecords.forEach(e -> conflictTypeNames.add(e.getRecordName()));
            return conflictTypeNames.size() != 0;
        }
        List<Long> templates = allocateDetailRecord.getTemplates();
        // 判断原有的模板记录是否冲突
        for (AllocateDetailRecord templateRecord : templateRecords) {
            List<Long> compareTemplates = templateRecord.getTemplates();
            // retainAll leaves only the templates that both lists share. For example, [1,2,3]
            // against [2,5] leaves [2], so this record is named as a conflict.
            compareTemplates.retainAll(templates);
            if(compareTemplates.size() != 0)
                conflictTypeNames.add(templateRecord.getRecordName());
        }
        // 判断原有记录的混合模式是否冲突
        for (AllocateDetailRecord mixRecord : mixRecords) {
            // A mix record carries one template, and it conflicts when that template is among the
            // templates of the first record to allocate.
            Long template = mixRecord.getTemplate();
            if(templates.contains(template))
                conflictTypeNames.add(mixRecord.getRecordName());
        }
        // True when a name was collected here or was already present before the call.
        return conflictTypeNames.size() != 0;
    }

    /**
     * 获取模板分配记录
     */
    public List<AllocateDetailRecord> matchingAllocateRecords(List<AllocateDetailRecord> toAllocateMixRecords,
                                                               AllocateRecord allocatedRecord, Long modelId,
                                                               Long viewId) {
        List<AllocateDetailRecord> matchingAllocateRecords = new ArrayList<>(16);
        List<AllocateDetailRecord> templateRecords = allocatedRecord.getTemplateRecords();
        //把模板拆开，方便后面过滤
        Map<Long, AllocateDetailRecord> templateTypeNameMap = new HashMap<>(16);
        // Builds an index from template id to the record that lists it. When two records list the
        // same template, put keeps the later one.
        for (AllocateDetailRecord templateRecord : templateRecords) {
            List<Long> compareTemplates = templateRecord.getTemplates();
            compareTemplates.forEach(e -> {
                AllocateDetailRecord record = templateTypeNameMap.put(e, templateRecord);
            });
        }
        // Each mix record whose template is in the index adds that template's owning record. The
        // same record can appear several times, and templates not in the index add nothing.
        for (AllocateDetailRecord toAllocateMixRecord : toAllocateMixRecords) {
            Long template = toAllocateMixRecord.getTemplate();
            AllocateDetailRecord type = templateTypeNameMap.get(template);
            if(type != null)
                matchingAllocateRecords.add(type);
        }
        return matchingAllocateRecords;
    }

    /**
     * 获取审批类型的实现类
     */
    public ApproveBaseType getApproveType(String auditType, IFormView view, IDataModel model) {

        // Audit type "0" selects ApproveTempType. Any other value, including null, selects
        // ApproveBaseType.
        if ("0".equals(auditType)) {
            return new ApproveTempType(view, model);
        }else {
            return new ApproveBaseType(view, model);
        }
    }

    /**
     * 获取默认审批类型，不存在时生成并保存
     */
    public Long getDefaultApproveType() {
        // The default type is the one with model 0, bizmodel 0, number "default" and status "1".
        QFilter qFilter = new QFilter("model", "=", 0);
        qFilter.and("bizmodel", "=", 0);
        qFilter.and("number", "=", "default");
        qFilter.and("status", "=", "1");
        DynamicObject approveType = QueryServiceHelper.queryOne("eb_approvaltypeentity", "id",
                new QFilter[]{qFilter});
        long defaultApproveType = 0;
        // When none exists, a new id from DB.genGlobalLongId is set on a fresh record, which is
        // saved with localized name and description. That id is returned directly.
        if(approveType == null){
            // 生成默认类型
            defaultApproveType = DB.genGlobalLongId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
            dynamicObject.set("id", defaultApproveType);
            dynamicObject.set("number", "default");
            dynamicObject.set("name", ResManager.loadKDString("默认审批类型", "ApproveTypeUtils_1",
                    "epm-eb-business", new Object[0]));
            dynamicObject.set("desc", ResManager.loadKDString("系统预置审批类型，适用于审核所有未关联审批类型的模板对应的报表；" +
                            "即，该类报表对应的审批单上都预置上该审批类型属性。", "ApproveTypeUtils_0",
                    "epm-eb-business", new Object[0]));
            dynamicObject.set("status", "1");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            // Otherwise the id of the existing default record is returned.
            defaultApproveType = approveType.getLong("id");
        }
        return defaultApproveType;
    }

    /**
     * 过滤出指定数据版本和类型的数据
     * @param records 记录
     * @param curDataVersion 当前数据版本
     * @param type 类型
     */
    public List<DynamicObject> filterCurVersionData(DynamicObjectCollection records, long
            curDataVersion, String type){
        List<DynamicObject> curVersionRecords = new ArrayList<>(16);
        // Uses the same version and type test as buildAllocatedRecordFromDB, but on rows and a
        // type the caller supplies. No match gives an empty list.
        for (DynamicObject record : records) {
            long dataVersion = record.getLong("dataversion");
            String audittype = record.getString("audittype");
            if (curDataVersion == dataVersion && type.equals(audittype)) {
                curVersionRecords.add(record);
            }
        }
        return curVersionRecords;
    }

    /**
     * 获取外协主体映射集合
     */
    public Map<Long, String> getCentralOrgMap(Long modelId, Set<Long> centralSchemaIds) {
        // 外协主体集合
        Map<Long, Set<Member>> centralRelationMap = CentralRelationService.getInstance().getCentralRelationEntities(
                modelId, centralSchemaIds);
        // 显示外协方案所有的主体名称，若名称超过75个字符则仅显示前75个字符，超过部分以...显示
        Map<Long, String> centralOrgMap = new HashMap<>(centralRelationMap.size());
        for (Map.Entry<Long, Set<Member>> entry : centralRelationMap.entrySet()) {
            Long schemaId = entry.getKey();
            StringBuilder showName = new StringBuilder();
            // Joins member names with ";" and then drops the trailing separator, so members A and
            // B give "A;B". A scheme with no members maps to "".
            for (Member member : entry.getValue()) {
                showName.append(member.getName()).append(";");
            }
            if (showName.length() > 0) {
                showName.deleteCharAt(showName.length() - 1);
            }
            String showNameStr = showName.toString();
            // Names longer than 75 characters are cut to the first 75 plus "...", so the shown
            // text is at most 78 characters.
            if (showNameStr.length() > 75) {
                showNameStr = showNameStr.substring(0, 75) + "...";
            }
            centralOrgMap.put(schemaId, showNameStr);
        }
        return centralOrgMap;
    }



    /**
     * 根据预算组织来匹配中央方案
     * 审批类型不存在或无关系分录时返回null；否则返回与提交者或其最近的父级组织匹配的方案集合，可能为空
     */
    public Set<Long> getCentralSchemaIds(IModelCacheHelper modelCacheHelper, Long approveTypeId, Long submitOrgId,
                                         Long orgViewId) {
        // Returns null when the type cannot be loaded or has no relation entries. Callers must
        // tell this apart from an empty set.
        DynamicObject approveType = BusinessDataServiceHelper.loadSingleFromCache(
                approveTypeId, "eb_approvaltypeentity");
        if (approveType == null) {
            return null;
        }
        DynamicObjectCollection centralRelationColl = approveType.getDynamicObjectCollection("entryentity_relation");
        if (CollectionUtils.isEmpty(centralRelationColl)) {
            return null;
        }
        Map<Long, Set<Long>> budgetOrgSchemaMap = new HashMap<>(centralRelationColl.size());
        // 与当前提交者匹配的方案集合
        Set<Long> centralSchemaIds = new HashSet<>(centralRelationColl.size());
        for (DynamicObject centralRelation : centralRelationColl) {
            //预算主体
            Long budgetOrgId = centralRelation.getLong("budgetorg.id");
            //中央方案
            Long schemaId = centralRelation.getLong("centralschema.id");
            boolean isValid = centralRelation.getBoolean("validstatus");
            // Invalid entries are skipped entirely, so they neither match the submitter nor serve
            // as parent fallbacks. If every entry is invalid, an empty set is returned.
            if (!isValid) {
                continue;
            }
            Set<Long> schemaIds = budgetOrgSchemaMap.computeIfAbsent(budgetOrgId, v -> new HashSet<>(16));
            schemaIds.add(schemaId);
            // 若提交者与预算主体一致
            if (submitOrgId.equals(budgetOrgId)) {
                centralSchemaIds.add(schemaId);
            }
        }
        // 若审批类型不存在与提交者一致的中央方案，则取父级主体对应的中央方案;若父级主体也不存在方案，则返回空集合
        if (CollectionUtils.isNotEmpty(budgetOrgSchemaMap) && CollectionUtils.isEmpty(centralSchemaIds)) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, submitOrgId);
            // Parents are checked in the order getParents returns them. The first parent that has
            // schemes supplies all of them, and the loop stops there.
            List<Member> parentOrgList = modelCacheHelper.getParents(orgViewId, member, false);

            for (Member parentOrg : parentOrgList) {
                Long parentOrgId = parentOrg.getId();
                if (budgetOrgSchemaMap.containsKey(parentOrgId)) {
                    centralSchemaIds.addAll(budgetOrgSchemaMap.get(parentOrgId));
                    break;
                }
            }
        }
        return centralSchemaIds;
    }

    /**
     * 根据中央方案获取审批类型
     */
    public Set<String> getApproveTypeNameByCentralSchema(Set<Long> centralSchemaIds) {
        // Collects the names of types that have a relation entry for any of the given schemes.
        // Types with the same name collapse into one entry.
        QFilter qFilter = new QFilter("entryentity_relation.centralschema.id", "in", centralSchemaIds);
        DynamicObjectCollection approveTypeColl = QueryServiceHelper.query("eb_approvaltypeentity",
                "id,name", qFilter.toArray());
        Set<String> resultSet = new HashSet<>(approveTypeColl.size());
        for (DynamicObject approveTypeEntry : approveTypeColl) {
            String  approveTypeName = approveTypeEntry.getString("name");
            resultSet.add(approveTypeName);
        }
        return resultSet;
    }


    /**
     * 通过直接修改数据库删除中央方案对应的审批类型分录的记录
     */
    public void deleteCentralRelation(Set<Long> centralSchemaIds) {
        // An empty set returns before any SQL is built.
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Deletes relation rows directly in t_eb_approvalrelation through the epm route rather
        // than by saving approval-type entities.
        sqlBuilder.append("delete from t_eb_approvalrelation where ");
        sqlBuilder.appendIn("fcentralschema", centralSchemaIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 修改对应中央方案对应的审批类型分录的生效状态
     */
    public void updateCentralRelationStatus(Set<Long> centralSchemaIds, boolean isEnable) {
        // An empty set returns before any SQL is built.
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The flag is bound as the string "1" or "0", matching the validstatus that
        // getCentralSchemaIds reads to skip disabled entries.
        sqlBuilder.append("update t_eb_approvalrelation set fvalidstatus = ? ", isEnable ? "1" : "0");
        sqlBuilder.append("where ");
        sqlBuilder.appendIn("fcentralschema", centralSchemaIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }
}
