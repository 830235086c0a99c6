/*
 * Holds the state shared while business rules are queried: the model id, the model and
 * member-property caches, a view id per dimension, the rule DTOs and maps of left- and right-side
 * members keyed by Long. Its one piece of logic turns a dimension plus a member condition into a
 * set of member numbers, either by property value or by member range. Each result is memoised in a
 * per-instance map under a string key, so repeated conditions resolve once per context. The model
 * cache, property cache and view map must be set before any lookup, since the resolver reads all
 * three.
 */
package kd.epm.eb.olap.impl.bizrule.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * 查询上下文
 */
public class QueryRuleDtoBizContext {

    private Long modelId;
    private IModelCacheHelper modelCache;
    /**
     * Memoised member-number sets keyed by the string from buildCacheKey; nothing in this class
     * removes entries, so they last as long as the context.
     */
    private Map<String,Set<String>> pubMemberCache=new HashMap<>(16);
    //表单成员对象(缓存)
    private MemberPropCache memberPropCache;
    //视图信息
    private Map<String/*dimNumber*/, Long /*viewId*/> viewMap;
    //公式信息
    private List<RuleDto> dtos;
    /**
     * Only stored and returned here; no method of this class reads it.
     */
    private CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum;
    //存储支持动态成员的左值成员
    private Map<Long, List<FormulaMemberDto>> leftMemberObjs = new HashMap<>(16);
    //存储支持动态成员的右值成员
    private Map<Long, List<RuleRightItemDto>> rightMemberObjs = new HashMap<>(16);


    /**
     * Leaves the caches and viewMap null, so the setters must be called before getPubMemberCache.
     */
    public QueryRuleDtoBizContext() {
    }

    public QueryRuleDtoBizContext(Long modelId, IModelCacheHelper modelCache, MemberPropCache memberPropCache){
        this.modelId = modelId;
        this.modelCache = modelCache;
        this.memberPropCache = memberPropCache;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public MemberPropCache getMemberPropCache(){
        return memberPropCache;
    }

    public void setMemberPropCache(MemberPropCache memberPropCache){
        this.memberPropCache = memberPropCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<Long, List<FormulaMemberDto>> getLeftMemberObjs() {
        return leftMemberObjs;
    }

    public void setLeftMemberObjs(Map<Long, List<FormulaMemberDto>> leftMemberObjs) {
        this.leftMemberObjs = leftMemberObjs;
    }

    public Map<Long, List<RuleRightItemDto>> getRightMemberObjs() {
        return rightMemberObjs;
    }

    public void setRightMemberObjs(Map<Long, List<RuleRightItemDto>> rightMemberObjs) {
        this.rightMemberObjs = rightMemberObjs;
    }

    public List<RuleDto> getDtos() {
        return dtos;
    }

    public void setDtos(List<RuleDto> dtos) {
        this.dtos = dtos;
    }

    public CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum() {
        return customAttributeRelationTypeEnum;
    }

    public void setCustomAttributeRelationTypeEnum(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum){
        this.customAttributeRelationTypeEnum = customAttributeRelationTypeEnum;
    }

    /**
     * 按维度、成员编码和范围级次取成员编码集合（带缓存）
     * @param dimNumber
     * @param memberNumber
     * @param rangeIndex 范围级次
     * @return
     */
    public Set<String> getPubMemberCache(String dimNumber, String memberNumber, int rangeIndex){
        // The level index becomes the condition's range string, e.g. 3 becomes "3", which the
        // member branch later parses back with Integer.parseInt.
        return getPubMemberCache(dimNumber,new MemberCondition(memberNumber, String.valueOf(rangeIndex)));
    }
    public Set<String> getPubMemberCache(String dimNumber, MemberCondition memberCondition){
        // range is read only in the non-property branch below.
        String memberNumber = memberCondition.getNumber(),range = memberCondition.getRange();
        // For dimension "Entity", member "A" and range "10", the key is "cache`Entity#memb#A#10".
        String cacheKey = buildCacheKey(dimNumber, "memb", memberNumber, String.valueOf(memberCondition.getRange()));
        // Property conditions use kind "prop" and the long number instead, so they never share an
        // entry with a plain member condition.
        if ( memberCondition.isProp()){
            cacheKey = buildCacheKey(dimNumber, "prop", memberCondition.getLongnumber(), String.valueOf(memberCondition.getRange()));
        }
        // Only the key matters; property conditions are keyed by their long number, so conditions
        // with different long numbers get separate cached sets.
        return pubMemberCache.computeIfAbsent(cacheKey, (v)->{
            // Null when the dimension has no view entry; the value is passed on to the cache
            // lookups as is.
            Long viewId = viewMap.get(dimNumber);
            if ( memberCondition.isProp()){
                // The property value is looked up under "dimNumber!longNumber", joined with an
                // exclamation mark.
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(String.join("!",dimNumber,memberCondition.getLongnumber()));
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache,memberPropCache,viewId,customPropertyValue);
                return propMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            }else {
                // If range does not parse as an int, the NumberFormatException propagates and
                // computeIfAbsent stores nothing for the key.
                List<Member> member = modelCache.getMemberIncludeCosmic(dimNumber, viewId, memberNumber, Integer.parseInt(range));
                return member.stream().filter(e -> {
                    // 自定义属性关联的时候起点成员需要返回回来，如果规则中设置跳过走跳过配置
                    if (e.getNumber().equals(memberNumber)) {
                        return true;
                    }
                    // This runs only after the start-member check, so a start member whose
                    // aggregation sign is SKIP is still returned while other SKIP members are
                    // dropped.
                    if (AggOprtEnum.SKIP.getSign().equals(e.getAggType())) {
                        return false;
                    }
                    return true;
                }).map(BaseCache::getNumber).collect(Collectors.toSet());

            }
        });
    }

    /**
     * Joins the parts with a backtick prefix and '#' separators; the member part is the member
     * number or the property long number.
     */
    private String buildCacheKey(String dimNumber, String type, String memberNumber, String rangeEnum){
        return "cache`"+dimNumber+"#"+type+"#"+memberNumber+'#'+rangeEnum;
    }
}
