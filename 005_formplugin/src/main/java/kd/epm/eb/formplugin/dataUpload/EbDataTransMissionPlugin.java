/*
 * Runs a data transfer between two model systems according to an upload scheme whose id arrives as
 * the custom parameter "schemeid". On creation it loads the scheme's source and target model and
 * business-model ids into the page cache. It also caches the target versions whose receive window
 * covers today, and the F7 pickers and the run action read these cached values later. The run
 * action collects entities, periods and versions into a string map, rejects periods with
 * undistributed approval adjustments, and either starts the upload asynchronously or asks before
 * overwriting, resuming in confirmCallBack. Both paths open a modal progress form, and closing
 * that form closes this page.
 */
package kd.epm.eb.formplugin.dataUpload;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.business.apiservice.DataUploadService;
import kd.epm.eb.business.dataupload.ModelUploadService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @description 体系间数据导入
 */
public class EbDataTransMissionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Page-cache key under which queryScheme stores the Base64-serialized scheme map that
     * getInfoId later reads back.
     */
    private static final String SCHEME_INFO_CACHE = "schemeInfoCache";
    private static final Log log = LogFactory.getLog(EbDataTransMissionPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The pickers for these four fields are built in beforeF7Select rather than by the default
        // base-data lookup.
        this.addF7SelectListener(this, new String[]{"period", "srcversion", "tarversion", "entity"});
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object schemeid = this.getView().getFormShowParameter().getCustomParam("schemeid");
        // queryScheme fills the scheme cache as a side effect, so the else branch can call
        // getInfoId. A missing, empty or unknown scheme id only shows a tip and disables the four
        // fields.
        if(schemeid == null || schemeid.toString().length() == 0 || queryScheme(schemeid.toString()) == null){
            this.getView().showTipNotification(ResManager.loadKDString("没有找到相应的方案，请退出后刷新列表页面",
                    "EbDataTransMissionPlugin_0", "epm-eb-formplugin"));
            this.getView().setEnable(false, "period", "srcversion", "tarversion", "entity");
        }else{
            // The scheme goes into row 0 of the entry, which run reads through entryentity.get(0)
            // and executeProcess through getValue("uploadscheme", 0).
            this.getModel().setValue("uploadscheme", schemeid.toString(), 0);
            // 读取目标体系当前有效的接收版本
            QFilter qFilter = new QFilter("model", "=", getInfoId("tarmodel"));
            Date today = TimeServiceHelper.today();
            // The window includes its start and excludes its end: a version starting today counts
            // as active, and one whose enddate is today does not.
            QFilter qFilter1 = new QFilter("startdate", "<=", today);
            qFilter1.and("enddate", ">", today);
            DynamicObjectCollection query = QueryServiceHelper.query(
                    "eb_receiveparameter", "version.number", new QFilter[]{qFilter, qFilter1});
            List<String> numbers = new ArrayList<>(query.size());
            for (DynamicObject object : query) {
                numbers.add(object.getString("version.number"));
            }
            // Stored so beforeF7Select can restrict the target-version picker to these numbers;
            // when no receive parameter is active, an empty list is stored.
            getPageCache().put("tarVersionNumCache", SerializationUtils.serializeToBase64(numbers));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("run".equals(itemKey)){
            // run can return normally after a validation tip or while waiting for overwrite
            // confirmation, and the log entry below is written in those cases too. A
            // KDBizException from the adjustment check skips it.
            run();
            writeLog(ResManager.loadKDString("体系间数据上传", "EbDataTransMissionPlugin_7", "epm-eb-formplugin")
                , ResManager.loadKDString("体系间数据上传成功", "EbDataTransMissionPlugin_8", "epm-eb-formplugin"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The defaults are the target business model and model. Only srcversion switches both to
        // the source side, so period and entity members also come from the target model.
        Long busmodel = getInfoId("tarbiz");
        Long modelId = getInfoId("tarmodel");
        String dimNumber = null;
        QFilter filter = null;
        switch (key) {
            case "srcversion":
                busmodel = getInfoId("srcbiz");
                modelId = getInfoId("srcmodel");
                dimNumber = SysDimensionEnum.Version.getNumber();
                break;
            case "tarversion":
                dimNumber = SysDimensionEnum.Version.getNumber();
                // Offers only the version numbers cached in afterCreateNewData, so the pick is
                // limited to versions that are currently open for receiving.
                filter = new QFilter("number", "in", SerializationUtils.<List<String>>deSerializeFromBase64(getPageCache().get("tarVersionNumCache")));
                break;
            case "period":
                dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                break;
            case "entity":
                dimNumber = SysDimensionEnum.Entity.getNumber();
        }
        // Any key outside the switch leaves dimNumber null, and no custom picker is opened for it.
        if (dimNumber != null) {
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busmodel);
            String entityviewId = getPageCache().get("EntityviewId");
            // The cached entity view applies only to the entity picker; the other pickers use the
            // default view.
            if (StringUtils.isNotEmpty(entityviewId) && "entity".equals(key))
                f7Param.setViewId(Long.valueOf(entityviewId));
            f7Param.setEnableView(true);
            f7Param.setOnlySelLeaf(true);
            // filter is still null here for every key except tarversion.
            f7Param.addCustomFilter(filter);
            NewF7Utils.openF7(evt, f7Param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // "close_page" is the callback id that executeProcess sets on the progress form, so
        // closing the progress form also closes this page.
        if("close_page".equals(actionId)){
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        log.info("go into confirmCallBack");
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // "coverRun" is the listener id used by the overwrite confirmation in run. A "No" answer,
        // or an empty cached map, does nothing.
        if("coverRun".equals(callBackId) && MessageBoxResult.Yes == result){
            log.info("go into coverRun");
            String pageParamStr = this.getPageCache().get("pageParam");
            if(StringUtils.isNotEmpty(pageParamStr)){
                Map<String, String> pageParam = (Map<String, String>) SerializationUtils.deSerializeFromBase64(pageParamStr);
                // run added the scheme id to the cached map before asking for confirmation; the
                // direct path in run passes the id separately instead.
                long id = Long.parseLong(pageParam.get("id"));

                log.info("id:"+id);

                ModelUploadService instance = ModelUploadService.getInstance();
                log.info("get commPools");
                ThreadPool commPools = EpmThreadPools.CommPools;
                log.info("execute");
                // The trace id is captured on the request thread and set again inside the pool
                // task, so the asynchronous upload keeps the same trace.
                String traceId = RequestContext.getOrCreate().getTraceId();

                // The upload is only submitted to the shared pool, and the progress form opens
                // right away without waiting for it to finish.
                commPools.execute(() -> {
                    RequestContext.getOrCreate().setTraceId(traceId);
                    instance.executeUpload(id, pageParam, getPageCache());
                });
                log.info("executeProcess");

                executeProcess();
            }
        }
    }

    /**
     * Returns the scheme's four model ids as strings, keyed by field name, and caches the same
     * map. It returns null and leaves the cache untouched when no eb_modelupload record has that
     * id.
     */
    private Map<String, String> queryScheme(String schemeId) {
        DynamicObject object = QueryServiceHelper.queryOne("eb_modelupload",
                "srcmodel,srcbiz,tarmodel,tarbiz",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(schemeId))});
        if(object == null){
            return null;
        }
        Map<String, String> map = new HashMap<>(8);
        map.put("schemeid", schemeId);
        map.put("srcmodel", object.getString("srcmodel"));
        map.put("srcbiz", object.getString("srcbiz"));
        map.put("tarmodel", object.getString("tarmodel"));
        map.put("tarbiz", object.getString("tarbiz"));
        getPageCache().put(SCHEME_INFO_CACHE, SerializationUtils.serializeToBase64(map));
        return map;
    }

    /**
     * 支持数据上传的体系信息 id
     */
    private Long getInfoId(String key) {
        // Depends on queryScheme having cached the scheme map, which happens in
        // afterCreateNewData.
        Map<String, String> map = (Map<String, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get(SCHEME_INFO_CACHE));
        return IDUtils.toLong(map.get(key));
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        switch (controlKey) {
            case "period":
                return "BudgetPeriod";
            case "entity":
                return "Entity";
            default:
                return "Version";
        }
    }

    /**
     * The validation order is: target entities, then both versions, then undistributed
     * adjustments. After that come the repeat-run check, the overwrite check and finally the
     * asynchronous submission. Each failed check stops before anything is submitted.
     */
    private void run(){
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Only the first entry row is used; it holds the scheme set in afterCreateNewData.
        DynamicObject object = entryentity.get(0);
        Long id = object.getLong("uploadscheme.id");
        List<String> number = new ArrayList<>(10);
        List<String> name = new ArrayList<>(10);
        Map<String, String> pageParam = new HashMap<>(8);

        // 目标组织，不允许为空
        DynamicObjectCollection entitys = object.getDynamicObjectCollection("entity");
        if(entitys == null || entitys.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标组织", "EbDataTransMissionPlugin_1", "epm-eb-formplugin"));
            return;
        }
        for (DynamicObject entity : entitys) {
            number.add(entity.getDynamicObject("fbasedataid").getString("number"));
            name.add(entity.getDynamicObject("fbasedataid").getString("name"));
        }
        // Numbers and names are comma-joined in selection order; for example, entities E1 and E2
        // give "E1,E2".
        pageParam.put("org", String.join(",", number));
        pageParam.put("orgName", String.join(",", name));

        // 期间
        List<String> periodNumbers = new ArrayList<>(10);
        DynamicObjectCollection periods = (DynamicObjectCollection)this.getModel().getValue("period");
        for (DynamicObject period : periods) {
            periodNumbers.add(period.getDynamicObject("fbasedataid").getString("number"));
        }
        // The selected period numbers are joined the same way under "bp" and reused for the
        // adjustment check.
        pageParam.put("bp", String.join(",", periodNumbers));

        // 源 、目标版本
        DynamicObject srcVersion = (DynamicObject)this.getModel().getValue("srcversion");
        DynamicObject tarVersion = (DynamicObject)this.getModel().getValue("tarversion");
        if(srcVersion == null || tarVersion == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源版本和目标版本", "EbDataTransMissionPlugin_9", "epm-eb-formplugin"));
            return;
        }
        pageParam.put("srcVersion", srcVersion.getString("number"));
        pageParam.put("srcVersionName", srcVersion.getString("name"));
        pageParam.put("srcVersionId", srcVersion.getString("id"));
        pageParam.put("tarVersion", tarVersion.getString("number"));
        pageParam.put("tarVersionName", tarVersion.getString("name"));
        pageParam.put("tarVersionId", tarVersion.getString("id"));
        // Periods and entities are also passed as Base64-serialized sets of base-data ids, so a
        // duplicate id appears only once.
        pageParam.put("periods", SerializationUtils.serializeToBase64(periods.stream()
                .map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                .collect(Collectors.toSet())));
        pageParam.put("entities", SerializationUtils.serializeToBase64(entitys.stream()
                .map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                .collect(Collectors.toSet())));

        // A KDBizException thrown here aborts run before the repeat and overwrite checks.
        checkAdjust(periodNumbers, srcVersion.getString("number"));

        // 是否锁定
        pageParam.put("isLock", String.valueOf(isLock()));

        // 异步执行
        ModelUploadService instance = ModelUploadService.getInstance();

        instance.validRepeatRun(id);

        boolean cover = instance.checkCover(id, pageParam);

        // When data already exists in the target, the parameters plus the scheme id are cached and
        // execution moves to confirmCallBack. Otherwise the upload starts directly.
        if(cover){
            pageParam.put("id", String.valueOf(id));
            this.getPageCache().put("pageParam", SerializationUtils.serializeToBase64(pageParam));
            this.getView().showConfirm(
                    ResManager.loadKDString("目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。", "EbDataTransMissionPlugin_2", "epm-eb-formplugin"), "", MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("coverRun"));
            return;
        }

        DataUploadService.getInstance().asyncModelDataUpload(id, pageParam, instance, getPageCache());
        // 进度条
        executeProcess();
    }

    /**
     * Builds one member map per period, each pairing the source version number with that period.
     * For example, periods P1 and P2 with version V give two maps: {Version:V, BudgetPeriod:P1}
     * and {Version:V, BudgetPeriod:P2}.
     */
    private void checkAdjust(List<String> periods, String version) {
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeid");
        DynamicObject scheme =
                QueryServiceHelper.queryOne("eb_modelupload",
                        "srcmodel.number,srcmodel.id,srcbiz.id,srcbiz.name",
                        new QFilter[]{new QFilter("id", "=", IDUtils.toLong(schemeId))});
        // The model and business model come from the scheme's source side, matching the source
        // version being checked.
        Long modelId = scheme.getLong("srcmodel.id");
        Long busmodelId = scheme.getLong("srcbiz.id");
        String busmodelName = scheme.getString("srcbiz.name");
        List<Map<String, String>> memberMapList = new ArrayList<>(periods.size());
        for (String period : periods) {
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put(SysDimensionEnum.Version.getNumber(), version);
            memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), period);
            memberMapList.add(memberMap);
        }

        Set<Map<String, String>> adjustMemberSet = AdjustServiceHelper.getAdjustMemberSet(ModelCacheContext.getOrCreate(modelId), busmodelId, 0L, memberMapList);
        // If any combination has an adjustment, the distinct period numbers are collected and
        // reported in one message, joined with a full-width comma.
        if (!adjustMemberSet.isEmpty()) {
            Set<String> periodNumberSet = new HashSet<>(16);
            for (Map<String, String> adjustMemberMap : adjustMemberSet) {
                periodNumberSet.add(adjustMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
            }
            throw new KDBizException(ResManager.loadResFormat("所选业务模型[%1]、版本[%2]、期间[%3]有审批调整记录未分解下达，不允许进行“数据上传”操作。", "EbDataTransMissionPlugin_6", "epm-eb-formplugin", busmodelName, version, org.apache.commons.lang3.StringUtils.join(periodNumberSet.toArray(), '，')));
        }
    }

    private boolean isLock(){
        // The check-box value is passed on to the upload as "true" or "false" under "isLock".
        return (boolean)this.getModel().getValue("islock");
    }

    /**
     * 进度条
     */
    private void executeProcess(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("数据上传中", "EbDataTransMissionPlugin_3", "epm-eb-formplugin"));
        // The scheme row gives the number shown in the progress message and the id passed to the
        // progress form as its "id" parameter.
        DynamicObject uploadscheme = (DynamicObject)this.getModel().getValue("uploadscheme", 0);
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("方案：", "EbDataTransMissionPlugin_4", "epm-eb-formplugin"));
        sb.append(uploadscheme.getString("number")).append(ResManager.loadKDString("正在上传中...", "EbDataTransMissionPlugin_5", "epm-eb-formplugin"));
        showParameter.setCustomParam("msg", sb.toString());
        showParameter.setCustomParam("id", uploadscheme.getString("id"));
        // This registers the "close_page" callback that closedCallBack handles.
        CloseCallBack closeCallBack = new CloseCallBack(this, "close_page");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_copyprogress");
        // Removes the plugins registered on the form config returned for eb_copyprogress and adds
        // a single custom progress plugin, so the progress form runs with only that plugin.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataUpload.TransExecuteProgessPlugin");
        this.getView().showForm(showParameter);
    }
}
