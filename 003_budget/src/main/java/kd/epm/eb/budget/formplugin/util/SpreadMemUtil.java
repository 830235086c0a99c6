/*
 * Collects, for each area of a spread template, a map from dimension number to the member numbers
 * that area can use. analysisMemberFromSheet routes dynamic reports to analysisDynamicReport and
 * others to analysisFixReport. Both build one map per area position with getNormalMap; the dynamic
 * path then merges in floating-row scope members and drops dimensions whose scope is empty. The
 * remaining methods are standalone helpers. They read the first member of a page or viewpoint
 * dimension from the filter, load a SpreadManager from a template's stored rptdata JSON, and split
 * a floating area's dimensions into fixed and floating sets.
 */
package kd.epm.eb.budget.formplugin.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.report.dynamic.DynamicUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.template.model.MembProperty;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.Tuple;

public class SpreadMemUtil {

	/**
	 * 解析单个sheet模板中的维度+成员,获取全局可选维度（area输出）,非sheet化不兼容
	 * <p>有则拼接，无则不输出
	 */
	public static List<Map<String, Set<String>>> analysisMemberFromSheet(SpreadManager sm, TemplateModel model, String... selectDim) {
		// Dynamic reports start from the same per-area map as fixed reports and then add
		// floating-row members.
		if (DynamicUtils.isDynamicReport(sm)) {
			return analysisDynamicReport(sm, model, selectDim);
		}
		return analysisFixReport(sm, model, selectDim);
	}

	/**
	 * 解析sheet中的固定区域的维度+成员
	 *
	 * @param selectDim 指定取值的维度 多维度单据传入当前的部门维度
	 */
	private static List<Map<String, Set<String>>> analysisFixReport(SpreadManager sm, TemplateModel model, String... selectDim) {
		List<Map<String, Set<String>>> list = new ArrayList<>(10);
		// One map is produced per area position, in the order the area manager's set returns them.
		for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
			Map<String, Set<String>> map = getNormalMap(sm, ps, model, selectDim);
			list.add(map);
		}
		return list;
	}

	/**
	 * 获取正常维度输出
	 *
	 * @param selectDim 指定取值的维度 多维度单据传入当前的部门维度
	 */
	private static Map<String, Set<String>> getNormalMap(SpreadManager sm, PositionInfo ps, TemplateModel model, String... selectDim) {
		// Each source below writes a whole set per dimension number, so a later source replaces an
		// earlier one: rows, then columns, viewpoint, page and page-property entries. For example,
		// a dimension present in both the row domain and the page entries ends with only the page
		// members. An empty selectDim keeps every dimension; otherwise only the listed dimension
		// numbers are kept.
		Map<String, Set<String>> map = new HashMap<>(16);
		Tuple<RowDimDomain, ColumnDimDomain> t = sm.getAreaManager().getRowAndColDomainByPosition(ps);
		List<String> select = Arrays.asList(selectDim);
		for (IDimension r : t.k.getDimensions()) {
			if(select.size() > 0 && !select.contains(r.getNumber()))
				continue;
			// 每个维度的成员
			Set<String> numbers = new HashSet<>(16);
			for (IDimMember m : r.getMembers()) {
				numbers.add(m.getNumber());
			}
			map.put(r.getNumber(), numbers);
		}
		for (IDimension r : t.v.getDimensions()) {
			if(select.size() > 0 && !select.contains(r.getNumber()))
				continue;
			Set<String> numbers = new HashSet<>(16);
			for (IDimMember m : r.getMembers()) {
				numbers.add(m.getNumber());
			}
			map.put(r.getNumber(), numbers);
		}
		for (ViewPointDimensionEntry v : model.getViewPointDimensionEntries()) {
			if(select.size() > 0 && !select.contains(v.getDimension().getNumber()))
				continue;
			// A viewpoint dimension contributes exactly one member number.
			map.put(v.getDimension().getNumber(), Sets.newHashSet(v.getMember().getNumber()));
		}
		for (PageDimensionEntry p : model.getPageDimensionEntries()) {
			if(select.size() > 0 && !select.contains(p.getDimension().getNumber()))
				continue;
			Set<String> numbers = new HashSet<>(16);
			for (Member m : p.getMembers()) {
				// Each page member is expanded by its scope within the model, so one page member
				// can yield many member numbers.
				numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), m.getScope(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
			}
			map.put(p.getDimension().getNumber(), numbers);
		}
		for (PageDimPropEntry p : model.getPagePropEntries()) {
			if(select.size() > 0 && !select.contains(p.getDimension().getNumber()))
				continue;
			Set<String> numbers = new HashSet<>(16);
			for (MembProperty m : p.getAllMembProperties()) {
				// Page-property entries expand each member property by its scope through the
				// defined-range query.
				numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), m.getScope(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
			}
			map.put(p.getDimension().getNumber(), numbers);
		}
		return map;
	}

	/**
	 * 解析sheet中的浮动区域的维度+成员
	 *
	 * @param selectDim 指定取值的维度 多维度单据传入当前的部门维度
	 */
	private static List<Map<String, Set<String>>> analysisDynamicReport(SpreadManager sm, TemplateModel model, String... selectDim) {
		List<Map<String, Set<String>>> list = new ArrayList<>(10);
		List<String> select = Arrays.asList(selectDim);
		List<String> unScope = new ArrayList<>();
		for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
			// unScope is reset for each area, so dimensions dropped in one area are not dropped in
			// the next.
			unScope.clear();
			Map<String, Set<String>> map = getNormalMap(sm, ps, model, selectDim);
			for (BasePointInfo bp : ps.getBasePoints()) {
				for (BasePointInnerLineInfo info : bp.getBasePointInnerLineInfo()) {
					if(select.size() > 0 && !select.contains(info.getDimension().getNumber()))
						continue;
					List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
					if (scope.size() == 0) {
						// 成员不限制的维度不输出
						unScope.add(info.getDimension().getNumber());
						continue;
					}

					List<String> numbers = new ArrayList<>();
					for (DynaMembScopeInfo scinfo : scope) {
						// 集成 可能是自定义成员，
						if (scinfo.isCustom()) {
							numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scinfo.getMember().getDimension().getUqCode(), ((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRange().getValue(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
						} else {
							numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scinfo.getMember().getDimension().getUqCode(), ((DimMember) scinfo.getMember()).getId(), ((DimMember) scinfo.getMember()).getNumber(), scinfo.getRange().getValue(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
						}
					}
					// The set from getNormalMap is extended in place, so floating members merge
					// with any fixed members of the same dimension; a dimension not yet in the map
					// gets a new set.
					Set<String> li = map.get(info.getDimension().getNumber());
					if (li == null) {
						li = new HashSet<>();
					}
					li.addAll(numbers);
					map.put(info.getDimension().getNumber(), li);
				}
			}
			// Removal runs after all base points. A dimension with an empty scope on any line is
			// therefore dropped from this area's map, even if another line or the fixed part
			// supplied members.
			for(String s:unScope) {
				map.remove(s);
			}
			list.add(map);
		}
		return list;
	}
	/**
	 * Searches the filter's page dimensions before its viewpoint dimensions. Returns the number of
	 * the first member of the first dimension whose number equals dimnum, or null when none
	 * matches; a matched dimension must have at least one member.
	 */
	public static String getMemFromFilter(SpreadManager spread, String dimnum) {
		    List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
            pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());

            for (IDimension dim : pageAndViewDim) {
                if (dim.getNumber().equals(dimnum)) {
                    return dim.getMembers().get(0).getNumber();
                }
            }
            return null;
	}

	
	public static SpreadManager querySpreadManager(Long templateid) {
		
		SpreadManager sm = null;
		
		// Reads the rptdata column of the template row with this id and deserializes only the
		// first row. The DataSet is closed by try-with-resources, and null is returned when no row
		// matches.
		try(DataSet ds = QueryServiceHelper.queryDataSet("", 
				"eb_templateentity_bg", "rptdata", new QFilter("id", "=", templateid).toArray(), null)) {
			
			if(ds.hasNext()) {
				sm = JsonSerializerUtil.toSpreadManager(ds.next().getString("rptdata"));
			}
		}
		
		return sm;
	}
	
	/**
	 * Only the first base point is read. Float dimensions come from its inner line infos, and
	 * fixed dimensions from the members in the first value of its fixed-member-position map, which
	 * must not be empty. The returned pair holds the fixed set first and the float set second.
	 */
	public static  Pair<Set<String>,Set<String>> getFixAndFloatDimByPositionInfo(PositionInfo pos){
		
		// An area without base points is not floating, so it is rejected with its area range in
		// the message.
		if(pos.getBasePoints().isEmpty()) {
			throw new KDBizException(ResManager.loadResFormat("该区域[%s]为非浮动区域!", "SpreadMemUtil_0", "epm-eb-budget",pos.getAreaRange()));
		}

		Set<String> floatDims = pos.getBasePoints().get(0).getBasePointInnerLineInfo().stream()
				.map(line->line.getDimension().getNumber()).collect(Collectors.toSet());
		
		Set<String> fixDims = pos.getBasePoints().get(0).getFixMemberPosition().values().stream().findFirst().get().stream()
				.map(m->m.getDimension().getNumber()).collect(Collectors.toSet());
		
		return Pair.onePair(fixDims,floatDims);
	}
}
