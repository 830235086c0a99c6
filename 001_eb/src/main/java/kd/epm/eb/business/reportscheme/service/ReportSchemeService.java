package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Scheme Service
 */
public class ReportSchemeService {

    /**
     * Eagerly created singleton; the service keeps no per-call state, so one shared instance
     * serves all callers.
     */
    private static final ReportSchemeService instance = new ReportSchemeService();

    private ReportSchemeService() {
    }

    public static ReportSchemeService getInstance() {
        return instance;
    }

    /**
     * query records (including template and org)
     *
     * @param schemeId    current scheme id
     * @param templateIds template ids
     * @param orgIds      org ids
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryReocrdBySchemeIdTemplateIdAndOrgId(Long schemeId,
                                                                           Set<Long> templateIds, Set<Long> orgIds) {
        String selectFields = "id,template.id,template.name,template.number,templatetype,org.id,org" +
                ".number,org.name,allocatetime,orgrange,recordseq,applytemplate.id,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        if (CollectionUtils.isNotEmpty(templateIds))
            qf.and(new QFilter("template", "in", templateIds).or(new QFilter("applytemplate", "in", templateIds)));
        if (CollectionUtils.isNotEmpty(orgIds))
            qf.and(new QFilter("org", "in", orgIds));
        // Newest allocation first, so callers reading the first row get the latest record.
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf}, "allocatetime desc");
    }

    /**
     * delete record
     *
     * @param schemeId    current scheme id
     * @param templateIds template ids
     * @param orgIds      org ids
     * @param recordId    ids of the records to keep
     */
    public void deleteRecordByIdTemplateIdAndOrgId(Long schemeId,
                                                   Set<Long> templateIds, Set<Long> orgIds, Set<Long> recordId) {
        // Every filter is optional except scheme, so with empty templateIds, orgIds and recordId
        // every allocation record of the scheme is deleted.
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        // recordId lists records to keep; they are excluded with "not in" so the remaining matches
        // are removed.
        if (CollectionUtils.isNotEmpty(recordId))
            qFilter.and(new QFilter("id", "not in", recordId));
        if (CollectionUtils.isNotEmpty(templateIds))
            qFilter.and(new QFilter("template", "in", templateIds).or(new QFilter("applytemplate", "in", templateIds)));
        if (CollectionUtils.isNotEmpty(orgIds))
            qFilter.and(new QFilter("org", "in", orgIds));
        // TX.required joins an enclosing transaction if one exists, so markRollback here rolls
        // back the caller's work too; the original exception is rethrown as a KDBizException
        // carrying only its message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{qFilter});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Query the templates already allocated under this plan
     *
     * @param schemeId scheme id
     * @return temple ids
     */
    public Set<Long> querySchemeTemplateId(Long schemeId) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_templateorg",
                "template", new QFilter[]{qFilter});
        // An empty result returns a new mutable set instead of an empty stream result.
        if (objs == null || objs.length == 0) {
            return new HashSet<>(16);
        }
        // Each record contributes its template id; duplicates collapse in the set, and
        // application-only records contribute whatever id their empty template field yields.
        return Arrays.stream(objs).map(obj -> obj.getLong("template.id"))
                .collect(Collectors.toSet());
    }

    /**
     * Query the allocation record list under the plan
     *
     * @param schemeId scheme id
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryRecordBySchemeId(Long schemeId) {
        String selectFields = "id,template,template.number,template.name,org,org.number,org.id,org.name,allocater,allocatetime,orgrange,recordseq";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf}, "recordseq");
    }

    /**
     * Query all schemes under this entity
     *
     * @param selectFields selectFields
     * @param modelId      model id
     * @return schemes
     */
    public DynamicObjectCollection querySchemeByModelId(String selectFields, Long modelId) {
        return QueryServiceHelper.query("eb_rptscheme", selectFields,
                new QFilter[]{new QFilter("model", "=", modelId)}, "modifydate desc");
    }

    /**
     * Query scheme list based on qfilters
     *
     * @param selectFields selectFields
     * @param qFilters     qFilters
     * @return schemes
     */
    public DynamicObjectCollection querySchemeByQFilters(String selectFields, List<QFilter> qFilters) {
        return querySchemeByQFilters(selectFields, null, qFilters);
    }

    /**
     * Query scheme list based on qfilters
     *
     * @param modelId      model id
     * @param selectFields selectFields
     * @param qFilters     qFilters
     * @return schemes
     */
    public DynamicObjectCollection querySchemeByQFilters(String selectFields, Long modelId, List<QFilter> qFilters) {
        List<QFilter> qFilterList = new LinkedList<>();
        // The model filter is added only for a non-null id, so the two-argument overload queries
        // schemes across all models.
        if (IDUtils.isNotNull(modelId)) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }
        // A null filter list is allowed and means no extra filters.
        if (qFilters != null) {
            qFilterList.addAll(qFilters);
        }
        return QueryServiceHelper.query("eb_rptscheme", selectFields,
                qFilterList.toArray(new QFilter[0]), "modifydate desc");
    }

    /**
     * Get the maximum serial number from all plans under this entity
     *
     * @param modelId model id
     * @return current max seq, 0 if there is no scheme
     */
    public int getMaxSeq(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Sorted descending with a limit of 1, so only the highest sequence row is fetched.
        DynamicObjectCollection list = QueryServiceHelper.query("eb_rptscheme", "schemeseq",
                new QFilter[]{qf}, "schemeseq desc", 1);
        // With no scheme under the model the result is 0, so a caller adding 1 gets 1 for the
        // first scheme.
        if (list == null || list.size() == 0) {
            return 0;
        }
        return list.get(0).getInt("schemeseq");
    }

    /**
     * Save scheme (including distribution list)
     *
     * @param scheme scheme
     * @param isNew  state flag
     */
    public void saveScheme(TebScheme scheme, boolean isNew) {
        // Both objects are built before the transaction opens, so a failure while packaging (such
        // as a missing existing scheme) throws before anything is written.
        DynamicObject schemeObj = packageSchemeObject(scheme, isNew);
        List<DynamicObject> dynamicObjectList = packageAllocateObjects(scheme);
        // The scheme row is saved before its allocation records so both commit or roll back
        // together in one transaction.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{schemeObj});
                if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
                    SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Delete Corresponding Parameter Records under the Scheme
     *
     * @param schemeId scheme id
     */
    public void deleteVar(Long schemeId) {
        String table = "t_eb_taskvariableset";
        // The id is concatenated into the statement text rather than bound; a null schemeId yields
        // the literal "null" in the where clause.
        String sql = "delete from " + table + " where fid= " + schemeId;
        try (TXHandle tx = TX.required()) {
            try {
                DB.execute(BgBaseConstant.epm, sql, null);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * package variables object
     *
     * @param var      variables
     * @param schemeId scheme id
     * @return object values
     */
    private List<Object[]> packageVarObject(DynamicObjectCollection var, Long schemeId) {
        if (var != null && var.size() != 0) {
            List<Object[]> objs = new ArrayList<>(16);
            // One global id is generated per variable row; index i pairs each row with its own id.
            long[] id = GlobalIdUtil.genGlobalLongIds(var.size());
            for (int i = 0; i < var.size(); i++) {
                // Sequence numbers are 1-based in the row order of var, e.g. three variables get
                // 1, 2 and 3.
                int seq = i + 1;
                // Column order is scheme id, row id, seq, dimension, variable number, variable,
                // variable json; callers must bind parameters in this order.
                Object[] obj = new Object[7];
                obj[0] = schemeId;
                obj[1] = id[i];
                obj[2] = seq;
                obj[3] = var.get(i).get("dimension.id");
                obj[4] = var.get(i).get("variablenumber.id");
                obj[5] = var.get(i).get("variable");
                obj[6] = var.get(i).get("variablejson");
                objs.add(obj);
            }
            return objs;
        }
        // Returns null rather than an empty list when there are no variables.
        return null;
    }

    /**
     * delete schemes and allocation record according to scheme id
     *
     * @param schemeIds ids
     */
    public void deleteSchemes(List<Long> schemeIds) {
        // The schemes and their allocation records are deleted in one transaction so no record is
        // left pointing at a removed scheme.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("eb_rptscheme", new QFilter[]{new QFilter("id", "in", schemeIds)});
                deleteRecord(schemeIds);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public void deleteRecord(List<Long> schemeIds) {
        // Null or empty input is a no-op, which also avoids an "in" filter over an empty list.
        if (schemeIds != null && schemeIds.size() > 0) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("scheme", "in", schemeIds)});
        }

    }

    public void deleteRecordById(List<Long> recordIds) {
        if (recordIds != null && recordIds.size() > 0) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("id", "in", recordIds)});
        }

    }

    public void deleteRecord(Long schemeId) {
        // A null id is ignored rather than deleting with a null filter.
        if (schemeId != null) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("scheme", "=", schemeId)});
        }
    }

    /**
     * package scheme object
     *
     * @param scheme scheme
     * @param isNew  create or not
     */
    private DynamicObject packageSchemeObject(TebScheme scheme, boolean isNew) {
        DynamicObject dyScheme = null;
        if (isNew) {
            dyScheme = getNewDynamicObject("eb_rptscheme");
            dyScheme.set("creater", scheme.getCreatorId());
            dyScheme.set("createdate", scheme.getCreateTime());
            dyScheme.set("schemeseq", scheme.getSeq());
        } else {
            // For an existing scheme the stored row is loaded so creator, create date and sequence
            // keep their saved values; only the fields set below are overwritten.
            dyScheme = BusinessDataServiceHelper.loadSingle(scheme.getId(), "eb_rptscheme");
        }
        // Reached only when the update path finds no row for the id, since a new object is never
        // null here.
        if (dyScheme == null) {
            throw new KDBizException(ResManager.loadKDString("方案保存失败。", "ReportSchemeService_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        // The id is set on new objects too, so the caller supplies the scheme id and allocation
        // records reference it through scheme.getId().
        dyScheme.set("id", scheme.getId());
        dyScheme.set("number", scheme.getNumber());
        dyScheme.set("name", scheme.getName());
        dyScheme.set("applyscope", scheme.getApplyscope());
        dyScheme.set("status", scheme.isStatus());
        dyScheme.set("description", scheme.getDescription());
        dyScheme.set("modifier", scheme.getModifierId());
        // The modify date takes the scheme's create time value, so on an update the caller is
        // expected to put the current time there.
        dyScheme.set("modifydate", scheme.getCreateTime());
        dyScheme.set("model", scheme.getModelId());
        dyScheme.set("bizrange", scheme.getBizRangeId());
        dyScheme.set("orgview", scheme.getOrgViewId());
        return dyScheme;
    }

    /**
     * package allocate records
     *
     * @param scheme scheme object
     * @return Allocation List Object
     */
    private List<DynamicObject> packageAllocateObjects(TebScheme scheme) {
        List<TebTemplateAssignOrg> allocateRecords = scheme.getAllocateRecords();
        if (allocateRecords == null || allocateRecords.size() == 0) {
            return new ArrayList<>(16);
        }
        List<DynamicObject> result = new ArrayList<>(allocateRecords.size());
        for (TebTemplateAssignOrg allocateRecord : allocateRecords) {
            DynamicObject obj = getNewDynamicObject("eb_templateorg");
            // Assigned only to pick the id per branch; nothing reads it after the switch.
            Long templateId = 0L;
            // Type "0" stores the form template and "1" the application template; any other type
            // leaves both template fields unset while templatetype is still written.
            switch (allocateRecord.getTemplateType()) {
                case "0":
                    templateId = allocateRecord.getTemplateId();
                    obj.set("template", templateId);
                    break;
                case "1":
                    templateId = allocateRecord.getApplyTemplateID();
                    obj.set("applytemplate", templateId);
                    break;
                default:
                    break;
            }
            obj.set("templatetype", allocateRecord.getTemplateType());
            obj.set("org", allocateRecord.getOrgId());
            obj.set("allocater", allocateRecord.getAllocatorId());
            obj.set("allocatetime", allocateRecord.getAllocateTime());
            obj.set("orgrange", allocateRecord.getOrgRange());
            obj.set("scheme", scheme.getId());
            obj.set("recordseq", allocateRecord.getSeq());
            result.add(obj);
        }
        return result;
    }

    private DynamicObject getNewDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * update scheme status
     *
     * @param status    status true:open  false:closed
     * @param schemeIds ids
     */
    public void updateStatus(final boolean status, final List<Long> schemeIds) {
        // One user and timestamp are taken up front so every updated scheme gets the same modifier
        // and modify date.
        final Long userId = UserUtils.getUserId();
        final Date now = TimeServiceHelper.now();
        // Ids that do not match a scheme are simply absent from the loaded array, so they are
        // skipped silently.
        final DynamicObject[] objs = BusinessDataServiceHelper.load("eb_rptscheme",
                "id,status,modifier,modifydate", new QFilter[]{new QFilter("id", "in", schemeIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status);
            obj.set("modifier", userId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * load schemes by ids
     *
     * @param schemeIds ids
     * @return schemes
     */
    public DynamicObject[] loadSchemes(Long[] schemeIds) {
        // A fresh object is created only to obtain the scheme entity type for the load.
        return BusinessDataServiceHelper.load(schemeIds, BusinessDataServiceHelper
                .newDynamicObject("eb_rptscheme").getDynamicObjectType());
    }

    /**
     * Verify Uniqueness of Specific Fields for Schemes Under an Entity
     *
     * @param modelId   model id
     * @param field     field
     * @param expectStr expectation
     * @param schemeId  cur scheme id
     * @return exist
     */
    public boolean exist(Long modelId, String field, String expectStr, Long schemeId) {
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter(field, "=", expectStr);
        // When editing, the current scheme is excluded so its own value does not count as a
        // duplicate; null or 0 means a new scheme and checks all schemes of the model.
        if (schemeId != null && schemeId != 0) {
            qf2.and(new QFilter("id", "!=", schemeId));
        }

        return QueryServiceHelper.exists("eb_rptscheme", new QFilter[]{qf1, qf2});
    }

    /**
     * Query scheme name
     *
     * @param field field
     * @param cur   scheme name
     * @return names
     */
    public Set<String> getSchemeName(String field, String cur) {
        Set<String> set = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme", field,
                new QFilter[]{new QFilter(field, "like", cur + "%")});
        for (DynamicObject dynamicObject : query) {
            set.add(dynamicObject.getString(field));
        }
        return set;
    }

    /**
     * Query the allocation record list under the plan, including forms and billing templates
     *
     * @param schemeId scheme id
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryRecordBySchemeId2(Long schemeId) {
        String selectFields = "id,template,template.number,template.name,org,org.number,org.name,allocater,allocatetime,orgrange,recordseq,templatetype,applytemplate,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf}, "recordseq");
    }

    /**
     * Query the list of application forms assigned under the scheme
     *
     * @param schemeId scheme id
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryApRecordBySchemeId(Long schemeId) {
        String selectFields = "id,template,template.number,template.name,org,org.number,org.name,allocater,allocatetime,orgrange,recordseq,templatetype,applytemplate,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", "=", schemeId);
        // Template type "1" marks application form allocation records, matching the switch in
        // packageAllocateObjects.
        QFilter qf1 = new QFilter("templatetype", "=", "1");
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf1}, "recordseq");
    }

    /**
     * Obtain the form and application form templates under the entity, keyed by id
     *
     * @param modelId model id
     * @return templates
     */
    public Map<String, DynamicObject> getTemplateByID(Long modelId) {
        // Form and application templates share one map keyed by the id string; if an id appeared
        // in both, the application template would replace the form template.
        Map<String, DynamicObject> map = new HashMap<>();
        QFilter qf = new QFilter("model", "=", modelId);
        // Form Template
        DynamicObjectCollection rpt_templates = QueryServiceHelper.query("eb_templateentity",
                "id,name,number", new QFilter[]{qf});
        if (rpt_templates != null) {
            for (DynamicObject object : rpt_templates) {
                map.put(object.getString("id"), object);
            }
        }
        // Application Form Template
        DynamicObjectCollection budget_templates = QueryServiceHelper.query("eb_applytemplate",
                "id,name,number", new QFilter[]{qf});
        if (budget_templates != null) {
            for (DynamicObject object : budget_templates) {
                map.put(object.getString("id"), object);
            }

        }
        return map;
    }

    /**
     * Judge whether there are application reports under the scheme
     *
     * @param schemeId scheme id
     * @return boolean
     */
    public Boolean isExistApReport(Long schemeId) {
        return QueryServiceHelper.exists("eb_bgapplybill", new QFilter[]{new QFilter("applyscheme", "=", schemeId)});
    }

    /**
     * Judge whether there are application reports under the scheme for the given year, version and data type
     *
     * @param model     model id
     * @param schemeId  scheme id
     * @param year      period id
     * @param version   version id
     * @param datatype  datatype id
     * @return boolean
     */
    public Boolean isExistApReport(Long model, Long schemeId, Long year, Long version, Long datatype) {
        QFBuilder qf1 = new QFBuilder("model", "=", model);
        qf1.and("applyscheme", "=", schemeId);
        qf1.and("year", "=", year);
        qf1.and("version", "=", version);
        qf1.and("datatype", "=", datatype);
        return QueryServiceHelper.exists("eb_bgapplybill", qf1.toArrays());
    }


    public Boolean isExistCurrentApCoBill(Long modelId, Long billId) {
        QFBuilder qf1 = new QFBuilder("id", "=", billId);
        qf1.and("model", "=", modelId);
        return QueryServiceHelper.exists("eb_bgapplybill", qf1.toArrays());
    }

    public Boolean isExistCurrentAuditBill(Long modelId, Long billId) {
        QFBuilder qf1 = new QFBuilder("id", "=", billId);
        qf1.and("model", "=", modelId);
        return QueryServiceHelper.exists("eb_centralappbill", qf1.toArrays());
    }

    /**
     * Obtaining Allocation Information Based on Task List IDS
     *
     * @param schemeIds scheme ids
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryTemplateBySchemeIds(List<Long> schemeIds) {
        String selectFields = "scheme,scheme.id,scheme.name,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name";
        QFilter qf = new QFilter("scheme", "in", schemeIds);
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf});
    }

    /**
     * Obtain allocation information based on task list IDS and template IDS
     *
     * @param schemeIds   scheme ids
     * @param templateIds templateIds
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryRecordBySchemeAndTemplate(List<Long> schemeIds, List<Long> templateIds) {
        String selectFields = "scheme,scheme.id,scheme.name,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name";
        QFilter qf = new QFilter("scheme", "in", schemeIds);
        QFilter qf1 = new QFilter("template", "in", templateIds);
        qf1.or(new QFilter("applytemplate", "in", templateIds));
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf1});
    }

    /**
     * Obtain the application form allocation records of the given schemes
     *
     * @param schemeIds scheme ids
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryRecordBySchemeIds(Set<Long> schemeIds) {
        String selectFields = "scheme,scheme.id,scheme.name,scheme.createdate,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name,org,org.name,org.number,orgrange";
        QFilter qf = new QFilter("scheme", "in", schemeIds);
        QFilter qf1 = new QFilter("templatetype", "=", "1");
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf1});
    }

    /**
     * Obtain the application form allocation records of the scheme
     *
     * @param schemeId scheme id
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection getApplyRecordsByScheme(Long schemeId) {
        String selectFields = "scheme,scheme.id,org,applytemplate,orgrange,org.number";
        QFilter qf = new QFilter("scheme", "in", schemeId);
        QFilter qf2 = new QFilter("templatetype", "=", "1");
        return QueryServiceHelper.query("eb_templateorg", selectFields, new QFilter[]{qf, qf2});
    }

    /**
     * Judge whether the scheme is closed
     *
     * @param schemeId scheme id
     * @return boolean
     */
    public Boolean isSchemeClose(Long schemeId) {
        // The "in" operator with a single id behaves as an equality match.
        QFilter qf = new QFilter("id", "in", schemeId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme",
                "status", new QFilter[]{qf});
        if (dynamicObject != null) {
            String status = dynamicObject.getString("status");
            // Closed means the stored status reads "false"; a missing scheme is reported as not
            // closed.
            return "false".equals(status);
        }
        return false;
    }
}
