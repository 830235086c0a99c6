package kd.epm.eb.formplugin.reportscheme;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener,
        AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,MainPage,ApproveBillEditSupport {

    private String getAppId() {
        return this.getRptPluginCommonLogic().getAppId();
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
    	
    	// Forms opened from an excel source never show the check panel. Neither the close message
    	// nor the float is sent.
    	if("excel".equals(getView().getPageCache().get("sourceFrom"))) {
    		return;
    	}
    	
        // 查询勾稽检查报告，没有则关闭勾稽页签
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        // A null or empty query result closes the check tab on the preparation page instead of
        // opening the sketch form.
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            // 关闭
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_examine_report_sketch", "closeTab");
            sendMsg(getView(), commandParam);
        } else {
            if (this.getReportProcessPlugin() == null) {
                return;
            }
            // 打开浮窗
            //加载当前浮窗属于哪一个plugin...
            getPageCache().put("currentFloatId", this.getReportProcessPlugin().getProcessId().toString());
            // 缓存报表id
            getPageCache().put(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId(), SerializationUtils.toJsonString(reportIds));

            IFormView plugin1 = this.getView();
            if (plugin1 == null) {
                return;
            }
            getView().setVisible(true, "eb_dimcontentpanel");
             //记录状态
            getPageCache().put("isExamineVisible", "true");

            FormShowParameter showParameter = new FormShowParameter();
            // Resets "pagePool" to an empty map before a page id is requested for the sketch form.
            this.setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = this.getPageIdAndCache(this.getPageCache(), "eb_examine_report_sketch");

            // In-container display targets the "designer" control. Any other show type gets the
            // "examineFloatClose" callback instead.
            if (showType == ShowType.InContainer) {
                showParameter.getOpenStyle().setTargetKey("designer");
            } else {
                showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            }
            // 关闭旧页面，以刷新界面
            this.beforeShowDesigner(pageId, false);
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("reportProcessIds", SerializationUtils.toJsonString(reportIds));
            showParameter.setFormId("eb_examine_report_sketch");
            showParameter.getOpenStyle().setShowType(showType);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Closes the float view whose page id is stored under "floatDesignerPageId" before a new form
     * opens, so duplicates are not stacked. "isNoExecuteShowInDesigner" is set before the close
     * and removed only after sendFormAction, so close handlers running in between can tell the
     * close was triggered from here. Only float forms record their page id.
     */
    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        // 防止重复创建

        IFormView oldView = this.getView().getView(this.getCache("floatDesignerPageId"));
        if (oldView != null) {
            this.setCache("isNoExecuteShowInDesigner", "1");
            oldView.close();
            this.getView().sendFormAction(oldView);
            this.clearCache("isNoExecuteShowInDesigner");
        }
        if (isFloatForm) {
            this.setCache("floatDesignerPageId", pageId);
        }
    }

    // 表单缓存
    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        this.getPageCache().put(cacheKey, cacheValue);
    }

    /**
     * 刷新报表
     */
    private void refreshReport() {

        // Nothing is refreshed when no report tab is selected.
        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo != null) {
            updateReportTabStatus();

            fireReportTabSelectedEvent(tabInfo.getTabKey());

            if (this.getRptPluginCommonLogic().isApproveBill()) {
                List<String> cacheAuditList = this.getRptPluginCommonLogic().getCacheAuditList();
                // For approve bills, save is shown again only if the current report id is in the
                // cached audit list.
                if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                    getView().setVisible(true, "save");
                }
            }
        }
    }

    /**
     * 移除和前端的关联关系
     */
    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        // The dimension and member relation caches are keyed by the current report process id, so
        // they are cleared for that report only.
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId); //将缓存关系清除
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
        getView().getPageCache().remove("approveAdjust");
    }

    private void importBatchData(ReportImportTypeEnum importTypeEnum){
        // Batch and other non-single imports need an organisation node selected on the left.
        // Otherwise nothing opens.
        if(importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()){
            return;
        }
        // "nopagemumber" is the setting key exactly as read. When the setting is absent, false
        // applies.
        Boolean nopagenumber = (Boolean) CommonUtils.getParamSetting(this.getModelId(), Arrays.asList(20L,23L),"nopagemumber",() -> false);
        long leftCurrentEntityId = getLeftCurrentEntityId();
        // When the template is exported without page dimensions, batch import is allowed only on
        // leaf entity members. An entity that is not found is let through.
        if(importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber){
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), leftCurrentEntityId);
            if(member != null && !member.isLeaf()){
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，只能选择明细组织导入。", "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "bgm_importdata";
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("modelId", getModelId());
        if(importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE){
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", this.getCurrentReportProcessId());
            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            // A single import needs the current template record. Without it, a tip is shown and
            // the form does not open.
            if(templateDynamicObj == null){
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            
            ITemplateModel templateModel = this.getTemplateModel();
            // Without a template model, no default page members or data unit are passed, but the
            // import form still opens.
            if(templateModel != null) {
            	Map<String, Long> dimNumIdMap = new HashMap<>(16);
            	Map<String, String> currentDefaultPageDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel,dimNumIdMap);
            	formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));
                
                // 设置缺省数据单位
                String currentDataUnitKey = this.getCurrentDataUnitKey();
                if(StringUtils.isNotBlank(currentDataUnitKey)) {
                	// Only the last character of the cached key is passed as the unit. For
                	// example, "abc2" gives "2". A blank key falls back to the template's own data
                	// unit.
                	String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                	formShowParameter.setCustomParam("currentDataUnit", changeunit);
                }else if(templateModel.getTemplateBaseInfo() != null) {
                	formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            
            
        }else{
            // Non-single imports pass the scheme assign id as "taskprocessId" instead of the
            // process id.
            formShowParameter.setCustomParam("taskprocessId", getCurrentSchemeAssignId());
        }
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId());
        formShowParameter.setCustomParam("bizRange", this.getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"));
        
        // The form config is taken from the metadata cache and attached to the parameter before
        // showing.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
    	formShowParameter.setFormConfig(formConfig);
    	
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    private Long getTemplateId(){
        // The template id is read from the "current_rpt" page cache entry.
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj(){
        Long templateId = getTemplateId();
        if(IDUtils.isEmptyLong(templateId)){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel(){
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
        if(templateDynamicObj == null){
            return null;
        }
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId(){
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    private Long getProcessId(){
        return IDUtils.toLong(this.getPageCache().get("current_processid"));
    }

    private IModelCacheHelper modelCacheHelper = null;

    private IModelCacheHelper getModelCacheHelper(){
        Long modelId = getModelId();
        if(IDUtils.isEmptyLong(modelId)){
            return null;
        }
        if(modelCacheHelper == null){
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    private Long getCurrentReportProcessId(){
        return IDUtils.toLong(this.getPageCache().get("current_report_id"));
    }

    /**
     * Returns an empty string when there is no current report process or its record cannot be
     * loaded.
     */
    private String getExportDataEntityName(){
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if(IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if(reportProcessObj == null){
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    /**
     * Same fallback as the entity name: an empty string when the id or the record is missing.
     */
    private String getExportDataVersionName(){
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if(IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if(reportProcessObj == null){
            return "";
        }
        return reportProcessObj.getString("version.name");
    }
    
    //缓存数据单位
    private void cacheCurrentDataUnitKey(String dataUnitKey) {
    	// The key is spelled "currrentDataUnitKey" here and in the getter. Both must stay
    	// identical or the unit is silently lost.
    	getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }
    
    // 获取数据单位
    private String getCurrentDataUnitKey() {
    	return this.getPageCache().get("currrentDataUnitKey");
    }
    
    /**
     * The display type is cached per report process id. When no entry exists or no enum index
     * matches, the display type is NAME. A non-numeric entry throws NumberFormatException.
     */
    private MemberDisplayTypeEnum getShowDimType() {
         String str = getPageCache().get("MemberDisplayType" + this.getCurrentReportProcessId());
         if (str != null){
             int i = Integer.parseInt(str);
             for(MemberDisplayTypeEnum value:MemberDisplayTypeEnum.values()){
                 if(value.index == i)
                     return value;
             }
         }
         return MemberDisplayTypeEnum.NAME;
    }

    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", this.getTemplateId());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("processId", this.getProcessId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", this.getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", this.getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin") : ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin"));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());
        MemberDisplayTypeEnum showDimType = this.getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);
        // Without a template model, the export form is not shown and all parameters set so far are
        // discarded.
        ITemplateModel templateModel = getTemplateModel();
        if(templateModel == null){
            return;
        }
        
        // 设置缺省数据单位
        String currentDataUnitKey = this.getCurrentDataUnitKey();
        if(StringUtils.isNotBlank(currentDataUnitKey)) {
        	// Same rule as for import: the last character of the cached key, otherwise the
        	// template's data unit.
        	String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
        	formShowParameter.setCustomParam("dataUnit", changeunit);
        }else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(this.getCurrentReportProcessId(),this.getApproveBillId()));
        
        Map<String,String> defaultDimMemberMap = new HashMap<>(16);
        Map<String, Long>  dimNumIdMap = new HashMap<>(16);
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel,dimNumIdMap);
        
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        
        
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Filter info is passed only when a report process plugin exists and its filter list is
        // not empty.
        if (getReportProcessPlugin() != null && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }

        // For template export, this caption replaces the one set earlier.
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin"));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Must only be called while a report process plugin with a template model is present. The
     * template is passed as "number-name".
     */
    public void openReportRuleExecList(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("template", this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("bizModelId", this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        Map<String,Set<String>> allMembers =  this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();//重新获取所有的维度下的成员
        formShowParameter.setCustomParam("allMembers",JsonUtils.getJsonString(allMembers));
        Map<String, Long> viewMap = this.getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
    
    //页面维度默认成员
    private Map<String,String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimNumIdMap){
    	Map<String,String> result = new HashMap<String,String>(16);
    	List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
    	for(IPageDimensionEntry dimensionEntry : pagemembentry) {
    		String number = dimensionEntry.getDimension().getNumber();
    		Object value = null;
    		String f7serial = this.getPageCache().get("f7_mapping_cache");
    		if(StringUtils.isNotEmpty(f7serial)) {
	    		Map<String,String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
	    		for(Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
	    			String mappedNumber = entry.getValue();
	    			String key = entry.getKey();
	    			// The first field mapped to this dimension wins. Any further mapped fields are
	    			// ignored.
	    			if(StringUtils.equals(mappedNumber, number)) {
	    				value = getModel().getValue(key);
	    				break;
	    			}
	    		}
    		}
    		
    		if(value == null) continue;
    		
    		DynamicObject dynamicObject = (DynamicObject) value;
    		result.put(number, dynamicObject.getString("number"));
            dimNumIdMap.put(number, dynamicObject.getLong("id"));
    	}
    	
    	return result;
    }
}
