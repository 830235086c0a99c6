package kd.epm.eb.budget.formplugin.report;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.multi.ReportCacheService;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabInfo;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabManager;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabModel;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.report.style.StyleControlChain;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.budget.formplugin.util.RegexUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

	private ReportCacheService cacheService;
	private ReportTabManager manager;
	private ReportTabModel currTabModel;

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),arg.getR(), arg.getC());
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(),arg.getR(),arg.getC());
		// Zero is kept for "no display pattern", so the first pattern constant maps to 1 and the
		// rest shift up by one.
		int  ordinal  = pattern == null ? 0 : pattern.ordinal()+ 1;
		// A cell with no inner float dimension is ordinary data: the picked name is written as its
		// value, marked changed, cached and pushed to the client, and none of the float handling
		// below runs.
		if (innerInfo ==null || innerInfo.length == 0 ) {
			
			Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());						
			cell.setValue(arg.getName());
			cell.setChangeVal(true);
			cacheSpreadModel();
			invokeSpreadUpdateValueMethod(Lists.newArrayList((packedUpdateCellMap(arg.getR(), arg.getC(), arg.getName()))));
			return;
		}
		if (StringUtils.isEmpty(arg.getNumber())) {
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
		}else {
			// The dimension comes from the first inner float entry and is looked up by number
			// within the current model.
			QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID() ,numberFilter});
			 
	        IDimension diemnsion = ObjectConvertUtils.toIDimension(dimObj);
	 
	        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), diemnsion);
	        
	        getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
	        getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
		} 
		invokeJsupdateCellValues(arg.getR(), arg.getC(), ordinal);
		
		//清除浮动区域内需要清除的单元格
		PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(),arg.getR(), arg.getC());
		// The clearing range starts from the selector start row and column rather than from the
		// filled-back cell.
		List<Map<String, Object>> cells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()),ps,getSelectorStartRow(),getSelectorStartCol(),true,true,true);
		if(cells.size() > 0){
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cells));
		}
		//回写单元格信息
		TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), arg.getR(), arg.getC(), null, false,true);

		StyleContext ctx = getStyleContext(true);
		setEnumStyle(arg, ps, ctx);
		//设置浮动只读样式
		controlFloatStyle(ctx);
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), commands);
		cacheSpreadModel();
	}
	
	protected void setEnumStyle(F7ItemFillBackArgs arg, PositionInfo ps, StyleContext ctx) {
		if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
			CellDataTypeUtil.setEnumStyleCell(ctx, getClientViewProxy(), getPageCache(), null,
					Collections.singletonList(arg.getC()), ps.getAreaRange());
		} else {
			CellDataTypeUtil.setEnumStyleCell(ctx, getClientViewProxy(), getPageCache(),
					Collections.singletonList(arg.getR()), null, ps.getAreaRange());
		}
		
	}
	
	protected void controlFloatStyle(StyleContext ctx) {
		StyleControlChain.getFloatStyleControl().excStyleControl(ctx, getClientViewProxy());	
		//控制锁定状态下
		clearNeedToLockCell(ctx);
		cacheStyleContext(ctx);
	}
	/**
	 * 清除需要锁定单元格态的值
	 * @param ctx
	 */
	private void clearNeedToLockCell(StyleContext ctx ) {
		ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(cell->{
			// Lock status holds "row,col" strings; only data-domain cells at a locked position
			// that carry a changed value are blanked.
			if(cell.isMdDataDomain() && ctx.getLockStatus().contains(cell.getRow() + "," + cell.getCol()) && cell.isChangeVal()){
				mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), null))));
			}
		});
	}
	private void handleUpdateValueEvent(Cell cell){
		boolean isOnRowOrColSetting = true;
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),cell.getRow(),  cell.getCol());
		if (innerInfo ==null || innerInfo.length == 0 ) { //正常单元格
			Variant val = cell.getVariant();
			isOnRowOrColSetting = false;
			// For an ordinary cell, only a null or empty value is echoed back to the client.
			if (val.isNull() || val.isEmpty()) {
				mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()))));
			}
			return;
		}
		// Members, the float flag and the entity are reset before parsing, so rejected input
		// leaves no stale members on the cell.
		cell.clearMembersOfUserObject();
		cell.setUserObject("floatmember", false);//初始化为非浮动单元格
		cell.removeUserObject("entity");
		String input = cell.getValue() == null ? "" : cell.getValue().toString();
	  
		boolean isValidate = true;  
		if(isOnRowOrColSetting){
			String[] membArrs = RegexUtils.resolveInput(input);
			String[] entitys = new String[innerInfo.length];
			String[] dimNums = new String[innerInfo.length];
			for (int i = 0; i < innerInfo.length; i++) {
				dimNums[i] = innerInfo[i].getDimension().getNumber();
				entitys[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());// 物理实体编码
			}
			// Each part must match the regex and there must be one part per float dimension. A
			// part "Dept!Sales|memo" looks up the dimension named "Dept" and the member named
			// "Sales"; anything after "|" is ignored.
			if(entitys.length > 0 && membArrs.length >0 && entitys.length == membArrs.length&& StringUtils.isNotEmpty(input) &&   RegexUtils.isMatches(input)  ){// 正则校验汉字、字母、数字以及英文备注括号
				int idx = 0;
				// Stops at the first part that fails. buildDimMemberGroup has already cleared
				// every member by then, so no partial group remains.
				search:
				for (String entity : entitys) {
					String combine = membArrs[idx++]; 
					isValidate =  buildDimMemberGroup(
							() -> new QFilter("name", "=", combine.split("!")[0]).and(getQFilterByModelID()),
							() -> new QFilter("name", "=", combine.split("!")[1].split("\\|")[0]).and(getQFilterByModelID()),
							entity, cell);					
					if(! isValidate){
						break search;
					}
				}
				
			}else if(entitys.length >= 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input) ){//多维表
				// Accepts an optional "[...]" wrapper around ";"-separated segments, each shaped
				// as name "!" code, with an optional "|" and remark.
				String moreDimension =	"[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
				// With a single float dimension, text after the first "|" is dropped ("E01|remark"
				// becomes "E01") and the member is resolved against that dimension's number.
				if(entitys.length == 1){
					String input1 = input.indexOf('|') != -1 ? input.substring(0,input.indexOf('|')) : input;
					
					isValidate =  FloatLogicImpl.buildDimMemberGroupByMap(result,inScopeMember,dimNums[0],input1,cell,getModelId(),innerInfo[0],new ArrayList<>());
				}else if( Pattern.matches(moreDimension, input)){
					String[] input2 = input.split(";");
					// The segment count must equal the number of float dimensions, otherwise the
					// input is rejected.
					if(input2.length == entitys.length){
						for (int i = 0; i < input2.length; i++) {
							// The text before "!" is ignored. The dimension is taken by position
							// from the float setting, and the member is matched by name or number:
							// "X!E01|memo" gives "E01".
							String nodimen = input2[i].substring(input2[i].indexOf("!") + 1);
							String temp = nodimen.indexOf('|') != -1 ? nodimen.substring(0,nodimen.indexOf('|')) : nodimen;
							// The loop index is copied so the lambdas capture an effectively final
							// value.
							int ii = i;
							// The && stops further lookups once a segment has failed.
							isValidate = isValidate && buildDimMemberGroup(
									() -> new QFilter("number", "=", dimNums[ii]).and(getQFilterByModelID()),
									() -> new QFilter("name", "=", temp).or(new QFilter("number", "=", temp)).and(getQFilterByModelID()),
									entitys[ii], cell);	
						}						
					}else{
						isValidate = false;
					}
				}else{
					isValidate = false;
				}				
			}else{
				isValidate = false;
			}
		}
		// Rejected input is cleared in the model and on the client. Accepted input is redisplayed
		// from the resolved members in the cell's display pattern.
		if (!isValidate) {
			cell.setValue(null);
			mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), null))));
		}else{
			PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(),cell.getRow(),cell.getCol());
			int  ordinal  = pattern == null ? 0 : pattern.ordinal()+ 1;
			mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg(ordinal)))));
		}
		// An emptied cell loses its formula unless the formula starts with "acct".
		if (cell.getValue() == null && cell.getFormula()!= null && !cell.getFormula().startsWith("acct")) cell.setFormula(null);
		if(isOnRowOrColSetting){

			// The spread field is already set here by the getSpreadModel call at the top of this
			// method.
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread,cell.getRow(), cell.getCol());
			collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()),ps,cell.getRow(), cell.getCol());
			//回写单元格信息
			TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(), cell.getCol(), null, false,true);
						
			boolean unleaf =  FloatLogicImpl.checkCellIsUnLeaf(cell,result,null);
			List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()),ps,cell.getRow(), cell.getCol(),false,!unleaf,true);
			 
			mergeInvokeUpdateValueCommands(delcells);			
			updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(),getPageCache(),updateenumindex);
			isOnRowOrColSettingFlag = true;
		}
	}
	/**
	 * 按维度和成员两个查询条件查找成员，并写入单元格
	 * @param cell
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter , Supplier<QFilter> membFilter ,String entityNum ,Cell cell) {
		// Valid only when exactly one dimension and, inside it, exactly one member match. Zero or
		// several matches return false and clear the cell's members. The filters are built only
		// when needed.
		boolean isValidate = true;
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("epm_dimension", "id,number,name", new QFilter[] {dimFilter.get()});
		if (dimDyna == null || dimDyna.length != 1) {
			isValidate = false;
			cell.clearMembersOfUserObject();
		}else {
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
					new QFilter[] { membFilter.get() , new QFilter("dimension.id", "=", dimDyna[0].get("id"))});
			if (membDyna == null || membDyna.length != 1) {
				isValidate = false;
				cell.clearMembersOfUserObject();
			} else {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0],dim);
				cell.addDim2UserObject(memb);
			}

		}
		return isValidate;
	}

	/**
	 * 设置是否模拟新增数据
	 * @param isMock
	 */
	protected void setMockCreateNewData(boolean isMock) {
		this.isMockCreateNewData = isMock;
	}
	protected boolean isMockCreateNewData() {
		return this.isMockCreateNewData;
	}
	private boolean isMockCreateNewData = false;
	/**获取当前主子模板*/
	@Override
	public TemplateModel getTemplateModel(){
		// Loaded lazily from the current tab; resetModel2Null clears it so the next call reloads
		// it after a tab switch.
		if(template == null){
			template = getCurrentTabModel().getTemplateModel();
		}
		return this.template ;
	}
	  
	/**获取当前 主子模板里面的活页spread*/
	@Override
	public SpreadManager getSpreadModel() {
		// initSpreadFilter runs only when the spread is first loaded from the tab model.
		if (spread == null) {
			spread = getCurrentTabModel().getSpreadModel();
			initSpreadFilter(spread);
		}
	    return spread;
	}
	
	protected ReportTabManager getReportTabInfoManager() {
		// Checked in this order: the field, then the cache service, then a new empty manager.
		if (this.manager != null) return this.manager;
		this.manager = cacheService.getReportTabInfoManager();
		if (this.manager == null) {
			this.manager = new ReportTabManager();
		}
		return this.manager;
	}
	/** 初始化 当前报表tab列表*/
	protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
		 
		// Existing tabs are released so no tab from an earlier postman stays in the list.
		getReportTabInfoManager().releaseAll();
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		int index = 0;
		for (Pair<Object, Object> e : postman.getPairs()) {
			// Every pair's sort key must be present in the map built by collectSortNameByIds, or
			// the name lookup fails.
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), getLoadReportModelType());
			if(!postman.isSortByEntity()){
				tabInfo.putFilter("epm_entitymembertree" , convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
			}
			// Report list ids are paired with tabs by position; tabs past the end of the id list
			// get none.
			if(postman .getReportListId().size() > index){
				tabInfo.setReportListId((Long) postman.getReportListId().get(index));
			}
			index++;
			getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();
	}
	
	@Override
	protected IDimMember initEntityMember(IDimension dim) {
		// The selected tab must carry an entity filter, which is stored only when the postman does
		// not sort by entity.
		Map<String, Object> entityMap = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
		IDimMember member = new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"), (String) entityMap.get("name"), dim);
		return member;
	}
	
	
	/**收集类似模板名称的对象，比如报表名称，任务的名称*/
	private  Map<Object,DynamicObject> collectSortNameByIds(AbstractReportPostman postman){
		Map<Object,DynamicObject> nameMap = new HashMap<>();
		Set<Object> ids = new HashSet<>();
		// The set removes duplicate ids; with no ids nothing is queried and the map stays empty.
		postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
		if(! ids.isEmpty()){
			String tmpl_selector = "id,name,number";
			String entity_selector = "id,name,number,isleaf";
			DynamicObjectCollection templates = QueryServiceHelper.query(postman.getFormEntityNumber(), "epm_entitymembertree".equals(postman.getFormEntityNumber()) ? entity_selector : tmpl_selector, 
					new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(ids))});
			for (DynamicObject d : templates) {
				// Keyed by the queried id, so lookups succeed only when querySortPrimaryPK returns
				// an equal object.
				nameMap.put(d.get("id"),d);
			}			
		}
		return nameMap;
	}
	protected void cacherReportTabManager() {
		cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
	}
	protected ReportTabInfo getReportTabInfo(String tabKey) {
		return getReportTabInfoManager().searchTab(tabKey);
	}
	private void initCurrentTabModel(String tabKey) {
		ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
		this.currTabModel = cacheService.getReportTabModel(tab);
		this.currTabModel.reInitSpreadModel();
	}
	/** 获取当前报表模型信息，先从缓存里面取，如果没有则初始化一份当前tab的*/
	protected ReportTabModel getCurrentTabModel() {
		if (this.currTabModel == null) {
			this.currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());
		}
		// The current page cache is attached on every access.
		this.currTabModel.setPageCache(getPageCache());
		return this.currTabModel;
	}
	protected ReportTabInfo getCurrentReportTabInfo() {
		return getReportTabInfoManager().getCurrSelectReportTabInfo();
	}
	/**缓存当前报表模型信息*/
	protected void cacheCurrentTabModel() {
		// Nothing is cached until a tab model has been loaded.
		if (this.currTabModel == null)
			return;
		if(getCurrentReportTabInfo()!= null && getSpreadModel()!= null){
			getCurrentTabModel().setSpreadModel(getSpreadModel());
			getCurrentTabModel().setTemplateModel(getTemplateModel());
			cacheService.cacheReportTabModel(getCurrentTabModel());
		}
	}
	/**切换tab页签*/
	protected void switchTab(String targTabKey) {
		// The outgoing tab must be cached before the selection changes, because caching reads the
		// current tab. Template and spread are then cleared so the getters reload them from the
		// new tab.
		cacheCurrentTabModel();
		getReportTabInfoManager().setSelectReportTabInfo(targTabKey);
		initCurrentTabModel(targTabKey);
		resetModel2Null();
		cacherReportTabManager();
		handleEbEventAfterSwitchTab();
	}
	
	private void handleEbEventAfterSwitchTab() {
		//1:初始化指标成员列表
		initMetricMemberList();
		//2:数据单元展示判断处理
		ebHideBtnDataUnit();
		//3:初始化指标map
		initMetricMap();
	}
	private void resetModel2Null() {
		template = null;
		spread = null;
	}
	
	public void setFirstReportTab2Selected() {
		Object templateId = null;
		// The template id passed by the task list is used only the first time; later calls search
		// with null.
		if(!isTrueFlagInCache("hasHandle_taskList_appoint_templateId")){
			templateId = this.getFormCustomParam("taskList_appoint_templateId");
			cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);
		}
		ReportTabInfo tab = getReportTabInfoManager().searchTabByTemplateId(templateId);
		getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
		cacherReportTabManager();
	
		Tab reporttab = getControl("reporttab");
		reporttab.activeTab(tab.getTabKey());
	}
	
	protected void initReportTabEnv(AbstractReportPostman postman) {
		// Cached template and spread are dropped first so the new tabs do not reuse them.
		resetModel2Null();
		collectCommonDimensionInfo(postman);
		initReportTabInfoByPostman(postman);
		setFirstReportTab2Selected();
		contructReportTab();
		cacheIsRptTabVisible(true);
	}
	
	
	private Map<String, Map<String,Map<String,String>>> result = new HashMap<>();
	private Map<String, Set<String>> inScopeMember;
	private List<Integer> updateenumindex;
	private boolean isOnRowOrColSettingFlag = false;
}
