package kd.epm.eb.budget.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.template.multiview.handle.ViewSwitchers;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.SystemSeparatorChar;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.PositionTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.BaseEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
        ICommunicateBtwForm, MainPage {

	/**
	 * An empty array means no member entity was found for the selected cell; the message carries
	 * the selector's start row and column.
	 */
	private void checkEntityExists(String[] entityNums) {
		if(entityNums.length ==0 ) {
			throw new RuntimeException(ResManager.loadResFormat("找不到对应的维度成员实体编码，r:%1 c:%2","MultiViewTemplateProcess_57","epm-eb-budget",getSelectorStartRow(),getSelectorStartCol()));
		}
	}
	/**
	 * 处理单元格F7选择的返回值
	 */
	private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent,boolean isOnCross){
		if(closedCallBackEvent.getReturnData()==null) {
			return;
		}

		String[] entityNums = isOnCross ? findEntityNumBySpecifiedArea(getSpreadSelector().getStartPosition())
				: findEntityNumFromTemplateModel(getSelectorStartRow(), getSelectorStartCol());
		checkEntityExists(entityNums);
		Object result = closedCallBackEvent.getReturnData();
		int positionType = -1;
		// A List result is converted to ListSelectedRow form first so it can fall into the
		// collection branch below.
		if(result instanceof List) {
			result = NewF7Utils.to((List) result, ListSelectedRow.class);
		}
		if(result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			DynamicObject resultObj = (DynamicObject) result;
			ListSelectedRow selectedRow = new ListSelectedRow(resultObj.get("memberid"));
			rows.add(selectedRow);
			result = rows;
		}else if(result instanceof Map){
			// Unboxing this value throws if the map has no positionType or holds a non-Integer.
			positionType  = (int) ((Map) result).get("positionType");
			result = ((Map) result).get("result");
		}
		if(result instanceof ListSelectedRowCollection){
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>();
			// An empty selection clears the cell's members and, on the cross view, resets the
			// not_cross flag to false.
			if(coll.size() == 0) {
				getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).clearMembersOfUserObject();
				invokeJsupdateCellValues(getSelectorStartRow(),getSelectorStartCol());
				if(isOnCross){
					getEffectiveSheet().getCell(getSelectorStartRow(),
							getSelectorStartCol()).setUserObject("not_cross",false);
				}
			}else {
				// A Map result carries a positionType; when the picked rows do not match the
				// entity numbers one to one, the numbers are rebuilt from only the row or only the
				// column dimensions of the selected area, so that index i of coll and entityNums
				// refer to the same dimension.
				if(positionType != -1 && entityNums.length != coll.size()){
					AreaRangeEntry areaEntry = this.getTemplateModel().
							findAreaByArea(this.getSelectorRect());
					entityNums = positionType == PositionTypeEnum.ONROW.getValue()?
							this.collectEntityNumbers(areaEntry.getRowDimEntries()).toArray(new String[]{})
							: this.collectEntityNumbers(areaEntry.getColDimEntries()).toArray(new String[]{});
				}
				// The loop runs over entityNums, not coll, so coll must hold at least
				// entityNums.length rows or get(i) fails; extra rows in coll are ignored.
				for(int i = 0 ; i < entityNums.length ; i ++){
					ListSelectedRow row = coll.get(i);
					DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache(
							row.getPrimaryKeyValue(), entityNums[i],
							"id,name,number,dimension.id,dimension.name,dimension.number");
					// A member that cannot be loaded for its entity number is skipped, so members
					// may end up shorter than entityNums or empty.
					if (memberObj == null) {
						continue;
					}
					DynamicObject dynaObj = memberObj.getDynamicObject("dimension");
					IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
					IDimMember  member = ObjectConvertUtils.toDimMember(memberObj, dimension);
					members.add(member);
				}
				if(!members.isEmpty()){
					if(isOnCross) {
						invokeJsupdateCellValues(getSelectorStartRow(),getSelectorStartCol(),members);
					}
					else {
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).clearMembersOfUserObject();
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol())
								.addDims2UserObject(members);
						invokeJsupdateCellValues(getSelectorStartRow(),getSelectorStartCol());
					}
					// On the cross view the cell is marked with not_cross, the data domain flag,
					// the joined "dimension:member" numbers and edit_cross, after the values were
					// pushed to the client.
					if(isOnCross){
						//打标记
						getEffectiveSheet().getCell(getSelectorStartRow(),
								getSelectorStartCol()).setUserObject("not_cross",true);
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).setMdDataDomain(true);
						StringBuilder sb = new StringBuilder();
						members.forEach(m->{
							sb.append(m.getDimension().getNumber()).
									append(SystemSeparatorChar.COLON_SPLIT).append(m.getNumber()).append(SystemSeparatorChar.S_SPLIT);
						});
						// The loop above appends a separator after every member, so the last
						// character is dropped; members is non-empty here, so sb has at least one
						// character. Example: two members give "D1:M1" + S + "D2:M2" + S, and the
						// trailing S is removed.
						sb.deleteCharAt(sb.length() - 1);
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).
								setUserObject("cross_nums", sb.toString());
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).setUserObject("edit_cross", true);

					}
				}
			}
		}
		// The cross view is switched back whenever the callback ran on it, even when the result
		// type matched none of the branches above.
		if(isOnCross){
			new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
		}
	}

	/**
	 * Returns the member entity numbers for cell (r, c) from the first area whose stored range
	 * contains it; the area's start cell gives both row and column dimensions, its start column
	 * gives row dimensions, any other cell gives column dimensions. Returns an empty array when no
	 * area contains the cell.
	 */
	private String[] findEntityNumFromTemplateModel(int r , int c){
		List<String> items = new ArrayList<>();
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
			// xy2Pos takes column first, then row.
			String position = ExcelUtils.xy2Pos(c, r);
			// 源模型的悬浮范围
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager()
					.searchStorePositionInfo(new PositionInfo(e.getStartPosition(), e.getAreaRange()));
			String spreadArea = spreadPositionInfo.getAreaRange();
			if (ExcelUtils.isWithInScope(spreadArea, position)) {
				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				if (c == xy[0] && r == xy[1]) {
					// 交叉区域
					items.addAll(this.collectEntityNumbers(e.getRowDimEntries()));
					items.addAll(this.collectEntityNumbers(e.getColDimEntries()));
				} else if (c == xy[0]) {
					// 在行维上
					items.addAll(this.collectEntityNumbers(e.getRowDimEntries()));
				} else {
					// 在列维上
					items.addAll(this.collectEntityNumbers(e.getColDimEntries()));
				}
				break;
			}
		}
		return items.toArray(new String[] {});
	}

	/**
	 * Caches the returned template model and makes it the current one; a null return or a null
	 * model leaves both unchanged.
	 */
	private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
		if(closedCallBackEvent.getReturnData()==null) {
			return;
		}
		TemplateModel template = (TemplateModel)getReturnData(closedCallBackEvent);
		if(template!=null) {
			cacheTemplateModel(template);
			this.template = template;
		}
	}


	/**
	 * 构架页面维度面板
	 */
	private void buildPageViewPanel() {
		FlexPanelAp pageviewpanel = new FlexPanelAp();
		pageviewpanel.setKey("dimpanel");

		pageviewpanel.setTextAlign(ResManager.loadKDString("视点页面维","MultiViewTemplateProcess_58","epm-eb-budget"));
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		pageviewpanel.getItems().add(fieldsetpanelap);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("1px");
		style.setMargin(margin);
		fieldsetpanelap.setStyle(style);
		pageviewpanel.setStyle(style);
		// Viewpoint dimensions are added as single-value F7 fields, page dimensions and page
		// properties as multi-value fields.
		addF7Items((ContainerAp) fieldsetpanelap,
				getTemplateModel().getViewPointDimensionEntries(),true);
		addF7Items((ContainerAp) fieldsetpanelap,
				getTemplateModel().getPageDimensionEntries(),false);
		addF7Items((ContainerAp) fieldsetpanelap,
				getTemplateModel().getPagePropEntries(),false);
		getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
	}
	//绑定实体和控件的关系
	private void bindCtrlMapping() {
		bindViewPointDimCtrlMapping();
		bindPageDimCtrlMapping();
	}
	/**
	 * 初始化页面的视点维的数据
	 */
	private void initPageviewPanelValues() {
		// Fills the F7 fields from the template: one member for each viewpoint dimension, a list
		// of ids for page dimensions and page properties.
		ApplicationTypeEnum appType = ModelUtil.queryApp(getView());
		new Recorder(true);
		getTemplateModel().getViewPointDimensionEntries().forEach(e->{
			// The intercompany F7 is skipped when the model has no intercompany entity, matching
			// the fields left out in addF7Items.
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
				return;
			}
			String f7Key =  sugarKey(e.getDimension().getNumber());
			getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());
			hideRptAppCtrl(e.getDimension().getNumber(),f7Key,appType);
			if (ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGMD == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
				getView().setVisible(false, f7Key);
			}
		});
		getTemplateModel().getPageDimensionEntries().forEach(e->
		{
			String f7Key =  sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getMembers().forEach(m->{
				ids.add(Long.valueOf(m.getId()));
			});
			getView().updateView(f7Key);
			// An empty scenario field is left unset rather than filled with the template's
			// members.
			if(getModel().getValue(f7Key) == null && f7Key.equals("eb_scenario")) {
				return;
			}
			getModel().setValue(f7Key,ids.toArray());
			hideRptAppCtrl(e.getDimension().getNumber(),f7Key,appType);
			if (ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGMD == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
				getView().setVisible(true, f7Key);
			}
		});
		getTemplateModel().getPagePropEntries().forEach(e->
		{
			String f7Key =  sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getAllMembProperties().forEach(p->{
				ids.add(Long.valueOf(p.getId()));
			});
			getModel().setValue(f7Key,ids.toArray());
		});
	}
	/**
	 * In the RPT application the audit trial, entity and process fields are hidden.
	 */
	private void hideRptAppCtrl(String dimNum,String f7Key,ApplicationTypeEnum appType) {
		if(ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())
				&& (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) || DimTypesEnum.ENTITY.getNumber().equals(dimNum)
				|| DimTypesEnum.PROCESS.getNumber().equals(dimNum) )) {
			getView().setVisible(false, f7Key);
		}
	}
	/**
	 * 视点维和控件绑定
	 */
	private void bindViewPointDimCtrlMapping(){
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		getTemplateModel().getViewPointDimensionEntries().forEach(e->
		{
			String membEntityNum = e.getDimension().getMemberEntityNumber();
			// The check is on the member entity number, while bindPageDimCtrlMapping checks the F7
			// key.
			if(!props.containsKey(membEntityNum)) {
				if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
					return;
				}
				String f7Key =  sugarKey(e.getDimension().getNumber());
				// The scenario dimension also gets a second single-value F7 with the suffix
				// "4formula", used for formula management.
				if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
					String f7Key4Formula = f7Key+"4formula";
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key4Formula, membEntityNum,getModel(),getView());//公式管理用的场景
				}
				DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key, membEntityNum,getModel(),getView());
			}
		});
	}

	/**
	 * 页面维度和控件绑定
	 */
	private void bindPageDimCtrlMapping(){
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		getTemplateModel().getPageDimensionEntries().forEach(e->
		{
			String membEntityNum = e.getDimension().getMemberEntityNumber();
			String f7Key =  sugarKey(e.getDimension().getNumber());
			if(!props.containsKey(f7Key)) {
				DataEntityUtils.addMultiBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key, membEntityNum,getModel(),getView());
				if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
					String f7Key4Formula = f7Key+"4formula";
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key4Formula, membEntityNum,getModel(),getView());//公式管理用的场景
				}
			}
		});
		getTemplateModel().getPagePropEntries().forEach(e->
		{
			String f7Key =  sugarKey(e.getDimension().getNumber());
			if(!props.containsKey(f7Key)) {
			}
		});
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// Only keys starting with "epm_" and not ending with "_id" get a control built here;
		// others are left to the default handling.
		if(ctrlKey.startsWith("epm_") && !ctrlKey.endsWith("_id")) {
			if(isMultiF7(ctrlKey)) {
				MulBasedataEdit bsEdit = new MulBasedataEdit();
				bsEdit.setKey(ctrlKey);
				bsEdit.setModel(getModel());
				bsEdit.setView(this.getView());
				bsEdit.setQFilter(getQFilterByModelID());
				bsEdit.setFieldKey(ctrlKey);
				bsEdit.setDisplayProp("name");
				e.setControl(bsEdit);
			}else {
				BasedataEdit bsEdit = new BasedataEdit();
				bsEdit.setKey(ctrlKey);
				bsEdit.setModel(getModel());
				bsEdit.setView(this.getView());
				List<QFilter> qFilters = new ArrayList<>();
				qFilters.add(getQFilterByModelID());
				// The "4formula" scenario field only offers the scenario members present in the
				// template's viewpoint and page dimensions.
				if(ctrlKey.endsWith("4formula")) {//公式管理特定的场景过滤条件
					List<Object> ids = new ArrayList<>();
					getTemplateModel().getViewPointDimensionEntries().forEach(m->
					{
						if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())){
							ids.add(Long.valueOf(m.getMember().getId()));
						}
					});
					getTemplateModel().getPageDimensionEntries().forEach(m->
					{
						if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())){
							m.getMembers().forEach(n->{
								ids.add(Long.valueOf(n.getId()));
							});
						}
					});
					qFilters.add(new QFilter("id","in",ids));
				}
				bsEdit.setQFilters(qFilters);
				bsEdit.setFieldKey(ctrlKey);
				bsEdit.setDisplayProp("name");
				e.setControl(bsEdit);
			}
		}

	}

	/**
	 * A key is multi-select when it belongs to a page dimension or a page property; other keys get
	 * a single-select control.
	 */
	private boolean isMultiF7(String ctrlKey) {
		return (getTemplateModel().getPageDimensionEntries().stream().anyMatch(p->
				sugarKey(p.getDimension().getNumber()).equals(ctrlKey)))||
				(getTemplateModel().getPagePropEntries().stream().anyMatch(p->
						sugarKey(p.getDimension().getNumber()).equals(ctrlKey)));
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The entity type is cloned so that F7 fields added at runtime change this form's copy
			// and not the shared original.
			e.setNewEntityType( (MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries,boolean locked) {
		for(BaseEntry e : entries){
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
				continue;
			}
			EntryFieldAp f7Field = new EntryFieldAp();
			if(locked){
				BasedataField basedata = new BasedataField();
				basedata.setViewDetail(false);
				f7Field.setField(basedata);
			}else{
				MulBasedataField basedata = new MulBasedataField();
				f7Field.setField(basedata);
			}
			f7Field.setName(new LocaleString(e.getDimension().getName()));
			f7Field.setKey(sugarKey(e.getDimension().getNumber()));
			f7Field.setFieldTextAlign("center");
			f7Field.setTextAlign("right");
			f7Field.setAlignSelf("center");
			Style style = new Style();
			Margin margin = new Margin();
			margin.setRight("1px");
			margin.setTop("1px");
			margin.setBottom("10px");
			style.setMargin(margin);
			f7Field.setStyle(style);
			f7Field.setLabelDirection("h");
			f7Field.setLock("new,edit,view");
			pageviewpanel.getItems().add(f7Field);
		}
	}

	private boolean hasInitIcEnt = false;
	private boolean needDisplayIcF7 = true;
	/**
	 * The intercompany check is queried once per plugin instance and then reused; until then it
	 * defaults to true.
	 */
	private boolean needDisplayIcF7(){
		if(!hasInitIcEnt) {
			needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(getModelId());
			hasInitIcEnt=true;
		}
		return needDisplayIcF7;
	}
	/**
	 * Pushes the selector's area to the child page whose id is cached as "pageId"; nothing is sent
	 * when there is no id or no main view.
	 */
	private void sendMsg(){
		String pageId = getPageCache().get("pageId");
		if(pageId == null) {
			return;
		}

		String area=getSpreadSelector().getRect();
		IFormView mainPageView = this.getView().getMainView();
		if(mainPageView == null) {
			return;
		}
		IFormView childFormView = mainPageView.getView(pageId);
		IDataModel imodel = childFormView.getModel();
		imodel.setValue("area", area);
		this.getView().sendFormAction(childFormView);

	}
	private boolean isFromChangeArea = false;
}
