/*
 * Drives the list page of version-copy schemes, scoped to the scheme model chosen in the "model"
 * field. The list is filtered by that model id through setFilter and reFreshBillList. A custom
 * data provider fills each loaded page with comma-joined period and data-type names taken from the
 * schemes' entry rows. Toolbar buttons open the scheme, execute and record forms. beforeItemClick
 * validates execution and caches the chosen scheme id, which openCopyPage then reads during
 * itemClick. Deletion takes two requests: deleteData caches the selected ids and asks for
 * confirmation, and confirmCallBack reads them back, deletes the schemes and their member
 * references, logs the names and refreshes.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 版本复制方案
 *
 * */
public class VersionCopySchemeListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, SetFilterListener, CreateListDataProviderListener, CreateListColumnsListener {

	/**
	 * Fields loaded per scheme by getEntValueByIds: header fields plus four entry collections,
	 * each with its referenced field so that names such as period.name can be read from the loaded
	 * objects.
	 */
	private static final String SELECT_FILEDS = "id,schemetype,schemename,businessmodel,srcversion,tarversion,"
			+ "schemenum,model,"
			+ "ent_srctrial,ent_srctrial.srctrial,"
			+ "ent_tartrial,ent_tartrial.tartrial,"
			+ "ent_period,ent_period.period,"
			+ "ent_datatype,ent_datatype.datatype";

	/**
	 * Toolbar item keys matched in itemClick and beforeItemClick; they are also passed as
	 * close-callback action ids, and closedCallBack compares the literal "btn_execute" with the
	 * EXECUTE_COPY value.
	 */
	private static final String ADD = "btn_add";
	private static final String EXECUTE_COPY = "btn_execute";
	private static final String COPY_RECORD = "btn_copyrecord";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_DELETE = "btn_delete";
	/**
	 * Page-cache key that carries the scheme id from checkExecuteRule to openCopyPage, and also
	 * the custom-parameter name the execute form receives.
	 */
	private static final String SCHEME_ID = "pkid";

	@Override
	public void initialize() {
		super.initialize();
		// List-level listeners are attached here so the filter, data-provider and column hooks are
		// in place before the list builds its columns and loads data.
		BillList billList = this.getControl("billlistap");
		billList.addSetFilterListener(this);
		billList.addCreateListDataProviderListener(this);
		billList.addCreateListColumnsListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		// Picking a model goes through beforeF7Select, which narrows the selectable models.
		BasedataEdit model = (BasedataEdit) this.getControl("model");
		model.addBeforeF7SelectListener(this);
		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// When the admin-mode check asks to stop, the method returns before any scheme form is
		// opened.
		if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), getView())) return;
		super.hyperLinkClick(hyperLinkClickEvent);
		BillList billList = this.getControl("billlistap");
		// Loads the record for the focused row's primary key; only its id is used below.
		DynamicObject dyna = billList.getModel().loadReferenceData(billList.getEntityType(), billList.getFocusRowPkId());
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_versioncopyscheme");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCaption(ResManager.loadKDString("版本复制方案", "VersionCopySchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
		showParameter.setCustomParam("model", String.valueOf(getModelId()));
		showParameter.setShowTitle(true);
		// The clicked record's id is passed as "pkid" while the form opens in edit mode; the close
		// callback has an empty action id, so closedCallBack only refreshes the list.
		Object pkid = dyna.getLong("id");
		showParameter.setCustomParam("pkid", pkid);
		CloseCallBack closeCallBack = new CloseCallBack(this, "");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();

		// Compared case-insensitively. Any model change reloads the list so rows of the previous
		// model disappear, but the user's choice is saved only when the value is a DynamicObject.
		if ("MODEL".equalsIgnoreCase(propName)) {

			Object obj = this.getModel().getValue("model");
			if (obj instanceof DynamicObject) {
				Long modelId = ((DynamicObject) obj).getLong("id");
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			}

			reFreshBillList();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();
		if (Objects.equals("model", key)) {
			PluginUtils.setModelFilter(e,this.getView());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Takes the model id remembered for this user through UserSelectUtil; setting it fires
		// propertyChanged, and the list is refreshed here as well.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
		if (IDUtils.isNotNull(modelId)) {
			this.getModel().setValue("model", modelId);
			this.reFreshBillList();
			return;
		}
		// With no remembered model, getModelId returns 0, so the list is filtered by model 0 and
		// the user is asked to choose one.
		this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "VersionCopySchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The three form-opening buttons share openCopyPage, which branches on the key.
		if(Objects.equals(ADD, itemKey) || Objects.equals(EXECUTE_COPY, itemKey) || Objects.equals(COPY_RECORD, itemKey)){
			openCopyPage(itemKey);
		}else if (Objects.equals(BTN_REFRESH, itemKey)) {
			this.reFreshBillList();
		}else if(Objects.equals(BTN_DELETE,itemKey)){
			deleteData();
		}
	}

	/**
	 * 执行方案前校验
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Admin-mode check applies to every toolbar item except btn_close.
		AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_close"));
		String itemKey = evt.getItemKey();
		if (Objects.equals(EXECUTE_COPY, itemKey)) {
			// Runs before itemClick: it either cancels by throwing or caches the scheme id that
			// openCopyPage reads when itemClick opens the execute form.
			checkExecuteRule(evt);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Only the main list control gets the model filter and the descending id order.
		if(e.getSource() instanceof  BillList){
			BillList billList = (BillList) e.getSource();
			if("billlistap".equals(billList.getKey())){
				e.getCustomQFilters().add(this.getFilter());
				e.setOrderBy("id desc");
			}
		}
	}

	private QFilter getFilter() {
		// With the model field empty this compares against 0.
		QFilter qFilter = new QFilter("model", "=" , this.getModelId());
		return qFilter;
	}

	/**
	 *  刷新list列表
	 */
	private void reFreshBillList() {
		BillList billList = this.getControl("billlistap");
		// clearSelection drops rows selected under the previous filter, so delete and execute
		// never act on ids that are no longer shown.
		billList.setFilter(getFilter());
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public Long getModelId() {
		// 0 stands for "no model selected" and flows into every filter and form parameter built
		// from this method.
		Long modelId = 0L;
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (model != null) {
			modelId = model.getLong("id");
		}
		return modelId;
	}

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Redraws the entry whose row was just added so the new row becomes visible.
        this.getView().updateView(e.getEntryProp().getName());
    }

	private void deleteData(){
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// An empty selection ends the delete with a business exception before any query runs.
		if(selectedRows.size()<1){
			throw new KDBizException(ResManager.loadKDString("请选择需要删除的方案","VersionCopySchemeListPlugin_2","epm-eb-formplugin",new Object[0]));
		}
		List<Object> collect = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toList());

		QFilter qFilter=new QFilter("id", QCP.in,collect);
		// Any selected scheme with billstatus "1" blocks the whole delete. Its names are joined
		// into the message, for example two such schemes "a" and "b" give "a,b".
		qFilter.and("billstatus",QCP.equals,"1");
		DynamicObjectCollection shemenames = QueryServiceHelper.query("eb_versioncopyscheme", "schemename",
				new QFilter[]{qFilter});

		if(CollectionUtils.isNotEmpty(shemenames)){
			List<String> schemename = shemenames.stream().map(x -> x.getString("schemename")).collect(Collectors.toList());
			throw new KDBizException(ResManager.loadResFormat("方案%1已执行，不能删除", "VersionCopySchemeListPlugin_3", "epm-eb-formplugin",String.join(",",schemename)));
		}
		// The ids are serialized into the page cache because the confirmation answer arrives in a
		// later request handled by confirmCallBack.
		getPageCache().put("select", SerializationUtils.serializeToBase64(collect));

		this.getView().showConfirm(ResManager.loadKDString("确认要删除所选的方案吗？","VersionCopySchemeListPlugin_5","epm-eb-formplugin",new Object[0]),
				MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("delete_comfirm",this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		// Only a Yes answer to this callback id deletes anything.
		if("delete_comfirm".equals(key) && e.getResult().equals(MessageBoxResult.Yes)){
			String select = getPageCache().get("select");
			if(StringUtils.isNotEmpty(select)){
				List<Object> collect=(List<Object>) SerializationUtils.deSerializeFromBase64(select);
				QFilter qFilter=new QFilter("id", QCP.in,collect);
				// Names are read before the delete so they can still be written to the operation
				// log afterwards.
				DynamicObjectCollection shemenames = QueryServiceHelper.query("eb_versioncopyscheme", "schemename",
						new QFilter[]{qFilter});

				// Deletes the schemes first, then asks MemberQuoteService to drop VersionCopy-type
				// member references for the same ids.
				DeleteServiceHelper.delete("eb_versioncopyscheme", new QFilter[] { new QFilter("id", QCP.in, collect) });
				DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
						new Object[] { MemberQuoteResourceEnum.VersionCopy.getType(), new HashSet<Object>(collect) });
				// Clearing the cached ids makes any later confirmation with this callback id a
				// no-op until deleteData runs again.
				getPageCache().put("select",null);
				this.reFreshBillList();

				String opName = ResManager.loadKDString("删除成功", "VersionCopySchemeListPlugin_11", "epm-eb-formplugin", new Object[0]);
				this.getView().showSuccessNotification(opName);
				// The operation log entry is written only when scheme names were found before the
				// delete.
				if(CollectionUtils.isNotEmpty(shemenames)){
					List<String> schenename = shemenames.stream().map(x -> x.getString("schemename")).collect(Collectors.toList());
					String opDescription = ResManager.loadResFormat("方案名称:%1", "VersionCopySchemeListPlugin_12", "epm-eb-formplugin",String.join(",",schenename));
					OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(),this.getView().getFormShowParameter().getFormId() , opName, opDescription);
				}
			}

		}
	}

	/**
	 * 打开复制方案页面
	 *
	 * @param key
	 */
	private void openCopyPage(String key) {
		FormShowParameter showParameter = new FormShowParameter();

		// No "pkid" is passed for ADD, unlike the hyperlink path, so the scheme form gets no
		// record id.
		if (Objects.equals(ADD, key)) {
			showParameter.setFormId("eb_versioncopyscheme");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("版本复制方案", "VersionCopySchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
		} else if (Objects.equals(EXECUTE_COPY, key)) {
			showParameter.setFormId("eb_executeversioncopy");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("版本复制", "VersionCopySchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
			// Depends on checkExecuteRule having cached the id during beforeItemClick of the same
			// click.
			showParameter.setCustomParam(SCHEME_ID, Long.valueOf(this.getPageCache().get(SCHEME_ID)));
			showParameter.setCloseCallBack(new CloseCallBack(this, key));
			StyleCss css = new StyleCss();
			css.setWidth("650px");
			css.setHeight("565px");
			showParameter.getOpenStyle().setInlineStyleCss(css);

			//重置复制状态
			this.getPageCache().put(SCHEME_ID, null);
		} else if (Objects.equals(COPY_RECORD, key)) {
			showParameter.setFormId("eb_copyrecordlist");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCaption(ResManager.loadKDString("版本复制记录", "VersionCopySchemeListPlugin_7", "epm-eb-formplugin", new Object[0]));
		}

		// Replaces any callback set in a branch above. Both use the same key, so closedCallBack
		// receives the button key as the action id.
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		// Every opened form receives the model id as a string, for example "0" when no model is
		// chosen.
		showParameter.setCustomParam("model", String.valueOf(getModelId()));
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.setShowTitle(true);
		this.getView().showForm(showParameter);
	}

	/**
	 * 点击执行之前，校验是否勾选
	 *
	 * @param evt
	 */
	private void checkExecuteRule(BeforeItemClickEvent evt) {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Checks run in order. Any selected scheme of type "1" rejects the click; otherwise more
		// than one selected row rejects it. For example, selecting two type "0" schemes gives the
		// "choose one" error, so only a single scheme not of type "1" reaches the cache.
		if (selectedRows.size() > 0) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
			qFilter.and("schemetype", QCP.equals, "1");
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_versioncopyscheme", "id", qFilter.toArray());
			if (null != dynamicObject) {
				evt.setCancel(true);
				throw new KDBizException(ResManager.loadKDString("数据生效类型的方案请在版本数据生效界面执行复制","VersionCopySchemeListPlugin_8","epm-eb-formplugin",new Object[0]));
			} else if (selectedRows.size() > 1) {
				evt.setCancel(true);
				throw new KDBizException(ResManager.loadKDString("请选择一条版本复制方案执行复制", "VersionCopySchemeListPlugin_9", "epm-eb-formplugin", new Object[0]));
			}
			// Exactly one row is selected here, so index 0 is that scheme.
			this.getPageCache().put(SCHEME_ID, String.valueOf(primaryKeyValues[0]));
		} else {
			evt.setCancel(true);
			throw new KDBizException(ResManager.loadKDString("请选择需要执行的方案", "VersionCopySchemeListPlugin_10", "epm-eb-formplugin", new Object[0]));
		}

	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
		beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Gets the normal page for start and limit, then loads all schemes of that page in
                // one batch rather than querying row by row.
                DynamicObjectCollection allRows = super.getData(start, limit);

                List<Long> ids = allRows.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                DynamicObject[] entValueByIds = getEntValueByIds(ids);

                for (DynamicObject allRow : allRows) {
                    for (DynamicObject entValueById : entValueByIds) {
                        // Pairs each page row with its loaded scheme by comparing primitive long
                        // ids; a row with no loaded match keeps the provider's values.
                        if (allRow.getLong("id") == entValueById.getLong("id")) {
                            // Names of the referenced data types are joined with commas, for
                            // example entries named "x" and "y" give "x,y"; an empty entry gives
                            // an empty string.
                            List<String> ent_datatype = entValueById.getDynamicObjectCollection("ent_datatype").stream().map(x -> x.getString("datatype.name")).collect(Collectors.toList());
                            allRow.set("datatypeshow", String.join(",", ent_datatype));
                            List<String> ent_periodtype = entValueById.getDynamicObjectCollection("ent_period").stream().map(x -> x.getString("period.name")).collect(Collectors.toList());
                            allRow.set("periodshow", String.join(",",ent_periodtype));

							// 方案类型为0时不显示生效、失效日期
							String schemetype = entValueById.getString("schemetype");
							// Only schemetype "0" blanks both dates; every other type keeps them.
							if(StringUtils.equals(schemetype,"0")) {
								allRow.set("effectivedate",null);
								allRow.set("expirationdate",null);
							}
                        }
                    }
                }
                return allRows;
            }
        });
	}


    /**
     * 根据方案ids加载方案及其分录数据
     *
     * @param ids
     * @return
     */
    public DynamicObject[] getEntValueByIds(List ids) {
        // Uses a full load rather than a flat query, so each scheme's entries come back as nested
        // collections that getData can iterate.
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_versioncopyscheme", SELECT_FILEDS,
                qFilter.toArray());
        return dynamicObjects;
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Only the execute form's return data is read. "executesuccess" shows a success toast for
		// 5000 ms, any other non-null text is shown as an error, and null shows nothing.
		if ("btn_execute".equals(actionId)) {
			Object returnData = e.getReturnData();
			if (returnData != null) {
				String returnMsg = returnData.toString();
				if ("executesuccess".equals(returnMsg)) {
					this.getView().showSuccessNotification(ResManager.loadKDString("版本复制成功", "VersionCopyExecutePlugin_8", "epm-eb-formplugin", new Object[0]), 5000);
				} else {
					this.getView().showErrorNotification(returnMsg);
				}
			}
		}
		// The list is refreshed after any child form closes, including forms opened from add,
		// execute and the hyperlink.
		this.reFreshBillList();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Only delegates to the parent.
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		// In new-form mode, or when the model is a BG model, the business-model and org-view
		// columns are removed before the list is built.
		if (isNewEbForm() || ModelUtil.isBGModel(getModelId())) {
			List<IListColumn> listColumns = args.getListColumns();
			listColumns.removeIf(iListColumn -> "businessmodel.name".equals(iListColumn.getListFieldKey()));
			listColumns.removeIf(iListColumn -> "orgview.name".equals(iListColumn.getListFieldKey()));
		}
	}
}
