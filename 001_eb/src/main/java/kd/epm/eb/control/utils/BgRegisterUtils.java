/*
 * Reads a bill's budget control registration from eb_structofbill into a seven-slot string array
 * and uses it to check the setup and to read each bill's business org and business time. The array
 * from queryRegisterBizUnit is what the other public methods take as props. getBizUnit serves one
 * bill, reading a loaded object, a row map or the database, while getBizUnitBatch queries many
 * bills at once; both turn the org value, whether object, id or number, into a BizOrgUnit,
 * preferring the org-unit structure node, and let a configured default org replace the bill's own
 * value.
 */
package kd.epm.eb.control.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 预算控制注册单据工具类：读取单据注册的默认匹配字段（业务组织、业务时间），并取单据上的值。
 * <p>
 * The registration of a bill is read as a string array, indexed by the constants below:
 * the org field, the business-time field, whether the default org is used, the default org id,
 * the org entity, whether several business models are controlled, and whether the balance is
 * calculated again.
 */
public class BgRegisterUtils {

    /**
     * 注册单据实体
     */
    private static final String REGISTER_ENTITY = "eb_structofbill";

    /**
     * Dotted names read the number of the referenced field object, so the registered org and time
     * fields come back as field keys.
     */
    private static final String REGISTER_FIELDS = "id, number, bizunitfield.number, biztimefield.number,"
            + " isdefaultorg, defaultorg, orgentity, ismulticontrol, iscalcbalance";

    /**
     * 业务组织字段
     */
    public static final int PROP_BIZUNIT = 0;
    /**
     * 业务时间字段
     */
    public static final int PROP_BIZTIME = 1;
    /**
     * 是否使用默认组织
     */
    public static final int PROP_ISDEFAULTORG = 2;
    /**
     * 默认组织id
     */
    public static final int PROP_DEFAULTORG = 3;
    /**
     * 组织实体
     */
    public static final int PROP_ORGENTITY = 4;
    /**
     * 是否多业务模型控制
     */
    public static final int PROP_ISMULTICONTROL = 5;
    /**
     * 是否回算余额
     */
    public static final int PROP_ISCALCBALANCE = 6;

    /**
     * Org entity used when the registration names none.
     */
    private static final String DEFAULT_ORG_ENTITY = "bos_org";

    /**
     * 查询单据登记信息；未登记时返回null
     */
    public static String[] queryRegisterBizUnit(Object entityNumber) {
        // A missing entity number gives null, the same as an unregistered bill.
        if (entityNumber == null || StringUtils.isEmpty(entityNumber.toString())) {
            return null;
        }
        QFilter filter = new QFilter("number", QCP.equals, entityNumber.toString());
        // Only registrations whose billtype is bill are matched.
        filter.and(new QFilter("billtype", QCP.equals, "bill"));
        DynamicObject reg = QueryServiceHelper.queryOne(REGISTER_ENTITY, REGISTER_FIELDS, filter.toArray());
        if (reg == null) {
            return null;
        }
        String[] props = new String[7];
        props[PROP_BIZUNIT] = reg.getString("bizunitfield.number");
        props[PROP_BIZTIME] = reg.getString("biztimefield.number");
        // Flags are stored as the strings true or false and read back with "true".equals, so null
        // or any other text counts as false.
        props[PROP_ISDEFAULTORG] = String.valueOf(reg.getBoolean("isdefaultorg"));
        // A null or zero default org id leaves the slot null, which checkHasDefaultSet reports as
        // an org error when the default org is in use.
        props[PROP_DEFAULTORG] = IDUtils.isNull(reg.getLong("defaultorg")) ? null : String.valueOf(reg.getLong("defaultorg"));
        props[PROP_ORGENTITY] = StringUtils.isEmpty(reg.getString("orgentity")) ? DEFAULT_ORG_ENTITY : reg.getString("orgentity");
        props[PROP_ISMULTICONTROL] = String.valueOf(reg.getBoolean("ismulticontrol"));
        // A bill registered without the flag recalculates the balance.
        Object calcBalance = reg.get("iscalcbalance");
        props[PROP_ISCALCBALANCE] = calcBalance == null ? "true" : String.valueOf(reg.getBoolean("iscalcbalance"));
        return props;
    }

    /**
     * 是否使用默认组织
     */
    private static boolean isDefaultOrg(String[] props) {
        // The length check lets a shorter array count as not using the default org instead of
        // failing on the index.
        return props != null && props.length > PROP_ISDEFAULTORG && "true".equals(props[PROP_ISDEFAULTORG]);
    }

    /**
     * 是否多业务模型控制
     */
    public static boolean isMultiControl(String[] props) {
        return props != null && props.length > PROP_ISMULTICONTROL && "true".equals(props[PROP_ISMULTICONTROL]);
    }

    /**
     * 前置校验：单据必须登记，登记的业务组织（或默认组织）、业务时间字段必须存在
     */
    public static void checkHasDefaultSet(IControlParameter parameter, String[] props, LogStats stats) {
        // The entity number is read only for messages, so a null parameter is accepted here.
        String entityNumber = parameter == null ? null : parameter.getEntityNumber();
        if (props == null) {
            if (stats != null) {
                stats.addInfo("no-register-bill:" + entityNumber);
            }
            // The return keeps the checks below, which index props, from running when props is
            // null.
            ControlException.notDefaultBizProp(entityNumber);
            return;
        }
        // Using the default org requires its id rather than an org field; otherwise the org field
        // must be registered. The time field is required in both cases.
        if (isDefaultOrg(props)) {
            if (StringUtils.isEmpty(props[PROP_DEFAULTORG])) {
                ControlException.errorOrg((String) null);
            }
        } else if (StringUtils.isEmpty(props[PROP_BIZUNIT])) {
            ControlException.notDefaultBizOrgUnitProp();
        }
        if (StringUtils.isEmpty(props[PROP_BIZTIME])) {
            ControlException.notDefaultBizTimeProp();
        }
    }

    /**
     * 返回单据的业务组织和业务时间：[0] BizOrgUnit, [1] Date
     */
    public static Object[] getBizUnit(LogStats stats, IControlParameter parameter, String[] props) {
        // Slot 0 holds the BizOrgUnit and slot 1 the Date; either stays null when no value is
        // found.
        Object[] objProps = new Object[2];
        if (parameter == null || props == null) {
            return objProps;
        }
        Object orgValue = null;
        Object timeValue = null;
        // With a default org the bill's own org field is not read at all.
        String orgProp = isDefaultOrg(props) ? null : props[PROP_BIZUNIT];
        String timeProp = props[PROP_BIZTIME];
        DynamicObject bizObj = parameter.getBizObj();
        List<Map<String, Object>> bizObjMaps = parameter.getBizObjMaps();
        // Values come from the first source present: the loaded bill object, else the first row
        // map, else a query by bill id.
        if (bizObj != null) {
            orgValue = getPropValue(bizObj, orgProp);
            timeValue = getPropValue(bizObj, timeProp);
        } else if (bizObjMaps != null && !bizObjMaps.isEmpty()) {
            // Only the first row map is consulted.
            Map<String, Object> bizObjMap = bizObjMaps.get(0);
            orgValue = orgProp == null ? null : bizObjMap.get(orgProp);
            timeValue = timeProp == null ? null : bizObjMap.get(timeProp);
        } else if (StringUtils.isNotEmpty(parameter.getBizId())) {
            // The query keeps the first row for the id, so entry-level fields yield the first
            // entry's value.
            Map<String, Object[]> values = queryBizUnitValues(parameter.getEntityNumber(),
                    java.util.Collections.singleton(parameter.getBizId()), orgProp, timeProp);
            Object[] value = values.get(parameter.getBizId());
            if (value != null) {
                orgValue = value[0];
                timeValue = value[1];
            }
        }
        if (isDefaultOrg(props)) {
            // The registered default org id replaces any value read above; a default of 100 gives
            // 100 whatever the bill holds.
            orgValue = IDUtils.toLong(props[PROP_DEFAULTORG]);
        }
        // toDate raises a control error for a non-Date time value instead of storing it.
        objProps[0] = toBizOrgUnit(props[PROP_ORGENTITY], orgValue);
        objProps[1] = toDate(timeProp, timeValue);
        if (stats != null) {
            stats.addInfo("bizUnit:" + (objProps[0] == null ? null : ((BizOrgUnit) objProps[0]).getNumber())
                    + ", bizTime:" + objProps[1]);
        }
        return objProps;
    }

    /**
     * 批量返回单据的业务组织和业务时间，key为单据id
     */
    public static Map<String, Object[]> getBizUnitBatch(IBatchControlParameter parameter, String[] props) {
        Map<String, Object[]> result = new HashMap<>(16);
        // An empty map is returned when the parameter, the registration or the bill ids are
        // missing.
        if (parameter == null || props == null || parameter.getBizIds() == null || parameter.getBizIds().isEmpty()) {
            return result;
        }
        String orgProp = isDefaultOrg(props) ? null : props[PROP_BIZUNIT];
        String timeProp = props[PROP_BIZTIME];
        Map<String, Object[]> values = queryBizUnitValues(parameter.getEntityNumber(), parameter.getBizIds(), orgProp, timeProp);
        // Org units are cached per org value within this call, so bills sharing an org, or all
        // bills under a default org, need one lookup.
        Map<Object, BizOrgUnit> orgUnits = new HashMap<>(16);
        for (Map.Entry<String, Object[]> entry : values.entrySet()) {
            Object orgValue = isDefaultOrg(props) ? IDUtils.toLong(props[PROP_DEFAULTORG]) : entry.getValue()[0];
            BizOrgUnit orgUnit = null;
            if (orgValue != null) {
                // A null from toBizOrgUnit is not kept by computeIfAbsent, so an unresolved org is
                // looked up again for the next bill.
                orgUnit = orgUnits.computeIfAbsent(orgValue, f -> toBizOrgUnit(props[PROP_ORGENTITY], f));
            }
            // Unlike getBizUnit, a non-Date time value becomes null here with no error raised.
            Date bizTime = entry.getValue()[1] instanceof Date ? (Date) entry.getValue()[1] : null;
            // Bills the query does not return get no entry in the result map.
            result.put(entry.getKey(), new Object[]{orgUnit, bizTime});
        }
        return result;
    }

    /**
     * 检查默认字段[单据业务单元、单据时间]
     */
    public static void checkDefaultProps(LogStats stats, Object[] objProps, String[] props) {
        // A missing or short array is reported as a missing org field.
        if (objProps == null || objProps.length < 2) {
            ControlException.notDefaultBizOrgUnitProp();
            return;
        }
        // The org is accepted only as a BizOrgUnit wrapping a loaded object.
        if (!(objProps[0] instanceof BizOrgUnit) || ((BizOrgUnit) objProps[0]).getObject() == null) {
            if (stats != null) {
                stats.addInfo("error-bizunit:" + (props == null ? null : props[PROP_BIZUNIT]));
            }
            ControlException.errorOrg((String) null);
        }
        // The time must already be a Date; null fails here as well.
        if (!(objProps[1] instanceof Date)) {
            if (stats != null) {
                stats.addInfo("error-biztime:" + (props == null ? null : props[PROP_BIZTIME]));
            }
            ControlException.errorBizTime(props == null ? null : props[PROP_BIZTIME], objProps[1]);
        }
    }

    /**
     * 单据字段的显示名称；取不到时返回字段本身
     */
    public static String getFieldName(MainEntityType entityType, String billField) {
        if (entityType == null || StringUtils.isEmpty(billField)) {
            return billField;
        }
        // A trailing .id is dropped and only the last path segment is looked up, e.g.
        // entryentity.org.id resolves the property org.
        String field = billField.endsWith(".id") ? billField.substring(0, billField.length() - 3) : billField;
        String[] paths = field.split("\\.");
        IDataEntityProperty property = entityType.findProperty(paths[paths.length - 1]);
        if (property == null || property.getDisplayName() == null) {
            return billField;
        }
        String name = property.getDisplayName().getLocaleValue();
        // An empty localized name also falls back to the raw field key.
        return StringUtils.isEmpty(name) ? billField : name;
    }

    /**
     * 查询单据的业务组织、业务时间字段值，key为单据id
     */
    private static Map<String, Object[]> queryBizUnitValues(String entityNumber, Set<String> bizIds, String orgProp, String timeProp) {
        Map<String, Object[]> values = new HashMap<>(bizIds.size());
        // Without an entity number no query runs, so every bill id goes unmatched.
        if (StringUtils.isEmpty(entityNumber)) {
            return values;
        }
        StringBuilder fields = new StringBuilder("id");
        if (StringUtils.isNotEmpty(orgProp)) {
            // Aliases let rows be read the same way whatever the path, e.g. fields org and bizdate
            // give id,org orgvalue,bizdate timevalue.
            fields.append(',').append(orgProp).append(" orgvalue");
        }
        if (StringUtils.isNotEmpty(timeProp)) {
            fields.append(',').append(timeProp).append(" timevalue");
        }
        // Bill ids are converted to longs for the id filter.
        QFilter filter = new QFilter("id", QCP.in, IDUtils.toLongs(bizIds));
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, fields.toString(), filter.toArray());
        if (rows == null) {
            return values;
        }
        for (DynamicObject row : rows) {
            String id = row.getString("id");
            // Entry-level fields give one row per entry; the first row of each bill is kept.
            if (values.containsKey(id)) {
                continue;
            }
            values.put(id, new Object[]{
                    StringUtils.isNotEmpty(orgProp) ? row.get("orgvalue") : null,
                    StringUtils.isNotEmpty(timeProp) ? row.get("timevalue") : null});
        }
        return values;
    }

    /**
     * 取单据属性值，分录字段取第一行
     */
    private static Object getPropValue(DynamicObject bizObj, String prop) {
        if (bizObj == null || StringUtils.isEmpty(prop)) {
            return null;
        }
        Object value = bizObj;
        // Each dotted segment steps one level down, e.g. entryentity.org reads the first row of
        // entryentity and then its org.
        for (String path : prop.split("\\.")) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) value;
                // An empty collection along the path gives null.
                if (col.isEmpty()) {
                    return null;
                }
                value = col.get(0);
            }
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) value;
            // An unknown property gives null instead of an error from get.
            if (!obj.getDataEntityType().getProperties().containsKey(path)) {
                return null;
            }
            value = obj.get(path);
        }
        // A collection reached at the last segment is returned whole, not its first row.
        return value;
    }

    private static BizOrgUnit toBizOrgUnit(String orgEntity, Object orgValue) {
        if (orgValue == null) {
            return null;
        }
        // An empty org entity falls back to bos_org for id and number lookups.
        String entity = StringUtils.isEmpty(orgEntity) ? DEFAULT_ORG_ENTITY : orgEntity;
        DynamicObject org = null;
        if (orgValue instanceof DynamicObject) {
            org = (DynamicObject) orgValue;
            // A loaded object keeps its own entity name, overriding the registered one.
            if (org.getDataEntityType() != null && StringUtils.isNotEmpty(org.getDataEntityType().getName())) {
                entity = org.getDataEntityType().getName();
            }
        } else if (orgValue instanceof Number) {
            // A zero id means no org.
            if (((Number) orgValue).longValue() == 0L) {
                return null;
            }
            org = BusinessDataServiceHelper.loadSingleFromCache(((Number) orgValue).longValue(), entity,
                    "id, number, name");
        } else if (StringUtils.isNotEmpty(orgValue.toString())) {
            org = BusinessDataServiceHelper.loadSingleFromCache(entity, "id, number, name",
                    new QFilter("number", QCP.equals, orgValue.toString()).toArray());
        }
        // The control works on the org's unit in the org-unit view structure, which carries its long number.
        DynamicObject orgUnit = org == null ? null : OrgUtils.getOrgUnit("bos_org_structure", OrgViewTypeEnum.IS_ORGUNIT.getViewType(), org.getLong("id"));
        // Without a structure node the org is wrapped with its own entity; with no org at all the
        // result is null.
        return orgUnit != null ? new BizOrgUnit("bos_org_structure", orgUnit) : org == null ? null : new BizOrgUnit(entity, org);
    }

    private static Date toDate(String timeProp, Object timeValue) {
        // Null passes through as null, so a missing time is left for checkDefaultProps to report.
        if (timeValue == null || timeValue instanceof Date) {
            return (Date) timeValue;
        }
        // Any other type raises a control error.
        ControlException.errorBizTime(timeProp, timeValue);
        return null;
    }
}
