/*
 * Static helpers around a planning model's dimensions and their member trees. They stamp creator,
 * modifier, time, status and organisation fields on new or changed records, and look up dimensions
 * and members by model and number. They also map a dimension's number or short number to the
 * entity that holds its members, and build period filters from the scene periods a scenario lists.
 * Each method runs on its own, and no call order is needed. Only queryAllDimMember keeps state,
 * caching its result in the current thread's ThreadCache. Most lookups read the "epm_dimension"
 * entity, some through loadFromCache and others through direct queries.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.ElimTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

@KSObject
public class DimensionServiceHelper {

    private static final Object[] mems =
        new Object[] {"DataCollection", "TraDif", "EntityInputTraDif", "CWP", "AutoCWP", "LinkageJournal"};



    /**
     * Marks the record with status "C" and enable "1", then fills the creator, modifier and time
     * fields through initCommonDyObject; the object is only changed in memory, never saved here.
     */
    public static void initDimensionDyObject(DynamicObject dy) {
        dy.set("status", "C");
        dy.set("enable", "1");
        initCommonDyObject(dy);
    }

    /**
     * 初始化常用字段
     * 
     * @param dy
     * @param withOrg
     */
    public static void initDimensionDyObject(DynamicObject dy, boolean withOrg) {
        // Status and audit fields are set first, so the org step only adds to a fully initialised
        // record.
        initDimensionDyObject(dy);
        if (withOrg) {
            final RequestContext tx = RequestContext.get();
            // The org is a new bos_org object carrying only the id of the current request's
            // organisation, set as a reference rather than a loaded record.
            final DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", tx.getOrgId()); // 归属组织id
            dy.set("org", org);
        }
    }

    /**
     * Shorthand for initDimensionDyObject(dy, true), so the current organisation is always set as
     * well.
     */
    public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
        initDimensionDyObject(dy, true);
    }

    /**
     * 初始化公共字段
     * 
     * @param dy
     */
    public static void initCommonDyObject(DynamicObject dy) {
        final RequestContext tx = RequestContext.get();
        // One Date serves both createtime and modifytime, so a new record starts with the two
        // equal.
        final Date createTime = getCurrentDate();
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);
        // A bare bos_user holding only the current user id; the same instance is used as both
        // creator and modifier.
        final DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    /**
     * Takes the local date-time now, places it in the system default zone and converts the Instant
     * to a Date, giving the current moment.
     */
    private static Date getCurrentDate() {
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        return Date.from(instant);
    }

    /**
     * Returns the "number" of each member in list order, keeping duplicates; an empty list gives
     * an empty result, and a null list fails at members.size().
     */
    public static Collection<String> getMemberObjectFromMembers(List<DynamicObject> members) {

        Collection<String> collections = new ArrayList<>(members.size());
        for (DynamicObject dynamicObject : members) {
            String object = dynamicObject.getString("number");
            collections.add(object);
        }
        return collections;

    }

    /**
     * Same audit stamping as initCommonDyObject (both times plus creator and modifier set to the
     * current user) but without touching status or enable.
     */
    public static void initObject4BaseInfo(DynamicObject dy) {
        RequestContext tx = RequestContext.get();
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        Date createTime = Date.from(instant);
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    /**
     * Updates only modifytime and modifier, leaving createtime and creator as they were, so it
     * suits edits of existing records.
     */
    public static void assemModifyField(DynamicObject dy) {
        RequestContext tx = RequestContext.get();
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        Date createTime = Date.from(instant);
        dy.set("modifytime", createTime);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());
        dy.set("modifier", user);
    }

    /**
     * Loads one epm_dimension of the model whose membermodel equals entity; the number condition
     * is added only when dimsionNumber is non-empty, so an empty number matches on model and
     * member entity alone.
     */
    public static DynamicObject getDimensionMessage(Object modelid, String entity, String selectFields,
        String dimsionNumber) {
        QFilter filter1 = new QFilter("model.id", "=", modelid);
        QFilter filter2 = new QFilter("membermodel", "=", entity);// 系统维度表
        final QFilter[] filters;
        if (StringUtils.isEmpty(dimsionNumber)) {
            filters = new QFilter[] {filter1, filter2};
        } else {
            filters = new QFilter[] {filter1, filter2, new QFilter("number", "=", dimsionNumber)};
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("epm_dimension", selectFields, filters);
        return dy;
    }

    /**
     * Reads only the "name" field of the record in entity entityid with this number in this model;
     * queryOne yields a single row or null.
     */
    public static DynamicObject getDynamicObjectName(String number, long modelid, String entityid) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", modelid);// 模型
        QFilter[] filters = new QFilter[] {filter, filter2};
        return QueryServiceHelper.queryOne(entityid, "name", filters);

    }

    /**
     * 获取单个动态对象
     *
     * @param modelNum
     * @param memberNum
     * @param formEtity
     * @param selectFields
     * @param modelId
     * @return
     */
    public static DynamicObject getDynamicObject(String modelNum, String memberNum, String formEtity,
        String selectFields, long modelId) {
        QFBuilder qfBuilder = new QFBuilder();
        // A non-null modelNum wins: the filter then uses model.number and modelId is ignored; only
        // a null modelNum falls back to model.id.
        qfBuilder =
            modelNum == null ? qfBuilder.add("model.id", "=", modelId) : qfBuilder.add("model.number", "=", modelNum);
        qfBuilder.add("number", "=", memberNum);
        return BusinessDataServiceHelper.loadSingle(formEtity, selectFields, qfBuilder.toArray());
    }

    /**
     * Loads the epm_model record by number alone, returning the requested fields or null when none
     * match.
     */
    public static DynamicObject getModel(String modelNum, String selectFields) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", "=", modelNum);
        return BusinessDataServiceHelper.loadSingle("epm_model", selectFields, qfBuilder.toArray());
    }

    /**
     * 获取维度字段编码 映射关系Map
     * 
     * @param modelId
     * @return
     */
    public static Map<String, String> getDimensionNumMapped(Object modelId) {
        // Maps each dimension number of the model to the field it is stored in.
        Map<String, String> result = new HashMap<>();
        QFilter[] filters = new QFilter[] {new QFilter("model", "=", modelId)};
        try (DataSet ds = QueryServiceHelper.queryDataSet("DimensionServiceHelper.getDimensionNumMapped",
            "epm_dimension", "number,issysdimension,fieldmapped", filters, null)) {

            for (Row d : ds) {
                String number = d.getString("number");
                // User dimensions take their stored "fieldmapped" value, while system dimensions
                // use the number lowercased, so "Entity" maps to "entity".
                if (!d.getBoolean("issysdimension")) {
                    result.put(number, d.getString("fieldmapped"));
                } else {
                    result.put(number, number.toLowerCase());
                }
            }
        }
        return result;
    }

    /**
     * Numbers come from the cached load of the model's dimensions with "dseq" as the sort key.
     */
    public static List<String> getDimensionNumListByModel(Object modelId) {
        List<String> dimNums = new ArrayList<>();
        BusinessDataServiceHelper.loadFromCache("epm_dimension", "number",
            new QFBuilder().add("model", "=", modelId).toArray(), "dseq").values()
            .forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;
    }

    /**
     * Uses a direct query rather than the cache, sorted by "dseq", and returns only the ids.
     */
    public static List<Long> getDimensionIdListByModel(Object modelId) {
        List<Long> dimIds = new ArrayList<>();
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id",
            new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        dims.forEach(e -> dimIds.add(e.getLong("id")));
        return dimIds;
    }

    /**
     * Hands each cached dimension of the model, loaded with the caller's selector fields and
     * sorted by "dseq", to the consumer c.
     */
    public static void getDimensionBymodelOnConsumer(long modelId, String selector, Consumer<DynamicObject> c) {
        BusinessDataServiceHelper.loadFromCache("epm_dimension", selector,
            new QFBuilder().add("model", "=", modelId).toArray(), "dseq").values().forEach(c);
    }

    /**
     * Only dimensions with issysdimension "0" (user-defined) are read; no sort key is passed here.
     */
    public static List<String> getUserDefineDimensionNumListByModel(Object modelId) {
        List<String> dimNums = new ArrayList<>();
        BusinessDataServiceHelper
            .loadFromCache("epm_dimension", "number",
                new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", "0").toArray())
            .values().forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;

    }

    /**
     * The flag flips the map's key: false gives number to fieldmapped, true gives fieldmapped to
     * name. Two dimensions with equal keys keep only the later value.
     */
    public static Map<String, String> getUserDefineDimensionNameAndMapByModel(Object modelId, boolean isShowName) {
        Map<String, String> map = new HashMap<>();
        Collection<DynamicObject> dims = BusinessDataServiceHelper
            .loadFromCache("epm_dimension", "number,name,fieldmapped",
                new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", false).toArray(), "dseq")
            .values();
        if (!isShowName) {
            for (DynamicObject dim : dims) {
                map.put(dim.getString("number"), dim.getString("fieldmapped"));
            }
        } else {
            for (DynamicObject dim : dims) {
                map.put(dim.getString("fieldmapped"), dim.getString("name"));
            }
        }
        return map;
    }

    /**
     * Returns the fieldmapped values of the model's user-defined dimensions, taken as the key set
     * of the name map.
     */
    public static Set<String> getExitUserDefinedDim(Object modelId) {
        return getUserDefineDimensionNameAndMapByModel(modelId, true).keySet();
    }

    /**
     * Maps user-defined dimension numbers to names, optionally suffixed with "." and a sequence
     * number.
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(Object modelId, boolean needSeq) {
        Map<String, String> dimNumAndName = new HashMap<>();
        Collection<DynamicObject> dims = BusinessDataServiceHelper
            .loadFromCache("epm_dimension", "number,name,fieldmapped",
                new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", false).toArray(), "dseq")
            .values();
        // seq starts at 1 and rises by one per dimension, but a fieldmapped longer than three
        // characters resets it to the integer after its first three characters. Example: a first
        // dimension with null fieldmapped gets ".1"; a second whose suffix reads 5 gets ".5"; a
        // third with null fieldmapped gets ".6". A suffix that is not an integer throws
        // NumberFormatException.
        int seq = 1;
        for (DynamicObject dim : dims) {
            if (needSeq) {
                String ffieldmapped = dim.getString("fieldmapped");
                if (ffieldmapped != null && ffieldmapped.length() > 3) {
                    seq = Integer.parseInt(ffieldmapped.substring(3));
                }
                dimNumAndName.put(dim.getString("number"), dim.getString("name") + "." + seq);
            } else {
                dimNumAndName.put(dim.getString("number"), dim.getString("name"));
            }
            seq++;
        }
        return dimNumAndName;
    }

    /**
     * Same naming as getUserDefineDimensionNumAndNameByModel, but with needSeq it also writes id
     * to number into the caller's map, which must then be non-null.
     */
    public static Map<String, String> getUserDefineDimensionNumAndName(Object modelId, boolean needSeq,
        Map<Long, String> map) {
        Map<String, String> dimNumAndName = new HashMap<>();
        Collection<DynamicObject> dims = BusinessDataServiceHelper
            .loadFromCache("epm_dimension", "number,name,fieldmapped",
                new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", "0").toArray(), "dseq")
            .values();
        int seq = 1;
        for (DynamicObject dim : dims) {
            if (needSeq) {
                String ffieldmapped = dim.getString("fieldmapped");
                if (ffieldmapped != null && ffieldmapped.length() > 3) {
                    seq = Integer.parseInt(ffieldmapped.substring(3));
                }
                dimNumAndName.put(dim.getString("number"), dim.getString("name") + "." + seq);
                // Entries are added only in the needSeq branch, so with needSeq false the caller's
                // map is left unchanged.
                map.put(dim.getLong("id"), dim.getString("number"));
            } else {
                dimNumAndName.put(dim.getString("number"), dim.getString("name"));
            }
            seq++;
        }
        return dimNumAndName;
    }


    /**
     * Returns the id of the record with this number in this model, or 0 when none is found.
     */
    public static long getIdByNum(String entity, long modelId, String number) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("number", "=", number);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "id", qfBuilder.toArray());
        return dy == null ? 0 : dy.getLong("id");
    }

    /**
     * 设置模型和成员
     *
     * @param dy
     * @param number
     * @param modelId
     * @param className
     */
    public static void initModelAndDimension(DynamicObject dy, String number, long modelId, String className) {
        // Both model and dimension are new objects holding only an id; the caller's dy gets them
        // as references.
        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("epm_model");
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        modelOb.set("id", modelId);
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        QFilter[] filters = new QFilter[] {filter1, filter2};
        // 是否会是多条？？
        final DynamicObjectCollection dcs = QueryServiceHelper.query(className, "epm_dimension", selectFields, filters, "");
        // The dimension id is set only when exactly one dimension matches; with zero or several
        // matches the dimension object is set on dy without an id.
        if (dcs != null && dcs.size() == 1) {
            String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }
        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);

    }

    /**
     * Gives the next "dseq" for a new child of parent id: rows come sorted ascending, so the last
     * one holds the largest value. Example: children with dseq 1, 2 and 5 give 6; no children
     * gives 1.
     */
    public static int getDSeq(long id, String entity, String className) {
        QFilter filter = new QFilter("parent", "=", id);
        QFilter[] filters = new QFilter[] {filter};
        final DynamicObjectCollection dcs = QueryServiceHelper.query(className, entity, "dseq", filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            } else {
                return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * 
     * @param queryDims 查询维度
     * @param modelId 模型ID
     * @param dimKeytype 返回字典key类型 number/id
     * @param memberKeytype 成员字典key类型 number/id
     * @param selectFields 成员包含的字段
     * @return
     */
    public static Map<String, Map<String, DynamicObject>> queryAllDimMember(List<String> queryDims, Object modelId,
        String dimKeytype, String memberKeytype, String selectFields) {
        // A null queryDims throws NullPointerException here; the lowercased copy lets the
        // requested names match dimension numbers without regard to case.
        Objects.requireNonNull(queryDims);
        List<String> lowercase = new ArrayList<>();
        queryDims.forEach(d -> {
            lowercase.add(d.toLowerCase());
        });
        // The cache key joins both key types, the field list, the model id and the requested names
        // in their original case, so a repeat call in the same thread with the same arguments
        // reuses the map, while differently cased names build a new entry.
        return ThreadCache.get(
            dimKeytype + memberKeytype + selectFields + modelId + String.join(";", queryDims), () -> {
                Map<String, Map<String, DynamicObject>> result = new HashMap<>(16);
                QFilter qFilter = new QFilter("model", "=", modelId);
                // All dimensions of the model are read, and those not requested are skipped inside
                // the loop.
                try (DataSet ds = QueryServiceHelper.queryDataSet("bcm", "epm_dimension", "id,shortnumber,number",
                    new QFilter[] {qFilter}, null)) {
                    Iterator<Row> iterator = ds.iterator();
                    while (ds.hasNext()) {
                        Row row = iterator.next();
                        String number = row.getString("number");
                        if (!lowercase.contains(number.toLowerCase())) {
                            continue;
                        }
                        // The member entity is chosen from the dimension's short number, so a
                        // short number not listed falls back to the user-defined member tree.
                        String entityNum = getDimMembEntityNumByShortNum(row.getString("shortnumber"));
                        QFilter dimFilter = new QFilter("dimension", "=", row.getLong("id"));
                        // Members are filtered by both model and dimension id; in the inner map a
                        // later member with the same memberKeytype value replaces an earlier one.
                        Collection<DynamicObject> members = BusinessDataServiceHelper
                            .loadFromCache(entityNum, selectFields, new QFilter[] {qFilter, dimFilter}).values();
                        Map<String, DynamicObject> dimMap = new HashMap<>(members.size());
                        members.forEach(e -> {
                            dimMap.put(e.getString(memberKeytype), e);
                        });
                        // The outer key is row.get(dimKeytype) turned into a string, so dimKeytype
                        // must be one of the selected columns id, shortnumber or number. With
                        // "number" the keys are dimension numbers; with "id" they are ids as text.
                        result.put(String.valueOf(row.get(dimKeytype)), dimMap);
                    }
                }
                return result;
            });
    }

    /**
     * Finds one member by number within the model and returns its id, name and owning dimension's
     * name, or null.
     */
    public static DynamicObject queryDimensionMemberByNumber(String entityName, Object modelId, String dimNumber) {
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "id,name,dimension.name", new QFilter[] {qf, qf2});
    }

    /**
     * Same lookup by model and number, returning only id and number.
     */
    public static DynamicObject queryMemberIdByNumber(String entityName, Object modelId, String dimNumber) {
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "id,number", new QFilter[] {qf, qf2});
    }

    /**
     * Same lookup by model and number, returning only the name.
     */
    public static DynamicObject queryMemberNameByNumber(String entityName, Object modelId, String dimNumber) {
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne(entityName, "name", new QFilter[] {qf, qf2});
    }

    public static String getDimMembEntityNumByDimNum(String dimNum) {
        // Matching is done on the number lowercased with the default locale, so "Scenario" and
        // "SCENARIO" both give epm_scenemembertree; any number not listed, including user
        // dimensions, gives the user-defined member tree.
        switch (dimNum.toLowerCase(Locale.getDefault())) {
            case "entity":
                return "epm_entitymembertree";
            case "account":
                return "epm_accountmembertree";
            case "year":
                return "epm_yearmembertree";
            case "period":
                return "epm_periodmembertree";
            case "scenario":
                return "epm_scenemembertree";
            case "process":
                return "epm_processmembertree";
            case "currency":
                return "epm_currencymembertree";
            case "audittrail":
                return "epm_audittrialmembertree";
            case "changetype":
                return "epm_changetypemembertree";
            case "internalcompany":
                return "epm_icmembertree";
            case "multigaap":
                return "eb_rulemembertree";
            case "datatype":
                return "epm_datatypemembertree";
            case "datasort":
                return "eb_datasortmembertree";
            case "mycompany":
                return "eb_mycompanymembertree";
            default:
                return "epm_userdefinedmembertree";
        }
    }

    /**
     * 获取成员数据库标识
     * 
     * @param shortNum 维度简写标识
     * @return
     */
    public static String getDimMembEntityNumByShortNum(String shortNum) {
        // Unlike the number-based mapping, matching here is case-sensitive and a null short number
        // throws NullPointerException. Example: "FY" gives the year tree, "fy" falls to the
        // user-defined tree.
        switch (shortNum) {
            case "E":
                return "epm_entitymembertree";
            case "A":
                return "epm_accountmembertree";
            case "S":
                return "epm_scenemembertree";
            case "FY":
                return "epm_yearmembertree";
            case "P":
                return "epm_periodmembertree";
            case "BP":
                return "epm_processmembertree";
            case "C":
                return "epm_currencymembertree";
            case "AT":
                return "epm_audittrialmembertree";
            case "CT":
                return "epm_changetypemembertree";
            case "MC":
                return "eb_mycompanymembertree";
            case "IC":
                return "epm_icmembertree";
            case "MG":
                return "eb_rulemembertree";
            case "DS":
                return "eb_datasortmembertree";
            default:
                return "epm_userdefinedmembertree";
        }
    }

    public static boolean checkSPConfig(boolean isBeforeSelect, DynamicObject scenarioDy, long modelId,
        IDataModel dataModel, String periodKey) {
        // Only the before-select case does any work: a null scenario throws a KDBizException, and
        // the result is true only when that scenario lists at least one scene period; every other
        // path returns false.
        if (isBeforeSelect) {
            if (scenarioDy == null) {
                throw new KDBizException(
                    ResManager.loadKDString("请先选择情景。", "DimensionServiceHelper_0", "epm-eb-spread", new Object[0]));
            }
            DynamicObjectCollection coll = getScenePeriod(modelId, scenarioDy.getLong("id"));
            if (coll != null && coll.size() > 0) {
                dataModel.getDataEntityType().getProperties().containsKey(periodKey);
                return true;
            }
        }
        return false;
    }

    /**
     * When the scenario lists periods, a filter on model and the listed period ids is serialised
     * into the "periodFilter" custom parameter and the caption is set; with no periods the show
     * parameter is left untouched.
     */
    public static void buildPeriodFilter(long modelId, long scenarioId, FormShowParameter showParameter) {
        DynamicObjectCollection coll = getScenePeriod(modelId, scenarioId);
        if (coll != null && coll.size() > 0) {
            List<Long> list = new ArrayList<>();
            // 获取维度，情景维度的basedataid
            QFilter filter = new QFilter("model", "=", modelId);
            coll.forEach(p -> {
                // Rows without a base-data period are skipped; if all are skipped the filter is
                // "id in" an empty array.
                DynamicObject period = p.getDynamicObject("fbasedataid");
                if (period != null) {
                    list.add(period.getLong("id"));
                }
            });
            filter.and("id", "in", list.toArray());
            showParameter.setCaption(
                ResManager.loadKDString("成员选择", "DimensionServiceHelper_1", "epm-eb-spread", new Object[0]));
            showParameter.setCustomParam("periodFilter", ObjectSerialUtil.toByteSerialized(filter));
        }
    }

    /**
     * Returns null when the scenario is not found in the model, otherwise its sceneperiod
     * collection, which may be empty.
     */
    public static DynamicObjectCollection getScenePeriod(long modelId, long scenarioId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("id", "=", scenarioId);
        final DynamicObject dy = BusinessDataServiceHelper.loadSingle("epm_scenemembertree", "sceneperiod",
            qfBuilder.toArray());
        if (dy == null) {
            return null;
        }
        return dy.getDynamicObjectCollection("sceneperiod");
    }

    public static void hazySearch(long modelId, long scenarioId, BasedataEdit basedataEdit) {

        // 情景控制期间的过滤
        QFilter filter = getFilter(modelId, scenarioId);
        if (filter != null) {
            basedataEdit.setQFilters(Lists.newArrayList(filter));
        }

    }

    /**
     * 获取情景所控制的期间成员过滤条件
     *
     * @param modelId - 模型ID
     * @param scenarioId - 情景ID
     * @return
     */
    public static QFilter getFilter(long modelId, long scenarioId) {
        // Stays null unless the scenario lists at least one scene period, so callers must check
        // before use.
        QFilter filter = null;
        DynamicObjectCollection coll = getScenePeriod(modelId, scenarioId);
        if (coll != null && coll.size() > 0) {
            List<Long> list = new ArrayList<>();
            // 获取维度，情景维度的basedataid
            filter = new QFilter("model", "=", modelId);
            // Each period row contributes its base-data id; rows with no base data are dropped.
            coll.forEach(p -> {
                DynamicObject period = p.getDynamicObject("fbasedataid");
                if (period != null) {
                    list.add(period.getLong("id"));
                }
            });
            filter.and("id", "in", list.toArray());
        }

        return filter;
    }

    /**
     * 获取默认情景成员编码：模型中存在Actual情景成员时返回Actual，否则返回MRpt
     *
     * @param modelId - 模型ID，为0时取模板所属模型
     * @param templdateId - 模板ID
     * @return
     */
    public static String getDefaultScenarioNumber(long modelId, long templdateId) {
        // A zero modelId whose template row cannot be found returns "MRpt" at once, without
        // checking for an Actual member.
        QFBuilder qf = new QFBuilder("number", "=", "Actual");
        if (modelId != 0) {
            qf.add("model", "=", modelId);
        } else {
            DynamicObject dy = QueryServiceHelper.queryOne("eb_templateentity_bg", "model",
                new QFBuilder("id", "=", templdateId).toArray());
            if (dy == null) {
                return "MRpt";
            }
            qf.add("model", "=", dy.getLong("model"));
        }
        boolean isOldData = QueryServiceHelper.exists("epm_scenemembertree", qf.toArray());
        if (isOldData) {
            return "Actual";
        } else {
            return "MRpt";
        }
    }

    /**
     * 根据业务类型获取默认情景成员编码：BGMD、BGBD、BGM返回NoScenario，EB返回Budget，
     * 其余业务类型在模型中存在Actual情景成员时返回Actual，否则返回MRpt
     *
     * @param modelId - 模型ID，为0时取模板所属模型
     * @param templdateId - 模板ID
     * @param app 业务类型
     * @return
     */
    public static String getDefaultScenarioNumber(long modelId, long templdateId, final ApplicationTypeEnum app) {
        // 返回NoScenario
        if (ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGM == app) {
            // The app checks come before any query, so these types never touch the database.
            return "NoScenario";
        }
        // 直接返回Budget
        else if (ApplicationTypeEnum.EB == app) {
            return "Budget";
        }
        else {
            // Same Actual-or-MRpt lookup as the two-argument overload, including the template
            // fallback when modelId is 0.
            QFBuilder qf = new QFBuilder("number", "=", "Actual");
            if (modelId != 0) {
                qf.add("model", "=", modelId);
            } else {
                DynamicObject dy = QueryServiceHelper.queryOne("eb_templateentity_bg", "model",
                    new QFBuilder("id", "=", templdateId).toArray());
                if (dy == null) {
                    return "MRpt";
                }
                qf.add("model", "=", dy.getLong("model"));
            }
            boolean isOldData = QueryServiceHelper.exists("epm_scenemembertree", qf.toArray());
            if (isOldData) {
                return "Actual";
            } else {
                return "MRpt";
            }
        }

    }

    /**
     * Returns the model's scenario member numbered "NoScenario" with id, number and name, or null
     * when the model has none.
     */
    public static DynamicObject getEbDefaultScenMember(Object modelId, String selectKeys, ApplicationTypeEnum app) {
        if (selectKeys == null || selectKeys.equals("")) {
            selectKeys = "id,number,name";
        }
        String memberNumber = "NoScenario";

        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", memberNumber);
        DynamicObject member = QueryServiceHelper.queryOne("epm_scenemembertree", "id,number,name",
            new QFilter[] {qMemberNum, qModel});
        return member;
    }

    /**
     * Returns the model's process member numbered "IRpt" with id, number and name, or null.
     */
    public static DynamicObject getEbDefaultProcessMember(Object modelId, String selectKeys) {
        if (selectKeys == null || selectKeys.equals("")) {
            selectKeys = "id,number,name";
        }
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", "IRpt");
        DynamicObject member = QueryServiceHelper.queryOne("epm_processmembertree", "id,number,name", new QFilter[] {qMemberNum, qModel});
        return member;
    }

    /**
     * Returns the model's change type member numbered "CurrentPeriod" with id, number and name, or
     * null.
     */
    public static DynamicObject getEbDefaultChangeTypeMember(Object modelId, String selectKeys) {
        if (selectKeys == null || selectKeys.equals("")) {
            selectKeys = "id,number,name";
        }
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter qMemberNum = new QFilter("number", "=", "CurrentPeriod");
        DynamicObject member = QueryServiceHelper.queryOne("epm_changetypemembertree",
            "id,number,name", new QFilter[] {qMemberNum, qModel});
        return member;
    }

    /**
     * Returns id and number of the model's "MyCompany" dimension, or null when the model lacks it.
     */
    public static DynamicObject queryMyCompanyDim(long modelId) {
        return QueryServiceHelper.queryOne("epm_dimension", "id,number",
            new QFBuilder("model", "=", modelId)
                .add("number", "=", "MyCompany").toArray());
    }

    /**
     * True only when the model has a dimension numbered "MyCompany".
     */
    public static boolean existsMyCompanyDim(long modelId) {
        return QueryServiceHelper.exists("epm_dimension",
            new QFBuilder("model", "=", modelId)
                .add("number", "=", "MyCompany").toArray());
    }

    /**
     * True only when the model has a dimension numbered "MultiGAAP".
     */
    public static boolean existsMGMultiGAAPDim(long modelId) {
        return QueryServiceHelper.exists("epm_dimension",
            new QFBuilder("model", "=", modelId)
                .add("number", "=", "MultiGAAP").toArray());
    }

    /**
     * True only when the model's audit trail tree holds a member numbered "TraDif".
     */
    public static boolean existsTraDifMember(long modelId) {
        return QueryServiceHelper.exists("epm_audittrialmembertree",
            new QFBuilder("model", "=", modelId)
                .add("number", "=", "TraDif").toArray());
    }

    /**
     * True only when the model's process tree holds a member numbered "BPNone".
     */
    public static boolean existsBPNoneMember(long modelId) {
        return QueryServiceHelper.exists("epm_processmembertree",
            new QFBuilder("model", "=", modelId)
                .add("number", "=", "BPNone").toArray());
    }

    /**
     * Returns every dimension number of the model in "dseq" order; the id column is read but not
     * returned.
     */
    public static List<String> getAllDim(Long modelid) {
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id, number",
            new QFBuilder().add("model", "=", modelid).toArray(), "dseq");
        List<String> allDim = new ArrayList<>();
        dims.forEach(e -> {
            allDim.add(e.getString("number"));
        });
        return allDim;
    }


    /**
     * Checks, in the given member entity, for a member with this number under this dimension and
     * model.
     */
    public static boolean isExitMember(long modelId, long dimensionId, String number, String form) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("dimension", "=", dimensionId);
        qf.add("number", "=", number);
        return QueryServiceHelper.exists(form, qf.toArray());
    }

    /**
     * Groups the given member numbers by the model they occur in, across all models. Example: rows
     * (m1, "X"), (m1, "X"), (m2, "X") give m1 to {X} and m2 to {X}, since the sets drop
     * duplicates.
     */
    public static Map<Long, Set<String>> getAllModelMembers(Object[] numbers, String form) {
        QFBuilder qf = new QFBuilder("number", "in", numbers);
        DynamicObjectCollection doc =
            QueryServiceHelper.query(form, "model.id,number", qf.toArray());
        Map<Long, Set<String>> map = Maps.newHashMap();
        for (DynamicObject dy : doc) {
            Long modelId = dy.getLong("model.id");
            if (map.get(modelId) == null) {
                Set<String> set = Sets.newHashSet();
                set.add(dy.getString("number"));
                map.put(modelId, set);
            } else {
                map.get(modelId).add(dy.getString("number"));
            }
        }
        return map;
    }

    /**
     * Looks up the record whose id equals obj's "parent" value and returns that parent's number,
     * not obj's own.
     */
    public static String getMemberNumber(String entityNum, DynamicObject obj) {
        QFilter filter = new QFilter("id", "=", obj.get("parent"));
        DynamicObject parent = QueryServiceHelper.queryOne(entityNum, "number", new QFilter[] {filter});
        // A missing parent gives an empty string, as in the id overload.
        return parent == null ? "" : parent.getString("number");
    }

    public static String getMemberNumber(String entityNum, Object id) {
        // Accepts either a raw id or a DynamicObject, whose "id" is then used as the lookup key.
        if (id instanceof DynamicObject) {
            id = ((DynamicObject)id).get("id");
        }
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject parent = QueryServiceHelper.queryOne(entityNum, "number", new QFilter[] {filter});
        // A missing record yields an empty string rather than null.
        if (parent == null) {
            return "";
        } else {
            return parent.getString("number");
        }
    }

    /**
     * Loads the model's year members sorted by "dseq" and returns their ids in that order.
     */
    public static List<Long> getYearIdsByModel(long modelid) {
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("model", "=", modelid));
        DynamicObject[] yearCollections =
            BusinessDataServiceHelper.load("epm_yearmembertree", "id", qf.toArray(), "dseq");
        List<Long> yearIdsList = new ArrayList<>(yearCollections.length);
        for (DynamicObject dy : yearCollections) {
            yearIdsList.add(dy.getLong("id"));
        }
        return yearIdsList;
    }
    
    
    /**
     * Maps each scenario number of the model to the numbers of the periods it lists.
     */
    public static Map<String,List<String>> getScenePeriodMap(Long modelid) {
    	Map<String,List<String>> map = new HashMap<>();
    	QFBuilder qfBuilder = new QFBuilder("model", "=", modelid);
        DynamicObject[] dycol = BusinessDataServiceHelper.load("epm_scenemembertree", "number, sceneperiod.number",
        		qfBuilder.toArray());
    	for (DynamicObject dy : dycol) {
    		// A scenario with no periods still gets an empty list; two scenarios with the same
    		// number share one list.
    		if (map.get(dy.getString("number")) == null) {
    			map.put(dy.getString("number"), new ArrayList<String>());
    		}
    		if (dy.getDynamicObjectCollection("sceneperiod")!=null) {
    			dy.getDynamicObjectCollection("sceneperiod").forEach(e -> {
    				// Period rows with no base data are skipped.
    				if (e.getDynamicObject("fbasedataid") != null) {
    					map.get(dy.getString("number"))
    					.add(e.getDynamicObject("fbasedataid").getString("number"));
    				}
    			});
    		}
    	}
    	return map;
    }

    /**
     * 
     * @param modelid
     * @return 模型下不存在EIT过程成员时返回true
     */
    public static boolean isCM02Model(long modelid) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelid);
        // The EIT number comes from ElimTypeEnum, and the check is limited to the given model.
        qfBuilder.and("number", "=", ElimTypeEnum.EIT.getNumber());
        return !QueryServiceHelper.exists("epm_processmembertree", qfBuilder.toArray());
    }
}
