package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleUtils {

	/**
	 * 模糊匹配
	 */
	public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs) {
		String eventArgsString = customEventArgs.getEventArgs();
		if (StringUtils.isBlank(eventArgsString)) {
			return;
		}
		JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
		ModelPojo modelPojo = (ModelPojo) JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
		if (null == modelPojo) {
			return;
		}
		RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
		if (null == ruleManageRowPojo) {
			return;
		}

		SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
		// Without these three numbers the popup cannot be placed, so nothing is sent to the
		// client.
		if (selectionPojo == null || selectionPojo.getClientHeightInteger() == null
				|| selectionPojo.getActualTopInteger() == null
				|| selectionPojo.getActualLeftInteger() == null) {
			return;
		}

		try {
			FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
			fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			fuzzyMatchingPojo.setShowBoolean(true);
			// The popup is attached before any matching, so a pojo that returns early is still
			// sent with the popup shown and no member list.
			fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
			modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);

			// 计算模糊查询的公式片段列表
			String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
			if (StringUtils.isBlank(lastComputeNodeUuidString)) {
				return;
			}

			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList)) {
				return;
			}

			// 下一个节点的位置；如果为空表示在最后
			String nextNodeUuidString = modelPojo.getNextNodeUuidString();

			Integer lastComputeFormulaPojoIndexInteger = null;
			Integer nextNodeFormulaPojoIndexInteger = null;
			if (StringUtils.isBlank(nextNodeUuidString)) {
				// With no next node the fragment runs to the end of the list; this index only
				// passes the range check, and the end used later is the list size.
				nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
			}

			int formulaPojoListSizeInt = formulaPojoList.size();
			for (int i = 0; i < formulaPojoListSizeInt; i++) {
				FormulaPojo itemFormulaPojo = formulaPojoList.get(i);

				if (StringUtils.isNotBlank(lastComputeNodeUuidString)
						&& lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
					lastComputeFormulaPojoIndexInteger = i;
				}
				if (StringUtils.isNotBlank(nextNodeUuidString)
						&& nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
					nextNodeFormulaPojoIndexInteger = i;
				}
			}

			// Both ends must be found and in order; an unknown uuid on either side, or a last node
			// after the next node, leaves no fragment to match.
			if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null
					|| lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
				return;
			}
			List<FormulaPojo> fuzzyMatchingFormulaPojoList;
			if (StringUtils.isBlank(nextNodeUuidString)) {
				// The slice excludes the last computed node itself. For size 5, last index 1 and
				// no next node, elements 2 to 4 are taken.
				fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1,
						formulaPojoList.size());
			} else {
				// Here the end index is exclusive, so the next node is not part of the fragment.
				// With last index 1 and next index 4, elements 2 and 3 are taken.
				fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1,
						nextNodeFormulaPojoIndexInteger);
			}

			if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
				return;
			}
			// Only non-blank text fragments count; other node types in the slice are dropped
			// rather than ending the match.
			fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter(formulaPojo -> {
				if (formulaPojo == null) {
					return false;
				}
				if (!"text".equals(formulaPojo.getTypeString())) {
					return false;
				}
				if (StringUtils.isBlank(formulaPojo.getValueString())) {
					return false;
				}

				return true;
			}).collect(Collectors.toList());

			if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
				return;
			}

			// The text fragments are joined with no separator, so "ab" and "c" search for "abc".
			String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString)
					.collect(Collectors.joining(""));
			if (StringUtils.isBlank(fuzzyMatchingString)) {
				return;
			}

			Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());

			IModelCacheHelper modelCacheHelper = ModelCacheContext
					.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(bizModelIdLong,
					ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
			List<Member> memberList = modelCacheHelper.getMembers(viewIdLong,
					ruleManageRowPojo.getDimensionNumberString());

			List<Long> dataSetIdLongList = null;
			// Only the account dimension is limited to members whose dataset belongs to the
			// business model; other dimensions keep every member of the view.
			if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
				dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
			}

			List<Member> matchMemberList = new ArrayList<>(16);
			for (Member member : memberList) {
				if (dataSetIdLongList != null && !dataSetIdLongList.contains(member.getDatasetId())) {
					continue;
				}
				// A member matches when the joined text is a substring of its number or its name;
				// the comparison is case-sensitive.
				if (!member.getNumber().contains(fuzzyMatchingString) && !member.getName().contains(fuzzyMatchingString)) {
					continue;
				}
				matchMemberList.add(member);
			}

			// Metric members are kept only if their "datatype" property is currency, non-monetary
			// or rate; members with no properties are dropped.
			if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
				List<String> metricDataTypeEnumIndexStringList = Stream
						.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
						.map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
				matchMemberList = matchMemberList.stream().filter(member -> {
					Map<String, String> propertieMap = member.getProperties();
					return MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList
							.contains(propertieMap.get("datatype"));
				}).collect(Collectors.toList());
			}

			if (CollectionUtils.isEmpty(matchMemberList)) {
				return;
			}

			List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
			for (Member member : matchMemberList) {
				FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
				fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
				fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
				fuzzyMatchingMemberPojo.setNameString(member.getName());
			}

			// Safe only because matchMemberList was checked non-empty; the first match in
			// member-list order becomes the default choice.
			fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
			fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
		} finally {
			// Runs on every exit after modelPojo was parsed, including the early returns inside
			// the try, so the client always receives the pojo with the popup state set above, even
			// when no members matched.
			RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
		}
	}

	/**
	 * 获取适用范围成员条件列表
	 */
	public static List<MemberCondition> getMemberConditionList(RuleRangePojo ruleRangePojo,
															   List<RuleRangMemberPojo> ruleRangMemberPojoList, IModelCacheHelper modelCacheHelper,
															   Map<String, Long> viewMap) {
		// Returns null rather than an empty list when there are no range members; callers must
		// handle null.
		if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
			return null;
		}
		List<MemberCondition> memberConditionList = new ArrayList<>(16);
		for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
			MemberCondition memberCondition = new MemberCondition();

			if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
				RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
				memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
				memberCondition.setName(ruleRangMemberPojo.getNameString());
				memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
				// Property members get a long number of "property number!member number", so two
				// properties with the same value number stay distinct.
				memberCondition.setLongnumber(
						propRuleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
				memberCondition.setProp(true);

			} else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
				memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
				memberCondition.setName(ruleRangMemberPojo.getNameString());
				memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
				// Variables build the long number from their own number twice, as "number!number".
				memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
			} else {
				// Plain members are looked up in the view for the range's dimension; the result is
				// used without a null check.
				Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(),
						viewMap.get(ruleRangePojo.getNumberString()), ruleRangMemberPojo.getNumberString());

				memberCondition.setId(member.getId());
				memberCondition.setName(member.getName());
				memberCondition.setNumber(member.getNumber());
				memberCondition.setLongnumber(member.getLongNumber());
				memberCondition.setViewIdLong(ObjUtils.getLong(ruleRangMemberPojo.getViewIdString()));
			}
			// The scope string is copied for all three member kinds.
			memberCondition.setRange(ruleRangMemberPojo.getScopeString());
			memberConditionList.add(memberCondition);
		}

		return memberConditionList;
	}

	/**
	 * 得到规则范围成员合集，包含：正常成员、属性成员、变量成员，并去掉剔除部分的成员
	 */
	public static Set<Member> getRuleRangePojoDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo,
																RuleRangePojo ruleRangePojo, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
																Map<String, Map<String, Set<String>>> varValueMap, Map<String, Long> viewMap, Boolean intersectionBoolean) {
		// 得到项设置部分的成员
		Set<Member> normalMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo,
				ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap,
				intersectionBoolean);
		// 得到剔除部分的成员
		if (normalMemberSet == null || CollectionUtils.isEmpty(normalMemberSet)
				|| CollectionUtils.isEmpty(ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
			// With no kept members or no exclusion list, the kept set is returned as it is, and
			// may be null.
			return normalMemberSet;
		}

		Set<Member> removeMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo,
				ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap,
				intersectionBoolean);
		if (removeMemberSet == null || CollectionUtils.isEmpty(removeMemberSet)) {
			return normalMemberSet;
		}

		// 剔除部分；最终结果=正常适用范围-剔除部分适用范围
		Set<String> memberNumberStringSet = removeMemberSet.stream().map(item -> item.getNumber())
				.collect(Collectors.toSet());
		// Exclusion compares member numbers, not object identity, so a removed member dropped from
		// a different lookup still matches.
		return normalMemberSet.stream().filter(item -> !memberNumberStringSet.contains(item.getNumber()))
				.collect(Collectors.toSet());
	}

	/**
	 * 给定范围明细规则对象对应的成员集合，包含：正常成员、属性成员、变量成员
	 */
	public static Set<Member> getRuleRangMemberPojoListDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo,
																		 RuleRangePojo ruleRangePojo, List<RuleRangMemberPojo> ruleRangMemberPojoList,
																		 IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
																		 Map<String, Map<String, Set<String>>> varValueMap, Map<String, Long> viewMap, Boolean intersectionBoolean) {
		// Null, not an empty set, means no range members were given; callers test for both.
		if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
			return null;
		}
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

		// 此处对成员进行拆分，拆为：属性（自定义属性）和一般影响因素
		Pair<List<RuleRangMemberPojo>, List<RuleRangMemberPojo>> matchedAndNotMatchedListPair = LambdaUtils
				.getMatchedAndNotMatchedListPair(ruleRangMemberPojoList,
						item -> !Boolean.TRUE.equals(item.getPropBoolean()));
		// 普通成员
		List<RuleRangMemberPojo> normalRuleRangMemberPojoList = matchedAndNotMatchedListPair.getLeft();
		// Variables are expanded into real member numbers first, and each number is then resolved
		// with the item's scope.
		Set<Member> normalMemberSet = normalRuleRangMemberPojoList.stream().map(item -> {
					if (Boolean.TRUE.equals(item.getVariable())) {
						String messageString = ruleManageRowPojo.getNumberString();
						if (StringUtils.isBlank(messageString)) {
							messageString = "";
						}
						// Built before the lookup and passed in as the message used when the
						// variable has no value.
						messageString = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值",
								"RuleJsUtils_0", "epm-eb-formplugin", messageString);
						
						Set<String> memberNumberStringSet = ReportVarUtil.getRealDimByVar(modelIdLong, item.getNumberString(),
								ruleRangePojo.getNumberString(), varValueMap, messageString);
						
						return memberNumberStringSet.stream().map(
								memberNumberString -> modelCacheHelper.getMember(ruleRangePojo.getNumberString(),
										viewMap.get(ruleRangePojo.getNumberString()), memberNumberString,
										Integer.parseInt(item.getScopeString()))).flatMap(Collection::stream)
								.collect(Collectors.toSet());
					} else {
						return modelCacheHelper.getMember(ruleRangePojo.getNumberString(),
								viewMap.get(ruleRangePojo.getNumberString()), item.getNumberString(),
								Integer.parseInt(item.getScopeString()));
					}
				}).flatMap(Collection::stream).collect(Collectors.toSet());

		// 属性成员
		List<RuleRangMemberPojo> propRuleRangMemberPojoList = matchedAndNotMatchedListPair.getRight();
		if (CollectionUtils.isEmpty(propRuleRangMemberPojoList)) {
			return normalMemberSet;
		}

		Set<Member> propMemberSet = propRuleRangMemberPojoList.stream().map(item -> {
			List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache,
					viewMap.get(ruleRangePojo.getNumberString()), ruleRangePojo.getNumberString(),
					item.getPropRuleRangMemberPojo().getNumberString(), item.getNumberString());

			if (CollectionUtils.isEmpty(propMemberList)) {
				// A property value with no members is an error instead of an empty contribution,
				// so the whole range lookup fails.
				throw new KDBizException(
						ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性未包含任何成员，请检查",
								"RuleErrorInfo_47", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),
								ruleRangePojo.getNameString(), item.getPropRuleRangMemberPojo().getNameString() + "."
										+ item.getNameString()));
			}

			return propMemberList;
		}).flatMap(Collection::stream).collect(Collectors.toSet());
		// With only property members the result is the property set, whatever intersectionBoolean
		// is.
		if (CollectionUtils.isEmpty(normalRuleRangMemberPojoList)) {
			return propMemberSet;
		}

		// 此处根据intersectionBoolean的真假，判断，正常成员和属性成员，执行交集或者并集
		// true，交集，或者false，并集
		if (Boolean.TRUE.equals(intersectionBoolean)) {
			Set<String> memberNumberStringSet = propMemberSet.stream().map(item -> item.getNumber())
					.collect(Collectors.toSet());
			// Intersection compares member numbers, so members from the two lookups with the same
			// number are treated as the same member.
			return normalMemberSet.stream().filter(item -> memberNumberStringSet.contains(item.getNumber()))
					.collect(Collectors.toSet());
		} else {
			// Union adds into the set built above, which is returned.
			normalMemberSet.addAll(propMemberSet);
			return normalMemberSet;
		}
	}

}
