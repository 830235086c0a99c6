package kd.epm.eb.formplugin.rulebatch;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleBatchUtils {

	/**
	 * Checks that every dimension used in the common or individual range exists in the dataset
	 * that governs the row, and throws KDBizException naming the offending dimensions.
	 */
	public static void checkRuleManageRowPojoLeafDataset(
			RuleManageRowPojo ruleManageRowPojo,
			IModelCacheHelper modelCacheHelper) {
		
		Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
		
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())) {
			selectedDimensionNumberStringSet.addAll(ruleManageRowPojo.getRuleRangePojoList()
					.stream()
					.map(RuleRangePojo::getNumberString)
					.collect(Collectors.toSet()));
		}
		
		if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {
			for (RuleRangePojo individualRuleRangePojo : ruleManageRowPojo.getIndividualRuleRangePojoList()) {
				selectedDimensionNumberStringSet.add(individualRuleRangePojo.getNumberString());
			}
		}
		
		// For an Account row, the left formula's account member decides the allowed dimensions, so
		// Account itself is not checked here.
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			LambdaUtils.run(
					()-> {
						Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
						// A null or empty allowed set means no account could be resolved, so the
						// check is skipped instead of rejecting everything.
						if (CollectionUtils.isEmpty(canUsedDimNumberStringSet)) {
							return;
						}
						Set<String> cannotUsedDimNumberStringSet = selectedDimensionNumberStringSet
								.stream()
								.filter(item-> !canUsedDimNumberStringSet.contains(item))
								.collect(Collectors.toSet());
						if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet)) {
							return;
						}
						
						String messageString = cannotUsedDimNumberStringSet.stream().map(item->{
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
						
						throw new KDBizException(ResManager.loadResFormat(
								"左等式所属数据集不含以下维度：%1，请从共性范围或个性范围中剔除",
								"RuleBatchListPlugin_10", 
								"epm-eb-formplugin",
								messageString));
					});
		} else {
			LambdaUtils.run(
					() -> {
						// For a non-Account row, the row's own dimension must also be allowed by
						// the dataset.
						selectedDimensionNumberStringSet.add(ruleManageRowPojo.getDimensionNumberString());
						Set<String> canUsedDimNumberStringSet = getCanUsedDimensionNumberStringSet(ruleManageRowPojo, modelCacheHelper);
						if (CollectionUtils.isEmpty(canUsedDimNumberStringSet)) {
							return;
						}
						Set<String> cannotUsedDimNumberStringSet = selectedDimensionNumberStringSet
								.stream()
								.filter(item->!canUsedDimNumberStringSet.contains(item) && !SysDimensionEnum.Account.getNumber().equals(item))
								.collect(Collectors.toSet());
						if (CollectionUtils.isEmpty(cannotUsedDimNumberStringSet)) {
							return;
						}
						
						RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
								item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
						
						// Only the first member of the common-range account entry names the
						// dataset in the message. With no such member, nothing is reported.
						if (accountRuleRangePojo==null) {
							return;
						}
						
						if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
							return;
						}
						
						RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
						
						String messageString = cannotUsedDimNumberStringSet.stream().map(item->{
							Dimension dimension = modelCacheHelper.getDimension(item);
							return dimension.getName() + "(" + dimension.getNumber() + ")";
						}).collect(Collectors.joining(","));
						
						throw new KDBizException(ResManager.loadResFormat(
								"共性范围科目维度下%1维度成员所属数据集不含以下维度：%2，请从共性范围或个性范围中剔除",
								"RuleBatchListPlugin_9", 
								"epm-eb-formplugin",
								ruleRangMemberPojo.getNameString(),
								messageString));
					});
		}
	}
	
	/**
	 * Returns the numbers of the dimensions in the given dataset. Duplicates collapse in the set.
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(
			Long dataSetIdLong) {
		Set<String> ret = DatasetServiceHelper.getInstance().listDimensionByDatasetId(dataSetIdLong)
		.stream()
		.map(item->item.getNumber())
		.collect(Collectors.toSet());
		return ret;
	}
	
	/**
	 * Returns the dimension numbers allowed for the row's dataset, or null when no account member
	 * can be resolved. For an Account row this is the first formula entry, which must be of type
	 * "member". Otherwise it is the first member of the common-range Account entry.
	 */
	public static Set<String> getCanUsedDimensionNumberStringSet(
			RuleManageRowPojo ruleManageRowPojo,
			IModelCacheHelper modelCacheHelper) {
		
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		
		if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
			if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
				// Null here, not an empty set, tells callers the dataset is unknown; callers treat
				// both the same.
				return null;
			}
			if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
				return null;
			}
			
			Member member = modelCacheHelper.getMember(
					SysDimensionEnum.Account.getNumber(), 
					ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString());
			
			Set<String> ret = DatasetServiceHelper.getInstance()
					.listDimensionByAccountId(member.getId(), modelIdLong)
					.stream()
					.map(item->item.getNumber())
				    .collect(Collectors.toSet());
			return ret;
		}
		
		RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
				item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		
		if (accountRuleRangePojo==null) {
			return null;
		}
		
		if (CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
			return null;
		}
		
		RuleRangMemberPojo ruleRangMemberPojo = accountRuleRangePojo.getRuleRangMemberPojoList().get(0);
		
		Member member = modelCacheHelper.getMember(
				SysDimensionEnum.Account.getNumber(), 
				ruleRangMemberPojo.getNumberString());
		
		Set<String> ret = DatasetServiceHelper.getInstance()
				.listDimensionByAccountId(member.getId(), modelIdLong)
				.stream()
				.map(item->item.getNumber())
				.collect(Collectors.toSet());
		return ret;
	}
	
	/**
	 * For each right-hand member formula whose account lies in another dataset, compares that
	 * dataset's dimensions with the plan dataset's dimensions. Every dimension held by only one
	 * side must be given a member, or be marked individual. Otherwise it throws.
	 */
	public static void checkScopeOfMember(final RuleBatchPlanPojo ruleBatchPlanPojo) {
		RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
		Map<String, kd.epm.eb.common.model.Dimension> leftDimensionMap = DatasetServiceHelper.getInstance().listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong())
				.stream()
				.filter(LambdaUtils.distinct(item->item.getId()))
				.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension->dimension));
		Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
		
		// Index 0 is the left side; the scan starts at 2, so index 1 is never checked. Only
		// entries whose type is "member" are validated.
		for (int j = 2; j < formulaPojoList.size(); j++) {
			FormulaPojo formulaPojo = formulaPojoList.get(j);
			
			if (!"member".equals(formulaPojo.getTypeString())) {
				continue;
			}
			
			// For an Account row the right entry itself is the account member; otherwise the
			// account comes from its non-main member list. A null or blank result skips the entry.
			final String rightAccountMemberNumberString = LambdaUtils.get(()->{
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					return formulaPojo.getNumberString();
				}
				
				FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(), 
						item->item !=null
						&& SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
				
				if (accountFormulaMembPojo == null) {
					return null;
				}
				
				return accountFormulaMembPojo.getNumberString();
			});
			
			if (StringUtils.isBlank(rightAccountMemberNumberString)) {
				continue;
			}
			
			Member rightAccountMember = modelCacheHelper.getMember(
					SysDimensionEnum.Account.getNumber(), 
					rightAccountMemberNumberString);
			
			if (rightAccountMember == null) {
				continue;
			}
			
			Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
			// A right member whose account belongs to the plan's own dataset shares the left
			// dimensions, so it needs no cross-dataset check.
			if (ruleBatchPlanPojo.getDatasetIdLong().equals(notMainMemberDatasetIdLong)) {
				continue;
			}
			
			Map<String, kd.epm.eb.common.model.Dimension> notMainDimensionMap = 
					DatasetServiceHelper.getInstance().listDimensionByAccountId(
							rightAccountMember.getId(), 
							ruleBatchPlanPojo.getModelIdLong())
					.stream()
					.collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, dimension->dimension));
			Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
			
			Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(
					leftDimensionNumberStringSet, notMainDimensionNumberStringSet);
			
			LambdaUtils.run(()->{
				// The intersection is drawn from the right set, so equal sizes mean every
				// right-dataset dimension also exists on the left and needs no explicit member.
				if (notMainDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					return;
				}
				
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(
						notMainDimensionNumberStringSet, intersectionNumberStringSet);
				Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(()->{
					if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
						return Collections.emptyMap();
					}
					return formulaPojo.getNotMainMemberList().stream()
							.filter(notMainFormulaMembPojo->notMainFormulaMembPojo!=null
									&&subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
							.collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo->notMainFormulaMembPojo));
				});
				// Every dimension missing from the left must be pinned by a non-main member on
				// this right entry. Equal counts mean all are covered.
				if (subtractNumberStringSet.size() == subtractFormulaMembPojoMap.size()) {
					return;
				}
				
				final Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(()->{
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractFormulaMembPojoMap.keySet());
					// Dimensions marked individual on the formula count as set and are dropped
					// from the unset list.
					if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
						return _unsetDimensionNumberStringSet;
					}
					return _unsetDimensionNumberStringSet.stream()
							.filter(item->!formulaPojo.getIndividualDimensionNumberStringList().contains(item))
							.collect(Collectors.toSet());
				});
				
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}
				
				String formulaPojoString = StrUtils.format("{}({})",
						formulaPojo.getValueString(),
						formulaPojo.getNumberString());
				// Names are sorted so the message is stable regardless of map iteration order.
				String dimensionString = notMainDimensionMap.entrySet().stream()
						.filter(entry->unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry->StrUtils.format("{}({})",
								entry.getValue().getName(),entry.getValue().getNumber()))
						.sorted()
						.collect(Collectors.joining(","));

				throw new KDBizException(ResManager.loadResFormat(
						"右等式“%1”成员范围“%2”维度未设置维度成员或设置为个性维度，请设置。",
						"RuleBatchPlugin_58", 
						"epm-eb-formplugin",
						formulaPojoString, dimensionString));
			});
			
			LambdaUtils.run(()->{
				// Mirror check: left dimensions absent from the right dataset must each have at
				// least one member in the common range.
				if (leftDimensionNumberStringSet.size() <= intersectionNumberStringSet.size()) {
					return;
				}
				
				Collection<String> subtractNumberStringSet = CollectionUtils.subtract(
						leftDimensionNumberStringSet, intersectionNumberStringSet);
				// A range entry with an empty member list does not count as setting the dimension.
				Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList().stream()
						.filter(item->item !=null)
						.filter(item->{
							if (!subtractNumberStringSet.contains(item.getNumberString())) {
								return false;
							}
							if (CollectionUtils.isEmpty(item.getRuleRangMemberPojoList())) {
								return false;
							}
							return true;
						})
						.collect(Collectors.toMap(RuleRangePojo::getNumberString, item->item));
				if (subtractRuleRangePojoMap.size() == subtractNumberStringSet.size()) {
					return;
				}
				final Collection<String> unsetDimensionNumberStringSet = LambdaUtils.get(()->{
					Collection<String> _unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());
					// Dimensions in the individual range also count as set, as with the formula's
					// individual list above.
					if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList())) {
						return _unsetDimensionNumberStringSet;
					}
					Set<String> dimensionNumberStringSet = ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()
							.stream()
							.map(item->item.getNumberString())
							.collect(Collectors.toSet());
					return _unsetDimensionNumberStringSet.stream()
							.filter(item->!dimensionNumberStringSet.contains(item))
							.collect(Collectors.toSet());
				});
				
				if (CollectionUtils.isEmpty(unsetDimensionNumberStringSet)) {
					return;
				}
				
				String dimensionString = leftDimensionMap.entrySet().stream()
						.filter(entry->unsetDimensionNumberStringSet.contains(entry.getKey()))
						.map(entry->StrUtils.format("{}({})",
								entry.getValue().getName(),entry.getValue().getNumber()))
						.sorted()
						.collect(Collectors.joining(","));
				
				throw new KDBizException(ResManager.loadResFormat(
						"“%1”维度在共性范围未设置维度成员或设置为个性范围，请设置。",
						"RuleBatchPlugin_59", 
						"epm-eb-formplugin",
						dimensionString));
			});

		}
	}

}
