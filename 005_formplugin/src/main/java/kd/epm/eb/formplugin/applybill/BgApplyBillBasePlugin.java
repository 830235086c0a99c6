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
import java.util.ArrayList;
import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import org.apache.commons.collections4.CollectionUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.utils.LogHelper;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Optional;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import java.util.Arrays;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import java.util.Date;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.LinkedHashSet;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.epm.eb.common.applybill.DimColumnObj;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.TemplateObj;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.formula.ExpressionContextNoPage;
import kd.epm.eb.common.formula.MapExpressionContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.business.applybill.service.ApplyBillServiceHelper;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import java.util.Collections;
import java.util.LinkedList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.epm.eb.business.applybill.util.BizEntityImAndExpUtil;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 预算申请类单据表单基类插件
 *
 * 申请单基础插件
 *
 * 申报单相关操作基类
 *
 * Base form plugin for budget apply bills. Several listener callbacks here are empty and rely on
 * subclasses; shared logic covers dimension F7 filtering, close callbacks and row rejection.
 *
 * Shared form plugin for the budget apply bill: it rebuilds entry grid columns from the template
 * and loads initial dimension rows into the entry.
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener,
		CellClickListener,TabSelectListener, BeforeF7SelectListener, RowClickEventListener,UploadListener,
		AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener,IApplyBill {
	
	// 日志对象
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
    /**
     * Lazily loaded by getEntryInfoFromFormParam.
     */
    protected BgApplyENtryInfo templateInfo=null;
	
	//是否上次操作是修改属性，处理属性
	/**
	 * Suppression depth for property-change handling: setNeedDealPropchange(false) raises it and
	 * setNeedDealPropchange(true) lowers it, so every false call must be paired with a true call.
	 * Nested pairs work; after two false calls and one true call the count is 1, and handling is
	 * still suppressed.
	 */
	protected int noDeedDealPropChangeCount=0;
	// 非空时表示正在进行汇总数据更新
	protected String isAggDataUpdate=null; //如果聚合数据更新，就不一定处理hasbiz属性了，直接在聚合方法里处理，并同时更新整个分录行
	// 非空时表示正在进行拆分数据更新
	protected String isSplitDataUpdate=null; //如果拆分数据更新，就不一定处理hasbiz属性了，直接在拆分方法里处理	
	//调解显示样式，将修改单元格变为红色， 父级维度跳出 颜色为桔色
	protected static final String COLOR = "red";
	protected static final String PARENT_COLOR="#fc8555";

	//申请表单类型： 申请单、调整单、拆分单、增资单
	/**
	 * 单据类型
	 */
	protected String billType = null;
	private static final String OPENSTATSFORM="openStatsForm";
	protected static final String OPENCUSDIMSELFORM="openCusDimSelForm";
	protected static final String USERSELCUSDIMOFEXPORT="userSelCusDimOfExport";
	
	/**
	 * Column key to entry key map. The instance field is filled lazily from the page cache,
	 * because plugin instances do not keep it between requests.
	 */
	private Map<String, String> columnMapEntry=null;
	/**
	 * Upper bound with 13 integer digits and 2 decimal places.
	 * This is the cap applied by checkNumSize: 13 integer digits and 2 decimals.
	 * 最大值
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
        String cacheStr =getPageCache().get("dimViewIdMap");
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


    /**
     * 添加自定义字段(业务计划明细勾选框,维度组合列,分录自定义主键)
     */
    protected void addCustomColumn(ColumnsContext columnsContext){
        List<BaseColumn> mainColumns = columnsContext.getMainColumns();
        List<BaseColumn> bizColumns = columnsContext.getBizColumns();
        int entitySeq = columnsContext.getEntitySeq();

        BaseColumn checkBoxCol = new BaseColumn();
        // The entry sequence number is added to every key, so the columns of each entry have
        // distinct keys.
        checkBoxCol.setKey(ApplyTemplateUtils.FIELD_BUSPLANDETAIL + entitySeq);
        checkBoxCol.setCategory("h");
        checkBoxCol.setTitle(ResManager.loadKDString("业务计划明细","BgApplyBillPlugin_16","epm-eb-formplugin"));
        checkBoxCol.setType(ColumnEnum.CheckBox);
        checkBoxCol.setFieldtype(FieldTypeEnum.Boolean);

        // The checkbox goes to the main columns, and the two hidden text columns below go to the
        // business-detail columns.
        mainColumns.add(checkBoxCol);

        TextColumn combinedimension = new TextColumn();
        combinedimension.setKey(ApplyTemplateUtils.FIELD_COMBINEDIMENSION + entitySeq);
        combinedimension.setCategory("e");
        combinedimension.setTitle(ResManager.loadKDString("维度组合字段(隐藏)","BgApplyBillPlugin_17",
                "epm-eb-formplugin"));
        combinedimension.setType(ColumnEnum.Others);
        // The combined-dimension string is capped at 300 characters.
        combinedimension.setMaxLength(300);
        combinedimension.setBaseVisible(false);
        combinedimension.setFieldtype(FieldTypeEnum.TextField);

        bizColumns.add(combinedimension);

        TextColumn detailid = new TextColumn();
        detailid.setKey(ApplyTemplateUtils.FIELD_DETAILID + entitySeq);
        detailid.setCategory("e");
        detailid.setTitle(ResManager.loadKDString("分录自定义主键(隐藏)","BgApplyBillPlugin_18",
                "epm-eb-formplugin"));
        detailid.setBaseVisible(false);
        detailid.setType(ColumnEnum.Others);
        detailid.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(detailid);

    }

    /**
     * 将列注册进加载数据EB模型那一步
     * @param entryKey
     * @param templateConfig
     * @param e
     */
    protected void createColApToFormParam(String entryKey, EntryTemplateConfig templateConfig, LoadCustomControlMetasArgs e) {
        EntryAp entryAp = createEntryAp(entryKey, templateConfig);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", entryKey);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
        // 设置动态标题
        Map<String, Object> props = new HashMap<>(1);
        // This second item targets the entry's tab, "tab" plus the entry key, and sets its title
        // to the template name.
        props.put("id", "tab" + entryKey);
        props.put("text", new LocaleString(templateConfig.getName()));
        e.getItems().add(props);
    }

    /**
     * 总席办
     * @param fieldstatus
     */
    protected void filterMetricCol4AuditBill(BillFieldStatus fieldstatus , CentralAppShowInfo centralAppShowInfo){
        /*判断度量列的值（01科目 02组织 ）是否满足单据的过滤条件（组织、科目），如果不满足 ，控制单据字段隐藏  */
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Set<Long> entitySet = centralAppShowInfo.getEntitySet();	//单据组织
        Set<Long> accountSet = centralAppShowInfo.getAccountSet();	//单据科目
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        Long accountDimId = iModelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()).getId();
        Long entityDimId = iModelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber()).getId();
        Set<Long> permOrgIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(),getBizCtrlRangeId(), DimMembPermType.READ,true);
        Set<Long> permAccountIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Account.getNumber(), getModelId(),getBizCtrlRangeId(), DimMembPermType.READ,true);
        boolean hasHideColumn = false;
        for (Map.Entry<String, EntryTemplateConfig> tempConfigEntry : entityTemplateConfig.entrySet()) {
            EntryTemplateConfig templateConfig = tempConfigEntry.getValue();
            Set<String> colDimNums = templateConfig.getColDimNums();
            // 科目和组织不一定包含在列维度中
            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
            // Templates with no column dimensions or no columns are skipped, so their columns stay
            // visible.
            if(!CollectionUtils.isEmpty(colDimNums) && !CollectionUtils.isEmpty(entryColumns)){
                boolean hasAccount = colDimNums.contains(SysDimensionEnum.Account.getNumber());
                boolean hasEntity = colDimNums.contains(SysDimensionEnum.Entity.getNumber());
                for(BaseColumn column : entryColumns){
                    //同单据的列，科目，组织维度组合是唯一的
                    Map<Long, DataMapDimension> dimMembs = null;
                    if(column instanceof MeasureColumn){
                        // toMap throws IllegalStateException on a repeated dimension id, so each
                        // column may map a dimension only once.
                        dimMembs = ((MeasureColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p->p));
                    }else if(column instanceof CalculateColumn){
                        dimMembs = ((CalculateColumn) column).getDataMapDimensions().stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, p->p));
                    }
                    /*判读单元格的取数维度,是否在单据的可见范围中*/
                    if(dimMembs != null){
                        DataMapDimension accountMemb = dimMembs.get(accountDimId);
                        // && binds tighter than ||. When Account is a column dimension, the member
                        // is checked against the bill's account set. Otherwise it is checked
                        // against read permission, and a null permission set hides nothing.
                        if(accountMemb != null && (hasAccount &&  !accountSet.contains(accountMemb.getDimensionRememberId())
                                || !hasAccount &&  permAccountIds != null && !permAccountIds.contains(accountMemb.getDimensionRememberId()))){
                            //科目维度不在可见范围的，隐藏
                            column.setBaseVisible(false);
                            fieldstatus.addHideKeys(column.getKey());
                            hasHideColumn = true;
                            // A column hidden for its account is not checked again for its entity,
                            // so each key is added to the hide list once.
                            continue;
                        }
                        DataMapDimension entityMemb = dimMembs.get(entityDimId);
                        if(entityMemb != null && (hasEntity &&  !entitySet.contains(entityMemb.getDimensionRememberId())
                                || !hasEntity &&  permOrgIds != null && !permOrgIds.contains(entityMemb.getDimensionRememberId()))){
                            //组织维度不在可见范围的，隐藏
                            column.setBaseVisible(false);
                            fieldstatus.addHideKeys(column.getKey());
                            hasHideColumn = true;
                        }
                    }
                }
            }
        }
        if(hasHideColumn){
            // Template info is re-cached only when a column was hidden, because setBaseVisible
            // changed the cached column objects.
            cacheTemplateInfo(getEntryInfoFromFormParam());
        }
    }

    protected boolean isMainEntry(String entryKey) {
        /**
         * 申请样表的分录名以entryentity开头
         */
        return entryKey.startsWith("entryentity");
    }

    protected boolean isBizEntry(String entryKey) {
        /**
         * 业务计划明细的分录名以bizentryentity开头
         */
        return entryKey.startsWith("bizentryentity");
    }

    public String getBillType() {
        return getBillTypeWithShowParam(null);
    }

    protected String getBillTypeWithShowParam(FormShowParameter formShowParameter) {
        // The bill type is worked out once per plugin instance. After the first call, a different
        // show parameter passed in is ignored.
        if (billType == null) {
            if (formShowParameter == null) {
                formShowParameter = getView().getFormShowParameter();
            }
            billType = (String) formShowParameter.getCustomParam("bill_type");//初始化：单据类型
            if (billType == null) {
                // A missing "bill_type" parameter means an apply bill.
                billType = ApplyBillType.APPLY.getNumber();
            }
        }

        return billType;
    }

    protected boolean isApplyBill() {
        return ApplyBillType.APPLY.getNumber().equals(getBillType());
    }

    protected boolean isApplyStatisticsBill() {
        return ApplyBillType.APPLYSTATISTICS.getNumber().equals(getBillType());
    }

    protected boolean isCollectBill() {
        // 单据类型是申请汇总时
        return ApplyBillType.COLLECY.getNumber().equals(getBillType());
    }

    protected boolean isSplitBill() {
        return ApplyBillType.SPLIT.getNumber().equals(getBillType());
    }

    protected boolean isSplitDetailBill() {
        return ApplyBillType.SPLITDETAIL.getNumber().equals(getBillType());
    }

    protected boolean isApplyAuditBill() {
        return ApplyBillType.APPLYAUDIT.getNumber().equals(getBillType());
    }

    protected boolean isAuditStatisticsBill() {
        return ApplyBillType.AUDITSTATISTICS.getNumber().equals(getBillType());
    }

    protected boolean isApplyRejectBill() {
        return ApplyBillType.APPLYREJECT.getNumber().equals(getBillType());
    }

    protected boolean isCllectRejectBill() {
        return ApplyBillType.COLLECTREJECT.getNumber().equals(getBillType());
    }

    protected boolean isCollectAuditBill() {
        return ApplyBillType.COLLECYAUDIT.getNumber().equals(getBillType());
    }

    /**
     * 从表单参数中获取模板id：审批页面取总席办审批参数中的模板，否则取方案分配给组织的模板
     * @param formShowParameter
     * @return
     */
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        // An approval page carries its templates in its audit parameter; a bill of a scheme gets the templates the
        // scheme assigns to its org.
        if (formShowParameter.getCustomParam("applyAuditParam") != null) {
            return queryTempIdsByAuditConfig(formShowParameter);
        }
        return queryTempIdsByScheme(formShowParameter);
    }

    /**
     * 从方案中获取页面的样表模板id集合
     * @param formShowParameter
     * @return
     */
    protected List<Long> queryTempIdsByScheme(FormShowParameter formShowParameter) {
        Long schemeId = this.initReportSchemeId(formShowParameter);
        DynamicObject schemeList = BusinessDataServiceHelper. loadSingleFromCache(schemeId, "eb_rptscheme");
        // A scheme that cannot be loaded stops the page with a business error rather than showing
        // an empty bill.
        if (schemeList == null) {
            throw new KDBizException(ResManager.loadKDString("所选方案不存在或者已过期，请刷新页面重试。","BgApplyBillPlugin_37",
                    "epm-eb-formplugin"));
        }
        Long orgId = IDUtils.toLong(formShowParameter.getCustomParam("orgId"));
        Long modelId = IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
        Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId);
        // The list order follows the returned set's iteration order.
        return new ArrayList<>(tempIds);
    }

    /**
     * 从总席办审批参数中获取单据上的模板id集合
     */
    protected List<Long> queryTempIdsByAuditConfig(FormShowParameter formShowParameter){
        List<Long> tempIds = new ArrayList<>(16);
        String paramStr = (String) formShowParameter.getCustomParam("applyAuditParam");
        CentralAppShowInfo config = SerializationUtils.fromJsonString(paramStr , CentralAppShowInfo.class);
        tempIds.addAll(config.getTemplates());
        return tempIds;
    }

    /**
     * 从form页面中获取页面的了样表id与申请汇总样表id的映射关系
     * @return
     */
    protected Map<String, Long> getTemplateIds() {
        Map<String, Long> templateIds = null;
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("EntityMapTemplateIds");
        // With no mapping parameter an empty map is returned, never null, so callers can look up
        // keys directly.
        if (paramStr == null) {
            templateIds = new HashMap<>(16);
        } else {
            // The parameter holds a Base64-serialized map, not JSON like the other parameters.
            templateIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(paramStr);
        }
        return templateIds;
    }

    private void cacheColumnMapDimNum(BgApplyENtryInfo entryInfo) {
        if (entryInfo != null) {
            Map<String, String> indexMapDimNum = new HashMap<>(16);
            Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
            entryConfigInfo.values().forEach(entryTemplateConfig -> {
                indexMapDimNum.putAll(entryTemplateConfig.selectColumnMapDimNum());
            });
            // Keys from all templates go into one map. If two templates share a key, the one
            // iterated later wins.
            this.getPageCache().put("indexMapDimNum", SerializationUtils.toJsonString(indexMapDimNum));
        }
    }

    public Map<String, String> getColumnMapDimNum() {
        String cacheStr = this.getPageCache().get("indexMapDimNum");
        if (cacheStr != null) {
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(cacheStr, Map.class);
            return map;
        }
        // Returns null when nothing is cached, so callers must check for null rather than for an
        // empty map.
        return null;
    }

    public String getCurrentDimNumber(String controlKey) {
        // controlKey must not be null. "collectorg" is answered before the cache is read, so it
        // works even when nothing is cached.
        if(controlKey.equals("collectorg")){
            //若字段为申请单位  直接返回申请单维度组织
            return SysDimensionEnum.Entity.getNumber();
        }
        Map<String, String> columnMapDimNum = this.getColumnMapDimNum();
        if (columnMapDimNum != null) {
            return columnMapDimNum.get(controlKey);
        }
        return null;
    }

    private void registDynamicProps(MainEntityType newMainType) {
        BgApplyENtryInfo bgApplyENtryInfo = this.getEntryInfoFromFormParam();
        for (Map.Entry<String, EntryTemplateConfig> entry : bgApplyENtryInfo.mergeAllEntryConfig().entrySet()) {
            registEntryField(newMainType, entry.getKey(), entry.getValue());
        }
    }

    /**
     * 动态注册分录字段
     */
    private void registEntryField(MainEntityType newMainType, String mainEntityNumber, EntryTemplateConfig templateConfig) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(mainEntityNumber);
        List<BaseColumn> main_collect = templateConfig.getEntryColumns();
        // 创建动态属性的index
        entryType.createPropIndexs();
        ApplyTemplateUtils.registEntryDynamicProps(entryType, main_collect);
        EntryAp entryAp = createEntryAp(mainEntityNumber, templateConfig);
        // 预加载动态控件
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        // Freeze flags must be set on the control map before it is sent to the client by
        // preInvokeControlMethod below.
        this.putFreezeFiled(control, main_collect);
        clientViewProxy.preInvokeControlMethod(mainEntityNumber, "createGridColumns", new Object[]{control});
    }

    private void putFreezeFiled(Map<String, Object> control, List<BaseColumn> main_collect){
        Set<String> freezeColumns = new HashSet<>(16);
        for(BaseColumn column : main_collect){
            if(column.isFreeze()){
                freezeColumns.add(column.getKey());
            }
        }
        if(control!=null){
            // Expects "columns" in the control map to be a list of column maps keyed by
            // "dataIndex".
            List<Map<String,Object>> list = (List<Map<String, Object>>) control.get("columns");
            for(Map<String,Object> column : list){
                if(freezeColumns.contains(column.get("dataIndex"))){
                    column.put("isFixed",true);
                }
                // 固定分组列下的列
                if(column.get("children") != null){
                    List<Map<String,Object>> childrens = (List<Map<String, Object>>) column.get("children");
                    for(Map<String,Object> column1 : childrens){
                        if(freezeColumns.contains(column1.get("dataIndex"))){
                            // A frozen child marks its parent group column as fixed, not the child
                            // itself, so the whole group is frozen.
                            column.put("isFixed",true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
        String[] loglabel = {"viewrejectlog"};
        this.addClickListeners(loglabel);
        // 业务组织的时候，注册基础资料的绑定事件,用于区分重复行
        this.addBaseDataListener();
        // 业务组织及分录行维度成员的上下级关系，处理上末级的值同步
        this.addRelationDimListener();
        // 组织F7过滤
        this.addF7SelectListener(this, new String[]{"collectorg"});
        /*申请单分录维度的F7参照，获取构建数据”被选择过的维度成员“字段，用于处理维度成员重复的行*/
        this.addEntityCellClickListener();
        // 为tab添加选择监听器
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // 为附件上传注册监听事件
        AttachmentPanel attachmentPanel = getAttachmentPanel();
        attachmentPanel.addUploadListener(this);
        // 为下载附件注册监听事件
        attachmentPanel.addDownloadListener(this);
        // 为附件右键注册监听事件
        attachmentPanel.addOperaClickListener(this);

        String entryPrefix = "entryentity";
        // Registers row clicks on exactly the ten grids entryentity1 to entryentity10, so each
        // must exist on the form.
        for (int i = 1; i <= 10; i++) {
            // 增加行选择器监听器
            EntryGrid entryGrid = this.getView().getControl(entryPrefix + i);
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> removeAttachments = new ArrayList<>(16);
        String removeAttachmentsStr = this.getPageCache().get("removeAttachments");
        if (StringUtils.isNotEmpty(removeAttachmentsStr)) {
            removeAttachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(removeAttachmentsStr, List.class);
        }
        // Only the first URL of the event is recorded. Earlier removals stay in the page cache
        // list, which only grows here.
        if (attachs != null && attachs.length > 0) {
            Map<String, Object> map = (Map<String, Object>) attachs[0];
            QFilter filter = new QFilter("fnumber", "=", map.get("uid"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment", filter.toArray());
            // Attachments with no "bos_attachment" record are not queued, though the list is still
            // written back.
            if (dynamicObject != null) {
                map.put("billPkId", dynamicObject.get("finterid"));
                map.put("entityNum", dynamicObject.get("fbilltype"));
                removeAttachments.add(map);
            }
        }
        this.getPageCache().put("removeAttachments", SerializationUtils.toJsonString(removeAttachments));
    }

    /**
     * 为申请单样表的单元格添加监听事件，用于处理行内“是否选择过维度成员”字段的赋值
     */
    private void addEntityCellClickListener() {
        // Covers the same ten grids, 1 to 10, as registerListener.
        for (int i = 1; i < 11; i++) {
            EntryGrid entryGrid = this.getControl("entryentity" + i);
            entryGrid.addCellClickListener(this);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    protected void doBizPlanUpAfterDelRow(AfterDeleteRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (entityName.startsWith("bizentryentity")) {
            //删除业务计划明细时刷新主表的汇总字段值。
            String mainEntityName = entityName.substring(3);
            Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
            // The row info is read before removeBizEntryRowsToCache runs, so the check below uses
            // the value from before the removal.
            String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + mainEntityName);
            EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
            String bizDetailKey = bizEntryTempCfg.getBizDetailKey();
            this.removeBizEntryRowsToCache(entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey());
            if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
                // 当前维度组合key的业务计划全部删除了 需要将隐藏的数据再次写回去
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
                this.addBizEntryCacheData(entityName, bizDetailKey, entryEntity);
            }
            this.reCalcSummaryField(entityName);
        } else if (entityName.startsWith("entryentity")) {
            //删除主样表时，需加载与之关联的业务计划
            EntryGrid entryGrid = this.getView().getControl(entityName);
            int indexRow = entryGrid.getEntryState().getFocusRow();
            this.entryentityRowClickToRefreshBizEntry(indexRow, entityName);
        }
    }

    /**
     * 删除行时刷新主表的汇总字段值
     * @param bizentityName
     */
    private void reCalcSummaryField(String bizentityName) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryGrid entrygrid = this.getView().getControl(bizentityName.substring(3));
        int selectRow = entrygrid.getEntryState().getFocusRow();
        // -1 means no row is focused in the main grid, and then no summary field is recalculated.
        if (selectRow != -1) {
            EntryTemplateConfig bizTemplateConfig = entryTemplateConfig.get(bizentityName);
            Map<String,String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
            // Gets the main entry's config by swapping the prefix. It must exist for every
            // business-detail entry, or getCurrencyColumnKeys is called on null.
            Set<String> mainCurrencyColumnKeys = entryTemplateConfig.get(bizentityName.replace("bizentryentity", "entryentity")).getCurrencyColumnKeys();
            Set<String> bizCurrencyColumnKeys = bizTemplateConfig.getCurrencyColumnKeys();
            BigDecimal unitData = this.getUnitData(bizTemplateConfig.getUnit());
            for (Map.Entry<String,String> column : bizSumColumns.entrySet()) {
                String sumfield = column.getKey();	//业务计划明细实体字段
                String hcolumnkey = column.getValue();	//申请样表字段标识
                DynamicObjectCollection bizentryEntity = getModel().getEntryEntity(bizentityName);
                BigDecimal sumresult = BigDecimal.ZERO;
                // Only BigDecimal and Integer values are added. Null and other number types count
                // as zero.
                for (DynamicObject dy : bizentryEntity) {
                    Object o = dy.get(sumfield);
                    if (o instanceof BigDecimal) {
                        sumresult = sumresult.add((BigDecimal) o);
                    }else if(o instanceof Integer){
                        sumresult = sumresult.add(new BigDecimal((Integer)o));
                    }
                }
                //单独处理投资回报明细行为汇总时 金额乘以投资回报明细的单位
                if(bizCurrencyColumnKeys.contains(sumfield)){
                    sumresult = sumresult.multiply(unitData);
                }
                //如果是主表金额，会在汇总时作调整
                if(mainCurrencyColumnKeys.contains(hcolumnkey)){
                    sumresult = sumresult.divide(unitData);
                }
                // The total replaces the main entry's value on the focused row; it is not added to
                // it.
                getModel().setValue(hcolumnkey, sumresult, selectRow);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {


    }

    /**
     * 新增行后的处理，适用于业务计划上调单
     *
     * @param e
     */
    protected void doBizPlanUpAfterAddRow(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (entityName.startsWith("bizentryentity")) {
            // Drops the leading "biz" (3 characters) to get the matching main entry key, e.g.
            // "bizentryentity1" becomes "entryentity1".
            String mainEntityName = entityName.substring(3);
            Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
            // This holds the dimension group of the main row the business rows belong to. When it
            // is empty, new rows get no group or detail id and are not cached.
            String busPlanDetailRowInfo = getView().getPageCache().get("combinedimension" + mainEntityName);
            EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
            //拆分维度字段名称
            String combineDimensionKey = bizEntryTempCfg.getCombineDimensionKey();
            //拆分维度行ID key
            String bizDetailKey = bizEntryTempCfg.getBizDetailKey();

            if (StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
                //表示审批单据新增了业务明细行
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity row : rowDataEntities) {
                    getModel().setValue(combineDimensionKey, busPlanDetailRowInfo, row.getRowIndex());
                    // Each new business row gets a fresh global id, stored as a string. The
                    // business cache is keyed by this id, so it must be unique per row.
                    getModel().setValue(bizDetailKey, String.valueOf(DBServiceHelper.genGlobalLongId()), row.getRowIndex());
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
                //将业务行入缓存
                addBizEntryCacheData(entityName, bizDetailKey, entryEntity);
            }
        } else if (entityName.startsWith("entryentity")) {
            //上调业务计划单新增明细行保存业务明细
            int indexRow = e.getInsertRow();
            // A new main row refreshes the business entry from the main row at the insert
            // position.
            entryentityRowClickToRefreshBizEntry(indexRow, entityName);

        }
    }

    /**
     * 从页面缓存读取业务明细缓存数据
     *
     * @return 缓存数据集
     */
    protected BizEntryCacheData getBizEntryCacheData() {
        String bizEntryCacheStr = this.getView().getPageCache().get("bizEntryCache");
        BizEntryCacheData bizEntryCacheData;
        // With no cache yet, an empty object is returned but not stored in the page cache.
        if (StringUtils.isEmpty(bizEntryCacheStr)) {
            bizEntryCacheData = new BizEntryCacheData();
        } else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        return bizEntryCacheData;
    }

    /**
     * Removes every cached business row whose combine dimension value equals dimGroupStr, then
     * writes the cache back. With an empty dimGroupStr nothing is removed, but the cache is still
     * rewritten.
     */
    protected BizEntryCacheData removeBizEntryRowsToCache(String bizentryname, String dimGroupStr, String combineDimensionKey) {
        String bizEntryCacheStr = this.getView().getPageCache().get("bizEntryCache");
        BizEntryCacheData bizEntryCacheData;
        if (StringUtils.isEmpty(bizEntryCacheStr)) {
            bizEntryCacheData = new BizEntryCacheData();
        } else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        Map<String, SimpleDynamicObject> bizEntryDynamicObjCol = bizEntryCacheData.getBizEntryDynamicObjCol(bizentryname);
        if (bizEntryDynamicObjCol != null && !bizEntryDynamicObjCol.isEmpty() && StringUtils.isNotEmpty(dimGroupStr)) {
            bizEntryDynamicObjCol.entrySet().removeIf(entry -> {
                SimpleDynamicObject value = entry.getValue();
                Object dimGroup = value.getValue(combineDimensionKey);
                // Only a value equal to the string matches, so a null group never matches.
                if (dimGroupStr.equals(dimGroup)) {
                    return true;
                } else {
                    return false;
                }
            });
        }
        this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
        return bizEntryCacheData;
    }

    /**
     * 将业务明细维护的行加入缓存
     *
     * @param bizEntityName
     * @param bizdetailkey
     * @param entrys
     */
    protected void addBizEntryCacheData(String bizEntityName, String bizdetailkey, DynamicObjectCollection entrys) {
        String bizEntryCacheStr = this.getView().getPageCache().get("bizEntryCache");
        BizEntryCacheData bizEntryCacheData;
        if (StringUtils.isEmpty(bizEntryCacheStr)) {
            bizEntryCacheData = new BizEntryCacheData();
        } else {
            bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
        }
        for (DynamicObject bizentry : entrys) {
            String detailId = bizentry.getString(bizdetailkey);
            bizEntryCacheData.addBizEntryRowToCache(bizEntityName, detailId, bizentry);
        }
        this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object operateSource = afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Submit and unsubmit hooks run only when the operation succeeded. New entry handling
        // below runs whether or not it succeeded.
        if ((operateSource instanceof Submit) && operationResult.isSuccess()) {
            afterSubmit();
        } else if ((operateSource instanceof UnSubmit) && operationResult.isSuccess()) {
            afterUnSumbit();
        } else if (operateSource instanceof NewEntry) {
            // 锁定新增行的单元格
            String operateKey = ((NewEntry) operateSource).getOperateKey();
            // The operation key maps to its entry key, e.g. "newentry1" to "entryentity1".
            String entryKey = operateKey.replace("newentry", "entryentity");
            int rowCount = this.getModel().getEntryRowCount(entryKey);
            // Only the last row is locked, because the new row is taken to be the one appended at
            // the end.
            lockCellsByRows(entryKey, new int[]{rowCount - 1}, false, true);
        }
        // Attachments are refreshed after every operation, whatever its outcome.
        setAttachments();
    }

    private void addRelationDimListener() {
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        if (entryInfo != null) {
            Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
            entryConfigInfo.values().forEach(entryTemplateConfig -> {
                entryTemplateConfig.getEntryColumns().forEach(column -> {
                    if (column.getType() == ColumnEnum.RelationDimension) {
                        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(column.getKey());
                        if (basedataEdit != null) {
                            basedataEdit.addBeforeF7SelectListener(this);
                        }
                    }
                });
            });
        }
    }

    private void addBaseDataListener() {
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        if (entryInfo != null) {
            Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
            entryConfigInfo.values().forEach(entryTemplateConfig -> {
                entryTemplateConfig.getEntryColumns().forEach(column -> {
                    if (column.getType() == ColumnEnum.Dimension) {
                        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(column.getKey());
                        if (basedataEdit != null) {
                            basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                                @Override
                                public void beforeF7Select(BeforeF7SelectEvent beforeF7Select) {
                                    DimensionColumn dimensionColumn = (DimensionColumn) column;
                                    beforeFilterDimensionF7(dimensionColumn.getBussinessModelId(), dimensionColumn.getDimensionMemberRanges(), beforeF7Select);
                                }
                            });
                        }
                    }
                });
            });
        }
    }

    /**
     * 单据新增和加载数据处理
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // a new bill: its scheme, org, model, year, version and data type from its opener's parameters
        setNewBillBaseInfo();
        loadBillData();
    }

    protected Long getBizCtrlRangeId() {
        // A custom parameter takes precedence over the scheme's business range. With neither, 0 is
        // returned.
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("bizCtrlRangeId");
        if (id != null) {
            return id;
        }
        DynamicObject schemeObj = (DynamicObject) this.getModel().getValue("applyscheme");
        if (schemeObj != null) {
            return schemeObj.getLong("bizrange.id");
        }
        return 0L;
    }

    @Override
    public void afterLoadData(EventObject e) {
        loadBillData();
    }

    /**
     * 是否是 新增页面
     *
     * @return
     */
    protected boolean isAddNewForm() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    private void loadBillData() {
        initBillBaseInfo();
        beforeInitEntityData();
        initEntityData();
        afterInitEntityData();
        // All values above were set by code, so the model is marked clean and the user is not
        // asked to save an unchanged bill.
        this.getModel().setDataChanged(false);
        // This runs on both new and loaded bills, so the button is added on every load.
        addCustomBtnToAttachPanel();
    }

    /**
     * 在附件面板上添加来源单据按钮
     */
    private void addCustomBtnToAttachPanel() {
        AttachmentPanel attachmentPanel = this.getAttachmentPanel();
        List<AttachBtnOption > btns = new ArrayList<>(16);
        btns.add(new AttachBtnOption("viewSourceBillBtn",new LocaleString(ResManager.loadKDString("来源单据", "BgApplyBillBasePlugin_attachment_01", "epm-eb-formplugin"))));
        attachmentPanel.addAttachOperaBtn(btns);
    }

    /**
     * 附件操作按钮点击事件
     * @param e 事件参数
     */
    public void attachmentOperaClick(AttachmentOperaClickEvent e) {
        String operaKey=e.getOperaKey();
        if("viewSourceBillBtn".contentEquals(operaKey)){
            Map<String, Object> attachmentInfo=(Map)e.getAttachmentInfo();
            Object uid = attachmentInfo.get("uid");
            //查询附件记录
            QFilter filter = new QFilter("fnumber", "=", uid);
            // The attachment number equals the uid shown in the panel. Its record gives the bill
            // type and the id of the bill it was uploaded on.
            DynamicObject attachmenObj = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment", "fbilltype, finterid", filter.toArray());
            if(attachmenObj ==null){
                //附件上传后未直接保单的情况，不存在finterid
                this.getView().showTipNotification(ResManager.loadKDString("此附件上传后单据未保存。", "BgApplyBillBasePlugin_attachment_02", "epm-eb-formplugin"));
                return;
            }
            long finterid = attachmenObj.getLong("finterid");
            // The current bill's own attachments have nothing else to open.
            if(finterid == IDUtils.toLong(this.getModel().getValue("id"))){
                //本身就是来源单据上传的附件不需要再查看
                this.getView().showTipNotification(ResManager.loadKDString("此附件来源本单据。", "BgApplyBillBasePlugin_attachment_03", "epm-eb-formplugin"));
                return;
            }
            String fbilltype = attachmenObj.getString("fbilltype");
            // Bill types other than the two handled here do nothing.
            if(StringUtils.equals(fbilltype,"eb_bgapplybill")){
                DynamicObject applyBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_bgapplybill");
                IFormView parentView = this.getView().getParentView();
                ApplyBillType billType = ApplyBillType.getBillTypeByNumber(applyBill.getString("billtype"));
                String billNumber = applyBill.getString("billnumber");
                BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(applyBill.getLong("applyscheme.id"), this.getModelId(),billNumber, billType);
                Long orgId = applyBill.getLong("org.id");
                baseShowParameter.setCustomParam("orgId", orgId);
                baseShowParameter.setPkId(finterid);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.VIEW);
                // Adding the source id to this page id gives each source bill its own page id.
                baseShowParameter.setPageId(this.getView().getPageId() + finterid);
                baseShowParameter.setParentPageId(parentView.getPageId());
                baseShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(baseShowParameter);
                // The form was shown through the parent view, so the parent's pending actions must
                // be sent for the tab to open.
                this.getView().sendFormAction(parentView);
            } else if(StringUtils.equals(fbilltype,"eb_centralappbill")){
                DynamicObject approveBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_centralappbill");
                String billId = approveBill.getString("id");
                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("formId", "eb_centralappbill");
                openParameter.put("pkId", billId);
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setShowTitle(true);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Unlike a full load, this skips bill base info and the before init step, and reuses the
     * units, listeners and column maps set up on first load. Value change handling is off so
     * refilled values do not trigger change logic.
     */
    protected void reloadEntityData() {
        // 禁止值改变处理
        setNeedDealPropchange(false);

        // 初始化单据体数据大集合
        initEntityData();
        // 自定义初始化逻辑
        afterInitEntityData();
        // 统一设置单据行属性
        afterReloadEntityData();

        // 恢复值改变处理
        setNeedDealPropchange(true);
    }

    private void afterReloadEntityData() {
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey, tempConfig) -> {
            int rowCount = getModel().getEntryRowCount(entityKey);
            // One index per existing row, from 0 to rowCount - 1, so subclasses can reset
            // properties on every row.
            List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
            afterReloadEntityData(entityKey, tempConfig, rowsIndex);
        });
    }

    protected void afterReloadEntityData(String entityKey, EntryTemplateConfig templateConfig, List<Integer> rowsIndex) {

    }

    private void setPageEnableEditStatus(BillFieldStatus fieldStatus) {
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        if (ReportSchemeService.getInstance().isSchemeClose(schemeId)) {
            fieldStatus.addDisableKeys(new String[]{"save", "submit", "btn_datainit", "flexpanelap1"});
        }
    }

    protected void initBillBaseInfo() {
        initBillNumber();
        setBillId();
    }

    protected void initEntityData() {
        // 1.获取申请表单中的配置
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        // Each addInfoLog call below marks the end of the step before it.
        LogHelper logHelper = new LogHelper(this.getBillNumber(), log);
        // 2.1从数据库加载预算申请单基本数据-未包含度量列
        Map<String, List<Object[]>> billDataFromDB = getBillDataFromDB(entryInfoFromFormParam);
        logHelper.addInfoLog("getBillDataFromDB");
        handleLogRowDatas(billDataFromDB, false);

        // 2.2 从OLAP替换度量值
        replaceMeasureFromOlap(billDataFromDB, entryInfoFromFormParam);
        logHelper.addInfoLog("replaceMeasureFromOlap");
        handleLogRowDatas(billDataFromDB, true);

        // 5.如果模板中有合计等要计算的列，则计算更新计算列的数据
        updateCalculateData(entryInfoFromFormParam, billDataFromDB);
        logHelper.addInfoLog("updateCalculateData");

        // 6.数据初始化完成，把数据放到单据模型里面
        fillEntryData(billDataFromDB);
        logHelper.addInfoLog("fillEntryData");

        // 更新缓存数据
        cacheInitEntityData(billDataFromDB);
        logHelper.addInfoLog("cacheInitEntityData");
    }

    /**
     * 按表单配置的日志标识记录行数据
     *
     * @param billDataFromDB
     * @param hasOlap
     */
    private void handleLogRowDatas(Map<String, List<Object[]>> billDataFromDB, boolean hasOlap) {
        Set<String> logSigns = this.getLogSignsFromForm();
        String billNumber = this.getBillNumber();
        // A row is logged only when the form's log signs hold the exact sign, e.g. bill number B
        // and entry "entryentity" give "B:RowDataHasOlap:entryentity".
        String sign = hasOlap ? "RowDataHasOlap:" : "RowDataNoOlap:";

        billDataFromDB.forEach((entryKey, rowsData) -> {
            String eachSign = billNumber + ":" + sign + entryKey;

            if (logSigns.contains(eachSign)) {
                CommonServiceHelper.handleLog(log, eachSign, SerializationUtils.toJsonString(rowsData));
            }
        });
    }

    /**
     * 将数据填充到单据体，默认不处理
     *
     * @param billDataFromDB
     */
    protected void fillEntryData(Map<String, List<Object[]>> billDataFromDB) {

    }

    /**
     * 将数据填充到各单据体
     *
     * @param billDataFromDB
     */
    protected void dealEntryData(Map<String, List<Object[]>> billDataFromDB) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityName = entry.getKey();
            EntryTemplateConfig entryConfig = entry.getValue();
            // 先清除单据体数据
            this.getModel().deleteEntryData(entityName);
            List<Object[]> billRowData = billDataFromDB.get(entityName);
            if (billRowData == null) {
                continue;
            }
            // Columns ending in "_text" are not filled from the row data.
            List<BaseColumn> main_collect = entryConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
            // The factor is 1/unit, e.g. unit 1000 gives 0.001. BigDecimal.divide with no scale
            // throws ArithmeticException when the quotient does not terminate, e.g. unit 3.
            BigDecimal unitData = BigDecimal.ONE.divide(getUnitData(entryConfig.getUnit()));
            for (Object[] billRowDatum : billRowData) {
                int newEntryRowIndex = this.getModel().createNewEntryRow(entityName);
                //处理主列
                main_collect.forEach(column -> {
                    Object val = billRowDatum[columnIndexes.get(column.getKey())];
                    if (entryConfig.getCurrencyColumnKeys().contains(column.getKey())) {
                        val = changeValByUnit(val, unitData);
                        // Currency values are scaled first and then size-checked. The column title
                        // is passed for the message.
                        val = checkNumSize((BigDecimal) val, column.getTitle());
                    }
                    this.getModel().setValue(column.getKey(), val, newEntryRowIndex);
                });
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entityName, newEntryRowIndex);
                // The row keeps its database entry id, taken from the "fentryid" position, rather
                // than a newly made one.
                entryRowEntity.set("id", billRowDatum[columnIndexes.get("fentryid")]);
            }
            DynamicObjectCollection entity = this.getModel().getEntryEntity(entityName);
            // Business entry rows are built in the model only to be serialized into the page
            // cache, and are then removed. Main entries are pushed to the entry cache and redrawn.
            if (entityName.startsWith("bizentryentity")) {
                String bizDetailKey = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName).getBizDetailKey();
                addBizEntryCacheData(entityName, bizDetailKey, entity);
                this.getModel().deleteEntryData(entityName);
            } else {
                this.getModel().updateEntryCache(entity);
                this.getView().updateView(entityName);
            }
        }
    }

    protected void cacheInitEntityData(Map<String, List<Object[]>> billDataFromDB) {
    }

    protected void beforeInitEntityData() {
        // step 0.需要先为所有单据体设置单位数据
        initEntityUnit();
        // step 1.获取单据上配置的模板信息
        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
        // step 1.1 初始化多维度关系数据
        initMultiDimRelationData(bgApplyENtryInfo);
        // step 1.2 缓存列与维度编码的映射
        cacheColumnMapDimNum(bgApplyENtryInfo);

        // step 2 给列添加关联监听
        addColumnRefListener(bgApplyENtryInfo);

        // step 4.初始化列Map
        initColumnMapEntry(bgApplyENtryInfo);
    }

    /**
     * 初始化新单据的基本信息
     */
    protected void setNewBillBaseInfo() {
        Long schemeId = getSchemeId();
        getModel().setValue("applyscheme", schemeId);
        Long adminOrgId = getBgOrgId();
        getModel().setValue("org", adminOrgId);
        Long modelId = getModelId();
        getModel().setValue("model", modelId);
        //从界面参数带出年度、版本、数据类型和汇总组织
        Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
        Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
        Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
        Long collectOrg = (Long) this.getView().getFormShowParameter().getCustomParam("collectOrgId");
        getModel().setValue("year", yearId);
        getModel().setValue("version", versionId);
        getModel().setValue("collectorg", collectOrg);
        getModel().setValue("datatype", dataTypeId);
        getModel().setValue("billtype", this.getBillType());

        // The proposer is always the current user and the apply date is server time, even when the
        // other values come from parameters.
        getModel().setValue("proposer", RequestContext.get().getUserId());
        getModel().setValue("applydate", TimeServiceHelper.now());
    }

    protected void afterInitEntityData() {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The form status is applied before attachments are refreshed.
        updateFormStatus();
        setAttachments();
    }

    private void setAttachPanelBtnVisible(List<Map<String, Object>> attaches) {
        // Users whose limited model list includes this model keep all attachment buttons. Everyone
        // else gets restricted buttons on attachments from other bills.
        boolean modelManage=MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if(!modelManage) {
            //非当前单据的附件，限制其操作按钮
            for(Map<String, Object> attachment:attaches) {
                Long billId = this.getBillId();
                Object billPkId = attachment.get("billPkId");
                // Attachments whose billPkId matches this bill keep their own visibility setting.
                if(billId.equals(IDUtils.toLong(billPkId))) {
                    continue;
                }
                // The mask is written as given, and the attachment map is modified in place.
                attachment.put("visible", "11000");
            }
            ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // The whole list, including the untouched entries, is pushed to the panel's "v"
            // property.
            cvp.setFieldProperty("dmp_attachmentpanelap", "v", attaches);
        }
    }

    //非创建者当前单据不能编辑
    private void checkNotCreator(BillFieldStatus fieldStatus) {
        FormShowParameter showParam=this.getView().getFormShowParameter();
        Object notCreatorTip=showParam.getCustomParam("NOT_CREATOR");
        if(notCreatorTip!=null){
            // The unsubmit button is hidden for any non-creator. The tip appears only when the
            // bill status is "A" or "C".
            fieldStatus.addHideKeys("unsubmit");
            String billstatus = (String) this.getValue("billstatus", null);
            if(billstatus!=null && (billstatus.equals("A")|| billstatus.equals("C"))){
                this.getView().showTipNotification(ResManager.loadKDString("非单据创建者，当前单据以查看方式打开。","BgApplyBillBasePlugin_1","epm-eb-formplugin",new Object[0]));
            }
        }
    }

    private void initMultiDimRelationData(BgApplyENtryInfo bgApplyENtryInfo) {
        BillAllMultiRelationDomain multiDimRelationList =
                multiDimRelationService.getMultiDimRelationList(bgApplyENtryInfo,getModelId());
        setMultiDimRelationList(multiDimRelationList);
    }

    /***
     * 业务数据列锁定
     */
    protected void lockBizSumColumn() {
        BgApplyENtryInfo bgApplyENtryInfo=this.getEntryInfoFromFormParam();
        IDataModel dataModel=this.getModel();
        IFormView formView=this.getView();
        Iterator<Map.Entry<String,EntryTemplateConfig>> iterator = bgApplyENtryInfo.getEntryTemplateConfig().entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, EntryTemplateConfig> tempConfig = iterator.next();
            Map<String, String> bizSumColumns = tempConfig.getValue().getBizSumColumns();

            // Keys starting with "entryentity" are main entries and are skipped. Only
            // bizentryentityN configs with non-empty bizSumColumns go on to lock columns.
            if(tempConfig.getKey().startsWith("entryentity") || bizSumColumns == null || bizSumColumns.isEmpty()) {
                continue;
            }
            //bizentryentity1 取出对应的业务数据列
            String entityKey = tempConfig.getKey().replace("bizentryentity", "entryentity");
            String[] lockKeys = bizSumColumns.values().toArray(new String[0]);//key、加锁的列信息
            //获取单据行数
            int entityCount=dataModel.getEntryRowCount(entityKey);//对应bizentryentity1 单据行数
            String busPlanKey= bgApplyENtryInfo.getEntryTemplateConfig().get(entityKey).getBusPlanDetailKey();

            for(int i=0; i<entityCount; i++) {

                Object value = dataModel.getValue(busPlanKey, i);
                //行是否为业务数据行
                if((boolean) value && lockKeys.length>0) {
                    // Only rows flagged as business data get the bizSumColumns values locked.
                    // Other rows stay editable.
                    formView.setEnable(Boolean.FALSE, i, lockKeys);
                }
            }
        }
    }

    /***
     * 初始化币种单位信息
     */
    private void initEntityUnit(){
        Map<String,String> entityUnitSet=new HashMap(16);
        Map<String,EntryTemplateConfig> entryTemplateConfig=this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        for(Map.Entry<String,EntryTemplateConfig> templateConfigEntry:entryTemplateConfig.entrySet()){
            if(this.isMainEntry(templateConfigEntry.getKey())) {
                String unit = templateConfigEntry.getValue().getUnit();
                entityUnitSet.put(templateConfigEntry.getKey(),unit);
            }
        }
        // Only entryentity1's unit is written to moneyunit. If that key is absent, null is
        // written, while all main-entry units are still passed to the cache.
        String firstEntityKey="entryentity1";
        this.getModel().setValue("moneyunit",entityUnitSet.get(firstEntityKey));
        this.getOrCacheEntityUnitSet(entityUnitSet);
    }

    /***
     * 将对象转BigDecimal
     * @param value
     * @return
     */
    private BigDecimal convertBigDecimal(Object value){
        // Null becomes zero. A value whose text is not numeric throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /***
     * 当前分录 默认字段显隐
     * @param fieldStatus
     */
    private void setFieldDefaultVisible(BillFieldStatus fieldStatus){
        fieldStatus.addHideKeys(ApplyBillConstant.entry_bizentryentity);
        fieldStatus.addShowKeys("bizentryentity1");//默认显示第一个业务数据分录
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        boolean hasBizEntity = false;
        for(Map.Entry<String, EntryTemplateConfig> entryCfg:entryTemplateConfig.entrySet()){
            // This call also hides bizentryentityN on the view directly when it returns false. The
            // show key for bizentryentity1 added above is applied later in handleFieldUpdate, so
            // that entry is shown again regardless.
            boolean showBizPlanColumn=this.needShowBizPlanColumn(entryTemplateConfig,entryCfg.getKey());
            List<BaseColumn> collect = entryCfg.getValue().getEntryColumns();
            for(BaseColumn basecolumn:collect){
                if(!showBizPlanColumn && basecolumn.getKey().equals(entryCfg.getValue().getBusPlanDetailKey())){
                    fieldStatus.addHideKeys(basecolumn.getKey());//隐藏业务数据列
                }
            }
            if(showBizPlanColumn){
                hasBizEntity = true;
            }
        }
        // advconap is hidden only when no entry at all qualifies for the business column.
        if(!hasBizEntity){//整个业务模板，都没有业务数据列，则隐藏单据内存在业务数据按钮
            fieldStatus.addHideKeys("advconap");
        }
        fieldStatus.addHideKeys("viewrejectlogpanel", "sourcebill");//隐藏 审批批注信息、来源单据
    }

    /***
     * 判断该分录是否显示，业务数据列
     * @param entryTemplateConfig
     * @param currentEntityKey
     * @return
     */
    private boolean needShowBizPlanColumn(Map<String, EntryTemplateConfig> entryTemplateConfig, String currentEntityKey){
        boolean result = false;
        if(currentEntityKey.startsWith("bizentryentity")){
            return result;
        }
        // For example, "entryentity2" maps to "bizentryentity2". Keys that are already business
        // entries return false above without hiding anything.
        String bizEntityKey = "bizentryentity" + currentEntityKey.replace("entryentity", "");
        String billType = this.getBillType();
        // Only these five bill types can show the business column. For them the matching business
        // config must exist, or the lookup below fails.
        if(ApplyBillType.APPLY.getNumber().equals(billType) || ApplyBillType.APPLYAUDIT.getNumber().equals(billType) ||
                ApplyBillType.APPLYREJECT.getNumber().equals(billType) || ApplyBillType.OLDAPPLY.getNumber().equals(billType)
                || ApplyBillType.OLDAPPLYAUDIT.getNumber().equals(billType)){
            EntryTemplateConfig bizEntityConfig = entryTemplateConfig.get(bizEntityKey);
            result = bizEntityConfig.getBizSumColumns() != null && !bizEntityConfig.getBizSumColumns().isEmpty();
        }
        if(!result){//不显示业务数据分录，则隐藏该业务数据分录
            this.getView().setVisible(false, bizEntityKey);
        }
        return result;
    }

    private void setAdvconapVisible(boolean visible) {
        this.getView().setVisible(visible, "advconap");
    }

    private void setVisibleForBizEntry(int showBizTab) {
        // Business tabs are numbered 1 to 10. A showBizTab outside that range hides all ten.
        for (int i = 1; i < 11; i++) {
            if(i==showBizTab) {
                this.getView().setVisible(true, "bizentryentity" + i);
                continue;
            }
            this.getView().setVisible(false, "bizentryentity" + i);
        }

    }

    protected void initBillNumber() {
        String billNumber = (String) this.getView().getFormShowParameter().getCustomParam("billnumber");
        if (billNumber!=null) {
            this.getModel().setValue("billnumber", billNumber);
        }
    }

    /**
     * Each step only collects keys into fieldStatus, and handleFieldUpdate applies them all at the
     * end. Steps that call the view directly (lockEntryCells, needShowBizPlanColumn,
     * initSetRowRejectTxt) take effect at once, so a later collected hide or disable can override
     * them.
     */
    private void updateFormStatus() {
        BillFieldStatus fieldStatus = new BillFieldStatus();

        LogHelper logHelper = new LogHelper(this.getBillNumber(), log);
        setEntryEntityStatus(fieldStatus);
        //当前分录显/隐字段默认配置
        setFieldDefaultVisible(fieldStatus);
        logHelper.addInfoLog("setFieldDefaultVisible");
        setFieldStatus(fieldStatus);
        logHelper.addInfoLog("setFieldStatus");
        setColumnStatus(fieldStatus);
        logHelper.addInfoLog("setColumnStatus");
        setButtonStatus(fieldStatus);
        logHelper.addInfoLog("setButtonStatus");
        setCellsStatus(fieldStatus);
        logHelper.addInfoLog("setCellsStatus");
        setRowStatus(fieldStatus);
        logHelper.addInfoLog("setRowStatus");
        setOtherControlStatus(fieldStatus);
        logHelper.addInfoLog("setOtherControlStatus");
        checkNotCreator(fieldStatus);
        logHelper.addInfoLog("checkNotCreator");
        // This hook runs after every other collector and just before the keys are applied, so keys
        // a subclass adds here are still honoured.
        setMutexLock(fieldStatus);
        this.handleFieldUpdate(fieldStatus);
        logHelper.addInfoLog("handleFieldUpdate");
    }

    //预留个口子...
    protected void setMutexLock(BillFieldStatus fieldStatus) {
    }

    /***
     * updateFormStatus 回调接口
     * @param fieldStatus
     */
    protected void handleFieldUpdate(BillFieldStatus fieldStatus) {
        IFormView formView=this.getView();
        //处理页面隐藏的字段
        if(!fieldStatus.getHideKeys().isEmpty()){
            // Hides are applied before shows and disables before enables, so a key added to both
            // lists ends up visible or enabled. setFieldDefaultVisible and setEntryEntityStatus
            // rely on this when they hide a group and then show one member.
            formView.setVisible(false, fieldStatus.getHideKeys().toArray(new String[fieldStatus.getHideKeys().size()]));
        }
        //显示字段
        if(!fieldStatus.getShowKeys().isEmpty()){
            formView.setVisible(true,fieldStatus.getShowKeys().toArray(new String[fieldStatus.getShowKeys().size()]));
        }
        //不可编辑的字段
        if(!fieldStatus.getDisableKeys().isEmpty()){
            formView.setEnable(Boolean.FALSE, fieldStatus.getDisableKeys().toArray(new String[fieldStatus.getDisableKeys().size()]));
        }
        //可编辑的字段
        if(!fieldStatus.getEnableKeys().isEmpty()){
            formView.setEnable(Boolean.TRUE, fieldStatus.getEnableKeys().toArray(new String[fieldStatus.getEnableKeys().size()]));
        }
        //不可编辑的列头字段
        if(!fieldStatus.getColumnDisableKeys().isEmpty()){
            formView.setEnable(Boolean.FALSE, -1, fieldStatus.getColumnDisableKeys().toArray(new String[fieldStatus.getColumnDisableKeys().size()]));
        }
        //分录行锁定
        if(!fieldStatus.getDisableRowIndex().isEmpty()){
            fieldStatus.getDisableRowIndex().forEach((entryKey, rowIndexs) ->{
                if(!rowIndexs.isEmpty()){
                    int[] indexs = CommonServiceHelper.changeIntArrays(rowIndexs);
                    // Entries without a grid control are skipped without error.
                    EntryGrid grid = (EntryGrid) this.getControl(entryKey);
                    if(grid != null){//锁定
                        grid.setRowLock(true, indexs);
                    }
                }
            });
        }
    }

    // 详见 handleFieldUpdate
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        // These fields are hidden in every state. A subclass that overrides this method without
        // calling super will show them.
        fieldStatus.addHideKeys(new String[] {"splitdata1", "splitdata2",
                "splitdata3", "splitdata14", "budgetorg",
                "remark","splitorg","srcbillnumber","approvelevel",
                "rejectadjtime","rejectadjuser"
        });

    }

    // 详见 handleFieldUpdate
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        setCtrlStatusByBillStatus(fieldStatus);
        initSetRowRejectTxt();
        setPageEnableEditStatus(fieldStatus);
        setCtrlStatusByFormStatus(fieldStatus);
    }

    // 详见 handleFieldUpdate
    protected void setCtrlStatusByFormStatus(BillFieldStatus fieldStatus) {

        if (isView()) {
            fieldStatus.addDisableKeys(new String[] {
                    "flexpanelap", "attachmentpanelap"
            });
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
            fieldStatus.addHideKeys(new String[] {
                    "save", "submit", "unsubmit", "export","btn_viewappbill"
            });
            fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
            fieldStatus.addHideKeys("newbizentry","deletebizentry","btn_bizimport");
        }

    }

    // 详见 handleFieldUpdate
    protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {

    }

    /***
     * 所有分录tab隐藏，再显示主分录tab
     * @param fieldStatus
     */
    protected void setEntryEntityStatus(BillFieldStatus fieldStatus) {
        // All entry tabs are hidden first, then "tab" plus each main entry key is shown. This
        // relies on shows being applied after hides.
        fieldStatus.addHideKeys(ApplyBillConstant.tab_tabentryentity);
        //默认显示 "单据内数据" 分录tab
        this.getEntryInfoFromFormParam().getEntryTemplateConfig().keySet()
                .forEach(entryKey ->{
                    if(this.isMainEntry(entryKey)){
                        fieldStatus.addShowKeys("tab"+entryKey);
                    }
                });
    }

    // 详见 handleFieldUpdate
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        //隐藏填报状态：数据初始化按钮
        fieldStatus.addHideKeys(new String[] {"btn_datainit","savesplit","btn_c_view","statistics","newbizentry",
                "deletebizentry","btn_bizimport"});
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewattachment); //查看附件 默认隐藏
        //隐藏审批和汇总状态：驳回调整按钮

        setRejectItemHide(fieldStatus);
        //仅申请状态下保留导入按钮
        setImportButtonHide(fieldStatus);
        //无驳回日志时驳回信息不可用
        setRejectDisable(fieldStatus);
        //切换显示
        setMemberShowInfoBtnStatus(fieldStatus);
    }

    /***
     * 默认隐藏“切换”显示按钮
     */
    protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[] {"changemembershow0","changemembershow1","changemembershow2"});
    }

    /*
     * @Description: 驳回日记无数据时 button不可用
     */
    private void setRejectDisable(BillFieldStatus fieldStatus){
        // The reject log is queried on every form status update. A null or empty result disables
        // the button.
        List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber());
        if (CollectionUtils.isEmpty(rejectLogs)){
            fieldStatus.addDisableKeys("viewrejectlog");
        }else {
            fieldStatus.addEnableKeys("viewrejectlog");
        }
    }

    private boolean isView() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only VIEW counts as read-only here. Other operation statuses keep the editing controls.
        return status == OperationStatus.VIEW;
    }

    protected boolean isSubmited() {
        String billstatus = (String) this.getValue("billstatus", null);
        // "C" is the only bill status treated as submitted.
        return "C".equals(billstatus);
    }

    private void setImportButtonHide(BillFieldStatus fieldStatus) {
        if(!this.isApplyBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
        }

    }

    private void setRejectItemHide(BillFieldStatus fieldStatus) {
        // btn_viewreject is always hidden. The reject-row buttons stay only for apply-audit and
        // collect-audit bills.
        fieldStatus.addHideKeys("btn_viewreject");
        if (!isApplyAuditBill() && !isCollectAuditBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_rejectrow);
        }
    }

    protected void setCellsStatus(BillFieldStatus fieldStatus) {
        this.lockEntryCells();
    }

    protected void setRowStatus(BillFieldStatus fieldStatus) {

    }

    /***
     * 监听模板的列字段 校验取数
     * 将字段数据存入pageCache
     * @param bgApplyENtryInfo
     */
    private void addColumnRefListener(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        //entryKey => columnList
        Map<String, List<BaseColumn>> entryconfiginfo = new HashMap<>(16);
        for(Map.Entry<String, EntryTemplateConfig> entry: entryTemplateConfig.entrySet()) {
            entryconfiginfo.put(entry.getKey(), entry.getValue().getEntryColumns());
        }
        // The update-map keys become the monitored columns. Both are cached as JSON for later
        // field-change handling.
        Map<String, List<String>> updateColumnKeyMap = getNeedUpdatedColumnKeys(entryconfiginfo);
        Iterator<String> iterator = updateColumnKeyMap.keySet().iterator();
        List<String> monitorColumnKeyList = new ArrayList(16);
        while(iterator.hasNext()) {
            String key = iterator.next();
            monitorColumnKeyList.add(key);
        }
        //取值列集合
        this.getPageCache().put("monitorColumnKeyList", SerializationUtils.toJsonString(monitorColumnKeyList));
        this.getPageCache().put("updateColumnKeyMap", SerializationUtils.toJsonString(updateColumnKeyMap));
    }

    /**
     * 驳回状态的行所有列不能编辑，否则驳回状态列可编辑
     * @param mainColumn
     * @param rowNum
     * @param rejectStatusTxt
     */
    protected void lockRejectRow(List<BaseColumn> mainColumn, int rowNum, String rejectStatusTxt) {
        List<String> keys = mainColumn.stream().map(BaseColumn::getKey).collect(Collectors.toList());
        // A rejected row gets every template column disabled. For any other status, only the first
        // column whose key starts with the reject-status prefix is enabled, and nothing changes if
        // there is none.
        if (RejectStatusEnum.reject.getDesc().equals(rejectStatusTxt)) {
            this.getView().setEnable(Boolean.FALSE, rowNum, keys.toArray(new String[keys.size()]));
        } else {
            Optional<String> opt = keys.stream().filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
            opt.ifPresent(colKey -> {
                this.getView().setEnable(Boolean.TRUE, rowNum, colKey);
            });
        }
    }

    /**
     * Rows use a fixed positional layout: 0 row id, 1 bill type, 2 bill number, 3 data type.
     * updateModifInfo adds 4 creator, 5 create time, 6 modifier and 7 modify time, so row arrays
     * must hold at least 8 slots.
     */
    protected void setDefaultColumnVal(Object[] rowVal,Long rowId, String billType,
                                       String billNumber,String dataType) {
        rowVal[0] = rowId;
        rowVal[1] = billType;
        rowVal[2] = billNumber;
        rowVal[3] = dataType;
    }

    protected void updateModifInfo(List<Object[]> rows,Long userId,Timestamp now) {
        rows.forEach(row -> {
            // The modifier and modify time are overwritten on every call. Creator and create time
            // are filled only when null, so saving a row again keeps its first creator.
            row[6] = userId;
            row[7] = now;
            if(row[4] == null) {//创建人为空
                row[4] = userId;
            }
            if(row[5] == null) {//创建时间为空
                row[5] = now;
            }
        });
    }

    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType,
                                       String billNumber, String dataType,
                                       List<BaseColumn> mainColumn,Map<String, Integer> columnIndex) {
        // Defaults apply only to columns listed in columnIndex whose slot is still null. The fixed
        // slots 0-3 are written afterwards, so they replace any default that landed there.
        for(BaseColumn column : mainColumn) {
            if(columnIndex.containsKey(column.getKey())) {
                int index = columnIndex.get(column.getKey());
                Object val = rowVal[index];
                //增加默认值的设置
                if(val == null) {
                    val = setDefaultData(val, column);
                    rowVal[index] = val;
                }
            }
        }
        setDefaultColumnVal(rowVal, rowId, billType, billNumber, dataType);
    }

    /*
     * @Description: 设置行驳回状态
     */
    protected void initSetRowRejectTxt(){
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public Long getModelId() {
        // The model field is tried first, then the "modelId" show parameter. If neither is
        // present, loading the form is aborted with a business exception.
        Long modelId = (Long) this.getValue("model", "id");
        if(modelId == null) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            if(modelId == null) {
                throw new KDBizException(ResManager.loadKDString("获取体系信息失败", "BgApplyBillPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        return modelId;
    }

    @Override
    public void initialize() {
        super.initialize();
        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();
        //强制创建特殊的CustomControl
        for (String entrynumber : entryconfiginfo.keySet()) {
            this.getView().addCustomControls(new String[] { entrynumber });
            EntryGrid grid = (EntryGrid) this.getView().getControl(entrynumber);
            grid.addDataBindListener(this);
        }

    }

    protected void dealMemberShowTypeChange() {
        // Only a query string split by "&ac=" into exactly two parts, with the second part
        // containing the button prefix, counts as a switch. For example, "...&ac=btn_changeshow1"
        // gives "1" once the prefix is removed, and that value is looked up in MemberShowType.
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if(StringUtils.isEmpty(queryString)){
            return;
        }
        String showType = null;
        String[] split = queryString.split("&ac=");
        if (isChangeShowType(split)){//切换显示模式
            showType = getInitMemberShowType(split);
        }
        if (showType == null) {//因为随便触发其他事件也会到这里面来，所以没有传的话就不处理
            return;
        }
        // replace removes every occurrence of the prefix, not just the leading one.
        showType = showType.replace(this.getMemberShowTypeNumber(),"");
        MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);
        // An unknown value or one equal to the current show type is ignored. Otherwise the only
        // effect here is storing the value in the page cache.
        if (showTypeEnum == null || showTypeEnum == getMemberShowType()){//与开关配置值相同，则不处理
            return;
        }
        if(isCacheMemberShowType()) {
            this.getView().getPageCache().put("memberShowType", showType);
        }
        return;
    }

    /**
     * 获取切换后的显示方式
     * @param split
     * @return
     */
    protected String getInitMemberShowType(String[] split) {
        return split[1];
    }

    protected boolean isChangeShowType(String[] split) {
        // If "&ac=" appears more than once, the split has more than two parts and the request is
        // ignored.
        return (split.length == 2 && split[1].contains(this.getMemberShowTypeNumber()));
    }

    protected String getMemberShowTypeNumber() {
        return "btn_changeshow";
    }

    /*
    * 切换模式是否缓存
    * */
    protected boolean isCacheMemberShowType() {
        return true;
    }

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		//定义参数: 获取原始实体类型
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// The clone lets the dynamic properties be registered on a private copy while the
			// original type stays unchanged.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp,
					new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}
		//注册新属性
		registDynamicProps(newMainType);

		// set the custom binding type into event parameter
		e.setNewEntityType(newMainType);
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        //编辑插件逻辑 没有必要则不触发
        if (!this.needDealPropchange()) {
            return;
        }
		String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry supplies the entity, row and new value, so a change spanning
        // several rows is handled as its first row.
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        int rowIndex = changeSet[0].getRowIndex();
		// 业务事项明细列字段更新 -> 更新业务事项列汇总字段值 ， 如采购数量 - 更新后 采购数量汇总值更新
		bizSumColumnFieldChange(name, entityname);
		// 改动列改变后需要计算的列数据更新
		dealModifColumnCellChange(e);
        dealColumnAutoUpdate(e);
        updateLock(name, changeSet[0].getNewValue(),rowIndex);
        validateDimensionCombIsRepeat(name,changeSet[0].getNewValue(),rowIndex);
        bizentryChangeDataToCache(changeSet[0]);

		// Fixed values are filled after all cascades have run, and the row's cells are then locked
		// according to the returned flag.
		boolean isNeedLock = fillFixedValue(entityname,rowIndex);
		lockCellsByRows(entityname,new int[]{rowIndex},false, isNeedLock);
		this.dealPropertyChanged(e);
    }

	protected void dealPropertyChanged(PropertyChangedArgs e) {

    }

	private void bizentryChangeDataToCache(ChangeData changeData) {
		String entityname = changeData.getDataEntity().getDataEntityType().getName();
		// Only business-detail entries are cached, and the whole entry collection is cached again,
		// not just the changed row.
		if (!entityname.startsWith("bizentryentity")){
			return;
		}
		BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = eNtryInfo.getEntryTemplateConfig();
		EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
		String bizDetailKey = entryTemplateConfig1.getBizDetailKey();
		DynamicObjectCollection bizentryEntity = this.getModel().getEntryEntity(entityname);
		this.addBizEntryCacheData(entityname,bizDetailKey,bizentryEntity);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		switch (callBackId) {
			// 业务事项-明细-编辑明细
			case "cancelCheckBusinessPlan": {
				String busPlanDetailKey = this.getPageCache().get("busPlanDetailKey");
				String rowIndexStr = this.getPageCache().get("rowIndex");
				String calColumnsStr = this.getPageCache().get("calColumns");
				String notCalColumnsStr = this.getPageCache().get("notCalColumns");
				String entityname = this.getPageCache().get("entityname");
				String isCheck = this.getPageCache().get("isCheck");
				String dataEntityStr = this.getPageCache().get("dataEntity");
				String combineDimensionKey = this.getPageCache().get("combineDimensionKey");
				// Any missing cache entry means the confirm state is gone, so the dialog result is
				// ignored.
				if (rowIndexStr == null
						|| calColumnsStr == null
						|| notCalColumnsStr == null
						|| dataEntityStr == null
						|| entityname == null
						|| isCheck == null){
					return;
				}
				int rowIndex = Integer.parseInt(rowIndexStr);
				// On Yes, calculated values are written back, non-calculated columns are blanked,
				// the detail rows are dropped from the grid and from the cache for this
				// combination, and then the rows are rebuilt.
				if (event.getResult() == MessageBoxResult.Yes) {
					List<Map<String,String>> calColumns = (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(calColumnsStr);
					List<Map<String,String>> notCalColumns = (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(notCalColumnsStr);
					DynamicObject dataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(dataEntityStr);
					for (Map<String, String> calColumn : calColumns) {
						for (Map.Entry<String, String> calColumnMap : calColumn.entrySet()) {
							String calculate = calColumnMap.getValue();
							String key = calColumnMap.getKey();
							this.getModel().setValue(key, calculate, rowIndex);
						}
					}
					for (Map<String, String> notCalColumn : notCalColumns) {
						for (Map.Entry<String, String> notCalColumnMap : notCalColumn.entrySet()) {
							String key = notCalColumnMap.getKey();
							this.getModel().setValue(key, "", rowIndex);
						}
					}
					//删除业务事项明细行
					getModel().deleteEntryData("biz" + entityname);
					String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entityname);
					removeBizEntryRowsToCache("biz" + entityname,busPlanDetailRowInfo,combineDimensionKey);
					this.refreshBizEntryDataAndPutCombineInfo(dataEntity,entityname, Boolean.parseBoolean(isCheck));
				} else {
					//页面按钮状态还原
					this.getModel().setValue(busPlanDetailKey, true, rowIndex);
				}
				break;
			}
			// 撤销提交
			case "unSubmit": {
				// Only Cancel aborts; any other result runs the unsubmit.
				if (MessageBoxResult.Cancel.equals(event.getResult())) {
					return;
				}
				Object id = this.getValue("id", null);
				OperateOption op = OperateOption.create();
				op.setVariableValue("currbizappid", "bgmd");
				OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit", "eb_bgapplybill",
						new Object[]{id}, op);
				if (operationResult.isSuccess()) {
					log.info("BgApplyBillListPlugin.unSubmit: successful");
					this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "BgApplyBillBasePlugin_0",
							"epm-eb-formplugin", new Object[0]));
					afterUnSumbit();
				} else {
					// A failed unsubmit is raised as a business exception, so afterUnSumbit is
					// never reached.
					throw new KDBizException(ResManager.loadKDString("撤销单据失败。", "BgApplyBillBasePlugin_2",
							"epm-eb-formplugin", new Object[0]));
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 业务事项明细汇总列变化时重新计算汇总字段
	 */
	private void bizSumColumnFieldChange(String name, String entityname) {
		if (entityname.startsWith("bizentryentity")) {
			BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryTemplateConfig = eNtryInfo.getEntryTemplateConfig();
			Map<String, String> bizSumColumns = entryTemplateConfig.get(entityname).getBizSumColumns();
			if (bizSumColumns.containsKey(name)) {
				reCalcSummaryField(entityname);
			}
		}
	}

	protected void refreshBizEntryDataAndPutCombineInfo(DynamicObject dataEntity, String entityname, boolean busdetail) {
		BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = eNtryInfo.getEntryTemplateConfig();
		EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
		Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
		List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
		// "entryentity1" becomes "bizentryentity1", the same name confirmCallBack builds with
		// "biz" + entityname.
		String bizentityName = entityname.replace("entryentity","bizentryentity");
		EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
		String combineDimensionKey = bizEntryCfg.getCombineDimensionKey();
		//删除业务事项明细行
		getModel().deleteEntryData(bizentityName);
		if (busdetail) {
			String dimStr = joinCombineDimensionIds(dimCollect, dataEntity);
			this.getView().getPageCache().put("combinedimension" + entityname, dimStr);
			// 获取缓存中的行
			BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
			Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
			Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
			if (bizEntryData != null) {
				List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
				for (SimpleDynamicObject entry : bizEntryData.values()) {
					Object combineDimensions = entry.getValue(combineDimensionKey);
					if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
						matchEntry.add(entry);
					}
				}
				if (!matchEntry.isEmpty()) {
					// Rows are created in a batch and filled with dynamicObject.set, not model
					// setValue, so the refill does not go through propertyChanged and is not
					// cached again.
					getModel().beginInit();
					getModel().batchCreateNewEntryRow(bizentityName,matchEntry.size());
					getModel().endInit();
					for (int index = 0;index < matchEntry.size();index++) {
						SimpleDynamicObject entry = matchEntry.get(index);
						DynamicObject dynamicObject = getModel().getEntryRowEntity(bizentityName,index);
						Set<String> fieldNames = entry.getFieldNames();
						for (String fieldname : fieldNames) {
							Object entryValue = entry.getValue(fieldname);
							// Cached dates are held as strings and are turned back into Date
							// before being set.
							if (Date.class.getName().equals(entry.getFieldType(fieldname))){
								entryValue = DateTimeUtils.parseToDate(entryValue.toString());
							}
							dynamicObject.set(fieldname,entryValue);
						}
					}
				}
			}
			//界面实体刷新
			this.getView().updateView(bizentityName);
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			// 合计字段置灰  (动态编辑按钮的时候，聚焦定位到某一行)
			EntryGrid entrygrid = (EntryGrid) this.getView().getControl(entityname);
			int currentRow = entrygrid.getEntryState().getFocusRow();
			// The focused row's summary columns are locked while it has detail rows.
			if (currentRow >= 0 && values.size() >0 ){
				//页面按钮状态还原
				this.getView().setEnable(false, currentRow, values.toArray(new String[1]));
			}
		} else {
			// 不存在绑定数据，按钮编辑状态还原
			this.getView().getPageCache().put("combinedimension" + entityname, null);
			//界面刷新
			this.getView().updateView(bizentityName);
			String billType = getBillType();
			// Only apply bills reopen summary columns; other bill types keep their current state.
			if (!ApplyBillType.isApplyBill(billType)) {
				return;
			}
			//页面按钮状态还原
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			EntryGrid entrygrid = (EntryGrid) this.getView().getControl(entityname);
			int indexrow = entrygrid.getEntryState().getFocusRow();
			if (indexrow != -1) {
				for (String key:values) {
					// Calculated columns stay disabled even after the detail is removed.
					if (isUnableEditColumn(entryTemplateConfig.get(entityname).getEntryColumns(),key)){
						this.getView().setEnable(false, indexrow, key);
						continue;
					}
					this.getView().setEnable(true, indexrow,key);
				}
			}
		}
	}

	/**
	 * Builds the row's dimension key from each dimension's pk followed by "_", with "0" for an
	 * empty dimension. Pks 101, empty, 205 give "101_0_205_". The order follows dimCollect, so
	 * stored keys compare only if built with the same column order.
	 */
	protected String joinCombineDimensionIds(List<BaseColumn> dimCollect, DynamicObject dataEntity) {
		StringBuilder dimStr = new StringBuilder();
		for (BaseColumn col : dimCollect) {
			DynamicObject dimObject = dataEntity.getDynamicObject(col.getKey());
			dimStr.append(dimObject == null ? "0" : dimObject.getPkValue().toString()).append("_");
		}
		return dimStr.toString();
	}

	/**
	 * Equal length means strict string equality, so the same ids in another order do not match.
	 * Otherwise every id of the stored combination must appear in dimStr, e.g. stored "101_205_"
	 * matches "101_0_205_". The trailing "_" adds no empty element, since split drops trailing
	 * empty strings.
	 */
	protected Boolean isMatchEntry(String combineDimensions,String dimStr){
		if(combineDimensions.length() == dimStr.length()){
			if (StringUtils.equals(combineDimensions,dimStr)){
				return true;
			}
		} else {
			String[] s = combineDimensions.split("_");
			String[] s1 = dimStr.split("_");
			Set<String> combineDimIds = new HashSet<>(Arrays.asList(s));
			Set<String> dimStrIds = new HashSet<>(Arrays.asList(s1));
			if (dimStrIds.containsAll(combineDimIds)){
				return true;
			}
		}
		return false;
	}

	private boolean isUnableEditColumn(List<BaseColumn> entryColumns, String key) {
		for (BaseColumn entryColumn:entryColumns) {
			if (StringUtils.equals(entryColumn.getType().getName(),ColumnEnum.Cal.getName()) && StringUtils.equals(key,entryColumn.getKey())) {
				return true;
			}
		}
		return false;
	}

	protected void clearEntryData() {
        BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
        Set<String> entityKeys = eNtryInfo.getEntryTemplateConfig().keySet();
        // Every entry named in the template config is emptied before the change cache is cleared.
        for (String entityKey : entityKeys) {
            getModel().deleteEntryData(entityKey);
        }
        cleanChangeCache();
    }

	/**
     * 列字段更新
     */
    private void dealColumnAutoUpdate(PropertyChangedArgs e) {
        // Main-column relations run before monitor columns, so monitor updates see relation values
        // that are already set.
        this.handleMultiMainColumnChange(e);

        this.handleMonitorColumnChange(e);
    }

    /**
	 * 监听列数据变化时更新关联列
     */
    private void handleMonitorColumnChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        this.handleMonitorColumnChange(name, changeSet[0].getRowIndex(), changeSet[0].getNewValue());
    }

    /**
     * 关联数据更新
     *
     * @param key               监听列标识
     * @param rowIndex          改变行索引
     */
    protected void handleMonitorColumnChange(String key, int rowIndex, Object newValue) {
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();

		String monitorColumnKeyListStr = this.getPageCache().get("monitorColumnKeyList");
        // Without a cached monitor list no column is monitored. When the key is listed,
        // updateColumnKeyMap is expected to hold it.
        if (monitorColumnKeyListStr != null) {
            List<String> monitorColumnKeyList = (List<String>) SerializationUtils.fromJsonString(monitorColumnKeyListStr, List.class);
            if (monitorColumnKeyList.contains(key)) {
                Map<String, List<String>> updateColumnKeyMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
				// distinct keeps the same target column from being set twice.
				List<String> updateKeyList = updateColumnKeyMap.get(key).stream().distinct().collect(Collectors.toList());
                for (String updateKey : updateKeyList) {
                    setNeedUpdatedColumnValue(entryTemplateConfig, updateKey, rowIndex, newValue, false);
                }
            }
        }

    }

    /**
     * 主维度关联信息，相关属性更新值
     */
    private void handleMultiMainColumnChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        int rowIndex = changeSet[0].getRowIndex();
        String extendName = changeSet[0].getDataEntity().getDataEntityType().getExtendName();

        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		// Without template info there is nothing to relate.
		if (entryInfo == null) {
			return;
		}
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
        BillAllMultiRelationDomain multiDimRelationList = getMultiDimRelationList();
        if (multiDimRelationList != null){
			log.info("##########################################");
			log.info("handleMultiMainColumnChange#multiDimRelationList.columnKeyIsMainColumn(name):"+multiDimRelationList.columnKeyIsMainColumn(name));
			log.info("handleMultiMainColumnChange#multiDimRelationList.columnKeyIsRelationColumn(name):"+multiDimRelationList.columnKeyIsRelationColumn(name));
			if (multiDimRelationList.columnKeyIsMainColumn(name)) {
				Object value = this.getModel().getValue(name, rowIndex);
				// The value is read back from the model: an empty main column is passed with true,
				// a filled one with false.
				if (value == null || StringUtils.isEmpty(value.toString())) {
					setNeedUpdatedColumnValue(entryTemplateConfig, name, changeSet[0].getRowIndex(), changeSet[0].getNewValue(), true);
				} else {
					setNeedUpdatedColumnValue(entryTemplateConfig, name, changeSet[0].getRowIndex(), changeSet[0].getNewValue(), false);
				}
			} else if (multiDimRelationList.columnKeyIsRelationColumn(name)) {
				// The scheme is chosen by the extend name of the changed row's entity.
				MultiDimRelationScheme multiDimRelationScheme = multiDimRelationList.getSchemeMap().get(extendName);
				setMultiDimRelationUpdateKey(multiDimRelationScheme, rowIndex, extendName);
			}
			log.info("##########################################");
		}
    }

    /**
     * Returns the relation items of the scheme that the given row hits, or an empty list when the
     * scheme is null or nothing matches.
     */
    private List<MultiDimRelationItem> getMultiDimRelationItems(MultiDimRelationScheme multiDimRelationScheme, int rowIndex, String extendName) {
        List<MultiDimRelationItem> resultRelationItems = new ArrayList<>(16);
        if (multiDimRelationScheme == null) {
            return resultRelationItems;
        }
        List<MultiDimRelationItem> dimRelationItems = multiDimRelationScheme.getDimRelationItems();
        List<MultiDimRelationItem> resultOneToOneRelationItems = new ArrayList<>(16);
        List<MultiDimRelationItem> resultMultiToOneRelationItems = new ArrayList<>(16);
		// 判断当前行数据是否有相关列命中规则，如果有则获取对应维度成员
        for (MultiDimRelationItem dimRelationItem : dimRelationItems) {
            List<MultiDimRelationMember> relationDimMemberList = dimRelationItem.getRelationDimMemberList();
            // Per item, flag counts members whose row value is exactly that member, flag2 counts
            // members with id 0 where the row has a value, flag1 counts members with id 0 where
            // the row cell is empty, and isEmpty counts empty cells.
            int flag = 0;
            int flag1 = 0;
            int flag2 = 0;
            int isEmpty = 0;
            for (MultiDimRelationMember multiDimRelationMember : relationDimMemberList) {
                String dimColumnKey = multiDimRelationMember.getDimColumnKey();
				// A member without a column key ends the whole scan with an empty result, even if
				// earlier items already matched.
				if (StringUtils.isEmpty(dimColumnKey)) {
					return resultRelationItems;
				}
				Object value = this.getModel().getValue(multiDimRelationMember.getDimColumnKey(), rowIndex);
                Long dimMemberId = multiDimRelationMember.getDimMemberId();
				if (value == null) {
					isEmpty++;
				}
                //如果本行值中，有存在指代本身或者全部下级，则命中
                if (value instanceof DynamicObject) {
                    DynamicObject valueObj = (DynamicObject) value;
                    long id = valueObj.getLong("id");
                    if (dimMemberId == id) {
                        flag++;
                    }
                    else if (dimMemberId == 0) {
                        flag2++;
                    }
                } else if (null == value && dimMemberId == 0) {
                    flag1++;
                }
            }
			// Items whose columns are all empty in this row are skipped.
			if (isEmpty == relationDimMemberList.size()) {
				continue;
			}
            // One exact match plus exactly one id-0 member counts as one-to-one.
            if (flag == 1 && (flag1 == 1 || flag2 == 1)) {
                resultOneToOneRelationItems.add(dimRelationItem);
            } else if (flag == relationDimMemberList.size()) {
                int dimCount = multiDimRelationScheme.getDimNumberIdMap().size();
                if ((dimCount - 1) > relationDimMemberList.size()) {
                    resultOneToOneRelationItems.add(dimRelationItem);
                } else {
                    resultMultiToOneRelationItems.add(dimRelationItem);
                }
            }
        }
		// 优先取多对一的匹配项，否则取一对一的匹配项
        if (CollectionUtils.isNotEmpty(resultMultiToOneRelationItems)) {
            resultRelationItems = resultMultiToOneRelationItems;
        } else if (CollectionUtils.isNotEmpty(resultOneToOneRelationItems)) {
            resultRelationItems = resultOneToOneRelationItems;
        }
        return resultRelationItems;
    }

    /**
     * 设置多维关系主维度结果，并缓存满足关系的明细主维度成员id
     *
     * @param multiDimRelationScheme
     * @param rowIndex
     * @param extendName
     */
    private void setMultiDimRelationUpdateKey(MultiDimRelationScheme multiDimRelationScheme, int rowIndex, String extendName) {
        List<MultiDimRelationItem> multiDimRelationItems = getMultiDimRelationItems(multiDimRelationScheme, rowIndex, extendName);
        log.info("======================================");
        log.info("handleMultiMainColumnChange:multiDimRelationItems.size():" + multiDimRelationItems.size());
        //底层的数据
        MultiDimRelationItem multiDimRelationItem = getDetailRefMembInfo(multiDimRelationItems);
        if (multiDimRelationItem != null) {
            //拿主维度维度信息
            MultiDimRelationMember mainDimMember = multiDimRelationItem.getMainDimMember();
            log.info("handleMultiMainColumnChange:mainDimMember.getDimMemberId():" + mainDimMember.getDimMemberId());
            String dimColumnKey = mainDimMember.getDimColumnKey();
            // The main member must map to a column on this bill and have a non-empty id. Otherwise
            // saving the value is refused with a business error.
            if (StringUtils.isEmpty(dimColumnKey) || IDUtils.isEmptyLong(mainDimMember.getDimMemberId())) {
                throw new KDBizException(ResManager.loadResFormat("%1维度在此申报单找不到对应的列。", "BgApplyBillBasePlugin_3", "epm-eb-formplugin",
                        new Object[]{dimColumnKey}));
            }
            //赋值主维度成员ID
            getModel().setValue(dimColumnKey, mainDimMember.getDimMemberId(), rowIndex);

            Object value = getModel().getValue(dimColumnKey, rowIndex);
            if (!isApplyBill() && !isApplyAuditBill()) {
                // The text column is written with handling suppressed, so this secondary write
                // does not start a second round of property-change logic. The true call restores
                // the depth afterwards.
                setNeedDealPropchange(false);
                getModel().setValue(dimColumnKey + "_text", getCellData(value), rowIndex);
                setNeedDealPropchange(true);
            }

        } else {
            //当不满足多维度关系，则将主维度列数据清空
            getModel().setValue(multiDimRelationScheme.getMainDimColumnKey(), null, rowIndex);
        }

        // Leaf main-dimension ids from every relation item are cached, not only from the one
        // applied. If no item matches, an empty JSON list is cached under this key.
        List<Long> mainIds = new ArrayList<>(16);
        for (MultiDimRelationItem cacheRelationItem : multiDimRelationItems) {
            if (cacheRelationItem.getMainDimMember().isLeaf()) {
                mainIds.add(cacheRelationItem.getMainDimMember().getDimMemberId());
            }
        }
        // The key is suffixed with extendName, so each extended column keeps its own id list.
        this.getPageCache().put("cacheRelationMainDimIds#" + extendName, SerializationUtils.toJsonString(mainIds));
        log.info("======================================");
    }

    /**
     * 满足此维度联动关系中的明细对象
     *
     * @param multiDimRelationItems
     * @return
     */
    private MultiDimRelationItem getDetailRefMembInfo(List<MultiDimRelationItem> multiDimRelationItems) {
        //遍历 维度关系对象
        for (MultiDimRelationItem relationItem : multiDimRelationItems) {
            //获取维度对象，如果是底层明细，则直接返回
            if (relationItem.getMainDimMember().isLeaf()) {
                // The first leaf in list order is returned, so the item order decides which main
                // member is written to the row.
                return relationItem;
            }
        }

        return null;
    }

    /**
     * Clears an updated column, and the FixedValue columns of the same entry, wherever that column
     * appears in an entry template config.
     */
    private void updateFixValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey, int rowIndex, Object newValue, boolean setFixValueEmpty) {
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String mapkey = entry.getKey();
            List<BaseColumn> list = entry.getValue().getEntryColumns();

            for (BaseColumn column : list) {
                String key = column.getKey();
                if (key.equals(updateKey)) {
                    ColumnEnum type = column.getType();
                    int value = type.getValue();
                    if (value == 4) {
                        // For a non-empty new value, columns are cleared only when
                        // setFixValueEmpty is set. For null or an empty string they are always
                        // cleared.
                        if (newValue != null && !"".equals(newValue)) {

                            int entryRowCount = this.getModel().getEntryRowCount(mapkey);
                            // With no rows in this entry, the column scan for this entry stops.
                            // Later entries are still processed.
                            if (entryRowCount < 1) {
                                break;
                            }
                            // 固定列清空
                            if (setFixValueEmpty) {
                                // 当前处理行清空
                                if (mapkey.startsWith("biz")) {
                                    //根据不同的实体处理全部行
                                    for (int i = 0; i < entryRowCount; i++) {
                                        this.getModel().setValue(updateKey, null, i);
                                    }
                                } else {
                                    this.getModel().setValue(updateKey, null, rowIndex);
                                }
                                // 与影响列相关的固定列清空
                                for (BaseColumn baseColumn : list) {
                                    // Every FixedValue column of the same entry is cleared
                                    // together with the updated column.
                                    if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
                                        if (mapkey.startsWith("biz")) {
                                            //根据不同的实体处理全部行
                                            for (int i = 0; i < entryRowCount; i++) {
                                                this.getModel().setValue(baseColumn.getKey(), null, i);
                                            }
                                        } else {
                                            this.getModel().setValue(baseColumn.getKey(), null);
                                        }

                                    }
                                }
                            }
                        } else {
                            int entryRowCount = this.getModel().getEntryRowCount(mapkey);
                            if (entryRowCount < 1) {
                                break;
                            }
                            // 修改的受影响的列-设置为空
                            if (mapkey.startsWith("biz")) {
                                //根据不同的实体处理全部行
                                for (int i = 0; i < entryRowCount; i++) {
                                    this.getModel().setValue(updateKey, null, i);
                                }
                            } else {
                                this.getModel().setValue(updateKey, null);
                            }

                            for (BaseColumn baseColumn : list) {
                                if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
                                    if (mapkey.startsWith("biz")) {
                                        //根据不同的实体处理全部行
                                        for (int i = 0; i < entryRowCount; i++) {
                                            this.getModel().setValue(baseColumn.getKey(), null, i);
                                        }
                                    } else {
                                        this.getModel().setValue(baseColumn.getKey(), null);
                                    }

                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * 判断是否是新增行
     *
     * @param rowObj
     * @return
     */
    protected boolean isNewRow(DynamicObject rowObj) {
        // A row id of 0 marks a row that has not been saved yet.
        long id = rowObj.getLong("id");
        return id == 0;
    }

    /**
     * 子单据头列（h_ 开头）变更时，记录该列的初始值
     *
     * @param e
     */
    private void dealModifColumnCellChange(PropertyChangedArgs e) {
        //申报单不处理
        if (this.isApplyBill() || isAggDataUpdate()) {
            // Apply bills and changes made during an aggregation update are not recorded.
            return;
        }

        String itemKey = e.getProperty().getName();
        if (itemKey.startsWith("h_")) {
            String entityKey = e.getProperty().getParent().getName();
            // Only the first change in the change set is used.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);

            EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
            Set<String> modifKeys = tempConfig.getModifKeys();
            if (modifKeys.contains(itemKey)) {
                //不处理新增行时跳过
                if (!this.dealNewRowColChanged() && isNewRow(rowObj)) {
                    return;
                }
                Long currentRowId = rowObj.getLong("id");
                // The initial value is recorded before the after-change hook runs, so the hook
                // already sees it in the cache.
                dealModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);
                afterModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);
            }
        }
    }

    /**
     * 是否处理新增行的列变更，默认不处理
     *
     * @return
     */
    protected boolean dealNewRowColChanged() {
        return false;
    }

    /**
     * 处理子单据头列变更
     */
    protected void dealModifColumnCellChange(String entityKey, Object newValue, Object oldValue,
                                             Long currentRowId, String columnKey, int rowIndex) {

        // 同一个字段、同一行数据，保留最初始值
        this.recordColumnInitData(entityKey, currentRowId, oldValue, columnKey);

    }

    /**
     * 记录初始值
     */
    protected void recordColumnInitData(String entryKey, Long currentRowId, Object oldValue, String columnKey) {
        Map<String, Map<Long, Map<String, Object>>> changeAuditData = getOrCacheColumnInitData(null);
        Map<Long, Map<String, Object>> data = changeAuditData.computeIfAbsent(entryKey, key -> new HashMap<>(16));
        Map<String, Object> initData = data.computeIfAbsent(currentRowId, key -> new HashMap<>(16));
        // Only the first old value per entry, row id and column is kept. If a cell goes A to B and
        // then B to C, A stays recorded. The cache is written back only when a new key is added.
        if (!initData.containsKey(columnKey)) {
            initData.put(columnKey, oldValue);
            getOrCacheColumnInitData(changeAuditData);
        }
    }

    /**
     * 获取对应的配置信息
     *
     * @param entryKey
     * @return
     */
    protected EntryTemplateConfig getTempConfig(String entryKey) {
        EntryTemplateConfig templateConfig =
                this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryKey);
        return templateConfig;
    }

    /**
     * The nesting is entry key, then row id, then column key, then initial value.
     */
    @Override
    public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> auditData) {
        // This method both reads and writes. With null it loads the map from the page cache, or
        // gives a new empty map if nothing is cached. With a map it stores that map in the page
        // cache and returns it. Changes to a loaded map persist only after it is passed back in.
        if (auditData == null) {
            String cacheStr = getPageCache().get("ChangeAuditData");
            if (cacheStr == null) {
                auditData = new HashMap<>(16);
            } else {
                auditData = (Map<String, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        } else {
            getPageCache().put("ChangeAuditData", SerializationUtils.serializeToBase64(auditData));
        }
        return auditData;
    }

    /**
     * 保存数据完成前调用
     *
     * @param saveEventArgs
     */
    protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
        updateNewRowChangeRecord(saveEventArgs);
    }

    /**
     * 如果单据缓存中存在：新增+新行的记录，且此时真正保存了，则需要更新这个记录
     */
    protected void updateNewRowChangeRecord(BillSaveEventArgs saveEventArgs) {
        Map<String, List<AuditRecordObj>> allChangeRecord = saveEventArgs.getAllChangeRecord();
        if (notEmpty(allChangeRecord)) {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            allChangeRecord.forEach((entryKey, records) -> {
                // Only records that are both new and detail are passed on for updating.
                List<AuditRecordObj> newRowRecords = records.stream()
                        .filter(record -> record.isNew() && record.isDetail())
                        .collect(Collectors.toList());
                ApplyBillPluginUitl.updateNewRowChangeRecord(newRowRecords, this.getTempConfig(entryKey), modelCacheHelper);
            });
        }
    }

    /**
     * 处理其他关联列时，不需要实时触发propertyChanged事件
     *
     * @return
     */
    protected boolean needDealPropchange() {
        // Handling resumes only when every suppressing call has been undone and the depth is back
        // to zero.
        if (noDeedDealPropChangeCount == 0) {
            return true;
        }
        return false;
    }

    protected boolean isSplitDataUpdate() {
        // Any non-null string counts as true.
        if (isSplitDataUpdate != null) {
            return true;
        }
        return false;
    }

    protected void setSplitDataUpdate(boolean yes) {
        if (yes) {
            isSplitDataUpdate = "true";
        } else {
            isSplitDataUpdate = null;
        }
    }

    protected boolean isAggDataUpdate() {
        if (isAggDataUpdate != null) {
            return true;
        }
        return false;
    }

    protected void setIsAggDataUpdate(boolean yes) {
        if (yes) {
            isAggDataUpdate = "true";
        } else {
            isAggDataUpdate = null;
        }
    }

    protected void setNeedDealPropchange(boolean needDeal) {
        if (needDeal) {
            noDeedDealPropChangeCount--;
        } else {
            noDeedDealPropChangeCount++;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The item permission check runs before any operation branch.
        checkItemPerm(opKey);
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            doSave(args, opKey);
        } else if (StringUtils.equals("submit", formOperate.getOperateKey())) {
            doSubmit(args);
        } else if (StringUtils.equals("newbizentry", formOperate.getOperateKey())) {
            doBizEntryAddNew(args);
        } else if (StringUtils.equals("deletebizentry", formOperate.getOperateKey())) {
            args.setCancel(true);
            Tab tabap = (Tab) getView().getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            // Tab keys carry the entry suffix from index 14 onward. For example, "tabentryentity1"
            // becomes "bizdeleteentry1", so the platform operation is cancelled and reissued for
            // the entry of the current tab.
            String trueOperation = "bizdeleteentry" + currentTab.substring(14);
            getView().invokeOperation(trueOperation);
        } else if (opKey.startsWith("viewadj")) {
            doViewAjust();
        } else if (StringUtils.equals("btn_datainit", opKey)) {
            doDataInit(args);
        } else if (StringUtils.equals("btn_formatset", opKey)) {
            openFormatSetForm();
        } else if (StringUtils.equals("export", opKey)) {
            Boolean flag = beforeEntryEntityExport();
            // The default export runs only when beforeEntryEntityExport returns false, which is
            // the default here.
            if (!flag) {
                mainEntryEntityExport();
            }
        } else if ("statistics".equals(opKey)) {
            handleOpenStatsForm();
        } else if ("unsubmit".equals(opKey)) {
            checkBeforeUnSubmit(args);
        } else if (StringUtils.equals("btn_viewattachment", opKey)) {
            List<Long> relationIds = getRelationIds();
            openViewAttachment(relationIds);
        }
    }

    protected Boolean beforeEntryEntityExport() {
        return false;
    }

    /**
     * 反提交前检查是否可以反提交，需要确认时弹出确认框并取消本次操作
     */
    private void checkBeforeUnSubmit(BeforeDoOperationEventArgs args) {
        String billNumber = this.getBillNumber();
        String billType = this.getBillType();
        // Without a bill number or bill type no check is made, and unsubmit goes ahead.
        if (StringUtils.isEmpty(billNumber) || StringUtils.isEmpty(billType)) {
            return;
        }
        Map<String, String> billInfo = new HashMap<>(16);
        billInfo.put(billNumber, billType);
        String confirmMessage = CentralAppBillService.getInstance().checkBeforeRevoke(billInfo);
        if (StringUtils.isNotEmpty(confirmMessage)) {
            // The current unsubmit is cancelled. Any further action waits for the confirm callback
            // with key "unSubmit".
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unSubmit", this));
            args.setCancel(true);
        }
    }

    protected void mainEntryEntityExport() {

    }

    /**
     * 附件查看
     */
    protected void openViewAttachment(List<Long> relationIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvebill_attachment");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("附件查看", "BgApplyBillBasePlugin_4", "epm-eb-formplugin", new Object[0]));
        Map<String, Object> params = new HashMap<>(16);
        params.put("relationIds", SerializationUtils.serializeToBase64(relationIds));
        params.put("modelId", getModelId());
        formShowParameter.setCustomParams(params);
        getView().showForm(formShowParameter);
    }

    /**
     * 保存动作
     *
     * @param args
     * @param opKey
     */
    private void doSave(BeforeDoOperationEventArgs args, String opKey) {
        BillVerifyResult verifyResult = new BillVerifyResult();
        saveBillData(false, opKey, verifyResult);
        // For bills that are neither collect bills nor apply bills, the result is marked cancelled
        // after saving, so the platform save does not run.
        if (!isCollectBill() && !isApplyBill()) {
            // 非汇总单、非申报单时取消后续动作
            verifyResult.setCancel(true);
        }
        handleVerifyResult(args, verifyResult,
                ResManager.loadKDString("保存成功。", "BgApplyBillBasePlugin_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("保存失败", "BgApplyBillBasePlugin_6", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 查看调整明细
     */
    protected void doViewAjust() {
        //查看调整
        Tab tab = (Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // For example, tab "tabentryentity1" maps to grid "entryentity1".
        String entityName = currentTab.replaceAll("tabentryentity", "entryentity");
        EntryGrid entrygrid = getView().getControl(entityName);// 表格的实体标识
        int currentRowIndex = entrygrid.getEntryState().getFocusRow();
        // 没有选择行，给提示
        if (currentRowIndex > -1) {
            selectRowDimInfo(currentRowIndex, entityName);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BgApplyBillBasePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 数据初始化
     *
     * @param args
     */
    private void doDataInit(BeforeDoOperationEventArgs args) {
        // The platform operation is cancelled. The init form opens instead and reports back
        // through the "btn_datainit" close callback.
        args.setCancel(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_bgapplybill_datainit");
        formShowParameter.setCustomParam("bizCtrlRangeId",this.getBizCtrlRangeId());
        Tab tabap = (Tab) getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        String entryentityname = currentTab.substring(3);
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entryentityname);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("entityEntryTemplateConfig",
                SerializationUtils.toJsonString(entityEntryTemplateConfig));

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_datainit"));
        formShowParameter.setCaption(ResManager.loadKDString("数据初始化维度选择", "BgApplyBillBasePlugin_8", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 业务明细增行
     *
     * @param args
     */
    private void doBizEntryAddNew(BeforeDoOperationEventArgs args) {
        // The platform operation is always cancelled here. The tab-specific operation is invoked
        // only when the checks below pass.
        args.setCancel(true);
        Tab tabap = (Tab) getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // As with delete, for example "tabentryentity1" gives "biznewentry1", and substring(3)
        // gives the entry name "entryentity1".
        String trueOperation = "biznewentry" + currentTab.substring(14);
        String entryentityname = currentTab.substring(3);
        String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entryentityname);
        EntryGrid entrygrid = getView().getControl(entryentityname);// 表格的实体标识
        int currentRow = entrygrid.getEntryState().getFocusRow();// 获取当前行
        //判断行是否可以增行
        if (currentRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的[业务计划明细]", "BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entryentityname);
        String bizentityName = "biz" + entryentityname;
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfig.get(bizentityName);
        // If either the entry config or its "biz" config is missing, nothing happens and no tip is
        // shown.
        if (entityEntryTemplateConfig == null || bizentityEntryTemplateConfig == null) {
            return;
        }
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        //判断否钩选了业务计划明细
        Object value = this.getModel().getValue(busPlanDetailKey, currentRow);
        // The plan-detail cell must parse as "true", ignoring case. The cached combine-dimension
        // info for this entry must also be non-empty.
        if (value != null && Boolean.parseBoolean(value.toString())
                && !StringUtils.isEmpty(busPlanDetailRowInfo)) {
            getView().invokeOperation(trueOperation);

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的[业务计划明细]", "BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
        }

    }

    private void doSubmit(BeforeDoOperationEventArgs args) {
        try {
            BillVerifyResult verifyResult = new BillVerifyResult();
            saveBillData(true, "", verifyResult);
            // A failed verification cancels the submit.
            if (!verifyResult.isSuccess()) {
                args.setCancel(true);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(
                    ResManager.loadResFormat("提交失败：%1", "BgApplyBillBasePlugin_10", "epm-eb-formplugin", new Object[]{e.getMessage()}));
            args.setCancel(true);
        }
    }

    /**
     * 结果校验
     *
     * @param args
     * @param verifyResult
     */
    protected void handleVerifyResult(BeforeDoOperationEventArgs args, BillVerifyResult verifyResult, String sussCaption, String errorCaption) {

        // The operation is cancelled when the result is either flagged cancel or unsuccessful. A
        // cancelled but successful result shows sussCaption. A failed result with no info lines is
        // cancelled with no message.
        if (verifyResult.isCancel() || !verifyResult.isSuccess()) {
            args.setCancel(true);
            // 取消给出提示
            if (verifyResult.isSuccess()) {
                getView().showSuccessNotification(sussCaption);
            } else {
                List<String> resultInfo = verifyResult.getResultInfo();
                // A single message becomes a tip plus the cancel message; two or more open a list
                // form instead, and no cancel message is set.
                if (resultInfo.size() == 1) {
                    // 只有一个直接提示信息
                    getView().showTipNotification(errorCaption + ":" + resultInfo.get(0));
                    args.setCancelMessage(resultInfo.get(0));
                } else if (resultInfo.size() > 0) {
                    //多个打开表单
                    CommonServiceHelper.showErrorInfoForm(getView(), resultInfo, errorCaption);
                }
            }
        }

    }

    protected void checkBillExist(BillVerifyResult result) {
        if ((isApplyBill() || isCollectBill()) && result.isSuccess()) {
            // 如果是编辑态不需要检查
            Long id = (Long) this.getValue("id", null);

            // Only an unsaved bill, with id null or 0, is checked. An existing bill being edited
            // is skipped.
            if (id == null || id.equals(0L)) {
                // 枚举转换
                String billType = getBillType();
                ApplyBillType billTypeByNumber = ApplyBillType.getBillTypeByNumber(billType);

                Long yearId = (Long) getView().getFormShowParameter().getCustomParam("yearId");
                Long versionId = (Long) getView().getFormShowParameter().getCustomParam("versionId");
                Long dataTypeId = (Long) getView().getFormShowParameter().getCustomParam("dataTypeId");
                // A bill is considered a duplicate when scheme, year, version, data type,
                // organization and bill type all match. Year, version and data type come from the
                // form's custom params.
                QFBuilder qfBuilder = new QFBuilder("applyscheme", "=", getSchemeId());
                qfBuilder.add("year", "=", yearId);
                qfBuilder.add("version", "=", versionId);
                qfBuilder.add("datatype", "=", dataTypeId);
                qfBuilder.add("org.id", "=", getBgOrgId());
                qfBuilder.add("billtype", "=", billType);
                boolean exists = QueryServiceHelper.exists("eb_bgapplybill", qfBuilder.toArrays());
                if (exists) {
                    result.setSuccess(false);
                    result.setCancel(true);
                    result.addResutInfo(ResManager.loadResFormat("该组织在该维度组合下的方案已经存在[%1]", "BgApplybillListPlugin_2", "epm-eb-formplugin", billTypeByNumber.getName()));
                }
            }

        }
    }

    /**
     * bgapplybill表中，billnumber/model 的唯一性
     */
    protected void checkBillNumberRepeat(BillVerifyResult result) {

        if ((isApplyBill() || isCollectBill()) && result.isSuccess()) {
            Long id = (Long) this.getValue("id", null);
            String billNo = (String) this.getValue("billnumber", null);
            long modelId = this.getModelId();
            QFilter qFilter = new QFilter("billnumber", "=", billNo);
            qFilter.and("model", "=", modelId);
            // The number must be unique within the model only; the current id is passed along with
            // the filter.
            if (NumberCheckUtils.checkNumberExist("eb_bgapplybill", new QFilter[]{qFilter}, id)) {
                result.setSuccess(false);
                result.setCancel(true);
                result.addResutInfo(ResManager.loadKDString("编码已存在，请重新输入。", "SaveCheck_1", "epm-eb-common", new Object[0]));
            }
        }
    }

    protected Boolean checkSchemeAssgin() {
        // 检查是否是合法方案的单据（未被取消下达）
        Boolean exist = true;
        // Only new apply or collect bills are checked; every other case returns true. The match
        // uses scheme, year, version and data type, with no organization.
        if ((isApplyBill() || isCollectBill()) && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
            Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
            Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
            QFBuilder qfBuilder = new QFBuilder("scheme", "=", getSchemeId());
            qfBuilder.add("year", "=", yearId);
            qfBuilder.add("version", "=", versionId);
            qfBuilder.add("datatype", "=", dataTypeId);
            exist = QueryServiceHelper.exists("eb_schemeassign", qfBuilder.toArrays());
            if (!exist) {
                this.getView().showTipNotification(ResManager.loadKDString("该组织所在的方案已经被取消下达。", "BgApplyBillBasePlugin_11", "epm-eb-formplugin"));
            }
        }
        return exist;
    }

    /**
     * 设置驳回日志信息
     *
     * @param spNumber
     * @param bhNumber
     * @param curTemplateId
     * @param rejectUserId
     * @param rowData
     * @param entityName
     * @param modifyRowData
     * @return
     */
    private DynamicObject getRejectLog(String spNumber, String bhNumber, Long curTemplateId, Long rejectUserId,
                                       Object[] rowData, String entityName, Object modifyRowData, boolean isLeafData) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_billrejectlog");
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        // The "_text" auxiliary columns are excluded, so only main columns are mapped from the row
        // data.
        List<BaseColumn> baseColumns = entryColumns.stream().filter(t -> !t.getKey().endsWith("_text")).collect(Collectors.toList());
        String unit = entryTemplateConfig.getUnit();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
        // modifyRowData must be a List of Object[]; each element adds one detail row holding the
        // unit-converted data in both JSON fields.
        if (modifyRowData != null && StringUtils.isNotEmpty(modifyRowData.toString())) {
            List<Object[]> modifyRowDataList = (List<Object[]>) modifyRowData;
            for (Object[] objects : modifyRowDataList) {
                Object[] newData = RejectBillService.getInstance().setRowDataToMap(objects, baseColumns);
                //单位转换
                newData = RejectBillService.getInstance().changeRowMapValueByUnit(newData, unit, baseColumns, currencyColumnKeys, false);
                DynamicObjectCollection detailEntity = log.getDynamicObjectCollection("entryentity");
                DynamicObject detailRow = detailEntity.addNew();
                detailRow.set("fmodifyrowdatajson", SerializationUtils.toJsonString(newData));
                detailRow.set("fmodifyrowdatajsonnew", SerializationUtils.toJsonString(newData));
            }
        }
        log.set("model", this.getModelId());
        log.set("spbillnumber", spNumber);
        log.set("bhbillnumber", bhNumber);
        log.set("templateid", curTemplateId);
        //日志对原数据进行单位转换
        Object[] newRowData = RejectBillService.getInstance().setRowDataToMap(rowData, baseColumns);
        newRowData = RejectBillService.getInstance().changeRowMapValueByUnit(newRowData, unit, baseColumns, currencyColumnKeys, false);
        String dataJson = JSON.toJSONString(newRowData);
        log.set("datajson", dataJson);
        log.set("rejectstatus", RejectStatusEnum.reject.getCode());
        log.set("rejectuser", rejectUserId);
        log.set("creater", this.getUserId());
        log.set("createdate", new Date());
        return log;
    }

    /**
     * 重新设置日志的列，默认不处理，子类可覆盖
     *
     * @param rowData
     * @param entityName
     * @param aLog
     */
    protected void getRejectLog(Object[] rowData, String entityName, DynamicObject aLog) {
    }

    private DynamicObject getRejectBill(String spNumber, String bhNumber, Long curTemplateId, RejectUserDto rejectUserDto) {
        Long rejectUserId = rejectUserDto.getUserId();
        DynamicObject dyNew = BusinessDataServiceHelper.newDynamicObject("eb_bgapplybill");
        dyNew.set("org", this.getModel().getValue("org"));
        dyNew.set("year", this.getModel().getValue("year"));
        // The scheme comes from getReportSchemeId, not getSchemeId.
        dyNew.set("applyscheme", getReportSchemeId());
        dyNew.set("model", this.getModelId());
        dyNew.set("billnumber", bhNumber);
        dyNew.set("srcbillnumber", spNumber);
        dyNew.set("budgetorg", this.getModel().getValue("budgetorg"));
        dyNew.set("creater", this.getUserId());
        dyNew.set("createdate", new Date());
        boolean applyAuditBill = isApplyAuditBill();
        // An apply-audit bill produces an APPLYREJECT bill; any other case produces COLLECTREJECT.
        String billType = applyAuditBill ? ApplyBillType.APPLYREJECT.getNumber() : ApplyBillType.COLLECTREJECT.getNumber();// 判断是汇总还是申报审核，改变单据的单据类型
        dyNew.set("billtype", billType);
        dyNew.set("billstatus", "A");
        dyNew.set("templateid", curTemplateId);
        // The user the bill is rejected to becomes the proposer; the current user is recorded as
        // creator, modifier and auditor.
        dyNew.set("proposer", rejectUserId);
        dyNew.set("modifier", this.getUserId());
        dyNew.set("modifydate", new Date());
        dyNew.set("auditor", this.getUserId());
        dyNew.set("auditdate", new Date());
        CentralAppShowInfo centralAppShowInfo = new CentralAppShowInfo();
        centralAppShowInfo.setBillNo(rejectUserDto.getBillNo());
        centralAppShowInfo.setCurPlans(rejectUserDto.getPlanCodeSet());
        // auditpath stores the reject target's bill number and plan codes as JSON.
        dyNew.set("auditpath", SerializationUtils.toJsonString(centralAppShowInfo));
        return dyNew;

    }

    /**
     * 获取表头+选中行的维度成员的编码成员范围条件
     *
     * @return
     */
    protected List<Map<String, String>> getSelectedMemberScope(String entityName) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        EntryGrid entryGrid = (EntryGrid) this.getControl(entityName);
        int[] selectRows = entryGrid.getSelectRows();
        List<BaseColumn> mainColumns = entryTemplateConfig.getEntryColumns().stream()
                // 排除辅助列
                .filter(ee -> !ee.getKey().endsWith("_text"))
                .collect(Collectors.toList());

        // 单据级的维度数据；每行数据在这个基础上覆盖
        Map<String, Long> hiddenDimMemMap = entryTemplateConfig.getHiddenDimMemMap();
        // One scope map per selected row, in the order returned by getSelectRows; an empty
        // selection gives an empty list.
        List<Map<String, String>> memberScopeList = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            Map<String, String> memberScope = new HashMap<>(16);
            // Bill-level hidden dimensions are written first, so a row dimension with the same
            // number overwrites them; data-map members from measure or calculate columns are
            // merged in afterwards.
            hiddenDimMemMap.forEach((dimNumber, memberId) -> {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberId);
                memberScope.put(dimNumber, member.getNumber());
            });
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, rowIndex);
            // 普通维度
            List<String> dimKeysList = entryTemplateConfig.getDimKeysList();
            for (String dimKey : dimKeysList) {
                BaseColumn column = mainColumns.stream()
                        .filter(e -> e.getKey().equals(dimKey)).findFirst().get();
                String dimNumber;
                if (column instanceof DimensionColumn) {
                    dimNumber = ((DimensionColumn) column).getDimNumber();
                } else {
                    long dimId = ((RelationDimensionColumn) column).getDimensionId();
                    dimNumber = modelCache.getDimension(Long.valueOf(dimId)).getNumber();
                }
                Object o = rowObj.get(column.getKey());
                // The cell must hold a member DynamicObject; its primary key is taken as a Long.
                long memberId = (Long) ((DynamicObject) o).getPkValue();
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), Long.valueOf(memberId));

                memberScope.put(dimNumber, member.getNumber());
            }
            for (BaseColumn mainColumn : mainColumns) {
                List<DataMapDimension> dataMapDimensions = new ArrayList<>(16);
                if (mainColumn instanceof MeasureColumn) {
                    MeasureColumn measureColumn = (MeasureColumn) mainColumn;
                    dataMapDimensions = measureColumn.getDataMapDimensions();
                } else if (mainColumn instanceof CalculateColumn) {
                    CalculateColumn calculateColumn = (CalculateColumn) mainColumn;
                    dataMapDimensions = calculateColumn.getDataMapDimensions();
                }
                if (CollectionUtils.isNotEmpty(dataMapDimensions)) {
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        long dimensionId = dataMapDimension.getDimensionId();
                        long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        // The dimension is looked up by id in epm_dimension; a dimension that is
                        // not found is skipped for this column.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dimensionId), "epm_dimension");
                        if (dynamicObject != null) {
                            String number = dynamicObject.getString("number");
                            // Data-map members are resolved without a view id, unlike the row and
                            // hidden members above.
                            Member member = modelCache.getMember(number, Long.valueOf(dimensionRememberId));
                            String memberNumber = member.getNumber();
                            // When a row or bill-level dimension already has a member, the
                            // data-map member is joined to it with a comma through a HashSet. For
                            // example "A1" plus "A2" gives "A1,A2" or "A2,A1", since the order is
                            // not fixed. The same member twice collapses to "A1".
                            String s = memberScope.get(number);
                            if (StringUtils.isNotEmpty(s)) {
                                Set<String> set = new HashSet<>(16);
                                set.add(s);
                                set.add(memberNumber);
                                memberScope.put(number, String.join(",", set));
                            } else {
                                memberScope.put(number, memberNumber);
                            }
                        }
                    }
                }
            }
            memberScopeList.add(memberScope);
        }


        return memberScopeList;
    }

    /**
     * 打开行上的调整记录
     *
     * @param rowIndex
     * @param entityName
     */
    private void selectRowDimInfo(int rowIndex, String entityName) {
        DynamicObject row = this.getModel().getEntryRowEntity(entityName, rowIndex);
        // Rows not yet saved (id 0), or an index with no row, open nothing.
        if (row == null || row.getLong("id") == 0) {
            return;
        }
        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        FormShowParameter adjustShowPage = getAdjustRecordForm(entryTemplateConfig, row, entityName);
        // The base getAdjustRecordForm returns null, so a form is shown only when a subclass
        // supplies one.
        if (adjustShowPage != null) {
            this.getView().showForm(adjustShowPage);
        }

    }

    protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {
        return null;
    }

    /**
     * Post-save steps: lock the number, save quote info, record changed rows and re-cache.
     * Attachments are then deleted before new ones are saved, and the log is written last.
     */
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        lockFieldAfterSave();
        //保存引用信息
        saveQuoteInfo(eventArgs);
        // 保存后记录被修改行
        this.setEntryRowChanged();
        reCacheInitEntityData();
        deleteAttachment();
        saveAttachment();
        writeLog(ResManager.loadKDString("保存", "BgApplyBillBasePlugin_22", "epm-eb-formplugin"), ResManager.loadResFormat("保存单据【%1】成功", "BgApplyBillBasePlugin_23", "epm-eb-formplugin", this.getBillNumber()));
    }

    protected void reCacheInitEntityData() {
    }

    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {

    }

    protected void saveQuteInfo4AuditBill(BillSaveEventArgs eventArgs) {
        Map<String, Map<Integer, Long>> newRowIndexMapId = eventArgs.getNewRowIndexMapId();
        // Only rows created by this save, as given by their row indexes, get quote records;
        // nothing is sent when there are none.
        if (newRowIndexMapId == null || newRowIndexMapId.isEmpty()) {
            return;
        }
        Map<String, Set<Integer>> selectRowIndex = new HashMap<>(newRowIndexMapId.size());
        newRowIndexMapId.forEach((k, v) -> {
            selectRowIndex.put(k, v.keySet());
        });
        List<MemberQuoteDao> quoteList = selectMemberQList(selectRowIndex);
        // The quote service is called only when at least one dimension produced members.
        if (quoteList.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quoteList});
        }
    }

    protected List<MemberQuoteDao> selectMemberQList(Map<String, Set<Integer>> selectRowIndex) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long modelId = modelCacheHelper.getModelobj().getId();
        Long billId = this.getBillId();
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        if (selectRowIndex == null) {
            selectRowIndex = new HashMap<>(16);
        }
        Map<Long, Set<Long>> dimMembers = Maps.newLinkedHashMap();
        for (Map.Entry<String, EntryTemplateConfig> templateConfig : this.getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
            String entryKey = templateConfig.getKey();
            Map<String, String> dimColumnNumbers = BgApplyBillUtils.getInstance().getDimColumnNumbers(templateConfig.getValue(), modelCacheHelper);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(entryKey);
            Set<Integer> rowIndexs = selectRowIndex.get(entryKey);
            // The position counts every row of the entry, selected or not, so it lines up with the
            // indexes from the save event.
            int rowIndex = 0;
            for (DynamicObject entryRow : entity) {
                // A null map, or an entry key missing from it, means every row of that entry is
                // collected; otherwise only rows whose position in the entry collection is in the
                // set are used.
                if (rowIndexs == null || rowIndexs.contains(rowIndex)) {
                    dimColumnNumbers.forEach((key, value) -> {
                        DynamicObject dimMember = entryRow.getDynamicObject(key);
                        String number = dimMember.getString("number");
                        Dimension _dimension = modelCacheHelper.getDimension(value);
                        // Columns whose dimension number is not in the model cache are ignored.
                        if (_dimension != null) {
                            // Members are grouped per dimension id in insertion-ordered maps and
                            // sets, so a member used on several rows is recorded once and one
                            // MemberQuoteDao is built per dimension.
                            Set<Long> members = dimMembers.computeIfAbsent(_dimension.getId(), k -> new LinkedHashSet<>());
                            members.add(_dimension.getMember(number).getId());
                        }
                    });
                }
                rowIndex++;
            }
        }
        dimMembers.forEach((dimensionId, memberIds) -> {
            quotes.add(new MemberQuoteDao(modelId, this.getBizCtrlRangeId(),
                    dimensionId, memberIds, MemberQuoteResourceEnum.ApplyBill, billId));
        });
        return quotes;
    }

    private void lockFieldAfterSave() {
        // The bill number cannot be edited once the bill has been saved.
        this.getView().setEnable(false, new String[]{"billnumber"});
    }

    protected void batchSetItemVisable(boolean visable, BillFieldStatus status) {
    }

    @Override
    public String getBillNumber() {
        String billNumber = (String) this.getModel().getValue("billnumber");
        return billNumber;
    }

    /**
     * 保存动态表单数据
     */
    @Override
    public void saveBillData(boolean isSubmit, String opKey, BillVerifyResult verifyResult) {

        BillSaveEventArgs eventArgs = new BillSaveEventArgs();
        eventArgs.setOpKey(opKey);
        eventArgs.setSubmit(isSubmit);

        // The helper takes the bill number as it stands before beforeSaveBillData may assign one.
        LogHelper logHelper = new LogHelper(getBillNumber(), log);
        // The bill number is assigned before the checks run, so doCheckBeforeSave already sees it.
        beforeSaveBillData(eventArgs);
        verifyResult.setEventArgs(eventArgs);

        //保存前检查
        doCheckBeforeSave(verifyResult);
        logHelper.addInfoLog("doCheckBeforeSave");

        // A failed check skips saving silently. The caller learns the outcome only from
        // verifyResult.
        if (verifyResult.isSuccess()) {
            // Any failure in the three save steps marks the OLAP transaction for rollback and is
            // rethrown, so afterSaveData runs only after the transaction has closed without an
            // error.
            try (OlapTXHandle tx = OlapTX.required("saveBillData")) {
                try {
                    //保存单据数据
                    saveBillData(eventArgs);
                    logHelper.addInfoLog("saveBillData");
                    beforeFinishSaveData(eventArgs);
                    logHelper.addInfoLog("beforeFinishSaveData");
                    //保存所有模板的数据到olap
                    saveAllTemplateDataToOlap(eventArgs);
                    logHelper.addInfoLog("saveAllTemplateDataToOlap");
                } catch (Throwable e) {
                    //保存失败，回滚事务
                    tx.markRollback();
                    log.info(this.getClass().getName() + "saveBillData:" + ThrowableHelper.toString(e));
                    throw e;
                }
            }
            afterSaveData(eventArgs);
            logHelper.addInfoLog("afterSaveData");
        }

    }

    //region 查询关联id

    protected Map<Object, DynamicObject> queryApplyBill(Set<String> billNumbers) {
        QFilter filter = new QFilter("billnumber","in", billNumbers);
        return BusinessDataServiceHelper.loadFromCache(
                "eb_bgapplybill",
                filter.toArray());

    }

    protected Map<Object, DynamicObject> queryCenApplyBill(Set<String> billNumbers) {
        QFilter filter = new QFilter("billno","in", billNumbers);
        return BusinessDataServiceHelper.loadFromCache(
                "eb_centralappbill",
                filter.toArray());

    }

    protected List<Long> getRelationIds() {
        List<Long> result = new ArrayList<>(16);
        Long ownerBillId = getOwnerBillId();
        // An unsaved bill has an empty id and adds no owner id.
        if (!IDUtils.isEmptyLong(ownerBillId)) {
            result.add(ownerBillId);
        }
        //来源于两个单据
        result.addAll(getRelationIdsFromChain());
        //子类拓展
        result.addAll(getOtherBillIds());

        return result;
    }

    protected Long getOwnerBillId() {
        return IDUtils.toLong(getModel().getValue("id"));
    }

    protected List<Long> getOtherBillIds() {
        return new ArrayList<>(16);
    }

    private List<Long> getRelationIdsFromChain() {

        List<Long> relationIds = new ArrayList<>(16);
        Set<String> numbers = new HashSet<>(16);
        CentralAppShowInfo config = getCentralAppShowInfo();
        if (config == null) {
            return relationIds;
        }
        CentralAppChain centralAppChain = config.getCentralAppChain();
        if (centralAppChain == null) {
            return relationIds;
        }
        // All approval chains are flattened with the report bill numbers into one set, so each
        // number is queried once.
        List<List<String>> centralAppChains = CentralAppBillService.getInstance().getCentralAppChains(centralAppChain);
        for (List<String> appChain : centralAppChains) {
            numbers.addAll(appChain);
        }
        numbers.addAll(config.getReportBillNos());
        // The same numbers are looked up in both entities, matched on billnumber in one and billno
        // in the other.
        Map<Object, DynamicObject> dynamicObjectMap = queryApplyBill(numbers);
        Map<Object, DynamicObject> dynamicObjectMap1 = queryCenApplyBill(numbers);
        //汇总列表单据id
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            // Only the primary keys of the loaded bills are kept.
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap1.entrySet()) {
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        return relationIds;
    }

    //endregion

    //region 附件信息

    /**
     * 加载所有附件面板数据
     */
    protected List<Map<String, Object>> setAttachments() {

        List<Map<String, Object>> attaches = new ArrayList(16);
        AttachmentPanel attachmentPanel = getAttachmentPanel();
        //id去重
        Set<Long> relationIds = new HashSet<>(getRelationIds());
        if (CollectionUtils.isEmpty(relationIds)) {
            return attaches;
        }

        // Related ids can belong to either bill entity, so both forms are queried with the full id
        // set. Ids with no attachments there just add nothing.
        List<Map<String, Object>> attachmentpanelap = getAttachments("eb_bgapplybill", relationIds, "attachmentpanelap");
        List<Map<String, Object>> attachmentpanelap1 = getAttachments("eb_centralappbill", relationIds, "attachmentpanelap");

        attaches.addAll(attachmentpanelap);
        attaches.addAll(attachmentpanelap1);

        //将查询到的附件绑定到界面
        bindAttachments("attachmentpanelap", attachmentPanel, attaches);
        //临时附件
        List<Map<String, Object>> attachesTemp = AttachmentServiceHelper.getTempAttachments("eb_bgapplybill", getView().getPageId(), "attachmentpanelap");
        attachesTemp.addAll(AttachmentServiceHelper.getTempAttachments("eb_centralappbill", getView().getPageId(), "attachmentpanelap"));

        //存到缓存中
        setAttPageCache(attachesTemp);

        // Button visibility depends only on the saved attachments, not on the temporary ones.
        setAttachPanelBtnVisible(attaches);
        return attaches;
    }

    protected void bindAttachments(String bindAttachId, AttachmentPanel panel, List<Map<String, Object>> attaches) {
        // An empty list leaves the panel as it is rather than clearing it.
        if (CollectionUtils.isEmpty(attaches)) {
            return;
        }
        //将查询到的附件绑定到界面
        panel.bindData(attaches);
    }

    private List<Map<String, Object>> getAttachments(String formId, Set<Long> relationIdList, String attachId) {

        List<Map<String, Object>> attaches = new ArrayList<>(16);
        for (Long relationId : relationIdList) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, relationId, attachId);
            attaches.addAll(attachments);
        }
        //返回附件
        return attaches;
    }

    protected void setAttPageCache(List<Map<String, Object>> attachesTemp) {

        IPageCache cache = this.getView().getService(IPageCache.class);
        Map<String, Object> attachmentInfo = new HashMap<String, Object>(16);
        attachmentInfo.put("attachmentpanelap", attachesTemp);
        String cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        // The key includes the page id, so each open page keeps its own temporary attachments.
        cache.put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    //endregion

    //region 模板数据处理
    /**
     * 保存所有模板数据到Olap
     */
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {
        // each main entry's rows go to the cube by its template (no rows are cached as loaded: each row is written as it stands)
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey, templateConfig) -> {
            if (isMainEntry(entityKey)) {
                saveTemplateDataToOlap(entityKey, templateConfig, new HashMap<>(16), null);
            }
        });
    }

    protected void saveTemplateDataToOlap(String entityKey, EntryTemplateConfig templateConfig, Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        //biz开头的分录不保存
        if (StringUtils.isNotEmpty(entityKey) && entityKey.startsWith("biz")) {
            return;
        }
        List<OlapDataEntry> templateData = getOlapByTemplateData(entityKey, templateConfig, initEntityData, measureColKeys);
        // When no cell changed, no OLAP write is made at all.
        if (templateData.size() == 0) {
            return;
        }
        //保存数据
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        BgApplyBillUtils.getInstance().saveOlapData(templateData, templateConfig.getDatasetId(), getUserId(), modelCacheHelper);
    }

    protected List<OlapDataEntry> getOlapByTemplateData(String entityKey, EntryTemplateConfig templateConfig, Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        List<OlapDataEntry> result = new ArrayList<>(16);
        List<Object[]> billData = initEntityData.get(entityKey);


        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        BigDecimal unitData = getUnitData(templateConfig.getUnit());
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        //key:分录列 编码，value:维度编码
        Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);
        List<BaseColumn> measureColumns = new ArrayList<>(16);
        List<String> pullFromModelCols = new ArrayList<>(16);
        for (BaseColumn entryColumn : templateConfig.getEntryColumns()) {

            // Columns listed in measureColKeys are left out completely, so no OLAP value is built
            // for them.
            if (measureColKeys != null && measureColKeys.size() != 0 && measureColKeys.contains(entryColumn.getKey())) {
                continue;
            }
            // Calculated columns are written like measure columns but are never checked for
            // pull-from-model, so they are always saved when editable.
            if (ColumnEnum.Cal == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                continue;
            }
            //添加指标列
            if (ColumnEnum.Measure == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                if (entryColumn.getIspullfrommodel()) {
                    //从模型取值的列不保存
                    pullFromModelCols.add(entryColumn.getKey());
                }
            }
        }

        //指标列对应的维度关系
        Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(measureColumns, modelCacheHelper, true);

        //取得模板中隐藏的维度
        Map<String, String> hideDimMembers = instance.getHideDimMembersFromTempConfig(modelCacheHelper, getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey.replace("biz", "")));



        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();

        //删除的行和修改的行
        List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
        Map<Integer, Map<String, String>> modifyDimGroups = new HashMap<>(16);
        //遍历初始散数据
        DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
        if (billData != null) {
            for (Object[] billDatum : billData) {

                //找到该行在分录中的位置，-1表示已删除
                int i = instance.filterMemMapRow(entity, billDatum, columnIndex, new ArrayList<>(refDimKeyMap.keySet()));
                Map<String, String> dimMember = new HashMap<>(16);
                if (i == -1) {
                     // 分录数据已被删除
                   refDimKeyMap.forEach((key, value) -> {
                        // A deleted row no longer exists in the entry, so its member ids come from
                        // the loaded snapshot by column index and are resolved to numbers through
                        // the model cache.
                        Object memberId = billDatum[columnIndex.get(key)];
                        Member member = modelCacheHelper.getMember(value, IDUtils.toLong(memberId));
                        dimMember.put(value, member.getNumber());
                    });
                    deleteDimGroups.add(dimMember);
                    continue;
                }

                //分录数据未删除
                DynamicObject rowEntry = entity.get(i);
                refDimKeyMap.forEach((key, value) -> {
                    DynamicObject dimDyn = rowEntry.getDynamicObject(key);
                    dimMember.put(value, dimDyn.getString("number"));
                });

                // Matched rows are keyed by their current entry index, so the new-row scan below
                // skips them and each entry row is written once.
                modifyDimGroups.put(i, dimMember);

            }
        }

        // A row count above the rows still matched (snapshot size minus deleted rows) means rows
        // were added since the bill was loaded. For example, 5 snapshot rows with 1 deleted leaves
        // 4 matched, so an entry of 6 rows has 2 new ones. With no snapshot, every entry row
        // counts as new.
        if (billData == null || entity.size() > (billData.size() - deleteDimGroups.size())) {
            //有新增行 取得新增行
            for (int i = 0; i < entity.size(); i++) {
                if (!modifyDimGroups.containsKey(i)) {
                    Map<String, String> dimMember = new HashMap<>(16);

                    DynamicObject rowEntry = entity.get(i);
                    refDimKeyMap.forEach((key, value) -> {
                        DynamicObject dimDyn = rowEntry.getDynamicObject(key);
                        dimMember.put(value, dimDyn.getString("number"));
                    });
                    modifyDimGroups.put(i, dimMember);
                }
            }
        }

        // With both groups empty there is no cell to write.
        if (modifyDimGroups.size() == 0 && deleteDimGroups.size() == 0) {

            return result;
        }
        //数据集维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));

        //可编辑列
        List<String> enableEditCols = getEnableEditCols(entityKey);

        //构造数据
        for (Map.Entry<Integer, Map<String, String>> modifyDimGroup : modifyDimGroups.entrySet()) {
            Integer row = modifyDimGroup.getKey();
            DynamicObject rowEntry = entity.get(row);
            colDimMembers.forEach((key, value) -> {
                //不可编辑列 跳过
                if (!enableEditCols.contains(key)) {
                    return;
                }
                // Pull-from-model measure columns are skipped even when editable, so their model
                // values are never overwritten from the form.
                if (pullFromModelCols.contains(key)) {
                    return;
                }
                OlapDataEntry olapDataEntry = new OlapDataEntry();
                //取得所有维度值
                //隐藏的维度
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                //行上选择的维度数据 会改变
                dimGroup.putAll(modifyDimGroup.getValue());
                //列维度
                dimGroup.putAll(value);
                // The default members go in last and only cover dimensions that no hidden, row or
                // column member maps.
                dimGroup.putAll(instance.getDefaultAddDimMembers(dimensionList, hideDimMembers, value, modifyDimGroup.getValue()));
                olapDataEntry.setDimMemMap(dimGroup);
                //取分录中这一列的数据
                Object colValue = rowEntry.get(key);
                String metricDimNumber = SysDimensionEnum.Metric.getNumber();
                String metricMember =dimGroup.get(metricDimNumber);
                //金额类指标按单位折算
                if (BgApplyBillUtils.getInstance().isCurrency(modelCacheHelper, metricMember)) {
                    colValue = changeValByUnit(colValue, unitData);
                } else if (colValue instanceof Date) {
                    //日期转换成OA日期
                    colValue = ConvertUtils.convertToOADate(ConvertUtils.toDate(colValue));
                }
                olapDataEntry.setValue(colValue);

                result.add(olapDataEntry);
            });

        }


        for (Map<String, String> deleteDimGroup : deleteDimGroups) {
            colDimMembers.forEach((key, value) -> {
                //不可编辑列 跳过
                if (!enableEditCols.contains(key)) {
                    return;
                }
                if (pullFromModelCols.contains(key)) {
                    return;
                }
                OlapDataEntry olapDataEntry = new OlapDataEntry();

                //隐藏的维度
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                //行上选择的维度数据 会改变
                dimGroup.putAll(deleteDimGroup);
                //列维度
                dimGroup.putAll(value);
                // The defaults are merged last here too, so a deleted cell is addressed by the
                // same dimension rules as a modified one and its null lands on the cell that was
                // written before.
                dimGroup.putAll(instance.getDefaultAddDimMembers(dimensionList, hideDimMembers, value, deleteDimGroup));

                olapDataEntry.setDimMemMap(dimGroup);

                //删除行 值为null
                olapDataEntry.setValue(null);

                result.add(olapDataEntry);
            });
        }


        return result;
    }

    //endregion

    //region 保存数据

    /**
     * 提审前检查
     */
    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
    }

    /**
     * 删除无数据的行
     */
    protected void deleteNoDataRows(String entityKey, DynamicObjectCollection entity, EntryTemplateConfig templateConfig) {

    }

    //endregion
    /**
     * 子类重写保存数据
     */
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        // the rows of each main entry go into its template's entry table (the columns of ApplyTemplateUtils.buildInsertSql),
        // in place of the rows stored for the bill before
        String billNumber = getBillNumber();
        // the rows are the bill's (fid): a new bill gets its id here, before the save that stores it
        if (IDUtils.isEmptyLong(getOwnerBillId())) {
            getModel().getDataEntity().set("id", DBServiceHelper.genGlobalLongId());
        }
        DynamicObject dataType = (DynamicObject) getModel().getValue("datatype");
        long userId = RequestContext.get().getCurrUserId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (Map.Entry<String, EntryTemplateConfig> entry : getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
            String table = entry.getValue().getEntryTable();
            if (table == null) {
                continue;
            }
            // the columns the template's table holds (the page adds columns of its own)
            Set<String> stored = new HashSet<>();
            DB.getColumnNames(BgBaseConstant.epm, table).forEach(name -> stored.add(name.toLowerCase()));
            List<BaseColumn> columns = new ArrayList<>(entry.getValue().getEntryColumns());
            columns.removeIf(column -> !stored.contains("f" + ApplyTemplateUtils.dealSpColumnKey(column).toLowerCase()));
            DB.execute(BgBaseConstant.epm, "delete from " + table + " where fbillnumber = ?", new Object[]{billNumber});
            for (DynamicObject row : getModel().getEntryEntity(entry.getKey())) {
                List<Object> values = new ArrayList<>(Arrays.asList(DBServiceHelper.genGlobalLongId(), getBillType(), billNumber,
                        dataType == null ? 0L : dataType.getPkValue(), userId, now, userId, now));
                for (BaseColumn column : columns) {
                    if (!column.getKey().endsWith("_text") && !column.isIgnoreDB()) {
                        Object value = row.get(column.getKey());
                        values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                }
                DB.execute(BgBaseConstant.epm, ApplyTemplateUtils.buildInsertSql(table, columns), values.toArray());
            }
            DB.execute(BgBaseConstant.epm, "update " + table + " set fid = ? where fbillnumber = ?", new Object[]{getOwnerBillId(), billNumber});
        }
    }

    /**
     * 储存之前需要处理的事情
     */
    protected void beforeSaveBillData(BillSaveEventArgs eventArgs) {
        //设置单据号
        setBillNumber(billType);

    }

    /**
     * 生成单据号
     *
     * @param billType 单据类型
     */
    private void setBillNumber(String billType) {
        String billNumber = getBillNumber();
        // An existing number is kept. Only a bill without one draws from the code rule of
        // eb_bgapplybill, and a missing rule aborts the save with a business exception.
        if (StringUtils.isEmpty(billNumber)) {
            String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("eb_bgapplybill", getModel().getDataEntity());
            if (StringUtils.isEmpty(codeRuleNumber)) {
                throw new KDBizException("CodeRule not find");
            }
            // Collect bills use the same rule, with the "-SB-" segment swapped for "-HZ-".
            if (isCollectBill()) {
                codeRuleNumber = codeRuleNumber.replaceAll("-SB-", "-HZ-");
            }
            getModel().setValue("billnumber", codeRuleNumber);
        }
    }

    /**
     * 某些类型下设置默认值
     *
     * @param val
     * @param column
     * @return
     */
    protected Object setDefaultData(Object val, BaseColumn column) {
        // Only null values are replaced. Types not listed, such as Date, stay null.
        if (val == null) {
            FieldTypeEnum fieldtype = column.getFieldtype();
            //默认数据处理
            if (fieldtype != null) {
                switch (fieldtype) {
                    case IntField: {
                        val = 0;
                        break;
                    }
                    case NumberField: {
                        val = getZero();
                        break;
                    }
                    case TextField:
                    case LongText: {
                        val = "";
                        break;
                    }
                    case BaseDataField: {
                        val = 0L;
                        break;
                    }
                    case Boolean: {
                        val = Boolean.FALSE;
                        break;
                    }
                }
            }
        }
        return val;
    }

    /**
     * 获取缓存中记录变化了的行号
     */
    protected Map<String, Set<Long>> getChangedRowIds() {
        // When nothing is cached, a new empty map is returned, so callers can add to it and cache
        // it back.
        String cacheStr = getPageCache().get("ChangedRowIds");
        if (cacheStr == null) {
            return new HashMap<>(16);
        } else {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
    }

    /**
     * 根据页面缓存记录变化了的行编号
     */
    protected void cacheChangedRowIds(Map<String, Set<Long>> changedRowIds) {

        getPageCache().put("ChangedRowIds", SerializationUtils.serializeToBase64(changedRowIds));
    }

    /**
     * 保存时候取值重载
     *
     * @param main_columns       需要修改的分录
     * @param rowObj             行数据
     * @param rowVal             行数据存放的值
     * @param currencyColumnKeys 外币金额型column
     * @param unitData           计算单位
     */
    protected void selectRowVal(List<BaseColumn> main_columns, DynamicObject rowObj, Object[] rowVal, Set<String> currencyColumnKeys, BigDecimal unitData) {
        //fixEntityTableKey.length -- 通用字段
        int valIndex = ApplyBillConstant.fixEntityTableKey.length;
        // Column values are placed after the fixed common fields in column order. rowVal must hold
        // at least fixEntityTableKey.length plus main_columns.size() slots.
        for (BaseColumn column : main_columns) {
            //取值并转换
            Object columnVal = selectColumnVal(column, rowObj, currencyColumnKeys, unitData);
            rowVal[valIndex] = columnVal;
            valIndex++;
        }
    }

    /**
     * 取得该行的所有维度的值的id，拼接成索引
     */
    protected String seletRowDimMembIds(Object[] rowVal, List<String> dimColumnKeys, Map<String, Integer> columnIndex) {
        return BgApplyBillUtils.getInstance().seletRowDimMembIds(rowVal, dimColumnKeys, columnIndex);
    }

    /**
     * 检查行上维度值是否有空的和可修改的列是否都为空值
     *
     * @param rowVal         行上的数据
     * @param modifKeys      可修改列
     * @param rowDimColumnKeys 行维度列
     * @return
     */
    protected Pair<Boolean, Boolean> checkRowValDimAndModifColVal(Object[] rowVal, Set<String> modifKeys, List<String> rowDimColumnKeys, Map<String, Integer> columnIndex) {

        //行上维度是否有空值
        boolean rowDimHasEmpty = false;
        //可编辑列本行的数是否都为空
        boolean modifColumnAllEmpty = true;
        for (String columnKey : rowDimColumnKeys) {
            int index = columnIndex.get(columnKey);
            // 0L counts as an empty dimension, matching the 0L that an empty base-data value
            // becomes when it is read.
            if (rowVal[index] == null || rowVal[index].equals(0L)) {
                rowDimHasEmpty = true;
                break;
            }
        }
        for (String columnKey : modifKeys) {
            // Every key in modifKeys and rowDimColumnKeys must be present in columnIndex. A
            // missing key fails when it is unboxed.
            int index = columnIndex.get(columnKey);

            Object val = rowVal[index];
            if (!checkValIsEmpty(val)) {
                modifColumnAllEmpty = false;
                break;
            }
        }

        return new Pair<>(rowDimHasEmpty, modifColumnAllEmpty);
    }

    private boolean checkValIsEmpty(Object val) {
        if (val == null) {
            return true;
        }
        // compareTo treats 0 and 0.00 as empty alike, which equals would not because it compares
        // scale.
        if (val instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) val) == 0) {
            return true;
        }
        if (val instanceof String && StringUtils.isEmpty((String) val) ) {
            return true;
        }
        if (val instanceof Long && val.equals(0L) ) {
            return true;
        }
        return false;
    }

    /**
     * 对取到的值做后处理
     *
     * @param column             需要修改的分录
     * @param rowObj             行数据
     * @param currencyColumnKeys 外币金额型column
     * @param unitData           计算单位
     * @return 获取值处理后的值
     */
    protected Object selectColumnVal(BaseColumn column, DynamicObject rowObj, Set<String> currencyColumnKeys, BigDecimal unitData) {
        Object val = rowObj.get(column.getKey());
        val = selectColumnVal(column, val, currencyColumnKeys, unitData);
        return val;
    }

    /**
     * 对取到的值做后处理
     *
     * @param column             需要修改的分录
     * @param currencyColumnKeys 外币金额型column
     * @param unitData           计算单位
     * @return 获取值处理后的值
     */
    protected Object selectColumnVal(BaseColumn column, Object val, Set<String> currencyColumnKeys, BigDecimal unitData) {

        // The field type must not be null here, unlike in setDefaultData, because a switch on null
        // throws.
        switch (column.getFieldtype()) {
            case NumberField: {
                // A null number becomes zero without unit conversion. Only non-null currency
                // columns are scaled.
                if (val == null) {
                    val = BigDecimal.ZERO;
                } else {
                    //外币列按单位折算
                    if (currencyColumnKeys.contains(column.getKey())) {
                        val = changeValByUnit(val, unitData);
                    }
                }
                break;
            }

            case TextField: {
                if (val == null) {
                    val = "";
                }
                break;
            }
            case BaseDataField: {
                // A base-data value is stored by its primary key, and a null value by 0L.
                val = val == null ? 0L : ((DynamicObject) val).getPkValue();
                break;
            }
            case Date: {
                val = val == null ? null : formatDateToTimestamp((Date) val);
                break;
            }
            case EnumField: {
                val = val == null ? "" : val.toString();
            }
            default: {
                break;
            }

        }
        return val;
    }

    protected Timestamp formatDateToTimestamp(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp;
    }

    /**
     * 清理变化行的缓存
     */
    protected void cleanChangeCache() {
        // Both change-tracking entries are cleared together.
        getPageCache().remove("ChangedRowIds");
        getPageCache().remove("ChangeAuditData");
    }

    /**
     * 折算单位计算 乘，还是除需要设置 isUp
     */
    protected Object changeValByUnit(Object oldVal, BigDecimal unit, boolean isUp) {
        // isUp true multiplies by the unit. false divides through changeValByDivideUnit.
        if (isUp) {
            return changeValByUnit(oldVal, unit);
        } else {
            return changeValByDivideUnit(oldVal, unit);
        }
    }

    /**
     * 折算单位计算 乘
     */
    protected Object changeValByUnit(Object oldVal, BigDecimal unit) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(oldVal);
        if (bigDecimal != null) {
            // The product is formatted with two decimals, and Formatter rounds a BigDecimal
            // half-up. For example, 12.345 × 10000 gives 123450.00, and 1.005 × 1 gives 1.01. A
            // value that cannot be converted becomes zero, not null.
            return new BigDecimal(String.format("%.2f", bigDecimal.multiply(unit)));
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 单位转换
     * */
    protected Object changeValByDivideUnit(Object oldVal , BigDecimal unit){
        if(oldVal instanceof BigDecimal){
            oldVal = ((BigDecimal) oldVal).divide(unit);
        }
        // oldVal must be a BigDecimal, Double or Float to pass %.2f. Formatter rounds half up, so
        // 12345 divided by 1000 gives 12.345 and becomes 12.35.
        return new BigDecimal(String.format("%.2f", oldVal));
    }

	protected BigDecimal getUnitData(String unitStr){
	    return BgApplyBillUtils.getInstance().getUnitData(unitStr);
    }

    /**
     * A null argument reads the set back from the page cache, or gives an empty map if none is
     * cached. A non-null argument is written to the cache and returned unchanged.
     */
    protected Map<String,String> getOrCacheEntityUnitSet(Map<String,String> unitSet){
        if(unitSet == null){
            String cacheStr = this.getPageCache().get("EntityUnitSet");
            if(cacheStr == null){
                unitSet = new HashMap<>(16);
            }else{
                unitSet = SerializationUtils.fromJsonString(cacheStr,HashMap.class);
            }
        }else {
            this.getPageCache().put("EntityUnitSet", SerializationUtils.toJsonString(unitSet));
        }
        return unitSet;
    }

	/**
	 * 一次性保存所有分页的OLAP数据
	 * */
	protected void saveAuditDataToOlap(BillSaveEventArgs eventArgs){
		Map<String,EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
		Map<String,List<AuditRecordObj>> allChangeRecord = eventArgs.getAllChangeRecord();
		if(allChangeRecord == null || allChangeRecord.isEmpty()) return;

		//获取所有的模板id
        Set<Long> tempIds = new HashSet<>(16);
        entryTemplateConfig.values().forEach(config -> tempIds.add(config.getTemplateID()));
        // Entries without a template carry id 0 and are kept out of the configuration query.
        tempIds.remove(0L);

        FormTypeEnum byBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());
		//获取模板的配置信息
		Map<Long, Map<String,ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(tempIds, byBillType);
		handleLogInfo("AuditTrailAllCfg", auditTrailAllCfg);

		//获取模型缓存工具
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		entryTemplateConfig.forEach((key,value) -> {
			// Only main entries are written to OLAP. The audit trail config may be null for a
			// template absent from the query result.
			if(!isMainEntry(key)) return;
            DetailMembBillData detailMembBillData = eventArgs.getAllEntitySourceData() == null ? null :
                    eventArgs.getAllEntitySourceData().get(key);
			ApplyBillPluginUitl.saveAuditBillOlapData(eventArgs.isBlendedSaveOlap(),
					allChangeRecord.get(key),value,detailMembBillData,modelCacheHelper, auditTrailAllCfg.get(value.getTemplateID()));
		});
	}

	/**
	 * Logs only when the form lists the sign, for example "AuditTrailAllCfg-" plus the bill
	 * number. The data is serialized only in that case.
	 */
	protected void handleLogInfo(String preSign, Object data) {
        String sign = preSign + "-" + this.getBillNumber();
        Set<String> logSignsFromForm = this.getLogSignsFromForm();
        if(logSignsFromForm.contains(sign)) {
            CommonServiceHelper.handleLog(this.getLog(), sign, SerializationUtils.toJsonString(data));
        }
    }

	/**
	 * 录入数据时记录修改变化数据，每行第一次录入的数据要展示
	 */
	protected AuditRecordObj selectNewRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig){
		return selectRowAuditRecord(rowVals,templateConfig,true,true ,null,null);
	}

	protected AuditRecordObj selectRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig,
												  boolean isNew , boolean isDetail, Map<String,Object> initVals
												  , Map<String,BigDecimal> finalData){
		Map<String,Object> adjustVals = selectRowChangeVal(templateConfig.getModifKeys(), rowVals, initVals,
				templateConfig.getColumnIndex());
		Map<String,Long> dimMembList = BgApplyBillUtils.getInstance().getDimMembList(templateConfig.getDimKeysList(),
				templateConfig.selectColumnMapDimNum(),rowVals,templateConfig.getColumnIndex());
		AuditRecordObj recordObj = selectAuditRecord(adjustVals,initVals, finalData,
				templateConfig.selectColumnMap(),isNew,isDetail, dimMembList);
		return recordObj;
	}

	protected void addBaseInfo2AuditReocrd(EntryTemplateConfig templateConfig, String billNumber, AuditRecordObj recordObj, List<AuditRecordObj> recordObjList) {
		if(recordObj != null){
			recordObj.setTemplateId(templateConfig.getTemplateID());
			recordObj.setDataSetId(templateConfig.getDatasetId());
			recordObjList.add(recordObj);
		}
	}

	/**
	 * 用于修改前和修改后数据的变化记录
	 */
	protected AuditRecordObj selectOldRowAuditRecord(Map<String,Object> nowVals, DynamicObject rowObj, Map<String,Object> initVals,
													 EntryTemplateConfig templateConfig, boolean isNew , boolean isDetail){
		Map<String,Object> adjustVals = selectOldRowAdjustVal(initVals,nowVals);
		Map<String,Long> dimMembList = getDimMembList(rowObj,templateConfig.getDimKeysList(), templateConfig.selectColumnMapDimNum());
		AuditRecordObj recordObj = selectAuditRecord(adjustVals,initVals, null,
				templateConfig.selectColumnMap(),isNew,isDetail, dimMembList);
		return recordObj;
	}

	private Map<String,Object> selectRowChangeVal(Set<String> modifKeys,Object[] rowVals, Map<String,Object> changeRecord,
												  Map<String,Integer> columnIndexKey){
		Map<String,Object> changeVals = new HashMap<>(16);
		for(String key : modifKeys){
			// Every modifiable key must have an index in columnIndexKey, or unboxing the missing
			// Integer throws.
			Object nowVal = rowVals[columnIndexKey.get(key)];
			Object initVal = null;
			// With a start-value map, only keys present in it are compared. An absent key is set
			// to null on both sides, so it is never recorded. With no map (a new row), every
			// non-null current value counts as a change.
			if(changeRecord != null ){
				if(!changeRecord.containsKey(key)){
					nowVal = null;
				} else {
					initVal = changeRecord.get(key);
				}
			}
			selectOldRowAdjustVal(nowVal,initVal,key,changeVals);
		}
		return changeVals;
	}

	/**
	 * 获取变化的数据集合
	 * @param initVals  修改前的数据
	 * @param nowVals   修改后的数据
	 */
	private Map<String,Object> selectOldRowAdjustVal(Map<String,Object> initVals,Map<String,Object> nowVals){
		Map<String,Object> adjustVals = new HashMap<>(16);
		// A null start-value map yields null, not an empty map.
		if(initVals == null) return null;
        for (Map.Entry<String, Object> changedEntry : nowVals.entrySet()) {
            String columnKey = changedEntry.getKey();
            Object nowVal = changedEntry.getValue();
            Object initVal = initVals.get(columnKey);
            selectOldRowAdjustVal(nowVal,initVal,columnKey,adjustVals);
        }
		return adjustVals;
	}

	/**
	 * Change rules. For a BigDecimal start value the entry is the delta now minus start, and a
	 * null now counts as zero (start 100, now 80 gives -20). For a String start value the entry is
	 * the new value. Start values of other types are never recorded. With no start value, any
	 * non-null now value is recorded as it is.
	 */
	private void selectOldRowAdjustVal(Object nowVal, Object initVal,String columnKey,
									   Map<String,Object> changeVals){
		if(initVal != null){
			if(initVal instanceof BigDecimal){
			    //获取当前修改的变化数
				if(nowVal == null){
					nowVal = BigDecimal.ZERO;
				}

				if(((BigDecimal)initVal).compareTo((BigDecimal)nowVal) != 0){
					changeVals.put(columnKey, ((BigDecimal)nowVal).subtract((BigDecimal)initVal));
				}
			}else if(initVal instanceof String){
				if(!initVal.equals(nowVal)){
					changeVals.put(columnKey, nowVal);
				}
			}
		}else{
			if(nowVal!=null){
				changeVals.put(columnKey, nowVal);
			}
		}
	}

	/**
	 * Returns null when nothing changed. Each changed column must exist in columnMap, because its
	 * field type decides how the after value is computed.
	 */
	private AuditRecordObj selectAuditRecord(Map<String,Object> adjustVals ,Map<String, Object> initVals,
											 Map<String,BigDecimal> finalData ,
											 Map<String, BaseColumn> columnMap, boolean isNew , boolean isDetail, Map<String,Long> dimMembInfo){
		AuditRecordObj obj = null;
		if(!adjustVals.isEmpty()){
			obj = new AuditRecordObj();
			obj.setNew(isNew);
			for(Map.Entry<String,Object> adjustValEntry : adjustVals.entrySet()){
				String columnKey = adjustValEntry.getKey();
				AdjustRecordColInfo adjustInfo = new AdjustRecordColInfo();
				BaseColumn column = columnMap.get(columnKey);
				adjustInfo.setKey(columnKey);
				if (ApplyTemplateUtils.isMeasureColumn(column)) {
					adjustInfo.setType(AppRecordColType.MEASURE);
				} else {
					adjustInfo.setType(AppRecordColType.NOT_MEASURE);
				}
				adjustInfo.setAdjust(adjustValEntry.getValue());
				//前调后调数据计算
				if(finalData != null && finalData.containsKey(columnKey)){//有调后值时，调后值减去变化值就是调前值
					BigDecimal afterData = finalData.get(columnKey);
					BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
					adjustInfo.setPreAdjust(afterData.subtract(adjData));
					adjustInfo.setAfterAdjust(afterData);
				}else{
					if (initVals != null){
                        adjustInfo.setPreAdjust(initVals.get(columnKey));
                    }
					// Numeric after value is before plus adjust, with a missing before taken as 0
					// (before 120, adjust 30 gives 150). Int before values are parsed from their
					// text form. Other fields store the new value as the after value.
					if(column.getFieldtype() == FieldTypeEnum.NumberField){
						BigDecimal preData = adjustInfo.getPreAdjust() == null ? BigDecimal.ZERO : (BigDecimal)adjustInfo.getPreAdjust();
						BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
						adjustInfo.setAfterAdjust(preData.add(adjData));
					} else if(column.getFieldtype() == FieldTypeEnum.IntField){
                        Integer preData = adjustInfo.getPreAdjust() == null ? 0 : Integer.parseInt(adjustInfo.getPreAdjust().toString());
                        Integer adjData = (Integer)adjustInfo.getAdjust();
                        adjustInfo.setAfterAdjust(preData + adjData);
                    } else{
						adjustInfo.setAfterAdjust(adjustValEntry.getValue());
					}
				}
				obj.getChangeDataInfos().add(adjustInfo);
			}
			// Row dimension group is keyed by dimension number, with the member id as value.
			obj.getRowDimGroup().putAll(dimMembInfo);
			obj.setDetail(isDetail);
		}
		return obj;
	}

	private Map<String,Long> getDimMembList(DynamicObject rowObj, List<String> dimKeysList,
											Map<String,String> columnMapDimNum){
		Map<String,Long> dimMembs = new HashMap<>(dimKeysList.size());
		for(String dimColumnKey : dimKeysList){
			String dimNum = columnMapDimNum.get(dimColumnKey);
			// Every dimension column must hold a member, since its id is read without a null
			// check.
			dimMembs.put(dimNum,rowObj.getDynamicObject(dimColumnKey).getLong("id"));
		}
		return dimMembs;
	}

	protected Map<String,String> getDimMembNumList(Long rowId, String entryKey, DynamicObject rowObj, List<String> dimKeysList){
		// Falls back to scanning the model rows by id. Unlike getDimMembList, the result is keyed
		// by column key and holds member numbers. It is empty if no row is found.
		if(rowObj == null){//未获取到rowObj对象,再从model中获取
			Iterator iterator = getModel().getEntryEntity(entryKey).iterator();
			while(iterator.hasNext()){
				DynamicObject row = (DynamicObject) iterator.next();
				if(rowId.equals(row.getLong("id"))){
					rowObj = row;
					break;
				}
			}
		}

		Map<String,String> dimMembs = new HashMap<>(dimKeysList.size());
		if(rowObj == null) return dimMembs;

		for(String dimColumnKey : dimKeysList){
			dimMembs.put(dimColumnKey,rowObj.getDynamicObject(dimColumnKey).getString("number"));
		}
		return dimMembs;
	}

	protected void setEntryRowChanged(){
		BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.getEntryTemplateConfig();
		for(String entityname : entryconfiginfo.keySet()) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityname);
			for(DynamicObject row : entryEntity) {
				// 标记行的业务变更状态
				row.getDataEntityState().setBizChanged(2,true);
			}
			getModel().updateEntryCache(entryEntity);
		}
	}

	protected String getCurrentEntityKey(){
		Tab tab = getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		// Example: tab "tabentryentity1" maps to entry "entryentity1".
		return currentTab.replaceAll("tabentryentity","entryentity");
	}

	private void initColumnMapEntry(BgApplyENtryInfo bgApplyENtryInfo){
		Map<String,String> columnMapEntry = new HashMap<>(16);
		initColumnMapEntry(bgApplyENtryInfo.getSplitEntryConfig(),columnMapEntry);
		// Template entries are added after split entries, so a column key shared by both maps to
		// the template entry.
		initColumnMapEntry(bgApplyENtryInfo.getEntryTemplateConfig(),columnMapEntry);
		this.columnMapEntry = columnMapEntry;
		getPageCache().put("ColumnMapEntry", SerializationUtils.toJsonString(columnMapEntry));
	}

	private void initColumnMapEntry(Map<String,EntryTemplateConfig> entryConfig, Map<String,String> columnMapEntry){
		entryConfig.forEach((entryKey,tempConfig) -> tempConfig.getEntryColumns().forEach(column ->
				columnMapEntry.put(column.getKey(),entryKey)));
	}

	private Map<String,String> getColumnMapEntry(){
        if(this.columnMapEntry == null){
            String cacheStr = getPageCache().get("ColumnMapEntry");
            if(StringUtils.isNotEmpty(cacheStr)){
                this.columnMapEntry = SerializationUtils.fromJsonString(cacheStr,HashMap.class);
            }else{
                this.columnMapEntry = new HashMap<>(16);
            }
        }
        return this.columnMapEntry;
    }

	@Override
	public void onGetControl(OnGetControlArgs e){
		super.onGetControl(e);
		String controlKey = e.getKey();
		if(isDyItem(controlKey)){
			BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();

			Map<String,String> columnMapEntry = this.getColumnMapEntry();
			String entryNumber = columnMapEntry.get(controlKey);
			//找不到，是单据体
			if(entryNumber == null){
				entryNumber = controlKey;
				EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
				if(config == null) return;
				Control entryControl = e.getControl();
				if(entryControl == null) return;
				EntryGrid entryGrid = (EntryGrid)entryControl;
				entryGrid.setPageRow(10000);
				// Columns are built only while the grid is empty, so repeated onGetControl calls
				// do not add them twice.
				if (entryGrid.getItems().isEmpty()) {
					EntryAp entryAp = createEntryAp(entryNumber,config);
					List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
					addThisViewToEntryGrid(entryGrid,fieldEdits);
				}
			} else {
				//动态解析出的字段
				EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
				EntryGrid grid = this.getControl(entryNumber);
				ApplyTemplateUtils.initControl(e,controlKey, entryNumber, grid, config.getEntryColumns());
			}
		}
	}

	/**
	 * Only keys with one of these prefixes are treated as dynamically built controls.
	 */
	private boolean isDyItem(String controlKey){
		return controlKey.startsWith("h_") || controlKey.startsWith("e_")
				|| controlKey.startsWith("bizentryentity") || controlKey.startsWith("entryentity") || controlKey.startsWith("s_")  || controlKey.startsWith("splitentryentity");
	}

	/**
	 * Each control is bound to the current view. Containers are walked recursively, but operation
	 * columns are bound without walking their children. Only top-level controls are added to the
	 * grid.
	 */
	private void addThisViewToEntryGrid(EntryGrid entryGrid,List<Control> fieldEdits){
		for(Control fieldEdit : fieldEdits){
			if(fieldEdit instanceof Container){
				if(fieldEdit instanceof OperationColumn){
					fieldEdit.setView(getView());
				}else{
					addThisViewToEntryEditField(((Container) fieldEdit).getItems());
					fieldEdit.setView(getView());
				}
			}else if( fieldEdit instanceof Control ){
				fieldEdit.setView(getView());
			}
			entryGrid.getItems().add(fieldEdit);
		}
	}

	private void addThisViewToEntryEditField(List<Control> items){
		for(Control fieldEdit : items){
			if(fieldEdit instanceof Container){
				if(fieldEdit instanceof OperationColumn){
					fieldEdit.setView(getView());
				}else{
					addThisViewToEntryEditField(((Container) fieldEdit).getItems());
					fieldEdit.setView(getView());
				}
			}else if( fieldEdit instanceof Control ){
				fieldEdit.setView(getView());
			}
		}
	}

	/**
	 * 获取分录模板的动态配置信息
	 */
	protected BgApplyENtryInfo getEntryInfoFromFormParam() {
		// Lookup order is the field, then the page cache, then the form custom parameter. The
		// result may be null when none of them holds it.
		if(this.templateInfo == null){
			String formatSetInfo = this.getPageCache().get("bgApplyENtryInfo");

			if(formatSetInfo != null){
				this.templateInfo = SerializationUtils.fromJsonString(formatSetInfo, BgApplyENtryInfo.class);
			}else{
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String paramStr = (String)formShowParameter.getCustomParam("bgApplyENtryInfo");
				if(paramStr != null){
					this.templateInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
				}
			}
		}
		return this.templateInfo;
	}

	protected Long getSchemeId(){
		// The bill's scheme field comes first, then the custom parameter. If neither is present,
		// an exception is thrown.
		Long schemeId = (Long) this.getValue("applyscheme", "id");
		if (schemeId == null) {
			schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
			if (schemeId == null) {
				throw new KDBizException(ResManager.loadKDString("获取关联申报方案失败", "BgApplyBillBasePlugin_12", "epm-eb-formplugin", new Object[0]));
			}
		}
		return schemeId;
	}

	protected Long getBgOrgId(){
		// The orgId custom parameter must be present and numeric. A value of 0 is treated as
		// missing.
		long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgId").toString());
		if (orgId == 0) {
			throw new KDBizException(ResManager.loadKDString("获取申报组织信息失败", "BgApplyBillBasePlugin_13", "epm-eb-formplugin", new Object[0]));
		}
		return orgId;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if("viewrejectlog".equals(key)) {
            handleViewRejectClick();
        }
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		//unsubmit 不做处理
		if("unsubmit".equals(itemKey)) return;
		switch (itemKey){
			case "btn_stats" :
				handleOpenStatsForm();
				break;
			case "btn_viewappbill" :    //审批单打开应用账本
				this.openAppBillCollectForm();
				break;
			case "btn_selappbill" :     // 打开单据应用账本
				this.openAppSelBillForm();
				break;
			case "view_workflow":       // 打开审批流程
                CentralAppBillService.getInstance().viewWorkFlow(this.getBillNumber(),this.getBillType(),getView());
				break;
            case "btn_bizimport" :     // 打开批量导入
				this.bizEntryEntityImport();
				break;
			case "btn_bizexport" :     // 打开批量导出
				this.bizEntryEntityExport();
				break;
			case "btn_changeshow0":
			case "btn_changeshow1":
			case "btn_changeshow2":
				updateMemberShow(itemKey);
				break;
			default:
				break;
		}
	}

	private void updateMemberShow(String itemKey) {
		// The show type is the item key with the show-type number removed. If that number is
		// "btn_changeshow", then "btn_changeshow1" gives "1".
		String showType = itemKey.replace(this.getMemberShowTypeNumber(), "");
		MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);
		// An unknown type does nothing. A type equal to the current one also does nothing while
		// the check is enabled.
		if (showTypeEnum == null || (needCheckSameShowType() && showTypeEnum == this.getMemberShowType())) {
			return;
		}
		// The new type is cached before the display hook runs.
		this.getView().getPageCache().put("memberShowType", showType);
		switch (showTypeEnum) {
			case NAME:
				this.showMemberName();
				break;
			case NUMBER:
				this.showMemberNumber();
				break;
			case NAME_NUMBER:
				this.showMemberNameNumber();
				break;
			default:
				break;
		}
	}

	/**
	 * Subclasses return false to redraw even when the type is unchanged.
	 */
	protected boolean needCheckSameShowType() {
		return true;
	}

	/**
	 * Display hooks do nothing by default and are meant to be overridden.
	 */
	protected void showMemberName() {
	}

	protected void showMemberNumber() {
	}

	protected void showMemberNameNumber() {
	}

	protected List<String> getCurEntryDimKeys() {
		Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
		EntryTemplateConfig templateConfig = entryTemplateConfig.get(getCurrentEntityKey());
		List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
		// Both plain and relation dimension columns count as row dimension keys.
		return entryColumns.stream().filter(e -> e instanceof DimensionColumn || e instanceof RelationDimensionColumn).map(e -> e.getKey()).collect(Collectors.toList());
	}

	private void handleViewRejectClick() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_billrejectloglist");
		Object spNumber = getModel().getValue("billnumber");
		formShowParameter.setCustomParam("spNumber", spNumber);
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setCustomParam("entryTemplateCfg", SerializationUtils.toJsonString(getEntryInfoFromFormParam()));

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	private void openFormatSetForm() {
		Long templateId = getCurrentTemplate();
		List<FormatColumn> editableColumn = getEditableColumn();
		// Without a template for the current entry, the format dialog does not open.
		if (templateId != null) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "btn_formatset");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCustomParam("modelId", this.getModelId());
			formShowParameter.setCustomParam("templateId", templateId);
			formShowParameter.setCustomParam("editableColumn", SerializationUtils.toJsonString(editableColumn));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("eb_aptemplateformatset");
			this.getView().showForm(formShowParameter);
		}

	}

	/**
	 * 当前所有可编辑的列
	 */
	private List<FormatColumn> getEditableColumn() {
		List<FormatColumn> templateColumns = new ArrayList<>(16);

		BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();

		if (templateColumnInfo != null) {
			Map<String, EntryTemplateConfig> columnEntryConfig = templateColumnInfo.getEntryTemplateConfig();

			// The current entity key must have an entry in the template config, or this
			// dereference fails.
			List<BaseColumn> entryColumns = columnEntryConfig.get(this.getCurrentEntityKey()).getEntryColumns();

            if (entryColumns != null && entryColumns.size() > 0) {
                entryColumns.forEach(c -> {
                    // Only base-visible columns are offered; the visible flag passed on is the
                    // user's custom visibility.
                    if (c.isBaseVisible()) {
                        FormatColumn column = new FormatColumn();
                        column.setKey(c.getKey());
                        column.setTitle(c.getTitle());
                        column.setVisible(c.isCustomVisible());
                        column.setFreeze(c.isFreeze());
						// Companion "_text" columns are excluded from the format settings.
						if (!c.getKey().endsWith("_text")) {
							templateColumns.add(column);
						}
					}
                    });
            }
		}
		return templateColumns;
	}

	private Long getCurrentTemplate() {
		Long templateId = null;
		Map<String, Long> templateIds = this.getTemplateIds();
		if (templateIds != null) {
			templateId = templateIds.get(getCurrentEntityKey());
		}
		return templateId;
	}

	/**
	 * 关闭的时候重置统计单据的数据状态,取消保存提示
	 */
	private void handleClose() {
		// Statistics bills are marked unchanged so that closing them does not raise a save prompt.
		if (isAuditStatisticsBill() || isApplyStatisticsBill()) {
			this.getModel().setDataChanged(false);
		}
	}

	protected void afterSubmit() {
		BillFieldStatus status = new BillFieldStatus();
		updateStatusForSubmit(status);
		this.handleFieldUpdate(status);
		// The dirty flag is cleared after the field updates, so the submitted bill does not ask to
		// be saved.
		this.getModel().setDataChanged(false);
	}

	/**
	 * The key lists here must mirror updateStatusForUnSubmit so that unsubmitting restores exactly
	 * what submitting hid or disabled.
	 */
	protected void updateStatusForSubmit(BillFieldStatus status) {
		status.addHideKeys(new String[]{"submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport"});
		status.addShowKeys(new String[]{"unsubmit"});
		status.addDisableKeys(new String[]{"applydate", "datetimefield", "proposer", "attachmentpanelap"});
		status.addDisableKeys(ApplyBillConstant.entry_entryentity);
		status.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
		batchSetItemVisable(false, status);
	}

	protected void updateStatusForUnSubmit(BillFieldStatus status) {
		status.addShowKeys(new String[]{"submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport"});
		status.addHideKeys(new String[]{"unsubmit"});
		status.addEnableKeys(new String[]{"applydate", "datetimefield", "proposer", "attachmentpanelap"});
		status.addEnableKeys(ApplyBillConstant.entry_entryentity);
		status.addEnableKeys(ApplyBillConstant.entry_bizentryentity);
		batchSetItemVisable(true, status);

	}

	protected void afterUnSumbit() {
		BillFieldStatus status = new BillFieldStatus();
		updateStatusForUnSubmit(status);
		this.handleFieldUpdate(status);
		// Rows are reloaded after unsubmitting so the entry grid shows the stored data again in
		// editable state.
		this.reloadEntityData();
	}

	/**
	 * 审批时使用(金额乘上单位)
	 */
	protected void updateAuditRecord(Set<String> currencyColumnKeys, Map<Long, Map<String, Object>> entityAllChangeVals, BigDecimal unit) {
		if (entityAllChangeVals == null) {
			return;
		}
		// Values are multiplied in place in the caller's maps. Null and non-BigDecimal values are
		// left as they are, for example 12.5 with a unit of 10000 becomes 125000.
		for (Map<String, Object> changeVal : entityAllChangeVals.values()) {
			for (String key : currencyColumnKeys) {
				Object val = changeVal.get(key);
				if (val instanceof BigDecimal) {
					val = ((BigDecimal) val).multiply(unit);
					changeVal.put(key, val);
				}
			}
		}
	}

	private void handleOpenStatsForm() {
		Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
		Map<TemplateObj, List<DimColumnObj>> allDimColumnObj = new HashMap<>(16);
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		String currentEntityKey = getCurrentEntityKey();

		// This is a subclass hook. A non-empty message blocks the dialog and is shown as a tip;
		// the base class always returns null.
		String checkResult = checkOpenStatsForm();
		if (StringUtils.isNotEmpty(checkResult)) {
			getView().showTipNotification(checkResult);
			return;
		}

		entryTemplateConfig.forEach((entryKey, tempConfig) -> {
			// Only the current entry's template is offered for statistics, even though every
			// template is iterated.
			if (entryKey.equals(currentEntityKey)) {
				List<String> dimKeysList = tempConfig.getDimKeysList();
				List<DimColumnObj> dimColumnObjList = new ArrayList<>(16);
				List<String> notTreeDimKeys = tempConfig.getNotTreeDimKeys();
				// dimKeysList and getRowDimNums are parallel lists: the column key and dimension
				// number at the same index belong together.
				for (int count = 0; count < dimKeysList.size(); count++) {
					String dimNum = tempConfig.getRowDimNums().get(count);
					String columnKey = dimKeysList.get(count);
					Dimension dimension = modelCacheHelper.getDimension(dimNum);
					// The last argument marks the dimension as tree-shaped unless its column is
					// listed in getNotTreeDimKeys.
					DimColumnObj dimColumnObj = new DimColumnObj(null, columnKey, dimNum, dimension.getName(), !notTreeDimKeys.contains(columnKey));
					dimColumnObjList.add(dimColumnObj);
				}
				TemplateObj tempInfo = new TemplateObj(entryKey, tempConfig.getTemplateID(), tempConfig.getNumber(), tempConfig.getName());
				allDimColumnObj.put(tempInfo, dimColumnObjList);
			}
		});

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_selectstatdim");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The selection form returns this same map with the selected flags set, and openStatsForm
		// decodes it.
		formShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(allDimColumnObj));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "openStatsForm"));
		getView().showForm(formShowParameter);

	}

	protected String checkOpenStatsForm() {
		return null;
	}

	private void openStatsForm(Object returnData) {
		// When the dialog returns no data, nothing is opened.
		if (returnData == null) {
			return;
		}
		String billNumber = (String) getValue("billnumber", null);
		BaseShowParameter baseShowParameter = getStatsShowParameter();
		// In the base class this hook returns null, so statistics open only in subclasses that
		// supply a show parameter.
		if (baseShowParameter == null) {
			return;
		}
		Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = (Map<TemplateObj, List<DimColumnObj>>) SerializationUtils.deSerializeFromBase64((String) returnData);

		baseShowParameter.setCustomParam("billId", getModel().getValue("id"));

		// Selections are keyed by template id, so two templates sharing an id keep only the last
		// one's columns.
		Map<Long, Set<String>> statsDimColumnSet = new HashMap<>(allDimColumnInfo.size());
		allDimColumnInfo.forEach((tempInfo, dimColumnInfo) -> {
			Set<String> statDimColumns = dimColumnInfo.stream().filter(column -> column.isSelected()).map(column -> column.getColumnKey()).collect(Collectors.toSet());
			statsDimColumnSet.put(tempInfo.getTemplateId(), statDimColumns);
		});
		baseShowParameter.setCustomParam("memberShowType", getMemberShowType().getValue());
		baseShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(statsDimColumnSet));
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setStatus(OperationStatus.VIEW);
		baseShowParameter.setCaption(ResManager.loadKDString("分项统计", "BgApplyBillBasePlugin_14", "epm-eb-formplugin", new Object[0]));
		baseShowParameter.setCustomParam("schemeId", getReportSchemeId());
		getView().showForm(baseShowParameter);

	}

	protected BaseShowParameter getStatsShowParameter() {
		return null;
	}

	protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {

		// 从数据查询到的分录行数据数据
		Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			List<Object[]> entityData = dataFromDB.get(entityKey);
			// Business-plan entries and entries with no loaded rows are skipped, so their rows
			// keep whatever values were read from the database.
			if (entityKey.startsWith("bizentryentity") || entityData == null || entityData.isEmpty()) {
				continue;
			}

			// 所有列
			List<BaseColumn> measureCols = new ArrayList<>(16);
			List<BaseColumn> dimensionCols = new ArrayList<>(16);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

			// 筛选列
			List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
			// Companion "_text" columns are dropped before columns are split into dimensions and
			// measures.
			List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text"))
					.collect(Collectors.toList());
			for (BaseColumn column : columns) {
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension) {
					dimensionCols.add(column);
				} else if (column.getType() == ColumnEnum.Measure) {
					measureCols.add(column);
				}
			}

			// 列key-col index
			Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
			// 列key-所有列维度成员
			Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, modelCacheHelper, true);
			// 行维度key-col index
			Map<String, Integer> rowDimColumnIndex = new HashMap<>(16);
			// This maps each dimension number to the column holding its member id. If two row
			// columns resolve to the same dimension number, the later column replaces the earlier
			// one.
			dimensionCols.forEach(e -> {
				Integer previousIndex = rowDimColumnIndex.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper),
						columnIndexes.get(e.getKey()));

			});
			// 行号-->row维度key-行维度成员
			Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
			for (int i = 0; i < entityData.size(); i++) {
				Object[] data = entityData.get(i);
				// 第4列为行数据类型
				String dataType = (String) data[3];
				// Only detail rows are filled from OLAP. Other row types get no entry in
				// allRowDimMembers and keep their loaded measure values.
				if (!EntityRowDataType.isDetailData(dataType)) {
					continue;
				}
				Map<String, String> rowMemMap = new HashMap<>(16);
				rowDimColumnIndex.forEach((key, value) -> {
					Object memberId = data[value];
					// A member id the cache cannot resolve is left out of this row's map, so that
					// dimension is absent from the row's lookup key.
					Member member = modelCacheHelper.getMember(key, IDUtils.toLong(memberId));
					if (member != null) {
						rowMemMap.put(key, member.getNumber());
					}
				});
				// The key is the position in entityData; the write-back below relies on it to find
				// the same array.
				allRowDimMembers.put(i, rowMemMap);

			}

			// 模板影藏维度
			Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
			Map<String, Set<String>> dimGroups = new HashMap<>(16);
			// 所有维度
			BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
			allRowDimMembers.values()
					.forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
			allColDimMembers.values()
					.forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
			// 非作用域维度默认成员
			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(entryConfig.getDatasetId()));
			// With no measure columns or no detail rows there is nothing to query, so this entry
			// is skipped before any OLAP call.
			if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
				continue;
			}
			// Defaults are derived per row and column, for the dimensions neither of them covers.
			allRowDimMembers.values().forEach(row -> allColDimMembers.values().forEach(col -> BgApplyBillUtils.getInstance()
					.mergeMap(BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, col, row), dimGroups)));


			Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, this.getModelId(),
					entryConfig.getDatasetId(), dimGroups);
			Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
			allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
				// 获取行数据
				Object[] data = entityData.get(rowIndex);
				// 获取每一维度成员
				Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
				dimGroup.putAll(rowDimMembNums);

				allColDimMembers.forEach((key, value) -> {
					// The merge order is hidden, then row, then column, then default members. Each
					// later map overrides the earlier ones for any dimension it also contains.
					Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
					dimGroup_tmp.putAll(value);
					dimGroup_tmp.putAll(BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, value, rowDimMembNums));
					MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
					Object cellValue = membersKeyObjectMap.get(membersKey);
					// A cell with no stored OLAP value takes the default defined on its measure
					// column.
					if (cellValue == null) {
						BaseColumn defaultColumn = columnMap.get(key);
						cellValue = setDefaultData(cellValue, defaultColumn);
					}
					// This writes into the arrays inside dataFromDB, so the caller sees the
					// replaced values without any return value.
					data[columnIndexes.get(key)] = cellValue;
				});

			});
			log.info("rowCount:" + getBillNumber() + ":" + entryConfig.getNumber() + ":" + entityData.size());
		}

	}

	protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
		// no rows by default (as fillEntryData fills none): the caller goes through the entries of the map
		return new HashMap<>(16);
	}

	protected Set<Long> getSelAppBillIds() {
		// This returns null, not an empty set, when the cached filter is absent or empty.
		if (getPageCache().get("selBillAfterFilter") != null
				&& !getPageCache().get("selBillAfterFilter").isEmpty()) {
			return SerializationUtils.fromJsonString(
					getPageCache().get("selBillAfterFilter"),
					Set.class);
		}
		return null;
	}

	/**
	 * 关闭之前重置统计单据的数据状态
	 *
	 * @param e BeforeClosedEvent
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		handleClose();
	}

	protected void setColumnStatus(BillFieldStatus fieldStatus) {

	}

	protected void setEntityDisable(BillFieldStatus fieldStatus) {
		fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
	}

	/**
	 * 切换实体分录页签时更新金额单位和业务分录显示
	 *
	 * @param tabevn
	 */
	@Override
	public void tabSelected(TabSelectEvent tabevn) {
		String tabKey = tabevn.getTabKey();
		if (tabKey.startsWith("tabentryentity")) {
			// "tabentryentity3" becomes "entryentity3". Tabs without this prefix do not change the
			// unit or the business entry display.
			String entityKey = tabKey.replace("tabentryentity", "entryentity");
			afterMainEntityTabChange(entityKey);
		}

	}

	private void updateUnitShow(String mainEntryKey) {
		EntryTemplateConfig tempConfig = this.getTempConfig(mainEntryKey);
		this.getModel().setValue("moneyunit", tempConfig.getUnit());
	}

	private void updateBizEntryShow(String mainEntryKey) {
		boolean needShowBizPlanColumn = needShowBizPlanColumn(getEntryInfoFromFormParam().getEntryTemplateConfig(),
				mainEntryKey);
		if (!needShowBizPlanColumn) {
			setAdvconapVisible(false);
			return;
		}
		// The business tab index is taken from the digits after "entryentity", so "entryentity2"
		// gives 2. The key must end in a number, or parseInt throws.
		int showBizTab = Integer.parseInt(mainEntryKey.replace("entryentity", ""));
		setVisibleForBizEntry(showBizTab);
		this.setAdvconapVisible(true);
	}

	protected void afterMainEntityTabChange(String entityKey) {
		updateUnitShow(entityKey);
		updateBizEntryShow(entityKey);
	}

	protected void updateRowsRelationValues(List<Integer> rowIndexs, EntryTemplateConfig entryTemplateConfig) {

		List<BaseColumn> columns = entryTemplateConfig.getEntryColumns();
		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		Set<String> aggKeys = entryTemplateConfig.getAggKeys();
		// Columns listed as aggregation keys are excluded, so they are never recalculated row by
		// row.
		List<BaseColumn> formulaColumns = columns.stream().filter(c ->
				(c instanceof CalculateColumn || c instanceof NumberColumn) && !aggKeys.contains(c.getKey())).collect(Collectors.toList());
		if (!formulaColumns.isEmpty()) {
			for (Integer integer : rowIndexs) {
				int index = integer;
				setOneEntryNeedUpdatedColumnValue(formulaColumns, index, unitData, currencyColumnKeys);
			}
		}
	}

	/**
	 * 更新需要计算的列
	 *
	 * @param rowindex 行号
	 */
	private void setOneEntryNeedUpdatedColumnValue(List<BaseColumn> columns, int rowindex, BigDecimal unitData, Set<String> currencyKeys) {
		for (BaseColumn column : columns) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			String formula = null;
			switch (type) {
				case Cal: {
					CalculateColumn calcColumn = (CalculateColumn) column;
					formula = calcColumn.getFormula();
					break;
				}
				case NumberC: {
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				}
				default: {
					break;
				}
			}
			// Only Cal and NumberC columns carry a formula. Columns with an empty formula are left
			// unchanged.
			if (StringUtils.isEmpty(formula)) {
				continue;
			}

			try {
				Iexpression exp = ExpressionParseHelper.parse(formula);
				ExpressionContext context = new ExpressionContext(rowindex, getView(), getModel());
				context.setUnitData(unitData);
				context.setCurrencyColumnKeys(currencyKeys);
				exp.setContext(context);
				BigDecimal calculate = exp.calculate();
				// The formula is evaluated with unitData in its context, and currency results are
				// then scaled back to the display unit. For example, 1250000 with a unit of 10000
				// is stored as 125.
				if (currencyKeys.contains(key)) {
					calculate = calculate.divide(unitData);
				}
				calculate = checkNumSize(calculate, column.getTitle());
				this.getModel().setValue(key, calculate, rowindex);

			} catch (Exception e1) {
				log.error(e1);
				throw new KDBizException(e1.getMessage());
			}
		}
	}

	/**
	 *
	 * @param entryInfoFromFormParam 模板信息
	 * @param billDataFromDB         数据库查询并合并的数据
	 */
	private void updateCalculateData(BgApplyENtryInfo entryInfoFromFormParam, Map<String, List<Object[]>> billDataFromDB) {

		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
			String entityKey = templateConfigEntry.getKey();
			EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
			// Only main entries are recalculated; business entries are skipped.
			if (!isMainEntry(entityKey)) {
				continue;
			}
			updateCalculateData(billDataFromDB.get(entityKey), templateConfig, false);
		}

	}

	/**
	 * 带计算列，并且来自导入时，需要批量计算
	 *
	 * @param importDatas
	 * @param calCols
	 * @param entryKey
	 */
	protected void updateCalculateDataByValueMap(Map<Integer, Map<String, Object>> importDatas, List<BaseColumn> calCols, String entryKey) {
		if (importDatas.size() == 0 || calCols.size() == 0) {
			return;
		}
		// The template is looked up by entryKey from the form parameters.
		EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryKey);
		Map<String, String> toCalculateColumn = new HashMap<>(16);
		List<BaseColumn> columns = calCols;
		for (BaseColumn column : columns) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			String formula = null;
			switch (type) {
				case Cal:
					CalculateColumn calculateColumn = (CalculateColumn) column;
					formula = calculateColumn.getFormula();
					break;
				case NumberC:
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				default:
			}
			if (!StringUtils.isEmpty(formula)) {
				toCalculateColumn.put(key, formula);
			}
		}
		if (!toCalculateColumn.isEmpty()) {
			MapExpressionContext context = new MapExpressionContext();
			context.setUnitData(getUnitData(templateConfig.getUnit()));
			context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
			// Each formula is parsed once and reused for every row; only the row value map in the
			// context changes.
			for(Map.Entry<String,String> calInfo:toCalculateColumn.entrySet()) {
				String columnKey = calInfo.getKey();
				String formula = calInfo.getValue();
				try {
					Iexpression exp = ExpressionParseHelper.parse(formula);
					exp.setContext(context);
					for(Map.Entry<Integer, Map<String, Object>> importData : importDatas.entrySet()) {
						Map<String, Object> valueMap = importData.getValue();
						context.setRowDataValueMap(valueMap);
						BigDecimal calculate = exp.calculate();
						if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
							// With a rounding mode and no scale, the quotient keeps the scale of
							// calculate. For example, 12345.678 divided by 10000 gives 1.235.
							calculate = calculate.divide(context.getUnitData(), RoundingMode.HALF_UP);
						}
						this.getModel().setValue(columnKey, calculate, importData.getKey());
					}
				} catch (Exception e) {
					log.error(e);
					// Any failure, including a parse error, stops the import with the original
					// exception as cause.
					throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
				}
			}
		}

	}

	/**
	 * 按行数据批量计算计算列和数字列
	 *
	 * @param allRowData
	 * @param templateConfig
	 */
	protected void updateCalculateData(List<Object[]> allRowData, EntryTemplateConfig templateConfig, boolean needUpUnit) {
		if (allRowData == null || allRowData.isEmpty()) {
			return;
		}
		Map<String, String> toCalculateColumn = new HashMap<>(16);
		List<BaseColumn> columns = templateConfig.getEntryColumns();
		for (BaseColumn column : columns) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			String formula = null;
			switch (type) {
				case Cal:
					CalculateColumn calculateColumn = (CalculateColumn) column;
					formula = calculateColumn.getFormula();
					break;
				case NumberC:
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				default:
			}
			if (!StringUtils.isEmpty(formula)) {
				toCalculateColumn.put(key, formula);
			}
		}

		if (!toCalculateColumn.isEmpty()) {
			ExpressionContextNoPage context = new ExpressionContextNoPage();
			// 需要时按单位调整币种列
			if (needUpUnit) {
				context.setUnitData(getUnitData(templateConfig.getUnit()));
				context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
			}
			Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
			context.setColumnIndex(columnIndex);
			for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
				String columnKey = calInfo.getKey();
				String formula = calInfo.getValue();
				try {
					Iexpression exp = ExpressionParseHelper.parse(formula);
					exp.setContext(context);
					// Results are written back into rowData, so a formula evaluated later in this
					// loop reads values computed earlier in it. The order of toCalculateColumn is
					// hash order.
					for (Object[] rowData : allRowData) {
						context.setRowData(rowData);
						BigDecimal calculate = exp.calculate();
						if (needUpUnit && templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
							calculate = calculate.divide(context.getUnitData());
						}
						rowData[columnIndex.get(columnKey)] = calculate;
					}
				} catch (Exception e) {
					log.error(e);
					throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
				}
			}
		}
	}

	/**
	 * Reacts to a change of updateKey in every entry whose template has that column.
	 * Relation-dimension columns sync their partner value, and calculated and number columns are
	 * recomputed for rowIndex.
	 */
	private void setNeedUpdatedColumnValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey,
										   int rowIndex, Object newValue, boolean isEmpty) {

		// The model cache is fetched once and used for the name$number member lookups below.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			String mapkey = entry.getKey();
			List<BaseColumn> list = entry.getValue().getEntryColumns();

			for (BaseColumn column : list) {
				// 判断是不是当前属性
				String key = column.getKey();
				if (!key.equals(updateKey)) {
					continue;
				}
				// 判断当前属性是什么样的列类型
				ColumnEnum type = column.getType();
				int value = type.getValue();
				switch (value) {
					case 1: {
						// 基础维度
						DimensionColumn dimensionColumn = (DimensionColumn) column;
					}
					break;
					case 2: {
						// 值
						MeasureColumn measureColumn = (MeasureColumn) column;
					}
					break;
					case 3: {
						//文本
						TextColumn textColumn = (TextColumn) column;
					}
					break;
					case 4: {
						// 关联维度
						RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
						String dimensionRelationIdType = relationDimensionColumn.getDimensionrelationidtype();
						// Relations of this type are handled by updateFixValue; all other types go
						// through epm_dimensionrelation below.
						if (StringUtils.equals(
								"epm_multidimrelation", dimensionRelationIdType)) {
							// 查出这个属性所在的所有固定值和关系，并且更新
							updateFixValue(entryTemplateConfig, updateKey, rowIndex, newValue, isEmpty);
						} else {
							// A null or empty new value means the dimension was cleared.
							if (newValue == null || "".equals(newValue)) {
								int entryRowCount = this.getModel().getEntryRowCount(mapkey);
								if (entryRowCount < 1) {
									// This break leaves the switch only; the column loop goes on.
									break;
								}
								// 如果清空了维度，除了将另一个维度置空外，当前“所在行”的固定取值也要置空
								if (mapkey.startsWith("biz")) {
									for (int i = 0; i < entryRowCount; i++) {
										this.getModel().setValue(updateKey, null, i);
									}
								} else {
									this.getModel().setValue(updateKey, null);
								}

								for (BaseColumn baseColumn : list) {
									if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
										if (mapkey.startsWith("biz")) {
											for (int i = 0; i < entryRowCount; i++) {
												this.getModel().setValue(baseColumn.getKey(), null, i);
											}
										} else {
											this.getModel().setValue(baseColumn.getKey(), null);
										}

									}
								}
								break;
							}
							DynamicObject newValueDyn = (DynamicObject) newValue;
							long newId = newValueDyn.getLong("id");
							relationDimensionColumn.getDimensionId();
							relationDimensionColumn.getRelationDimensionId();
							long dimensionBussSchemeId = relationDimensionColumn.getDimensionBussSchemeId();
							QFilter qFilter = new QFilter("id", "=", dimensionBussSchemeId);
							String select = "id,affectrange,entryentity," +
									"entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";

							// 查询多维数据集维度关系表
							DynamicObject[] load = BusinessDataServiceHelper.load(
									"epm_dimensionrelation", select, new QFilter[]{qFilter});

							if (load == null || load.length == 0) {
								log.info("epm_dimensionrelation is empty.");
								// This return leaves the whole method, not only this column, so
								// entries and columns not yet visited are not processed.
								return;
							}

							DynamicObjectCollection objects = load[0].getDynamicObjectCollection("entryentity");
							// At least two dimension lines are needed; the first two give num1 and
							// num2 for the member lookups.
							if (objects.size() < 2) {
								return;
							}
							String num1 = objects.get(0).getString("dimension.number").toLowerCase();
							String num2 = objects.get(1).getString("dimension.number").toLowerCase();

							QFilter relationFilter = new QFilter("relationid", "=", dimensionBussSchemeId);

							// 查询多维数据集维度成员关系表
							Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache(
									"epm_dimmemberrelation", "dimension1,dimension2",
									new QFilter[]{relationFilter});

							int entryRowCount = this.getModel().getEntryRowCount(mapkey);
							if (entryRowCount < 1) {
								break;
							}

							for (DynamicObject query : querys.values()) {
								long id1 = query.getLong("dimension1");
								long id2 = query.getLong("dimension2");
								// A match on either side of the pair writes the id from the other
								// side into updateKey at rowIndex.
								if (newId == id1) {
									this.getModel().setValue(updateKey, id2, rowIndex);
									// 不是编制单据和编制单据审批时，设置文本属性值name$number
									if (!isApplyBill() && !isApplyAuditBill()) {
										// Property-change handling is off while the _text value is
										// written and is turned back on after it.
										this.setNeedDealPropchange(false);
										// 设置name$number时，要从模型缓存里面取
										Member member = modelCache.getMember(num1, id1);
										if (member == null) {
											return;
										}
										this.getModel().setValue(updateKey + "_text",
												getCellData(member.getName(), member.getNumber()),
												rowIndex);
										this.setNeedDealPropchange(true);
									}
									// The break ends the scan of relation rows at the first pair
									// containing newId.
									break;
								}

								if (newId == id2) {
									this.getModel().setValue(updateKey, id1, rowIndex);
									// 不是编制单据和编制单据审批时，设置文本属性值name$number
									if (!isApplyBill() && !isApplyAuditBill()) {
										this.setNeedDealPropchange(false);
										// 设置name$number时，要从模型缓存里面取
										Member member = modelCache.getMember(num2, id2);
										if (member == null) {
											return;
										}
										this.getModel().setValue(updateKey + "_text",
												getCellData(member.getName(), member.getNumber()),
												rowIndex);
										this.setNeedDealPropchange(true);
									}
									break;
								}
								// Reached for every relation row that matches neither side. The
								// column (all rows for "biz" entries) and the fixed-value columns
								// are cleared, and a later matching row can set them again before
								// the loop stops.
								if (mapkey.startsWith("biz")) {
									for (int i = 0; i < entryRowCount; i++) {
										this.getModel().setValue(updateKey, null, i);
									}
								} else {
									this.getModel().setValue(updateKey, null, rowIndex);
								}

								for (BaseColumn baseColumn : list) {
									if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
										if (mapkey.startsWith("biz")) {
											for (int i = 0; i < entryRowCount; i++) {
												this.getModel().setValue(baseColumn.getKey(), null, i);
											}
										} else {
											this.getModel().setValue(baseColumn.getKey(), null);
										}
									}
								}
							}
						}
					}
					break;
					case 5: {
						// 关联值
						RelationValueColumn relationValueColumn = (RelationValueColumn) (Object) column;
					}
					break;
					case 6: {
						// 计算
						handleCalculateColumnUpdate(rowIndex, updateKey, column, entry.getKey(), entry.getValue());
					}
					break;
					case 7: {
						// 数字
						handleNumberColumnUpdate(rowIndex, updateKey, column, entry.getKey(), entry.getValue());
					}
					default: {

					}
				}
			}
		}
	}

	/**
	 * Caps a calculated value at BiggestNum and tells the user, naming the column. Null is
	 * returned unchanged.
	 */
	protected BigDecimal checkNumSize(BigDecimal number, String colName) {
		// Values equal to the cap are replaced too. Negative values are never capped. For example,
		// 10000000000000 becomes 9999999999999.99 and a tip is shown with duration 5000.
		if (number != null && number.compareTo(BiggestNum) >= 0) {
			this.getView().showTipNotification(ResManager.loadResFormat(
					"当前列[%1]计算结果值%2过大，已设置为默认的最大值%3",
					"BgApplyBillBasePlugin_20",
					"epm-eb-formplugin",
					colName,
					number,
					BiggestNum), 5000);
			return BiggestNum;
		}
		return number;
	}

	/**
	 * 填数表计算列的更新
	 *
	 * @param rowIndex
	 * @param columnKey
	 * @param column
	 * @param entryentityName
	 * @param entryTemplateConfig
	 */
	private void handleCalculateColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, EntryTemplateConfig entryTemplateConfig) {
		CalculateColumn calculateColumn = (CalculateColumn) column;
		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		ExpressionContext expressionContext = new ExpressionContext(rowIndex, this.getView(), this.getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		String formula = calculateColumn.getFormula();
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			// Currency columns are divided by the unit before the cap check; for example, a unit
			// of 10000 turns 50000 into 5.
			if (expressionContext.getCurrencyColumnKeys().contains(column.getKey())) {
				calculate = calculate.divide(unitData);
			}
			calculate = checkNumSize(calculate, column.getTitle());
			this.getModel().setValue(columnKey, calculate, rowIndex);
		} catch (Exception e) {
			log.error(e);
			// Only the message is kept; the original exception is logged just above.
			throw new KDBizException(e.getMessage());
		}

	}

	/**
	 * 填数表数字列的更新
	 *
	 * @param rowIndex
	 * @param columnKey
	 * @param column
	 * @param entryentityName
	 * @param entryTemplateConfig
	 */
	private void handleNumberColumnUpdate(int rowIndex, String columnKey, BaseColumn column, String entryentityName, EntryTemplateConfig entryTemplateConfig) {
		NumberColumn numberColumn = (NumberColumn) column;
		String formula = numberColumn.getFormula();
		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		ExpressionContext expressionContext = new ExpressionContext(rowIndex, this.getView(), this.getModel());
		expressionContext.setUnitData(unitData);
		expressionContext.setCurrencyColumnKeys(currencyColumnKeys);
		try {
			Iexpression exp = ExpressionParseHelper.parse(formula);
			exp.setContext(expressionContext);
			BigDecimal calculate = exp.calculate();
			if (expressionContext.getCurrencyColumnKeys().contains(column.getKey())) {
				calculate = calculate.divide(unitData);
			}
			calculate = checkNumSize(calculate, column.getTitle());
			this.getModel().setValue(columnKey, calculate, rowIndex);
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	private Map<String, List<String>> getNeedUpdatedColumnKeys(Map<String, List<BaseColumn>> entryconfiginfo) {

		// Maps a source column key to the keys of the columns that depend on it: calculated and
		// number columns through their formula references, and relation-dimension columns through
		// the key of the dimension they relate to.
		Map<String, List<String>> configMap = new HashMap<>(16);
		//关联维度属性的列KEY
		List<String> relationDimKeys = new ArrayList<>(16);
		Map<String, Long> relationDimAndSchemeMap = new HashMap<>(16);
		for (Map.Entry<String, List<BaseColumn>> entry : entryconfiginfo.entrySet()) {
			String mapkey = entry.getKey();
			List<BaseColumn> list = entry.getValue();
			for (BaseColumn column : list) {
				// This is a fresh copy for each column, so columns added from the unprefixed entry
				// never accumulate in list or leak into later columns.
				List<BaseColumn> newList = new ArrayList<>(list);
				String key = column.getKey();
				ColumnEnum type = column.getType();
				int value = type.getValue();
				switch (value) {
					case 1: {
						// 基础维度
						DimensionColumn dimensionColumn = (DimensionColumn) column;
					}
					break;
					case 2: {
						// 值
						MeasureColumn measureColumn = (MeasureColumn) column;
					}
					break;
					case 3: {
						//文本
						TextColumn textColumn = (TextColumn) column;
					}
					break;
					case 4: {
						// 关联维度
						RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
						long relationDimensionId = relationDimensionColumn.getRelationDimensionId();

						if (mapkey.startsWith("biz")) {
							//扩展实体时，同时在去掉前缀的分录的列中查找
							List<BaseColumn> baseColumns = entryconfiginfo.get(mapkey.substring(3));
							newList.addAll(baseColumns);
						}
						// 获取关联固定值属性的依赖维度关联方的属性key
						String relationkey = getDimensionRelationship(newList, relationDimensionId);

						// An empty key means no column matched the relation dimension. The column
						// is then only recorded in relationDimKeys and gets no dependency entry.
						if (relationkey.length() > 0) {
							if (configMap.get(relationkey + "") == null) {
								List<String> keyList = new ArrayList<>();
								keyList.add(key);
								configMap.put(relationkey + "", keyList);
							} else {
								configMap.get(relationkey + "").add(key);
							}
						}
						relationDimKeys.add(key);
						relationDimAndSchemeMap.put(key, relationDimensionColumn.getDimensionBussSchemeId());
					}
					break;
					case 5: {
						// 关联值
						RelationValueColumn relationValueColumn = (RelationValueColumn) (Object) column;
					}
					break;
					case 6: {
						// 计算
						CalculateColumn calculateColumn = (CalculateColumn) column;
						String formula = calculateColumn.getFormula();
						if (!"".equals(formula)) {
							try {
								List<String> exprs = getExprs(formula);
								for (String expr : exprs) {
									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}
							} catch (Exception e) {
								log.error(e);
							}
						}
					}
					break;
					case 7: {
						// 数字
						NumberColumn numberColumn = (NumberColumn) column;
						String formula = numberColumn.getFormula();
						if (!"".equals(formula)) {
							try {
								List<String> exprs = getExprs(formula);
								for (String expr : exprs) {
									if (configMap.get(expr) == null) {
										List<String> keyList = new ArrayList<>();
										keyList.add(key);
										configMap.put(expr, keyList);
									} else {
										configMap.get(expr).add(key);
									}
								}
							} catch (Exception e) {
								log.error(e);
							}
						}
					}
					default: {

					}
				}
			}
		}
		// Both lists are kept as JSON in the page cache so later requests on this page can read
		// them.
		this.getPageCache().put("relationDimKeys", SerializationUtils.toJsonString(relationDimKeys));
		this.getPageCache().put("relationDimAndSchemeMap", SerializationUtils.toJsonString(relationDimAndSchemeMap));
		return configMap;

	}

	/**
	 * Collects every bracketed column reference in a formula, in order of appearance and with
	 * duplicates kept.
	 */
	private List<String> getExprs(String formula) {
		// 当前list存放公式中的exprs
		List<String> exprs = new ArrayList<>(16);
		// The lazy match takes each bracketed reference separately, and double quotes are then
		// removed. For example, [\"amount\"]*[rate] yields amount and rate.
		String regex = "\\[(.*?)]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(formula);
		while (m.find()) {
			String find = m.group(1).replaceAll("\"", "");
			exprs.add(find);
		}
		return exprs;
	}

	/**
	 * 获取关联维度的另一个维度属性的key
	 */
	private String getDimensionRelationship(List<BaseColumn> list, long relationDimensionId) {

		for (BaseColumn column : list) {
			String key = column.getKey();
			ColumnEnum type = column.getType();
			int value = type.getValue();
			switch (value) {
				case 1: {
					// 基础维度
					DimensionColumn dimensionColumn = (DimensionColumn) column;
					long dimensionId = dimensionColumn.getDimensionId();
					if (relationDimensionId == dimensionId) {
						return key;
					}
				}
				break;
				case 4: {
					// 关联维度
					RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
					long relationDimensionColumnDimensionId = relationDimensionColumn.getDimensionId();
					if (relationDimensionId == relationDimensionColumnDimensionId) {
						return key;
					}
				}
				break;
				default: {

				}
			}
		}

		return "";
	}

    /**
     * 维度成员过滤
     *
     * @param datasetId
     */
    private void beforeFilterDimensionF7(Long datasetId, List<DimensionMemberRange> dimensionMemberRanges, BeforeF7SelectEvent arg) {
        Set<String> allMemberNumbers = new HashSet<>(16);

        // Stays 0 when the dataset cannot be loaded, and is passed to the F7 as it is.
        Long bussModelId = 0L;

        String dimensionNumber = getCurrentDimNumber(arg.getProperty().getName());
        if (dimensionNumber == null) {
            return;
        }



        // Stays null when the dataset is missing or the business model has no view for this
        // dimension. Cache lookups then get null, and setViewId below is skipped.
        Long viewId = null;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId,"eb_dataset");
        if (dataset != null) {

            DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");

            bussModelId = bussRangeModel.getLong("id");
            //获取默认视图
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));

            viewId= viewIds.get(dimensionNumber);                   // 维度视图ID

            //获取已配置的维度成员范围
            if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
                for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {

                    String memberNumber = dimensionMemberRange.getNumber();
                    // The scope must be an integer string; anything else throws
                    // NumberFormatException before the F7 opens.
                    int range = Integer.parseInt(dimensionMemberRange.getScope());

                    List<Member> members = modelCacheHelper.getMember(dimensionNumber,
                            viewId, memberNumber, range);
                    if (members == null || members.isEmpty()) {
                        continue;
                    }

                    for (Member member : members) {
                        allMemberNumbers.add(member.getNumber());
                    }


                }
            }


        }

        //获取控制范围
        Set<String> qfDimMembNumberByType = getQfDimMembNumberByType(modelCacheHelper, dimensionNumber, viewId);
        // A null result means no control range applies and the list stays as configured. A
        // non-null but empty set removes every member.
        if (qfDimMembNumberByType != null ) {
            allMemberNumbers.retainAll(qfDimMembNumberByType);
        }

        List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream()
                .filter(Member::isLeaf).map(Member::getNumber)
                .collect(Collectors.toList());
        // Keeps only leaf members of the view, so a configured parent still puts its leaf
        // descendants in the list but never itself. For example, range members {A, A1, A2} where
        // only A1 and A2 are leaves give {A1, A2}.
        allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains)
                .collect(Collectors.toSet());


        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId,dimensionNumber),ListSelectedRow.class.getName());
        f7Param.setBusModelId(bussModelId);
        // Only the Account dimension restricts the F7 by dataset.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            f7Param.setDatasetId(datasetId);
        }
        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }

        //设置成员可选范围
        f7Param.addCustomFilter(new QFilter("number", "in", allMemberNumbers));

        NewF7Utils.openF7(arg,f7Param);

    }

    public List<Object[]> getDataForSelectRows(String entityKey) {
        EntryGrid entryGrid = this.getControl(entityKey);
        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        List<BaseColumn> main_columns = entryTemplateConfig.getEntryColumns().stream()
                .filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
        // Counts the non-"_text" columns plus the fixed entry keys. For example, 5 main columns
        // and 3 fixed keys give 8 values per row.
        int valLength = main_columns.size() + ApplyBillConstant.fixEntityTableKey.length;
        int[] selectRows = entryGrid.getSelectRows();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
        List<Object[]> result = new ArrayList<>(16);
        getDataForSelectRows(entityKey, selectRows, valLength, main_columns, entryTemplateConfig, currencyColumnKeys,
                unitData, result);
        return result;
    }

    /**
     * Does nothing here, so the public overload returns an empty list unless a subclass fills the
     * result.
     */
    protected void getDataForSelectRows(String entityKey, int[] selectRows, int valLength, List<BaseColumn> main_columns,
                                        EntryTemplateConfig entryTemplateConfig, Set<String> currencyColumnKeys,
                                        BigDecimal unitData, List<Object[]> result) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    protected void entryentityRowClickToRefreshBizEntry(int row, String entryname) {
        // A row of -1 means no row is selected. The biz entry is emptied and its cached combine
        // dimension is reset.
        if (entryname.startsWith("entryentity") && row != -1) {
            String busPlanDetailKey = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryname).getBusPlanDetailKey();
            DynamicObject dataentity = this.getModel().getEntryRowEntity(entryname, row);

            this.refreshBizEntryDataAndPutCombineInfo(dataentity, entryname, dataentity.getBoolean(busPlanDetailKey));
        } else if (entryname.startsWith("entryentity") && row == -1) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("biz" + entryname);
            entryEntity.clear();
            this.getView().getPageCache().put("combinedimension" + entryname, null);
            // The view is refreshed both before and after the entry cache update; both calls are
            // kept.
            this.getView().updateView("biz" + entryname);
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView("biz" + entryname);
        }

    }

    public void cellClick(CellClickEvent cellClickEvent) {

    }

    protected Set<String> getCustomDimMembFilter(IModelCacheHelper modelCacheHelper,
                                                 String dimNum, String columnKey,
                                                 Long viewId, String entryKey, int rowIndex) {
        return null;
    }

    /**
     * Returns null when no restriction applies: bills that are neither collect bills nor collect
     * audit bills, a collect bill on a non-Entity dimension or without cached org ids, and audit
     * dimensions other than Account and Entity. Ids that have no member in the view are dropped
     * silently.
     */
    protected Set<String> getQfDimMembNumberByType(IModelCacheHelper modelCacheHelper, String currentDimNumber,
                                                   Long viewId) {
        Set<String> qfNumbers = null;
        getBillType();
        if (this.isCollectBill() && currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
            String cache = getPageCache().get("orgIdsForCollectBill");
            if (cache != null) {
                qfNumbers = new HashSet<>(16);
                Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(cache);
                for (Long membId : orgIds) {
                    Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
                    if(member != null){
                        qfNumbers.add(member.getNumber());
                    }

                }
            }
        } else if (this.isCollectAuditBill()) {
            String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
            CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheStr,
                    CentralAppShowInfo.class);
            Set<Long> membIds = null;
            if (currentDimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                membIds = showInfo.getAccountSet();
            } else if (currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                membIds = showInfo.getEntitySet();
            }
            if (membIds != null) {
                qfNumbers = new HashSet<>(16);
                for (Long membId : membIds) {
                    Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
                    if(member != null){
                        qfNumbers.add(member.getNumber());
                    }
                }
            }
        }
        return qfNumbers;
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String backKey = closedCallBackEvent.getActionId();
        if (StringUtils.isEmpty(backKey)) {
            return;
        }

        // 分配表维度选择回调事件
        if (backKey.startsWith("dimMembSelect")) {
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (rows.isEmpty()) {
                    return;
                }
                // The action id has the form dimMembSelect<columnKey>_<rowIndex>. Splitting at the
                // last underscore keeps underscores inside the column key, for example
                // "dimMembSelectdim_col_3" gives column "dim_col" and row 3.
                String dimColumnKeyInfo = backKey.replace("dimMembSelect", "");
                int i = dimColumnKeyInfo.lastIndexOf("_");

                String dimColumnKey = dimColumnKeyInfo.substring(0, i);
                String rowIndexStr = dimColumnKeyInfo.substring(i + 1);
                int rowIndex = Integer.parseInt(rowIndexStr);

                // Only the first selected row is written to the cell.
                getModel().setValue(dimColumnKey, rows.get(0).getPrimaryKeyValue(), rowIndex);
                if (!this.isApplyBill() && !this.isApplyAuditBill()) {
                    {
                        // The companion "_text" column is filled only on bills that are neither
                        // apply bills nor apply audit bills.
                        getModel().setValue(dimColumnKey + "_text", getCellData(rows.get(0)), rowIndex);
                    }
                }
            }
        } else if ("btn_bizimport".equals(backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // An empty import result leaves the entries unchanged.
            if (returnData == null || ((List) returnData).size() == 0) {
                return;
            }
            this.bizImportBack((List) returnData);
        } else if (StringUtils.equalsIgnoreCase("btn_datainit", backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            handleDataInitClosedCallBack(returnData);

        } else if (backKey.equals("clearData")) {
            // 清数方案 数据表返回回调事件处理
            Object retData = closedCallBackEvent.getReturnData();
            if (retData != null) {
                // The returned data maps template id to the row indexes to clear. It is translated
                // to entry keys through the template ids.
                Map<Long, List<Integer>> clearData = SerializationUtils.deSerializeFromBase64(retData.toString());
                if (clearData.size() != 0) {
                    Map<String, Long> templateIds = getTemplateIds();
                    Map<String, List<Integer>> toClearRow = getToClearRow(clearData, templateIds);
                    clearRowData(toClearRow);
                }
            }
        } else if (backKey.equals("btn_formatset")) {
            {
                refreshCurTab();
            }
        } else if (StringUtils.equals(backKey, "eb_billrejectuserlist")) {
            handleViewRejectAction(closedCallBackEvent);
        } else if (backKey.equals("openStatsForm")) {
            openStatsForm(closedCallBackEvent.getReturnData());
        }
    }

    protected Long getDatasetId(String entityName) {
        EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        return entryTemplateConfig.getDatasetId();
    }

    /**
     * 执行驳回操作
     * @param event
     */
    private void handleViewRejectAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }

        RejectUserDto rejectUserDto = (RejectUserDto) returnData;
        Long userId = rejectUserDto.getUserId();

        String spNumber = getBillNumber();
        String bhNumber = RejectBillService.getInstance().getBhNumber(spNumber);

        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Maps the tab key to its entry key, for example "tabentryentity1" becomes "entryentity1".
        String entityName = currentTab.replaceAll("tabentry" + "entity", "entryentity");

        Map<String, Long> templateIds = getTemplateIds();
        Long curTemplateId = templateIds.get(entityName);

        EntryGrid entryGrid = (EntryGrid) getView().getControl(entityName);
        int[] selectRows = entryGrid.getSelectRows();

        List<Object[]> selectDataRows = getDataForSelectRows(entityName);
        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig()
                    .get(entityName);
        List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
            //查询驳回单
        List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(spNumber, templateConfig.getTemplateID())
                    .stream().filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());

        // 构造userId->rows Map
        Map<Long, List<Object[]>> userBillMap = new HashMap<>(16);
        // Every selected row is keyed by the single user from the dialog, so this map holds at
        // most one entry.
        for (Object[] rowData : selectDataRows) {
            userBillMap.computeIfAbsent(userId, v -> new ArrayList<>(10)).add(rowData);
        }

        //驳回主表数组
        List<DynamicObject> saveList = new ArrayList<>(10);
        //驳回子表数组
        List<DynamicObject> logs = new ArrayList<>(10);
        for (Map.Entry<Long, List<Object[]>> entry: userBillMap.entrySet()) {
            Long rejectUserId = entry.getKey();
            List<Object[]> rows = entry.getValue();
            //查询已有驳回单
            Optional<RejectLog> rejectLog = rejectLogs.stream().filter(e -> e.getSpbillNumber().equals(spNumber)
                    && e.getTemplateId().equals(templateConfig.getTemplateID())
                    && rejectUserId.equals(e.getRejectuser())).findFirst();

            // The bill uses the current reject number. The number is advanced only afterwards, and
            // only when no reject log exists yet for this user and template.
            DynamicObject dyNew = getRejectBill(spNumber, bhNumber, curTemplateId, rejectUserDto);
            saveList.add(dyNew);
            for (int i = 0; i < rows.size(); i++) {
                Object[] rowData = rows.get(i);

                // Map keys are positions in the selected-row list, not grid row numbers. When the
                // cache holds a map, selected rows with no entry in it produce no log.
                String modifyRowDataMap = getPageCache().get("modifyRowDataMap");
                if (StringUtils.isNotEmpty(modifyRowDataMap)) {
                    Map<Integer, Object> map = SerializationUtils.deSerializeFromBase64(modifyRowDataMap);
                    Object modifyRowData = map.get(i);
                    if (modifyRowData != null) {
                        DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId,
                                rowData, entityName, modifyRowData, false);
                        logs.add(log);
                    }
                } else {
                    List<Object[]> data = new ArrayList<>(16);
                    data.add(rowData);
                    DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId,
                            rowData, entityName, data, true);
                    logs.add(log);
                }


            }

            //无已有驳回单时生成下一个驳回单号
            if (!rejectLog.isPresent()) {
                bhNumber = RejectBillService.getInstance().getNextBhNumber(bhNumber);
            }

        }

        // Reject bills are saved before their detail logs, as two separate saves.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));

        //获取变动行数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);

        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        List<BaseColumn> dimCols = mainColumn.stream().filter(t-> StringUtils.isNotEmpty(t.getBaseEntityId())).collect(Collectors.toList());
        List<Map<String, Long>> rejectDimMapList = new ArrayList<>(16);
        // Uses the grid selection captured before the save. The reject status is set on each of
        // these rows, and their dimension ids are stored as JSON under "rejectRowData".
        for (int rowNum : selectRows) {

            setRowRejectStatus(RejectStatusEnum.reject.getDesc(), entityName, rowNum, entryEntity, mainColumn, iModelCacheHelper);
            DynamicObject dynamicObject = entryEntity.get(rowNum);
            Map<String, Long> map = new HashMap<>(16);
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                map.put(key, dynamicObject.getDynamicObject(key).getLong("id"));
            }
            rejectDimMapList.add(map);
        }
        getPageCache().put("rejectRowData", SerializationUtils.toJsonString(rejectDimMapList));
        //激活查看驳回按钮
        this.getView().setEnable(true, "btn_viewreject");

        this.getView().showSuccessNotification(ResManager.loadKDString("驳回成功。", "BgApplyBillBasePlugin_15", "epm-eb-formplugin", new Object[0]));
        getView().updateView();
    }

    /**
     * 设置该行下级数据驳回状态
     */
    protected void setRowRejectStatus(String text, String entityName, int currentRow,
                                      DynamicObjectCollection entryEntity, List<BaseColumn> mainColumn,
                                      IModelCacheHelper iModelCacheHelper) {

        EntryTemplateConfig tempConfig = getTempConfig(entityName);
        List<RejectLog> logs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber(), tempConfig.getTemplateID());
        Optional<String> opt = mainColumn.stream().map(BaseColumn::getKey)
                .filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
        opt.ifPresent(col -> getModel().setValue(col, text, currentRow));

        //本行
        lockRejectRow(mainColumn, currentRow, text);
        //审核单仅设置本行状态
        if (this.isApplyAuditBill()) {
            return;
        }
        List<BaseColumn> dimCols = mainColumn.stream().filter(t-> StringUtils.isNotEmpty(t.getBaseEntityId())).collect(Collectors.toList());
        // Walks from the rejected row to the end of the entry. Rows above it never have their
        // status recomputed here.
        for (int i = currentRow; i < entryEntity.size(); i++) {
            int index = i;
            DynamicObject entryRowEntity = entryEntity.get(i);

            List<String> dimMemberIdList = new ArrayList<>(16);
            boolean isCompleteRow = true;
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                DynamicObject dynamicObject = entryRowEntity.getDynamicObject(key);
                // A row with any empty dimension column cannot form a key, so its status text and
                // lock are left as they were.
                if (dynamicObject == null) {
                    isCompleteRow = false;
                    break;
                }
                Long rowMemberId = dynamicObject.getLong("id");
                dimMemberIdList.add(rowMemberId + "");
            }
            if (!isCompleteRow) {
                continue;
            }

            //判断该行的状况
            String txt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(String.join(",", dimMemberIdList), tempConfig, logs);
            //已驳回
            if (StringUtils.equals(txt, RejectStatusEnum.reject.getDesc())) {
                opt.ifPresent(col -> getModel().setValue(col, txt, index));
                lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
            } else {
                //该行所有维度成员均在驳回子级集合中时为已驳回
                //均在已处理子级集合中时为已处理，否则为正常状态
                //构造子级该状态所有数据集
                Map<String, Set<String>> allDimChildCombination = RejectBillService.getInstance()
                        .getAllDimChildCombination(tempConfig, logs, getModelCacheHelper());
                if (allDimChildCombination == null) {
                    continue;
                }
                // A row counts as rejected only when every one of its member ids is in the reject
                // set, and as handled only when every id is in the handle set. Otherwise its
                // status text is cleared.
                Set<String> reject = allDimChildCombination.get("reject");
                Set<String> handle = allDimChildCombination.get("handle");
                boolean flag1 = true;
                for (String memberId : dimMemberIdList) {
                    if (!reject.contains(memberId)) {
                        {
                            flag1 = false;
                            break;
                        }
                    }
                }
                if (flag1) {
                    opt.ifPresent(col -> getModel().setValue(col, RejectStatusEnum.reject.getDesc(), index));
                    lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
                } else {
                    flag1 = true;
                    for (String memberId : dimMemberIdList) {
                        if (!handle.contains(memberId)) {
                            flag1 = false;
                            break;
                        }
                    }
                    if (flag1) {
                        opt.ifPresent(col -> getModel().setValue(col, RejectStatusEnum.handled.getDesc(), index));
                        lockRejectRow(mainColumn, index, RejectStatusEnum.handled.getDesc());
                    } else {
                        opt.ifPresent(col -> getModel().setValue(col, "", index));
                        lockRejectRow(mainColumn, index, "");
                    }
                }

            }
        }
    }

    /**
     * Depth-first, and each child id is added before its own descendants. For example, A with
     * children B and C, and B with child D, gives [B, D, C]. The member itself is never added, and
     * a null member or list adds nothing.
     */
    protected void getAllMemberChildren(Member member, List<Long> childIds) {
        if (member == null || childIds == null) {
            return;
        }

        List<Member> memberChildren = member.getChildren();
        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }

        for (Member memberChild : memberChildren) {
            childIds.add(memberChild.getId());

            getAllMemberChildren(memberChild, childIds);
        }
    }

    private void refreshCurTab() {
        String currentEntityKey = getCurrentEntityKey();

        Long templateId = getCurrentTemplate();
        // 用户自定义列格式处理（可见与冻结）
        Map<String, FormatColumn> templateColumnsFormat = BgUserTemplateFormatService.getInstance()
                .getSingleTemplateColumnsFormat(templateId, getModelId());
        BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = templateColumnInfo.getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(currentEntityKey);
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        for (BaseColumn column : entryColumns) {
            // Text columns take the format stored under their key minus the five-character "_text"
            // suffix, so "amount_text" follows the format of "amount".
            if (column.getKey().contains("_text") && templateColumnsFormat.get(
                    column.getKey().substring(0, column.getKey().length() - 5)
            ) != null) {
                column.setCustomVisible(
                        templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5))
                                .isVisible());
                column.setFreeze(
                        templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)).isFreeze());
                continue;
            }
            if (templateColumnsFormat.get(column.getKey()) != null) {
                column.setCustomVisible(templateColumnsFormat.get(column.getKey()).isVisible());
                column.setFreeze(templateColumnsFormat.get(column.getKey()).isFreeze());
            } else {
                if(!column.isBaseVisible()){
                    continue;
                }
                if (!column.isCustomVisible()) {
                    column.setCustomVisible(true);
                }
                if (column.isFreeze()) {
                    column.setFreeze(false);
                }
            }
        }
        // Cached before the grid is rebuilt so the page cache holds the updated visibility and
        // freeze flags.
        cacheTemplateInfo(templateColumnInfo);
        // 动态增加头
        EntryAp entryAp = createEntryAp(currentEntityKey, templateConfig);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        putFreezeFiled(control, entryColumns);
        // Sends the rebuilt column definition to the client for this entry's grid.
        clientViewProxy.preInvokeControlMethod(currentEntityKey, "createGridColumns", new Object[]{control});

    }

    protected EntryAp createEntryAp(String entityNumber, EntryTemplateConfig templateConfig) {
        // 生成多tab的分录
        return ApplyTemplateUtils.createEntryAp(entityNumber, templateConfig.getEntryColumns(),false, setOrderAndFilter(templateConfig), getMemberShowType());

    }

    /**
     * Falls back to NAME when there is no view, the cached value is empty, or the value is not a
     * known show type.
     */
    protected MemberShowType getMemberShowType(){
        IFormView view = getView();
        if(view == null){
            return MemberShowType.NAME;
        }
        String showType = view.getPageCache().get("memberShowType");
        if(StringUtils.isEmpty(showType)){
            return MemberShowType.NAME;
        }
        MemberShowType enumByValue = MemberShowType.getEnumByValue(showType);
        if(enumByValue == null  ){
            return MemberShowType.NAME;
        }
        return enumByValue;

    }

    /**
     * Passed to createEntryAp as its order-and-filter flag; this base class always passes false,
     * and subclasses can override it.
     */
    protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig) {
        return false;
    }

    protected void cacheTemplateInfo(BgApplyENtryInfo templateColumnInfo) {
        getPageCache().put("bgApplyENtryInfo", SerializationUtils.toJsonString(templateColumnInfo));
    }

    /**
     * 获取要清除数据的row
     */
    private Map<String, List<Integer>> getToClearRow(Map<Long, List<Integer>> clearData, Map<String, Long> templateIds) {
        Map<String, List<Integer>> toClearRow = new HashMap<>(16);

        for (Map.Entry<String, Long> templateId : templateIds.entrySet()) {
            Long template = templateId.getValue();
            List<Integer> rows = clearData.get(template);
            if (rows != null) {
                toClearRow.put(templateId.getKey(), rows);
            }
        }
        return toClearRow;
    }

    /**
     * 清除行数据
     */
    private void clearRowData(Map<String, List<Integer>> toClearRow) {
        for (Map.Entry<String, List<Integer>> clearRow : toClearRow.entrySet()) {
            String entityKey = clearRow.getKey();
            List<Integer> rows = clearRow.getValue();
            int[] rowsArr = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // Incoming row numbers are 1-based; the model takes 0-based indices, so [1, 3]
                // deletes rows 0 and 2.
                rowsArr[i] = rows.get(i) - 1;
            }
            getModel().deleteEntryRows(entityKey, rowsArr);
        }
    }

    /**
     * 数据初始化处理
     */
    private void handleDataInitClosedCallBack(Object returnData) {
        if (returnData != null) {
            List<Map<String, String>> resultDimMapList = (List<Map<String, String>>) SerializationUtils.fromJsonString(returnData.toString(), List.class);
            Tab tabap = (Tab) getView().getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            // The tab key is the entry entity key after a three-character prefix.
            String entryEntityKey = currentTab.substring(3);
            BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
            if (entryInfoFromFormParam == null) {
                return;
            }
            Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
            EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entryEntityKey);

            // This is the local result of getMultiDimRelationList(), not the field of the same
            // name.
            BillAllMultiRelationDomain multiDimRelationList = getMultiDimRelationList();
            List<Map<String, String>> relationMapList = Lists.newArrayList();
            MultiDimRelationScheme multiDimRelationScheme = null;
            if (multiDimRelationList != null) {
                List<MultiDimRelationScheme> billAllMultiDimMainColumnRelation =
                        multiDimRelationList.getBillAllMultiDimMainColumnRelation();
                if (CollectionUtils.isNotEmpty(billAllMultiDimMainColumnRelation)) {
                    multiDimRelationScheme =
                            multiDimRelationList.getSchemeMap().get(entryEntityKey);
                }
            }
            // When the entry has a relation scheme, every returned map is replaced by one merged
            // copy per matched relation. A map that matches no relation is dropped. The copies are
            // appended after the loop so the list is not changed while it is being iterated.
            Iterator<Map<String, String>> iterator = resultDimMapList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                if (multiDimRelationScheme != null) {
                    List<Map<String, String>> selectDimMap = getSelectDimMap(multiDimRelationScheme, map);
                    if (CollectionUtils.isNotEmpty(selectDimMap)) {
                        for (Map<String, String> stringStringMap : selectDimMap) {
                            Map<String, String> relationMap = Maps.newLinkedHashMap();
                            relationMap.putAll(map);
                            relationMap.putAll(stringStringMap);
                            relationMapList.add(relationMap);
                        }
                    }
                    iterator.remove();
                }
            }
            if (CollectionUtils.isNotEmpty(relationMapList)) {
                resultDimMapList.addAll(relationMapList);
            }
            List<Map<String, Object>> applyBillInitData = ApplyBillServiceHelper.getInstance().getApplyBillInitData(getModelId(), entryTemplateConfig
                    , resultDimMapList);
            /**
             * 先把数据去重。
             */
            removeExistEntryDimCombination(applyBillInitData, entryTemplateConfig, entryEntityKey);

            if (CollectionUtils.isNotEmpty(applyBillInitData)) {
                // 单位数据
                BigDecimal unitData = this.getUnitData(entryTemplateConfig.getUnit());
                int rowCount = this.getModel().getEntryRowCount(entryEntityKey);
                // Covers the existing rows and the new ones, indices 0 to rowCount + n - 1, so all
                // rows get locked again after the load.
                int[] lockRowIndex =  new int[applyBillInitData.size()+rowCount];
                for(int i = 0; i< applyBillInitData.size()+rowCount; i++){
                    lockRowIndex[i] = i;
                }
                // Values are set inside beginInit/endInit so each setValue does not fire change
                // handling. Dependent columns are updated explicitly, and the view is refreshed
                // once at the end.
                getModel().beginInit();

                // New rows are appended after the existing ones, so data row i - rowCount goes to
                // grid row i.
                this.getModel().batchCreateNewEntryRow(entryEntityKey, applyBillInitData.size());
                Map<String, MeasureColumn> moneyMeasureColumnMap = new HashMap<>(16);
                for (int i = rowCount; i < applyBillInitData.size()+rowCount; i++) {
                    Map<String, Object> data = applyBillInitData.get(i-rowCount);
                    for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
                        String key = mapEntry.getKey();
                        Object value = mapEntry.getValue();
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        // Only currency columns are cached; for any other key getMoneyColumn is
                        // called again on every row.
                        MeasureColumn measureColumn = moneyMeasureColumnMap.get(key);
                        if (measureColumn == null) {
                            MeasureColumn moneyColumn = getMoneyColumn(key, entryTemplateConfig.getEntryColumns());
                            if (moneyColumn != null) {
                                value = changeValByDivideUnit(value, unitData);
                                moneyMeasureColumnMap.put(key, moneyColumn);
                            }
                        } else {
                            value = changeValByDivideUnit(value, unitData);
                        }
                        getModel().setValue(key, value, i);
                        // 更新字段更新处理
                        setDataInitColumnUpdate(key, entryTemplateConfig, i, entryEntityKey);
                    }
                }
                lockCellsByRows(entryEntityKey, lockRowIndex,false, true);
                getModel().endInit();
                getView().updateView(entryEntityKey);
            }
            // Shown whenever data came back, even if deduplication left nothing to add.
            getView().showSuccessNotification(ResManager.loadKDString("数据初始化完成",
                    "BgApplyBillBasePlugin_21", "epm-eb-formplugin",new Object[0]));

        }
    }

    /**
     * Dimension and relation dimension columns only; a null or empty list gives an empty list.
     */
    private List<BaseColumn> getAllDimCols(List<BaseColumn> columns) {
        if (CollectionUtils.isEmpty(columns)) {
            return new ArrayList<>(16);
        }
        return columns.stream().filter(t -> {
            return t.getType() == ColumnEnum.Dimension || t.getType() == ColumnEnum.RelationDimension;
        }).collect(Collectors.toList());
    }

    private void removeExistEntryDimCombination(List<Map<String, Object>> resultDimMapList, EntryTemplateConfig entryTemplateConfig, String entryEntityKey) {
        List<BaseColumn> dimensionColumns = getAllDimCols(entryTemplateConfig.getEntryColumns());
        Map<String, String> dimNumberKeyMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        for (BaseColumn dimensionColumn : dimensionColumns) {
            if (dimensionColumn instanceof DimensionColumn) {
                DimensionColumn dimensionColumn1 = (DimensionColumn) dimensionColumn;
                dimNumberKeyMap.put(dimensionColumn1.getDimNumber(), dimensionColumn1.getKey());
            } else if (dimensionColumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn dimensionColumn1 = (RelationDimensionColumn) dimensionColumn;
                Dimension dimension = modelCacheHelper.getDimension(dimensionColumn1.getDimensionId());
                // Relation dimension columns whose dimension is not in the model cache are left
                // out of the comparison.
                if (dimension == null) {
                    continue;
                }
                dimNumberKeyMap.put(dimension.getNumber(), dimensionColumn1.getKey());
            }
        }

        Map<String, Map<Long, Set<Integer>>> entryColMap = new HashMap<>(16);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityKey);
        // With no existing rows nothing is removed.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                for (Map.Entry<String, String> entry : dimNumberKeyMap.entrySet()) {
                    String colKey = entry.getValue();
                    DynamicObject dynamicObject1 = dynamicObject.getDynamicObject(colKey);

                    // Index of column key to member id to the row indices holding it. An empty
                    // cell is recorded under id 0.
                    Map<Long, Set<Integer>> memberIndexMap = entryColMap.computeIfAbsent(colKey, t -> new HashMap<>(16));
                    if (dynamicObject1 == null) {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(0L, t -> new HashSet<>(16));
                        integers.add(i);
                    } else {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(dynamicObject1.getLong("id"), t -> new HashSet<>(16));
                        integers.add(i);
                    }

                }
            }

            // A candidate is dropped when some existing row holds the same member on every
            // dimension column it carries. Values that are not Long ids, and keys that are not
            // dimension columns, are left out of the comparison. For example, a candidate with two
            // dimension ids that both sit on row 2 gives row 2 two hits, equal to the compared
            // size of 2, so it is removed.
            Iterator<Map<String, Object>> iterator = resultDimMapList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                boolean flag = true;
                Map<Integer,List<Integer>> indexCountMap = new HashMap<>(16);
                int count = 0;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String colKey = entry.getKey();
                    Object memberNumber = entry.getValue();
                    if (!(memberNumber instanceof Long)) {
                        count++;
                        continue;
                    }
                    Map<Long, Set<Integer>> memberIndexSetMap = entryColMap.get(colKey);
                    if (memberIndexSetMap == null) {
                        count++;
                        continue;
                    }
                    Set<Integer> integers = memberIndexSetMap.get(memberNumber);
                    // One compared member that is on no row proves the candidate is new, so it is
                    // kept.
                    if (CollectionUtils.isEmpty(integers)) {
                        flag = false;
                        break;
                    }
                    for(Integer integer: integers){
                        List<Integer> integers1 = indexCountMap.computeIfAbsent(integer, t -> new ArrayList<>(16));
                        integers1.add(integer)    ;
                    }

                }
                // A candidate with no comparable dimension values leaves indexCountMap empty and
                // is always kept.
                if(flag && indexCountMap.size()>0){
                    int size = map.size() - count;

                    boolean flag1 = false;
                    for(Map.Entry<Integer,List<Integer>> entry: indexCountMap.entrySet()){
                        List<Integer> value = entry.getValue();
                        if(value.size() == size){
                            flag1 = true;
                            break;
                        }
                    }
                    if(flag1){
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 判断是不是有金额类型、币种类型的度量列
     * 意义就是发现有金额列，就需要去进行单位转化
     */
    private MeasureColumn getMoneyColumn(String columnKey, List<BaseColumn> entryColumns) {
        // Returns the first column with this key only if it is a measure column mapped to a Metric
        // member whose data type is currency. Any other column returns null, and its value keeps
        // its unit.
        for (BaseColumn entryColumn : entryColumns) {
            if (StringUtils.equals(columnKey, entryColumn.getKey())) {
                if (entryColumn.getType() == ColumnEnum.Measure) {
                    MeasureColumn measureColumn = (MeasureColumn) entryColumn;
                    List<DataMapDimension> dataMapDimensions = measureColumn.getDataMapDimensions();
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        long dimensionId = dataMapDimension.getDimensionId();
                        Dimension dimension = getIModelCacheHelper().getDimension(dimensionId);
                        if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimension.getNumber())) {
                            Member member = getIModelCacheHelper().getMember(dimension.getNumber(), dimensionRememberId);
                            String datatype = member.getDatatype();
                            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)) {
                                return measureColumn;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * For a monitored column, recomputes each distinct dependent column on the same row. Only
     * calculated and number columns are handled; other types are skipped.
     */
    private void setDataInitColumnUpdate(String key, EntryTemplateConfig entryTemplateConfig, int rowIndex, String entryentityName) {
        // Both lists are read from the page cache on every call, that is, once for each cell set
        // during data init.
        String monitorColumnKeyListStr = getPageCache().get("monitorColumnKeyList");
        List<String> monitorColumnKeyList = SerializationUtils.fromJsonString(monitorColumnKeyListStr,
                List.class);

        Map<String, List<String>> updateColumnKeyMap =
                SerializationUtils.fromJsonString(getPageCache().get("updateColumnKeyMap"),
                        Map.class);

        if (monitorColumnKeyListStr != null && monitorColumnKeyList.contains(key)) {
            List<String> updateKeyList = updateColumnKeyMap.get(key).stream()
                    .distinct()
                    .collect(Collectors.toList());
            for (String updateKey : updateKeyList) {
                List<BaseColumn> list = entryTemplateConfig.getEntryColumns();
                for (BaseColumn column : list) {
                    String columnKey = column.getKey();
                    if (columnKey.equals(updateKey)) {
                        ColumnEnum type = column.getType();
                        int value1 = type.getValue();
                        // 6: 计算列, 7: 数字列
                        switch (value1) {
                            case 6:
                                handleCalculateColumnUpdate(rowIndex, updateKey, column, entryentityName, entryTemplateConfig);
                                break;
                            case 7:
                                handleNumberColumnUpdate(rowIndex, updateKey, column, entryentityName, entryTemplateConfig);
                                break;
                            default:
                                continue;
                        }

                    }
                }
            }
        }

    }

    private List<Map<String, String>> getSelectDimMap(MultiDimRelationScheme multiDimRelationScheme,
                                                      Map<String, String> map) {
        List<Map<String, String>> result = Lists.newArrayList();
        if (multiDimRelationScheme == null) {
            return result;
        }
        List<MultiDimRelationItem> oneToOneItems = new ArrayList<>(16);
        List<MultiDimRelationItem> multiToOneItems = new ArrayList<>(16);

        List<MultiDimRelationItem> dimRelationItems = multiDimRelationScheme.getDimRelationItems();
        for (MultiDimRelationItem dimRelationItem : dimRelationItems) {
            List<MultiDimRelationMember> relationDimMemberList = dimRelationItem.getRelationDimMemberList();
            int flag = 0;
            int flag2 = 0;
            for (MultiDimRelationMember multiDimRelationMember : relationDimMemberList) {
                String dimColumnKey = multiDimRelationMember.getDimColumnKey();
                String dimNumber = multiDimRelationMember.getDimNumber();
                if (StringUtils.isEmpty(dimColumnKey)) {
                    continue;
                }
                String dimMemberNum = map.get(dimNumber);
                String dimMemberNumber = multiDimRelationMember.getDimMemberNumber();
                if (StringUtils.equals(dimMemberNum, dimMemberNumber)) {
                    flag++;
                }else{
                    if(StringUtils.isEmpty(dimMemberNumber)){
                        flag2++;
                    }
                }
            }
            // 一对一
            if (flag == 1 && flag2 == 1) {
                oneToOneItems.add(dimRelationItem);
            } else if (flag == relationDimMemberList.size()) {
                int size = multiDimRelationScheme.getDimNumberIdMap().size();
                if (size - 1 > relationDimMemberList.size()) {
                    oneToOneItems.add(dimRelationItem);
                } else {
                    multiToOneItems.add(dimRelationItem);
                }
            }
        }

        // The same map instance is added once per matched item, so every entry in the result is
        // that one map, and a later item overwrites an earlier one with the same dimension number.
        Map<String, String> relationMap = Maps.newHashMap();
        // Many-to-one items take precedence; one-to-one items are used only when no many-to-one
        // item matched.
        if (CollectionUtils.isNotEmpty(multiToOneItems)) {
            for (MultiDimRelationItem multiDimRelationItem : multiToOneItems) {
                MultiDimRelationMember mainDimMember = multiDimRelationItem.getMainDimMember();
                relationMap.put(mainDimMember.getDimNumber(),
                        mainDimMember.getDimMemberNumber());
                result.add(relationMap);

            }
        } else if (CollectionUtils.isNotEmpty(oneToOneItems)) {
            for (MultiDimRelationItem multiDimRelationItem : oneToOneItems) {
                MultiDimRelationMember mainDimMember = multiDimRelationItem.getMainDimMember();
                relationMap.put(mainDimMember.getDimNumber(),
                        mainDimMember.getDimMemberNumber());
                result.add(relationMap);
            }
        }

        return result;
    }

    /**
     * 格式化前缀
     */
    protected  String formatSign(String sign, Object cellBaseData)  {
        if ( cellBaseData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (cellBaseData instanceof EntityCellBaseData) {
            int level = ((EntityCellBaseData) cellBaseData).getLevel();
            if (level > 1) {
                for (int i = 1; i < level; i++) {
                    sb.append(' ').append(' ');
                }
            }
        }

        sb.append(sign);
        sb.append(getCellData(cellBaseData));
        return sb.toString();
    }

        //获取显示格式
    protected String getCellData(String name, String number) {
        String cellData = name;
        MemberShowType memberShowType = getMemberShowType();
        // A show type that matches no case keeps the name.
        switch (memberShowType) {
            case NAME:
                cellData = name;
                break;
            case NUMBER:
                cellData = number;
                break;
            case NAME_NUMBER:
                // For example, number "A01" and name "Cash" give "A01#Cash".
                cellData = number + "#" + name;
            default:
                break;
        }
        // With NAME_NUMBER and both parts empty, only the separator would remain, so an empty cell
        // is shown instead.
        if ("#".equals(cellData)){
            cellData = "";
        }
        return cellData;
    }

    //获取显示格式
    protected String getCellData(Object object) {
        String name = null;
        String number = null;
        if (object instanceof EntityCellBaseData){
            EntityCellBaseData cellBaseData = (EntityCellBaseData) object;
            name = cellBaseData.getName();
            number = cellBaseData.getNumber();
        }else if (object instanceof ListSelectedRow) {
            ListSelectedRow selectedRow = (ListSelectedRow)object;
            name = selectedRow.getName();
            number = selectedRow.getNumber();
        }else if (object instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject)object;
            name = dyn.getString("name");
            number = dyn.getString("number");
        }else{
            return null;
        }
        return getCellData(name, number);
    }

    /**
     * 是否隐藏不可录入行
     * @param templateModel
     */
    private boolean setHiddenDimensionCache(DynamicObject templateModel){
        boolean hiddenisLock = false;
        if (templateModel == null){
            return hiddenisLock;
        }
        String json = templateModel.getString("cachedata_Tag");
        if(StringUtils.isNotEmpty(json)){
            List<Map<String,String>> allList =  SerializationUtils.fromJsonString(json, List.class);
            if (allList != null && !allList.isEmpty()){
                List<Map<String,String>> finds = allList.stream().filter(s -> s.get("panel").equals("panel1")).collect(Collectors.toList());
                if (!finds.isEmpty()){
                    Map<String,String> dimIdMapMemberId = new HashMap<>(16);
                    for (Map<String,String> map: finds){
                        // If a dimension id appears twice, the later member id wins.
                        dimIdMapMemberId.put(map.get("dimensionId"),map.get("memberId"));
                    }
                    // Ids are converted to long only for the query. Map keys stay strings, which
                    // is why the lookup below uses the string id.
                    QFilter qFilter = new QFilter("id", "in", dimIdMapMemberId.keySet().stream().map(IDUtils::toLong).collect(Collectors.toSet()));
                    DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimension","id,membermodel", new QFilter[]{qFilter});
                    if (datas != null && datas.length > 0){
                        List<Boolean> states = new ArrayList<>(16);
                        for (DynamicObject data: datas){
                            String memberId = dimIdMapMemberId.get(data.getString("id"));
                            // Members that no longer exist are skipped rather than counted as leaf
                            // or non-leaf.
                            if (QueryServiceHelper.exists(data.getString("membermodel"), memberId)){
                                DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(memberId, data.getString("membermodel"));
                                if (memberModel != null){
                                    states.add(memberModel.getBoolean("isleaf"));
                                }
                            }
                        }

                        if (!states.isEmpty() && states.contains(false)){
                            hiddenisLock = true;
                        }
                    }
                }
            }
        }
        return hiddenisLock;
    }

    /**
     * The flag goes straight to setEnable, so true makes the cells editable and false locks them.
     * Dimension and FixedValue columns, and the listed keys, are never touched.
     */
    private void lockRow(List<BaseColumn> columns, boolean islock,int rowIndex,List<String> notIncloudkeys){
        if (columns != null && !columns.isEmpty()){
            List<String> keys = new ArrayList<>(10);
            for (BaseColumn s: columns){
                boolean filter = s.getType() != ColumnEnum.Dimension && s.getType() != ColumnEnum.FixedValue
                        && !notIncloudkeys.contains(s.getKey());
                if (filter){
                    keys.add(s.getKey());
                }
            }

            if (keys.size() > 0){
                getView().setEnable(islock,rowIndex,keys.toArray(new String[0]));
            }
        }
    }

    /**
     * Returns null rather than an empty list for null or empty input. Callers check for both.
     */
    private List<BaseColumn> getDimensionColumns(List<BaseColumn> columns){
        if (columns != null && !columns.isEmpty()){
            List<BaseColumn> finds = columns.stream().filter(s -> s.getType() == ColumnEnum.Dimension).collect(Collectors.toList());
            return finds;
        }
        return null;
    }

    //缓存可否录入信息
    private void setCacheLock(FormShowParameter formShowParameter,Map<String,Boolean> entryMap){
        // Stored as JSON in the show parameter. getCacheLock reads it back under the same name.
        formShowParameter.setCustomParam("hiddenisLock",SerializationUtils.toJsonString(entryMap));
    }

    //获取可否录入信息
    private Map<String,Boolean> getCacheLock(){
        // When nothing is cached, an empty map is returned instead of null.
        String cachstr = (String)getView().getFormShowParameter().getCustomParam("hiddenisLock");
        if (StringUtils.isNotEmpty(cachstr)){
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }

    //缓存需要锁定字段
    private void setDissmenColumnKeys(FormShowParameter formShowParameter){
        List<String> dissKeys =  new ArrayList<>();
        BgApplyENtryInfo mApplyENtryInfo = null;
        String paramStr = (String)formShowParameter.getCustomParam("bgApplyENtryInfo");
        if(paramStr != null) {
            mApplyENtryInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
        }
        if(mApplyENtryInfo != null) {
            Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
            if (result != null) {
                Collection<List<BaseColumn>> values = new ArrayList<>(16);
                for (Map.Entry<String, EntryTemplateConfig> entry : result.entrySet()) {
                    values.add(entry.getValue().getEntryColumns());
                }

                for (List<BaseColumn> list: values){
                    // Both dimension column types count, so a change in either one triggers the
                    // lock and duplicate checks.
                    List<String> keys = list.stream().filter(s -> s.getType() == ColumnEnum.Dimension
                            || s.getType() == ColumnEnum.RelationDimension).map(BaseColumn::getKey).collect(Collectors.toList());
                    dissKeys.addAll(keys);
                }

            }
        }
        formShowParameter.setCustomParam("dissKeys",SerializationUtils.toJsonString(dissKeys));
    }

    //获取需要锁定字段
    private List<String> getDissmenColumnKeys(){
        String cachstr = (String)getView().getFormShowParameter().getCustomParam("dissKeys");
        if (StringUtils.isNotEmpty(cachstr)){
            return SerializationUtils.fromJsonString(cachstr, List.class);
        }
        return new ArrayList<>();
    }

    //校验字段锁定
    protected void updateLock(String key,Object value,int rowIndex){
        if (value == null){
            return;
        }
        List<String> dissKeys = getDissmenColumnKeys();
        if(dissKeys.contains(key)){
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null){
                String entrykey = keys.get(key);
                Map<String,Boolean> states = getCacheLock();
                if (states != null){
                    boolean state = states.get(entrykey);
                    BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                    if(mApplyENtryInfo != null) {
                        Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                        if (result != null){
                            List<BaseColumn> columns =  result.get(entrykey).getEntryColumns();
                            List<String> notLockKeys = new ArrayList<>(16);
                            notLockKeys.add(result.get(entrykey).getBusPlanDetailKey());
                            // A true cached flag for the entry disables every editable column in
                            // the row. Otherwise a column becomes editable only when each filled
                            // dimension member is a leaf. The bus plan detail column is always
                            // left untouched.
                            if (state){
                                lockRow(columns,false,rowIndex,notLockKeys);
                            }else{
                                List<BaseColumn> disColumns = getDimensionColumns(columns);
                                List<Boolean> rowstates = new ArrayList<>();
                                if (disColumns != null && !disColumns.isEmpty()){
                                    for (BaseColumn baseColumn: disColumns){
                                        String disKey = baseColumn.getKey();
                                        DynamicObject disModel = (DynamicObject)getModel().getValue(disKey);
                                        if (disModel != null){
                                            long id = disModel.getLong("id");
                                            String entityId = baseColumn.getBaseEntityId();
                                            DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(id, entityId);
                                            if (memberModel != null){
                                                boolean fieldState =memberModel.getBoolean("isleaf");
                                                rowstates.add(fieldState);
                                            }
                                        }
                                    }
                                }

                                // When no dimension member is filled or none can be loaded, the
                                // row's enabled state is not changed.
                                if (!rowstates.isEmpty()){
                                    long count = rowstates.stream().filter(s -> s ==false).count();
                                    // One non-leaf member (count 1) disables the row. All leaves
                                    // (count 0) enable it.
                                    lockRow(columns,count <= 0,rowIndex,notLockKeys);
                                }
                            }

                        }

                    }
                }
            }
        }
    }

    //校验维度重复
    private void validateDimensionCombIsRepeat(String key,Object value,int rowIndex){
        if (value == null){
            return;
        }
        List<String> dissKeys = getDissmenColumnKeys();
        if(dissKeys.contains(key)){
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null){
                String entrykey = keys.get(key);
                BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                if (mApplyENtryInfo != null){
                    Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                    EntryTemplateConfig templateConfig = result.get(entrykey);
                    if (templateConfig != null){
                        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                        List<BaseColumn> disColumns = new LinkedList<>();
                        List<BaseColumn> measureColumns = new LinkedList<>();
                        for (BaseColumn column:templateConfig.getEntryColumns()){
                            if (column.getType() == ColumnEnum.Dimension ||column.getType() == ColumnEnum.RelationDimension){
                                disColumns.add(column);
                            }else if(column.getType() == ColumnEnum.Measure){
                                measureColumns.add(column);
                            }
                        }

                        if (!disColumns.isEmpty()){
                            // The combination key is the member ids joined in column order with no
                            // separator. For example, ids 101 and 202 give "101202".
                            StringBuilder currentValue = new StringBuilder();
                            boolean hasValue= isHasValueForDimensionColumn(disColumns,rowIndex,currentValue);
                            if (hasValue){
                                boolean isReturn =  compareDimensionValue(entrykey,currentValue.toString(),disColumns,rowIndex,key);
                                // Measure values are recomputed for this row only when no
                                // duplicate was found, so a cleared field does not trigger a
                                // recalculation.
                                if (!isReturn && !measureColumns.isEmpty()){
                                    BgApplyBillUtils.getInstance().updateMeasureValue(modelCacheHelper,templateConfig,getModel(),Collections.singleton(rowIndex),getUnitData(templateConfig.getUnit()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops at the first empty dimension cell and returns false. The builder may already hold part
     * of the key at that point, so callers use it only when true is returned.
     */
    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns,int rowIndex,StringBuilder stringBuilder){
        for (BaseColumn baseColumn: columns){
            String disKey = baseColumn.getKey();
            DynamicObject disModel = (DynamicObject)getModel().getValue(disKey,rowIndex);
            if (disModel == null){
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }

    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns,DynamicObject entry,StringBuilder stringBuilder){
        for (BaseColumn baseColumn: columns){
            String disKey = baseColumn.getKey();
            DynamicObject disModel = entry.getDynamicObject(disKey);
            if (disModel == null){
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }

    /**
     * Looks for another row of the entry with the same dimension combination. The row being edited
     * is skipped by position, and rows with any empty dimension cell never match. On the first
     * match it shows the 1-based row number, clears the edited field in this row and returns true.
     * Otherwise it returns false.
     */
    protected boolean compareDimensionValue(String entrykey,String currentvalue,List<BaseColumn> columns,int rowIndex,String key){
        DynamicObjectCollection entrys = getModel().getEntryEntity(entrykey);
        if (entrys != null && !entrys.isEmpty()){
            for (DynamicObject entry:entrys){
                int index = entrys.indexOf(entry);
                if (rowIndex == index){
                    continue;
                }
                StringBuilder stringBuilder = new StringBuilder();
                boolean isall = isHasValueForDimensionColumn(columns,entry,stringBuilder);
                if (isall && StringUtils.equals(currentvalue,stringBuilder.toString())){
                    // The index is 0-based, while users see rows counted from 1.
                    this.getView().showErrorNotification(ResManager.loadResFormat("维度组合中，与第%1行存在重复", "BgApplyBillPlugin_11", "epm-eb-formplugin", index+1));
                    getModel().setValue(key,null,rowIndex);
                    return true;

                }
            }
        }
        return false;

    }

    // 格式key:字段key,value:entrykey
    private void setCacheColumnKeyMapEntryKey(FormShowParameter formShowParameter,Map<String,String> keyMapKey){
        formShowParameter.setCustomParam("fieldKeyMapEntryKey",SerializationUtils.toJsonString(keyMapKey));
    }

    private Map<String,String> getCacheColumnKeyMapEntryKey(){
        String cachstr = (String)getView().getFormShowParameter().getCustomParam("fieldKeyMapEntryKey");
        if (StringUtils.isNotEmpty(cachstr)){
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String key = beforeF7SelectEvent.getProperty().getName();
        BasedataEdit source = (BasedataEdit)beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();
        // collectorg only gets a close callback. All other fields go through the relation filter
        // first.
        if (StringUtils.equals("collectorg",key)){
            ListShowParameter showParameter= (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            CloseCallBack closeCallBack = new CloseCallBack(this, "collectorg");
            showParameter.setCloseCallBack(closeCallBack);
        }else{
            // 处理多维关联录入F7字段值选过滤
            handleMultiMainDimColumnF7(beforeF7SelectEvent);
        }
        Long bizCtrlRangeId = getBizCtrlRangeId();
        // A business model id of 0 means none is set. Every F7 except collectorg would then have
        // no model to filter by, so selection is refused.
        if (bizCtrlRangeId == 0){
            throw new KDBizException(ResManager.loadKDString("业务模型为空。", "BgApplyBillBasePlugin_16", "epm-eb-formplugin", new Object[0]));
        }
         // The F7 tree is limited to the dataset bound to the entry that owns this field.
         Long datasetId = getDatasetId(entryKey);
        SingleTreeF7Parameter singleTreeF7Parameter = new SingleTreeF7Parameter();
        singleTreeF7Parameter.getDataSetIds().add(datasetId);
        switchF7(beforeF7SelectEvent,bizCtrlRangeId,singleTreeF7Parameter);
    }

    // 处理多维关联录入F7字段值选过滤
    private void handleMultiMainDimColumnF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        int rowIndex = beforeF7SelectEvent.getRow();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();

        List<Long> mainDimMemberIds = new ArrayList<>(16);
        String mainDimNumber = "";

        BillAllMultiRelationDomain multiDimRelationList = getMultiDimRelationList();
        if (multiDimRelationList != null) {
            if (multiDimRelationList.columnKeyIsMainColumn(key)) {// 是主维度列
                // Cached main-dimension ids for this entry take precedence over rebuilding from
                // relation items. On that path mainDimNumber stays empty, so the dataset filter
                // below is not added.
                String cacheRelationItemsStr = getPageCache().get("cacheRelationMainDimIds#" + entryKey);
                if (StringUtils.isNotEmpty(cacheRelationItemsStr)) {
                    mainDimMemberIds = SerializationUtils.fromJsonString(cacheRelationItemsStr, List.class);
                } else {
                    List<MultiDimRelationItem> multiDimRelationItems = getMultiDimRelationItems( multiDimRelationList.getSchemeMap().get(entryKey), rowIndex, entryKey);
                    for (MultiDimRelationItem multiDimRelationItem : multiDimRelationItems) {
                        // Only leaf main-dimension members are offered in the F7 list.
                        if (multiDimRelationItem.getMainDimMember().isLeaf()) {
                            mainDimNumber = multiDimRelationItem.getMainDimMember().getDimNumber();
                            mainDimMemberIds.add(multiDimRelationItem.getMainDimMember().getDimMemberId());
                        }
                    }
                }
            }
        }else{
            // Without a multi-dimension relation domain, the relation-dimension keys come from the
            // page cache instead.
            List<String> relationDimKeys = SerializationUtils.fromJsonString(getPageCache().get("relationDimKeys"), List.class);
            if (relationDimKeys.contains(key)){
                mainDimMemberIds = relationDimensionF7Select(beforeF7SelectEvent, key);
            }
        }

        // 构建 QFilter
        QFilter filter = new QFilter("id", "in", mainDimMemberIds);

        // 设置过滤条件
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        Long datasetId = getDatasetId(entryKey);

        DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        // The dataset restriction applies only when the main dimension is Account.
        if (datasetObj != null && StringUtils.equals(mainDimNumber,SysDimensionEnum.Account.getNumber())) {
            filter.and("dataset", "=", datasetObj.getLong("id"));
        }
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(filter);
        // This replaces the list filter parameter of the F7 with the id filter built above.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * 关联维度控制,取某维度某个成员,该成员所关联的其他维度下的成员数据
     * 参数:按照列的key传入
     * key:关联维度的key
     */
    private List<Long> relationDimensionF7Select(BeforeF7SelectEvent evt, String key) {

        List<Long> idList = new ArrayList<>(16);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String entityKey = source.getEntryKey();

        Map<String, Long> relationDimAndSchemeMap = SerializationUtils.fromJsonString(getPageCache().get("relationDimAndSchemeMap"), Map.class);
        Map<String, List<String>> relationMap = SerializationUtils.fromJsonString(getPageCache().get("updateColumnKeyMap"), Map.class);
        String prekey = "";
        // Finds the driving column whose dependent list contains this key; its selected member
        // determines which related members are offered.
        for (Map.Entry<String, List<String>> map : relationMap.entrySet()) {
            List<String> valueList = map.getValue();
            if (valueList.contains(key)) {
                prekey = map.getKey();
                break;
            }
        }
        int rowIndex = evt.getRow();
        // For "e" keys the row comes from the focused row of the main grid, whose key is the entry
        // key without its three-character "biz" prefix.
        if (key.startsWith("e")) {
            String mainKey = entityKey.substring(3);
            EntryGrid entryGrid = this.getControl(mainKey);
            rowIndex = entryGrid.getEntryState().getFocusRow();
        }
        // Without a driving column the result is null. When the driving column is empty, the
        // result is an empty list instead.
        if (StringUtils.isEmpty(prekey)) {
            return null;
        }
        Object dimobj = this.getModel().getValue(prekey, rowIndex);
        if (dimobj != null && !"".equals(dimobj)) {
            DynamicObject dim = (DynamicObject) dimobj;
            long dimId = dim.getLong("id");
            long dimensionBussSchemeId = relationDimAndSchemeMap.get(key);
            QFilter qFilter2 = new QFilter("relationid", "=", dimensionBussSchemeId);
            DynamicObjectCollection querys = QueryServiceHelper.query("epm_dimmemberrelation",
                    "dimension1, dimension2", new QFilter[] { qFilter2 });
            // Each relation pair is indexed in both directions so the selected member can appear
            // on either side.
            Map<Long, Set<Long>> idm1 = new HashMap<>(16);
            Map<Long, Set<Long>> idm2 = new HashMap<>(16);
            for (DynamicObject query : querys) {
                long id1 = query.getLong("dimension1");
                long id2 = query.getLong("dimension2");
                Set<Long> set1 = idm1.getOrDefault(id1, new HashSet<>(10));
                set1.add(id2);
                idm1.put(id1, set1);
                Set<Long> set2 = idm2.getOrDefault(id2, new HashSet<>(10));
                set2.add(id1);
                idm2.put(id2, set2);
            }
            // If the member appears as dimension1, only that side's partners are used, even if it
            // also appears as dimension2.
            if (idm1.containsKey(dimId)) {
                idList.addAll(idm1.get(dimId));
            } else if (idm2.containsKey(dimId)) {
                idList.addAll(idm2.get(dimId));
            }
        }

        // Related members are reduced to the leaf members visible in the dataset's view for this
        // dimension.
        if (idList.size() > 0) {
            EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            String dimNum = tempConfig.selectColumnMapDimNum().get(key);
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(tempConfig.getDatasetId(), dimNum);
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension != null) {
                List<Member> members = dimension.getMember(viewId, idList);
                Set<Long> detailMembIds = members.stream().filter(Member::isLeaf).map(BaseCache::getId).collect(Collectors.toSet());
                idList.removeIf(id -> !detailMembIds.contains(id));
            }
        }

        return idList;
    }

    // 锁定单元格
    private void lockEntryCells() {

        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

        for (Map.Entry<String, EntryTemplateConfig> entryConfigEntry : entryTemplateConfig.entrySet()) {

            int rowCount = this.getModel().getEntryRowCount(entryConfigEntry.getKey());
            int[] rows = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }

            // 业务规划分录不锁维度，其余分录仅在非申报单时锁定维度
            boolean lockDim;
            // Business planning entries never lock dimensions. Other entries lock them unless the
            // bill is an apply bill.
            if (isBizEntry(entryConfigEntry.getKey())) {
                lockDim = false;
            } else {
                lockDim = !isApplyBill();
            }
            lockCellsByRows(entryConfigEntry.getKey(), rows, lockDim, true);
        }
    }

    protected void lockCellsByRows(String entryentity, int[] rows, boolean isLockDim, boolean isLockFixVal) {
        // 如果没行数据,不用锁
        if (!entryentity.contains("entryentity") || rows.length == 0) {
            return;
        }
        IFormView iFormView = this.getView();
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryentity);
        Set<String> lockCellsKey = getLockCellsKey(entryentity, templateConfig, isLockDim);
        for (int row : rows) {
            iFormView.setEnable(Boolean.FALSE, row, lockCellsKey.toArray(new String[0]));
        }
    }

    private Set<String> getLockCellsKey(String entryentity, EntryTemplateConfig templateConfig, boolean isLockDim) {
        Set<String> lockCellKeys = new HashSet<>(16);
        int count = this.getModel().getEntryRowCount(entryentity);
        // An entry with no rows gets no locked keys.
        if (count == 0) {
            return lockCellKeys;
        }

        // Dimension columns and their "_text" companion columns are locked together.
        if (isLockDim) {
            lockCellKeys.addAll(templateConfig.getDimKeysList());
            for (BaseColumn column : templateConfig.getEntryColumns()) {
                if (column.getKey().endsWith("_text")) {
                    lockCellKeys.add(column.getKey());
                }
            }
        }

        return lockCellKeys;
    }

    /**
     * Empty here; it is protected so a subclass can override it.
     */
    protected void addLockFixValue(String billType, Set<String> lockCellKeys, int row, String... keys) {
        return;
    }

    private List<DynamicObject> queryFixedValue(long busModelid, Set<String> valueFields) {
        QFBuilder qfBuilder = new QFBuilder("bizmodel", "=", busModelid);
        qfBuilder.add("fixedtype", "in",valueFields);
        String selectFields = "id,fixedtype,accountjson,entryentity.dimension" +
                ",entryentity1.orgjson" +
                ",entryentity1.dimjson1" +
                ",entryentity1.dimjson2" +
                ",entryentity1.dimjson3" +
                ",entryentity1.dimjson4" +
                ",entryentity1.dimjson5" +
                ",entryentity1.dimjson6" +
                ",entryentity1.dimjson7" +
                ",,entryentity1.dimjson8" +
                ",entryentity1.dimjson9" +
                ",entryentity1.fixedvalue";

        // The result is keyed by record, and only the records themselves are returned.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_fixedvaluesetting",
                selectFields,qfBuilder.toArray());


        return new ArrayList<>(objectMap.values());
    }

    // 加载模板信息
    protected ApplyTemplateModel getTemplateInfo(String entryKey) {

        // A business entry shares the template of its main entry, so the "biz" prefix is removed
        // before the lookup.
        if (entryKey.startsWith("biz")) {
            entryKey = entryKey.substring(3);
        }
        String cache = this.getPageCache().get("templateInfos");
        Map<String, ApplyTemplateModel> infos = null;
        // Loaded templates are kept as a Base64-serialized map in the page cache. The map is
        // written back on every call, so a newly loaded template is reused on later calls.
        if (cache == null) {
            infos = new HashMap<>(16);
        } else {
            infos = (Map<String, ApplyTemplateModel>) SerializationUtils.deSerializeFromBase64(cache);
        }
        Map<String, Long> templateIds = getTemplateIds();

        Long templateid = templateIds.get(entryKey);
        // Every entry key must have a template id; otherwise a business exception is thrown.
        if (templateid == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        ApplyTemplateModel applyTemplateModel = infos.computeIfAbsent(entryKey, v -> applyTempInstance(templateid));
        this.getPageCache().put("templateInfos", SerializationUtils.serializeToBase64(infos));
        return applyTemplateModel;
    }

    private ApplyTemplateModel applyTempInstance(Long templateid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(templateid, "eb_applytemplate");
        // A template id that cannot be loaded raises the same exception as a missing id.
        if (object == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        ApplyTemplateModel applyTemplateModel = new ApplyTemplateModel();
        applyTemplateModel.setId(templateid);
        applyTemplateModel.setNumber(object.getString("number"));
        applyTemplateModel.setBizModelid(object.getLong("dataset.id"));
        applyTemplateModel.setAmountunit(object.getString("amountunit"));
        applyTemplateModel.setColumnList(object.getString("entrycfgjson_tag"));
        applyTemplateModel.setModelid(object.getLong("model.id"));
        applyTemplateModel.setName(object.getString("name"));
        return applyTemplateModel;
    }

    //固定取值的情况
    //如果固定取值模板的维度和填列维度一致,则按照口径取值
    protected boolean fillFixedValue(String entryKey, int row) {
        boolean flag = false;
        if (!entryKey.contains("entryentity")) {
            return flag;
        }
        IDataModel iDataModel = this.getModel();
        ApplyTemplateModel info = this.getTemplateInfo(entryKey);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(info.getModelid());
        // Business entries ("biz" prefix) use "e" columns; other entries use "h" columns.
        String keyPrefix = entryKey.startsWith("biz") ? "e" : "h";
        Collection<BaseColumn> columns = info.getColumnList().getColumns();
        //查询当前模板下所有的固定值
        Map<String, FixedValueColumn> fixedValueColumnMap = new HashMap<>(16);
        //查询当前模板下所有的维度
        Map<String, BaseColumn> dimensinColumnMap = new HashMap<>(16);
        // For a business entry, header dimensions come from the row focused in the main grid.
        // Stripping the three-character "biz" prefix gives that grid's key.
        int mainSelectRow = row;
        if("e".equals(keyPrefix)){
            String mainKey = entryKey.substring(3);
            EntryGrid mainGrid = this.getControl(mainKey);
            mainSelectRow = mainGrid.getEntryState().getFocusRow();
        }
        for (BaseColumn column : columns) {
            // For business entries every column is scanned, including header "h" columns, because
            // their dimensions come from the focused main-entry row.
            if(column.getCategory().equals(keyPrefix) || "e".equals(keyPrefix)){
                if(column instanceof DimensionColumn){
                    DimensionColumn dim = (DimensionColumn)column;
                    dimensinColumnMap.put(dim.getDimNumber(),dim);
                    // A blank dimension means there is nothing to match on, so the fixed value is
                    // left unchanged.
                    if(iDataModel.getValue(dim.getKey() ,mainSelectRow) == null){
                        return flag;
                    }
                }else if(column instanceof FixedValueColumn){
                    FixedValueColumn fix = (FixedValueColumn) column;
                    fixedValueColumnMap.put(fix.getValueFields(),fix);
                }else if(column instanceof RelationDimensionColumn){
                    RelationDimensionColumn dim = (RelationDimensionColumn)column;
                    // In a business entry, relation columns with an "h" key belong to the main
                    // entry and are not checked here.
                    if("e".equals(keyPrefix) && dim.getKey().startsWith("h")) {
                        continue;
                    }
                    Dimension dimension = orCreate.getDimension(Long.valueOf(dim.getDimensionId()));
                    if(dimension != null) {
                        dimensinColumnMap.put(dimension.getNumber(), dim);
                        // The relation column is read at the edited row, not at mainSelectRow.
                        if (iDataModel.getValue(dim.getKey(), row) == null) {
                            //关联维度未填写时,清空同一分录的固定取值列,不做匹配
                            for (BaseColumn baseColumn : columns) {
                                if (baseColumn instanceof FixedValueColumn) {
                                    // The first character of a key ("e" or "h") identifies its
                                    // entry group, so only fixed-value columns in the relation
                                    // column's own group are cleared.
                                    if(dim.getKey().substring(0, 1).equals(baseColumn.getKey().substring(0, 1))){
                                        FixedValueColumn fix = (FixedValueColumn) baseColumn;
                                        fixedValueColumnMap.put(fix.getValueFields(), fix);
                                        iDataModel.setValue(baseColumn.getKey(),null, row);
                                    }
                                }
                            }
                            return flag;
                        }
                    }
                }
            }
        }

        // Matching needs at least one fixed-value column and at least one dimension column.
        if(fixedValueColumnMap.size() == 0 || dimensinColumnMap.size() == 0){
            return flag;
        }

        //查询固定取值模板
        List<DynamicObject> fixedValues = this.queryFixedValue(info.getBizModelid(),fixedValueColumnMap.keySet());

        //如果不存在固定取值模板,返回
        if (fixedValues.size() == 0) {
            return flag;
        }
        //将所有的固定取值模板遍历,如果主页面和模板分录都一一对应,那么覆盖
        l2: for (DynamicObject fixedValue : fixedValues) {
            JSONObject jsonObject = null;
            List<Member> member = null;
            Set<String> memberNumbers = new HashSet<>(16);
            FixedValueColumn fixedValueColumn = fixedValueColumnMap.get(fixedValue.getString("fixedtype"));
            if(fixedValueColumn == null){
                continue;
            }
            //对比科目维度
            jsonObject = JSONObject.parseObject(fixedValue.getString("accountjson")).getJSONObject("Account");
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                // Each entry's key and integer value are passed to getMember, and the members it
                // returns are collected by number to form the set of accounts the setting covers.
                member = orCreate.getMember("Account", entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                memberNumbers.addAll(member.stream().map(m -> m.getNumber()).collect(Collectors.toSet()));
            }
            BaseColumn dimensionColumn = dimensinColumnMap.get("Account");
            if(dimensionColumn == null){
                continue ;
            }
            String memNumber = ((DynamicObject) iDataModel.getValue(dimensionColumn.getKey(), mainSelectRow)).getString("number");
            // Set.add returns true only when the current account number was not already among the
            // setting's accounts, so a true result means this setting does not cover the row and
            // is skipped.
            if (memberNumbers.add(memNumber)) {
                continue;
            }
            DynamicObjectCollection entryentity = fixedValue.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryentity1 = fixedValue.getDynamicObjectCollection("entryentity1");
            for (DynamicObject dimJson : entryentity1) {
                // i counts the non-Entity dimensions and selects the matching dimjson column
                // (dimjson1, dimjson2, ...) in setting order. size is reduced once for Entity,
                // which reads orgjson. For example, Entity, Product and Project give size 3, then
                // 2; Product reads dimjson1 and Project reads dimjson2, so i ends at 2 and equals
                // size only when every dimension matched.
                int i = 0;
                int size = entryentity.size();
                for (DynamicObject object : entryentity) {
                    memberNumbers.clear();
                    String dimnum = object.getString("dimension.number");
                    if (dimensinColumnMap.get(dimnum) == null) {
                        // A dimension in the setting that has no column in this template rules out
                        // the whole setting, not just this detail row.
                        continue l2;
                    }
                    String keyName;
                    if ("Entity".equals(dimnum)) {
                        keyName = "orgjson";
                        size--;
                    } else {
                        i++;
                        keyName = "dimjson" + i;
                    }
                    jsonObject = JSONObject.parseObject(dimJson.getString(keyName)).getJSONObject(dimnum);
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        member = orCreate.getMember(dimnum, entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                        memberNumbers.addAll(member.stream().map(m -> m.getNumber()).collect(Collectors.toSet()));
                    }

                    String dimkey = dimensinColumnMap.get(dimnum).getKey();
                    // Columns keyed with "e" belong to the business entry and are read at the
                    // edited row; all other dimension columns are read at the focused row of the
                    // main entry.
                    if(dimkey.startsWith("e")){
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey, row)).getString("number");
                    }else{
                        memNumber = ((DynamicObject) iDataModel.getValue(dimkey, mainSelectRow)).getString("number");
                    }

                    // Same membership test as for the account: a true result means this
                    // dimension's value is outside the setting's scope, so i is set to -1 to make
                    // the i == size check below fail for this detail row.
                    if (memberNumbers.add(memNumber)) {
                        i = -1;
                        break;
                    }
                }
                // Only the first detail row whose dimensions all match writes its fixed value; the
                // method returns immediately, so later settings and rows are not considered.
                if(i == size){
                    flag = true;
                    iDataModel.setValue(fixedValueColumn.getKey(), dimJson.get("fixedvalue"), row);
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * 校验各分录的必录项。采集单和拆分单不校验维度列，其它列仍然要判断必录。
     */
    protected void validateMustInput(BillVerifyResult verifyResult) {
        // Skips all checks if an earlier check already failed.
        if (!verifyResult.isSuccess()){
            return;
        }
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : this.getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
            String entityKey = templateConfigEntry.getKey();
            EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
            // 实体行校验
            entryEntityDataValidate(entityKey, templateConfig, verifyResult);
            // Validation stops at the first entry that fails, so at most one message is added.
            if (!verifyResult.isSuccess()){
                return;
            }
        }
    }

    private void entryEntityDataValidate(String entryKey, EntryTemplateConfig templateConfig, BillVerifyResult verifyResult) {
        // 分录列读取
        List<BaseColumn> collect = templateConfig.getEntryColumns();
        // 是否采集单
        boolean isCollectBill = isCollectBill() || isSplitBill();

        IDataModel iDataModel = this.getModel();
        int rowCount = iDataModel.getEntryRowCount(entryKey);
        String templateName = templateConfig.getName();
        for (int i = 0; i < rowCount; i++) {
            for (BaseColumn baseColumn : collect) {
                // 必录、可见、可用
                if (!baseColumn.getIsmustinput() || !baseColumn.isEnable() || !baseColumn.isBaseVisible()){
                    continue;
                }
                // 如果是采集单则非维度列都判断必填
                if (isCollectBill && (baseColumn instanceof DimensionColumn || baseColumn instanceof RelationDimensionColumn)){
                    continue;
                }
                // 判断是否录入
                Object value = iDataModel.getValue(baseColumn.getKey(), i);
                // A value counts as missing when it is null or its string form is empty.
                if (value != null && !StringUtils.isEmpty(value.toString())) {
                    continue;
                }
                // Row numbers in the message are 1-based.
                verifyResult.addResutInfo(ResManager.loadResFormat("%1:第%2行存在必填项未填写数据:%3", "BgApplyBillPlugin_26", "epm-eb-formplugin", templateName, i + 1, baseColumn.getTitle()));
                verifyResult.setSuccess(false);
                // Only the first missing cell is reported.
                return;
            }
        }

    }

    //审核数据查询Tab
    private void openAppBillCollectForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        // Nothing is shown when no collect organisation is chosen.
        if (null != org) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // Passes the bills already selected, taken from the page cache, to the review page.
            formShowParameter.setCustomParam("selappbills", this.getPageCache().get("selappbills"));
            CentralAppBillService.getInstance().getApproveBillStatusShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, this.getSchemeId());
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 选择底稿弹出页面展示
     */
    private void openAppSelBillForm() {
        Map<String, Long> templateIds = getTemplateIds();
        DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
        List<Long> tempIds = new ArrayList<>(templateIds.values());
        if (null != org) {
            // The close callback id "btn_selappbill" lets this plugin identify the returning
            // selection.
            CloseCallBack closeCallBack = new CloseCallBack(this, "btn_selappbill");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("selappbills", this.getPageCache().get("selappbills"));
            CentralAppBillService.getInstance().getApproveBillSelShowPage(org.getLong("id"), tempIds,
                    getBizCtrlRangeId(), getModelId(), formShowParameter, this.getSchemeId());
            getView().showForm(formShowParameter);
        }
    }

    private void bizEntryEntityImport() {
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        // The tab key minus its three-character prefix gives the main entry key; adding "biz"
        // gives the paired business entry key.
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        if (entryInfoFromFormParam == null){
            return;
        }
        Map<String, EntryTemplateConfig> templateConfig = entryInfoFromFormParam.getEntryTemplateConfig();

        EntryTemplateConfig entryConfig = templateConfig.get(entryEntityKey);
        EntryTemplateConfig bizEntryConfig = templateConfig.get(bizEntryEntityKey);

        // Import needs both the main entry and its business entry to be configured.
        if (entryConfig == null || bizEntryConfig == null) {
            return;
        }

        EntryGrid control = this.getControl(entryEntityKey);
        int focusRow = control.getEntryState().getFocusRow();
        // -1 means no row is focused in the main entry grid.
        if (focusRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中 [预算申报信息] 分录的模板行。", "BgApplyBillBasePlugin_17", "epm-eb-formplugin"));
            return;
        }
        String busPlanDetailKey = entryConfig.getBusPlanDetailKey();
        // The business plan detail checkbox must be ticked on the focused row before importing.
        if (!(Boolean) this.getModel().getValue(busPlanDetailKey, focusRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的[业务计划明细]", "BgApplyBillBasePlugin_9", "epm-eb-formplugin"));
            return;
        }
        openImportPage(bizEntryConfig);
    }

    /**
     * Exports the rows of the current tab's biz sub-entry into that entry's import template, then
     * offers the file for download.
     */
    private void bizEntryEntityExport() {
        // 分录模板
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();

        // The biz sub-entry key is the entry key with "biz" in front, e.g. "entryentity1" becomes
        // "bizentryentity1".
        String bizEntityKey = getCurrentEntityKey().replace("entryentity", "bizentryentity");
        EntryTemplateConfig config = entryTemplateConfig.get(bizEntityKey);

        ImportEntity template = BizEntityImAndExpUtil.getInstance().getTemplateData(config);

        FileImportUtils instance = FileImportUtils.getInstance(template);
        XSSFWorkbook importTemplate = instance.createImportTemplate();

        List<BaseColumn> columns = BizEntityImAndExpUtil.getInstance().getColumns(config);

        //数据从模板已有的最后一行之后开始写入
        XSSFSheet sheet = importTemplate.getSheetAt(0);
        // getLastRowNum is the zero-based index of the last template row, so the pre-increment
        // writes data on the row after it.
        int sheetRow = sheet.getLastRowNum();
        //导出子表的数据
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(bizEntityKey);
        for (DynamicObject entry : entrys) {

            sheetRow++;
            XSSFRow row = sheet.createRow(sheetRow);
            for (int col = 0; col < columns.size(); col++) {

                BaseColumn column = columns.get(col);
                String key = column.getKey();

                Object value = entry.get(key);

                // Null becomes an empty string so the toString calls below never see null.
                if (value == null) {
                    value = "";
                } else if (value instanceof DynamicObject) {
                    // 基础资料 归属关系
                    value = ((DynamicObject) value).getString("number");
                } else if (value instanceof BigDecimal) {
                    // Amounts are exported with two decimals, half up, e.g. 2.345 becomes 2.35.
                    value = ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else if (value instanceof Date) {
                    // Wrapping as Timestamp makes toString give the yyyy-mm-dd hh:mm:ss.fffffffff
                    // form.
                    value = new Timestamp(((Date) value).getTime());
                }

                // Enum values are written as their zh_CN caption. A value matching no item keeps
                // its stored form.
                if (FieldTypeEnum.EnumField == column.getFieldtype()) {
                    List<ComboItem> enumData = column.getEnumdata();
                    for (ComboItem item : enumData) {
                        String val = item.getValue();
                        if (val.equals(value.toString())) {
                            value = item.getCaption().get(LanguageUtils.getLang(Lang.zh_CN).toString());
                            break;
                        }
                    }
                }
                // Every cell is written as text, whatever the field type.
                XSSFCell cell = row.createCell(col, CellType.STRING);
                cell.setCellValue(value.toString());
            }
        }
        String url = instance.saveFileAsUrl(importTemplate, template.getTemplateName());
        // The download action is only sent when saving returned a non-empty url.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }

    }

    /**
     * Opens the import page. It receives the model id, the biz entry template config as JSON, and
     * the model/scheme/year/version/data type group.
     */
    private void openImportPage(EntryTemplateConfig bizEntryConfig) {
        String pluginName = "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportPlugin";

        String caption = ResManager.loadKDString("引入", "BgApplyBillBasePlugin_18", "epm-eb-formplugin", new Object[0]);
        String importBtnKey = "btn_bizimport";

        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("model", getModelId());
        customParamMap.put("bizEntryConfig", SerializationUtils.toJsonString(bizEntryConfig));

        SchemeAssignDimGroup askGroup = new SchemeAssignDimGroup(getModelId(), getReportSchemeId(), getYearId(), getVersionId(), getDataTypeId());


        BgApplyBillUtils.getInstance().showImportBasePage(
                this.getView(),
                this,

                caption,
                pluginName,
                importBtnKey,
                customParamMap,

                askGroup);
    }

    /**
     * Appends imported rows to the biz sub-entry of the current tab, then reloads that sub-entry's
     * cache and view.
     */
    private void bizImportBack(List<Map<String, Object>> newDatas) {

        Tab tabap = getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();

        // Drops the first three characters of the tab key to get the entry key. The biz key is
        // that key with "biz" in front.
        String entryEntityKey = currentTab.substring(3);
        String bizEntryEntityKey = "biz" + entryEntityKey;

        EntryTemplateConfig bizEntryTempCfg = getEntryInfoFromFormParam().getEntryTemplateConfig().get(bizEntryEntityKey);

        String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entryEntityKey);
        // Without the combined dimension info cached for this entry, the rows would have no
        // driving field, so nothing is imported.
        if (!StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
            return;
        }

        Map<String, BaseColumn> baseColumnMap = bizEntryTempCfg.selectColumnMap();

        for (Map<String, Object> newData : newDatas) {
            // 往分录新增
            IDataModel iDataModel = this.getModel();
            // The row is created in init mode, and the cache is updated before any values are set
            // on it.
            iDataModel.beginInit();
            int row = iDataModel.createNewEntryRow(bizEntryEntityKey);
            iDataModel.endInit();
            iDataModel.updateCache();

            Iterator<Map.Entry<String, Object>> iterator = newData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                BaseColumn column = baseColumnMap.get(key);
                // 计算列 不需要导入的 不需要存
                if (column instanceof CalculateColumn) {
                    continue;
                }
                this.getModel().setValue(key, entry.getValue(), row);
            }
            // 驱动字段
            this.getModel().setValue(bizEntryTempCfg.getCombineDimensionKey(), busPlanDetailRowInfo, row);
            // 生成明细id
            this.getModel().setValue(bizEntryTempCfg.getBizDetailKey(), String.valueOf(DBServiceHelper.genGlobalLongId()), row);
        }

        //加载缓存
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(bizEntryEntityKey);
        // The cache is built from the whole sub-entry collection after all new rows are in place.
        addBizEntryCacheData(bizEntryEntityKey, bizEntryTempCfg.getBizDetailKey(), entrys);

        //界面更新显示
        this.getView().updateView(bizEntryEntityKey);
    }

    /**
     * 校验单据是否有提交/撤销按钮权限
     *
     * @param operation 操作
     */
    private void checkItemPerm(String operation) {
        // Only submit and unsubmit are checked. Every other operation returns without a permission
        // check.
        if (operation.equals("submit")) {
            operation = "btn_submit";
        } else if (operation.equals("unsubmit")) {
            operation = "btn_unsubmit";
        } else {
            return;
        }

        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();

        Map<String, String> entityItems = permItemsMap.get("eb_bgapplyhome");
        if (entityItems == null) {
            return;
        }
        String permItem = entityItems.get(operation);
        if (permItem == null) {
            return;
        }
        // The entry is read as "applicationId@permItemKey@opBarItemKey". Fewer than three parts
        // skips the check, and extra parts are ignored.
        String[] items = permItem.split("@");
        if (items != null && items.length >= 3) {
            String applicationId = items[0];
            String permItemKey = items[1];
            String opBarItemKey = items[2];
            doEBCheckPermission(applicationId, permItemKey, opBarItemKey);
        }
    }

    protected ApplyBillModel getApplyBillInfo() {
        return SerializationUtils.fromJsonString(((String) this.getView().getFormShowParameter().getCustomParam("billInfos")), ApplyBillModel.class);
    }

    private void cacheColConfig(FormShowParameter formShowParameter, Map<String, Map<String, ColCfgPropEnum>> enableEditCols) {
        // Nothing is stored for null or empty configs, so getColConfig then returns an empty map.
        if (enableEditCols == null || enableEditCols.size() == 0) {
            return;
        }
        String bytes = ObjectSerialUtil.toByteSerialized(enableEditCols);
        formShowParameter.setCustomParam("colConfig", bytes);
    }

    protected Map<java.lang.String, Map<java.lang.String, ColCfgPropEnum>> getColConfig() {
        Map<java.lang.String, Map<java.lang.String, ColCfgPropEnum>> colCfgPropEnumMap = new HashMap<>(16);
        // Returns an empty map when no "colConfig" parameter is present.
        String colConfig = (String) this.getView().getFormShowParameter().getCustomParam("colConfig");
        if (StringUtils.isNotEmpty(colConfig)) {
            colCfgPropEnumMap = (Map) ObjectSerialUtil.deSerializedBytes(colConfig);
        }
        return colCfgPropEnumMap;
    }

    protected List<String> getEnableEditCols(String entityNum) {
        Map<String, Map<String, ColCfgPropEnum>> colConfigs = getColConfig();
        Map<String, ColCfgPropEnum> colConfig = colConfigs.get(entityNum);
        return BgApplyBillUtils.getInstance().getEnableViewCols(colConfig);
    }

    /**
     * The result is keyed by template id. If two entity keys share an id, the later entry in
     * iteration order wins.
     */
    protected Map<Long, List<String>> getEnableEditCols(Map<String, Long> templates) {
        Map<Long, List<String>> colInfos = new HashMap<>(16);
        for (Map.Entry<String, Long> template : templates.entrySet()
                ) {
            String key = template.getKey();
            List<String> enableEditCols = getEnableEditCols(key);
            colInfos.put(template.getValue(), enableEditCols);
        }
        return colInfos;
    }

    protected Map<String, List<Object[]>> getAuditBillData(BgApplyENtryInfo bgApplyENtryInfo, boolean needBizEnitiyData) {
        String cacheStr = (String)this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheStr,CentralAppShowInfo.class);
        String billNumber = (String) this.getValue("billnumber", null);
        return BgApplyBillUtils.getInstance().getAuditBillData(showInfo, billNumber, bgApplyENtryInfo.getEntryTemplateConfig(), needBizEnitiyData,needClearNotDetail());
    }

    /**
     * Passed on to getAuditBillData. Subclasses return true to have rows that are not detail rows
     * cleared.
     */
    protected boolean needClearNotDetail() {
        return false;
    }

    @Override
    public Log getLog() {
        return log;
    }

   protected BigDecimal getZero(){
        return zero;
   }

    protected int getEntrySeqByMainEntryKey(String mainEntryKey) {
        // For example, "entryentity3" gives 3. Any other leftover text, including an empty string,
        // makes parseInt throw NumberFormatException.
        String index = mainEntryKey.replace("entryentity", "");
        return Integer.parseInt(index);
    }
}
