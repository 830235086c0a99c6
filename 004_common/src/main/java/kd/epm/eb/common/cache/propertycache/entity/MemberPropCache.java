/*
 * Holds one model's custom member properties, their values and the links from members to values,
 * and answers lookups in both directions. Properties and values are indexed by id when
 * constructed. Two string-keyed maps come from the caller; both are keyed by dimension, property
 * and value numbers joined with "!". One maps a key to its value, the other to the set of member
 * numbers referencing it. Dimension and member objects come from a model cache helper, fetched by
 * model id on first need and then reused. Relation lookups scan the relation list; number lookups
 * read the string maps.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.model.IBaseData;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.MapUtils;

public class MemberPropCache {

	private Long modelId;
	private String versionId;
	private IModelCacheHelper modelCache;
	/**
	 * Built by toMap; an immutable empty map when the constructor got a null or empty list.
	 */
	private Map<Long, CustomProperty> properties;
	private Map<Long, CustomPropertyValue> propertyValues;
	/**
	 * Stored as given, without copying into a map; every relation-based lookup streams over it, so
	 * those lookups need it non-null.
	 */
	private List<CustomPropRelation> propRelations;

	private Map<String,CustomPropertyValue> propertyValueMap; //属性值DimNumber!PropNumber!PropValueNumber=》CustomPropertyValue
	/**
	 * Same keys as propertyValueMap; each value is the set of member numbers that reference that
	 * property value.
	 */
	private Map<String, Set<String>> propertyValueRefMemberMap;

	/**
	 * Leaves every field null; the lookup methods read the maps directly.
	 */
	public MemberPropCache() {
	}

	/**
	 * versionId is not set here and must be supplied through setVersionId if callers need it.
	 */
	public MemberPropCache(Long modelId,List<CustomProperty> properties, List<CustomPropertyValue> propertyValues,
						   List<CustomPropRelation> propRelations,
						   Map<String,CustomPropertyValue> propertyValueMap,
						   Map<String, Set<String>> propertyValueRefMemberMap) {
		this.properties = toMap(properties);
		this.propertyValues = toMap(propertyValues);
		this.modelId = modelId;
		this.propRelations = propRelations;
		this.propertyValueMap = propertyValueMap;
		this.propertyValueRefMemberMap = propertyValueRefMemberMap;
	}

	/**
	 * Indexes items by their IBaseData id and drops items that do not implement IBaseData. A later
	 * item with the same id replaces an earlier one, so two values with id 5 leave one entry, the
	 * later. The raw return type lets one helper fill both typed fields.
	 */
	private <K, V> Map toMap(List<V> collection) {
		if (collection == null || collection.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, V> map = Maps.newHashMapWithExpectedSize(collection.size());
		for (V v : collection) {
			if (v instanceof IBaseData) {
				map.put(((IBaseData) v).getId(), v);
			}
		}
		return map;
	}

	/**
	 * The first call resolves the helper from modelId, so modelId must be set before any
	 * dimension-based lookup.
	 */
	private IModelCacheHelper getModelCache() {
		if (modelCache == null) {
			modelCache = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCache;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public Long getModelId() {
		return modelId;
	}

	public Map<Long, CustomProperty> getProperties() {
		return properties;
	}

	public Map<String, CustomPropertyValue> getPropertyValueMap() {
		return propertyValueMap;
	}

	public Map<String, Set<String>> getPropertyValueRefMemberMap() {
		return propertyValueRefMemberMap;
	}

	/**
	 * Returns null for an id not in the cache.
	 */
	public CustomProperty getProperty(Long props) {
		return properties.get(props);
	}

	/**
	 * Keeps the input iteration order and skips unknown ids, so ids [1, 9] with only 1 cached give
	 * a one-element list.
	 */
	public List<CustomProperty> getProperty(Collection<Long> propIds) {
		if (propIds == null || propIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<CustomProperty> props = new ArrayList<>(propIds.size());
		propIds.stream().filter(propId -> properties.containsKey(propId))
				.forEach(propId -> props.add(properties.get(propId)));
		return props;
	}

	/**
	 * Resolves the dimension by number, then scans all properties for one with that dimension id
	 * and number. The first match in map iteration order wins; no match gives null.
	 */
	public CustomProperty getProperty(String dimNumber, String propNum) {
		if (dimNumber == null || propNum == null)
			return null;
		IModelCacheHelper modelCache = getModelCache();
		Dimension dimension = modelCache.getDimension(dimNumber);
		for (CustomProperty property : this.properties.values()) {
			if (dimension.getId().equals(property.getDimId()) && propNum.equals(property.getNumber())) {
				return property;
			}
		}
		return null;
	}

	public CustomPropertyValue getPropertyValue(Long propValueId) {
		return propertyValues.get(propValueId);
	}

	public List<CustomPropertyValue> getPropertyValue(Collection<Long> propValueIds) {
		if (propValueIds == null || propValueIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<CustomPropertyValue> props = new ArrayList<>(propValueIds.size());
		propValueIds.stream().filter(propValueId -> propertyValues.containsKey(propValueId))
				.forEach(propValueId -> props.add(propertyValues.get(propValueId)));
		return props;
	}

	/**
	 * 获取自定义属性值
	 * @param dimNumber 维度编码
	 * @param propNum 属性编码
	 * @param propValueNum 属性值编码
	 * @return 自定义属性值
	 */
	public CustomPropertyValue getPropertyValue(String dimNumber, String propNum, String propValueNum) {
		// The key is built as "A!B!C" for parts A, B and C; String.join turns a null part into the
		// text "null", which will not match a real key.
		return propertyValueMap.get(String.join("!", dimNumber, propNum, propValueNum));
	}

	/**
	 * 根据属性值编码获取属性值
	 * @param customPropertyValueLongNumberString 属性值完整编码
	 * @return 属性值
	 */
	public CustomPropertyValue getPropertyValue(String customPropertyValueLongNumberString) {
		// The argument must already be the full joined key as stored in propertyValueMap.
		return propertyValueMap.get(customPropertyValueLongNumberString);
	}

	/**
	 * Scans every reference entry for one whose member set contains memNumber and whose key starts
	 * with "dim!prop!". The trailing "!" keeps property P1 from matching keys of property P10. The
	 * first match in map iteration order is returned.
	 */
	public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, String propNum, String memNumber) {
		if (dimNumber == null || propNum == null || memNumber == null)
			return null;
        for (Map.Entry<String, Set<String>> entry : propertyValueRefMemberMap.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            if (value.contains(memNumber) && key.startsWith(dimNumber + "!" + propNum + "!")) {
                return propertyValueMap.get(key);
            }
        }
        return null;
	}

	/**
	 * Linear scan over all cached properties; the id is compared with equals, so boxed Long values
	 * compare by value.
	 */
	public List<CustomProperty> getPropertiesByDim(Long dimensionId) {
		return properties.values().stream().filter(e -> e.getDimId().equals(dimensionId)).collect(Collectors.toList());
	}

	/**
	 * The dimension number must resolve in the model cache, since its id is read without a null
	 * check.
	 */
	public List<CustomProperty> getPropertiesByDim(String dimensionNumber) {
		IModelCacheHelper modelCache = getModelCache();
		Dimension dimension = modelCache.getDimension(dimensionNumber);
		return getPropertiesByDim(dimension.getId());
	}

	public Map<Long, CustomPropertyValue> getPropertyValues() {
		return propertyValues;
	}

	/**
	 * An id that IDUtils.isNull rejects gives an empty list; values with no property are skipped.
	 */
	public List<CustomPropertyValue> getPropertyValuesByProp(Long propId) {
		if (IDUtils.isNull(propId)) {
			return Collections.emptyList();
		}
		return getPropertyValues().values().stream()
				.filter(e -> e.getProp() != null && propId.equals(e.getProp().getId()))
				.collect(Collectors.toList());
	}

	/**
	 * Collects the dimension's properties into a set, then keeps values whose property is in it.
	 * Membership relies on CustomProperty equality.
	 */
	public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId) {
		if (IDUtils.isNull(dimId)) {
			return Collections.emptyList();
		}
		Set<CustomProperty> collect = properties.values().stream().filter(e -> dimId.equals(e.getDimId()))
				.collect(Collectors.toSet());
		return propertyValues.values().stream().filter(e -> collect.contains(e.getProp())).collect(Collectors.toList());
	}

	/**
	 * Gathers the value ids linked to the member; the set removes duplicate relations.
	 * getPropertyValue then drops ids that are not cached.
	 */
	public List<CustomPropertyValue> getPropValuesByMember(Long memberId) {
		if (IDUtils.isNull(memberId)) {
			return Collections.emptyList();
		}
		Set<Long> propValueIds = getPropRelations().stream().filter(p -> memberId.equals(p.getMemberId()))
				.map(CustomPropRelation::getPropValueId).collect(Collectors.toSet());
		return getPropertyValue(propValueIds);
	}

	/**
	 * Finds the member by number in the dimension with that id, then delegates to the id-based
	 * lookup.
	 */
	public List<CustomPropertyValue> getPropValuesByMember(Long dimensionId, String memNumber) {
		if (dimensionId == null || memNumber == null)
			return Collections.emptyList();
		IModelCacheHelper modelCache = getModelCache();
		Dimension dimension = modelCache.getDimension(dimensionId);
		Member member = dimension.getMember(memNumber);
		return getPropValuesByMember(member.getId());
	}

	/**
	 * Concatenates results per value id without removing duplicates. If ids [7, 8] both link
	 * member M, M appears twice.
	 */
	public List<Member> getMembersByPropValues(Long dimensionId, List<Long> propValueIds) {
		if (propValueIds == null || propValueIds.isEmpty())
			return Collections.emptyList();
		List<Member> members = new ArrayList<>(propValueIds.size());
		for (Long propValueId : propValueIds)
			members.addAll(this.getMembersByPropValues(dimensionId, propValueId));
		return members;
	}

	/**
	 * Drops members whose number ends with "._inv".
	 */
	public List<Member> getMembersByPropValuesNotWithCosmic(Long dimensionId, Long propValueId) {
		List<Member> members = getMembersByPropValues(dimensionId, propValueId);
		if (members == null)
			return Collections.emptyList();
		return members.stream().filter(e -> !e.getNumber().endsWith("._inv"))
				.collect(Collectors.toList());
	}

	/**
	 * Member ids come from a scan of the relation list; the dimension resolves them and a null
	 * result becomes an empty list. Unlike the view overload, "._inv" members are kept.
	 */
	public List<Member> getMembersByPropValues(Long dimensionId, Long propValueId) {
		if (dimensionId == null || propValueId == null)
			return Collections.emptyList();
		Set<Long> memberIds = getPropRelations().stream().filter(p -> propValueId.equals(p.getPropValueId()))
				.map(CustomPropRelation::getMemberId).collect(Collectors.toSet());
		IModelCacheHelper modelCache = getModelCache();
		Dimension dimension = modelCache.getDimension(dimensionId);
		List<Member> members = dimension.getMemberByIds(memberIds);
		if (members == null)
			return Collections.emptyList();
		return members;
	}

	/**
	 * If viewId names a view of the dimension, members are resolved in that view; otherwise the
	 * whole dimension is used. Either way "._inv" members are then removed.
	 */
	public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propValueId) {
		if (dimensionId == null || propValueId == null)
			return Collections.emptyList();
		Set<Long> memberIds = getPropRelations().stream().filter(p -> propValueId.equals(p.getPropValueId()))
				.map(CustomPropRelation::getMemberId).collect(Collectors.toSet());
		IModelCacheHelper modelCache = getModelCache();
		Dimension dimension = modelCache.getDimension(dimensionId);
		View view = dimension.getView(viewId);
		List<Member> members = (view != null) ? view.getMemberByIds(memberIds) : dimension.getMemberByIds(memberIds);
		if (members == null) {
			return Collections.emptyList();
		}
		return members.stream().filter(e -> !e.getNumber().endsWith("._inv"))
				.collect(Collectors.toList());
	}

	public List<CustomPropRelation> getPropRelations() {
		return propRelations;
	}

	/**
	 * Returns null when the value id is not cached or the value has no property; otherwise
	 * rebuilds the number key from the value's own property number.
	 */
	public Set<String> getRefMemberNums(String dimNum, Long propValId) {
		CustomPropertyValue propertyValue = getPropertyValue(propValId);
		if (propertyValue == null || propertyValue.getProp() == null) {
			return null;
		}
		return getRefMembers(dimNum, propertyValue.getProp().getNumber(), propertyValue.getNumber());
	}

	/**
	 * 根据属性编码和属性值编码得到关联的成员编码
	 */
	public Set<String> getRefMembers(String dimNumber, String propNumber, String propValueNumber) {
		// MapUtils.isEmpty covers a null map, giving an empty set; a key missing from a non-empty
		// map gives null instead.
		if (MapUtils.isEmpty(propertyValueRefMemberMap)) {
			return Collections.emptySet();
		}
		return propertyValueRefMemberMap.get(dimNumber + "!" + propNumber + "!" + propValueNumber);
	}

	/**
	 * 根据属性值完整编码获取关联到的成员编码
	 * @param dimNumber 维度编码
	 */
	public Set<String> getRefMembersByLongNumber(String dimNumber, String longNumber) {
		// longNumber holds the property and value part of the key; only the dimension number and
		// "!" are prefixed. No empty-map check is made here.
		return propertyValueRefMemberMap.get(dimNumber + "!" + longNumber);
	}

	/**
	 * 根据属性字符串查找对应的成员
	 *
	 * @param modelCacheHelper 模型缓存助手
	 * @param memberPropCache  成员属性缓存对象
	 * @param dimensionNumberString   维度号码字符串
	 * @param customPropertyNumberString   自定义属性号码字符串
	 * @param customPropertyValueNumberString 自定义属性值号码字符串
	 * @return 符合条件的成员列表
	 */
	public static List<Member> getMembersByPropValues(IModelCacheHelper modelCacheHelper,
													  MemberPropCache memberPropCache,
													  Long viewIdLong,
													  String dimensionNumberString,
													  String customPropertyNumberString,
													  String customPropertyValueNumberString) {
		// Either helper being null gives an empty list rather than an exception.
		if (modelCacheHelper == null || memberPropCache == null) {
			return Collections.emptyList();
		}
		Map<String, Set<String>> propertyValueRefMemberMap = memberPropCache.getPropertyValueRefMemberMap();

		// A key with no reference entry returns an empty list before the dimension is resolved.
		Set<String> memberNumberStringSet = propertyValueRefMemberMap.get(String.join("!", dimensionNumberString,
				customPropertyNumberString,
				customPropertyValueNumberString));
		if (memberNumberStringSet == null) {
			return Collections.emptyList();
		}
		Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);

		// Each member number is resolved within the given view; numbers that resolve to null are
		// dropped.
		return memberNumberStringSet.stream()
				.map(item -> dimension.getMember(viewIdLong, item))
				.filter(Objects::nonNull).collect(Collectors.toList());
	}


	/**
	 *根据属性字符串查找对应的成员
	 * @param modelCacheHelper      //模型缓存助手
	 * @param memberPropCache       //成员属性缓存对象
	 * @param viewIdLong        //多视图id
	 * @param customPropertyValue   //自定义属性值
	 */
	public static List<Member> getMembersByPropValues(IModelCacheHelper modelCacheHelper,
													  MemberPropCache memberPropCache,
													  Long viewIdLong,
													  CustomPropertyValue customPropertyValue) {
		// Derives the dimension number from the property's dimension id, then reuses the
		// string-key overload with the property and value numbers.
		if (customPropertyValue == null || customPropertyValue.getProp() == null) {
			return Collections.emptyList();
		}
		Dimension dimension = modelCacheHelper.getDimension(customPropertyValue.getProp().getDimId());
		return getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, dimension.getNumber(), customPropertyValue.getProp().getNumber(), customPropertyValue.getNumber());
	}


	/**
	 *根据属性字符串查找对应的成员
	 * @param memberPropCache       //成员属性缓存对象
	 * @param customPropertyValueLongNumberString // 属性编码长字符串
	 */
	public static Set<String> getMembersByPropValues(MemberPropCache memberPropCache,
													  String customPropertyValueLongNumberString) {
		// The caller must pass the full joined key; a missing key returns null, an empty or null
		// map an empty set.
		Map<String, Set<String>> propertyValueRefMemberMap = memberPropCache.getPropertyValueRefMemberMap();
		if (MapUtils.isEmpty(propertyValueRefMemberMap)) {
			return Collections.emptySet();
		}
		return propertyValueRefMemberMap.get(customPropertyValueLongNumberString);
	}

	/**
	 *根据属性值完整编码查找对应的属性值
	 * @param memberPropCache       //成员属性缓存对象
	 * @param customPropertyValueLongNumberString // 属性编码长字符串
	 * @return 属性值
	 */
	public static CustomPropertyValue getCustomPropertyValue(MemberPropCache memberPropCache,
													  String customPropertyValueLongNumberString) {
		// Delegates to the instance lookup on propertyValueMap by full key.
		return memberPropCache.getPropertyValue(customPropertyValueLongNumberString);
	}

	/**
	 *根据属性值ID查找对应的属性值实体
	 * @param memberPropCache       成员属性缓存对象
	 * @param customPropertyValueId 属性值ID
	 * @return 属性值实体
	 */
	public static CustomPropertyValue getCustomPropertyValue(MemberPropCache memberPropCache,
													  Long customPropertyValueId) {
		// Delegates to the id-keyed lookup; unknown ids give null.
		return memberPropCache.getPropertyValue(customPropertyValueId);
	}
}
