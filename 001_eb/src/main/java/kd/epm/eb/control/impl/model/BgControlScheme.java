/*
 * Wraps one budget control scheme row, held as a column-name-to-value map, and turns its stored
 * registry IDs into field names, dimension bindings, a query filter and a priority for the control
 * run. The constructor does this work up front and in order: it resolves every Long value in the
 * row against t_eb_bgcontrolbizreg into propValues, loads the metric member, binds up to six
 * user-defined dimensions, parses the condition into a QFilter and reads the priority. The field
 * getters then look up propValues using the IDs in the row. Member mapping must be called in
 * order: hasMapping, then loadMapping, then mapping, because each reads the maps the earlier call
 * filled.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

public class BgControlScheme implements Serializable {

    private static final long serialVersionUID = 451875361685820681L;

    private static final Log log = LogFactory.getLog(BgControlScheme.class);

    private Map<String, Object> schema;

    /**
     * Maps each registry ID to its fnumber and is filled once in the constructor. Every field
     * getter and the user-defined prop map read from it, so an ID with no registry row yields
     * null.
     */
    private Map<Long, String> propValues = Maps.newHashMapWithExpectedSize(32);

    private Member metric = null;

    /**
     * Progress log that mapping also hands to each BgItemMapping. loadMapping and mapping call it
     * directly, so it must be non-null by then, set through the constructor or setStats.
     */
    private LogStats stats;

    public void setStats(LogStats stats){
        this.stats = stats;
    }

    /**
     * Field initializers run before this body, including those of the three user-defined maps
     * declared further down, so those maps already exist when the slot loop fills them.
     */
    public BgControlScheme(String entityNumber, BizModel model, Map<String, Object> schema, LogStats stats) {

        this.schema = schema;
        this.stats = stats;

        // With no row nothing else can be read, so if the report returns, construction stops with
        // every map empty and filter, metric and priority at their defaults.
        if (this.schema == null) {
            ControlException.errorNullControlScheme();
            return;
        }

        List<Dimension> dimensions = model.getDimensions();

        String propKey = null, dimIdKey = null;
        Long dimId = 0L, field = null;

        Dimension dimension = null;

        //取维度自定义属性
        Map<String, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        // Indexes user-defined dimensions by their field mapping with the first "dim" replaced, so
        // "dim3" becomes "userdefined3". This is the same key the slot loop below builds from its
        // index.
        for (Dimension _dimension : dimensions) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)) {
                propKey = _dimension.getFieldMapped().replaceFirst("dim", "userdefined");
                dimensionMap.put(propKey, _dimension);
            }
        }

        Set<Long> propIds = Sets.newHashSetWithExpectedSize(schema.size());
        // Every Long in the row is treated as a possible registry ID, whether it is a field ID or
        // not. Values with no registry row simply get no entry.
        for (Object value : schema.values()) {
            if (value instanceof Long) {
                propIds.add((Long)value);
            }
        }
        SqlBuilder sql = new SqlBuilder();

        sql.append("select fid, fnumber from t_eb_bgcontrolbizreg where ");
        sql.appendIn("fid", propIds.toArray(new Object[propIds.size()]));

        try (DataSet ds = DB.queryDataSet("querytstructofbill", BgBaseConstant.epm, sql);) {
            for (Row row : ds) {
                propValues.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // A zero or absent metric ID, or an ID with no row in the metric tree table, leaves metric
        // null.
        Long metricId = (Long)schema.get("fmetricfield");
        if ((metricId != null) && (metricId != 0L)) {
            String _sql = "select fid, fnumber from " + SysDimensionEnum.Metric.getMemberTreetable() + " where fid = ?";
            try (DataSet ds = DB.queryDataSet("queryMetric", BgBaseConstant.epm, _sql, new Object[] {metricId});) {
                if ((ds != null) && (ds.hasNext())) {
                    Row row = ds.next();
                    this.metric = new Member(metricId);
                    this.metric.setNumber(row.getString("fnumber"));
                }
            }
        }

        //自定义维度属性映射：未配置维度时，按维度上的自定义属性取维度
        for (int i = 1; i <= MAX_USER_DEFINED_SIZE; i++) {
            propKey = "userdefined" + i;
            dimIdKey  = "fuserdefineddimid" + i;

            // A slot is bound only when it names a field. Its dimension comes from
            // fuserdefineddimid{i} when that is set, otherwise from the model dimension whose
            // field mapping carries the same index.
            field = (Long)schema.get("fuserdefined" + i + "fieldid");
            if ((field == null) || (field == 0L)) {
                continue;
            }

            dimId = (Long)schema.get(dimIdKey);

            if ((dimId == null) ||(dimId == 0L)){//未配置维度时，需要动态从维度中获取
                dimension = dimensionMap.get(propKey);
            }else {
                dimension = model.getDimension(dimId);
            }

            // Example: slot 2 bound to a dimension numbered "Proj" with field ID 7 gives
            // userDefendDimIdMap userdefined2 → dimension ID, userDefendDimNumMap Proj →
            // userdefined2, and userDefendPropMap userdefinedProj → fnumber of ID 7. Keys of the
            // last map use the dimension number, not the slot index.
            if (dimension != null) {
                userDefendDimIdMap.put(propKey, dimension.getId());
                userDefendDimNumMap.put(dimension.getNumber(), propKey);
                userDefendPropMap.put("userdefined" + dimension.getNumber(), propValues.get(field));

                //EXT
                field = (Long)schema.get("fuserdefined" + i + "fieldextid");
                if ((field != null) && (field != 0L)) {
                    userDefendPropMap.put("userdefined" + dimension.getNumber() + "ext", propValues.get(field));
                }
            }
        }

        // Runs after propValues is filled. It also resets filter and, for text conditions,
        // rebuilds propertyMap.
        setCondition(entityNumber,schema);

        // Values containing "tabpage" are ranked by their first character: "0…" gives 1, "1…"
        // gives 2, "2…" gives 3 and anything else gives 4. Other values must be plain integers
        // (for example "5" gives 5), or parseInt throws NumberFormatException. An empty or absent
        // value leaves priority at 0.
        String _priority = (String)schema.get("fpriority");
        if (StringUtils.isNotEmpty(_priority)) {
            if (_priority.contains("tabpage")) {
                if (_priority != null) {
                    if (_priority.startsWith("0")) {
                        setPriority(1);
                    } else if (_priority.startsWith("1")) {
                        setPriority(2);
                    } else if (_priority.startsWith("2")) {
                        setPriority(3);
                    } else {
                        setPriority(4);
                    }
                } else {
                    setPriority(4);
                }
            } else {
                setPriority(Integer.parseInt(_priority));
            }
        }
    }

    public boolean isOnlyCheck() {
        Object obj = this.schema.get("fisonlycheck");

        return getBoolean(obj);
    }

    /**
     * Maps null to false and a Boolean to itself. The strings "0" and "1" give false and true.
     * Anything else goes through Boolean.parseBoolean of its text, so "TRUE" gives true while
     * "yes" or the Integer 1 give false.
     */
    private boolean getBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean)obj;
        }
        if ("0".equals(obj)) {
            return false;
        }
        if ("1".equals(obj)) {
            return true;
        }
        return Boolean.parseBoolean(String.valueOf(obj));
    }

    public boolean isOnlycontrolsuit() {
        Object obj = this.schema.get("fisonlycontrolsuit");
        return getBoolean(obj);
    }

    public Long getBillId() {
        return IDUtils.toLong(this.schema.get("fbill"));
    }

    public Long getGroupId() {
        return IDUtils.toLong(this.schema.get("fid"));
    }

    public Long getDetailId() {
        return IDUtils.toLong(this.schema.get("fdetailid"));
    }

    public String getGroupNumber() {
        return (String)this.schema.get("groupnumber");
    }

    public String getNumber() {
        return (String)this.schema.get("fnumber");
    }

    /**
     * Uses the group ID as the key; a null ID becomes the text "null".
     */
    public String getSchemeKey() {
        return String.valueOf(getGroupId());
    }


    //维度字段属性
    public String getOrgUnitFields() {
        // The entity field is required: a missing or zero ID is reported through
        // notDimensionMapping, and if the report returns, the lookup yields null.
        Long value = (Long)this.schema.get("fentryfieldid");
        if ((value == null) || (value == 0L)) {
            ControlException.notDimensionMapping();
        }
        return propValues.get(value);
    }

    //维度ext字段属性
    public String getOrgUnitExtFields() {
        // Ext fields are optional: a missing or zero ID returns null without any report. The
        // currency and account ext getters follow the same rule.
        Long value = (Long)this.schema.get("fentryfieldextid");
        if ((value == null) || (value == 0L)) {
            return null;
        }
        return propValues.get(value);
    }

    public String getAccountFields() {
        // Required in the same way as the entity field; the currency and period getters below
        // follow the same rule.
        Long value = (Long)this.schema.get("faccountfieldid");
        if ((value == null) || (value == 0L)) {
            ControlException.notDimensionMapping();
        }
        return propValues.get(value);
    }

    public String getAccountExtFields() {
        Long value = (Long)this.schema.get("faccountfieldextid");
        if ((value == null) || (value == 0L)) {
            return null;
        }
        return propValues.get(value);
    }

    public String getCurrencyFields() {
        Long value = (Long)this.schema.get("fcurrencyfieldid");
        if ((value == null) || (value == 0L)) {
            ControlException.notDimensionMapping();
        }
        return propValues.get(value);
    }

    public String getCurrencyExtFields() {
        Long value = (Long)this.schema.get("fcurrencyfieldextid");
        if ((value == null) || (value == 0L)) {
            return null;
        }
        return propValues.get(value);
    }

    public String getPeriodFields() {
        Long value = (Long)this.schema.get("fyearfieldid");
        if ((value == null) || (value == 0L)) {
            ControlException.notDimensionMapping();
        }
        return propValues.get(value);
    }

    /**
     * Change-type fields are optional like the ext fields and return null when their ID is missing
     * or zero.
     */
    public String getChangeTypeField() {
        Long value = (Long)this.schema.get("fchangetypefield");
        if ((value == null) || (value == 0L)) {
            return null;
        }
        return propValues.get(value);
    }

    public String getChangeTypeExtField() {
        Long value = (Long)this.schema.get("changetypefieldext");
        if ((value == null) || (value == 0L)) {
            return null;
        }
        return propValues.get(value);
    }

    /**
     * Null unless the constructor found the configured metric in the metric tree table.
     */
    public Member getMetricField() {
        return this.metric;
    }

    /**
     * Maps slot key userdefined{i} to the bound dimension ID; filled only by the constructor.
     */
    private Map<String, Long> userDefendDimIdMap = new HashMap(6);

    public Map<String, Long> getUserDefendDimIdMap() {
        return userDefendDimIdMap;
    }
    /**
     * Reverse of the slot binding: maps dimension number to slot key userdefined{i}.
     */
    private Map<String, String> userDefendDimNumMap = new HashMap(6);

    public Map<String, String> getUserDefendDimNumMap() {
        return userDefendDimNumMap;
    }

    /**
     * Keys are userdefined{dimension number}, plus the same with "ext", mapped to registry field
     * numbers. getUserDefendKey and getUserDefendExtKey build exactly these keys.
     */
    private Map<String, String> userDefendPropMap = new HashMap(6);

    public Map<String, String> getUserDefendPropMap() {
        return userDefendPropMap;
    }

    public String getUserDefendExt(Dimension dimension) {
        if (dimension != null) {
            return userDefendPropMap.get(getUserDefendExtKey(dimension));
        }
        return null;
    }

    /**
     * Builds the userDefendPropMap key for a dimension, or returns null for a null dimension.
     */
    public static String getUserDefendKey(Dimension dimension) {
        if (dimension != null) {
            return "userdefined" + dimension.getNumber();
        }
        return null;
    }

    public static String getUserDefendExtKey(Dimension dimension) {
        if (dimension != null) {
            return "userdefined" + dimension.getNumber() + "ext";
        }
        return null;
    }

    //维度对应维度映射
    private Map<String, Long> hasMappings = new HashMap(16);

    /**
     * Maps dimension number to mapping ID and is filled by hasMapping. It is returned as the live
     * map, which loadMapping and mapping both read.
     */
    public Map<String, Long> getHasMappings() {
        return this.hasMappings;
    }

    //维度映射数据
    private Map<Long, BgItemMapping> mappings = new HashMap(16);

    /**
     * Maps mapping ID to its loaded BgItemMapping and is filled only by loadMapping.
     */
    public Map<Long, BgItemMapping> getMappings() {
        return this.mappings;
    }

    /**
     * Records the mapping ID for each dimension whose column holds a nonzero one, keyed by
     * dimension number, and reports whether any exist. Entries are only added, so repeated calls
     * keep earlier keys and overwrite equal ones.
     */
    public boolean hasMapping(BizModel model) {
        if ((model == null) || (model.getDimensions() == null)) {
            return false;
        }

        //实体
        Long mapId = (Long)this.schema.get("fentrydimsionmapid");
        if ((mapId != null) && (mapId != 0L)) {
            getHasMappings().put(SysDimensionEnum.Entity.getNumber(), mapId);
        }

        mapId = (Long)this.schema.get("faccountdimsionmapid");
        if ((mapId != null) && (mapId != 0L)) {
            getHasMappings().put(SysDimensionEnum.Account.getNumber(), mapId);
        }

        mapId = (Long)this.schema.get("fcurrencydimsionmapid");
        if ((mapId != null) && (mapId != 0L)) {
            getHasMappings().put(SysDimensionEnum.Currency.getNumber(), mapId);
        }

        mapId = (Long)this.schema.get("fchangetypedimsionmapid");
        if ((mapId != null) && (mapId != 0L)) {
            getHasMappings().put(SysDimensionEnum.ChangeType.getNumber(), mapId);
        }


        // When isEBByModel is true, user-defined mappings are found through each dimension's field
        // mapping, for example "dim4" reads fuserdefined4dimsionmapid. Other models read the six
        // slots and resolve each dimension from fuserdefineddimid{i}.
        if (model.isEBByModel()) {

            List<Dimension> dimensions = model.getDimensions();
            for (Dimension _dimension : dimensions) {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)) {
                    String index = _dimension.getFieldMapped().replaceFirst("dim", "");
                    String userDefinedMap = "fuserdefined" + index + "dimsionmapid";
                    mapId = (Long)this.schema.get(userDefinedMap);
                    if ((mapId != null) && (mapId != 0L)) {
                        getHasMappings().put(_dimension.getNumber(), mapId);
                    }
                }
            }
        }else {
            for (int i = 1; i <= MAX_USER_DEFINED_SIZE; i++) {
                String userDefinedMap = "fuserdefined" + i + "dimsionmapid";
                String dimensionId = "fuserdefineddimid" + i;
                Long dimId = (Long)this.schema.get(dimensionId);

                mapId = (Long)this.schema.get(userDefinedMap);
                if ((mapId != null) && (mapId != 0L)) {
                    Dimension dimension = model.getDimension(dimId);
                    // A slot whose dimension ID does not resolve in the model is skipped even if
                    // it has a mapping ID.
                    if (dimension != null) {
                        getHasMappings().put(dimension.getNumber(), mapId);
                    }
                }
            }
        }
        BgControlLogUtils.info((LogStats)null, true, "getHasMappings=" + JSONUtils.toString(getHasMappings()));
        return !getHasMappings().isEmpty();
    }

    /**
     * Reads the mapping IDs collected by hasMapping, so that must run first; the set drops
     * duplicates when dimensions share a mapping. A null result from the cache leaves mappings
     * unchanged, and later mapping calls then only log "no mapping".
     */
    public void loadMapping(BizModel model) {
        stats.add("begin-load-mapping.");
        Set<Long> mappingIds = new HashSet();
        mappingIds.addAll(getHasMappings().values());

        Map<Long, BgItemMapping> mappings = BgMemMappingServiceHelper.queryCacheByMapping(model, mappingIds);
        if (mappings != null) {
            getMappings().putAll(mappings);
        }
        stats.add("end-load-mapping.");
    }


    /**
     * 将对应的部门数据转换为控制方案上配置的维度映射的数值
     */
    public BgItemMappingMember mapping(boolean equalsNumber, Member member, Map<String, Object> propValueMap) {
        // Both slots start as the input member. The log texts below name slot 0 as budget and slot
        // 1 as actual. Every early return hands back this unmapped pair.
        BgItemMappingMember result = new BgItemMappingMember();
        Member[] _member = result.member = new Member[2];
        _member[0] = member;
        _member[1] = member;

        // A member with no dimension, or one already flagged by isMapping, passes through
        // unchanged.
        if ((member == null) || (member.getDimension() == null) || (member.isMapping())) {
            if (member != null) {
                stats.add("member isMapping.(id=" + member.getId() + ", number=" + member.getNumber() + ")");
            }
            return result;
        }
        if (getHasMappings().isEmpty()) {
            return result;
        }
        Long mappingId = getHasMappings().get(member.getDimension().getNumber());
        if ((mappingId == null) || (mappingId == 0L)) {
            return result;
        }

        // Matching by number needs a non-empty number and reports errorMappingMemberNull
        // otherwise. Matching by ID instead returns the pair unchanged when the ID is null or
        // zero.
        if (equalsNumber) {
            if (StringUtils.isEmpty(member.getNumber())) {
                ControlException.errorMappingMemberNull(member.getDimension().getNumber());
            }
        } else if ((member.getId() == null) || (member.getId() == 0L)) {
            return result;
        }

        BgItemMapping mapping = getMappings().get(mappingId);

        if (mapping != null) {
            // The loaded mapping shares this scheme's stats and receives the scheme itself plus
            // the bill's property values.
            mapping.setStats(this.stats);
            long begin = System.nanoTime();
            BgItemMappingMember _result = mapping.mapping(equalsNumber,this, member, propValueMap);
            // A null result, or a result with a null member array, keeps the unmapped pair.
            if ((_result != null) && (_result.member != null)) {
                result = _result;
                _member = result.member;
                // The catch means a failure while writing the member to JSON only logs its
                // message; it does not discard the mapped result.
                try {
                    stats.addInfo(member.getDimension().getNumber() + " is mapping, use=" + LogUtils.use(begin) + " _member = " + JSONUtils.toString(member));
                } catch (Throwable e) {
                    BgControlLogUtils.info(stats, true, e.getMessage());
                }

                // Each non-null mapped slot takes the input member's dimension; a null slot stays
                // null and is only logged.
                if (_member[0] != null) {
                    _member[0].setDimension(member.getDimension());
                }else {
                    stats.addInfo("no member budget mapping. memberNumber = "+member.getNumber());
                }

                if (_member[1] != null) {
                    _member[1].setDimension(member.getDimension());
                }else {
                    stats.addInfo("no member actual mapping. memberNumber = "+member.getNumber());
                }
            }
        } else {
            stats.addInfo("no mapping. dimensionNumber = " + member.getDimension().getNumber());
        }

        return result;
    }


    /**
     * Raw condition text last read by setCondition. It is assigned before parsing, so the error
     * log can show the text that failed.
     */
    private String condition = null;

    /**
     * Builds filter from the row. A fserqfilter value starting with "{" is read as
     * FlexBDValueCondition JSON and turned into a QFilter for entityNumber. Otherwise a non-empty
     * fqfilter is rewritten by parseCondition and parsed by QFilter.of. Any error is logged and
     * reported through errorControlSchemeCondition, leaving filter null.
     */
    private void setCondition(String entityNumber, Map<String,Object> schema) {
        setFilter(null);
        QFilter qFilter = null;
        try {
            if (schema.get("fserqfilter") != null && !"".equals(schema.get("fserqfilter"))
                    && ((String)schema.get("fserqfilter")).startsWith("{")) {
                condition = ((String)schema.get("fserqfilter"));
                FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(condition, FlexBDValueCondition.class);
                FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(entityNumber,
                        flexBDValueCondition.getFilterCondition());
                qFilter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
            } else if (schema.get("fqfilter") != null && !"".equals(schema.get("fqfilter"))) {
                condition = ((String)schema.get("fqfilter"));
                qFilter = QFilter.of(parseCondition(condition), new Object[0]);
            }
        } catch (Throwable ex) {
            log.warn("condition parse error:" + condition);
            log.warn("condition parse error:", ex);
            ControlException.errorControlSchemeCondition(condition);
        }
        if (qFilter != null) {
            setFilter(qFilter);
            // For gl_voucher only, property names rewritten by parseCondition are renamed back on
            // the top filter and on each nested filter. Example: "entries.assgrp.1001" was parsed
            // as "entries.assgrp.tag1001" and is restored here.
            if ((getFilter() != null) && ("gl_voucher".equals(entityNumber))) {
                if (getPropertyMap().containsKey(getFilter().getProperty())) {
                    getFilter().__setProperty(getPropertyMap().get(getFilter().getProperty()));
                }

                List<QFilter.QFilterNest> filters = getFilter().getNests(true);
                for (QFilter.QFilterNest next : filters) {
                    if (getPropertyMap().containsKey(next.getFilter().getProperty())) {
                        next.getFilter().__setProperty(getPropertyMap().get(next.getFilter().getProperty()));
                    }
                }
            }
        }
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Within property paths under entries.assgrp, prefixes "tag" to every dot-separated segment
     * that starts with a digit. It records rewritten → original in propertyMap and returns the
     * rewritten text for QFilter.of. The regex needs at least two characters, so single-character
     * tokens are never matched.
     */
    private String parseCondition(String condition) {
        if (condition == null) return null;
        // Cleared first so the map describes only the latest text condition; the JSON branch never
        // fills it.
        propertyMap.clear();
        Pattern p = Pattern.compile("[A-Za-z0-9]+[.A-Za-z0-9]+");
        Matcher m = p.matcher(condition);
        while (m.find()) {
            String property = m.group();
            if (property != null && property.startsWith("entries.assgrp")) {
                String[] tmpStr = org.apache.commons.lang3.StringUtils.split(property, '.');
                if (tmpStr != null) {
                    boolean replace = false;
                    for (int i = 0, in = tmpStr.length; i < in; i++) {
                        if (tmpStr[i] != null && tmpStr[i].length() > 0 && Character.isDigit(tmpStr[i].charAt(0))) {
                            tmpStr[i] = "tag" + tmpStr[i];
                            replace = true;
                        }
                    }
                    if (replace) {
                        getPropertyMap().put(StringUtils.join(tmpStr, '.'), property);
                    }
                }
            }
        }
        // Each original path is replaced everywhere it occurs in the text; a path that does not
        // occur leaves the text unchanged.
        if (!getPropertyMap().isEmpty()) {
            for (Map.Entry<String, String> entry : getPropertyMap().entrySet()) {
                condition = org.apache.commons.lang3.StringUtils.replace(condition, entry.getValue(), entry.getKey());
            }
        }
        return condition;
    }

    private Map<String, String> propertyMap = new HashMap<>();

    public Map<String, String> getPropertyMap() {
        return propertyMap;
    }

    //条件中包含的所有属性
    public Set<String> getCondProperty(){
        // Returns an empty set when no condition was set. Otherwise it holds the top filter's
        // property and each nested filter's property, without duplicates and in filter order; for
        // gl_voucher these are the restored original names.
        if (getFilter() == null){
            return Collections.emptySet();
        }

        Set<String> properties = Sets.newLinkedHashSet();
        properties.add(getFilter().getProperty());
        Iterator<QFilter.QFilterNest> iterator  = getFilter().getNests(true).iterator();
        while (iterator.hasNext()){
            properties.add(iterator.next().getFilter().getProperty());
        }
        return properties;
    }

    private QFilter filter = null;

    private void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    /**
     * Stays 0 when the row has no fpriority.
     */
    private int priority = 0;

    private void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }


    /**
     * Upper bound of the user-defined slots read by the constructor and hasMapping; slots run from
     * 1 to 6.
     */
    private static final int MAX_USER_DEFINED_SIZE = 6;

    /**
     * fmodelid is required: null or zero is reported through errorBizModel.
     */
    public Long getModelId() {
        Long value = (Long)this.schema.get("fmodelid");
        if ((value == null) || (value.longValue() == 0L)) {
            ControlException.errorBizModel();
        }
        return value;
    }

    /**
     * Only null is reported here. Zero is returned as is, which lets getBizModelKey fall back to
     * fmodelid.
     */
    public Long getBussModelId(){
        Long value = (Long)this.schema.get("fbussmodelid");
        if ((value == null)) {
            ControlException.errorBizModel();
        }
        return value;
    }

    /**
     * Prefers a nonzero fbussmodelid and otherwise uses fmodelid; for example, 0 and 42 give 42.
     */
    public Long getBizModelKey(){
        Long bussId = getBussModelId();
        if (bussId != 0L){
            return bussId;
        }
        return getModelId();
    }

    public Date getEffectivetime() {
        return (Date)this.schema.get("feffectivetime");
    }

    public Date getInvalidtime() {
        return (Date)this.schema.get("finvalidtime");
    }

    /**
     * Returns a new HashMap holding the row's entries, so adding or removing keys does not change
     * this scheme, though the value objects are shared. A null row gives an empty map.
     */
    public Map<String, Object> getCloneScheme() {
        if(this.schema != null) {
            return new HashMap(this.schema);
        }
        return new HashMap(10);
    }
}
