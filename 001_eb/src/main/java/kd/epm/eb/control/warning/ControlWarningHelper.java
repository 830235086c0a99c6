/*
 * Reads the active warning schemes (status '1') and builds each with its organization ranges,
 * target members, rule settings and receivers. It splits a generated warning report into one
 * report per recipient user. It rebuilds stored report headers and entries for given scheme/time
 * pairs, and flattens stored reports into display rows keyed by dimension members.
 * queryWarningScheme runs its queries in a fixed order: schemes first, then ranges, members, rules
 * and receivers, because each later result is attached to a scheme already in the map. The static
 * property-name cache behind getFields is shared by copy, splitByReceiver and queryHistWarn.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 预算控制预警信息查询工具类
 *
 */
public class ControlWarningHelper {

    /**
     * Every message written here starts with "budget-control-warning-log", so the lines of one run
     * can be found together.
     */
    private static final Log log = LogFactory.getLog(ControlWarningHelper.class);

    /**
     * 查询预警方案信息
     *
     * @param ids
     * @return
     */
    public static Map<Long, ControlWarningScheme> queryWarningScheme(Set<Long> ids) {

        // Keyed by scheme id. When ids is null it holds every active scheme; otherwise it holds
        // only the active schemes whose id is in ids.
        Map<Long, ControlWarningScheme> schemes = Maps.newHashMap();

        // Reused as the row buffer for each query below; each try block replaces it with that
        // query's rows.
        List<Map<String, Object>> rstList = null;

        Long id = null;

        SqlBuilder sql = new SqlBuilder();
        // The ids filter is not part of the SQL, so all active schemes are read and filtered in
        // the loop below.
        sql.append("select fid,fnumber,fwarnningrule,fwarnningmsg,fmodel,fbusinessmodel from t_eb_warnningscheme where fstatus = '1'");

        // try-with-resources closes the DataSet once its rows have been turned into a list of
        // column-name maps.
        try (DataSet ds = DB.queryDataSet("queryWarnScheme", BgBaseConstant.epm, sql)) {
            rstList = CommonServiceHelper.transDataSet(ds);
        }

        // With no active schemes, none of the later queries run and an empty map is returned.
        if (rstList != null && !rstList.isEmpty()) {
            ControlWarningScheme scheme = null;
            for (Map<String, Object> ms : rstList) {
                if (ms == null) {continue;}
                scheme = new ControlWarningScheme(ms);
                // An empty, non-null ids excludes every scheme. The later queries still run, but
                // each of their rows is then logged as not-scheme and skipped.
                if (ids != null && !ids.contains(scheme.getId())) {
                    continue;
                }
                schemes.put(scheme.getId(), scheme);
            }

            sql = new SqlBuilder();
            // The subquery selects every active scheme, not just those kept by ids, so rows for
            // schemes filtered out above are logged and skipped below.
            sql.append("select fid,fentity,frange,fisexclude from t_eb_warnningentity where fid in(select fid from t_eb_warnningscheme where fstatus = '1')");

            try (DataSet ds1 = DB.queryDataSet("queryWarnEntity", BgBaseConstant.epm, sql)) {
                rstList = CommonServiceHelper.transDataSet(ds1);
            }

            if (rstList != null && !rstList.isEmpty()) {
                for (Map<String, Object> ms : rstList) {
                    if (ms == null) {continue;}
                    id = IDUtils.toLong(ms.get("fid"));
                    if (schemes.get(id) == null) {
                        log.info("budget-control-warning-log : not-scheme- = " + id);
                        continue;
                    }
                    // Each row adds one organization range with its entity id, integer range code
                    // and exclude flag to the scheme it belongs to.
                    schemes.get(id).addOrgRange(IDUtils.toLong(ms.get("fentity")),
                        Convert.toInt(ms.get("frange")),
                        Convert.toBool(ms.get("fisexclude")));
                }
            }

            // Runs once per scheme, and only after the range rows of all schemes have been added,
            // so each scheme's org ids are built from its complete range list.
            for (ControlWarningScheme _scheme : schemes.values()) {
                _scheme.buildOrgIds();
            }

            sql = new SqlBuilder();
            // Joins each target header to its entries. Every entry row becomes one member of the
            // scheme, carrying the entry id, dimension, member and integer scope.
            sql.append("select t0.fid,t1.fentryid,t1.fmember,t1.fdimensiontreemodel,t1.fdimension,t1.fscope ");
            sql.append("from t_eb_warnningtarget t0 inner join t_eb_warnningtargetentity t1 on t0.fentryid = t1.fentryid ");
            sql.append("where t0.fid in (select fid from t_eb_warnningscheme where fstatus = '1')");

            try (DataSet ds2 = DB.queryDataSet("queryWarnMember", BgBaseConstant.epm, sql)) {
                rstList = CommonServiceHelper.transDataSet(ds2);
            }

            if (rstList != null && !rstList.isEmpty()) {
                for (Map<String, Object> ms : rstList) {
                    if (ms == null) {continue;}
                    id = IDUtils.toLong(ms.get("fid"));
                    if (schemes.get(id) == null) {
                        log.info("budget-control-warning-log : not-scheme- = " + id);
                        continue;
                    }
                    schemes.get(id).addMember(IDUtils.toLong(ms.get("fentryid")),
                        IDUtils.toLong(ms.get("fdimension")),
                        IDUtils.toLong(ms.get("fmember")),
                        Convert.toInt(ms.get("fscope")));
                }
            }

            sql = new SqlBuilder();
            sql.append("select t0.fid,t1.fwarningsendtype,t1.fcondition ");
            // Reads the warning rule linked to each active scheme through fwarnningrule, giving
            // its send type and condition text.
            sql.append("from t_eb_warnningscheme t0 inner join t_eb_controlwarningrule t1 on t0.fwarnningrule = t1.fid ");
            sql.append("where t0.fstatus = '1'");

            try (DataSet ds3 = DB.queryDataSet("queryWarnRule", BgBaseConstant.epm, sql)) {
                rstList = CommonServiceHelper.transDataSet(ds3);
            }

            if (rstList != null && !rstList.isEmpty()) {
                for (Map<String, Object> ms : rstList) {
                    if (ms == null) {continue;}
                    id = IDUtils.toLong(ms.get("fid"));
                    if (schemes.get(id) == null) {
                        log.info("budget-control-warning-log : not-scheme- = " + id);
                        continue;
                    }
                    // The rule object already held by the scheme is updated in place; no new rule
                    // is created here.
                    schemes.get(id).getRule().setSendType(((String) ms.get("fwarningsendtype")));
                    schemes.get(id).getRule().setCondition((String) ms.get("fcondition"));
                }
            }

            //处理统一的收件人

            Map<Long, ControlWarningReceiver> recMap = Maps.newHashMap();

            // Loads the recipient mappings referenced by active schemes, one row per mapping entry
            // and person. The inner join on the person table drops entries that have no person.
            sql = new SqlBuilder();
            sql.append("select t0.fid,t0.forgtype,t0.fisdefault,t1.fbgorgview,t1.forgtypeitem,t1.fbgorgview,t1.fstatus,t1.forg,t2.fbasedataid ",
                new Object[0]);
            sql.append(
                "from t_eb_recipientmapping t0 left join t_eb_recipientmapentry t1 on t0.fid = t1.fid inner join t_eb_recipientmapperson t2 on t1.fentryid = t2.fentryid ",
                new Object[0]);
            sql.append(
                "where t0.fid in (select fbasedataid from t_eb_warnningreceiver where fid in (select fid from t_eb_warnningscheme where fstatus = '1'))",
                new Object[0]);

            try (DataSet ds4 = DB.queryDataSet("queryWarnReceiver", BgBaseConstant.epm, sql)) {
                rstList = CommonServiceHelper.transDataSet(ds4);
            }

            // All rows of one mapping id fold into a single ControlWarningReceiver, whatever order
            // the rows arrive in.
            if (rstList != null) {
                ControlWarningReceiver receiver = null;
                for (Map<String, Object> rec : rstList) {
                    id = IDUtils.toLong(rec.get("fid"));
                    // The receiver is constructed from the first row of its mapping id. Every row,
                    // the first included, is then passed to buildReciever, so the rows accumulate
                    // on the same object.
                    receiver = recMap.computeIfAbsent(id, f -> new ControlWarningReceiver(rec));
                    receiver.buildReciever(rec);
                }
            }

            sql = new SqlBuilder();
            // This link table ties each active scheme (fid) to a recipient mapping (fbasedataid).
            sql.append("select fid,fbasedataid from t_eb_warnningreceiver where fid in (select fid from t_eb_warnningscheme where fstatus = '1')",
                new Object[0]);

            try (DataSet ds5 = DB.queryDataSet("queryWarnSchemeReceiver",
                BgBaseConstant.epm, sql)) {
                rstList = CommonServiceHelper.transDataSet(ds5);
            }

            if (rstList != null) {
                ControlWarningReceiver receiver = null;
                for (Map<String, Object> rec : rstList) {
                    // The mapping is resolved before the scheme. A link whose mapping had no
                    // person rows above is therefore skipped even when its scheme exists.
                    id = IDUtils.toLong(rec.get("fbasedataid"));
                    receiver = recMap.get(id);
                    if (receiver == null) {
                        log.info("budget-control-warning-log : not-receiver- = " + id);
                        continue;
                    }

                    id = IDUtils.toLong(rec.get("fid"));
                    if (schemes.get(id) == null) {
                        log.info("budget-control-warning-log : not-scheme- = " + id);
                        continue;
                    }

                    // Reuses the scheme variable from the first loop. It always points to the
                    // scheme found for this link row.
                    scheme = schemes.get(id);
                    // The same receiver object is listed under each of its types. A mapping linked
                    // to several schemes is shared by all of them.
                    for (String type : receiver.getTypes()) {
                        scheme.getReceivers().computeIfAbsent(type, f -> Lists.newArrayList())
                            .add(receiver);
                    }
                }
            }
        }

        return schemes;
    }

    /**
     * 获取预算期间对应的预警结果
     *
     * @param dynamicObject
     * @return
     */
    public static Map<String, BigDecimal> getValues(DynamicObject dynamicObject) {

        // Maps each sub-entry type to its value. A null object gives an empty map, and when a type
        // repeats the last row wins.
        Map<String, BigDecimal> values = Maps.newHashMap();

        if (dynamicObject == null) {
            return values;
        }

        for (DynamicObject value : dynamicObject
            .getDynamicObjectCollection("subentryentity")) {
            values.put(value.getString("type"), value.getBigDecimal("value"));
        }

        return values;
    }

    /**
     * 构建新的预警明细表头信息
     *
     * @param scheme
     * @param time
     * @param warningId
     * @param receiver
     * @return
     */
    public static DynamicObject buildReportHead(ControlWarningScheme scheme, String time,
        Long warningId, Long receiver) {

        // Creates an unsaved report header for one recipient; no entries are added here.
        DynamicObject report = BusinessDataServiceHelper
            .newDynamicObject("bgc_warningreport");

        report.set("model", scheme.getModelId());
        report.set("bussmodel", scheme.getBussModelId());
        report.set("time", time);
        report.set("warnscheme", scheme.getId());
        report.set("earlywarn", warningId);
        report.set("receiver", receiver);

        return report;
    }

    /**
     * 获取所有的字段
     */
    private static Map<String, Set<String>> fields = Maps.newHashMap();

    /**
     * Returns the property names of the entry's entity type, leaving out id and seq. It is cached
     * by type name, so the set is read from metadata only on the first call for each type.
     */
    private static Set<String> getFields(DynamicObject entry) {

        if (entry == null) {
            return Sets.newHashSet();
        }

        // A type with only id and seq still caches an empty but non-null set, so it is not rebuilt
        // on later calls. Callers get the cached set itself, which is why queryHistWarn copies it
        // before removing names.
        if (fields.get(entry.getDataEntityType().getName()) == null) {
            Set<String> _fields = fields
                .computeIfAbsent(entry.getDataEntityType().getName(), f -> Sets.newHashSet());

            for (IDataEntityProperty prop : entry.getDataEntityType().getProperties()) {
                if ("id".equals(prop.getName()) || "seq".equals(prop.getName())) {
                    continue;
                }
                _fields.add(prop.getName());
            }

        }

        return fields.get(entry.getDataEntityType().getName());
    }

    /**
     * 按收件人拆分DynamicObject<br>
     * 每个收件人对应一个DynamicObject
     *
     * @param scheme
     * @param time
     * @param report
     * @return
     */
    public static Collection<? extends DynamicObject> splitByReceiver(ControlWarningScheme scheme,
        String time, DynamicObject report) {

        // Keyed by user id, so one user gets one report head whatever the number of entries or
        // receiver types.
        Map<Long, DynamicObject> result = Maps.newHashMap();

        Map<String, List<Long>> receivers = Maps.newHashMap();

        DynamicObject oneReport = null;

        // The map is cleared for every entry, so the users found for one entry never carry over to
        // the next.
        for (DynamicObject entry : report.getDynamicObjectCollection("entryentity")) {
            receivers.clear();

            for (Map.Entry<String, List<ControlWarningReceiver>> receiverEntry : scheme
                .getReceivers().entrySet()) {

                if (receiverEntry.getValue() == null) {
                    continue;
                }

                for (ControlWarningReceiver receiver : receiverEntry.getValue()) {
                    if (receiver == null) {
                        continue;
                    }
                    // Each receiver is handed the entry, the shared map and the type key it was
                    // registered under in the scheme.
                    receiver.receiver(entry, receivers, receiverEntry.getKey());
                }
            }

            // Types are tried in RECEIVERS order, and only the first type with users is used
            // because of the break below. For example, if the order is [a, b] and both a and b
            // have users, the entry goes only to a's users.
            for (String type : ControlWarningReceiver.RECEIVERS) {

                if (receivers.get(type) == null || receivers.get(type).isEmpty()) {
                    continue;
                }

                for (Long userid : receivers.get(type)) {
                    // The report head is built when a user first needs one, and its earlywarn
                    // value comes from the source report. Later entries for the same user are
                    // appended to that same head.
                    oneReport = result.computeIfAbsent(userid,
                        f -> buildReportHead(scheme, time, report.getLong("earlywarn"),
                            userid));

                    DynamicObject entryClone = oneReport
                        .getDynamicObjectCollection("entryentity").addNew();
                    // A user id listed twice for this type gets the entry copied twice.
                    copy(entryClone, entry);
                }

                break;
            }
        }

        // Returns a view over the map's values, one report per distinct user.
        return result.values();
    }

    /**
     * 复制表体
     *
     * @param entryClone
     * @param entry
     */
    private static void copy(DynamicObject entryClone, DynamicObject entry) {
        // Copies every non-null property except id and seq. Nested collections are copied row by
        // row into new rows, so the clone gets its own id and seq while keeping the values.
        Set<String> fields = getFields(entry);

        Object obj = null;
        for (String field : fields) {
            obj = entry.get(field);

            // Null source values are skipped, so the clone keeps the default value of that field.
            if (obj == null) {
                continue;
            }

            if (obj instanceof DynamicObjectCollection) {
                DynamicObjectCollection doc = (DynamicObjectCollection) obj;
                for (DynamicObject _entry : doc) {
                    copy(entryClone.getDynamicObjectCollection(field).addNew(), _entry);
                }
                continue;
            }

            entryClone.set(field, obj);
        }
    }

    /**
     * 查询已经生成的历史预警表头信息
     *
     * @param warnSchemes
     */
    public static DynamicObjectCollection queryHistWarn(Map<Long, String> warnSchemes) {

        //查询字段有哪些
        Set<String> fields = getFields(BusinessDataServiceHelper
            .newDynamicObject("bgc_warningreport")
            .getDynamicObjectCollection("entryentity").addNew());

        // warnSchemes maps a scheme id to the one time value wanted for it. An empty map, or an
        // entity with no entry fields, returns an empty collection without querying.
        if (fields == null || fields.isEmpty() || warnSchemes.isEmpty()) {
            return new DynamicObjectCollection();
        }

        //排除不用查询的字段
        fields = new HashSet<>(fields);

        // Fields named in ENTRY_COLL_FIELDS are left out of the flat query.
        for (String f : ControlWarningConstant.ENTRY_COLL_FIELDS) {
            fields.remove(f);
        }

        Set<String> _fields = Sets.newHashSet();

        fields.forEach(f -> {
            _fields.add("entryentity." + f);
        });

        // The filter accepts any listed scheme with any listed time, which is a cross product. For
        // example, {1:"A", 2:"B"} also returns scheme 1 at time "B"; the time check in the loop
        // below removes such rows.
        QFilter qf = new QFilter("warnscheme", "in", new HashSet<>(warnSchemes.keySet()));
        qf.and(new QFilter("time", "in", new HashSet<>(warnSchemes.values())));

        // The flat query returns one row per entry, with the header columns repeated on each row.
        DynamicObjectCollection warnCol = QueryServiceHelper.query("bgc_warningreport",
            "id,warnscheme,model,bussmodel,time,entryentity.id,"
                + StringUtils.join(_fields, ","), qf.toArray());

        if (warnCol == null || warnCol.isEmpty()) {
            log.info("budget-control-warning-log : empty-report");
            return new DynamicObjectCollection();
        }

        log.info("budget-control-warning-log : report-size=" + warnCol.size());

        Map<Long, DynamicObject> warnMap = Maps.newHashMap();
        Map<Long, DynamicObject> warnEntryMap = Maps.newHashMap();

        Long warnschemeid = null;
        Long id = null;
        Long entryid = null;
        DynamicObject newWarn = null;
        DynamicObject newWarnEntry = null;
        DynamicObject userObj = null;

        for (DynamicObject warn : warnCol) {
            warnschemeid = warn.getLong("warnscheme");
            id = warn.getLong("id");
            // Keeps only rows whose time equals the time requested for their own scheme.
            if (!warn.getString("time").equals(warnSchemes.get(warnschemeid))) {
                continue;
            }

            // The header is built once per report id; later rows of the same report only add
            // entries to it.
            newWarn = warnMap.get(id);
            if (newWarn == null) {
                newWarn = BusinessDataServiceHelper
                    .newDynamicObject("bgc_warningreport");
                newWarn.set("id", id);
                newWarn.set("warnscheme", warn.get("warnscheme"));
                newWarn.set("model", warn.get("model"));
                newWarn.set("bussmodel", warn.get("bussmodel"));
                newWarn.set("time", warn.get("time"));
                warnMap.put(id, newWarn);
            }

            // Each entry keeps its stored id and is indexed by that id, so the user-defined
            // dimension rows queried next can be attached to it.
            newWarnEntry = newWarn.getDynamicObjectCollection("entryentity").addNew();
            entryid = warn.getLong("entryentity.id");
            newWarnEntry.set("id", entryid);

            warnEntryMap.put(entryid, newWarnEntry);

            for (String field : fields) {
                newWarnEntry.set(field, warn.get("entryentity." + field));
            }
        }

        //查询用户自定义维度
        String userDef = "entryentity.userdefineds";

        // Narrows the same filter, which already holds the scheme and time conditions, to rows
        // that have a user-defined dimension. The query returns one row per dimension line.
        qf.and(new QFilter("entryentity.userdefineds.dimension", "is not null", null));
        DynamicObjectCollection warnUserDefCol = QueryServiceHelper.query("bgc_warningreport",
            "entryentity.id," + userDef + ".dimension," + userDef + ".member", qf.toArray());

        if (warnUserDefCol == null || warnUserDefCol.isEmpty()) {
            log.info("budget-control-warning-log : report-userdef-empty");
        } else {
            log.info("budget-control-warning-log : report-userdef-size=" + warnUserDefCol.size());
            for (DynamicObject obj : warnUserDefCol) {
                entryid = obj.getLong("entryentity.id");
                // A null lookup also covers entries removed by the scheme/time check.
                newWarnEntry = warnEntryMap.get(entryid);
                // 表体因方案与时间不匹配被跳过时，其自定义维度也跳过
                if (newWarnEntry == null) {
                    continue;
                }
                userObj = newWarnEntry.getDynamicObjectCollection("userdefineds").addNew();

                userObj.set("dimension", obj.get(userDef + ".dimension"));
                userObj.set("member", obj.get(userDef + ".member"));
            }
        }

        // The result collection is typed with the report entity type and holds one rebuilt header
        // per report id.
        DynamicObjectCollection result = new DynamicObjectCollection(
            BusinessDataServiceHelper
                .newDynamicObject("bgc_warningreport").getDynamicObjectType(), null);

        result.addAll(warnMap.values());

        return result;
    }

    /**
     * 传入预警ID，返回预警数据信息
     *
     * @param warnIds   预警ID
     * @param isNeedName 是否需要名称显示，true表示需要名称数据否则需要编码
     * @return
     */
    public static List<Map<String, Object>> queryWarnDatas(Set<Long> warnIds, boolean isNeedName) {

        // A null or empty warnIds, or ids with nothing found by loadFromCache, give an empty list.
        List<Map<String, Object>> warnDatas = Lists.newArrayList();

        if (warnIds == null || warnIds.isEmpty()) {
            return warnDatas;
        }

        Map<Object, DynamicObject> _warnMap = BusinessDataServiceHelper.loadFromCache(warnIds.toArray(),
            BusinessDataServiceHelper
                .newDynamicObject("bgc_warningreport").getDynamicObjectType());

        if (_warnMap == null || _warnMap.isEmpty()) {
            return warnDatas;
        }

        DynamicObjectCollection warnCol = new DynamicObjectCollection();

        warnCol.addAll(_warnMap.values());

        ControlWarningMessageCompilerHelper helper = new ControlWarningMessageCompilerHelper();

        // The outer string key is passed to getModelId and getBussModelId. The inner Long keys
        // group the reports and are matched against the same keys in the member map built next.
        Map<String, Map<Long, DynamicObjectCollection>> warnMap = helper.splitWarnMap(warnCol);

        List<Map<String, Object>> subDatas = Lists.newArrayList();

        Map<String, Map<String, Object>> subDataMap = Maps.newHashMap();

        Long modelid = null;
        Long bussmodelid = null;
        Long metricid = null;

        IModelCacheHelper cachehelper = null;
        List<Dimension> dimensions = null;
        List<String> itemDimNumber = new ArrayList<>(16);

        // For each outer and inner key, this holds a list of dimension-number to Member maps. They
        // are consumed in order, one per report entry.
        Map<String, Map<Long, List<Map<String, Member>>>> memberMap = helper
            .queryMemberMap(warnMap);

        Map<Long, List<Map<String, Member>>> subMemberMap = null;
        List<Map<String, Member>> subMemberList = null;
        Map<String, Member> oneMemberMap = null;
        Member member = null;
        Map<String, Object> oneData = null;
        String[] itemNumbers = null;
        String[] itemNames = null;

        StringBuilder item = new StringBuilder();
        StringBuilder memberKey = new StringBuilder();
        Set<Long> needUnitIds = new HashSet<>(16);

        //查询需要显示单位的指标

        for (Map.Entry<String, Map<Long, DynamicObjectCollection>> modelEntry : warnMap
            .entrySet()) {
            // needUnitIds first collects model ids, only to filter the metric query below.
            modelid = helper.getModelId(modelEntry.getKey());
            needUnitIds.add(modelid);
        }

        if (!needUnitIds.isEmpty()) {
            QFilter qf = new QFilter("model", "in", needUnitIds);
            qf.and("datatype", "in", Sets.newHashSet(
                MetricDataTypeEnum.CURRENCY.getIndex(),
                MetricDataTypeEnum.NONMONETARY.getIndex()
            ));

            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMetric",
                "epm_metricmembertree", "id", qf.toArray(), null)) {
                // The model ids are cleared and replaced by the ids of metrics whose data type is
                // currency or non-monetary, the metrics whose rows get need_unit true.
                needUnitIds.clear();
                ds.forEach(f -> {
                    needUnitIds.add(f.getLong("id"));
                });
            }
        }

        for (Map.Entry<String, Map<Long, DynamicObjectCollection>> modelEntry : warnMap
            .entrySet()) {

            modelid = helper.getModelId(modelEntry.getKey());
            bussmodelid = helper.getBussModelId(modelEntry.getKey());

            cachehelper = ModelCacheContext.getOrCreate(modelid);

            // The row label columns are Entity, then Account, then the model's user-defined
            // dimensions in list order. The itemnumber arrays follow this same order.
            itemDimNumber.clear();
            //单独加上
            itemDimNumber.add(SysDimensionEnum.Entity.getNumber());
            itemDimNumber.add(SysDimensionEnum.Account.getNumber());

            // Without a business model id, the full dimension list of the model is used.
            dimensions = IDUtils.isNull(bussmodelid) ? cachehelper.getDimensionList() : cachehelper.getDimensionListByBusModel(bussmodelid);

            if (dimensions == null || dimensions.isEmpty()) {
                continue;
            }

            for (Dimension dim : dimensions) {
                if (!BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                    continue;
                }
                itemDimNumber.add(dim.getNumber());
            }

            // Rows merge only within one outer key, because the map and list are reset for each
            // key.
            subDatas.clear();
            subDataMap.clear();

            subMemberMap = memberMap.get(modelEntry.getKey());

            if (subMemberMap == null || subMemberMap.isEmpty()) {
                log.info(
                    "budget-control-warning-log : not-found-subMemberMap = " + modelEntry.getKey());
                continue;
            }

            for (Map.Entry<Long, DynamicObjectCollection> docEntry : modelEntry.getValue()
                .entrySet()) {

                subMemberList = subMemberMap.get(docEntry.getKey());

                if (subMemberList == null || subMemberList.isEmpty()) {
                    log.info("budget-control-warning-log : not-found-subMemberList = " + docEntry
                        .getKey());
                    continue;
                }

                // The index runs across all reports and entries of this inner key in iteration
                // order, one member map per entry. Once the list runs out, every remaining entry
                // logs and breaks out of its report's loop.
                int index = 0;

                for (DynamicObject warnObj : docEntry.getValue()) {
                    for (DynamicObject warnEntry : warnObj
                        .getDynamicObjectCollection("entryentity")) {

                        if (index > subMemberList.size() - 1) {
                            log.info("budget-control-warning-log : subMemberList-index-out = "
                                + index);
                            break;
                        }

                        oneMemberMap = subMemberList.get(index++);

                        memberKey.setLength(0);

                        // Sorting the dimension numbers makes the key independent of map order.
                        // Year, budget period and period are left out, so entries that differ only
                        // in time share one row. For example, members for dimensions X, Y and
                        // period give the key "x,y" from the Members' string forms.
                        itemNumbers = oneMemberMap.keySet().toArray(new String[]{});

                        Arrays.sort(itemNumbers);

                        for (String dimNumber : itemNumbers) {
                            if (SysDimensionEnum.Year.getNumber().equals(dimNumber)
                                || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                                || SysDimensionEnum.Period.getNumber().equals(dimNumber)) {
                                continue;
                            }
                            if (memberKey.length() > 0) {
                                memberKey.append(",");
                            }
                            memberKey.append(oneMemberMap.get(dimNumber));
                        }

                        if (subDataMap.containsKey(memberKey.toString())) {
                            oneData = subDataMap.get(memberKey.toString());
                        } else {
                            // Only the first entry with a key sets the row labels. For example,
                            // Entity named "East" and Account named "Sales" with no user-defined
                            // member give the item "East_Sales", and a missing member leaves "" in
                            // the arrays.
                            oneData = Maps.newHashMap();
                            subDataMap.put(memberKey.toString(), oneData);
                            subDatas.add(oneData);
                            itemNumbers = new String[itemDimNumber.size()];
                            itemNames = new String[itemDimNumber.size()];
                            item.setLength(0);
                            for (int i = 0; i < itemDimNumber.size(); i++) {
                                member = oneMemberMap.get(itemDimNumber.get(i));
                                itemNumbers[i] = member == null ? "" : member.getNumber();
                                itemNames[i] = member == null ? "" : member.getName();
                                if (member != null) {
                                    if (item.length() > 0) {
                                        item.append("_");
                                    }
                                    item.append(member.getName());
                                }
                            }
                            if (oneMemberMap.get(SysDimensionEnum.Metric.getNumber()) != null) {
                                metricid = oneMemberMap
                                    .get(SysDimensionEnum.Metric.getNumber()).getId();
                            }
                            oneData.put("item", item.toString());
                            oneData.put("itemnumber", itemNumbers);
                            // With isNeedName, the itemnumber array holds names instead of
                            // numbers; the item text is always built from names.
                            if (isNeedName) {
                                oneData.put("itemnumber", itemNames);
                            }
                            oneData.put("need_unit", needUnitIds.contains(metricid));
                        }

                        // The period member is checked first, and the budget period member only
                        // when no period member exists. If checkIsYear holds for that member's
                        // number, the values count as totals.
                        boolean isleaf = true;

                        if (oneMemberMap.get(SysDimensionEnum.Period.getNumber()) != null) {
                            isleaf = !ControlWarningRule.checkIsYear(
                                oneMemberMap.get(SysDimensionEnum.Period.getNumber()).getNumber());
                        } else if (oneMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber())
                            != null) {
                            isleaf = !ControlWarningRule.checkIsYear(oneMemberMap
                                .get(SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
                        }

                        for (DynamicObject warnValue : warnEntry
                            .getDynamicObjectCollection("subentryentity")) {
                            // Value keys are lowercased and year totals get a "total" suffix. For
                            // example, type "Budget" becomes "budget" for a non-year period and
                            // "budgettotal" for a year. A later entry with the same key overwrites
                            // an earlier one.
                            String type = (warnValue.getString("type") + (isleaf ? "" : "total"));
                            oneData.put(type.toLowerCase(),
                                warnValue.getBigDecimal("value"));
                        }
                    }
                }
            }

            // Rows are sorted within each outer key only, then appended, so the whole list is
            // ordered group by group in map iteration order.
            Collections.sort(subDatas, new ControlWarnDataCompartor());

            warnDatas.addAll(subDatas);
        }

        return warnDatas;
    }

}
