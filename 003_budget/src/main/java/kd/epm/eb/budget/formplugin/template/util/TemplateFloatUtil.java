/*
 * Static helpers for the float (linked) areas of a budget template spreadsheet, all working on a
 * SpreadManager's set of PositionInfo areas, each of which holds BasePointInfo float ranges and
 * their inner lines. Callers locate the area, base point or inner line under a row/column or A1
 * cell, and then act on it. They can write the linked dimension members back into cell user
 * objects and the area's row or column domain, build query filters or member-number sets from an
 * inner line's member scopes, or send lock, unlock, style and F7 settings to the client spread.
 * Lookups walk the position set in its iteration order and usually stop at the first match. Other
 * helpers drop areas, base points and template entries whose ranges have a start beyond their end.
 */
package kd.epm.eb.budget.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.floatreport.SeqLogicImpl;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.ebBusiness.permission.cache.MembRangeItem;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.Dimension;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.Tuple;

/**
 * Stateless utility class: every member is static and works on the SpreadManager, cells or client
 * proxy it is given.
 */
public class TemplateFloatUtil {
	/**
	 * Control key of the spread that every client call in this class targets.
	 */
	protected static final String SPREAD_KEY = "report";
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, TemplateFloatUtil.class);
	/**
	 * 是否可联动设置
	 * @return
	 */
	public static boolean isCanFloatSet(int direct,String floatAreaRange,String selectArea,Set<PositionInfo> positionInfos){
		// Both the selected area and each existing area must be "start:end" strings; index 0 of a
		// pos2XY result is compared as x and index 1 as y.
		String[] arr = selectArea.split(":");
		int[] sp1 = ExcelUtils.pos2XY(arr[0]);
		int[] ep1 = ExcelUtils.pos2XY(arr[1]);
		for(PositionInfo e : positionInfos){
			// The area equal to the selection is skipped, so an area never conflicts with itself.
			if(selectArea.equals(e.getAreaRange())){
				continue;
			}
			arr = e.getAreaRange().split(":");
			int[] sp2 = ExcelUtils.pos2XY(arr[0]);
			int[] ep2 = ExcelUtils.pos2XY(arr[1]);
			// For direct 2 the setting is refused when the y ranges overlap but the x ranges are
			// disjoint, e.g. selection y 1..3, other area y 2..5, x ranges 0..1 and 4..6:
			// max(1,2)=2 <= min(3,5)=3 and max(0,4)=4 > min(1,6)=1, so false.
			if( direct == 2 ){ // 横向
				if( Math.max(sp1[1], sp2[1]) <= Math.min(ep1[1], ep2[1]) 
						&& Math.max(sp1[0], sp2[0]) > Math.min(ep1[0], ep2[0])){
					return false; 
				}
			}else{ // 竖向的时候,必须X坐标range不能重合
				// Any other direct value swaps the axes: refused when the x ranges overlap but the
				// y ranges are disjoint.
				if( Math.max(sp1[0], sp2[0]) <= Math.min(ep1[0], ep2[0]) 
						&& Math.max(sp1[1], sp2[1]) > Math.min(ep1[1], ep2[1])){
					return false;
				}
			}
		}
		// Also true when positionInfos is empty or holds only the selected area.
		return true;
	}
	
	public static void invokeJsSetF7TypeCellMethod(String areaRange,String startPosition,IClientViewProxy proxy,int selectType){
		String[] splitArr = areaRange.split(":");
		int startRowIndex = ExcelUtils.pos2Y(startPosition);
		int startColIndex = ExcelUtils.pos2X(startPosition);
		// Only the end of areaRange is used; the block runs from startPosition to that end, e.g.
		// start at column 1 row 1 and end at column 3 row 4 gives cc 3 and rc 4.
		int cc = ExcelUtils.pos2X(splitArr[1]) - ExcelUtils.pos2X(startPosition) + 1;
		int rc = ExcelUtils.pos2Y(splitArr[1]) - ExcelUtils.pos2Y(startPosition) + 1;
		Map<String, Object> features = new HashMap<>();
		List<Map<String,Object>> items = new ArrayList<>();
		// Builds one row/column entry per cell, column by column, so the example above sends 12
		// entries in a single client call.
		for(int c = 0 ; c < cc ;c++){
			for(int j = 0 ; j < rc ; j++){
				Map<String, Object> feature = new HashMap<>();
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), startRowIndex+j);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), startColIndex+c);
				items.add(feature);
			}	
		}
		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(proxy, SPREAD_KEY, features);
		//设置文本样式
		setStringStyle(startRowIndex,startColIndex,rc,cc,proxy);
	}
	
	
	
	
	/**
	 * 设置文本样式
	 * @param r
	 * @param c
	 * @param rc
	 * @param cc
	 * @param proxy
	 */
	public static void setStringStyle(int r ,int c ,int rc ,int cc ,IClientViewProxy proxy){
		SpreadEasyInvoker in =new SpreadEasyInvoker(proxy, SPREAD_KEY);
		Map<String, Object> styleMap = new HashMap<>();
		// "@" is the spreadsheet text number format, so input in these cells is kept as text.
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		in.setStyle(r, c, rc, cc, styleMap);
	}
	

	
	
	
	/**
	 * Returns the first base point, across all positions, whose dynamic range contains the single
	 * cell at (r, c); null when none does.
	 */
	public static BasePointInfo getBasePointInfoByRowAndCol(SpreadManager spmodel, int r, int c) {
		BasePointInfo base = null;
		String position = ExcelUtils.xy2Pos(c, r);
		outer:
		for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {

			String spreadArea = positionInfo.getAreaRange();
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				spreadArea = basePointInfo.getDynaRange();
				// The cell is turned into a one-cell range "X:X" so the area containment check can
				// be reused.
				if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
					base = basePointInfo;
					break outer;
				}
			}

		}
		return base;
	}
	
	/**
	 * Same search as getBasePointInfoByRowAndCol, but returns the PositionInfo that owns the
	 * matching base point.
	 */
	public static PositionInfo getPositionInfoByRowAndCol(SpreadManager spmodel, int r, int c) {
		PositionInfo base = null;
		String position = ExcelUtils.xy2Pos(c, r);
		outer:
		for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {

			String spreadArea = positionInfo.getAreaRange();
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				spreadArea = basePointInfo.getDynaRange();
				if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
					base = positionInfo;
					break outer;
				}
			}

		}
		return base;
	}
	

	
	/**
	 * 根据行列查找当前新增是第几层
	 * @param spmodel
	 * @param r
	 * @param c
	 * @return
	 */
	public static BasePointInnerLineInfo[] findInnerInfoFromFolatSetting(SpreadManager spmodel, int r, int c) {
		// An empty array is returned when no base point contains the cell or no inner line
		// matches.
		List<BasePointInnerLineInfo> items = new ArrayList<>();
		BasePointInfo basePointInfo = getBasePointInfoByRowAndCol(spmodel, r, c);
		if (basePointInfo != null) {
			String spreadArea = basePointInfo.getDynaRange();
			for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()) {

				// For direct 2 the inner line offset counts columns from the range's first column,
				// otherwise rows from its first row; e.g. a range starting at row 10 and offset 2
				// matches r 12.
				if (basePointInfo.getDirect() == 2) {
					int y = ExcelUtils.pos2X(spreadArea.split(":")[0]);
					if (y + innerInfo.getOffset() == c) {
						items.add(innerInfo);
					}

				} else {
					int x = ExcelUtils.pos2Y(spreadArea.split(":")[0]);
					if (x + innerInfo.getOffset() == r) {
						items.add(innerInfo);
					}
				}
			}
		}


		return items.toArray(new BasePointInnerLineInfo[] {});
	}
	
	
	/**
	 * 设置联动项值
	 * @param modelId
	 * @param spmodel
	 * @param r
	 * @param c
	 * @return
	 */
	public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c) {
		// Shortcut with no entity number, sequence updating left on and the cell not treated as a
		// new item.
		return setMsgBack2Cell(modelId, spmodel, r, c, null);
	}
	
	//返回会传entity
	public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber) {
		// Shortcut that keeps sequence updating on and does not treat the cell as a new item.
		return setMsgBack2Cell(modelId, spmodel, r, c, entitynumber,false,false);
	}
	
	
	public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber,boolean noUpdateSeq,boolean isnewMem) {
		// Passes null position and base point so both are looked up from (r, c).
		return setMsgBack2Cell(modelId, spmodel, r, c, entitynumber, noUpdateSeq, isnewMem, null,null);
	}
	
	/**
	 * 设置联动项回单元格
	 * isnewMem 新增项
	 * @param modelId
	 * @param spmodel
	 * @param r
	 * @param c
	 * @return
	 */
	public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber,boolean noUpdateSeq,boolean isnewMem,PositionInfo pInfo,BasePointInfo basePointInfo) {
		// Caller-supplied position and base point skip the lookups; otherwise they are found from
		// (r, c), and false is returned if the cell is in no float range.
		if(basePointInfo==null){
			basePointInfo = getBasePointInfoByRowAndCol(spmodel, r, c);
		}
		if (basePointInfo == null) {
			return false;
		}
		
		String spreadArea = basePointInfo.getDynaRange();
		String startPoint = "";
		String position = ExcelUtils.xy2Pos(c, r);
		
		// The owning position is found by matching the dynamic range string; its start position
		// supplies the anchor for the fixed-member cells below.
		if(pInfo==null){
			for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
				for (BasePointInfo bpi : positionInfo.getBasePoints()) {
					if (bpi.getDynaRange().equals(spreadArea)) {
						startPoint = positionInfo.getStartPosition();
						pInfo = positionInfo;
						break;
					}
				}//end basepoints for
			}//end for	
		}else{
			startPoint = pInfo.getStartPosition();
		}

		List<IDimMember> members = new ArrayList<>();
		// x is the first row and y the first column of the dynamic range, as used in the
		// getCell(row, column) calls below.
		RangeModel spreadAreaRange = new RangeModel(spreadArea);
		int x = spreadAreaRange.getY_start();
		int y = spreadAreaRange.getX_start();
		int col = ExcelUtils.pos2X(startPoint);
		int row = ExcelUtils.pos2Y(startPoint);
		Cell cell = null;
		// Keys are offsets from the position's start point, values the static members shown at
		// that offset.
		Map<Integer,List<IDimMember>> map = basePointInfo.getFixMemberPosition();// 静态维度成员信息
		Set<Map.Entry<Integer, List<IDimMember>>> set = map.entrySet();
		// Records inner line offsets already read, so lines sharing one offset are read once.
		Set<Integer> checkset = new HashSet<>();
			IDimMember newseqmem = null;
			String seqdim = null;
		//添加行维度和列维度原始浮动格设置的成员
		for(BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()){
			// The sequence line is always read at offset 0 of the float range, in row r (direct 2)
			// or column c.
			if(innerInfo.isSeq()){
				//流水号
				
				if (basePointInfo.getDirect() == 2) {
					cell = spmodel.getBook().getSheet(0).getCell(r, y + 0);
				} else {
					cell = spmodel.getBook().getSheet(0).getCell(x + 0, c);
				}
				// For a new item the cached sequence member is dropped, so the first sequence
				// member is taken instead.
				if(isnewMem){
					cell.removeUserObject("seqobject");
				}
				Object memsO = cell.getUserObject("seqobject");
				if(memsO!=null){
					newseqmem = (IDimMember) memsO;
					members.add(newseqmem);
				}else{
					DimMember member = SeqLogicImpl.getFirstSeqMem(modelId);
					if(member!=null){
						members.add(member);
					}
					// The sequence dimension number is remembered only when a fresh sequence is
					// used and updating is allowed; it is later stored as "needseq" on the
					// fixed-member cells.
					if(!noUpdateSeq){
						seqdim = innerInfo.getDimension().getNumber();
					}
				}
				
				
				continue;
			}
			if (innerInfo.isFloated()) {
				if(!checkset.add(innerInfo.getOffset())){//如果是合并行（手工合并行，没有多层维度），跳过
					continue;
				}
				if(basePointInfo.getDirect() == 2){
					cell = spmodel.getBook().getSheet(0).getCell(r, y + innerInfo.getOffset());
				}else{
					cell = spmodel.getBook().getSheet(0).getCell(x + innerInfo.getOffset(), c);
				}
				// If the float cell holds no members, every fixed-member cell of this row/column
				// is cleared and unmarked as data, and the method reports false.
				if(cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0){
					for(Map.Entry<Integer, List<IDimMember>> entry : set){
						if (basePointInfo.getDirect() == 2) {
							cell = spmodel.getBook().getSheet(0).getCell(r, col + entry.getKey());
						} else {
							cell = spmodel.getBook().getSheet(0).getCell(row+entry.getKey(), c);
						}
						cell.clearMembersOfUserObject();
						cell.removeUserObject("entity");//将entity字段初始化为null
						cell.setMdDataDomain(false);//取消数据格标记
					}
					return false;
				}else{
					members.addAll(cell.getMemberFromUserObject());
				}
			}else{
				// A non-floated inner line contributes the member of its first scope entry.
				members.add(innerInfo.getDynaMembScopes().get(0).getMember());
			}
			
		}
			
		  // Each fixed-member cell gets the shared members plus its own static members: appended
		  // for direct 2, put in front otherwise, so static members come first for vertical
		  // floats.
		  for(Map.Entry<Integer, List<IDimMember>> entry : set){
			  
				if (basePointInfo.getDirect() == 2) {
					cell = spmodel.getBook().getSheet(0).getCell(r, col + entry.getKey());
					members.addAll(entry.getValue());		
				} else {
					cell = spmodel.getBook().getSheet(0).getCell(row+entry.getKey(), c);
					members.addAll(0, entry.getValue());					
				}
				cell.clearMembersOfUserObject();
				cell.removeUserObject("entity");//首先去除以前设定的属性
				cell.addDims2UserObject(members);
				if(StringUtils.isNotEmpty(entitynumber)){
					cell.setUserObject("entity", entitynumber);
				}
				if(seqdim!=null){
					cell.setUserObject("needseq", seqdim);
				}
				if (newseqmem!=null) {
					// Records the reused sequence number under the float key of this cell so it is
					// known to be taken.
					basePointInfo.setUsedSeq(SeqLogicImpl.getFloatKey(basePointInfo, cell), newseqmem.getNumber());
				}
				
				cell.setMdDataDomain(true);
				cell.setChangeVal(true);
				// The static members are taken out again so the next fixed-member entry starts
				// from the shared list only.
				members.removeAll(entry.getValue());//数据回显完毕清空静态成员
			}
		    
		// Every collected member is then merged into the area's row dimensions (direct 2) or
		// column dimensions, adding to the dimension with the same number or appending a new one.
		Tuple<RowDimDomain, ColumnDimDomain> randc = spmodel.getAreaManager().getRowAndColDomainByPosition(pInfo);
		List<IDimension> dimlist = 	null;
		if (basePointInfo.getDirect() == 2) {
			dimlist = randc.k.getDimensions();
		}else{
			dimlist = randc.v.getDimensions();
		}
		for(IDimMember mem :members){
			boolean iscon =false;
			for(IDimension dim :dimlist){
				if(dim.getNumber().equals(mem.getDimension().getNumber())){
					dim.addMember(mem);
					iscon = true;
					break;
				}
			}
			if(!iscon){
				IDimension dim = new Dimension(mem.getDimension().getName(),mem.getDimension().getNumber(),mem.getDimension().getUqCode());
				dim.addMember(mem);
				dimlist.add(dim);
			}
		}
		
		return true;
	}

	/**
	 * Builds the A1 range of one inner line: for direct 1 the row at the line's offset across all
	 * columns of the dynamic range, otherwise the column at the offset across all rows; e.g. rows
	 * 3..6, columns B..D, offset 1, direct 1 gives "B4:D4".
	 */
	public static String appendLineArea(BasePointInnerLineInfo basePointInnerLineInfo, BasePointInfo basePointInfo) {
		String basePointRange = basePointInfo.getDynaRange();
		List<String> rows = (List<String>) SpreadAreaUtil.getRow(basePointRange);
		List<String> cols = (List<String>) SpreadAreaUtil.getCol(basePointRange);

		String str;
		if (basePointInfo.getDirect() == 1) {
			str = rows.get(basePointInnerLineInfo.getOffset());
		} else {
			str = cols.get(basePointInnerLineInfo.getOffset());
		}

		if (basePointInfo.getDirect() == 1) {
			return cols.get(0) + str + ":" + cols.get(cols.size() - 1) + str;
		} else {
			return str + rows.get(0) + ":" + str + rows.get(rows.size() - 1);
		}

	}
	
	/**
	 * Like appendLineArea, but the line is the row (direct 1) or column of the single cell
	 * originalRange, spanning the base point's dynamic range on the other axis.
	 */
	public static String appendGreenLineArea(String originalRange ,BasePointInfo  basePointInfo) {
		String basePointRange = basePointInfo.getDynaRange();
		List<String> rows = (List<String>) SpreadAreaUtil.getRow(basePointRange);
		List<String> cols = (List<String>) SpreadAreaUtil.getCol(basePointRange);

		String orignalRangeArea = originalRange + ":"+ originalRange;
		String  originalRow = SpreadAreaUtil.getRowGreen(orignalRangeArea);
		String  originalCol =  SpreadAreaUtil.getColGreen(orignalRangeArea);
	
		if (basePointInfo.getDirect() == 1) {
			return cols.get(0) + originalRow + ":" + cols.get(cols.size() - 1) + originalRow;
		} else {
			return originalCol + rows.get(0) + ":" + originalCol + rows.get(rows.size() - 1);
		}
	
	}

	public static QFilter getFilterByInnerInfo(BasePointInnerLineInfo info,long modelid,long dimensionId) {
		List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
		// With no scopes, the member query is limited only by the permission filter for the inner
		// line's dimension.
		if(scope.size()==0){
			QFilter permissonFilter = SingleMemberF7Util.getPermissonFilter(
					DimEntityNumEnum.getEntieyNumByNumber(info.getDimension().getNumber()), dimensionId, modelid);
			return permissonFilter;
		}
		QFilter qf = null;
		Set<Long> singleids = new HashSet<>();
		
		// Scopes with range VALUE_10 are gathered into one "id in" condition; each other scope
		// adds its own scope filter, joined by or.
		for(DynaMembScopeInfo scinfo : scope){
			if(RangeEnum.VALUE_10 ==scinfo.getRange()){
				
				singleids.add(((DimMember)scinfo.getMember()).getId());
				continue;
			}
			MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), ((DimMember)scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRange(), scinfo.isCustom(), modelid);
			if(qf==null){
				qf = item.buildFilterByScope();
			}else{
				qf.or(item.buildFilterByScope());
			}
		}
		if(singleids.size()>0){
			QFilter isd = new QFilter("id", "in", singleids);
			if(qf==null){
				qf = isd;
			}else{
				qf.or(isd);
			}
		}
		// The combined scope condition is narrowed to this model and to the permission filter.
		if(qf!=null){
			qf.and("model", "=", modelid);
			QFilter permissonFilter = SingleMemberF7Util.getPermissonFilter(
					DimEntityNumEnum.getEntieyNumByNumber(info.getDimension().getNumber()), dimensionId, modelid);
			qf.and(permissonFilter);
		}
		return qf;
	}
	
	public static List<Map<String, String>> getRangeFilterByInnerInfo(BasePointInnerLineInfo info) {
		List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
		// Returns one map per scope with the member id and the numeric range value as strings; an
		// empty list when there are no scopes.
		List<Map<String,String>> ranges = new ArrayList<>(16);
		if(scope.size()!=0){
			for(DynaMembScopeInfo scinfo : scope){
				Map<String,String> range = new HashMap<>();
				range.put("id", String.valueOf(scinfo.getMember().getId()));
				range.put("scope", String.valueOf(scinfo.getRange().getValue()));
				ranges.add(range);
			}
			
		}
		return ranges;
	}

	@SuppressWarnings("unchecked")
	public static Set<String> getNumbersByInnerInfo(BasePointInnerLineInfo info,long modelid) {
		List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
		Set<String> numbers = new HashSet<>();
		// Null, not an empty set, is returned when the inner line has no scopes.
		if(scope==null||scope.size()==0){
			return null;
		}
		// The cache key concatenates dimension number, member number, range and custom flag of
		// every scope, so the same scope list is expanded only once per thread.
		StringBuilder genKey = new StringBuilder();
		for(DynaMembScopeInfo scinfo : scope){
			genKey.append(scinfo.getMember().getDimension().getNumber()).append(scinfo.getMember().getNumber()).append(scinfo.getRange()).append(scinfo.isCustom());
		}
		if(!ThreadCache.exists(genKey.toString())){
			Model model = ModelCacheContext.getOrCreate(modelid).getModelobj();
			// Each scope is expanded through the model cache into member numbers; the union is
			// stored in the thread cache.
			for(DynaMembScopeInfo scinfo : scope){
				List<Member> members = ModelCacheServiceHelper.getMemberByEb(model, scinfo.getMember().getDimension().getNumber(),
						scinfo.getMember().getNumber(), scinfo.getRange().getValue(), true);
				members.forEach(memb->{
					numbers.add(memb.getNumber());
				});
			}
			ThreadCache.put(genKey.toString(), numbers);
		}
		
		return (Set<String>) ThreadCache.get(genKey.toString());
		
	}

	//获取当前格子的联动项展示类型
	public static PositionInfo.FloatMemDisplayPattern findFloatDisplayPattern(SpreadManager spmodel, int r, int c) {
		// The inner break leaves only the base point loop, so the last position in iteration order
		// with a matching base point sets the pattern; null if none matches.
		PositionInfo.FloatMemDisplayPattern pattern = null;
		String position = ExcelUtils.xy2Pos(c, r);
		for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo bs : positionInfo.getBasePoints()) {
				String spreadArea = bs.getDynaRange();
				if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
					pattern = positionInfo.getFloatMemDisplayPattern();
					break;
				}
			}
		}
		return pattern;
	}

	public static Map<String, String> getFloatAreaforAcct(int r, int c, SpreadManager spmodel) {
		//返回一个Map，包含浮动序号、基点原始浮动范围以及各维度的成员编码；找不到时返回null
		Map<String, String> result = new LinkedHashMap<>();
		// Only positions whose area range contains the cell are considered.
		for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {//PositionInfo:联动设置的各个区域
			String spreadArea = positionInfo.getAreaRange();//区域范围是联动格子范围
			String position = ExcelUtils.xy2Pos(c, r);
			if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
				for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {//选中的格子属于当前区域的某一个联动基点范围内
					boolean isDirectHoriz = basePointInfo.isDirectHoriz();//是否是横向浮动：true代表横向浮动，false代表纵向浮动
					//如果是横向浮动的话，起始行是联动区域的起始行，否则是基点浮动范围的开始行
					int minrow = isDirectHoriz ?  ExcelUtils.pos2Y(positionInfo.getStartPosition()) : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[0]);
					int maxrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getAreaRange().split(":")[1]) : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[1]);
					int mincol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[0]) : ExcelUtils.pos2X(positionInfo.getStartPosition());
					int maxcol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[1]) : ExcelUtils.pos2X(positionInfo.getAreaRange().split(":")[1]);

					// The cell must lie in that box and on its leading edge: the first column for
					// a horizontal float, the first row for a vertical one.
					if (mincol <= c  && minrow <= r && maxcol >= c && maxrow >= r
							&& ( (isDirectHoriz && mincol == c) || (!isDirectHoriz && minrow == r) )) {
						
						int startpoint = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getStartPosition()) :  ExcelUtils.pos2X(positionInfo.getStartPosition());
						// The index is the offset from the position's start row (horizontal) or
						// start column; e.g. start row 5 and r 8 give "3".
						int memberindex = isDirectHoriz ? r - startpoint: c - startpoint;
						result.put("floatindex", String.valueOf(memberindex));
						// Without static members at that index, this position is left and the
						// search goes on; null is returned if nothing matches.
						if(basePointInfo.getFixMemberPosition().get(memberindex)!=null){
							result.put("area", basePointInfo.getOriginalDynaRange());
							// The linked map keeps insertion order, so horizontal results list
							// static members before float dimensions and vertical results the
							// reverse.
							if(isDirectHoriz) {
								fillFixMember(result, basePointInfo, memberindex);
								fillFloatMember(result, basePointInfo);
							} else {
								fillFloatMember(result, basePointInfo);
								fillFixMember(result, basePointInfo, memberindex);
							}
							return result;
						}else{
							break;
						}
					}
				}
			}
		}

		return null;
	}

	private static void fillFloatMember(Map<String, String> result, BasePointInfo basePointInfo) {
		for(BasePointInnerLineInfo innerLineInfo : basePointInfo.getBasePointInnerLineInfo()){
			if(innerLineInfo.isFloated()){
				// Floated dimensions are marked "@" instead of a member number; fixed ones carry
				// their first scope member.
				result.put(innerLineInfo.getDimension().getNumber(), "@");
			}else{
				IDimMember fixmem = innerLineInfo.getDynaMembScopes().get(0).getMember();
				result.put(fixmem.getDimension().getNumber(), fixmem.getNumber());
			}
		}
	}

	private static void fillFixMember(Map<String, String> result, BasePointInfo basePointInfo,int memberindex) {
		//一个位置可能有多个维度成员（行维度和列维度都作为浮动格设置时）
		for (IDimMember member : basePointInfo.getFixMemberPosition().get(memberindex)) {
			result.put(member.getDimension().getNumber(), member.getNumber());
		}
	}

	public static void setFloatAreaCellLock(IFormView view,String key,PositionInfo current_positioninfo,PositionInfo last_positioninfo){
		// Cells of the previous area are unlocked and those of the current one locked; a null area
		// yields an empty list and no client call.
		List<Map<String,Object>> unLockCells = getAbountCells(last_positioninfo);//需要解锁的list
		List<Map<String,Object>> lockCells = getAbountCells(current_positioninfo);//需要加锁的list
		//removestartpointlockcell
		List<Map<String,Object>> startpointCells = new ArrayList<>();
		if(!unLockCells.isEmpty()){
			SpreadClientInvoker.invokeUnLockCellMethod(view.getService(IClientViewProxy.class), key, unLockCells);
		}
		if(!lockCells.isEmpty()){
			//当格子与当前数据浮动设置的起始点一致时，不进行加锁操作；
			String startpoint = current_positioninfo.getStartPosition();
			// Only the first cell equal to the current start position is kept unlocked.
			for(Map<String,Object> m :lockCells){
				int r = (int) m.get("r");
				int c = (int) m.get("c");
				String point = ExcelUtils.xy2Pos(c, r);
				if(startpoint.equals(point)){
					startpointCells.add(m);
					break;
				}
			}
			lockCells.removeAll(startpointCells);
			SpreadClientInvoker.invokeLockCellMethod(view.getService(IClientViewProxy.class), key, lockCells);
			// The same cells are then sent for a value update after locking.
			SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), key, lockCells);
		}
	}

	public static List<Map<String, Object>> getAbountCells(PositionInfo last_positioninfo) {
		List<Map<String, Object>> cells = new ArrayList<>();
		if(last_positioninfo==null){
			return cells;
		}
		String originalRange = last_positioninfo.getStartPosition();//浮动区域的起始位置
		// For each base point and each inner line whose offset is not -1, the line through the
		// start position across the base point's range is added; lines sharing a base point add
		// the same cells again.
		if (last_positioninfo.getBasePoints() != null && last_positioninfo.getBasePoints().size() > 0) {
			for (BasePointInfo basePointInfo : last_positioninfo.getBasePoints()) {
				for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
					if(basePointInnerLineInfo.getOffset()!=-1){
					    String greenLineRange = appendGreenLineArea(originalRange, basePointInfo);
					    int indexs[] =  SpreadAreaUtil.getGreenIndex(greenLineRange);
					    cells.addAll(getLockCellList(indexs));
					    String innerLineRange = appendLineArea(basePointInnerLineInfo, basePointInfo);//浮动格的第i层
					
					    indexs =  SpreadAreaUtil.getGreenIndex(innerLineRange);
					}
					}
			}
		}

		return cells;
	}
	
	public static void removeStartPointMem(Cell cell,AreaRangeEntry area,boolean isDirectHoriz){
		// Nothing is done when the cell has no members; otherwise the list returned by the cell is
		// edited in place.
		List<IDimMember> memlist = cell.getMemberFromUserObject();
		if(memlist==null||memlist.size()==0){
			return;
		}
		// Horizontal floats strip members of the column-dimension entries, vertical ones those of
		// the row-dimension entries.
		List<?> aa = isDirectHoriz?area.getColDimEntries():area.getRowDimEntries();
		for(int i=0;i<aa.size();i++){
			MembSettingBaseDetail mb =(MembSettingBaseDetail) aa.get(i);
			for(int j=0;j<memlist.size();j++){
				IDimMember mem = memlist.get(j);
				if(mem.getDimension().getNumber().equals(mb.getDimension().getNumber())){
					// The index steps back after a removal so the element that shifted into place
					// is not skipped.
					memlist.remove(mem);j--;
				}
			}
			
		}
		
	}

	/**
	 * indexs holds start column, start row, end column, end row; each cell becomes a 1x1 entry,
	 * e.g. {1,2,2,3} gives four entries.
	 */
	public static List<Map<String, Object>> getLockCellList(int[] indexs) {
		List<Map<String,Object>> cells = new ArrayList<>();
		 for (int i = indexs[0]; i <= indexs[2]; i++) {
	            for (int j = indexs[1]; j <= indexs[3]; j++) {
	            	Map<String,Object> cell = new HashMap<>();
	            	cell.put(SpreadProperties.LockCellMethod.R.k(), j);
	            	cell.put(SpreadProperties.LockCellMethod.C.k(), i);
					cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
					cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
	            	cells.add(cell);
	            }
		 }
		return cells;
	}
	
	/**
	 * 设置联动浮动格选中格子的项目是否可改变
	 * @param ps
	 * @param cell
	 * @return
	 */
	public static boolean checkIfCanChangeMember(PositionInfo ps,String cell){
		// No area means the member can be changed.
		if(ps==null)
			return true;
		if(ps.getBasePoints().size()>0){
			// The float direction is taken from the first base point and applied to all of them.
			boolean isColFloat = ps.getBasePoints().get(0).isDirectHoriz();
			for(BasePointInfo bs : ps.getBasePoints()){
				String area =bs.getDynaRange();
				int selectindex = isColFloat ? ExcelUtils.pos2X(cell) :ExcelUtils.pos2Y(cell);
				int minindex = isColFloat ? ExcelUtils.pos2X(area.split(":")[0]) :ExcelUtils.pos2Y(area.split(":")[0]);
				int maxindex = isColFloat ? ExcelUtils.pos2X(area.split(":")[1]) :ExcelUtils.pos2Y(area.split(":")[1]);
				// A cell whose column (horizontal) or row falls within any base point's span on
				// that axis cannot change its member.
				if(selectindex>=minindex&&selectindex<=maxindex){
					return false;
				}
				
			}
		}
		return true;
	}

	/**
	 * 根据格子位置获取联动设置的区域信息
	 * @param spread
	 * @param cell
	 * @return
	 */
	public static PositionInfo getPositionInfobyCell(SpreadManager spread, String cell) {
		// Unlike getPositionInfobyMemberCell, this matches the position's whole area range; the
		// cell is an A1 string.
		PositionInfo ps = null;
		for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {

			String spreadArea = positionInfo.getAreaRange();
			if (SpreadAreaUtil.isInArea(cell + ":" + cell, spreadArea)) {
				ps = positionInfo;
				break;
			}

		}
		return ps;
	}
	
	/**
	 * 根据基点浮动范围内的格子获取联动设置的区域信息
	 * @param spread
	 * @param r
	 * @param c
	 * @return
	 */
	public static PositionInfo getPositionInfobyMemberCell(SpreadManager spread, int r, int c) {
		PositionInfo ps = null;
		// Same search as getPositionInfoByRowAndCol: the first position with a base point whose
		// dynamic range holds the cell.
		String position = ExcelUtils.xy2Pos(c, r);
		outer:
		for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
			String spreadArea = positionInfo.getAreaRange();
			for (BasePointInfo bpi : positionInfo.getBasePoints()) {
				spreadArea = bpi.getDynaRange();
				if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
					ps = positionInfo;
					break outer;
				}
			}
		}
		return ps;
	}
	
	/**
	 * 根据单元格获取成员Id
	 * @param cell
	 * @return
	 */
	public static List<Long> getMemIdsByCell(Cell cell,long modelid) {
		List<IDimMember> mems = cell.getMemberFromUserObject();
		List<Long> ids = new ArrayList<>();
		// One query per member, matched on number, dimension number and model; members not found
		// are skipped, so the list can be shorter than the member list.
		if(mems!=null&&mems.size()>0){
			int i=0;
			for(IDimMember mem : mems){
				QFilter filter = new QFilter("number", "=", mem.getNumber());
				filter.and(new QFilter("dimension.number", "=", mem.getDimension().getNumber()));
				filter.and(new QFilter("model", "=", modelid));
				String entity = DimEntityNumEnum.getEntieyNumByNumber(mem.getDimension().getNumber());
				DynamicObject dynaObj = QueryServiceHelper.queryOne(entity, "id,number,name,dimension.name", new QFilter[] { filter });
				if (dynaObj != null) {
					ids.add(dynaObj.getLong("id"));
				}
			}
		}
		return ids;
	}

	public static void setRightFloatModel(SpreadManager spread,TemplateModel template) {
		// Positions are gathered first and removed after the loop, so the set is not changed while
		// it is iterated.
		Set<PositionInfo> removelist = new HashSet<>();
		for(PositionInfo ps : spread.getAreaManager().getPostionInfoSet()){
			String[] area = ps.getAreaRange().split(":");
			int startcol = ExcelUtils.pos2X(area[0]);
			int startrow = ExcelUtils.pos2Y(area[0]);
			int endcol = ExcelUtils.pos2X(area[1]);
			int endrow = ExcelUtils.pos2Y(area[1]);
			// An area is dropped when its start row or column is beyond its end.
			if(startrow > endrow || startcol > endcol){
				removelist.add(ps);
				continue;
			}
			List<BasePointInfo> blist = ps.getBasePoints();
			for(int i=0;i<blist.size();i++){
				BasePointInfo bs = blist.get(i);
				area = bs.getDynaRange().split(":");
				startcol = ExcelUtils.pos2X(area[0]);
				startrow = ExcelUtils.pos2Y(area[0]);
				endcol = ExcelUtils.pos2X(area[1]);
				endrow = ExcelUtils.pos2Y(area[1]);
				// Inverted base point ranges are removed from the list directly; the index steps
				// back so the next element is not skipped.
				if(startrow > endrow || startcol > endcol){
					blist.remove(bs);
					i--;
				}
				
			}
		}
		spread.getAreaManager().getPostionInfoSet().removeAll(removelist);
		
		List<AreaRangeEntry> removetmplist = new ArrayList<>();
		// Template area entries with inverted ranges are dropped the same way.
		for(AreaRangeEntry a : template.getAreaRangeEntries()){
			String[] area = a.getAreaRange().split(":");
			int startcol = ExcelUtils.pos2X(area[0]);
			int startrow = ExcelUtils.pos2Y(area[0]);
			int endcol = ExcelUtils.pos2X(area[1]);
			int endrow = ExcelUtils.pos2Y(area[1]);
			if(startrow > endrow || startcol > endcol){
				removetmplist.add(a);
			}
		}
		template.getAreaRangeEntries().removeAll(removetmplist);
		
	}
	
	/**
	 * 数据格查找对应的基点维度信息
	 * @param spmodel
	 * @param r
	 * @param c
	 * @param isH
	 * @return
	 */
	public static BasePointInfo getBasePointInfoByMdCell(SpreadManager spmodel, int r, int c,boolean isH) {
		BasePointInfo base = null;
		// The cell as a one-cell range, built with x (column) bounds first and then y (row)
		// bounds.
		RangeModel position = new RangeModel(c, c, r, r);
		outer:
		for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
			RangeModel dataarea = new RangeModel(positionInfo.getAreaRange());
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				RangeModel spreadArea = new RangeModel(basePointInfo.getDynaRange());
				// The base point's range is stretched to the end of the position's data area: down
				// to its last row when isH is set, otherwise right to its last column.
				if(isH){
					spreadArea = new RangeModel(spreadArea.getX_start(), spreadArea.getX_end(),
							spreadArea.getY_start(), dataarea.getY_end());
				}else{
					spreadArea = new RangeModel(spreadArea.getX_start(), dataarea.getX_end(),
							spreadArea.getY_start(), spreadArea.getY_end());
				}
				
				// The first stretched range containing the cell wins; null when none does.
				if (position.checkIsInArea(spreadArea)) {
					base = basePointInfo;
					break outer;
				}
			}

		}
		return base;
	}

}
