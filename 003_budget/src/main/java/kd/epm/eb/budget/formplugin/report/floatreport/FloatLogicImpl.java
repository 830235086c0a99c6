/*
 * Helpers for floating areas of a budget spreadsheet. They resolve typed or pasted member names
 * and numbers against the model's dimension members, check them against each base point's allowed
 * member scope, and decide whether cell data may be stored. A paste into a float line is filtered
 * here; when some values are unknown or out of scope, it is handed to a modal dialog whose close
 * callback is named pasteFloat. Page-cache keys shared between methods hold the float direction,
 * pending row or column clears, the paste index and an in-progress flag, and isDirectHoriz only
 * reads what cacheFloatType wrote. Lookup maps built by getMemObjMapByCells feed getExistMems,
 * buildDimMemberGroupByMap and checkCellIsUnLeaf.
 */
package kd.epm.eb.budget.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.budget.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.MembAddPositionEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.Point;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.permission.cache.MembRangeItem;
import kd.epm.eb.ebBusiness.sql.Row;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

/**
 * Every member is static, so all state lives in the caller's page cache, the thread cache or the
 * argument maps.
 */
public class FloatLogicImpl {

	/**
	 * Custom-parameter keys for the paste dialog, carrying the dimension number, its display name
	 * and its member entity.
	 */
	public static final String DIMENDIONNUMBER = "dinemsionumber";
	public static final String DIMENDIONAME = "dinemsioname";
	public static final String DIMENDIONENTITY = "dinemsionrntity";
	/**
	 * Page-cache keys written by cacheClearDatas: a JSON list of row or column indexes, and the
	 * serialized cells.
	 */
	public static final String CLEARDATA = "cleardata";
	public static final String CLEARCELL = "clearcell";
	/**
	 * Page-cache key for the float direction: "col" for horizontal, "row" otherwise.
	 */
	public static final String FLOATTYPE = "floattype";
	/**
	 * Page-cache flag set before the paste dialog opens; while it is present, pasteFloat opens no
	 * further dialog.
	 */
	public static final String PROCESSING = "processing";
	/**
	 * Page-cache key for the row (horizontal) or column (vertical) index of the pending paste.
	 */
	public static final String PASTEINDEX = "pasteindex";
	//粘贴触发增加成员功能
	public static void pasteFloat(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread, NotifyEvent mulevt,
			IPageCache cache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> inScopeMember) {
		// Each posted value is a map with r, c and v. The first entry fixes the line being pasted:
		// its row when the float is horizontal, its column otherwise, and only cells on that line
		// are considered below.
		SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
		LinkedHashMap<String, Object> first = data.getValues().get(0);
		String pasterowindex = isDirectHoriz(cache) ? first.get("r").toString() : null;
		String pastecolindex = isDirectHoriz(cache) ? null : first.get("c").toString();
		BasePointInnerLineInfo[] innerInfo = null;
		boolean hasvalue = false;
		// A paste made up only of empty cells needs no member check.
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			if (map.get("v") != null) {
				hasvalue = true;
				break;
			}
		}
		if (!hasvalue)
			return;
		// The inner line is looked up at the first pasted cell. Member creation applies only when
		// exactly one inner line matches and that line defines a member to add under.
		innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(spread, 
				Integer.parseInt(data.getValues().get(0).get("r").toString()),
				Integer.parseInt(data.getValues().get(0).get("c").toString()));
		if (innerInfo.length == 1 && innerInfo[0].getMemberAddOf() != null) {//判断是否新增成员
			List<LinkedHashMap<String, Object>> values = new ArrayList();
			for (LinkedHashMap<String, Object> map : data.getValues())
				if ((pasterowindex != null) && pasterowindex.equals(map.get("r").toString())
						|| (pastecolindex != null) && pastecolindex.equals(map.get("c").toString()))
					if (map.get("v") != null) {
						String value = map.get("v").toString();
						if (StringUtils.isNotEmpty(value))
							values.add(map);
					}

			if (values.size() == 0) {
				return;
			}
			boolean hasnotexistmem = false;
			List<String> va = new ArrayList<>();
			for (LinkedHashMap<String, Object> map : values) {
				String value = map.get("v") == null ? "" : map.get("v").toString();
				//粘贴时的成员，如果是获取代码和名称,把名称过滤，避免与存在的成员匹配不上
				va.add(value.indexOf("|") != -1 ? value.substring(0, value.indexOf("|")) : value);
			}
			String entity = innerInfo[0].getDimension().getUqCode();
			String dimNumber = innerInfo[0].getDimension().getNumber();
			// getExistMems keeps only values that are keys in result for this dimension, so any
			// missing value means a pasted member is unknown. Example: pasting A01 and X99 where
			// only A01 is known gives [A01], which does not contain X99.
			List<String> newva = getExistMems(entity, dimNumber, result, va.toArray(new String[0]));
			if (!newva.containsAll(va))
				hasnotexistmem = true;
			else if (entity.equalsIgnoreCase("epm_userdefinedmembertree")){
				hasnotexistmem = checkNum(plugin.getModelId(), newva, inScopeMember,result,innerInfo[0]).size() != 0;
				}
				
			if (hasnotexistmem) {//name有不存在成员
				// The value list is serialized before the loop below clears v on the same map
				// objects. This way the dialog receives the pasted text, while the spreadsheet
				// write gets null for that line.
				String valuesSerial = ObjectSerialUtil.toByteSerialized(values);
				for (LinkedHashMap<String, Object> map : data.getValues()) {
					if (((pasterowindex != null) && pasterowindex.equals(map.get("r").toString())
							|| (pastecolindex != null) && pastecolindex.equals(map.get("c").toString()))&& map.get("v")!=null) {
						map.put("v", null);
					}
				}
				// The guard uses the plugin's own page cache, while the paste index goes to the
				// cache argument.
				if(plugin.getPageCache().get(PROCESSING) == null) {
					plugin.getPageCache().put(PROCESSING, "true");
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setCustomParam("KEY_SPREAD_MODEL",
							ObjectSerialUtil.toByteSerialized(spread));
					showParameter.setCustomParam("value", valuesSerial);
					showParameter.setCustomParam("isDirectHoriz", isDirectHoriz(cache));
					showParameter.setCustomParam("KEY_MODEL_ID", plugin.getModelId());
					showParameter.setCustomParam("selectarea", selectArea);
					showParameter.setCustomParam(DIMENDIONNUMBER, innerInfo[0].getDimension().getNumber());
					// Reads the dimension's display name for the dialog; a dimension with this
					// number is expected to exist in the model.
					DynamicObject obj = QueryServiceHelper.queryOne("epm_dimension", "name", 
							 new QFilter[] {
									new QFilter("model", "=", plugin.getModelId()),
									new QFilter("number", "=", innerInfo[0].getDimension().getNumber())
									});
					showParameter.setCustomParam(DIMENDIONAME, obj.getString("name"));
					showParameter.setCustomParam(DIMENDIONENTITY, innerInfo[0].getDimension().getUqCode());
					showParameter.setCustomParam("result", SerializationUtils.toJsonString(result));
					showParameter.setCustomParam("scope", ObjectSerialUtil.toByteSerialized(inScopeMember));
					showParameter.setCustomParam("innerinfo", ObjectSerialUtil.toByteSerialized(innerInfo[0]));
					showParameter.setFormId("eb_floatmem_paste");
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setStatus(OperationStatus.ADDNEW);
					// The dialog's result returns to the plugin's close-callback handler under the
					// action id pasteFloat.
					CloseCallBack closeCallBack = new CloseCallBack(plugin, "pasteFloat");
					showParameter.setCloseCallBack(closeCallBack);
					// Records which line the dialog's result applies to.
					if(pastecolindex != null) {
						cache.put(PASTEINDEX, pastecolindex);
					}else {
						cache.put(PASTEINDEX, pasterowindex);
					}
					plugin.getView().showForm(showParameter);
				}
			}
		}
	}
	
	private static List<String> checkNum(long modelId,List<String> existmember,  Map<String, Set<String>> scope,
			Map<String, Map<String, Map<String, String>>> result, BasePointInnerLineInfo inner){
		// Runs each already-known member through buildDimMemberGroupByMap without a cell and sets
		// failing entries of the caller's list to null. The returned list gathers simple names of
		// out-of-scope members that match no in-scope member by name.
		List<String> nonmember = new ArrayList<>();
		// With no inner line nothing is checked, and the empty list means every member passes.
		if(inner == null)
			return nonmember;
		DynamicObject dimObj = QueryServiceHelper.queryOne("epm_dimension",
				"name,number", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", inner.getDimension().getNumber()) });
		IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
		for (int i = 0; i < existmember.size(); i++) {
			String number = existmember.get(i);
			boolean isValidate = buildDimMemberGroupByMap(result, scope, dimension.getNumber(), number,
					null,modelId,inner,nonmember);
			if(!isValidate) {
				existmember.set(i, null);
			}
		}
		return nonmember;
	}
	

	
	/**
	 * FunctionDescription: 获取父成员ID
	 * 仅对用户自定义维度有效，添加为兄弟成员时直接返回memberAddOf
	 */
	public static Long getRealParent(Object modelId, String entity, String dimNumber, String memberAddOf, MembAddPositionEnum mae) {
		// 是否用户自定义
		boolean isUserDefine = "epm_userdefinedmembertree".equalsIgnoreCase(entity);

		// Only user-defined member trees get a parent; any other entity yields null.
		if (!isUserDefine) {
			return null;
		}
		// For a sibling add, memberAddOf is parsed as an id and returned as is. Otherwise it is
		// treated as a member number, and the id of its parent is loaded.
		if (MembAddPositionEnum.Brother == mae) {
			return IDUtils.toLong(memberAddOf);
		}
		
		QFBuilder qfBuilder = new QFBuilder("dimension.number", "=",
				dimNumber);
		qfBuilder.add("number", "=", memberAddOf);
		qfBuilder.add("model", "=", modelId);

		// The member is looked up by dimension number, member number and model together.
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entity, qfBuilder.toArray());

		return dy.getLong("parent.id");
	}
	
	/**
	 * 缓存的成员是name,中间有一种情况是number|name
	 * 判断参数成员值是否存在,并返回
	 * @param entity
	 * @param values
	 * @return
	 */
	public static List<String> getExistMems(String entity,String dimnumber, Map<String, Map<String, Map<String, String>>> result, String... values) {
		// Text after the first '|' is dropped, so "A01|Cash" matches key A01. Result keys hold
		// names and numbers, so either form matches. The returned list follows map key order, not
		// input order, and a repeated input appears once. It expects result to hold a map for
		// dimnumber.
		List<String> value = new ArrayList<>();
		for(int i = 0;i < values.length;i++)
			value.add(values[i].indexOf('|')!= -1 ? values[i].substring(0,values[i].indexOf('|')):values[i]);
		Map<String, Map<String, String>> exitmem = result.get(dimnumber);
		List<String> exitvalue = new ArrayList<>();
		exitmem.keySet().stream().filter(e -> value.contains(e)).forEach(e -> exitvalue.add(e));
		return exitvalue;

	}
	
	
	/**
	 * 批量PositionInfo按开始位置进行排序
	 * @param              positionInfoSet
	 */
	public static List<PositionInfo> sortPositionInfo(Set<PositionInfo> positionInfoSet, boolean isDirectHoriz) {
		// Orders areas by the start cell's column when horizontal and by its row otherwise; a set
		// of zero or one areas is copied unsorted.
		List<PositionInfo> result = new ArrayList<>(positionInfoSet);
		if (positionInfoSet.size() <= 1) {
			return result;
		}
		result.sort(new Comparator<PositionInfo>() {

			@Override
			public int compare(PositionInfo o1, PositionInfo o2) {
				int i = 0;
				int j = 0;
				if (isDirectHoriz) {
					i = ExcelUtils.pos2X(o1.getStartPosition());
					j = ExcelUtils.pos2X(o2.getStartPosition());
				} else {
					i = ExcelUtils.pos2Y(o1.getStartPosition());
					j = ExcelUtils.pos2Y(o2.getStartPosition());
				}
				return i - j;
			}
		});
		return result;
	}
	
	public static List<BasePointInfo> sortBasePoint(List<BasePointInfo> basePointInfoList) {
		List<BasePointInfo> result = new ArrayList<>(basePointInfoList);
		if (result.size() <= 1) {
			return result;
		}
		// The first base point's direction decides the sort axis for all of them. The key is the
		// start cell of dynaRange, the text before ':' as in "B3:F3".
		boolean isDirectHoriz = result.get(0).isDirectHoriz();
		result.sort(new Comparator<BasePointInfo>() {

			@Override
			public int compare(BasePointInfo o1, BasePointInfo o2) {
				int i = 0;
				int j = 0;
				String o1Position = o1.getDynaRange().substring(0, o1.getDynaRange().indexOf(':'));
				String o2Position = o2.getDynaRange().substring(0, o2.getDynaRange().indexOf(':'));
				if (isDirectHoriz) {
					i = ExcelUtils.pos2X(o1Position);
					j = ExcelUtils.pos2X(o2Position);
				} else {
					i = ExcelUtils.pos2Y(o1Position);
					j = ExcelUtils.pos2Y(o2Position);
				}
				return i - j;
			}
		});
		return result;
	}

	/**
	 * Finds the first area containing the cell, then the first base point whose dynaRange spans
	 * the cell along the float axis: the column when horizontal, the row otherwise.
	 */
	public static boolean showTip(AbstractBaseFormPlugin plugin, SpreadManager spread, Cell cell) {
		int r = cell.getRow();
		int c = cell.getCol();
		BasePointInfo base = null;
		String startpoint = "";
		String position = ExcelUtils.xy2Pos(c, r);
		outloop: for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
			String spreadArea = positionInfo.getAreaRange();
			if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
				for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
					spreadArea = basePointInfo.getDynaRange();
					String[] area = spreadArea.split(":");

					int stindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[0]) :ExcelUtils.pos2Y(area[0]);
					int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[1]) :ExcelUtils.pos2Y(area[1]);
					int compareindex = basePointInfo.isDirectHoriz() ? c : r;
					if (SpreadAreaUtil.isInArea(position + ":" + position, positionInfo.getAreaRange()) && stindex <= compareindex
							&& endindex >= compareindex) {
						base = basePointInfo;
						startpoint = positionInfo.getStartPosition();
						break outloop;
					}
				}
			}

		}
		if (base != null) {
			int st = base.isDirectHoriz() ?ExcelUtils.pos2Y(startpoint):ExcelUtils.pos2X(startpoint);
			int local = base.isDirectHoriz() ? r : c;
			// A value in a slot with a fixed member, in a cell outside the data domain, triggers
			// the warning; true tells the caller the tip was shown.
			if (base.getFixMemberPosition().get(local-st) != null && !cell.isMdDataDomain() && (cell.getValue() != null)) {
				plugin.getView().showTipNotification(ResManager.loadKDString("请输入浮动成员，否则该数据不会存储。", "FloatLogicImpl_0", "epm-eb-budget", new Object[0]));
				return true;
			}
		}
		return false;
	}
	/*
	 * 缓存待清除的行（列）号及单元格
	 * */
	public static void cacheClearDatas(IPageCache pageCache,List<Cell> cells) {
		// Pending clears accumulate rather than being replaced: both cached lists are read back,
		// extended and written again.
		String sc = pageCache.get(CLEARDATA);
		String sccell = pageCache.get(CLEARCELL);
		List<Integer> list =  new ArrayList<Integer>() ;
		List<Cell> celllist  =  new ArrayList<Cell>(10);
		if(StringUtils.isNotEmpty(sc)) {
			list = (List<Integer>) SerializationUtils.fromJsonString(sc, List.class);
		}
		if(StringUtils.isNotEmpty(sccell)) {
			celllist = (List<Cell>)ObjectSerialUtil.deSerializedBytes(sccell);
		}
		for(Cell cell:cells) {
			// Stores the column index for horizontal floats and the row index otherwise.
			if(isDirectHoriz(pageCache)){
				list.add(cell.getCol());
			}else{
				list.add(cell.getRow());
			}
			// The coordinates are attached before serialization so the cached copies carry them,
			// then removed from the live cells below.
			cell.setUserObject("delrow", cell.getRow());
			cell.setUserObject("delcol", cell.getCol());
			celllist.add(cell);
		}
		pageCache.put(CLEARDATA, SerializationUtils.toJsonString(list));
		pageCache.put(CLEARCELL, ObjectSerialUtil.toByteSerialized(celllist));
		for(Cell cell:cells) {
		    cell.removeUserObject("delrow");
		    cell.removeUserObject("delcol");
		}
	}
	/**
	 *  缓存当前选择区域类型 （分为横纵轴）
	 * @param pageCache
	 * @param isH
	 */
	public static void cacheFloatType(IPageCache pageCache,boolean isH) {
		if(isH) {
			pageCache.put(FLOATTYPE, "col");
		}else
			pageCache.put(FLOATTYPE, "row");
	}
	/**
	 * 判断当前选择区域类型
	 * 
	 * @param pageCache
	 * @return 水平方向返回 true
	 */
	public static boolean isDirectHoriz(IPageCache pageCache) {
		// With no direction cached, the float is treated as vertical.
		String type = pageCache.get(FLOATTYPE);
		return "col".equals(type);
	}
	/**
	 * 按行、列维度顺序取出参数map中对应的成员后返回
	 * @param sp
	 * @param map
	 * @param ps
	 * @return
	 */
	public static List<String> sortMemByDim(SpreadManager sp, Map<String, String> map, PositionInfo ps) {
		// Row-domain dimensions come first, then column-domain ones. A dimension absent from map
		// yields null at its position, so the list length always equals the dimension count.
		List<IDimension> pageAndViewDim = new ArrayList<>(sp.getAreaManager().getRowDimDoman(ps).getDimensions());
		pageAndViewDim.addAll(sp.getAreaManager().getColDimDomain(ps).getDimensions());
		List<String> newMems = new ArrayList<>(pageAndViewDim.size());
		for (IDimension dim : pageAndViewDim) {
			newMems.add(map.get(dim.getNumber()));
		}
		return newMems;
	}
	

	/**
	 * ListSelectedRowCollection
	 *    key:是成员ID，
	 *    @param coll
	 */
	public static Map<Long, DynamicObject> getDyObjMapByid(ListSelectedRowCollection coll,String dimnum) {
		// The selected rows' primary keys are member ids. One query against the member entity of
		// dimnum loads them, and ids that are not found are simply absent from the map.
		Map<Long, DynamicObject> result = new HashMap<>();
		List<Object> ids = new ArrayList<>();
 		coll.forEach(e -> ids.add(e.getPrimaryKeyValue()));
 		DynamicObjectCollection dynaObjs = QueryServiceHelper.query( DimensionUtil.getDimMembEntityNumByDimNum(dimnum),
 				"id,name,number,isleaf", 
 				new QFilter[] { new QFilter("id", "in", ids) });
 		dynaObjs.forEach(e -> result.put(e.getLong("id"), e));
 
		return result;
	}

	public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values,
			TemplateModel model) {
		// Keys members by name and number rather than by id.
		return  getMemObjMapByCells(values, model, false);
	}
		
	public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values,
			TemplateModel model, boolean needId) {
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>();
		// A template without area ranges yields an empty map.
		if (model.getAreaRangeEntries() == null || model.getAreaRangeEntries().isEmpty()) {
			return result;
		}
		// Dimension rows are cached per thread under a key that includes the template id. They
		// come only from the first area range's column dimensions, then its row dimensions.
		String cacheKey = FloatLogicImpl.class.getName() + ".getMemObjMapByCells." + model.getId();
		Map<String, DynamicObject> dimMap;
		if (ThreadCache.exists(cacheKey)) {
			dimMap = (Map<String, DynamicObject>) ThreadCache.get(cacheKey);
		} else {
			dimMap = new LinkedHashMap<>();
			for (ColDimensionEntry e : model.getAreaRangeEntries().get(0).getColDimEntries()) {
				String dimNumber1 = e.getDimension().getNumber();
				dimMap.put(dimNumber1,
						BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",
								"id,number,name,membertable,membermodel",
								new QFilter[] { new QFilter("number", "=", dimNumber1),
										new QFilter("model", "=", model.getModelId()) }));
			}

			for (RowDimensionEntry e : model.getAreaRangeEntries().get(0).getRowDimEntries()) {
				String dimNumber1 = e.getDimension().getNumber();
				dimMap.put(dimNumber1,
						BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",
								"id,number,name,membertable,membermodel",
								new QFilter[] { new QFilter("number", "=", dimNumber1),
										new QFilter("model", "=", model.getModelId()) }));
			}
			ThreadCache.put(cacheKey, dimMap);
		}

		QFBuilder qf = new QFBuilder();
		for (Map.Entry<String, Collection<String>> entry : values.asMap().entrySet()) {
			DynamicObject dim = dimMap.get(entry.getKey());
			// Each dimension in values must be one of those dimensions. Members are matched by
			// name or number within it, loaded from the member entity named by membermodel.
			qf.add("dimension.id", "=", dim.getLong("id"));
			qf.add(new QFilter("name", "in", entry.getValue())
					.or(new QFilter("number", "in", entry.getValue())));
			Collection<DynamicObject> coll = BusinessDataServiceHelper
					.loadFromCache(dim.getString("membermodel"), "id,name,number,parent,isleaf", qf.toArray()).values();
			// The builder is reused, so it is cleared before the next dimension's filters are
			// added.
			qf.clear();
			String dimNumber = entry.getKey();
			// The dimension itself is stored under its own number with isleaf "0";
			// buildDimMemberGroupByMap reads this entry back for the dimension's name and number.
			result.computeIfAbsent(dimNumber, k->  new HashMap<>()).put(dimNumber, MapInitHelper.ofMap("number", dimNumber, "name", dim.getString("name"), "isleaf", "0"));
			for (DynamicObject m : coll) {
				String membNum = m.getString("number");
				String membName = m.getString("name");
				String isleaf = m.getString("isleaf");
				Map<String, String> msg = new HashMap<String, String>();
				msg.put("number", membNum);
				msg.put("name", membName);
				msg.put("isleaf", isleaf);
				msg.put("parent", m.getString("parent.number"));
				// With needId, each member is keyed only by its id as text, which matches
				// checkCellIsUnLeaf's lookup when an id is given.
				if(needId) {
					long memId = m.getLong("id");
					result.get(dimNumber).put(memId + "", msg);	
					continue;
				}
				// Otherwise each member is stored under both its name and its number. When one
				// member's name equals another's number, the later put wins.
				result.computeIfAbsent(dimNumber, k-> new HashMap<>()).put(membName, msg);
				result.get(dimNumber).put(membNum, msg);
			}

		}
		return result;
	}
	
	/**
	 * 返回该单元格成员是否存在，若不存在，则不存储
	 */
	public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result,
			Map<String, Set<String>> scope, String dimnum, String input, Cell cell,long modelId,BasePointInnerLineInfo bn,List<String> nonmember) {
		// An input that is not a key of the dimension's map fails at once and strips the cell's
		// member user objects, so that cell has no members to store under.
		Map<String, Map<String, String>> mems = result.get(dimnum);
		Map<String, String> member = null;
		Map<String, String> dimobj = null;
		if (mems != null && mems.size() > 0) {
			member = mems.get(input);
			dimobj = mems.get(dimnum);
		}
		if (member == null) {
			if (cell != null) {
				cell.clearMembersOfUserObject();
			}
			return false;
		}
		// dimobj is the dimension's own entry added by getMemObjMapByCells.
		Dimension dim = new Dimension(dimobj.get("name"), dimobj.get("number"), null);
		IDimMember memb = new DimMember(member.get("name"), member.get("number"), input, dim);
		// A null from the scope check means the member lies outside its base point's scope.
		memb = checkNumberInScopeAndAddNew(scope,memb,modelId,bn,nonmember);
		if (memb != null) {
			if(cell != null)
				cell.addDim2UserObject(memb);
			return true;
		}
		// nonmember is shared across a caller's loop. Once it holds any name, this returns true
		// for every later rejected member as well.
		if(!nonmember.isEmpty()) {//扩展维度范围返回的有无效的，return true;
			return true;
		}
		return false;
	}
	
	/**
	 * 判断成员是否在内置范围中，不在则判断是否需要扩展范围
	 */
	public static IDimMember checkNumberInScopeAndAddNew(Map<String, Set<String>> scope,IDimMember memb,long modelId, BasePointInnerLineInfo bn,
			List<String> nonmember) {
		// A dimension with no scope set is unrestricted, and the member passes unchanged.
		String dimNum = memb.getDimension().getNumber();
		String memNum = memb.getNumber();
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
		Set<String> dimsc = scope.get(dimNum);
		if(dimsc != null) {
			// bn must be non-null whenever the dimension has a scope, since its member-add setting
			// is read here.
			DimMember addtomember = (DimMember) bn.getMemberAddOf();
			if (!dimsc.contains(memNum)) {
				// An out-of-scope member is rejected outright when the line defines no member to
				// add under.
				if(addtomember == null)
					return null;
				if ("epm_userdefinedmembertree".equals(entity)) {
					// For user-defined dimensions, an out-of-scope member whose simple name
					// matches an in-scope member is rejected silently; otherwise its name is
					// recorded. Example: with scope {U01} and U01 named Travel, U09 named Travel
					// adds nothing, while U09 named Meals adds Meals.
					boolean isExist = QueryServiceHelper.exists("epm_userdefinedmembertree", new QFilter[] {new QFilter("name", "=", memb.getSimpleName()), new QFilter("number", "in", dimsc), new QFilter("dimension.number", "=", dimNum), new QFilter("model", "=", modelId) });
					if (!isExist) {
						nonmember.add(memb.getSimpleName());
					}
					return null;
				} else {
					return null;
				}
			} else {
				return memb;
			}
		}
		return memb;
	}
	
	/**
	 * 收集标记为浮动且值已修改的数据单元格
	 * @param sheet
	 * @return
	 */
	public static List<Map<String, Object>> getFloatMdCell(Sheet sheet) {
		// Only changed data-domain cells whose floatmd user object is true are collected. The flag
		// is then removed, so a later call does not report the same cell again.
		List<Map<String, Object>> cellValues = new ArrayList<>();
		sheet.iteratorCells(cell -> {

			if (cell.isMdDataDomain() && cell.isChangeVal() && (cell.getUserObject("floatmd") != null)
					&& (boolean) (cell.getUserObject("floatmd"))) {
				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				e.put("v", cell.getValue());
				cellValues.add(e);
				cell.removeUserObject("floatmd");
			}
		});
		return cellValues;
	}
	/**
	 * 获取basepoint内置范围
	 */
	public static Map<String, Set<String>> getInScopeMember(BasePointInfo baseP, long modelid) {
		// A null base point gives an empty map, which leaves every dimension unrestricted in
		// checkNumberInScopeAndAddNew.
		Map<String, Set<String>> inScopeMember = new HashMap<>();
		if (baseP != null) {
			baseP.getBasePointInnerLineInfo().forEach(info -> {
				List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
				Set<String> numbers = new HashSet<>();
				// Explicit scopes contribute the union of member numbers matched by each scope's
				// range.
				if(scope.size() != 0) {
					for (DynaMembScopeInfo scinfo : scope) {
						new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
								((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(),
								RangeEnum.getRangeByVal(scinfo.getRange().getValue()), scinfo.isCustom(),
								modelid).matchItems(c -> {
									numbers.add(c.number);
								});
					}
					
					inScopeMember.put(info.getDimension().getNumber(), numbers);
				}else {
					// Without explicit scopes, the range comes from the member whose number equals
					// the dimension number, using RangeEnum.VALUE_50; queryOne is expected to find
					// that member.
					QFBuilder qb = new QFBuilder();
					qb.add(new QFilter("model", "=", modelid));
					qb.add(new QFilter("number", "=", info.getDimension().getNumber()));
					DynamicObject dim = QueryServiceHelper.queryOne(info.getDimension().getUqCode(), "id", qb.toArray());
					new MembRangeItem(info.getDimension().getUqCode(), dim.getLong("id"),
							info.getDimension().getNumber(), RangeEnum.VALUE_50,
							false, modelid).matchItems(c -> {
								numbers.add(c.number);
							});
					// Inner lines that share a dimension overwrite each other's set, so the last
					// one wins.
					inScopeMember.put(info.getDimension().getNumber(), numbers);
				}
				
			});
		}
		return inScopeMember;
	}
	
	/**
	 * 获取所有数据类型维度的缓存信息
	 * @return
	 */
	public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache,SpreadManager spread,
			TemplateModel tempModel) {
		// Starts from the data-type info already in the page cache and builds entries only for
		// data-type dimensions not yet in it.
		HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
		List<String> dims = new ArrayList<>(getDataTypeDimNums(pageCache, tempModel.getModelId()));
		
		dims.removeAll(cachemap.keySet());
		dims.forEach(dim -> {
			if(!cachemap.containsKey(dim)) {
				DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(tempModel.getModelId(),
						DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
				cachemap.put(dim, acctCacheInfo);
			}
		});
		// The page cache is rewritten only when a new entry was added.
		if(!dims.isEmpty())
			CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
		return cachemap;
	}
	/**
	 * 收集浮动的所有成员对应维度
	 * @param cells 单元格值list
	 * @return
	 */
	public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> cells,
			BasePointInfo refBasePointInfo, PositionInfo ps) {
		// Maps dimension number to pasted member texts; a null base point or position gives an
		// empty multimap.
		HashMultimap<String, String> values = HashMultimap.create();
		if(refBasePointInfo == null || ps == null) {
			return values;
		}
		Map<Integer, BasePointInnerLineInfo> dynaScopeAxis = new HashMap<>(3);
		// Each inner line sits at the dynaRange start plus its offset, on the row axis for
		// horizontal floats and the column axis otherwise. Example: a horizontal start with y 4
		// and an offset of 1 put that line at index 5, which is compared with each cell's r.
		Point startPoint = ExcelUtils.pos2Point(refBasePointInfo.getDynaRange().split(":")[0]);
		int baseAxis = refBasePointInfo.isDirectHoriz() ? startPoint.y :  startPoint.x;
		refBasePointInfo.getBasePointInnerLineInfo().forEach(line->{
			dynaScopeAxis.put(line.getOffset() + baseAxis, line);
		});
		boolean split = false;
		// In name-and-number display, cell text is cut at the first '|', keeping only the part
		// before it.
		if(ps.getFloatMemDisplayPattern() == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER)
			split = true;
		for(LinkedHashMap<String, Object> map:cells) {
			if(map.get("v") != null) {
				int compare  = refBasePointInfo.isDirectHoriz() ? (int) map.get("r") :  (int) map.get("c");
				BasePointInnerLineInfo basePointInnerLineInfo = dynaScopeAxis.get(compare);
				if (basePointInnerLineInfo != null) {
					String value;
					if(split)   
					   value = map.get("v").toString().split("\\|")[0];
					else 
					   value = map.get("v").toString();
				    // HashMultimap keeps one copy of each text per dimension.
				    values.put(basePointInnerLineInfo.getDimension().getNumber(),
							value);
				}
			}
			
		}
		return values;
	}

	public static List<String> getDataTypeDimNums(IPageCache pageCache, Object modelId) {

		// Lookup order is the thread cache, then the page cache, then the database. The
		// thread-cache key does not include modelId.
		return ThreadCache.get("dataTypeDimNums", () -> {
			String dataTypeDimNums = pageCache.get("dataTypeDimNums");
			if (StringUtils.isNotEmpty(dataTypeDimNums)) {
				List<String> numList = (List<String>) ObjectSerialUtil.parseObject(dataTypeDimNums, List.class);
				return numList;
			} 
				// The list holds three fixed dimensions followed by every non-system dimension of
				// the model, and it is stored in the page cache as JSON.
				List<String> dims = Lists.newArrayList("Scenario", "Account", "ChangeType");
				Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("epm_dimension", "number",
						new QFilter[] { new QFilter("model.id", "=", modelId), new QFilter("issysdimension", "=", "0") }, null).values();
				coll.forEach(dy -> dims.add(dy.getString("number")));
				pageCache.put("dataTypeDimNums", ObjectSerialUtil.toJson(dims));
				return dims;
				
			
		});
	}
	
	/**
	 * modaldata 若存在多个 cellcell单元格为单选时取一个对应的id
	 * sheetpastedata 无论是否为单元格 一定要id和name相同就可以
	 * 检查单元格的成员是否为非叶节点
	 * @param cell
	 * @param result
	 * @param id
	 * @return
	 */
	public static boolean checkCellIsUnLeaf(Cell cell, Map<String, Map<String, Map<String, String>>> result, String id) {
		// True means some member of the cell maps to an entry with isleaf "0", a non-leaf, and the
		// first such member ends the scan. A non-empty id is looked up in every dimension's map in
		// place of the member number, matching maps built with needId.
		boolean isleaf = false;
		if (cell.getMemberFromUserObject() != null) {
			Map<String, String> msg = new HashMap<String, String>();
			for (IDimMember mem : cell.getMemberFromUserObject()) {
				Map<String, Map<String, String>> dimmap = result.get(mem.getDimension().getNumber());
				if (dimmap != null) {
					if (StringUtils.isNotEmpty(id)) {
						msg = dimmap.get(id);
					} else {
						msg = dimmap.get(mem.getNumber());
					}
					if (msg != null) {
						String isleafStr = msg.get("isleaf");
						if (isleafStr != null && isleafStr.equals("0")) {
							isleaf = true;
							return isleaf;
						}
					}
				}
			}
		}
		return isleaf;
	}
	
	
	/**
	 * 收集浮动维度成员的名称与编码
	 * @param rowslimitfix
	 * @param bs
	 * @param modelId
	 * @return
	 */
public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<Row> rowslimitfix,BasePointInfo bs,long modelId) {
		
		// Only floated inner lines contribute dimensions; each one gets the set of values found in
		// that dimension's column across rowslimitfix.
		Map<String, Map<String, Map<String, String>>> result = new HashMap<String, Map<String,Map<String,String>>>(16);
		Map<String, Set<String>> dimnums = new HashMap<>();
		for (BasePointInnerLineInfo bn : bs.getBasePointInnerLineInfo()) {
			if (bn.isFloated())
			{
				dimnums.put(bn.getDimension().getNumber(), new HashSet<>());
			}
		}
		for (Row r : rowslimitfix) {
			for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
				String numbernum = r.getString(entry.getKey());
				entry.getValue().add(numbernum);
			}
		}
		for (Map.Entry<String, Set<String>> entry : dimnums.entrySet()) {
			String dimnum = entry.getKey();
			// One query per dimension loads names for all the collected numbers. The map goes from
			// number to a name/number pair, and numbers that are not found are absent.
			QFilter qf  = new QFilter("number", "in", entry.getValue());
			QFilter qfmodel  = new QFilter("model", "=", modelId);
			if (DimensionUtil.isUserDefinedDim(dimnum)) {
				qfmodel.and("dimension.number", "=", dimnum);//不同自定义维度的成员编码可能相同，需限定维度
			}
			Map<String, Map<String, String>> map = new HashMap<String, Map<String,String>>(16);
			for (DynamicObject obj : BusinessDataServiceHelper
					.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimnum), "name,number", new QFilter[] { qf,qfmodel })
					.values()) {
				String name = obj.getString("name");
				String number = obj.getString("number");
				Map<String, String> msg = new HashMap<String, String>();
				msg.put("name", name);
				msg.put("number", number);
				map.put(number, msg);
			}
			result.put(dimnum, map);
		}
		return result;
	}
/**
 * 返回成员不存在但有数据的单元格用于删除
 * @param spread
 * @return
 */
public static List<Map<String, Object>> getNoMemberCellToClear(SpreadManager spread) {
	// Only the first sheet is scanned, across the area of every position.
	Sheet sheet = spread.getBook().getSheet(0);
	List<String> ranges = new ArrayList<>(16);
	for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
		ranges.add(ps.getAreaRange());
	}
	List<Map<String, Object>> cellValues = new ArrayList<>();
	for(String range:ranges) {
		String startpoint = range.split(":")[0];
		String endpoint = range.split(":")[1];
		int startx = ExcelUtils.pos2X(startpoint);
		int starty = ExcelUtils.pos2Y(startpoint);
		int endx = ExcelUtils.pos2X(endpoint);
		int endy = ExcelUtils.pos2Y(endpoint);
		// End coordinates are inclusive here, so the last row and column of each range are
		// scanned.
		for(int x = startx;x <= endx;x++) {
			for(int y = starty;y <= endy;y++) {
				// x is the column and y the row, and getCell takes the row first.
				Cell cell = sheet.getCell(y, x);
				// A cell outside the data domain that holds a value is returned with v set to
				// null, ready to be written back as a clear.
				if(cell.getValue() != null && !cell.isMdDataDomain()) {
					Map<String, Object> e = new HashMap<>(3);
					e.put("r", cell.getRow());
					e.put("c", cell.getCol());
					e.put("v", null);
					cellValues.add(e);
				}
			}
		}
	}
	return cellValues;
}
/**
 * 构建枚举列信息
 * @param r
 * @param c
 * @param pageCache
 * @param updateenumindex
 * @return updateenumindex
 */


public static List<Integer> addToUpdateEnumindex(int r, int c, IPageCache pageCache,List<Integer> updateenumindex) {
	// A null list is replaced by a new one, so callers must keep the returned list. Horizontal
	// floats record the column, others the row.
	if (updateenumindex == null) {
		updateenumindex = new ArrayList<Integer>();
	}
	if(isDirectHoriz(pageCache))
		updateenumindex.add(c);
	else
		updateenumindex.add(r);
	return updateenumindex;
}


/**
 * 设置枚举列
 * @param ctx
 * @param pageCache
 * @param view
 * @param updateenumindex
 * @param range
 */
public static void UpdateEnumByindex(StyleContext ctx,IPageCache pageCache,IClientViewProxy view,List<Integer> updateenumindex,String range){
	// Nothing happens without a style context or an index list. The indexes go to the column
	// argument of setEnumStyleCell for horizontal floats and to the row argument otherwise.
	if(ctx == null) return;
	if (updateenumindex != null) {
		if(isDirectHoriz(pageCache))
			CellDataTypeUtil.setEnumStyleCell(ctx, view, pageCache, null, updateenumindex,range);
		else 
			CellDataTypeUtil.setEnumStyleCell(ctx, view, pageCache, updateenumindex, null,range);
	}
	
}

/**
 * 把参数dim维度列转换成map
 * @param rows
 * @param dim
 * @return
 */
public static Multimap<String, Row> getRowTable(List<Row> rows, String dim) {
	// Groups rows by their value in the dim column; within one key, HashMultimap keeps a single
	// copy of rows that are equal.
	Multimap<String, Row> map = HashMultimap.create();
	rows.stream().forEach(r -> {
		map.put(r.getString(dim), r);
	});
	return map;
}

	

}
