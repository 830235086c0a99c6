/*
 * Loads a multi-tab budget report into a POI spread container and keeps the container in step with
 * row insertions. setFirstReportTab2Selected picks the first tab, and reportTabSelected switches
 * to it and calls loadReport. loadReport rebuilds the sheet from the tab's stored JSON, sets page
 * dimension members, runs the open-time rules, calculation and refresh, then pushes cell values to
 * the container. Page members come from the caller's pageDimMemberMap when it names a member the
 * model cache finds, and otherwise from the template's first member. The container, postman and
 * map are fixed at construction and used by every later step.
 */
package kd.epm.eb.budget.formplugin.report.export;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.report.MultiTabReportProcessPlugin;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabInfo;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.spread.control.BGPOISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;

/**
 * 报表处理插件 控制插入行等逻辑
 */
public class POICslReportProcessPlugin extends MultiTabReportProcessPlugin {

    /**
     * pageDimMemberMap maps a dimension number to a value that is looked up as a member of that
     * dimension in the model cache. It may be null or empty, and then only template members are
     * used.
     */
    public POICslReportProcessPlugin(BGPOISpreadContainer spreadContainer,
                                     AbstractReportPostman postman, Map<String, String> pageDimMemberMap) {
        this.spreadContainer = spreadContainer;
        this.postman = postman;
        this.pageDimMemberMap = pageDimMemberMap;
    }

    private AbstractReportPostman postman;

    private POISpreadContainer spreadContainer;

    private Map<String, String> pageDimMemberMap;

    public POISpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public AbstractReportPostman getPostman() {
        return postman;
    }

    public Map<String, String> getPageDimMemberMap() {
        return pageDimMemberMap;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the tab environment from the postman given at construction, when the form's data
        // is created.
        initReportTabEnv(postman);
    }

    @Override
    public void setFirstReportTab2Selected() {
        // The custom parameter is read only on the first call, because the cache flag is set right
        // after it. Later calls pass null to searchTabByTemplateId, and the tab it returns for
        // null is selected.
        Object templateId = null;
        if (!isTrueFlagInCache("hasHandle_taskList_appoint_templateId")) {
            templateId = this.getFormCustomParam("taskList_appoint_templateId");
            this.cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);

        }
        // The result is dereferenced without a check, so searchTabByTemplateId must return a tab
        // for the given id or for null.
        ReportTabInfo tab = this.getReportTabInfoManager().searchTabByTemplateId(templateId);
        this.getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        cacherReportTabManager();
        // 初始化一个Tab
        this.reportTabSelected(tab);
    }

    /**
     * switchTab must run before loadReport, because reloadReportSchema reads the spread JSON of
     * the current tab.
     */
    protected void reportTabSelected(ReportTabInfo tabInfo) {
        String tabKey = tabInfo.getTabKey();
        // Keeps the selected key in the page cache so later requests of the same page can read it.
        this.getPageCache().put("tabkey_selected", tabKey);
        // 切换Tab
        switchTab(tabKey);
        // 切换Sheet重新加载数据
        this.loadReport();

        // 初始化时更新单元格样式
        this.ebUpdateCellStyleWhenInit();
    }

    @Override
    protected void loadReport() {
        // The result is non-null only when the stored JSON is plain JSON with a "styles" key. It
        // decides below whether values are pushed right away or only after the style callback.
        Map<String, Object> spreadStyle = reloadReportSchema();

        initPageViewPanel();

        clearOutdatedProps();

        // 刷新报表前初始化页面维度
        initPage();

        // 初始化报表
        if (isReportStyleShow()) {
            // 按钮状态初始化
            initBtnState();

            // 非查看态或isCsl时执行打开时的业务规则
            if (!this.isView() || isCsl()) {
                // Open-time business rules run when the form is editable; in csl mode they run
                // even in view mode.
                this.execBizRuleWhenOpen();
            }

            intWeaveInfo();

            // 自动计算
            autoCalculate();

            // 刷新报表
            refreshReport();

            // A non-zero unit setting converts the displayed values after the refresh.
            if (getReportUnitInfo() != 0) {
                // 按数据单位刷新前台显示
                changeDataUnitDisplay();
            }

            // 无保存样式时直接更新前台单元格值
            if (spreadStyle == null) {
                // With no saved styles, values are sent now. With styles, they are sent only after
                // callBackControlSpreadStyle, through the overload that takes the style map.
                this.afterLoadReport4WorkPaper();
                updateClientSpreadValues();
            }

            SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(),
                    getSpreadKey());

            callBackControlSpreadStyle(spreadStyle);
            if (spreadStyle != null) {
                updateClientSpreadValues(spreadStyle);
            }
        }

        // Runs even when the report style is not shown.
        afterLoadReport();
    }

    @Override
    protected void initPage() {

        // The mock flag is set before any member is initialised.
        this.setMockCreateNewData(true);

        /* 初始化维度 */
        initMemberFromReportList();
        // Template defaults are applied after the report-list members, and each applied member
        // replaces its page dimension through changePageDim.
        initDefaultFirstMemberFromTemplateModel();

        if (isReportStyleShow()) {
            if (template.getTemplateType() != TemplateTypeEnum.MSN.getType()) {
                // These predicates ignore their argument. The process default applies only when
                // the model's entity type has an "epm_entitymembertree" property, while the
                // audit-trial default always passes. Neither runs for MSN templates.
                initDimDefaultMember(t -> getModel().getDataEntityType().getProperties().containsKey("epm_entitymembertree")
                        , "epm_processmembertree", PresetConstant.PROCESS_DIM, getProcessDefaultMember());
                initDimDefaultMember(t -> true
                        , "epm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM, getAuditTrialDefaultMember());
            }
        }

        /* 设置页面维度控件可用性 */
        setPageComponentEnable();

        afterInitPage();

        //设置联查按钮显隐
        this.getView().setVisible(ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())
                || ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView()), "linkquery");
    }

    @Override
    protected void initDimDefaultMember(Predicate<Object> pre, String dimEntityNum, String dimNum, DynamicObject defaultMemb) {
        // The predicate is tested with null, so only conditions that do not depend on the argument
        // are meaningful.
        if (!pre.test(null)) {
            return;
        }
        // 校验是否手动已经设置过
        boolean hasManualSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);
        // A filter the user already set on the current tab is kept, except in csl mode, where the
        // default overrides it.
        if (hasManualSetting && !isCsl()) {
            return;
        }
        //首先校验是否存在指定维度
        boolean isExistAssignDim = getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(dimNum));
        // Nothing is done when the page domain has no dimension with this number.
        if (!isExistAssignDim) {
            return;
        }
        // The three handlers fill one status object. The default member is applied only when it
        // lies inside the template's page, property and view-point ranges, or always in csl mode.
        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
        TemplateRangeService.handlePageDimRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));
        TemplateRangeService.handlePagePropRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));
        TemplateRangeService.handleViewPointRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));
        if (status.isInner() || isCsl()) {
            // Wraps the default member into its dimension and replaces that page dimension in the
            // spread filter.
            IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));
            IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);
            dim.addMember(m);
            getSpreadModel().getFilter().changePageDim(dim);
        }
    }

    /**
     * 根据模板默认成员设置页面默认值
     */
    @Override
    protected void initDefaultFirstMemberFromTemplateModel() {
        ORM orm = ORM.create();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

        // Set when any page entry has no members. Such entries are skipped in the loop, and only
        // the Entity dimension is handled for them after it.
        boolean entityInPage = false;
        for (PageDimensionEntry e : getTemplateModel().getPageDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                entityInPage = true;
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            // Only the first member of each entry is used as the default.
            Member m = e.getMembers().get(0);
            // A non-null result holds the dimension member at index 0 and its id at index 1, as
            // read below. A null result means nothing is set for this entry.
            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            boolean isMatch = false;
            SysDimensionEnum enumByTreeNumber = SysDimensionEnum.getEnumByTreeNumber(entityNum);
            if (obj != null) {
                // 使用传递的memberid设置成员
                if (pageDimMemberMap != null && pageDimMemberMap.size() > 0) {
                    IDimension iDimension = ObjectConvertUtils.toIDimension(e.getDimension());
                    if (pageDimMemberMap != null && iDimension != null && pageDimMemberMap.containsKey(iDimension.getNumber())) {
                        kd.epm.eb.common.cache.impl.Member member = orCreate.getMember(iDimension.getNumber(), pageDimMemberMap.get(iDimension.getNumber()));
                        if (member != null) {
                            isMatch = true;
                            memberDyna.set("id", member.getId());
                            memberDyna.set("number", member.getNumber());
                            memberDyna.set("name", member.getName());
                            // The member is reloaded through the entity number derived from the
                            // dimension enum's member tree. If the load returns null, isMatch is
                            // still true, so the template default below is also skipped.
                            DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache(member.getId(), getEntityNumByF7key(enumByTreeNumber.getMemberTreefrom()));
                            if (temp != null) {
                                rememberPageViewDimFilter(enumByTreeNumber.getMemberTreefrom(), convertDyna2Map(temp));
                                IDimension dim = ObjectConvertUtils.toIDimension(temp.getDynamicObject("dimension"));
                                IDimMember m1 = ObjectConvertUtils.toDimMember(temp, dim);
                                dim.addMember(m1);
                                getSpreadModel().getFilter().changePageDim(dim);
                            }
                        }
                    }
                }

                // Falls back to the template's first member.
                if (!isMatch) {
                    IDimMember member = (IDimMember) obj[0];
                    long id = IDUtils.toLong(obj[1]);
                    memberDyna.set("id", id);
                    memberDyna.set("number", member.getNumber());
                    memberDyna.set("name", member.getName());
                    // memberDyna is replaced by the cached object. If that is null, the page
                    // dimension is left unchanged.
                    memberDyna = BusinessDataServiceHelper.loadSingleFromCache(id, getEntityNumByF7key(entityNum));
                    if (memberDyna != null) {
                        IDimension dim = ObjectConvertUtils.toIDimension(memberDyna.getDynamicObject("dimension"));
                        IDimMember m1 = ObjectConvertUtils.toDimMember(memberDyna, dim);
                        dim.addMember(m1);
                        getSpreadModel().getFilter().changePageDim(dim);
                    }

                }
            }
        }

        // Example: the template has one page entry with no members, and the map holds the Entity
        // dimension number. The entity member from the map is then applied here. If no entry is
        // empty, this block is skipped.
        if (entityInPage && pageDimMemberMap != null && pageDimMemberMap.size() > 0) {
            String dimNumber = SysDimensionEnum.Entity.getNumber();
            if (pageDimMemberMap != null && pageDimMemberMap.containsKey(dimNumber)) {
                kd.epm.eb.common.cache.impl.Member member = orCreate.getMember(dimNumber, pageDimMemberMap.get(dimNumber));
                if (member != null) {
                    String entityNum = SysDimensionEnum.Entity.getMemberTreefrom();
                    DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                    DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);

                    memberDyna.set("id", member.getId());
                    memberDyna.set("number", member.getNumber());
                    memberDyna.set("name", member.getName());
                    DynamicObject temp = BusinessDataServiceHelper.loadSingleFromCache(member.getId(), getEntityNumByF7key(entityNum));
                    if (temp != null) {
                        rememberPageViewDimFilter(entityNum, convertDyna2Map(temp));
                        IDimension dim = ObjectConvertUtils.toIDimension(temp.getDynamicObject("dimension"));
                        IDimMember m1 = ObjectConvertUtils.toDimMember(temp, dim);
                        dim.addMember(m1);
                        getSpreadModel().getFilter().changePageDim(dim);
                    }
                }

            }
        }

    }

    @Override
    protected void updateClientSpreadValues() {

        // Combines the sheet's ordinary cell values with the float member cells into one list.
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));

        // The data-unit conversion is applied to the whole list before it is sent.
        changeCellValueDisplayByUnit(cellValues);

        // An empty list is not sent, but the spread model is cached either way.
        if (!cellValues.isEmpty()) {
            spreadContainer.updateCellValue(cellValues);
        }

        cacheSpreadModel();
    }

    @Override
    protected Map<String, Object> reloadReportSchema() {

        Map<String, Object> spreadStyle = null;
        // The stored JSON must be non-null, since it is dereferenced at once.
        String spreadStr = this.getCurrentTabModel().getSpreadJson();
        // Two formats are handled. A "base64" prefix gets its header variables replaced by the
        // report number's values, and the original string is kept when the replacement returns
        // null. Any other string is parsed as JSON.
        if (spreadStr.startsWith("base64")) {

            String sReplaceJson = TemplateSetBaseVarForEB.transHeadVar2Value(spreadStr, this, this.getCurrentReportCommonParam("number"));
            if (sReplaceJson != null) {
                spreadStr = sReplaceJson;
            }

            spreadContainer.rebuildSpread(spreadStr);
        } else {
            // Both branches rebuild from the same string; the only difference is whether the
            // parsed map is returned.
            Map<String, Object> sps = JSON.parseObject(spreadStr, Map.class);
            if (sps.containsKey("styles")) {
                spreadStyle = sps;
                spreadContainer.rebuildSpread(spreadStr);
            } else {
                spreadContainer.rebuildSpread(spreadStr);
            }
        }

        // 设置工作表公共属性
        if (this.isReportStyleShow()) {
            setSpreadCommonStyle();
        }

        return spreadStyle;
    }

    @Override
    protected void returndatatoView(AskExcuteInfo excuteinfo) {
        // 插入行操作时在表格中同步插入行
        super.returndatatoView(excuteinfo);
        // Example: isCon with operation data [5, 6, 7] calls insertRowsBelow(4, 3, true). A
        // non-contiguous list is passed as it is. When the list is empty, each batch entry inserts
        // its size at its position minus one.
        if (excuteinfo.getOperation() == 0) {
            if (excuteinfo.getOperationdata().size() > 0) {
                if(excuteinfo.isCon()){
                    spreadContainer.insertRowsBelow(excuteinfo.getOperationdata().get(0) - 1, excuteinfo.getOperationdata().size(), true);
                }else{
                    spreadContainer.insertRowsBelow(excuteinfo.getOperationdata(), true);
                }
            } else if (!excuteinfo.getBatchOperationData().isEmpty()){
                excuteinfo.getBatchOperationData().forEach(e->{
                    spreadContainer.insertRowsBelow(e.getOprtPosition() - 1, e.getSize(), true);
                });
            }
        }
    }

}
