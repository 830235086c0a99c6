/*
 * Turns a request map of dimension member numbers into a select over budget control record tables,
 * then turns each returned row back into a map of dimension members and record fields.
 * getModelCache resolves the model, getBusinessModelId or getBussModlId pick the business model,
 * and getSqlAppend expands each requested member to itself plus its detail children, keeps only
 * ids the user may read unless the user manages the model, and appends one "in" filter per
 * dimension. EB models query t_eb_bgcontrolrecord by year and period, while other models query a
 * t_eb_cr table named after the business model, by budget period and only the controlled custom
 * dimensions. Problems are appended to the caller's message buffer rather than thrown, so a query
 * is still built with the failing filter left out. For non-EB models getSqlAppend must run before
 * returnDataDimList on the same thread, since both read the thread-local dimension map it fills.
 */
package kd.epm.eb.common.utils.bgControlRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

public class ControlRecordUtils {

    private final static Log log = LogFactory.getLog(ControlRecordUtils.class);
    /**
     * Maps a dimension number to its epm_dimension row (id, name, number) for the controlled
     * dimensions of one model and business model. The initial value is an empty map, so on a
     * thread that never ran the non-EB branch of getSqlAppend every lookup returns null and all
     * custom dimension columns are skipped.
     */
    private static final ThreadLocal<Map<String , DynamicObject>> allDimension = ThreadLocal.withInitial(HashMap::new);

    /**
     * Reads the "model" entry as a model show number. Any value that is not a String, or a number
     * with no epm_model row, gives null, so callers must check for null before using the cache.
     */
    public static IModelCacheHelper getModelCache(Map<String, Object> valueMap) {
        Object modelNumber = valueMap.get("model");
        //按体系编码查询
        if (modelNumber instanceof String) {
            final QFBuilder qfBuilder = new QFBuilder("shownumber", "=", (String) modelNumber);
            final DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,reporttype", qfBuilder.toArray());
            if (dynamicObject != null) {
                return ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
            }
        }
        return null;
    }

    /**
     * True exactly when ModelServiceHelper reports the current user as a manager of the model.
     * Managers get every requested member in getMemberIds, with no read-permission filter.
     */
    public static boolean isModelPer(Long modelId) {
        if(ModelServiceHelper.isModelManager(modelId)){
            return true;
        }
        return false;
    }

    /**
     * Resolves several show numbers with one "in" query and keys each model cache by its
     * shownumber. Numbers with no matching model are absent from the result rather than mapped to
     * null.
     */
    public static  Map<String,IModelCacheHelper> getModelCache(List<String> modelNumber) throws Exception {
        Map<String,IModelCacheHelper> numberAndModelChacheMap = new HashMap<>(16);
        //按体系编码查询
        final QFBuilder qfBuilder = new QFBuilder("shownumber", "in", modelNumber);
        final DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("epm_model", "id,reporttype,shownumber", qfBuilder.toArray());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(dynamicObject.getLong("id"));
            numberAndModelChacheMap.put(dynamicObject.getString("shownumber"), modelCacheHelper);
        }
        return numberAndModelChacheMap;
    }

    /**
     * Builds "select top 30000 ... from <table> where fmodelid = <id> and ..." from the request
     * map. byModel maps a custom dimension number to a value whose part after the first dot is the
     * fuserdefinedid column suffix. bussinessModelId is unboxed and compared with 0, so it must
     * not be null. Each dimension that is missing or yields no ids adds a message and gets no
     * filter, so the returned SQL can be broader than requested; the caller must inspect message
     * before running it.
     */
    public static SqlBuilder getSqlAppend(Map<String, Object> valueMap, IModelCacheHelper modelCache, Map<String, String> byModel, StringBuilder message, Long bussinessModelId) {
        boolean perm = false;
        if (isModelPer(modelCache.getModelobj().getId())){
            perm = true;
        }
        Object entity = valueMap.get(SysDimensionEnum.Entity.getNumber());
        // A missing entity also yields an empty id list below, since getDimensionId only handles
        // List and String values, so the entity message is appended a second time there.
        if (entity == null) {
            messageByEntity(message);
        }
        //获取组织Id
        List<Long> entityIds = getMemberIds(modelCache, bussinessModelId, perm, message, entity, "epm_entitymembertree", SysDimensionEnum.Entity.getNumber());

        Object account = valueMap.get(SysDimensionEnum.Account.getNumber());
        if (account == null) {
            messageByAccount(message);
        }
        //获取科目Id
        List<Long> accountIds = getMemberIds(modelCache, bussinessModelId, perm, message, account, "epm_accountmembertree", SysDimensionEnum.Account.getNumber());
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The model filter comes first so every later filter can start with " and ", whichever of
        // them are skipped.
        sqlBuilder.append("fmodelid = ").append(modelCache.getModelobj().getId().toString());
        if (entityIds.size() == 0) {
            messageByEntity(message);
        } else {
            // sqlAppend writes the ids and the closing parenthesis; it is only reached with a
            // non-empty list, because an empty one would leave "in (" unclosed.
            sqlBuilder.append(" and forgunitid in (");
            sqlAppend(entityIds, sqlBuilder);
        }
        if (accountIds.size() == 0) {
            messageByAccount(message);
        } else {
            sqlBuilder.append(" and faccountid in (");
            sqlAppend(accountIds, sqlBuilder);
        }

        String crTable;
        // EB models store records in one fixed table keyed by year and period; other models use
        // one table per business model keyed by budget period.
        if (modelCache.getModelobj().isModelByEB()) {
            // For EB models every custom dimension in byModel that has a request value is
            // filtered, with no check against allDimension.
            userDefSqlByEb(valueMap, modelCache, byModel, message, sqlBuilder,perm);
            crTable = "t_eb_bgcontrolrecord";
            Object year = valueMap.get(SysDimensionEnum.Year.getNumber());
            Object period = valueMap.get(SysDimensionEnum.Period.getNumber());
            if (year == null) {
                messageByYear(message);
            }
            if (period == null) {
                messageByPeriod(message);
            }
            List<Long> yearId = getMemberIds(modelCache, bussinessModelId, perm, message, year, "epm_yearmembertree", SysDimensionEnum.Year.getNumber());
            List<Long> periodId = getMemberIds(modelCache, bussinessModelId, perm, message, period, "epm_periodmembertree", SysDimensionEnum.Period.getNumber());
            if (yearId.size() == 0) {
                messageByYear(message);
            } else {
                sqlBuilder.append(" and fyearid in (");
                sqlAppend(yearId, sqlBuilder);
            }
            if (periodId.size() == 0) {
                messageByPeriod(message);
            } else {
                sqlBuilder.append(" and fperiodid in (");
                sqlAppend(periodId, sqlBuilder);
            }
        } else {
            // Zero means the caller supplied no business model (getBusinessModelId returns 0 in
            // that case), so it is derived from the dataset of the first requested account.
            // getBussModlId returns at most one entry, so the loop just takes that entry's value.
            if(bussinessModelId == 0) {
                Map<Long, Long> bussModlId = getBussModlId(valueMap, modelCache);
                if(bussModlId.size()>0){
                    for(Map.Entry<Long, Long> entry : bussModlId.entrySet()){
                        bussinessModelId = entry.getValue();
                    }
                }else{
                    // When no business model is found the id stays 0, so the table name below
                    // becomes t_eb_cr0 while the message records the failure.
                    messageByBussId(message);
                }
            }

            // Each thread keeps the dimensions of its own most recent non-EB call here, and
            // returnDataDimList and userDefSqlByBgmd read them afterwards on the same thread.
            allDimension.set(getAllDimension(modelCache.getModelobj().getId(), bussinessModelId));
            userDefSqlByBgmd(valueMap, modelCache, byModel, message, sqlBuilder, perm, bussinessModelId);
            // The table name is the prefix plus the business model id, for example id 1001 gives
            // t_eb_cr1001.
            crTable = "t_eb_cr"+bussinessModelId;
            log.info("ControlRecordUtils:bussinessModelId:"+crTable);
            Object bgPeriod = valueMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (bgPeriod == null) {
                messageByBgPeriod(message);
            }
            List<Long> bgPeriodId = getMemberIds(modelCache, bussinessModelId, perm, message, bgPeriod, "epm_bperiodmembertree", SysDimensionEnum.BudgetPeriod.getNumber());
            if (bgPeriodId.size() == 0) {
                messageByBgPeriod(message);
            } else {
                sqlBuilder.append(" and fbgperiodid in (");
                sqlAppend(bgPeriodId, sqlBuilder);
            }
        }

        //结果表
        SqlBuilder sql = new SqlBuilder();
        // The base columns are the ones returned by returnDataDimList; "top 30000" caps the rows
        // returned by one query.
        sql.append("select top 30000 fid,forgunitid,faccountid,fmetricid,"
                + "famount,fcurrencyid,fversionid,fctid,fcreatorid,fcreatetime,fbiznumber,frefbizid,fbizid,fentitynumber");

        if (modelCache.getModelobj().isModelByEB()) {
            sql.append(",fyearid,fperiodid,fuserdefinedid1,fuserdefinedid2,fuserdefinedid3,"
                    + "fuserdefinedid4,fuserdefinedid5,fuserdefinedid6");
        } else {
            sql.append(",fbgperiodid");
            // Only custom dimensions that are controlled for this business model get a column. A
            // byModel value such as "x.3" adds fuserdefinedid3, and a value without a dot adds
            // nothing, matching the filters appended in userDefSqlByBgmd.
            for (Map.Entry<String, String> userDefineMap : byModel.entrySet()) {
                if(allDimension.get().get(userDefineMap.getKey()) != null) {
                    String[] split = userDefineMap.getValue().split("\\.");
                    if (split.length > 1) {
                        sql.append(",").append(String.join("", "fuserdefinedid", split[1]));
                    }
                }
            }
        }
        sql.append(" from ").append(crTable);
        // appendSqlBuilder adds the collected conditions, which always start with the fmodelid
        // filter.
        sql.append(" where ").appendSqlBuilder(sqlBuilder);
        log.info("ControlRecordUtils:sql:" + sql);

        return sql;
    }
    //获取各维度成员Id
    private static List<Long> getMemberIds(IModelCacheHelper modelCache, Long bussinessModelId, boolean perm, StringBuilder message, Object member, String form, String dimMember){
        List<Long> entityList;
        if (perm){
            entityList = getDimensionId(modelCache, member, form, dimMember);
        }else {
            List<Long> entityId = getDimensionId(modelCache, member, form, dimMember);
            Set<Long> permEntity = DimMembPermHelper.getPermMembIds(dimMember, modelCache.getModelobj().getId(), bussinessModelId, DataPermTypeEnum.READ, true);
            if (permEntity == null){
                entityList = entityId;
            }else {
                entityList =
                        entityId
                                .stream()
                                .filter(permEntity::contains)
                                .collect(Collectors.toList());
                if (entityList.size() == 0) {
                    message.append(ResManager.loadKDString(
                            "无有权限%s数据，请检查。", "BGControlRecordApi_6", "epm-eb-formplugin", dimMember));
                }
            }
        }
        return entityList;
    }

    private static void messageByBgPeriod(StringBuilder message) {
        message.append(ResManager.loadKDString(
                "缺少预算期间维度，请检查。", "BGControlRecordApi_6", "epm-eb-formplugin"));
    }

    //业务模型sql处理
    private static void userDefSqlByBgmd(Map<String, Object> valueMap, IModelCacheHelper modelCache, Map<String, String> byModel, StringBuilder message, SqlBuilder sqlBuilder, boolean perm, Long bussinessModelId) {
        for (Map.Entry<String, String> userDefineMap : byModel.entrySet()) {
            if (valueMap.get(userDefineMap.getKey()) != null) {
                if (allDimension.get().get(userDefineMap.getKey()) == null){
                    //不存在此维度
                    continue;
                }
                // The permission check uses this business model, unlike the EB variant, which
                // passes 0.
                List<Long> userDefinedId = getMemberIds(modelCache, bussinessModelId, perm, message, valueMap.get(userDefineMap.getKey()), "epm_userdefinedmembertree", userDefineMap.getKey());
                if (userDefinedId.size() == 0) {
                    messageByUserDef(message, userDefineMap.getKey());
                } else {
                    String[] split = userDefineMap.getValue().split("\\.");
                    if (split.length > 1) {
                        sqlBuilder.append(" and ").append(String.join("", "fuserdefinedid", split[1])).append(" in (");
                        sqlAppend(userDefinedId, sqlBuilder);
                    }
                }
            }
        }
    }
    //EB平台模型sql处理
    private static void userDefSqlByEb(Map<String, Object> valueMap, IModelCacheHelper modelCache, Map<String, String> byModel, StringBuilder message, SqlBuilder sqlBuilder, boolean perm) {
        for (Map.Entry<String, String> userDefineMap : byModel.entrySet()) {
            if (valueMap.get(userDefineMap.getKey()) != null) {
                List<Long> userDefinedId = getMemberIds(modelCache, 0L, perm, message, valueMap.get(userDefineMap.getKey()), "epm_userdefinedmembertree", userDefineMap.getKey());
                if (userDefinedId.size() == 0) {
                    messageByUserDef(message, userDefineMap.getKey());
                } else {
                    //获取维度的分录
                    String[] split = userDefineMap.getValue().split("\\.");
                    if (split.length > 1) {
                        sqlBuilder.append(" and ").append(String.join("", "fuserdefinedid", split[1])).append(" in (");
                        sqlAppend(userDefinedId, sqlBuilder);
                    }
                }
            }
        }
    }

    private static void messageByPeriod(StringBuilder message) {
        message.append(ResManager.loadKDString(
                "缺少期间维度，请检查。", "BGControlRecordApi_5", "epm-eb-formplugin"));
    }

    private static void messageByYear(StringBuilder message) {
        message.append(ResManager.loadKDString(
                "缺少财年维度，请检查。", "BGControlRecordApi_4", "epm-eb-formplugin"));
    }

    private static void messageByUserDef(StringBuilder message, String key) {
        message.append(ResManager.loadKDString(
                "缺少%s维度，请检查。", "BGControlRecordApi_3", "epm-eb-formplugin", key));
    }

    private static void messageByAccount(StringBuilder message) {
        message.append(ResManager.loadKDString(
                "缺少科目维度，请检查。", "BGControlRecordApi_3", "epm-eb-formplugin"));
    }

    private static void messageByEntity(StringBuilder message) {
        message.append(ResManager.loadKDString(
                "缺少组织维度，请检查。", "BGControlRecordApi_2", "epm-eb-formplugin"));
    }
    private static void messageByBussId(StringBuilder message) {
        message.append(ResManager.loadKDString(
                "查询业务模型失败，请检查。", "BGControlRecordApi_2", "epm-eb-formplugin"));
    }

    /**
     * Takes the request's "Account" entry, a single number or a list of which only the first
     * element is used, and maps that account's dataset id to its business model id. The map has at
     * most one entry and is empty when the account is missing, an empty list or has no dataset.
     */
    public static Map<Long,Long> getBussModlId(Map<String, Object> valueMap, IModelCacheHelper modelCache){
        Map<Long,Long> dataSetMap = new HashMap<>(1);
        Object acc = valueMap.get("Account");
        if(acc != null) {
            //科目是字符串存储的话
            if (acc instanceof String) {
                String aut = (String) acc;
                getDataSetMap(modelCache, dataSetMap, aut);
            }
            //科目是列表存储的话
            else if (acc instanceof List) {
                List<String> auts = (List)acc;
                if (auts.size() >0) {
                    String aut = auts.get(0);
                    getDataSetMap(modelCache, dataSetMap, aut);
                }
            }
        }
        return  dataSetMap;
    }
    //从缓存中或者数据库中找出数据集
    private static void getDataSetMap(IModelCacheHelper modelCache, Map<Long, Long> dataSetMap, String aut) {
        if (!SysDimensionEnum.Account.getNumber().equals(aut)) {
            final Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), aut);
            if (member != null && member.getDatasetId() != null) {
                Long datasetId = member.getDatasetId();
                //从缓存中找数据集
                dataSetMap.put(datasetId, modelCache.getBusModelByDataSet(datasetId));
            } else {
                //数据库中找数据集
                Long datasetId = queryDataSetId(aut, modelCache.getModelobj().getId());
                // queryDataSetId returns 0 when the member or its dataset is not found, so both
                // null and 0 mean no dataset and nothing is put.
                if (datasetId != null && datasetId != 0) {
                    //数据集Id
                    Long bussinessModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(datasetId);
                    dataSetMap.put(datasetId,bussinessModelId);
                }
            }

        }
    }

    /**
     * Has three outcomes: null for a null or empty account number, 0 when no account member in the
     * model is found or it has no dataset, and the dataset id otherwise.
     */
    public static Long queryDataSetId(String accountNumber,Long modelId) {
        if (accountNumber != null && accountNumber.length() != 0) {
            QFilter qFilter = new QFilter("number","=",accountNumber);
            qFilter.and(new QFilter("model","=",modelId));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_accountmembertree", "id,dataset", qFilter.toArray());
            if (dynamicObject != null) {
                DynamicObject dataset = (DynamicObject) dynamicObject.get("dataset");
                if (dataset != null) {
                    return dataset.getLong("id");
                }
            }
            return 0L;
        }
        return null;
    }

    /**
     * Writes the ids comma-separated and then the closing parenthesis; the caller writes the
     * opening " in (". Example: [5, 7] appends "5,7)". An empty list appends nothing, so callers
     * check the size first. The values are Longs, so only digits and a minus sign can enter the
     * SQL text.
     */
    public static void  sqlAppend(List<Long> accountId, SqlBuilder sqlBuilder) {
        for (int i = 0; i < accountId.size(); i++) {
            sqlBuilder.append(accountId.get(i).toString());
            if (i != accountId.size() - 1) {
                sqlBuilder.append(",");
            } else {
                sqlBuilder.append(")");
            }
        }
    }

     // 获取业务模型需要管控的维度，未配置时只保留科目维度
    public static  Map<String , DynamicObject> getAllDimension(Long modelId, Long bussModelId) {
        QFilter qFilter = new QFilter("model","=",modelId);
        DynamicObjectCollection docs = QueryServiceHelper.query("epm_dimension", "id,name,number", qFilter.toArray());
        //取BGM需要管控的维度
        Set<Long> bgmControlDimIds = new HashSet<>(10);
        Map<String , DynamicObject> doc = new HashMap<>(16);
        Collection<DynamicObject> bgmControlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension",
                new QFilter("model", "=", modelId).and("businessmodel", "=", bussModelId).toArray()).values();
        List<Set<Long>> dimIds = bgmControlDims.stream().map(p -> p.getDynamicObjectCollection("entryentity").stream()
                .map(m -> m.getLong("dimensionid"))
                .collect(Collectors.toSet())).collect(Collectors.toList());
        // Only the entries of the first eb_bgmcontroldimension record are used; any other records
        // for the same model and business model are ignored.
        if (dimIds.size()>0) {
            bgmControlDimIds.addAll(dimIds.get(0));
        }
        //如果存在这部分维度数据删除非管控维度
        if (bgmControlDimIds.size()>0) {
            docs.removeIf(p -> !bgmControlDimIds.contains(p.getLong("id")));
        }
        //不存在这部分维度数据时只保留科目维度
        if (bgmControlDimIds.size()==0) {docs.removeIf(next -> !SysDimensionEnum.Account.getNumber().equals(next.getString("number")));}
        docs.forEach(p-> {
            // If two dimensions share a number, the later row replaces the earlier one in the map.
            DynamicObject object = doc.put(p.getString("number"), p);
        });
        return doc;
    }

    /**
     * Returns ids of each matched member followed by its detail children. A List value is matched
     * with "in" and a String with "="; any other type, including null, gives an empty list. A list
     * naming both a parent and one of its detail children adds that child twice.
     */
    public static List<Long> getDimensionId(IModelCacheHelper modelCache, Object account, String from, String dimension) {
        List<Long> entityId = new ArrayList<>(16);
        final QFBuilder qfBuilder =  new QFBuilder("model","=",modelCache.getModelobj().getId());
        //当多个账号列表查询的时候
        if (account instanceof List){
            qfBuilder.add(new QFilter("number","in",account));
            DynamicObjectCollection query = QueryServiceHelper.query(from, "id", qfBuilder.toArray());
            for (DynamicObject dynamicObject : query){
                Member member = modelCache.getMember(dimension, dynamicObject.getLong("id"));
                List<Member> detailChildren = modelCache.getDetailChildren(member);
                entityId.add(member.getId());
                detailChildren.forEach(e-> entityId.add(e.getId()));
            }
        }else if (account instanceof String) {
            qfBuilder.add(new QFilter("number","=",account));
            DynamicObject query = QueryServiceHelper.queryOne(from, "id", qfBuilder.toArray());
            if (query != null){
                Member member = modelCache.getMember(dimension, query.getLong("id"));
                List<Member> detailChildren = modelCache.getDetailChildren(member);
                entityId.add(member.getId());
                detailChildren.forEach(e-> entityId.add(e.getId()));
            }
        }
        return entityId;
    }
    //维度-成员
    public static List<String> getDimensionNumber(IModelCacheHelper modelCache, Object account, String from, String dimension) {
        List<String> memberNumber = new ArrayList<>(16);
        final QFBuilder qfBuilder =  new QFBuilder("model","=",modelCache.getModelobj().getId());
        //当多个账号列表查询的时候
        if (account instanceof List){
            qfBuilder.add(new QFilter("number","in",account));
            DynamicObjectCollection query = QueryServiceHelper.query(from, "id", qfBuilder.toArray());
            for (DynamicObject dynamicObject : query){
                Member member = modelCache.getMember(dimension, dynamicObject.getLong("id"));
                List<Member> detailChildren = modelCache.getDetailChildren(member);
                if (member.isLeaf()) {
                    memberNumber.add(member.getNumber());
                }
                detailChildren.forEach(e-> memberNumber.add(e.getNumber()));
            }
        }else if (account instanceof String) {
            qfBuilder.add(new QFilter("number","=",account));
            DynamicObject query = QueryServiceHelper.queryOne(from, "id", qfBuilder.toArray());
            if (query != null){
                Member member = modelCache.getMember(dimension, query.getLong("id"));
                List<Member> detailChildren = modelCache.getDetailChildren(member);
                if (member.isLeaf()) {
                    memberNumber.add(member.getNumber());
                }
                detailChildren.forEach(e-> memberNumber.add(e.getNumber()));
            }
        }
        return memberNumber;
    }

    /**
     * Collects period numbers and groups them by the setting types from dealSettingType. For a
     * List, a leaf contributes its own number and a non-leaf only its detail children; for a
     * String, the matched member alone is used, leaf or not. Keys are ArrayLists compared by
     * content, so numbers starting with "M_Q" and "Q_Q" share one group.
     */
    public static Map<Collection<String>,List<String>> getDimensionNumberByPeriod(IModelCacheHelper modelCache, Object account, String from, String dimension) {
        Map<Collection<String>,List<String>> memberNumber = new HashMap<>(16);
        Collection<String> type = null;
        List<String> list = null;
        List<String> arrList = new ArrayList<>(16);
        final QFBuilder qfBuilder =  new QFBuilder("model","=",modelCache.getModelobj().getId());
        //当多个账号列表查询的时候
        if (account instanceof List){
            qfBuilder.add(new QFilter("number","in",account));
            DynamicObjectCollection query = QueryServiceHelper.query(from, "id", qfBuilder.toArray());
            for (DynamicObject dynamicObject : query){
                Member member = modelCache.getMember(dimension, Long.valueOf(dynamicObject.getLong("id")));
                if (member.isLeaf()){
                    arrList.add(member.getNumber());
                    continue;
                }
                List<Member> detailChildren = modelCache.getDetailChildren(member);
                detailChildren.forEach(e-> arrList.add(e.getNumber()));
            }
        }else if (account instanceof String) {
            qfBuilder.add(new QFilter("number","=",account));
            DynamicObject query = QueryServiceHelper.queryOne(from, "id", qfBuilder.toArray());
            if (query != null){
                Member member = modelCache.getMember(dimension, query.getLong("id"));
                arrList.add(member.getNumber());
            }
        }
        for (String number:arrList){
            type = dealSettingType(number);
            if (memberNumber.get(type) != null) {
                List<String> strings = memberNumber.get(type);
                strings.add(number);
            }else{
                list= new ArrayList<>(16);
                list.add(number);
                memberNumber.put(type,list);
            }
        }
        return memberNumber;
    }
    //查询预算编制期间（年，季度，半年，月，YearTotal）
    public static Map<Collection<String>,List<String>> getDimensionNumberByBudgetPeriod(IModelCacheHelper modelCache, Object account, String from, String dimension) {
        Map<Collection<String>,List<String>> memberNumber = new HashMap<>(16);
        Collection<String> type = null;
        List<String> list = null;
        final QFBuilder qfBuilder =  new QFBuilder("model","=",modelCache.getModelobj().getId());
        //当多个账号列表查询的时候
        if (account instanceof List){
            qfBuilder.add(new QFilter("number","in",account));
            DynamicObjectCollection query = QueryServiceHelper.query(from, "id", qfBuilder.toArray());
            for (DynamicObject dynamicObject : query){
                Member member = modelCache.getMember(dimension, Long.valueOf(dynamicObject.getLong("id")));
                type = isExitMixturePeriod(member.getNumber());
                if (memberNumber.get(type) != null) {
                    List<String> strings = memberNumber.get(type);
                    strings.add(member.getNumber());
                }else{
                    list= new ArrayList<>(16);
                    list.add(member.getNumber());
                    memberNumber.put(type,list);
                }
            }
        }else if (account instanceof String) {
            qfBuilder.add(new QFilter("number","=",account));
            DynamicObject query = QueryServiceHelper.queryOne(from, "id", qfBuilder.toArray());
            if (query != null){
                Member member = modelCache.getMember(dimension, query.getLong("id"));
                type = isExitMixturePeriod(member.getNumber());
                list= new ArrayList<>(16);
                list.add(member.getNumber());
                memberNumber.put(type,list);
            }
        }
        return memberNumber;
    }
    /**
     * Order-insensitive comparison: null or different sizes give false, otherwise both collections
     * are sorted and joined with no separator, and the two strings are compared.
     */
    public static boolean isCollection(Collection<String> coll1, Collection<String> coll2){
        if(coll1==null||coll2==null){
            return false;
        }
        if(coll1.size()!=coll2.size()){
            return false;
        }
        String str1 = coll1.stream().sorted().collect(Collectors.joining());
        String str2 = coll2.stream().sorted().collect(Collectors.joining());

        return str1.equals(str2);
    }

    /**
     * Prefixes are checked in this order and the first match wins, so a number starting with "M_Q"
     * is a quarter even if it ends with "_YearTotal". Examples: "HF_1" gives HALFYEAR and
     * HALFYEAR_ADDUP, "M_HF1" gives HALFYEAR and MONTH_BY_YEAR_CURR_GROSS, and any unmatched
     * number falls back to MONTH and MONTH_BY_YEAR_CURR_GROSS.
     */
    public  static Collection<String>  dealSettingType(String periodNumber){
        Collection<String> type = new ArrayList<>(2);
        if(periodNumber.startsWith("M_Q")){// 季度
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());
        }else if(periodNumber.startsWith("Q_Q")){// 季度
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());
        }else if(periodNumber.startsWith("M_HF")){//半年
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
        }else if(periodNumber.startsWith("Q_HF")){//半年
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            type.add(BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP.getNumber());
        }else if(periodNumber.endsWith("_YearTotal")){//年
            type.add(BgControlSettingTypeEnum.YEAR.getNumber());
        }else if(periodNumber.startsWith("HF_")){//半年
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            type.add(BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber());
        }else{
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
        }
        return type;
    }

    //判断混合期间返回
    public static Collection<String>  isExitMixturePeriod(String periodNumber){
        Collection<String> type = new ArrayList<>(1);
        int i = 0;
        int j = 0;
        int z = 0;
        if(periodNumber.indexOf(".Q") >= 0){
            i++;

        }else if(periodNumber.indexOf(".H") >= 0){
            j++;
        }else if(periodNumber.indexOf(".M") >= 0){
            z++;
        }
        if(i != 0 && j == 0 && z == 0){
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        }else if(i == 0 && j != 0 && z == 0){
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        }else if(i == 0 && j == 0 && z != 0){
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }
        return type;
    }

    /** 通过递归实现多集合的笛卡尔乘积，每个组合的副本依次加入asd
     * @param index 代表以第几层集合为基准进行笛卡尔 */
    public static void decare(int index, List<List<String>> all ,List<String> temp, List<List<String>> asd) {
        // 得到当前层集合
        List<String> list = all.get(index);
        int size = all.size();
        int i2 = size - index; // 确认每层移除个数
        for (int i = 0; i < list.size(); i++) { // 遍历当前层集合中每个元素
            String value = list.get(i);

            // After the previous element's recursion, temp holds one value for this level and one
            // for each deeper level, size - index in all; removing them restores the prefix for
            // levels 0 to index - 1. Example with two levels at index 0: [a, y] becomes [] before
            // b is added.
            if(i > 0) {
                for (int j = 0;j < i2;j++) {
                    temp.remove(temp.size()-1);
                }
            }
            temp.add(value);
            if (index == size - 1) {
                // temp keeps changing after this point, so a copy is stored; if the copy fails an
                // empty, immutable list is stored instead.
                List<String> copy = deepCopy(temp);
                asd.add(copy);
            }
            // 如果当前集合不是最后一个集合，进入下一个集合，递归
            if(index < size - 1) {
                decare(index+1,all,temp,asd);
            }
        }
    }
    /**
     * Copies by a Java serialization round trip, so the list and its elements must be
     * Serializable. The fallback Collections.emptyList() is immutable, so callers cannot add to
     * it.
     */
    public static <T> List<T> deepCopy(List<T> src) {
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(byteOut);) {
            out.writeObject(src);
            try (ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
                 ObjectInputStream in = new ObjectInputStream(byteIn);) {
                @SuppressWarnings("unchecked")
                List<T> dest = (List<T>) in.readObject();
                return dest;
            }
        } catch (Exception e) {
            // 复制失败时返回空列表
        }
        return Collections.emptyList();
    }

    /**
     * Looks up the eb_dataset row with this number in the model and returns its id and
     * businessmodel, or null when none matches.
     */
    public static DynamicObject businessmodel(String dataSetNumber,long modelId) {
        QFilter qFilter = new QFilter("number", "=", dataSetNumber);
        qFilter.and("model", "=",modelId );
        return QueryServiceHelper.queryOne("eb_dataset", "id,businessmodel", qFilter.toArray());
    }

    /**
     * For non-EB models this relies on allDimension having been filled by an earlier getSqlAppend
     * call on the same thread for the same model and business model; otherwise the custom
     * dimension columns are skipped or taken from a different call.
     */
    public static void returnDataDimList(IModelCacheHelper modelCache, Map<String, String> byModel, List<Map<String, Object>> recordList, Row dynamicObject) {
        // 返回值的维度和值对应
        Map<String, Object> dimensionMap = new HashMap<>(16);
        // Builds one map per result row: each dimension number maps to a small map of the member's
        // id, name and number, followed by the amount, document and creator fields; the map is
        // appended to recordList. Members not found in the model cache are left out rather than
        // stored as null.
        getDimMember(modelCache, dimensionMap, dynamicObject, "forgunitid", SysDimensionEnum.Entity.getNumber());
        getDimMember(modelCache, dimensionMap, dynamicObject, "faccountid", SysDimensionEnum.Account.getNumber());
        getDimMember(modelCache, dimensionMap, dynamicObject, "fcurrencyid", SysDimensionEnum.Currency.getNumber());
        getDimMember(modelCache, dimensionMap, dynamicObject, "fversionid", SysDimensionEnum.Version.getNumber());

        if (modelCache.getModelobj().isModelByEB()) {
            getDimMember(modelCache, dimensionMap, dynamicObject, "fyearid", SysDimensionEnum.Year.getNumber());
            getDimMember(modelCache, dimensionMap, dynamicObject, "fperiodid", SysDimensionEnum.Period.getNumber());
        }else {
            getDimMember(modelCache, dimensionMap, dynamicObject, "fbgperiodid", SysDimensionEnum.BudgetPeriod.getNumber());
        }

        // Every custom dimension in byModel is read for EB models, so the row must contain each
        // fuserdefinedid column those entries name.
        if (modelCache.getModelobj().isModelByEB()) {
            for (Map.Entry<String, String> userMap : byModel.entrySet()) {
                getDimMemberByUserDef(modelCache, dynamicObject, dimensionMap, userMap);
            }
        }else{
            for (Map.Entry<String, String> userMap : byModel.entrySet()) {
                if(allDimension.get().get(userMap.getKey()) != null){
                    getDimMemberByUserDef(modelCache, dynamicObject, dimensionMap, userMap);
                }
            }
        }
        getDimMember(modelCache, dimensionMap, dynamicObject, "fctid", SysDimensionEnum.ChangeType.getNumber());
        getDimMember(modelCache, dimensionMap, dynamicObject, "fmetricid", SysDimensionEnum.Metric.getNumber());

        // The amount is stored under the change type member's own number, for example a change
        // type member numbered "X" gives dimensionMap["X"] = famount; if the member is not in the
        // cache the amount is omitted.
        long changetype = dynamicObject.getLong("fctid");
        Member chaMember = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), changetype);
        if (chaMember != null) {
            dimensionMap.put(chaMember.getNumber(), dynamicObject.getBigDecimal("famount"));
        }

        // 单据处理
        String biznumber = dynamicObject.getString("fbiznumber");
        // biznumber is added only when non-empty, while bizid, entitynumber and refbizid are
        // always put, possibly as null.
        if (StringUtils.isNotEmpty(biznumber)) {
            dimensionMap.put("biznumber", biznumber);
        }

        dimensionMap.put("bizid", dynamicObject.getString("fbizid"));
        String entitynumber = dynamicObject.getString("fentitynumber");
        dimensionMap.put("entitynumber", entitynumber);
        String frefbizid = dynamicObject.getString("frefbizid");
        dimensionMap.put("refbizid", frefbizid);
        long creator = dynamicObject.getLong("fcreatorid");
        QFilter qFilter1 = new QFilter("id", "=", creator);
        // One user lookup per row; when no bos_user is found the creator is stored as an empty
        // string, so the key is always present.
        DynamicObject queryOne = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", qFilter1.toArray());
        if (queryOne != null) {
            dimensionMap.put("creator", queryOne.getString("name"));
        }else {
            dimensionMap.put("creator","");

        }
        Date fcreatetime = dynamicObject.getDate("fcreatetime");
        dimensionMap.put("createtime", fcreatetime);
        recordList.add(dimensionMap);
    }

    /**
     * The byModel value must contain a dot, otherwise split("\\.")[1] throws
     * ArrayIndexOutOfBoundsException. Example: "x.2" reads column fuserdefinedid2.
     */
    private static void getDimMemberByUserDef(IModelCacheHelper modelCache, Row dynamicObject, Map<String, Object> dimensionMap, Map.Entry<String, String> userMap) {
        String index = userMap.getValue().split("\\.")[1];
        String field = "fuserdefinedid" + index;
        getDimMember(modelCache, dimensionMap, dynamicObject, field, userMap.getKey());
    }

    /**
     * Reads the member id from the row column and looks it up in the named dimension of the model
     * cache; the dimension number becomes the key in dimensionMap, and a missing member leaves
     * that key out.
     */
    public static void getDimMember(IModelCacheHelper modelCache, Map<String, Object> dimensionMap, Row dynamicObject, String field, String number) {
        long bgperiod = dynamicObject.getLong(field);
        Member bgMember = modelCache.getMember(number, bgperiod);
        if (bgMember != null) {
            Map<String, String> memberMap = new HashMap(3);
            memberMap.put("id", bgMember.getId().toString());
            memberMap.put("name", bgMember.getName());
            memberMap.put("number", bgMember.getNumber());
            dimensionMap.put(number, memberMap);
        }
    }

    /**
     * Returns 0 for EB models and whenever nothing usable is given, which makes getSqlAppend
     * derive the business model from the account. "bussinessModel" takes precedence over
     * "bussinessModelId" when both are present.
     */
    public static long getBusinessModelId(Map<String, Object> valueMap, IModelCacheHelper modelCache)
    {
        long businessModelId = 0L;
        if (modelCache.getModelobj().isModelByEB()) return businessModelId;

        Object businessModel = valueMap.get("bussinessModel");
        Object businessModelIdObj = valueMap.get("bussinessModelId");

        if (businessModel != null)
        {
            // The String is a dataset number resolved through businessmodel; an unknown dataset
            // keeps 0, and a non-String value returns 0 at once.
            if (businessModel instanceof String)
            {
                DynamicObject businessmodel = businessmodel((String) businessModel, modelCache.getModelobj().getId());
                if (businessmodel != null) {
                    businessModelId = businessmodel.getLong("businessmodel");
                }
            }
            else {
                return businessModelId;
            }
        }
        else if (businessModelIdObj != null)
        {
            // A String id is parsed, for example "1001" gives 1001, and a non-numeric String
            // throws NumberFormatException. Only Long is accepted otherwise; an Integer or any
            // other type returns 0.
            if (businessModelIdObj instanceof String)
            {
                businessModelId = Long.parseLong((String) businessModelIdObj);

            }
            else if (businessModelIdObj instanceof Long)
            {
                businessModelId = (Long) businessModelIdObj;

            }
            else {
                return businessModelId;
            }
        }
        return businessModelId;
    }

}
