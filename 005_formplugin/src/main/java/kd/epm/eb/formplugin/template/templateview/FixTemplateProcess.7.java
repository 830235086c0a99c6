package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class FixTemplateProcess extends AbstractSpreadPlugin
		implements ITemplateModelSupport,BeforeF7SelectListener, EbMembPerm , BgmdMainSubController, ISpreadRightClickSupport {

	// 操作类型
	private String actionType;

	/**
	 * 活动单元格插入行列
	 * 
	 */

	public void appendRowsAndCols4SelectedArea(String selectedArea, ITemplateModel templateModel) {
		if (templateModel == null || templateModel.getAreaRanges() == null) {
			return;
		}
		List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
		String resetAraeView = this.getPageCache().get("resetAraeView");
        if (areaRanges != null) {
			areaRanges.forEach(area -> {
				if(area.getAreaRange().equals(selectedArea)){
					/**
					 * 操作步骤：
					 * 1、标识插入行
					 * 2、标识右侧/下方区域
					 * 3、先插入列，再插入行； 然后再重新定位所有区域
					 */
					String[] areaRange = area.getAreaRange().split(":");
					// 注意点: 获取长度后需要考虑属性列/属性行的情况
					int rowCount = area.getColdims().size();
					int colCount = area.getRowdims().size();
					Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
					if(propertyMap!=null){
						rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
						colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,  area.getRowdims());
					}
					//四个角的位置
					Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
					Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
					//数据区域首位置，需要与属性区关联
					Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
					List<IMultiAreaSetting> otherRanges = new ArrayList<>(areaRanges);
					otherRanges.removeIf(e->e.getAreaRange().equals(selectedArea));
					//当前区域是否需要增加列,如果span,不需要重新置灰		各种情况判断	
					String overlapType = FixTemplateProcessHelper.checkRowColOverlap(selectedArea, otherRanges);
					
					List<Integer> rowindexs = new ArrayList<Integer>(16);
					List<Integer> colindexs = new ArrayList<Integer>(16);
					// An overlap type of "row" or "rowcol" means another area already shares these
					// rows. In that case no physical rows are inserted, and only the field marks
					// are shifted further down.
					if(!"row".equals(overlapType) && !"rowcol".equals(overlapType)){
						for (int i = 0; i < rowCount; i++) {
							//插入的行号 为保持区域范围  选择区域行号 + 值区域和属性区域处 + 当前存在多少新增列
							rowindexs.add(endPoint.y+i+1);
						}
					}
					if(!"col".equals(overlapType) && !"rowcol".equals(overlapType)){
						for (int i = 0; i < colCount; i++) {
							// 插入的列号 为保持区域范围 选择区域列号 + 值区域和属性区域处 + 当前存在多少新增列
							colindexs.add(endPoint.x+i+1);
						}
					}
					/**	增加行列	*/
					if(rowindexs.size()>0 || colindexs.size()>0) getspreadContainer().insertRowCol(rowindexs, colindexs, false);

					/*********** 重新标识 **************/
					//先插入属性列
					CellArea cellArea = new CellArea(startPoint.y, dataPoint.x, endPoint.y-startPoint.y+1, endPoint.x-dataPoint.x+1);
					// Columns are shifted before rows. The row band width that follows is then
					// widened by colCount so it covers the columns just added.
					getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.x, colCount, dataPoint.x, false);

					//插入属性行
					cellArea = new CellArea(dataPoint.y, startPoint.x, endPoint.y-dataPoint.y+1, endPoint.x-startPoint.x+1+colCount);
					getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.y, rowCount, dataPoint.y, true);
					/***************插入后重新定位范围坐标***********************************/

					String oldAreaRange = area.getAreaRange();

					/**** 区域范围发生变化 ****/
					String expendedArea = FixTemplateProcessHelper.getExpendedAreaRange(area.getAreaRange(), rowCount, colCount);
					area.setAreaRange(expendedArea);

					//重新设置属性的坐标信息		【区域范围变化 或 区域范围同时大小变化，需要重新获取属性位置】
					if(!oldAreaRange.equalsIgnoreCase(expendedArea) && !"eb_floatsetting".equals(actionType)){
						this.resetAreaPropertyCache(oldAreaRange, expendedArea);
					}

					//重新定位所有标识的坐标
					if(rowindexs.size()>0 || colindexs.size()>0
							&& StringUtils.isEmpty(resetAraeView)) {
						//除去自己
						otherRanges = new ArrayList<>(areaRanges);
						// The other areas are found by the expanded range, because the current
						// area's range has already been replaced just above. Matching on
						// selectedArea would no longer exclude this area.
						otherRanges.removeIf(e->e.getAreaRange().equals(expendedArea));
						FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, false);
					}

					String[] expendedAreaRange = expendedArea.split(":");
					Point extendedEndPoint = ExcelUtils.pos2Point(expendedAreaRange[1]);

					getspreadContainer().setSelections(new CellArea(startPoint.y, startPoint.x,
							extendedEndPoint.y-startPoint.y+1, extendedEndPoint.x-startPoint.x+1));

				}
			});
		}
		// The reset flag lives for one call only. It is removed even when no area matches
		// selectedArea, so it never carries over into the next insert.
		this.getPageCache().remove("resetAraeView");
    }

	
	/**
	 * 维度多选
	 */
	public void spreadF7Click(int row,int col) {
		// Get dimension field settings
		IDimension dimension = this.getDimensionOnRowCol(row, col);
		if(dimension == null ) return;
		// Cells that carry a float setting never open the member picker.
		if(FixTemplateProcessHelper.hasFloatSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges())) return;
		QFilter qFilter = new QFilter("dimension", "=", dimension.getId());
		// Account members are further limited to the template's dataset. Every other dimension is
		// filtered only by dimension id.
		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			qFilter = qFilter
					.and(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
		}
		// The dimension is cached here so that getCurrentDimNumber can recover it later for the
		// "spreadf7" control.
		this.getPageCache().put("cache_spreadf7_dimension", SerializationUtils.toJsonString(dimension));
		long modelId = this.getModelId();
		BasedataEdit eb_singletreef7 = new BasedataEdit();
		eb_singletreef7.addBeforeF7SelectListener(this);
		eb_singletreef7.setEntryKey(dimension.getMemberModel());
		eb_singletreef7.setKey("spreadf7");
		eb_singletreef7.setView(this.getView());
		this.getView().createControlIndex(Lists.newArrayList(eb_singletreef7));
		eb_singletreef7.getQFilters();
		BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(eb_singletreef7, 0, null);
		ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(dimension.getMemberModel(), true);
		formShowParameter.setShowApproved(true);
		formShowParameter.setShowUsed(true);
		formShowParameter.setCustomParam("dimId", dimension.getId());
		formShowParameter.setCustomParam("isMul", true);
		
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
		if (area != null) {
			formShowParameter.setCustomParam("dimNumber",dimension.getNumber());
			formShowParameter.setCustomParam("partition",area.getAreaRangeStart());
			formShowParameter.setCustomParam("canSwitchView", "false");
		}
		
		ECell clickCell = FixTemplateProcessHelper.getECellOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
		ListSelectedRowCollection listSelectedRowCollection = formShowParameter.getListSelectedRowCollection();
		// The list starts empty on a new parameter, so the cell's current member (or period
		// variable) is pre-selected. A number that resolves to nothing leaves the selection empty.
		if (clickCell != null && listSelectedRowCollection.size() == 0) {
			String number = (String) clickCell.getUserObject("number");
			if (StringUtils.isNotEmpty(number)) {
				if (TemplateVarCommonUtil.checkIsVar(number,dimension.getNumber())) {
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("number", "=", number).and("dimension.number","=",dimension.getNumber()).toArray());
					if (dynamicObject != null) {
						listSelectedRowCollection.add(new ListSelectedRow(dynamicObject.getLong("id")));
					}
				} else {
					Member member = ModelCacheContext.getOrCreate(modelId).getDimension(dimension.getNumber()).getMember(number);
					if (member != null) {
						listSelectedRowCollection.add(new ListSelectedRow(member.getId()));
					}
				}
			}
		}
		
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
		QFilter qfModel = new QFilter("model", "=", modelId);
		qFilters.add(qfModel);
		if (qFilter != null)
			qFilters.add(qFilter);
		
		beforeF7SelectEvent.setFormShowParameter(formShowParameter);
		// The view-based F7 settings are applied here, before the form is shown. beforeF7Select
		// reads the "dimNumber" and "partition" params that were set above.
		beforeF7Select(beforeF7SelectEvent);
		
		formShowParameter.setCustomParam("isNeedVar", "isNeedVar");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "cellF7"));
		this.getView().showForm(formShowParameter);

	}

	/**
	 * 模板维度指定视图
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		ITemplateModel templateModel = this.getTemplateModel();
		long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
		ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        String dimNumber = (String) formShowParameter.getCustomParams().get("dimNumber");
        String partition = (String) formShowParameter.getCustomParams().get("partition");
        // When no area was found, both params are null and the key becomes "nullnull". A view id
        // cached under that key is therefore shared by all such clicks.
        String sign = dimNumber + partition;
        Long viewId = 0L;
        // A view id cached in the page for this dimension and partition takes priority. Otherwise
        // it is resolved from the template's dimension views.
        if(sign != null && this.getPageCache().get(sign + "viewId") != null){
            viewId = Long.parseLong(this.getPageCache().get(sign + "viewId"));
        }else {
            viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dataSetId, dimNumber, partition);
        }
		Set<Long> selected = Sets.newLinkedHashSet();
		ListSelectedRowCollection selRows = formShowParameter.getListSelectedRowCollection();
		if (selRows != null && !selRows.isEmpty()) {
			for (ListSelectedRow row : selRows) {
				Long id = IDUtils.toLong(row.getPrimaryKeyValue());
				selected.add(id);
			}
		}
		
		Long modelId = templateModel.getTemplateBaseInfo().getModelID();
		Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, 
				NewF7Utils.getDimension(modelId, dimNumber),	// 获取维度对象
				ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		f7Param.setDatasetId(dataSetId);
		f7Param.setViewId(viewId);
		f7Param.setSelectIds(selected);
		f7Param.setHideDecompose(false);
		f7Param.setHideBudgetOccupation(true);
		f7Param.setShowVariable(true);
		// Member permission is not checked in this picker, and budget occupation members are
		// hidden.
		f7Param.setVerifyPermission(false);
		f7Param.setCutTree(false);
		NewF7Utils.openF7(e, f7Param);
	}
	
	@Override
	public String getCurrentDimNumber(String controlKey) {
		String result = "";
		// An empty string is returned for any other control key, or when no dimension has been
		// cached.
		if("spreadf7".equalsIgnoreCase(controlKey) && !StringUtils.isEmpty(this.getPageCache().get("cache_spreadf7_dimension"))){
			IDimension dimension = (IDimension) SerializationUtils
					.fromJsonString(this.getPageCache().get("cache_spreadf7_dimension"), DefaultDimension.class);
			result = dimension.getNumber();
		}
		return result;
	}

	/**
	 * 清除区域、更新cell和模板
	 */
	private Map<String, List<ECell>> updateTemplateModelDimMembers(int r, int c, List<IDimensionMember> members) {

		Map<String, List<ECell>> result= new HashMap<>(16);

		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
		
		// A cell outside every area produces an empty map with no "dim" or "property" keys.
		if(area == null){ return result;}
		//得到所在area	维度和 属性 cell
		List<ECell> dimCells = new ArrayList<>(16);
		List<ECell> propertyCells = new ArrayList<>(16);

		//得到区域模板
		Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
		ISheet eSheet = area.getAreaSheet();

		//多区域时属性是分开的，不需要
		area.getRowdims();
		area.getColdims();

		//得到areaRange 配置坐标和绝对坐标
		String[] areaRange = area.getAreaRange().split(":");
		Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
		Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());

		//按照模板坐标计算实际坐标
		int areaRowIndex = r - dataPoint.y;
		int areaColIndex = c - dataPoint.x;

		int maxRowIndexInSheet = endPoint.y - dataPoint.y;
		int maxColIndexInSheet = endPoint.x - dataPoint.x;

		//标识维度坐标和属性坐标分配
		int rowCount = area.getColdims().size();
		int colCount = area.getRowdims().size();
		if(propertyMap!=null){
			rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
			colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,  area.getRowdims());
		}

		// Offsets that fall inside the first rowCount rows belong to the column-header band, which
		// comes from the column dims plus their property rows. Offsets inside the first colCount
		// columns belong to the row-header band. Row placement is checked first, so a cell in the
		// corner where both bands meet is handled as a row-header cell.
		boolean isRowPartition = areaRowIndex < rowCount;		//行
		boolean isColPartition = areaColIndex < colCount;		//列

		String dimNum = "";
		//通过区域height或col区域，分隔维度范围。比如7个columnheader，其中4个为维度，一个范围，其余三个为维度
		Map<String,Integer> propPosMap = null;
		if (isRowPartition) {
			// partition belongs to row, dimNum should be searched from colDims
			dimNum = searchDimNum(area.getColHeaders(), areaRowIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getColHeaders(), dimNum);
		} else {
			dimNum = searchDimNum(area.getRowHeaders(), areaColIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getRowHeaders(), dimNum);
		}

		// When no dimension matches the offset, the user is told to choose again and nothing is
		// changed.
		if( StringUtils.isEmpty(dimNum)){
			log.info("searchDimNum return null: r="+r+", c="+c+", areaRowIndex="+areaRowIndex+", rowCount="+rowCount+", areaColIndex="+areaColIndex+", colCount="+colCount+", area.getColHeaders()="+area.getColHeaders()+", area.getRowHeaders()="+area.getRowHeaders());
			this.getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "FixTemplateProcess_57","epm-eb-formplugin" ,new Object[]{}));
			return result;
		}

		//获取成员的属性
		//refetch properties
		List<String> memberNums = new ArrayList<>(16);
		if(members != null ) {
			memberNums = members.stream().map(member -> member.getNumber()).collect(Collectors.toList());
		}
		Map<String, List<PropertyObj>> memEntitys = getMembersProperties(memberNums,dimNum);

		if (isRowPartition) {
			if(members != null && !members.isEmpty()){
				//拖拉情况下修改member、添加/删除成员时
				for(int i = 0; i < members.size() && areaRowIndex <= maxRowIndexInSheet && areaColIndex+i <= maxColIndexInSheet; i++) {
					ECell cell = eSheet.getECell(areaRowIndex, areaColIndex + i);
					// A float cell keeps its content, and its member slot is set to null. Callers
					// that read members afterwards must skip null entries, because those positions
					// were never written.
					if(cell.isFloatCell()){
						members.set(i,null);
						continue;
					}
					cell.setValue(members.get(i).getNumber());
					cell.setUserObject("name", members.get(i).getName());
					cell.setUserObject("number", members.get(i).getNumber());
					cell.setUserObject("dimnumber",dimNum);
					if(members.get(i) instanceof  DefaultDimMember){
						cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
						cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
					}
					//属性
					List<ECell> propertyCellList = this.setCellProperty(areaRowIndex, areaColIndex + i, dimNum, members.get(i),
							propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);	//属性

					dimCells.add(cell);	//多维度
					propertyCells.addAll(propertyCellList);
				}
			}else{
				//删除成员，内置值区域
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				//属性
				List<ECell> propertyCellList = this.setCellProperty(areaRowIndex, areaColIndex, dimNum, null,
						propertyMap, propPosMap, null, isRowPartition, eSheet);

				propertyCells.addAll(propertyCellList);
			}
		} else if (isColPartition) {
			if(members != null && !members.isEmpty()) {
				// Members are written top to bottom down the column from the clicked cell, bounded
				// by the area's last row and column in the same way as the row case.
				for (int i = 0; i < members.size() && areaRowIndex + i <= maxRowIndexInSheet && areaColIndex <= maxColIndexInSheet; i++) {
					ECell cell = eSheet.getECell(areaRowIndex + i, areaColIndex);
					if (cell.isFloatCell()) {
						members.set(i, null);
						continue;
					}
					cell.setValue(members.get(i).getNumber());
					cell.setUserObject("name", members.get(i).getName());
					cell.setUserObject("number", members.get(i).getNumber());
					cell.setUserObject("dimnumber", dimNum);
					if(members.get(i) instanceof  DefaultDimMember){
						cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
						cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
					}
					//属性
					List<ECell> propertyCellList = this.setCellProperty(areaRowIndex + i, areaColIndex, dimNum, members.get(i),
							propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);

					dimCells.add(cell);	//多维度
					propertyCells.addAll(propertyCellList);
				}
			}else {
				//删除成员，内置值区域
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				//属性
				List<ECell> propertyCellList = this.setCellProperty(areaRowIndex, areaColIndex, dimNum, null,
						propertyMap, propPosMap, null, isRowPartition, eSheet);

				propertyCells.addAll(propertyCellList);
			}
		}

		// The keys "dim" and "property" are present only when at least one dimension cell was
		// touched. Skipped float cells do not count.
		if(dimCells.size() > 0){
			result.put("dim", dimCells);
			result.put("property",propertyCells);
		}
		return result;
	}

}
