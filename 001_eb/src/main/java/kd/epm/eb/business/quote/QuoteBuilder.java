/*
 * Turns referenced dimension members into MemberQuoteDao records and assembles CheckQuote
 * requests. The two list-building overloads walk each dimension's items. Ordinary numbers resolve
 * to member ids through the model cache, and numbers starting with '@' are collected per dimension
 * as variables. Those variables are then resolved in one cached load of eb_periodvariable, giving
 * one VARIABLE quote per dimension. The scoped overload also keeps each member's range, turns
 * property items into attribute-value quotes and records the period offsets written after a
 * variable. buildView emits one VIEW quote per view id, and the CheckQuote overloads all end in a
 * CheckQuote constructor, defaulting the view id to 0 and the type to MEMBER.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class QuoteBuilder {

    /**
     * 构建引用关系
     *
     * @param quoteMembers 引用成员，key为维度编码，value为成员编码集合
     * @param quoteMembersByScope 按维度编码分组的范围成员
     */
    public static List<MemberQuoteDao> build(@NotNull Long modelId, @NotNull Long datasetId, Map<String, Collection<String>> quoteMembers,Map<String, Collection<Member>> quoteMembersByScope,
                                             @NotNull MemberQuoteResourceEnum resource, @NotNull Long resourceId, IModelCacheHelper modelCacheHelper) {
        // Only the keys of quoteMembers are read in this overload; each dimension's items come
        // from quoteMembersByScope. Without a model object in the cache nothing is resolved and
        // the result is empty.
        if (modelCacheHelper.getModelobj() == null) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = Lists.newLinkedList();

        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
        //是否是变量
        boolean hasVariable = false;

		//期间偏移扩展信息，期间维、年时间维提取出来
		Map<String, Set<String>> periodVarExtMap = new HashMap<>();
		// Variable numbers per dimension, each mapped to every range it was quoted with. This is
		// filled in the first loop and matched against the loaded variables afterwards.
		Map<String, Map<String, Set<Integer>>> dimVarNumberRangeMap = Maps.newHashMapWithExpectedSize(dimensionMap.size());
        // Union of variable numbers over all dimensions, used as the single IN filter of the
        // variable load.
        Set<String> allVarNumbers = Sets.newHashSetWithExpectedSize(64);
        for (Map.Entry<String, Collection<String>> entry : quoteMembers.entrySet()) {
            String dimensionNumber = entry.getKey();
            Dimension dimension = dimensionMap.get(dimensionNumber);
            // Dimensions unknown to the model are skipped and get no quote.
            if (dimension == null) {
                continue;
            }
			Collection<Member> members = quoteMembersByScope.get(dimensionNumber);
			boolean hasPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber) || SysDimensionEnum.Year.getNumber().equals(dimensionNumber);
            Set<Long> memberIds = Sets.newLinkedHashSet();
			Set<String> propValueLongNums = Sets.newLinkedHashSet();
            //key:成员id  value:成员范围
            Map<Long, Set<Integer>> memberRangeMap = Maps.newLinkedHashMap();
            // For the Entity dimension with no scope members, the quote falls back to the member
            // whose number equals the dimension number, with no range entry.
            if (CollectionUtils.isEmpty(members) && StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimensionNumber)) {
                //没有范围成员时取Entity成员
                kd.epm.eb.common.cache.impl.Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
                memberIds.add(entityMember.getId());
            }else{
				for (Member memberItem : members) {
                    String memberNumber = memberItem.getNumber();
                    int range = memberItem.getRange();
                    // A leading '@' marks a variable; an empty number is not one and falls through
                    // to the member lookup.
                    if (memberNumber.length() > 0 && memberNumber.charAt(0) == '@') {
                        hasVariable = true;
                        if (hasPeriod) {
                            // Period and year variables are split at '+', '-' or space. For
                            // "@P-2", varStr is ["@P", "2"] and minusIndex is 2, so base "@P" gets
                            // offset "-2"; "@P+1" gives offset "1". Offsets are keyed by variable
                            // number alone, so one variable used in both period dimensions shares
                            // a single offset set.
                            String[] varStr = memberNumber.split("[+\\- ]");
							int minusIndex = memberNumber.indexOf('-');
                            memberNumber = varStr[0];
                            if (varStr.length > 1) {
								String offset = varStr[1];
								if(minusIndex > 0){
									offset = "-" + varStr[1];
								}
								Set<String> extInfo = periodVarExtMap.computeIfAbsent(memberNumber, f->Sets.newLinkedHashSet());
								extInfo.add(offset);
                            }
                        }
                    }
                    // Ranges are stored under the base number, so "@P-2" quoted with range 0 and
                    // "@P+1" with range 1 leave {0, 1} under "@P".
                    if (hasVariable) {
						Map<String, Set<Integer>> varNumberRangeMap = dimVarNumberRangeMap.computeIfAbsent(dimensionNumber, f -> Maps.newHashMapWithExpectedSize(32));
                        Set<Integer> integers = varNumberRangeMap.computeIfAbsent(memberNumber, t -> new HashSet<>(16));
                        integers.add(range);
                        allVarNumbers.add(memberNumber);
				} else if (RangeF7PropertyCataEnum.Property.getIndex().equals(memberItem.getType())) {
					propValueLongNums.add(memberItem.getLongNumber());
                    } else {
                        // Numbers not found in the dimension are dropped silently; found ones
                        // collect every range they were quoted with under the member id.
                        kd.epm.eb.common.cache.impl.Member member = dimension.getMember(memberNumber);
                        if (member != null) {
                            memberIds.add(member.getId());
                            Set<Integer> integers = memberRangeMap.computeIfAbsent(member.getId(), t -> new HashSet<>(16));
                            integers.add(memberItem.getRange());
                        }
                    }
                    // The flag is per item; resetting it keeps one variable from turning the
                    // following plain members into variables.
                    hasVariable = false;
                }
            }

            // One MEMBER quote per dimension holds all resolved ids together with their ranges.
            if (CollectionUtils.isNotEmpty(memberIds)) {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, resource, resourceId, memberRangeMap));
            }
			if (CollectionUtils.isNotEmpty(propValueLongNums)) {
					MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
					List<CustomPropertyValue> propertyValues = memberPropCache.getPropertyValuesByDim(dimension.getId());
					if (propertyValues != null && propertyValues.size() > 0) {
						Set<String> propValueLongNumsFilter =  new HashSet<>(propValueLongNums);
						// A property value matches when its property number and value number
						// joined by '!' equal a collected long number. For example, property "A"
						// with value "x" matches "A!x".
						Set<Long> propValueIds = propertyValues.stream()
								.filter(e -> propValueLongNumsFilter.contains(e.getProp().getNumber() + "!" + e.getNumber()))
								.map(CustomPropertyValue::getId).collect(Collectors.toSet());
						if (propValueIds != null && propValueIds.size() > 0) {
							quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(),
									propValueIds, MemberTypeEnum.ATTRIBUTEVALUE, resource, resourceId));
                        }
                    }
                }
        }

        // 维度对应的变量都收集完成，需要查变量
		if (!dimVarNumberRangeMap.isEmpty()) {
			// Variable id to ranges. This one map is shared by every VARIABLE quote built below,
			// so each of those quotes carries the ranges of all matched variables.
			Map<Long, Set<Integer>> varMemberRangeMap = Maps.newLinkedHashMap();
			Map<String, Set<Long>> dimVarIds = Maps.newHashMapWithExpectedSize(dimVarNumberRangeMap.size());
			Map<Long, Map<String, String>> memVarExtMap = Maps.newHashMapWithExpectedSize(dimVarNumberRangeMap.size());
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("number", "in", allVarNumbers);
            // One cached load resolves all variable numbers of the model at once. A loaded
            // variable is kept only if its own dimension quoted that number, since the same number
            // can exist under another dimension.
            Map<Object, DynamicObject> variables = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                    "id, number, dimension.number", builder.toArray());
            for (DynamicObject variable : variables.values()) {
                String dimensionNumber = variable.getString("dimension.number");
					Map<String, Set<Integer>> varNumberRangeMap = dimVarNumberRangeMap.get(dimensionNumber);
					if (varNumberRangeMap != null && varNumberRangeMap.containsKey(variable.getString("number"))) {
						Set<Long> varIds = dimVarIds.computeIfAbsent(dimensionNumber, f -> Sets.newHashSetWithExpectedSize(32));
                    varIds.add(variable.getLong("id"));

							Set<Integer> ranges = varMemberRangeMap.computeIfAbsent(variable.getLong("id"), t -> new HashSet<>(16));
							ranges.addAll(varNumberRangeMap.get(variable.getString("number")));
                }
				// Offsets are attached per variable id when PeriodLeadUtils counts the dimension
				// as a period one. Several offsets of one variable are joined with ';', e.g.
				// "-2;1".
				if (PeriodLeadUtils.hasPeriodDim(dimensionNumber) && periodVarExtMap.containsKey(variable.getString("number"))) {
					Map<String, String> varExtMap = memVarExtMap.computeIfAbsent(variable.getLong("id"), f -> Maps.newHashMap());
					Set<String> extInfo = periodVarExtMap.get(variable.getString("number"));
					// 将期间扩展信息(后延数)按特定的分隔符拼接起来
					varExtMap.put("offset", kd.epm.eb.common.utils.StringUtils.join(extInfo,';'));
                }
            }

			if (!dimVarIds.isEmpty()) {
				for (Map.Entry<String, Set<Long>> varEntry : dimVarIds.entrySet()) {
                    Dimension dimension = dimensionMap.get(varEntry.getKey());
                    if (dimension == null)
                        continue;

					// Variable quotes carry dataset id 0 and the whole shared range and offset
					// maps, not a per-dimension slice.
					MemberQuoteDao quote = new MemberQuoteDao(modelId, Long.valueOf(0), dimension.getId(),
							varEntry.getValue(), resource, resourceId, varMemberRangeMap);

                    quote.setMemberType(MemberTypeEnum.VARIABLE);

					// 对于期间维度增加扩展信息
					if (!memVarExtMap.isEmpty()) {
						quote.setExtInfo(memVarExtMap);
					}
                    quotes.add(quote);
                }
            }
        }

        return quotes;
    }

    public static List<MemberQuoteDao> build(@NotNull Long modelId, @NotNull Long datasetId, Map<String, Collection<String>> quoteMembers,
			@NotNull MemberQuoteResourceEnum resource, @NotNull Long resourceId, IModelCacheHelper modelCache) {
        if (modelCache.getModelobj() == null) {
            return Collections.emptyList();
        }

        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();

        //是否是变量
        boolean hasVariable = false;
        Map<String, Set<String>> dimVarNumbers = Maps.newHashMapWithExpectedSize(dimensionMap.size());
        Set<String> allVarNumbers = Sets.newHashSetWithExpectedSize(64);
        for (Map.Entry<String, Collection<String>> entry : quoteMembers.entrySet()) {
            String dimensionNumber = entry.getKey();
            Dimension dimension = dimensionMap.get(dimensionNumber);
            if (dimension == null) {
                continue;
            }
            boolean hasPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber) || SysDimensionEnum.Year.getNumber().equals(dimensionNumber);

            Set<Long> memberIds = Sets.newLinkedHashSet();
            for (String memberNumber : entry.getValue()) {
                if (memberNumber.length() > 0 && memberNumber.charAt(0) == '@') {
                    hasVariable = true;
                    if (hasPeriod) {
                        memberNumber = memberNumber.split("[+\\- ]")[0];
                    }
                }
                if (hasVariable) {
                    Set<String> varNumbers = dimVarNumbers.computeIfAbsent(dimensionNumber, f -> Sets.newHashSetWithExpectedSize(16));
                    varNumbers.add(memberNumber);
                    allVarNumbers.add(memberNumber);
                } else {
                    kd.epm.eb.common.cache.impl.Member member = dimension.getMember(memberNumber);
                    if (member != null) {
                        memberIds.add(member.getId());
                    }
                }
                // Reset per item so a variable does not mark the following plain numbers as
                // variables.
                hasVariable = false;
            }

            if (CollectionUtils.isNotEmpty(memberIds)) {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, resource, resourceId));
            }
        }

        if (!dimVarNumbers.isEmpty()) {
			Map<String, Set<Long>> dimVarIds = Maps.newHashMapWithExpectedSize(dimVarNumbers.size());
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("number", "in", allVarNumbers);
            // Variables are matched on both dimension and number, then grouped into one VARIABLE
            // quote per dimension with dataset id 0.
            Map<Object, DynamicObject> variables = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                    "id, number, dimension.number", builder.toArray());
            for (DynamicObject variable : variables.values()) {
                String dimensionNumber = variable.getString("dimension.number");
                Set<String> varNumbers = dimVarNumbers.get(dimensionNumber);
                if (varNumbers != null && varNumbers.contains(variable.getString("number"))) {
                    Set<Long> varIds = dimVarIds.computeIfAbsent(dimensionNumber, f -> Sets.newHashSetWithExpectedSize(32));
                    varIds.add(variable.getLong("id"));
                }
            }

			if (!dimVarIds.isEmpty()) {
				for (Map.Entry<String, Set<Long>> varEntry : dimVarIds.entrySet()) {
                    Dimension dimension = dimensionMap.get(varEntry.getKey());
                    if (dimension == null)
                        continue;

					MemberQuoteDao quote = new MemberQuoteDao(modelId, Long.valueOf(0), dimension.getId(), varEntry.getValue(), resource, resourceId);
                    quote.setMemberType(MemberTypeEnum.VARIABLE);
                    quotes.add(quote);
                }
            }
        }

        return quotes;
    }

    public static List<MemberQuoteDao> buildView(@NotNull Long modelId, @NotNull Long datasetId, @NotNull Map<String, Long> viewIds,
                                                 @NotNull MemberQuoteResourceEnum resource, @NotNull Long resourceId, IModelCacheHelper modelCache) {
        if (modelCache.getModelobj() == null) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = Lists.newArrayListWithExpectedSize(viewIds.size());
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
        for (Map.Entry<String, Long> view : viewIds.entrySet()) {
            String dimensionNumber = view.getKey();
            // A key may be a dimension number followed by '_' and a suffix; only the part before
            // the first '_' picks the dimension. So "D_1" and "D_2" both give quotes on D, one per
            // view id.
            if (dimensionNumber.indexOf('_') >= 0) {
                dimensionNumber = dimensionNumber.split("_")[0];
            }

            Dimension dimension = dimensionMap.get(dimensionNumber);
            // Keys whose dimension is unknown to the model are skipped.
            if (dimension != null) {
                MemberQuoteDao quote = new MemberQuoteDao(modelId, datasetId, dimension.getId(), view.getValue(), resource, resourceId);
                quote.setMemberType(MemberTypeEnum.VIEW);
                quotes.add(quote);
            }
        }

        return quotes;
    }

    /**
     * 通过维度, 成员构建CheckQuote
     */
    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long memberId) {
        // Wraps the single id in a set and delegates to the Set overload.
        Set<Long> memberIds = new HashSet<>();
        memberIds.add(memberId);
        return build(modelId, dimensionId, memberIds);
    }


    /**
     * 通过维度,成员(成员用单独的参数集合来传参)
     */
    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Collection<Long> memberIds) {
        // Copying into a HashSet selects the Set overload rather than this one, so the call does
        // not recurse.
        return build(modelId, dimensionId, new HashSet<>(memberIds));
    }


    /**
     * 通过维度,成员(成员用单独的参数集合来传参)
     */
    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds) {
        // Plain member checks use view id 0 and type MEMBER.
        return build(modelId, dimensionId, 0L, memberIds, MemberTypeEnum.MEMBER);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds,MemberQuoteResourceEnum resource) {
		// Same as the MEMBER default, but restricted to the given resource type.
		return build(modelId, dimensionId, Long.valueOf(0), memberIds, MemberTypeEnum.MEMBER, resource);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long memberId, @NotNull MemberTypeEnum memberTypeEnum) {
        Set<Long> memberIds = new HashSet<>();
        memberIds.add(memberId);
		// The 0 fills the view-id position, as in the overloads below.
		return build(modelId, dimensionId, Long.valueOf(0), memberIds, memberTypeEnum);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType) {
		// The 0 again takes the view-id position of the five-argument constructor.
		return new CheckQuote(modelId, dimensionId, Long.valueOf(0), memberIds, memberType);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId,
                                   @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType) {
        return new CheckQuote(modelId, dimensionId, viewId, memberIds, memberType);
    }

    public static CheckQuote build(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Long viewId,
                                   @NotNull Set<Long> memberIds, @NotNull MemberTypeEnum memberType,
                                   @NotNull MemberQuoteResourceEnum resourceEnum) {
        return new CheckQuote(modelId, dimensionId, viewId, memberIds, memberType, resourceEnum);
    }

}
