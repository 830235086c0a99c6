/*
 * Lets an Excel client drive a budget report plugin through default methods. Each entry method
 * gets a plugin from getReportPlugin, runs one plugin operation, and returns the operate map of
 * the plugin's ExcelSpreadContainer as its response. Opening a report works in stages: context
 * values go into the plugin's page cache, a template model is built from the stored template
 * record, and the report is checked and opened on the plugin. Page-dimension filters and defaults,
 * area ranges and dimension views are then written into that operate map. Later calls (refresh,
 * virtual-model callback, cell update, item click, cell info, method invoke) reuse the plugin and
 * its page cache, and the mutex key and lock release tie into IRptMutexSupport.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface IExcelOpenReportBaseService extends IRptMutexSupport {

    /**
     * Interface fields are implicitly static and final, so every implementor shares this one
     * logger; cacheMutexKey passes it to ExcelApiCommon.doLog.
     */
    Log logger = LogFactory.getLog(IExcelOpenReportBaseService.class);

    /**
     * 获取报表插件
     */
    default AbstractReportPlugin getReportPlugin(ExcelOpenReportParams openReportParams) {
        // By default there is no plugin, and the entry methods below return null when this returns
        // null, so an implementor must override it for any of them to do work.
        return null;
    }


    default void cacheMutexKey(ExcelOpenReportParams openReportParams, AbstractReportPlugin plugin) {
        if (openReportParams != null) {
            // Joins org id, template id and the Version, DataType and BudgetPeriod ids from the
            // dimension filter map with commas. For example org 10, template 20 and members 30,
            // 40, 50 give "10,20,30,40,50"; a key missing from the map is formatted as "null". The
            // plugin is not null-checked; pluginExcelFirstRefreshData calls this only after
            // loadReport returned a plugin.
            String mutexKey = String.format("%s,%s,%s,%s,%s", openReportParams.getBaseInfo().getOrgId(), openReportParams.getBaseInfo().getTemplateId(),
                    openReportParams.getDimFilterParams().get("Version"),
                    openReportParams.getDimFilterParams().get("DataType"),
                    openReportParams.getDimFilterParams().get("BudgetPeriod")
            );
            plugin.getPageCache().put("mutexKey", mutexKey);
            ExcelApiCommon.doLog("Excel_mutexKey", logger);
        }
    }

    /**
     * The mutex-support enable hook is left as a no-op for Excel callers.
     */
    @Override
    default void setEnable(boolean enable) {

    }

    default void pageRelease(AbstractReportPlugin plugin) {
        if (isNeedMutexLock()) {
            // Runs only when isNeedMutexLock holds. The lock id is read from the "eb_rpt_mutexkey"
            // page-cache entry, which differs from the "mutexKey" entry that cacheMutexKey writes.
            getAppCacheMutexRequestService().releaseMutexLock(plugin.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    /**
     * 加载
     */
    default AbstractReportPlugin loadReport(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null) {
            return null;
        }
        // The spread license key is set before any template or spread work starts.
        SpreadUtils.SetLicenseKey(true);
        //缓存上下文参数
        cacheContextParam(openReportParams, plugin);
        // Sets the entity view and number from the raw params first; for fixed reports
        // setReportPlugin later replaces the number with the one looked up in the model cache.
        plugin.setCurrentEntityViewId(openReportParams.getBaseInfo().getOrgViewId() + "");
        plugin.setCurrentEntityNumber(openReportParams.getBaseInfo().getOrgNumber());
        //构建模板MODEL
        ITemplateModel templateModel = buildTemplateModel(queryTemplateDynamicObj(openReportParams.getBaseInfo().getTemplateId()), plugin.getPageCache());
        // buildTemplateModel returns null when the template record is missing (it has already
        // shown a tip); the plugin then comes back without the report being opened.
        if (templateModel == null) {
            return plugin;
        }
        // The model id and, when one is given, the data unit from the request override the values
        // read from the template record.
        templateModel.setModelId(openReportParams.getBaseInfo().getModelId());
        if (openReportParams.getDataUnit() != null) {
            templateModel.getTemplateBaseInfo().setDataunit(openReportParams.getDataUnit() + "");
        }
        if (!ExcelReportCheck.checkVailad(templateModel, openReportParams, getSpreadContainer(plugin))) {
            // If the check fails, the plugin is returned before openReport, so none of the page,
            // area or view information below is added to the operate map.
            return plugin;
        }
        // The three steps after opening only write into the container's operate map, which is the
        // payload the entry methods return.
        openReport(plugin, openReportParams, templateModel);
        //获取页签维度数据
        getPageDims(templateModel, plugin);
        //获取版式信息
        getAreaInfos(plugin);
        //获取维度信息
        getViewInfos(templateModel, plugin);
        return plugin;
    }

    /**
     * Every id is stored as a string through + "", so a null Long is stored as the text "null".
     * The report type is stored as it is.
     */
    default void cacheContextParam(ExcelOpenReportParams openReportParams, AbstractReportPlugin plugin) {
        // 当前维度下的组织
        plugin.getPageCache().put("current_org", openReportParams.getBaseInfo().getOrgId() + "");
        //组织所属组织视图id
        plugin.getPageCache().put("CURRENT_ORG_VIEW", openReportParams.getBaseInfo().getOrgViewId() + "");
        // 当前报表Id
        plugin.getPageCache().put("current_rpt", openReportParams.getBaseInfo().getTemplateId() + "");
        // 当前报表类型
        plugin.getPageCache().put("current_rpt_type", openReportParams.getBaseInfo().getReportType());
        // 当前任务单
        plugin.getPageCache().put("current_processid", openReportParams.getBaseInfo().getTaskProcessId() + "");
        // 当前任务单类型
        plugin.getPageCache().put("current_processtype", openReportParams.getBaseInfo().getProcessType() + "");
        // 当前表
        plugin.getPageCache().put("current_report_id", openReportParams.getBaseInfo().getProcessId() + "");
        plugin.getPageCache().put("KEY_MODEL_ID", openReportParams.getBaseInfo().getModelId() + "");
    }

    default SpreadSelector getSpreadSelector(ExcelOpenReportParams openReportParams) {
        // Builds a one-cell selection at the start row and column; the end row and column are not
        // used here.
        SpreadSelector ss = new SpreadSelector(openReportParams.getStartrow(), openReportParams.getStartcol(), openReportParams.getStartrow(), openReportParams.getStartcol());
        return ss;
    }

    /**
     * 初始化FromView
     */
    default IFormView iniFormView(ExcelOpenReportParams openReportParams, String formId) {
        // The page id is the request's page-cache id, and a PageCache with the same id is
        // registered on the view before initialize, so the view and plugin calls share cached
        // values.
        FormShowParameter params = new FormShowParameter();
        params.setPageId(openReportParams.getPageCacheId());
        params.setAppId("bgm");
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);
        // The view wraps the spread container of whatever plugin getReportPlugin returns for these
        // params.
        IFormView fv = new ExcelFormView(getSpreadContainer(getReportPlugin(openReportParams)));
        fv.addService(IPageCache.class, new PageCache(openReportParams.getPageCacheId()));
        fv.initialize(params);
        return fv;
    }

    /**
     * 一些在reportplugin被所有分支用的但是excel调用时没初始化的变量
     */
    default void setReportPlugin(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams) {
        // Copies the process id, task process id and process type from the request's base info
        // onto the plugin.
        plugin.setProcessId(openReportParams.getBaseInfo().getProcessId());
        plugin.setTaskProcessId(openReportParams.getBaseInfo().getTaskProcessId());
        plugin.setProcessType(openReportParams.getBaseInfo().getProcessType());
    }

    default void setReportPlugin(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams, ITemplateModel templateModel) {
        setReportPlugin(plugin, openReportParams);
        plugin.setCurrentEntityViewId(openReportParams.getBaseInfo().getOrgViewId() + "");
        plugin.setTemplateModel(templateModel);
        // The entity number is taken from the Entity member that the model cache holds for the org
        // id, not from the number passed in the request.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openReportParams.getBaseInfo().getModelId());
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), openReportParams.getBaseInfo().getOrgId());
        plugin.setCurrentEntityNumber(orgMember.getNumber());
        plugin.setTemplatePageEntity(templateModel);
        // Both values are derived from the request; openReport later serializes them into the page
        // cache.
        plugin.setDefaultDimMember(getDefaultDimMember(openReportParams));
        plugin.setExtraQfilter(getExtraQfilter(templateModel, openReportParams));
    }

    /**
     * 记录reportplugin中处理完缓存的格式化的当前模板（excel存储不全模板，需重新序列化）
     */
    default void cacheCurTemplateModel(AbstractReportPlugin plugin) {
    }

    default void setReportPluginAndTemplateModel(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams, ITemplateModel templateModel) {

        // Fixed reports (EBFIX) use the freshly built model as it is. Other report types keep the
        // plugin's own template model and only take the fresh base info.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            setReportPlugin(plugin, openReportParams, templateModel);
        } else {
            ITemplateModel iTemplateModel = plugin.getTemplateModel();
            // Only the base info is replaced; layout and page entries remain as the plugin's model
            // holds them.
            iTemplateModel.setTemplateBaseInfo(templateModel.getTemplateBaseInfo()); // 清空excel底座构建的basicinfo， 使用PageCache里的模板，防止脏模板
            setReportPlugin(plugin, openReportParams, iTemplateModel);
            // When both references are the same object, clearing first would empty the list that
            // addAll copies from, so the copy is skipped. pluginExcelVirtualModelCallBack reaches
            // this path with the plugin's own model.
            if (templateModel != iTemplateModel) {
                // Copies the plugin's page entries back into the caller's model because
                // getPageFilter iterates that model's entries.
                templateModel.getPagemembentry().clear();
                templateModel.getPagemembentry().addAll(iTemplateModel.getPagemembentry());
            }
        }

        // Dimension views are copied only when the plugin already has a spread manager.
        if (plugin.getSpreadManager() != null) {
            templateModel.setDimemsionViews(plugin.getSpreadManager().getDimemsionViews());
        }
    }

    default void openReport(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams, ITemplateModel templateModel) {
        // The plugin is configured first so that cacheCurTemplateModel and the serialized values
        // below see its default members and extra filters.
        setReportPluginAndTemplateModel(plugin, openReportParams, templateModel);
        cacheCurTemplateModel(plugin);  // 记录reportplugin中处理完缓存的当前模板（excel存储不全模板，需重新序列化）

        //缓存默认页签维度展示的数据
        plugin.getPageCache().put("excelDefaultDimMember", ObjectSerialUtil.toByteSerialized(plugin.getDefaultDimMember()));
        plugin.getPageCache().put("extraQfilter", ObjectSerialUtil.toByteSerialized(plugin.getExtraQfilter()));
        plugin.afterCreateNewData(null);
    }


    /**
     * 传入的人员维度数据
     */
    default Map<String, Long> getDefaultDimMember(ExcelOpenReportParams openReportParams) {
        // Returns the request's dimension filter map as is: the same map that cacheMutexKey reads
        // Version, DataType and BudgetPeriod from.
        return openReportParams.getDimFilterParams();
    }

    /**
     * 如果要控制展示的维度或者维度下的成员，可以在这控制，主要就是过滤引用维度时用
     */
    default Map<String, QFilter> getExtraQfilter(ITemplateModel templateModel, ExcelOpenReportParams openReportParams) {
        // Entity is limited by getEntityFilter, which may be null, and Account is limited to the
        // template's dataset id.
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        // 维度filter
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), getEntityFilter(openReportParams));
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateModel.getTemplateBaseInfo().getDatasetID()));
        return extraFilters;
    }

    /**
     * 填报页面组织过滤
     */
    default QFilter getEntityFilter(ExcelOpenReportParams openReportParams) {
        Long current_org = openReportParams.getBaseInfo().getOrgId();
        Long templateId = openReportParams.getBaseInfo().getTemplateId();
        Long processId = openReportParams.getBaseInfo().getTaskProcessId();
        Long modelId = openReportParams.getBaseInfo().getModelId();

        // Stays null unless both the org id and the template id pass IDUtils.isNotNull, so no
        // entity filter is applied in that case.
        QFilter qFilter = null;
        //有当前单位，则根据模板的设置过滤组织
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model", "=", modelId);
            // The org range is always resolved as a TASK process, using the task process id.
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(modelId, templateId, processId, ProcessTypeEnum.TASK);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                // For example, org 10 with range {"A","B"} gives model = m AND (id = 10 OR number
                // in ("A","B")). With an empty range only the model condition remains.
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    /**
     * 获取版式信息
     */
    default void getAreaInfos(AbstractReportPlugin plugin) {
        IEbSpreadManager ebSpreadManager = plugin.getSpreadManager();
        // Without a spread manager or area list nothing is written, so the response then has no
        // area-info key.
        if (ebSpreadManager == null || ebSpreadManager.getMultiAreaManager() == null)
            return;
        List<String> areaInfos = new ArrayList<>(ebSpreadManager.getMultiAreaManager().size());
        for (MultiAreaManager area : ebSpreadManager.getMultiAreaManager()) {
            // One range string per area, in the manager's iteration order.
            areaInfos.add(area.getAreaRange().toString());
        }
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_AREAINFOS, areaInfos);
    }


    /**
     * 获取页签维度数据
     *
     * @param templateModel
     * @param plugin
     */
    default void getPageDims(ITemplateModel templateModel, AbstractReportPlugin plugin) {
        //获取页签及其范围
        getPageFilter(templateModel, plugin);
        //获取页签及其默认值
        getPageDefault(plugin);
    }


    /**
     * 获取维度信息
     *
     * @param plugin
     */
    default void getViewInfos(ITemplateModel templateModel, AbstractReportPlugin plugin) {
        // Publishes the template model's dimension view under the view-info key.
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_DIMENSTIONVIEWINFOS, templateModel.getDimensionView());
    }

    /**
     * 页签过滤
     */
    default void getPageFilter(ITemplateModel templateModel, AbstractReportPlugin plugin) {
        // Permission checking is switched on before the page member scope is resolved, so the
        // scope reflects the checking mode. The spread manager must already exist; it is not
        // null-checked here.
        plugin.getSpreadManager().setNeedCheckPerm(true);

        Map<String, Set<Member>> pagedim_boundary = plugin.getSpreadManager().resolvePageMemberScope(templateModel);
        // A null scope returns early, so no page filter key is added to the operate map.
        if (pagedim_boundary == null) {
            return;
        }
        Map<String, List<String>> pageFilters = new HashMap<>(pagedim_boundary.size());
        //页签维度
        for (IPageDimensionEntry pagemem : templateModel.getPagemembentry()) {
            String dimnumber = pagemem.getDimension().getNumber();
            Set<Member> members = pagedim_boundary.get(dimnumber);
            // Only page dimensions that have a non-empty scope get an entry, keyed by dimension
            // number.
            if (members != null && members.size() > 0) {
                List<Long> filterids = new ArrayList<>();
                List<String> filterNumbers = new ArrayList<>();
                members.forEach(
                        mem -> {
                            filterids.add(mem.getId());
                            filterNumbers.add(mem.getNumber());
                        }
                );
                // Only member numbers are published; the ids gathered beside them are not put into
                // the map.
                pageFilters.put(dimnumber, filterNumbers);
            }
        }
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_PAGEDIMFILTERS, pageFilters);

    }

    /**
     * 页签默认
     */
    default void getPageDefault(AbstractReportPlugin plugin) {
        // Defaults come from the spread manager's page view dimensions, written as the manager
        // returns them.
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_PAGEDIMDEFAULTS, plugin.getSpreadManager().getPageViewDims());
    }

    /**
     * 查询报表模板信息
     *
     * @param templateId
     */
    default DynamicObject queryTemplateDynamicObj(Long templateId) {
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isreadonly,isrelation,dimrelationinfo,dimrelationinfo2,data,varbaseforeb";
        // Loads only the listed fields of the eb_templateentity record with this id. A null result
        // is handled in buildTemplateModel.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=", templateId).toArray());
        return dyna;
    }


    /**
     * 根据模板实体构建模板MODEL对象
     *
     * @param dyna 模板实体
     * @return 模板对象模型
     */
    default ITemplateModel buildTemplateModel(DynamicObject dyna, IPageCache pageCache) {
        if (dyna == null) {
            // The tip asks the user to check whether the budget template was deleted; loadReport
            // stops when it gets null back.
            getView().showTipNotification(ResManager.loadKDString("请检查预算模板是否已经删除。", "IExcelOpenReportBaseService_1", "epm-eb-formplugin"));
            return null;
        }
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        // The relation flag is stored as the string "1" or "0".
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        // 获取引用维度组织
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Collects the base-data id of each row in dimrelationinfo2 as the referenced dimension
        // relations.
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> (Long) e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        // 报表变动基础原基础资料
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // The variable-base value is also cached on the page under "varbaseforeb".
        pageCache.put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel.id");
        templateBaseInfo.setBizModel(busModelId);
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        // Stored JSON is parsed into a model; with no JSON a default model for the template type
        // is built instead.
        if (!StringUtils.isEmpty(data)) {
            //转换JSON VO对象
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            //先给出默认值
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        if (templateModel != null) {
            // The base info built above replaces whatever the parsed or default model held.
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            if (templateModel.getAreaRanges() != null) {
                // When the model's report color type is "1", every area gets user style true;
                // otherwise every area gets false.
                boolean isUserStyle = "1".equals(CommonUtils.getReportColorType(templateBaseInfo.getModelID()));
                templateModel.getAreaRanges().forEach(multiAreaSetting ->
                        //设置自定义样式
                        multiAreaSetting.setUserStyle(isUserStyle)
                );
            }
        }
        // The raw data string is cached even when it is empty or null, and even when no model
        // could be built.
        pageCache.put("TemplateModel", data);
        return templateModel;
    }


    default ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin) {
        // Casts the plugin's container; every method here relies on it being an
        // ExcelSpreadContainer.
        return (ExcelSpreadContainer) plugin.getspreadContainer();
    }


    default LinkedHashMap<String, Object> pluginExcelFirstRefreshData(ExcelOpenReportParams openReportParams) {
        // reSetExcelOpenReportParams gives implementors a chance to adjust the request before
        // loading.
        reSetExcelOpenReportParams(openReportParams);
        AbstractReportPlugin plugin = loadReport(openReportParams);
        if (plugin == null) return null;
        // The mutex key is cached only on this first load, not on later refreshes.
        this.cacheMutexKey(openReportParams, plugin);
        //排除缓存
        getView().getPageCache().remove("excellock");
        //处理EXCEL加锁校验
        processMutex();
        // The lock result from the view's page cache is echoed to the client in the operate map.
        getSpreadContainer(plugin).getOperateMaps().put("excellock", getView().getPageCache().get("excellock"));
        return ((ExcelSpreadContainer) plugin.getspreadContainer()).getOperateMaps();
    }


    default LinkedHashMap<String, Object> pluginExcelRefresh(ExcelOpenReportParams openReportParams) {
        reSetExcelOpenReportParams(openReportParams);
        // Same loading path as the first refresh, without the mutex key and lock check.
        AbstractReportPlugin plugin = loadReport(openReportParams);
        if (plugin == null) return null;
        return ((ExcelSpreadContainer) plugin.getspreadContainer()).getOperateMaps();
    }

    default LinkedHashMap<String, Object> pluginExcelVirtualModelCallBack(ExcelOpenReportParams openReportParams) {
        reSetExcelOpenReportParams(openReportParams);
        // No reload happens here: the plugin's current template model is re-applied and the
        // virtual-model callback gets the selected range.
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null) return null;
        setReportPluginAndTemplateModel(plugin, openReportParams, plugin.getTemplateModel());
        plugin.virtualModelCallBack(getVirtualParams(openReportParams));
        return ((ExcelSpreadContainer) plugin.getspreadContainer()).getOperateMaps();
    }

    default LinkedHashMap<String, Object> pluginCellValueUpdate(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null) return null;
        // The cell edit runs through the Excel spread action; the plugin's "isValueUpdate" flag
        // and the submitted value are then echoed back.
        new ExcelSpreadJsAction(plugin, plugin.getSpreadKey()).cellValueUpdate(openReportParams);
        getSpreadContainer(plugin).getOperateMaps().put("isValueUpdate", plugin.getPageCache().get("isValueUpdate"));
        getSpreadContainer(plugin).getOperateMaps().put("newValue", openReportParams.getValue());
        return ((ExcelSpreadContainer) plugin.getspreadContainer()).getOperateMaps();
    }


    default LinkedHashMap<String, Object> pluginItemClick(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null)
            return null;
        // Save is guarded only for btn_save requests that carry a process id; the status comes
        // from the eb_reportprocess record.
        if ("btn_save".equals(openReportParams.getValue()) && openReportParams.getBaseInfo() != null && IDUtils.isNotNull(openReportParams.getBaseInfo().getProcessId())) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter[]{new QFilter("id", "=", openReportParams.getBaseInfo().getProcessId())});
            if (dynamicObject != null) {
                String status = dynamicObject.getString("status");
                // A COMPLETED or UNDERWAY process blocks the save with an error notification, and
                // the operate map is returned without running the click.
                if (BgTaskStateEnum.COMPLETED.getNumber().equals(status) || BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前报表已提交或已审核，不允许保存。", "IExcelOpenReportBaseService_2", "epm-eb-formplugin"));
                    return getSpreadContainer(plugin).getOperateMaps();
                }
            }
        }
        // Marks the save as coming from an item click and clears the callback-method key before
        // the plugin handles the click.
        plugin.getPageCache().put("isFromItemClickSave", "true");
        plugin.getPageCache().put(ExcelApiCommon.CACHE_CALLBACKMETHOD, null);
        // The item key is the request value's string form, so the value must be non-null.
        ItemClickEvent event = new ItemClickEvent(plugin, openReportParams.getValue().toString(), "");

        // Order is fixed: the plugin handles the click, then afterItemClick (btn_close releases
        // the lock), then the subAfterItemClick hook.
        plugin.itemClick(event);
        // 操作后操作
        this.afterItemClick(event, plugin);

        subAfterItemClick(event);
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * Empty hook that runs last, after afterItemClick, for implementors to extend.
     */
    default void subAfterItemClick(ItemClickEvent event){

    }


    default void afterItemClick(ItemClickEvent event, AbstractReportPlugin plugin) {
        // Only btn_close has a follow-up action: it releases the report mutex lock; every other
        // key does nothing.
        switch (event.getItemKey()) {
            case "btn_close":
                pageRelease(plugin);
                break;
            default:
                break;
        }

    }

    default void reSetExcelOpenReportParams(ExcelOpenReportParams openReportParams) {
        // Calls the getter and discards the result. The three load paths call this first, so an
        // override can prepare the request there.
        openReportParams.getDimFilterParams();
    }

    default Map<String, Map<String, Integer>> getVirtualParams(ExcelOpenReportParams openReportParams) {
        // Wraps the selection under "data". For example, rows 2 to 5 and columns 1 to 3 give
        // {data: {topRow: 2, bottomRow: 5, leftCol: 1, rightCol: 3}}.
        Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>(16);
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", openReportParams.getStartrow());
        dataMap.put("bottomRow", openReportParams.getEndrow());
        dataMap.put("leftCol", openReportParams.getStartcol());
        dataMap.put("rightCol", openReportParams.getEndcol());
        dataInfo.put("data", dataMap);
        return dataInfo;
    }

    default LinkedHashMap<String, Object> pluginGetCellDimInfo(ExcelOpenReportParams openReportParams) {
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null) return null;
        // The plugin's cell click on the start cell fills the operate map that is returned.
        plugin.cellClick(getSpreadSelector(openReportParams));
        return getSpreadContainer(plugin).getOperateMaps();
    }

    default LinkedHashMap<String, Object> invokePluginMethod(ExcelOpenReportParams openReportParams, String methodName) {
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null) return null;
        // The start cell is clicked first so the plugin knows the selection before the method is
        // invoked.
        plugin.cellClick(getSpreadSelector(openReportParams));
        if (plugin instanceof ExcelFixReportProcess) {
            // For a fixed report process, an empty operate map after the click means the cell
            // holds no valid value, and an error is returned instead.
            if (getSpreadContainer(plugin).getOperateMaps() == null || getSpreadContainer(plugin).getOperateMaps().size() == 0) {
                getSpreadContainer(plugin).getOperateMaps().put("Error", ResManager.loadKDString("请选择有效数值的单元格。", "FixDrillThroughHelper_1", "epm-eb-formplugin"));
                return getSpreadContainer(plugin).getOperateMaps();
            }
        } else {
            int realCol = plugin.getSpreadManager().getEbook().getSheet(0).getRealMaxCols();
            int realRow = plugin.getSpreadManager().getEbook().getSheet(0).getRealMaxRows();
            // Other plugins check bounds against the real size of the first sheet. For example,
            // with 10 real columns only columns 0 to 9 pass, so start column 10 is rejected.
            if (openReportParams.getStartcol() > realCol - 1 || openReportParams.getStartrow() > realRow - 1) {
                getSpreadContainer(plugin).getOperateMaps().put("Error", ResManager.loadKDString("请选择有效数值的单元格。", "FixDrillThroughHelper_1", "epm-eb-formplugin"));
                return getSpreadContainer(plugin).getOperateMaps();
            }
        }
        // The method name is passed both as the call target and under the "invokemethod" parameter
        // key.
        Map<String, String> param = new HashMap<>(1);
        param.put("invokemethod", methodName);

        new SpreadJsAction(plugin, plugin.getSpreadKey()).callPluginMethod(methodName, param);
        return getSpreadContainer(plugin).getOperateMaps();
    }
}
