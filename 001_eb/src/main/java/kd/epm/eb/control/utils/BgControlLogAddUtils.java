/*
 * Turns budget-control run data into the detailed entries of a control log: the models and their
 * control dimensions, versions, white and black lists, centralization, dimension-matching rules,
 * control settings and write-offs, each rendered as localized text and, where useful, as a
 * CommonShowDetail table passed to BgControlLogUtils.addDetail. The public entry points
 * addDetailModel, addDetailLogs and addWriteOffLogs return at once when LogStats.isNeedDetailLog
 * says no detail is wanted. Otherwise they hand the work to EBThreadPoolExecutor.executeOnce and
 * hold the lock of stats.getControllogs() while it runs, so the detail items of one task are added
 * as one block. The inner methods query the needed records, fill row arrays column by column and
 * keep the first row of each table as its one-line summary text. Columns carry the COL_* type
 * codes declared at the end, and later passes use them to fill, relabel or translate cells.
 */
package kd.epm.eb.control.utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgWhiteList;
import kd.epm.eb.control.impl.model.WriteOffLog;

import org.jetbrains.annotations.NotNull;

/**
 * 新增日志，具体内容工具类.
 */
public class BgControlLogAddUtils {

    /**
     * Every failure in this class is caught and written to this logger at info level. No failure
     * is passed on to the caller.
     */
    private static final Log log = LogFactory.getLog(BgControlLogAddUtils.class);

    /**
     * Asynchronous wrapper for innerAddDetailModel. It takes the same stats lock as addDetailLogs
     * and addWriteOffLogs, so model rows are not interleaved with theirs. A Throwable raised while
     * submitting the task is logged and swallowed.
     */
    public static void addDetailModel(LogStats stats, Collection<BizModel> models) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            EBThreadPoolExecutor.executeOnce(() -> {
                // The lock object is the stats' control-log collection itself, so any other code
                // that synchronizes on it is excluded while the model details are written.
                synchronized (stats.getControllogs()) {
                    innerAddDetailModel(stats, models);
                }
            }, "control-addDetailModel");
        } catch (Throwable e) {
            log.info("addDetailModel-error{}", e);
        }
    }

    /**
     * Builds eight parallel multi-line texts, one line per model in iteration order, then writes
     * all of them as detail items with models.size() as the count. Line n of every text belongs to
     * the same model. For models A and B, modelNames becomes "预算体系：A\r\n预算体系：B", and versionNames,
     * times and the rest hold two lines in the same order.
     */
    public static void innerAddDetailModel(LogStats stats, Collection<BizModel> models) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        // A null or empty collection adds nothing, not even empty placeholder items.
        if (models == null || models.isEmpty()) {
            return;
        }
        try {
            String split = ",";
            StringBuilder modelNames = new StringBuilder();
            StringBuilder oneCtrlDims = new StringBuilder();
            StringBuilder controlDimNames = new StringBuilder();
            StringBuilder orgNames = new StringBuilder();
            StringBuilder versionNames = new StringBuilder();
            StringBuilder dataTypeNames = new StringBuilder();
            StringBuilder auditTrailNames = new StringBuilder();
            StringBuilder times = new StringBuilder();
            List<Dimension> dimensions;
            List<String> names;
            String name;
            // The date pattern is resolved once per call from the current user's settings and
            // reused for every model's effective and invalid dates.
            SimpleDateFormat format = getDateFormatByInternetSet();

            for (BizModel model : models) {
                // modelNames is non-empty from the second model on, so one check puts the "\r\n"
                // separator in front of every later model in all texts at once. oneCtrlDims is
                // left out because it is reset for each model.
                if (modelNames.length() > 0) {
                    modelNames.append("\r\n");
                    controlDimNames.append("\r\n");
                    orgNames.append("\r\n");
                    versionNames.append("\r\n");
                    dataTypeNames.append("\r\n");
                    auditTrailNames.append("\r\n");
                    times.append("\r\n");
                }
                modelNames.append(getModelName(model));
                // oneCtrlDims collects only the current model's dimension names. Its text is
                // copied into controlDimNames after the loop below.
                oneCtrlDims.setLength(0);
                // Loads the dimensions lazily when the model has none, filters them to control
                // dimensions and stores them back on the model. Later readers of this BizModel,
                // including innerAddControlParams, therefore see the loaded list.
                if (model.getDimensions() == null || model.getDimensions().isEmpty()) {
                    dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
                    dimensions = model.filterControlDims(dimensions);
                    model.setDimension(dimensions);
                }

                // 获取控制维度
                for (Dimension dim : model.getDimensions()) {
                    // When getControlDims() is null every dimension is listed. Otherwise only
                    // dimensions whose id is in that set are listed. For dimensions Entity,
                    // Account and Project, with only the first two ids in the set, the text is
                    // "Entity,Account" (using the dimension names).
                    if (model.getControlDims() != null && !model.getControlDims().contains(dim.getId())) {
                        continue;
                    }
                    if (oneCtrlDims.length() > 0) {
                        oneCtrlDims.append(split);
                    }
                    oneCtrlDims.append(dim.getName());
                }
                // Gives "控制维度：<names>". With no matching dimension the part after the colon is
                // empty rather than the placeholder.
                controlDimNames.append(ResManager.loadResFormat("%1：%2",
                    "ControlLog_Show", "epm-eb-business",
                    ResManager.loadKDString("控制维度", "ControlLog_ControlDimension", "epm-eb-business"), oneCtrlDims.toString()));

                // 获取组织 组织关系设置 控制组织范围
                if (model.getStartVersion() == null) {
                    orgNames.append(ResManager.loadResFormat("受控制组织（业务单元）：%1", "ControlLog_VersionOrg", "epm-eb-business",
                        getEmptyString()));
                    versionNames
                        .append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                            SysDimensionEnum.Version.getChineseName(), getEmptyString()));
                } else {
                    // Organization-range names are read from eb_controlversionorg rows linked to
                    // the model's control manager id and joined with ",". If no row matches, the
                    // value part is empty.
                    QFilter filter = new QFilter("controlversionid", "=", model.getControlManagerId());
                    names = new ArrayList<>(16);
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryVersionOrg", "eb_controlversionorg",
                        "orgrange.name", filter.toArray(), null)) {
                        // The dataset is closed by try-with-resources. A null dataset simply
                        // yields no names.
                        while (ds != null && ds.hasNext()) {
                            names.add(ds.next().getString("orgrange.name"));
                        }
                    }
                    orgNames.append(ResManager.loadResFormat("受控制组织（业务单元）：%1",
                        "ControlLog_VersionOrg", "epm-eb-business", StringUtils.join(names, ",")));
                    versionNames.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                        SysDimensionEnum.Version.getChineseName(), model.getStartVersion().getString("version.name")));
                }

                // 数据类型
                name = getProperty(model, "datatype.name");
                if (StringUtils.isEmpty(name)) {
                    dataTypeNames.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                        SysDimensionEnum.DataType.getChineseName(), getEmptyString()));
                } else {
                    dataTypeNames.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                        SysDimensionEnum.DataType.getChineseName(), name));
                }
                // 审计分录
                name = getProperty(model, "audittrail.name");
                if (StringUtils.isEmpty(name)) {
                    auditTrailNames.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                        SysDimensionEnum.AuditTrail.getChineseName(), getEmptyString()));
                } else {
                    auditTrailNames.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                        SysDimensionEnum.AuditTrail.getChineseName(), name));
                }
                // 版本生失效时间
                String effectivetime = getTime(model, "effectivetime", format);
                String invalidtime = getTime(model, "invalidtime", format);
                times.append(ResManager.loadResFormat("生效日期：%1，失效日期：%2",
                    "ControlLog_VersionTime", "epm-eb-business", effectivetime, invalidtime));
            }
            // The same modelNames text is written twice: under CONTROLDIMSETMODEL here and under
            // CONTROLVERSIONSETMODEL below. Both the dimension-setting block and the
            // version-setting block therefore list the models.
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLDIMSETMODEL, Integer.valueOf(0), "",
                modelNames.toString(), null, false, models.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLDIMSETDIM, Integer.valueOf(0), "",
                controlDimNames.toString(), null, false, models.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLDIMSETORG, Integer.valueOf(0), "",
                orgNames.toString(), null, false, models.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLVERSIONSETMODEL, Integer.valueOf(0), "",
                modelNames.toString(), null, false, models.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLVERSIONSETVER, Integer.valueOf(0), "",
                versionNames.toString(), null, false, models.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLVERSIONSETTIME, Integer.valueOf(0), "",
                times.toString(), null, false, models.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLVERSIONSETDATATYPE, Integer.valueOf(0), "",
                dataTypeNames.toString(), null, false, models.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLVERSIONSETAUDITTRAIL, Integer.valueOf(0), "",
                auditTrailNames.toString(), null, false, models.size());

        } catch (Throwable e) {
            log.info("addDetailMaterule-error:{}", e);
        }
    }

    /**
     * The business-model name from the start version's "bussmodel.name" is added only when the
     * model is neither an EB nor a new-EB model and has a start version. Every other model shows
     * only the system name.
     */
    private static String getModelName(BizModel model) {
        if (!model.isEBByModel() && !model.isNewEBByModel() && model.getStartVersion() != null) {
            return ResManager.loadResFormat("预算体系：%1；业务模型：%2", "ControlLog_HasBusModel",
                "epm-eb-business", model.getName(), model.getStartVersion().getString("bussmodel.name"));
        } else {
            return ResManager.loadResFormat("预算体系：%1", "ControlLog_NoBusModel", "epm-eb-business", model.getName());
        }
    }

    /**
     * Null-tolerant: a null model or a model without a start version yields null instead of
     * throwing.
     */
    public static String getProperty(BizModel model, String prop) {
        if (model == null || model.getStartVersion() == null) {
            return null;
        }
        return getProperty(model.getStartVersion(), prop);
    }

    /**
     * Returns null for a null object or empty property name. Any Throwable from the read also
     * yields null, so callers treat unreadable and absent values the same way.
     */
    public static String getProperty(DynamicObject doj, String prop) {
        if (doj == null || StringUtils.isEmpty(prop)) {
            return null;
        }
        try {
            return doj.getString(prop);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Same contract as getProperty but for dates. It is used for settings whose date fields may be
     * missing.
     */
    public static Date getTime(DynamicObject doj, String prop) {
        if (doj == null || StringUtils.isEmpty(prop)) {
            return null;
        }
        try {
            return doj.getDate(prop);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a date field of the model's start version. Any failure leaves the date null, which
     * getTimeShow turns into the placeholder text.
     */
    private static String getTime(BizModel model, String field, @NotNull SimpleDateFormat format) {
        Date date = null;
        try {
            if (model != null && model.getStartVersion() != null) {
                date = model.getStartVersion().getDate(field);
            }
        } catch (Throwable e) {
        }
        return getTimeShow(format, date);
    }

    /**
     * A null date prints the localized "空" placeholder. Otherwise the supplied pattern is applied.
     */
    private static String getTimeShow(@NotNull SimpleDateFormat format, Date date) {
        if (date == null) {
            return getEmptyString();
        }
        return format.format(date);
    }

    /**
     * Starts from yyyy-MM-dd and replaces the pattern with the user's configured date format when
     * one is set. If applyPattern rejects that pattern, the Throwable is ignored and the default
     * stays. A new instance is created on every call, so callers never share a SimpleDateFormat.
     */
    public static SimpleDateFormat getDateFormatByInternetSet() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); // 默认的年月日格式
        // 系统设置的格式处理，直接处理日期格式，不是整个格式
        String userFormat = InteServiceHelper.getDateFormat(UserUtils.getUserId());
        if (!StringUtils.isEmpty(userFormat)) {
            try {
                format.applyPattern(userFormat);
            } catch (Throwable e) {

            }
        }
        return format;
    }

    /**
     * Asynchronous entry for a full control run. Inside one locked task it adds, in this order,
     * model details, white or black list, centralization, the dimension-matching summary and the
     * control-parameter sheets, so their items are appended in that sequence.
     */
    public static void addDetailLogs(LogStats stats, boolean isMultiControl,
        Collection<IControlParam> controlParams, String entityNumber) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            EBThreadPoolExecutor.executeOnce(() -> {
                synchronized (stats.getControllogs()) {
                    // The models are derived from the parameters, so innerAddDetailModel gets one
                    // BizModel per key of the map built by BgControlUtils.
                    innerAddDetailModel(stats, getBizModels(controlParams));
                    innerAddWhiteList(stats, entityNumber);// 白名单 or 黑名单
                    innerAddCentralized(stats, controlParams);// 控制集中度
                    // The rule-entry map is queried once and shared by the two steps after it.
                    // Both steps read the same rule records.
                    Map<Long, DynamicObject> dimmaterMap = innerQueryDimmaterMap(controlParams);
                    innerAddDetailMaterule(stats, isMultiControl, controlParams, dimmaterMap);
                    innerAddControlParams(stats, isMultiControl, controlParams, dimmaterMap);
                }
            }, "control-addDetailMaterule");
        } catch (Throwable e) {
            log.info("addDetailMaterule-error{}", e);
        }
    }

    /**
     * An empty list is returned for null or empty input. Otherwise the list holds the values of
     * the map built by BgControlUtils.buildBizModelMap.
     */
    private static Collection<BizModel> getBizModels(Collection<IControlParam> controlParams) {
        List<BizModel> bizModels = new ArrayList<>(2);
        if (controlParams == null || controlParams.isEmpty()) {
            return bizModels;
        }
        bizModels.addAll(BgControlUtils.buildBizModelMap(controlParams).values());
        return bizModels;
    }


    /**
     * 集中度
     */
    private static void innerAddCentralized(LogStats stats,
        Collection<IControlParam> controlParams) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        Map<Long, BizModel> bizModelMap = BgControlUtils.buildBizModelMap(controlParams);
        if (bizModelMap == null || bizModelMap.isEmpty()) {
            return;
        }


        // One table with an empty key and alias. Its four property columns line up with rowDatas
        // indexes 0 to 3 and with the four CENTRALIZED log types.
        CommonShowDetail detail = new CommonShowDetail("");
        CommonShowDetailEntry entry = detail.getEntry("", "");
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDACCOUNT.getNumber(),
            ControlLogTypeEnum.CENTRALIZEDACCOUNT.getAlias(), COL_PROPERTY);
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDMODEL.getNumber(),
            ControlLogTypeEnum.CENTRALIZEDMODEL.getAlias(), COL_PROPERTY);
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDRANGE.getNumber(),
            ControlLogTypeEnum.CENTRALIZEDRANGE.getAlias(), COL_PROPERTY);
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDORG.getNumber(),
            ControlLogTypeEnum.CENTRALIZEDORG.getAlias(), COL_PROPERTY);
        // rowDatas stays null only if no row was created. The branch after the loop relies on that
        // to choose between placeholders and real values.
        Object[] rowDatas = null;

        String empty = getEmptyString();
        List<String> names = new ArrayList<>(16);
        kd.epm.eb.common.cache.impl.Dimension dim = null;
        Member m = null;
        String modelFormat = ResManager.loadKDString("%1：%2", "ControlLog_Show", "epm-eb-business");
        for (BizModel bizModel : bizModelMap.values()) {
            // The model cache supplies the dimensions used to turn member numbers into names for
            // this model.
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(bizModel.getId());
            String centKey = BgControlParamUtils.getCentralizedKey(bizModel);
            List<Centralized> centralizeds = BgControlCache.getCentralized(centKey);
            if (centralizeds == null || centralizeds.isEmpty()) {
                continue;
            }
            for (Centralized centralized : centralizeds) {
                boolean isFirst = true;
                for (Centralized.CentEntry _entry : centralized.getEntries().values()) {
                    rowDatas = new Object[4];
                    entry.getDatas().add(rowDatas);
                    if (isFirst) {
                        dim = cache.getDimension(SysDimensionEnum.Account.getNumber());
                        rowDatas[0] = buildNames(names, dim, centralized.getAccounts());
                    } else {
                        isFirst = false;
                    }
                    // Every row carries the model text, so rows from different models can be told
                    // apart in the table.
                    rowDatas[1] = getModelName(bizModel);
                    names.clear();
                    dim = cache.getDimension(SysDimensionEnum.Entity.getNumber());
                    // Gives "<entity dimension name>：<org member names>". The organization numbers
                    // come from this entry's org range.
                    String org = replaceArgs(modelFormat, dim.getName(),
                        buildNames(names, dim, _entry.getOrgRange()));
                    String biz = null;
                    // When the entry also has a business range and the configuration names a
                    // dimension that the cache resolves, "<dim>：<members>" is appended after the
                    // organization text with ",". If the dimension is not found, only the
                    // organization part is kept.
                    if (!_entry.getBizRange().isEmpty() && StringUtils.isNotEmpty(centralized.getDimNumber())) {
                        dim = cache.getDimension(centralized.getDimNumber());
                        if (dim != null) {
                            biz = replaceArgs(modelFormat, dim.getName(),buildNames(names, dim, _entry.getBizRange()));
                            org = StringUtils.join(new Object[] {
                                    org, biz
                            }, ",");
                        }
                    }
                    rowDatas[2] = org;
                    rowDatas[3] = _entry.toCentOrgMember().getName();
                }
            }
        }
        // No centralization rows: four placeholder items are written, with no table attached and
        // the last flag false.
        if (rowDatas == null) {
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDACCOUNT, Integer.valueOf(0), "",
                empty, null, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDMODEL, Integer.valueOf(0), "",
                empty, null, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDRANGE, Integer.valueOf(0), "",
                empty, null, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDORG, Integer.valueOf(0), "",
                empty, null, false);
        } else {
            // The summary uses the first row of the table, not the last one built. The table is
            // attached only to the account item, and the three items after it pass true for the
            // last flag.
            rowDatas = entry.getDatas().get(0);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDACCOUNT, Integer.valueOf(0), "",
                (String)rowDatas[0], detail, true);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDMODEL, Integer.valueOf(0), "",
                (String)rowDatas[1], null, true);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDRANGE, Integer.valueOf(0), "",
                (String)rowDatas[2], null, true);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CENTRALIZEDORG, Integer.valueOf(0), "",
                (String)rowDatas[3], null, true);
        }
    }

    /**
     * The localized "空" text is the placeholder used for every missing value in these logs.
     */
    private static String getEmptyString() {
        return ResManager.loadKDString("空", "ControlLog_Null", "epm-eb-business");
    }

    /**
     * Maps member numbers to names through the dimension. Numbers the dimension does not know are
     * kept as they are, and the result is joined with ",". For numbers {A01, X9}, where A01 is
     * named Cash and X9 is unknown, the result is "Cash,X9". Null or empty input returns "". The
     * supplied list is cleared first, so one buffer can be reused between calls.
     */
    private static String buildNames(List<String> names,
        kd.epm.eb.common.cache.impl.Dimension dim, Set<String> numbers) {
        if (names == null || dim == null || numbers == null || numbers.isEmpty()) {
            return "";
        }
        names.clear();
        Member m;
        for (String number : numbers) {
            m = dim.getMember(number);
            if (m != null) {
                names.add(m.getName());
            } else {
                names.add(number);
            }
        }
        return StringUtils.join(names, ",");
    }

    /**
     * 白名单日志
     */
    private static void innerAddWhiteList(LogStats stats, String entityNumber) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        List<BgWhiteList> whiteLists = BgControlWhiteUtils.queryCacheByWhiteList(entityNumber);
        QFilter filter = new QFilter("number", "=", entityNumber);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("eb_structofbill",
                "name, number", filter.toArray());
        if (obj == null) {
            log.info("innerAddWhiteList-entity-null:" + entityNumber);
            return;
        }
        // 查询名称
        String empty = getEmptyString();
        String type = null, extBizType = null, bizNumber = null, orgNumber = null;
        CommonShowDetail detail = null;
        // The table and the business-type lookup are built only when lists exist. Otherwise type
        // stays null and the placeholder branch below runs.
        if (whiteLists != null && !whiteLists.isEmpty()) {
            detail = new CommonShowDetail("");
            CommonShowDetailEntry entry = detail.getEntry("", "");
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTTYPE.getNumber(),
                ControlLogTypeEnum.CONTROLWHITELISTTYPE.getAlias(), COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTEXT.getNumber(),
                ControlLogTypeEnum.CONTROLWHITELISTEXT.getAlias(), COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTBASEDATA.getNumber(),
                ControlLogTypeEnum.CONTROLWHITELISTBASEDATA.getAlias(), COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTORG.getNumber(),
                ControlLogTypeEnum.CONTROLWHITELISTORG.getAlias(), COL_PROPERTY);
            Object[] rowDatas = null;
            Map<String, String> bizType = new HashMap<>(10);
            // Loads every basedatafield-to-basename mapping, without a filter, so an extension
            // business-type code can be shown by its registered name.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryBizType", "eb_registmappingbill", "basedatafield,basename", null, null)) {
                if (ds != null) {
                    Row row = null;
                    while (ds.hasNext()) {
                        row = ds.next();
                        bizType.put(row.getString("basedatafield"), row.getString("basename"));
                    }
                }
            }
            // 缓存版本过低则重新加载
            boolean isNeedReload = false;
            // One entry with cache version below 1 is enough to clear and reload the whole cached
            // list for this entity. The reload happens after the table header is built and before
            // any row is produced.
            for (BgWhiteList w : whiteLists) {
                if (w.getCacheVer() < 1) {
                    isNeedReload = true;
                    break;
                }
            }
            if (isNeedReload) {
                BgControlWhiteUtils.clearCacheByWhiteList(entityNumber);
                whiteLists = BgControlWhiteUtils.queryCacheByWhiteList(entityNumber);
            }
            for (BgWhiteList w : whiteLists) {
                rowDatas = new Object[4];
                rowDatas[0] = (w.isBlack()) ? ResManager.loadKDString("黑名单",
                    "WhiteListPlugin_28", "epm-eb-formplugin") : ResManager.loadKDString("白名单",
                    "WhiteListPlugin_27", "epm-eb-formplugin");
                // Fallback chain for the extension type: registered name, then the raw code, then
                // the placeholder.
                rowDatas[1] = bizType.get(w.getExtBizType());
                if (rowDatas[1] == null) {
                    rowDatas[1] = w.getExtBizType();
                }
                if (rowDatas[1] == null) {
                    rowDatas[1] = empty;
                }
                // Whitelisted values are joined with ","; organization ids are joined the same
                // way, or the placeholder is used when there are none.
                rowDatas[2] = StringUtils.join(w.getWhitelist(), ",");
                rowDatas[3] = (w.getBizOrgIds() == null || w.getBizOrgIds().isEmpty()) ? empty : StringUtils.join(w.getBizOrgIds(), ",");
                // type is null only before the first row, so the first list's four values become
                // the summary texts.
                if (type == null) {
                    type = (String)rowDatas[0];
                    extBizType = (String)rowDatas[1];
                    bizNumber = (String)rowDatas[2];
                    orgNumber = (String)rowDatas[3];
                }
                entry.getDatas().add(rowDatas);
            }
        }
        // type is still null when no row was produced, for example when the reload returned an
        // empty list. The bill name is then logged with four placeholders and no table.
        if (type == null) {
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLWHITELISTBILL, Integer.valueOf(0), "",
                    obj.getString("name"), null, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLWHITELISTTYPE, Integer.valueOf(0), "",
                empty, null, false);
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLWHITELISTEXT, Integer.valueOf(0), "",
                    empty, null, false);
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLWHITELISTBASEDATA, Integer.valueOf(0), "",
                    empty, null, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLWHITELISTORG, Integer.valueOf(0), "",
                empty, null, false);
        } else {
            // The table hangs on the bill-name item. The four summary items after it pass true for
            // the last flag.
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLWHITELISTBILL, Integer.valueOf(0), "",
                    obj.getString("name"), detail, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLWHITELISTTYPE, Integer.valueOf(0), "",
                type, null, true);
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLWHITELISTEXT, Integer.valueOf(0), "",
                    extBizType, null, true);
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLWHITELISTBASEDATA, Integer.valueOf(0), "",
                    bizNumber, null, true);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLWHITELISTORG, Integer.valueOf(0), "",
                orgNumber, null, true);
        }
    }

    /**
     * Returns the dimension-matching rule records keyed by rule-entry (cardentity) id, in the
     * order the entry ids first appear among the parameters. For ids [30, 10], a query answer
     * ordered 10 then 30 still gives a map ordered 30, 10. Ids without a record are left out. If
     * several records share one cardentity, the last one read wins.
     */
    private static Map<Long, DynamicObject> innerQueryDimmaterMap(Collection<IControlParam> controlParams) {
        Map<Long, DynamicObject> dimmaterMap = new LinkedHashMap<>(10); // 单据分录-〉维度匹配明细
        Map<Long, DynamicObject> noSortMap = new LinkedHashMap<>(10); // 单据分录-〉维度匹配明细
        if (controlParams == null || controlParams.isEmpty()) {
            return dimmaterMap;
        }
        Set<Long> detailIds = new LinkedHashSet<>(10); // 为了保留规则匹配的顺序
        for (IControlParam param : controlParams) {
            if (param.getControlScheme() == null) {
                continue;
            }
            detailIds.add(param.getControlScheme().getDetailId());
        }
        if (!detailIds.isEmpty()) {
            // One IN query on cardentity covers all collected detail ids, with one record per
            // matching rule entry.
            QFilter filter = new QFilter("cardentity", "in", detailIds);
            DynamicObjectCollection materules = QueryServiceHelper.query("eb_adddimmaterule",
                "id,number,name,bill.number,cardentity,"
                    + "cardentity.title,cardentity.effectivetime,"
                    + "cardentity.invalidtime,cardentity.serqfilter,"
                    + "cardentity.metricfield.name",
                filter.toArray());
            // The query result is read into noSortMap first. The detail-id set then re-imposes its
            // order on dimmaterMap.
            if (materules != null) {
                for (DynamicObject obj : materules) {
                    noSortMap.put(obj.getLong("cardentity"), obj);
                }
                for (Long id : detailIds) {
                    if (noSortMap.containsKey(id)) {
                        dimmaterMap.put(id, noSortMap.get(id));
                    }
                }
            }
        }
        return dimmaterMap;
    }

    /**
     * 控制参数.
     */

    private static void innerAddControlParams(LogStats stats, boolean isMultiControl,
        Collection<IControlParam> controlParams, Map<Long, DynamicObject> dimmaterMap) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        // Without rule entries there is no entry key for the sheets, so this step adds nothing.
        if (dimmaterMap == null || dimmaterMap.isEmpty()) {
            return;
        }
        try {
            String dimmatershow = ResManager.loadKDString("维度匹配规则", "ControlLog_DimMater", "epm-eb-business");
            log.info("begin-innerAddControlParams");
            LinkedHashMap<String, CommonShowDetail> logMap = new LinkedHashMap<>(10);
            CommonShowDetail controlrulelog = new CommonShowDetail(dimmatershow);
            // Caches the Entity dimension per model id, so the setting organization name is
            // resolved without asking the model cache for every parameter.
            Map<Long, kd.epm.eb.common.cache.impl.Dimension> entityDimCache = new HashMap<>(2);
            String entityName = null, accountName = null;
            StringBuilder userDefine = new StringBuilder();
            Object[] noGroupData = null;
            Object[] groupData = null;
            Object[] defaultData = null;
            DynamicObject dimmater;
            String entitynumber, key, alias, field, extfield = null, extAlias, budgetNumber, actualNumber;
            CommonShowDetailEntry entry;
            CommonShowDetail logDetail;
            // Holds "dimensionNumber_ruleEntryId" keys for which some row's budget member differs
            // from its actual member. The post-pass uses these keys to relabel both member
            // columns.
            Set<String> hasNoEquals = new HashSet<>(10);
            Object[] rowDatas = null;
            CommonShowDetailEntry.Column column;
            kd.epm.eb.common.model.Member member;
            // Mapping ids are collected across all rows so that one query can fetch all their
            // names after the loop.
            Set<Long> mappingIds = new HashSet<>(10);
            Format nformat = BgControlUtils.getDecimalFormatByInternetSet(); // 系统用户设置的格式
            String yes =
                ResManager.loadKDString("是", "ControlLog_No", "epm-eb-business");
            String no =
                ResManager.loadKDString("否", "ControlLog_Yes", "epm-eb-business");
            String split =
                ResManager.loadKDString("，", "ControlLog_Split", "epm-eb-business");
            String modelFormat =
                ResManager.loadKDString("%1：%2", "ControlLog_Show", "epm-eb-business");
            SimpleDateFormat format = getDateFormatByInternetSet(); // 系统设置的格式处理，直接处理日期格式，不是整个格式
            String empty = getEmptyString();
            for (IControlParam param : controlParams) {
                if (param.getControlScheme() == null) {
                    log.info("innerAddControlParams-controlscheme-null");
                    continue;
                }
                if (param.getBizModel() == null) {
                    log.info("innerAddControlParams-getBizModel-null");
                    continue;
                }
                // The rule entry is looked up by the scheme's detail id, the same id
                // innerQueryDimmaterMap keyed on.
                dimmater = dimmaterMap.get(param.getControlScheme().getDetailId());
                if (dimmater == null) {
                    log.info(
                        "innerAddControlParams-dimmater-null " + param.getControlScheme().getDetailId());
                    continue;
                }
                entitynumber = dimmater.getString("bill.number");
                // key, the rule-entry id as text, is the entry key in every sheet. Parameters
                // matched by the same rule therefore share one entry and add rows under the same
                // columns.
                key = String.valueOf(dimmater.getLong("cardentity"));
                alias = dimmater.getString("name") + "-" + dimmater.getString("cardentity.title");
                // userDefine is reused several times for each parameter. Here it starts collecting
                // "dim_member" pairs for the control-rule row.
                userDefine.setLength(0);
                for (Dimension dimension : param.getBizModel().getDimensions()) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())
                        || BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        // sheet中显示：业务字段 预算数成员、实际数成员，如果不相同则显示实际数成员
                        String dimkey = BgDimensionServiceHelper.hasUserDefinedDimension(dimension) ? dimension.getName() : dimension.getNumber();
                        logDetail = logMap.computeIfAbsent(dimkey, f -> new CommonShowDetail(dimmatershow));
                        entry = logDetail.getEntry(key, alias);
                        // Columns are built only on the first visit of a sheet entry, in this
                        // order: business field, optional extension field, budget member, actual
                        // member, mapping name, and control parameters for Entity only. The row
                        // filling below follows the same order by checking column types.
                        if (entry.getColumns().isEmpty()) {
                            field = null;
                            extfield = null;
                            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                                field = param.getControlScheme().getOrgUnitFields();
                                extfield = param.getControlScheme().getOrgUnitExtFields();
                            } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                                field = param.getControlScheme().getAccountFields();
                                extfield = param.getControlScheme().getAccountExtFields();
                            } else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
                                field = param.getControlScheme().getCurrencyFields();
                                extfield = param.getControlScheme().getCurrencyExtFields();
                            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                                field = param.getControlScheme().getChangeTypeField();
                                extfield = param.getControlScheme().getChangeTypeExtField();
                            } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                field = param.getControlScheme().getUserDefendPropMap().get(BgControlScheme.getUserDefendKey(dimension));
                                extfield = param.getControlScheme().getUserDefendExt(dimension);
                            }
                            // An empty business field skips this dimension for the current
                            // parameter. The entry keeps no columns, so the next parameter with
                            // the same rule entry tries again.
                            if (!StringUtils.isNotEmpty(field)) {
                                log.info("innerAddControlParams-field-null:" + dimension.getNumber());
                                continue;
                            }
                            entry.addColumn(field,
                                BgControlLogUtils.getBizRegName(entitynumber, field, null), COL_PROPERTY);
                            if (StringUtils.isNotEmpty(extfield)) {
                                entry.addColumn(extfield,
                                    BgControlLogUtils.getBizRegName(entitynumber, extfield, null), COL_PROPERTY_EXT);
                            }
                            entry.addColumn(dimension.getNumber() + "." + COL_MEMBER_BUDGET,
                                dimension.getName(), COL_MEMBER_BUDGET);
                            entry.addColumn(dimension.getNumber() + "." + COL_MEMBER_ACTUAL,
                                dimension.getName(), COL_MEMBER_ACTUAL);
                            entry.addColumn("eb_dimmembermapping",
                                ResManager.loadKDString("维度成员映射", "ControlLog_Mapping", "epm-eb-business"),
                                COL_MEMBER_MAPPINGNAME);
                            // The mapping column is put in the null no-show-message set. The
                            // actual-member column starts hidden and is shown only when budget and
                            // actual differ (see below).
                            entry.getNullNoShowMsgColumnKey().add("eb_dimmembermapping");
                            entry.getHideColumnKey().add(dimension.getNumber() + "." + COL_MEMBER_ACTUAL);
                            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {// 只有组织维度添加控制参数列
                                column = entry.addColumn("ControlLog_ControlParam",
                                    ResManager.loadKDString("控制参数", "ControlLog_ControlParam", "epm-eb-business"), COL_PROPERTY);
                                entry.getNoShowMsgColumnKey().add("ControlLog_ControlParam");
                                // The control-parameter column holds the whole parameter as JSON,
                                // so its shown length is capped at 300.
                                column.setMaxShowLength(300);
                            }
                        }
                        // The row is sized to the entry's columns and filled by column type. For
                        // Entity with an extension field the cells are business alias, extension
                        // value, budget name, actual name, mapping id and parameter JSON.
                        rowDatas = new Object[entry.getColumns().size()];
                        entry.getDatas().add(rowDatas);
                        budgetNumber = null;
                        actualNumber = null;
                        for (int i = 0; i < entry.getColumns().size(); i++) {
                            column = entry.getColumns().get(i);
                            if ("ControlLog_ControlParam"
                                .equals(column.getColumnKey())) {
                                rowDatas[i] = JSONUtils.toString(param.toMap());
                            } else if (COL_PROPERTY.equals(column.getColumnType())) {// 业务字段
                                // For user-defined dimensions a missing alias becomes the
                                // placeholder. For system dimensions a null alias is left in the
                                // cell.
                                rowDatas[i] = BgControlParamUtils.getReqAlias(param, dimension);
                                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension) && rowDatas[i] == null) {// 因为用户自定义维度，业务字段赋值空
                                    rowDatas[i] = empty;
                                }
                            } else if (COL_PROPERTY_EXT.equals(column.getColumnType())) {// 拓展属性
                                // The extension value is read from the parameter's property map
                                // under the alias form of the extension field, and Convert.toStr
                                // turns it into text.
                                extAlias = OQLBuilder.getAliasProp(extfield);
                                rowDatas[i] = Convert.toStr(param.getPropValueMap().get(extAlias));
                            } else if (COL_MEMBER_BUDGET.equals(column.getColumnType())) {// 预算数成员
                                // getMember(true, …) returns the budget-side member and
                                // getMember(false, …) the actual-side member. Their numbers are
                                // kept for the comparison after the loop.
                                member = param.getMember(true, dimension.getNumber());
                                if (member != null) {
                                    rowDatas[i] = member.getName();
                                    budgetNumber = member.getNumber();
                                }
                            } else if (COL_MEMBER_ACTUAL.equals(column.getColumnType())) {// 实际数成员
                                member = param.getMember(false, dimension.getNumber());
                                if (member != null) {
                                    rowDatas[i] = member.getName();
                                    actualNumber = member.getNumber();
                                }
                            } else if (COL_MEMBER_MAPPINGNAME.equals(column.getColumnType())
                                && param.getMappingData(dimension.getNumber()) != null) {
                                String mappingId = param.getMappingData(dimension.getNumber())
                                    .get("mpId");
                                if (!StringUtils.isEmpty(mappingId)) {
                                    rowDatas[i] = mappingId;
                                    mappingIds.add(IDUtils.toLong(mappingId));
                                }
                            }
                        }
                        // A differing actual member is marked and its column un-hidden. With
                        // budget A01 and actual A01.1 under rule entry 123 of Account,
                        // "Account_123" is added and both columns are later relabelled. No budget
                        // member means no mark.
                        if (budgetNumber != null && !StringUtils.equals(budgetNumber, actualNumber)) {
                            hasNoEquals.add(dimension.getNumber() + "_" + key);
                            entry.getHideColumnKey().remove(dimension.getNumber() + "." + COL_MEMBER_ACTUAL);
                        }
                    } else if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                        // 预算期间单独一个sheet显示
                        logDetail = logMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> new CommonShowDetail(dimmatershow));
                        entry = logDetail.getEntry(key, alias);
                        if (entry.getColumns().isEmpty()) {
                            entry.addColumn(SysDimensionEnum.BudgetPeriod.getNumber(),
                                BgControlLogUtils.getBizRegName(entitynumber, param.getControlScheme().getPeriodFields(), null), COL_PROPERTY);
                            entry.addColumn(SysDimensionEnum.BudgetPeriod.getNumber() + "1", dimension.getName(), COL_MEMBER_BUDGET);
                        }
                        entry.getDatas().add(new Object[] {
                                format.format(param.getBizTime()),
                                param.getPeriod(true) == null ? empty : param.getPeriod(true).getName()
                            });
                        // Period rows take no part in the entity, account and user-defined
                        // summaries below, so the loop moves to the next dimension.
                        continue;
                    } else if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                        // 口径通过获取控制规则进行展示
                        continue;
                    }
                    // The entity and account names for the control-rule row come from the
                    // budget-side members. A user-defined dimension adds "dimName_memberName" only
                    // when it has a budget member, and pairs are separated by the localized comma.
                    if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                        entityName = param.getMember(true, SysDimensionEnum.Entity.getNumber())
                                          .getName();
                    } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                        accountName = param.getMember(true, SysDimensionEnum.Account.getNumber())
                                           .getName();
                    } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        if (param.getMember(true, dimension.getNumber()) == null) {
                            continue;
                        }
                        if (userDefine.length() > 0) {
                            userDefine.append(split);
                        }
                        userDefine.append(dimension.getName())
                                  .append("_")
                                  .append(param.getMember(true, dimension.getNumber()).getName());
                    }
                }
                // Without a control setting there is no rule row. The dimension rows already added
                // for this parameter stay.
                if (param.getSetting() == null) {
                    log.info("innerAddControlParams-controlsetting-null");
                    continue;
                }
                // One control-rule entry per rule entry, with 14 columns matching rowDatas
                // indexes: 0 entity, 1 account, 2 user-defined, 3 type, 4 coefficient, 5 beyond, 6
                // org, 7 time, 8 default, 9 set account, 10 set user-defined, 11 group, 12 OBO, 13
                // group members. Columns 2 and 9 to 13 start hidden and are shown once a row fills
                // them.
                entry = controlrulelog.getEntry(key, alias);
                if (entry.getColumns().isEmpty()) {
                    entry.addColumn(SysDimensionEnum.Entity.getNumber(),
                        SysDimensionEnum.Entity.getChineseName(), COL_PROPERTY);
                    entry.addColumn(SysDimensionEnum.Account.getNumber(),
                        SysDimensionEnum.Account.getChineseName(), COL_PROPERTY);
                    entry.addColumn("userdefined",
                        ResManager.loadKDString("辅助维度", "ControlLog_UserDefined", "epm-eb-business"),
                        COL_PROPERTY);
                    entry.getHideColumnKey().add("userdefined");

                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPTYPE.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPTYPE.getAlias(), COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPCOEFFICIENT.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPCOEFFICIENT.getAlias(),
                        COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPBEYOND.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPBEYOND.getAlias(), COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPORG.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPORG.getAlias(), COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPTIME.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPTIME.getAlias(), COL_PROPERTY);

                    entry.addColumn(ControlLogTypeEnum.P_CONTROLRELEDEFAULT.getNumber(),
                        ResManager.loadKDString("默认控制方式", "ControlLog_DefaultRule", "epm-eb-business"),
                        COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULESETACCOUNT.getNumber(),
                        ControlLogTypeEnum.CONTROLRULESETACCOUNT.getAlias(), COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getNumber(),
                        ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getAlias(), COL_PROPERTY);
                    entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULESETACCOUNT.getNumber());
                    entry.getHideColumnKey()
                        .add(ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getNumber());

                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPADD.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPADD.getAlias(), COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPOBO.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPOBO.getAlias(), COL_PROPERTY);
                    entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getNumber(),
                        ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getAlias(), COL_PROPERTY);
                    entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULEGROUPADD.getNumber());
                    entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULEGROUPOBO.getNumber());
                    entry.getHideColumnKey()
                        .add(ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getNumber());
                }
                // The array length must match the fourteen columns above. Adding a column means
                // changing this size and the fixed indexes used below and in the summaries.
                rowDatas = new Object[14];
                entry.getDatas().add(rowDatas);
                rowDatas[0] = entityName;
                rowDatas[1] = accountName;
                rowDatas[2] = userDefine.toString();
                if (userDefine.length() > 0) {
                    entry.getHideColumnKey().remove("userdefined");
                }
                // Gives "明细期间分类：<period type>；控制方式：<setting type>" from the setting's enum names.
                rowDatas[3] =
                    ResManager.loadResFormat("明细期间分类：%1；控制方式：%2", "ControlLog_ControlType", "epm-eb-business",
                        param.getSetting().getPeriodType().getName(),
                        param.getSetting().getSettingType().getName());
                // The coefficient is shown with the user's decimal format, so separators and scale
                // follow the user's settings.
                rowDatas[4] = nformat.format(param.getSetting().getCoefficient());
                rowDatas[5] = param.getSetting().isBeyond() ? yes : no;
                // The setting organization number is turned into a member name through the cached
                // Entity dimension. An empty number shows "".
                kd.epm.eb.common.cache.impl.Dimension dimensionCache = entityDimCache.computeIfAbsent(param.getBizModel().getId(), f -> ModelCacheContext
                    .getOrCreate(param.getBizModel().getId())
                    .getDimension(SysDimensionEnum.Entity.getNumber()));
                rowDatas[6] = StringUtils.isEmpty(param.getSettingOrg()) ? ""
                    : dimensionCache.getMember(param.getSettingOrg()).getName();

                // A default setting gets placeholder time and "yes" for default. The first such
                // row is kept as a fallback summary, and the rest of the row is not filled,
                // leaving indexes 9 to 13 null.
                if (param.getSetting().isDefault()) {
                    rowDatas[7] = empty;
                    rowDatas[8] = yes;
                    if (defaultData == null) {
                        defaultData = rowDatas;
                    }
                    continue;
                }
                rowDatas[8] = no;
                // The effective date comes from the mainRuleField sub-object and the invalid date
                // from the setting object itself. Both missing gives the placeholder. Otherwise
                // the missing side prints "空", as in "生效日期：<date>，失效日期：空".
                Date dateeffectivetime = getTime(
                    param.getSetting().getObject().getDynamicObject("mainRuleField"),
                    "effectivedate");
                Date dateinvalidtime = getTime(param.getSetting().getObject(), "invaliddate");
                if (dateeffectivetime == null && dateinvalidtime == null) {
                    rowDatas[7] = empty;
                } else {
                    String effectivetime = getTimeShow(format, dateeffectivetime);
                    String invalidtime = getTimeShow(format, dateinvalidtime);
                    rowDatas[7] = ResManager.loadResFormat("生效日期：%1，失效日期：%2",
                        "ControlLog_VersionTime", "epm-eb-business", effectivetime, invalidtime);
                }

                // Grouped settings fill the group name, the OBO text and the account plus
                // user-defined text. The first grouped row becomes the group summary, and the
                // three group columns are un-hidden.
                if (IDUtils.isNotNull(param.getSetting().getGroupId())) {
                    if (groupData == null) {
                        groupData = rowDatas;
                    }
                    rowDatas[11] = param.getSetting().getGroupName();

                    // OBO维度及成员
                    userDefine.setLength(0);
                    if (!param.getSetting().getOboDimIds().isEmpty()) {
                        for (Long dimid : param.getSetting().getOboDimIds()) {
                            if (IDUtils.isNull(dimid)) {
                                continue;
                            }
                            dimensionCache = ModelCacheContext.getOrCreate(param.getBizModel().getId()).getDimension(dimid);
                            Set<String> oboNumbers = param.getSetting().getOboMemberNumberMap().get(dimid);
                            if (dimensionCache != null) {
                                if (userDefine.length() > 0) {
                                    userDefine.append(";");
                                }
                                userDefine.append(replaceArgs(modelFormat, dimensionCache.getName(), ""));
                                if (oboNumbers != null && !oboNumbers.isEmpty()) {
                                    boolean isfirst = true;
                                    for (String number : oboNumbers) {
                                        if (!isfirst) {
                                            userDefine.append(split);
                                        } else {
                                            isfirst = false;
                                        }
                                        userDefine.append( dimensionCache.getMember(number).getName());
                                    }
                                }
                            }
                        }
                    }
                    rowDatas[12] = userDefine.toString();

                    // 科目及辅助维度成员
                    userDefine.setLength(0);
                    // Starts with "科目：<group account name>", then checks user-defined slots 1 to
                    // 7. A slot is added as "dimName：memberName" only when its id is set, the
                    // dimension is in the cache and the member name is not empty.
                    DynamicObject userObj = param.getSetting().getObject().getDynamicObject("userDefinedRuleField");
                    userDefine.append(replaceArgs(modelFormat, SysDimensionEnum.Account.getChineseName(), userObj.getString("dimentions.groupaccount.name")));
                    for (int i = 1; i <= 7; i++) {
                        Long dimid = userObj.getLong("dimentions.userdefineddimid" + i);
                        if (IDUtils.isNull(dimid)) {
                            continue;
                        }
                        dimensionCache = ModelCacheContext.getOrCreate(param.getBizModel().getId())
                            .getDimension(dimid);
                        if (dimensionCache == null) {
                            continue;
                        }
                        String name = userObj.getString("dimentions.userdefined" + i + ".name");
                        if (StringUtils.isNotEmpty(name)) {
                            if (userDefine.length() > 0) {
                                userDefine.append(split);
                            }
                            userDefine.append(replaceArgs(modelFormat, dimensionCache.getName(), name));
                        }
                    }
                    rowDatas[13] = userDefine.toString();

                    entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULEGROUPADD.getNumber());
                    entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULEGROUPOBO.getNumber());
                    entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getNumber());
                } else if (param.getSetting().getObject() != null) {
                    if (noGroupData == null) {
                        noGroupData = rowDatas;
                    }
                    rowDatas[9] = param.getSetting().getAccountName();
                    DynamicObject userObj = param.getSetting().getObject().getDynamicObject("userDefinedRuleField");
                    userDefine.setLength(0);
                    if (userObj != null) {
                        for (int i = 1; i <= 7; i++) {
                            Long dimid = userObj.getLong("dimentions.userdefineddimid" + i);
                            if (IDUtils.isNull(dimid)) {
                                continue;
                            }
                            dimensionCache = ModelCacheContext.getOrCreate(param.getBizModel().getId()).getDimension(dimid);
                            if (dimensionCache == null) {
                                continue;
                            }
                            String name = userObj.getString("dimentions.userdefined" + i + ".name");
                            if (StringUtils.isNotEmpty(name)) {
                                if (userDefine.length() > 0) {
                                    userDefine.append(",");
                                }
                                userDefine.append(dimensionCache.getName()).append("_").append(name);
                            }
                        }
                    }
                    rowDatas[10] = userDefine.length() > 0 ? userDefine.toString() : empty;
                    entry.getHideColumnKey()
                        .remove(ControlLogTypeEnum.CONTROLRULESETACCOUNT.getNumber());
                    entry.getHideColumnKey()
                        .remove(ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getNumber());
                }
            }
            // When no grouped or non-grouped row exists, the default row becomes the non-group
            // summary. Its empty indexes 9 and 10 then print the placeholder through the null
            // checks below.
            if (groupData == null && noGroupData == null) {
                noGroupData = defaultData;
            }
            // The control-rule table hangs on the first group item. The others pass true and carry
            // the group row's text cells.
            if (groupData != null) {
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPADD, Integer.valueOf(0), "",
                    (String)groupData[11], controlrulelog, false);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPOBO, Integer.valueOf(0), "",
                    (String)groupData[12], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPMEMBER, Integer.valueOf(0),
                    "", (String)groupData[13], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPTYPE, Integer.valueOf(0), "",
                    (String)groupData[3], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPCOEFFICIENT, Integer.valueOf(0),
                    "", (String)groupData[4], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPBEYOND, Integer.valueOf(0),
                    "", (String)groupData[5], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPORG, Integer.valueOf(0), "",
                    (String)groupData[6], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULEGROUPTIME, Integer.valueOf(0),
                    "", (String)groupData[7], null, true);
            }
            // Same pattern for non-grouped settings: the table hangs on the account item, and null
            // account or user-defined cells fall back to the placeholder.
            if (noGroupData != null) {
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULESETACCOUNT, Integer.valueOf(0),
                    "",
                    noGroupData[9] == null ? empty : (String)noGroupData[9], controlrulelog, false);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULESETUSERDEFINE, Integer.valueOf(0),
                    "",
                    noGroupData[10] == null ? empty : (String)noGroupData[10], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULESETTYPE, Integer.valueOf(0), "",
                    (String)noGroupData[3], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULESETCOEFFICIENT, Integer.valueOf(0),
                    "", (String)noGroupData[4], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULESETBEYOND, Integer.valueOf(0), "",
                    (String)noGroupData[5], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULESETORG, Integer.valueOf(0), "",
                    (String)noGroupData[6], null, true);
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLRULESETTIME, Integer.valueOf(0), "",
                    (String)noGroupData[7], null, true);
            }

            // 查询映射名称
            Map<String, String> mappingNames = new HashMap<>(10);
            if (!mappingIds.isEmpty()) {
                QFilter filter = new QFilter("id", "in", mappingIds);
                try (
                    DataSet ds = QueryServiceHelper.queryDataSet("queryMappingName", "eb_dimmembermapping",
                        "id,name", filter.toArray(), null)) {
                    if (ds != null) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            mappingNames.put(row.getString("id"), row.getString("name"));
                        }
                    }
                }
            }
            // Post-pass over every sheet entry. Budget and actual column aliases are relabelled
            // where the "sheetKey_entryKey" pair was marked, and the mapping column's index is
            // found. For example, alias "科目" becomes "科目.预算数成员" and "科目.实际数成员".
            Iterator<Map.Entry<String, CommonShowDetail>> itDetail = logMap.entrySet().iterator();
            while (itDetail.hasNext()) {
                Map.Entry<String, CommonShowDetail> detailE = itDetail.next();
                logDetail = detailE.getValue();
                Iterator<Map.Entry<String, CommonShowDetailEntry>> itEntry = logDetail.getEntryMap().entrySet().iterator();
                while (itEntry.hasNext()) {
                    Map.Entry<String, CommonShowDetailEntry> entryE = itEntry.next();
                    entry = entryE.getValue();
                    int mappingIndex = -1;
                    for (int c = 0; c < entry.getColumns().size(); c++) {
                        column = entry.getColumns().get(c);
                        if (hasNoEquals.contains(detailE.getKey() + "_" + entryE.getKey())) {
                            if (COL_MEMBER_BUDGET.equals(column.getColumnType())) {
                                column.setColumnAlias(ResManager.loadResFormat("%1.预算数成员",
                                    "ControlLog_Budget", "epm-eb-business", column.getColumnAlias()));
                            } else if (COL_MEMBER_ACTUAL.equals(column.getColumnType())) {
                                column.setColumnAlias(ResManager.loadResFormat("%1.实际数成员",
                                    "ControlLog_Actual", "epm-eb-business", column.getColumnAlias()));
                            }
                        }
                        if (COL_MEMBER_MAPPINGNAME.equals(column.getColumnType())) {
                            mappingIndex = c;
                        }
                    }
                    // Cells are replaced only when they hold an id with a queried name. Rows that
                    // are null or too short are skipped, and unknown ids stay as raw ids.
                    if (mappingIndex >= 0) {
                        for (Object[] rowData : entry.getDatas()) {
                            if (rowData == null || mappingIndex >= rowData.length || rowData[mappingIndex] == null) {
                                continue;
                            }
                            if (mappingNames.containsKey(rowData[mappingIndex])) {
                                rowData[mappingIndex] = mappingNames.get(rowData[mappingIndex]);
                            }

                        }
                    }
                }
            }
            // Each system sheet is removed from logMap and written under its own log type. A
            // missing or empty sheet writes the placeholder text, and whatever logDetail holds,
            // including null, is still passed.
            logDetail = logMap.remove(SysDimensionEnum.Entity.getNumber());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEMAPPINGORG, Integer.valueOf(0), "",
                logDetail == null || logDetail.getEntryMap().isEmpty() ? empty
                    : logDetail.getShowMessage(), logDetail, false);
            logDetail = logMap.remove(SysDimensionEnum.Account.getNumber());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEMAPPINGACCOUNT, Integer.valueOf(0), "",
                logDetail == null || logDetail.getEntryMap().isEmpty() ? empty
                    : logDetail.getShowMessage(), logDetail, false);
            logDetail = logMap.remove(SysDimensionEnum.Currency.getNumber());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEMAPPINGCURRENCY, Integer.valueOf(0), "",
                logDetail == null || logDetail.getEntryMap().isEmpty() ? empty
                    : logDetail.getShowMessage(), logDetail, false);
            // For ChangeType an empty show message also falls back to the placeholder.
            logDetail = logMap.remove(SysDimensionEnum.ChangeType.getNumber());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEMAPPINGCHANGETYPE, Integer.valueOf(0), "",
                (logDetail == null || logDetail.getEntryMap().isEmpty() || StringUtils.isEmpty(logDetail.getShowMessage()))
                    ? empty : logDetail.getShowMessage(), logDetail, false);
            // Period sheets are written only when present, and both period keys map to
            // DIMMATERULEMAPPINGPERIOD. The removals also leave only user-defined sheets in logMap
            // for the last block.
            logDetail = logMap.remove(SysDimensionEnum.Period.getNumber());
            if (logDetail != null) {
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.DIMMATERULEMAPPINGPERIOD, Integer.valueOf(0), "",
                    logDetail == null || logDetail.getEntryMap().isEmpty() ? empty
                        : logDetail.getShowMessage(), logDetail, false);
            }
            logDetail = logMap.remove(SysDimensionEnum.BudgetPeriod.getNumber());
            if (logDetail != null) {
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.DIMMATERULEMAPPINGPERIOD, Integer.valueOf(0), "",
                    logDetail == null || logDetail.getEntryMap().isEmpty() ? empty
                        : logDetail.getShowMessage(), logDetail, false);
            }
            // Whatever is left is user-defined. Non-empty show messages are joined with "\r\n",
            // entries without rows are dropped, sheets left empty are removed, and size counts the
            // sheets that had a message. The remaining map, or null, is attached under the "自定义维度"
            // title.
            if (!logMap.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                int size = 0;
                Iterator<Map.Entry<String, CommonShowDetail>> it = logMap.entrySet().iterator();
                while (it.hasNext()) {
                    logDetail = it.next().getValue();
                    String showMsg = logDetail.getShowMessage();
                    if (StringUtils.isEmpty(showMsg)) {
                        continue;
                    }
                    if (msg.length() > 0) {
                        msg.append("\r\n");
                    }
                    msg.append(logDetail.getShowMessage());
                    Iterator<Map.Entry<String, CommonShowDetailEntry>> itEntry = logDetail.getEntryMap().entrySet().iterator();
                    while (itEntry.hasNext()) {
                        if (itEntry.next().getValue().getDatas().isEmpty()) {
                            itEntry.remove();
                        }
                    }
                    if (logDetail.isEmpty()) {
                        it.remove();
                    }
                    size++;
                }
                BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.DIMMATERULEMAPPINGUSERDEF, Integer.valueOf(0),
                    "", msg.toString(),
                    ResManager.loadKDString("自定义维度", "ControlLog_UserDefined1", "epm-eb-business"),
                    logMap.isEmpty() ? null : logMap, size);
            }

            // The begin and end info lines bracket this step, so a missing end line next to an
            // error line shows the step was cut short.
            log.info("end-innerAddControlParams");
        } catch (Throwable e) {
            log.info("innerAddControlParams-error:{}", e);
        }
    }

    /**
     * Writes the summary of the dimension-matching rules and of each model's default control rule.
     * Every list gets one line per model or rule entry, and the lists are joined with "\r\n". When
     * controlParams is null all lists stay empty, yet every item is still written, for example
     * "双重控制：未生效；" with no names.
     */
    private static void innerAddDetailMaterule(LogStats stats, boolean isMultiControl,
        Collection<IControlParam> controlParams, Map<Long, DynamicObject> dimmaterMap) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            Set<String> names = new LinkedHashSet<>(10); // 去重
            Set<String> groupnumbers = new LinkedHashSet<>(10); // 去重
            Collection<String> modelnames = new ArrayList<>(10); // 预算体系
            Collection<String> maternams = new ArrayList<>(10); // 规则名称
            Collection<String> times = new ArrayList<>(10); // 规则生效时间
            Collection<String> conditions = new ArrayList<>(10);
            Collection<String> metris = new ArrayList<>(10); // 明细主数据口径字段
            Collection<String> ctrltypes = new ArrayList<>(10);
            Collection<String> coffs = new ArrayList<>(10);
            Collection<String> beyonds = new ArrayList<>(10);
            Collection<String> freetypes = new ArrayList<>(10);
            boolean hasNoDef = false;
            // 控制参数的汇总
            if (controlParams != null) {
                String empty = getEmptyString();
                SimpleDateFormat format = getDateFormatByInternetSet();
                // Model names are taken once per distinct model key, while default rules are
                // looked up once per distinct model id.
                Map<Long, BizModel> bizModelMap = new LinkedHashMap<>(10);
                Map<Long, BizModel> bizModelIdMap = new LinkedHashMap<>(10);
                for (IControlParam param : controlParams) {
                    if (param.getControlScheme() == null || param.getBizModel() == null) {
                        continue;
                    }
                    bizModelMap.put(param.getBizModel().getKey(), param.getBizModel());
                    bizModelIdMap.put(param.getBizModel().getId(), param.getBizModel());
                }
                for (BizModel bizModel : bizModelMap.values()) {
                    modelnames.add(getModelName(bizModel));
                }
                // 默认控制方式
                Map<Long, DynamicObject> defaultRuleMap = new HashMap<>(bizModelIdMap.size());
                if (!bizModelMap.isEmpty()) {
                    QFBuilder builder = new QFBuilder();
                    // The id key set is copied into a new HashSet for the IN filter, together with
                    // isdefault = '1'.
                    builder.add(new QFilter("model.id", "in", new HashSet<>(bizModelIdMap.keySet())));
                    builder.add(new QFilter("isdefault", "=", '1'));
                    DynamicObjectCollection col = QueryServiceHelper.query("eb_bgcontrolrulemain",
                        "id,model,periodclassify,controltype,coefficient,"
                            + "isbeyond,isfreetype,effectivedate,invaliddate,"
                            + "createdate,illustrate,"
                            + "group.id,group.groupname,group.groupseq,"
                            + "accounts.account.id,accounts.account.name,accounts.account.number",
                        builder.toArrays());
                    if (col != null) {
                        for (DynamicObject rule : col) {
                            // Rules are keyed by model id. If a model had several default rows,
                            // the last one read would be kept.
                            defaultRuleMap.put(rule.getLong("model"), rule);
                        }
                    }
                }
                // The model-name prefix is added only when more than one model id is involved, so
                // a single-model log shows bare values.
                boolean isMult = bizModelIdMap.size() > 1;
                String modelFormat =
                    ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business");
                String yes =
                    ResManager.loadKDString("是", "ControlLog_No", "epm-eb-business");
                String no =
                    ResManager.loadKDString("否", "ControlLog_Yes", "epm-eb-business");

                for (BizModel bizModel : bizModelIdMap.values()) {
                    DynamicObject rule = defaultRuleMap.get(bizModel.getId());
                    String modelname = bizModel.getName();
                    Format nformat = BgControlUtils.getDecimalFormatByInternetSet(); // 系统用户设置的格式
                    // A model without a default rule sets hasNoDef and prints placeholders.
                    // hasNoDef turns into the Integer value 1 passed with all four default-rule
                    // items.
                    if (rule == null) {
                        hasNoDef = true;
                        addMsg(ctrltypes, empty, modelname, modelFormat, isMult);
                        addMsg(coffs, empty, modelname, modelFormat, isMult);
                        addMsg(beyonds, empty, modelname, modelFormat, isMult);
                        addMsg(freetypes, empty, modelname, modelFormat, isMult);
                        continue;
                    }
                    addMsg(ctrltypes, ResManager.loadResFormat(
                        "明细期间分类：%1；控制方式：%2", "ControlLog_ControlType", "epm-eb-business",
                        BgControlPeriodTypeEnum.getNameByValue(rule.getInt("periodclassify")),
                        BgControlSettingTypeEnum.getNameByValue(rule.getInt("controltype"))),
                        modelname, modelFormat, isMult);
                    // Coefficient, beyond and free-type values use the user's decimal format and
                    // the localized yes and no texts.
                    addMsg(coffs, nformat.format(rule.getBigDecimal("coefficient")), modelname,
                        modelFormat, isMult);
                    addMsg(beyonds, rule.getBoolean("isbeyond") ? yes : no, modelname,
                        modelFormat, isMult);
                    addMsg(freetypes, rule.getBoolean("isfreetype") ? yes : no, modelname,
                        modelFormat, isMult);
                }
                // 维度匹配规则
                if (dimmaterMap != null && !dimmaterMap.isEmpty()) {
                    // Each rule entry adds one line to every rule list, so line n of the group,
                    // name, time, metric and condition texts describes the same rule entry.
                    for (DynamicObject obj : dimmaterMap.values()) {
                        names.add(obj.getString("name"));
                        groupnumbers.add(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                            ResManager.loadKDString("规则组", "ControlLog_GroupNumber", "epm-eb-business"),
                            obj.getString("number")));
                        maternams.add(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                            ResManager.loadKDString("规则名称", "ControlLog_MaterName", "epm-eb-business"),
                            obj.getString("cardentity.title")));
                        String effectivetime = getTimeShow(format, obj.getDate("cardentity.effectivetime"));
                        String invalidtime = getTimeShow(format, obj.getDate("cardentity.invalidtime"));
                        times.add(ResManager.loadResFormat("生效日期：%1，失效日期：%2",
                            "ControlLog_VersionTime", "epm-eb-business", effectivetime, invalidtime));
                        metris.add(obj.getString("cardentity.metricfield.name"));
                        // 条件
                        String serqfilter = obj.getString("cardentity.serqfilter");
                        String condition = empty;
                        try {
                            if (!StringUtils.isEmpty(serqfilter)) {
                                // The stored filter is JSON for a FlexBDValueCondition, and its
                                // localized description is shown. A parse failure is logged and
                                // the placeholder is kept.
                                FlexBDValueCondition fc = SerializationUtils.fromJsonString(serqfilter, FlexBDValueCondition.class);
                                condition = fc.getDescription().getLocaleValue();
                            }
                        } catch (Throwable e) {
                            log.info("parse-conditiion:{}", e);
                        }
                        conditions.add(condition);
                    }
                }
            }
            // isMultiControl selects "生效" or "未生效". The distinct rule names follow after "；",
            // joined with ", ".
            String statsStr =
                isMultiControl ? ResManager.loadKDString("生效",
                    "ControlLog_Multi_true", "epm-eb-business")
                    : ResManager.loadKDString("未生效",
                        "ControlLog_Multi_false", "epm-eb-business");
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.REGISTBILLDEFAULTMULTI, Integer.valueOf(0), "",
                ResManager.loadResFormat("双重控制：%1；%2", "ControlLog_Materule", "epm-eb-business",
                    statsStr, StringUtils.join(names, ", ")), null, false, names.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEGROUP, Integer.valueOf(0), "",
                StringUtils.join(groupnumbers, "\r\n"), null, false, groupnumbers.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEBILL, Integer.valueOf(0), "",
                StringUtils.join(maternams, "\r\n"), null, false, maternams.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEMODEL, Integer.valueOf(0), "",
                StringUtils.join(modelnames, "\r\n"), null, false, modelnames.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULETIME, Integer.valueOf(0), "",
                StringUtils.join(times, "\r\n"), null, false, times.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULECONDITION, Integer.valueOf(0), "",
                StringUtils.join(conditions, "\r\n"), null, false, conditions.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.DIMMATERULEMAPPINGMETRIC, Integer.valueOf(0), "",
                StringUtils.join(metris, "\r\n"), null, false, metris.size());
            // All four default-rule lists get exactly one line per model id, so ctrltypes.size()
            // is also the count of the other three.
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLRULEDEFAULTTYPE, Integer.valueOf(hasNoDef ? 1 : 0),
                "", StringUtils.join(ctrltypes, "\r\n"), null, false,
                ctrltypes.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLRULEDEFAULTCOEFFICIENT, Integer.valueOf(hasNoDef ? 1 : 0),
                "", StringUtils.join(coffs, "\r\n"), null, false, ctrltypes.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLRULEDEFAULTBEYOND, Integer.valueOf(hasNoDef ? 1 : 0),
                "", StringUtils.join(beyonds, "\r\n"), null, false, ctrltypes.size());
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLRULEDEFAULTFREE, Integer.valueOf(hasNoDef ? 1 : 0),
                "", StringUtils.join(freetypes, "\r\n"), null, false, ctrltypes.size());
        } catch (Throwable e) {
            log.info("addDetailMaterule-error:{}", e);
        }
    }

    /**
     * 冲销日志
     *
     * @param stats 统计
     * @param logs  列表
     */
    public static void addWriteOffLogs(LogStats stats, Long writeOffId, List<WriteOffLog> logs) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            EBThreadPoolExecutor.executeOnce(() -> {
                synchronized (stats.getControllogs()) {
                    innerAddWriteOffLogs(stats, writeOffId, logs);
                }
            }, "control-addDetailModel");
        } catch (Throwable e) {
            log.info("addDetailModel-error{}", e);
        }
    }

    /**
     * Logs write-off processing. The scheme name is written first, then either five placeholders
     * when logs is empty, or a table per source entity with one row for each parameter flagged as
     * write-off. The first row gives the five summary texts.
     */
    public static void innerAddWriteOffLogs(LogStats stats, Long writeOffId, @NotNull List<WriteOffLog> logs) {
        if (!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        String empty = getEmptyString();
        DynamicObjectCollection writeoffschemes = null;
        if (IDUtils.isNotNull(writeOffId)) {
            QFilter filter = new QFilter("id", "=", writeOffId);
            // The scheme is read with its write-off lines. Each returned row carries one line's
            // bill, field and entry names, which are used below to label the columns.
            writeoffschemes = QueryServiceHelper.query("eb_writeoffscheme_pro",
                    "name,"
                    + "writeoffinfo.writeoffbill.fieldtable,writeoffinfo.writeoffbill.name,"
                    + "writeoffinfo.writeoffsourcebill.number,writeoffinfo.writeoffsourcebill.name,"
                    + "writeoffinfo.writeoffentry.number,writeoffinfo.writeoffentry.name,"
                    + "writeoffinfo.writeoffvalue.number,writeoffinfo.writeoffvalue.name,"
                    + "writeoffinfo.writeoffsourcebillentry.number,writeoffinfo.writeoffsourcebillentry.name",
                filter.toArray());
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFNAME, Integer.valueOf(0), "",
                writeoffschemes.get(0).getString("name"), null, false);
        } else {
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFNAME, Integer.valueOf(0), "",
                    empty, null, false);
        }
        Format nFormat = BgControlUtils.getDecimalFormatByInternetSet(); // 系统用户设置的格式
        if (logs.isEmpty()) {
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID, Integer.valueOf(0), "",
                empty, null, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL, Integer.valueOf(0), "",
                empty, null, false);
            BgControlLogUtils.addDetail(stats,
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID, Integer.valueOf(0), "",
                empty, null, false);
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE, Integer.valueOf(0), "",
                    empty, null, false);
            BgControlLogUtils.addDetail(stats,
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE, Integer.valueOf(0), "",
                    empty, null, false);
            return;
        }
        // 查询名称
        Map<String, Map<String, String>> propNames = new HashMap<>(10);
        Map<String, String> subNames = null;
        Map<String, String> billNames = new HashMap<>(10);
        if (writeoffschemes != null) {
            for (DynamicObject writeoffinfo : writeoffschemes) {
                subNames = propNames.computeIfAbsent(writeoffinfo.getString("writeoffinfo.writeoffbill.fieldtable"), f -> new HashMap<>(4));
                billNames.put(writeoffinfo.getString("writeoffinfo.writeoffbill.fieldtable"),
                    writeoffinfo.getString("writeoffinfo.writeoffbill.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffsourcebill.number"),
                    writeoffinfo.getString("writeoffinfo.writeoffsourcebill.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffentry.number"),
                    writeoffinfo.getString("writeoffinfo.writeoffentry.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffvalue.number"),
                    writeoffinfo.getString("writeoffinfo.writeoffvalue.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffsourcebillentry.number"),
                    writeoffinfo.getString("writeoffinfo.writeoffsourcebillentry.name"));
            }
        }
        // One detail titled with the write-off bill alias. Its entries are keyed by source entity
        // number, so logs from the same source bill share an entry.
        CommonShowDetail detail = new CommonShowDetail(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL.getAlias());
        CommonShowDetailEntry entry = null;
        String writeoffocc =
            ResManager.loadKDString("占用冲销", "ControlLog_WriteOffOcc", "epm-eb-business");
        String writeoffexe =
            ResManager.loadKDString("执行冲销", "ControlLog_WriteOffExe", "epm-eb-business");
        boolean hasUserDef = false;
        Object[] rowDatas = null;
        StringBuilder tmpString = new StringBuilder();
        String log_entryid = null;
        String log_bill = null;
        String log_detialid = null;
        String log_type = null;
        String log_value = null;
        String modelFormat =
            ResManager.loadKDString("%1：%2", "ControlLog_Show", "epm-eb-business");
        String billField = null;
        for (WriteOffLog _log : logs) {
            // The target apply property is turned into its display name through the entity
            // metadata. If that lookup throws, the raw property name is kept.
            billField = _log.getTargetApplyProp(); // 添加名称
            try {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(_log.getSourceEntityNumber());
                billField = BgRegisterUtils.getFieldName(entityType, billField);
            } catch (Throwable e) {
                log.info("queryFieldName-error {}", e);
            }
            entry = detail.getEntry(_log.getSourceEntityNumber(),
                billNames.getOrDefault(_log.getSourceEntityNumber(), _log.getSourceEntityNumber()));
            subNames = propNames.getOrDefault(_log.getSourceEntityNumber(), new HashMap<>(1));
            entry.addColumn(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.Entity.getChineseName(), COL_MEMBER_BUDGET);
            entry.addColumn(SysDimensionEnum.Account.getNumber(),
                SysDimensionEnum.Account.getChineseName(), COL_MEMBER_BUDGET);
            entry.addColumn("userdefined",
                ResManager.loadKDString("辅助维度", "ControlLog_UserDefined", "epm-eb-business"),
                COL_PROPERTY);
            entry.getHideColumnKey().add("userdefined");
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE.getNumber(),
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE.getAlias() + "("
                    + subNames.getOrDefault(_log.getValueProp(), _log.getValueProp()) + ")",
                COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE.getNumber(),
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE.getAlias(), COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL.getNumber(),
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL.getAlias() + "("
                    + subNames.getOrDefault(_log.getSourceIdProp(), _log.getSourceIdProp()) + ")",
                COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID.getNumber(),
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID.getAlias() + "(" + billField + ")",
                COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID.getNumber(),
                ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID.getAlias() + "("
                    + subNames.getOrDefault(_log.getEntryIdProp(), _log.getEntryIdProp()) + ")",
                COL_PROPERTY);
            hasUserDef = false;
            // Only parameters flagged as write-offs produce rows. The eight cells follow the
            // column order: entity, account, user-defined, amount, type, bill id, apply value,
            // entry id.
            for (IControlParam param : _log.getControlParams()) {
                if (!param.isWriteOffs()) {
                    continue;
                }
                rowDatas = new Object[8];
                entry.getDatas().add(rowDatas);
                // Write-off rows use the actual-side members (getMember with false), unlike the
                // budget-side names in the control-rule sheet.
                rowDatas[0] = param.getMember(false, SysDimensionEnum.Entity.getNumber()).getName();
                rowDatas[1] = param.getMember(false, SysDimensionEnum.Account.getNumber()).getName();
                tmpString.setLength(0);
                for (Dimension dim : param.getBizModel().getDimensions()) {
                    // A null control-dimension set admits every dimension. Only user-defined
                    // dimensions are written, as "dimName_memberName" joined with ",".
                    if (param.getBizModel().getControlDims() != null && !param.getBizModel().getControlDims().contains(dim.getId())) {
                        continue;
                    }
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                        if (tmpString.length() > 0) {
                            tmpString.append(",");
                        }
                        tmpString.append(dim.getName())
                            .append("_")
                            .append(param.getMember(false, dim.getNumber()).getName());
                    }
                }
                rowDatas[2] = tmpString.toString();
                if (tmpString.length() > 0) {
                    hasUserDef = true;
                }
                // The amount uses the user's decimal format. The type cell shows occupation or
                // execution depending on the log's occupation flag.
                rowDatas[3] = nFormat.format(param.getAmount());
                rowDatas[4] = _log.isOccupation() ? writeoffocc : writeoffexe;
                rowDatas[5] = param.getRefBizId();
                // String.valueOf turns an absent property value into the text "null" in these two
                // cells.
                rowDatas[6] = String.valueOf(param.getPropValueMap().get(_log.getTargetApplyProp()));
                rowDatas[7] = String.valueOf(param.getPropValueMap().get(_log.getEntryIdProp()));
                // log_entryid is null only until the first write-off row, so that row's values
                // become "label：value" summaries under the resolved field names.
                if (log_entryid == null) {
                    log_entryid = replaceArgs(modelFormat, billField, rowDatas[6]);
                    log_bill = replaceArgs(modelFormat,
                        subNames.getOrDefault(_log.getSourceIdProp(), _log.getSourceIdProp()),
                        rowDatas[5]);
                    log_detialid = replaceArgs(modelFormat,
                        subNames.getOrDefault(_log.getEntryIdProp(), _log.getEntryIdProp()),
                        rowDatas[7]);
                    log_type = (String)rowDatas[4];
                    log_value = replaceArgs(modelFormat,
                        subNames.getOrDefault(_log.getValueProp(), _log.getValueProp()), rowDatas[3]);
                }
            }
            if (hasUserDef) {
                entry.getHideColumnKey().remove("userdefined");
            }
        }
        // With no write-off row at all, every summary falls back to the placeholder.
        if (log_entryid == null) {
            log_entryid = empty;
            log_bill = empty;
            log_detialid = empty;
            log_type = empty;
            log_value = empty;
        }
        // log_entryid is never null at this point, so the table is always attached to the entry-id
        // item.
        BgControlLogUtils.addDetail(stats,
            ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID, Integer.valueOf(0), "",
            log_entryid, log_entryid == null ? null : detail, false);
        BgControlLogUtils.addDetail(stats,
            ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL, Integer.valueOf(0), "",
            log_bill, null, true);
        BgControlLogUtils.addDetail(stats,
            ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID, Integer.valueOf(0), "",
            log_detialid, null, true);
        BgControlLogUtils.addDetail(stats,
            ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE, Integer.valueOf(0), "",
            log_type, null, true);
        BgControlLogUtils.addDetail(stats,
            ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE, Integer.valueOf(0), "",
            log_value, null, true);
    }

    /**
     * 追加内容.
     *
     * @param msgs     串
     * @param msg      新串
     * @param modelname 名
     * @param msgFormat 格式
     */
    private static void addMsg(@NotNull Collection<String> msgs, @NotNull String msg,
        String modelname, String msgFormat, boolean isMult) {
        if (isMult) {
            msgs.add(replaceArgs(msgFormat, modelname, msg));
        } else {
            msgs.add(msg);
        }
    }

    /**
     * Replaces "%1", "%2", … in order with String.valueOf of each argument, so a null argument
     * prints "null". For "%1：%2" with ("Account", "A01") the result is "Account：A01". Unlike
     * ResManager.loadResFormat, it works on a string already loaded.
     */
    private static String replaceArgs(@NotNull String sResult, Object... args) {
        if (args != null) {
            int iCount = args.length;
            for (int i = 1; i <= iCount; i++) {
                sResult = sResult.replace("%" + i, String.valueOf(args[i - 1]));
            }
        }
        return sResult;
    }


    /**
     * Column-type codes stored on each column. The fill loop and the post-pass branch on them: "1"
     * is a business field, "2" an extension field of the bill.
     */
    public static final String COL_PROPERTY = "1";
    public static final String COL_PROPERTY_EXT = "2";
    /**
     * 预算数成员
     */
    public static final String COL_MEMBER_BUDGET = "3";


    /**
     * 实际数成员
     */
    public static final String COL_MEMBER_ACTUAL = "4";
    /**
     * Cells of this column type first hold mapping ids and are replaced by mapping names once the
     * batch query has run.
     */
    public static final String COL_MEMBER_MAPPINGNAME = "5";
}
