/*
 * Maps string service names to fully qualified implementation class names and hands out an
 * instance for a name on request. The table is filled once, in a static initializer that runs when
 * the class is first loaded. getService is the only reader. It looks the name up and throws a
 * RuntimeException with a localized message when the name is absent. Otherwise it passes the class
 * name to TypesContainer.getOrRegisterSingletonInstance and returns the result as a plain Object,
 * which callers must cast to the type they expect.
 */
package kd.epm.eb.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * EB 服务工厂调用入口
 */
public class ServiceFactory {
    /**
     * Key is the name a caller passes to getService; value is the class name given to
     * TypesContainer. The field is private and written only inside the static initializer, so the
     * set of keys is fixed once the class is loaded. The JVM's class-initialization rules make
     * those writes visible to every thread that later calls getService.
     */
    private static Map<String,String > serviceMap;
    static {
        // Keys are plain strings matched exactly and case-sensitively, so every caller must spell
        // a key exactly as it is written here. The class-name values are not checked in this
        // class, so a value that names no loadable class fails only when its key is first
        // requested, not at startup.
        serviceMap = new HashMap<>();
        serviceMap.put("IntegrationStartupCallbackService", "kd.epm.eb.service.IntegrationStartupCallbackServiceImpl");
        serviceMap.put("BgControlService","kd.epm.eb.service.BgControlServiceImpl");
        serviceMap.put("ExamineService","kd.epm.eb.service.ExamineServiceImpl");
        serviceMap.put("IBcmTemplateRefresh","kd.epm.eb.service.BcmTemplateRefresh");
        serviceMap.put("CalcService","kd.epm.eb.service.CalcServiceImpl");
        serviceMap.put("ITemplateMutexService","kd.epm.eb.service.template.TemplateMutexService");
        serviceMap.put("EPMPermissionService","kd.epm.eb.service.EPMPermissionServiceImpl");
        serviceMap.put("SyncMember","kd.epm.eb.service.sync.SyncMemberImpl");

        //olap
        serviceMap.put("OlapCheckService","kd.epm.eb.service.olap.OlapCheckServiceImpl");
        serviceMap.put("OlapService","kd.epm.eb.service.olap.OlapServiceImpl");
        serviceMap.put("OlapMemberService","kd.epm.eb.service.olap.OlapMemberServiceImpl");

        //api
        serviceMap.put("TPBudgetMemberBalanceApiService","kd.epm.eb.service.openapi.TPBudgetMemberBalanceApi");
        serviceMap.put("TPBudgetMemberOlapApiService","kd.epm.eb.service.openapi.TPBudgetMemberOlapApi");
        //模板导入
        serviceMap.put("TemplateExportAndImportService","kd.epm.eb.service.TemplateExportAndImportServiceImpl");//得到模板实体类以及模板配置
        // The value must match the package exactly as spelled. Here the package is adjuest, which
        // is a different package from the adjust used by other entries further down.
        serviceMap.put("IAdjustExternalInvokeService","kd.epm.eb.service.adjuest.AdjustExternalInvokeServiceImpl");
        serviceMap.put("ModelCacheService","kd.epm.eb.service.ModelCacheServiceImpl");

        serviceMap.put("MemberQuoteService","kd.epm.eb.service.memberQuote.MemberQuoteServiceImpl");
        serviceMap.put("TemplateExport","kd.epm.eb.service.template.TemplateExportImpl");
        serviceMap.put("OlapDataQueryService","kd.epm.eb.service.olap.OlapDataQueryServiceImpl");
        serviceMap.put("Olap2ShrekService","kd.epm.eb.service.olap.Olap2ShrekServiceImpl");

        serviceMap.put("BcmCacheUpdateService","kd.epm.eb.service.BcmCacheUpdateServiceImpl");
        serviceMap.put("ScriptUpdateService","kd.epm.eb.service.ScriptUpdateServiceImpl");

        serviceMap.put("IAddMemberService","kd.epm.eb.service.addMember.AddMemberServiceImpl");
        /**新模型同步服务（脚本算法等）**/
        serviceMap.put("SyncMemberMSService","kd.epm.eb.service.sync.SyncMemberMSServiceImpl");
        serviceMap.put("SyncBudgetDataMSService","kd.epm.eb.service.sync.SyncBudgetDataMSServiceImpl");
        serviceMap.put("SyncQueryDataMSService","kd.epm.eb.service.sync.SyncQueryDataMSServiceImpl");
        //预算引用算法
        serviceMap.put("SyncBgmBudgetDataMSService","kd.epm.eb.service.sync.SyncBgmBudgetDataMSServiceImpl");
        /**控制记录**/
        serviceMap.put("QueryControlRecordService","kd.epm.eb.service.control.QueryControlRecordImpl");

        /*****业务规则执行服务**********/
        serviceMap.put("RuleExecutionService", "kd.epm.eb.business.bizrule.RuleExecutionService");
        // Values are not limited to service packages. This entry points into kd.epm.eb.olap.impl,
        // and other entries point into business or formplugin packages. All of them are resolved
        // the same way, purely by class name.
        serviceMap.put("RuleCacheService", "kd.epm.eb.olap.impl.bizrule.RuleCacheService");


        // OpenAPI
        serviceMap.put("MemberService", "kd.epm.eb.service.openapi.impl.MemberServiceImpl");
        serviceMap.put("ShrekService","kd.epm.eb.service.openapi.data.ShrekServiceImpl");
        serviceMap.put("MPOlapService","kd.epm.eb.service.openapi.MPOlapServiceImpl");
        serviceMap.put("AdjustBillOperateService","kd.epm.eb.service.openapi.adjust.service.AdjustBillOperateServiceImpl");

        //数据权限
        serviceMap.put("MemberPermService","kd.epm.eb.service.member.MemberPermServiceImpl");



        serviceMap.put("VersionCopyApiService","kd.epm.eb.service.versioncopy.VersionCopyApiServiceImpl");
        serviceMap.put("DataIntegrationMSService","kd.epm.eb.service.dataintegration.DataIntegrationMSServiceImpl");
        serviceMap.put("PropertyValueService","kd.epm.eb.service.openapi.impl.PropertyValueServiceImpl");
        serviceMap.put("WorkFlowBizService","kd.epm.eb.service.workflow.WorkFlowBizServiceImpl");
        // A utility-named class is registered like any service. A caller asking for ApproveUtils
        // gets back whatever instance TypesContainer returns for that class name.
        serviceMap.put("ApproveUtils","kd.epm.eb.business.approvetype.ApproveUtils");

        serviceMap.put("ApproveOptimization","kd.epm.eb.formplugin.approveBill.ApproveOptimization");
        serviceMap.put("ApproveBillService","kd.epm.eb.service.approve.ApproveBillService");

        serviceMap.put("SyncCallBackService","kd.epm.eb.business.easupgrade.sync.SyncCallBackServiceImpl");


        /**文件导入导出**/
        serviceMap.put("DataUploadMSService","kd.epm.eb.service.upload.DataUploadMSServiceImpl");
        //数据分解
        serviceMap.put("DataDecomposeService","kd.epm.eb.business.decompose.service.DataDecomposeService");

        // DataSetServiceImpl and DimensionServiceImpl are registered here under keys equal to
        // their simple class names. They are registered again just below under shorter keys. Both
        // keys of each pair carry the same class-name string, so either key reaches
        // getOrRegisterSingletonInstance with an identical argument.
        serviceMap.put("DataSetServiceImpl","kd.epm.eb.service.openapi.impl.DataSetServiceImpl");
        serviceMap.put("DimensionServiceImpl","kd.epm.eb.service.openapi.impl.DimensionServiceImpl");

        serviceMap.put("DataSetService","kd.epm.eb.service.openapi.impl.DataSetServiceImpl");
        serviceMap.put("DimensionService","kd.epm.eb.service.openapi.impl.DimensionServiceImpl");

    	serviceMap.put("ReportSubmitService", "kd.epm.eb.service.report.ReportSubmitServiceImpl");
        //数据权限切换
        serviceMap.put("updateOldMPermService", "kd.epm.eb.service.autoupdate.updateOldMPermService");

        //灰度升级
        serviceMap.put("BgmdBudgetPeriodDataUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdBudgetPeriodDataUpgradeServiceImpl");
        // The upgrade entries from here on are only looked up one at a time by name. Nothing in
        // this class orders or runs them, and a HashMap keeps no insertion order. Their position
        // in this block therefore has no bearing on when, or whether, they execute.
        serviceMap.put("DataSetUpgradeService", "kd.epm.eb.service.dataset.DataSetUpgradeServiceImpl");
        // The key and the class name differ here: DataDimUpgradeService resolves to
        // AddDefaultDimServiceImpl. A caller is matched only by the key.
        serviceMap.put("DataDimUpgradeService", "kd.epm.eb.service.dataset.AddDefaultDimServiceImpl");
        serviceMap.put("AccountFormulaUpgradeService", "kd.epm.eb.service.dataset.UpdateAccountAddFormulaImpl");

        serviceMap.put("BgmdModelPermUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdModelPermUpgradeServiceImpl");
        serviceMap.put("BgmdFuncPermUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdFuncPermUpgradeServiceImpl");
        serviceMap.put("BgmdDataPermUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdDataPermUpgradeServiceImpl");

        serviceMap.put("BgmdRepeatMemberUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdRepeatMemberUpgradeServiceImpl");
        serviceMap.put("BgmdMetricUpgradeService", "kd.epm.eb.service.metric.BgmdMetricUpgradeServiceImpl");

        serviceMap.put("BgmdMetricUpdateService", "kd.epm.eb.service.modelUpgrade.BgmdMetricUpdateServiceImpl");
        serviceMap.put("BgmdTempCataLogUpService", "kd.epm.eb.service.modelUpgrade.BgmdTempCataLogUpServiceImpl");
        serviceMap.put("DimensionUpgradeService", "kd.epm.eb.service.dimension.DimensionUpgradeServiceImpl");
        serviceMap.put("ChangeTypeUpgradeService", "kd.epm.eb.service.dimension.ChangeTypeUpgradeServiceImpl");

        // This is a separate key with its own class, not an alias of ChangeTypeUpgradeService.
        // Each of the two can be requested on its own and yields a different class name.
        serviceMap.put("ChangeTypeUpgradeService2", "kd.epm.eb.service.dimension.ChangeTypeUpgradeService2Impl");
        serviceMap.put("ICViewUpgradeService", "kd.epm.eb.service.dimension.ICViewUpgradeServiceImpl");

        serviceMap.put("StructOfBillUpgradeService", "kd.epm.eb.service.controlUpgrade.StructOfBillUpgradeServiceImpl");
        serviceMap.put("WarningUpgradeService", "kd.epm.eb.service.controlUpgrade.WarningUpgradeServiceImpl");
        serviceMap.put("IEntityCurrencyUpgradeService", "kd.epm.eb.service.dimension.EntityCurrencyUpgradeServiceImpl");

        serviceMap.put("AddCurrencyUpgradeService", "kd.epm.eb.service.dataset.AddCurrencyServiceImpl");
        serviceMap.put("UpdateDataPerm4BizModelService", "kd.epm.eb.service.autoupdate.UpdateDataPerm4BizModelServiceImpl");

        serviceMap.put("TaskListUpgradeService","kd.epm.eb.service.task.TaskListUpgradeServiceImpl");
        serviceMap.put("CurrencyService","kd.epm.eb.service.currencyconvert.CurrencyServiceImpl");
        serviceMap.put("CurrencyUpNumberService","kd.epm.eb.service.currencyconvert.CurrencyUpNumberServiceImpl");
        serviceMap.put("AccountUpgradeService","kd.epm.eb.service.account.AccountUpgradeServiceImpl");
        serviceMap.put("EbModelUpgradeService","kd.epm.eb.service.modelUpgrade.EbModelUpgradeServiceImpl");
        serviceMap.put("EbBcmDataUpdateService","kd.epm.eb.service.modelUpgrade.EbBcmDataUpdateServiceImpl");
        serviceMap.put("EbBcmPermUpService","kd.epm.eb.service.perm.EbBcmPermUpServiceImpl");
        serviceMap.put("BgtaskSuperviseUpService","kd.epm.eb.service.perm.BgtaskSuperviseUpServiceImpl");
        serviceMap.put("BgtaskExecuteUpService","kd.epm.eb.service.perm.BgtaskExecuteUpServiceImpl");
        // The Eb- prefixed key here and the Bgmd- prefixed key further down have similar names but
        // map to different classes in the modelUpgrade package. Requesting one never returns the
        // other.
        serviceMap.put("EbChangeTypeSqlInsertMemUpService","kd.epm.eb.service.modelUpgrade.EbChangeTypeSqlInsertMemUpServiceImpl");
        serviceMap.put("EbChangeTypeInsertDataIntegrationService","kd.epm.eb.service.modelUpgrade.EbChangeTypeInsertDataIntegrationServiceImpl");
        serviceMap.put("EbPropertyUpService","kd.epm.eb.service.modelUpgrade.EbCustomPropertyUpgradeServiceImpl");
        serviceMap.put("EbShareMemberUpdateService","kd.epm.eb.service.modelUpgrade.EbShareMemberUpdateImpl");
        serviceMap.put("EbEntityCurrencyUpgradeService", "kd.epm.eb.service.dimension.EbEntityCurrencyUpgradeServiceImpl");

        //预算数据类型升级
        serviceMap.put("BgmdDataTypeUpgradeService", "kd.epm.eb.service.dimension.DataTypeUpgradeServiceImpl");

        // Both keys on these lines use the spelling Mebmber, and a caller must pass that spelling
        // to match. The second key maps to ContactOrgUpdateServiceImpl, whose name does not follow
        // the key.
        serviceMap.put("FixMebmberIdUpgradeService", "kd.epm.eb.service.viewmember.FixMebmberIdServiceImpl");
        serviceMap.put("FixICViewMebmberUpgradeService", "kd.epm.eb.service.viewmember.ContactOrgUpdateServiceImpl");
        serviceMap.put("VariableMemberUpgradeService", "kd.epm.eb.service.variable.VariableMemberUpgradeServiceImpl");

        serviceMap.put("ControlRecordService", "kd.epm.eb.service.controlUpgrade.ControlRecordServiceImpl");
        serviceMap.put("ViewRootMemberService", "kd.epm.eb.service.viewmember.ViewRootMemberServiceImpl");
        serviceMap.put("BudgetOccupationUpgradeService", "kd.epm.eb.service.memberUpgrade.BudgetOccupationUpgradeServiceImpl");

        serviceMap.put("CentralUpgradeService", "kd.epm.eb.service.memberUpgrade.CentralUpgradeServiceImpl");

        //预算执行内省表-控制记录
        serviceMap.put("bussmodelupService", "kd.epm.eb.service.control.ControlRecordUpImpl");
        // Keys that start with a lowercase letter must be passed with that exact casing. A request
        // for BussmodelupbillService would miss, because HashMap lookup is case-sensitive. This
        // key also resolves to BussnessMoldeUpImpl rather than a class named after the key.
        serviceMap.put("bussmodelupbillService", "kd.epm.eb.service.control.BussnessMoldeUpImpl");

        serviceMap.put("ControlColumFilterService", "kd.epm.eb.service.controlUpgrade.ControlColumFilterServiceImpl");
        serviceMap.put("FieldRegisterUpgradeService", "kd.epm.eb.service.controlUpgrade.FieldRegisterUpgradeServiceImpl");

        serviceMap.put("RptSchemeUpgradeService", "kd.epm.eb.service.scheme.RptSchemeUpgradeServiceImpl");

        serviceMap.put("BudgetControlUpgradeService", "kd.epm.eb.service.controlUpgrade.BudgetControlUpgradeServiceImpl");

//      多场景升级
        serviceMap.put("ApplicationScenarioUpgradeService", "kd.epm.eb.service.ApplicationScenarioUpgradeServiceImpl");

        serviceMap.put("OldTempTableAddColsService", "kd.epm.eb.service.apply.OldTempTableAddColsService");

        // BgmdChangeTypeSqlInsertMemUpService sits next to the earlier
        // EbChangeTypeSqlInsertMemUpService. They are two distinct keys with two distinct
        // implementation classes.
        serviceMap.put("BgmdChangeTypeSqlInsertMemUpService","kd.epm.eb.service.modelUpgrade.BgmdChangeTypeSqlInsertMemUpServiceImpl");

        serviceMap.put("ApprovePlanTransplantService","kd.epm.eb.service.ApprovePlanTransplantServiceImpl");

        serviceMap.put("BgControlDimRuleUpService", "kd.epm.eb.service.BgControlDimRuleUpServiceImpl");

        serviceMap.put("ApproveBillUpdateService","kd.epm.eb.service.approve.ApproveBillUpdateServiceImpl");
        serviceMap.put("WhiteListUpgrade","kd.epm.eb.service.upgrade.WhiteListUpgradeImpl");
        serviceMap.put("DimMembPermUpdateService", "kd.epm.eb.service.modelUpgrade.DimMembPermUpdateServiceImpl");
        serviceMap.put("BgmPermControlDimUpService","kd.epm.eb.service.modelUpgrade.BgmPermControlDimUpServiceImpl");
        serviceMap.put("ReportProcessNewService","kd.epm.eb.service.newreport.ReportProcessNewServiceImpl");

        //分析简单方案数据预设置
        serviceMap.put("AnalyseSchemePreSetService","kd.epm.eb.service.execAnalyse.AnalyseSchemePreSetServiceImpl");

        serviceMap.put("DimensionRelationService","kd.epm.eb.service.DimensionRelationServiceImpl");
        serviceMap.put("TemplateRelationUpdateService","kd.epm.eb.service.TemplateRelationUpdateServiceImpl");

        serviceMap.put("ControlTypeUserDefinedDimUpgrade","kd.epm.eb.service.upgrade.ControlTypeUserDefinedDimUpgradeImpl");

        serviceMap.put("MemberTemplateQuoteUpdateService","kd.epm.eb.service.memberQuote.MemberTemplateQuoteUpdateServiceImpl");
        serviceMap.put("MemberQuoteUpdateService","kd.epm.eb.service.memberQuote.MemberQuoteUpdateServiceImpl");

        //维度数据修复调整
        serviceMap.put("RepairedAdjustDataService","kd.epm.eb.service.adjust.RepairedAdjustDataServiceImpl");
        serviceMap.put("LanguageUpgradeService","kd.epm.eb.service.Language.LanguageUpgradeImpl");
        serviceMap.put("CubeManagerUpgradeService", "kd.epm.eb.service.cube.CubeManagerUpgradeImpl");
        serviceMap.put("VersionDataValidationRecordUpService", "kd.epm.eb.service.VersionDataValidationRecordUpServiceImpl");
        serviceMap.put("AdjustMenuPermUpgradeService", "kd.epm.eb.service.adjuest.AdjustMenuPermUpgradeServiceImpl");
        serviceMap.put("TaskDispatchUpgradeService","kd.epm.eb.service.TaskDispatchUpgradeServiceImpl");
        serviceMap.put("AdjustRuleEntityUpgradeService","kd.epm.eb.service.defined.AdjustRuleEntityUpgradeServiceImpl");
        serviceMap.put("ControlRuleGroupUserDefineDimUpgradeService","kd.epm.eb.service.upgrade.ControlRuleGroupUserDefineDimUpgradeImpl");
        serviceMap.put("ReportVarUpgradeService","kd.epm.eb.service.rptvar.ReportVarUpgradeServiceImpl");
        serviceMap.put("BgFormula4BcmService","kd.epm.eb.service.formula.BgFormula4BcmServiceImpl");
        serviceMap.put("RuleDenpUpgradeService", "kd.epm.eb.service.rule.RuleDenpUpgradeServiceImpl");
        serviceMap.put("ExamineEntityUpgradeService", "kd.epm.eb.service.defined.ExamineEntityUpgradeServiceImpl");
        serviceMap.put("OpenApiUpgradeService","kd.epm.eb.service.openapi.upgrade.OpenApiUpgradeServiceImpl");
        serviceMap.put("AdjustBillRepairService","kd.epm.eb.service.adjust.AdjustBillRepairServiceImpl");
        serviceMap.put("ControlRuleGroupDimAndOboMemberUpgradeService","kd.epm.eb.service.upgrade.ControlRuleGroupDimAndOboMemberUpgradeImpl");
        serviceMap.put("VersionDataValidationSchemeOrgViewInfoUpService", "kd.epm.eb.service.VersionDataValidationSchemeOrgViewInfoUpServiceImpl");
        serviceMap.put("AnalyseParameterUpgradeService","kd.epm.eb.service.rptvar.AnalyseParameterUpgradeServiceImpl");
        serviceMap.put("KuaCubeUpgradeService","kd.epm.eb.service.rule.KuaCubeUpgradeServiceImpl");
        // AnalyseParameterUpgradeService is already mapped above to the same class. This put
        // replaces that entry with an identical value, so a lookup returns the same class name
        // either way.
        serviceMap.put("AnalyseParameterUpgradeService","kd.epm.eb.service.rptvar.AnalyseParameterUpgradeServiceImpl");
        // As with the previous line, this key is already present with the same class name. The
        // replacement leaves the entry's value unchanged.
        serviceMap.put("VersionDataValidationSchemeOrgViewInfoUpService", "kd.epm.eb.service.VersionDataValidationSchemeOrgViewInfoUpServiceImpl");
        serviceMap.put("ApproveTypeUpgradeService", "kd.epm.eb.service.approve.ApproveTypeUpgradeServiceImpl");
        serviceMap.put("ApproveBillSchemeUpgradeService", "kd.epm.eb.service.crosslibupdate.ApproveBillSchemeUpgradeImpl");
        serviceMap.put("ControlRuleGroupUserDefinedMemUpgradeService", "kd.epm.eb.service.upgrade.ControlRuleGroupUserDefinedMemUpgradeImpl");
        serviceMap.put("DimmateRuleUpgradeService","kd.epm.eb.service.upgrade.DimmateRuleUpgradeImpl");
        serviceMap.put("MemberPermUpService", "kd.epm.eb.service.perm.MemberPermUpServiceImpl");
        serviceMap.put("TemplatePermUpgradeService", "kd.epm.eb.service.templateperm.TemplatePermUpgradeServiceImpl");
        // Several keys in this stretch end in Impl and equal the implementation's simple class
        // name, while their neighbours use ...Service keys. A caller must use whichever form is
        // registered for the class it wants.
        serviceMap.put("DataLockUpgradeImpl", "kd.epm.eb.service.upgrade.DataLockUpgradeImpl");
        serviceMap.put("SchemeAssignUpgradeImpl", "kd.epm.eb.service.upgrade.SchemeAssignUpgradeImpl");
        serviceMap.put("TaskExecutorUpgradeService","kd.epm.eb.service.TaskExecutorUpgradeServiceImpl");
        serviceMap.put("TaskDecomposeRootRecordUpgradeService", "kd.epm.eb.service.TaskDecomposeRootRecordUpgradeServiceImpl");
        serviceMap.put("TaskMonitorUpgradeService", "kd.epm.eb.service.TaskMonitorUpgradeServiceImpl");
        serviceMap.put("AdjustDecomposeUpgradeServiceImpl", "kd.epm.eb.service.AdjustDecomposeUpgradeServiceImpl");
        serviceMap.put("ApproveBillSortValUpService", "kd.epm.eb.service.approve.ApproveBillSortValUpServiceImpl");
        serviceMap.put("RuleCaseUpgradeImpl", "kd.epm.eb.service.upgrade.RuleCaseUpgradeImpl");

        // UpgradeControlRecordService is distinct from QueryControlRecordService and
        // ControlRecordService registered earlier. Each of the three names resolves to its own
        // class.
        serviceMap.put("UpgradeControlRecordService", "kd.epm.eb.service.control.UpgradeControlRecordImpl");
        // This is the final registration. A service is reachable through getService only if it is
        // put into the map inside this initializer, because the class exposes no way to add
        // entries later.
        serviceMap.put("DataIntegrationOutUpgradeService","kd.epm.eb.service.integration.DataIntegrationOutUpgradeServiceImpl");
    }

    /**
     * Resolves a registered name to an instance in two steps. First comes an exact map lookup;
     * then the found class name goes to TypesContainer. The return type is Object, so a caller
     * that casts to the wrong interface gets a ClassCastException at its own call site, not here.
     */
    public static Object getService(String serviceName){
        // HashMap.get accepts a null key and returns null, since no null key is stored. A null
        // serviceName therefore takes the same not-found path as an unknown name.
        String className = serviceMap.get(serviceName);
        // This branch covers a missing or misspelled key. A key that is present but names a class
        // that cannot be loaded passes this check and fails only inside the TypesContainer call
        // below.
        if(className == null){
        	// The message comes from resource key ServiceFactory_0 in epm-eb-mservice, and its %s
        	// placeholder receives serviceName. For example, asking for "Foo" produces a
        	// RuntimeException whose message contains Foo. The exception is unchecked, so callers
        	// are not forced to handle it.
        	throw new RuntimeException(ResManager.loadResFormat("%s对应的服务实现未找到", "ServiceFactory_0", "epm-eb-mservice", serviceName));
        }
        // The registered class-name string is the only argument, so two keys that map to the same
        // string reach this call with identical input.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
