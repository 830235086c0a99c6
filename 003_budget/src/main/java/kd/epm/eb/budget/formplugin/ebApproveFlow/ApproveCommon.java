/*
 * Static helpers for the approval flow that look up a model's dimensions and dimension members.
 * Dimension numbers map to member entity names through epm_dimension rows filtered by model.
 * Member lookups load one member by model and number through the cache, then expand it with
 * QueryMemberDetailsHelper.queryMemberByRange and the given scope. The list overload of
 * getListMember joins the ranges of several EBApproveTempPojo settings, and getListMemberFromScope
 * reduces that result to ids. The class also holds form-id constants and small conversion helpers.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.EBApproveTempPojo;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;

public class ApproveCommon {
	/**
	 * Prefix for dimension control keys, as used in Alldimsion.
	 */
	public static final String CON_PRE="dim_";

	public static final String CON_CTL_MODEL = "modelid";

	public final static String CON_FORMID_APPROVEBILL = "bcm_eb_approvebill";

	/**
	 * 查看报表的tpl 编码
	 */
	public final static String CON_FORMID_REPORTVIEW = "eb_tplreportview_bg";

	public final static String CON_FORMID_DIMRANGESELECT = "eb_dimrangeselect";

	public final static String  FORM_MULMEMBERF7_TEM_IC = "eb_mulmemberf7_tem_ic";
	public final static String  FORM_MULMEMBERF7_TEM = "eb_mulmemberf7base_tem";

	public static final String CON_LANGUAGE = "epm-eb-budget";

	/**
	 * Control keys for the entity and datatype dimensions, each formed from CON_PRE plus a
	 * dimension name.
	 */
	public final static  List<String> Alldimsion = Lists.newArrayList("dim_entity","dim_datatype");

	private static final String CON_NUMBER = "number";

	/**
	 * 通过对比维，获取 filter
	 */
	public static QFilter[] getCommonFilter(Long lngModelID,String dimNumber) {
		// Matches rows of the model whose number equals dimNumber; the caller chooses which entity
		// the filter is applied to.
		QFBuilder qfilter = new QFBuilder();
		qfilter.add("model","=",lngModelID);
		qfilter.add(CON_NUMBER, "=", dimNumber);
		return qfilter.toArray();
	}

	/**
	 * 按条件从缓存中加载单个成员
	 */
	public static DynamicObject cacheMembDynamicObject(String dimKey, QFilter[] qf) {
		DynamicObject memb = null;
		// 从缓存中获取dimension_mb
		memb = BusinessDataServiceHelper.loadSingleFromCache(dimKey, qf);
		return memb;
	}


	/**
	 * 通过dimkey获取维度的 dynamicobject
	 */
	public static DynamicObject getDimensionByNum(String dimKey,Long modelId) {
		// Looks up the epm_dimension row of the model whose membermodel equals dimKey, returning
		// the id, number, name, model and dseq fields.
		QFBuilder qfilter = new QFBuilder();
		qfilter.add("membermodel","=",dimKey);
		qfilter.add("model","=",modelId);
		DynamicObject dimensionDy = null;
		String selectFields = "id,number,name,model,dseq";
		dimensionDy = QueryServiceHelper.queryOne("epm_dimension", selectFields, qfilter.toArray());
		return dimensionDy;
	}

	/**
	 * 通过 对比维的编码，以及其等级 从缓存中取成员
	 */
	public static Set<String> getMembersByRange(long modelId, String membermodel, String memberNum, int scope) {
		// The member is found by model and number in the membermodel entity, then its range for
		// scope is returned as string ids. memberDy is used without a null check, so the member
		// must exist.
		Set<String> result = new HashSet<>(16);
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", modelId);
		qf.add(ApproveCommon.CON_NUMBER, "=", memberNum);
		DynamicObject memberDy = cacheMembDynamicObject(membermodel, qf.toArray());
		List<DynamicObject> members = QueryMemberDetailsHelper.queryMemberByRange(membermodel, memberDy.getLong("id"), scope,String.valueOf(modelId), DetailTypeEnum.OTHERS);
		result = members.stream().map(dy -> dy.getString("id")).collect(Collectors.toSet());
		return result;
	}

	/**
	 * 获取维度 对应的 baseform编码  
	 */
	public static Map<String, String> getDimFormID(Long lngModelID) {
		// Maps each dimension number of the model to its member entity name; a repeated number
		// keeps the last row read. The try-with-resources block closes the DataSet even if reading
		// fails.
		Map<String, String> dimMap = new HashMap<>();
		QFilter fdimenId = new QFilter("model", "=",lngModelID);
		QFilter[] filters = new QFilter[] { fdimenId };
		try(DataSet data =QueryServiceHelper.queryDataSet("ApproveCommon", "epm_dimension", "number,membermodel",filters, null)){
			while (data.hasNext()) {
				Row curr=data.next();
				dimMap.put(curr.getString(ApproveCommon.CON_NUMBER), curr.getString("membermodel"));
			}
		}
		return dimMap;
	}

	/**
	 * 按范围获取成员id列表
	 */
	public static List<Long> getListMemberFromScope(List<EBApproveTempPojo> map, Long lngModelID){
		// Ids keep the order of getListMember's result, including repeats when ranges overlap.
		List<DynamicObject>  members = getListMember(map,lngModelID);
		List<Long> ids = Lists.newArrayListWithExpectedSize(members.size());
		for(DynamicObject member : members) {
			ids.add(member.getLong("id"));
		}
		return ids;
	}

	/**
	 * 按维度和成员编码获取范围内的成员
	 */
	public static List<DynamicObject> getListMember(Long lngModelID, String dimKey, String dimNumber, int scope){
		// dimKey is a dimension number looked up in the map, which is reloaded from epm_dimension
		// on each call. A key the model lacks gives null as the entity name for both the cache
		// load and the range query.
		Map<String, String> dimformMap  = getDimFormID(lngModelID);
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", lngModelID);
		qf.add(ApproveCommon.CON_NUMBER, "=", dimNumber);
		DynamicObject dimCache = cacheMembDynamicObject(dimformMap.get(dimKey), qf.toArray());
	   return QueryMemberDetailsHelper.queryMemberByRange(dimformMap.get(dimKey), dimCache.getLong("id"), scope,lngModelID.toString(), DetailTypeEnum.OTHERS);
	}

	/**
	 * 按维度和成员id获取范围内的成员
	 */
	public static List<DynamicObject> getListMemberByID(Long lngModelID, String dimKey, Long dimId, int scope){
		// Same as getListMember but starts from a known member id, so the cached lookup by number
		// is skipped.
		Map<String, String> dimformMap  = getDimFormID(lngModelID);
	   return QueryMemberDetailsHelper.queryMemberByRange(dimformMap.get(dimKey), dimId, scope,lngModelID.toString(), DetailTypeEnum.OTHERS);
	}
	
	/**
	 * 汇总各范围设置对应的成员
	 */
	public static List<DynamicObject> getListMember(List<EBApproveTempPojo> map, Long lngModelID){
		// Ranges are appended in list order; members repeated across settings are not removed, and
		// null or empty results add nothing.
		List<DynamicObject> memberList = new ArrayList<>();
		List<DynamicObject> members = null;
		for (EBApproveTempPojo approveTempPojo : map) {	
			members =	getListMember(lngModelID,approveTempPojo.getDimension(), approveTempPojo.getDimNumber(), approveTempPojo.getScope());
             if(members!=null && !members.isEmpty() && members.size()>0)
            	 memberList.addAll(members);
		}
		
		return memberList;
	}


	
	/**
	 * Copies the list into an array in the same order; an empty list gives an empty array.
	 */
	public static String[] SetAlldimsionValue(List<String> allDimsionCtrl) {
		String[] DimsionListener = new String[allDimsionCtrl.size()];
		for(int i = 0; i < allDimsionCtrl.size(); i++) {
			DimsionListener[i] = allDimsionCtrl.get(i);
		}
		return DimsionListener;
	}

	/**
	 * Compares text case-insensitively with eight system dimensions and returns the enum's own
	 * spelling; any other text gives null. text must not be null, since equalsIgnoreCase is called
	 * on it.
	 */
	public static String getDimNumber(String text) {
		if(text.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber()))
			return SysDimensionEnum.Entity.getNumber();
        else if (text.equalsIgnoreCase(SysDimensionEnum.Account.getNumber()))
					return SysDimensionEnum.Account.getNumber();
		else if (text.equalsIgnoreCase(SysDimensionEnum.AuditTrail.getNumber()))
					return SysDimensionEnum.AuditTrail.getNumber();
		else if (text.equalsIgnoreCase(SysDimensionEnum.ChangeType.getNumber()))
					return SysDimensionEnum.ChangeType.getNumber();
		else if (text.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber()))
					return SysDimensionEnum.InternalCompany.getNumber();
		else if (text.equalsIgnoreCase(SysDimensionEnum.Scenario.getNumber()))
					return SysDimensionEnum.Scenario.getNumber();
		else if (text.equalsIgnoreCase(SysDimensionEnum.Process.getNumber()))
					return SysDimensionEnum.Process.getNumber();
		else if (text.equalsIgnoreCase(SysDimensionEnum.DataType.getNumber()))
					return SysDimensionEnum.DataType.getNumber();
		else
			return null;
	}



	/**
	 * 根据model取所有dimension
	 */
	public static DynamicObjectCollection getIntiDimension(Long modelId) {
		// Rows come back sorted by dseq.
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] { fmodelid };
		return QueryServiceHelper.query("epm_dimension", selectFields, filters,"dseq");

	}

	/**
	 * 默认只选择组织、科目维度
	 */
	public static DynamicObjectCollection setDimensionF7DefaultselectValue(String modelId) {
		// Ids of dimensions whose lower-cased number is entity or account are collected into
		// defaultDimesion. The method returns the full dseq-ordered collection from
		// getIntiDimension, not that array.
		List<String> f7SelectDimsion = Lists.newArrayList("entity","account");
		DynamicObjectCollection docs = getIntiDimension(Long.valueOf(modelId));
		String[] defaultDimesion = new String[f7SelectDimsion.size()];
		int i = 0;
		for(DynamicObject doc :docs){
			if(f7SelectDimsion.contains(doc.getString(CON_NUMBER).toLowerCase())) {
				defaultDimesion[i] = doc.getString("id");
				i++;
			}
		}
		if(defaultDimesion.length == 0) {
			throw new KDBizException(ResManager.loadKDString("没有相关维度，请确认是否选择体系。",
					"ApproveCommon_0", "epm-eb-budget", new Object[0]));
		}
		return docs;
	}
	
	public static Map<String, String> getFYVerstionMapFromJson(String strJson) {
		// A null or blank string yields null; anything else is parsed as a JSON object into a Map.
		if(strJson ==null || strJson.trim().length() ==0)
			return null;
		else
			return SerializationUtils.fromJsonString(strJson, Map.class);
	}
}
