/*
 * Provides static entry points for spreading members over ranges and for mapping allocation
 * members and templates to organisations. Most methods create a new DistributionDetailsSpreadLogic
 * and delegate to it, so no state is kept between calls. queryMemberIdsByRange and
 * getMemberIdsByDefinedRange4Number instead build a MembRangeItem and collect the ids or numbers
 * it matches. Member numbers are read from the MemberReader cache, keyed by model id and entity.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.ebBusiness.permission.cache.MembRangeItem;

public class QueryMemberDetailsHelper {
	
	/**
     * 通过分摊成员id获取归属基础成员id
     */
	public static Long getBaseMemberId(Long mid , String  membermodel){
		DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
		return ddsl.getBaseMemberId(mid, membermodel);
	}
	
	/**
     * 通过分摊成员集合id获取归属基础成员id
     */
	public static Set<Long> change2BaseMember(Set<Long> mids){
		DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
		return ddsl.change2BaseMember(mids);
	}

    /**
     * 通过组织获得对应的模版id集合
     * @param orgId
     * @return
     */
    public static Set<Long> getTemplateByOrg(Object orgId,Object modelid){
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        // The organisation id may be any object whose string form is a long. The final true is
        // passed through unchanged to the delegate.
        return ddsl.getTemplateIdSet(modelid, Long.valueOf(orgId.toString()), true);
    }

    /**
	 * 通过模板获取分摊对象组织
	 * @param tempalteIds
	 * @param modelid
	 * @return
	 */
    public static Map<Long, Set<Long>> getOrgIdsByTemplateInBatch(Collection<Long> tempalteIds, Object modelid){
		DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
		return ddsl.getDistributionDetailsByTemplate(tempalteIds, modelid, true);
	}

	/**
	 * 通过模板获取分摊对象组织
	 * @param tempalteIds
	 * @param modelId
	 * @return
     */
	@Deprecated
	public static Set<Long> getOrgIdsByTemplate(Long tempalteIds, Object modelId){
		// Wraps the single id in a one-element list and reuses the batch lookup. An absent
		// template yields an empty set rather than null.
		Map<Long, Set<Long>> resultMap = getOrgIdsByTemplateInBatch(Collections.singletonList(tempalteIds), modelId);
		Set<Long> result = resultMap.get(tempalteIds);
		if(result == null){
			result = new HashSet<>();
		}
		return result;
	}

	public static Set<Long> queryMemberIdsByRange(String entity, Long memberid, int range, String modelid, DetailTypeEnum  type){
		Set<Long> ids = new HashSet<>();
		// The range item needs the member number, which is read from the MemberReader cache. This
		// means modelid must parse as a long and the member must exist in that entity.
		MembRangeItem item = new MembRangeItem(entity, memberid,
				MemberReader.findMemberById(Long.parseLong(modelid), entity, memberid).getNumber()
				, RangeEnum.getRangeByVal(range), false, modelid);
		item.matchItems(c->{
			ids.add((Long) c.id);
		});
		// 模板分配时，若当前成员为组织根成员，则结果不包含当前成员
		if((range == 10 || range == 30 || range == 50
				|| range == 110) && isRootEntity(entity,memberid,type,modelid)){
			ids.remove(memberid);
		}
		return ids;
	}

	private static boolean isRootEntity(String entity, Long memberid, DetailTypeEnum type, Object modelid) {
		// Only template distribution checks the root. The member is read from the entity member
		// tree, and it counts as root when its number equals the number of the entity dimension.
		if(DetailTypeEnum.TEMPLATEDIS == type){
			return MemberReader.findMemberById(Long.parseLong(modelid.toString()), "epm_entitymembertree", memberid)
					.getNumber().equals(DimTypesEnum.ENTITY.getNumber());
		}
		return false;
	}

	/**
	 * 根据分录范围获取成员
	 * @param entity    维度号
	 * @param memberid  当前成员id
	 * @param range 	范围
	 * @param modelid	模型id
	 * @param type
	 * @return
     */
	public static List<DynamicObject> queryMemberByRange(String entity, Long memberid, int range , String modelid , DetailTypeEnum  type){
		DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
		return ddsl.chooseMethodColByRange( entity, range, memberid,  modelid, "parent", type);
	}

    /**
     * 根据分录范围获取成员编码
     * @param entity    维度号
	 * @param memberid  当前成员id
	 * @param memberNumer  当前成员number
	 * @param range 	范围
	 * @param modelid	模型id
	 * @param type
     * @return
     */
    public static Set<String> queryMemberNumbersByRange(String entity, Long memberid , String memberNumer, int range , String modelid , DetailTypeEnum  type){
		DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
		return ddsl.chooseMethodByRange4Number( entity, range, memberid, memberNumer, modelid, "parent", type);
	}

	public static Set<String> getMemberIdsByDefinedRange4Number(String entity, Long valueid, String number,
																int range, String modelid, DetailTypeEnum type){
		Set<String> result = new HashSet<>();
		MembRangeItem item = new MembRangeItem(entity, valueid, number
				, RangeEnum.getRangeByVal(range), true, modelid);

		// Builds the same kind of range item as queryMemberIdsByRange, but with true as the fifth
		// argument, and collects member numbers instead of ids. No root removal is applied here.
		item.matchItems(c->result.add(c.number));
		return result;
	}
}
