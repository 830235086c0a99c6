/*
 * Drives an abstract dimension-management page with a dimension tree, a member tree-entry grid and
 * a set of toolbar buttons, and leaves the hidden dimensions, query fields, shown properties and
 * search to subclasses. After the page's data is created, a model id is resolved, stored in a
 * DimManagerInfo and the dimension tree is built; focusing a dimension loads its members into the
 * grid. Toolbar items, buttons, confirmation boxes and closed pop-ups all pass a string key to the
 * inherited executeAction, and getAction turns that key into an IAction. The shared state is the
 * dimInfo field plus a base64 copy under the "dimInfo" page-cache key. Handlers reload it with
 * getDimManagerInfo, change it, and write it back with cacheDimManagerInfo.
 */
package kd.epm.eb.formplugin.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimOperationEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;
import kd.epm.eb.formplugin.dimension.action.BailOrgAction;
import kd.epm.eb.formplugin.dimension.action.BudgetPeriodAddNewAction;
import kd.epm.eb.formplugin.dimension.action.BudgetPeriodModifyStartDateAction;
import kd.epm.eb.formplugin.dimension.action.CurrencyImportAction;
import kd.epm.eb.formplugin.dimension.action.DimAddNewAction;
import kd.epm.eb.formplugin.dimension.action.DimDeleteAction;
import kd.epm.eb.formplugin.dimension.action.DimEditAction;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.dimension.action.MemberAddNewAction;
import kd.epm.eb.formplugin.dimension.action.MemberAddPeriodAction;
import kd.epm.eb.formplugin.dimension.action.MemberAdjustAction;
import kd.epm.eb.formplugin.dimension.action.MemberCustomPropertyAction;
import kd.epm.eb.formplugin.dimension.action.MemberCutAction;
import kd.epm.eb.formplugin.dimension.action.MemberDeleteAction;
import kd.epm.eb.formplugin.dimension.action.MemberDownAction;
import kd.epm.eb.formplugin.dimension.action.MemberEditAction;
import kd.epm.eb.formplugin.dimension.action.MemberExportAction;
import kd.epm.eb.formplugin.dimension.action.MemberFileImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberNameUpAction;
import kd.epm.eb.formplugin.dimension.action.MemberPasteAction;
import kd.epm.eb.formplugin.dimension.action.MemberRelationAction;
import kd.epm.eb.formplugin.dimension.action.MemberSyncAction;
import kd.epm.eb.formplugin.dimension.action.MemberSysImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberUpAction;
import kd.epm.eb.formplugin.dimension.action.ViewAddNewAction;
import kd.epm.eb.formplugin.dimension.action.ViewCopyAction;
import kd.epm.eb.formplugin.dimension.action.ViewDeleteAction;
import kd.epm.eb.formplugin.dimension.action.ViewEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberCutAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberPasteAction;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses must supply getHideDims, getSelectFields, getProperties and doSearch; the listener
 * interfaces are bound to controls in initialize and registerListener.
 */
public abstract class BaseDimensionManager extends AbstractDimFormPlugin
        implements TreeNodeClickListener, TreeNodeQueryListener, BeforeF7SelectListener,HyperLinkClickListener, SearchEnterListener {
	//控件
	protected static final String TREE_DIM = "dimtree";
	public static final String TREE_VIEW = "viewtree";
	protected static final String TREE_ENTRY_ENTITY = "treeentryentity";
	/**
	 * Depth limit passed to TreeNode.getTreeNode when initDimTree looks up a dimension node by id.
	 */
	public static final int MAX_LEVEL = 20;
	//按钮
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_CLOSE = "btn_close";
    protected static final String BTN_ADDDIM = "btn_adddim";
    protected static final String BTN_EDITDIM = "btn_editdim";
    protected static final String BTN_DELDIM = "btn_deldim";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";
    protected static final String BTN_ADDVIEW = "btn_addview";
    protected static final String BTN_EDITVIEW = "btn_editview";
    protected static final String BTN_DELVIEW = "btn_delview";
    protected static final String BTN_COPYVIEW = "btn_copyview";

    /**
     * Member button keys are also action keys in getAction; BTN_DISABLE and BTN_ENABLE also serve
     * as close-callback ids for the F7 they open.
     */
    public static final String BTN_ADDMEMBER = "btn_addmember";
    public static final String BTN_DELMEMBER = "btn_delmember";
    public static final String BTN_EDITMEMBER = "btn_editmember";
    public static final String BTN_EDITVIEWMEMBER = "btn_editviewmember";

	public static final String BTN_UPMEMBER = "btn_upmove";
    public static final String BTN_DOWNMEMBER = "btn_downmove";
    public static final String BTN_CUT = "btn_cut";
    public static final String BTN_PASTE = "btn_paste";
    public static final String BTN_BATCHMODDIFY = "btn_batchmodify";
    public static final String BTN_CUSTOMPROPERTY = "btn_customproperty";
    public static final String BTN_DIMMEMRELAT = "btn_dimmemrelat";
    
    public static final String BTN_ADDPERIOD = "btn_addperiod";
    public static final String BTN_SYSIMPORT = "btn_sysimport";
    public static final String BTN_FILEIMPORT = "btn_fileimport";
    public static final String BTN_FILEEXPORT = "btn_fileexport";
    public static final String BTN_BAIL_ORG = "btn_bailorg";
    public static final String BTN_ADJUSTORG = "btn_adjustorg";
    //管理口径
    public static final String BTN_ADMINORG = "btn_adminorg";
    //业务口径
    public static final String BTN_BUSORG = "btn_busorg";
    public static final String BTN_COSTORG = "btn_costorg";
    public static final String BTN_MEMBER_SYNC = "btn_sync";
    public static final String BTN_MOD_STARTDATE = "btn_modifystartdate";
    //回调ID
    public static final String CONFIRM_DELDIM = "delDimConfirmBack";
    public static final String CONFIRM_DELVIEW = "delViewConfirmBack";
    public static final String CONFIRM_DELMEMBER = "delMemberConfirmBack";
    public static final String CONFIRM_PASTEMEMBER = "pasteMemberConfirmBack";
    public static final String CONFIRM_SORT_MEMBER = "sortMemberConfirmBack";
    public static final String CONFIRM_UP_NAME_ADMIN = "updateNameByAdminConfirmBack";
    public static final String CONFIRM_UP_NAME_BUS = "updateNameByBusConfirmBack";
    public static final String CONFIRM_UP_NAME_COST = "updateNameByCostConfirmBack";
    public static final String CLOSE_ADDDIM = "addDimCloseBack";
    public static final String CLOSE_EDITDIM = "editDimCloseBack";
    public static final String CLOSE_ADDVIEW = "addViewCloseBack";
    public static final String CLOSE_EDITVIEW = "editViewCloseBack";
    public static final String CLOSE_REFESHMEMBER = "refreshMemberCloseBack";
    /**
     * Used both as the currency F7 close-callback id and as the getAction key for
     * CurrencyImportAction.
     */
    public static final String CLOSE_CURRENCYIMPORY = "currencyImport";

	//缓存key
	protected static final String CACHE_SEARCHRESULT = "searchResult";
	/**
	 * Removed by clearSearchCache together with CACHE_SEARCHRESULT whenever a new search starts or
	 * the member tree is refreshed.
	 */
	protected static final String CACHE_CURRENTFOCUS = "currentFocus";
	/**
	 * Removed by clearCutCache on every tree-node click and in clearCache.
	 */
	public static final String CACHE_CUTMEMBERIDS = "cutMemberIds";
	public static final String CACHE_CUT_VIEW_MEMBERIDS = "cutViewMemberIds";
	protected static final String CACHE_DIMTREE = "dimTreeCache";
	
	//维度管理核心参数类
	protected DimManagerInfo dimInfo = null;
    public static final String DIM_INFO = "dimInfo";
    public static final String BD_CURRENCY = "bdcurrency";

	//标签
	public static final String LABEL_VIEWNAME = "viewname";
	public static final String LABEL_MEMBERNAME = "membername";

	@Override
    protected DimManagerInfo getDimManagerInfo(){
		// The field wins over the cached copy, so changes made earlier in the same plugin instance
		// are seen even if they have not yet been written to the page cache.
		if(this.dimInfo != null) {
			return this.dimInfo;
		}
		String _dimInfoStr = getPageCache().get(DIM_INFO);
		if(_dimInfoStr != null) {
			// The deserialized object is returned but not stored in the field; callers do that
			// with "dimInfo = getDimManagerInfo()".
			return (DimManagerInfo) SerializationUtils.deSerializeFromBase64(_dimInfoStr);
		}
		// An empty info has no model, which checkModel reports to the user instead of running an
		// action.
		return new DimManagerInfo();
	}
	
	/**
	 * Writes the dimInfo field to the page cache; for new-style forms it first stamps the model's
	 * default eb_dataset id, which calls getModelId and therefore throws when the model field is
	 * empty.
	 */
	protected void cacheDimManagerInfo() {
		if (isNewEbForm()) {
			DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", this.getModelId());
			Long datasetId = datasetObj.getLong("id");
			dimInfo.setDataset(datasetId);
		}
		getPageCache().put(DIM_INFO, SerializationUtils.serializeToBase64(dimInfo));
	}
	
	/**
	 * Copies the grid's current row into dimInfo: the row's id as member and its index as the
	 * member's seq, which forceMember later uses to find the row again.
	 */
	protected void setMemberId() {
		dimInfo = getDimManagerInfo();
		
    	if(dimInfo != null) {
    		dimInfo.setMember(getSelectMemberId());
    		if (dimInfo.getMember() != null) {
    	    	dimInfo.getMember().setSeq(getSelectIndex());
    		}
    	}
	}

	/**
	 * Reads the id of the first selected row; with no selection it selects row 0 in the grid (only
	 * if the grid has rows) and reads row 0 anyway.
	 */
	protected Long getSelectMemberId(){
		int[] selectRows = getSelectRows();
		if(selectRows == null || selectRows.length == 0 ){
			TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
			DynamicObject[] entities = treeEntry.getEntryData().getDataEntitys();
			if (entities != null && entities.length > 0){
				treeEntry.selectRows(0);
			}
			// Row 0 is used even for an empty grid; a null row entity then yields 0L rather than
			// an exception.
			selectRows = new int[]{0};
		}
		DynamicObject object = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, selectRows[0]);
		if(object != null) {
			return object.getLong("id");
		}
		return 0L;
	}
	
	protected int[] getSelectRows() {
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
		return treeEntry.getSelectRows();
	}

	/**
	 * Index of the first selected row, or 0 when nothing is selected, matching the row
	 * getSelectMemberId falls back to.
	 */
	protected int getSelectIndex() {
		int[] selectRows = getSelectRows();
		if(selectRows != null && selectRows.length > 0) {
			return selectRows[0];
		}
		return 0;
	}
	
	/**
	 * Binds focus changes on the dimension tree and cell and hyperlink clicks on the member grid
	 * to this plugin.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView dimTree = this.getControl(TREE_DIM);
		dimTree.addTreeNodeClickListener(this);
		TreeEntryGrid memberTree = this.getControl(TREE_ENTRY_ENTITY);
		memberTree.addCellClickListener(this);
		memberTree.addHyperClickListener(this);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both toolbars route their item clicks to itemClick; the plain buttons listed below go to
		// click.
		this.addItemClickListeners("toolbarap", "operationtoor");
		this.addClickListeners(BTN_ADDDIM,BTN_EDITDIM,BTN_DELDIM);
		this.addClickListeners(BTN_ADDMEMBER, BTN_DELMEMBER,BTN_UPMEMBER,BTN_DOWNMEMBER);
		this.addClickListeners(BTN_SYSIMPORT,BTN_FILEIMPORT,BTN_FILEEXPORT);
		this.addClickListeners(BTN_DISABLE,BTN_ENABLE);
		// The model field's F7 is filtered in beforeF7Select before its list opens.
		BasedataEdit model = this.getView().getControl("model");
		model.addBeforeF7SelectListener(this);
		TreeView dimTree = this.getControl(TREE_DIM);
		dimTree.addTreeNodeQueryListener(this);
	}

	/**
	 * Resolves the model id in a fixed order: the "model" custom parameter, then "KEY_MODEL_ID",
	 * then the user's saved choice, then the default model for this entity and application (BG for
	 * new-style forms).
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
		if (IDUtils.isNull(modelId)) {
			modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		}
		if (IDUtils.isNull(modelId)) {
			modelId = UserSelectUtils.getUserSelectModelId(getView());
		}
		if (IDUtils.isNull(modelId)) {
			String entityId = getView().getEntityId();
			ApplicationTypeEnum application = isNewEbForm() ? ApplicationTypeEnum.BG : ModelUtil.queryApp(getView());
			modelId = ModelUtil.getDefaultModel(entityId, application);
		}
		// With no model at all only a tip is shown; the field, dimInfo and trees are left unset,
		// so later actions stop at getModelId or checkModel.
		if (IDUtils.isNull(modelId)) {
			getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5b58\u5728\u4efb\u4f55\u4f53\u7cfb\uff0c\u8bf7\u5148\u65b0\u589e\u4f53\u7cfb\u3002","EbDimensionManagerList_0", "epm-eb-formplugin", new Object[0]));
            return;
		}
        // Subclass hook that may replace the resolved id before it is written to the model field.
        modelId = getModelIdAfterCreateNewData(modelId);
		getModel().setValue("model", modelId);

		// The model is stored and cached before the tree is built because initDimensionTree reads
		// dimInfo.getModel() when querying dimensions.
		dimInfo = getDimManagerInfo();
		dimInfo.setModel(modelId);
		cacheDimManagerInfo();
		// EnumTime.A focuses the dimension from the "datasetDimId" parameter or else the first
		// dimension, which loads its members.
		initDimensionTree(EnumTime.A);
		getView().setVisible(Boolean.FALSE, BTN_BATCHMODDIFY);

		if (this.isNewEbForm()) {
			getView().setVisible(Boolean.FALSE, BTN_DIMMEMRELAT);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the "model" field has extra handling here; other property changes go only to the
		// parent.
		super.propertyChanged(e);
		String propertyKey = e.getProperty().getName();
		if ("model".equals(propertyKey)) {
			propertyChanged_model(e);
		}
	}

	/**
	 * Switches the page to a newly chosen model, or puts the previous one back when the field is
	 * cleared.
	 */
	protected void propertyChanged_model(PropertyChangedArgs e) {
		DynamicObject newModel = (DynamicObject) e.getChangeSet()[0].getNewValue();
		dimInfo = getDimManagerInfo();
		ModelInfo modelInfo = dimInfo.getModel();
		long lastSelectModel = 0;
		if (modelInfo != null) {
			lastSelectModel = modelInfo.getId();
		}
		// The "isModelAdmin" page-cache entry is dropped on every model change, including one that
		// turns out to be the same model.
		getPageCache().remove("isModelAdmin");
		if (newModel != null) {
			long modelId = newModel.getLong("id");
			// Choosing the model already in dimInfo does nothing, so the tree and member grid are
			// not rebuilt. Example: last model 5, new value 5 returns here.
			if (modelId == lastSelectModel) {
				return;
			}
			UserSelectUtils.saveUserSelectModelId(getView(), modelId);
			dimInfo.setModel(modelId);
			// The view is reset to 0 so the member grid of the new model shows dimension members,
			// not a view of the old model; initDimensionTree then writes the changed info to the
			// page cache.
			dimInfo.setView(0L);
			TreeView tree = this.getView().getControl("dimtree");
			tree.deleteAllNodes();
			initDimensionTree(EnumTime.A);
		} else {
			// A cleared field gets the last model id back; when none was set lastSelectModel stays
			// 0.
			getModel().setValue("model", lastSelectModel);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		if ("model".equals(key)) {
			beforeF7Select_Model(evt);
		} else if (BD_CURRENCY.equals(key)) {
			beforeF7Select_Currency(evt);
		}
	}

	/**
	 * Starts from the model control's existing filters, or an empty list, and adds ModelUtil's
	 * model filters for this view before the F7 list is shown.
	 */
	protected void beforeF7Select_Model(BeforeF7SelectEvent evt){
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
		if(qFilterList == null) {
			qFilterList = new ArrayList<QFilter>();
		}
		qFilterList.addAll(ModelUtil.getModelFilter(getView()));
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));

		// NewF7Utils.dealSelectRows is applied after the filter has been set on the show
		// parameter.
		NewF7Utils.dealSelectRows(showParameter,evt);
	}

	/**
	 * Limits the currency F7 to rows whose status is "C" and routes its close to closedCallBack
	 * under CLOSE_CURRENCYIMPORY, where CurrencyImportAction receives the chosen rows.
	 */
	protected void beforeF7Select_Currency(BeforeF7SelectEvent evt) {
		// 设置货币的过滤条件
		QFilter qf = new QFilter("status", "=", "C");
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		param.getListFilterParameter().setFilter(qf);

		CloseCallBack callBack = new CloseCallBack(this, CLOSE_CURRENCYIMPORY);
		evt.getFormShowParameter().setCloseCallBack(callBack);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemClickKey = evt.getItemKey();
		// The close item returns before any state is read or cached.
		if (BTN_CLOSE.equals(itemClickKey)) {
			return;
		}
		
		// The returned id is discarded; the call acts as a guard, because getModelId throws
		// KDBizException when the model field is empty.
		getModelId();
		setMemberId();
		if(checkModel()) {
			return;
		}
		// memberPermCheck is inherited; when it fails the handler returns without running anything
		// and without caching dimInfo.
		if (!memberPermCheck(itemClickKey,getDimManagerInfo())){
			return;
		}

		switch (itemClickKey) {
		case BTN_REFRESH:
			refreshList();
			break;
		case BTN_ADDMEMBER:
		case BTN_SYSIMPORT:
		case BTN_FILEIMPORT:
		case BTN_FILEEXPORT:
		case BTN_CUSTOMPROPERTY:
		case BTN_DIMMEMRELAT:
		case BTN_ADDPERIOD:
		case BTN_DELDIM:
		case BTN_DELMEMBER:
		case BTN_DOWNMEMBER:
		case BTN_UPMEMBER:
		case BTN_CUT:
		case BTN_PASTE:
		case BTN_BAIL_ORG:
		case BTN_ADJUSTORG:
		case BTN_ADMINORG:
		case BTN_BUSORG:
		case BTN_COSTORG:
		case BTN_MEMBER_SYNC:
		case BTN_MOD_STARTDATE:
			executeAction(itemClickKey);
			break;
		// Disable and enable do not run an action here; they open a multi-select member F7 on the
		// current dimension and the change is handled by that pop-up.
		case BTN_DISABLE:
		case BTN_ENABLE:
			Long modelId1 = getModelId();
			String dimNumber = dimInfo.getDimension().getNumber();
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId1, NewF7Utils.getDimension(modelId1,dimNumber),ListSelectedRow.class.getName());
			// The root cannot be picked, disabled members are listed but their visibility toggle
			// is hidden, and manager permission rather than ordinary member permission limits the
			// choice.
			f7Param.setCanSelectRoot(false);
			if(BTN_DISABLE.equals(itemClickKey)) {
				f7Param.setForDisable(true);
			}else {
				f7Param.setForEnable(true);
			}
			f7Param.setShowDisable(true);
			f7Param.setShowDisableVisible(false);
			f7Param.setVerifyManagerPermission(true);// 权限控制
			f7Param.setVerifyPermission(false);

			// The callback id is the button key, so closedCallBack refreshes the member grid when
			// the F7 closes.
			NewF7Utils.openF7(getView(),f7Param,new CloseCallBack(this, itemClickKey));
			break;
		default:
			break;
		}
		
		// Reached for every key that passed the checks above, including unknown ones, so the info
		// with the newly selected member is always written back.
		cacheDimManagerInfo();
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		setMemberId();
		if(checkModel()){
			return;
		}
		String clickKey = ((Control)evt.getSource()).getKey();
		switch(clickKey){
		case BTN_ADDDIM:
		case BTN_EDITDIM:
			// Adding and editing a dimension pass true as the extra executeAction argument; the
			// view buttons and dimension delete do not.
			executeAction(clickKey,true);
			break;
		case BTN_ADDVIEW:
		case BTN_EDITVIEW:
		case BTN_COPYVIEW:
		case BTN_DELVIEW:
		case BTN_DELDIM:
			executeAction(clickKey);
			break;
		default:
			break;
		}
		cacheDimManagerInfo();
	}
	
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Any answer other than Yes ends the handler, so the action's confirmed stage never runs
		// and dimInfo is not reloaded.
		if (MessageBoxResult.Yes != evt.getResult()) {
			return;
		}
		dimInfo = getDimManagerInfo();
		switch (evt.getCallBackId()) {

		case CONFIRM_DELDIM:
		case CONFIRM_DELMEMBER:
		case CONFIRM_PASTEMEMBER:
		case CONFIRM_DELVIEW:
		case CONFIRM_UP_NAME_ADMIN:
		case CONFIRM_UP_NAME_BUS:
		case CONFIRM_UP_NAME_COST:
			// The callback id itself is the action key; getAction maps each confirm id to the same
			// action class as its button.
			executeAction(evt.getCallBackId(),true);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Dispatches on the close-callback id set when the pop-up was opened.
		super.closedCallBack(evt);
		final Object returnData = evt.getReturnData();
		String actionId = evt.getActionId();
		switch (actionId) {
		case CLOSE_REFESHMEMBER:
			this.refreshMember();
			break;
			
		// A null return means the add form was closed without saving, so the tree is left
		// untouched.
		case CLOSE_ADDDIM:
			if (returnData != null) {
				this.getView().showSuccessNotification(ResManager.loadKDString("\u65b0\u589e\u6210\u529f\u3002", "DimensionManagerList_69",
						"epm-eb-formplugin", new Object[0]), Integer.valueOf(1000));
				// EnumTime.B focuses the last dimension node, then the member grid is rebuilt and
				// stale search results are dropped.
				initDimensionTree(EnumTime.B);
				refreshMember();
                this.clearSearchCache();
			}
			break;
			
		case CLOSE_EDITDIM:
			if (returnData != null){
				this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "DimensionManagerList_70",
						"epm-eb-formplugin", new Object[0]), Integer.valueOf(1000));
				// EnumTime.C keeps focus on the current dimension; the member grid is rebuilt
				// explicitly by refreshMember.
				initDimensionTree(EnumTime.C);
				refreshMember();
			}
			break;

		// Runs CurrencyImportAction with the F7 result and clears the currency field so the same
		// currency can be picked again.
		case CLOSE_CURRENCYIMPORY:
			executeAction(actionId, true, evt.getReturnData());
			// This case has no break, so it falls through to the refresh below and the member grid
			// shows imported currencies.
			this.getModel().setValue(BD_CURRENCY, null);

		case BTN_DISABLE:
		case BTN_ENABLE:
			this.refreshMember();
			break;
			
		default:
			break;
		}
	}

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    	super.hyperLinkClick(evt);
		dimInfo = getDimManagerInfo();
		setMemberId();
		// The permission check needs both a dimension and a member in dimInfo, which setMemberId
		// has just filled from the selected row; a denied check aborts the request with
		// KDBizException.
		if (!checkDimPermission("EDIT",dimInfo.getDimension().getNumber(), dimInfo.getMember().getNumber())) {
			throw new KDBizException(ResManager.loadKDString("\u60a8\u6ca1\u6709\u8be5\u7ef4\u5ea6\u6210\u5458\u7684\u4fee\u6539\u6743\u9650", "DimensionManagerList_1", "epm-eb-formplugin", new Object[0]));
		}

		// ChangeType members and members shown without a view open the plain member editor;
		// members shown inside a view open the view-member editor.
		if (isChangeType(dimInfo) || IDUtils.isNull(dimInfo.getViewId())) {
			executeAction(BTN_EDITMEMBER);
		} else {
			executeAction(BTN_EDITVIEWMEMBER);
		}
		cacheDimManagerInfo();
    }
    
    /**
     * Returns true when the page cannot proceed (no model, or a model id that IDUtils treats as
     * null) after showing a tip; false means a model is set.
     */
    protected boolean checkModel(){
    	dimInfo = getDimManagerInfo();
		if(dimInfo.getModel() != null && !IDUtils.isNull(dimInfo.getModelId())){
			return false;
		}
		this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb","EbDimensionManagerList_1", "epm-eb-formplugin", new Object[0]));
		return true;
    }
	
    /**
     * Collects the members of the current dimension this user may manage, using an empty ordered
     * set when the utility returns null.
     */
    protected Set<Long> getBaseViewHasPermMemberIds(DimManagerInfo dimInfo,boolean isVirtual){
    	
    	//获取有权限的成员
    	long modelId = dimInfo.getModel().getId();
    	DimensionInfo dimension = dimInfo.getDimension();
    	Set<Long> hasPermMemberIds = DimMembPermUtil.getDimManagerHasPermMembIds(modelId, getUserId(),dimension.getNumber(),isVirtual);
    	if (hasPermMemberIds == null) {
    		hasPermMemberIds = Sets.newLinkedHashSet();
		}
    	Long rootId = DimensionServiceHelper.queryMemberRootId(modelId, dimension.getId(), dimension.getMembermodel());
    	// The dimension's root member is added whenever one is found, so the root is part of the
    	// returned set even if the user has no permission on it.
    	if (rootId != null) {
    		hasPermMemberIds.add(rootId);
		}
    	return hasPermMemberIds;
    }
    
    /**
	 * 是否是编制期间维度
	 */
	public boolean isBudgetPeriod(@NotNull DimManagerInfo dimInfo){
		// Compared by dimension number, so dimInfo must already hold a dimension.
		return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimInfo.getDimension().getNumber());
	}
	
	
    /**
     * These checks compare the current dimension's number with a fixed literal and dereference
     * getDimension(), so a dimension must be set first.
     */
    public boolean isChangeType(@NotNull DimManagerInfo dimInfo){
    	return "ChangeType".equals(dimInfo.getDimension().getNumber());
    }
    
    protected boolean isEntity(@NotNull DimManagerInfo dimInfo){
    	return "Entity".equals(dimInfo.getDimension().getNumber());
    }
    
    public boolean isICEntity(@NotNull DimManagerInfo dimInfo){
    	return "InternalCompany".equals(dimInfo.getDimension().getNumber());
    }
    
    public boolean isDataType(@NotNull DimManagerInfo dimInfo){
    	return "DataType".equals(dimInfo.getDimension().getNumber());
    }
	
	@Override
	protected IAction getAction(String actionKey, DimManagerInfo dimInfo) {
		IAction action = null;
		switch (actionKey) {
		// Budget-period dimensions get their own add action through getMemberAddNewAction; both
		// variants need the add-child permission.
		case BTN_ADDMEMBER:
			action = getMemberAddNewAction(dimInfo);
			action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
			break;
		case BTN_EDITMEMBER:
			action = getMemberEditAction(dimInfo);
			action.setPermKey(DimMembActionEnum.EDIT.getKey());
			break;
		case BTN_EDITVIEWMEMBER:
			action = getViewMemberEditAction(dimInfo);
			action.setPermKey(DimMembActionEnum.EDIT.getKey());
			break;
		case BTN_DELDIM:
		case CONFIRM_DELDIM:
			action = new DimDeleteAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_DELMEMBER://删除成员
		case CONFIRM_DELMEMBER:
			action = new MemberDeleteAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			action.setPermKey(DimMembActionEnum.DELETE.getKey());
			break;
		case BTN_DOWNMEMBER://下移成员
			action = new MemberDownAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			action.setPermKey(DimMembActionEnum.EDIT.getKey());
			break;
		case BTN_UPMEMBER://上移成员
			action = new MemberUpAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			action.setPermKey(DimMembActionEnum.EDIT.getKey());
			break;
		case BTN_CUT:
			// Cut and paste use the view-member variants whenever a view is selected, so members
			// cut in a view can only be pasted through the view action.
			if (IDUtils.isNotNull(dimInfo.getViewId())) {
				action = new ViewMemberCutAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			} else {
				action = new MemberCutAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			}
			
			action.setPermKey(DimMembActionEnum.EDIT.getKey());
			break;
		case BTN_PASTE:
		case CONFIRM_PASTEMEMBER:
			if (IDUtils.isNotNull(dimInfo.getViewId())) {
				action = new ViewMemberPasteAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			}else{
				action = new MemberPasteAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			}
			action.setPermKey(DimMembActionEnum.EDIT.getKey());
			break;
		case BTN_ADDDIM:
			action = new DimAddNewAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_EDITDIM:
			action = new DimEditAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_SYSIMPORT:
			action = new MemberSysImportAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_FILEIMPORT:
			action = new MemberFileImportAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_FILEEXPORT:
			action = new MemberExportAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_CUSTOMPROPERTY:
			action = new MemberCustomPropertyAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_DIMMEMRELAT:
			action = new MemberRelationAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_ADDPERIOD:
			action = new MemberAddPeriodAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
			break;
		// Reached only from closedCallBack after the currency F7 closes.
		case CLOSE_CURRENCYIMPORY:
			action = new CurrencyImportAction(getView(), this, this.getModel(), this.getPageCache(), dimInfo);
			break;
		case BTN_ADDVIEW:
			action = new ViewAddNewAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_EDITVIEW:
			action = new ViewEditAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_COPYVIEW:
			action = new ViewCopyAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_DELVIEW:
		case CONFIRM_DELVIEW:
			action = new ViewDeleteAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_BAIL_ORG:
			action = new BailOrgAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		// The three org buttons and their confirm ids build the same action class; the button key,
		// not the confirm id, is passed as the mode, so both stages of one flow use the same mode.
		case BTN_ADMINORG://管理口径
		case CONFIRM_UP_NAME_ADMIN:
			action = new MemberNameUpAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo, BTN_ADMINORG);
			break;
		case BTN_BUSORG://业务口径
		case CONFIRM_UP_NAME_BUS:
			action = new MemberNameUpAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo, BTN_BUSORG);
			break;
		case BTN_COSTORG://成本口径
		case CONFIRM_UP_NAME_COST:
			action = new MemberNameUpAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo, BTN_COSTORG);
			break;
		case BTN_ADJUSTORG:
			action = new MemberAdjustAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_MEMBER_SYNC:
			action = new MemberSyncAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		case BTN_MOD_STARTDATE:
			action = new BudgetPeriodModifyStartDateAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
			break;
		default:
			break;
		}
		return action;
	}

	/**
	 * Subclasses may override to supply a different add action for special dimensions.
	 */
	protected IAction getMemberAddNewAction(DimManagerInfo dimInfo) {
		IAction action;
		if (isBudgetPeriod(dimInfo)) {
			action = new BudgetPeriodAddNewAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
		} else {
			action = new MemberAddNewAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
		} 
		return action;
	}
	
	/**
	 * Overridable factory for the member edit action used by hyperLinkClick and BTN_EDITMEMBER.
	 */
	protected IAction getMemberEditAction(DimManagerInfo dimInfo) {
		return new MemberEditAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
	}
	
	protected IAction getViewMemberEditAction(DimManagerInfo dimInfo) {
		 return new ViewMemberEditAction(getView(), this,this.getModel(),this.getPageCache(), dimInfo);
	}

	/**
	 * Rebuilds the dimension tree under a synthetic "root" node, then focuses a dimension
	 * according to clickTime and caches the info.
	 */
	public void initDimensionTree(EnumTime clickTime) {
		dimInfo = getDimManagerInfo();
		TreeView tree = (TreeView) this.getView().getControl("dimtree");
		TreeNode root = new TreeNode();
		root.setId("root");
		List<TreeNode> dimensionNodes = listDimNodes();
		for (TreeNode node : dimensionNodes) {
			root.addChild(node);
		}
		
		// The serialized node structure is kept under CACHE_DIMTREE before the control is redrawn.
		getPageCache().put(CACHE_DIMTREE, SerializationUtils.serializeToBase64(root));
		tree.deleteAllNodes();
		tree.addNode(root);
		tree.expand("root");
		// A and B index the root's children directly, so they need at least one visible dimension;
		// C only moves focus and does not reload members.
		if (clickTime == EnumTime.A) {
			initDimTree(tree, root);
		} else if (clickTime == EnumTime.B) {
			addNewDimTree(tree,root,dimInfo);
		} else if (clickTime == EnumTime.C) {
			refreshDimTree(tree, root, dimInfo);
		}
		cacheDimManagerInfo();
	}
	
	/**
	 * Lists the model's dimensions as tree nodes, leaving out the subclass's hidden dimensions
	 * and, for new-style forms, InternalCompany.
	 */
	public List<TreeNode> listDimNodes(){
		List<TreeNode> dimensionNodes = Lists.newArrayListWithExpectedSize(100);
		final Set<String> hideDims = getHideDims();
		// Account is hidden only for a legacy form on a model that NewEbAppUtil does not treat as
		// an old EB model; otherwise it is removed from the hidden set so it shows.
		if (!this.isNewEbForm()&&!NewEbAppUtil.isOldEbModel(getModelId())) {
			hideDims.add(SysDimensionEnum.Account.getNumber());
		}else{
			hideDims.remove(SysDimensionEnum.Account.getNumber());
		}
		// Uses the dimInfo field directly, so it must already be loaded with a model.
		List<DynamicObject> dims = DimensionServiceHelper.queryAllDim(dimInfo.getModel().getId(), "id,name,number,shortnumber,membermodel,issysdimension,dseq");
		for (final DynamicObject dim : dims) {
			final String number = dim.getString("number");
			if ((isNewEbForm() && SysDimensionEnum.InternalCompany.getNumber().equals(number)) || hideDims.contains(number))
				continue;

			TreeNode dimensionNode = new TreeNode();
			dimensionNode.setId(dim.getString("id"));
			// Node text is "name(shortnumber)"; a dimension named Entity with short number E shows
			// as "Entity(E)". The node id is the dimension id as a string, which later code parses
			// back with Long.parseLong.
			dimensionNode.setText(String.format("%s(%s)", dim.getString("name"), dim.getString("shortnumber")));
			dimensionNode.setData(dim);
			dimensionNodes.add(dimensionNode);
		}
		return dimensionNodes;
	}

	/**
	 * Focuses the starting dimension, simulates a click on it under "root" and stores its id as
	 * the current dimension.
	 */
	private void initDimTree(TreeView tree, TreeNode root) {
		// 从数据集进入
		String dimId = (String) this.getView().getFormShowParameter().getCustomParam("datasetDimId");
		if (StringUtils.isNotEmpty(dimId)) {
			// An id passed from a dataset page that is not in the tree falls back to the first
			// dimension.
			TreeNode node = root.getTreeNode(dimId, MAX_LEVEL);
			if (node == null) {
				node = root.getChildren().get(0);
			}
			tree.focusNode(node);
			tree.treeNodeClick("root", node.getId());
			dimInfo.setDimension(Long.parseLong(node.getId()));
		} else {
			tree.focusNode(root.getChildren().get(0));
			tree.treeNodeClick("root", root.getChildren().get(0).getId());
			dimInfo.setDimension(Long.parseLong(root.getChildren().get(0).getId()));
		}
	}
	
	/**
	 * Focuses and clicks the last dimension node, the branch used after a dimension is added.
	 */
	private void addNewDimTree(TreeView tree, TreeNode root, DimManagerInfo dimInfo) {
		TreeNode focusNode = root.getChildren().get(root.getChildren().size() - 1);
		tree.focusNode(focusNode);
		tree.treeNodeClick("root", focusNode.getId());
		dimInfo.setDimension(Long.parseLong(focusNode.getId()));
	}
	
	/**
	 * Only moves focus back to the current dimension (searching 10 levels); it does not click, so
	 * the member grid is reloaded separately.
	 */
	private void refreshDimTree(TreeView tree, TreeNode root, DimManagerInfo dimInfo) {
		long focusNodeId = dimInfo.getDimension().getId();
		tree.focusNode(root.getTreeNode(String.valueOf(focusNodeId), 10));
	}
	
	/**
	 * 需要隐藏的维度
	 */
	protected abstract Set<String> getHideDims();

	/**
	 * A is the first load, B follows adding a dimension, C follows editing one; see
	 * initDimensionTree.
	 */
	public enum EnumTime {
		A,B,C
	}
	
	/**
	 * Full refresh: reload the member grid, bump the cube version, drop the model from
	 * ModelCacheContext, rebuild the member property cache for the model, then clear search and
	 * cut state.
	 */
	protected void refreshList(){
		refreshMember();
		CubeUtils.updateCubeVersion(this.getModelId());
		ModelCacheContext.removeModel(this.getModelId());
		MemberPropCacheService.rebulid(this.getModelId());
		this.clearCache();
	}
	/**
	 * 刷新成员树
	 */
	public void refreshMember() {
		LogStats stats = new LogStats("member-log:");
		stats.addInfo("begin-refreshMember.");
		// 保存刷新之前展开的行Id集合，下标集合
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
		// The focused row index and the ids of expanded rows are taken before the grid is rebuilt,
		// since initMemberTree discards all rows.
		int focusRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
		List<String> expandIds = (List) treeEntry.getExpandNodes();
		if(expandIds == null) {
			expandIds = new ArrayList<String>();
		}
		initMemberTree();
		stats.add("end-initMemberTree.");
		// 刷新之后，根据Id加载对应的子节点数据
		treeEntry = this.getControl(TREE_ENTRY_ENTITY);
		// Each pass expands at most one remembered node: the first row, top-down, whose id is
		// remembered and not yet handled. Children loaded in one pass can then be matched in a
		// later pass, which restores nested expansion level by level.
		Set<String> _expandIdSet = new LinkedHashSet<String>(expandIds);
		List<Integer> rowIndexs = new ArrayList<Integer>();
		DynamicObjectCollection objs = null;
		int row;
		// Example: remembered ids {10, 20}, where 20 is a child of 10. Pass one finds 10 at row 2
		// and loads its children below it; pass two skips row 2 (already in rowIndexs) and finds
		// 20 among the new rows. An id that no longer exists leaves row at -1.
		for(int i = 0; i < _expandIdSet.size(); i++) {
			row = -1;
			if(objs == null) {
				objs = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
			}
			for(int j = 0; j < objs.size(); j++) {
				if(_expandIdSet.contains(objs.get(j).getString("id"))) {
					row = j;
					if(!rowIndexs.contains(row)) {
						rowIndexs.add(row);
						break;
					}else {
						row = -1;
					}
				}
			}
			if(row >= 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("rowkey", row);
				map.put("id", objs.get(row).get("id"));
				treeEntry.loadChildrenData(map);
				// Loading children inserts rows, so the collection is fetched again on the next
				// pass.
				objs = null;// 加载子节点数据会插入新的行，重新获取
			}
		}
		// All handled rows are expanded in one call once every needed child set has been loaded.
		treeEntry.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());
		afterRefreshMemberExpandOne(treeEntry,focusRowIndex);
		this.clearCache();
		stats.addInfo("end-refreshMember.");
		log.info(stats.toString());
	}
	
	/**
	 * 刷新成员后，成员树展开后执行的动作
	 * @param treeEntry 成员树
	 * @param focusRowIndex 刷新前的焦点行
	 */
	protected void afterRefreshMemberExpandOne(TreeEntryGrid treeEntry,int focusRowIndex) {
		// The default reselects the same row index the focus had before the refresh.
		treeEntry.selectRows(focusRowIndex);
	}

	/**
	 * Clears and reloads the member grid for the current dimension or view, builds the tree
	 * structure and sets which columns show.
	 */
	protected void initMemberTree() {
		dimInfo = getDimManagerInfo();
		Long viewId = dimInfo.getViewId();
		String selectFields = getSelectFields(dimInfo);
		String[] properties = getProperties(dimInfo);
		QFBuilder builder = getQueryMemberBuilder(dimInfo);

		boolean isVirtual = isVirtual(dimInfo);
		// beginInit/endInit bracket the bulk delete and insert, and updateView redraws the grid
		// once after endInit.
		getModel().beginInit();
		this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
		DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo), selectFields,
				builder.toArray(), getMemberTreeOrderBy());
		// A null query result becomes an empty array so the hook and the tree builder always get
		// an array.
		DynamicObject[] members = _members != null
				? _members.toArray(new DynamicObject[_members.size()])
				: new DynamicObject[0];
		// 子类可重写以重新获取成员
		members = reGetMember(members,selectFields);
		TreeEntryEntityUtils.buildMemberTree(getModel(),members, properties,isVirtual,viewId);

		TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
		// Virtual dimensions are collapsed with only row 0 expanded; deeper levels are loaded on
		// demand in queryTreeNodeChildren. Other dimensions are shown fully expanded.
		if (isVirtual) {
			treeEntry.setCollapse(true);
			treeEntry.expandOne(0);
		} else {
			treeEntry.setCollapse(false);
		}
		// All possible property columns are hidden first, then only this dimension's properties
		// are shown again, so columns from the previous dimension do not linger.
		String[] allShowFields = DimShowPropertyEnum.getEnumBySign("all").getShowlist();
		this.getView().setVisible(Boolean.FALSE, allShowFields);
        this.getView().setVisible(Boolean.TRUE, properties);
		getModel().endInit();
		getView().updateView(TREE_ENTRY_ENTITY);
		treeEntry.selectRows(0);
	}
	
	/**
	 * Members are ordered by level first, then dseq and number, for buildMemberTree; lazily loaded
	 * children use "dseq,number".
	 */
	protected String getMemberTreeOrderBy() {
		return "level, dseq, number";
	}
	
	/**
	 * System dimensions whose members are loaded level by level instead of all at once.
	 */
	private static final Set<String> virtualDims = new HashSet<>();
	static {
		virtualDims.add(SysDimensionEnum.Entity.getNumber());
		virtualDims.add(SysDimensionEnum.Account.getNumber());
		virtualDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
		virtualDims.add(SysDimensionEnum.InternalCompany.getNumber());
	}
	
	protected static Set<String> getVirtualDims(){
		return virtualDims;
	}

	/**
	 * True for every non-system dimension and for the four system dimensions in virtualDims; any
	 * other system dimension is loaded in full.
	 */
	protected boolean isVirtual(DimManagerInfo dimInfo) {
		String dimNumber = dimInfo.getDimension().getNumber();
		return !dimInfo.getDimension().isSysDimension() || getVirtualDims().contains(dimNumber);
	}

	protected abstract String getSelectFields(DimManagerInfo dimInfo);

	protected abstract String[] getProperties(DimManagerInfo dimInfo);

	/**
	 * Members of a selected view come from eb_viewmember, except for ChangeType, which always uses
	 * its dimension's member entity.
	 */
	protected String getEntityNumber(DimManagerInfo dimInfo) {
        if (!IDUtils.isNull(dimInfo.getViewId()) && !this.isChangeType(dimInfo)) {
            return "eb_viewmember";
        }
        return dimInfo.getDimension().getMembermodel();
    }

	/**
	 * Top-level query: members of this model and dimension, excluding COSMIC_INVISIBLE sources.
	 * Only enabled members are kept, except for AuditTrail, which shows disabled members too.
	 */
	protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
		builder.add("membersource", "!=",MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
		if (!(dimInfo.getDimension().getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())))
			builder.add("enable", "=", "1");
		return builder;
	}
	
	/**
	 * Reselects the row of dimInfo's member after the grid changed.
	 */
	public void forceMember(DimManagerInfo dimInfo) {
		if (dimInfo == null) {
			return;
		}
		boolean force = false;
		DynamicObjectCollection dcs = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		// Fast path: if the row at the saved seq still has the member's number, that row is
		// selected. Example: seq 5 and number A01 match only if row 5 is still A01.
		if (dimInfo.getMember().getSeq() >= 0 && dimInfo.getMember().getSeq() < dcs.size() 
				&& dcs.get(dimInfo.getMember().getSeq()).getString("number").equals(dimInfo.getMember().getNumber())) {
			TreeEntryGrid entryGrid = this.getControl("treeentryentity");
			entryGrid.selectRows(dimInfo.getMember().getSeq());
			force = true;
		} 
		// Otherwise the first row with the same number is selected; with no match the selection is
		// left unchanged.
		if (!force) {
			int count = dcs.size();
			for (int index = 0; index < count; index++) {
				if (dcs.get(index).getString("number").equals(dimInfo.getMember().getNumber())) {
					TreeEntryGrid entryGrid = this.getControl("treeentryentity");
					entryGrid.selectRows(index);
					break;
				}
			}
		}
	}

    /**
     * Drops both search state and cut member ids.
     */
    public void clearCache(){
        this.clearSearchCache();
        this.clearCutCache();
    }

    protected void clearSearchCache(){
        this.getPageCache().remove(CACHE_CURRENTFOCUS);
        this.getPageCache().remove(CACHE_SEARCHRESULT);
    }

    protected void clearCutCache(){
        this.getPageCache().remove(CACHE_CUTMEMBERIDS);
    }

    @Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		dimInfo = getDimManagerInfo();
    	int rowKey = evt.getRowKey();
		// Row 0 is skipped, and so are dimensions that are not virtual, whose full tree is already
		// in the grid.
		if (rowKey <= 0 || !isVirtual(dimInfo)) {
			return;
		}
		
		//非第一次查询的
		int entryRowCount = this.getModel().getEntryRowCount(TREE_ENTRY_ENTITY);
		DynamicObject parent = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowKey);
		long parentId = parent.getLong("id");
		// rowKey+2 > count means rowKey is the last row, so there is no next row. Example: with 5
		// rows, rowKey 4 gives no next row, while rowKey 3 reads row 4.
		DynamicObject next = rowKey+2 > entryRowCount ? null : this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowKey+1);
		// A next row whose pid is this parent and whose number is not empty means the children are
		// already loaded, so nothing is queried again.
		if(next != null && next.getLong("pid") == parentId && StringUtils.isNotEmpty(next.getString("number"))) {
			return;
		}
		
		QFBuilder builder = getQueryChildrenBuilder(dimInfo,parent);
		DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo),
				getSelectFields(dimInfo), builder.toArray(), "dseq,number");
		DynamicObject[] members = _members != null
				? _members.toArray(new DynamicObject[_members.size()])
				: new DynamicObject[0];
		// 子类可重写以重新获取成员
		members = reGetMember(members,getSelectFields(dimInfo));
		// New rows are inserted right after the parent row with parentId as their parent.
		TreeEntryEntityUtils.batchInsertTreeEntryRows(getModel(), members, getProperties(dimInfo),rowKey,parentId);
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
		String expandAll = getPageCache().get("expandAll");
		// The grid is redrawn only when no "expandAll" flag is in the page cache; the model cache
		// is updated either way.
		if(StringUtils.isEmpty(expandAll)) {
			getView().updateView(TREE_ENTRY_ENTITY);
		}
		getModel().updateCache();
		// The inserted child rows start collapsed, and the expanded parent row stays selected.
		this.collapseExpNode(rowKey + 1,members.length,treeEntry);
		this.selectRows(treeEntry,rowKey);
	}
	
	/**
	 * Direct children of the parent in this model and dimension; unlike the top-level query,
	 * enable=1 is applied even for AuditTrail.
	 */
	protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo,DynamicObject parent) {
		long modelId = dimInfo.getModel().getId();
		long dimensionId = dimInfo.getDimension().getId();
		long parentId = parent.getLong("id");
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("dimension", "=", dimensionId);
		builder.add("parent", "=", parentId);
		builder.add("enable", "=", "1");
		builder.add("membersource", "!=",MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
		return builder;
	}
	
	/**
	 * Collapses rowCount consecutive rows from beginRow. Example: beginRow 4 and rowCount 3
	 * collapse rows {4, 5, 6}; 0 rows does nothing.
	 */
	private void collapseExpNode(int beginRow, int rowCount,TreeEntryGrid entryGrid) {
		if(rowCount == 0) {
			return;
		}
		int[] allRowIndexs = new int[rowCount];
		for(int i = 0; i < rowCount; i++) {
			allRowIndexs[i] = beginRow + i;
		}
		entryGrid.collapseOne(allRowIndexs);
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		log.info("baseDimensionManger-treeNodeClick");
		// Cut member ids are cleared on any tree click, so members cut under one dimension cannot
		// be pasted after switching dimension or view.
		this.clearCutCache();
		dimInfo = getDimManagerInfo();
		TreeView tree = (TreeView) evt.getSource();
		TreeView.TreeState state = tree.getTreeState();
		Map<String, Object> focusNode = state.getFocusNode();
		if (TREE_DIM.equals(tree.getKey())) {
			dimTreeNodeClick(evt,dimInfo,focusNode);
		} else if (focusNode != null && TREE_VIEW.equals(tree.getKey())) {
			viewTreeNodeClick(evt,dimInfo,focusNode);
		}
		// The member is cleared before the grid reloads, because the old selection belongs to the
		// previous dimension or view.
		dimInfo.setMemberNull();
		clickTreeAction(tree);
		cacheDimManagerInfo();
	}

	/**
	 * The focus node's id is a dimension id; setting the view to 0 makes the next reload show the
	 * dimension's members, not a view's.
	 */
	protected void dimTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
		if (focusNode != null) {
			// 点击维度清空自定义视图节点
			String dimensionId = focusNode.get("id").toString();
			dimInfo.setDimension(Long.parseLong(dimensionId));
			dimInfo.setView(0L);
		}
	}

	/**
	 * Empty hook for subclasses that show a view tree.
	 */
	protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
	}

	/**
	 * Updates the label, the hyperlink column and the buttons for the new dimension or view, then
	 * reloads the member grid.
	 */
	protected void clickTreeAction(TreeView tree) {
		String key = tree.getKey();
		if (TREE_DIM.equals(key)) {
			this.setLabelName(ResManager.loadResFormat("%1\u7ef4\u5ea6\u6210\u5458", "DimensionManagerList_3",
					"epm-eb-formplugin", new Object[]{dimInfo.getDimension().getName()}));
		} else if (TREE_VIEW.equals(key)) {
			this.setLabelName(ResManager.loadResFormat("%1\u6210\u5458", "DimensionManagerList_42",
					"epm-eb-formplugin", new Object[]{dimInfo.getView().getName()}));
		}
		
		Long viewId = dimInfo.getViewId();
		setHyperLink(viewId);
		setBtnVisible(dimInfo);
		initMemberTree();
	}

	/**
	 * Turns the "ln" property of the number column on or off, which is what hyperLinkClick relies
	 * on.
	 */
	protected void setHyperLink(Long viewId) {
		TreeEntryGrid treeEntryGrid = getControl(TREE_ENTRY_ENTITY);
		// Budget-period members are links only when MemberParamsUtils says the model's periods are
		// user-defined; ChangeType and Entity always are; other dimensions only when no view is
		// selected.
		if ("BudgetPeriod".equals(dimInfo.getDimension().getNumber())) {
			// 编制期间 超链接控制
			Boolean showFlag = Boolean.FALSE;
			// 自定义编制期间成员 超链接可点击
			if (MemberParamsUtils.isPeriodUserDefine(getModelId())) {
				showFlag = Boolean.TRUE;
			}
			treeEntryGrid.setColumnProperty("number","ln", showFlag);
		}else if(isChangeType(dimInfo) || isEntity(dimInfo)) {
			treeEntryGrid.setColumnProperty("number","ln", Boolean.TRUE);
		}else{
			if (IDUtils.isNull(viewId)) {
				treeEntryGrid.setColumnProperty("number","ln", Boolean.TRUE);
			} else {
				// 视图 超链接不可点击
				treeEntryGrid.setColumnProperty("number","ln", Boolean.FALSE);
			}
		}

	}

	protected void setLabelName(String labelKey, String name) {
		Label label = (Label) this.getControl(labelKey);
		if (label != null) {
			label.setText(name);
		}
	}

	/**
	 * Always targets the LABEL_MEMBERNAME label; the two-argument overload does nothing when its
	 * label does not exist.
	 */
	protected void setLabelName(String name) {
		Label label = (Label) this.getControl(LABEL_MEMBERNAME);
		label.setText(name);
	}

	/**
	 * Picks a key for the visible operation buttons: the member entity by default, a fixed key for
	 * ChangeType, or a view key from the view's usage.
	 */
	protected void setBtnVisible(DimManagerInfo dimInfo) {
		//设置按钮可见性
		String memberKey = dimInfo.getDimension().getMembermodel();
		Long viewId = dimInfo.getViewId();
		if (isICEntity(dimInfo)) {
			getView().setVisible(Boolean.FALSE, BTN_ADDVIEW);
		} else {
			getView().setVisible(Boolean.TRUE, BTN_ADDVIEW);
		}
		if (isChangeType(dimInfo)) {
			memberKey = "epm_changetypemembertree";
		} else if (IDUtils.isNotNull(viewId)) {
			QFilter qFilter = new QFilter("id","=",viewId);
			DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id,usage", qFilter.toArray());
			// A view whose usage is "1" gets the analyseView button set; any other usage, or a
			// view that cannot be found, gets "noButton".
			if (view != null && "1".equals(view.getString("usage"))) {
				memberKey = "analyseView";
			}else {
				memberKey = "noButton";
			}
		}
		String[] operateKeys = getOperateKeys(memberKey);
		// Every operation button is hidden before the chosen set is shown, so buttons of the
		// previous dimension do not stay visible.
		getView().setVisible(Boolean.FALSE, getOperateAllKeys());
		getView().setVisible(Boolean.TRUE, operateKeys);
	}

	protected String[] getOperateKeys(String entityNumber) {
		return DimOperationEnum.getOperateKeys(getModelId(),entityNumber);
	}

	protected String[] getOperateAllKeys() {
		return DimOperationEnum.ALL.getOperateKeys();
	}

	@Override
	public void search(SearchEnterEvent evt) {
		// A valid search first drops the previous search results and focus, then hands over to the
		// subclass.
		if(isSearch(evt)) {
			clearSearchCache();
			doSearch(evt);
		}
	}

	private boolean isSearch(SearchEnterEvent evt) {
		// The trimmed, lower-cased text is used only to reject empty input; doSearch reads the
		// event itself.
		String text = evt.getText().trim().toLowerCase();
		dimInfo = getDimManagerInfo();
		// Model, then dimension, then text are checked in order, and the first failure shows its
		// tip and stops the search.
		if(dimInfo.getModel() == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb","EbDimensionManagerList_1", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		if(dimInfo.getDimension() == null) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ef4\u5ea6","EbDimensionManagerList_32", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(text)) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8f93\u5165\u8981\u67e5\u8be2\u7684\u5185\u5bb9","EbDimensionManagerList_33", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 维度成员搜索
	 */
	abstract void doSearch(SearchEnterEvent evt);

	@Override
	public Long getModelId() {
		// Reads the id from the model field instead of dimInfo and throws KDBizException when the
		// field is empty.
		Object model = this.getModel().getValue("model");
		if (model == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "DimensionManagerList_2", "epm-eb-formplugin", new Object[0]));
		}
		return ((DynamicObject)model).getLong("id");
	}

    /**
     * Hook for subclasses to replace or filter queried members; used both for the full load and
     * for lazily loaded children.
     */
    protected DynamicObject[] reGetMember(DynamicObject[] members,String selectFields) {
        return members;
    }

    protected Long getModelIdAfterCreateNewData(Long modelId) {
        return modelId;
    }

	/**
	 * Overridable so subclasses can change which row stays selected after children load.
	 */
	protected void selectRows(TreeEntryGrid treeEntry,int rowKey) {
		 treeEntry.selectRows(rowKey);
	}
	
	@Override
	public void mainSubReadyForDataBeforeItemClick() {
		super.mainSubReadyForDataBeforeItemClick();
		// Copies the selected row into dimInfo before toolbar item processing; it is not written
		// to the page cache here.
		setMemberId();
	}
}
