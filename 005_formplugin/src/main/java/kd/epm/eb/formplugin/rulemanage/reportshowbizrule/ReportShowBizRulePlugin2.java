/*
 * Backs a pop-up form that traces how a report cell's value was computed by a business rule. On
 * creation it reads the cell's dimension-to-member map from the show parameters and takes the
 * first cached rule whose left side matches. If no rule matches and the cell holds non-leaf
 * members, it offers a grid of leaf cells to pick from instead. The chosen rule is drawn as a
 * clickable formula panel, a breadcrumb path and a member grid. Clicking a traceable right-hand
 * member repeats the lookup for that member's combination and links the new rule to the previous
 * one. Two JSON page-cache entries hold state: "ReportShowBizRuleBo" is the head of the chain, and
 * "CurrentReportShowBizRuleBo" is the rule on screen.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.FunctionServiceHelper;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportShowBizRulePlugin2 extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ReportShowBizRulePlugin2.class);

    /**
     * The rule number label shows the rule number, carries a hover tip with the rule description,
     * and opens the read-only rule detail when clicked.
     */
    private static final String rulenumbertap = "rulenumbertap";
    private static final String rulenametap = "rulenametap";
    private static final String btn_closeruleshow = "btn_closeruleshow";
    /**
     * Breadcrumb label keys are this prefix, then "_", then the rule number. The prefix itself has
     * no underscore, so the click handler can take the text after the first "_" as the rule
     * number. For example, "showpath-name_R001" gives "R001", and a number such as "R_01" stays
     * whole.
     */
    private static final String showpath_pre = "showpath-name";
    private static final String bizrulemembshowentity = "bizrulemembshowentity";
    /**
     * The member grid has columns bizruledim1 to bizruledim20. showBizRuleMembInfo2Entity fills
     * one column per dataset dimension and hides the rest.
     */
    private static final String entity_col_pre = "bizruledim";
    private static final String bizshowpathpanel = "bizshowpathpanel";
    private static final String formulashowpanel = "formulashowpanel";
    /**
     * Formula member controls are handled only when their keys start with this prefix, in both
     * click and onGetControl. Each member panel has two labels whose keys add "-names" and "-val"
     * to the member key.
     */
    private static final String fromultMemb_pre = "formult`";
    /**
     * Loaded lazily from the "metricCellStyleInfo" custom parameter by getMetricCellStyleInfoList.
     * Null means not loaded yet; once that method has run, the field is never null.
     */
    public List<MetricCellStyleInfo> metricCellStyleInfoList;


    /**
     * Labels that are created at runtime are not registered here. onGetControl attaches this
     * plugin as their click listener instead.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        addClickListeners(rulenumbertap, btn_closeruleshow,
                "relation_graph",
                "relation_data_tracking"
        );
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // allDimNum maps dimension numbers to member numbers for the report cell the form was
        // opened from.
        try {
            Map<String, String> allDimNum = (Map<String, String>) getView().getFormShowParameter().getCustomParam("allDimNum");
            // An empty member key and isFromReport true make showContent replace any cached chain
            // with the found rule as the new head.
            viewComputeProcess4BizRuleMem("", allDimNum, getModelId(), true);
        } catch (Exception ex) {
            // Any failure in the lookup or rendering is logged and raised again as a business
            // exception carrying the cause's message.
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("查询维度成员关联的业务规则失败，%1", "OlapQuerySync_5", "epm-eb-spread", ThrowableHelper.getMessage(ex)));

        }
    }

    @Override
    public Long getModelId(){
        return (Long)  getView().getFormShowParameter().getCustomParam("modelId");
    }
    public Long getDataSetId() {
        return (Long) getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    public Long getTemplateId() {
        return ObjUtils.getLong(getView().getFormShowParameter().getCustomParam("templateId"));
    }
    
    public Long getAnalysisCanvasId() {
        return (Long) getView().getFormShowParameter().getCustomParam("analysisCanvasId");
    }
    private Long getAnalysisBoxId() {
        return ObjUtils.getLong(getView().getFormShowParameter().getCustomParam("analysisBoxId"));
    }
    /**
     * Returns null unless both the canvas id and the box id were passed. Callers hand that null on
     * to ShowBizRuleUtils.
     */
    public AnalysisContext getAnalysisContext() {
        Long canvasId = getAnalysisCanvasId();
        Long boxId = getAnalysisBoxId();
        if (canvasId == null || boxId == null) {
            return null;
        }
        return new AnalysisContext(canvasId, boxId);
    }


    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        // A member click is either on the "-names" label, which shows the member grid, or on the
        // "-val" label, which traces that member into its own rule. The key is cut at the first
        // "-", so "formult`A1-val" becomes "formult`A1". Member keys therefore must not contain
        // "-".
        if (controlKey.startsWith(fromultMemb_pre)) {
            // 规则内的维度成员点击，查看规则，或显示只有1层的维度成员列表
            if (controlKey.endsWith("names")) {
                // 点击维度成员，显示成员列表
                showBizRuleMembInfo2Entity(controlKey.substring(0, controlKey.indexOf("-")));
            } else {
                // 显示维度成员的计算过程，并替换显示的公式和维度成员列表
                showBizRuleMembFormultInfo(controlKey.substring(0, controlKey.indexOf("-")));
            }
        } else if (controlKey.equals(rulenumbertap)) {
            // 显示规则详情
            showBizRuleInfoForm();
        } else if (btn_closeruleshow.equals(controlKey)) {
            // 关闭当前页面，并修改参数重新处理显示数据
            changeSplRuleStatus(true);
            // Tells the parent's report plugins to hide the rule display before this form closes.
            getView().close();
        } else if (controlKey.startsWith(showpath_pre)) {
            // 回到上一个公式，上一个公式为之前这个规则左侧维度的成员组合
            String ruleNum = controlKey.substring(controlKey.indexOf("_") + 1);
            showBizRuleInfoFromPath(ruleNum);
        } else if ("relation_graph".equals(controlKey)) {
            // 展示图形化的穿透关系
            ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
            // The graph opens only for a rule with a real id. When the id is null or zero, nothing
            // happens.
            if (reportShowBizRuleBo != null && reportShowBizRuleBo.getId() != null && reportShowBizRuleBo.getId() != 0) {
                RelationGraphService.openRelationGraphByRuleIdLong(getView(), reportShowBizRuleBo.getId());
            }
        } else if ("relation_data_tracking".equals(controlKey)) {
            // 展示图形化的穿透关系, 稽核版
            ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
            if (reportShowBizRuleBo == null) {
                getView().showTipNotification(ResManager.loadKDString("匹配到的规则为空",
                        "ReportShowBizRulePlugin_11", "epm-eb-formplugin", new Object[0]));
                return;
            }
            AnalysisContext analysisContext = getAnalysisContext();
            // The context is stored in this view's page cache under the class's simple name before
            // the graph is opened. It is stored only when both analysis ids were passed.
            if (analysisContext != null) {
                getView().getPageCache().put(AnalysisContext.class.getSimpleName(), JSON.toJSONString(analysisContext));
            }
            // The graph starts from the root of the chain, not from the rule currently shown.
            RelationGraphService.openRelationGraphByReportShowBizRuleBo(getView(), getRootReportShowBizRuleBo(reportShowBizRuleBo), getModelId());
        }
    }

    /**
     * Follows the before links recursively to the first rule that was traced. For a chain C→B→A it
     * returns A. For null it returns null.
     */
    public static ReportShowBizRuleBo getRootReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        if (reportShowBizRuleBo != null && reportShowBizRuleBo.getBeforeReportShowBizRuleBo() != null) {
            return getRootReportShowBizRuleBo(reportShowBizRuleBo.getBeforeReportShowBizRuleBo());
        }
        return reportShowBizRuleBo;
    }

    /**
     * Searches the right members first and then the left member. The first member whose key
     * matches has its combination shown in the grid; if no key matches, the grid is left
     * unchanged.
     */
    public void showBizRuleMembInfo2Entity(String ruleMembKey) {
        ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null) {
            return;
        }
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();

        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if (ruleMembKey.equals(rightMember.getMemberKey())) {
                showBizRuleMembInfo2Entity(rightMember);
                return;
            }
        }
        ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        if (ruleMembKey.equals(leftMember.getMemberKey())) {
            showBizRuleMembInfo2Entity(leftMember);
        }
    }

    public void showBizRuleInfoFromPath(String ruleNum) {
        // The search starts from the cached head, not from the current rule, so every rule on the
        // breadcrumb can be found.
        ReportShowBizRuleBo currentReportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();
        ReportShowBizRuleBo reportShowBizRuleBo = getBeforeReportShowBizRuleBo(currentReportShowBizRuleBoFromCache, ruleNum);
        if (reportShowBizRuleBo == null) {
            getView().showTipNotification(ResManager.loadKDString("获取该公式失败",
                    "ReportShowBizRulePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            // 这里不设置BeforeReportShowBizRuleBo 和 BeforeRightMemberKey，由路径上面的数会确定，所以这里可以不设置这两个属性
            showFlexPanelAp(reportShowBizRuleBo);
            // Only the current-rule entry changes, while the head stays the same. The breadcrumb
            // therefore still shows the whole chain, with the selected rule not clickable.
            cacheCurrentReportShowBizRuleBo(reportShowBizRuleBo);
        }
    }


    /**
     * Walks the before links from the given node and compares rule numbers without regard to case.
     * For a head C whose chain is C→B→A, the number "b" returns B. It returns null when the end of
     * the chain is reached without a match.
     */
    public static ReportShowBizRuleBo getBeforeReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBoFromCache,
                                                                   String ruleNum) {
        if (reportShowBizRuleBoFromCache == null) {
            return null;
        }
        if (reportShowBizRuleBoFromCache.getNumber().equalsIgnoreCase(ruleNum)) {
            return reportShowBizRuleBoFromCache;
        }
        return getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), ruleNum);
    }

    /**
     * Opens the rule editor read-only for the id of the current rule. It does nothing when no rule
     * is cached.
     */
    public void showBizRuleInfoForm() {
        ReportShowBizRuleBo currentReportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
        if (currentReportShowBizRuleBo == null) {
            return;
        }
        // 弹出该规则的详情
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setReadonlyBoolean(true);
        openRulePojo.singleRuleIdLong(currentReportShowBizRuleBo.getId());
        RuleUtils.openRule(getView(), openRulePojo);
    }

    /**
     * Traces a right-hand member into the rule that computes it. The loop does not stop at the
     * first match, so every right member with this key is handled.
     */
    public void showBizRuleMembFormultInfo(String ruleMembKey) {
        ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
        if (reportShowBizRuleBo == null) {
            return;
        }
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if (!ruleMembKey.equals(rightMember.getMemberKey())) {
                continue;
            }
            if (rightMember.isCanTraceBack()) {
                // 可继续追溯的成员，按其维度成员组合重新查找规则
                viewComputeProcess4BizRuleMem(ruleMembKey, rightMember.getDimNumberToMemberNumber(), getModelId(), false);
            } else {
                getView().showTipNotification(ResManager.loadKDString("该成员不可继续追溯",
                        "ReportShowBizRulePlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Finds the rule for a cell combination. If no rule matches directly, it builds a selection
     * grid of the leaf cells beneath the combination, each row showing its value, its member names
     * and the number of its matching rule. The grid is built only when at least one member is
     * non-leaf. A null result leads to a "no rule matched" tip on the parent view.
     */
    public void viewComputeProcess4BizRuleMem(String ruleMembKey,
                                              Map<String, String> cellDimNumberToMemberNumberMap,
                                              long modelId,
                                              boolean isFromReport) {
        // When a rule matches directly, no grid is built.
        ReportShowBizRuleBo targetBizObj = getBizRuleObjByDimMembs(cellDimNumberToMemberNumberMap, modelId);
        if (targetBizObj != null) {
            // 如果获取到规则，直接弹出该规则详情
            showContent(targetBizObj, isFromReport, ruleMembKey);
        } else {
            DynamicEntryEntityPojo dynamicEntryEntityPojo = LambdaUtils.get(
                    () -> {
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                        // currentViewMap gives the member view id for each dimension of this cell.
                        // Member lookups below use it.
                        Map<String, Long> currentViewMap = OlapUtils.getViewMap(getModelId(), cellDimNumberToMemberNumberMap);
                        String accountMemberNumberString = cellDimNumberToMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMemberNumberString);
                        // The base views of the account member's dataset are used to find the view
                        // in which an analyze member's leafness is judged.
                        Map<String, Long> baseViewMap = modelCacheHelper.getViewsByDataSetIncludeBase(accountMember.getDatasetId());
                        Boolean existNotLeafMemberBoolean = LambdaUtils.get(
                                () -> {
                                    for (Map.Entry<String, String> entry : cellDimNumberToMemberNumberMap.entrySet()) {
                                        String dimensionNumberString1 = entry.getKey();
                                        Member member = modelCacheHelper.getMember(dimensionNumberString1, currentViewMap.get(dimensionNumberString1), entry.getValue());
                                        if (member == null) {
                                            continue;
                                        }
                                        // An analyze member counts as non-leaf only if it is found
                                        // in its analyze view and is not a leaf there. Other
                                        // members use their own leaf flag. Members that are not
                                        // found are ignored.
                                        if (member.isAnalyzeMember()) {
                                            Long viewId = modelCacheHelper.getAnalyzeMemberViewId(baseViewMap.get(dimensionNumberString1), member);

                                            Member analyzeMember = modelCacheHelper.getMember(dimensionNumberString1,viewId,member.getNumber());
                                            if(analyzeMember != null && !analyzeMember.isLeaf()) {
                                                return true;
                                            }
                                        } else if (!member.isLeaf()) {
                                            return true;
                                        }
                                    }
                                    return false;
                                });

                        // If every member is a leaf, there is nothing below the cell to offer, so
                        // the grid is skipped.
                        if (!existNotLeafMemberBoolean) {
                            return null;
                        }
                        OlapPojo olapPojo = new OlapPojo();
                        olapPojo.setModelIdLong(getModelId());
                        olapPojo.setDimensionAndMemberNumberMap(cellDimNumberToMemberNumberMap);
                        // Asks for leaf-level cells under the given combination. Their order
                        // becomes the row order of the grid.
                        olapPojo.setLeafMemberBoolean(true);
                        List<CellPojo> cellPojoList = ShowBizRuleUtils.getCellPojoList(olapPojo, getAnalysisContext());
                        if (CollectionUtils.isEmpty(cellPojoList)) {
                            return null;
                        }
                        DynamicEntryEntityPojo _dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                        int cellPojoListSizeInt = cellPojoList.size();
                        List<Map<String, String>> rowMapList = new ArrayList<>(cellPojoListSizeInt);
                        _dynamicEntryEntityPojo.setRowMapList(rowMapList);
                        // A TreeSet sorts dimension numbers, so the grid columns come out in
                        // dimension-number order.
                        Set<String> dimensionNumberStringSet = new TreeSet<>();
                        List<ReportShowBizRuleBo> reportShowBizRuleBoList = new ArrayList<>(cellPojoListSizeInt);
                        List<Long> ruleIdLongList = new ArrayList<>(cellPojoListSizeInt);
                        for (CellPojo cellPojo : cellPojoList) {
                            Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();
                            // Row keys are "value", each dimension number mapped to the member
                            // name, and "match_rule". These match the header keys built below.
                            Map<String, String> rowMap = new LinkedHashMap<>(16);
                            rowMap.put("value", cellPojo.getValueString());
                            rowMapList.add(rowMap);
                            Map<String, Long> viewMap = OlapUtils.getViewMap(getModelId(), dimensionAndMemberStringMap);
                            dimensionAndMemberStringMap.forEach(
                                    (keyString, valueString) -> {
                                        dimensionNumberStringSet.add(keyString);
                                        rowMap.put(keyString, OlapUtils.getMember(getModelId(), keyString, viewMap, valueString).getName());
                                    }
                            );
                            // Each row gets its own rule lookup. Rows without a rule keep a null
                            // entry in both lists, so list index equals row index when
                            // closedCallBack reads the selected row.
                            ReportShowBizRuleBo reportShowBizRuleBo = getBizRuleObjByDimMembs(dimensionAndMemberStringMap, modelId);
                            reportShowBizRuleBoList.add(reportShowBizRuleBo);
                            if (reportShowBizRuleBo == null) {
                                ruleIdLongList.add(null);
                                rowMap.put("match_rule", ResManager.loadKDString("无","ReportShowBizRulePlugin_10","epm-eb-formplugin"));
                            } else {
                                ruleIdLongList.add(reportShowBizRuleBo.getId());
                                rowMap.put("match_rule", reportShowBizRuleBo.getNumber());
                            }
                        }
                        // The row-aligned rule ids, nulls included, are passed as JSON to the
                        // dynamic entry implementation.
                        _dynamicEntryEntityPojo.setParamMap(MapPlusUtils.getStringMap(
                                "ruleIdLongListJsonString",
                                JsonUtils.getJsonString(ruleIdLongList)
                        ));
                        ReportShowBizRulePojo reportShowBizRulePojo = new ReportShowBizRulePojo();
                        reportShowBizRulePojo.setFromReportBoolean(isFromReport);
                        reportShowBizRulePojo.setReportShowBizRuleBoList(reportShowBizRuleBoList);
                        reportShowBizRulePojo.setRuleMembKeyString(ruleMembKey);
                        // closedCallBack reads this back under the same key to find the rule for
                        // the chosen row and to recall whether the trace began from the report.
                        CacheUtils.put(getPageCache(), ReportShowBizRulePojo.class.getName(), SerializationUtils.serializeToBase64(reportShowBizRulePojo));
                        // The column order is "value", then the sorted dimension columns, then
                        // "match_rule". The two fixed columns explain the capacity of 2 plus the
                        // dimension count.
                        Map<String, String> headerMap = Maps.newLinkedHashMapWithExpectedSize(2 + dimensionNumberStringSet.size());
                        headerMap.put("value", ResManager.loadKDString("值","RelationGraphPlugin_58","epm-eb-formplugin"));
                        _dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("维度聚合选择", "RelationGraphPlugin_72", "epm-eb-formplugin"));
                        for (String dimensionNumberString : dimensionNumberStringSet) {
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            headerMap.put(dimensionNumberString, dimension.getName());
                        }
                        headerMap.put("match_rule", ResManager.loadKDString("涉及规则","ReportShowBizRulePlugin_9","epm-eb-formplugin"));
                        _dynamicEntryEntityPojo.setHeaderMap(headerMap);
                        _dynamicEntryEntityPojo.setHyperLinkHeaderStringSet(Sets.newHashSet("match_rule"));
                        _dynamicEntryEntityPojo.setClassNameString(ReportShowBizRuleDynamicInterfaceImpl.class.getName());
                        return _dynamicEntryEntityPojo;
                    });

            if (dynamicEntryEntityPojo == null) {
                IFormView parentView = getView().getParentView();
                // The tip is shown on the parent view, and sendFormAction pushes it to the client.
                parentView.showTipNotification(ResManager.loadKDString("没有匹配上规则",
                        "ReportShowBizRulePlugin_4", "epm-eb-formplugin", new Object[0]));
                getView().sendFormAction(parentView);
            } else {
                // The user must pick a row. The "btnok" action id sends the choice to
                // closedCallBack.
                dynamicEntryEntityPojo.setMustSelectBoolean(true);
                DynamicEntryEntityUtils.openDynamicEntryEntity(getView(), dynamicEntryEntityPojo, new CloseCallBack(
                        this, "btnok"
                ));
            }
        }
    }

    /**
     * Formats the rule's values, updates the cached chain and renders the rule. The links to the
     * current rule are set before checkContains is called, because that check compares the new
     * rule's before-member key. Values are formatted before caching, so the cached JSON holds
     * display values, and the original values are kept in originValueObject.
     */
    public void showContent(ReportShowBizRuleBo targetBizObj,
                            boolean isFromReport,
                            String ruleMembKey) {
        // Tells the parent's report plugins to leave the rule display shown while a rule is on
        // screen.
        changeSplRuleStatus(false);
        handleValueFormat(targetBizObj);
        // 如果是从报表打开，则重新缓存，如果不是则添加到缓存中
        // 应该判断是否是当前缓存的节点的右侧，如果是则更新当前缓存，否则添加当前缓存
        if (isFromReport) {
            // A trace started from the report replaces the whole chain, with this rule as the only
            // node.
            cacheReportShowBizRuleBo(targetBizObj);
        } else {
            // 设置父子关系
            ReportShowBizRuleBo reportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();
            ReportShowBizRuleBo currentReportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
            // When no current rule is cached, the new rule has no before link and becomes a root.
            if (currentReportShowBizRuleBo != null) {
                targetBizObj.setBeforeRightMemberKey(ruleMembKey);
                targetBizObj.setBeforeReportShowBizRuleBo(currentReportShowBizRuleBo);
            }
            // 如果缓存中已经有相同的节点，则跳过不在缓存里面添加
            if (!checkContains(reportShowBizRuleBoFromCache, currentReportShowBizRuleBo, targetBizObj)) {
                // The new rule becomes the head, and the chain behind it runs through the current
                // rule. Rules that followed the current one are dropped. For example, with chain
                // A←B←C and the user back at A, tracing from A to D leaves the chain A←D.
                cacheReportShowBizRuleBo(targetBizObj);
            }
        }
        showFlexPanelAp(targetBizObj);
        cacheCurrentReportShowBizRuleBo(targetBizObj);
    }

    /**
     * Asks the report-process plugin of the parent's list or task plugin to hide or show rule
     * markers. sendFormAction pushes the parent's changes to the client. Other plugin types are
     * skipped.
     */
    public void changeSplRuleStatus(boolean hiddenBoolean) {

        // 通知父页面的报表处理插件切换规则显示状态
        IFormView parentView = getView().getParentView();
        parentView.getService(FormViewPluginProxy.class).getPlugIns().forEach(e -> {
            if (e instanceof ReportPreparationListPlugin) {
                ((ReportPreparationListPlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean);
            } else if (e instanceof BgTaskExecutePlugin) {
                ((BgTaskExecutePlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean);
            }
        });
        getView().sendFormAction(parentView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            // The result of the selection grid opened by viewComputeProcess4BizRuleMem. It acts
            // only when exactly one row was selected.
            case "btnok":
                // 选中了一行，自动弹出这一行对应的追溯公式
                LambdaUtils.run(
                        () -> {
                            String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                            // A blank return, for example when the grid is closed without
                            // confirming, does nothing.
                            if (StringUtils.isBlank(jsonString)) {
                                return;
                            }
                            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                            List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                            if (!CollectionUtils.isEmpty(outputSelectRowIndexIntegerList) && outputSelectRowIndexIntegerList.size() == 1) {
                                ReportShowBizRulePojo reportShowBizRulePojo = SerializationUtils.deSerializeFromBase64(CacheUtils.get(getPageCache(), ReportShowBizRulePojo.class.getName()));
                                if (reportShowBizRulePojo == null || CollectionUtils.isEmpty(reportShowBizRulePojo.getReportShowBizRuleBoList())) {
                                    IFormView parentView = getView().getParentView();
                                    parentView.showTipNotification(ResManager.loadKDString("没有匹配上规则",
                                            "ReportShowBizRulePlugin_4", "epm-eb-formplugin", new Object[0]));
                                    getView().sendFormAction(parentView);
                                    return;
                                }
                                // The selected row index is used directly, since the cached list
                                // was built in row order.
                                ReportShowBizRuleBo reportShowBizRuleBo = reportShowBizRulePojo.getReportShowBizRuleBoList().get(outputSelectRowIndexIntegerList.get(0));
                                if (reportShowBizRuleBo == null) {
                                    IFormView parentView = getView().getParentView();
                                    parentView.showTipNotification(ResManager.loadKDString("没有匹配上规则",
                                            "ReportShowBizRulePlugin_4", "epm-eb-formplugin", new Object[0]));
                                    getView().sendFormAction(parentView);
                                    return;
                                }
                                // 弹出公式内容
                                showContent(reportShowBizRuleBo, reportShowBizRulePojo.getFromReportBoolean(), reportShowBizRulePojo.getRuleMembKeyString());
                            }
                        });
                break;
            default:
                break;

        }
    }




    /**
     * 单位、精度、百分比 显示格式处理
     *
     * @param targetBizObj 要处理取值显示的规则
     */
    public void handleValueFormat(ReportShowBizRuleBo targetBizObj) {
        // Members are handled right-hand first, then the left member. Only those with a Metric
        // member are changed, and the first metric number in the set is used.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        ReportShowBizRuleMemberBo leftMember = targetBizObj.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightMembers = targetBizObj.getRightMembers();

        LinkedList<ReportShowBizRuleMemberBo> needHandleValueBo = Lists.newLinkedList(rightMembers);
        needHandleValueBo.add(leftMember);

        for (ReportShowBizRuleMemberBo memberBo : needHandleValueBo) {
            Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
            Set<String> metricNumbers = dimToMemMap.get(SysDimensionEnum.Metric.getNumber());
            if (CollectionUtils.isEmpty(metricNumbers)) {
                continue;
            }
            String metricNum = metricNumbers.iterator().next();
            Object olapValue = memberBo.getValue();
            // The raw value is kept before any change, so the original number is still available
            // after formatting.
            memberBo.setOriginValueObject(olapValue);
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricNum);
            LambdaUtils.run(
                    () -> {
                        // Non-numeric metrics keep their raw value.
                        if (!MetricDataTypeEnum.isNumber(member.getDatatype())) {
                            return;
                        }
                        // 进行单位处理
                        String dataUnit = getDataUnit();
                        Object dataUnitValue = olapValue;
                        // Currency values are divided by ten to the power of the data unit. With
                        // data unit "4", 123456 becomes 12.3456. Dividing by a power of ten always
                        // gives an exact decimal.
                        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) && dataUnit != null) {
                            BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
                            BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
                            if (dataUnitValueBigDecimal == null) {
                                // A value that cannot be converted to a decimal is left unchanged,
                                // because setValue is never reached.
                                return;
                            }
                            dataUnitValue = dataUnitValueBigDecimal.divide(changebigdecimal);
                        }
                        // 进行精度处理
                        MetricCellStyleInfo metricCellStyleInfo = getMetricCellStyleInfo(metricNum);
                        if (metricCellStyleInfo == null) {
                            // 查询获取
                            metricCellStyleInfo = getDefaultMetricStyle(member);
                        }
                        if (metricCellStyleInfo != null) {
                            String fm = metricCellStyleInfo.getFm();
                            DecimalFormat decimalFormat = new DecimalFormat(fm);
                            // HALF_UP rounding means that, with a two-decimal pattern, 12.345 is
                            // shown as 12.35.
                            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                            BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
                            if (dataUnitValueBigDecimal == null) {
                                return;
                            }
                            dataUnitValue = decimalFormat.format(dataUnitValueBigDecimal);
                        }
                        memberBo.setValue(dataUnitValue);
                    }
            );
        }

    }

    /**
     * A linear search that returns the first style whose metric number matches, or null.
     */
    public MetricCellStyleInfo getMetricCellStyleInfo(String metricNum) {
        if (metricNum == null) {
            return null;
        }
        List<MetricCellStyleInfo> metricCellStyleInfoList = getMetricCellStyleInfoList();
        if (metricCellStyleInfoList != null) {
            for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfoList) {
                if (metricCellStyleInfo.getMetricNumber().equals(metricNum)) {
                    return metricCellStyleInfo;
                }
            }
        }
        return null;
    }

    public List<MetricCellStyleInfo> getMetricCellStyleInfoList() {
        if (metricCellStyleInfoList == null) {
            String metricCellStyleInfo = (String) getCustomFormParam("metricCellStyleInfo");
            if (metricCellStyleInfo != null) {
                // The opener passes the styles as a JSON array. If the parameter is absent, an
                // empty list is cached, so the parse is never tried again.
                metricCellStyleInfoList = JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>() {
                });
            } else {
                metricCellStyleInfoList = new ArrayList<>(1);
            }
        }
        return metricCellStyleInfoList;
    }

    /**
     * Builds a style from the metric member record of this model. The number of decimal places
     * gives the format pattern, and rate metrics get a "%" suffix. With that suffix, DecimalFormat
     * multiplies by 100, so 0.1234 with two decimals shows as 12.34%.
     */
    public MetricCellStyleInfo getDefaultMetricStyle(Member member) {
        QFilter qf1 = new QFilter("model", "=", getModelId());
        QFilter qf2 = new QFilter("number", "=", member.getNumber());
        DynamicObject metricDoj = QueryServiceHelper.queryOne("epm_metricmembertree", "id,name,number,datatype,decimalnum", new QFilter[]{qf1, qf2});
        MetricCellStyleInfo metricCellStyleInfo = new MetricCellStyleInfo();
        metricCellStyleInfo.setMetricNumber(metricDoj.getString("number"));
        metricCellStyleInfo.setDatatype(metricDoj.getInt("datatype"));
        String fm = MetricUtils.decimal2FormatStr(metricDoj.getInt("decimalnum"));
        if (MetricDataTypeEnum.RATE.getIndex().equals(metricDoj.getString("datatype"))) {
            fm = fm + "%";
        }
        metricCellStyleInfo.setFm(fm);
        return metricCellStyleInfo;
    }

    /**
     * Walks the chain from the head. It returns true if some node has the next rule's id and
     * before-member key, and that node's before rule has the current rule's id. A node without a
     * before link ends the walk with false, so the root is never compared. For example, with head
     * B (id 2, key "k", before A with id 1) and current A, the next rule with id 2 and key "k"
     * gives true.
     */
    public static boolean checkContains(ReportShowBizRuleBo reportShowBizRuleBoFromCache,
                                        ReportShowBizRuleBo currentReportShowBizRuleBo,
                                        ReportShowBizRuleBo nextReportShowBizRuleBo) {
        if (reportShowBizRuleBoFromCache == null
                || currentReportShowBizRuleBo == null
                || nextReportShowBizRuleBo == null || reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo() == null) {
            return false;
        }

        if (reportShowBizRuleBoFromCache.getId().equals(nextReportShowBizRuleBo.getId())
                && reportShowBizRuleBoFromCache.getBeforeRightMemberKey().equals(nextReportShowBizRuleBo.getBeforeRightMemberKey())
                && reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo().getId().equals(currentReportShowBizRuleBo.getId())) {
            return true;
        } else {
            return checkContains(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, nextReportShowBizRuleBo);
        }
    }

    /**
     * When no current rule is set, the head of the chain is treated as current.
     */
    public ReportShowBizRuleBo getCurrentReportShowBizRuleBoFromCache() {
        String reportShowBizRuleBo = getPageCache().get("CurrentReportShowBizRuleBo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo)) {
            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        } else {
            return getReportShowBizRuleBoFromCache();
        }
    }

    public void cacheCurrentReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        getPageCache().put("CurrentReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }

    /**
     * Returns null when nothing has been cached yet, as before the first rule is shown.
     */
    public ReportShowBizRuleBo getReportShowBizRuleBoFromCache() {
        String reportShowBizRuleBo = getPageCache().get("ReportShowBizRuleBo");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo)) {

            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        }
        return null;
    }

    public void cacheReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        getPageCache().put("ReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }

    /**
     * Finds the rule for a cell. The cell map must contain the BudgetPeriod dimension, and the
     * period "_" marks reserved cells, which get no rule. Rules come from the local cache of the
     * dataset's business model, and the first rule whose left members relate to the cell wins.
     */
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> cellDimNumberToMemberNumberPair, long modelIdLong) {
        // 预算周期为_的要过滤掉，这些是预留单元格
        if (cellDimNumberToMemberNumberPair.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals("_")) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(busModelByDataSet).getRuleDtoList();
        boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper, busModelByDataSet);
        // 如果包含虚拟节点，且规则只作用于叶子节点，则返回空，不显示规则
        boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper);
        for (RuleDto ruleDto : ruleDtos) {
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            if (ShowBizRuleUtils.hasRelationBoolean(cellDimNumberToMemberNumberPair,
                    leftMembers,
                    cellIsLeaf,
                    ruleDto.getLeafFeature())
            ) {
                // If the cell contains a virtual member and the first matching rule applies only
                // to leaves, the result is null. Later rules are not tried.
                if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
                    return null;
                }
                // 获取到满足条件的直接返回
                return getBizRuleObjByDimMembs(modelIdLong, cellDimNumberToMemberNumberPair, ruleDto, getAnalysisContext());
            }
        }
        return null;
    }



    /**
     * Builds the display object for a matched rule, adding the template id passed by the opener.
     */
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(long modelIdLong, Map<String, String> cellDimNumberToMemberNumberPair,
                                                       RuleDto ruleDto,
                                                       AnalysisContext analyContext) {

        return ShowBizRuleUtils.createReportShowBizRuleBo(modelIdLong, getTemplateId(), cellDimNumberToMemberNumberPair, ruleDto, analyContext);
    }

    /**
     * Renders a rule in the fixed order: number label with its description tip, name label,
     * breadcrumb, formula panel, and finally the left member in the grid.
     */
    public void showFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        Label label;
        label = (Label) getControl(rulenumbertap);
        label.setText(reportShowBizRuleBo.getNumber());
        // 显示规则的描述，如果有的话
        String descriptionString = LambdaUtils.get(
                () -> {
                    Long ruleIdLong = reportShowBizRuleBo.getId();
                    // A null or zero id means there is no stored rule to read, so the description
                    // falls back to "无".
                    if (ObjUtils.nullOrZero(ruleIdLong)) {
                        return null;
                    }
                    EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fdescription")
                            .whereEqual("fid", ruleIdLong)
                            .getTarget();
                    if (ebBizruleset == null) {
                        return null;
                    }
                    return ebBizruleset.getDescriptionString();
                }
        );
        if (StringUtils.isBlank(descriptionString)) {
            descriptionString = ResManager.loadKDString("无", "ReportShowBizRulePlugin2_2", "epm-eb-formplugin");
        }
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(rulenumbertap);
        // 悬停时以提示框显示规则注释
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setPlace("top");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        tips.setContent(new LocaleString(descriptionString));
        tips.setTitle(new LocaleString(ResManager.loadKDString("规则注释", "ReportShowBizRulePlugin2_1", "epm-eb-formplugin")));
        labelAp.setCtlTips(tips);
        // Replacing the label's metadata is how the hover tip is attached to the existing number
        // label.
        getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        label = (Label) getControl(rulenametap);
        label.setText(reportShowBizRuleBo.getName());
        showBizRowShowPath(reportShowBizRuleBo);
        showMainFlexPanelAp(reportShowBizRuleBo);
        showBizRuleMembInfo2Entity(reportShowBizRuleBo.getLeftMember());
    }

    /**
     * Fills row 0 of the grid with one column per dimension of the member's dataset, following the
     * order that getDimensionNums returns. Each cell shows "number(name)", or "-" when the member
     * is not found, and each column caption is the dimension name. The grid must already have a
     * row 0.
     */
    public void showBizRuleMembInfo2Entity(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        if (reportShowBizRuleMemberBo == null) {
            return;
        }
        // 处理可点击的成员,展示在下方的表格内
        Long dataSetId = reportShowBizRuleMemberBo.getDataSetId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);
        Map<String, String> dimNumberToMemberNumber = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
        DynamicObject row = getModel().getEntryRowEntity(bizrulemembshowentity, 0);
        for (int i = 0; i < dimensionNums.length; i++) {
            String colKey = entity_col_pre + (i + 1);
            String dimensionNum = dimensionNums[i];
            String memberNumber = dimNumberToMemberNumber.get(dimensionNum);
            Member member = modelCacheHelper.getMember(dimensionNum, memberNumber);
            if (member != null) {
                row.set(colKey, member.getNumber() + "(" + member.getName() + ")");
            } else {
                row.set(colKey, "-");
            }
            TextEdit textEdit = (TextEdit) getControl(colKey);
            textEdit.setCaption(new LocaleString(modelCacheHelper.getDimension(dimensionNum).getName()));
            textEdit.setVisible(null, true);
        }
        // 隐藏多余的列
        if (dimensionNums.length < 20) {
            List<String> colKeys4hide = new ArrayList<>(16);
            for (int i = dimensionNums.length + 1; i <= 20; i++) {
                colKeys4hide.add(entity_col_pre + i);
            }
            getView().setVisible(false, colKeys4hide.toArray(new String[0]));
        }
        getView().updateView(bizrulemembshowentity);
    }

    /**
     * Builds the breadcrumb from the cached head back to the root. The list is reversed, so the
     * root comes first.
     */
    public void showBizRowShowPath(ReportShowBizRuleBo currentReportShowBizRuleBo) {
        FlexPanelAp pathAp = new FlexPanelAp();
        pathAp.setKey(bizshowpathpanel);
        // 获取缓存中的规则链
        ReportShowBizRuleBo reportShowBizRuleBo = getReportShowBizRuleBoFromCache();
        List<LabelAp> labelAps = new ArrayList<>(10);
        addLabelAp(reportShowBizRuleBo, currentReportShowBizRuleBo, labelAps);
        Collections.reverse(labelAps);
        // Each label ends with ">", and the last one loses it. Chain A←B is shown as "A>" followed
        // by "B".
        if (labelAps.size() > 0) {
            LabelAp labelAp = labelAps.get(labelAps.size() - 1);
            LocaleString name = labelAp.getName();
            String localeValue = name.getLocaleValue();
            // 去掉尾巴的箭头
            name.setLocaleValue(localeValue.substring(0, localeValue.length() - 1));
            labelAp.setName(name);
        }
        pathAp.getItems().addAll(labelAps);
        getView().updateControlMetadata(pathAp.getKey(), pathAp.createControl());
    }

    /**
     * Adds one label per node, from the given node back to the root. Every node is clickable
     * except those whose id equals the current rule's id.
     */
    public void addLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, ReportShowBizRuleBo currentReportShowBizRuleBo, List<LabelAp> labelApList) {
        if (reportShowBizRuleBo != null) {
            LabelAp labelAp1 = createLabelAp(reportShowBizRuleBo, !reportShowBizRuleBo.getId().equals(currentReportShowBizRuleBo.getId()));
            labelApList.add(labelAp1);
            addLabelAp(reportShowBizRuleBo.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, labelApList);
        }
    }

    /**
     * Clickable labels are blue and the current rule's label is black. The key lets the click
     * handler get the rule number back.
     */
    public static LabelAp createLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, boolean canClick) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(showpath_pre + "_" + reportShowBizRuleBo.getNumber());
        labelAp.setClickable(canClick);
        if (canClick) {
            labelAp.setForeColor("#007fff");
        } else {
            labelAp.setForeColor("black");
        }
        labelAp.setName(new LocaleString(reportShowBizRuleBo.getNumber() + ">"));
        return labelAp;
    }

    /**
     * Member parts keep the key from the expression panel, so a click can be mapped back to the
     * member. Other formula parts get the running index added to their key, which keeps their keys
     * distinct.
     */
    public void showMainFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        List<ExprPanel> exprPanels = getExprPanels(reportShowBizRuleBo);
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey(formulashowpanel);
        int seq = 0;
        for (ExprPanel exprPanel : exprPanels) {
            if (exprPanel.getType() == ExprPanelType.Member) {
                // 维度成员可点击，其他不可点击
                ap.getItems().add(createRuleMembPanel(exprPanel.getKey(), exprPanel.getShowString(), exprPanel.getValue(), exprPanel.isCanClick()));
            } else {
                ap.getItems().add(createFormulaPartPanel(exprPanel.getKey() + seq, exprPanel.getShowString()));
            }
            seq++;
        }
        getView().updateControlMetadata(ap.getKey(), ap.createControl());
    }

    /**
     * Parses the formula into an expression and renders it into display panels. The environment is
     * given member objects by key and functions by key. Right member keys and function keys must
     * be unique, because Collectors.toMap throws on a duplicate.
     */
    public List<ExprPanel> getExprPanels(ReportShowBizRuleBo reportShowBizRuleBo) {
        Parse2RPN parse2RPN = new Parse2RPN(reportShowBizRuleBo.getFormulaString());
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        PanelEnvironment env = new PanelEnvironment();
        env.setModelCache(getIModelCacheHelper());
        env.setRuleKey(reportShowBizRuleBo.getNumber());
        ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();

        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = rightMembers.stream().collect(Collectors.toMap(ReportShowBizRuleMemberBo::getMemberKey, v -> v));
        // The left member is added last, so it replaces any right member with the same key.
        ruleMemberMap.put(leftMember.getMemberKey(), leftMember);
        env.setRuleMemberMap(ruleMemberMap);
        List<RuleFunction> function = reportShowBizRuleBo.getFunction();
        // 表达式中所有的函数
        Map<String, RuleFunction> functionMap = function.stream().collect(Collectors.toMap(IRuleFunction::getFunctionKey, v -> v));
        // functionMap内的值，只有一级，嵌套的子函数内的维度成员为交互本身解析的内容，获取被替换的内容
        Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
        for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
            RuleFunction value = entry.getValue();
            putInChildFun(newFunctionMap, value);
        }
        env.setFunctionMap(newFunctionMap);
        List<ExprPanel> exprPanels = expr.toPanel(env);
        return exprPanels;
    }

    /**
     * Only functions marked with "childIsFun" have nested functions. These are held as JSON under
     * "dimmember" and "dimmemberrange", are parsed, added by their function key and searched again
     * for deeper nesting. A later function with the same key replaces an earlier one.
     */
    public void putInChildFun(Map<String, RuleFunction> newFunctionMap, RuleFunction ruleFunction) {
        Map<String, Object> allValues = ruleFunction.getAllValues();
        if (allValues.containsKey("childIsFun")) {
            String funStr = (String) allValues.get("dimmember");
            if (StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
            funStr = (String) allValues.get("dimmemberrange");
            if (StringUtils.isNotEmpty(funStr)) {

                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
        }
    }

    /**
     * Stacks the member name above its value in a column panel. The name label is always
     * clickable; the value label is clickable and blue only when the member can be traced.
     */
    public static FlexPanelAp createRuleMembPanel(String ruleMembKey, String ruleMembShowName, String val, boolean canClick) {
        FlexPanelAp membAp = new FlexPanelAp();
        membAp.setKey(ruleMembKey);
        LabelAp labelAp = new LabelAp();
        labelAp.setClickable(true);
        labelAp.setFontSize(14);
        labelAp.setForeColor("#007fff");
        labelAp.setKey(ruleMembKey + "-names");
        labelAp.setName(new LocaleString(ruleMembShowName));
        LabelAp labelAp1 = new LabelAp();
        if (canClick) {
            labelAp1.setClickable(true);
            labelAp1.setForeColor("#007fff");
        }
        labelAp1.setFontSize(14);
        labelAp1.setKey(ruleMembKey + "-val");
        // 不是函数的成员，值为空时显示NULL
        if (!FunctionServiceHelper.isFunctionKey(ruleMembKey) && val == null) {
            val = "NULL";
        }
        labelAp1.setName(new LocaleString(val));
        membAp.getItems().add(labelAp);
        membAp.getItems().add(labelAp1);
        membAp.setDirection("column");
        membAp.setWrap(false);
        membAp.setShrink(1);
        membAp.setGrow(0);
        membAp.setAlignItems("center");
        membAp.setStyle(getColFlexStyle());
        return membAp;
    }

    /**
     * Builds a non-clickable column panel holding one label for an operator or text part of the
     * formula. The panel and the label share the same key.
     */
    public static FlexPanelAp createFormulaPartPanel(String key, String name) {
        FlexPanelAp strAp = new FlexPanelAp();
        strAp.setKey(key);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setFontSize(14);
        labelAp.setName(new LocaleString(name));
        strAp.getItems().add(labelAp);
        strAp.setDirection("column");
        strAp.setWrap(false);
        strAp.setShrink(1);
        strAp.setGrow(0);
        strAp.setAlignItems("center");
        strAp.setStyle(getColFlexStyle());
        return strAp;
    }

    /**
     * Gives each formula part 5px padding on every side and a default border.
     */
    public static Style getColFlexStyle() {
        Style style = new Style();
        Border borDer = new Border();
        Padding padding = new Padding();
        padding.setTop("5px");
        padding.setLeft("5px");
        padding.setRight("5px");
        padding.setBottom("5px");
        style.setBorder(borDer);
        style.setPadding(padding);
        return style;
    }


    /**
     * Returns the data unit from the custom parameters as a string. handleValueFormat parses it as
     * a power-of-ten exponent for currency metrics.
     */
    public String getDataUnit() {
        return (String) getCustomFormParam("dataunit");
    }

    /**
     * Formula member labels and breadcrumb labels exist only through runtime metadata updates. For
     * those keys a Label is built, bound to this view and model, with this plugin as its click
     * listener, so click receives their events.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        if (controlKey.startsWith(fromultMemb_pre) || controlKey.startsWith(showpath_pre)) {
            Label control = new Label();
            control.addClickListener(this);
            control.setView(getView());
            control.setModel(getModel());
            control.setKey(controlKey);
            e.setControl(control);
        }
    }
}
