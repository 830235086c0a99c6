/*
 * Fills row maps with base-data values looked up through auxiliary-item (assist) definitions.
 * getAssistData drives the work: it indexes the definitions by their flexfield, and parses each
 * assist record's JSON "value" via getGlAssistData and parseFlexData into flexfield-to-id maps. It
 * then batches the ids per flexfield and loads each batch with loadBizData, using fields chosen by
 * getBizProps. Finally it writes the object, number, name and configured extra fields back into
 * each row under "entries.assgrp.<code>" keys, whose codes getFlexKey extracts. getFlexProp is a
 * separate static lookup that loads definitions of the kind callers pass in as flexPropMap.
 */
package kd.epm.eb.common.utils.obj;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class ObjectVoucherUtils {

    private static final Log log = LogFactory.getLog(ObjectVoucherUtils.class);

    public static ObjectVoucherUtils get(){
        return new ObjectVoucherUtils();
    }

    /** 辅助项分录字段前缀 */
    public static final String flexKey = "entries.assgrp.";

    /** 辅助项字符串类型 */
    public static final JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class,String.class,Long.class);

    /** 默认基础资料查询字段定义 */
    private static final String defaultProps = "id, name, number";

    /**
     * 获取辅助项，基础资料，基础资料扩展字段值
     * 
     * @param propValues 传参时的辅助项，将从这里取数据
     * @param flexProps 辅助项数据要从指定的字段取
     * @param flexPropMap 要拆为：key-辅助项字段值，value-基础资料
     * @param assist 辅助项信息
     * @param extBizProps 基础资料扩展字段
     */
    public void getAssistData(List<Map<String, Object>> propValues, Set<String> flexProps, Map<String, DynamicObject> flexPropMap, Map<Long, DynamicObject> assist, Map<String, Map<String,String>> extBizProps) {
        // begin feeds the elapsed time reported in the closing log line.
        long begin = System.nanoTime();
        log.info("budget-control-log : begin-assist-data.");
        // Any null or empty input leaves every row untouched, since nothing could be resolved.
        if (propValues == null || propValues.isEmpty() || flexProps == null || flexProps.isEmpty() || flexPropMap == null || flexPropMap.isEmpty() || assist == null || assist.isEmpty()) {
            log.info("budget-control-log : begin-assist-data(return).");
            return;
        }
        // 基础资料辅助项，拆为：key-辅助项字段值，value-基础资料
        Map<String, DynamicObject> flexFieldMap = Maps.newHashMapWithExpectedSize(flexPropMap.size());
        // flexPropMap is keyed by assist code but assist JSON is keyed by flexfield, so this
        // reverse index bridges the two; two definitions sharing a flexfield leave only the last
        // one.
        for (DynamicObject flexProp : flexPropMap.values()) {
            flexFieldMap.put(flexProp.getString("flexfield"),flexProp);
        }
        // 处理辅助项，key-辅助项字段值，value-基础资料
        Map<Long, Map<String, Long>> glAssistDataMap = getGlAssistData(assist, flexFieldMap.keySet());
        // 按照：key-辅助项字段值，value-基础资料值，的方式存储
        Map<String, Set<Long>> assistDataMap = Maps.newLinkedHashMap();
        // 采集需要加载的基础资料信息
        for (Map<String, Long> dataMap : glAssistDataMap.values()) {
            // Ids are gathered per flexfield across all assist records so each entity is queried
            // once per flexfield; the set drops duplicate ids.
            for (Map.Entry<String, Long> data : dataMap.entrySet()) {
                Set<Long> dataIds = assistDataMap.computeIfAbsent(data.getKey(), f -> Sets.newLinkedHashSet());
                dataIds.add(data.getValue());
            }
        }

        // 加载基础资料信息
        Map<String, Map<Object, DynamicObject>> flexDataMap = Maps.newHashMapWithExpectedSize(flexPropMap.size());
        // A flexfield without a matching definition or value source is skipped, so row keys
        // pointing at it later find no data and stay unfilled.
        for (Map.Entry<String, Set<Long>> assistData : assistDataMap.entrySet()) {
            DynamicObject flexProp = flexFieldMap.get(assistData.getKey());
            if (flexProp == null) {
                continue;
            }
            // 基础资料类型
            DynamicObject flexSource = flexProp.getDynamicObject("valuesource");
            if (flexSource == null) {
                continue;
            }
            // 加载基础资料数据
            Map<Object, DynamicObject> bizDataMap = loadBizData(flexSource.getString("number"),getBizProps(extBizProps,flexProp.getString("number")), assistData.getValue());
            // 按照：辅助项字段值，基础资料值，记录基础资料信息
            Map<Object, DynamicObject> _bizDataMap = flexDataMap.computeIfAbsent(flexProp.getString("flexfield"), f -> Maps.newLinkedHashMap());
            _bizDataMap.putAll(bizDataMap);
        }

        // One buffer is reused for every row and cleared before each; values are collected here
        // because putting them straight into propValue while iterating its entry set would disturb
        // that iteration.
        Map<String, Object> assistPropValue = Maps.newLinkedHashMap();
        // 辅助项补值
        for (Map<String, Object> propValue : propValues) {
            // 获取原始辅助项
            DynamicObject flexData = (DynamicObject) propValue.get("entries.assgrp");
            if (flexData == null) {
                continue;
            }
            assistPropValue.clear();
            // 获取字段对应的data
            Map<String, Long> assistData = parseFlexData(flexData.getString("value"), flexFieldMap.keySet());
            if (assistData == null) {
                continue;
            }
            // Only keys carrying the assist prefix are resolved; the key's code selects the
            // definition, and its flexfield selects both the loaded records and this row's id.
            for (Map.Entry<String, Object> prop : propValue.entrySet()) {
                // 获取缺少的key，即辅助项编码
                String flexNumber = getFlexKey(prop.getKey());
                if (flexNumber == null) {
                    continue;
                }
                DynamicObject flexProp = flexPropMap.get(flexNumber);
                if (flexProp == null) {
                    continue;
                }
                String flexField = flexProp.getString("flexfield");
                Map<Object, DynamicObject> bizDataMap = flexDataMap.get(flexField);
                if (bizDataMap == null) {
                    continue;
                }
                // 获取对应基础资料数据
                DynamicObject bizObj = bizDataMap.get(assistData.get(flexField));
                if (bizObj == null) {
                    continue;
                }
                // 记录辅助项信息
                assistPropValue.put(flexKey + flexNumber, bizObj);
                assistPropValue.put(flexKey + flexNumber + ".number", bizObj.getString("number"));
                assistPropValue.put(flexKey + flexNumber + ".name", bizObj.getString("name"));
                if (extBizProps == null) {
                    continue;
                }
                // 补充基础资料扩展字段
                Map<String, String> extBizProp = extBizProps.get(flexProp.getString("number"));
                if (extBizProp == null) {
                    continue;
                }
                for (Map.Entry<String, String> entry : extBizProp.entrySet()) {
                    assistPropValue.put(entry.getValue(), getValue(bizObj.get(entry.getKey())));
                }
            }

            // Resolved values overwrite any existing values under the same keys.
            propValue.putAll(assistPropValue);
        }
        log.info("budget-control-log : end-assist-data. use="+LogUtils.use(begin));
    }

    /**
     * Locale values become their string form; everything else passes through unchanged.
     */
    private Object getValue(Object value){
        if (value instanceof OrmLocaleValue){
            return value.toString();
        }
        return value;
    }

    /**
     * 获取实际生效基础资料查询字段
     * 
     * @param extBizProps 基础资料扩展字段
     * @param flexNumber 辅助项编码
     * @return 基础资料查询字段
     */
    private String getBizProps(Map<String, Map<String, String>> extBizProps, String flexNumber) {
        // Example: extBizProps {"dept": {"parent": "x"}} with code "dept" gives
        // "id,number,name,parent"; any other code or no config gives defaultProps. The linked set
        // keeps the three base fields first and drops a repeat if the config names one of them.
        if (extBizProps == null || flexNumber == null) {
            return defaultProps;
        }
        Map<String, String> bizProps = extBizProps.get(flexNumber);
        if (bizProps == null || bizProps.isEmpty()) {
            return defaultProps;
        }
        Set<String> props = Sets.newLinkedHashSet();
        props.add("id");
        props.add("number");
        props.add("name");
        props.addAll(bizProps.keySet());
        return StringUtils.join(props, ',');
    }

    /**
     * 加载基础资料
     * 
     * @param entityNumber 基础资料实体
     * @param fields 出参字段定义
     * @param bizIds 基础资料ID
     * @return 基础资料数据
     */
    private Map<Object, DynamicObject> loadBizData(String entityNumber, String fields, Set<Long> bizIds) {
        // Returns an empty map without querying when there is nothing to load.
        if (entityNumber == null || bizIds == null || bizIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return BusinessDataServiceHelper.loadFromCache(entityNumber, fields, new QFilter[] {new QFilter("id", QCP.in, bizIds)});
    }

    /**
     * 获取基础资料——辅助项定义信息
     * 
     * @param flexNumbers 辅助项编码集
     * @return key-编码，value-对象
     */
    public static Map<String, DynamicObject> getFlexProp(Set<String> flexNumbers) {
        // Loads definitions whose number is in flexNumbers and whose flex form id is "gl_assist"
        // from the bd_asstacttype cache and re-keys them by number; codes not found are simply
        // absent.
        if (flexNumbers == null || flexNumbers.isEmpty()) {
            return Collections.emptyMap();
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("number", QCP.in, flexNumbers));
        builder.add(new QFilter("flexid.formid", QCP.equals, "gl_assist"));

        Map<String, DynamicObject> flexPropMap = Maps.newLinkedHashMap();
        Map<Object, DynamicObject> flexMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", builder.toArrays());
        if (flexMap != null) {
            for (DynamicObject flexProp : flexMap.values()) {
                flexPropMap.put(flexProp.getString("number"), flexProp);
            }
        }
        return flexPropMap;
    }

    /**
     * 获取key中存放的辅助项编码
     * 
     * @param flexProp 辅助项key定义
     * @return 辅助项编码
     */
    public static String getFlexKey(String flexProp) {
        // Example: "entries.assgrp.dept.number" and "entries.assgrp.dept" both give "dept"; null
        // or a key without the prefix gives null.
        String flexNumber = null;
        if (flexProp != null && flexProp.startsWith(flexKey)) {
            flexNumber = flexProp.replaceFirst(flexKey, "");
            int index = flexNumber.indexOf(".");
            if (index > 0) {
                flexNumber = flexNumber.substring(0, index);
            }
        }
        return flexNumber;
    }

    /**
     * 解析辅助项数据
     * 
     * @param assist 辅助项
     * @param flexFields 基础资料——辅助项辅助字段
     * @return 拆解后的辅助项信息，key-字段，value-基础资料数据
     */
    private Map<Long, Map<String, Long>> getGlAssistData(Map<Long, DynamicObject> assist, Set<String> flexFields) {
        // Records whose value parses to null or empty are dropped; results are keyed by the
        // record's id.
        if (assist == null || assist.isEmpty() || flexFields == null || flexFields.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Long>> glAssistMap = Maps.newHashMapWithExpectedSize(assist.size());
        for (DynamicObject assistData : assist.values()) {
            Map<String, Long> flexData = parseFlexData(assistData.getString("value"), flexFields);
            if (flexData == null || flexData.isEmpty()) {
                continue;
            }
            glAssistMap.put(assistData.getLong("id"), flexData);
        }
        return glAssistMap;
    }

    /**
     * 解析辅助项
     * 
     * @param flexValue 辅助项
     * @param flexFields 辅助项对应字段
     * @return 拆解后的辅助项信息，key-字段，value-基础资料数据
     */
    private Map<String, Long> parseFlexData(String flexValue, Set<String> flexFields) {
        // flexFields only takes part in this null check; the whole parsed JSON object is returned
        // whatever keys it holds.
        if (flexValue == null || flexFields == null) {
            return null;
        }
        Map<String, Long> _flexData = (Map<String, Long>) JSONUtils.parse(flexValue, javaType);
        return _flexData;
    }
}
