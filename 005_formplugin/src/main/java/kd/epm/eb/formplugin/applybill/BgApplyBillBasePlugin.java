package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.service.MultiDimRelationService;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applybill.SplitColmunConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.TemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 预算申请类单据表单基类插件
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener,
		CellClickListener,TabSelectListener, BeforeF7SelectListener, RowClickEventListener,UploadListener,
		AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener,IApplyBill {
	
	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
	/**
	 * Zero at scale 2. BigDecimal.equals compares scale as well as value, so this equals 0.00 but
	 * not 0.
	 */
	private static final BigDecimal zero = BigDecimal.ZERO.setScale(2);
	protected static final String KEY_BGAPPLYENTRYINFO = "bgApplyENtryInfo";
	protected static final String VIEWCACHEKEY_bizEntryCache = "bizEntryCache";
	protected static final String PREFIX_ENTRYENTITY = "entryentity";
	protected static final String PREFIX_BIZENTRYENTITY = "bizentryentity";
	protected static final String PREFIX_SPLITENTRYENTITY="splitentryentity";
	private static final String CACHE_TEMPLATE_INFO="templateInfos";
	protected static final String CACHE_BILL_INFO="billInfos";
	protected Map<String/* entryKey */, Map<Long/* 模板ID */, Long/* 模型ID */>> columnRefMembInfo = null;
	protected Map<String,Set<Long>> changeDetailRowId = null;

	// 缓存模板内数据行业务字段信息
    protected Map<String, List<TemplateConfig>> bizColumnInfo = null;
    //缓存拆分维度字段（已隐藏列）信息
    protected Map<String, List<SplitColmunConfig>> splitConfig = null;
    //缓存模板信息
    protected BgApplyENtryInfo templateInfo=null;
	
	//是否上次操作是修改属性，处理属性
	protected int noDeedDealPropChangeCount=0;
	protected String isAggDataUpdate=null; //如果聚合数据更新，就不一定处理hasbiz属性了，直接在聚合方法里处理，并同时更新整个分录行
	protected String isSplitDataUpdate=null; //如果拆分数据更新，就不一定处理hasbiz属性了，直接在拆分方法里处理	
	//调解显示样式，将修改单元格变为红色， 父级维度跳出 颜色为桔色
	protected static final String COLOR = "red";
	protected static final String PARENT_COLOR="#fc8555";

	//申请表单类型： 申请单、调整单、拆分单、增资单
	protected String billType = null;
	private static final String OPENSTATSFORM="openStatsForm";
	protected static final String OPENCUSDIMSELFORM="openCusDimSelForm";
	protected static final String USERSELCUSDIMOFEXPORT="userSelCusDimOfExport";
	
	private Map<String, String> columnMapEntry=null;
	/**
	 * Upper bound with 13 integer digits and 2 decimal places.
	 */
	protected static final BigDecimal BiggestNum = new BigDecimal("9999999999999.99");

    protected Map<String, BillAllMultiRelationDomain> multiDimRelationList = new HashMap<>(16);
    protected void setMultiDimRelationList(BillAllMultiRelationDomain billAllMultiRelationDomain) {
        // A null domain is never stored, so the cache only ever holds real results.
        if(billAllMultiRelationDomain==null){
            return;
        }
    	String pageId = this.getView().getPageId();
        this.multiDimRelationList.put(pageId, billAllMultiRelationDomain);
    }
    protected BillAllMultiRelationDomain getMultiDimRelationList(){
        String pageId = this.getView().getPageId();
        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
        // The result is cached per page id. If the service returns null, nothing is stored, so
        // each later call queries again and returns null.
        BillAllMultiRelationDomain billAllMultiRelationDomain = multiDimRelationList.get(pageId);
        if(null==billAllMultiRelationDomain){
        	BillAllMultiRelationDomain multiDimRelationList = this.multiDimRelationService.getMultiDimRelationList(bgApplyENtryInfo,this.getModelId());
            this.setMultiDimRelationList(multiDimRelationList);
        }
        return this.multiDimRelationList.get(pageId);
    }

    public void addLog(String logKey, Object logValue) {
        Set<String> logSignsFromForm = this.getLogSignsFromForm();
        // A log is written only when its key is among the signs stored in the "CustomLogSign" form
        // parameter.
        if (logSignsFromForm.contains(logKey))
            CommonServiceHelper.handleLog(this.getLog(), logKey, SerializationUtils.toJsonString(logValue));
    }

    @Override
    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        Object attachmentObj = evt.getTargetAttachments();
        if(attachmentObj==null){
            return;
        }
        List<Map<String, Object>> attachments = (List<Map<String, Object>>)attachmentObj;
        for(Map<String, Object> attachment: attachments){
            String realPath= getRealPath(attachment);
            if(realPath!=null){
                // The download URL in each attachment map is replaced in place with the extracted
                // path. Attachments without one keep their URL.
                attachment.put("url", realPath);
            }
        }
    }
    private String getRealPath(Map<String, Object> attachment){
        String url = attachment.get("url").toString();
        // Splitting on "path=" or "&" puts the path value at index 1. For example,
        // "a?path=/f/x.pdf&k=1" gives ["a?", "/f/x.pdf", "k=1"], and the method returns
        // "/f/x.pdf". The value is not URL-decoded.
        String []urlArr = url.split("path=|&");
        if(urlArr.length<2){ // 按 "path=" 和 "&" 拆分后，urlArr[1] 为 path 参数的值
            return null;
        }
        return urlArr[1];
    }

    protected Map<String, Long> getViewIds() {
        Map<String, Long > viewIds =null;
        // View ids are resolved once per page and kept as JSON in the page cache. Later calls read
        // them back from the cache.
        String cacheStr =(String) getPageCache().get("dimViewIdMap");
        if (StringUtils.isEmpty(cacheStr)) {
            Long bizCtrlRangeId = this.getBizCtrlRangeId();
            viewIds= BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
            getPageCache().put("dimViewIdMap", SerializationUtils.toJsonString(viewIds));
        } else {
            viewIds= SerializationUtils.fromJsonString(cacheStr, Map.class);
        }
        return viewIds;
    }
    private MultiDimRelationService multiDimRelationService= MultiDimRelationService.getInstance();
    
    @Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    	super.loadCustomControlMetas(e);
    	setTempConfigToFormParam(e);
	}
    
    /**
     * [loadCustomControlMetas 加载自定义控制标识时，同步设置模板配置参数至表单parameter]
     *
     * @param e
     */
    private void setTempConfigToFormParam(LoadCustomControlMetasArgs e) {
        Set<String> logSigns = LogSignHelper.getLogSignByGropNum("BgApplyBillBasePlugin");
    	FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		// 表单 paramter 中获取模板Ids
		List<Long> tempIds =  getTempIdsFromFormParam(formShowParameter);
		// 表单 paramter 中获取模型Id
		Long modelId = (Long) formShowParameter.getCustomParam("modelId");
		
		// 仅申请单和汇总单按组织查询模板权限
		String billType = this.getBillTypeWithShowParam(formShowParameter);
		// Only apply and collect bills query permission by organization. Other bill types pass 0L
		// as the org id.
		Long orgIdOfQueryTemPerm = 0L;
		if(ApplyBillType.APPLY.getNumber().equals(billType)|| ApplyBillType.COLLECY.getNumber().equals(billType)){
			orgIdOfQueryTemPerm = IDUtils.toLong(formShowParameter.getCustomParam("orgId"));
		}
		
		TemplateUserQueryResult templateUserQueryResult = TemplatePermServiceHelper.getUserTemplatePerm(modelId,
				TemplateTypeEnum.APPLY, null, IDUtils.toLong(orgIdOfQueryTemPerm));
		log.info("templateUserQueryResult: " + SerializationUtils.toJsonString(templateUserQueryResult));
		// tempIds is narrowed in place, so the list returned by getTempIdsFromFormParam must be
		// modifiable. With full permission, or a null template list, every requested id is kept.
		if (!templateUserQueryResult.isHasAllPerm() && templateUserQueryResult.getTemplates() != null) {
			tempIds.retainAll(templateUserQueryResult.getTemplates());
		}
		
		// 模板的格式化，需要模型 modelId
		Map<Long, Map<String, FormatColumn>> templateColumnsFormat = BgUserTemplateFormatService.getInstance()
				.getTemplateColumnsFormat(tempIds, modelId);
    	
    	// 分录号自增号，后面用来设置header下分录主字段ID的尾号。（如：header分录主字段为entryentity1 ，
    	// 第一个模板下的第二个entity2...）
    	int entityseq = 1;
        
        Map<String, EntryTemplateConfig> entryTemplateConfig = new HashMap<>(16);
        Map<String, Long> entityTempIds = new HashMap<>(16);//维持分录对应的模板id
        Map<String, Boolean> lockMap = new HashMap<>(16);
        Map<String, String> fieldKeyMapEntrykey = new HashMap<>(16); //获取字段key在哪一个分录上面
  
        // Only the listed fields are loaded. Any template field read later by the utilities must
        // be added here. Ids with no matching record simply produce no entries.
        Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper
				.loadFromCache("eb_applytemplate",
				"id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag",
				new QFilter[]{new QFilter("id", "in", tempIds)});
		// Sorting by createtime fixes which template gets which suffix, rather than relying on the
		// map's order. With three templates, the oldest gets entryentity1/bizentryentity1 and the
		// newest gets entryentity3/bizentryentity3. Every template needs a non-null createtime, or
		// the comparator throws.
		List<DynamicObject> templateObjList = templateObjs.values().stream().sorted(Comparator.comparing(obj->obj.getDate("createtime"))).collect(Collectors.toList());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 主分录 entryKey 与其列编辑配置的对应关系
        Map<String, Map<String, ColCfgPropEnum>> colConfigs = new HashMap<>(16);
        
		SchemeAssignDimGroup schemeAssignDimGroup = this.initReportSchemeAssignGroupInfo(formShowParameter, modelId);
    	Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
        List<Long> templateIds = templateObjList.stream().map(k->k.getLong("id")).collect(Collectors.toList());
        Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> templateColConfigMap = this.getColConfigMap(templateIds, formShowParameter);
        Map<Long, List<String>> statisticsDimCfg = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(templateIds);
        for (DynamicObject template : templateObjList) {
			Long templateId = template.getLong("id");
            String mainEntityNumber = PREFIX_ENTRYENTITY + entityseq;
            String bizEntityNumber = PREFIX_BIZENTRYENTITY + entityseq;
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(template);
            ApplyTemplateUtils.changeVarOnColumn(columnList, modelCacheHelper, varInfo);
            Map<String, String > entityinfomap = columnList.getEntityinfomap();
     		Collection<BaseColumn> columns = columnList.getColumns();
     		// Category "h" columns go to the main entry and "e" columns to the biz entry. Columns
     		// of any other category are used by neither.
     		List<BaseColumn> main_collect = columns.stream().filter(ee->{
     			return "h".equals(ee.getCategory());
     		}).collect(Collectors.toList());
     		List<BaseColumn> biz_collect = columns.stream().filter(ee->{
     			return "e".equals(ee.getCategory());
     		}).collect(Collectors.toList());
     		// Only the main columns are ordered by their sort value. Biz columns keep the order in
     		// which the template lists them.
     		main_collect.sort(Comparator.comparingInt(BaseColumn::getSort));
     		// Every template id needs an entry in templateColConfigMap, or the EDIT_TYPE lookup
     		// below throws.
     		Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap = templateColConfigMap.get(templateId);
     		// 按编辑类型配置设置列的基础状态
     		Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);
     		ApplyBillPluginUitl.setColumnBaseStatus(main_collect, colConfig);
			ApplyBillPluginUitl.setColumnBaseStatus(biz_collect, colConfig);
			// Column configs are keyed by the main entry only. The biz entry uses the same
			// edit-type config but gets no entry of its own here.
			colConfigs.put(mainEntityNumber, colConfig);
			// 添加自定义列
     		ColumnsContext columnsContext = new ColumnsContext(main_collect, biz_collect, entityseq);
     		// Custom columns are added before setColumnCustomStatus runs, so user-template
     		// formatting also applies to them. Reversing the two steps would leave custom columns
     		// unformatted.
     		this.addCustomColumn(columnsContext);
     		// 判断模板分录中的列需要格式化成用户模板
     		ApplyBillPluginUitl.setColumnCustomStatus(main_collect, templateColumnsFormat, templateId);
     		ApplyBillPluginUitl.setColumnCustomStatus(biz_collect, templateColumnsFormat, templateId);
     		Long datasetId = template.getLong("dataset_id");
     		
     	    List<String> dimCfg = statisticsDimCfg.get(templateId);
     	    EntryTemplateConfig mainEntrytemplateConfig = ApplyBillPluginUitl.createMainEntryConfig(template, main_collect, entityinfomap.get("mainentryentity"), modelCacheHelper, colConfigMap, datasetId, varInfo, dimCfg);
     		entryTemplateConfig.put(mainEntityNumber, mainEntrytemplateConfig);
     		this.addCustomInfoToTempConfig(mainEntrytemplateConfig, mainEntityNumber);
			EntryTemplateConfig bizEntrytemplateConfig = ApplyBillPluginUitl.createBizEntryConfig(template, biz_collect, entityinfomap.get("bizentryentity"), modelId, datasetId);
			entryTemplateConfig.put(bizEntityNumber, bizEntrytemplateConfig);
			// Only main entry keys map to a template id. The biz entry finds its template through
			// the shared suffix.
			entityTempIds.put(mainEntityNumber, templateId);
			this.createColApToFormParam(mainEntityNumber,mainEntrytemplateConfig, e);
			this.createColApToFormParam(bizEntityNumber,bizEntrytemplateConfig, e);
			boolean state = setHiddenDimensionCache(template);
			lockMap.put(mainEntityNumber, state);

            // 缓存列key和分录号的对应关系
            if (main_collect != null && !main_collect.isEmpty()) {
                for (BaseColumn baseColumn : main_collect) {
                    // If two templates share a column key, the later template's entry number
                    // overwrites the earlier one.
                    fieldKeyMapEntrykey.put(baseColumn.getKey(), mainEntityNumber);
                }
            }
            handleLogTempConfig(mainEntrytemplateConfig, logSigns);
            entityseq++;
        }
        // Runs after the loop and before serialization because it edits the not-tree dimension
        // keys of the configs stored at 285. Moving it after that line would leave the statistics
        // columns in the saved parameter.
        this.updateDimColumn4Statistics(entryTemplateConfig, formShowParameter);
        this.cacheColConfig(formShowParameter, colConfigs);
        BgApplyENtryInfo bgApplyENtryInfo = new BgApplyENtryInfo();
        bgApplyENtryInfo.setEntryTemplateConfig(entryTemplateConfig);
        // This hook runs before the config is serialized, so changes made to bgApplyENtryInfo are
        // kept in the form parameter.
        this.addCustomEntry(bgApplyENtryInfo, e);
	    // 表单 paramter 中缓存分录配置信息
        formShowParameter.setCustomParam(KEY_BGAPPLYENTRYINFO, SerializationUtils.toJsonString(bgApplyENtryInfo));
        // This value is written with Base64 serialization, not JSON, so it must be read back with
        // the matching deserializer.
        formShowParameter.setCustomParam("EntityMapTemplateIds", SerializationUtils.serializeToBase64(entityTempIds));
        setCacheLock(formShowParameter, lockMap);
        setDissmenColumnKeys(formShowParameter);
        setCacheColumnKeyMapEntryKey(formShowParameter, fieldKeyMapEntrykey) ;

        // 参数化日志开关控制
        formShowParameter.setCustomParam("CustomLogSign", SerializationUtils.toJsonString(logSigns));
    }

    /**
     * 参数化日志开关控制
     * @return
     */
    @Override
    public Set<String> getLogSignsFromForm() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String paramStr = (String) formShowParameter.getCustomParam("CustomLogSign");
        Set<String> logSigns = SerializationUtils.fromJsonString(paramStr, HashSet.class);
        return logSigns;
    }

    /**
     * 申请单初始化 表单，如需对单据分录BgApplyENtryInfo进行处理可用此方法。
     * @param bgApplyENtryInfo
     * @param e
     */
    protected void addCustomEntry(BgApplyENtryInfo bgApplyENtryInfo, LoadCustomControlMetasArgs e){

    }

    /**
     * 拓展方法：如实现可新增字段等其他内容
     * @param mainEntrytemplateConfig
     * @param entryNumber
     */
    protected  void addCustomInfoToTempConfig(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber){

    }

    private void updateDimColumn4Statistics(Map<String, EntryTemplateConfig> entryTemplateConfig, FormShowParameter formShowParameter){
        Map<Long, Set<String>> statsDimColumnSet = this.getStatsDimColumnSet(formShowParameter);
        if (statsDimColumnSet != null) {
            entryTemplateConfig.forEach((entryKey, tempConfig)->{
                // Only main entries whose template appears in the map lose their statistics
                // dimension columns. A null map leaves every config unchanged.
                if (this.isMainEntry(entryKey) && statsDimColumnSet.containsKey(tempConfig.getTemplateID())) {
                    Set<String> statsDimColumns = statsDimColumnSet.get(tempConfig.getTemplateID());
                    tempConfig.getNotTreeDimKeys().removeIf(key->statsDimColumns.contains(key));
                }
            });
        }
    }
    /**
     * Returns null when the "statDimColumnKeys" parameter is empty. Subclasses may override it to
     * supply columns another way.
     */
    protected Map<Long, Set<String>> getStatsDimColumnSet(FormShowParameter formShowParameter) { //子类覆盖，有再传入
        String paramStr = (String) formShowParameter.getCustomParam("statDimColumnKeys");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<Long, Set<String>> statsDimColumnSet = SerializationUtils.deSerializeFromBase64(paramStr);
            return statsDimColumnSet;
        }
        return null;
    }

    /**
     * A resolved scheme id is written back to the form parameters, so later calls and
     * getReportSchemeId read it without another lookup. With no bill number, the empty value is
     * returned unchanged.
     */
    protected Long initReportSchemeId(FormShowParameter formShowParameter){
    	Long schemeId = (Long)formShowParameter.getCustomParam("schemeId");
    	if(isEmpty(schemeId)){
    		String billNumber = (String)formShowParameter.getCustomParam("billnumber");
    		String billType = this.getBillTypeWithShowParam(formShowParameter);
    		if(ApplyBillType.SPLIT.getNumber().equals(billType)){
    			billNumber = (String)formShowParameter.getCustomParam("billno");
    		}
    		if(this.notEmpty(billNumber)){
        		schemeId = ApplyBillPluginUitl.getReportSchemeByBill(billNumber,billType);
        		formShowParameter.setCustomParam("schemeId", schemeId);
    		}
    	}
    	return schemeId;
    }



    /**
     * If any of scheme, year, version or data type is missing, all four are replaced by the bill's
     * values and the bill's group is returned. Split bills carry their number under "billno", not
     * "billnumber". With no bill number, the group is built from whatever parameters exist, which
     * may be null.
     */
    protected SchemeAssignDimGroup initReportSchemeAssignGroupInfo(FormShowParameter formShowParameter, Long modelId){
    	Long schemeId = (Long)formShowParameter.getCustomParam("schemeId");
    	Long yearId = (Long) formShowParameter.getCustomParam("yearId");
    	Long versionId = (Long) formShowParameter.getCustomParam("versionId");
    	Long dataTypeId = (Long) formShowParameter.getCustomParam("dataTypeId");
    	if(isEmpty(schemeId) || isEmpty(yearId) || isEmpty(versionId) || isEmpty(dataTypeId)){
    		String billNumber = (String)formShowParameter.getCustomParam("billnumber");
    		String billType = this.getBillTypeWithShowParam(formShowParameter);
    		if(ApplyBillType.SPLIT.getNumber().equals(billType)){
    			billNumber = (String)formShowParameter.getCustomParam("billno");
    		}
    		if(this.notEmpty(billNumber)){
        		SchemeAssignDimGroup schemeAssignDimGroup = ApplyBillPluginUitl.getReportSchemeAssignDimGroupByBill(billNumber,billType);
        		formShowParameter.setCustomParam("schemeId", schemeAssignDimGroup.getSchemeId());
        		formShowParameter.setCustomParam("yearId", schemeAssignDimGroup.getYearId());
        		formShowParameter.setCustomParam("versionId", schemeAssignDimGroup.getVersionId());
        		formShowParameter.setCustomParam("dataTypeId", schemeAssignDimGroup.getDataTypeId());
        		return schemeAssignDimGroup;

    		}
    	}
    	return new SchemeAssignDimGroup(modelId, schemeId, yearId, versionId, dataTypeId);
    }
    /**
     * These getters only read the form parameters and return null until the init methods have
     * filled them.
     */
    protected Long getReportSchemeId(){
    	return (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
    }
    protected Long getYearId(){
    	return (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
    }
    protected Long getVersionId(){
    	return (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
    }
    protected Long getDataTypeId(){
    	return (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
    }

    protected Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> getColConfigMap(List<Long> templateIds, FormShowParameter formShowParameter){
        // The bill type selects the form type, which decides which column configuration set is
        // queried.
        FormTypeEnum formTypeEnumByBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(this.getBillTypeWithShowParam(formShowParameter));
        return ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateIds(templateIds, formTypeEnumByBillType);
    }

    private void handleLogTempConfig(EntryTemplateConfig templateConfig, Set<String> logSigns){
        String sign = "tempConfig:" + templateConfig.getNumber();
        // A template config is logged only when the sign "tempConfig:" plus the template number is
        // enabled.
        if (logSigns.contains(sign)){
            CommonServiceHelper.handleLog(log, "EntryTemplateConfig:" + templateConfig.getNumber(), SerializationUtils.toJsonString(templateConfig));
        }
    }

}
