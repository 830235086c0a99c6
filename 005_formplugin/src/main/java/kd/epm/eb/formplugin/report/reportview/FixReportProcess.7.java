package kd.epm.eb.formplugin.report.reportview;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

	//保存时维度默认值
	private Map<String,Long> defaultDimMember;
	private Map<String, QFilter> extraQfilter = new HashMap<>(16);
	
	/**
	 * 显示排序菜单
	 */
	protected void showSortMenu(SpreadSelector selector) {
		if (getIsPreview()) {
			return;
		}
		AreaInfo areaInfo = null;
		//删除上次的排序菜单
		getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
		// The menu is removed again here; it is dropped whenever there is no selection or spread
		// manager, the start cell lies outside any area, or its relative position is negative.
		if (selector == null || (getSpreadManager() == null) || (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || (areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)) {

			getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
			return ;
		}
		// A float position of -1 means the area has no floating rows or columns, so there is
		// nothing to sort.
		if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
			return;
		}

		AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());
		// Start and end of the selection must lie in the same area; a selection across areas gets
		// no sort menu.
		if (areaInfoend == null || !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {
			return;
		}
		//排序菜单触发的条件：选中区域不包括数据区，有交集则不显示菜单
		MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
		RangeModel areaRange = areaInfo.getMultiAreaManager().getAreaRange();
		RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
		// The value range runs from the first data row and column to the end of the area range, so
		// any selection that touches data cells hides the menu.
		RangeModel valueRange = new RangeModel(valueAreaStart.getData_row_start(), areaRange.getX_end(), valueAreaStart.getData_col_start(), areaRange.getY_end());

		if (ExcelUtils.isOverlap(rangeSelect, valueRange)) {
			return;
		}
		getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序", "FixReportSortUtils_0", "epm-eb-formplugin"), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));

	}

	/**
	 * 在选中非数据区时，在下方显示维度成员
	 * 增加插入浮动行菜单
	 */
	protected void showDimensionInfoOnBottom(SpreadSelector selector) {
		AreaInfo areaInfo = null;
		if (selector == null || (getSpreadManager() == null) || (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || (areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)) {
			setStatusBarContent("","","");
			getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
			return;
		}
		ECell cell =null;
		cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
		String dimnumber = null;
		//根据拿到的单元格来的值 来决定是否在状态栏显示维度
		String floatDimNumber = null;
		String propertyName ="";
		Map<String,CellDimMember> dimMemberMap =new LinkedHashMap<>();
		boolean onfloatcell =false;
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		//属性个数
		int rowPropetyCount =0;
		int colPropetyCount = 0;
		Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders()) ;
		Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders()) ;
		if (multiAreaManager != null &&   multiAreaManager.getDimPropertys() != null) {
			rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(),multiAreaManager.getRowpartitionDims());
			colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(),multiAreaManager.getColpartitionDims());
		}
		// A float position of 0 means floating on rows: columns left of the row dimensions plus
		// their property columns are header cells. Example: 2 row dimensions and 1 property column
		// make relative columns 0 to 2 header cells.
		if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0){
			//选中的是否在维度行区域之内
			if (areaInfo.getRelativecol() <areaInfo.getMultiAreaManager().getRowpartitionDims().size()+rowPropetyCount){
				//选中的单元格和属性列的交叉区
				cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
				dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex,areaInfo.getRelativecol());
				onfloatcell = true;
				// Only a header cell that is itself floating enables the insert float rows menu.
				if (cell !=null && cell.isFloatCell()){
					floatDimNumber = dimnumber;
				}
			}
		}else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1){
			if (areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size()+colPropetyCount){
				cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                dimnumber = TemplateHelper.getDimNumByPos(colDimIndex,areaInfo.getRelativecol());
                onfloatcell = true;
			}
		}
		// For a data cell the status bar lists every dimension of the cell; later puts overwrite
		// earlier ones, so column members win over row members and page members win over both.
		if(!onfloatcell){
			Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
			if (rowMems!=null){
				dimMemberMap.putAll(rowMems);
			}
			Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
			if (colMems!=null){
				dimMemberMap.putAll(colMems);
			}
			Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
			if (pageViewDimMemberMap!=null){
				for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
					dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(),entry.getValue().getNumber()));
				}
			}
			// If the collected members do not cover every row and column dimension of the
			// template, the status bar is cleared and no members are shown.
			if (dimMemberMap.size()!=getTemplateModel().getRowcolDims().size()){
				setStatusBarContent("","","");
				getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
				return;
			}
		}
		StringBuilder sb = new StringBuilder();
		Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
		// The float dimension is cached even when null, which clears any value left from an
		// earlier selection.
		getPageCache().put("floatDimNumber",floatDimNumber);
		if (floatDimNumber!=null){
			getspreadContainer().addContextMenuItems("insertFloatRows",ResManager.loadKDString("插入浮动行","FixReportProcess_16","epm-eb-formplugin"),new ContextMenuWorkArea().setViewport(true));
		}
		if(cell!=null&&dimnumber!=null){
			Dimension dim = getModelCacheHelper().getDimension(dimnumber);
			if(dim != null){
				sb.append(dim.getName()).append("：");
				// Property cells carry the member number under "memnum", plain member cells under
				// "number".
				if(TemplateHelper.checkPropertyCell(cell)){
					if (cell.getUserObject()!=null&&cell.getUserObject().containsKey("typename")){
						String cellValue = (cell.getValue()==null)?"":cell.getValue().toString();
						String property = ResManager.loadResFormat("属性[%1：%2]","FixReportProcess_11","epm-eb-formplugin",new Object[]{cell.getUserObject("typename"), cellValue});
						Member m = getModelCacheHelper().getMember(dimnumber,DimensionViewServiceHelper.getViewId(dimensionViews,dimnumber,areaInfo.getMultiAreaManager().getAreaIndex()),String.valueOf(cell.getUserObject("memnum")));
						if (m != null) {
							sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
						}
					}
				}else{
					Member m = getModelCacheHelper().getMember(dimnumber,DimensionViewServiceHelper.getViewId(dimensionViews,dimnumber,areaInfo.getMultiAreaManager().getAreaIndex()),String.valueOf(cell.getUserObject("number")));
					if (m != null) {
						sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
					}
				}
			}
		}else{
			for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
				if(entry.getValue()==null){
					continue;
				}
				Dimension dim = getModelCacheHelper().getDimension(entry.getKey());
				if(dim != null){
					sb.append(dim.getName()).append("：");
					Member m = getModelCacheHelper().getMember(entry.getKey(),dimensionViews.get(dimnumber),entry.getValue().getDimMemberNumber());
					if (m != null) {
						sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
					}
				}
			}
		}
		// Drops the trailing separator after the last member.
		if (sb.length()>0) {
			sb.setLength(sb.length()-1);
			setStatusBarContent("",sb.toString(),"");
		}
	}


	/**
	 * 保存后刷新
	 */
	private void refreshSpreadAfterSave(){
		// Default members are rebuilt first, then the data is reloaded and the filter members are
		// set again.
		refreshDefaultDimMember();
		afterCreateNewData(null);
		setFilterMemberMap(getFilterWithFilterAndCentralized());
	}


	
	/**
	 * 刷新默认维度
	 */
	protected  void refreshDefaultDimMember(){
		Map<String, String> mapping = getDimMapping();
		// Without the page dimension mapping no default members can be built, so the save refresh
		// stops with an error.
		if(mapping==null){
			throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。","FixReportProcess_12","epm-eb-formplugin"));
		}
		//默认维值成员
		Map<String,Long> defaultDimMember =new HashMap<>(16);
		//页面维成员
        mapping.forEach((f7key, dimnumber) -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(f7key);
            // Page fields left empty are skipped, so their dimensions get no default member.
            if (dynamicObject != null) {
                defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
            }

            // The entity field's current filter is kept as an extra filter keyed by the entity
            // dimension; it replaces any extra filter set before.
            if (f7key.equals("ebf7_entity")) {
                BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7key);
                if (basedataEdit != null && basedataEdit.getQFilter() != null) {
                    Map<String, QFilter> extraQfilter = new HashMap<>(16);
                    extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
                    this.setExtraQfilter(extraQfilter);
                }
            }

        });

		// Defaults are stored in the page cache as serialized bytes.
		this.getPageCache().put("defaultDimMember",ObjectSerialUtil.toByteSerialized(defaultDimMember));
	}


	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		// When float members have been inserted the edit is cancelled before any type check, so no
		// value is validated or marked as changed.
		if (floatMembersInserted()) {
			cellValueEvent.setCancel(true);
			return;
		}
		AreaInfo areaInfo = cellValueEvent.getAreaInfo();

		String metricMember = null;
		String metricDataType = null;

		// The metric is looked up first among the sheet-level page dimensions, then among the
		// area's own page dimensions, and only after that from the row or column headers of the
		// cell.
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if(pageViewDimMember==null){
			pageViewDimMember = areaInfo.getMultiAreaManager().getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		}
		//是从维度成员上面获取
		if (pageViewDimMember!=null){
			Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), pageViewDimMember.getNumber());
			if (cacheMember !=null){
				metricMember = cacheMember.getNumber();
				metricDataType = cacheMember.getDatatype();
			}
		}
		//如果没有从页面取到
		if(metricDataType==null){
			MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
			if(metricCellDimMember!=null){
				metricMember = metricCellDimMember.getDimMemberNumber();
				metricDataType= String.valueOf(metricCellDimMember.getDatatype());
			}
		}
		boolean changed = false;
		// With no metric data type the edit is neither checked nor marked as changed.
		if(metricDataType!=null){
			//数值型
			if(MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)||
					MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)||
					MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)){
				changed = checkDataIsDouble(cellValueEvent);
			}else if(MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)){  //日期型
				changed = checkDataIsDate(cellValueEvent);
			}else if(MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)){  //枚举型
				Boolean flag = checkEnumValueIsValid(metricMember, cellValueEvent.getNewValue());
				if(flag){
					changed = true;
				}else{
					// 不合法清掉输入值
					cellValueEvent.setSetValueNull(true);
				}
			}else{
				changed = true;
			}
			if(changed){
				// In adjust mode each accepted edit is saved straight away as an adjustment and
				// the sheet is marked unchanged, so a later save does not write the same value
				// again.
				if ("1".equals(getView().getPageCache().get("isAdjust"))) {
					ECell cell = cellValueEvent.getCell();
					// The event cell holds area-relative coordinates; adding the area's start row
					// and column gives the sheet position the member lookup expects.
					Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
					if (memberMap != null && memberMap.size() > 0) {
						Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(getTemplateModel().getDimensionView(), memberMap, getModelCacheHelper(), areaInfo.getMultiAreaManager().getAreaIndex());
						saveAdjust(memberMap,dimViewMap, cellValueEvent.getNewValue(), metricDataType, getApproveBillId());
						areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(false);
					}
					if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
						// Enum cells are reset to the original value after the adjustment is
						// saved; other types record the old and new values in the cache of updated
						// members instead.
						cell.setValue(cellValueEvent.getOriginValue());
					}else{
						this.cacheUpdateMembersKey(areaInfo.getRow_start() + cell.getRow(),areaInfo.getCol_start() + cell.getCol(),cellValueEvent.getOldValue(),cellValueEvent.getNewValue());
					}
				} else {
					areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
				}
			}
		}
		
	}

	 private String getMetricNumberFromPageView() {
	        PageViewDimMember pageViewDimMember = this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
	        if (pageViewDimMember != null) {
	            return pageViewDimMember.getNumber();
	        }
	        return null;
	    }
	 

	
	
	private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo){

	        // Headers are tried in order: row partition first, then column partition; the first
	        // map that holds the metric wins.
	        if (areaInfo != null && (areaInfo.getRelativerow() >= 0 || areaInfo.getRelativecol() >= 0)) {
	            Map<String, CellDimMember> dimMemberMap = null;
	            if (areaInfo.getRelativerow() >= 0) {
	                dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
	                if (dimMemberMap != null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
	                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
	                }
	            }

	            if (areaInfo.getRelativecol() >= 0) {
	                dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
	                if (dimMemberMap != null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
	                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
	                }
	            }

	            return null;
	        } else {
	            return null;
	        }
	      
	}
	
	    public void drillthrough(Object param) {
	        try {
	        	IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
	        	taskPlugin.setView(this.getView());
	        	taskPlugin.initialize();
	        	//获取参数
	        	taskPlugin.getView().getPageCache().put("processId", this.getProcessId()+"");
	        	taskPlugin.getView().getPageCache().put("processType", this.getProcessType());
	        	CacheUtils.put(taskPlugin.getView().getPageCache(),ReportOrTaskPojo.class.getName(),CacheUtils.get(this.getPageCache(),ReportOrTaskPojo.class.getName()));
	            new ShowInfoCommand("drillthrough").execute(taskPlugin);
	        } catch (KDBizException e) {
	            this.getView().showErrorNotification(e.getMessage());
	        } catch (Exception e) {
	            this.getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。","FixReportProcess_14","epm-eb-formplugin"));
	        }
	    }


}
