/*
 * Drives a list page of approval types that is always filtered to the currently selected model
 * (the "model" field). The list's filter listener, the explicit refreshes and the model-change
 * handler all filter on the same id, which getModelId reads from the field or from the page's
 * custom parameter. Toolbar buttons open the edit form or an import dialog, export the selected
 * rows to an Excel template, enable or disable them, or delete them after checks and a
 * confirmation. Enabling first checks that each type has a business model and a current-version
 * allocation range, then checks that the ranges do not overlap each other or ranges already
 * enabled. Child forms and confirm dialogs report back through closedCallBack and confirmCallBack,
 * keyed by action ids set when they are opened.
 */
package kd.epm.eb.formplugin.approveType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>审批类型</p>
 */
public class ApprovalTypeListPluginNew extends AbstractListPlugin implements BeforeF7SelectListener {
	/**
	 * Used to record template-parsing and export failures before they are rethrown as business
	 * exceptions.
	 */
	private static final Log log = LogFactory.getLog(ApprovalTypeListPluginNew.class);
	/**
	 * 体系
	 */
	private static final String MODEL = "model";
	/**
	 * 单据列表
	 */
	private static final String BILL_LIST_AP = "billlistap";

	@Override
	public void initialize() {
		super.initialize();
		// The hyperlink, set-filter and column-creation listeners must be attached to the bill
		// list here so the list applies the model filter on its own queries.
		BillList billList = this.getControl(BILL_LIST_AP);
		billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin as the F7 listener for the model field so beforeF7Select can limit
		// which models can be picked.
		this.addF7SelectListener(this, MODEL);
		this.addItemClickListeners("toolbarap");
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        // getModelId returns 0 when neither the model field nor the "model" custom parameter holds
        // a value, so the user's saved selection is the fallback.
        Long modelId = this.getModelId();
        if (modelId == 0) {
            modelId = ConvertUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false));
        }
		// If no model can be resolved, the user is prompted, but the list is still filtered below
		// using id 0.
		if(modelId==0){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ApprovalTypeListPluginNew_0", "epm-eb-formplugin"));
		}
		else{
			this.getModel().setValue(MODEL, modelId);
		}

        // Runs in both branches so the list is filtered, cleared of selection and reloaded for the
        // resolved model.
        this.modelChanged(modelId);
    }

    @Override
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
        super.addColumnKeysToHide4NewEb(colsToHide);
        // In the new layout the business model name column is hidden.
        colsToHide.add("bizmodel.name");
    }

    private void refreshBillList() {
    	// Re-reads the current model each time, so a refresh after a model change or a child-form
    	// close uses the latest value.
    	Long modelId = this.getModelId();
		this.modelChanged(modelId);
    }

	/**
	 * 根据体系过滤审批类型数据
	 *
	 * @param modelId
	 */
	private void modelChanged(Long modelId) {
		// Used by refreshes and on page creation. It applies the same model condition that
		// setFilter adds on each list query.
		BillList billList = this.getControl(BILL_LIST_AP);
		//根据体系过滤审批类型
		billList.setFilter(new QFilter(MODEL, "=", modelId));
		//清空选项
		billList.clearSelection();
		//刷新列表
		billList.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Runs on each list query, so paging and searches also stay within the selected model.
		e.addCustomQFilter(new QFilter(MODEL, "=", this.getModelId()));
	}

	//===========================登录+体系过滤 start============================
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();
		if (MODEL.equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			// Keeps any filters already on the base-data field. When it has none, a new list is
			// started so the model filter can still be added.
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>();
			}
			// Adds the model-permission filter from ModelUtil so the F7 picker lists only models
			// allowed for this view.
			qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

    @Override
    public Long getModelId() {
        long modelId;

        // The field value takes priority. The "model" custom parameter passed when the page was
        // opened is used only when the field is still empty.
        Object modelObj = getModel().getValue(MODEL);
        if (modelObj != null) {
            modelId = ((DynamicObject) modelObj).getLong("id");
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            modelId = ConvertUtils.toLong(formShowParameter.getCustomParam(MODEL));
        }

        return modelId;
    }


    //===========================登录+体系过滤 end============================
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey){
			case "btn_add":
				//新增
				this.openApprovalType(0L);
				break;
			case "btn_delete":
				//删除
				doDelete();
				break;
			case "btn_import":
				//引入
				this.openImportPage();
				break;
			case "btn_export":
				//导出
				exportData();
				break;
			case "btn_enable":
				//启用
				setEnable(true);
				break;
			case "btn_unable":
				//禁用
				setEnable(false);
				break;
			case "btn_refresh":
				//刷新
				refreshBillList();
				break;
			case "btn_update":
				// Calls the upgrade service with four null arguments and shows a notification
				// based on the returned result's success flag.
				UpgradeResult result = (UpgradeResult)DispatchServiceHelper.invokeBizService("epm", "eb", "ApproveTypeUpgradeService",
						"beforeExecuteSqlWithResult", new Object[]{null, null, null, null});
				if(result.isSuccess()){
					getView().showSuccessNotification(ResManager.loadKDString("升级成功","",""));
				}else{
					getView().showSuccessNotification(ResManager.loadKDString("升级失败","",""));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		super.hyperLinkClick(e);
		BillList billList = this.getControl(BILL_LIST_AP);
		// Uses the first selected row as the clicked record and opens it for editing by its
		// primary key.
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		this.openApprovalType(ConvertUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
	}
	/**
	 * 打开审批类型编辑页面
	 */
	private void openApprovalType(long approveTypeId) {
		FormShowParameter showParameter = new FormShowParameter();
		// The edit form opens in a new main tab. The model id is always passed, and pkId is passed
		// only for an existing record.
		showParameter.setFormId("eb_approvetype");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Long modelId = this.getModelId();
        showParameter.setCustomParam("model", modelId);

        // The "openApprovalType" action id makes closedCallBack refresh the list when the edit tab
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "openApprovalType"));
        if (approveTypeId != 0) {
            showParameter.setCustomParam("pkId", approveTypeId);
        }
		// The newEbForm flag is set if either the current view or the model is recognised as
		// new-layout.
		if (NewEbAppUtil.isNewEbForm(this.getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
			showParameter.setCustomParam("newEbForm", "true");
		}
        this.getView().showForm(showParameter);
    }
	/**
	 * 点击删除按钮时执行
	 */
	private void doDelete() {
		// checkBeforeDelete returns true to abort. The confirmation, and the actual delete in
		// confirmCallBack, happen only when it returns false.
		boolean check = checkBeforeDelete();
		if (check) {
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("是否确定删除选中的数据？", "ApprovalTypeListPluginNew_1", "epm-eb-formplugin"),
				MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("delete", this)
		);
	}

	/**
	 * 删除操作前置调用
	 *
	 * @return 是否中止删除
	 */
	private boolean checkBeforeDelete() {
		// Stops at the first failing check: empty selection, any enabled type, or any selected
		// type with an approval bill whose workflow is still running.
		BillList billList = this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin"));
			return true;
		}
		List<Object> pkIds = selectedRows.stream()
				.map(ListSelectedRow::getPrimaryKeyValue)
				.collect(Collectors.toList());
		//判断选中记录是否是启用状态
		QFilter qFilter=new QFilter("id", "in", pkIds);
		// Reads only the status column. One enabled row among the selected ids is enough to block
		// the whole delete.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_approvaltypeentity", "status", new QFilter[]{qFilter});
		for (DynamicObject dynamicObject : query){
			boolean enable = dynamicObject.getBoolean("status");
			if(enable){
				this.getView().showErrorNotification(ResManager.loadKDString("存在启用状态的审批类型，不允许删除。","ApprovalTypeListPluginNew_27", "epm-eb-formplugin"));
				return true;
			}
		}
		//判断选中的审批类型是否有正在审批中的记录
		qFilter = new QFilter("approvetype", "in", pkIds);
		// Only bills with status "B" (in audit, per the comment) are checked. Each of those is
		// then asked whether its workflow is still running.
		qFilter.and("billstatus", "=", "B");//查以审核中的单据
		DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id", new QFilter[]{qFilter});
		List<String> billIds = bills.stream().map(e -> e.getString("id")).collect(Collectors.toList());
		for (String billId : billIds) {
			boolean inProcess = WorkflowServiceHelper.inProcess(billId);
			if (inProcess) {
				this.getView().showErrorNotification(ResManager.loadKDString("已存在工作流审核单据，不允许删除。", "ApprovalTypeListPluginNew_17", "epm-eb-formplugin"));
				return true;
			}
		}
		return false;
	}

	/**
	 * 点击导入按钮时执行
	 */
	private void openImportPage() {
		// The import plugin receives the current model id through the custom parameters.
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put(MODEL, this.getModelId());
		String caption = ResManager.loadKDString("引入", "ApprovalTypeListPluginNew_2", "epm-eb-formplugin");
		String plugin = "kd.epm.eb.formplugin.approveType.ApproveTypeImportPlugin";
		String actionId = "importApproveType";
		// The "importApproveType" action id is the key closedCallBack uses to show the import
		// result.
		showImportPage(caption, plugin, actionId, customParams);
	}

	public void showImportPage(String caption, String plugin, String actionId, Map<String, Object> customParams) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epm_import");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(caption);
		// The plugins configured on the shared epm_import form are cleared, so the dialog runs
		// only the custom plugin added below.
		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		formConfig.getPlugins().clear();
		showParameter.setFormConfig(formConfig);
		showParameter.addCustPlugin(plugin);
		CloseCallBack callBack = new CloseCallBack(this, actionId);
		showParameter.setCustomParams(customParams);
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 点击导出按钮时执行
	 */
	private void exportData() {
		// Exports only the selected rows. An empty selection shows a tip and writes nothing.
		BillList billList = this.getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin"));
            return;
        }
        List<Object> pkIds = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        // Full objects are loaded, not queried, because the entry collections and the bizmodel and
        // template references are needed.
        DynamicObject[] approveTypes = BusinessDataServiceHelper.load(pkIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));
        //加载Excel模板获取excelSheet页
        Long modelId = this.getModelId();
		// The template used depends on the same new-layout test as openApprovalType. The new
		// layout's file has no business model columns.
		String path = "approveRelatTemplate/approveTypeImportTemplateNew.xlsx";
		boolean isNewEB = NewEbAppUtil.isNewEbForm(this.getView()) || NewEbAppUtil.isNewEbModel(modelId);
		if (isNewEB) {
			path = "approveRelatTemplate/approveTypeImportTemplateNew_bg.xlsx";
		}
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
            // A missing template resource becomes a business exception, which the outer catch
            // rethrows unchanged.
            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("获取模板信息失败，请联系管理员。", "ApprovalTypeListPluginNew_4", "epm-eb-formplugin"));
            }
            XSSFWorkbook workbook;
            try {
                workbook = new XSSFWorkbook(inputStream);
            } catch (Exception ex) {
            	log.error(ex);
                throw new KDBizException(ResManager.loadKDString("解析模板失败，请联系管理员。", "ApprovalTypeListPluginNew_5", "epm-eb-formplugin"));
            }
			// These two buffers are reused for both template lists and split-scheme lists of every
			// row. Each block empties them after trimming so values do not carry over.
			StringBuilder numberStr = new StringBuilder();//编码
			StringBuilder nameStr = new StringBuilder();//名称
            XSSFSheet sheet = workbook.getSheetAt(0);
            // The index is incremented before each write, so the first approval type lands on row
            // index 3 and each type takes one row.
            int rowIndex = 2;
            for (DynamicObject approveType : approveTypes) {
            	String name = approveType.getString("name");
            	String number = approveType.getString("number");
            	String bizName = approveType.getString("bizmodel.name");
            	String bizNumber = approveType.getString("bizmodel.number");
            	//审批类型状态
            	boolean status = approveType.getBoolean("status");
            	//审批类型状态名称
            	String statusName = status ? ResManager.loadKDString("启用", "ApprovalTypeListPluginNew_7", "epm-eb-formplugin") : ResManager.loadKDString("禁用", "ApprovalTypeListPluginNew_6", "epm-eb-formplugin");
            	//审批分录数据
            	String type = approveType.getString("audit_type");
            	//获取当前版本号  过滤数据  查询模板编码和编码信息
    			long curVersion = approveType.getLong("curdataversion");
    			// Only entries of the current data version and audit type are exported, as
    			// filtered by ApproveTypeUtils.
    			DynamicObjectCollection entryEntity = approveType.getDynamicObjectCollection("entryentity");
    			List<DynamicObject> filterRecords = ApproveTypeUtils.getInstance().filterCurVersionData(entryEntity, curVersion, type);
    			for (DynamicObject entry : filterRecords) {
    				String tempNumber = entry.getString("template.number");
					String tempName = entry.getString("template.name");
					numberStr.append(tempNumber).append(",");
					nameStr.append(tempName).append(",");
    			}
    			String tempNumbers = "";//模板编码
    			String tempNames = "";//模板名称
    			if (StringUtils.isNotEmpty(numberStr.toString())) {
    				// Drops the trailing comma, e.g. "T01,T02," becomes "T01,T02". Both buffers
    				// get one item per entry, so they are trimmed together.
    				tempNumbers = numberStr.substring(0, numberStr.length()-1);
    				tempNames = nameStr.substring(0, nameStr.length()-1);
    				numberStr.setLength(0);
        			nameStr.setLength(0);
    			}
    			//拆分到中心
    			boolean centralSplitStatus = approveType.getBoolean("centralsplit");
    			// The labels are loaded under the same resource keys used for the status labels
    			// above.
    			String centralSplitStatusName = centralSplitStatus ? ResManager.loadKDString("是", "ApprovalTypeListPluginNew_7", "epm-eb-formplugin") : ResManager.loadKDString("否", "ApprovalTypeListPluginNew_6", "epm-eb-formplugin");
        		DynamicObjectCollection centralEntityColl = approveType.getDynamicObjectCollection("entryentity_relation");//获取拆分到中心的信息
        		for (DynamicObject entry : centralEntityColl) {
        			String schemaNumber = entry.getString("centralschema.number");
        			String schemaName = entry.getString("centralschema.name");
        			numberStr.append(schemaNumber).append(",");
					nameStr.append(schemaName).append(",");
        		}
        		String schemaNumbers = "";//方案编码
    			String schemaNames = "";//方案名称
    			if (StringUtils.isNotEmpty(numberStr.toString())) {
    				// Same trimming as for templates, applied to the split-to-center scheme
    				// numbers and names.
    				schemaNumbers = numberStr.substring(0, numberStr.length()-1);
    				schemaNames = nameStr.substring(0, nameStr.length()-1);
    				numberStr.setLength(0);
        			nameStr.setLength(0);
    			}
				rowIndex++;
                ExcelHelper.setCellValue(sheet, null, rowIndex, 0, number);//编码
                ExcelHelper.setCellValue(sheet, null, rowIndex, 1, name);//名称
				// Old layout uses columns 0–9 with business model number and name at 2–3. The new
				// layout omits those two, so every later column shifts left by two (e.g. template
				// numbers at 4 become 2).
				if (!isNewEB) {
					ExcelHelper.setCellValue(sheet, null, rowIndex, 2, bizNumber);//业务模型编码
					ExcelHelper.setCellValue(sheet, null, rowIndex, 3, bizName);//业务模型名称
				}
				ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 2 : 4, tempNumbers);//模板编码
                ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 3 : 5, tempNames);//模板名称
                ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 4 : 6, statusName);//状态
				ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 5 : 7, centralSplitStatusName);//拆分到中心
				ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 6 : 8, schemaNumbers);//拆分到中心方案编码
                ExcelHelper.setCellValue(sheet, null, rowIndex, isNewEB ? 7 : 9, schemaNames);//拆分到中心方案名称
            }
            // The second sheet lists every template in the current model, starting at row index 1
            // in columns 2 (number) and 3 (name).
            XSSFSheet tempSheet = workbook.getSheetAt(1);
            //查询选择的体系下的审批模板
            QFilter qFilter = new QFilter("model", "=", modelId);
            DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
	                "number, name", new QFilter[]{qFilter});
	        rowIndex = 1;
	        for(DynamicObject template : templates){
	            ExcelHelper.setCellValue(tempSheet, null, rowIndex, 2, template.getString("number"));
	            ExcelHelper.setCellValue(tempSheet, null, rowIndex++, 3, template.getString("name"));
	        }
            String fileName = ResManager.loadKDString("审批类型导出数据", "ApprovalTypeListPluginNew_8", "epm-eb-formplugin");
            String url;
            try {
                // Writes the workbook to a file and returns a download URL. An IO failure is
                // logged and turned into a business exception.
                url = ImportAndExportUtil.writeFile(workbook, fileName);
            } catch (IOException ex) {
            	log.error(ex);
                throw new KDBizException(ResManager.loadKDString("导出数据失败，请联系管理员", "ApprovalTypeListPluginNew_26", "epm-eb-formplugin"));
            }
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
                // The client is told to download only when a non-empty URL comes back.
                clientProxy.addAction("download", url);
            }
        } catch (Exception ex) {
            // Business exceptions already carry a user-facing message, so they pass through.
            // Anything else is logged and wrapped in a generic export error.
            if(ex instanceof KDBizException){
                throw  ex;
            }
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString("导出数据失败，请联系管理员", "ApprovalTypeListPluginNew_26", "epm-eb-formplugin"));
        } finally {
            // The template stream is closed whether or not the export succeeds. A failure to close
            // is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                	log.error(e);
                }
            }
        }
	}

	/**
	 * 根据选择的数据、启用/禁用标识 设置审批类型
	 *
	 * @param enable 启用/禁用标识
	 */
	private void setEnable(boolean enable) {
		// Disabling only sets status "0" on every selected type. Enabling validates each type and
		// builds an allocation record per business model before anything is saved.
		BillList billList = this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ApprovalTypeListPluginNew_16", "epm-eb-formplugin"));
			return;
		}
		Object[] pkArray = selectedRows.stream()
				.map(ListSelectedRow::getPrimaryKeyValue).toArray();
		DynamicObject[] approveTypes = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eb_approvaltypeentity"));
		List<String> noBusiness = new ArrayList<>(16);
		List<String> noAllocateRecord = new ArrayList<>(16);
		// Condition for allocated records (status "1") within the current model. It is handed to
		// the record builders and to the DB lookup of already-enabled ranges.
		QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
		qFilter.and("status", "=", "1");//已分配的记录
		// key-分配的业务模型id  value-分配记录
		Map<Long, List<AllocateRecord>> toModifyRecords = new HashMap<>(16);
		// One ApproveBaseType per audit type string is cached so it is built once per batch.
		Map<String, ApproveBaseType> approveTypeMap = new HashMap<>(16);
		Set<Long> toQueryTemplates = new HashSet<>(16);
		Set<Long> toQueryEntities = new HashSet<>(16);
		for (DynamicObject approveType : approveTypes) {
			if (!enable) {
				// Disabling skips all checks, so for a disable every collection below stays empty
				// and the flow goes straight to save.
				approveType.set("status", "0");
			} else {
				DynamicObject bizModel = approveType.getDynamicObject("bizmodel");
				if (bizModel == null) {
					noBusiness.add(approveType.getString("name"));
				} else {
					boolean status = approveType.getBoolean("status");
					// Types that are already enabled are left as they are, so they add no records
					// and still go to save unchanged.
					if (!status) {
						DynamicObjectCollection entryEntity = approveType.getDynamicObjectCollection("entryentity");
						String audit_type = approveType.getString("audit_type");
						long dataVersion = approveType.getLong("curdataversion");
						List<DynamicObject> entryRows = ApproveTypeUtils.getInstance().filterCurVersionData(entryEntity, dataVersion, audit_type);
						// A type without current-version entries has no approval range and is
						// reported by name.
						if (entryRows.size() == 0) {
							noAllocateRecord.add(approveType.getString("name"));
						} else if (noBusiness.size() == 0 && noAllocateRecord.size() == 0) {
							ApproveBaseType type = approveTypeMap.computeIfAbsent(audit_type, k -> ApproveTypeUtils.getInstance().getApproveType(audit_type, null, null));
							AllocateRecord allocateRecord = type.buildHasAllocateRecords(entryRows, toQueryTemplates, toQueryEntities, qFilter);
							// If the built record is empty, the type is treated the same as one
							// with no entries. Otherwise it is queued under its business model and
							// marked enabled in memory only.
							if (type.isRecordEmpty(allocateRecord)) {
								noAllocateRecord.add(approveType.getString("name"));
							} else {
								List<AllocateRecord> records = toModifyRecords.computeIfAbsent(bizModel.getLong("id"), k -> new ArrayList<>(16));
								records.add(allocateRecord);
								approveType.set("status", "1");
							}
						}
					}
				}
			}
		}
		// The template and entity ids collected while building records are passed with the shared
		// filter to ApproveBaseType.
		ApproveBaseType baseType = new ApproveBaseType(this.getView(), this.getModel());
		baseType.addTemplateQFilter(qFilter, toQueryTemplates);
		baseType.addEntityQFilter(toQueryEntities, qFilter);
		//启用时，查询的是当前体系下的业务模型
		if (noBusiness.size() != 0) {
			// A missing business model is reported first and takes precedence over missing-range
			// errors. In that case nothing is saved.
			this.getView().showErrorNotification(ResManager.loadKDString("启用失败，审批类型【%s】未关联业务模型",
					"ApprovalTypeListPluginNew_10", "epm-eb-formplugin",
					String.join(",", noBusiness)));
		} else {
			if (noAllocateRecord.size() == 0) {
				//查看要启用的数据范围是否有大范围=小范围的互相包含
				Set<String> conflictTypeList = new HashSet<>(16);
				boolean toEnableConflict = false;
				// For each business model, the pending records are compared with each other and
				// then with records of already-enabled types.
				for (Map.Entry<Long, List<AllocateRecord>> toModifyRecord : toModifyRecords.entrySet()) {
					if (toEnableConflict) {
						break;
					}
					//分配的业务模型id
					Long bizModelId = toModifyRecord.getKey();
					//查出来的templateId和bizmodel都相同，但是其他的审批类型的数据 组装成
					//这是数据库里已经有的启用的审批类型数据
					QFilter qf = new QFilter("bizmodel", "=", bizModelId);
					// The selected types are excluded so the DB side contains only other types'
					// allocated records, combined with the model and status condition.
					qf.and("id", "not in", Arrays.asList(pkArray)); //排除当前被选中的数据
					AllocateRecord allocatedRecordFromDB = ApproveTypeUtils.getInstance().
							buildAllocatedRecordFromDB(qf.and(qFilter));
					List<AllocateRecord> records = toModifyRecord.getValue();
					// Pairwise check over records i<j. Only the first template detail of each
					// record is compared. For example, templates [1,2] and [2,3] share 2, which is
					// a conflict.
					for (int i = 0; i < records.size(); i++) {
						AllocateRecord record = records.get(i);
						//先根据模板编码来判断 是否存在包含关系
						List<Long> templates = getTemplatesFromRecord(record);
						// Records with no template ids are skipped in both roles of the pairwise
						// check and in the DB check.
						if (templates == null) {
							continue;
						}
						for (int j = i + 1; j < records.size(); j++) {
							AllocateRecord _record = records.get(j);
							List<Long> _templates = getTemplatesFromRecord(_record);
							if (_templates == null) {
								continue;
							}
							toEnableConflict = CollectionUtils.containsAny(templates, _templates);
							if (toEnableConflict) {
								break;
							}
						}
						if (toEnableConflict) {
							break;
						}
						// 判断启用的数据是否与已启用的数据冲突
						ApproveTypeUtils.getInstance().checkRecordConflict(record, allocatedRecordFromDB, conflictTypeList, getModelId(),0L);
					}
				}
				// A conflict among the pending records is reported before DB conflicts. In both
				// cases the method returns without saving.
				if (toEnableConflict) {
					this.getView().showErrorNotification(ResManager.loadKDString("启用失败，待启用的记录存在冲突。", "ApprovalTypeListPluginNew_19", "epm-eb-formplugin"));
					return;
				}
				if (conflictTypeList.size() != 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("启用失败，待启用的记录与审批类型【%s】中的已分配记录冲突。",
							"ApprovalTypeListPluginNew_18", "epm-eb-formplugin",
							String.join("; ", conflictTypeList)));
					return;
				}
				// 保存
				Set<String> numbers = Arrays.stream(approveTypes)
						.map(e -> e.getString("number"))
						.collect(Collectors.toSet());
				String opName = ResManager.loadKDString("启用", "ApprovalTypeListPluginNew_20", "epm-eb-formplugin");
				String opDesc = ResManager.loadResFormat("编码%1，启用成功", "ApprovalTypeListPluginNew_21", "epm-eb-formplugin", String.join("、", numbers));
				// Saves every selected object, whatever status it ended with in memory.
				SaveServiceHelper.save(approveTypes);
				if (enable) {
					this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ApprovalTypeListPluginNew_12", "epm-eb-formplugin"));
				} else {
					this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ApprovalTypeListPluginNew_13", "epm-eb-formplugin"));
					opName = ResManager.loadKDString("禁用", "ApprovalTypeListPluginNew_22", "epm-eb-formplugin");
					opDesc = ResManager.loadResFormat("编码%1，禁用成功", "ApprovalTypeListPluginNew_23", "epm-eb-formplugin", String.join("、", numbers));
				}
				// Writes the enable or disable operation log, then reloads the list so the new
				// statuses show.
				writeLog(opName, opDesc);
				refreshBillList();
			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("启用失败，审批类型【%s】不存在审批范围", "ApprovalTypeListPluginNew_11", "epm-eb-formplugin",
								String.join(",", noAllocateRecord)));
			}
		}
	}

	/**
	 * Returns the template ids of the record's first template detail. It returns null when there
	 * are no details or no templates, and callers take null to mean nothing to compare.
	 */
	private List<Long> getTemplatesFromRecord(AllocateRecord record) {
		List<AllocateDetailRecord> templateRecords = record.getTemplateRecords();
		if (templateRecords == null || templateRecords.size() == 0) {
			return null;
		}
		AllocateDetailRecord allocateDetailRecord = templateRecords.get(0);
		List<Long> templates = allocateDetailRecord.getTemplates();
		return (templates == null || templates.size() == 0) ? null : templates;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// The edit form always triggers a refresh when closed. The import dialog triggers one only
		// when it returns the string "successful".
		if ("openApprovalType".equals(actionId)) {
			this.refreshBillList();
		} else if ("importApproveType".equals(actionId)) {
			Object returnData = event.getReturnData();
			if (returnData != null && "successful".equals(returnData.toString())) {
				this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ApprovalTypeListPluginNew_14", "epm-eb-formplugin"));
				this.refreshBillList();
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Cancelling the confirmation leaves the data unchanged.
		if (MessageBoxResult.Cancel == event.getResult()) {
			return;
		}
		String callBackId = event.getCallBackId();
		if ("delete".equals(callBackId)) {
			BillList billList = this.getControl(BILL_LIST_AP);
	        // The selection is read again at confirm time and must be read before refreshBillList,
	        // which clears the selection.
	        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
	        List<Object> pkIds = selectedRows.stream()
	                .map(ListSelectedRow::getPrimaryKeyValue)
	                .collect(Collectors.toList());
	        //执行删除
	        QFilter qFilter = new QFilter("id", "in", pkIds);
	        // Deletes the types by id in one call. The checks in checkBeforeDelete ran when the
	        // button was clicked, not here.
	        DeleteServiceHelper.delete("eb_approvaltypeentity", new QFilter[]{qFilter});
	        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ApprovalTypeListPluginNew_15", "epm-eb-formplugin"));
	        //刷新列表
	        this.refreshBillList();
	        Set<Long> deleteIds = pkIds.stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
	        // The member reference records kept for these approval types are removed through
	        // MemberQuoteService, keyed by the approve-type resource type and the deleted ids as
	        // longs.
	        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
					"delete", new Object[]{MemberQuoteResourceEnum.APPROVE_TYPE.getType(), deleteIds});
			Set<String> numbers = selectedRows.stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet());
			writeLog(ResManager.loadKDString("删除", "ApprovalTypeListPluginNew_24", "epm-eb-formplugin"),
					ResManager.loadResFormat("编码%1, 删除成功", "ApprovalTypeListPluginNew_25", "epm-eb-formplugin", String.join("、", numbers)));
		}
	}

	//体系变更时刷新列表，不允许清空体系
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		// Only the first change set is read.
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		String name = property.getName();
        if (MODEL.equals(name)) {
            // The model may not be cleared: an empty value is replaced with the previous one.
            if (newValue == null) {
                this.getModel().setValue(MODEL, oldValue);
            } else {
                // The new model is saved as the user's selection and the list is filtered to it.
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), ((DynamicObject) newValue).getLong("id"));
                refreshBillList();
            }
        }
	}
}
