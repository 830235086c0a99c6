/*
 * Backs the list of data upload schemes: it keeps the chosen model id as a string in the page
 * cache under KEY_MODEL_ID and limits the list to that model. The id is first taken from the
 * user's saved selection when the page is created, and is replaced each time a search is run.
 * filterContainerInit checks the cached id against the models the user may see. Each toolbar
 * action reads the id through getModelId, which throws when nothing is cached. Deleting is a
 * two-step flow: toRemove asks for confirmation and confirmCallBack does the delete. Every child
 * form that closes triggers a list refresh.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.DataUploadServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class EbDataUploadSchemeListPlugin extends AbstractListPlugin {




	private static final String BTN_REMOVE = "btn_remove";
	private static final String BTN_NEW = "btn_new";

	private static final String BTN_REFUSH = "btn_refush";
	private static final String BTN_DATAUPLOAD = "btn_dataupload";
	private static final String BTN_UPLOADLOGS = "btn_uploadlogs";

	private static final String BTN_COPYSCHEME = "btn_copyscheme";
	public static final String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";

	/**
	 * Service used only by confirmCallBack, to find schemes that already have upload logs and to
	 * map scheme numbers to ids.
	 */
	private DataUploadServiceHelper instance = DataUploadServiceHelper.getInstance();

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Returns at once when no model id has been cached yet, leaving the filter column as it
		// is.
		String modelid = this.getPageCache().get("KEY_MODEL_ID");

		if (modelid == null) {
			return;
		}

		// Clears the cached id first, so only an id that passes the checks below is kept; after a
		// noModel branch the cache stays empty and getModelId throws until a search sets it again.
		this.getPageCache().put("KEY_MODEL_ID", null);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

		// Expects a common filter column on model.name; get() throws NoSuchElementException when
		// the column is absent.
		CommonFilterColumn modelidColumn = (CommonFilterColumn) commonFilterColumns.stream()
				.filter(c -> c.getFieldName().equals("model.name")).findFirst().get();

		List<QFilter> modelQFilters = new ArrayList<>(16);
		modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));

		// Loads the id and name of each model that ModelUtil's filter allows for this view; these
		// become the combo items below.
		DynamicObjectCollection col = QueryServiceHelper.query(
                "model",
				"epm_model",
				"id,name",
				modelQFilters.toArray(new QFilter[0]),
				null );
		modelidColumn.getComboItems().clear();
		List<ComboItem> comboItems = new ArrayList<>(16);
		col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
		modelidColumn.setComboItems(comboItems);

		// The cached id is kept only when the model is in the model cache and is also one of the
		// models the user may see.
		if (isExistModel(modelid)) {
			long count = comboItems.stream().filter( model -> model != null && modelid.equals(model.getValue())).count();
			if (count == 0) {
				this.noModel(modelidColumn, comboItems);
			} else {
				modelidColumn.setDefaultValue(modelid);
				this.getPageCache().put( "KEY_MODEL_ID", modelid );
			}
		} else {
			this.noModel(modelidColumn, comboItems);
		}
	}

	/**
	 * Sets a fallback default: the first combo item's value, or "0" when the list is empty or
	 * null, in which case the user is told to create a model first.
	 */
	private void noModel(CommonFilterColumn modelidColumn, List<ComboItem> comboItems) {
		String value = "0";
		if (comboItems != null && comboItems.size() > 0) {
			value = comboItems.get( 0 ).getValue();
		}
		modelidColumn.setDefaultValue( value );
		if ("0".equals(value)) {
			this.getView().showTipNotification( ResManager.loadKDString( "不存在任何体系，请先新增体系。",
					"EbDataUploadSchemeListPlugin_0",
					"epm-eb-formplugin",
					new Object[0] ) );
		}
	}
	/**
	 * Checks the model cache for the id; Long.parseLong throws NumberFormatException if the cached
	 * text is not numeric.
	 */
	private boolean isExistModel(String modelId) {
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
		if (orCreate == null) {
			return Boolean.FALSE;
		}
		Model model = orCreate.getModelobj();
		if (model == null) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if ("model.id".equals(args.getFieldName())) {
			// Limits the model F7 picker to the same models that ModelUtil's filter allows in the
			// combo.
			args.setCustomQFilters(ModelUtil.getModelFilter( getView() ));
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick( args );

		// The model is read first from the srcmodel.id filter value. If that gives no id, it falls
		// back to the main org selection, but only when exactly one entry is picked. For example,
		// no srcmodel filter and a selection of [5] gives model 5.
		QFilter qFilterModel = args.getQFilter("srcmodel.id");
		Long modelId = 0L;
		if (qFilterModel != null) {
			modelId = IDUtils.toLong(qFilterModel.getValue());
		}
		if (IDUtils.isNull(modelId) && args.getSearchClickEvent().getSelectMainOrgIds().size() == 1) {
			modelId = args.getSearchClickEvent().getSelectMainOrgIds().get(0);
		}
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification( ResManager.loadKDString( "请先选择体系。",
					"EbDataUploadSchemeListPlugin_3",
					"epm-eb-formplugin",
					new Object[0] ) );
		} else {
			// Saves the choice both as the user's stored selection and in the page cache, so later
			// actions and a reopened page use the same model.
			UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
			this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
		}

	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin for the toolbar and for list hyperlinks; without this, itemClick
		// and billListHyperLinkClick are never called.
		this.addItemClickListeners("toolbarap");

		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//初始化获取体系信息
		Long modelId = 0L;
		// If reading the saved selection throws, modelId stays 0L and the user gets the no-model
		// tip.
		try {
			modelId = UserSelectUtils.getUserSelectModelId(this.getView());
		} catch (Exception ex) {
			this.getView().showTipNotification( ResManager.loadKDString( "不存在任何体系，请先新增体系。",
					"EbDataUploadSchemeListPlugin_0",
					"epm-eb-formplugin",
					new Object[0] ) );
		}
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification( ResManager.loadKDString( "不存在任何体系，请先新增体系。",
					"EbDataUploadSchemeListPlugin_0",
					"epm-eb-formplugin",
					new Object[0] ) );
		} else {
			this.getPageCache().put( "KEY_MODEL_ID", modelId.toString() );
		}
	}

	/**
	 * Clears the selection before refreshing, so rows that were deleted or changed are not kept as
	 * selected.
	 */
	private void reFreshBillList() {
		BillList billList = this.getControl("billlistap");
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Each case runs only after beforeItemClick, which has already called getModelId and the
		// admin mode check.
		switch (itemKey) {
			case BTN_NEW:
				this.toNew();
				break;
			case BTN_REMOVE:
				this.toRemove();
				break;
			case BTN_DATAUPLOAD:
				this.toDataUpload();
				break;
			case BTN_UPLOADLOGS:
				this.toUploadLogs();
				break;
			case BTN_COPYSCHEME:
				this.toCopyScheme();
				break;
			case BTN_REFUSH:
				this.reFreshBillList();
				break;
			default:
				break;

		}
	}

	@Override
	public String getBizEntityNumber() {
		return "eb_datauploadscheme";
	}

	private void toNew() {
		// getModelId throws when the cache is empty, so this zero check only catches a cached
		// value of "0".
		long modelId = getModelId();
		if ( modelId == 0 ) {
			this.getView().showTipNotification( ResManager.loadKDString( "请先选择体系！",
					"EbDataUploadSchemeListPlugin_1",
					"epm-eb-formplugin",
					new Object[0] ) );
		} else {
			BillShowParameter param = new BillShowParameter();
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setStatus(OperationStatus.ADDNEW);
			param.setFormId("eb_datauploadscheme");
			param.setCustomParam("model", modelId);
			// The close callback leads to closedCallBack, which refreshes the list once the new
			// scheme form closes.
			param.setCloseCallBack(new CloseCallBack(this, "bar_new"));
			this.getView().showForm(param);
		}
	}

	private void toCopyScheme() {
		long modelId = getModelId();
		if (modelId == 0) {
			this.getView().showTipNotification( ResManager.loadKDString( "请先选择体系！",
					"EbDataUploadSchemeListPlugin_1",
					"epm-eb-formplugin",
					new Object[0] ) );
		} else {
			BillList list = this.getControl("billlistap");
			// 先判断是否选择了方案
			if (list.getSelectedRows().size() == 0) {
				this.getView().showTipNotification( ResManager.loadKDString( "请选择需要复制的方案。",
						"EbDataUploadSchemeListPlugin_2",
						"epm-eb-formplugin",
						new Object[0] ) );
				return;
			}

			if (list.getSelectedRows().size() > 1) {
				this.getView().showTipNotification( ResManager.loadKDString( "只能选择一条方案进行复制。",
						"EbDataUploadSchemeListPlugin_3",
						"epm-eb-formplugin",
						new Object[0] ) );
				return;
			}
			Long schemeId = (Long) list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			// The model passed on comes from the stored scheme itself, not from the cached model
			// id; both ids go as strings along with operationStatus "copy".
			DynamicObject dyo = (BusinessDataServiceHelper.loadSingle(schemeId, "eb_datauploadscheme"));

			BillShowParameter param = new BillShowParameter();
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setStatus(OperationStatus.ADDNEW);
			param.setFormId("eb_datauploadscheme");
			param.setCustomParam("model", String.valueOf(dyo.getLong("model.id")));
			param.setCustomParam("schemeId", String.valueOf(schemeId));
			param.setCustomParam("operationStatus","copy");
			param.setCloseCallBack(new CloseCallBack(this, BTN_COPYSCHEME));
			this.getView().showForm(param);
		}
	}

	private void toRemove() {
		long modelId = getModelId();
		if ( modelId == 0 ) {
			this.getView().showTipNotification( ResManager.loadKDString( "请先选择体系！",
					"EbDataUploadSchemeListPlugin_1",
					"epm-eb-formplugin",
					new Object[0] ) );
		} else {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();

			if ( rows.size() < 1 ) {
				this.getView().showTipNotification( ResManager.loadKDString( "请选择记录进行删除。",
						"EbDataUploadSchemeListPlugin_4",
						"epm-eb-formplugin",
						new Object[0] ) );
			} else {
				// Nothing is deleted here; confirmCallBack does the delete when the user answers
				// with the BTN_REMOVE callback id.
				this.getView().showConfirm( ResManager.loadKDString( "确认删除所选择的记录吗?",
						"EbDataUploadSchemeListPlugin_5",
						"epm-eb-formplugin",
						new Object[0] ),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener( BTN_REMOVE, this ) );
			}

		}
	}

	private void toUploadLogs() {
		long modelId = getModelId();
		if ( modelId == 0 ) {
			this.getView().showTipNotification( ResManager.loadKDString( "请先选择体系！",
					"EbDataUploadSchemeListPlugin_1",
					"epm-eb-formplugin",
					new Object[0] ) );
		} else {
			ListShowParameter param = new ListShowParameter();
			param.getOpenStyle().setShowType( ShowType.MainNewTabPage );
			param.setFormId("eb_datauploadloglist");
			//多个页面和各自列表数据加载相关的数据，均作为子页面参数传递
			param.setPageId( param.getBillFormId() + getModelId() + "_" + this.getView().getPageId());
			param.setCustomParam("model",modelId);
			IFormView parentView = getView().getParentView();
			// Uses an empty parent page id when this view has no parent.
			param.setParentPageId( parentView ==  null ? "" : parentView.getPageId() );
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setCloseCallBack(new CloseCallBack(this, BTN_UPLOADLOGS));
			this.getView().showForm(param);
		}
	}

	private void toDataUpload() {
		long modelId = getModelId();
		BillList list = this.getControl("billlistap");
		if ( modelId == 0 ) {
			this.getView().showTipNotification( ResManager.loadKDString( "请先选择体系！",
					"EbDataUploadSchemeListPlugin_1",
					"epm-eb-formplugin",
					new Object[0] ) );
		} else {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();

			if (rows.size() < 1) {
				this.getView().showTipNotification( ResManager.loadKDString( "请至少选择一条启用状态的方案。",
						"EbDataUploadSchemeListPlugin_6",
						"epm-eb-formplugin",
						new Object[0] ));
			} else {
				List<Long> schemeIds = new ArrayList<>(10);
				// Ids are collected in selection order, and that order is kept when the enabled
				// schemes are filtered below.
				for ( ListSelectedRow row : rows ) {
					schemeIds.add(IDUtils.toLong(row.getPrimaryKeyValue()));
				}
				DynamicObject[] schemeArry = BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]), (BusinessDataServiceHelper.newDynamicObject("eb_datauploadscheme").getDataEntityType()));
				Map<Long, DynamicObject> schemeMap = Stream.of(schemeArry).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
				List<DynamicObject> schemes = new ArrayList<>(10);
				// Keeps only schemes whose enable value is "1". For example, three selected
				// schemes with enable 1, 0 and 1 pass two schemes to the upload form; if none
				// pass, the tip is shown again.
				for (Long s : schemeIds) {
					String enable = schemeMap.get(s).getString("enable");
					if ("1".equals(enable)) {
						schemes.add(schemeMap.get(s));
					}
				}
				if (schemes.size() == 0) {
					this.getView().showTipNotification( ResManager.loadKDString( "请至少选择一条启用状态的方案。",
							"EbDataUploadSchemeListPlugin_6",
							"epm-eb-formplugin",
							new Object[0] ) );
				} else {
					// The chosen schemes are serialized to Base64 and passed to the modal upload
					// form as one custom parameter.
					String uploadSchemes = SerializationUtils.serializeToBase64(schemes);
					FormShowParameter param = new FormShowParameter();
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.setFormId("eb_datamoreupload");
					param.setCustomParam("model", getModelId());
					param.setCustomParam("uploadschemes", uploadSchemes);
					param.setCloseCallBack(new CloseCallBack(this, BTN_DATAUPLOAD));
					this.getView().showForm(param);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack( event );
		String callBackId = event.getCallBackId();
		// getModelId is read before the result is checked, so an empty cache throws even for a
		// Cancel answer.
		Long model = getModelId();
		// Acts only when the user answers Yes to the remove confirmation; any other answer or
		// callback id does nothing.
		if ( MessageBoxResult.Yes.getValue() == event.getResult().getValue() ) {
			if ( BTN_REMOVE.equals( callBackId ) ) {
				BillList billList = this.getControl("billlistap");
				ListSelectedRowCollection rows = billList.getSelectedRows();
				List<String> selectNumbers = new ArrayList<>(rows.size());
				StringBuilder sb = new StringBuilder();

				List<String> deleteid = new ArrayList<>(rows.size());
				for ( ListSelectedRow row : rows ) {
					selectNumbers.add(row.getNumber());
					deleteid.add(row.getPrimaryKeyValue().toString());
				}
				// Returns the selected numbers that already have upload logs in this model; those
				// schemes are taken out of the delete.
				Set<String> numbers = instance.querySchemeLogByNumbers(selectNumbers, model);
				DynamicObjectCollection schemeListByModel = instance.getSchemeListByModel(model);
				Map<String, DynamicObject> map = new HashMap<>(16);
				// Maps each scheme number in the model to its row, so a logged number can be
				// turned back into the id string in deleteid.
				schemeListByModel.forEach(e -> map.put(e.getString("number"), e));
				if ( numbers != null && numbers.size() > 0 ) {
					sb.append(ResManager.loadKDString("删除失败，方案编码：",
							"EbDataUploadSchemeListPlugin_7",
							"epm-eb-formplugin",
							new Object[0]));
					int i = 0;

					// Removes each logged scheme's id from deleteid and lists the numbers joined
					// by commas with no trailing comma. For example, numbers A and B give "A,B"
					// between the two message parts.
					for (String number : numbers) {
						String id = map.get(number).getString("id");
						deleteid.remove( id);
						if (i == (numbers.size() - 1)) {
							sb.append( number );
						} else {
							sb.append(number).append(",");
						}
						i++;
					}
					sb.append( ResManager.loadKDString( "为已执行数据上传的方案。",
									"EbDataUploadSchemeListPlugin_8",
									"epm-eb-formplugin",
									new Object[0] ) );
				}
				// Deletes whatever is left in deleteid, even when some selected schemes were
				// skipped.
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("eb_datauploadscheme").getDataEntityType(), deleteid.toArray());

				// If any scheme was skipped, only the failure tip is shown and no log is written,
				// even though other schemes may have been deleted.
				if (sb != null && sb.length() > 0) {
					this.getView().showTipNotification( sb.toString() );
				} else {
					writeLog( ResManager.loadKDString( "删除", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0] ),
							ResManager.loadKDString( "体系内数据上传方案删除成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[0] ) );
					this.getView().showSuccessNotification( ResManager.loadKDString( "删除成功。",
							"EbDataUploadSchemeListPlugin_9",
							"epm-eb-formplugin",
							new Object[0] ) );
				}

				this.reFreshBillList();
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Runs for every child form opened with a close callback here (new, copy, logs, upload),
		// so the list always reloads after any of them closes.
		super.closedCallBack( closedCallBackEvent );
		//刷新当前列表
		this.reFreshBillList();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		boolean hasModel = false;
		List<QFilter> filters = e.getMergeQFilters();
		// Looks for a merged filter on the model property; without one, the list adds model = 0
		// and shows only schemes whose model is 0.
		for ( QFilter filter : filters ) {
			if (filter != null && filter.getProperty().equals("model")) {
				hasModel = true;
				break;
			}
		}
		if (! hasModel) {
			e.getQFilters().add(new QFilter("model", "=", 0L));
		}

		// Lists schemes with the highest id first.
		e.setOrderBy( "id desc" );
	}

	@Override
	public Long getModelId(){
		//获取pagecache中的体系id，如果没有则抛出异常
		String strModelId = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isNotEmpty(strModelId)) {
			// Long.valueOf throws NumberFormatException if the cached text is not a number.
			return Long.valueOf(strModelId);
		}
		throw new KDBizException( ResManager.loadKDString( "请先选择体系",
				"EbDataUploadSchemeListPlugin_10",
				"epm-eb-formplugin",
				new Object[0]) );
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Calls getModelId before any toolbar action, so an empty cache throws here first; the
		// admin mode check lets the close item through.
		AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(),getView(), Sets.newHashSet("close"));
	}
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args){
		// Cancels opening a scheme from its hyperlink when the admin mode check for the current
		// model returns true.
		if ( AdminModelUtil.checkAdminModeNeedResult( getModelId(),getView() )) {
			args.setCancel(true);
			return;
		}
		super.billListHyperLinkClick(args);
	}



}
