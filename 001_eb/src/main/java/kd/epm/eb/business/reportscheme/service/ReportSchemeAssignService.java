/*
 * Reads and writes scheme assignment records in the eb_schemeassign entity through the platform's
 * query, load, save and delete helpers, and reads related tables with raw SQL on the epm route.
 * Callers reach it through one eagerly built singleton that holds no other state. Most methods are
 * single queries, but two chain queries together. getSchemeVariableInfo picks the latest
 * assignment per scheme and passes those ids to getSchemeVariableByAssignId.
 * getPeriodsOfSchemeHasApTem runs three queries, each feeding the IN list of the next.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReportSchemeAssignService {

    /**
     * Built once at class load; the class has no other fields, so every caller shares only this
     * object.
     */
    private static ReportSchemeAssignService instance = new ReportSchemeAssignService();

    private ReportSchemeAssignService(){}

    public static ReportSchemeAssignService getInstance(){
        return instance;
    }

    /**
     * Wraps the single record in a one-element array; whatever the save call returns is discarded
     * here.
     */
    public void saveAssignRecord(TebSchemeAssign tebSchemeAssign){
        DynamicObject dynamicObject = newSaveDynamic(tebSchemeAssign);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Builds the array in list order and returns the save result unchanged; an empty list yields
     * an empty array passed to save.
     */
    public Object[] saveAssignRecord(List<TebSchemeAssign> tebSchemeAssigns){
        DynamicObject[] dynamicObjects = new DynamicObject[tebSchemeAssigns.size()];
        for (int i = 0; i < tebSchemeAssigns.size(); i++) {
            dynamicObjects[i] = newSaveDynamic(tebSchemeAssigns.get(i));
        }
        return SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * createdate is copied only when non-null, so a null leaves the field as newDynamicObject
     * initialised it; every other field is copied even when null.
     */
    private DynamicObject newSaveDynamic(TebSchemeAssign schemeAssign){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_schemeassign");
        dynamicObject.set("scheme",schemeAssign.getSchemeId());
        dynamicObject.set("year",schemeAssign.getYear());
        dynamicObject.set("datatype",schemeAssign.getDataType());
        dynamicObject.set("version",schemeAssign.getVersion());
        dynamicObject.set("assigner",schemeAssign.getAssignerId());
        dynamicObject.set("assigntime",schemeAssign.getAssignTime());
        if (schemeAssign.getCreatedate() != null) {
            dynamicObject.set("createdate",schemeAssign.getCreatedate());
        }
        dynamicObject.set("assignseq",schemeAssign.getSeq());
        dynamicObject.set("bizrange",schemeAssign.getBizrangeId());
        dynamicObject.set("model",schemeAssign.getModelId());
        dynamicObject.set("applyscope",schemeAssign.getApplyscope());
        dynamicObject.set("description", schemeAssign.getDescription());
        dynamicObject.set("name", schemeAssign.getName());
        return dynamicObject;
    }

    /**
     * The four filters are ANDed, so this is true when any record matches the year, version and
     * data type and lies in any of the listed business ranges.
     */
    public boolean exist(Long year,Long version,Long datatype,List<Long> bizRangeIds){
        QFilter qf1 = new QFilter("year","=",year);
        QFilter qf2 = new QFilter("version","=",version);
        QFilter qf3 = new QFilter("datatype","=",datatype);
        QFilter qf4 = new QFilter("bizrange","in",bizRangeIds);

        return QueryServiceHelper.exists("eb_schemeassign",new QFilter[]{qf1,qf2,qf3,qf4});
    }

    /**
     * Sorting by assignseq descending with a row limit of 1 puts the largest sequence first; for
     * stored sequences 3, 7 and 5 this returns 7, and it returns 0 when the model has no records.
     */
    public int getMaxSeq(Long modelId){
        QFilter qf = new QFilter("model","in",modelId);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_schemeassign","assignseq",new QFilter[]{qf},"assignseq desc",1);
        if(dynamicObjects == null || dynamicObjects.size() == 0){
            return 0;
        }
        return dynamicObjects.get(0).getInt("assignseq");
    }

    /**
     * Two steps: a light query fetches only ids, then the full objects are loaded by id. A null
     * query result gives an empty array. The ids go through a Set, so duplicates are dropped and
     * the load order follows the set, not the query.
     */
    public DynamicObject[] queryRecordByModel(Long modelId,Set<Long> schemeIds){
        QFilter qf = new QFilter("model","in",modelId);
        qf.and("scheme","in",schemeIds);

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_schemeassign", "id", new QFilter[]{qf});

        if (dynamicObjectCollection == null){
            return new DynamicObject[]{};
        }
        Set<Long> ids = dynamicObjectCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

        return BusinessDataServiceHelper.load(ids.toArray(),ORM.create().getDataEntityType("eb_schemeassign"));
    }

    public DynamicObject[] queryRecordByQFilters(List<QFilter> qFilters){
        return queryRecordByQFilters(null, qFilters);
    }

    /**
     * The model filter is added only when IDUtils.isNotNull accepts modelId, and all filters are
     * ANDed. With a null model and null qFilters, an empty filter array is passed to the query.
     */
    public DynamicObject[] queryRecordByQFilters(Long modelId, List<QFilter> qFilters){
        List<QFilter> qFilterList = new LinkedList<>();
        if (IDUtils.isNotNull(modelId)){
            qFilterList.add(new QFilter("model", "=", modelId));
        }
        if (qFilters != null){
            qFilterList.addAll(qFilters);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_schemeassign", "id", qFilterList.toArray(new QFilter[0]));
        if (dynamicObjectCollection == null){
            return new DynamicObject[]{};
        }
        Set<Long> ids = dynamicObjectCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        return BusinessDataServiceHelper.load(ids.toArray(), ORM.create().getDataEntityType("eb_schemeassign"));
    }


    /**
     * Returns flat query rows, not loaded objects, ordered with the oldest assignment first.
     */
    public DynamicObjectCollection queryRecordByScheme(List<Long> schemeIds){
        String selects = "id,scheme,year,datatype,version,assigner,assigntime,assignseq,bizrange,model,applyscope";
        QFilter qf = new QFilter("scheme","in",schemeIds);
        return QueryServiceHelper.query("eb_schemeassign",selects,new QFilter[]{qf},"assigntime asc");
    }

    public void deleteAssignRecord(List<Long> ids){
        DeleteServiceHelper.delete("eb_schemeassign",new QFilter[]{new QFilter("id","in",ids)});
    }

    /**
     * "in" with a single id behaves as equality, so this checks whether any record of the model
     * uses the version.
     */
    public boolean existRecordOnVersion(Long modelId,Long versionId){
        QFilter qf = new QFilter("model","in",modelId);
        QFilter qf1 = new QFilter("version","in",versionId);

        return QueryServiceHelper.exists("eb_schemeassign",new QFilter[]{qf,qf1});
    }

    /**
     * Same check as existRecordOnVersion, but on the data type; both conditions must hold.
     */
    public boolean existRecordOnDataType(Long modelId,Long datatype){
        QFilter qf = new QFilter("model","in",modelId);
        QFilter qf1 = new QFilter("datatype","in",datatype);

        return QueryServiceHelper.exists("eb_schemeassign",new QFilter[]{qf,qf1});
    }

    /**
     * Static, unlike the other lookups; it tests for the exact combination of scheme, year,
     * version and data type.
     */
    public static Boolean checkSchemeAssgin(Long year, Long version, Long datatype,Long scheme) {
         QFBuilder qfBuilder = new QFBuilder("scheme","=", scheme);
        qfBuilder.add("year", "=", year);
        qfBuilder.add("version", "=", version);
        qfBuilder.add("datatype", "=", datatype);

        return QueryServiceHelper.exists("eb_schemeassign", qfBuilder.toArrays());

    }

    /**
     * Returns null, not an empty collection, when model is null or 0. Each null year, version or
     * datatype is skipped, which widens the search. Rows are sorted by assignment time, with ties
     * broken by scheme number.
     */
    public DynamicObjectCollection querySchemesGroup(Long year, Long version, Long datatype, Long model) {
        if(model == null || model == 0){
            return null;
        }
        String selectFields = "id,scheme,scheme.name,year,year.name,datatype,datatype.name,version,version.name,bizrange";
        QFBuilder qfBuilder = new QFBuilder("model", "in", model);
        if (year != null) {
            qfBuilder.add("year", "=", year);
        }
        if (version != null) {
            qfBuilder.add("version", "=", version);

        }
        if (datatype != null) {

            qfBuilder.add("datatype", "=", datatype);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_schemeassign", selectFields, qfBuilder.toArrays(),"assigntime asc,scheme.number");

        return dynamicObjects;
    }

    /**
     * Returns early on null or empty ids, so nothing is loaded or updated.
     */
    public void updateModifyMsg(Set<Long> ids, OrmLocaleValue description,String schemetext) {
        if(ids == null || ids.isEmpty()){
            return;
        }
        QFilter qFilter = new QFilter("id","in",ids);
        // Only the fields this method changes are loaded, which keeps the later update to those
        // columns.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_schemeassign", "id, name,assigner, assigntime, description", qFilter.toArray());

        // One Date is taken before the loop, so every record gets the same assignment time.
        Date date = new Date();
        for(DynamicObject dynamicObject : dynamicObjects){
            dynamicObject.set("assigner",UserUtils.getUserId());
            dynamicObject.set("assigntime",date);
            // Clears the description when the value has no entries or its current-locale text is
            // empty; otherwise the whole multi-language value is stored.
            if(description.isEmpty() || StringUtils.isEmpty(description.getLocaleValue())){
                dynamicObject.set("description",null);
            }else{
                dynamicObject.set("description",description);
            }
            dynamicObject.set("name",schemetext);
        }
        SaveServiceHelper.update(dynamicObjects);

    }

    /**
     * 获取模型下方案下发时有分配申报模板的期间集合
     */
    public Set<Long> getPeriodsOfSchemeHasApTem(Long modelId){
        // Periods are collected in a Set, so each year appears once however many assignments share
        // it.
        Set<Long> periods=new HashSet<>(16);
        Set<Long> schemeIds=new HashSet<>(16);
        String sql="select fid from t_eb_rptscheme where fmodelid = "+modelId;
        try (DataSet ds =DB.queryDataSet("query_curmodel_schemes", BgBaseConstant.epm, sql)){
            while (ds!=null&&ds.hasNext()){
                Row row=ds.next();
                schemeIds.add(row.getLong("fid"));
            }
        }catch (Exception exception){
            throw new KDBizException(exception.getMessage());
        }

        // Returns before building an IN clause with no parameters when the model has no schemes.
        if (schemeIds.size() < 1){
            return periods;
        }

        //下发方案分配记录中有申报模板的方案
        Set<Long> hasApplyTemSchemeIds=new HashSet<>(16);
        // Template type '1' is the apply template, as the comment in getSchemeTemplateInfoMap
        // states. The placeholder count is taken from the set size so it matches the array bound
        // below.
        String sql1="select fschemeid from t_eb_templateorg where ftemplatetype = '1' and fschemeid in ("
                + SqlBatchUtils.getBatchParamsSql(schemeIds.size()) + ")";
        try(DataSet ds =DB.queryDataSet("query_applytemplate_allocate_record", BgBaseConstant.epm, sql1, schemeIds.toArray())){
            while (ds!=null&&ds.hasNext()){
                Row row=ds.next();
                hasApplyTemSchemeIds.add(row.getLong("fschemeid"));
            }
        }catch (Exception exception){
            throw new KDBizException(exception.getMessage());
        }

        // A scheme without an apply-template allocation contributes no period, so an empty set
        // here ends the method.
        if (hasApplyTemSchemeIds.size() < 1){
            return periods;
        }
        // Reads the year of every assignment of the remaining schemes; a failure in any of the
        // three queries is rethrown as KDBizException carrying only the message.
        String sql2="select fyearid from t_eb_schemeassign where fschemeid in ("
                + SqlBatchUtils.getBatchParamsSql(hasApplyTemSchemeIds.size()) + ")";
        try(DataSet ds =DB.queryDataSet("query_assignRecord_period", BgBaseConstant.epm, sql2,hasApplyTemSchemeIds.toArray())){
            while (ds!=null&&ds.hasNext()){
                Row row=ds.next();
                periods.add(row.getLong("fyearid"));
            }
        }catch (Exception exception){
            throw new KDBizException(exception.getMessage());
        }
        return periods;
    }




    /**
     * Keeps, per scheme, the assignment with the latest assigntime. Only a strictly later time
     * replaces the stored row, so on equal times the first row seen stays. For a scheme with rows
     * at t1 < t2, the t2 row is kept.
     */
    public Map<Long, Map<String, Object>> getSchemeVariableInfo(List<Long> schemeIds) {
        Map<Long, Map<String, Object>> varInfo = new LinkedHashMap<>(schemeIds.size()*5);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign",  "id,scheme,assigntime",
                new QFilter("scheme", "in", schemeIds).toArray());
        Map<Long,DynamicObject> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            DynamicObject value = map.get(dynamicObject.getLong("scheme"));
            if(value == null){
                map.put(dynamicObject.getLong("scheme"),dynamicObject);
            }else{
                if(dynamicObject.getDate("assigntime").compareTo(value.getDate("assigntime"))>0){
                    map.put(dynamicObject.getLong("scheme"),dynamicObject);
                }
            }
        }

        // With no assignments found, the pre-sized empty map is returned instead of querying with
        // an empty id list.
        if(map.isEmpty()){
            return varInfo;
        }
        List<Long> assignIds = map.values().stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        return getSchemeVariableByAssignId(assignIds);
    }

    /**
     * Rows are ordered by fseq and keyed by fvariablenumber, so a later row with the same number
     * overwrites the earlier data. In a LinkedHashMap that overwrite keeps the key's first
     * position.
     */
    public Map<Long, Map<String, Object>> getSchemeVariableByAssignId(List<Long> assignIds) {
        Map<Long, Map<String, Object>> varInfo = new LinkedHashMap<>(assignIds.size()*5);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select v.fdimension,v.fvariablenumber,v.fvariable,v.fvariablejsontext from t_eb_schemevariable v ");
        sqlBuilder.append(" where ");
        sqlBuilder.appendIn(" v.fid", assignIds.toArray());
        sqlBuilder.append(" order by v.fseq");
        DataSet rows = DB.queryDataSet("getSchemeVariableInfo", DBRoute.of("epm"), sqlBuilder);
        // The try/finally closes the DataSet even when reading a row throws.
        try {
            while (rows.hasNext()) {
                Row memberRow = rows.next();
                Long varId = memberRow.getLong("fvariablenumber");
                Map<String, Object> data = new HashMap<>(16);
                data.put("dimension", memberRow.get("fdimension"));
                data.put("variable", memberRow.get("fvariablenumber"));
                data.put("variableValue", memberRow.getString("fvariable"));
                data.put("variableJson", memberRow.getString("fvariablejsontext"));
                varInfo.put(varId, data);
            }
        } finally {
            if (rows != null) {
                rows.close();
            }
        }
        return varInfo;
    }


    /**
     * Fills the caller's collections instead of returning a result. Apply-template ids go into a
     * set and are deduplicated; budget-template ids go into a list and may repeat. Nothing is
     * added when the query is null or empty.
     */
    public void getSchemeTemplateInfoMap(Set<Long> schemeIds,List<Long> budgetTemplateIds,Set<Long> applyTemplateIds){
        DynamicObjectCollection allocateRecord = QueryServiceHelper.query(
                "eb_templateorg",
                "templatetype,template,applytemplate",
                new QFilter[]{new QFilter("scheme", "in", schemeIds)});
        if (allocateRecord != null && allocateRecord.size() > 0) {
            for (DynamicObject record : allocateRecord) {
                String templateType = record.getString("templatetype");
                // 模板类型 "1" 为申报模板，其余为预算模板
                if ("1".equals(templateType)) {
                    applyTemplateIds.add(record.getLong("applytemplate"));
                } else {
                    budgetTemplateIds.add(record.getLong("template"));
                }
            }
        }
    }


    /**
     * Builds a label per record as name-year-version-datatype. The record's own name is used when
     * non-empty, otherwise the scheme name. For example, an empty name with scheme "Sales", year
     * "FY", version "V1" and data type "Budget" gives "Sales-FY-V1-Budget". An empty id set
     * returns an empty map without querying.
     */
    public Map<Long, String> getSchemeAssignInfoUseOfTip(Set<Long> schemeAssignRecordIds){
        if (schemeAssignRecordIds.isEmpty()){
            return  new HashMap<>(0);
        }
        String selectFields = "year.name,version.name,datatype.name,scheme.name,scheme.number,id,name";
        QFilter qFilter = new QFilter("id", "in", schemeAssignRecordIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", selectFields, qFilter.toArray());
        if (CollectionUtils.isEmpty(query)){
            return new HashMap<>(0);
        }
        Map<Long, String> schemeAssignInfo = new HashMap<>(16);
        String assignRecordName;
        for (DynamicObject assignRecord : query){
            long schemeAssignRecordId = assignRecord.getLong("id");
            String assignSchemeName = StringUtils.isNotEmpty(assignRecord.getString("name")) ? assignRecord.getString("name") : assignRecord.getString("scheme.name");
            assignRecordName = assignSchemeName + "-"
                    + assignRecord.getString("year.name") + "-"
                    + assignRecord.getString("version.name") + "-"
                    + assignRecord.getString("datatype.name");
            schemeAssignInfo.put(schemeAssignRecordId,assignRecordName);
        }
        return schemeAssignInfo;
    }

}
