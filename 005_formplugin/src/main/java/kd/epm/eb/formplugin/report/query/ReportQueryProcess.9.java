package kd.epm.eb.formplugin.report.query;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.IOperationLog;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryProcess extends AbstractFormPlugin implements IOperationLog,EBPermission,TreeNodeClickListener, HyperLinkClickListener, SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant {
    private DynamicReportProcess dynamicReportProcess = null;
    private FixReportProcess fixReportProcess = null;

    /**
     * 打开设计器
     *
     * @param templateModel
     */
    private void openFloatDesigner(ITemplateModel templateModel,boolean isShareNode) {
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        setCache("pagePool", SerializationUtils.toJsonString(new HashMap()));
        String pageId = getPageIdAndCache(getPageCache(), "eb_rptquerydesigner");
        beforeShowDesigner(pageId, true);
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_rptquerydesigner");
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        showParameter.setCustomParam("targetPkId", getPkIdFromTargetData());
        showParameter.setCustomParam("targetFlag", getTargetFlag());
        showParameter.setCustomParam("cache_tab",getCache("cache_tab"));
        showParameter.setCustomParam("cur_node_id",getCurrentNodeId());
        showParameter.setCustomParam(this.getCurNodeCacheName(), this.getCache(this.getCurNodeCacheName()));
        //增加打开&另存为的时候,赋值目前的设置
        String querySettingCacheKey = "querysetting"+ getCache("reportqueryid");
        if(StringUtils.isNotEmpty(getCache(querySettingCacheKey))) {
            String querySetting= getCache(querySettingCacheKey);
            showParameter.setCustomParam("querysetting",querySetting);
        }
        showParameter.setCustomParam("isMyShareNode",isShareNode);
        showParameter.setCloseCallBack(new CloseCallBack(this, "eb_rptquerydesigner"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
        setShowDimPanel(Boolean.FALSE);
    }

    /**
     * 打开设计器列表
     *
     * @param templateModel
     */
    private void openDesignerListPage(ITemplateModel templateModel) {
        String formId = "eb_rptquerydesigner_list";
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }



    /**
     * 设计器发来的交互信息处理
     *
     * @param commandParam
     */

    public void dealMsg(CommandParam commandParam) {
        String operation = commandParam.getOperation();
        if ("dimdesigner".equals(operation)) {
            showSettingRpt(commandParam);
            return;
        } else if ("close_designer".equals(operation)) {
            setShowDimPanel(Boolean.FALSE);
        } else if ("show_designer".equals(operation)) {
            setShowDimPanel(Boolean.TRUE);
        }
    }

    private void showSettingRpt(CommandParam com) {
        List<Object> param = com.getParam();
        if (param == null || param.size() < 3) {
            throw new KDBizException(ResManager.loadKDString("设计器返回数据异常。", "ReportQueryProcess_73", "epm-eb-formplugin", new Object[0]));
        }
        Object nodeId = param.get(0);
        //判断设计器传过来的报表节点和当前节点是否一致
        if (!getCurrentNodeId().equals(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。", "ReportQueryProcess_72", "epm-eb-formplugin", new Object[0]));
            return;
        }
        setCache("cache_designer_node_id", nodeId.toString());
        String operationKey = (String) param.get(1);
        String templateModelParam = (String) param.get(2);
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelParam);
        if (templateModel == null) {
            return;
        }
        if(this.isFromTargetCusReport()){
            setCache("needLockDim"+nodeId, (String) param.get(4));
        }
        dealOperation(templateModel, operationKey);
    }


    /**
     * 处理操作
     *
     * @param templateModel
     * @param operationKey
     */
    private void dealOperation(ITemplateModel templateModel, String operationKey) {
        switch (operationKey) {
            case "refreshReport":
                afterGetTemplateModel(templateModel);
                break;
            case "openFloatDesigner":
                openFloatDesigner(templateModel,false);
                break;
            case "openFloatDesignerShare":
                openFloatDesigner(templateModel,true);
                break;
            case "checkExistRptTarScheme":{
                boolean exist =checkExistRptTarScheme(templateModel);
                if(exist){
                    this.getView().showTipNotification(ResManager.loadKDString("该方案已存在，无需另存", "ReportQueryProcess_69", "epm-eb-formplugin", new Object[0]));
                }else{
                    openReportQuerySchemeEditPage(templateModel);
                }
            }break;
            case "checkBeforeInterst":
                afterGetTemplateModel(templateModel);
                openRptQueryInfo("interest_close","add");
                break;
            case "checkBeforeSaveInterest":{
                afterGetTemplateModel(templateModel);
                openRptQueryInfo("interest_close","saveas");
            }break;
            case "checkBeforeShare":
                openQuerySettingPage(templateModel,false);
                break;
            case "openDesignerListPage":
                openDesignerListPage(templateModel);
                break;
            case "loadReport":
                loadReportByTemplateModel(templateModel);
                break;
            case "loadFixReport":
                loadFixReportByTemplateModel(templateModel);
                break;
        }
    }

    private void openQuerySettingPage(ITemplateModel templateModel,boolean isMyShareNode) {

        String formId="eb_querysetting";
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dataset", getDataSetId());
        showParameter.setCustomParam("templatetype",getCache("templatetype"));
        String treeNodeName = this.getTreeNodeCacheName(this.getCache("cache_tab"));
        String treeNodeStr = this.getCache(treeNodeName);
        showParameter.setCustomParam("cache_tab",getCache("cache_tab"));
        showParameter.setCustomParam("cacheTreeNode",treeNodeStr);
        showParameter.setCustomParam("currentNodeId",getCurrentNodeId());
        showParameter.setCustomParam("reportId",getCurrentNodeId());
        showParameter.setCustomParam("isMyShareNode",isMyShareNode);
        if(isMyShareNode){
            String querySettingCacheKey =  "querysetting" + getCache("reportqueryid");
            String cache_querySetting = getCache(querySettingCacheKey);
            if( cache_querySetting!=null){
                showParameter.setCustomParam("querysetting",cache_querySetting);
            }
        }else{
            ShareSettingDto shareSettingDto=new ShareSettingDto();
            setShareQuerySettingValue(shareSettingDto);
            showParameter.setCustomParam("querysetting", SerializationUtils.toJsonString(shareSettingDto));
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("分享设置", "", "epm-eb-formplugin", new Object[0]));
        if(isMyShareNode) {
            StyleCss css = new StyleCss();
            css.setHeight("450px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCaption(ResManager.loadKDString("查询设置", "", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 通过resulttemplate获取到templatemodel加载报表
     *
     * @param templateModel
     */
    private void afterGetTemplateModel(ITemplateModel templateModel) {
        this.getCache("cache_tab");
        String templateType = BgTemplateTypeEnum.DYNAMIC.getNumber();
        String isReport ="1";
        this.setCache("templatetype", templateType);
        this.setCache("isreport", isReport);
        templateModel.setMetricCellStyleInfo(this.getMetricCellStyleInfo());
        //构建reporttempaltemodel，并放到缓存
        this.setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        //取页面维的第一个成员作为默认成员
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        Map<String, Set<String>> bizRuleDimMember=new HashMap<>(16);
        for (IPageDimensionEntry pageDimEntry:templateModel.getPagemembentry()) {
            defaultDimMember.put(pageDimEntry.getDimension().getNumber(), ((IDimensionMember) pageDimEntry.getMembers().get(0)).getId());
            Set<String> memNums=new HashSet<>(16);
            memNums.add(((IDimensionMember) pageDimEntry.getMembers().get(0)).getNumber());
            bizRuleDimMember.put(pageDimEntry.getDimension().getNumber(),memNums);
        }
        if (this.dynamicReportProcess == null) {
            this.initReportPlugin(templateType,isReport);
        }
        dynamicReportProcess.setTemplateModel(templateModel);
        dynamicReportProcess.setDefaultDimMember(defaultDimMember);
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        TemplateTaskDto templateTaskDto=new TemplateTaskDto(0L, null,bizRuleDimMember);
        RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
        if (CollectionUtils.isNotEmpty( templateTaskDto.getRuleIds())) {
            dynamicReportProcess.setBizRules(templateTaskDto.getRuleIds());
            //把查询设计器绑定的校验方案信息存下
            setCache("cache_bizRule_query",SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
        } else {
            dynamicReportProcess.setBizRules(null);
            //把查询设计器绑定的校验方案清空
            this.clearCache("cache_bizRule_query");
        }
        dynamicReportProcess.afterCreateNewData(null);
        this.getSpreadContainer().setVirtualMode("virtualModelCallBack", true);
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        this.getSpreadContainer().closeToolbar();
        this.getPageCache().put("isVirtualMode", "1");
        ISpreadContainer spreadContainer = this.getSpreadContainer();
        spreadContainer.setDisplayContent("", "", "");
        this.dataUnitChange(this.getOrCacheUnit(null));
        dynamicReportProcess.itemClick(new ItemClickEvent(this,getOrCacheMemberShowType(null),"donothing"));
        this.hideShowEmptyRows("0".equals( this.getOrCacheHideEmptyRow(null)) ? true:false);
        this.hideShowEmptyCols("0".equals( this.getOrCacheHideEmptyCol(null)) ? true:false);
        this.saveUserQueryFilter(templateModel);
        this.setDefaultSchemeOfTargetData();
    }

    /**
     * 判断默认如果是从指标进入的报表界面，则需要加载默认方案，如果没有默认方案，则创建
     */
    private void setDefaultSchemeOfTargetData() {
        if(this.isFromTargetCusReport()&& this.getCache("cache_is_init_load_scheme")==null){
            String currentNodeId = getCurrentNodeId();
            boolean tarRecordClickFlag="record".equals(this.getTargetFlag())&& !this.isCatalog(currentNodeId);
            if("scheme".equals(this.getTargetFlag())||tarRecordClickFlag){
                //取默认方案
                DynamicObject defaultScheme=queryOneTarRptScheme("default");
                if(defaultScheme==null){//不存在话，重新创建新的默认方案
                    this.saveDefaultRptTarScheme();
                }else{//保存到最新的
                    defaultScheme.set("data",getCache("TemplateModel"));
                    defaultScheme.set("name",ResManager.loadKDString("默认方案", "ReportQueryProcess_64", "epm-eb-formplugin", new Object[0]));
                    defaultScheme.set("modifier",UserUtils.getUserId());
                    defaultScheme.set("modifytime",TimeServiceHelper.now());
                    SaveServiceHelper.update(defaultScheme);
                }
                this.setSelectSchemeCombo("default");
            }
            this.setCache("cache_is_init_load_scheme","1");
        }
    }

    /**
     * 保存用户的过滤方案
     * @param templateModel
     */
    private void saveUserQueryFilter(ITemplateModel templateModel) {
        String tab = this.getCache("cache_tab");
        if (tab.equalsIgnoreCase("tab_dimset")&& !this.isFromTargetCusReport()) {
            String curTreeNodIdStr = getCurrentNodeId();
            if(!StringUtils.isEmpty(curTreeNodIdStr)) {
                ReportQueryHelper.SaveUserQueryScheme(ReportQueryHelper.getUserId(), getModelId(), Long.parseLong(curTreeNodIdStr),templateModel);
            }
        }
    }

    //region 刷新地一次页面的时候，需要缓存一些值到cache，key都是cache_data_unit+id的格式。

    private String getOrCacheUnit(String unit) {
        if (unit == null) {
            String cache = this.getCache("cache_data_unit" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "btn_unit0";
            }
            return cache;
        }
        this.setCache("cache_data_unit" + this.getCurrentNodeId(), unit);
        return null;

    }

    private String getOrCacheMemberShowType(String memberShowType) {
        if (memberShowType == null) {
            String cache = this.getCache("cache_member_showtype" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "show_dimname";
            }
            return cache;
        }
        this.setCache("cache_member_showtype" + this.getCurrentNodeId(), memberShowType);
        return null;

    }

    private String getOrCacheHideEmptyRow(String hideEmptyRow) {
        if (hideEmptyRow == null) {
            String cache = this.getCache("cache_hide_empty_row" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "0";
            }
            return cache;
        }
        this.setCache("cache_hide_empty_row" + this.getCurrentNodeId(), hideEmptyRow);
        return null;

    }

    private String getOrCacheHideEmptyCol(String hideEmptyCol) {
        if (hideEmptyCol == null) {
            String cache = this.getCache("cache_hide_empty_col" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "0";
            }
            return cache;
        }
        this.setCache("cache_hide_empty_col" + this.getCurrentNodeId(), hideEmptyCol);
        return null;
    }

    private String getOrCacheMetricDisplay(String metricdisplay) {
        if (metricdisplay == null) {
            String cache = this.getCache("cache_metricdisplay" + this.getCurrentNodeId());
            if (StringUtils.isEmpty(cache)) {
                return "";
            }
            return cache;
        }
        this.setCache("cache_metricdisplay" + this.getCurrentNodeId(), metricdisplay);
        return null;
    }

    private void setShareQuerySettingValue(ShareSettingDto shareSettingDto){
        shareSettingDto.setDataUnit(this.getOrCacheUnit(null));
        shareSettingDto.setHideEmptyDataRow(this.getOrCacheHideEmptyRow(null));
        shareSettingDto.setHideEmptyDatCol(this.getOrCacheHideEmptyCol(null));
        shareSettingDto.setMemberShowType(this.getOrCacheMemberShowType(null));
        String metricDisplayStr= this.getOrCacheMetricDisplay(null);
        if(StringUtils.isNotEmpty(metricDisplayStr)){
            shareSettingDto.setMetricDisplay((Map) SerializationUtils.fromJsonString(metricDisplayStr, Map.class));
        }
    }
    //endregion 刷新地一次页面的时候，需要缓存一些值到cache，key都是cache_data_unit+id的格式。

    private ISpreadContainer spreadContainer = null;

    /**
     * 获取spreadContainer
     *
     * @return
     */
    public ISpreadContainer getSpreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(this.getView(), "report");
        }
        return this.spreadContainer;
    }

    private class ReportQuerySpreadAction extends SpreadActionAdapter implements ISpreadAction {

        public ReportQuerySpreadAction(AbstractFormPlugin plugin) {
            super(plugin);
        }

        public void invokePluginMethod(SpreadEvent event) {
            String methodname = (String) ((Map<String, Object>) event.getPostData().getInvokeParams()).get("invokemethod");
            Object params = event.getPostData().getInvokeParams();
            try {
                if (dynamicReportProcess != null) {
                    MethodUtils.invokeMethod(dynamicReportProcess, methodname, params);
                } else if (fixReportProcess != null) {
                    MethodUtils.invokeMethod(fixReportProcess, methodname, params);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {

            }
        }

        @Override
        public void showFormulaPanel(SpreadEvent event) {

        }

        @Override
        public void f7Click(SpreadEvent event) {

        }

        @Override
        public void cellIsLocked(SpreadEvent event) {

        }

        @Override
        public void getLookupData(SpreadEvent event) {

        }

        @Override
        public void setItemByIdFromClient(SpreadEvent event) {

        }


        @Override
        public void askExecute(SpreadEvent event) {

        }


    }





    @Override
    public void destory() {
        super.destory();
        if (dynamicReportProcess != null) {
            dynamicReportProcess.destory();
        } else if (fixReportProcess != null) {
            fixReportProcess.destory();
        }
    }


    // 权限控制
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("btn_exit", "btn_exit1"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("modelswitch", "treepanelswitchrpt"));
    }
}
