/*
 * A singleton helper for centralised review. It works out which central approval bills belong to
 * each report approval bill and opens the central approval list with that mapping. The
 * openCentralApproveList overloads form a chain: the String-keyed one converts ids to Long, the
 * Long-to-Long one resolves the mapping through getAllRefCentralBillMap, and the last one shows
 * the form. The other methods read context from page cache or custom params, map bills to org
 * names, or run an operation on the parent view. It keeps no instance state.
 */
package kd.epm.eb.formplugin.centralaudit;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 待优化信息管理
 */
public class CentralOptimization {
    /**
     * The instance is created eagerly, and every caller shares it through getInstance.
     */
    private static final CentralOptimization instance = new CentralOptimization();
    public static CentralOptimization getInstance() {
        return instance;
    }

    public static String CENTRAL_BILL_LIST = "centralBillList";//回调参数名
    public static String PROCESS_BILL_MAP = "processBillMap";//流程-归口审批单 map 缓存名
    public static String CENTRAL_LIST_OPEN_ALL = "centralOpenAll";//是否打开全部 需要直接审核时参数
    public static String DEFINED_CUSTOMS = "definedCustoms";//自定义参数
    public static String FROM_CENTRAL_LIST = "formCentralList";//来源于集中审核表
    public static String EPM_OP_PARAM = "epm_op_param";//前端操作参数名
    public static String SHOW_CENTRAL_LIST = "showCentralList";//打开优化后的集中审核列表参数名
    public static String CENTRAL_BILL = "centralBill";//归口审批单


    /**
     * 平铺查询报表关联的归口审核表 后打开归口审核列表
     * @param view
     * @param billMap 审批报表id-归口审批单id
     * @param pluginName 当前模块 回调调用插件
     * @param modelId
     * @param openAll 是否走完流程直接打开
     */
    public void openCentralApproveList(IFormView view, Map<String,String> billMap, String pluginName, Long modelId, boolean openAll) {
        Map<Long, Long> approveBillMap = new HashMap<>(16);
        // Keys and values are converted to Long, so {"101":"202"} becomes {101:202}. Two keys that
        // convert to the same Long keep the later value.
        billMap.forEach((key,value)->{
            Long l = approveBillMap.put(ConvertUtils.toLong(key), ConvertUtils.toLong(value));
        });
        openCentralApproveList(view,modelId, approveBillMap, pluginName, openAll);
    }



    /**
     * 打开对应报表的归口审核集中表
     * @param view
     * @param approveBillMap 表id-审批单id
     * @param modelId
     * @param pluginName
     * @param openAll 是否走完流程直接打开
     */
    public void openCentralApproveList(IFormView view, Long modelId, Map<Long, Long> approveBillMap, String pluginName, boolean openAll) {
        Map<Long, List<Long>> approveMap = getAllRefCentralBillMap(approveBillMap);
        openCentralApproveList(view,approveMap,modelId,pluginName,openAll);
    }

    /**
     * 打开对应报表的归口审核集中表
     * @param view
     * @param approveMap 审批表id-归口审批单id;
     * @param modelId
     * @param pluginName
     * @param openAll 是否走完流程直接打开
     */
    public void openCentralApproveList(IFormView view,Map<Long, List<Long>> approveMap, Long modelId, String pluginName, boolean openAll) {
        // When no mapping resolves, only a tip is shown and no form opens.
        if (approveMap==null||approveMap.size()==0){
            view.showTipNotification(ResManager.loadKDString("当前报表未关联归口审批表",
                    "","",new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_centralapprovelist");
        formShowParameter.setCustomParam("model", modelId);
        // The Long map is Base64-serialised so it fits in a single custom parameter.
        formShowParameter.setCustomParam("approveMap", SerializationUtils.serializeToBase64(approveMap));
        formShowParameter.setCustomParam("openAll", String.valueOf(openAll));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // On close, the plugin named by pluginName is called back with action id
        // CENTRAL_BILL_LIST.
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, CENTRAL_BILL_LIST));
        // The caption is replaced only when openAll is set; otherwise the form's own caption
        // stays.
        if (openAll){
            formShowParameter.setCaption(ResManager.loadKDString("预算审核", "", "", new Object[0]));
        }
        view.showForm(formShowParameter);
    }

    /**
     * 查询审批表关联的归口审批表 及流程走向的归口审批节点
     * @param approveBillMap
     * @return Map<approveId,billListId>
     */
    public Map<Long, List<Long>> getAllRefCentralBillMap(Map<Long, Long> approveBillMap) {
        Map<Long, List<Long>> approveMap = new HashMap<>(16);
        Collection<Long> bills = approveBillMap.values();
        //获取可用的流程信息
        Map<Long, ReportProcess> tmp = ApproveUtils.getInstance().getApproveRefReportProcessInfo(bills);
        Map<Long, Long> approveBillMap_new =  new HashMap<>(16);
        // An entry survives only if its report process still points at the same approval bill. For
        // example, {10:20} is kept when process 10 has approve bill 20 and dropped when it has 21.
        tmp.forEach((key,value)->{
            Long bill = approveBillMap.get(key);
            if (bill!=null&&bill.equals(value.getApproveBillId())){
                approveBillMap_new.put(key,bill);
            }
        });
        //查询可用流程下的子流程信息
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(new HashSet<>(approveBillMap_new.values()), false);
        //获取模板中归口审补单节点id及节点流水号信息
        Map<Long, Long> processRefTemplateInfo = ApproveUtils.getInstance().getProcessRefTemplateInfo(approveBillMap_new.keySet());
        //根据模板id+节点流水号从可用流程下的子流程信息中取出对应的表
        approveBillMap_new.forEach((key,value)->{
            List<ApproveBillInfo> approveBillInfos = subApproveBillLists.get(value);
            if (approveBillInfos==null||approveBillInfos.size()==0) return;
            // A report with no template info falls back to 0 before filtering.
            Long template = processRefTemplateInfo.getOrDefault(key, 0L);
            List<ApproveBillInfo> filterBills = ApproveUtils.getInstance().getFilterBills(approveBillInfos, template);
            List<Long> collect = filterBills.stream().map(ApproveBillInfo::getBillId).collect(Collectors.toList());
            // Empty results are left out, so each list in the returned map has at least one bill
            // id.
            if (collect.size()!=0){
                approveMap.put(key,collect);
            }
        });
        return approveMap;
    }

    /**
     * 查询归口审核流水，当前返回空映射
     */
    public Map<String,Object> getAdjustRecords(Set<Long> bills, Set<Long> userIds, Set<String> nodeIds){
        // The arguments are ignored, and each call returns a new empty map.
        return new HashMap<>(16);
    }


    /**
     * 添加归口相关参数 把上下文数据传给各级view
     * @param view
     * @param formShowParameter
     */
    public void addCentralParams(IFormView view,FormShowParameter formShowParameter) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Boolean fromCentralList = Convert.toBool(customParams.get(FROM_CENTRAL_LIST),false);
        // Both params are copied only when the flag is true, so a child view passes on the
        // central-list context only if its own view had it.
        if (fromCentralList) {
            formShowParameter.setCustomParam(FROM_CENTRAL_LIST,customParams.get(FROM_CENTRAL_LIST));
            formShowParameter.setCustomParam(DEFINED_CUSTOMS,customParams.get(DEFINED_CUSTOMS));
        }
    }

    /**
     * 是否来源于归口审核
     * @param view
     */
    public boolean isFromCentralList(IFormView view){
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        return Convert.toBool(customParams.get(FROM_CENTRAL_LIST),false);
    }

    public Map<String, List<Long>> getProcessBillMap(IFormView view){
        Map<String, List<Long>> processBillMap = new HashMap<>(16);
        // The page cache is read first. DEFINED_CUSTOMS JSON is used only when the cache holds
        // nothing.
        String processBillMapJson = view.getPageCache().get(CentralOptimization.PROCESS_BILL_MAP);//审批表id-归口审批单id
        if (StringUtils.isEmpty(processBillMapJson)){
            String customParam = (String) view.getFormShowParameter().getCustomParam(CentralOptimization.DEFINED_CUSTOMS);
            if (StringUtils.isNotEmpty(customParam)){
                Map<String,String> definedCustoms = SerializationUtils.fromJsonString(customParam, HashMap.class);
                processBillMapJson = definedCustoms.getOrDefault(CentralOptimization.PROCESS_BILL_MAP,"");
            }
        }
        // The result is never null; it is an empty map when neither source holds a value.
        if (StringUtils.isNotEmpty(processBillMapJson)){
            processBillMap.putAll((Map<String,List<Long>>)SerializationUtils.fromJsonString(processBillMapJson, HashMap.class));
        }
        return processBillMap;
    }

    /**
     * 是否打开所有归口单
     * @param view
     */
    public boolean isCentralOpenAll(IFormView view){
        // The flag is read from inside the DEFINED_CUSTOMS JSON, not from a top-level param, and
        // it defaults to false when that param is empty.
        String customParam = (String) view.getFormShowParameter().getCustomParam(CentralOptimization.DEFINED_CUSTOMS);
        if (StringUtils.isNotEmpty(customParam)){
            Map<String,String> definedCustoms = SerializationUtils.fromJsonString(customParam, HashMap.class);
            return Convert.toBool(definedCustoms.get(CentralOptimization.CENTRAL_LIST_OPEN_ALL),false);
        }
        return false;
    }

    /**
     * 批量获取归口审核表组织id-拼单后审批流程实例 映射
     * @param centralBills 归口审核表id
     * @return processId,组织名称
     */
    public Map<Long,String> getCentralBillEntityMap(Set<Long> centralBills,Long modelId){
        Map<Long, String> centralEntityMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", centralBills);
        Map<Long, ApproveBillInfo> approveBillInfoMap = ApproveBillHelper.loadBillInfo(new QFilter[]{qFilter});
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // Keys come straight from loadBillInfo. The org name is found in the Entity dimension, and
        // bills whose central org has no member are left out.
        for (Map.Entry<Long, ApproveBillInfo> entry : approveBillInfoMap.entrySet()){
            Long processId = entry.getKey();
            ApproveBillInfo billInfo = entry.getValue();
            Long centralOrgId = billInfo.getCentralOrgId();
            Member member = dimension.getMember(centralOrgId);
            if (member==null) continue;
            centralEntityMap.put(processId,member.getName());
        }
        return centralEntityMap;
    }

    /**
     * 上游父页面进行操作
     * @param operateKey
     * @param view
     */
    public void invokeParentOperation(String operateKey, IFormView view, boolean needCheckAudit){
        // When needCheckAudit is true and the view was not opened from an audit page, nothing
        // happens.
        if (needCheckAudit&&!ApproveUtils.getInstance().isFromAuditPage(view)){
            return;
        }
        IFormView parentView = view.getParentView();
        if (parentView==null){
            return;
        }
        OperateOptionPrivate op = new OperateOptionPrivate();
        // The operation key is passed to the parent's app_optimize operation as the epm_op
        // variable. sendFormAction then pushes the parent's resulting changes to the client.
        op.setVariableValue("epm_op", operateKey);
        parentView.invokeOperation("app_optimize", op);
        view.sendFormAction(parentView);
    }

}
