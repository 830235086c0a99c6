/*
 * Builds and caches the check rules ("examine") of a model and the rule groups (catalogs) they
 * belong to. Both are turned from stored records into ExamineDto and ExamineGroup objects, with
 * member ranges resolved, formula variables extracted and linked template ids attached. Each list
 * is stored as JSON under its own per-model key. Reading rules goes through listExamineFromRedis;
 * on a miss, listExamineFromDB loads the group list the same way, merges each group's resolved
 * range and business model into the rule, then attaches template ids in one batched query. Because
 * rule objects carry data taken from groups, clearing the group cache also clears the rule cache.
 * Other helpers read variable codes for templates, sign colours and catalog member scopes, and
 * copy rules.
 */
package kd.epm.eb.business.examinev2.service;

import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.cache.ExamineCacheContext;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state of its own, since both fields are static and final, so the single shared
 * instance only routes calls to the cache, the ORM and the database.
 */
public class ExamineServiceImpl {
    private static final Log log = LogFactory.getLog(ExamineServiceImpl.class);

    /**
     * 缓存规则的redis
     */
    private static final String CACHE_EXAMINE_KEY = "epm:cacheExamine:";
    /**
     * 缓存规则目录的redis
     */
    private static final String CACHE_EXAMINEGROUP_KEY = "epm:cacheExamineGroup:";

    /**
     * Created eagerly when the class loads; callers reach it only through getInstance because the
     * constructor is private.
     */
    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    private ExamineServiceImpl() {
    }

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }


    //-------------------------------------examine---------------------------------------------------------------------

    public List<ExamineDto> listExamineFromRedis(Long modelId) {
        // A blank value means a cache miss. The key is built from the model id, so each model has
        // its own cached rule list.
        final String json = CacheServiceHelper.get(getExamineCacheKey(modelId), String.class);
        List<ExamineDto> examineDtos;
        if (StringUtils.isBlank(json)) {
            // On a miss only rules whose status is "1" are loaded. Null ids means no id filter.
            examineDtos = listExamineFromDB(modelId, "1", null);
            // An empty result is not written back, so a model with no such rules goes to the
            // database on every call.
            if (CollectionUtils.isNotEmpty(examineDtos)) {
                CacheServiceHelper.put(getExamineCacheKey(modelId), JsonUtils.getJsonString(examineDtos));
            }
        } else {
            log.info("规则命中缓存");
            try {
                // If the cached JSON cannot be read, the list is rebuilt from the database for
                // this call only; the bad cache entry is left in place.
                examineDtos = JsonUtils.readValue(json, new TypeReference<List<ExamineDto>>() {
                });
            } catch (Exception e) {
                log.warn("序列化失败，从DB里再取一次", e);
                examineDtos = listExamineFromDB(modelId, "1", null);
            }

        }

        return examineDtos;

    }

    /**
     * 根据模板id判断勾稽关系中是否有模板变量
     *
     * @param modelId modelId
     * @param temIds  模板id集合
     * @return 变量编码集合
     */
    public Set<String> listExamineVarInfos(Long modelId, Set<Long> temIds) {
        // Returns the variable codes of every rule that is distributed to at least one of the
        // given templates. For example, temIds {10} and a rule with disTempIds [10, 20] give an
        // intersection of size 1, so that rule counts. The codes of all dimensions go into one
        // flat set.
        List<ExamineDto> examineDtos = listExamineFromRedis(modelId);
        Set<String> vars = new HashSet<>(16);

        // An empty rule list or empty template set gives an empty, modifiable set.
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(examineDtos)
                || kd.epm.eb.common.utils.CollectionUtils.isEmpty(temIds)) {
            return vars;
        }
        //遍历所有规则
        for (ExamineDto examineDto : examineDtos) {
            //交集取出不为0，表示规则存在一样的模板的id
            if (examineDto.getDisTempIds() != null &&
                    !CollectionUtils.isEmpty(examineDto.getDisTempIds()) &&
                    Sets.intersection(temIds, examineDto.getDisTempIds().stream().collect(Collectors.toSet())).size() > 0) {
                //先取出规则的维度中存在的变量的编码
                for (Map.Entry<String, List<MemberCondition>> entry : examineDto.getVarConditions().entrySet()) {
                    // Takes the number of each variable condition from the rule's range, whatever
                    // dimension it sits under.
                    vars.addAll(entry.getValue().stream().map(x -> {
                        return x.getNumber();
                    }).collect(Collectors.toSet()));
                }
                // Variables written in the formula text are added too, when the rule has them.
                if (examineDto.getFormulaVar() != null) {
                    //再取出规则的哪些维度对应有变量。var规则的map里key为维度编码，value为变量的编码
                    for (Map.Entry<String, Set<String>> entry : examineDto.getFormulaVar().entrySet()) {
                        vars.addAll(entry.getValue());
                    }
                }
            }
        }

        return vars;

    }

    /**
     * 批量获取勾稽关系中变量维度对应的变量编码
     *
     * @param modelId id
     * @param temIds  templateids
     */
    public Map<String, Set<String>> getExamineVarMap(Long modelId, Set<Long> temIds) {
        // Does the same selection as listExamineVarInfos but keeps the codes grouped by dimension
        // number. For example, rule A with Entity→{V1} and rule B with Entity→{V2} give
        // Entity→{V1, V2}.
        Map<String, Set<String>> map = new HashMap(16);
        try {
            List<ExamineDto> examineDtos = listExamineFromRedis(modelId);
            if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(examineDtos)
                    || kd.epm.eb.common.utils.CollectionUtils.isEmpty(temIds)) {
                return map;
            }
            //遍历所有规则
            for (ExamineDto examineDto : examineDtos) {
                //交集取出不为0，表示规则存在一样的模板的id
                if (!CollectionUtils.isEmpty(examineDto.getDisTempIds()) &&
                        Sets.intersection(temIds, examineDto.getDisTempIds().stream().collect(Collectors.toSet())).size() > 0) {
                    //先取出规则的维度中存在的变量的编码
                    for (Map.Entry<String, List<MemberCondition>> entry : examineDto.getVarConditions().entrySet()) {
                        // Rules that share a dimension merge into one set, so duplicate codes
                        // collapse.
                        Set<String> vars = map.computeIfAbsent(entry.getKey(), e -> new HashSet<>(16));
                        vars.addAll(entry.getValue().stream().map(x -> {
                            return x.getNumber();
                        }).collect(Collectors.toSet()));
                    }
                    //再取出规则的哪些维度对应有变量。var规则的map里key为维度编码，value为变量的编码
                    for (Map.Entry<String, Set<String>> entry : examineDto.getFormulaVar().entrySet()) {
                        // Formula variables are merged into the same per-dimension sets as the
                        // range variables.
                        Set<String> vars = map.computeIfAbsent(entry.getKey(), e -> new HashSet<>(16));
                        vars.addAll(entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop; the entries gathered so far are still returned.
            log.error("examine var is error", e);
        }

        return map;

    }

    private String getExamineGroupCacheKey(Long modelId) {
        // Group list key: prefix, model id, then the "v2" suffix.
        return CACHE_EXAMINEGROUP_KEY + modelId + "v2";
    }

    private String getExamineCacheKey(Long modelId) {
        // Rule list key, built the same way as the group key.
        return CACHE_EXAMINE_KEY + modelId + "v2";
    }


    public void clearExamineGroupCache(Long modelId) {
        CacheServiceHelper.remove(getExamineGroupCacheKey(modelId));
        // Rule objects hold group ranges and the business model taken from groups, so they must be
        // rebuilt whenever groups change.
        clearExamineCache(modelId);
    }


    /**
     * reset examine-template
     */
    public void clearExamineCache(Long modelId) {
        CacheServiceHelper.remove(getExamineCacheKey(modelId));
    }

    /**
     * 从缓存中获取指定id的勾稽关系
     *
     * @param modelId    modelId
     * @param examineId  examineId
     * @return ExamineDto
     */
    public ExamineDto getExamineFromCache(Long modelId, Long examineId) {
        // Reads through the per-model ExamineCache object rather than the JSON list kept by this
        // class.
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(modelId);
        return examineCache.getExamineById(examineId);
    }

    public List<ExamineDto> listExamineFromDB(Long modelId, String status, Set<Long> ids) {
        // The model filter always applies. Status and ids only narrow the query when given; null
        // or empty means no restriction.
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (StringUtils.isNotEmpty(status)) {
            qFilter.and("status", "=", status);
        }
        if (ids != null && !ids.isEmpty()) {
            qFilter.and("id", "in", ids);
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // Group data is needed to find each rule's business model and to widen its range with
        // group ranges.
        List<ExamineGroup> examineGroups = listExamineGroupFromRedis(modelId);
        Map<Long, ExamineGroup> examineGroupMap = examineGroups.stream().collect(Collectors.toMap(ExamineGroup::getId, v -> v));
        // Keeps load order and lets template ids be attached by rule id afterwards.
        Map<Long, ExamineDto> examineDtoMap = new LinkedHashMap<>(16);
        //从缓存中获取数据。
        String tempSql = "id, name,number, rangediminfo, formula, failoverval,checkinfluence,group,mutigroup.fbasedataid_id,failoverway,maindimension,model.id,explain";
        // Loads through the platform's entity cache with only the fields listed, keyed by primary
        // key.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_examine"
                , tempSql
                , qFilter.toArray());
        for (DynamicObject dynamicObject : objectDynamicObjectMap.values()) {
            ExamineDto obj = new ExamineDto();
            obj.setId(dynamicObject.getLong("id"));
            obj.setModelId(dynamicObject.getLong("model.id"));
            obj.setNumber(dynamicObject.getString("number"));
            obj.setName(dynamicObject.getString("name"));
            obj.setExamineCheckTypeEnum(ExamineCheckTypeEnum.getEnumsByValue(dynamicObject.getString("failoverway")));
            obj.setFormulaStr(dynamicObject.getString("formula"));
            String mainDimension = dynamicObject.getString("maindimension");
            if (StringUtils.isNotEmpty(mainDimension)) {
                // The stored value is split on '-' and its second part is used; for example
                // "x-Entity" gives "Entity". An empty value falls back to the Account dimension.
                String[] split = mainDimension.split("-");
                obj.setMainDimension(split[1]);
            } else {
                obj.setMainDimension(SysDimensionEnum.Account.getNumber());
            }
            obj.setExplain(dynamicObject.getString("explain"));
            // The tolerance is parsed with BigDecimal from the stored text, so it must be numeric
            // text.
            obj.setTolerance(new BigDecimal(dynamicObject.getString("failoverval")));
            obj.setExamineBehaviorEnum(ExamineBehaviorEnum.getEnumsByValue(dynamicObject.getString("checkinfluence")));
            // 目录ids
            Set<Long> groupIds = getGroupIds(dynamicObject);
            // 业务模型id
            Long bizModelId = getBizModelIdByGroup(groupIds, examineGroupMap);
            Map<String, List<MemberCondition>> parseDimRangeMap = null;
            try {
                // A range that cannot be parsed stops the whole load with a business error that
                // asks the user to upgrade the rule.
                parseDimRangeMap = ObjectSerialUtil.parseObject(dynamicObject.getString("rangediminfo"), new com.alibaba.fastjson.TypeReference<Map<String, List<MemberCondition>>>() {
                }, new Feature[0]);
            } catch (Exception e) {
                log.error("parseExamineRange is error", e);
                throw new KDBizException(ResManager.loadKDString("勾稽关系维度范围解析失败，请前往勾稽关系列表升级勾稽关系。", "ExamineServiceImpl_0", "epm-eb-formplugin", new Object[0]));
            }
            // Turns the member conditions into member number sets per dimension, within the
            // business model found from the groups.
            Map<String, Set<String>> rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(parseDimRangeMap, memberPropCache, modelCache, bizModelId);
            // Each known group's resolved range is unioned into the rule's own range, dimension by
            // dimension.
            for (Long id : groupIds) {
                ExamineGroup examineGroup = examineGroupMap.get(id);
                if (examineGroup != null) {
                    Map<String, Set<String>> dimMemberRangeMap = examineGroup.getDimMemberRangeMap();
                    appendInRange(rangeDimInfo, dimMemberRangeMap);
                }
            }
            obj.setScopes(rangeDimInfo);
            Map<String, Set<String>> dimMapMembNums = mapDimVarNums(obj.getFormulaStr());
            obj.setFormulaVar(dimMapMembNums);
            //构建变量的范围，就是维度变量
            Map<String, List<MemberCondition>> varScope = collectVarScope(parseDimRangeMap, examineGroupMap, groupIds);
            obj.setVarConditions(varScope);
            // When the main dimension is not Account, the dataset id comes from the first account
            // member in the range, in set iteration order. Rules with no account members are
            // logged and left out of the result, so they also get no template ids.
            if (!SysDimensionEnum.Account.getNumber().equals(obj.getMainDimension())) {
                Set<String> accountNumbers = rangeDimInfo.get(SysDimensionEnum.Account.getNumber());
                if (CollectionUtils.isEmpty(accountNumbers)) {
                    log.info("勾稽关系脏数据，编码：" + obj.getNumber());
                    continue;
                }
                String firstAccountNumber = accountNumbers.iterator().next();
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), firstAccountNumber);
                obj.setDatasetId(member.getDatasetId());
            }
            examineDtoMap.put(obj.getId(), obj);
        }
        // One query for all kept rule ids. Every key it returns comes from examineDtoMap, so the
        // lookup below finds a rule.
        Map<Long, Set<Long>> examineDisTemplate = getExamineDisTemplate(examineDtoMap.keySet());
        examineDisTemplate.forEach((k, v) -> {
            ExamineDto examineDto = examineDtoMap.get(k);
            // Only rules that have linked templates get disTempIds set here.
            examineDto.setDisTempIds(Lists.newArrayList(v));
        });
        return Lists.newArrayList(examineDtoMap.values());
    }

    /**
     * <p> 根据表达式解析维度和对应的变量
     */
    public Map<String, Set<String>> mapDimVarNums(String formulaStr) {
        // 公式中所有的维度成员信息缓存
        List<String> membInfoStrList = new ArrayList<>(16);
        // 例如：#上次#"dim1|member1,dim2|member2,dimo|memberx,dimN|memberN"/1000
        char[] chars = formulaStr.toCharArray();
        // Collects the text between each pair of double quotes. For #x#"Entity|E1,Account|A1"/1000
        // the list becomes ["Entity|E1,Account|A1"]. A quote with no closing partner takes the
        // rest of the string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formulaStr.length(); i++) {
            if (chars[i] == '\"') {
                i++;
                while (i < formulaStr.length() && chars[i] != '\"') {
                    sb.append(chars[i]);
                    i++;
                }
                membInfoStrList.add(sb.toString());
                sb.setLength(0);
            }
        }
        String dimNum;
        String membNum;
        // 变量维度对应的变量成员集合
        Map<String, Set<String>> dimMapMembNums = new HashMap<>(16);
        Set<String> membNums = null;
        for (String membInfoStr : membInfoStrList) {
            ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
            // When the quoted text holds '#', the part after the first '|' of the segment before
            // it is parsed as a long, and only the segment after it is read as the dimension list.
            String[] split = membInfoStr.split("#");
            String[] dimGroups;
            // 模板变量增加了模板id
            if (split.length > 1) {
                examineFormulaInfo.setTemplateId(Long.parseLong(split[0].split("\\|")[1]));
                dimGroups = split[1].split(",");
            } else {
                dimGroups = split[0].split(",");
            }

            for (String dimInfo : dimGroups) {
                // Any entry containing "dataset" is skipped before splitting.
                if (dimInfo.indexOf("dataset") > -1) {
                    continue;
                }
                // Each entry must be dim|member. For "Entity|E1" the dimension is "Entity" and the
                // member is "E1".
                dimNum = dimInfo.split("\\|")[0];
                membNum = dimInfo.split("\\|")[1];

                // Only members that TemplateVarCommonUtil treats as variables are kept, grouped by
                // dimension; repeats collapse in the set.
                if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
                    membNums = dimMapMembNums.get(dimNum);
                    if (membNums == null) {
                        membNums = new HashSet<>(16);
                        membNums.add(membNum);
                        dimMapMembNums.put(dimNum, membNums);
                    } else {
                        membNums.add(membNum);
                    }
                }
            }
        }
        return dimMapMembNums;
    }

    /**
     * 收集变量范围。set/filter
     */
    private Map<String, List<MemberCondition>> collectVarScope(Map<String, List<MemberCondition>> parseDimRangeMap, Map<Long, ExamineGroup> examineGroupMap, Set<Long> groupIds) {
        // Gathers the variable conditions first from the rule's own range, then from each group's
        // range. Conditions are appended, not de-duplicated, so the same one may appear once from
        // the rule and once from a group.
        Map<String, List<MemberCondition>> res = Maps.newHashMapWithExpectedSize(1);
        if (parseDimRangeMap != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
                String dimNumber = entry.getKey();
                for (MemberCondition memberCondition : entry.getValue()) {
                    if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                        res.computeIfAbsent(entry.getKey(), v -> new ArrayList<>(4)).add(memberCondition);
                    }
                }
            }
        }
        // Group ids that have no loaded group, or groups with no condition info, add nothing.
        if (groupIds != null && examineGroupMap != null) {
            for (Long groupId : groupIds) {
                ExamineGroup examineGroup = examineGroupMap.get(groupId);
                if (examineGroup != null && examineGroup.getDimMemberRangeInfo() != null) {
                    Map<String, List<MemberCondition>> dimMemberRangeInfo = examineGroup.getDimMemberRangeInfo();
                    for (Map.Entry<String, List<MemberCondition>> entry : dimMemberRangeInfo.entrySet()) {
                        String dimNumber = entry.getKey();
                        for (MemberCondition memberCondition : entry.getValue()) {
                            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                                res.computeIfAbsent(entry.getKey(), v -> new ArrayList<>(4)).add(memberCondition);
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * 获取勾稽关系的目录id。
     *
     * @param dynamicObject dynamicObject
     * @return Set-Long
     */
    private Set<Long> getGroupIds(DynamicObject dynamicObject) {
        // Combines the single group reference with the multi-group entries; the set removes
        // repeats.
        Set<Long> groupIds = Sets.newHashSetWithExpectedSize(10);
        Long groupId = dynamicObject.getLong("group.id");
        DynamicObjectCollection mutiGroup = dynamicObject.getDynamicObjectCollection("mutigroup");
        // The single group id is added only when IDUtils treats it as non-empty.
        if (IDUtils.isNotEmptyLong(groupId)) {
            groupIds.add(groupId);
        }
        if (CollectionUtils.isNotEmpty(mutiGroup)) {
            for (DynamicObject object : mutiGroup) {
                // Multi-group ids are added as stored, with no emptiness check.
                groupIds.add(object.getLong("fbasedataid_id"));
            }
        }
        return groupIds;
    }

    /**
     * append range
     *
     * @param rangeDimInfo      rangeDimInfo
     * @param dimMemberRangeMap dimMemberRangeMap
     */
    private void appendInRange(Map<String, Set<String>> rangeDimInfo, Map<String, Set<String>> dimMemberRangeMap) {
        // Unions each dimension's members into the target. A missing dimension gets a new set
        // sized to the incoming one.
        for (Map.Entry<String, Set<String>> entry : dimMemberRangeMap.entrySet()) {
            rangeDimInfo.computeIfAbsent(entry.getKey(), v -> new HashSet<>(entry.getValue().size())).addAll(entry.getValue());
        }
    }

    //-------------------------------------examineGroup---------------------------------------------------------------------

    public List<ExamineGroup> listExamineGroupFromRedis(Long modelId) {
        // Follows the same cache-then-database pattern as listExamineFromRedis. An empty group
        // list is not cached.
        final String json = CacheServiceHelper.get(getExamineGroupCacheKey(modelId), String.class);
        List<ExamineGroup> examineDtos;
        if (StringUtils.isBlank(json)) {
            examineDtos = listExamineGroupFromDB(modelId);
            if (CollectionUtils.isNotEmpty(examineDtos)) {
                CacheServiceHelper.put(getExamineGroupCacheKey(modelId), JsonUtils.getJsonString(examineDtos));
            }
        } else {
            log.info("规则命中缓存");
            try {
                examineDtos = JsonUtils.readValue(json, new TypeReference<List<ExamineGroup>>() {
                });
            } catch (Exception e) {
                log.warn("序列化失败，从DB里再取一次", e);
                examineDtos = listExamineGroupFromDB(modelId);
            }

        }
        return examineDtos;
    }

    public Set<ExamineGroup> listExamineGroupByIds(Long modelId, Set<Long> ids) {
        List<ExamineGroup> examineGroups = listExamineGroupFromRedis(modelId);
        // ids must not be null; the result is a set with no defined order.
        return examineGroups.stream().filter(x -> ids.contains(x.getId())).collect(Collectors.toSet());
    }

    private List<ExamineGroup> listExamineGroupFromDB(Long modelId) {
        // Uses a full load, not the entity cache, so entry rows with each dimension's scope JSON
        // come back with the header.
        DynamicObject[] examineGroupObjects = BusinessDataServiceHelper.load("eb_examinecategory"
                , "id,name,code,model.id,businessmodel.id,parent.id,rangediminfo,entryentity.memberscopejson,entryentity.dimnumber"
                ,
                new QFilter("model", "=", modelId).toArray());
        // No stored groups gives an empty list, so callers never receive null.
        if (examineGroupObjects == null || examineGroupObjects.length == 0) {
            return new ArrayList<>(0);
        }
        List<ExamineGroup> examineGroups = new ArrayList<>(examineGroupObjects.length);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The member property cache is keyed by the model id read back from the model cache.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        for (DynamicObject examineGroupObject : examineGroupObjects) {
            ExamineGroup examineGroup = new ExamineGroup();
            // The group is listed before its fields are filled; it is the same object that the
            // code below fills.
            examineGroups.add(examineGroup);
            examineGroup.setId(examineGroupObject.getLong("id"));
            examineGroup.setNumber(examineGroupObject.getString("code"));
            examineGroup.setName(examineGroupObject.getString("name"));
            examineGroup.setModelId(examineGroupObject.getLong("model.id"));
            examineGroup.setParentId(examineGroupObject.getLong("parent.id"));
            examineGroup.setBizModelId(examineGroupObject.getLong("businessmodel.id"));
            // The raw range string is kept alongside the parsed per-dimension conditions built
            // below.
            examineGroup.setDimMemberRangeInfoStr(examineGroupObject.getString("rangediminfo"));
            Map<String, List<MemberCondition>> dimMemberRangeInfo = new LinkedHashMap<>(16);
            examineGroup.setDimMemberRangeInfo(dimMemberRangeInfo);

            DynamicObjectCollection entryEntity = examineGroupObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                for (DynamicObject object : entryEntity) {
                    String memberScopeJson = object.getString("memberscopejson");
                    String dimNumber = object.getString("dimnumber");
                    // Rows with empty JSON or an empty parsed list are left out. A later row for
                    // the same dimension replaces an earlier one.
                    if (StringUtils.isNotEmpty(memberScopeJson)) {
                        List<MemberCondition> members = ObjectSerialUtil.parseObject(memberScopeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {
                        }, new Feature[0]);
                        if (CollectionUtils.isNotEmpty(members)) {
                            dimMemberRangeInfo.put(dimNumber, members);
                        }

                    }
                }
            }
            // Must run after the conditions are collected, because it resolves them into member
            // sets.
            setExamineGroupRange(modelCache, memberPropCache, examineGroup);
        }


        return examineGroups;
    }

    /**
     * set examineRange
     */
    private void setExamineGroupRange(IModelCacheHelper modelCache, MemberPropCache memberPropCache, ExamineGroup examineGroup) {
        Map<String, Set<String>> dimMemberRangeMap = new LinkedHashMap<>(16);
        // Views come from the group's business model. A dimension with no view passes null to the
        // resolver.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(examineGroup.getBizModelId());
        Map<String, List<MemberCondition>> dimMemberRangeInfo = examineGroup.getDimMemberRangeInfo();
        for (Map.Entry<String, List<MemberCondition>> entry : dimMemberRangeInfo.entrySet()) {
            String dimNumber = entry.getKey();
            // Resolves each dimension's conditions into member numbers using the model cache and
            // property cache.
            Set<String> members = AnalyzeRangeUtils.analyzeMemberConditionToMember2(dimNumber, viewMap.get(dimNumber), entry.getValue(), modelCache, memberPropCache, null, false);
            // 如果为空，我们也需要
            dimMemberRangeMap.put(entry.getKey(), members);
        }
        examineGroup.setDimMemberRangeMap(dimMemberRangeMap);
    }

    /**
     * 根据examineIds查询关联模板id集合
     *
     * @param examineIds 勾稽id集合
     * @return <examineId, Set<templateId>>
     */
    public Map<Long, Set<Long>> getExamineDisTemplate(Collection<Long> examineIds) {
        // Empty input returns an immutable empty map without touching the database.
        if (CollectionUtils.isEmpty(examineIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> returnCollection = Maps.newHashMapWithExpectedSize(examineIds.size());
        // One placeholder per id, bound in the collection's iteration order.
        String tempSql = "select fid,fbasedataid from t_eb_examine_temp where fid in ("
                + SqlBatchUtils.getBatchParamsSql(examineIds.size()) + ") ";
        try (DataSet dataSet = DB.queryDataSet("query-examine-check-ref-report", BgBaseConstant.epm, tempSql, examineIds.toArray())) {
            for (Row row : dataSet) {
                Long examineId = row.getLong("fid");
                Long templateId = row.getLong("fbasedataid");
                // Each rule's template ids keep the order of the returned rows; rules with no rows
                // get no entry.
                returnCollection.computeIfAbsent(examineId, v -> Sets.newLinkedHashSet()).add(templateId);
            }
        }
        return returnCollection;
    }

    /**
     * 获取勾稽关系签名颜色
     *
     * @param examineNumbers 规则编码
     * @param modelId        模型Id
     * @return <number,signColor> <examineNumber，signColor>
     */
    public Map<String, String> getExamineSignColor(Set<String> examineNumbers, Long modelId) {
        // Null or empty numbers, or an empty model id, give an empty map. Numbers that match no
        // stored rule are simply absent.
        Map<String, String> examineSignColor = new HashMap<>(examineNumbers == null ? 0 : examineNumbers.size());
        if (CollectionUtils.isEmpty(examineNumbers) || IDUtils.isEmptyLong(modelId)) {
            return examineSignColor;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "in", examineNumbers);
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_examine",
                "remarkcolor,number", qFilter.toArray());
        if (objects != null && objects.size() > 0) {
            for (DynamicObject object : objects) {
                examineSignColor.put(object.getString("number"), object.getString("remarkcolor"));
            }
        }
        return examineSignColor;
    }

    /**
     * 是否存在维度成员范围信息
     */
    public boolean existDimMemberScope(Long examineCatalogId) {
        // Wraps the single id so both overloads share one query.
        Set<Long> examineCatalogIds = new HashSet<>(1);
        examineCatalogIds.add(examineCatalogId);
        return this.existDimMemberScope(examineCatalogIds);
    }

    public boolean existDimMemberScope(Set<Long> examineCatalogIds) {
        if (CollectionUtils.isEmpty(examineCatalogIds)) {
            return false;
        }
        // True when any of the given catalogs has non-blank rangediminfo. Empty input or a null
        // result gives false.
        QFilter qFilter = new QFilter("id", "in", examineCatalogIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_examinecategory", "id,rangediminfo", qFilter.toArray());
        if (query == null) {
            return false;
        }

        return query.stream().anyMatch(x -> StringUtils.isNotBlank(x.getString("rangediminfo")));
    }

    public boolean isLeaf(Long examineCatalogId) {
        // Returns true when at least one catalog has this id as its parent.
        QFilter qFilter = new QFilter("parent", "=", examineCatalogId);
        return QueryServiceHelper.exists("eb_examinecategory", qFilter.toArray());
    }

    public Set<String> getHasMemberScopeDim(Set<Long> examineCatalogIds) {
        Set<String> hasMemberScopeDim = new HashSet<>(16);
        if (CollectionUtils.isEmpty(examineCatalogIds)) {
            return hasMemberScopeDim;
        }
        // Lists every dimension, across all the given catalogs, whose stored scope JSON is not
        // blank; dimensions named by several catalogs appear once.
        String sql = "select fmemberscope,fdimnumber from t_eb_examine_memberscope where  fid in (" + StringUtils.join(examineCatalogIds, ",") + ");";
        DataSet ds = DB.queryDataSet("getHasMemberScopeDim", DBRoute.of("epm"), sql);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String memberScopeJson = row.getString("fmemberscope");
                if (StringUtils.isNotBlank(memberScopeJson)) {
                    hasMemberScopeDim.add(row.getString("fdimnumber"));
                }
            }
        } finally {
            // The DataSet is closed in finally so the connection is released even when reading a
            // row fails.
            if (ds != null) {
                ds.close();
            }
        }
        return hasMemberScopeDim;
    }

    /**
     * get EXAMINE_GROUP dim member scope
     */
    public Map<Long, Map<String, String>> getExamineGroupDimMemberScope(Set<Long> examineCatalogIds) {
        Map<Long, Map<String, String>> examineGroupDimMemberScope = new HashMap<>(16);
        if (CollectionUtils.isEmpty(examineCatalogIds)) {
            return examineGroupDimMemberScope;
        }
        // Builds, per catalog id, a map from dimension to display text. The parsed list's toString
        // has its outer brackets cut off, so "[a, b]" becomes "a, b".
        String sql = "select fid,fmemberscope,fdimnumber from t_eb_examine_memberscope where  fid in (" + StringUtils.join(examineCatalogIds, ",") + ");";
        DataSet ds = DB.queryDataSet("getExamineGroupDimMemberScope", DBRoute.of("epm"), sql);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long examineCatalogId = row.getLong("fid");
                String dimNumber = row.getString("fdimnumber");
                String memberScopeJson = row.getString("fmemberscope");
                if (StringUtils.isNotBlank(memberScopeJson)) {
                    List<MemberCondition> members = ObjectSerialUtil.parseObject(memberScopeJson, new com.alibaba.fastjson.TypeReference<List<MemberCondition>>() {
                    }, new Feature[0]);
                    // Catalogs whose scopes all parse to empty lists get no entry.
                    if (members.size() > 0) {
                        Map<String, String> dimMemberScope = examineGroupDimMemberScope.computeIfAbsent(examineCatalogId, e -> new LinkedHashMap<>(16));
                        String memberScopeShow = members.toString();
                        dimMemberScope.put(dimNumber, memberScopeShow.substring(1, memberScopeShow.length() - 1));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return examineGroupDimMemberScope;
    }

    /**
     * copy
     *
     * @param ids     ids
     * @param modelId modelId
     */
    public void copyExamine(Set<Long> ids, Long modelId) {
        // Every copy is built before anything is saved, so an id that cannot be loaded throws
        // before any insert.
        List<DynamicObject> copySchemes = new ArrayList<>(16);
        for (Object id : ids) {
            copySchemes.add(getCopyScheme(id, modelId));
        }

        // 保存方案
        SaveServiceHelper.save(copySchemes.toArray(new DynamicObject[0]));

        // 更新缓存
        clearExamineCache(modelId);
    }

    public DynamicObject getCopyScheme(Object id, Long modelId) {
        // The id is converted to a long and the full rule is loaded. A missing rule raises a
        // business error.
        Long pkId = ConvertUtils.toLong(id);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, "eb_examine");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取勾稽关系信息失败", "ExamineListPlugin_35", "epm-eb-formplugin", new Object[0]));
        }

        // 复制分录数据
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_examine");
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");
        // Copies every field except number and name, which get the copy suffix below.
        DynamicObjectUtils.copy(scheme, scheme_copy, ignoreKeys);

        // 生成新id
        long schemeId = DB.genGlobalLongId();
        // 编码和名称增加副本后缀
        String number = scheme.getString("number");
        // The suffix comes from getCopyIndex for this number, entity and model. Number and name
        // get the same suffix.
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, "eb_examine", modelId);
        String number_copy = number + indexStr;
        // Numbers are cut to 50 characters and names to 80. For example, a 49-character number
        // plus a 3-character suffix is 52 characters, cut to 50, which drops part of the suffix.
        if (number_copy.length() > 50) {
            number_copy = number_copy.substring(0, 50);
        }
        // 名称最多保留80
        String name_copy = scheme.getString("name") + indexStr;
        if (name_copy.length() > 80) {
            name_copy = name_copy.substring(0, 80);
        }
        scheme_copy.set("number", number_copy);
        scheme_copy.set("name", name_copy);

        scheme_copy.set("id", schemeId);
        // Status "0" means the copy is not among the rules that listExamineFromRedis loads, since
        // that path loads status "1".
        scheme_copy.set("status", "0");

        // Creator and modifier become the current user, and both dates take the same server time.
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        // 填充创建人、创建时间
        scheme_copy.set("creater", userId);
        scheme_copy.set("modifier", userId);
        scheme_copy.set("createdate", now);
        scheme_copy.set("modifydate", now);
        // The sync fields are reset only when the entity defines them, so the copy does not carry
        // the source's sync state.
        if (scheme_copy.containsProperty("syncstatus")) {
            // 复制时候同步状态置为空
            scheme_copy.set("syncstatus", "");
        }
        if (scheme_copy.containsProperty("syncdate")) {
            // 复制时候同步时间置为空
            scheme_copy.set("syncdate", null);
        }
        if (scheme_copy.containsProperty("syncmainnumber")) {
            // 复制时候同步主编码置为空
            scheme_copy.set("syncmainnumber", "");
        }
        return scheme_copy;
    }

    /**
     * 根据模型获取模板名称
     *
     * @return <tempId, tempName>
     */
    public Map<Long, String> getTemplateInfoMap(Long model) {

        // Maps template id to name for every template of the model. The stream collector gives a
        // HashMap, so no order is kept.
        DynamicObject[] templateInfo = BusinessDataServiceHelper.load("eb_templateentity",
                "id,name", new QFilter("model", "=", model).toArray());
        if (templateInfo == null) {
            return new LinkedHashMap<>(16);
        } else {
            return Arrays.asList(templateInfo)
                    .stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("name")));
        }
    }

    /**
     * get business model id
     */
    private Long getBizModelIdByGroup(Set<Long> groupIds, Map<Long, ExamineGroup> examineGroupMap) {
        // The first group id, in set iteration order, that has a loaded group decides the business
        // model. With no match, 0L is returned.
        if (CollectionUtils.isNotEmpty(groupIds) && examineGroupMap != null && examineGroupMap.size() > 0) {
            for (Long groupId : groupIds) {
                ExamineGroup examineGroup = examineGroupMap.get(groupId);
                if (examineGroup != null) {
                    return examineGroup.getBizModelId();
                }
            }
        }
        return 0L;
    }
}
