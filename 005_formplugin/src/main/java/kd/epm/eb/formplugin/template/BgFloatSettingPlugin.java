/*
 * Backs a dialog that edits the float (dynamically expanding) ranges of one template area, with
 * one grid row per range. When the dialog opens, it reads the template model and area setting and
 * builds a BatchMembEntity whose dimensions become the dim0, dim1... columns. It then fills the
 * grid from the area's float infos. Every later grid event (add, delete, move, member pick,
 * sort-rule pick) updates that entity and re-serializes it to the page cache, and instance fields
 * are refilled from that cache on demand. On confirm it validates the rows, rebuilds the float
 * infos and sheet cells from the entity, and returns them to the parent view.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.BatchMembEntity;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * 
 * 模板区域浮动设置
 *
 */
public class BgFloatSettingPlugin extends AbstractFormPlugin implements CellClickListener{

	//模板和区域初始化数据
	private static final String BGTEMPLATE_INFO="bgtemplate_info";
	/**
	 * Key under which the serialized template model is read from the parent page cache or, failing
	 * that, from the show parameters.
	 */
	private static final String TEMPLATE_MODEL="TemplateModel";
	private static final String AREASETTING="areaSetting";
	//界面标识
	private static final String ENTRYENTITY = "entryentity";
	private static final String FLOATSIZE = "floatsize";
	private static final String FLOATRANGE = "floatrange";
	/**
	 * Grid column holding the range type: "0" marks a detail range and "1" a summary range; the
	 * summary-only options are enabled only for "1".
	 */
	private static final String RANGETYPE = "rangetype";
	private static final String FILTERTOPITEMS = "filtertopitems";
	/**
	 * Grid column showing the summary-row sort rules as text; clicking it opens the sort dialog,
	 * whose close callback carries the action id below.
	 */
	private static final String TOTALROWSORTRULE = "totalrowsortrule";
	private static final String TOTALROWSORTTULE_CALLBACK = "totalrowsortrule_callback";
	//模板数据
	private ITemplateModel templateModel;//模板模型
	/**
	 * Area setting being edited, loaded lazily by getAreaSetting and reused for the rest of the
	 * request.
	 */
	private IMultiAreaSetting area_Setting;//选择区域信息
	//维度属性
	private DynamicObjectCollection rowColDimObjs=null;
	/**
	 * In-memory copy of the member model: one RowColDimMember array per grid row, indexed by
	 * dimension position, plus a parallel list of sort rules. The page cache entry "entitymodel"
	 * holds the copy that persists between requests.
	 */
	private BatchMembEntity entityModel=null;
	/**
	 * Dimension number to grid field key (dim0, dim1...), built in initRCMembEntry and read back
	 * by getFieldKeys.
	 */
	private Map<String, String> fieldKeys = null;
	/**
	 * Member number to its custom properties, filled on demand by getMembersProperties so each
	 * member is queried at most once per instance.
	 */
	private Map<String,List<PropertyObj>> memberProperties=new LinkedHashMap<>(16);
	/**
	 * Page-cache key for the toolbar item last clicked; beforeItemClick stores it and afterAddRow
	 * reads it once to tell a detail row from a summary row.
	 */
	private static final String ITEM_KEY ="itemKey";
	/**
	 * Toolbar item key that adds a detail range; any other item that adds a row creates a summary
	 * range.
	 */
	private static final String ADDFLOATPARTITION="addfloatpartition";
	/**
	 * 最大叉乘所得成员组合数量
	 */
	private static final Integer ALLOW_MAX_COUNT = 1000;
	private static final Log log = LogFactory.getLog(BgFloatSettingPlugin.class);
	/**
	 * 注册事件
	 *
	 */
	@Override
	public void registerListener(EventObject e) {
		// Toolbar item clicks are only recorded (see beforeItemClick); the cell listener drives
		// member selection and the sort-rule dialog.
		super.registerListener(e);
		addItemClickListeners("toolbaraprowpartion");
		addClickListeners("btn_confirm","btn_cancel");
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addCellClickListener(this);
	}

	/**
	 * Runs once when the dialog opens. The model id is cached first because getModelId reads it
	 * from the page cache and later lookups need it. Without an "area" parameter the grid stays
	 * empty and no member model is cached, so getBatMembEntityModel would throw later.
	 * initRCMembEntry must run before loadEntry, which relies on the empty member model and the
	 * field keys it caches.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		String area=(String)this.getView().getFormShowParameter().getCustomParam("area");
		this.getPageCache().put("modelId", String.valueOf(this.getTemplateModel().getModelId()));
		if(StringUtils.isNotEmpty(area)) {
			//初始化
			this.initRCMembEntry();
			IMultiAreaSetting areaSetting = this.getTemplateModel().getAreaRangeByArea(area);
			this.getPageCache().put(AREASETTING, SerializationUtils.serializeToBase64(areaSetting));
			List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();
			this.loadEntry(floatInfos);
		}
	}


	/**
	 * 加载数据
	 * @param floatInfos
	 */
	private void loadEntry(List<MultiAreaSetting.FloatInfo> floatInfos) {
		// Creates all grid rows first, then fills row i from float info i and member row i. sync
		// appends member rows in float-info order, so the indexes line up.
		if(floatInfos==null || floatInfos.isEmpty()) return;
		IDataModel dataModel = this.getModel();
		dataModel.batchCreateNewEntryRow(ENTRYENTITY, floatInfos.size());
		int fs = 0;
		// Rebuilds the member rows from the float infos onto the freshly cached empty model, and
		// caches the result.
		BatchMembEntity batchMembEntity = this.sync(this.getAreaSetting(), this.getBatMembEntityModel());
		List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
		List<IDimension> dimensions = batchMembEntity.getDimensions();
		//获取维度编码与字段key的对应关系
		fieldKeys = getFieldKeys();

		for(int i=0; i< floatInfos.size(); i++){
			MultiAreaSetting.FloatInfo floatInfo = floatInfos.get(i);
			// Number of rows in the range: offsets 2 and 4 give 3 rows.
			fs = floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() + 1;
			RowColDimMember[] members = memberRows.get(i);

			dataModel.setValue(FLOATSIZE, fs, i);
			dataModel.setValue(FLOATRANGE, this.getFloatRange(getAreaSetting(), floatInfo), i);
			dataModel.setValue(RANGETYPE, floatInfo.getRangeType(),i);
			// Only summary ranges (type 1) may filter top items and carry sort rules; every other
			// type has the option cleared and both cells disabled.
			if (floatInfo.getRangeType() != 1) {
				dataModel.setValue(FILTERTOPITEMS, Boolean.valueOf(false),i);
				this.getView().setEnable(Boolean.valueOf(false),i,FILTERTOPITEMS,TOTALROWSORTRULE);
			}else {
				dataModel.setValue(FILTERTOPITEMS, floatInfo.isFilterTopItems(),i);
				this.getView().setEnable(Boolean.valueOf(true),i,FILTERTOPITEMS,TOTALROWSORTRULE);
				dataModel.setValue(TOTALROWSORTRULE, this.getSortInfoName(floatInfo.getTotalRowSortInfos()),i);
			}

			// A null slot is a dimension the float info's partition did not mention, so its cell
			// stays blank. Passing a null callback key takes the plain name listing in
			// getMembShowInfo.
			for(int j=0; j< members.length; j++){
				if(members[j] == null) continue;
				dataModel.setValue(fieldKeys.get(dimensions.get(j).getNumber()), this.getMembShowInfo(members[j], null, i), i);//设置显示值
			}
		}

	}

	/**
	 * Turns a float info's offsets back into an absolute cell range for display. For row floats,
	 * the columns span every row-dimension header column plus its property columns, and the rows
	 * span the offsets; column floats mirror this. Example: start position 0:2, two row dimensions
	 * and one property column, and row offsets 3 to 5 give x 0 to 2 and y 5 to 7, before both
	 * corners are converted against the area range.
	 */
	private String getFloatRange(IMultiAreaSetting areaSetting, MultiAreaSetting.FloatInfo floatInfo) {
		if(areaSetting == null || floatInfo == null) return null;

		String range = areaSetting.getAreaRange();
		String startPosition = areaSetting.getStartPosition();
		int xStart = -1;
		int xEnd = -1;
		int yStart = -1;
		int yEnd = -1;

		// Without a start position there is no anchor for the offsets, so no range text is
		// produced.
		if (!StringUtils.isNotEmpty(startPosition)) {
			return null;
        }
		String[] startPositionSplit = startPosition.split(":");
		//1为按列浮动，其余按行浮动
		if(areaSetting.getFloatOnWhere() != 1){
			int rowdims = areaSetting.getRowdims().size();
			if(areaSetting.getDimPropertys()!=null){
				rowdims += FixTemplateProcessHelper.getPropertyCount(areaSetting.getDimPropertys(),areaSetting.getRowdims());
			}
			xStart = Integer.parseInt(startPositionSplit[0]);
			xEnd = Integer.parseInt(startPositionSplit[0]) + rowdims - 1;
			yStart = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRow_offset();
			yEnd = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRowEnd_offset();
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xStart + ":" + yStart);
			Point endPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xEnd + ":" + yEnd);
			return ExcelUtils.xy2Pos(startPoint.x,startPoint.y) + ":" + ExcelUtils.xy2Pos(endPoint.x,endPoint.y);
		}
		//浮动方向以列
		int coldims = areaSetting.getColdims().size();
		if(areaSetting.getDimPropertys() != null){
			coldims += FixTemplateProcessHelper.getPropertyCount(areaSetting.getDimPropertys(),areaSetting.getColdims());
		}
		// Column floats: the rows cover the column-dimension header rows, and the columns come
		// from the column offsets.
		yStart = Integer.parseInt(startPositionSplit[1]);
		yEnd = Integer.parseInt(startPositionSplit[1]) + coldims - 1;
		xStart = Integer.parseInt(startPositionSplit[0]) + floatInfo.getCol_offset();
		xEnd = Integer.parseInt(startPositionSplit[0]) + floatInfo.getColEnd_offset() - 1;

		Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xStart + ":" + yStart);
		Point endPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xEnd + ":" + yEnd);
		return ExcelUtils.xy2Pos(startPoint.x,startPoint.y) + ":" + ExcelUtils.xy2Pos(endPoint.x,endPoint.y);
	}





	// 将区域设置中的浮动信息同步到批量成员模型，并放入页面缓存
	private BatchMembEntity sync(IMultiAreaSetting areaSetting, BatchMembEntity batchMembEntity){

		// Converts the area's stored float infos into member rows and sort-rule lists. It appends
		// to the given model, so it expects empty member rows, as initRCMembEntry leaves them.
		// Missing input or an empty dimension list yields null.
		if(areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()){
			return null;
		}
		// 根据number获得每维度的行列
		Map<String, Integer> dimIndex = new HashMap<>(16);
		for(int i=0; i< batchMembEntity.getDimensions().size(); i++){
			dimIndex.put(batchMembEntity.getDimensions().get(i).getNumber(), i);
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();
		Member cacheMem = null;
		// Dimension views per dimension number for the template's dataset, used below to resolve
		// default parents.
		Map<String, Long> dimensionViews = ReportQueryHelper.getDimensionViews(this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
		Map<String,Map<String,String>> varNumberNameMap = null;
		// Variable number/name map for the model, passed on so members that reference template
		// variables can be resolved.
		varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar",this.getTemplateModel().getModelId());
		// 根据模板中的floatInfo构造各浮动区域的维度成员，只存放在缓存中，没有到数据库
		for(int i=0; i<floatInfos.size(); i++){
			MultiAreaSetting.FloatInfo  floatInfo = floatInfos.get(i);
			List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();
			// One slot per model dimension; dimensions absent from this partition stay null and
			// show as blank cells.
			RowColDimMember[] rowColDimMemberRow = new RowColDimMember[batchMembEntity.getDimensions().size()];
			for(int j=0; j<rowColDimensionEntries.size(); j++){
				IRowColDimensionEntry rowColDimensionEntry = rowColDimensionEntries.get(j);
				IDimension dimension = rowColDimensionEntry.getDimension();
				RowColDimMember memb = new RowColDimMember();
				memb.setFloat(rowColDimensionEntry.isFloat());
				memb.setQuickAddNew(rowColDimensionEntry.isQuickAddNew());
				// 补全成员的名称和id
				memb.setMembers(this.accomplishMemberInfo(modelCacheHelper, dimension.getNumber(), rowColDimensionEntry.getMembers(),varNumberNameMap));
				// For a quick-add-new entry, the default parent is looked up by number in the
				// dimension's view and stored with its id, name and number.
				if (memb.isQuickAddNew() && rowColDimensionEntry.getDefaultParentNum() != null && modelCacheHelper != null) {
					cacheMem = modelCacheHelper.getMember(dimension.getNumber(), dimensionViews.get(dimension.getNumber()), rowColDimensionEntry.getDefaultParentNum());
					DefaultDimMember defaultDimMember = new DefaultDimMember(cacheMem.getId(),cacheMem.getName(),cacheMem.getNumber(),10);
					memb.setDefaultParent(defaultDimMember);
				}
				// Entries are placed by dimension number, not by their order in the partition, so
				// slot j always refers to dimension j.
				rowColDimMemberRow[dimIndex.get(rowColDimensionEntry.getDimension().getNumber())] = memb;
			}
			batchMembEntity.getMemberRows().add(rowColDimMemberRow); //每个浮动区域的维度、成员

			//集合的sort排序规则
			List<FixReportSortDiminfoDto> totalRowSortInfos = floatInfo.getTotalRowSortInfos();
			// An empty list is still added, so the sort-rule list stays the same length as the
			// member rows.
			if (CollectionUtils.isEmpty(totalRowSortInfos)) {
				batchMembEntity.getSortInfoList().add(Collections.emptyList());
			}else {
				batchMembEntity.getSortInfoList().add(floatInfo.getTotalRowSortInfos());
			}

		}
		this.cacheBatMembEntityModel(batchMembEntity);
		return batchMembEntity;
	}

	private int getfloatPosEnd(List<String> dimNums,Map<String,List<PropertyObj>> propertyMap, int posEnd) {
		int floatPosEnd = 0,propertyCount=0;
		for(int i=0;i<dimNums.size();i++){
			String dimNum = dimNums.get(i);
			if(propertyMap.get(dimNum)!=null){
				propertyCount+=propertyMap.get(dimNum).size();
			}
			floatPosEnd=i+propertyCount;
			if(floatPosEnd>=posEnd) break;
		}
		return floatPosEnd;
	}

	/**
	 * 根据批量成员模型重新设置区域的浮动信息，并设置浮动范围内维度及属性单元格的值
	 * @param propertyCells 传出参数，收集设置过的属性单元格
	 */
	private IMultiAreaSetting sync(BatchMembEntity batchMembEntity, IMultiAreaSetting areaSetting, List<ECell> propertyCells)
	{
		// Writes the edited member model back into the area setting on confirm. Only row floats
		// (floatOnWhere other than 1) are rebuilt; column floats return the setting unchanged.
		// Grid row i, member row i and sort list i are read together, so their counts must match.
		// propertyCells collects every property cell touched, for the caller to send to the
		// parent.
		if(areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty())
		{
			return areaSetting;
		}

		//dimPropertys获取属性信息
		Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
		List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();//主要是它里面的IDimension详情、属性名称、行列位置
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");// 获得分录的行对象
		// Row coordinate of the area start; float offsets are stored relative to it.
		int startpos_y = Integer.parseInt(areaSetting.getStartPosition().split(":")[1]);//区域的起始行
		List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
		List<MultiAreaSetting.FloatInfo> floatInfos = new ArrayList<>(16);
		List<IDimension> dimensions = batchMembEntity.getDimensions();
		List<String> dimNums = dimensions.stream().map(dimension -> dimension.getNumber()).collect(Collectors.toList());
		ISheet sheet = areaSetting.getAreaSheet();//得到的是模板的
		if(areaSetting.getFloatOnWhere() != 1){
			for(int i=0; i<memberRows.size(); i++){
				DynamicObject dynamicObject = dynamicObjects.get(i);

				//集合的sort排序规则
				List<FixReportSortDiminfoDto> sortInfos = batchMembEntity.getSortInfoList().get(i);

				String[] floatRangeSplit = dynamicObject.getString("floatrange").split(":");//获取浮动范围实实在在的数值
				// A row whose range text does not split into exactly two cells is dropped and
				// produces no float info.
				if(floatRangeSplit.length==2){//根据浮动范围重新构造浮动信息
					MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
					String floatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[0]);
					String floatPosEnd = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[1]);
					if(floatPosStart != null && floatPosEnd != null){

						// Offsets are relative to the area start: if the area starts at row 2 and
						// the range covers rows 6 to 8, the offsets become 4 and 6.
						int float_start_y = Integer.parseInt(floatPosStart.split(":")[1]);//获取y坐标，即行
						int float_end_y = Integer.parseInt(floatPosEnd.split(":")[1]);
						floatInfo.setRow_offset(float_start_y - startpos_y);
						floatInfo.setRowEnd_offset(float_end_y - startpos_y);
						floatInfo.setCol_offset(0);
						// The range covers every header column, counted from 0: row dimensions
						// plus their property columns. Two row dimensions with one property give
						// an end offset of 2.
						int rowCount = areaSetting.getRowdims().size() - 1 + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
						floatInfo.setColEnd_offset(rowCount);
						RowColPartition partition = new RowColPartition();
						RowColDimMember[] rowMembs = memberRows.get(i);
						RowColDimMember memb = null;
						String rangeType = "0";
						DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
						//保护一下：当前行存在才处理生效
						if(entryentity.size()>=memberRows.size()){
							DynamicObject temp = entryentity.get(i);
							rangeType = dynamicObject.getString("rangetype");
						}
						// Any type other than "0" is stored as 1 (summary).
						floatInfo.setRangeType("0".equals(rangeType) ? 0 : 1);
						floatInfo.setFilterTopItems(dynamicObject.getBoolean("filtertopitems"));
						floatInfo.setTotalRowSortInfos(sortInfos);
						for(int j=0; j<rowMembs.length; j++){
							IDimension dimension = dimensions.get(j);
							IRowColDimensionEntry dimensionEntry = new DefaultRowColDimensionEntry();
							dimensionEntry.setDimension(dimension);
							partition.addOneRowColDimensionEntry(dimensionEntry);
							memb = rowMembs[j];
							Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
							// Finds this dimension's header column and fills curDimPropIndexes
							// with the column of each of its properties.
							int curDimIndex = DimPropertyHelper.getDimAndPropPos(rowHeaders, dimension.getNumber(), curDimPropIndexes);//curDimPropIndexes传出参数起到了作用数 维度字符串和对应所占列
							//校验
							if (memb == null) {
								throw new KDBizException(ResManager.loadKDString("固定成员不能为空。", "BgFloatSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
							}
							boolean isFloatMember = memb.isFloat();
							IDimensionMember fixmemb = null;
							// A float dimension keeps its members on the entry but writes no value
							// into cells; a fixed dimension writes only its first member.
							if(isFloatMember) {
								dimensionEntry.setFloat(true);
								dimensionEntry.setQuickAddNew(memb.isQuickAddNew());
							}else if(memb.getMembers() != null && !memb.getMembers().isEmpty()){
								// 暂时取单个固定成员
								fixmemb =  memb.getMembers().get(0);
							}
							// 与模板绑定
							for(int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++){
								ECell cell = sheet.getECell(r, curDimIndex);
								List<ECell> curPropertyCells = new ArrayList<>(16);
								if(isFloatMember){
									// Float cells are emptied, flagged and stripped of member
									// tags, and their property cells are tagged with an empty
									// member number.
									cell.setValue(null);
									cell.setFloatCell(true);
									cell.clearAllUserObject();
									//每行设置维度和属性 // 浮动行，以行遍历，设置行维度
									curPropertyCells = this.setPropertyCells(dimension.getNumber(), "", r, 0, true, propertyMap, curDimPropIndexes, sheet);
								}else{
									if(fixmemb == null) {
										throw new KDBizException(ResManager.loadKDString("固定成员不能为空。", "BgFloatSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
									}
									// A fixed cell carries the member number as its value, plus
									// dimension number, name and number tags. Its property cells
									// receive that member's property values.
									cell.setValue(fixmemb.getNumber());
									cell.setUserObject("dimnumber", dimension.getNumber());
									cell.setUserObject("name", fixmemb.getName());
									cell.setUserObject("number", fixmemb.getNumber());
									String memNum = (fixmemb==null) ? "":fixmemb.getNumber();
									curPropertyCells = this.setPropertyCells(dimension.getNumber(), memNum,r, 0, true, propertyMap, curDimPropIndexes, sheet);
								}
								propertyCells.addAll(curPropertyCells);
							}
							// The member list, including a float dimension's choices, is kept on
							// the entry.
							dimensionEntry.setMembers(memb.getMembers());
							// 【默认父成员】
							if(dimensionEntry.isQuickAddNew() && memb.getDefaultParent() != null){
								dimensionEntry.setDefaultParentNum(memb.getDefaultParent().getNumber());
							}
						}
						floatInfo.setPartition(partition);

					}
					floatInfos.add(floatInfo);
				}
			}

			// At least one rebuilt range marks the area as floating by row (0). None switches
			// floating off (-1) and clears the infos.
			if(floatInfos.size() > 0){
				areaSetting.setFloatOnWhere(0);
				areaSetting.setFloatInfos(floatInfos);
			} else {
				areaSetting.setFloatOnWhere(-1);
				areaSetting.setFloatInfos(null);
			}

			// 根据新的浮动信息重新标记浮动单元格
			updateSheetAfterFloatInfoChanged(areaSetting);
		}

		return areaSetting;
	}


	// 设置维度属性所在的单元格
	private List<ECell> setPropertyCells(String dimNum,String curMemNum, int startRow, int startCol, Boolean isRow,
										 Map<String, List<PropertyObj>> propertyMap, Map<String, Integer> propPosMap, ISheet sheet){
		// Writes the property columns of one dimension for one row, or one column when isRow is
		// false. Each property of the dimension that has a header position gets its cell cleared,
		// filled with the member's first value name when the member has that property, and tagged
		// with dimension, member and property. An empty member number leaves every property cell
		// blank. Returns the cells touched.
		List<ECell> result = new ArrayList<>(6);
		// 属性map【维度-属性】
		if(propertyMap.get(dimNum) == null || propPosMap == null || propPosMap.isEmpty()) {
			return result;
		}
		Integer index;
		ECell propertyCell;
		List<String> propertyNums = propertyMap.get(dimNum).stream().map(parm -> parm.getNumber()).collect(Collectors.toList());
		Map<String, List<PropertyObj>> memPropertyMap = new HashMap<>(8);//放置在内存中的所有的成员属性
		Map<String, PropertyObj> curMap = new HashMap<>(8);//最终使用的属性内容
		// getMembersProperties returns a list for every requested number, so the lookup below is
		// never null; the result is keyed by property number.
		if(!StringUtils.isEmpty(curMemNum)){
			memPropertyMap = this.getMembersProperties(Collections.singletonList(curMemNum), dimNum);
			curMap = memPropertyMap.get(curMemNum).stream().collect(Collectors.toMap(key->key.getNumber(), value->value));
		}
		int pos = 0;
		for(String propertyNum: propertyNums){
			String typeNum = propertyNum;
			String typeName = "";
			String curPropertyNum = "";
			index = propPosMap.get(propertyNum);//属性所在的位置
			// Properties without a header column in this area are skipped.
			if(index == null) continue;

			if(isRow) {
				//默认浮动行
				propertyCell = sheet.getECell(startRow,index);//根据行列 获取 单元格
			}else {
				//默认浮动列
				propertyCell = sheet.getECell(index,startCol);
			}

			propertyCell.setValue(null);
			PropertyObj curPropertyObj = curMap.get(propertyNum);
			if(curPropertyObj !=null){
				if(curPropertyObj.getPropertyValueEntries() != null && curPropertyObj.getPropertyValueEntries().size() > 0) {
					propertyCell.setValue(curPropertyObj.getPropertyValueEntries().get(0).getName());
				}
				typeNum = curPropertyObj.getNumber();
				typeName = curPropertyObj.getName();
			}
			TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, curMemNum, typeNum, typeName, curPropertyNum);
			result.add(propertyCell);
			pos++;

		}
		return result;
	}


	/**
	 * 区域修改结束,维度区间修改,需要重新设置浮动点
	 */
	private void updateSheetAfterFloatInfoChanged(IMultiAreaSetting areaSetting){
		// Recomputes the float flags on the area sheet from the float infos. Every cell is reset
		// first. Then, for row floats, each float dimension's column is flagged on all rows
		// between the offsets and its member tags are removed. Column floats, and an area without
		// infos, end after the reset with no cell flagged.
		if(areaSetting == null) return ;
		ISheet sheet = areaSetting.getAreaSheet();
		sheet.iteratorECells(e->{//将所有单元格内的浮动设置为false
			e.setFloatCell(false) ;
		});
		Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
		List<String> rowdims = areaSetting.getRowdims();
		Map<String, Integer> rowDimIndex = new HashMap<>(16);
		// Dimension number to header column, including property columns.
		rowDimIndex = TemplateHelper.getDimPosMap(areaSetting.getRowHeaders());//根据表头信息得到【当前维度编码--位置】(包括属性)
		List<MultiAreaSetting.FloatInfo> floatInfos =areaSetting.getFloatInfos();
		if(areaSetting.getFloatOnWhere() == 1 || floatInfos == null)
			return;
		// 按列浮动没有处理
		for(MultiAreaSetting.FloatInfo floatInfo:floatInfos){
			int c,r;
			RowColPartition partition = floatInfo.getPartition();
			List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
			if (rowColDimensionEntries == null)
				continue;
			for(IRowColDimensionEntry rowColDimensionEntry:rowColDimensionEntries){
				if(rowColDimensionEntry.isFloat()){//如果是浮动的，遍历浮动的行、列
					// Every float dimension must appear in the row headers, since its column index
					// is unboxed here.
					c = rowDimIndex.get(rowColDimensionEntry.getDimension().getNumber());
					if(rowColDimensionEntry.isFloat()){
						for(r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r ++){
							ECell cell = sheet.getECell(r,c);//模板原始单元格
							cell.setFloatCell(true);
							cell.clearAllUserObject();

						}
					}
				}
			}
		}
	}


	/**
	 * 获取成员信息
	 * @param dimension
	 * @param dimensionMembers
	 */
	private List<IDimensionMember> accomplishMemberInfo(IModelCacheHelper modelCacheHelper, String dimension, List<IDimensionMember> dimensionMembers,Map<String,Map<String,String>> varNumberNameMap){
		// Fills missing ids and names of the members chosen for one dimension, modifying the list
		// in place and returning it. Members with an empty type are first marked as plain members.
		// Member and variable entries are resolved by number through TemplateVarUtil. Property
		// entries are matched on long number against the model's custom property values for that
		// dimension. Entries that already have both id and name, or that have no match, are left
		// as they are.
		if(dimensionMembers == null || dimensionMembers.isEmpty()){
			return dimensionMembers;
		}
		// 判断是否需要补全
		boolean needAccomplish = dimensionMembers.stream().filter(e->e.getId() == null || e.getName() == null).findAny().isPresent();
		if(!needAccomplish){
			return dimensionMembers;
		}
		if(modelCacheHelper == null){
			modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		}
		List<String> numbers = new ArrayList<>(16);
		dimensionMembers.forEach(e->numbers.add(e.getNumber()));

		List<Member> members= TemplateVarUtil.getMemberVar(modelCacheHelper,numbers,dimension,varNumberNameMap);
		// Property entries are picked before types are defaulted, so entries with an empty type
		// never count as properties.
		List<IDimensionMember> dimensionProperties=dimensionMembers.stream().filter(member->RangeF7PropertyCataEnum.Property.getIndex().equals(((DefaultDimMember) member).getType())).collect(Collectors.toList());
		if(members!=null){
			Map<String, Member> numberMemVars = new HashMap<>(16);
			members.stream().forEach(m->{
				Member member = numberMemVars.put(m.getNumber(), m);
			});
			for (Iterator it = dimensionMembers.iterator(); it.hasNext(); )
			{
				DefaultDimMember member = (DefaultDimMember) it.next();
				if(StringUtils.isEmpty(member.getType())){
					member.setType(RangeF7PropertyCataEnum.Member.getIndex());
				}
				if((member.getId() != null&& member.getName() != null)|| numberMemVars.get(member.getNumber())==null) continue;
				if(RangeF7PropertyCataEnum.Member.getIndex().equals(member.getType())||RangeF7PropertyCataEnum.Var.getIndex().equals(member.getType())){
					member.setId(numberMemVars.get(member.getNumber()).getId()) ;
					member.setName(numberMemVars.get(member.getNumber()).getName());
				}
			}
		}

		//处理维度属性
		if(dimensionProperties!=null&&dimensionProperties.size()>0) {

			Dimension dim = ModelCacheContext.getOrCreate(this.getModelId()).getDimension(dimension);
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
			Map<Long, CustomPropertyValue> propertyValues = memberPropCache.getPropertyValues();
			if (CollectionUtils.isNotEmpty(propertyValues)) {
				Map<String, CustomPropertyValue> hashMap = new HashMap<>(propertyValues.size());
				// Key format is property number + "!" + value number, the same format
				// closedCallBack sets as the long number.
				propertyValues.values().stream().filter(e -> e.getProp().getDimId().equals(dim.getId())).forEach(x -> hashMap.put(x.getProp().getNumber() + "!" + x.getNumber(), x));
				for (Iterator it = dimensionProperties.iterator(); it.hasNext(); ) {
					DefaultDimMember member = (DefaultDimMember) it.next();
					if ((member.getId() != null && member.getName() != null) || !hashMap.containsKey(member.getLongNumber()) || !RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) continue;
					member.setId(hashMap.get(member.getLongNumber()).getId());
					member.setName(hashMap.get(member.getLongNumber()).getName());
				}
			}
		}
		return dimensionMembers;
	}

	/**
	 * 获取一批维度、成员实体结构
	 *
	 */
	@SuppressWarnings("unchecked")
	private BatchMembEntity getBatMembEntityModel()
	{
		// Returns the member model, deserializing it from the page cache on first use in an
		// instance. initRCMembEntry must have cached it first, otherwise this throws. Changes to
		// the returned object persist only after cacheBatMembEntityModel.
		if(this.entityModel == null)
		{
			String cacheStr = this.getPageCache().get("entitymodel");
			if(cacheStr == null)
			{
				throw new KDBizException("get batch members entity model failed");
			}

			this.entityModel = (BatchMembEntity) (SerializationUtils.deSerializeFromBase64(cacheStr));
		}
		return this.entityModel;
	}



	/**
	 * 行改变
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Keeps the member model at one row per grid row and flags a repaint. The item key
		// recorded by beforeItemClick decides the range type; without it, the new row keeps its
		// defaults. A new row below an existing one gets a one-row range just under its
		// predecessor: previous range A3:D5 gives A6:D6.
		BatchMembEntity membsModel = this.getBatMembEntityModel();
		membsModel.addRow();
		this.cacheBatMembEntityModel(membsModel);
		this.getPageCache().put("needRepaint", "true");//浮动行数发生变化
		String itemKey = this.getPageCache().get(ITEM_KEY);
		boolean isDetail = ADDFLOATPARTITION.equals(itemKey);
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		//保护一下：1、找不到那行；2、itemkey涉嫌缓存错乱也不多处理了
		if(rowDataEntities.length > 0 && StringUtils.isNotEmpty(itemKey)){
			RowDataEntity rowDataEntity = rowDataEntities[0];
			// Range type is detail ("0") for the detail-add item and summary ("1") for any other;
			// the sort-rule cell is enabled only for summary rows.
			this.getModel().setValue(RANGETYPE, isDetail ? "0" : "1",rowDataEntity.getRowIndex());
			//明细区域禁用汇总行排序规则
			this.getView().setEnable(Boolean.valueOf(!isDetail),rowDataEntity.getRowIndex(),TOTALROWSORTRULE);
			if (isDetail) {
				this.getModel().setValue(FILTERTOPITEMS, Boolean.valueOf(false),rowDataEntity.getRowIndex());
				this.getView().setEnable(Boolean.valueOf(false),rowDataEntity.getRowIndex(),FILTERTOPITEMS);
			}
			if(rowDataEntity.getRowIndex() > 0) {//重新计算浮动范围
				Object value = this.getModel().getValue(FLOATRANGE,rowDataEntity.getRowIndex() - 1);
				String rangeType = (String) this.getModel().getValue(RANGETYPE,rowDataEntity.getRowIndex() - 1);
				if (value != null) {
					String rangeStr = (String) value;
					String[] split = rangeStr.split(":");
					if (split.length > 1) {
						// Column letters and the end row number are taken by stripping the other
						// characters: "A3" gives "A", and "D5" gives "D" and "5".
						String startChar = split[0].replaceAll("[^a-zA-Z]", "");
						String endChar = split[1].replaceAll("[^a-zA-Z]", "");
						String endNumber = split[1].replaceAll("[^0-9]", "");
						if(StringUtils.isNotEmpty(startChar)
								&& StringUtils.isNotEmpty(endChar)
								&& StringUtils.isNotEmpty(endNumber)){
							int endIndex = Integer.parseInt(endNumber);
							StringBuilder sb = new StringBuilder(startChar);
							sb.append(endIndex+1).append(":").append(endChar).append(endIndex+1);
							this.getModel().setValue(FLOATRANGE, sb.toString(),rowDataEntity.getRowIndex());
						}
					}
				}
			}
		}
		// Cleared so that a later add not started by a toolbar item is not misread.
		this.getPageCache().remove(ITEM_KEY);
	}

	/**
	 * 行删除刷新
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Deleted grid rows are dropped from the member model at the same indexes. The parent page
		// cache then gets this page id and an empty row.
		BatchMembEntity membsModel = this.getBatMembEntityModel();
		membsModel.delRows(e.getRowIndexs());
		this.cacheBatMembEntityModel(membsModel);
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		pageCache.put("pageid", this.getView().getPageId());
		pageCache.put("row",null);
		this.getPageCache().put("needRepaint", "true");//浮动行数发生变化
	}
	/**
	 * 行上移刷新
	 */
	@Override
	public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
		// Moves member rows in step with the grid, so index i still matches grid row i.
		String idNumber = e.getEntryProp().getName();
		BatchMembEntity membsModel = this.getBatMembEntityModel();
		membsModel.moveRow(e.getRowIndexs(), true);
		this.cacheBatMembEntityModel(membsModel);
	}
	/**
	 * 行下移刷新
	 */
	@Override
	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
		// Same as moving up, in the other direction.
		BatchMembEntity membsModel = this.getBatMembEntityModel();
		membsModel.moveRow(e.getRowIndexs(), false);
		this.cacheBatMembEntityModel(membsModel);
	}


	/**
	 * 获取所有排列维度
	 */
	private List<DynamicObject> getRankDim(){
		// Queries, once per instance, the model's dimensions whose numbers are in the template's
		// row/column dimension list, ordered by number. Returns null when the template lists none.
		if(rowColDimObjs == null){
			if(this.getTemplateModel().getRowcolDims() == null || this.getTemplateModel().getRowcolDims().isEmpty())
				return null;
			String selectFields = "id,number,name,membermodel,dseq";
			QFilter fmodelid = new QFilter("model","=",this.getModelId());
			QFilter fmodelid2 = new QFilter("number","in",this.getTemplateModel().getRowcolDims());
			QFilter[] filters = new QFilter[]{fmodelid,fmodelid2};
			rowColDimObjs = QueryServiceHelper.query("DimMetaUtil","epm_dimension",selectFields,filters,"number");
		}
		return rowColDimObjs;
	}

	/**
	 * 缓存实体结构
	 * @param entityModel
	 */
	private void cacheBatMembEntityModel(BatchMembEntity entityModel){
		// Must follow every change to the member model, because the page cache copy is what the
		// next request reads.
		this.getPageCache().put("entitymodel",SerializationUtils.serializeToBase64(entityModel));
	}


	/**
	 * 初始化动态维度,只需要初始化行上entryentity
	 */
	private void initRCMembEntry(){
		// Indexes the queried dimensions by number before building the member model.
		List<DynamicObject> rowColDimObjs = this.getRankDim();
		if(rowColDimObjs!=null){
			Map<String, DynamicObject> dimObjsMap = new HashMap<>(16);
			rowColDimObjs.forEach(dimObj->dimObjsMap.put(dimObj.getString("number"),dimObj));
			log.info("initRCMembEntry all number:{}",dimObjsMap.keySet().toString());
			this.initRCMembEntry(dimObjsMap);
		}
	}

	/**
	 * 行、列上的动态维度肯定是存在的
	 * 如果行维度存在就初始化
	 * @param dimObjs
	 */
	private void initRCMembEntry(Map<String,DynamicObject> dimObjs) {
		// Builds an empty member model whose dimensions follow the area's row dimensions (column
		// dimensions for column floats), skipping numbers the query did not return. Dimension k is
		// shown in control "dim" + k, which is why later code parses the dimension index from a
		// field key after its first three characters. The model is cached even when no dimensions
		// were found.
		BatchMembEntity membsEntity = new BatchMembEntity();
		IMultiAreaSetting as = this.getAreaSetting();
		List<String> dims = null;
		if (as.getFloatOnWhere() != 1 ) {
			dims = as.getRowdims();
		} else {
			dims = as.getColdims();
		}
		if (dims != null) {
			log.info("dim row :{}",dims.toString());
			dims.forEach(d->{
				DynamicObject obj = dimObjs.get(d);
				if(obj != null){
					membsEntity.addDimension(obj.getLong("id"), obj.getString("number"),
							obj.getString("name"),obj.getInt("dseq"), obj.getString("membermodel") );
				}
			});

			Map<String, String> fieldKeys = new HashMap<>(16);
			if (!membsEntity.getDimensions().isEmpty()) {
				int seq = 0;
				/**遍历所有的维度信息，将维度名称显示在表头上　*/
				for (IDimension dim : membsEntity.getDimensions()) {
					log.info("add textEdit:{}","dim" + seq);
					// Controls dim0, dim1, ... must exist on the form, one for each dimension the
					// area has.
					TextEdit textEdit = this.getControl("dim" + seq++);
					textEdit.setCaption(new LocaleString(dim.getName()));
					textEdit.setVisible(null,true);
					fieldKeys.put(dim.getNumber(), textEdit.getKey());
				}
			}
			this.cacheFieldKeys(fieldKeys);
		}
		this.cacheBatMembEntityModel(membsEntity);
	}

	/**
	* 缓存维度编码到字段key的映射关系
	*/
	private void cacheFieldKeys(Map<String, String> fieldKeys){
		// Stored as JSON so getFieldKeys can rebuild the map in later requests.
		this.getPageCache().put("fieldKeys", SerializationUtils.toJsonString(fieldKeys));
	}

	/**
	 * 获取字段key
	 */
	private Map<String,String> getFieldKeys(){
		// Returns the in-memory map, else the cached JSON map, else null when nothing was cached.
		if(this.fieldKeys != null)
			return fieldKeys;
		String str_fieldKeys = this.getPageCache().get("fieldKeys");
		if(StringUtils.isNotEmpty(str_fieldKeys))
			return SerializationUtils.fromJsonString(str_fieldKeys,Map.class);
		return null;
	}



	/**
	 * Remembers the clicked row for the dialog callbacks. It then opens either the sort-rule
	 * dialog (summary rows only) or the member selector for a dimension column. Clicks on other
	 * columns end after the optional floatrange notification.
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		int rowIndex = cellClickEvent.getRow();
		this.getPageCache().put("currentIndexRow",String.valueOf(rowIndex));
		if(fieldKey.equals(TOTALROWSORTRULE)) {
			//获取浮动维度的信息
			String rangeType = (String) this.getModel().getValue(RANGETYPE,rowIndex);
			// Sort rules apply only to summary ranges (type "1").
			if(!"1".equals(rangeType)) {
				return;
			}
			BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
			RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(rowIndex);
			List<IDimension> dimensions = batchMembEntity.getDimensions();
			List<String> dimNemberList = new ArrayList<>(dimensions.size());
			// Only dimensions set to float in this row can be sort keys; if there are none, a tip
			// is shown instead of the dialog.
			for(int i=0; i<rowMembs.length; i++){
				RowColDimMember rowMemb = rowMembs[i];
				if(rowMemb != null && rowMemb.isFloat()) {
					dimNemberList.add(dimensions.get(i).getNumber());
				}
			}
			if(CollectionUtils.isNotEmpty(dimNemberList)){
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("eb_fixtemplate_rowsort");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSORTTULE_CALLBACK));
				formShowParameter.setShowTitle(true);
				formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNemberList));
				formShowParameter.setCustomParam("modelid", this.getModelId());

				//回显信息传递
				List<FixReportSortDiminfoDto> fixReportSortDiminfoDtos = batchMembEntity.getSortInfoList().get(rowIndex);
				if (CollectionUtils.isNotEmpty(fixReportSortDiminfoDtos)) {
					// Existing rules are passed serialized so the dialog can show them.
					formShowParameter.setCustomParam("sortInfo", ObjectSerialUtil.toByteSerialized(fixReportSortDiminfoDtos));
				}
				this.getView().showForm(formShowParameter);
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("所选行没有设置浮动成员、请设置浮动成员后再试", "BgFloatSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
			}

		}else{

			if("floatrange".equals(fieldKey)){
				// Tells the parent view which row's range is being edited, by page id and row
				// index.
				IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
				pageCache.put("pageid", this.getView().getPageId());
				pageCache.put("row",String.valueOf(cellClickEvent.getRow()));
			}
			// Only dimension columns open the member selector; substring(3) gives the dimension
			// index, so "dim2" gives 2.
			if(!fieldKey.contains("dim")){
				return;
			}
			RangeF7Param param = new RangeF7Param();
			int dimIndex = Integer.parseInt(fieldKey.substring( 3, fieldKey.length()));
			BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
			// Clicks outside the known dimensions or member rows are ignored.
			if(batchMembEntity == null || batchMembEntity.getDimensions() == null
					||	dimIndex < 0 ||  dimIndex >= batchMembEntity.getDimensions().size()
					|| rowIndex < 0 || rowIndex >= batchMembEntity.getMemberRows().size()) {
				return;
			}
			IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
			RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(rowIndex);
			RowColDimMember member = rowMembs[dimIndex];
			// The selector starts in float mode unless the slot already holds a fixed member.
			param.setCheckFloat(true);
			if(member != null && !member.isFloat()) {
				param.setCheckFloat(false);
			}
			if (member != null) {
				param.setMemberInfo(SerializationUtils.serializeToBase64(member));
			}
			param.setBizModelId(this.getTemplateModel().getTemplateBaseInfo().getBizModel());
			// When the template has a non-zero dataset, account members are limited to that
			// dataset or to dataset 0.
			if (SysDimensionEnum.Account.getNumber().equals(dimsion.getNumber()))
			{
				// 科目按数据集过滤
				Long dataSet =this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
				if (dataSet != null && dataSet!=0L) {
					List<QFilter> qFilters = new ArrayList<>(16);
					QFilter qFilter = new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0));
					qFilters.add(qFilter);
					param.setqFilters(qFilters);
					param.setDatasetId(dataSet);

				}
			}
			// Audit trail excludes the member numbered BudgetOccupation and turns on query
			// decompose.
			if (SysDimensionEnum.AuditTrail.getNumber().equals(dimsion.getNumber()))
			{
				List<QFilter> qFilters = new ArrayList<>(16);
				qFilters.add(new QFilter("number","!=", "BudgetOccupation"));
				param.setqFilters(qFilters);
				param.setQueryDecompose(true);
			}

			// View id comes from the template's dimension views, looked up by dataset, dimension
			// and area start cell.
			Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
					this.getTemplateModel().getTemplateBaseInfo().getDatasetID(),dimsion.getNumber(), this.getAreaSetting().getAreaRangeStart());
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
			String rangeType = "0";
			if(entryentity.size()>=rowIndex){
				DynamicObject dynamicObject = entryentity.get(rowIndex);
				rangeType = dynamicObject.getString("rangetype");
			}
			// The clicked column is stored for closedCallBack, which writes the chosen members
			// back into it.
			this.getPageCache().put("currentEntityField", fieldKey);
			param.setEnableView(false);

			//明细区域只允许选择本级或所有明细的范围
			if("0".equals(rangeType)){
				List<String> useRange = new ArrayList<>();
				useRange.add(RangeEnum.ONLY.getIndex()+"");
				useRange.add(RangeEnum.ALL_DETAIL.getIndex()+"");
				showMuliteF7View(param, dimsion, viewId, useRange);
			}else{
				showMuliteF7View(param, dimsion, viewId, null);
			}

		}

	}

	/**
	 *
	 * @param dimsion 维度
	 * @param viewId 视图ID
	 * @param openStyle 可选范围，为空时不限制
	 */
	private void showMuliteF7View(RangeF7Param param ,IDimension dimsion ,Long viewId ,List<String> openStyle){
		// Opens the range member selector in float pattern with variables allowed. The entity
		// dimension uses its own callback id and property-aware selection, and every other
		// dimension uses "memberselect". closedCallBack handles both ids alike, except that entity
		// display text is built from numbers and scopes.
		String actionId = "memberselect";
		if(SysDimensionEnum.Entity.getNumber().equals(dimsion.getNumber())) {
			//参数组件打开，分单位类型选择
			param.setOpenProperty(true);
			FormShowParameter formShowParameter = new FormShowParameter();
			param.setShowParameter(formShowParameter);
			actionId = "floatEntitySelect";
		}
		param.setPattern(F7PatternEnum.FLOAT);
		param.setIsNeedVar("isNeedVar");
		param.setCloseCallBack(new CloseCallBack(this, actionId));
		if (openStyle != null) {
			param.setUserRange(openStyle);
		}
		CustomF7utils.openCustomF7Range(this.getModelId(), dimsion.getNumber(), viewId, this.getView(), param);
	}

	/**
	 * Handles the two dialogs opened from cellClick. For member selection, the returned
	 * RowColDimMember replaces the slot at the remembered row and column, and the cell text is
	 * regenerated. For sort rules, "reset" clears the row's list and any other return replaces it.
	 * Both paths re-cache the model and clear the remembered row.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String backKey = closedCallBackEvent.getActionId();
		if(backKey.equals("memberselect") || "floatEntitySelect".equals(backKey))
		{
			RowColDimMember backMemb = (RowColDimMember) closedCallBackEvent.getReturnData();
			if(backMemb == null){
				return;
			}
			// An empty selection clears the slot: it is stored as null and shown as empty text.
			if(backMemb.getMembers().isEmpty()){
				backMemb = null;
			}
			if(backMemb!=null){
				//维度属性
				Set<Long> ids = new HashSet<>(8);
				// Property values get a long number of property number + "!" + value number, the
				// format accomplishMemberInfo matches on.
				backMemb.getMembers().stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e -> ids.add(e.getId()));
				//查询成员属性
				Map<Long, String> longStringMap = queryProInfo(ids);
				if(!longStringMap.isEmpty()){
					backMemb.getMembers().stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e -> e.setLongNumber(longStringMap.get(e.getId()) +"!"+ e.getNumber() ));
				}
			}
			String fieldKey = this.getPageCache().get("currentEntityField");
			IDataModel dataModel = this.getModel();
			String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
			int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
			// The row saved in cellClick takes precedence over the grid's current row.
			if(StringUtils.isNotEmpty(cuurrentIndexRow)){
				rowIndex=Integer.parseInt(cuurrentIndexRow);
			}
			// The text is written before the model is updated; for entity selections,
			// getMembShowInfo reads the remembered column to find the dimension.
			dataModel.setValue(fieldKey, getMembShowInfo(backMemb, backKey, rowIndex), rowIndex);//赋值，行值

			BatchMembEntity membersModel = this.getBatMembEntityModel();
			int fieldIndex = Integer.parseInt(fieldKey.substring(3));
			RowColDimMember oldMemb = membersModel.getMemberRows().get(rowIndex)[fieldIndex];
			// A repaint is needed when the float flag changes, or when the slot was or becomes
			// empty.
			if(oldMemb == null || backMemb == null ||backMemb.isFloat() != oldMemb.isFloat()){
				this.getPageCache().put("needRepaint", "true");//浮动状态发生变化，需要重绘
			}
			// The slot is replaced before checkFloatInfo, which works on the same in-memory model
			// and may trim this row.
			membersModel.getMemberRows().get(rowIndex)[fieldIndex] = backMemb;
			//当前行有浮动成员时清理多选的固定成员
			checkFloatInfo(rowIndex);
			this.cacheBatMembEntityModel(membersModel);

			this.getPageCache().remove("currentIndexRow");
		}else if(backKey.equals(TOTALROWSORTTULE_CALLBACK)){
			//集合的sort排序回调
			Object returnData = closedCallBackEvent.getReturnData();
			String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
			IDataModel dataModel = this.getModel();
			int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
			if(StringUtils.isNotEmpty(cuurrentIndexRow)){
				rowIndex=Integer.parseInt(cuurrentIndexRow);
			}
			//更新缓存
			BatchMembEntity membersModel = this.getBatMembEntityModel();
			if (returnData != null) {
				if("reset".equals(returnData)){
					// Clears the list in place, so the row keeps its entry in the sort list.
					membersModel.getSortInfoList().get(rowIndex).clear();
					this.getModel().setValue(TOTALROWSORTRULE, "",rowIndex);
				}else {
					List<FixReportSortDiminfoDto> temp = (List<FixReportSortDiminfoDto>)returnData;
					membersModel.getSortInfoList().set(rowIndex,temp);
					this.getModel().setValue(TOTALROWSORTRULE,  getSortInfoName(temp),rowIndex);
				}
			}
			this.getView().updateView(TOTALROWSORTRULE,rowIndex);
			this.cacheBatMembEntityModel(membersModel);
			this.getPageCache().remove("currentIndexRow");
		}
	}

	/**
	 * 查询自定义属性值对应的属性编码
	 * @param ids
	 */
	private Map<Long, String> queryProInfo(Set<Long> ids) {
		// Maps each custom property value id to the number of its property; ids not found in the
		// cache are absent from the result.
		MemberPropCache propCache = MemberPropCacheService.getOrCreate(getModelId());

		List<CustomPropertyValue> propertyValues = propCache.getPropertyValue(ids);
		Map<Long, String> longStringMap = new HashMap<Long, String>(propertyValues.size());
		propertyValues.forEach(x-> longStringMap.put(x.getId(),x.getProp().getNumber()));
		return longStringMap;
	}

	/**
	 * 当前行有浮动成员时，清理多选的固定成员
	 * @param rowIndex
	 */
	private void checkFloatInfo(int rowIndex) {
		// Determines whether the given row holds any float member; only that row is changed. The
		// scan leaves the inner loop at the first float it finds in that row.
		BatchMembEntity membersModel = this.getBatMembEntityModel();
		boolean hasFloat = false;//是否有浮动
		boolean rowHasFloat = false;
		int index = 0;
		for (RowColDimMember[] rowMembs : membersModel.getMemberRows())//全部遍历
		{
			for (RowColDimMember memb : rowMembs)
			{
				if(memb != null && memb.isFloat())
				{
					hasFloat = true;
					if(index == rowIndex ){//有浮动值，特别处理对应行，如果筛选当前行有浮动就退出循环
						rowHasFloat = true;
						break;
					}
				}
			}
			index++;
		}
		if(rowHasFloat){//当前行有浮动
			this.clearFixMembsAfterSelFloat(membersModel.getMemberRows().get(rowIndex),rowIndex);
		}
	}

	/**
	 * 如果选择浮动，就清除原有的不是一个成员的固定成员
	 * @param membs
	 * @param rowIndex
	 */
	private void clearFixMembsAfterSelFloat(RowColDimMember[] membs, int rowIndex){
		// Fixed members with more than one selection are cleared from the model and their cell
		// text is erased, so a row with a float keeps only single fixed members. Example: a fixed
		// slot holding X and Y loses both, while a slot holding only X stays.
		for(int i=0; i<membs.length; i++){
			if(membs[i] != null && !membs[i].isFloat() && membs[i].getMembers().size() > 1){//前提条件：非浮动下配置了多成员
				membs[i].setMembers(null);
				this.getModel().setValue("dim" + i,null,rowIndex);
			}
		}
	}


	/**
	 * 获取成员的显示信息：浮动或固定标识，后跟逗号分隔的成员名称及范围
	 * @param member
	 * @param rowIndex
	 * @param backkey
	 */
	private String getMembShowInfo(RowColDimMember member, String backkey,int rowIndex) {
		// Builds the cell text: a float or fixed label, then member names separated by commas,
		// each followed by its range name unless the range is ONLY. A null member gives an empty
		// string, and an empty member list shows a tip and returns an empty string. Example: North
		// (ONLY) and South (another range) give the label, then "North,South" followed by that
		// range's name.
		StringBuilder sb = new StringBuilder();
		if(member != null){
			if(member.isFloat()){
				sb.append(ResManager.loadKDString("浮动成员：", "BgFloatSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
			}else{
				sb.append(ResManager.loadKDString("固定成员：", "BgFloatSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
			}
			if("floatEntitySelect".equals(backkey)){
				String fieldKey = this.getPageCache().get("currentEntityField");
				int dimIndex = Integer.parseInt(fieldKey.substring(3));
				BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
				IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
				Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
						this.getTemplateModel().getTemplateBaseInfo().getDatasetID(),dimsion.getNumber(), this.getAreaSetting().getAreaRangeStart());
				if(!member.getMembers().isEmpty()){
					IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
					Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
					Map<String, Integer> valueMap = new LinkedHashMap<String, Integer>(16);
					// Entity selections are de-duplicated by number and scope, in selection order:
					// plain members use the key number_scope and properties use longnumber#scope.
					member.getMembers().forEach(memb -> {
						if (RangeF7PropertyCataEnum.Member.getIndex().equals(memb.getType())) {
							valueMap.put(memb.getNumber() + "_" + memb.getScope(), memb.getScope());
						}
						if (RangeF7PropertyCataEnum.Property.getIndex().equals(memb.getType())) {
							valueMap.put(memb.getLongNumber() + "#" + memb.getScope(), memb.getScope());
						}

					});
					if(valueMap.size()<=0){
						this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择","BgTemplateListPlugin_47",
								"epm-eb-formplugin", new Object[0]));
						return "";
					}
					Iterator<Map.Entry<String, Integer>> iterator = valueMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<String, Integer> next = iterator.next();
						String key = next.getKey();
						String[] s = new String[]{};
						boolean isProperty = false;
						// Keys are split back on their separator; any key that does not give
						// exactly two parts is skipped.
						if (key.contains("_")) {
							 s = key.split("_");
						}else if (key.contains("#")) {
							s = key.split("#");
							isProperty = true;
						}
						if (s.length != 2) {
							continue;
						}
						Integer value = next.getValue();
						if (!isProperty) {
							// Plain entity members are named from the entity dimension in the
							// area's view; a member not found there adds no name.
							Member dimensionMember = dimension.getMember(viewId, s[0]);
							if (dimensionMember != null) {
								sb.append(dimensionMember.getName());
							}
						}else{
							for (IDimensionMember memberMember : member.getMembers()) {
								if (memberMember.getLongNumber() != null && memberMember.getLongNumber().equals(s[0])) {
									sb.append(memberMember.getName());
								}
							}
						}
						RangeEnum rangeEnum = RangeEnum.getRangeByVal(value);
						if(rangeEnum != RangeEnum.ONLY){
							sb.append(rangeEnum.getName());
						}
						sb.append(",");
					}
					// Drops the trailing comma left by the last entry.
					if(sb.lastIndexOf(",") == sb.length()-1){
						sb.deleteCharAt(sb.length()-1);
					}
				}
			}else{
				if(member.getMembers().isEmpty()){

					this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择","BgTemplateListPlugin_47",
							"epm-eb-formplugin", new Object[0]));
					return "";
				}
				member.getMembers().forEach(memb -> {
					RangeEnum rangeEnum1 = RangeEnum.getRangeByVal(memb.getScope());
					sb.append(memb.getName());
					if(rangeEnum1 != RangeEnum.ONLY){
						sb.append(rangeEnum1.getName());
					}
					sb.append(",");
				});
				if(sb.lastIndexOf(",") == sb.length()-1){
					sb.deleteCharAt(sb.length()-1);
				}
			}
		}
		return sb.toString();
	}




	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}

	// 联动赋值时忽略change事件的属性集
	private Set<String> ignoreChangeProperties=null;
	/**
	 * 浮动范围
	 *
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Keeps floatrange and floatsize consistent. Editing the range recomputes the size as end
		// row minus start row plus one. Editing the size keeps the range's start cell and end
		// column and moves the end row to start row + size - 1. Before each linked setValue, the
		// other property is put in ignoreChangeProperties so its change event does not echo back
		// into this handler.
		final String propKey = e.getProperty().getName();
		if(ignoreChangeProperties != null && ignoreChangeProperties.contains(propKey)){
			return ;
		}

		if (propKey.equals(FLOATRANGE)) {
			final String newValue = (String) (e.getChangeSet()[0].getNewValue()); // 新值。
			DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
			if (newValue != null && StringUtils.isNotEmpty(newValue)) {
				String[] floatrangeSplit = newValue.split(":");
				if(floatrangeSplit.length==2) {
					Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
					Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);
					// seq is 1-based, so the row index is seq - 1.
					int rowIndex = dynamicObject.getInt("seq") - 1;
					ignoreChangeProperties=Collections.singleton("floatsize");
					// A range whose end row is two rows below its start gives a size of 3.
					this.getModel().setValue("floatsize", String.valueOf(endPoint.y - startPoint.y + 1), rowIndex);
				}
				this.getPageCache().put("needRepaint", "true");//区别操作
			}
		}else if(propKey.equals(FLOATSIZE)){//浮动行数变更时同步浮动范围
			// The new size arrives as an Integer; null leaves the range untouched.
			final Integer newValue = (Integer) (e.getChangeSet()[0].getNewValue()); // 新值。
			DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
			if (newValue != null ) {
				String floatrange = dynamicObject.getString("floatrange");
				if (StringUtils.isNotEmpty(floatrange)) {
					String[] floatrangeSplit = floatrange.split(":");
					if (floatrangeSplit.length == 2) {
						Point startPoint = ExcelUtils.pos2Point(floatrangeSplit[0]);
						Point endPoint = ExcelUtils.pos2Point(floatrangeSplit[1]);
						ignoreChangeProperties = Collections.singleton("floatrange");
						// With a new size of 4, the end cell is built from the old end column and
						// the start row plus 3.
						this.getModel().setValue("floatrange",
								floatrangeSplit[0] + ":" + ExcelUtils.xy2Pos(endPoint.x, startPoint.y + (newValue - 1)), dynamicObject.getInt("seq") - 1);
					}
					this.getPageCache().put("needRepaint", "true");//区别操作
				}
			}
		}
	}

	/**
	 * Confirm validates, then rebuilds the area setting from the member model. The parent receives
	 * a base64-serialized map with the new setting, the area range read before the rebuild, the
	 * touched property cells and the repaint flag, and the dialog closes. A failed validation
	 * keeps the dialog open with its tip shown.
	 */
	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();
		if(clickKey.equals("btn_confirm"))
		{
			if (!validate()) {
				return;
			}
			IMultiAreaSetting areaSetting = this.getAreaSetting();
			String oldAreaRange = areaSetting.getAreaRange();
			Map<String, Object>  backData = new HashMap<>(16);
			List<ECell> propertyCells = new ArrayList<>(16);
			IMultiAreaSetting newArea = this.sync(this.getBatMembEntityModel(),areaSetting,propertyCells);
			backData.put("newAreaSet", newArea);
			backData.put("oldAreaRange", oldAreaRange);
			backData.put("propertyCells", propertyCells);
			backData.put("needRepaint",this.getPageCache().get("needRepaint"));

			this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
			this.getView().close();
		}
	}

	/**
	 * 校验浮动设置：
	 * 1、浮动范围须在有效区域内且互不重叠；
	 * 2、各行维度成员设置完整，且至少有一个浮动成员
	 */
	private boolean validate() {
		// Returns false at the first problem, after showing a tip. Range checks come first: each
		// range must be a valid area inside the valid float range, and no two ranges may overlap.
		// Then each member row is checked against the type in its grid row. Summary ranges whose
		// sort dimensions multiply out past ALLOW_MAX_COUNT are collected and reported together at
		// the end.
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
		List<String> floatRanges = new ArrayList<>(16);
		IMultiAreaSetting areaRange = this.getAreaSetting();
		Map<String, List<PropertyObj>> propertysMap = areaRange.getDimPropertys();
		// Valid region derived from the area and its property columns; the same text appears in
		// the tip.
		String validFloatRange = FixTemplateProcessHelper.getValidFloatRange(areaRange, propertysMap);
		//模型id
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		if(dynamicObjects!=null &&dynamicObjects.size()>0){
			for(int i=0;i<dynamicObjects.size();i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				String floatRange = dynamicObject.getString("floatrange");
				if (!FixTemplateProcessHelper.validateArea(floatRange)
						|| !SpreadAreaUtil.isInArea(floatRange, validFloatRange)) {
					this.getView().showTipNotification(ResManager.loadResFormat("请输入%1内的有效区域", "BgFloatSettingPlugin_3", "epm-eb-formplugin", new Object[]{validFloatRange}));
					return false;
				}
				floatRanges.add(floatRange);
			}
			/*判断表体中的浮动范围是否有重合*/
			if (floatRanges.size()>1){
				// Each pair is compared once, so three ranges need three comparisons.
				for (int i = 0; i < floatRanges.size(); i++) {
					for (int j = i+1; j < floatRanges.size(); j++) {
						if (ExcelUtils.isOverlap(floatRanges.get(i),floatRanges.get(j))){
							this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1与%2存在重叠的区域。", "BgFloatSettingPlugin_5", "epm-eb-formplugin", new Object[]{floatRanges.get(i),floatRanges.get(j)}));
							return false;
						}
					}
				}
			}
		}

		BatchMembEntity batchMembEntity = this.getBatMembEntityModel();
		if(batchMembEntity != null){
			List<RowColDimMember[]> rowColDimMembers = batchMembEntity.getMemberRows();
			List<List<FixReportSortDiminfoDto>> sortInfoList = batchMembEntity.getSortInfoList();
			if(rowColDimMembers != null && rowColDimMembers.size() > 0){
				DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
				List<String> largeMaxCountRangeList = new ArrayList<>(entryentity.size());
				for(int i=0; i<rowColDimMembers.size(); i++){

					DynamicObject dynamicObject = entryentity.get(i);
					String rangetype = dynamicObject.getString("rangetype");
					// Summary rows: every dimension needs members, and fixed dimensions must not
					// use custom properties. At least one dimension must float, every member
					// number must resolve in the model cache, and not every dimension may contain
					// a leaf.
					if("1".equals(rangetype)){//汇总行
						RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
						List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
						if (CollectionUtils.isNotEmpty(sortInfoList) && sortInfoList.size()>=i ) {
							sortDiminfoDtos = sortInfoList.get(i);
						}
						Set<String> sortDimNumbers = new HashSet<>(16);
						for (FixReportSortDiminfoDto sortDiminfoDto : sortDiminfoDtos) {
							sortDimNumbers.add(sortDiminfoDto.getDimnumber());
						}
						boolean isEmpty = false;
						boolean hasFloat = false;
						boolean isError = false;
						int i2 = 0;
						boolean fixMemberIsProperty = false;
						List<Boolean> leafColFlag = new ArrayList<>(rowColDimMember.length);
						// Product of member counts over the sort dimensions, starting at 1.
						Integer totalCount = 1;
						for(int j=0; j<rowColDimMember.length; j++){
							//判断成员是否为空
							RowColDimMember colDimMember = rowColDimMember[j];
							// A missing or empty slot stops the scan and reports the row as
							// incomplete.
							if( colDimMember == null || colDimMember.getMembers()==null || colDimMember.getMembers().size() == 0){
								isEmpty = true;
								break;
							}
							//判断固定维度 是否存在成员属性
							List<IDimensionMember> members = colDimMember.getMembers();
							//维度属性
							if(colDimMember != null && !colDimMember.isFloat()){//当前列不是浮动
								IDimensionMember iDimensionMember = members.stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
								if(iDimensionMember != null) {
									fixMemberIsProperty = true;
									break;
								}
							}
							if(colDimMember != null && colDimMember.isFloat()){
								hasFloat = true;
							}

							// 看能否在模型缓存中找到相关的数据
							IDimension dimsion = batchMembEntity.getDimensions().get(j);
							Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
									this.getTemplateModel().getTemplateBaseInfo().getDatasetID(),dimsion.getNumber(), this.getAreaSetting().getAreaRangeStart());
							boolean oneDimHasLeaf = false;
							Integer oneDimMentersCount = 0;
							for(IDimensionMember member : members){
								if(member == null){
									isEmpty = true;
									break;
								}
								// Members are expanded by number and scope in the dimension's
								// view; the counts feed the combination total and the leaves feed
								// the detail check.
								List<Member> member2 = modelCache.getMember(dimsion.getNumber(),viewId, member.getNumber(), member.getScope());
								oneDimMentersCount = oneDimMentersCount + (member2 == null ? 0 : member2.size());
								if(member2 != null && member2.size() > 0){
									Member result = member2.stream().filter(x->x.isLeaf()).findAny().orElse(null);
									if(result != null)
										oneDimHasLeaf = true;
								}else if(member2 == null && !member.getNumber().startsWith("@")){
									isError = true;
									i2 = j;
								}
							}
							//按排序维度累计成员组合数量
							if(sortDimNumbers.contains(dimsion.getNumber())){
								totalCount = totalCount * oneDimMentersCount;
							}
							if(isEmpty || isError) break;
							leafColFlag.add(oneDimHasLeaf);
						}
						if(isEmpty) {
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。", "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i + 1}));
							return false;
						}
						if(fixMemberIsProperty) {
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不允许选择自定义属性，请重新选择。", "BgFloatSettingPlugin_15", "epm-eb-formplugin", new Object[]{i + 1}));
							return false;
						}
						if(isError) {
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行，第%2列所选范围无有效成员，请修改设置。", "BgFloatSettingPlugin_12", "epm-eb-formplugin", new Object[]{i + 1,i2+1}));
							return false;
						}
						// Filtering for false and falling back to true makes this true only when
						// every checked dimension has a leaf member, meaning the row would contain
						// a detail combination.
						if(leafColFlag.size() >0 && leafColFlag.stream().filter(x->x == false).findAny().orElse(true) ){
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行包含明细维度组合，请修改设置。", "BgFloatSettingPlugin_11", "epm-eb-formplugin", new Object[]{i + 1}));
							return false;
						}
						if(!hasFloat){
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行:请至少设置一个浮动成员", "BgFloatSettingPlugin_8", "epm-eb-formplugin", new Object[]{i+1}));
							return false;
						}
						if(totalCount>ALLOW_MAX_COUNT){
							largeMaxCountRangeList.add(dynamicObject.getString("floatrange"));
						}
					}else{//明细行
						// Detail rows need more than one row, every slot set and non-empty, no
						// custom properties on fixed dimensions, and at least one float dimension.
						int floatsize = dynamicObject.getInt(FLOATSIZE);
						if(floatsize <= 1){
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行浮动类型为明细区域，浮动行数设置应大于1行。", "BgFloatSettingPlugin_16", "epm-eb-formplugin", new Object[]{i+1}));
							return false;
						}
						RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
						boolean hasFloat = false;
						boolean fixMemberIsProperty = false;
						for(RowColDimMember m: rowColDimMember){
							if(m != null && ( m.getMembers() == null || m.getMembers().size() == 0)){
								this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。", "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i + 1}));
								return false;
							}
							if(m != null && !m.isFloat()){
								List<IDimensionMember> members = m.getMembers();
								IDimensionMember iDimensionMember = members.stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
								if(iDimensionMember != null) {
									fixMemberIsProperty = true;
									break;
								}
							}
							if(m != null && m.isFloat())
								hasFloat = true;
							else if(m == null){
								this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。", "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i+1}));
								return false;
							}
						}
						if(fixMemberIsProperty) {
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不允许选择自定义属性，请重新选择。", "BgFloatSettingPlugin_15", "epm-eb-formplugin", new Object[]{i + 1}));
							return false;
						}
						if(!hasFloat){
							this.getView().showTipNotification(ResManager.loadResFormat("第%1行:请至少设置一个浮动成员", "BgFloatSettingPlugin_8", "epm-eb-formplugin", new Object[]{i+1}));
							return false;
						}
					}
				}

				//汇总行成员组合数量校验
				if(CollectionUtils.isNotEmpty(largeMaxCountRangeList)) {
					// All oversized summary ranges are listed in one tip, joined by semicolons.
					this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1汇总行的汇总维度成员排列组合超过1000条，为应用体验和性能考虑系统作了限制，请检查设置是否有误，如确实需要建议分设多个汇总行。", "BgFloatSettingPlugin_17", "epm-eb-formplugin", new Object[]{ String.join(";",largeMaxCountRangeList)}));
					return false;
				}
			}
		}
		return true;
	}




	/**
	 * Loads the template model once per instance: from the parent view's page cache, else from the
	 * show parameter, else as an empty FixTemplateModel. Base info passed as a show parameter,
	 * when present, replaces the model's own.
	 */
	private ITemplateModel getTemplateModel(){

		if(this.templateModel!=null)
		{//内存
			return this.templateModel;
		}

		//分布式缓存
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		String template=pageCache.get(TEMPLATE_MODEL);
		if(StringUtils.isEmpty(template))
		{
			template=(String)this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
		}

		if(StringUtils.isEmpty(template))
		{
			this.templateModel=new FixTemplateModel();
		}
		else
		{
			this.templateModel = FixtemplateSerializerUtil.read(template);
		}


		//基础信息
		String baseinfo=(String)this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
		if(StringUtils.isNotEmpty(baseinfo))
		{
			this.templateModel.setTemplateBaseInfo((BgTemplate) (ObjectSerialUtil.deSerializedBytes(baseinfo)));
		}

		return this.templateModel;
	}


	/**
	 * 获取区域信息
	 */
	private IMultiAreaSetting getAreaSetting(){
		// Returns the area being edited. It comes from the parent view's page cache when present,
		// else from the template by the "area" parameter. When no area matches exactly, it takes
		// the first area range that starts with the same start cell and whose end column letters
		// begin the parameter's end cell; parameter B3:F9 matches range B3:F12. The result is null
		// when nothing matches.
		if(this.area_Setting!=null) return area_Setting;
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		String as = pageCache.get(AREASETTING);
		if(StringUtils.isEmpty(as)) {

			String area=(String)this.getView().getFormShowParameter().getCustomParam("area");
			area_Setting = this.getTemplateModel().getAreaRangeByArea(area);
			if (area_Setting == null) {
				List<IMultiAreaSetting> areaRanges = this.getTemplateModel().getAreaRanges();
				for (IMultiAreaSetting areaRange : areaRanges) {
					String areaRange1 = areaRange.getAreaRange();
					String[] split = areaRange1.split(":");
					if(StringUtils.isNotEmpty(area) && area.startsWith(split[0])){
						String endChar = split[1].replaceAll("[^a-zA-Z]", "");
						String[] split1 = area.split(":");
						if (split1.length > 1 && split1[1].startsWith(endChar)) {
							area_Setting = areaRange;
							break;
						}
					}
				}
			}
		}else{
			// The cached setting is stored as serialized bytes and decoded with ObjectSerialUtil.
			area_Setting = (IMultiAreaSetting)ObjectSerialUtil.deSerializedBytes(as);
		}
		return area_Setting;
	}
	/**
	 * Reads the model id cached in afterCreateNewData; 0 before that.
	 */
	@Override
	public Long getModelId(){
		String cacheStr = this.getPageCache().get("modelId");
		if(cacheStr == null)
			return 0L;

		return Long.valueOf(cacheStr);
	}




	/**
	 * 获取所有用到的成员自定义属性(包括成员复选框选中的行和列)
	 * @return [成员编码-属性]
	 */
	private Map<String,List<PropertyObj>> getAllMemberProperties(){
		// Returns the live cache map, so callers that add to it extend the cache.
		return memberProperties;
	}


	/**
	 * 查询并缓存多个成员对应的属性
	 * @param memNums
	 */
	private Map<String,List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum){
		// Queries only the member numbers not yet cached and merges them into the shared cache. It
		// then returns an entry for every requested number, with an empty list when a member has
		// no properties.
		Map<String,List<PropertyObj>> allPropertys = this.getAllMemberProperties();

		Set<String> allKeys = allPropertys.keySet();
		Set<String> copyMemNums = new HashSet<>(memNums);
		copyMemNums.removeAll(allKeys);
		if(copyMemNums.size() > 0){
			// 查询成员属性
			Map<String,List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper
                    .getInstance().queryMembersCustomProperties(new ArrayList<>(copyMemNums),
                    this.getModelId(),dimNum);
			// Merged into memberProperties so the next call skips these numbers.
			allPropertys.putAll(memEntitys);
		}

		Map<String, List<PropertyObj>> result = new HashMap<>(16);
		for (String memNum : memNums) {
			if (allPropertys.containsKey(memNum)) {
				result.put(memNum, allPropertys.get(memNum));
			} else {
				result.put(memNum, new ArrayList<>(1));
			}
		}

		return result;
	}

	/**
	 * 点击新建行
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt)
	{
		// After a new entry is added, the parent view is told this page id and the index of the
		// last row, which is the new one.
		super.afterDoOperation(evt);
		String opKey = evt.getOperateKey();
		if("newentry".equals(opKey))
		{
			int cnt = this.getModel().getEntryRowCount("entryentity");
			IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
			pageCache.put("pageid", this.getView().getPageId());
			pageCache.put("row",String.valueOf(cnt-1));
		}
	}


	/**
	 * 按钮点击事件 监听
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Records which toolbar item was clicked, so afterAddRow can choose the range type of the
		// row it adds.
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		this.getPageCache().put(ITEM_KEY,itemKey);

	}


	/**
	 * 根据FixReportSortDiminfoDto 字段信息拼接到字符串中用分号隔开
	 */
	private String getSortInfoName(List<FixReportSortDiminfoDto> sortInfoList) {
		// Renders each sort rule as localized text with the dimension name, level order, sort key
		// (number for "0", name otherwise) and direction (ascending for "0", descending
		// otherwise), joined by semicolons. A null or empty list gives an empty string.
		if (CollectionUtils.isEmpty(sortInfoList)) {
			return "";
		}
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
		String sortUP = ResManager.loadKDString("升序","BgFloatSettingPlugin_8",
				"epm-eb-formplugin", new Object[0]);
		String sortDown = ResManager.loadKDString("降序","BgFloatSettingPlugin_9",
				"epm-eb-formplugin", new Object[0]);

		String byName = ResManager.loadKDString("名称","ExportTemplatePlugin_3",
				"epm-eb-formplugin", new Object[0]);
		String byNumber = ResManager.loadKDString("编码","ExportTemplatePlugin_4",
				"epm-eb-formplugin", new Object[0]);

		List<String> showList = new ArrayList<>(sortInfoList.size());
		for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfoList) {
			Dimension dimension = orCreate.getDimension(fixReportSortDiminfoDto.getDimnumber());
			String levelsort = fixReportSortDiminfoDto.getLevelCombo().equals("0") ? sortUP : sortDown;
			String sortBy = fixReportSortDiminfoDto.getSortOrder().equals("0") ? sortUP : sortDown;
			String orderBy = fixReportSortDiminfoDto.getOrderBy().equals("0") ? byNumber : byName;

			// Each rule reads as the dimension name and level order, then the order within the
			// level by number or name, with its direction.
			String result = ResManager.loadResFormat("%1维层级%2，层级内%3%4","BgFloatSettingPlugin_6",
					"epm-eb-formplugin", new Object[]{dimension.getName() ,levelsort ,orderBy ,sortBy});
			showList.add(result);
		}
		return String.join(";", showList);
	}
}
