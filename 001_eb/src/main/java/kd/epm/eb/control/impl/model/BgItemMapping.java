/*
 * Resolves a source member, optionally combined with an auxiliary-data value, to its mapped budget
 * item by looking it up in several keyed maps. addEntry loads each mapping row into one of six
 * maps, chosen by its wildcard status, its range and whether it names a target item. mapping()
 * then tries the maps in a fixed order: exact number or id, a same-number dimension member, a
 * trailing-'%' wildcard, and finally a walk up the parent chain of the bizData entity. Results,
 * including misses, are cached per key. The maps and caches are plain HashMap and LinkedHashMap
 * fields. Entries should be loaded, and bizData, useAssistData and stats set, before mapping is
 * called.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.OQLBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class BgItemMapping implements Serializable {

    private static final Log log = LogFactory.getLog(BgItemMapping.class);

    private static final long serialVersionUID = 50386562573985333L;

    /**
     * Keys of the per-entry string maps that addEntry builds; the same keys are read back by
     * mapping, fuzzyMatching and parentMatching.
     */
    private static final String ENTRYID = "entryId";
    public static final String MAPPINGID = "mpId";
    //来源项
    public static final String BIZID = "biid";//ID
    public static final String BIZNUMBER = "binu";//编码
    public static final String BIZNAME = "bina";//名称
    public static final String BIZRANGE = "bir";
    public static final String BIZENTITYNUMBER = "bien";//基础数据标识
    public static final String BIZEXTID = "beid";//扩展维度ID
    public static final String BIZEXTNUMBER = "benu";//扩展维度编码
    public static final String BIZEXTNAME = "bena";//扩展维度名称
    //目标项
    public static final String BGITEMID = "bgiid";//ID
    public static final String BGITEMNUMBER = "bginu";//编码
    public static final String BGITEMNAME = "bgina";//名称
    //目标项内码
    public static final String BGBUITEMID = "bgbuid";//ID
    public static final String BGBUITEMNUMBER = "bgbunu";//编码
    public static final String BGBUITEMNAME = "bgbuna";//名称
    public static final String WILDCARDSTATUS = "wcs";//1:启用通配符;0:不启用通配符
    public static final String WILDCARDSTATUS_YES = "1";
    public static final String WILDCARDSTATUS_NO = "0";

    public static final String DIMNUMBER = "dim";//维度编码


    private Long id = null;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    private String number = null;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    private String dim = null;

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getDim() {
        return dim;
    }

    /**
     * When true, lookup keys get '@' plus the auxiliary-data number, both when entries are stored
     * and when members are looked up.
     */
    private boolean useAssistData = false;

    public void setUseAssistData(boolean useAssistData) {
        this.useAssistData = useAssistData;
    }

    public boolean isUseAssistData() {
        return useAssistData;
    }

    private boolean exitNoLeaf = false;

    public void setExitNoLeaf(boolean exitNoLeaf) {
        this.exitNoLeaf = exitNoLeaf;
    }

    public boolean isExitNoLeaf() {
        return exitNoLeaf;
    }

    /**
     * Entity number whose parent chain getParentObj walks; if it is empty, parent matching and
     * getMemberIdsByNumberSet find nothing.
     */
    private String bizData = null;

    public void setBizData(String bizData) {
        this.bizData = bizData;
    }

    public String getBizData() {
        return bizData;
    }

    private String bizDataExt = null;

    public void setBizDataExt(String bizDataExt) {
        this.bizDataExt = bizDataExt;
    }

    public String getBizDataExt() {
        return bizDataExt;
    }

    /**
     * mapping and getParentObj call addInfo on this directly, so it must be set before they run.
     */
    private LogStats stats = null;

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    public LogStats getStats() {
        return this.stats;
    }

    /**
     * Only-this-level entries that name a target item, keyed by source number or number@ext;
     * mapping uses it when matching by number.
     */
    private Map<String, Map<String, String>> entry_only = new LinkedHashMap<>();

    //只匹配对应的单据分录编码
    public Map<String, Map<String, String>> getOnlyEntry() {
        return entry_only;
    }

    /**
     * Same entries as entry_only, but keyed by source id or id@ext; mapping uses it when matching
     * by id.
     */
    private Map<String, Map<String, String>> entry_onlyId = new LinkedHashMap<>();

    public Map<String, Map<String, String>> getOnlyEntryId() {
        return entry_onlyId;
    }
    /**
     * Wildcard-enabled entries in any range except ALL_EXCLUDE, kept in insertion order because
     * fuzzyMatching returns the first one that matches.
     */
    private Map<String, Map<String, String>> wildcards = new LinkedHashMap<>();

    public Map<String, Map<String, String>> getWildcards() {
        return wildcards;
    }

    /**
     * Only-this-level entries with no target item; a hit here maps the member to the model's
     * dimension member that has the same number.
     */
    private Map<String, Map<String, String>> entryOnlyDimMemberEmp = new LinkedHashMap<>();

    public Map<String, Map<String, String>> getEntryOnlyDimMemberEmp() {
        return this.entryOnlyDimMemberEmp;
    }

    /**
     * Non-wildcard entries whose range covers descendants; parentMatching looks up each ancestor's
     * key here.
     */
    private Map<String, Map<String, String>> child = new LinkedHashMap<>();
    /**
     * Wildcard entries with the ALL_EXCLUDE range; parentMatching matches their source number
     * exactly and their ext number by '%' prefix.
     */
    private Map<String, Map<String, String>> extWildCardsChild = new LinkedHashMap<>();

    public Map<String, Map<String, String>> getChild() {
        return child;
    }

    public Map<String, Map<String, String>> getExtWildCardsChild(){
        return extWildCardsChild;
    }

    public void addEntry(Long mappingid, Long entryId, String bizEntityNumber, String bizId, String bizNumber, String bizName,String range,
                         String bizExtId, String bizExtNumber, String bizExtName,
                         String itemId, String itemNumber, String itemName,
                         String itemBuId, String itemBuNumber, String itemBuName, String wildcardStatus) {
        // Rows without an entry id, source number or source name are dropped silently.
        if (entryId == null || entryId == 0 || StringUtils.isEmpty(bizNumber) || StringUtils.isEmpty(bizName)) {
            return;
        }
        Map<String, String> entry = new LinkedHashMap<>(16);
        entry.put(MAPPINGID, mappingid.toString());
        entry.put(ENTRYID, entryId.toString());

        entry.put(BIZENTITYNUMBER, bizEntityNumber);
        entry.put(BIZID, bizId);
        entry.put(BIZNUMBER, bizNumber);
        entry.put(BIZNAME, bizName);
        entry.put(BIZRANGE,String.valueOf(range));
        entry.put(BIZEXTID, bizExtId);
        entry.put(BIZEXTNUMBER, bizExtNumber);
        entry.put(BIZEXTNAME, bizExtName);

        entry.put(BGITEMID, itemId);
        entry.put(BGITEMNUMBER, itemNumber);
        entry.put(BGITEMNAME, itemName);

        entry.put(BGBUITEMID, itemBuId);
        entry.put(BGBUITEMNUMBER, itemBuNumber);
        entry.put(BGBUITEMNAME, itemBuName);
        entry.put(WILDCARDSTATUS, wildcardStatus != null ? wildcardStatus : WILDCARDSTATUS_NO);//默认为不启用通配符
        // A missing or unparsable range falls back to ONLY, so such a row is treated as this-level
        // only.
        int rangeValue = RangeEnum.ONLY.getIndex();
        if (StringUtils.isNotEmpty(range)) {
            try {
                rangeValue = Integer.parseInt(range);
            } catch (Throwable ignore) {}
        }
        this.addEntry(entry, rangeValue, wildcardStatus, itemNumber, itemBuNumber);//调用私有方法：填充各个集合
    }

    private void addEntry(Map<String, String> mapping, int range, String wildcardStatus, String itemNumber, String itemBuNumber){
        if(mapping==null)
            return;
        String idKey = mapping.get(BIZID);
        String key = mapping.get(BIZNUMBER);
        String extKey = mapping.get(BIZEXTNUMBER);
        // For example, number 6001 with ext number A01 gives key 6001@A01, and id 88 with the same
        // ext gives id key 88@A01.
        key = StringUtils.isEmpty(extKey)?key:key+'@'+extKey;//数据+辅助数据
        idKey = StringUtils.isEmpty(extKey)?idKey:idKey+'@'+extKey;
        if(WILDCARDSTATUS_YES.equals(wildcardStatus)){//启用通配符
            if(!StringUtils.isNotEmpty(itemNumber) && !StringUtils.isNotEmpty(itemBuNumber))//目标项与目标项内码均为空则忽略
                return;
            if(RangeMappingEnum.ALL_EXCLUDE.getIndex()==range){//全部-附加范围
                getExtWildCardsChild().put(key,mapping);
            }else{
                getWildcards().put(key, mapping);//其他-普通维度范围
            }
        }else{//未启用通配符
            if(RangeEnum.ONLY.getIndex()==range){//仅本级
                if(StringUtils.isNotEmpty(itemNumber) || StringUtils.isNotEmpty(itemBuNumber)) {//存在明确目标项或目标项内码
                    getOnlyEntry().put(key, mapping);
                    getOnlyEntryId().put(idKey, mapping);
                } else {
                    getEntryOnlyDimMemberEmp().put(key, mapping);
                }
            }else{
                // Non-wildcard, non-ONLY rows without any target item are not stored anywhere.
                if(StringUtils.isNotEmpty(itemNumber) || StringUtils.isNotEmpty(itemBuNumber)) {//存在明确目标项或目标项内码
                    getChild().put(key,mapping);
                }
            }
        }
    }

    /**
     * Caches the data found by mapping, keyed by the equalsNumber flag followed by the lookup key,
     * for example "true6001@A01"; misses are stored as null.
     */
    private Map<String, Map<String, String>> mappingDataCache = new HashMap<>(100);

    /**
     * Matches by member number when equalsNumber is true and by member id otherwise. Only number
     * matching falls through to the dimension-member, wildcard and parent steps. The result pairs
     * the data with a two-member array: index 0 is the internal-code item and index 1 is the
     * detail item.
     */
    public BgItemMappingMember mapping(boolean equalsNumber, BgControlScheme schema, Member member, Map<String, Object> propValueMap) {
        if (schema == null || member == null || propValueMap == null) {
            this.getStats().addInfo("memberNumber or propValue is null.");
            return null;
        }

        Map<String, String> data = null;
        // Both slots start as the source member itself, so a slot stays unchanged when no mapping
        // replaces it.
        Member[] members = new Member[]{member, member};

        String propNumValue = null;
        String mapKey = equalsNumber ? member.getNumber() : member.getId().toString();
        String extName = null;
        if (this.isUseAssistData()) {
            this.getStats().addInfo("use AssistData.");
            String extField = getExtField(member.getDimension(), schema);
            String extNumField = OQLBuilder.getNumberProp(extField);
            String extNameField = OQLBuilder.getAliasProp(extField);
            propNumValue = Convert.toStr(propValueMap.get(extNumField));
            extName = Convert.toStr(propValueMap.get(extNameField));
            if (propNumValue != null) {
                this.getStats().addInfo("find extPropValue. propKey = " + extField + "; propNumField = " + extNumField + "; propNumValue = " + propNumValue);
                mapKey += '@' + propNumValue;
            } else {
                this.getStats().addInfo("not find extPropValue. propKey = " + extNumField);
                // An empty string, rather than null, lets fuzzyMatching treat a missing value as
                // equal to an entry with no ext number.
                propNumValue = "";
            }
        } else {
            this.getStats().addInfo("cant use AssistData.");
        }
        BgControlLogUtils.info(getStats(), true, "find-mapping=" + equalsNumber + mapKey);
        // containsKey is used instead of a null check, so a cached miss returns null at once
        // without searching again.
        if (mappingDataCache.containsKey(equalsNumber + mapKey)) {
            data = mappingDataCache.get(equalsNumber + mapKey);
        } else {
            BgControlLogUtils.info(getStats(), true, "find-mapping=" + equalsNumber + mapKey + " " + format.format(new Date()));
            data = equalsNumber ? this.getOnlyEntry().get(mapKey) : this.getOnlyEntryId().get(mapKey);
            // The id-based lookup has no fallback; only number matching tries the remaining
            // strategies.
            if (data == null && equalsNumber) {
                if (this.getEntryOnlyDimMemberEmp().containsKey(mapKey)) {
                    //来源类型为维度成员的映射单据
                    data = this.getSameNumberDimMemberData(member, schema, this.getEntryOnlyDimMemberEmp().get(mapKey));
                }
                if(data==null){//启用通配符以及父级编码匹配
                    data = fuzzyMatching(member.getNumber(), propNumValue);//通配符匹配
                    if(data==null){
                        data = parentMatching(member, member.getNumber(), propNumValue);//父级编码匹配
                    }else {//通配符匹配的结果区分成员编码、名称以及扩展字段编码和名称
                        // The wildcard entry is shared by every member it matches, so it is copied
                        // before the member's own name and ext name are written in.
                        data = new HashMap<>(data);//基于原数据生成新的数据集合
                        if (StringUtils.isNotEmpty(member.getName())) {
                            data.put(BIZNAME, member.getName());
                        }
                        if (StringUtils.isNotEmpty(extName)) {
                            data.put(BIZEXTNAME, extName);
                        }
                    }
                }
            }
        }
        // Written even when data is null, so a later call with the same key skips the search.
        mappingDataCache.put(equalsNumber + mapKey, data);
        if (data != null) {
            String number = data.get(BGITEMNUMBER);
            String name = data.get(BGITEMNAME);
            String buNumber=data.get(BGBUITEMNUMBER);
            String buName=data.get(BGBUITEMNAME);
            // The detail slot is replaced only when the target has both a number and a name.
            if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(name)) {
                members[1] = new Member(null, name, number);//明细编码以及名称
                members[1].setMapping(true);
            }
            // The internal-code slot prefers the internal-code item and otherwise reuses the
            // detail item's name and number; when data exists it is marked as mapped either way.
            if(StringUtils.isNotEmpty(buNumber) && StringUtils.isNotEmpty(buName)) {
                members[0] = new Member(null, buName, buNumber);
            } else {
                members[0] = new Member(null, name, number);//内码编码以及名称
            }
            members[0].setMapping(true);
        } else {
            if (equalsNumber) {
                this.getStats().addInfo("not find mapping. memberNumber = " + member.getNumber());
            } else {
                this.getStats().addInfo("not find mapping. memberId = " + (member.getId() != null ? member.getId() : ""));
            }
        }
        BgItemMappingMember result = new BgItemMappingMember();
        result.member = members;
        result.mapping = data;
        return result;
    }

    /**
     * 若来源与映射范围均为维度成员且编码相同则可以不添加映射关系对
     *
     * @param sourceData:原数据
     */
    private Map<String, String> getSameNumberDimMemberData(Member member, BgControlScheme schema, Map<String, String> sourceData){
        // Builds a fresh map whose target is the model's member with the source member's dimension
        // and number, found through the model cache of the scheme's model. The internal-code
        // target is copied from the source entry only when its number is non-empty. Returns null
        // when the model has no such member.
        Map<String, String> data = new HashMap<>(16);
        Long modelId = schema.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        kd.epm.eb.common.cache.impl.Member dimMember = modelCacheHelper.getMember(member.getDimension().getNumber(), member.getNumber());//获取目标项
        if(dimMember == null){
            return null;
        }
        data.put(BGITEMNUMBER, dimMember.getNumber());
        data.put(BGITEMNAME, dimMember.getName());
        if(sourceData!=null && !sourceData.isEmpty() && StringUtils.isNotEmpty(sourceData.get(BGBUITEMNUMBER))){
            data.put(BGBUITEMNUMBER, sourceData.get(BGBUITEMNUMBER));
            data.put(BGBUITEMNAME, sourceData.get(BGBUITEMNAME));
        }
        return data;
    }
    /**
     * 模糊匹配（通配符置后）
     *
     * @param number    成员编码
     * @param propValue 辅助数据编码
     */
    private Map<String, String> fuzzyMatching(String number, String propValue) {
        // Scans the wildcard entries in insertion order and returns the first one whose source
        // number, and ext number when auxiliary data is on, matches.
        if (!this.getWildcards().isEmpty() && number != null) {
            Iterator<Map.Entry<String, Map<String, String>>> iter = this.getWildcards().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = iter.next();
                boolean check = false;
                Map<String, String> d = entry.getValue();
                String bizNumber = d.get(BIZNUMBER);
                // A trailing '%' means a prefix match: "60%" matches 6001 and 6099. Without it the
                // number must be equal.
                if ('%' == bizNumber.charAt(bizNumber.length() - 1)) {
                    bizNumber = bizNumber.substring(0, bizNumber.length() - 1);//去除通配符
                    if (number.startsWith(bizNumber)) {
                        check = true;
                    }
                } else {
                    check = number.equals(bizNumber);
                }
                // With auxiliary data on, the ext numbers must both be non-empty and match, using
                // a prefix if the entry ends in '%', or both be empty; if only one side is empty,
                // the entry is rejected.
                if (check && this.isUseAssistData()) {
                    String bizPropValue = d.get(BIZEXTNUMBER);
                    if (StringUtils.isNotEmpty(bizPropValue) && StringUtils.isNotEmpty(propValue)) {
                        if ('%' == bizPropValue.charAt(bizPropValue.length() - 1)) {
                            bizPropValue = bizPropValue.substring(0, bizPropValue.length() - 1);
                            if (propValue.startsWith(bizPropValue)) {
                                //成员匹配通过
                                check = true;
                            } else {
                                check = false;
                            }
                        } else {
                            //成员编码或者其扩展维度的值不匹配,则过滤
                            check = propValue.equals(bizPropValue);
                        }
                    } else if (StringUtils.isEmpty(bizPropValue) && StringUtils.isEmpty(propValue)) {
                        //成员匹配通过
                    } else {
                        check = false;
                    }
                }
                if (check) {
                    return d;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * 确定父级的模糊匹配规则对应的映射内容
     */
    private Map<String,String> parentMatching(Member member, String number, String extNumber){
        // Tries the member's own key and then each ancestor's key, fetching ancestors one at a
        // time through getParentObj on bizData. It stops at the first level with a hit or when no
        // parent is found. The steps are logged as one message at the end.
        if(this.getChild().isEmpty() && this.getExtWildCardsChild().isEmpty()){
            return null;
        }
        if(member==null){
            return null;
        }
        Map<String, String> data = null;
        String currNumber = number;
        DynamicObject obj = null;
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("begin-parentMatching").append("\r\n");
        logBuilder.append("allNumber-").append(number).append("\r\n");
        Long currId = member.getId();

        // The ext number is appended to the key only when auxiliary data is on and the ext number
        // is non-empty; see getMappingKey.
        String mapKey = getMappingKey(number, extNumber);
        do {
            logBuilder.append("find-key=").append(mapKey).append("\r\n");
            data = this.getChild().get(mapKey);
            if(data == null){
                // This scan has no break, so when several entries match the same level, the last
                // one in iteration order wins.
                for(Map<String, String> entry: this.getExtWildCardsChild().values()){
                    String bizExtNumber = entry.get(BIZEXTNUMBER);
                    if(entry.get(BIZNUMBER).equals(currNumber) && StringUtils.isNotEmpty(bizExtNumber) && '%' == bizExtNumber.charAt(bizExtNumber.length() - 1)){
                        bizExtNumber = bizExtNumber.substring(0, bizExtNumber.length() - 1);
                        if (extNumber != null && extNumber.startsWith(bizExtNumber)) {
                            //成员匹配通过
                            data = entry;
                        }
                    }
                }
            }

            if (data == null){
                logBuilder.append("find-parent-id=").append(currId).append("\r\n");
                // A root parent with a null or 0 id makes the next getParentObj call return null,
                // which ends the loop.
                obj = getParentObj(this.getBizData(), currId);
                if (obj != null) {
                    currId = obj.getLong("id");
                    currNumber = obj.getString("number");
                    mapKey = getMappingKey(currNumber, extNumber);
                }else{
                    logBuilder.append("find-parent-null.").append("\r\n");
                }
            } else {
                logBuilder.append("find.");
            }
        } while (data == null && obj != null);
        BgControlLogUtils.info(getStats(), true, logBuilder.toString());
        return data;
    }

    /**
     * Gives number@ext when auxiliary data is on and ext is non-empty, otherwise just the number,
     * matching the keys addEntry stores.
     */
    private String getMappingKey(String number, String extNumber){
        String mapKey;
        if (this.isUseAssistData() && StringUtils.isNotEmpty(extNumber))
            mapKey = number + '@' + extNumber;
        else
            mapKey = number;
        return mapKey;
    }

    /**
     * Picks which scheme property holds the auxiliary-data field: org unit for Entity, account for
     * Account, currency for Currency, or the user-defined ext for a custom dimension. Any other
     * dimension yields null.
     */
    private String getExtField(Dimension dimension, BgControlScheme schema) {
        if (dimension == null || schema == null)
            return null;

        if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
            return schema.getOrgUnitExtFields();
        } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            return schema.getAccountExtFields();
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
            return schema.getCurrencyExtFields();
        } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            return schema.getUserDefendExt(dimension);
        }
        return null;
    }

    public Map<String, Long> getMemberIdsByNumberSet(Set<String> memNumSet) {
        // Returns null when bizData or the number set is empty. Otherwise it maps each number to
        // its id, looking up org entities through their structure entities.
        if (StringUtils.isEmpty(this.getBizData()) || CollectionUtils.isEmpty(memNumSet)) {
            return null;
        } else {
            Map<String, Long> memIdMap = new HashMap<>(memNumSet.size());
            try {
                QFBuilder builder = new QFBuilder();
                String entityNumber = this.getBizData();
                String selectFiles = "org.id as id,org.number as number";
                if ("bos_org".equals(entityNumber)) {
                    entityNumber = "bos_org_structure";
                    builder.add(new QFilter("org.number", "in", memNumSet));
                } else if ("bos_adminorg".equals(entityNumber)) {
                    entityNumber = "bos_adminorg_structure";
                    builder.add(new QFilter("org.number", "in", memNumSet));
                    builder.add(new QFilter("view.treetype", "=", "01"));// 行政树视图
                } else {
                    builder.add(new QFilter("number", "in", memNumSet));
                    selectFiles = "id,number";
                }
                // 同一编码可能返回多个ID
                Map<String, Set<Long>> memIdSetMap = new HashMap<>(memNumSet.size());
                try (DataSet ds = QueryServiceHelper.queryDataSet("getMemberIdsByNumberSet", entityNumber, selectFiles, builder.toArrays(), null)) {
                    if (ds != null && !ds.isEmpty()) {
                        for (Row row : ds) {
                            Set<Long> memIdSet = memIdSetMap.computeIfAbsent(row.getString("number"), k -> new HashSet<Long>(16));
                            memIdSet.add(row.getLong("id"));
                        }
                    }
                }
                // 编码对应多个ID时仅记录日志，不加入结果
                for (Map.Entry<String, Set<Long>> entry : memIdSetMap.entrySet()) {
                    String key = entry.getKey();
                    Set<Long> value = entry.getValue();
                    // Ambiguous numbers are only logged, so the caller cannot tell them apart from
                    // numbers that were not found.
                    if (value.size() > 1) {
                        BgControlLogUtils.info(getStats(), true, "find-multiple-memberId-entityNumber:" + entityNumber + ";number:" + key + ";ids:" + StringUtils.join(value, ","));
                    } else {
                        memIdMap.put(key, value.iterator().next());
                    }
                }
            } catch (Throwable ex) {
                // On failure, whatever was already added to memIdMap is still returned, not null.
                log.error("getMemberIdsByNumberSet-error:", ex);
            }
            return memIdMap;
        }
    }

    /**
     * Caches parent lookups keyed by entity number and "!" and child id, for example "bos_org!42";
     * null parents are cached as well.
     */
    private Map<String, DynamicObject> parentMap = new HashMap<>(100);

    private DynamicObject getParentObj(String entityNumber, Long objId) {
        if (StringUtils.isEmpty(entityNumber))
            return null;

        if (objId == null || objId == 0)
            return null;

        // The key is built before entityNumber may be rewritten to a structure entity, so it uses
        // the caller's entity number.
        String pKey = entityNumber + "!" + objId;
        if (parentMap.containsKey(pKey)) {
            return parentMap.get(pKey);
        } else {
            QFBuilder builder = new QFBuilder();
            DynamicObject parent = null;
            try {
                if ("bos_org".equals(entityNumber)) {
                    //因为org没有父级关系，只能通过结构
                    entityNumber = "bos_org_structure";
                    builder.add(new QFilter("org.id", "=", objId));
                } else if ("bos_adminorg".equals(entityNumber)) {
                    entityNumber = "bos_adminorg_structure";
                    builder.add(new QFilter("org.id", "=", objId));
                    builder.add(new QFilter("view.treetype", "=", "01"));// 行政树视图
                } else {
                    builder.add(new QFilter("id", "=", objId));
                }
                // Only the parent's id and number are read; they are copied into a new object of
                // the queried entity type so parentMatching can read "id" and "number".
                DynamicObject currObj = QueryServiceHelper.queryOne(entityNumber, "id, parent.id, parent.number", builder.toArrays());
                if (currObj != null) {
                    parent = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                    parent.set("id", currObj.get("parent.id"));
                    parent.set("number", currObj.get("parent.number"));
                }
            } catch (Throwable ex) {
                this.getStats().addInfo(ex.getMessage());
            }
            // Stored even when null or after an exception, so a failed lookup is not retried for
            // this id.
            parentMap.put(pKey, parent);
            return parent;

        }
    }

    /**
     * Used only to timestamp the uncached lookup log line in mapping.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss.SSS");
}
