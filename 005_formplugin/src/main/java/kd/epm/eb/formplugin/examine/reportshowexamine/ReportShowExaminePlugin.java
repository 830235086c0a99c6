/*
 * Shows, in a child form, the examine relations that a clicked report cell takes part in, and lets
 * the user move from them to the linked reports, annotations and check reports. On page creation
 * the examine records for the cell are queried once and cached in the page cache as a map keyed by
 * lower-case examine number. A row of number labels is built; one number is kept in the page cache
 * as the focus, and the name, status, formula panel and annotation for that focus are shown.
 * Clicks on the generated labels are routed back through onGetControl and click to switch the
 * focus, open a linked report or pick one from a modal list. If there is nothing to show, the
 * parent gets a tip and this form closes.
 */
package kd.epm.eb.formplugin.examine.reportshowexamine;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineRow;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineVo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

public class ReportShowExaminePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ReportShowExaminePlugin.class);
    /**
     * Page cache key under which the Base64-serialized map of examine number to record is stored,
     * so the cell query runs once per page.
     */
    private static final String ReportShowExamineVos = "reportShowExamineVos";

    /**
     * Page cache key holding the examine number that currently has the focus; it is read and
     * written only through getOrCacheFocusExamineNumber.
     */
    private static final String FocusExamineNumber = "focusExamineNumber";

    /**
     * Key prefixes of the dynamically built labels; click and onGetControl dispatch on them, and
     * the text after the prefix is the examine number or the formula member key.
     */
    private static final String label_examine_pre = "l_examine_";
    private static final String label_formula_pre = "l_formula_";
    private static final String label_val_pre = "l_val_";
    private static final String panel_examine_number = "examinenumberspanel";
    private static final String panel_formula_show = "formulashowpanel";
    private static final String panel_exa_mem_show = "p_exa_";
    private static final String label_examine_name = "examinenamelabel";
    private static final String label_status = "statuslabel";
    private static final String label_annotation = "annotationlabel";
    private static final String label_more = "label_more";
    /**
     * Entry grid with twenty fixed columns examinedim1..examinedim20 that display the dimension
     * members of one formula item.
     */
    private static final String MEMBER_SHOW_ENTRY = "membshowentity";
    /**
     * Shared service instance used for the cell query and the annotation lookup.
     */
    private static final ExamineCheckReportServiceImpl examineCheckReportService = ExamineCheckReportServiceImpl.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the two labels in the form metadata are registered here; the labels built at
        // runtime get their listener in onGetControl.
        this.addClickListeners(label_more, label_annotation);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 刷新页面
        pageRefresh();
    }

    private void pageRefresh() {
        // Parent view changes are made from this child plugin, so each branch ends with
        // sendFormAction(parentView) to push them to the client.
        IFormView parentView = this.getView().getParentView();
        Map<String, ReportShowExamineVo> reportShowExamineVos = getReportShowExamineVos();
        // A null map means the template has no examine relations bound. An empty map means the
        // cell matched no check report. Either case shows a different tip on the parent and closes
        // this form.
        if (reportShowExamineVos != null && !CollectionUtils.isEmpty(reportShowExamineVos)) {
            // 加载 加载顶部 标签
            loadExamineNumberLabel(reportShowExamineVos.keySet());
            // 加载勾稽名称，结果，和关联单据明细
            loadCurExamineCheckReportInfo();
            // Here the rule panel of the parent is shown (hidden=false); the else branch hides it
            // again before closing.
            changeSplRuleStatus(parentView, false);
            getView().sendFormAction(parentView);
        } else {
            String tips = (reportShowExamineVos == null) ?
                    ResManager.loadKDString("模板未绑定勾稽关系，不能进行勾稽联查。", "BgExamineCheckCommand_4", "epm-eb-formplugin", new Object[]{}) :
                    ResManager.loadKDString("该单元格没有匹配的勾稽检查报告。", "BgExamineCheckCommand_5", "epm-eb-formplugin", new Object[]{});
            parentView.showTipNotification(tips);
            changeSplRuleStatus(parentView, true);
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    /**
     * 设置父页面规则面板的显隐状态
     *
     * @param parentView
     * @param hidden
     */
    public void changeSplRuleStatus(IFormView parentView, boolean hidden) {
        // The rule panel itself is always made visible; the hidden flag only controls the lower
        // split area and the collapse of split_rule, and nothing happens to them if split_rule_rpt
        // is absent.
        parentView.setVisible(true, "showbizrulepanel");
        SplitContainer splRptRule = (SplitContainer) parentView.getControl("split_rpt_rule");
        if (splRptRule != null) {
            splRptRule.hidePanel(SplitDirection.down, hidden);
            splRptRule.setCollapse("split_rule", hidden);
            parentView.updateView();
        }
    }

    /**
     * 加载顶部的编号标签
     *
     * @param examineNumbers
     */
    private void loadExamineNumberLabel(Set<String> examineNumbers) {
        // The panel is rebuilt from scratch and replaces the metadata of the existing
        // examinenumberspanel control, so earlier labels do not accumulate.
        FlexPanelAp pathAp = new FlexPanelAp();
        pathAp.setKey(panel_examine_number);

        // 获取所有需要显示的命名
        List<LabelAp> labelAps = new ArrayList<>();

        // Trace for numbers a, b: on the first pass i++ yields 0, so no separator is added and a
        // is cached as the focus; on the second pass i++ yields 1 and i becomes 2, so the
        // separator gets key l_examine_b2 and cannot clash with the key of label b.
        int i = 0;
        for (String examineNumber : examineNumbers) {
            // 第一个勾稽缓存为当前焦点，其余勾稽前加分隔符
            if (i++ != 0) {
                addLabelAp(labelAps, " | ", examineNumber + i, false);
            } else {
                this.getOrCacheFocusExamineNumber(examineNumber);
            }
            // Each number label gets key l_examine_ plus the number, which click strips to find
            // the examine to focus on.
            addLabelAp(labelAps, examineNumber, examineNumber, true);
        }

        pathAp.setHeight(new LocaleString("30px"));
        pathAp.setDirection("row");

        pathAp.setWrap(false);
        pathAp.setAlignItems("center");

        pathAp.getItems().addAll(labelAps);
        // 更新控件
        this.getView().updateControlMetadata(pathAp.getKey(), pathAp.createControl());
    }

    /**
     * 加载勾稽名称，状态，批注，和单元格的公式位置。
     */
    private void loadCurExamineCheckReportInfo() {
        // Throws KDBizException if the map or the focus number is missing; the lines below also
        // expect the returned record to be non-null.
        ReportShowExamineVo curExamineReportShowExamineVos = getCurExamineReportShowExamineVos();
        // 设置勾稽名称
        Label examineNameLabel = (Label) getControl(label_examine_name);
        examineNameLabel.setText(curExamineReportShowExamineVos.getExamineDto().getName());
        // 设置勾稽结果
        Label statusLabel = (Label) getControl(label_status);
        // The status text is the localized description of the check result enum on the record.
        statusLabel.setText(curExamineReportShowExamineVos.getExamineCheckResultEnum().getDescription().loadKDString());
        // 加载公式
        loadFormulaInfo(curExamineReportShowExamineVos);

        // 加载批注
        DynamicObject annotationInfo = examineCheckReportService.getAnnotationInfoV1(getModelId(), getReportProcessId(),
                curExamineReportShowExamineVos.getExamineDto().getId());
        // The annotation label shows the remark when an annotation exists. Otherwise it is
        // cleared.
        Label annotationLabel = (Label) getControl(label_annotation);
        annotationLabel.setText(annotationInfo != null ? annotationInfo.getString("remark") : "");
    }

    /**
     * 加载公式信息。
     *
     * @param reportShowExamineVo
     */
    private void loadFormulaInfo(ReportShowExamineVo reportShowExamineVo) {
        // If the record has no row, the method returns before updating the panel, so the formula
        // panel and the More label keep their previous state.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(panel_formula_show);

        ReportShowExamineRow reportShowExamineRow = reportShowExamineVo.getReportShowExamineRow();
        if (reportShowExamineRow == null) {
            return;
        }

        // 公式表达
        List<ExprPanel> exprPanelList = reportShowExamineRow.getExprPanelList();
        Map<String, ReportShowExamineMemberBo> examineMemberBoMap = reportShowExamineRow.getExamineMemberBoMap();
        if (exprPanelList != null) {
            // 公式表达式中的维度子表展示
            boolean notAdd = true;
            for (ExprPanel exprPanel : exprPanelList) {
                flexPanelAp.getItems().add(createExamineMemPanel(exprPanel));
                if (notAdd && examineMemberBoMap != null
                        && exprPanel.getMemberKey() != null && examineMemberBoMap.containsKey(exprPanel.getMemberKey())) {
                    loadDimToMapInEntry(examineMemberBoMap.get(exprPanel.getMemberKey()));
                    notAdd = false;
                }
            }
            // The More label, which opens the check report list, is shown only when the record
            // asks for it.
            this.getView().setVisible(reportShowExamineVo.isShowMore(), label_more);
            this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
        }
    }

    /**
     * 加载子表里 维度 和成员信息。
     * 在子表里  展示 单元格位于某个勾稽关系下的  维度和成员信息。
     *
     * @param reportShowExamineMemberBo
     */
    private void loadDimToMapInEntry(ReportShowExamineMemberBo reportShowExamineMemberBo) {
        // With no member or no dimension-to-member map, the grid is left unchanged.
        if (reportShowExamineMemberBo == null || reportShowExamineMemberBo.getDimToMemMap() == null) {
            return;
        }
        Map<String, String> dimToMemMap = reportShowExamineMemberBo.getDimToMemMap();
        log.info("dimToMemMap:" + SerializationUtils.toJsonString(dimToMemMap));
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

        List<String> visibleCols = new ArrayList<>(10);
        List<String> noVisibleCols = new ArrayList<>(10);

        // The old row is deleted and a single new row is filled between beginInit and endInit, so
        // the grid always shows exactly one row for the selected item.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(MEMBER_SHOW_ENTRY);
        int newEntryRow = this.getModel().createNewEntryRow(MEMBER_SHOW_ENTRY);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(MEMBER_SHOW_ENTRY, newEntryRow);

        EntryGrid control = (EntryGrid) this.getControl(MEMBER_SHOW_ENTRY);
        Iterator<Map.Entry<String, String>> iterator = dimToMemMap.entrySet().iterator();
        // Map entries fill columns in iteration order; entries beyond the twentieth are not shown.
        // Example: three entries with known dimensions make examinedim1..3 visible and hide
        // examinedim4..20.
        for (int i = 1; i <= 20; i++) {
            String colKey = "examinedim" + i;
            if (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                Dimension dimension = orCreate.getDimension(entry.getKey());
                // An entry whose dimension is not found in the model cache takes up a column but
                // adds it to neither list, so that column keeps its previous visibility and
                // header.
                if (dimension != null) {
                    visibleCols.add(colKey);
                    control.setColumnProperty(colKey, "header", dimension.getName());
                    Member member = orCreate.getMember(entry.getKey(), entry.getValue());
                    if (member != null) {
                        // The cell shows the member as number(name), e.g. a member numbered M01
                        // named Total becomes M01(Total); an unknown member leaves the cell empty
                        // under its header.
                        rowEntity.set(colKey, member.getNumber() + "(" + member.getName() + ")");
                    }
                }
            } else {
                noVisibleCols.add(colKey);
            }
        }
        this.getModel().endInit();
        // 隐藏掉
        if (visibleCols.size() > 0) {
            getView().setVisible(true, visibleCols.toArray(new String[0]));
            getView().setVisible(false, noVisibleCols.toArray(new String[0]));
        }
        this.getView().updateView(MEMBER_SHOW_ENTRY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // Keys are checked by prefix; the rest of the key is the examine number or formula member
        // key that the label was built with.
        if (controlKey.startsWith(label_examine_pre)) {
            // 设置
            this.getOrCacheFocusExamineNumber(controlKey.replace(label_examine_pre, ""));
            loadCurExamineCheckReportInfo();
        } else if (controlKey.equals(label_annotation)) {
            openAnnotationPage();
        } else if (controlKey.startsWith(label_formula_pre)) {
            // 公式的名称
            formulaClick(controlKey.replace(label_formula_pre, ""));
        } else if (controlKey.startsWith(label_val_pre)) {
            // 公式的数值
            formulaClick(controlKey.replace(label_val_pre, ""));
        } else if (controlKey.startsWith(label_more)) {
            openExamineCheckReportPage();
        }
    }


    /**
     * The member key from the label key is matched against the member map ignoring case. For each
     * match the grid is refilled and the dimension members are used to find report processes:
     * exactly one opens it at once in the parent view, zero shows an error, and any other result
     * opens a modal selection list.
     */
    private void formulaClick(String memberKey) {
        ReportShowExamineVo reportShowExamineVo = getCurExamineReportShowExamineVos();
        ReportShowExamineRow reportShowExamineRow = reportShowExamineVo.getReportShowExamineRow();
        if (reportShowExamineRow != null) {
            Map<String, ReportShowExamineMemberBo> examineMemberBoMap = reportShowExamineRow.getExamineMemberBoMap();
            if (examineMemberBoMap != null && examineMemberBoMap.size() > 0) {
                for (Map.Entry<String, ReportShowExamineMemberBo> entry : examineMemberBoMap.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(memberKey)) {
                        // 在子表里 有20列，并展示数据
                        loadDimToMapInEntry(entry.getValue());
                        ReportOrTaskPojo reportOrTaskPojo = getReportOrTaskPojo();
                        // Without the report/task custom parameter no report can be looked up, so
                        // the user gets an error and nothing opens.
                        if (reportOrTaskPojo == null) {
                            getView().showErrorNotification(ResManager.loadKDString("ReportOrTaskPojo is null", "", "", new Object[0]));
                            return;
                        }
                        List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getExamineLinkReportProcessPojoList(reportOrTaskPojo, entry.getValue().getDimToMemMap());
                        if (matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 1) {
                            // 直接打开报表
                            ReportOpenUtil.openReoprt(getView().getParentView(), matchedReportProcessPojoList.get(0), entry.getValue().getDimToMemMap());
                            getView().sendFormAction(getView().getParentView());
                        } else if (matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 0) {
                            // 提示未匹配报表实例
                            getView().showErrorNotification(ResManager.loadKDString("未匹配报表实例。", "BgExamineCheckCommand_10", "epm-eb-formplugin", new Object[0]));
                        } else {
                            // 搞一个F7来 选择报表
                            getPageCache().put("dimToMemMap", JsonUtils.getJsonString(entry.getValue().getDimToMemMap()));
                            showReportProcessF7(matchedReportProcessPojoList);
                        }
                    }
                }
            }
        }
    }

    private void showReportProcessF7(List<ReportProcessPojo> matchedReportProcessPojoList) {
        FormShowParameter showParameter = new FormShowParameter();
        // The modal gets the model, business model and the serialized candidate list; its close is
        // reported to closedCallBack with action id selectReport.
        showParameter.setFormId("eb_examime_query_report");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("businessModelId", getBusinessModelId());
        showParameter.setCustomParam("reportProcess", JsonUtils.getJsonString(matchedReportProcessPojoList));
        CloseCallBack callBack = new CloseCallBack(this, "selectReport");
        showParameter.setCloseCallBack(callBack);
        // 打开
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the selectReport action of the report selection modal is handled; other callbacks
        // are ignored.
        switch (actionId) {
            case "selectReport":
                Object result = evt.getReturnData();
                // A null return, e.g. when the modal is closed without a choice, opens nothing.
                if (result != null) {
                    // 去获取 dimToMemMap
                    String dimToMemMapString = this.getPageCache().get("dimToMemMap");
                    Map<String, String> dimToMemMap = null;
                    if (StringUtils.isNotEmpty(dimToMemMapString)) {
                        dimToMemMap = JsonUtils.readValue(dimToMemMapString, new TypeReference<Map<String, String>>() {
                        });
                    }
                    // The chosen report opens from this view, whereas a single direct match in
                    // formulaClick opens from the parent view.
                    ReportOpenUtil.openReoprt(getView(), (ReportProcessPojo) result, dimToMemMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开批注的界面。
     */
    private void openAnnotationPage() {
        ReportShowExamineVo curExamineReportShowExamineVos = getCurExamineReportShowExamineVos();
        DynamicObject annotationInfo = examineCheckReportService.getAnnotationInfoV1(getModelId(), getReportProcessId(),
                curExamineReportShowExamineVos.getExamineDto().getId());
        // If no annotation exists for the focused examine and this report process, the click on
        // the annotation label does nothing but log.
        if (annotationInfo == null) {
            log.info("annotationInfo is null.");
            return;
        }
        // The page id combines this page id and the annotation id, so the same annotation opened
        // from the same page always uses the same id.
        String pageId = "eb_examine_annotatio_v1_" + getView().getPageId() +
                "_" + annotationInfo.getString("id");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPageId(pageId);
        showParameter.setPkId(annotationInfo.getLong("id"));
        showParameter.setFormId("eb_examine_annotatio_v1");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        // The annotation opens read-only in a modal dialog.
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    /**
     * 打开勾稽检查报告的界面。
     * 打开当前报表的勾稽结果
     */
    private void openExamineCheckReportPage() {
        Long pkid = getReportProcessId();

        // The page id is this page id followed by the report process id, so each report process
        // gets its own check report tab from this page.
        String pageId = this.getView().getPageId() + pkid;
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_examine_result_report");
        param.setFormId("eb_examine_report_list");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("modelId", getModelId());

        // The list is filtered by model, a one-element list holding the current report process id
        // and the REPORT process type, passed as a Base64-serialized map.
        Map<String, Object> formCondition = new HashMap<>(16);
        formCondition.put("model", getModelId());
        formCondition.put("processId", Lists.newArrayList(pkid));
        formCondition.put("processType", ProcessTypeEnum.REPORT);
        param.setCustomParam("formCondition", SerializationUtils.serializeToBase64(formCondition));

        param.setParentPageId(this.getView().getPageId());
        param.setPageId(pageId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("parentpageid", this.getView().getPageId());
        // The newEbForm flag is passed only when this view is a new EB form.
        if (NewEbAppUtil.isNewEbForm(getView())) {
            param.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(param, this.getView());
        // 打开新的界面
        this.getView().showForm(param);
    }

    /**
     * Copies the app_special parameter of the given view to the new form, if it is set.
     */
    private void addSpecialParam(FormShowParameter formShowParameter, IFormView formView) {
        Object specialAppId = formView.getFormShowParameter().getCustomParam("app_special");
        if (specialAppId != null) {
            formShowParameter.setCustomParam("app_special", specialAppId);
        }
    }

    private ReportShowExamineVo getCurExamineReportShowExamineVos() {
        String focusExamineNumber = getOrCacheFocusExamineNumber(null);
        Map<String, ReportShowExamineVo> reportShowExamineVos = getReportShowExamineVos();
        if (reportShowExamineVos != null && focusExamineNumber != null) {
            // Map keys are lower-case examine numbers, while a number taken from a label key keeps
            // its case, so the lookup lower-cases it; an unknown number yields null.
            return reportShowExamineVos.get(focusExamineNumber.toLowerCase());
        }
        throw new KDBizException(ResManager.loadKDString("当前勾稽关系没有相关检查信息。", "", "", new Object[0]));
    }

    /**
     * Works as both getter and setter: a null argument reads the cached focus number, a non-null
     * one stores it and returns null.
     */
    private String getOrCacheFocusExamineNumber(String examineNumber) {
        if (examineNumber == null) {
            return this.getPageCache().get(FocusExamineNumber);
        } else {
            this.getPageCache().put(FocusExamineNumber, examineNumber);
            return null;
        }
    }

    private Map<String, ReportShowExamineVo> getReportShowExamineVos() {
        String pageCache = this.getPageCache().get(ReportShowExamineVos);
        // The first call queries the service with the cell dimension members and variable values
        // from the show parameters; later calls deserialize the cached map, which gives fresh
        // objects each time.
        if (pageCache == null) {
            // 需要使用到 examineCheckReportService 的  queryCellRefExamine() 去查询单元格指向的勾稽
            List<ReportShowExamineVo> reportShowExamineVos =
                    examineCheckReportService.queryCellRefExamine(getModelId(), getDataSetId(), getReportProcessId(),
                            getExamineRelQueryCell(), getVarValues());
            // A null result is not cached, so the query runs again on the next call and
            // pageRefresh reads it as having no bound relations.
            if (reportShowExamineVos == null) {
                return null;
            }
            // The TreeSet ordered by lower-case number keeps only the first record per number, so
            // toMap never sees a duplicate key. Example: EX01 and ex01 leave only the first
            // record, stored under key ex01.
            Map<String, ReportShowExamineVo> reportShowExamineVoMap =
                    reportShowExamineVos.stream().collect(Collectors.collectingAndThen(
                                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing((ReportShowExamineVo o) -> o.getExamineDto().getNumber().toLowerCase()))), o -> o))
                            .stream().collect(Collectors.toMap(e -> e.getExamineDto().getNumber().toLowerCase(), e -> e));
            this.getPageCache().put(ReportShowExamineVos, SerializationUtils.serializeToBase64(reportShowExamineVoMap));
            return reportShowExamineVoMap;
        }

        return (Map<String, ReportShowExamineVo>) SerializationUtils.deSerializeFromBase64(pageCache);
    }

    private Map<String, String> getExamineRelQueryCell() {
        // Dimension-to-member numbers of the queried cell, passed by the opener under allDimNum.
        return (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("allDimNum");
    }

    private void addLabelAp(List<LabelAp> labelApList, String controlName, String controlKey, boolean canClick) {
        LabelAp labelAp = createLabelAp(controlName, controlKey, canClick);
        labelApList.add(labelAp);
    }

    /**
     * Every label built here gets the examine prefix; clickable labels are blue and others black,
     * all with 5px left padding.
     */
    private static LabelAp createLabelAp(String controlName, String controlKey, boolean canClick) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(label_examine_pre + controlKey);
        labelAp.setClickable(canClick);
        if (canClick) {
            labelAp.setForeColor("#007fff");
        } else {
            labelAp.setForeColor("black");
        }
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("5px");
        style.setPadding(padding);

        labelAp.setStyle(style);
        labelAp.setName(new LocaleString(controlName));
        return labelAp;
    }

    /**
     * 展示单元格或者公式的位置
     *
     * @param exprPanel
     * @return
     */
    private static FlexPanelAp createExamineMemPanel(ExprPanel exprPanel) {
        FlexPanelAp formulaAp = new FlexPanelAp();
        // Panel and label keys carry the expression member key, which click later uses to find the
        // member map entry.
        formulaAp.setKey(panel_exa_mem_show + exprPanel.getMemberKey());
        LabelAp memAp = new LabelAp();
        memAp.setFontSize(14);
        memAp.setKey(label_formula_pre + exprPanel.getMemberKey());
        memAp.setName(new LocaleString(exprPanel.getShowString()));
        formulaAp.getItems().add(memAp);
        if (exprPanel.isCanClick()) {
            memAp.setClickable(true);
            memAp.setForeColor("#007fff");
        }
        String value = exprPanel.getValue();
        // A second clickable value label under the formula text is added only for Member items
        // with a non-empty value.
        if (ExprPanelTypeEnum.Member == exprPanel.getType() && StringUtils.isNotEmpty(value)) {
            LabelAp valAp = new LabelAp();
            valAp.setKey(label_val_pre + exprPanel.getMemberKey());
            valAp.setFontSize(14);
            valAp.setName(new LocaleString(value));
            valAp.setClickable(true);
            valAp.setForeColor("#007fff");
            formulaAp.getItems().add(valAp);
        }

        // Column direction puts the value under its formula text; shrink 1 and grow 0 let items
        // narrow but not stretch inside the row.
        formulaAp.setDirection("column");
        formulaAp.setWrap(false);

        formulaAp.setShrink(1);
        formulaAp.setGrow(0);
        formulaAp.setAlignItems("center");
        formulaAp.setStyle(paddingStyle());
        return formulaAp;
    }

    private static Style paddingStyle() {
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("5px");
        style.setPadding(padding);
        return style;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Labels built at runtime have no control of their own, so a Label wired to this plugin
        // and view is supplied for these prefixes to make their clicks reach click.
        if ((controlKey.startsWith(label_formula_pre)) || controlKey.startsWith(label_examine_pre)
                || controlKey.startsWith(label_val_pre)) {
            Label control = new Label();
            control.addClickListener(this);
            control.setView(getView());
            control.setModel(getModel());
            control.setKey(controlKey);
            e.setControl(control);
        }
    }

    // 获取模型ID
    @Override
    public Long getModelId() {
        // The model id and the other ids below come from the custom parameters set by the form
        // that opened this page.
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    private Long getDataSetId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    private Map<String, Map<String, String>> getVarValues() {
        return (Map<String, Map<String, String>>) this.getView().getFormShowParameter().getCustomParam("varValues");
    }

    private Long getTemplateId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("templateId");
    }

    private Long getReportProcessId() {
        // The report/task pojo is stored as a JSON string under its class name; the id is null
        // when that parameter is absent.
        String reportOrTaskPojoJsonStringObject = (String) this.getView().getFormShowParameter().getCustomParam(ReportOrTaskPojo.class.getName());
        if (reportOrTaskPojoJsonStringObject != null) {
            ReportOrTaskPojo reportOrTaskPojo = JsonUtils.readValue(reportOrTaskPojoJsonStringObject, ReportOrTaskPojo.class);
            return reportOrTaskPojo.getReportProcessIdLong();
        }
        return null;
    }

    private Long getBusinessModelId() {
        // Parses the same JSON parameter each call and returns its business model id, or null if
        // absent.
        String reportOrTaskPojoJsonStringObject = (String) this.getView().getFormShowParameter().getCustomParam(ReportOrTaskPojo.class.getName());
        if (reportOrTaskPojoJsonStringObject != null) {
            ReportOrTaskPojo reportOrTaskPojo = JsonUtils.readValue(reportOrTaskPojoJsonStringObject, ReportOrTaskPojo.class);
            return reportOrTaskPojo.getBusinessModelIdLong();
        }
        return null;
    }

    private ReportOrTaskPojo getReportOrTaskPojo() {
        // Returns the parsed report/task pojo, or null when the parameter is absent; formulaClick
        // needs it to look up linked report processes.
        String reportOrTaskPojoJsonStringObject = (String) this.getView().getFormShowParameter().getCustomParam(ReportOrTaskPojo.class.getName());
        if (reportOrTaskPojoJsonStringObject != null) {
            return JsonUtils.readValue(reportOrTaskPojoJsonStringObject, ReportOrTaskPojo.class);
        }
        return null;
    }


}
