/*
 * Backs a maintenance form from which an operator picks a model, business model, dataset, data
 * source and user, then presses buttons that run one-off data repairs and upgrades on the EPM
 * database. Most buttons follow two steps: click shows a start message and asks the client to call
 * back with the same key after 3000 ms, and clientCallBack then runs the matching routine. Some
 * buttons act at once, and a few ask for confirmation and finish in confirmCallBack. The selected
 * model drives a lazily built model cache, and a dimension entry grid whose member picks are
 * stored per row as JSON. Those picks are read back by buildData and checkAndUpShrek; buildData
 * hands one BuildData task per entity/account cell to a thread pool, and each task writes random
 * sample values.
 */
package kd.epm.eb.formplugin.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessUpgradeService;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleAggregatePlugin extends AbstractListPlugin implements BeforeF7SelectListener {

	 /**
	  * Whitelists of member numbers that BuildData.filter keeps for the Process, AuditTrail,
	  * InternalCompany and ChangeType dimensions. They are static and shared by every plugin
	  * instance and every BuildData task.
	  */
	 private static final Set<String> ProcessSet = new HashSet<>(16);
	 private static final Set<String> AuditTrail = new HashSet<>(16);
	 private static final Set<String> InternalCompany = new HashSet<>(16);
	 private static final Set<String> ChangeType = new HashSet<>(16);
	   

	 /**
	  * Each new plugin instance adds one fixed member number to each static whitelist. The values
	  * are sets, so building many instances still leaves exactly one entry in each.
	  */
	 public RuleAggregatePlugin() {
		 
		    // IRpt
		    ProcessSet.add("IRpt");
		   
		    // EntityInput
		    AuditTrail.add("EntityInput");
		    
		    InternalCompany.add("ICNone");
		    
		    ChangeType.add("CurrentPeriod");
	 }
	 
    private static final Log log = LogFactory.getLog(RuleAggregatePlugin.class);
    
    /**
     * 缓存字段
     */
    private static final String CACHE_DIMENSION = "cache_dimension";
    
    /**
     * Control keys. click, clientCallBack and registerListener match on the same strings, so a
     * renamed key must change in all three places, and also on the form.
     */
    private static final String BTN_CLEAR_REF = "btnclearref";
    private static final String BTN_BUILD_DATA = "butbuilddata";
    private static final String SYNC_BUDGET_OCCUPATION = "sync_budget_occupation";
    private static final String BTN_UPCONTROLRECORD = "btnupcontrolrecord";
    private static final String BTN_OLAP2SHREK = "btnolap2shrek";
    /**
     * Tables whose fbussmodelid column upBussmodel fills in from each model's business-model id.
     */
    private static final String versionTable ="t_eb_controlversion";
    private static final String mateRuleTable ="t_eb_dimmaterulebill";
    private static final String controlRuleTable ="t_eb_controlrulemain";
    private static final String dimmappingTable ="t_eb_dimmembermapping";
    private static final String centralizedTable = "t_eb_centralized_entity";
    /**
     * Key handled only in clientCallBack, where it runs upBussmodel and then upControlRecord.
     */
    private static final String UPBUSINESSMODEL ="upbusinessmodel";
    
    //更新【编制】动态报表状态
    private static final String BTN_UPREPORTSTATUS = "btn_upreportstatus";
    private static final String BTN_DELETEREPEATRPT = "btn_deleterepeatrpt";
    
    private static final String BTN_MEMTEMPQOUTE = "btn_memtempqoute";
    
    private static final String BTN_ADJDATARESTORE = "btn_adjdatarestore";

    //数据库
    private static final String DB_DATASOURCE= "datasource";
    
    /**
     * 回调处理
     */
    private static final String CLOSE_BACK_SELECTMEMBERS = "selectmembers";
    private static final String CLEARUSERSELECT = "clearuserselect";
    
    private static final String BTN_UPGRADEREPORTPROCESS = "btn_upgradereportprocess";
    private static final String BTN_UPDATEREPORTPROCESSSTATUS = "btn_updatestatus";
    private static final String BTN_UPDATEREPORTPROCESSDATA = "btn_updatedata";
    
    private static final String BTN_CHECK_SHREK = "btncheckshrek";
    private static final String BTN_UP_SHREK = "btnupshrek";

    private static final String BTN_APPROVEBILL_REJECT = "btn_approvebill_reject";
    
    private static final String BTN_LANGUAGE_UPGRADE = "btn_language_upgrade";

    private static final String BTN_GETDATALOCK = "btn_getdatalock";
    
    private static final String BTN_KUACUBE = "btn_kuacube";
    
    private static final String BTN_UPDATEDATALOCK = "btn_updatedatalock";
    private static final String BTN_UPDATERULECASE = "btn_updaterulecase";
    
    private static final String BTN_CHECK_L = "btncheckl";
    
    /**
     * Semicolon-separated names of multilingual tables that click_check_l checks. Each name must
     * end in "_l", and the base table name is what remains once that suffix is removed.
     */
    private static final String L_INFO = "t_eb_adjustproject_l;t_eb_analyserpttemplate_l;t_eb_analysiscanvas_cate_l;t_eb_analysiscanvas_cmp_l;t_eb_announcement_content_l;t_eb_applicationscenario_l;t_eb_applyschemelist_l;t_eb_applytemplate_l;t_eb_applytemplatelog_l;t_eb_approvaltype_l;t_eb_approvaltypeentity_l;t_eb_bgapplyscheme_l;t_eb_bgcontrolbizreg_l;t_eb_bgcontrolprocess_l;t_eb_bizrulecatalog_l;t_eb_bizrulegroup_l;t_eb_broadcase_l;t_eb_businessmodel_l;t_eb_centralized_entity_l;t_eb_centralplanclassify_l;t_eb_centralscheme_l;t_eb_collectionconfig_l;t_eb_collectionexecute_l;t_eb_collectionsupervisor_l;t_eb_controlrulegroup_l;t_eb_controlrulemain_l;t_eb_controlversion_l;t_eb_controlwarningrule_l;t_eb_customproperty_l;t_eb_datadelete_l;t_eb_dataset_l;t_eb_datasetcatalog_l;t_eb_datauploadlog_l;t_eb_datauploadscheme_l;t_eb_decomposescheme_l;t_eb_diffanalyzescheme_l;t_eb_dim_membermap_l;t_eb_dimcombinationentity_l;t_eb_dimension_l;t_eb_dimensionrelation_l;t_eb_dimensionvariable_l;t_eb_dimmaterule_l;t_eb_dimmaterulebill_l;t_eb_dimmaterulegroup_l;t_eb_dimmembermapping_l;t_eb_dimpropertysetting_l;t_eb_easupgrade_record_l;t_eb_ebdimmembermap_l;t_eb_ebtemplate_l;t_eb_ebtemplatecatalog_l;t_eb_entitynamerecord_l;t_eb_examinecategory_l;t_eb_execschemeentity_l;t_eb_exportfilelist_l;t_eb_mainsubmodel_l;t_eb_mappingbasedata_l;t_eb_memberperm_l;t_eb_model_l;t_eb_modelperm_l;t_eb_modeltransport_log_l;t_eb_modelupload_l;t_eb_nofinancialfile_l;t_eb_notice_l;t_eb_offsetrule_l;t_eb_offsetrulecatalog_l;t_eb_periodvariable_l;t_eb_permdimgroup_row_l;t_eb_pjotemplatecata_l;t_eb_receiveparameter_l;t_eb_recipientmapping_l;t_eb_report_scheme_l;t_eb_reportattachment_l;t_eb_reportcatalog_l;t_eb_reportquery_l;t_eb_reportshare_l;t_eb_rollconfig_l;t_eb_rpa_entity_ref_l;t_eb_rpa_integration_cate_l;t_eb_rpa_integration_l;t_eb_rpa_scheme_l;t_eb_rptfunction_l;t_eb_rptscheme_l;t_eb_schemeassign_l;t_eb_schemecatalog_l;t_eb_schemeentry_l;t_eb_sharedimension_l;t_eb_structofaccount_l;t_eb_structofaudittrial_l;t_eb_structofbill_l;t_eb_structofbperiod_l;t_eb_structofchangetype_l;t_eb_structofcurrency_l;t_eb_structofdatetype_l;t_eb_structofdefined_l;t_eb_structofent_l;t_eb_structoffy_l;t_eb_structoficentity_l;t_eb_structofmetric_l;t_eb_structofperiod_l;t_eb_structofprocess_l;t_eb_structofscene_l;t_eb_structofversion_l;t_eb_target_dimmapper_l;t_eb_targetscheme_l;t_eb_task_l;t_eb_taskconf_l;t_eb_tasklist_l;t_eb_tasklistgroup_l;t_eb_template_l;t_eb_templatecatalog_l;t_eb_testentity_l;t_eb_testmutll_l;t_eb_tmplcoldim_l;t_eb_userparameter_l;t_eb_versioncopyscheme_l;t_eb_warningrulerate_l;t_eb_warnningscheme_l;t_eb_whitelist_l;t_eb_writeoffscheme_l";
    /**
     * Lazily set by getModelCacheHelper and replaced in propertyChanged when the model changes. It
     * is reused by updateMemberData, checkAndUpShrek and buildData, and buildData passes the same
     * helper to every BuildData task.
     */
    private IModelCacheHelper modelCacheHelper = null;
    
    /**
     * Calls super first, then removes the ModelCacheContext entry, so cache lookups made for this
     * form do not outlive it.
     */
    @Override
    public void destory() {
    	super.destory();
    	ModelCacheContext.remove();
    }
    
    /**
     * set modelCacheHelper
     * @param modelCacheHelper
     */
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }
    
    /**
     * get model cache
     * @param isCreate
     */
    public IModelCacheHelper getModelCacheHelper(boolean isCreate) {
        // Built only on the first call, keyed by the selected model's id. Later calls return the
        // stored helper even if isCreate differs. This call requires a selected model:
        // getBizModel() returning null would fail on getLong.
        if ( modelCacheHelper == null ) {
            modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(getBizModel().getLong("id")),isCreate);
        }
        return modelCacheHelper;
    }
    
    /**
     * 获取模型缓存
      * @return the modelCacheHelper
     */
    public IModelCacheHelper getModelCacheHelper() {
        return getModelCacheHelper(false);
    }
    
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires every button key handled by click, the F7 filters for the four base-data fields, and
     * the entry grid click. Clicks that reach click(EventObject) then fan out by control key.
     */
    @Override
    public void registerListener(EventObject e) {
         super.registerListener(e);
        
        this.addClickListeners(new String[]{BTN_BUILD_DATA,BTN_CLEAR_REF});
        this.addClickListeners(new String[]{BTN_ADJDATARESTORE,BTN_UPREPORTSTATUS,BTN_UPGRADEREPORTPROCESS});
        this.addClickListeners(new String[]{"members",SYNC_BUDGET_OCCUPATION});
        this.addClickListeners(new String[]{BTN_UPCONTROLRECORD});
        this.addClickListeners(new String[]{BTN_OLAP2SHREK});
        this.addClickListeners(new String[]{CLEARUSERSELECT});
        this.addClickListeners(new String[]{BTN_DELETEREPEATRPT});
        this.addClickListeners(new String[]{BTN_UPDATEREPORTPROCESSSTATUS, BTN_UPDATEREPORTPROCESSDATA,BTN_APPROVEBILL_REJECT,BTN_GETDATALOCK,BTN_UPDATEDATALOCK,BTN_UPDATERULECASE});
        this.addClickListeners(new String[]{BTN_MEMTEMPQOUTE,BTN_CHECK_SHREK,BTN_UP_SHREK,"btntestapi",BTN_CHECK_L});
        this.addClickListeners(new String[]{BTN_KUACUBE,BTN_LANGUAGE_UPGRADE});
        // beforeF7Select routes on the property name. Only the busmodel and dataset hooks add
        // filters; the model and datasource hooks are empty.
        BasedataEdit model= this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit busModel = this.getControl("busmodel");
        busModel.addBeforeF7SelectListener(this);
        BasedataEdit dataset = this.getControl("dataset");
        dataset.addBeforeF7SelectListener(this);
		BasedataEdit datasource = this.getControl(DB_DATASOURCE);
        datasource.addBeforeF7SelectListener(this);
        
        // Registering the grid gives click() events from the entry grid too. Its key falls to the
        // default branch unless it matches one of the listed keys.
        EntryGrid entry = this.getControl("entryentity");
        entry.addClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        
    }
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
         super.onGetControl(e);
        
    }

    @Override
    public void customEvent(CustomEventArgs e) {
         super.customEvent(e);
        
    }
    
    /**
     * Two-step launch: the message shows the start text with msg substituted, and
     * addClientCallBack schedules clientCallBack with the same key after 3000 ms. For example,
     * clicking key butbuilddata shows the message, and 3 s later clientCallBack("butbuilddata")
     * runs buildData.
     */
    private void beginMessage(String msg, String key) {
    	this.getView().showMessage(ResManager.loadResFormat("开始%1", "RuleAggregatePlugin_6", "epm-eb-formplugin", new Object[]{msg}));
    	this.getView().addClientCallBack(key, 3000);
    }
    
    /**
     * Second half of beginMessage. The key selects the routine, and keys without a case do
     * nothing. The finally block re-enables the build-data button whatever the routine does,
     * including when it throws.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
    	String key = e.getName();
    	try {
			switch (key) {
			case BTN_CLEAR_REF:
				this.clearMemberPropertyRef();
				break;
			case BTN_BUILD_DATA:
				this.buildData();
				break;
			case SYNC_BUDGET_OCCUPATION:
				this.clickSyncBudgetOccupationBtn();
				break;
			case BTN_UPCONTROLRECORD:
				this.upBgControlRecord();
				break;
			case BTN_OLAP2SHREK:
				this.olap2Shrek();
				break;
			case BTN_ADJDATARESTORE:
				this.restoreAdjData();
				break;
			case UPBUSINESSMODEL:
			{
				this.upBussmodel();
				this.upControlRecord();				
				break;
			}
			case BTN_UPREPORTSTATUS:
			{
				restoreDynamicReportStatus();	
				break;
			}
			case BTN_UPGRADEREPORTPROCESS:
				upgradeReportProcess();
				break;
			case BTN_DELETEREPEATRPT:
				deleteRepeatReportProcess();
				break;
			case BTN_UPDATEREPORTPROCESSSTATUS:
				updateReportProcessStatus();
				break;
			case BTN_UPDATEREPORTPROCESSDATA:
				updateReportProcessData();
				break;
			case BTN_MEMTEMPQOUTE:
				saveMemberTemplateQuote();
				break;
			case BTN_CHECK_SHREK:
				checkAndUpShrek(false);
				break;
			case BTN_UP_SHREK:
				checkAndUpShrek(true);
				break;
			case BTN_APPROVEBILL_REJECT:
				updateApproveBillReject();
				break;
			case BTN_LANGUAGE_UPGRADE:
				languageUpgrade();
				break;
			case BTN_KUACUBE:
				kuaCubeUpgrade();
				break;
			default:
				break;
			}
		} finally {
			enableOrdisable(true);
		}
    }
    
	/**
	 * Requires a selected model. It copies the id, show number, data source id and report type
	 * into a cache Model and passes it to the KuaCubeUpgradeService updateByModel call. Success is
	 * shown once that dispatch call returns.
	 */
	private void kuaCubeUpgrade() {
		DynamicObject model = this.getBizModel();
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "", new Object[0]));
			return;
		}
		// Only these four fields are filled; anything else the service reads from Model stays at
		// its default.
		Model model1 = new Model();
		model1.setId((Long)model.get("id"));
		model1.setNumber((String)model.get("shownumber"));
		model1.setDataSourceId((Long)model.get("datasource.id"));
		model1.setReportType((String)model.get("reportType"));
		DispatchServiceHelper.invokeBizService("epm", "eb", "KuaCubeUpgradeService",
			    "updateByModel", new Object[]{model1});
		this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "", "", new Object[0]));
	}

    private void getDataLick() {
		Long modelId = this.getModelId();
		if (IDUtils.isEmptyLong(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "", new Object[0]));
			return;
		}
    }

    /**
     * Dispatches LanguageUpgradeService with four null arguments and shows a tip straight
     * afterwards, without waiting on any result.
     */
    private void languageUpgrade() {
    	DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageUpgradeService", "beforeExecuteSqlWithResult",
    													new Object[]{ null, null, null, null });
		this.getView().showTipNotification(ResManager.loadKDString("已触发多语言升级，后台运行需要几分钟时间，请耐心等待。", "", "", new Object[0]));
	}

	/**
	 * Two paths: with no model chosen, the all-model updateTemplateMemberQuote runs and any
	 * exception propagates; with a model, saveTemplateMemberQuote runs for that id, and an
	 * exception is logged and shown as a message instead of thrown.
	 */
	private void saveMemberTemplateQuote() {
		// 判断选的什么升级
		Long modelId = this.getModelId();
		// getModelId returns 0 when no model is selected, and isEmptyLong treats that as empty.
		if (IDUtils.isEmptyLong(modelId)) {
			new QuoteTemplateUpgradeService().updateTemplateMemberQuote();
			this.getView().showMessage(ResManager.loadKDString("保存成功。", "", "", new Object[0]));
		} else {
			try {
				new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
				this.getView().showMessage(ResManager.loadKDString("保存成功。", "", "", new Object[0]));
			} catch (Exception exception) {
				log.error(exception);
				this.getView().showMessage(
						ResManager.loadResFormat("保存发生异常：%1", "", "", new Object[]{ThrowableHelper.toString(exception)}));
			}
		}
	}

	/**
	 * Returns silently when no model is chosen. Service failures are logged and rethrown as
	 * KDBizException carrying the stack text.
	 */
	private void deleteRepeatReportProcess() {
		Long modelId = this.getModelId();
		if (IDUtils.isEmptyLong(modelId)) {
			return;
		}
		try {
			ReportProcessUpgradeService.getInstance().removeRepeatReportProcess(modelId);
		} catch (Exception exception) {
			log.error(exception);
			throw new KDBizException(ThrowableHelper.toString(exception));
		}
	}
    
    /**
     * Resets blank statuses for the selected model through updateReportProcessStatus(Long), then
     * reports success unconditionally.
     */
    private void updateReportProcessStatus() {
		DynamicObject model = (DynamicObject)this.getModel().getValue("model");
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "", "", new Object[0]));
			return;
		}
		Long modelId = model.getLong("id");
		this.updateReportProcessStatus(modelId);
		this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "", "", new Object[0]));
	}
	
	/**
	 * Aligns report-process rows with approve bills of the same model. Both sides are keyed by the
	 * same six dimensions; a process still in TEMPSAVE whose bill has status "B" is moved to
	 * UNDERWAY and linked to that bill's id, creator, org and create date.
	 */
	private void updateReportProcessData() {
		DynamicObject model = (DynamicObject)this.getModel().getValue("model");
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "", "", new Object[0]));
			return;
		}
		Long modelId = model.getLong("id");
		QFilter reportProcessQFilter = new QFilter("model", "=", modelId);
		String reportSelect = "id,model,entity,template,period,version,datatype,approvebill,status,submituser,submitdate,submitentity";
		// One key per process. If two processes share all six dimensions, the later one overwrites
		// the earlier in reportMap and only that one can be updated.
		DynamicObjectCollection reportProcesses = QueryServiceHelper.query("eb_reportprocess", reportSelect, reportProcessQFilter.toArray());
		Map<String, DynamicObject> reportMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : reportProcesses) {
			String str = this.createReportProcessDimStr(dynamicObject.getString("model"), dynamicObject.getString("period"), dynamicObject.getString("datatype"), dynamicObject.getString("version"), dynamicObject.getString("entity"), dynamicObject.getString("template"));
			reportMap.put(str, dynamicObject);
		}
		QFilter approveBillQFilter = new QFilter("modelid", "=", modelId);
		String approveBillSelect = "id,billstatus,modelid,dim_period,dim_datatype,dim_version,eborgid,entryentity.tempid,createrid,createdate";
		// The select includes entryentity.tempid, so the template part of each bill key comes from
		// that entry field. Later rows with the same key replace earlier ones in approveBillMap.
		DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", approveBillSelect, approveBillQFilter.toArray());
		Map<String, DynamicObject> approveBillMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : approveBills) {
			String str = this.createReportProcessDimStr(dynamicObject.getString("modelid"), dynamicObject.getString("dim_period"), dynamicObject.getString("dim_datatype"), dynamicObject.getString("dim_version"), dynamicObject.getString("eborgid"), dynamicObject.getString("entryentity.tempid"));
			approveBillMap.put(str, dynamicObject);
		}
		List<Object[]> needUpdateList = new ArrayList<>(16);
		// Only keys present on both sides are compared. Processes with no matching bill are left
		// untouched.
		for (Map.Entry<String, DynamicObject> entry : reportMap.entrySet()) {
			String str = entry.getKey();
			DynamicObject reportProcess = entry.getValue();
			if (approveBillMap.containsKey(str)) {
				String reportProcessStatus = reportProcess.getString("status");
				DynamicObject approveBill = approveBillMap.get(str);
				String approveBillStatus = approveBill.getString("billstatus");
				// The set calls only change the queried objects; the database change comes from
				// the parameter array built next and the batch update below.
				if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcessStatus) && "B".equals(approveBillStatus)) {
					reportProcess.set("status", BgTaskStateEnum.UNDERWAY.getNumber());
					reportProcess.set("approvebill", approveBill.getLong("id"));
					reportProcess.set("submituser", approveBill.getLong("createrid"));
					reportProcess.set("submitentity", approveBill.getLong("eborgid"));
					reportProcess.set("submitdate", approveBill.getDate("createdate"));
					// The order must match the placeholders of updateSql: status, bill id, submit
					// user, submit entity, submit date, then the process id for the where clause.
					Object[] obj = {
							BgTaskStateEnum.UNDERWAY.getNumber(),
							approveBill.getLong("id"),
							approveBill.getLong("createrid"),
							approveBill.getLong("eborgid"),
							approveBill.getDate("createdate"),
							reportProcess.getLong("id")
					};
					needUpdateList.add(obj);
				}
			}
		}
		// Nothing is written when no process qualified, and a no-data tip is shown instead.
		if (CollectionUtils.isNotEmpty(needUpdateList)) {
			String updateSql = "update t_eb_reportprocess set fstatus = ?, fapprovebill = ?, fsubmituser = ?, fsubmitentity = ?, fsubmitdate = ? where fid = ?";
			DB.executeBatch(DBRoute.of("epm"), updateSql, needUpdateList);
			this.getView().showSuccessNotification(ResManager.loadKDString("同步数据成功", "", "", new Object[0]));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("没有需要升级的数据", "", "", new Object[0]));
		}
	}
	
	/**
	 * Joins the six values with "#". For example, model 1, period 2, datatype 3, version 4, entity
	 * 5 and template 6 give "1#2#3#4#5#6". Processes and bills must pass their values in this same
	 * order to produce equal keys.
	 */
	private String createReportProcessDimStr(String model, String period, String datatype, String version, String entity, String template) {
		return model + "#" + period + "#" + datatype + "#" + version + "#" + entity + "#" + template;
	}
    
    /**
     * Only asks for confirmation; the work runs in confirmCallBack. With no model it uses callback
     * id upgradeAllModelReportProcess, otherwise upgradeReportProcess, so the selection decides
     * which branch runs.
     */
    private void upgradeReportProcess() {
		Object model = this.getModel().getValue("model");
		if (model == null) {
			this.getView().showConfirm(ResManager.loadKDString("请注意，这个按钮升级会升级所有体系的实例，是否确认升级？", "", "", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("upgradeAllModelReportProcess", this));
		} else {
			this.getView().showConfirm(ResManager.loadKDString("请注意，这个按钮升级会将已升级过的实例状态重置为旧数据的状态，是否确认升级？", "", "", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("upgradeReportProcess", this));
		}
	}
	
	/**
	 * Acts only when the result is Yes, then matches the callback id set by upgradeReportProcess
	 * or by the data-lock and rule-case buttons in click. Any other result or id does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Single model: upgrades its processes with true as the second argument, then its report
		// attachments, then resets blank statuses.
		if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, "upgradeReportProcess")) {
			ReportProcessUpgradeService.getInstance().updateSingleModelProcess(this.getModelId(), true);
			ReportProcessUpgradeService.getInstance().updateSingleModelReportAttachment(this.getModelId());
			this.updateReportProcessStatus(this.getModelId());
			this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", "", new Object[0]), MessageBoxOptions.OK);
		} else if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, "upgradeAllModelReportProcess")) {
			Set<Long> allBgmModelIdSet = ReportProcessUpgradeService.getInstance().getAllBgmModelIdSet();
			for (Long modelId : allBgmModelIdSet) {
				ReportProcessUpgradeService.getInstance().updateSingleModelProcess(modelId, false);
				ReportProcessUpgradeService.getInstance().updateSingleModelReportAttachment(modelId);
				this.updateReportProcessStatus(modelId);
			}
			this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", "", new Object[0]), MessageBoxOptions.OK);
		} else if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, "btn_updatedatalock")) {
			Long modelId = this.getModelId();
			if (IDUtils.isEmptyLong(modelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "", new Object[0]));
				return;
			}
			
			// The detail delete runs first because it finds the case ids through a subquery on the
			// case table filtered by model.
			DB.execute(BgBaseConstant.epm, "delete from t_bgmd_datalockcasedetail where fcaseid in (select fid from t_bgmd_datalockcase where fmodelid = "+modelId+")");
			DeleteServiceHelper.delete("bgmd_datalockcase", new QFilter("model", "=", modelId).toArray());
			
			DispatchServiceHelper.invokeBizService("epm", "eb", "DataLockUpgradeImpl", "beforeExecuteSqlWithResult", new Object[]{ null, new Object[]{ modelId } });
			this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", "", new Object[0]), MessageBoxOptions.OK);
		} else if (result == MessageBoxResult.Yes && StringUtils.equals(callBackId, "btn_updaterulecase")) {
			Long modelId = this.getModelId();
			if (IDUtils.isEmptyLong(modelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "", new Object[0]));
				return;
			}
			
			// Rule rows are removed by a subquery on the execute-case table before the case
			// entities are deleted.
			DB.execute(BgBaseConstant.epm, "delete from t_eb_ruleexeccase_rule where fid in (select fid from t_eb_executecase where fmodelid = "+modelId+")");
			DeleteServiceHelper.delete("eb_ruleexeccase", new QFilter("model", "=", modelId).toArray());
			
			DispatchServiceHelper.invokeBizService("epm", "eb", "RuleCaseUpgradeImpl", "beforeExecuteSqlWithResult", new Object[]{ null, new Object[]{ modelId } });
			this.getView().showConfirm(ResManager.loadKDString("升级成功。", "", "", new Object[0]), MessageBoxOptions.OK);
		}
	}
	
	/**
	 * Sets status '0' on this model's report processes whose status is an empty string or a single
	 * space; all other statuses are left as they are. The model id is concatenated into the SQL.
	 */
	private void updateReportProcessStatus(Long modelId) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE T_EB_REPORTPROCESS SET fstatus = '0' WHERE (fstatus = '' or fstatus = ' ')");
		sql.append(" and fmodel = ").append(modelId).append(";");
		DBRoute route = new DBRoute("EPM");
		DB.update(route, sql.toString());
	}
	
	/**
	 * Returns 0L rather than null when no model is selected, so callers can test the result with
	 * IDUtils.isEmptyLong.
	 */
	private Long getModelId() {
		Object model = this.getModel().getValue("model");
		if (model == null) {
			return 0L;
		}
		DynamicObject dynamicObject = (DynamicObject)model;
		return dynamicObject.getLong("id");
	}
	
    /**
     * Repairs dynamic-report status for the selected model. Reports still UNSTARTED are set to
     * UNDERWAY when a report-type approve bill with status "B" lists them, or COMPLETED when such
     * a bill has status "E". With no model, the filter uses id 0.
     */
    private void restoreDynamicReportStatus() {
        DynamicObject[] schemeAssigns = BusinessDataServiceHelper.load("eb_schemeassign", "id", new QFilter[]{new QFilter("model", "=", getModelId())});

        Set<Long> schemeAssignIds = new HashSet<>(16);
        for (DynamicObject schemeAssign : schemeAssigns) {
            schemeAssignIds.add(schemeAssign.getLong("id"));
        }

        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);
        // Candidates are only reports under the model's scheme assignments that are still
        // UNSTARTED. Their templates narrow the approve bills queried next.
        DynamicObject[] dynamicReportList = BusinessDataServiceHelper.load("eb_dynamicreportentity",
                "id, template, status", new QFilter[]{
                        new QFilter("schemeassign", "in", schemeAssignIds),
                        new QFilter("status", "=", BgTaskStateEnum.UNSTARTED.getNumber())});
        for (DynamicObject dynamicObject : dynamicReportList) {
            templateIds.add(dynamicObject.getLong("template.id"));
            //要改变状态的实例
            processIds.add(dynamicObject.getLong("id"));
        }
        // Bills must be report-type, have status B or E, and carry an entry for one of the
        // collected templates.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_approvebill",
                "id,entryentity.taskprocessjson,billstatus",
                new QFilter[]{
                        new QFilter("billstatus", "in", Arrays.asList("B", "E")),
                        new QFilter("rptProcessType", "=", ProcessTypeEnum.REPORT.getIndex() + ""),
                        new QFilter("entryentity.tempid", "in", templateIds)});

        Set<Long> toUpdateEProcessIds = new HashSet<>(16);
        Set<Long> toUpdateBProcessIds = new HashSet<>(16);

        if (load != null && load.length > 0) {
            for (DynamicObject dynamicObject : load) {
            	DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            	String billstatus = dynamicObject.getString("billstatus");
                for (DynamicObject object : entryentity) {
                	String json = object.getString("taskprocessjson");
                	if (kd.bos.util.StringUtils.isNotEmpty(json)) {
                		Set<Long> taskProcessIds = IDUtils.toLongs(ApproveBillUtil.getTaskProcessIdSet(json));
                		// A process counts only if its id appears in the ids parsed from an
                		// entry's task-process JSON. Entries with empty JSON are skipped.
                		for (Long processId : processIds) {
                			if (taskProcessIds.contains(processId)) {
                				if (kd.epm.eb.common.utils.StringUtils.equals("B", billstatus)) {
                        			//更新数据状态为执行
                        			toUpdateBProcessIds.add(processId);
                        		} else if (kd.epm.eb.common.utils.StringUtils.equals("E", billstatus)) {
                        			toUpdateEProcessIds.add(processId);
                       		}
							}
                		}
                	}
                }
            }
        }
        // Parameters are ordered status then id. B updates come first and E updates are appended
        // after them, so a process found under both bill statuses gets both updates in that order.
        List<Object[]> params = new ArrayList<>(16);
        for (Long toUpdateBProcessId : toUpdateBProcessIds) {
            params.add(new Object[]{BgTaskStateEnum.UNDERWAY.getNumber(), toUpdateBProcessId});
        }
        for (Long toUpdateEProcessId : toUpdateEProcessIds) {
            params.add(new Object[]{BgTaskStateEnum.COMPLETED.getNumber(), toUpdateEProcessId});
        }
        // With no qualifying process, a notice is shown and no update runs.
        if (CollectionUtils.isEmpty(params)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有可修复的数据。", "", "", new Object[0]));
            return;
        }
        DB.executeBatch(DBRoute.of("epm"), "update t_eb_dynamicreport set fstatus = ? where fid = ?", params);
        this.getView().showSuccessNotification("success");
    }
	
	/**
	 * Returns, as strings, the fid of every t_eb_model row whose freporttype is '7'. The DataSet
	 * is closed in finally even if iteration throws.
	 */
	public static List<String> getAllBgmdModel() {
    	List<String> list = new ArrayList<>(16);
        DataSet ds = DB.queryDataSet("ControlRecordUpImpl", BgBaseConstant.epm,
                "select fid,fnumber,fcreatorid from t_eb_model where freporttype = '7'", null);
        try {
	        while(ds != null && ds.hasNext()) {
	            Row row = ds.next();
	            list.add(row.getString("fid"));
	        }
        } finally {
        	if (ds != null) {
				ds.close();
			}
        }
    	return list;
    }
    
    /**
     * Maps each model id to the non-zero fbasedatafield of its t_eb_bgmcontroldimension row. When
     * a model has a second such row, an error is recorded in result and the model is removed from
     * the map, so later steps skip it.
     */
    public static Map<Long, Long> getBussnessModel(List<String> modelList, UpgradeResult result){
		//业务模型和模型
    	Map<Long, Long> modelAndBuss = new HashMap<Long, Long>(modelList.size());
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid,fmodel,fbasedatafield from t_eb_bgmcontroldimension where ");
		sqlBuilder.appendIn("fmodel",IDUtils.toLongs(modelList).toArray());
		DataSet ds = DB.queryDataSet("ControlRecordUpImpl", BgBaseConstant.epm, sqlBuilder);
		try {
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				// Rows with a null or "0" business-model field are ignored and do not count as
				// duplicates.
				if (null != row.getString("fbasedatafield") && !row.getString("fbasedatafield").equals("0")) {
					if (!modelAndBuss.containsKey(row.getLong("fmodel"))) {
						modelAndBuss.put(row.getLong("fmodel"), row.getLong("fbasedatafield"));						
					} else {
						//防止出现2个业务模型，导致问题
						result.setErrorInfo(ResManager.loadKDString("预算控制维度存在两个业务模型，请先删除一个再进行手动升级", "bussnessMoldeUpImpl", "epm-eb-mservice", new Object[0]));
						modelAndBuss.remove(row.getLong("fmodel"));
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return modelAndBuss;
    }
    
	/**
	 * Copies every matching model's old control-record table into its business-model table via
	 * creatNewRecordTable. Errors recorded in result during the lookup are not shown here.
	 */
	private void upControlRecord() {
		UpgradeResult result = new UpgradeResult();
		List<String> allBgmdModel = getAllBgmdModel();
		Map<Long, Long> bussnessModel = getBussnessModel(allBgmdModel, result);
		creatNewRecordTable(bussnessModel);
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功1", "BizRuleGroupList2_2", "epm-eb-formplugin", new Object[0]));
		
	}
	
	/**
	 * Joins the names with commas and drops the trailing one. For example, ["fid","fmodelid"]
	 * gives "fid,fmodelid". Null or empty input returns null.
	 */
	public static String getFiledSql(List<String> columnNames) {
		if (columnNames == null || columnNames.isEmpty()) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (String s : columnNames) {
			stringBuilder.append(s).append(",");
		}
		stringBuilder.deleteCharAt(stringBuilder.length()-1);
		return stringBuilder.toString();		
	}
	
	/**
	 * Lower-cases each column name so it can be compared with the lower-case standard list in
	 * creatNewRecordTable.
	 */
	public static List<String> getAllFile(String tableName){
		List<String> columnNames = DB.getColumnNames(BgBaseConstant.epm, tableName);
		List<String> columnName_new = new ArrayList<>(columnNames.size());
		for (String s : columnNames) {
			columnName_new.add(s.toLowerCase());
		}
		return columnName_new;
	}
    
	//创建表
    private static void creatTable( String table_new, Long bussnessModleId, List<String> filed) {
    	// Creates the table only when it does not exist yet, so reruns reuse an existing table
    	// together with its columns and indexes.
    	if(!DB.exitsTable(BgBaseConstant.epm, table_new)) {
			StringBuilder sql = new StringBuilder();
			sql.append( "create table ").append( table_new ).append( " (")
			.append( "fid bigint not null default 0, fmodelid bigint not null default 0, ")
			.append( "fentitynumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ',")
			.append( "fbiznumber nvarchar(80) not null default ' ', foperation  nvarchar(80) not null default ' ',")
			.append( "freqorgunitid bigint not null default 0, forgunitid bigint not null default 0,")
			.append( "freqaccountid bigint not null default 0, faccountid bigint not null default 0,")
			.append( "fbgperiodid bigint not null default 0, fcurrencyid bigint not null default 0, fversionid bigint not null default 0,")
			.append( "fatid bigint not null default 0, fctid bigint not null default 0, ")
			.append( "fdtid bigint not null default 0, fmetricid bigint default 0 not null, ")
			.append( "famount decimal(19,6) not null default 0, fcreatetime datetime, fcreatorid bigint not null default 0, ")
			.append( "fruleid bigint not null default 0, frefbizid nvarchar(80) not null default ' ', fentryid bigint not null default 0,");


			// Every old-table column outside the standard list is added as a bigint not null
			// default 0 column.
			if (!filed.isEmpty()) {			
				for (String s : filed) {
					sql.append(s).append("  bigint not null default 0,");
				}
			}
			// Removes the comma left after the last column definition before closing the column
			// list.
			sql.deleteCharAt(sql.length() - 1).append(")");

			DB.execute(BgBaseConstant.epm, sql.toString());
			
			// The three index names come from BgControlUtils for the business model; they index
			// fbizid, (fentitynumber, fbiznumber) and (fcreatetime, forgunitid, faccountid,
			// fbgperiodid).
			String index = BgControlUtils.getBgControlRecordIndexNew(bussnessModleId);
			sql.setLength(0);
			sql.append( "create index " ).append( index ).append( " ON " ).append( table_new ).append( " (fbizid)" );
			DB.execute(BgBaseConstant.epm, sql.toString());
			
			String entityIndex = BgControlUtils.getBgControlRecordEntityIndexNew(bussnessModleId);
			sql.setLength(0);
			sql.append( "create index " ).append( entityIndex ).append( " ON " ).append( table_new ).append( " (fentitynumber, fbiznumber)" );
			DB.execute(BgBaseConstant.epm, sql.toString());
			
			String oaIndex = BgControlUtils.getBgControlRecordOrgAccIndexNew(bussnessModleId);
			sql.setLength(0);
			sql.append( "create index " ).append( oaIndex ).append( " ON " ).append( table_new ).append( " (fcreatetime, forgunitid, faccountid, fbgperiodid)" );
			DB.execute(BgBaseConstant.epm, sql.toString());			
		}
	}
    
    
    /**
     * For each model/business-model pair: read the old table's columns, create the new table with
     * any extra columns, then copy the rows. At the end, t_eb_bgcontrolindex entries naming an old
     * table are pointed at the new one.
     */
    public static void creatNewRecordTable(Map<Long, Long> modelAndBuss) {
    	StringBuilder updataSql = new StringBuilder();
    	List<Object[]> updateList = new ArrayList<Object[]>(16);
 		List<String> list = Lists.newArrayList("fid", "fmodelid", "fentitynumber", "fbizid", "fbiznumber", "foperation", "freqorgunitid", "forgunitid", "freqaccountid", 
				"faccountid", "fbgperiodid", "fcurrencyid", "fversionid", "fatid", "fctid", "fdtid", "fmetricid", "famount", "fcreatetime", "fcreatorid", "fruleid",  "frefbizid");
 		
 		for (Map.Entry<Long, Long> mapEntry : modelAndBuss.entrySet()) {
 			Long modelId = mapEntry.getKey();
 			Long bussmodelId = mapEntry.getValue();
 			
 			// The old table name is the prefix plus the model id; for example, model 123 gives
 			// t_eb_cr123.
 			String table_old = "t_eb_cr" + modelId;
 			String table_new = BgControlUtils.getBgControlRecordTable(modelId, bussmodelId);
 			
 			//获取旧表所有字段
 			List<String> allFile = getAllFile(table_old);
 			// The extra columns are the old table's columns minus the standard ones.
 			List<String> notExitList = getNotExitList(list, allFile);
 			String alltableFiled = getFiledSql(allFile);
 			creatTable(table_new, bussmodelId, notExitList);
 			
 			//插入数据
 			initData(updateList, table_old, table_new, alltableFiled);
 		}
 		//更新t_eb_bgcontrolindex FTABLE
		updataSql.append("update ").append("t_eb_bgcontrolindex").append(" set FTABLE = ?").append(" where FTABLE = ?");
		// Only pairs whose old table existed were added by initData, so the rename batch skips
		// models that had nothing to copy.
		if (updateList != null && !updateList.isEmpty()) {
			DB.executeBatch(DBRoute.of("epm"), updataSql.toString(), updateList);
		}
	}


	/**
	 * Skips models without an old table. Otherwise it records the (new, old) name pair for the
	 * index rename, empties the new table, and copies every old column by name.
	 */
	private static void initData(List<Object[]> updateList, String table_old, String table_new, String alltableFiled) {
		if(DB.exitsTable(BgBaseConstant.epm, table_old)) {	
			StringBuilder sql = new StringBuilder();			
			// Parameter order matches "set FTABLE = ? where FTABLE = ?": new name, then old name.
			updateList.add(new Object[] {table_new, table_old});
			
 			//清空表
			sql.append("TRUNCATE TABLE ").append(table_new);
			// Truncating before the insert makes a rerun replace the rows instead of duplicating
			// them.
			DB.execute(BgBaseConstant.epm, sql.toString());
			
			//插入数据
			sql.setLength(0);
			sql.append("insert into ").append(table_new).append("(").append(alltableFiled).append(")")
			.append(" select  ")
			.append(alltableFiled)
			.append("  from ").append(table_old);
			DB.execute(BgBaseConstant.epm, sql.toString());
		}
	}
		
 	/**
 	 * Copies allFile and removes the standard names. For example, columns [fid, famount, fproject]
 	 * with standard [fid, famount] leave [fproject].
 	 */
 	private static List<String> getNotExitList(List<String> list, List<String> allFile) {
 		List<String> list_new = new ArrayList<String>(16);
 		list_new.addAll(allFile);
 		list_new.removeAll(list);
		return list_new;
	}

	/**
	 * Writes the business-model id onto five tables for every model found by getBussnessModel. Any
	 * exception becomes a KDBizException that keeps only its message.
	 */
	private void upBussmodel() {
        try {
        	UpgradeResult result = new UpgradeResult();
        	List<String> allBgmdModel = getAllBgmdModel();
        	Map<Long, Long> bussnessModel = getBussnessModel(allBgmdModel, result);
    		//版本
    		this.updateRows(versionTable, bussnessModel, true); 
    		//映射规则
    		this.updatemateRuleRows(mateRuleTable, bussnessModel); 
    		//管控维度
    		this.updateRows(controlRuleTable, bussnessModel, false);
    		//维度映射方案
    		this.updateRows(dimmappingTable, bussnessModel, true);
    		//集权实体
    		this.updateRows(centralizedTable, bussnessModel, true); 
     		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BizRuleGroupList2_2", "epm-eb-formplugin", new Object[0]));   
    	}catch (Exception ex) {
    		throw new KDBizException(ex.getMessage());
		}
    }
	

	
	
    /**
     * Each pair becomes {business model id, model id}, matching the "set fbussmodelid = ? where
     * ... = ?" placeholders in updatemateRuleRows.
     */
    private List<Object[]> getControlMateRuleParms(Map<Long, Long> bussnessModel) {
        List<Object[]> updateList = new ArrayList<Object[]>(16);
    	for (Map.Entry<Long, Long> mapEntry : bussnessModel.entrySet()) {
    		updateList.add(new Object[] {mapEntry.getValue(), mapEntry.getKey()});
		}  	
		return updateList;    	
    }
    
    
    
    
    /**
     * Builds the same {business model id, model id} arrays as getControlMateRuleParms, here for
     * updateRows.
     */
    private List<Object[]> getControlVersionParms(Map<Long, Long> bussnessModel) {
        List<Object[]> updateList = new ArrayList<Object[]>(16);
    	for (Map.Entry<Long, Long> mapEntry : bussnessModel.entrySet()) {
    		updateList.add(new Object[] {mapEntry.getValue(), mapEntry.getKey()});
		}  
		return updateList;    	
    }
    
	//映射规则
    private void updatemateRuleRows(String mateRuleTable, Map<Long, Long> bussnessModelAndModel) {
    	// The batch runs only when there is at least one pair; an empty map writes nothing,
    	// whether or not the table exists.
    	List<Object[]> controlmateRuleParms = getControlMateRuleParms(bussnessModelAndModel);
		if(controlmateRuleParms == null ||(controlmateRuleParms.isEmpty() &&!DB.exitsTable(BgBaseConstant.epm, mateRuleTable))) {
			return;
		}
    	StringBuilder sql = new StringBuilder();
    	// Rule-bill rows are reached through their FEntryID in t_eb_dimmateruleapp, whose fid
    	// belongs to a t_eb_dimmaterule row of the given model.
    	sql.append( "update  ").append( mateRuleTable ).append( "  set fbussmodelid = ? where  FEntryID in (select FEntryID from t_eb_dimmateruleapp where fid in (select fid from t_eb_dimmaterule where fmodelid = ?))" );    	   	
    	if (null != controlmateRuleParms && !controlmateRuleParms.isEmpty()) {
    		DB.executeBatch(DBRoute.of("epm"), sql.toString(), controlmateRuleParms);
    	}    	
	}
    
    
    
	/**
	 * Batch-sets fbussmodelid per model on ebTableName. isfmodel chooses whether the model column
	 * is fmodel (true) or fmodelid (false). Nothing runs when the map is empty.
	 */
	public void updateRows(String ebTableName, Map<Long, Long> bussnessModel, boolean isfmodel) {
    	List<Object[]> controlVersionParms = getControlVersionParms(bussnessModel);
		if(controlVersionParms == null ||(controlVersionParms.isEmpty() &&!DB.exitsTable(BgBaseConstant.epm, ebTableName))) {
			return;
		}
    	StringBuilder sql = new StringBuilder();
    	// upBussmodel passes false only for the control-rule table; the other tables use fmodel.
    	if (isfmodel) {
    		sql.append( "update  ").append( ebTableName ).append( "  set fbussmodelid = ? where fmodel = ?" ); 
		} else {
    		sql.append( "update  ").append( ebTableName ).append( "  set fbussmodelid = ? where fmodelid = ?" );  
		}
    	if (null != controlVersionParms && !controlVersionParms.isEmpty()) {		
    		DB.executeBatch(DBRoute.of("epm"), sql.toString(), controlVersionParms);
    	}	
	}
    
    /**
     * Repairs the budget-period column first and then the period column of adjustment details. Any
     * failure is logged and rethrown with its stack text, and the success notice appears only if
     * both complete.
     */
    private void restoreAdjData() {
        try {
        	restoreBgmAdjData();
        	restoreEbAdjData();
			getView().showSuccessNotification("success!");
		} catch (Exception exception) {
			log.error(exception);
			throw new KDBizException(ThrowableHelper.toString(exception));
		}
    }

	/**
	 * Fixes details whose fperiod is 0: each row's order sign picks a period id from the bill's
	 * period list, and that id is written back.
	 */
	private void restoreEbAdjData() {
		List<Map<String, Object>> errorEbAdjDetails = getErrorEbAdjDetails();
		
		putEbPeriodIdToErrorDetail(errorEbAdjDetails);
		
		updateEbErrorDetails(errorEbAdjDetails);
	}

	/**
	 * Writes one "set fperiod = ? where fentryid = ?" pair per detail. Does nothing on an empty
	 * list.
	 */
	private void updateEbErrorDetails(List<Map<String, Object>> errorEbAdjDetails) {
		
		if (CollectionUtils.isEmpty(errorEbAdjDetails)) {
			return ;
		}
		String updateSql = "update t_eb_adjdetail set fperiod = ? where fentryid = ?";
		
		List<Object[]> objs = new ArrayList<>(16);
		
		for (Map<String, Object> map : errorEbAdjDetails) {
			Object fperiod = map.get("fperiod");
			Object fentryid = map.get("fentryid");
			
			// Rows without a matching period list keep the fperiod value read from the query, so
			// the update writes that value back unchanged.
			if (fperiod != null && fentryid !=null) {
				Object[] obj = {fperiod, fentryid};
				objs.add(obj);
			}
		}
		if (CollectionUtils.isEmpty(objs)) {
			return ;
		}
		DB.executeBatch(DBRoute.of("epm"), updateSql, objs);
	}

	/**
	 * Loads every bill's ordered period list once, then resolves each detail's one-based order
	 * sign against its bill's list.
	 */
	private void putEbPeriodIdToErrorDetail(List<Map<String, Object>> errorEbAdjDetails) {

		if (CollectionUtils.isEmpty(errorEbAdjDetails)) {
			return;
		}
		Map<Long, List<Long>> ebAdjPeriodMap = getEbAdjPeriodMap();
		
		for (Map<String, Object> map : errorEbAdjDetails) {
			Object billId = map.get("fbillid");
			Object ordersign = map.get("ordersign");
			// The order sign is one-based. For example, "3" gives index 2, the third period of the
			// bill. Non-numeric text throws NumberFormatException, and the list must hold at least
			// that many periods.
			int order = Integer.parseInt(ordersign.toString()) - 1;
			
			List<Long> ebAjdPeriodIds = ebAdjPeriodMap.get(IDUtils.toLong(billId));
			if (CollectionUtils.isEmpty(ebAjdPeriodIds)) {
				continue;
			}
			// A sign of "0" or below gives a negative index and leaves fperiod unchanged.
			if (order >=0) {
				map.put("fperiod", ebAjdPeriodIds.get(order));
			}
		}
	}
    
    /**
     * Selects details of model reportType '4' whose fperiod is 0 and whose fordersign is not a
     * single space, and keys each row's values by column-style names for the later steps.
     */
    private List<Map<String, Object>> getErrorEbAdjDetails() {
    	
    	List<Map<String, Object>> detailMapList = new ArrayList<>(16);
    	
    	// The implicit joins tie each detail to its bill (a.fid = b.fid) and the bill to its
    	// model.
    	String sql = "select a.fid billId, a.fbillnumber billNumber, b.fentryid entryId, b.fperiod period, b.fordersign ordersign from t_eb_adjustbill a, t_eb_adjdetail b,t_eb_model c where a.fid=b.fid and a.fmodel = c.fid and c.freporttype='4' and b.fperiod = 0 and b.fordersign != ' '";
    	DataSet ds = DB.queryDataSet(this.getClass().getName() + "restoreEbAdjData", DBRoute.of("epm"), sql);
    	try {
	    	while (ds != null && ds.hasNext()) {
	    		Row next = ds.next();
	    		Long billId = next.getLong("billId");
	    		String billNumber = next.getString("billNumber");
	    		Long entryId = next.getLong("entryId");
	    		String period = next.getString("period");
	    		String ordersign = next.getString("ordersign");
	    		Map<String, Object> detailMap = new HashMap<>(16);
	    		detailMap.put("fbillid", billId);
	    		detailMap.put("fbillnumber", billNumber);
	    		detailMap.put("fentryid", entryId);
	    		detailMap.put("fperiod", period);
	    		// Keeps the text after the first colon. For example, "x:3" stores "3". A sign with
	    		// no colon throws ArrayIndexOutOfBoundsException.
	    		detailMap.put("ordersign", ordersign.split(":")[1]);
	    		detailMapList.add(detailMap);
	    	}
    	} finally {
    		if (ds != null) {
    			ds.close();
    		}
    	}
    	return detailMapList;
    }

	/**
	 * Groups period ids by bill id in query order, so list position is what the order sign
	 * indexes. No ORDER BY is given, so that order is whatever the query returns.
	 */
	private Map<Long, List<Long>> getEbAdjPeriodMap(){
    	Map<Long, List<Long>> result = new HashMap<>(16);

    	String sql1 = "select fid billId, fbasedataid periodId from t_eb_adjbillperiods";
    	
    	DataSet ds = DB.queryDataSet(this.getClass().getName() + "getEbAdjPeriodMap", DBRoute.of("epm"), sql1);
		try {
	    	while (ds != null && ds.hasNext()) {
	    		Row next = ds.next();
	    		Long billId = next.getLong("billId");
	    		Long periodId = next.getLong("periodId");
	    		
	    		// computeIfAbsent creates the list on a bill's first row, and later rows append to
	    		// it.
	    		List<Long> periodIds = result.computeIfAbsent(billId, k -> new ArrayList<>(16));
	    		periodIds.add(periodId);
	    	}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
    	
    	return result;
    }
    
    
    /**
     * Same grouping as getEbAdjPeriodMap, but read from t_eb_adjustbill_bp, the period table used
     * by the budget-period repair.
     */
    private Map<Long, List<Long>> getBgmAdjPeriodMap(){
    	Map<Long, List<Long>> result = new HashMap<>(16);
    	
    	String sql1 = "select fid billId, fbasedataid periodId from t_eb_adjustbill_bp";
    	
    	DataSet ds = DB.queryDataSet(this.getClass().getName() + "getBgmAdjPeriodMap", DBRoute.of("epm"), sql1);
		try {
	    	while (ds != null && ds.hasNext()) {
	    		Row next = ds.next();
	    		Long billId = next.getLong("billId");
	    		Long periodId = next.getLong("periodId");
	    		
	    		List<Long> periodIds = result.computeIfAbsent(billId, k -> new ArrayList<>(16));
	    		periodIds.add(periodId);
	    	}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
    	
    	return result;
    }
    
    /**
     * Budget-period counterpart of restoreEbAdjData: it works on fbudgetperiod of details under
     * reportType '7' models.
     */
    private void restoreBgmAdjData() {
    	List<Map<String, Object>> errorBgmAdjDetails = getErrorBgmAdjDetails();
    	
    	putBgmPeriodIdToErrorDetail(errorBgmAdjDetails);
    	
    	updateBgmErrorDetails(errorBgmAdjDetails);
	}

    

	/**
	 * Same as updateEbErrorDetails, but the value goes into fbudgetperiod.
	 */
	private void updateBgmErrorDetails(List<Map<String, Object>> errorBgmAdjDetails) {
		
		if (CollectionUtils.isEmpty(errorBgmAdjDetails)) {
			return ;
		}
		String updateSql = "update t_eb_adjdetail set fbudgetperiod = ? where fentryid = ?";
		
		List<Object[]> objs = new ArrayList<>(16);
		
		for (Map<String, Object> map : errorBgmAdjDetails) {
			Object fperiod = map.get("fperiod");
			Object fentryid = map.get("fentryid");
			
			if (fperiod != null && fentryid !=null) {
				Object[] obj = {fperiod, fentryid};
				objs.add(obj);
			}
		}
		if (CollectionUtils.isEmpty(objs)) {
			return ;
		}
		DB.executeBatch(DBRoute.of("epm"), updateSql, objs);
	}

	/**
	 * Same resolution as putEbPeriodIdToErrorDetail, using the budget-period lists. The result is
	 * still stored under the "fperiod" map key, which updateBgmErrorDetails reads.
	 */
	private void putBgmPeriodIdToErrorDetail(List<Map<String, Object>> errorBgmAdjDetails) {
		
		if (CollectionUtils.isEmpty(errorBgmAdjDetails)) {
			return;
		}
		Map<Long, List<Long>> bgmAdjPeriodMap = getBgmAdjPeriodMap();
		
		for (Map<String, Object> map : errorBgmAdjDetails) {
			Object billId = map.get("fbillid");
			Object ordersign = map.get("ordersign");
			int order = Integer.parseInt(ordersign.toString()) - 1;
			
			List<Long> bgmAjdPeriodIds = bgmAdjPeriodMap.get(IDUtils.toLong(billId));
			if (CollectionUtils.isEmpty(bgmAjdPeriodIds)) {
				continue;
			}
			if (order >=0) {
				map.put("fperiod", bgmAjdPeriodIds.get(order));
			}
		}
	}
    
    /**
     * Selects reportType '7' details whose fbudgetperiod is 0 and aliases that column as period,
     * so the map keys match the EB path.
     */
    private List<Map<String, Object>> getErrorBgmAdjDetails() {
    	
    	List<Map<String, Object>> detailMapList = new ArrayList<>(16);
    	
    	// Same joins and order-sign filter as the EB query, but with the budget-period column.
    	String sql = "select a.fid billId, a.fbillnumber billNumber, b.fentryid entryId, b.fbudgetperiod period, b.fordersign ordersign from t_eb_adjustbill a, t_eb_adjdetail b,t_eb_model c where a.fid=b.fid and a.fmodel = c.fid and c.freporttype='7' and b.fbudgetperiod = 0 and b.fordersign != ' '";
    	DataSet ds = DB.queryDataSet(this.getClass().getName() + "restoreBgmAdjData", DBRoute.of("epm"), sql);
    	try {
	    	while (ds != null && ds.hasNext()) {
	    		Row next = ds.next();
	    		String billNumber = next.getString("billNumber");
	    		Long entryId = next.getLong("entryId");
	    		String period = next.getString("period");
	    		String ordersign = next.getString("ordersign");
	    		Long billId = next.getLong("billId");
	    		
	    		Map<String, Object> detailMap = new HashMap<>(16);
	    		
	    		detailMap.put("fbillid", billId);
	    		detailMap.put("fbillnumber", billNumber);
	    		detailMap.put("fentryid", entryId);
	    		detailMap.put("fperiod", period);
	    		detailMap.put("ordersign", ordersign.split(":")[1]);
	    		
	    		detailMapList.add(detailMap);
	    	}
    	} finally {
    		if (ds != null) {
				ds.close();
			}
    	}
    	
    	return detailMapList;
    }

    /**
     * Recreates the BudgetOccupation audit-trail member for the selected model in its own
     * transaction. For reportType "4" models it then drops and recreates the member in OLAP.
     */
    private void clickSyncBudgetOccupationBtn() {
        
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if( model == null ) {
            this.getView().showMessage("please choose model.");
            return ;
        }
        // requiresNew keeps the delete and save in one separate transaction. markRollback in the
        // catch undoes the delete when the save fails.
        try ( TXHandle tx = TX.requiresNew("SyncBudgetOccupation") ) {
            try {
                long modelId = model.getLong("id");
                QFilter qfs = new QFilter("model","=",modelId);
                qfs.and(new QFilter("number","=","BudgetOccupation"));
                
                // Deleting first means repeated runs leave exactly one BudgetOccupation member
                // instead of adding duplicates.
                DeleteServiceHelper.delete("epm_audittrialmembertree",
                        qfs.toArray());
                
                // If the model has no AuditTrail root, root is null and root.get throws inside the
                // try, so the delete is rolled back and a KDBizException is raised.
                DynamicObject root = getAuditTrailRoot(modelId);
                DynamicObject auditTrail = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.AuditTrail.getMemberTreemodel());
                auditTrail.set("model", modelId);
                auditTrail.set("dimension",root.get("dimension"));
                auditTrail.set("number", "BudgetOccupation");
                auditTrail.set("name", ResManager.loadKDString("在途占用预算", "RuleAggregatePlugin_30", "epm-eb-formplugin", new Object[0]));
                // The long number is the dimension number, "!", then the member number, for
                // example "AuditTrail!BudgetOccupation" when the dimension number is AuditTrail.
                // It sits at level 2 as a leaf under the root.
                auditTrail.set("longNumber"
                        ,new StringBuilder().append(SysDimensionEnum.AuditTrail.getNumber())
                            .append("!").append("BudgetOccupation").toString());
                auditTrail.set("isleaf", true);
                auditTrail.set("level", 2);
                auditTrail.set("parent", root.get("id"));
                auditTrail.set("creator", UserUtils.getUserId());
                auditTrail.set("createtime", TimeServiceHelper.now());
                auditTrail.set("modifier", UserUtils.getUserId());
                auditTrail.set("modifytime", TimeServiceHelper.now());
                auditTrail.set("aggoprt", AggOprtEnum.SKIP.getSign());
                auditTrail.set("dseq", 2);
                auditTrail.set("membersource", MemberSourceEnum.PRESET.getIndex());
                auditTrail.set("status", "C");
                auditTrail.set("enable", "0");
                
                SaveServiceHelper.save(new DynamicObject[] {auditTrail});
                this.getView().showSuccessNotification("upgrade okk.");
            } catch (Exception e) {
                log.error(e.getMessage());
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
            // Runs after the relational save but still inside the transaction scope. Drop then
            // create makes the OLAP member match the recreated row.
            if ("4".equals(model.getString("reporttype"))) {
                OlapServiceHelper.dropDimensionMember(model.getString("number"),
                        SysDimensionEnum.AuditTrail.getNumber(),
                        "BudgetOccupation");
                OlapServiceHelper.createMember(model.getString("number"),
                        SysDimensionEnum.AuditTrail.getNumber(),
                        "BudgetOccupation");
            }
        }
    }
    
    /**
     * Returns the model's AuditTrail root member with id and dimension, or null when queryOne
     * finds none.
     */
    private DynamicObject getAuditTrailRoot(Long modelId) {
        QFilter qfs = new QFilter("model","=",modelId);
        qfs.and(new QFilter("number","=",SysDimensionEnum.AuditTrail.getNumber()));
        DynamicObject auditTrailRoot = QueryServiceHelper
            .queryOne("epm_audittrialmembertree"
                    ,"model,id,dimension",qfs.toArray());
        return auditTrailRoot;
    }
    
    /**
     * Most keys only call beginMessage, deferring the work to clientCallBack. The members,
     * user-clear, test-API, data-lock check and _l check keys act at once, and the data-lock and
     * rule-case upgrade keys open a confirmation handled in confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch( key ) {
            case "members":
                this.selectMembers();
                break;
            case BTN_BUILD_DATA:
                beginMessage(ResManager.loadKDString("构建数据", "RuleAggregatePlugin_13", "epm-eb-formplugin", new Object[0]), key);
                break;
            case SYNC_BUDGET_OCCUPATION:
                beginMessage(ResManager.loadKDString("同步当前选择体系的在途占用预算成员", "RuleAggregatePlugin_22", "epm-eb-formplugin", new Object[0]), key);
                break;
            case BTN_UPCONTROLRECORD:
                beginMessage(ResManager.loadKDString("控制记录升级", "RuleAggregatePlugin_24", "epm-eb-formplugin", new Object[0]), key);
                break;
            case BTN_OLAP2SHREK:
                beginMessage(ResManager.loadKDString("关系库数据同步多维数据库", "RuleAggregatePlugin_25", "epm-eb-formplugin", new Object[0]), key);
                break;
            case BTN_ADJDATARESTORE:
            	beginMessage(ResManager.loadKDString("调整调剂单数据修复", "RuleAggregatePlugin_27", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_UPREPORTSTATUS:
                beginMessage(ResManager.loadKDString("数据升级-报表编制实例状态", "RuleAggregatePlugin_27", "epm-eb-formplugin", new Object[0]), key);
                break;
            case CLEARUSERSELECT:
                this.clearuserselect();
                break;
            case BTN_UPGRADEREPORTPROCESS:
                beginMessage(ResManager.loadKDString("数据升级-新报表实例", "RuleAggregatePlugin_27", "epm-eb-formplugin", new Object[0]), key);
                break;
            case BTN_DELETEREPEATRPT:
                beginMessage(ResManager.loadKDString("删除重复的报表实例", "", "epm-eb-formplugin", new Object[0]), key);
                break;
            case BTN_UPDATEREPORTPROCESSSTATUS:
                beginMessage(ResManager.loadKDString("数据修复-报表实例状态", "RuleAggregatePlugin_27", "epm-eb-formplugin", new Object[0]), key);
                break;
            case BTN_UPDATEREPORTPROCESSDATA:
                beginMessage(ResManager.loadKDString("数据修复-报表实例与审批单状态核准", "RuleAggregatePlugin_27", "epm-eb-formplugin", new Object[0]), key);
                break;
            case "btntestapi":
            	testApi();
            	break;
            case BTN_MEMTEMPQOUTE:
            	beginMessage(ResManager.loadKDString("开始保存模板维度成员引用", "", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_CLEAR_REF:
            	beginMessage(ResManager.loadKDString("开始清除无效成员的属性引用关系", "", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_CHECK_SHREK:
            	beginMessage(ResManager.loadKDString("开始检查指定数据集的计算因子", "", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_UP_SHREK:
            	beginMessage(ResManager.loadKDString("开始更新指定数据集的计算因子", "", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_APPROVEBILL_REJECT:
            	beginMessage(ResManager.loadKDString("开始修复驳回状态审批单数据", "", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_LANGUAGE_UPGRADE:
            	beginMessage(ResManager.loadKDString("开始多语言升级", "", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_GETDATALOCK:
            	this.getDataLick();
            	break;
            case BTN_KUACUBE:
            	beginMessage(ResManager.loadKDString("跨Cube计算升级", "", "epm-eb-formplugin", new Object[0]), key);
            	break;
            case BTN_UPDATEDATALOCK:
            	// Confirmation with id btn_updatedatalock; confirmCallBack deletes this model's
            	// data-lock cases before upgrading.
            	this.getView().showConfirm(ResManager.loadKDString("升级数据锁定前会先清空新表中该体系的方案，请确认是否升级。", "DimensionRelationListPlugin_4", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_updatedatalock", this));
            	break;
            case BTN_UPDATERULECASE:
            	   this.getView().showConfirm(ResManager.loadKDString("升级规则方案前会先清空新表中该体系的方案，请确认是否升级。", "DimensionRelationListPlugin_4", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_updaterulecase", this));
                   break;
            case BTN_CHECK_L:
            	this.click_check_l();
            	break;
            default:
                break;
        }
    }
    
    
    /**
     * Opens the multi-select F8 member picker for the focused dimension row with many display
     * options turned on and permission checks off. The selection returns through the same callback
     * id as selectMembers, so updateMemberData stores it.
     */
    private void testApi() {
    	EntryGrid entry = this.getControl("entryentity");
        DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
        if( entryData == null ) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "DimensionRelationPlugin_7", "epm-eb-formplugin", new Object[0]));
            return ;
        }
        
        Long modelId = this.getBizModel().getLong("id");
        String modelNumber = this.getBizModel().getString("shownumber");
        Long busModelId = this.getBusModel() != null ? this.getBusModel().getLong("id") : 0L;
        String busModelNumber = this.getBusModel() != null ? this.getBusModel().getString("number") : null;
        Long datasetId = this.getDataset() != null ? this.getDataset().getLong("id") : 0L;
        String datasetNumber = this.getDataset() != null ? this.getDataset().getString("number"): null;
        Long dimensionId = entryData.getLong("dimid");
        String dimensionNumber = entryData.getString("dimnumber");
        
        Map<String, Set<Long>> members = this.getMemberIds();
        
        // The dimension is looked up by the row's dimid, and the current picks for the row's
        // dimnumber are passed as preselected ids.
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(dimensionId));
        f8Param.setBusModelId(busModelId);
        f8Param.setDatasetId(datasetId);
        f8Param.setVerifyPermission(false);
        f8Param.setSelectIds(members.get(dimensionNumber));
        f8Param.setEnableView(true);
        f8Param.setShowVariable(true);
        f8Param.setShowAnalyseMember(true);
        f8Param.setHideDecompose(false);
        f8Param.setShowDebitAndCredit(true);
        f8Param.setShowDisable(true);
        f8Param.setLockRangeSelect(true);
        f8Param.setMustSelected(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_BACK_SELECTMEMBERS);
        NewF7Utils.openF8(this.getView(), f8Param, closeCallBack);
        
    }
    
    /**
     * 验证或更新体系下所有维度成员的计算因子
     * @param autoUpdate 是否自动更新
     */
	private void checkAndUpShrek(boolean autoUpdate) {
		// Checks member calculation factors of every dimension of the chosen dataset, or of the
		// whole model, and repairs them when autoUpdate is true. Problems are collected and shown
		// as JSON; otherwise a success notice appears.
		DynamicObject modelObj = this.getBizModel();
		if( modelObj == null ) {
			this.getView().showMessage("please select a model.");
			return ;
		}
		DynamicObject busModel = this.getBusModel();
		if( busModel == null) {
		    this.getView().showMessage("please select a business model.");
		    return ;
		}
		
		// Passes true so the helper can be created. Because the field is cached, an already set
		// helper is returned as is.
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper(true);
		if( ! modelCacheHelper.getModelobj().isModelByEB() ) {
			DynamicObject dataset = this.getDataset();
			if( dataset == null ) {
				this.getView().showMessage("please select a dataset.");
				return ;
			}
		}
		// With no dataset the id is 0. For non-EB models the check above has already required a
		// dataset.
		Long datasetId = this.getDataset() != null ? this.getDataset().getLong("id") : 0L;
		Map<String, Set<String>> members = this.getMembers();
		DynamicObject dataset = DatasetServiceHelper.loadDatasets(datasetId);
		List<Dataset> datasets = Collections.singletonList(Dataset.of(dataset));
		// Dimension numbers come from the dataset when the id is non-null, otherwise from the
		// whole model.
		String[] dimNumbers = IDUtils.isNotNull(datasetId) 
				? modelCacheHelper.getDimensionNums(datasetId)
				: modelCacheHelper.getDimensionNums();
		
		Map<String, Map<String, Set<String>>> errors = Maps.newLinkedHashMapWithExpectedSize(dimNumbers.length);
		Map<String, Set<String>> dimErrors = null;
		ShrekMember member = new ShrekMember();
		Set<String> tmpNums = null;
		Set<String> memberNums = null;
		ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
		for( String dimNumber : dimNumbers ) {
			tmpNums = members.get(dimNumber);
			// With no picks for a dimension, null is passed instead of an empty set.
			memberNums = tmpNums != null && !tmpNums.isEmpty() ? tmpNums : null;
			dimErrors = member.verifyMemberFactors(modelCacheHelper,datasets, dimNumber, memberNums,autoUpdate,config);
			// 存在不合法的kpi-base
			if( dimErrors != null && !dimErrors.isEmpty() ) {
				Map<String, Set<String>> dimData = null;
				Set<String> factors = null;
				// Regroups the results by the returned key and then by dimension number. The
				// linked maps keep first-seen order, and keys with empty factor sets are skipped.
				for( Map.Entry<String, Set<String>> _entry : dimErrors.entrySet()) {
					factors = _entry.getValue();
					if( factors == null || factors.isEmpty() ) {
						continue ;
					}
					dimData = errors.computeIfAbsent(_entry.getKey(),f -> Maps.newLinkedHashMap());
					dimData.put(dimNumber, factors);
				}
			}
		}
		// 输出错误
		if( ! errors.isEmpty() ) {
			// The title says some dimension members have incorrect calculation factors; the body
			// is errors rendered as JSON.
			String title = ResManager.loadKDString("维度成员存在不正确的计算因子", "RuleAggregatePlugin_0", "epm-eb-formplugin", new Object[0]);
			this.getView().showMessage(title, JSON.toJSONString(errors), MessageTypes.Default);
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("检查完成，维度成员计算因子正确", "RuleAggregatePlugin_1", "epm-eb-formplugin", new Object[0]));
		}
	}
	
	/**
	 * For the selected model, resets each UNDERWAY report process that setReportProcessData marks:
	 * its approve bill is missing, absent from this model's bills, or in status "C".
	 */
	private void updateApproveBillReject() {
		DynamicObject model = this.getBizModel();
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "", "", new Object[0]));
			return;
		}
		Long modelId = model.getLong("id");
		QFilter qFilter = new QFilter("modelid", "=", modelId);
		// Builds an id-to-status map of the model's bills so each process is checked without
		// another query.
		DynamicObjectCollection approvebill = QueryServiceHelper.query("eb_approvebill", "id,billstatus", qFilter.toArray());
		Map<Long, String> approvebillMap = new HashMap<>(16);
		approvebill.forEach(e -> {
			approvebillMap.put(e.getLong("id"), e.getString("billstatus"));
		});
		
		// Reassigning qFilter starts a new filter for report processes; the bill filter above is
		// no longer used.
		qFilter = new QFilter("model", "=", modelId);
		qFilter.and("status", "=", BgTaskStateEnum.UNDERWAY.getNumber());
		DynamicObjectCollection reportprocess = QueryServiceHelper.query("eb_reportprocess", "id,status,submituser,approvebill,submitdate,submitentity,modifier", qFilter.toArray());
		
		// The parameter order here is status, submit entity, submit date, submit user, approve
		// bill, id, the same order setReportProcessData fills.
		String updateSql = "update t_eb_reportprocess set fstatus = ?, fsubmitentity = ?, fsubmitdate = ?, fsubmituser = ?, fapprovebill = ? where fid = ?";
		List<Object[]> reportProcessObjs = new ArrayList<>(16);
		for (DynamicObject dynamicObject : reportprocess) {
			Object[] obj = this.setReportProcessData(approvebillMap, dynamicObject);
			if (obj != null) {
				reportProcessObjs.add(obj);
			}
		}
		if (CollectionUtils.isNotEmpty(reportProcessObjs)) {
			// Wraps the batch in the current or a new transaction. Any Throwable marks rollback
			// and becomes a KDBizException, and then the completion tip is not reached.
			try (TXHandle tx = TX.required();) {
				try {
					DB.executeBatch(DBRoute.of("epm"), updateSql, reportProcessObjs);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
		}
		
		this.getView().showTipNotification(ResManager.loadKDString("修复完成", "", "", new Object[0]));
	}
	
	/**
	 * Returns an update row or null. Only status "3" can qualify. The status becomes UNPREPARED
	 * when modifier is 0, otherwise TEMPSAVE; the submit entity, user and bill are zeroed and the
	 * date set to null.
	 */
	private Object[] setReportProcessData(Map<Long, String> approvebillMap, DynamicObject reporProcess) {
		Object[] obj = new Object[6];
		Long id = reporProcess.getLong("id");
		Long modifier = reporProcess.getLong("modifier");
		String status = reporProcess.getString("status");
		Long approvebillId = reporProcess.getLong("approvebill");
		
		// For example, status "3" with approvebill 55 absent from the model's map qualifies;
		// status "3" with bill 55 mapped to "B" does not.
		if ("3".equals(status)) {
			boolean needUpdate = false;
			
			if (IDUtils.isNull(approvebillId)) {
				needUpdate = true;
			} else {
				if (approvebillMap.containsKey(approvebillId)) {
					if ("C".equals(approvebillMap.get(approvebillId))) {
						needUpdate = true;
					}
				} else {
					needUpdate = true;					
				}
			}
			if (needUpdate) {
				// A process never modified (modifier 0) goes back to UNPREPARED rather than
				// TEMPSAVE.
				obj[0] = modifier == 0L ? BgTaskStateEnum.UNPREPARED.getNumber() : BgTaskStateEnum.TEMPSAVE.getNumber();
				obj[1] = 0;
				obj[2] = null;
				obj[3] = 0;
				obj[4] = 0;
				obj[5] = id;
				
				return obj;
			}
		}
		
		return null;
	}
	
	/**
	 * Requires a user selection, clears that user's saved selections through UserSelectUtils, and
	 * reports the count it returns.
	 */
	private void clearuserselect() {
		Object bos_user = this.getModel().getValue("bos_user");
		if (bos_user == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择人员", "", "", new Object[0]));
			return;
		}
		Long userId = ((DynamicObject)bos_user).getLong("id");
		int i = UserSelectUtils.clearUserSelect(userId);
		this.getView().showSuccessNotification(ResManager.loadResFormat("清除完成,共清除%1条数据", "", "", new Object[]{i}));
	}
    
	/**
	 * Toggles only the build-data button. clientCallBack calls it with true after every callback.
	 */
	private void enableOrdisable(boolean isEnable) {
		if (isEnable) {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{BTN_BUILD_DATA});
		} else {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{BTN_BUILD_DATA});
		}
	}
	
    /**
     * Routes by the F7 field's property name. Only busmodel and dataset narrow their lists; model
     * and datasource use empty hooks.
     */
    @Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch( key ) {
			case "model" :
				this.beforeF7Select_model(e);
				break;
			case "dataset" :
				this.beforeF7select_dataset(e);
				break;
			case "busmodel" :
				this.beforeF7select_busmodel(e);
				break;
			case DB_DATASOURCE:
				this.beforeF7select_datasource(e);
				break;
			default :
				break;
		}
	}
    
    /**
     * 体系过滤
     * @param e
     */
	protected void beforeF7Select_model(BeforeF7SelectEvent e) {
		
	}
	
	/**
	 * Limits business models to the selected model. With no model the filter compares against 0.
	 */
	protected void beforeF7select_busmodel(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit)e.getSource()).getQFilters();
		if( filters == null ) {
			filters = new ArrayList<QFilter>(16);
		}
		filters.add(new QFilter("model","=",this.getBizModel() == null ? 0L : this.getBizModel().getLong("id")));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}
	
	/**
	 * Limits datasets to both the selected model and the selected business model, with 0 for
	 * whichever is unset.
	 */
	protected void beforeF7select_dataset(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit)e.getSource()).getQFilters();
		if( filters == null ) {
			filters = new ArrayList<QFilter>(16);
		}
		filters.add(new QFilter("model","=",this.getBizModel() == null ? 0L : this.getBizModel().getLong("id")));
		filters.add(new QFilter("businessmodel","=",this.getBusModel() == null ? 0L : this.getBusModel().getLong("id")));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}
	
	/**
	 * 数据库过滤
	 * @param e
	 */
	protected void beforeF7select_datasource(BeforeF7SelectEvent e) {
		
	}
	
	/**
	 * Keeps the fields consistent. A model change clears business model, dataset and the dimension
	 * grid and rebuilds the cache helper, and an EB model loads its dimensions at once. A
	 * business-model change clears the dataset and grid. A dataset change reloads the grid.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if( "model".equals(propName) ) {
			this.getModel().setValue("busmodel", (Object)null);
			this.getModel().setValue("dataset", (Object)null);
			this.clearDimension();
			DynamicObject model = this.getBizModel();
			if( model != null ) {
				modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(model.getLong("id")));
			    if( modelCacheHelper.getModelobj().isModelByEB() ) {
			       this.loadDimension(model,null);
			    }
			}
		} else if("busmodel".equals(propName)) {
			this.getModel().setValue("dataset", (Object)null);
			this.clearDimension();
		} else if("dataset".equals(propName) ) {
			DynamicObject model = this.getBizModel();
			DynamicObject dataset = (DynamicObject)this.getModel().getValue("dataset");
			this.loadDimension(model,dataset);
		} else if( "members".equals(propName) ) {
			ChangeData[] datas = e.getChangeSet();
			if( datas != null && datas.length > 0 ) {
				// When the members text is cleared by hand, the stored JSON in data is cleared as
				// well, so getMembers and getMemberIds stop returning stale picks.
				if( datas[0].getNewValue() == null  || "".equals(datas[0].getNewValue()) ) {
					this.updateMemberData(null);
				}
			}
		}
	}

	/**
	 * 清空数据
	 */
	protected void clearDimension() {
		// Removes every grid row, together with each row's member data.
		IDataModel dataModel = this.getModel();
		dataModel.deleteEntryData("entryentity");
	}
	
	/**
	 *  模型变更时加载模型维度
	 *
	 * @param model 模型
	 * @param dataset 数据集
	 */
	protected void loadDimension(DynamicObject model,DynamicObject dataset) {
		// Rebuilds the grid: one row per dimension of the model, narrowed to the dataset's
		// dimensions when a dataset is given. Non-EB models need a dataset before any rows appear.
		IDataModel dataModel = this.getModel();
		dataModel.deleteEntryData("entryentity");
		// Clearing first means an early return leaves an empty grid rather than the previous
		// model's rows.
		if( model == null || (!BizModel.isEBByModel(model) && dataset == null) ) {
			return ;
		}
		// Page-cache key KEY_MODEL_ID records which model the rows belong to.
		this.getPageCache().put("KEY_MODEL_ID", model.getString("id"));
		List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(Long.valueOf(model.getLong("id")));
		List<Dimension> refDims = null;
		if( dataset == null ) {
			refDims = dimensions;
		} else {
			// getRefDim1 narrows the full dimension list to those the dataset uses. A null result
			// leaves the grid empty.
			refDims = DatasetServiceHelper.getRefDim1(dataset.getLong("id"), dimensions);
		}
		if( refDims == null ) {
			return ;
		}
		this.cacheDimension(refDims);
		Dimension dimension = null;
		// Creates all rows in one call; rows[i] receives the i-th dimension's id, name and number.
		int[] rows = dataModel.batchCreateNewEntryRow("entryentity", refDims.size());
		int i = 0,in = rows.length;
		for( ; i< in ; i++) {
			dimension = refDims.get(i);
			dataModel.setValue("dimid", dimension.getId(), rows[i]);
			dataModel.setValue("dimname", dimension.getName(), rows[i]);
			dataModel.setValue("dimnumber", dimension.getNumber(), rows[i]);
		}
	}
	
	/**
	 *  缓存维度
	 * 
	 * @param dimensions 维度集合
	 */
	protected void cacheDimension(List<Dimension> dimensions) {
		// Stores a number-to-id map as JSON in the page cache under CACHE_DIMENSION. For example,
		// dimensions Entity id 10 and Account id 20 give {"Entity":10,"Account":20}. Empty input
		// stores nothing.
		if( dimensions == null || dimensions.isEmpty() ) {
			return ;
		}
		Map<String,Long> dimensionMap = new HashMap<String,Long>(16);
		for( Dimension dimension : dimensions) {
			dimensionMap.put(dimension.getNumber(), dimension.getId());
		}
		this.getPageCache().put(CACHE_DIMENSION, SerializationUtils.toJsonString(dimensionMap));
	}
	
	/**
	 * Returns the model field's value, or null when none is selected.
	 */
	protected DynamicObject getBizModel() {
		return (DynamicObject)this.getModel().getValue("model");
	}
	
	protected DynamicObject getBusModel() {
		return (DynamicObject)this.getModel().getValue("busmodel");
	}
	
	protected DynamicObject getDataset() {
		return (DynamicObject)this.getModel().getValue("dataset");
	}
	
	protected DynamicObject getDataSource() {
		return (DynamicObject)this.getModel().getValue(DB_DATASOURCE);
	}
	/**
	 * 维度成员选择
	 */
	protected void selectMembers() {
	    // Opens the multi-select member F7 for the focused dimension row, preselecting the ids
	    // already stored on that row. Rows exist only after loadDimension ran for a selected
	    // model, which is what getBizModel() relies on here.
	    EntryGrid entry = this.getControl("entryentity");
        DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
        if( entryData == null ) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "DimensionRelationPlugin_7", "epm-eb-formplugin", new Object[0]));
            return ;
        }
        
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_BACK_SELECTMEMBERS);
        
        Long modelId = this.getBizModel().getLong("id");
        Long busModelId = this.getBusModel() != null ? this.getBusModel().getLong("id") : 0L;
        Long datasetId = this.getDataset() != null ? this.getDataset().getLong("id") : 0L;
        Long dimensionId = entryData.getLong("dimid");
        String dimensionNumber = entryData.getString("dimnumber");
        
        Map<String, Set<Long>> members = this.getMemberIds();
        
        // Unlike testApi, the dimension is looked up by model id and dimension number.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId,dimensionNumber));
        f7Param.setBusModelId(busModelId);
        f7Param.setDatasetId(datasetId);
        f7Param.setHideDecompose(false);
        f7Param.setSelectIds(members.get(dimensionNumber));
        // The view option is enabled only for the ChangeType dimension.
        if( SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
        	f7Param.setEnableView(true);
        }
        f7Param.setVerifyPermission(false);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
	}
	
	/**
	 * A null return means the picker was cancelled. Only the selectmembers action id updates the
	 * grid.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if( e.getReturnData() == null ) { // 取消操作
			return ;
		}
		if( CLOSE_BACK_SELECTMEMBERS.equals(e.getActionId()) ) {
			this.updateMemberData(e.getReturnData());
		}
	}
	
	/**
	 * For a List of picked members, stores their id, number and name as JSON in data and their
	 * names as display text in members on the focused row. Any other input, including null, clears
	 * both.
	 */
	protected void updateMemberData(Object obj) {
		String data = null,memberShow = null;
		if( obj instanceof List ) {
			List<Member> members = (List<Member>)obj;
			EntryGrid entry = this.getControl("entryentity");
	        DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", entry.getEntryState().getFocusRow());
	        String dimNumber = entryData.getString("dimnumber");
	        
	        kd.epm.eb.common.cache.impl.Dimension dimension = this.getModelCacheHelper().getDimension(dimNumber);
	        List<kd.epm.eb.common.cache.impl.Member> _members = new ArrayList<kd.epm.eb.common.cache.impl.Member>(members.size());
	        kd.epm.eb.common.cache.impl.Member _member = null,clone = null;
	        StringBuilder name = new StringBuilder();
			for( Member member : members ) {
				// Prefers the cached dimension's member so stored numbers and names match the
				// model cache, and falls back to the picker's values when the id is not in the
				// cache.
				_member = dimension.getMember(member.getId());
				clone = new kd.epm.eb.common.cache.impl.Member();
				if( _member != null ) {
					clone.setId(_member.getId());
					clone.setNumber(_member.getNumber());
					clone.setName(_member.getName());
				} else {
					clone.setId(member.getId());
					clone.setNumber(member.getNumber());
					clone.setName(member.getName());
				}
				_members.add(clone);
				name.append(clone.getName()).append(", ");
			}
			// Trims the final ", ". For example, "A, B, " becomes "A, B". With no members the text
			// stays empty.
			if( name.length() > 2 ) {
				name.setLength(name.length() - 2);
			}
			data = JSON.toJSONString(_members);
			memberShow = name.toString();
		}
		// Writes to the row focused now, which is assumed to be the row the picker was opened
		// from.
		EntryGrid entry = this.getControl("entryentity");
		int rowIndex = entry.getEntryState().getFocusRow();
		getModel().setValue("data", data, rowIndex);
		getModel().setValue("members", memberShow, rowIndex);
		this.getView().updateView("entryentity");
 	}
	
	/**
	 * Returns false if any grid row has no stored member JSON, showing a tip for each such row.
	 */
	protected boolean verify() {
		boolean re = true;
		DynamicObjectCollection dimensions = this.getModel().getEntryEntity("entryentity");
		if( dimensions != null ) {
			String json = null;
			for( DynamicObject dimension : dimensions ) {
				json = dimension.getString("data");
				if( kd.bos.util.StringUtils.isEmpty(json) ) {
					re = false;
					this.getView().showTipNotification(ResManager.loadResFormat("请选择%1维度的维度成员", "RuleAggregatePlugin_2_repair", "epm-eb-formplugin", new Object[]{dimension.getString("dimname")}));
				}
			}
		}
		return re;
	}
	
	/**
	 * 获取entryentity分录 维度、维度成员关系
	 * @return key是维度，value是成员数据集合
	 */
	protected Map<String,Set<String>> getMembers() {
		// Gives every grid dimension an entry, even one with no picks, which yields an empty set.
		// buildData and checkAndUpShrek treat an empty set as no restriction. Rows sharing a
		// dimension number overwrite one another.
		Map<String,Set<String>> memberMap = new HashMap<String,Set<String>>(32);
		Set<String> memberSet = null;
		String json = null;
		DynamicObjectCollection dimensions = this.getModel().getEntryEntity("entryentity");
		if( dimensions != null ) {
			for( DynamicObject dimension : dimensions ) {
				memberSet = new HashSet<String>(16);
				memberMap.put(dimension.getString("dimnumber"), memberSet);
				json = dimension.getString("data");
				if( kd.bos.util.StringUtils.isNotEmpty(json) ) {
					List<Map<String,Object>> members = (List<Map<String,Object>>) JSON.parse(json);
					for( Map<String,Object> member : members ) {
						memberSet.add((String)member.get("number"));
					}
				}
			}
		}
		return memberMap;
	}
	
	/**
	 * Same as getMembers, but collects member ids converted with IDUtils.toLong. The pickers use
	 * them as preselected ids.
	 */
	protected Map<String,Set<Long>> getMemberIds() {
		Map<String,Set<Long>> memberMap = new HashMap<String,Set<Long>>(16);
		Set<Long> memberSet = null;
		String json = null;
		DynamicObjectCollection dimensions = this.getModel().getEntryEntity("entryentity");
		if( dimensions != null ) {
			for( DynamicObject dimension : dimensions ) {
				memberSet = new HashSet<Long>(16);
				memberMap.put(dimension.getString("dimnumber"), memberSet);
				json = dimension.getString("data");
				if( kd.bos.util.StringUtils.isNotEmpty(json) ) {
					List<Map<String,Object>> members = (List<Map<String,Object>>) JSON.parse(json);
					for( Map<String,Object> member : members ) {
						memberSet.add(IDUtils.toLong(member.get("id")));
					}
				}
			}
		}
		return memberMap;
	}
	
	/**
	 * 清除文本类成员属性中被引用的成员不存在的属性数据
	 */
	protected void clearMemberPropertyRef() {
        // Delegates the clearing to CustomPropertyUtils and then shows completion; any exception
        // propagates to clientCallBack.
        CustomPropertyUtils.clearErrorPropertyByRef();
        this.getView().showSuccessNotification(ResManager.loadKDString("无效关系清除完成", "", "epm-eb-formplugin", new Object[0]));
    }
	
	/**
	 * 构建数据
	 */
    protected void buildData() {
        // Fills a cube with random sample data. For every leaf entity × leaf account pair that
        // passes the grid filters, one BuildData task is queued; each task fills the remaining
        // dimensions from the grid picks and saves random values through the Shrek save helpers.
        DynamicObject model = this.getBizModel();
        DynamicObject dataset = this.getDataset();
        Map<String, Set<String>> membersMap = this.getMembers();
        if (model == null || membersMap == null) {
            return;
        }
        // Non-EB models need a dataset, because cells and saves are scoped by dataset id.
        boolean isEb = this.getModelCacheHelper().getModelobj().isModelByEB();
        if (!isEb && dataset == null) {
            return;
        }
        
        // 获取维度以及维度索引
        kd.epm.eb.common.cache.impl.Dimension orgUnitDim = this.getModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());
        kd.epm.eb.common.cache.impl.Dimension accountDim = this.getModelCacheHelper().getDimension(SysDimensionEnum.Account.getNumber());
        // Only leaf members are iterated, so the picks for Entity and Account are widened to their
        // leaves below before comparing.
        List<kd.epm.eb.common.cache.impl.Member> orgUnits = orgUnitDim.getLeafMembers();
        List<kd.epm.eb.common.cache.impl.Member> accounts = accountDim.getLeafMembers();
        
        Map<String, Integer> dimIndexMap = null;
        int dimensionSize = 0;
        Long datasetId = 0L;
        // The index map and dimension count come from the dataset when one is chosen, otherwise
        // from the whole model. They fix each dimension's slot in the cell arrays.
        if (dataset != null) {
            dimIndexMap = this.getModelCacheHelper().getDimIndexMap(Long.valueOf(dataset.getLong("id")),false);
            datasetId = dataset.getLong("id");
            dimensionSize = this.getModelCacheHelper().getDimensionList(datasetId).size();
        } else {
            dimIndexMap = this.getModelCacheHelper().getDimIndexMap(false);
            dimensionSize = this.getModelCacheHelper().getDimensionList().size();
        }
        // These lookups unbox, so Entity and Account must be in the index map; if either is
        // missing, unboxing the null throws.
        int orgIndex = dimIndexMap.get(SysDimensionEnum.Entity.getNumber()),
                accIndex = dimIndexMap.get(SysDimensionEnum.Account.getNumber());

        // An empty or null leaf set means no filter, so every leaf is kept.
        Set<String> orgFilter = orgUnitDim.getLeaf(membersMap.get(SysDimensionEnum.Entity.getNumber())),
                accFilter = accountDim.getLeaf(membersMap.get(SysDimensionEnum.Account.getNumber()));
        
        kd.epm.eb.common.cache.impl.Member orgUnit = null, account = null;
        int in = orgUnits.size(), jn = 0, i = 0, j = 0;
        
        // The context is captured on the request thread and restored inside each task, so pool
        // threads run under the same request context and trace id.
        RequestContext context = RequestContextCreator.createForThreadPool();
        String traceId = RequestContext.get().getTraceId();
        // 分组构建数据
        ExecutorService es = new EBThreadPoolExecutor(2, 4, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Example: 3 entities and 4 accounts that all pass give 12 tasks.
        List<BuildData> tasks = new LinkedList<BuildData>();
        for (i = 0; i < in; i++) {
            orgUnit = orgUnits.get(i);
            // 组织过滤
            if (orgFilter != null && orgFilter.size() > 0 && !orgFilter.contains(orgUnit.getNumber())) {
                continue;
            }
            jn = accounts.size();
            for (j = 0; j < jn; j++) {
                account = accounts.get(j);
                // 科目过滤
                if (accFilter != null && accFilter.size() > 0 && !accFilter.contains(account.getNumber())) {
                    continue;
                }
                // For non-EB models, an account must belong to the chosen dataset; accounts with
                // no dataset id are skipped.
                if (!isEb) {
                    // 数据集单过滤
                    if (account.getDatasetId() == null || account.getDatasetId().compareTo(datasetId) != 0) {
                        continue;
                    }
                }

                // Only the entity and account slots are filled; the other slots stay null.
                // BuildData reads just these two slots from the cell.
                String[] memberNums = new String[dimensionSize];
                memberNums[orgIndex] = orgUnit.getNumber();
                memberNums[accIndex] = account.getNumber();
                IKDCell cell = new KDCell(KDCellMeta.of(memberNums));
                tasks.add(new BuildData(datasetId, cell, membersMap, this.getModelCacheHelper(), context, traceId));
            }
        }
        for (BuildData data : tasks) {
            es.submit(data);
        }
        // shutdown stops new submissions and lets queued tasks run but does not wait for them, so
        // the message below appears while building may still be in progress.
        es.shutdown();

        this.getView().showMessage("end build data.");
    }
	
    /**
     * One unit of buildData work: one entity/account cell expanded over the member ranges of every
     * dimension and saved with random values.
     */
    static class BuildData implements Runnable {
        private Long datasetId;
        private IKDCell cell;
        private Map<String, Set<String>> membersMap;
        private IModelCacheHelper cacheHelper;
        /**
         * Optional latch, set through setCount. When present, run counts it down once the task
         * ends, whatever the outcome.
         */
        private CountDownLatch count = null;
        private RequestContext context;
        private String traceId;

        /**
         * @param count the count to set
         */
        public void setCount(CountDownLatch count) {
            this.count = count;
        }

        /**
         * construction
         *
         * @param datasetId
         * @param cell
         * @param membersMap
         * @param cacheHelper
         */
        public BuildData(Long datasetId, IKDCell cell, Map<String, Set<String>> membersMap,
                IModelCacheHelper cacheHelper, RequestContext context, String traceId) {
            this.datasetId = datasetId;
            this.cell = cell;
            this.membersMap = membersMap;
            this.cacheHelper = cacheHelper;
            this.context = context;
            this.traceId = traceId;
        }

        /**
         * Logs start and end lines with the task's identity, and in finally releases the latch if
         * one was set, so a waiter is released even when build throws.
         */
        @Override
        public void run() {
            String threadId = this.toString();
            LogStats stats = new LogStats("budget-data-log : ");
            stats.addInfo("begin-save-data. " + threadId);
            try {
                this.build(stats);
            } finally {
                if (count != null) {
                    count.countDown();
                }
                stats.addInfo("end-save-data." + threadId);
                log.info(stats.toString());
            }
        }

        /**
         * Restores the request context, computes each dimension's member range, and stops with no
         * save when any dimension's range is empty. Otherwise it opens a Shrek save for the
         * dataset or the EB model and adds one random value for each member array that dimMembers
         * yields.
         */
        protected void build(LogStats stats) {
            // Must run before any cache or service call, because pool threads do not otherwise
            // carry the request context.
            RequestContextCreator.restoreForThreadPool(context);

            List<kd.epm.eb.common.cache.impl.Dimension> dimensions = IDUtils.isNotNull(datasetId)
                    ? cacheHelper.getDimensionList(datasetId)
                    : cacheHelper.getDimensionList();
            String[] dimensionNum = IDUtils.isNotNull(datasetId) ? cacheHelper.getDimensionNums(datasetId)
                    : cacheHelper.getDimensionNums();
            Map<String, Integer> dimIndexMap = IDUtils.isNotNull(datasetId) ? cacheHelper.getDimIndexMap(datasetId,false)
                    : cacheHelper.getDimIndexMap(false);
            int i = 0, in = 0;
            kd.epm.eb.common.cache.impl.Dimension dimension = null;
            Set<String> members = null;
            boolean check = true;
            DimMembers dimMembers = new DimMembers();
            for (i = 0, in = dimensions.size(); i < in; i++) {
                dimension = dimensions.get(i);
                // An empty range ends the loop with check false and logs which dimension caused
                // it. This also happens when a business whitelist removes every member.
                members = filter(dimension,dimIndexMap);
                if( members == null || members.isEmpty() ) {
                    check = false;
                    stats.addInfo("members is null." + dimension.getNumber());
                    break;
                }
                dimMembers.addMembers(dimension.getNumber(), new ArrayList<String>(members));
            }
            // One generator per task. Values cover only the sample data being built.
            SecureRandom random = new SecureRandom();
            if( check ) {
                // 模拟数据,随机数
                int dataSize = 0;
                // nextDouble is in [0,1), so value = r·99 + 1 lies in [1,100), and rounding to 2
                // places HALF_UP can reach 100.00. For example, r = 0.123456 gives 13.222144,
                // stored as 13.22.
                float Max = 100,Min = 1;
              	// Default id codes for the save, with this request's traceId added so the save can
              	// be tied back to the click.
              	Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(stats);
              	shrekProperties.put("traceId",traceId);
                IShrekSave save = null;
                try {
                    // A non-null dataset id saves through the dataset-scoped helper; otherwise the
                    // EB helper saves across the model's dimensions.
                    if (IDUtils.isNotNull(datasetId)) {
                        save = ShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(),
                                Dataset.of(DatasetServiceHelper.loadDatasets(datasetId)),
                                dimensionNum,
                                shrekProperties);
                    } else {
                        save = EbShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(), dimensionNum,
                                shrekProperties);
                    }
                    // The number of values added is counted and logged once saving finishes.
                    while (dimMembers.hasNext()) {
                        String[] member = dimMembers.next();
                        BigDecimal value = BigDecimal.valueOf(random.nextDouble() * (Max - Min) + Min);
                        value = value.setScale(2, RoundingMode.HALF_UP);
                        save.add(member,value);
                        dataSize++;
                    }
                } finally {
                    // Closing the save in finally closes it on both success and failure.
                    if (save != null) {
                        save.close();
                    }
                }
                stats.addInfo("build Data Size = " + dataSize);
            }
        }

        /**
         * 针对限制性的维度进行过滤
         * @param dimension 维度
         * @param dimIndexMap 维度索引
         * @return 成员范围
         */
        protected Set<String> filter(kd.epm.eb.common.cache.impl.Dimension dimension,
                Map<String,Integer> dimIndexMap) {
            // Builds the member range for one dimension. Entity and Account get just this cell's
            // member. Other dimensions get the leaves of their grid picks, or every leaf member
            // when nothing was picked. The result then passes through the business whitelist.
            if( dimension == null ) {
                return null;
            }
            Set<String> filters = new HashSet<String>();
            // The member is read from the cell's own slot, at the index that buildData used when
            // it filled the cell.
            if( SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                filters.add(cell.getMeta().getNumber()[dimIndexMap.get(SysDimensionEnum.Entity.getNumber())]);
            } else if( SysDimensionEnum.Account.getNumber().equals(dimension.getNumber() )) {
                filters.add(cell.getMeta().getNumber()[dimIndexMap.get(SysDimensionEnum.Account.getNumber())]);
            } else {
                // A null or empty pick set means no restriction, so the dimension's full leaf set
                // is used.
                Set<String> _filters = membersMap.get(dimension.getNumber());
                if( _filters == null || _filters.isEmpty() ) {
                    filters = dimension.getLeafMembers().stream().map(member -> member.getNumber()).collect(Collectors.toSet());
                } else {
                    filters.addAll(dimension.getLeaf(_filters));
                }
            }
            return this.filter(dimension.getNumber(), filters);
        }
        
        /**
         * 业务限制
         * 
         * @param dimensionNumber
         * @param members
         * @return
         */
        protected Set<String> filter(String dimensionNumber, Set<String> members) {
        	// Narrows the set in place to the whitelist for Process, AuditTrail, InternalCompany
        	// and ChangeType. For example, Process leaves {IRpt, X} become {IRpt}. Other
        	// dimensions, and a null dimension number, pass through unchanged.
        	if( dimensionNumber == null ) {
        		return members;
        	}
        	switch( dimensionNumber ) {
        		case "Process":
        			members.retainAll(ProcessSet);
        			break;
        		case "AuditTrail" :
        			members.retainAll(AuditTrail);
        			break;
        		case "InternalCompany" :
        			members.retainAll(InternalCompany);
        			break;
        		case "ChangeType" :
        			members.retainAll(ChangeType);
        			break;
				default:
					break;
        	}
        	return members;
        }
    }

    /**
     * 控制记录升级
     */
    protected void upBgControlRecord() {
        // Dispatches the ControlRecordService updateRecord call with no arguments and shows
        // nothing afterwards.
        DispatchServiceHelper.invokeBizService("epm", "eb", "ControlRecordService", "updateRecord");
    }
    
    /**
     * 关系库数据同步到多维库
     */
    protected void olap2Shrek() {
    	// Requires a model and a data source; the dataset is optional and passed as null when
    	// unset. It dispatches the Olap2ShrekService updateData call with the three ids and shows
    	// a message once it returns.
    	DynamicObject modelObj = this.getBizModel();
		if( modelObj == null ) {
			this.getView().showMessage("no model");
			return ;
		}
		DynamicObject dataset = this.getDataset();
		DynamicObject dataSource = this.getDataSource();
		if( dataSource == null ) {
			this.getView().showMessage("no source");
			return ;
		}
		Long modelId = modelObj.getLong("id");
		Long datasetId = dataset != null ? dataset.getLong("id") : null;
		Long dataSourceId = dataSource.getLong("id");
		DispatchServiceHelper.invokeBizService("epm", 
				"eb", "Olap2ShrekService", "updateData",new Object[] {modelId,datasetId,dataSourceId});
		this.getView().showMessage("rolap2Shrek execute end.");
    }
    
    /**
     * For each _l table in L_INFO, compares its varchar and nvarchar columns with the same-named
     * columns of the base table and lists every "table@column" whose data types differ; otherwise
     * it shows a short completion notice.
     */
    protected void click_check_l() {
    	String[] tables = L_INFO.split(";");
    	if( tables == null || tables.length == 0) {
    		return ;
    	}
    	List<String> fieldNames = new ArrayList<String>();
    	List<FieldInfo> fields = null,fields_l = null;
    	for( String table_l_Name : tables ) {
    		if( !table_l_Name.endsWith("_l") ) {
    			continue ;
    		}
    		// Removes the two-character suffix. For example, t_eb_model_l maps to t_eb_model.
    		String tableName = table_l_Name.substring(0,table_l_Name.length() - 2);
    		fields_l = DB.getFieldInfo(BgBaseConstant.epm, table_l_Name);
    		fields = DB.getFieldInfo(BgBaseConstant.epm, tableName);
    		if( fields_l == null || fields == null ) {
    			continue ;
    		}
    		// Indexes base-table columns by name. Collectors.toMap throws IllegalStateException if
    		// two fields share a name.
    		Map<String,FieldInfo> fieldInfoMap = fields.stream().collect(Collectors.toMap(f -> f.getFieldName(), f -> f));
    		FieldInfo field = null;
    		for( FieldInfo _field_l : fields_l ) {
    			// Only varchar and nvarchar columns of the _l table are compared.
    			if( !kd.epm.eb.common.utils.StringUtils.equals(_field_l.getDataType(),"varchar") && !kd.epm.eb.common.utils.StringUtils.equals(_field_l.getDataType(),"nvarchar") ) {
    				continue ;
    			}
    			field = fieldInfoMap.get(_field_l.getFieldName());
    			// Columns missing from the base table are not reported; only same-named columns
    			// whose types differ are listed.
    			if( field != null && ! kd.epm.eb.common.utils.StringUtils.equals(field.getDataType(), _field_l.getDataType()) ) {
    				fieldNames.add(tableName + "@" + field.getFieldName());
    			}
    		}
    	}
    	if( ! fieldNames.isEmpty() ) {
    		this.getView().showMessage("check-field-l", kd.epm.eb.common.utils.StringUtils.join(fieldNames,","),MessageTypes.Default);
    	} else {
    		this.getView().showSuccessNotification("check-over.", 2000);
    	}
    }
}
