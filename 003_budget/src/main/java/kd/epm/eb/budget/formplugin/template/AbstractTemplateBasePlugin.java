/*
 * Base spreadsheet-template form plugin that keeps a TemplateModel and a SpreadManager for the
 * page, each held in a field and mirrored in the page cache as serialized text. getTemplateModel
 * tries the page cache, then the form's custom parameter, then an empty model; getSpreadModel
 * tries the page cache, then the template's stored JSON, and otherwise builds the spread from the
 * template's area range entries via buildSpread. The fields act as in-memory copies, so after
 * changing them callers must call cacheTemplateModel or cacheSpreadModel for the change to reach
 * the page cache. Other methods convert dimension and member models to and from DynamicObjects,
 * push cell text and status-bar text to the client spreadsheet, validate area settings, open debug
 * forms, and wrap the view's plugin proxy so closing or confirming a child form calls destory on
 * page-cache-proxy plugins.
 */
package kd.epm.eb.budget.formplugin.template;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.spread.SpreadBasePlugin;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.budget.formplugin.template.model.ISpreadModelSupplier;
import kd.epm.eb.budget.formplugin.template.model.ISupportPageCacheProxy;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.ebcommon.common.SystemSeparatorChar;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.proxy.ITransationHandle;
import kd.epm.eb.common.ebcommon.common.proxy.Interceptor;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.SerialSpliter;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.Domain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.AbstractBuilder;
import kd.epm.eb.ebSpread.domain.view.builder.FreeStyleTemplateBuilder;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.StatusBarModel;

public class AbstractTemplateBasePlugin extends SpreadBasePlugin  implements ISpreadModelSupplier {

	/**
	 * Used both as the page cache key and as the form custom parameter key for the byte-serialized
	 * template model; not final, so subclasses may reassign it.
	 */
	protected String KEY_TEMPLATE_MODEL = "template_model";
	/**
	 * Page cache key holding the spread model as JSON.
	 */
	protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";

	/**
	 * Control key of the spreadsheet, returned by getSpreadKey and used as the target of every
	 * client invocation in this class.
	 */
	protected final String SPREAD_KEY = "template_spread";
	protected final String PREFIX = "epm_";
	protected final String SUFFIX = "4formula";

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractTemplateBasePlugin.class);
	
	/**
	 * Null until getTemplateModel first loads it; later calls return this instance without
	 * rereading the cache.
	 */
	protected TemplateModel template;
	/**
	 * Null until getSpreadModel or buildSpread assigns it.
	 */
	protected SpreadManager spread;
	private static final Log logger = LogFactory.getLog(AbstractTemplateBasePlugin.class);

	
	
	@Override
	public void initialize() {		
		super.initialize();
		
	}
	
	@Override
	public String getSpreadKey() {
		return SPREAD_KEY;
	}
	
	
	/**
	 * Always sheet index 0; calling it may load or build the whole spread through getSpreadModel.
	 */
	protected Sheet getEffectiveSheet() {
		return this.getSpreadModel().getBook().getSheet(0);
	}
	
	/**
	 * Prefixes and lowercases with the default locale, e.g. "Process" becomes "epm_process";
	 * hideEbAppCtrl uses this to turn dimension numbers into control keys.
	 */
	protected String sugarKey(String key) {
		return (this.PREFIX + key).toLowerCase(Locale.getDefault());
	}


	/**
	 * The template model uses the base class's byte serialization while the spread uses JSON, so
	 * the two serial forms are not interchangeable.
	 */
	protected TemplateModel getTemplateModelFromSerial(String serial) {
		return (TemplateModel) deSerializedBytes(serial);
	}


	protected SpreadManager getSpreadModelFromSerial(String serial) {
		return JsonSerializerUtil.toSpreadManager(serial);
	}


	protected String toSerialTemplateModel(TemplateModel model) {
		return toByteSerialized(model);
	}


	public String toSerialSpreadModel(SpreadManager spread) {
		return JsonSerializerUtil.toJson(spread);
	}

	/**
	 * Subclasses return false to make getSpreadModel try the template's report data before its
	 * plain data.
	 */
	protected boolean isTemplatePlugin() {
		 return true;
	 };

	@Override
	public SpreadManager getSpreadModel() {
		// Lookup order: the field, then the page cache, then the template's stored JSON, and only
		// when all are empty a freshly built spread.
		if (this.spread != null) return this.spread;

		String schema = this.getPageCache().get(KEY_SPREAD_MODEL);
		Predicate<String> p = t -> StringUtils.isEmpty(t);
		boolean hasCache = true;
		
		if(p.test(schema)){
			// For non-template plugins an empty report data falls back to the template data.
			schema = isTemplatePlugin() ? getTemplateModel().getData(): getTemplateModel().getRptData();
			if(p.test(schema)){
				schema = getTemplateModel().getData();
			}
			hasCache = false;
		}
		
		
		if(!p.test(schema)){
			this.spread = JsonSerializerUtil.toSpreadManager(schema);
		}else{
			// buildSpread writes the page cache itself, and the hasCache branch below writes it
			// again after marking cells unchanged.
			this.spread = buildSpread(false);
		}
		
		// hasCache is false for both the template-JSON path and the built path, so in both cases
		// cells are reset to the unchanged state before the first cache write.
		if(!hasCache){
			SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
			this.cacheSpreadModel();
		}
		
		return this.spread;
	}
	
	protected QFilter getQFilterByModelID(){
		return new QFilter("model", "=", this.getTemplateModel().getModelId());
	}

	@Override
	public Long getModelId() {
		Long id = super.getModelId();
		// A zero id from the base class means none was set there, so the template's model id is
		// used instead.
		return id.longValue() == 0 ? this.getTemplateModel().getModelId() : id;
	}

	/**
	 * With hasSpread true the current spread is reused (loading it via getSpreadModel, which may
	 * itself build one) and its filter and row/column domains are reset; with false a new
	 * SpreadManager named after the template gets one empty area per entry. Then every entry's
	 * domains are filled from the template, drawn into sheet 0 by FreeStyleTemplateBuilder and
	 * registered again, and the result is cached as JSON.
	 */
	protected SpreadManager buildSpread(boolean hasSpread) {
		TemplateModel template = getTemplateModel();
		SpreadManager spread = null;
		if (hasSpread) {
			spread = getSpreadModel();
			spread.setFilter(this.builderFiltView());				
			spread.getAreaManager().reSetRowColDimDomain();
		} else {
			spread = new SpreadManager(this.getTemplateModel().getName(), this.builderFiltView());
			for (AreaRangeEntry e : template.getAreaRangeEntries()) {
				PositionInfo p = new PositionInfo(e.getStartPosition(), e.getAreaRange());
				spread.getAreaManager().addArea(p, new RowDimDomain(), new ColumnDimDomain());
			}
		}
		this.spread = spread;
		if (this.getTemplateModel().getAreaRangeEntries().size() > 0) {
			for (AreaRangeEntry e : template.getAreaRangeEntries()) {
				PositionInfo p = new PositionInfo(e.getStartPosition(), e.getAreaRange());
				RowDimDomain rowDimDomain =  spread.getAreaManager().getRowDimDoman(p);
				ColumnDimDomain colDimDomain = spread.getAreaManager().getColDimDomain(p);
				// Missing domains are replaced by empty ones so buildDom always has a target.
				if(rowDimDomain == null){
					rowDimDomain = new RowDimDomain();
				}
				if(colDimDomain == null){
					colDimDomain = new ColumnDimDomain();
				}
				buildDom(rowDimDomain, e.getRowDimEntries());
				buildDom(colDimDomain, e.getColDimEntries());
				// Builds into sheet 0 through getEffectiveSheet, which goes back through
				// getSpreadModel; this.spread already holds the model being built at this point,
				// so that call returns it.
				AbstractBuilder builder = 
						new FreeStyleTemplateBuilder(this.getEffectiveSheet(), spread.getFilter(), rowDimDomain, colDimDomain, p);
				builder.doBuild();
				// Registers the filled domains under the entry's position so the area manager
				// reflects what was just built.
				spread.getAreaManager().addArea(p, rowDimDomain, colDimDomain);
			}
		}
		this.spread = spread;
		// The cache is written here whichever branch ran, so callers need not cache the result
		// themselves.
		this.getPageCache().put(KEY_SPREAD_MODEL, this.toSerialSpreadModel(this.spread));
		return this.spread;	
	}


	/**
	 * Hook returning null; subclasses supply the filter view passed to SpreadManager and to the
	 * builder.
	 */
	protected FilterView builderFiltView() {
		return null;
	}


	/**
	 * Each detail's dimension is converted to an IDimension and added to the domain, then its
	 * members are appended in order; a null member is added as null, keeping member positions
	 * aligned with the template.
	 */
	private void buildDom(Domain dom, List<? extends MembSettingBaseDetail> entries) {
		for (MembSettingBaseDetail rd : entries) {
			Dimension d = rd.getDimension();
			IDimension dim = ObjectConvertUtils.toIDimension(d);
			dom.addDimension(dim);			
			for (Member m : rd.getMembers()) {
				dim.addMember(m == null ? null : ObjectConvertUtils.toDimMember(m, dim));
			}
		}
	}

	public TemplateModel getTemplateModel() {
		if (this.template != null) return this.template;
		
		// Page cache first; when it is empty the custom parameter is tried, and failing that an
		// empty TemplateModel is created. Either result is written back to the cache so later
		// requests on the same page skip this fallback.
		String serial = this.getPageCache().get(KEY_TEMPLATE_MODEL);
		Predicate<String> p = t -> StringUtils.isEmpty(t); 
		if (p.test(serial)) {
			serial = (String) getFormCustomParam(KEY_TEMPLATE_MODEL);
			if (!p.test(serial)) {
				this.template = this.getTemplateModelFromSerial(serial);
			} else {
				this.template = new TemplateModel();
			}
			this.getPageCache().put(KEY_TEMPLATE_MODEL, this.toSerialTemplateModel(this.template));
		} else {
			this.template = this.getTemplateModelFromSerial(serial);
		}
		
		return this.template;
	}


	protected void cacheTemplateModel() {
		// Clears the report data on the live model before serializing, so the cached template
		// never carries it; a non-template plugin's getSpreadModel then falls back to getData.
		this.getTemplateModel().setRptData(null);
		this.getPageCache().put(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
	}


	/**
	 * Caches the given model without replacing this.template, so this instance keeps returning its
	 * in-memory copy.
	 */
	protected void cacheTemplateModel(TemplateModel template) {
		this.getPageCache().put(KEY_TEMPLATE_MODEL, this.toSerialTemplateModel(template));
	}

	protected String getTemplateModelSerial() {
		return this.toSerialTemplateModel(this.getTemplateModel());
	}
	


	protected String getSpreadModelSerial() {
		return this.toSerialSpreadModel(this.getSpreadModel());
	}

	protected String getSpreadModelSerial(SpreadManager spread) {
		return this.toSerialSpreadModel(spread);
	}
	
	public SpreadManager getCopyOfSpread(){
		// JSON round trip of the current spread, giving an independent copy whose edits do not
		// touch this.spread.
		return this.getSpreadModelFromSerial(this.getSpreadModelSerial());
	}


	public void cacheSpreadModel() {
		this.cacheSpreadModel(this.getSpreadModel());
	}
	
	@Override
	public void cacheSpreadModel(SpreadManager spread){
		this.getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
	}

	/**
	 * The member entity number comes from the "membermodel" field; collectEntityNumbers later uses
	 * it to choose which entity to query for members.
	 */
	protected Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
		Dimension dim = new Dimension();
		dim.setId(dynaObj.getLong("id"));
		dim.setNumber(dynaObj.getString("number"));
		dim.setName(dynaObj.getString("name"));
		dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
		dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
		return dim;
	}
	
	

	/**
	 * Dimension and scope are left unset; callers such as getProcessDefaultMember set them
	 * afterwards.
	 */
	protected Member convertDynaObj2Member(DynamicObject dynaObj) {
		Member member = new Member();
		member.setId(dynaObj.getLong("id"));
		member.setNumber(dynaObj.getString("number"));
		member.setName(dynaObj.getString("name"));
		member.setDataEntityNumber(dynaObj.getDataEntityType().getName());
		return member;
	}	
	
	
	protected DynamicObject convertDimension2DynaObject(Dimension dim) {
		// Throws IllegalArgumentException with a localized message when the entity number is
		// empty; the object below is created from id, name and number only, not loaded from the
		// database.
		Preconditions.checkArgument(StringUtils.isNotEmpty(dim.getDataEntityNumber()), 
				ResManager.loadKDString("成员对象实体编码不能为null", "AbstractTemplateBasePlugin_0", "epm-eb-budget", new Object[0]));
		DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(dim.getDataEntityNumber()));
		obj.set("id", dim.getId());
		obj.set("name", dim.getName());
		obj.set("number", dim.getNumber());
		return obj;
	}
	
	protected DynamicObject convertMember2DynaObject(Member member) {
		Preconditions.checkArgument(StringUtils.isNotEmpty(member.getDataEntityNumber()), 
				ResManager.loadKDString("成员对象实体编码不能为null", "AbstractTemplateBasePlugin_0", "epm-eb-budget", new Object[0]));
		DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(member.getDataEntityNumber()));
		obj.set("id", member.getId());
		obj.set("name", member.getName());
		obj.set("number", member.getNumber());
		return obj;
	}
	

	protected void invokeJsupdateCellValues(int r, int c) {
		// The text is written to the server-side cell first and then sent to the client as a
		// one-element update list, keeping the cached model and the browser view in step.
		String msg = getEffectiveSheet().getCell(r, c).displayDimMsg();
		getEffectiveSheet().getCell(r, c).setValue(msg);
		List<Map<String, Object>> cellValues = Lists.newArrayList();
		cellValues.add(packedUpdateCellMap(r, c, msg));
		invokeSpreadUpdateValueMethod(cellValues);
		
	}

	protected void invokeJsupdateCellValues(int r, int c, List<IDimMember> members) {
		String msg = Cell.formatDimMsg(members);
		getEffectiveSheet().getCell(r, c).setValue(msg);
		// Besides the value, the text is also stored as the "cross_name" user object on the cell.
		getEffectiveSheet().getCell(r, c).setUserObject("cross_name", msg);		
		List<Map<String, Object>> cellValues = Lists.newArrayList();
		cellValues.add(packedUpdateCellMap(r, c, msg));
		invokeSpreadUpdateValueMethod(cellValues);
		
	}
	
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, cellValues);
	}
	
	/**
	 * 设置Cell值，需要格式的 Map对象【行、列、值】
	 */
	public Map<String, Object> packedUpdateCellMap(int r, int c, Object value ) {
		Map<String, Object> valMap = new HashMap<String, Object>();
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}


	protected PositionInfo checkAreaSetting(PositionInfo ps, boolean isFloat) {
		// The localized word chosen by isFloat is only used in the error messages below.
		String name = isFloat ?
				ResManager.loadKDString("浮动", "AbstractTemplateBasePlugin_1", "epm-eb-budget", new Object[0])
				: ResManager.loadKDString("循环", "AbstractTemplateBasePlugin_2", "epm-eb-budget", new Object[0]);
		if (ps ==null) {
			// A null position falls back to the first entry of the area manager's position set, in
			// that set's iteration order; with no areas at all a KDBizException is thrown.
			if (this.getSpreadModel().getAreaManager().getPostionInfoSet().size() > 0) {
				ps =this.getSpreadModel().getAreaManager().getPostionInfoSet().iterator().next();
			} else {
				throw new KDBizException(ResManager.loadResFormat("模板未设置区域，不可设置%1", "AbstractTemplateBasePlugin_3", "epm-eb-budget", new Object[]{name}));
			}
		}

		AreaRangeEntry area = getTemplateModel().findAreaByArea(ps.getAreaRange());

		// The template area must have both row and column dimensions before this setting is
		// allowed.
		if (area.getRowDimEntries().size() == 0 || area.getColDimEntries().size() == 0)
			throw new KDBizException(
					ResManager.loadResFormat("进行%1设置之前必须先设置行列维", "AbstractTemplateBasePlugin_4", "epm-eb-budget", new Object[]{name}));

		return ps;
	}
	
	
	/**
	 * Gathers the numbers of all view-point and page dimensions; only in EPM mode are the controls
	 * for the scenario, process and change-type dimensions hidden, and only when that dimension is
	 * among them.
	 */
	public void hideEbAppCtrl(Object modelId) {
		TemplateModel templateModel = this.getTemplateModel();
		Set<String> dimensions = new HashSet<String>();
		templateModel.getViewPointDimensionEntries().forEach(dimension -> dimensions
			.add(dimension.getDimension().getNumber()));
		templateModel.getPageDimensionEntries().forEach(dimension -> dimensions
				.add(dimension.getDimension().getNumber()));
		if (this.isEPM()) {
				List<String> hides = Arrays.asList(DimEntityNumEnum.SCENARIO.getNumber() , DimEntityNumEnum.PROCESS.getNumber(),DimEntityNumEnum.CHANGETYPE.getNumber());
				hides.forEach(hide->{
					if (dimensions.contains(hide)) {
						this.getView().setVisible(false, new String[]{this.sugarKey(hide)});
					}});	
				}
	}
	
	
	protected void displaySelectCellDimCrossInfoUsedByTemplate() {
			
			// The "cross_nums" user object of the selection's start cell holds '#'-separated
			// dimension/member pairs; an empty value leaves the status bar model blank.
			String serial = (this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).getUserObject("cross_nums", ""));
			StatusBarModel statusBarModel = new StatusBarModel();
			
			if(StringUtils.isNotEmpty(serial)){
				String[] entityNums = this.findEntityNumBySpecifiedArea(this.getSpreadSelector().getStartPosition());
				// Both the raw '#' split count and the parsed pair count must equal the number of
				// entity numbers found for the area, since pair i is looked up in entity i.
				if(entityNums != null && serial.split(String.valueOf('#')).length == entityNums.length) {
					SerialSpliter spliter = new SerialSpliter(serial);
					
					if(spliter.getPairs().size() == entityNums.length){
						
						StringBuilder sb = new StringBuilder("[");
						for(int i = 0; i < entityNums.length; i++){
							DynamicObject dyna = this.getMemberInfo(entityNums[i],spliter.getPairs().getPair(i).p1,spliter.getPairs().getPair(i).p2);
							// A pair with no matching member is logged with its entity, dimension
							// and member numbers and then aborts with a KDBizException.
							if(dyna == null){
								logger.error("displaySelectCellDimCrossInfoUsedByTemplate -> entityNums:{} ,dimNum:{} , memberNum:{}", entityNums[i], spliter.getPairs().getPair(i).p1, spliter.getPairs().getPair(i).p2);
								throw new KDBizException(ResManager.loadKDString("维度成员信息获取失败，请检查维度成员设置。", "AbstractTemplateTreePlugin_7", "epm-eb-budget", new Object[0]));

							}
							// Each pair renders as dimension name, separator, member name,
							// separator, member number, with pairs joined by a further separator
							// inside the brackets.
							sb.append(dyna.getString("dimension.name"))
							.append(SystemSeparatorChar.LONGNUMBER_SEPARAROT)
							.append(dyna.getString("name"))
							.append(SystemSeparatorChar.NAME_AND_NUMBER)
							.append(dyna.getString("number"));
							if(i < entityNums.length - 1)
								sb.append(SystemSeparatorChar.ADJUST_ACCOUNT);
						}
						sb.append(']');
						statusBarModel.setCellNameStr(sb.toString());
					}
				}
			}
			
			// Sent even when nothing matched, so the client shows the empty status bar model.
			SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), this.SPREAD_KEY, statusBarModel);
		}
	
	
	/**
	 * For each template area, its stored position in the spread is checked for containing the
	 * given cell; row dimension entity numbers come first, then column ones, matching the pair
	 * order read from "cross_nums". Several containing areas concatenate their lists; no match
	 * returns null.
	 */
	protected String[] findEntityNumBySpecifiedArea(String position) {
		List<String> items = new ArrayList<>();
		for(AreaRangeEntry e : this.getTemplateModel().getAreaRangeEntries()){
			PositionInfo spreadPositionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(new PositionInfo(e.getStartPosition(), e.getAreaRange()));
			String spreadArea = spreadPositionInfo.getAreaRange();
			if(ExcelUtils.isWithInScope(spreadArea, position)){
				items.addAll(this.collectEntityNumbers(e.getRowDimEntries()));
				items.addAll(this.collectEntityNumbers(e.getColDimEntries()));
			}
		}
		return items.isEmpty() ? null : items.toArray(new String[0]); 
	}


	protected List<String> collectEntityNumbers(List<? extends MembSettingBaseDetail> details){
		// Guava's transform returns a lazy view, so getDimension is called on each access rather
		// than once.
		return Lists.transform(details, t -> t.getDimension().getMemberEntityNumber());
	}
	
	protected DynamicObject getMemberInfo(String entityNum, String dimNum, String membNum) {
		// A member is matched by its number, its dimension's number and the current model id;
		// queryOne yields null when nothing matches, which the caller handles.
		QFilter filter = new QFilter("number", QCP.equals, membNum);
		filter.and(new QFilter("dimension.number", QCP.equals, dimNum));
		filter.and(new QFilter("model", QCP.equals, this.getModelId()));
		return  QueryServiceHelper.queryOne(entityNum, "id,number,name,dimension.name", new QFilter[]{filter});
	}

	protected void initDefaultProcessAndAuditTrailMember(TemplateModel templateModel){
		templateModel.getPageDimensionEntries().forEach(pageDimensionEntry -> {
//			   处理缺省的情况
			if(pageDimensionEntry.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())){
			   Dimension dimension = pageDimensionEntry.getMembers().get(0).getDimension();
			   pageDimensionEntry.getMembers().clear();
			   pageDimensionEntry.getMembers().add(this.getProcessDefaultMember());
			   pageDimensionEntry.getMembers().get(0).setDimension(dimension);
		   }
			if(pageDimensionEntry.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())){
				Dimension dimension = pageDimensionEntry.getMembers().get(0).getDimension();
				pageDimensionEntry.getMembers().clear();
				pageDimensionEntry.getMembers().add(this.getAuditTrialDefaultMember());
				pageDimensionEntry.getMembers().get(0).setDimension(dimension);
			}
		});
	 }

	/**
	 * Loads the member numbered "Process" for the current model through the cache and gives it the
	 * scope value of RangeEnum.VALUE_50.
	 */
	private Member getProcessDefaultMember(){	
		QFBuilder qf = new QFBuilder();
		qf.add("model", QCP.equals, this.getModelId());
		qf.add("number", QCP.equals, "Process");
		DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("epm_processmembertree", qf.toArray());
		Member member = this.convertDynaObj2Member(dyna);
		member.setScope(RangeEnum.VALUE_50.getValue());
		return member;
	}
	
	/**
	 * Same as getProcessDefaultMember but for the "AuditTrail" member, loading only id, number,
	 * name and dimension.
	 */
	private Member getAuditTrialDefaultMember(){	
		QFBuilder qf = new QFBuilder();
		qf.add("model", QCP.equals, this.getModelId());
		qf.add("number", QCP.equals, "AuditTrail");
		DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
		Member member = this.convertDynaObj2Member(dyna);
		member.setScope(RangeEnum.VALUE_50.getValue());
		return member;
	}
	
	
	/**
	 * Returns the first overlapping area in the position set's iteration order, or null when none
	 * overlaps.
	 */
	public PositionInfo getOverlapPosition(String tarArea) {
		for(PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
			if(ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) return e;
		}
		return null;
	}


	/**
	 * Collects every overlapping area; the list is empty when none overlaps.
	 */
	public List<PositionInfo> getOverlapPositions(String tarArea) {
		List<PositionInfo> result = new ArrayList<>();
		for(PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
			if(ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) result.add(e);
		}
		return result;
	}
	
	
	public String getSUFFIX() {
		return SUFFIX;
	}
	
	protected void registSpreadShortcutKey() {
		// Each registration binds a key to the public method of the same name below: F8 to
		// openDebug, F10 to showDebugSwitcher, F11 to showCalcFormulaDebug.
		SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "openDebug", "F8", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "showDebugSwitcher", "F10", true, true, true);
		
		SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "showCalcFormulaDebug", "F11", true, true, true);
	}

	public void showCalcFormulaDebug(){
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("eb_calcformuladebug");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formparam);
	}
	
	public void openDebug(){
		
		FormShowParameter formShowParameter = new FormShowParameter();
		// The query page opens as a new tab in the parent view's "_submaintab_" target;
		// sendFormAction then pushes that pending action through the parent view.
		IFormView parentView = this.getView().getParentView();
		formShowParameter.setFormId("eb_query_mainpage");
		formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		formShowParameter.setParentFormId(getView().getEntityId());
		formShowParameter.setParentPageId(this.getView().getPageId());
		parentView.showForm(formShowParameter);
		this.getView().sendFormAction(parentView);

	}
	
	public void showDebugSwitcher() {
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("eb_debugsetting");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formparam);
	}
	
	protected void beforeDestroy() {
		
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
	}
	
	
	/**
	 * Per-instance flag, so the interceptor is installed at most once per plugin instance.
	 */
	private boolean isInitFormViewInterceptor = false;
	
	@Override
	public void setView(IFormView formView) {
		super.setView(formView);
		// install the view proxy only once per plugin instance
		if(isInitFormViewInterceptor || batchExport()) return;

		this.getPageCache();
		// The existing plugin proxy is wrapped so that after fireClosedCallBack or
		// fireConfirmedCallBack every plugin implementing ISupportPageCacheProxy has destory
		// called; the wrapper gets the same plugins and replaces the view's service.
		FormViewPluginProxy viewProxy = formView.getService(FormViewPluginProxy.class);
		if (viewProxy != null) {
			FormViewPluginProxy proxyService = (FormViewPluginProxy) new Interceptor(viewProxy, new ITransationHandle() {
				public void beforeTransation(Method method, Object[] args) {}
				public void afterTransation(Method method, Object[] args) {
					if("fireClosedCallBack".equals(method.getName()) || "fireConfirmedCallBack".equals(method.getName())) {
						for(IFormPlugin pl : viewProxy.getPlugIns()){
							if(ISupportPageCacheProxy.class.isAssignableFrom(pl.getClass())) {
								// Implementers of ISupportPageCacheProxy must also extend
								// AbstractFormPlugin for this cast to succeed.
								AbstractFormPlugin.class.cast(pl).destory();
							}
						}
					}
				}
			}).createProxy();
			proxyService.registerPlugins(viewProxy.getPlugIns());
			formView.addService(FormViewPluginProxy.class, proxyService);
		}
		// Set even when the view has no plugin proxy, so later setView calls on this instance do
		// not try again.
		isInitFormViewInterceptor = true;
	
	}
	private boolean batchExport() {
		
		// Views of the "eb_exportdata_bg" entity count as batch export and skip the interceptor.
		return "eb_exportdata_bg".equals(this.getView().getEntityId());
	}
}
