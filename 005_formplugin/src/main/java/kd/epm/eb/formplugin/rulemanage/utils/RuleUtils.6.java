package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for validating, cloning, fetching and deleting rule definitions
 * used by the rule management form.
 */
public class RuleUtils {

	//获得规则左等式对应的科目成员编码
	public static String getLeftAccountNumberString(RuleManageRowPojo editRuleManageRowPojo) {
		// Validates first, so the formula list is non-empty before get(0) below.
		checkLeftAccountMember(editRuleManageRowPojo);
		if(SysDimensionEnum.Account.getNumber().equals(editRuleManageRowPojo.getDimensionNumberString())) {
			return editRuleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
		}
		// Falls back to the first member of the account range entry; returns null when the range
		// has no account dimension.
		return editRuleManageRowPojo.getRuleRangePojoList()
				.stream()
				.filter(e->SysDimensionEnum.Account.getNumber().equals(e.getNumberString()))
				.map(e->e.getRuleRangMemberPojoList().get(0).getNumberString())
				.findFirst()
				.orElse(null);
	}
	/**
	 * Throws when the formula list is empty or its first entry, the left side of the equation, is
	 * not of type "member".
	 */
	public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo){
		// Label used in error messages: "row N" when a positive order number is set, else the rule
		// number, else an empty string.
		final String messageString = LambdaUtils.get(()->{
			if(ruleManageRowPojo.getOrderNumberInteger()!=null && ruleManageRowPojo.getOrderNumberInteger()>0) {
				return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39",
						"epm-eb-formplugin",
						ruleManageRowPojo.getOrderNumberInteger());
			}else if(StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
				return ruleManageRowPojo.getNumberString();
			}else {
				return "";
			}
		});
		if(CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
			throw new KDBizException(ResManager.loadResFormat(
					"%1规则不可为空", "RuleManagePlugin3_21","epm-eb-formplugin",
					 messageString));
		}
		if(!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
			throw new KDBizException(ResManager.loadResFormat(
					"%1规则左等式不为成员类型，请检查", "RuleManagePlugin3_22","epm-eb-formplugin",
					 messageString));
		}
		LambdaUtils.run(()->{
			// When the rule row's own dimension is the account, the left side already names the
			// account member, so the range needs no dataset check.
			if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
				return;
			}
			RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
					e->SysDimensionEnum.Account.getNumber().equals(e.getNumberString()));
			if(ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
				return;
			}

			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			final Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList()
					.stream()
					.map(e -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),e.getNumberString()).getDatasetId())
					.collect(Collectors.toSet());
			// All account members in the range must map to exactly one dataset; two or more
			// throws, and an empty set cannot occur because the empty member list returned
			// earlier.
			if(dataSetIdLongSet.size()!=1) {
				throw new KDBizException(ResManager.loadResFormat(
						"%1规则适用范围中‘科目’的所有成员需要同属于一个数据集，请检查", "RuleManagePlugin3_40","epm-eb-formplugin",
						 messageString));
			}
		});
	}
	/**
	 * Compares every pair once, each rule against all earlier rules; rules with no left members
	 * are never checked. The first overlapping pair found throws, naming both rule numbers.
	 */
	public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList) {
		int ruleDtoListSizeInt = ruleDtoList.size();
		for(int i = 1; i < ruleDtoListSizeInt; i++) {
			RuleDto ruleDto = ruleDtoList.get(i);
			Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();
			if(MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)){
				continue;
			}
			Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
			for(int j=0; j < i; j++) {
				final RuleDto previousRuleDto = ruleDtoList.get(j);

				// Skips the pair when one rule applies only to leaf members and the other only to
				// non-leaf members, since their targets can never coincide.
				if(kd.bos.algo.olap.LeafFeature.LEAF==ruleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF==previousRuleDto.getLeafFeature()
						||
						kd.bos.algo.olap.LeafFeature.LEAF==previousRuleDto.getLeafFeature() && kd.bos.algo.olap.LeafFeature.NOTLEAF==ruleDto.getLeafFeature()
				) {
					continue;
				}
				Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();
				if(MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
					continue;
				}
				Collection<String> ruleAuditPojoNumberStringIntersectionSet = CollectionUtils.intersection(ruleAuditPojoNumberStringSet,previousLeftDimensionAndMemberSetNumberStringMap.keySet());
				if(CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)){
					continue;
				}
				boolean existEmptyMemberNumberStringIntersectionSet = false;
				for(String ruleAuditPojoNumberString:ruleAuditPojoNumberStringIntersectionSet){
					//获得该维度的成员
					Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
					Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
					// An empty member set on either side counts as covering the whole dimension,
					// so it never proves the rules disjoint.
					if(CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)){
						continue;
					}
					//成员有交集
					Collection<String> memberNumberStringIntersectionSet = CollectionUtils.intersection(memberNumberStringSet,previousMemberNumberStringSet);
					if(CollectionUtils.isEmpty(memberNumberStringIntersectionSet)){
						existEmptyMemberNumberStringIntersectionSet = true;
						break;
					}
				}
				// Overlap is reported only when every shared dimension has a common member or is
				// empty on either side; one shared dimension with disjoint members is enough to
				// keep the two rules apart.
				if(!existEmptyMemberNumberStringIntersectionSet){
					throw new KDBizException(ResManager.loadResFormat(
							"%1与%2规则的适用范围重复，请检查", "RuleErrorInfo_32","epm-eb-formplugin",
							ruleDto.getNumber(),
							previousRuleDto.getNumber()));
				}
			}
		}
	}
	/**
	 * The copy gets a new global id, is disabled, unsaved and unnumbered, and every formula and
	 * sub-formula gets a fresh uuid so nothing is shared with the source row. Only two levels of
	 * formulas are renewed.
	 */
	public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo){
		RuleManageRowPojo deepCloneRuleManageRowPojo = JsonUtils.deepClone(ruleManageRowPojo);
		deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
		deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);
		deepCloneRuleManageRowPojo.setEnableBoolean(false);
		deepCloneRuleManageRowPojo.setNumberString(null);
		deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);
		deepCloneRuleManageRowPojo.setTypeString(null);

		final List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
		if(CollectionUtils.isNotEmpty(formulaPojoList)) {
			for(FormulaPojo formulaPojo : formulaPojoList) {
				formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
				final List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
				if(CollectionUtils.isEmpty(subFormulaPojoList)) {
					continue;
				}
				for(FormulaPojo subFormulaPojo : subFormulaPojoList) {
					subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
				}
			}
		}
		return deepCloneRuleManageRowPojo;
	}

	// 添加.edit
	public static String addEditSuffixString(String numberString){
		// Blank input yields null rather than ".edit"; the caller's set may therefore hold a null.
		if(StringUtils.isBlank(numberString)) {
			return null;
		}
		return numberString + ".edit";
	}
	/**
	 * 查询规则，并加入其编辑版本（.edit）或原版本对应的规则
	 */
	public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList){
		final List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
				.field("fid","fmodel","fbizctrlrangeid","fnumber","fstatus")
				.whereIn("fid",ruleIdLongList)
				.toRowList();
		// Throws only when none of the ids exist; a partial match returns just the rows found.
		if(CollectionUtils.isEmpty(ebBizrulesetList)){
			throw new KDBizException(ResManager.loadResFormat(
					"ID为%1的业务规则不存在", "RuleManagePlugin3_9","epm-eb-formplugin",
					StrUtils.join(",",ruleIdLongList)));
		}

		LambdaUtils.run(()->{

			// Maps each number to its counterpart: "R1.edit" becomes "R1" and "R1" becomes
			// "R1.edit", so both versions of a rule are fetched together.
			final Set<String> numberStringSet = ebBizrulesetList.stream().map(e->{
				if(e.getNumberString().endsWith(".edit")){
					return e.getNumberString().substring(0,e.getNumberString().length()-".edit".length());
				}else{
					return addEditSuffixString(e.getNumberString());
				}
			}).collect(Collectors.toSet());
			if(CollectionUtils.isEmpty(numberStringSet)){
				return;
			}
			// The model and control range of the first row are used for all partners, which
			// assumes every requested rule shares them.
			final EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
			final List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid","fnumber","fstatus")
					.whereEqual("fmodel",ebBizruleset.getModelLong())
					.whereEqual("fbizctrlrangeid",ebBizruleset.getBizctrlrangeidLong())
					.whereIn("fnumber",numberStringSet)
					.toRowList();
			if(CollectionUtils.isEmpty(extraEbBizrulesetList)){
				return;
			}
			// Partner rows are appended to the same list, so a rule whose counterpart was also
			// among the requested ids appears twice.
			ebBizrulesetList.addAll(extraEbBizrulesetList);
		});
		return ebBizrulesetList;
	}

	/**
	 * Sub-company flags are updated before deletion because the lookup reads the eb_bizruleset
	 * rows that are removed afterwards. Child account and function rows are deleted before the
	 * parent rule, and member references last.
	 */
	public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet){
		if(CollectionUtils.isEmpty(needDeleteRuleIdLongSet)){
			return;
		}
		// 主子公司标记
		mainSubUpdateSign(modelIdLong,needDeleteRuleIdLongSet);
		// 删除科目
		DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(new QFilter("ruleid", "in", needDeleteRuleIdLongSet)));
		// 删除函数
		DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(new QFilter("ruleid", "in", needDeleteRuleIdLongSet)));
		// 删除父
		DeleteServiceHelper.delete("eb_bizruleset", CollUtils.getArray(new QFilter("id", "in", needDeleteRuleIdLongSet)));
		//成员引用涉及的删除
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[]{MemberQuoteResourceEnum.BizRule.getType(),needDeleteRuleIdLongSet});
	}
	/**
	 * Does nothing without a model id or ids; otherwise marks the matching sub-model copies of the
	 * rules with sign "2".
	 */
	public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet){
		if(modelIdLong != null&& CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet)){
			Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);
			if(CollectionUtils.isNotEmpty(allSubIds)){
				Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance()
						.getDataIdsByIds("eb_bizruleset",needDeleteRuleIdLongSet,allSubIds);
				if(CollectionUtils.isNotEmpty(allSubDataIds)){
					BgmdMainSubControlHelper.getInstance()
							.updateSubSign("eb_bizruleset", "2", allSubDataIds);
				}
			}
		}
	}

}
