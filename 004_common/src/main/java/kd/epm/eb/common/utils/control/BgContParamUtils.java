/*
 * Reads four budget-control flags for a document type and an organization and packs them into a
 * boolean array whose positions are the int constants. getManagerParam is the entry point: it
 * looks each flag up in a shared cache keyed by entity number, flag name and organization id, and
 * queries only the entries that are missing. For the control flag it calls queryControl, which
 * checks whether an enabled control process covers the organization units OrgUtils returns for the
 * organization. For the three display flags it calls queryShowControlParam, which reads them for
 * the organization or, if it has none, for its nearest parent that has all three. The is...
 * accessors each read one flag from such an array and fall back to false.
 */
package kd.epm.eb.common.utils.control;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 控制参数工具类
 */
public class BgContParamUtils {
    private static final LogUtils log = LogUtils.getInstance(BgContParamUtils.class);

    /**
     * These names are keys both in the cache's per-entity map and in the map returned by
     * queryShowControlParam.
     */
    public static final String IS_CONTROL_STR = "IS_CONTROL";

    public static final String IS_SHOWBALANCE_STR = "IS_SHOWBALANCE";

    public static final String IS_SHOWCHECKMEMPERMISSION_STR = "IS_SHOWCHECKMEMPERMISSION";

    public static final String IS_SHOWBEYONDMESSAGE_STR = "IS_SHOWBEYONDMESSAGE";

    /**
     * Positions of the flags in the arrays built by getManagerParam and getDefaultParam, which
     * have length four, one slot per constant.
     */
    public static final int IS_CONTROL = 0;

    public static final int IS_SHOWBALANCE = 1;

    public static final int IS_SHOWCHECKMEMPERMISSION = 2;

    public static final int IS_SHOWBEYONDMESSAGE = 3;

    /**
     * 获取控制参数: <br/>
     *      0. 是否参与控制 <br/>
     *      1. 单据类型,是否显示预算余额（执行数最小余额） <br/>
     *      2. 是否显示科目负责人 <br/>
     *      3. 超出预算包括预留（执行数）提示是否继续保存 <br/>
     *
     * @param entityNumber
     * @param orgId
     * @return <br/>
     *     索引位置为0: 是否参与控制 <br/>
     *     索引位置为1: 是否显示预算余额（执行数最小余额） <br/>
     *     索引位置为2: 是否显示科目负责人 <br/>
     *     索引位置为3: 超出预算包括预留（执行数）提示是否继续保存 <br/>
     */
    public static boolean[] getManagerParam(String entityNumber, Long orgId) {
        // Four false flags, which is also the result for an empty entity number or a zero
        // organization id.
        boolean[] params = getDefaultParam();

        if (StringUtils.isEmpty(entityNumber)
                || orgId == 0) {
            return params;
        }

        // Set whenever any flag has to be queried, so the cache is written back only when it has
        // gained entries.
        boolean hasSave = false;

        // <单据标识, <参数类型, <orgId, 值>>>
        Map<String, Map<String, Map<String, Boolean>>> entityCache = CacheServiceHelper.get("CONTROL_PARAM_CACHE", Map.class);

        // A missing cache starts as an empty map; the nested maps below are created on demand and
        // filled in place before the whole structure is put back.
        if (entityCache == null) {
            entityCache = new HashMap<>();
        }

        Map<String, Map<String, Boolean>> paramsCache = entityCache.get(entityNumber);

        if (paramsCache == null) {
            paramsCache = new HashMap<>();
            entityCache.put(entityNumber, paramsCache);
        }

        // 获取是否参与控制
        Map<String, Boolean> controlMap = paramsCache.get(IS_CONTROL_STR);
        Boolean value = null;
        if (controlMap == null) {
            controlMap = new HashMap<>();
            paramsCache.put(IS_CONTROL_STR, controlMap);
        }

        // Organization ids are cached as strings, so this form is used for every get and put
        // below.
        String _orgId = String.valueOf(orgId);

        value = controlMap.get(_orgId);
        if (value == null) {
            hasSave = true;
            params[IS_CONTROL] = queryControl(entityNumber, orgId);
            controlMap.put(_orgId, params[IS_CONTROL]);
        } else {
            params[IS_CONTROL] = value;
        }

        Map<String, Boolean> showBalanceMap = paramsCache.computeIfAbsent(IS_SHOWBALANCE_STR, k -> new HashMap<>());
        Map<String, Boolean> showCheckMemPermissionMap = paramsCache.computeIfAbsent(IS_SHOWCHECKMEMPERMISSION_STR, k -> new HashMap<>(16));
        Map<String, Boolean> showBeyondMessageMap = paramsCache.computeIfAbsent(IS_SHOWBEYONDMESSAGE_STR, k -> new HashMap<>(16));

        // 一次性获取所有控制信息
        Map<String, Boolean> controlParamMap = new HashMap<>(16);

        // 获取是否显示预算余额（执行数/最小余额）
        value = showBalanceMap.get(_orgId);
        if (value == null) {
            hasSave = true;

            // One query result serves all three display flags. It is fetched only when a flag is
            // missing from the cache, and a result that is still empty makes the next missing flag
            // run the query again.
            controlParamMap = queryShowControlParam(entityNumber, orgId);

            // A flag absent from the query result, as when no organization in the chain has
            // parameters, is cached as false.
            boolean showBalance = (controlParamMap.get(IS_SHOWBALANCE_STR) == null ? false : controlParamMap.get(IS_SHOWBALANCE_STR));

            params[IS_SHOWBALANCE] = showBalance;

            // 获取查询出的最小的不为空的显示预算余额（执行数/最小余额）
            showBalanceMap.put(_orgId, params[IS_SHOWBALANCE]);
        } else {
            params[IS_SHOWBALANCE] = value;
        }

        // 获取是否显示科目负责人
        value = showCheckMemPermissionMap.get(_orgId);
        if (value == null) {
            hasSave = true;

            if (controlParamMap.isEmpty()) {
                controlParamMap = queryShowControlParam(entityNumber, orgId);
            }

            boolean showCheckMemPermission = (controlParamMap.get(IS_SHOWCHECKMEMPERMISSION_STR) == null ? false : controlParamMap.get(IS_SHOWCHECKMEMPERMISSION_STR));

            params[IS_SHOWCHECKMEMPERMISSION] = showCheckMemPermission;

            // 获取查询出的最小的不为空的科目负责人信息
            showCheckMemPermissionMap.put(_orgId, params[IS_SHOWCHECKMEMPERMISSION]);

        } else {
            params[IS_SHOWCHECKMEMPERMISSION] = value;
        }

        // 获取是否超出预算包括预留（执行数）提示是否继续保存
        value = showBeyondMessageMap.get(_orgId);
        if (value == null) {
            hasSave = true;

            if (controlParamMap.isEmpty()) {
                controlParamMap = queryShowControlParam(entityNumber, orgId);
            }

            boolean showBeyondMessage = (controlParamMap.get(IS_SHOWBEYONDMESSAGE_STR) == null ? false : controlParamMap.get(IS_SHOWBEYONDMESSAGE_STR));

            params[IS_SHOWBEYONDMESSAGE] = showBeyondMessage;

            showBeyondMessageMap.put(_orgId, params[IS_SHOWBEYONDMESSAGE]);
        } else {
            params[IS_SHOWBEYONDMESSAGE] = value;
        }

        // Writes the whole nested structure back under the same key, so later calls for this
        // entity and organization skip the queries.
        if (hasSave) {
            CacheServiceHelper.put("CONTROL_PARAM_CACHE", entityCache);
        }
        return params;
    }

    /**
     * 查询当前组织是否参与控制;
     *
     * @param entityNumber
     * @param orgId
     * @return
     */
    public static boolean queryControl(String entityNumber, Long orgId) {
        if (StringUtils.isEmpty(entityNumber)
                || orgId == 0) {
            return false;
        }
        boolean isControl = false;

        // An empty or null set logs a warning and reports no control.
        Set<Long> orgUnitIds = OrgUtils.getParentIds("bos_org_structure", orgId, true, OrgViewTypeEnum.IS_ORGUNIT);

        if (orgUnitIds == null || orgUnitIds.isEmpty()) {
            log.warn("budget-control-log : ", "budget control error: orgid not exists! " + orgId);
            return isControl;
        } else {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("org", "in", orgUnitIds));
            builder.add(new QFilter("controlprocess.entryentity.bill.fieldtable", "=", entityNumber));
            // 单据类型对应的控制类型的控制状态（启用/禁用）
            builder.add(new QFilter("controlprocess.enable", "=", Character.valueOf('1')));

            // Asks for at most one row. The organization counts as controlled when an enabled
            // control process for any unit in the set has a bill entry naming this entity number.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryControl"
                    , "eb_bgcontrolprocessorg"
                    , "id, org.number"
                    , builder.toArrays()
                    , null
                    , 1)) {

                if (ds != null) {
                    isControl = ds.hasNext();
                }
            }
        }
        return isControl;
    }

    /**
     * 查询控制参数: <br/>
     *      1. 是否显示预算余额（执行数最小余额） <br/>
     *      2. 是否显示科目负责人 <br/>
     *      3. 超出预算包括预留（执行数）提示是否继续保存 <br/>
     * 当前组织无参数时，取最近的上级组织的参数。
     *
     * @param entityNumber
     * @param orgId
     * @return 参数Map: <br/>
     *     IS_SHOWBALANCE: - 是否显示预算余额（执行数最小余额） <br/>
     *     IS_SHOWCHECKMEMPERMISSION: - 是否显示科目负责人 <br/>
     *     IS_SHOWBEYONDMESSAGE: - 是否超出预算包括预留（执行数）提示是否继续保存 <br/>
     */
    public static Map<String, Boolean> queryShowControlParam(String entityNumber, Long orgId) {
        Map<String, Boolean> controlParamMap = new HashMap<>(16);

        // Unlike getManagerParam, a null id is also checked here. Any empty input gives an empty
        // map, which getManagerParam reads as all flags false.
        if (StringUtils.isEmpty(entityNumber)
                || orgId == null
                || orgId == 0) {
            return controlParamMap;
        }

        boolean hasData = false;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("bill.fieldtable", "=", entityNumber));
        builder.add(new QFilter("org", "=", orgId));

        // First looks for parameters set directly on the organization, limited to one row.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryShowControlParam"
                , "eb_controlparameter"
                , "showebbalance,showcheckmempermission,showbeyondmessage"
                , builder.toArrays()
                , null
                , 1)) {

            Row row = null;
            if (ds != null) {
                if (ds.hasNext()) {
                    row = ds.next();
                    hasData = true;

                    // 是否显示预算余额（执行数最小余额）
                    controlParamMap.put(IS_SHOWBALANCE_STR, row.getBoolean("showebbalance"));

                    // 是否显示科目负责人
                    controlParamMap.put(IS_SHOWCHECKMEMPERMISSION_STR, row.getBoolean("showcheckmempermission"));

                    // 是否超出预算包括预留（执行数）提示继续保存
                    controlParamMap.put(IS_SHOWBEYONDMESSAGE_STR, row.getBoolean("showbeyondmessage"));
                }
            }
        }

        // Without a direct row, the organization's record in the administrative view supplies its
        // long number. Its segments, separated by '!', run from the topmost organization down to
        // the organization itself.
        if (!hasData) {
            builder.clear();
            builder.add(new QFilter("org", "=", orgId));
            builder.add(new QFilter("view", "=", Integer.valueOf(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType())));

            Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure" ,
                    "id, number, longnumber",
                    builder.toArrays());

            if (orgs != null && !orgs.isEmpty()) {
                // Only the first loaded record is used.
                DynamicObject orgUnit = orgs.values().iterator().next();
                if (orgUnit != null) {
                    String longNumber = orgUnit.getString("longnumber");

                    if (StringUtils.isNotEmpty(longNumber)) {
                        String number = null;
                        Stack<String> numbers = new Stack<>();

                        Map<String, Boolean> showBalanceMap = new HashMap<>(16);
                        Map<String, Boolean> showCheckMemPermissionMap = new HashMap<>(16);
                        Map<String, Boolean> showBeyondMessageMap = new HashMap<>(16);

                        // 构建父组织（不包含自身）层级结构Stack
                        String[] numberStrs = longNumber.split("!");

                        if (numberStrs != null && numberStrs.length > 0) {
                            // Pushes every segment except the last, so the top of the stack is the
                            // nearest parent. For "A!B!C" the stack holds A then B, and B is tried
                            // first. A long number with a single segment leaves the stack empty.
                            for (int i = 0, in = numberStrs.length - 1; i < in; i++) {
                                numbers.push(numberStrs[i]);
                            }

                            builder.clear();
                            builder.add(new QFilter("bill.fieldtable", "=", entityNumber));
                            builder.add(new QFilter("org.number", "in", numbers));
                            // The rows of all ancestors are fetched so the nearest configured one
                            // can be found in the maps.
                            try (DataSet ds = QueryServiceHelper.queryDataSet("queryShowControlParam"
                                    , "eb_controlparameter"
                                    , "org.number, showebbalance,showcheckmempermission,showbeyondmessage"
                                    , builder.toArrays()
                                    , null)) {

                                Row row = null;
                                if (ds != null) {
                                    while (ds.hasNext()) {
                                        row = ds.next();

                                        // Keyed by organization number; if several rows share a
                                        // number, the last one read wins.
                                        showBalanceMap.put(row.getString("org.number"), row.getBoolean("showebbalance"));
                                        showCheckMemPermissionMap.put(row.getString("org.number"), row.getBoolean("showcheckmempermission"));
                                        showBeyondMessageMap.put(row.getString("org.number"), row.getBoolean("showbeyondmessage"));
                                    }
                                }
                            }

                            // 从最近的上级组织开始查找已配置参数的组织
                            do {
                                // Checked before each pop. If no parent has a row in all three
                                // maps, the still-empty result map is returned and getManagerParam
                                // falls back to false.
                                if (numbers.empty()) {
                                    return controlParamMap;
                                }
                                number = numbers.pop();
                            } while (!showBalanceMap.containsKey(number) || !showCheckMemPermissionMap.containsKey(number) || !showBeyondMessageMap.containsKey(number));

                            // 是否显示预算余额（执行数最小余额）
                            controlParamMap.put(IS_SHOWBALANCE_STR, showBalanceMap.get(number));

                            // 是否显示科目负责人
                            controlParamMap.put(IS_SHOWCHECKMEMPERMISSION_STR, showCheckMemPermissionMap.get(number));

                            // 是否超出预算包括预留（执行数）提示继续保存
                            controlParamMap.put(IS_SHOWBEYONDMESSAGE_STR, showBeyondMessageMap.get(number));
                        }
                    }
                }
            }
        }
        return controlParamMap;
    }

    public static boolean[] getDefaultParam() {
        // Length four with every slot false; the constants give the positions.
        boolean[] params = new boolean[4];
        params[IS_CONTROL] = false;
        params[IS_SHOWBALANCE] = false;
        params[IS_SHOWCHECKMEMPERMISSION] = false;
        params[IS_SHOWBEYONDMESSAGE] = false;
        return params;
    }

    public static boolean isControl(boolean[] params) {
        // A null or too-short array counts as false, as in the three accessors below.
        if (params != null && params.length > IS_CONTROL) {
            return params[IS_CONTROL];
        }
        return false;
    }

    public static boolean isShowBalance(boolean[] params) {
        if (params != null && params.length > IS_SHOWBALANCE) {
            return params[IS_SHOWBALANCE];
        }
        return false;
    }

    public static boolean isShowCheckMemPermission(boolean[] params) {
        if (params != null && params.length > IS_SHOWCHECKMEMPERMISSION) {
            return params[IS_SHOWCHECKMEMPERMISSION];
        }
        return false;
    }

    public static boolean isShowBeyondMessage(boolean[] params) {
        if (params != null && params.length > IS_SHOWBEYONDMESSAGE) {
            return params[IS_SHOWBEYONDMESSAGE];
        }
        return false;
    }
}
