/*
 * Drives the multi-step edit form for a rule execution case. It is a wizard whose steps depend on
 * the case type: type "1" leads to choosing rules, and other types lead to a per-dimension member
 * range followed by a generation step. The stored field currStep holds the current step;
 * afterBindData, btnUp and btnDown read it through getCurrStep and then reshow the panels, toolbar
 * buttons and wizard options to match. Member pickers open as custom F7 range dialogs and are
 * answered in closedCallBack, which writes member-condition JSON into entry rows and recomputes
 * member counts and the Cartesian-product label. Saving checks the current step and number
 * uniqueness, then rewrites the case's member reference records.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.utils.GenCopyUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.ExecCaseWizardStepEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.service.ExecuteRuleServiceImpl;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description: 规则方案编辑
 */
public class RuleExecCaseEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    private static final String CURR_CARD = "currCard";
    /**
     * Entry grid for the range path: one row per dimension of the chosen dataset, each holding a
     * display string (members), a member count (membercount) and the serialized conditions
     * (memberjson) that generation and reference recording read back.
     */
    private static final String RANGEENTITY = "rangeentity";

    /**
     * Entry grid of chosen rules; each row keeps the rule reference, its number and status, and a
     * per-rule range override as JSON in rangejson.
     */
    private static final String SELECTRULEENTITY = "selectruleentity";
    /**
     * Entry grid showing the focused rule's dimensions except its main dimension. It is rebuilt
     * from the focused rule on each row click and emptied by btnUp, beforeClosed and entry
     * deletion, so nothing in it is meant to persist.
     */
    private static final String RULERANGEENTITY = "rulerangeentity";

    /**
     * Toolbar items go to itemClick and the two member cells go to click. The rulename picker is
     * narrowed in beforeF7Select. On the selected-rule grid, row clicks rebuild the rule range
     * grid and hyperlink clicks open the rule read-only.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap1", "toolbarap2", "toolbarap3");
        this.addClickListeners("members", "rulemembers","updaterule");

        BasedataEdit bizrules = this.getControl("rulename");
        bizrules.addBeforeF7SelectListener(this);

        EntryGrid eg = this.getControl(SELECTRULEENTITY);
        eg.addRowClickListener(this);
        eg.addHyperClickListener(this);
    }

    /**
     * Only the rulename field gets extra filtering; any other F7 field opens with its designed
     * filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("rulename".equals(key)) {
            beforeF7BizRule(beforeF7SelectEvent);
        }
    }

    /**
     * Limits the rule picker to rules whose bizctrlrange is the case's business model and whose
     * model is the case's model. The filters are appended to any the control already carries; when
     * it has none, a new list is used, so these two become the only conditions.
     */
    public void beforeF7BizRule(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        filters.add(new QFilter("bizctrlrange","=",this.getBizModelId()));
        filters.add(new QFilter("model", "=", this.getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    /**
     * Only in the Rule step does a row click rebuild the rule range grid for the newly focused
     * rule. In the Generate step the grid is disabled and the range grid is hidden, so nothing is
     * recomputed.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        ExecCaseWizardStepEnum currStep = this.getCurrStep();
        if (currStep==ExecCaseWizardStepEnum.Rule){
            this.proChangeRuleNamesToRuleRangeEntity();
        }
    }

    /**
     * Reads the type that is already in the model to pick the first wizard step. The model and
     * business model come from the custom params modelId and bizmodelid that the opener must pass;
     * every later id lookup reads these two fields.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String type = (String) getModel().getValue("type");
        RuleExecCaseTypeEnum typeEnum = RuleExecCaseTypeEnum.getByType(type);
        List<ExecCaseWizardStepEnum> stepEnumList = ExecCaseWizardStepEnum.getWizardStepList(typeEnum);
        ExecCaseWizardStepEnum currStep = stepEnumList.get(0);
        // 新增的时候填充模型，业务模型，当前步骤
        this.getModel().setValue("model", this.getCustomFormParam("modelId"));
        this.getModel().setValue("bizmodel", this.getCustomFormParam("bizmodelid"));
        this.getModel().setValue("currStep", currStep.getNumber());
    }

    /**
     * Rebuilds the wizard steps for the case type and shows the given step, or the first one when
     * null. The control's current step options are cleared and replaced by the rebuilt list.
     */
    private ExecCaseWizardStepEnum setWizard(ExecCaseWizardStepEnum currStep) {
        String type = (String) getModel().getValue("type");
        RuleExecCaseTypeEnum typeEnum = RuleExecCaseTypeEnum.getByType(type);
        List<ExecCaseWizardStepEnum> stepEnumList = ExecCaseWizardStepEnum.getWizardStepList(typeEnum);
        if (currStep == null) {
            currStep = stepEnumList.get(0);
        }
        Wizard wizard = getControl("wizardap");
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        // getStepsOptions hands back the control's current list, so it is emptied before
        // createStepOption appends; otherwise the rebuilt steps would be added after the old ones.
        stepsOptions.clear();
        createStepOption(stepsOptions, stepEnumList);
        wizard.setWizardStepsOptions(stepsOptions);
        // The wizard control is positioned by the step's seq, while the model field stores the
        // step's number; the two are kept apart on purpose throughout the class.
        setCurrWizardStep(currStep.getSeq());
        return currStep;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The UI is rebuilt only when the form opens for editing or adding. Other statuses show
        // the panels as designed, without recalculated counts.
        super.afterBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status) || OperationStatus.ADDNEW.equals(status)) {
            // Passes the stored step so a reopened case resumes where it was saved; setWizard
            // falls back to the first step only when getCurrStep returns null.
            this.setWizard(this.getCurrStep());
            this.setBizModelLabelName();
            this.setPageVisible();
            this.setToolbarVisible();
            // 重新计算执行范围的成员及数量
            this.rebuildRangeEntityMembersAndSize();

            // 刷新已选规则的编码和启用状态
            this.rebuildSelectRuleEntity();

            // 新建且已带编码时，生成不重复的名称和编码
            if (IDUtils.isEmptyLong((Long) this.getModel().getValue("id")) && StringUtils.isNotEmpty((String) this.getModel().getValue("number"))) {
                // Runs last, after the grids are refreshed, for records that have no id yet but
                // already carry a number.
                this.setDefaultNameAndNumber();
            }
        }

        // The recalculated member counts and refreshed rule numbers and statuses are model writes,
        // so the dirty flag is reset here; otherwise merely opening the form would count as an
        // unsaved change.
        this.getModel().setDataChanged(false);
    }

    /*
     *  生成在当前模型内不重复的名称和编码
     *
     */
    private void setDefaultNameAndNumber() {
        // Collects every name and number already used by cases of the same model and lets
        // GenCopyUtils.generateCopy derive a variant absent from each set, passing the same 50 to
        // both calls. The DataSet is closed by the try-with-resources block even if reading a row
        // fails.
        Set<String> numberSet = new HashSet<>(16);
        Set<String> nameSet = new HashSet<>(16);
        QFilter modelQfilter = new QFilter("model", "=", this.getModelId());
        try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_ruleexeccase", "name, number", new QFilter[]{modelQfilter}, null)) {
            while (allData.hasNext()) {
                Row row = allData.next();
                numberSet.add(row.getString("number"));
                nameSet.add(row.getString("name"));
            }
        }

        // 名称:生成不重复的副本名称
        String oldName = (String) getModel().getValue("name");
        getModel().setValue("name", GenCopyUtils.generateCopy(oldName, nameSet,50));

        // 编码:生成不重复的副本编码
        String oldNumber = (String) getModel().getValue("number");
        getModel().setValue("number", GenCopyUtils.generateCopy(oldNumber, numberSet,50));
    }

    /**
     * Both labels show the same business-model text. With no business model set, nothing changes
     * and the labels keep their designed text.
     */
    private void setBizModelLabelName() {
        DynamicObject doj = (DynamicObject) this.getModel().getValue("bizmodel");
        if (doj != null) {
            String bizModelName = doj.getString("name");

            Label label1 = this.getControl("label1");
            label1.setText(ResManager.loadResFormat("业务模型：%1", "RuleCase_8", "epm-eb-formplugin", bizModelName));

            Label label3 = this.getControl("label3");
            label3.setText(ResManager.loadResFormat("业务模型：%1", "RuleCase_8", "epm-eb-formplugin", bizModelName));
        }
    }

    private void setToolbarVisible() {
        // Hides all five controls first and then shows only those of the current step. Establish
        // shows next; Rule shows previous, save and save-and-new; Range shows previous, next and
        // save; Generate shows previous, save, save-and-new and the update panel. A step matching
        // none of these leaves all five hidden.
        this.getView().setVisible(false, "btn_up", "btn_down", "btn_save", "btn_saveaddnew","updaterulepanel");
        ExecCaseWizardStepEnum currStep = this.getCurrStep();
        if (currStep == ExecCaseWizardStepEnum.Establish) {
            this.getView().setVisible(true, "btn_down");
        } else if (currStep == ExecCaseWizardStepEnum.Rule) {
            this.getView().setVisible(true, "btn_up", "btn_save", "btn_saveaddnew");
        } else if (currStep == ExecCaseWizardStepEnum.Range) {
            this.getView().setVisible(true, "btn_up", "btn_down", "btn_save");
        } else if (currStep == ExecCaseWizardStepEnum.Generate) {
            this.getView().setVisible(true, "btn_up", "btn_save", "btn_saveaddnew","updaterulepanel");
        }
    }

    private void setPageVisible() {
        // Hides every step's panel before showing the current one, so at most one step panel is
        // visible. changePanel3 then adapts the panel that Rule and Generate share.
        for (ExecCaseWizardStepEnum value : ExecCaseWizardStepEnum.values()) {
            this.getView().setVisible(false, value.getPanelName());
        }
        ExecCaseWizardStepEnum currStep = this.getCurrStep();
        this.getView().setVisible(true, currStep.getPanelName());

        changePanel3(currStep);
    }


    private void changePanel3(ExecCaseWizardStepEnum currStep) {
        // The Rule step turns the shared panel into an editable rule list with the range grid, the
        // Cartesian label and selection checkboxes. The Generate step turns it into a read-only
        // list with the topology and update buttons and folds the right side of the split. Other
        // steps leave the panel as the last call left it.
        if (currStep == ExecCaseWizardStepEnum.Rule) {
            Label label = this.getControl("label2");
            label.setText(ResManager.loadKDString("已选规则", "RuleCase_9", "epm-eb-formplugin"));
            Label label4 = this.getControl("label4");
            label4.setText(ResManager.loadKDString("规则执行范围", "RuleCase_10", "epm-eb-formplugin"));
            this.getView().setVisible(true, "label5");
            this.getView().setVisible(true, "buttonpanel2");
            this.getView().setVisible(true, "select_rule", "delrow", "moveup", "movedown"); // 选择原规则，删除行，上移下移，
            this.getView().setVisible(false, "topologygraph", "updaterule","updatedetail"); // 拓扑图，更新规则
            this.getView().setVisible(true, "rulerangeentity");
            this.getView().setVisible(false, "ruleop"); // 计算表达式
            this.getView().setVisible(true, "rulestatus"); // 启用状态
            this.getView().setEnable(true, SELECTRULEENTITY);
            SplitContainer splitContainer = this.getControl("childpanel3");
            splitContainer.hidePanel(SplitDirection.right, false);
            Map map = new HashMap();
            map.put("selchexkbox", true);
            this.getView().updateControlMetadata(SELECTRULEENTITY, map);
        } else if (currStep == ExecCaseWizardStepEnum.Generate) {
            Label label = this.getControl("label2");
            label.setText(ResManager.loadKDString("关联业务规则", "RuleCase_11", "epm-eb-formplugin"));
            Label label4 = this.getControl("label4");
            label4.setText(ResManager.loadKDString("计算表达式", "RuleCase_12", "epm-eb-formplugin"));
            this.getView().setVisible(false, "label5");
            this.getView().setVisible(false, "buttonpanel2");
            this.getView().setVisible(false, "select_rule", "delrow", "moveup", "movedown"); // 选择原规则，删除行，上移下移，
            this.getView().setVisible(true, "topologygraph", "updaterule","updatedetail"); // 拓扑图，更新规则
            this.getView().setVisible(false, "rulerangeentity");
            this.getView().setVisible(true, "ruleop"); // 计算表达式
            this.getView().setVisible(false, "rulestatus"); // 启用状态
            this.getView().setEnable(false, SELECTRULEENTITY);
            SplitContainer splitContainer = (SplitContainer) this.getControl("childpanel3");
            splitContainer.hidePanel(SplitDirection.right, true);
            Map map = new HashMap();
            map.put("selchexkbox", false);
            this.getView().updateControlMetadata(SELECTRULEENTITY, map);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the two member cells are handled here; any other clicked key ends in the empty
        // default branch.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "members":
                this.clickMembers();
                break;
            case "rulemembers":
                this.clickRuleMembers();
                break;
            default:
        }
    }

    // 更新规则
    private void updateRule() {
        // A generation that is running or has ended is not dispatched again; the tip names the
        // current status. Any other status, including STAGING and NONE, goes to
        // dispatherUpdateRule.
        String updatestatus = (String) this.getModel().getValue("updatestatus");
        if (!CaseUpdateStatusEnum.UPDATE_ING.getCode().equals(updatestatus) && !CaseUpdateStatusEnum.UPDATE_END.getCode().equals(updatestatus)) {
            this.dispatherUpdateRule();
        } else {
            this.getView().showTipNotification(ResManager.loadResFormat("当前更新状态为[%1],无需再次更新。", "RuleCase_13", "epm-eb-formplugin",
                    CaseUpdateStatusEnum.getStatusByCode(updatestatus).getName()));

        }
    }

    private void clickMembers() {
        // Works on the focused row of the range grid; with no focus the row lookup yields null and
        // a tip asks for a dimension. Conditions already stored in memberjson are passed in so the
        // dialog opens with them selected.
        EntryGrid entry = this.getControl("rangeentity");
        DynamicObject entryData = this.getModel().getEntryRowEntity("rangeentity", entry.getEntryState().getFocusRow());

        if (entryData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个维度", "BgExecuteRulePlugin2_0", "epm-eb-formplugin"));
            return;
        }

        String dimNumber = entryData.getString("dimnumber");
        // 读取已选成员条件
        List<kd.epm.eb.common.dao.formula.MemberCondition> con_list = null;
        String memberjson = entryData.getString("memberjson");
        if (StringUtils.isNotEmpty(memberjson)) {
            con_list = JsonUtils.readValue(memberjson, new TypeReference<List<kd.epm.eb.common.dao.formula.MemberCondition>>() {
            });
        }

        // 打开f7视图
        Map<String, Long> views = this.getIModelCacheHelper().getViewsByBusModel(this.getBizModelId());
        // A business model without a view for this dimension gives view id 0L.
        Long viewId = views.get(dimNumber) == null ? 0L : views.get(dimNumber);

        RangeF7Param rangeF7Param = new RangeF7Param();
        rangeF7Param.setBizModelId(this.getBizModelId());
        rangeF7Param.setCon_list(con_list);
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
        // Only the ChangeType dimension enables view selection in the dialog.
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            rangeF7Param.setEnableView(true);
        }
        // The action id clickMembers routes the dialog result to clickMembersBack through
        // closedCallBack.
        rangeF7Param.setCloseCallBack( new CloseCallBack( this, "clickMembers" ) );
        rangeF7Param.setOpenProperty(true);
        rangeF7Param.setMultiVariable(true);
        CustomF7utils.openCustomF7Range(this.getModelId(), dimNumber, viewId, this.getView(),rangeF7Param);
    }




    public void clickRuleMembers() {
        // Mirrors clickMembers for the rule range grid. Preselected conditions come from the
        // current rule's member map, which getCurrRule overlays with the row's rangejson; with no
        // current rule the dialog opens empty. BudgetPeriod additionally allows variables to be
        // chosen.
        EntryGrid entry = this.getControl(RULERANGEENTITY);
        int entryCurrentRowIndex = entry.getEntryState().getFocusRow();	//获取当前实体行
        DynamicObject entryData = this.getModel().getEntryRowEntity(RULERANGEENTITY, entryCurrentRowIndex);
        if (entryData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个维度", "BgExecuteRulePlugin2_0", "epm-eb-formplugin"));
            return;
        }

        String dimNumber = entryData.getString("ruledimnumber");
        ExecuteVo currRule = this.getCurrRule();
        List<kd.epm.eb.common.dao.formula.MemberCondition> con_list = currRule == null ? null : currRule.getMemberListMap().get(dimNumber);

        Map<String, Long> views = this.getIModelCacheHelper().getViewsByBusModel(this.getBizModelId());
        Long viewId = views.get(dimNumber) == null ? 0L : views.get(dimNumber);

        RangeF7Param rangeF7Param = new RangeF7Param();
        rangeF7Param.setBizModelId(this.getBizModelId());
        rangeF7Param.setCon_list(con_list);
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            rangeF7Param.setEnableView(true);
        }
        // The distinct action id clickRuleMembers sends the result to clickRuleMembersBack rather
        // than to the case range handler.
        rangeF7Param.setCloseCallBack( new CloseCallBack( this, "clickRuleMembers" ) );
        rangeF7Param.setOpenProperty(true);
        rangeF7Param.setMultiVariable(true);
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            rangeF7Param.setIsNeedVar("isNeedVar");
        }

        CustomF7utils.openCustomF7Range(this.getModelId(), dimNumber, viewId, this.getView(),rangeF7Param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // type rebuilds the wizard; number warns about scheduled tasks; members and rulemembers
        // only handle clearing; rulename resyncs the chosen rule row; dataset rebuilds the range
        // grid for the new dataset's dimensions.
        String propKey = e.getProperty().getName();
        switch (propKey) {
            case "type": {
                // 根据方案类型重建向导步骤
                String radioValue = (String) this.getModel().getValue("type");
                ExecCaseWizardStepEnum nextStep = null;
                // Type "1" continues with Rule and any other value continues with Range.
                // getNextList supplies the step list that follows from that choice.
                if ("1".equals(radioValue)) {
                    nextStep = ExecCaseWizardStepEnum.Rule;
                } else {
                    nextStep = ExecCaseWizardStepEnum.Range;
                }

                List<ExecCaseWizardStepEnum> nextList = ExecCaseWizardStepEnum.getNextList(nextStep);
                Wizard wizard = this.getControl("wizardap");
                List<StepsOption> stepsOptions = wizard.getStepsOptions();
                // The control's list is reused, so it is cleared before the options are appended
                // again.
                stepsOptions.clear();

                this.createStepOption(stepsOptions, nextList);
                wizard.setWizardStepsOptions(stepsOptions);
            }
            break;
            case "number":
                propChangeNumber(e);
                break;
            case "members":
                this.proChangeMembers(e);
                break;
            case "rulemembers":
                this.proChangeRuleMembers(e);
                break;
            case "rulename":
                this.proChangeRuleNames(e);
                break;
            case "dataset":
                // The dataset is also set by clickMembersBack after Account members are picked, so
                // this rebuild can run in the middle of that callback.
                this.reBuildRangeEntity(this.getDataSetId());
            default:
        }
    }

    private void propChangeNumber(PropertyChangedArgs e){

        // 编码变更
        Object id = this.getModel().getValue("id");
        if(id!=null && !IDUtils.isEmptyLong((Long)id)) {
            this.getView().showTipNotification(ResManager.loadKDString("检测到编码修改,请手动修改该方案对应的定时任务。", "RuleCase_14", "epm-eb-formplugin"));
        }
    }

    // 回填旧规则时跳过规则变更处理
    private boolean putBack = false;

    // 修改规则时，更新规则
    private void proChangeRuleNames(PropertyChangedArgs e) {
        // putBack is true only while the old rule is written back below; the nested rulename
        // change for that write then returns here instead of repeating the handling.
        if (putBack) {
            return;
        }

        // Only the first change entry is handled, which carries the row index of the edited rule
        // row.
        ChangeData[] datas = e.getChangeSet();
        if(datas==null ||datas.length<=0){
            return;
        }

        ChangeData data = datas[0];
        Object newValue = data.getNewValue();
        int rowIndex = data.getRowIndex();
        Object oldValue = data.getOldValue();

        // Clearing a rule cell is undone by writing the old value back inside beginInit and
        // endInit, so a selected-rule row always keeps a rule; removing one goes through row
        // deletion instead.
        if (newValue == null || "".equals(data.getNewValue())) { // 删除了
            this.getModel().beginInit();
            this.putBack = true;
            this.getModel().setValue("rulename", oldValue, rowIndex);
            this.getModel().endInit();
            this.putBack = false;

        } else {
            DynamicObject newValue1 = (DynamicObject) newValue;
            // For a newly picked rule, its status is read from eb_bizruleset and its number from
            // the picked object. rangejson is emptied because overrides of the previous rule do
            // not apply to the new one, and then the range grid is rebuilt.
            DynamicObject dbObj = QueryServiceHelper.queryOne("eb_bizruleset", "status",
                    new QFilter[]{
                            new QFilter("id", "=", newValue1.get("id")),
                    }
            );
            // 同步启用状态和编码，并清空执行范围
            this.getModel().setValue("rulestatus", dbObj.get("status"), rowIndex);
            this.getModel().setValue("rulenumber",newValue1.get("number"), rowIndex);
            this.getModel().setValue("rangejson", "", rowIndex);
            this.proChangeRuleNamesToRuleRangeEntity();
        }
    }

    // 修改规则名称
    public void proChangeRuleNamesToRuleRangeEntity() {
        // 获取到选择的execCase
        ExecuteVo executeVo = this.getCurrRule();
        // With no focused rule (no focus, empty rule cell, or the service not returning exactly
        // one rule), the range grid is emptied and the label shows 0.
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        if (executeVo == null) {
            this.getModel().deleteEntryData(RULERANGEENTITY);
            putLabelDescartes(new BigInteger("0"));
            this.getView().updateView(RULERANGEENTITY);
           return;
        }
        // 规则数据集的维度（不含主维度）
        List<Dimension> dimensionList = modelCache.getDimensionList(executeVo.ruleDataSetId());

        // One row fewer than the dataset's dimensions is created, because the loop below skips
        // exactly the dimension whose id equals the rule's main dimension id.
        this.getModel().deleteEntryData(RULERANGEENTITY);
        this.getModel().batchCreateNewEntryRow(RULERANGEENTITY, dimensionList.size() - 1);
        // 生成维度名称 、 成员

        Map<String, List<kd.epm.eb.common.f7.MemberCondition>> dim2ConditionMapping = executeVo.getConditionList().stream()
                .collect(Collectors.toMap(FormulaCondition::getDimensionNumber, FormulaCondition::getMemberList));

        // Per dimension, the user override in memberListMap wins, then the rule's own condition
        // list, and otherwise every detail member is counted. Collectors.toMap above throws
        // IllegalStateException if the rule's condition list names one dimension twice.
        Map<String, List<MemberCondition>> memberListMap =  executeVo.getMemberListMap();
        int index = 0;
        Map<String,Integer> descarteMap = new HashMap<>(16);
        RuleDto ruleDto = executeVo.getRuleDto();
        if(CollectionUtils.isNotEmpty(dimensionList) && ruleDto != null) {
            // 获取属性成员缓存
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
            //存在变量的情况下重新计算维度范围差异
            Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), getModelId());
            // The rows stay blank and descarteMap stays empty when the dataset has no dimensions
            // or the rule has no RuleDto.
            for (Dimension dimension :dimensionList) {
                if(ruleDto.getMainDimensionId().equals(dimension.getId())){
                    continue;
                }
                // index advances only for non-main dimensions, so row i holds the i-th dimension
                // after the main one is removed. For example, dimensions [Account, Entity,
                // Version] with main Account fill rows 0 and 1 with Entity and Version.
                DynamicObject row = this.getModel().getEntryRowEntity(RULERANGEENTITY, index++);
                row.set("ruledimname", dimension.getName());
                row.set("ruledimnumber", dimension.getNumber());
                List<MemberCondition> memberConditions1 = memberListMap.get(dimension.getNumber());
                List<kd.epm.eb.common.f7.MemberCondition> memberConditions2 = dim2ConditionMapping.get(dimension.getNumber());
                int range ;
                if (memberConditions1 != null) {
                    row.set("rulemembers", ExecuteRuleUtils.buildMemberConditionString2(memberConditions1));
                    // Each count is also limited by the rule's left members for that dimension; a
                    // dimension absent from getLeftMembers passes null.
                    range = ExecuteRuleUtils.calcConditionRange2(modelCache, memberPropCache, varValues, this.getBizModelId(),dimension, memberConditions1,ruleDto.getLeftMembers().get(dimension.getNumber()));
                }
                else if ( memberConditions2 != null){
                    row.set("rulemembers", ExecuteRuleUtils.buildMemberConditionString(memberConditions2));
                    range = ExecuteRuleUtils.calcConditionRange(modelCache,memberPropCache, varValues,this.getBizModelId(),dimension, memberConditions2,ruleDto.getLeftMembers().get(dimension.getNumber()));
                }
                else {
                    range = ExecuteRuleUtils.calcAllDetailMembers(modelCache, this.getBizModelId(), dimension,ruleDto.getLeftMembers().get(dimension.getNumber()));
                }
                row.set("rulemembercount", range);
                descarteMap.put(dimension.getNumber(),range);
            }
        }
        // The per-dimension counts are kept on the ExecuteVo, while the label value is recomputed
        // from the grid's rulemembercount cells.
        executeVo.setDescarteMap(descarteMap);
        this.putLabelDescartes(this.calcDesCartes());
        this.getView().updateView(RULERANGEENTITY);
    }

    /**
     * Only clearing is handled: the focused row's count drops to 0 and memberjson is emptied, so
     * checkCardPage flags the dimension again if it is required. Non-empty selections are written
     * by clickMembersBack instead.
     */
    public void proChangeMembers(PropertyChangedArgs event) {
        ChangeData[] datas = event.getChangeSet();
        if (datas != null) {
            ChangeData data = datas[0];
            if (data != null) {
                // 如果选择的成员为0 ..
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    EntryGrid entry = (EntryGrid) this.getControl("rangeentity");
                    int rowIndex = entry.getEntryState().getFocusRow();
                    this.getModel().setValue("membercount", 0, rowIndex);
                    this.getModel().setValue("memberjson", "", rowIndex);
                }
            }
        }
    }

    /**
     * Clearing a rule dimension does not leave 0. The count first becomes 0 and, when a rule is
     * focused, is replaced by the number of all detail members within the rule's left members,
     * which is the same fallback proChangeRuleNamesToRuleRangeEntity uses.
     */
    public void proChangeRuleMembers(PropertyChangedArgs event) {

        ChangeData[] datas = event.getChangeSet();
        if (datas != null) {
            ChangeData data = datas[0];
            if (data != null) {
                // 如果选择的成员为0 ..
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    EntryGrid entry = (EntryGrid) this.getControl(RULERANGEENTITY);
                    int rowIndex = entry.getEntryState().getFocusRow();
                    this.getModel().setValue("rulemembercount", 0, rowIndex);
                    ExecuteVo executeVo = this.getCurrRule();
                    if(executeVo != null){
                        String dimNumber = (String) this.getModel().getValue("ruledimnumber",rowIndex);
                        // 获取维度成员
                        IModelCacheHelper modelCache = this.getIModelCacheHelper();
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        Integer range = ExecuteRuleUtils.calcAllDetailMembers(modelCache, this.getBizModelId(), dimension,executeVo.getRuleDto().getLeftMembers().get(dimension.getNumber()));
                        this.getModel().setValue("rulemembercount", range, rowIndex);
                        // 刷新笛卡尔积，并移除该维度的范围设置
                        this.putLabelDescartes(this.calcDesCartes());
                        // rangejson lives on the selected-rule row given by the ExecuteVo's row
                        // index. Removing this dimension's key makes the rule fall back to its own
                        // conditions for it; when rangejson is empty there is nothing to remove.
                        String rangeJson = (String) this.getModel().getValue("rangejson", executeVo.getRowIndex());
                        if(StringUtils.isNotEmpty(rangeJson)) {
                            Map<String, List<MemberCondition>> memberListMap = JsonUtils.readValue(rangeJson, new TypeReference<Map<String, List<MemberCondition>>>() {});
                            memberListMap.remove(dimNumber);
                            this.getModel().setValue("rangejson",JsonUtils.getJsonString(memberListMap), executeVo.getRowIndex());
                        }
                    }

                }
            }
        }
    }

    /**
     * 规则方案的创建是比较固定的,因此直接按照顺序设定添加即可
     */
    private void createStepOption(List<StepsOption> stepsOptions, List<ExecCaseWizardStepEnum> stepEnumList) {
        // Every option is created with the status "process"; setCurrWizardStep then marks which
        // one is current.
        String process = "process";
        for (int i = 0; i < stepEnumList.size(); i++) {
            ExecCaseWizardStepEnum stepEnum = stepEnumList.get(i);
            StepsOption stepsOption0 = getStepsOption(stepEnum, process);
            stepsOptions.add(stepsOption0);
        }
    }

    /**
     * index is the step's seq (position in the wizard), and the current step is always shown with
     * status "process".
     */
    private void setCurrWizardStep(int index) {
        Wizard wizard = this.getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<>(2);
        currentStepMap.put("currentStep", index);
        currentStepMap.put("currentStatus", "process");
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * The title comes from the enum's name and the description is left empty.
     */
    private StepsOption getStepsOption(ExecCaseWizardStepEnum _enum, String status) {
        StepsOption stepsOption0 = new StepsOption();
        stepsOption0.setTitle(new LocaleString(_enum.getName()));
        stepsOption0.setDescription(new LocaleString(""));
        stepsOption0.setStatus(status);
        return stepsOption0;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_down":
                this.btnDown();
                break;
            case "btn_up":
                this.btnUp();
                // After stepping back the type field stays disabled, so when Establish is reached
                // this way the case type, and with it the step list, can no longer be changed.
                this.getView().setEnable(false,"type");
                break;
            case "updaterule":
                this.updateRule();
                break;
            case "select_rule":
                // Builds a multi-select list of every rule of the case's model and business model.
                // fid is stored in each row map but has no header, so it is not shown, yet it
                // comes back with the selection for the select_rule callback to read ids from.
                LambdaUtils.run(()->{
                    DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                    dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("请选择规则", "ExecuteRuleCasePlugin_21", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setMultiBoolean(true);
                    dynamicEntryEntityPojo.setMustSelectBoolean(true);
                    Map<String, String> headerMap = new LinkedHashMap<>(16);
                    headerMap.put("fnumber",ResManager.loadKDString("编码", "DynamicEntryEntityUtils_1", "epm-eb-formplugin"));
                    headerMap.put("fname",ResManager.loadKDString("名称", "DynamicEntryEntityUtils_2", "epm-eb-formplugin"));
                    headerMap.put("fformulashow",ResManager.loadKDString("表达式", "ExecuteRuleCasePlugin_22", "epm-eb-formplugin"));
                    headerMap.put("fdescription",ResManager.loadKDString("注释", "ExecuteRuleCasePlugin_23", "epm-eb-formplugin"));
                    dynamicEntryEntityPojo.setHeaderMap(headerMap);
                    List<Map<String, String>> rowMapList = new ArrayList<>(16);
                    OrmBuilder<EbBizruleset> ormBuilder = OrmBuilder.clazz(EbBizruleset.class).field("fid","fnumber","fname","fformulashow","fdescription")
                            .whereEqual("fmodel", this.getModelId()).whereEqual("fbizctrlrangeid",this.getBizModelId());
                    LambdaUtils.run(()->{

                    });
                    List<EbBizruleset> ebBizrulesetList = ormBuilder.toRowList();
                    for(EbBizruleset ebBizruleset : ebBizrulesetList){
                        Map<String, String> rowMap = new LinkedHashMap<>(16);
                        rowMapList.add( rowMap );
                        // Row maps keep the query's order; the callback matches selections by row
                        // index, so the order must not change between opening and returning.
                        rowMap.put("fid", ObjUtils.getString(ebBizruleset.getIdLong()));
                        rowMap.put("fnumber", ebBizruleset.getNumberString());
                        rowMap.put("fname", ebBizruleset.getNameString());
                        rowMap.put("fformulashow", ebBizruleset.getFormulashowString());
                        rowMap.put("fdescription", ebBizruleset.getDescriptionString());
                    }
                    dynamicEntryEntityPojo.setRowMapList(rowMapList);
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setWidthString("950px");
                    stylePojo.setHeightString("600px");
                    // The dialog is fixed at 950 by 600 pixels.
                    dynamicEntryEntityPojo.setStylePojo(stylePojo);
                    DynamicEntryEntityUtils.openDynamicEntryEntity(this.getView(),dynamicEntryEntityPojo,new CloseCallBack( this, "select_rule" ));
                });
                break;
            case "topologygraph":
                // Shows the dependency graph restricted to the selected rules. With no
                // selected-rule rows, nothing opens.
                LambdaUtils.run(()->{
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(SELECTRULEENTITY);
                    if(dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()){
                        return;
                    }
                    Set<Long> graphRuleIdLongSet = dynamicObjectCollection.stream().map(item->item.getLong("rulename_id")).collect(Collectors.toSet());
                    // The business model's DAG is copied with Graphs.copyOf so that removing nodes
                    // below leaves the graph returned by the service untouched.
                    MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(this.getBizModelId().longValue());

                    graph = Graphs.copyOf(graph);
                    // Iterates over a HashSet copy because removeNode changes graph.nodes() while
                    // it would be iterated. Only edges between two selected rules survive the
                    // removal.
                    for(GraphNode graphNode : new HashSet<>(graph.nodes())){
                        if(graphRuleIdLongSet.contains(graphNode.getNodeId())){
                            continue;
                        }
                        graph.removeNode(graphNode);
                    }

                    List<EdgePojo> edgePojoList = graph.edges().stream().map(item->new EdgePojo().setFromString(ObjUtils.getString(item.source().getNodeId()))
                            .setToString(ObjUtils.getString(item.target().getNodeId()))).collect(Collectors.toList());

                    RuleExecContext ruleExecContext = new RuleExecContext();
                    ruleExecContext.setModelIdLong(this.getModelId());
                    ruleExecContext.setBusinessModelIdLong(this.getBizModelId());
                    ruleExecContext.setGraphRuleIdLongSet(graphRuleIdLongSet);
                    ruleExecContext.setGraphEdgePojoList(edgePojoList);

                    List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleExecContext.getGraphRuleIdLongSet());
                    // Collectors.toMap keys the rows by id string and throws IllegalStateException
                    // if two rows share an id.
                    Map<String, RuleManageRowPojo> ruleManageRowPojoMap = ruleManageRowPojoList.stream().collect(Collectors.toMap(item->item.getIdString(),item->item));
                    RelationGraphDataPojo relationGraphDataPojo = RuleExecGraphUtils.getRelationGraphDataPojo(ruleExecContext.getGraphRuleIdLongSet(), ruleExecContext.getGraphEdgePojoList());
                    List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = RuleExecGraphUtils.getRelationGraphDataTrackingItemPojoList(ruleManageRowPojoMap, relationGraphDataPojo);
                    ruleExecContext.setRelationGraphDataTrackingItemPojoList(relationGraphDataTrackingItemPojoList);

                    RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo().setRelationGraphDataPojo(relationGraphDataPojo);
                    relationGraphModelPojo.setClickToExpandBoolean(false);
                    relationGraphModelPojo.setDisableContextmenuBoolean(true);
                    relationGraphModelPojo.setEnableCloseNodeBoolean(false);
                    relationGraphModelPojo.setCustomParamMap(MapPlusUtils.getStringMap(RuleExecContext.class.getName(),JsonUtils.getJsonString(ruleExecContext)));
                    // The focus node is the first checkbox-selected grid row. Failing that, when
                    // more than 10 rules are shown, the first grid row is used; otherwise it is
                    // left blank until after checkAndReorganize.
                    relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(this.getFocusRuleIdLong(dynamicObjectCollection) ));
                    if(org.apache.commons.lang3.StringUtils.isBlank(relationGraphModelPojo.getFocusNodeIdString())){
                        // 仅选择范围大于10条以上，自动选择第一个规则
                        if(graphRuleIdLongSet.size() > 10) {
                            relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(dynamicObjectCollection.get(0).getLong("rulename_id")));
                        }
                    }
                    RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

                    // 还是没有值，选择左上角
                    if(org.apache.commons.lang3.StringUtils.isBlank(relationGraphModelPojo.getFocusNodeIdString())){
                        // Picks the laid-out node with the smallest x+y, excluding the root
                        // placeholder. For example, a node at (0,40) with sum 40 wins over one at
                        // (30,20) with sum 50.
                        RelationGraphNodePojo relationGraphNodePojo = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream()
                                .filter(item->!"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getIdString())).min(Comparator.comparingInt(item->item.getXaxisInteger()+item.getYaxisInteger())).get();
                        relationGraphModelPojo.setFocusNodeIdString(relationGraphNodePojo.getIdString());
                    }
                    RuleManageRowPojo ruleManageRowPojo = LambdaUtils.getTarget(ruleManageRowPojoList, item->item.getIdString().equals(relationGraphModelPojo.getFocusNodeIdString()));

                    // The info panel opens on the focused rule's first formula: the tracking item
                    // must be of CELL type, belong to that rule's node and share the formula's
                    // key. Its node and cell ids then become the graph's focus.
                    String keyString = ruleManageRowPojo.getFormulaPojoList().get(0).getKeyString();
                    RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingItemPojoList, item->{
                        if(!RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())){
                            return false;
                        }
                        if(!ruleManageRowPojo.getIdString().equals(item.getCurrentNodeIdString())){
                            return false;
                        }
                        return item.getKeyString().equals(keyString);
                    });
                    relationGraphModelPojo.setInfoHtmlString(relationGraphDataTrackingItemPojo.getInfoHtmlString());
                    relationGraphModelPojo.setFocusNodeIdString(relationGraphDataTrackingItemPojo.getCurrentNodeIdString());
                    relationGraphModelPojo.setFocusCellIdString(relationGraphDataTrackingItemPojo.getCurrentCellIdString());
                    RuleExecGraphUtils.openRelationGraph(this.getView(), relationGraphModelPojo,true);
                });
                break;
            case "reset":
                // reset empties the focused rule's overrides and rebuilds the range grid from the
                // rule's own conditions. Without a focused row it returns at once.
                EntryGrid entry = (EntryGrid) this.getControl(SELECTRULEENTITY);
                int rowIndex = entry.getEntryState().getFocusRow();
                if (rowIndex < 0) {
                    return;
                }
                this.getModel().setValue("rangejson", "", rowIndex);
                this.proChangeRuleNamesToRuleRangeEntity();
                break;
            case "collect":
                this.collect();
                break;
            case "import":
                this.btnImport();
                break;
            default:
        }
    }

    /**
     * Uses the checkbox selection, not the focused row, and takes the first selected index. It
     * returns null when nothing is checked, which lets the topology view choose its own focus.
     */
    public Long getFocusRuleIdLong(DynamicObjectCollection dynamicObjectCollection){
        EntryGrid entryGrid = (EntryGrid) this.getControl(SELECTRULEENTITY);
        int[] selectRowIndexIntArray = entryGrid.getSelectRows();
        if(ArrayUtils.isEmpty(selectRowIndexIntArray)){
            return null;
        }
        return dynamicObjectCollection.get(selectRowIndexIntArray[0]).getLong("rulename_id");
    }

    /**
     * 【收藏】按钮
     */
    private void collect() {
        // Saves the focused rule's effective range as a new range record. Each override is
        // converted with rebuildConditonList2, and the rule's own conditions are added only for
        // dimensions without an override, so each dimension appears once. No callback is set, so
        // nothing in this form changes.
        ExecuteVo currRule = this.getCurrRule();
        if (currRule == null) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserange");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", this.getModelId());
        param.setCustomParam("businessmodel", this.getBizModelId());

        List<FormulaCondition> newConditionList = new LinkedList<>();
        Map<String, List<MemberCondition>> memberListMap = currRule.getMemberListMap();
        memberListMap.forEach((k, v) -> {
            FormulaCondition formulaCondition = new FormulaCondition();
            formulaCondition.setDimensionNumber(k);
            formulaCondition.setMemberList(ExecuteRuleUtils.rebuildConditonList2(v,k));
            newConditionList.add(formulaCondition);
        });
        List<FormulaCondition> conditionList = currRule.getConditionList();
        for (FormulaCondition formulaCondition : conditionList) {
            if (!memberListMap.containsKey(formulaCondition.getDimensionNumber())) {
                newConditionList.add(formulaCondition);
            }
        }
        param.setCustomParam("scope", RuleManageJsonUtil.writeValueAsString(newConditionList));
        this.getView().showForm(param);
    }

    private void btnImport() {
        // Opens the saved-range picker modally; its result comes back under the action id
        // btnImport and is merged into the focused rule by btnImportBack.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserangeselect");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", this.getModelId());
        param.setCustomParam("businessmodel", this.getBizModelId());
        param.setCloseCallBack(new CloseCallBack(this, "btnImport"));
        this.getView().showForm(param);
    }


    // 向上按钮
    private void btnUp() {
        // getBeforeStep returns null on the first step, and then nothing changes. Going back
        // empties the rule range grid, which is rebuilt on the next row click in the Rule step.
        ExecCaseWizardStepEnum currStep = this.getCurrStep();
        ExecCaseWizardStepEnum beforeStep = ExecCaseWizardStepEnum.getBeforeStep(currStep);
        if (beforeStep == null) {
            return;
        }
        // 修改数据
        this.getModel().setValue("currStep", beforeStep.getNumber());
        // 修改page
        this.setCurrWizardStep(beforeStep.getSeq());
        this.setPageVisible();
        this.setToolbarVisible();
        this.getModel().deleteEntryData(RULERANGEENTITY);
    }

    // 向下
    private void btnDown() {
        // Leaving a step first passes checkCardPage. Establish goes to Rule for type "1" and to
        // Range otherwise, and Range goes to Generate; Rule and Generate have no next step here
        // and return without change.
        ExecCaseWizardStepEnum currStep = this.getCurrStep();
        if (!checkCardPage(currStep)) {
            return;
        }
        ExecCaseWizardStepEnum nextStep;
        if (ExecCaseWizardStepEnum.Establish == currStep) {
            String type = (String) this.getModel().getValue("type");
            if ("1".equals(type)) {
                nextStep = ExecCaseWizardStepEnum.Rule;
            } else {
                nextStep = ExecCaseWizardStepEnum.Range;
            }
        } else if (ExecCaseWizardStepEnum.Range == currStep) {
            nextStep = ExecCaseWizardStepEnum.Generate;
        } else {
            return;
        }
        // The step number is stored before the panels change, because setPageVisible and
        // setToolbarVisible read the step back from the model.
        this.getModel().setValue("currStep", nextStep.getNumber());
        this.setCurrWizardStep(nextStep.getSeq());
        setPageVisible();
        setToolbarVisible();

        // rangeentity，重新构建数据/填充数据
        if (nextStep == ExecCaseWizardStepEnum.Range) {
            // Without a dataset, a single required Account row is created, and only when the grid
            // is empty, inside beginInit and endInit so no change events fire. With a dataset, the
            // grid is rebuilt only if its dimension count changed, and then every row's members
            // and count are recomputed.
            Long dataSetId = this.getDataSetId();
            if (IDUtils.isEmptyLong(dataSetId)) {
                if (this.getModel().getEntryRowCount("rangeentity") == 0) {
                    this.getModel().beginInit();
                    this.getModel().batchCreateNewEntryRow("rangeentity", 1);
                    DynamicObject rangeentity = this.getModel().getEntryRowEntity("rangeentity", 0);
                    rangeentity.set("dimname", ResManager.loadResFormat("%1（必填）", "RuleCase_15", "epm-eb-formplugin", SysDimensionEnum.Account.getChineseName()));
                    rangeentity.set("dimnumber", SysDimensionEnum.Account.getNumber());
                    this.getModel().endInit();
                }
            } else {
                this.reBuildRangeEntityIfChange(dataSetId);
                // 重新计算成员及数量
                this.rebuildRangeEntityMembersAndSize();
            }
            this.getView().updateView("rangeentity");
        } else if (nextStep == ExecCaseWizardStepEnum.Generate) {
            // The status UPDATE_ING and an emptied selected-rule list are set before the
            // programmatic save, so both are what gets saved.
            this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.UPDATE_ING.getCode());
            this.getModel().deleteEntryData(SELECTRULEENTITY);
            this.getView().getControl("toolbarap1");
            // The listener is registered again so that the itemClick call below reaches this
            // plugin. btn_save runs the save operation through beforeDoOperation, which can still
            // cancel it.
            Toolbar bar = (Toolbar) this.getView().getControl("toolbarap1");
            bar.addItemClickListener(this);
            this.addItemClickListeners("toolbarap1");
            bar.itemClick("btn_save","save");

            // Relies on the save above: a new case only gets an id once that save succeeds, and if
            // it was cancelled the id stays empty and dispatherUpdateRule sets STAGING instead of
            // dispatching.
            this.dispatherUpdateRule();
        }
    }

    private void dispatherUpdateRule(){
        // A case without a saved id cannot be generated, so it is marked STAGING and nothing is
        // dispatched.
        Object id = this.getModel().getValue("id");
        if(id==null || IDUtils.isEmptyLong((Long)id)){
            this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.STAGING.getCode());
            return;
        }

        // 按方案的执行范围异步生成规则
        RuleExecGenCaseRequest request = new RuleExecGenCaseRequest(this.getModelId(),this.getBizModelId(),this.getDataSetId());

        // Each range row with non-empty memberjson becomes one dimension entry keyed by dimnumber;
        // rows without conditions are left out of the request.
        HashMap<String, List<MemberCondition>> ranges = new HashMap<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rangeentity");
        for (DynamicObject doj : entryEntity) {
            String memberjson = doj.getString("memberjson");
            if(StringUtils.isNotEmpty(memberjson)){
                ranges.put(doj.getString("dimnumber"), JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() {
                }));
            }
        }
        request.setRanges(ranges);
        request.setCaseId((Long) id);
        // Completion comes back to closedCallBack under the action id genCase, which sets
        // UPDATE_END and runs genCaseBack.
        RuleExecGenCaseController.getInstance().dispatchTask(request,this.getView(),this);
    }


    /**
     * Only the number of dimensions is compared. A new dataset with the same count but other
     * dimensions keeps the existing rows.
     */
    private void reBuildRangeEntityIfChange(Long dataSetId) {
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity("rangeentity");
        if (dimensionList.size() != rangeEntity.size()) {
            reBuildRangeEntity(dataSetId);
        }
    }

    /**
     * Existing rows are indexed by dimnumber before the grid is cleared, so members, counts and
     * memberjson carry over for dimensions the new dataset also has. Collectors.toMap throws
     * IllegalStateException if two rows share a dimnumber.
     */
    private void reBuildRangeEntity(Long dataSetId) {
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

        DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity("rangeentity");
        Map<String, DynamicObject> entityMap = rangeEntity.stream().collect(Collectors.toMap(k -> k.getString("dimnumber"), v -> v));

        this.getModel().deleteEntryData(RANGEENTITY);
        this.getModel().batchCreateNewEntryRow(RANGEENTITY, dimensionList.size());
        // 科目维度排在首位
        dimensionList = dimensionList.stream().sorted(Comparator.comparing(s -> !s.getNumber().equals("Account"))).collect(Collectors.toList());
        Map<String, String> map = new HashMap<String, String>() {
            {
                put(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getChineseName());
                put(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getChineseName());
                put(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getChineseName());
                put(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Version.getChineseName());
                put(SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.AuditTrail.getChineseName());
                put(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getChineseName());
                put(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.DataType.getChineseName());
                put(SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Metric.getChineseName());
            }
        };
        // The eight system dimensions in map get the "required" suffix on their name; these are
        // the same eight that checkCardPage insists on.
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            DynamicObject doj = entityMap.get(dimension.getNumber());
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RANGEENTITY, i);
            if (map.containsKey(dimension.getNumber())) {
                entryRowEntity.set("dimname", ResManager.loadResFormat("%1（必填）", "RuleCase_15", "epm-eb-formplugin", dimension.getName()));
            } else {
                entryRowEntity.set("dimname", dimension.getName());
            }
            entryRowEntity.set("dimnumber", dimension.getNumber());

            if (doj != null) {
                entryRowEntity.set("members", doj.getString("members"));
                entryRowEntity.set("membercount", doj.getString("membercount"));
                entryRowEntity.set("memberjson", doj.getString("memberjson"));
            }
        }
    }

    /**
     * Recomputes the display string and count of each row with memberjson, so they follow member
     * or property changes made since saving. Rows without conditions are left as they are, and an
     * empty grid returns before any cache is loaded.
     */
    private void rebuildRangeEntityMembersAndSize() {
        DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
        if (rangeEntity.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        //存在变量的情况下重新计算维度范围差异
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), getModelId());
        for (DynamicObject doj : rangeEntity) {

            String memberjson = doj.getString("memberjson");
            if(StringUtils.isNotEmpty(memberjson)) {
                String dimNumber = doj.getString("dimnumber");
                Dimension dimension = modelCache.getDimension(dimNumber);

                List<MemberCondition> memberList = JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() {
                });
                setRangeMemberCount(modelCache, memberPropCache, varValues, doj, dimension, memberList);
            }
        }
        this.getView().updateView(RANGEENTITY);
    }

    /**
     * The text comes from the conditions as chosen, while the count is taken from copies whose
     * range is set to RangeEnum.ALL_DETAIL_INCLUDE whatever range was picked. The caller's list
     * therefore keeps its ranges, and no left-member limit (null) is passed.
     */
    private void setRangeMemberCount(IModelCacheHelper modelCache, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues, DynamicObject doj, Dimension dimension, List<MemberCondition> memberList) {
        String members = ExecuteRuleUtils.buildMemberConditionString2(memberList);
        doj.set("members", members);


        List<MemberCondition> memberList2 = new ArrayList<>(16);
        for (MemberCondition memberCondition : memberList) {
            MemberCondition memberCondition2 = new MemberCondition(memberCondition.getNumber(), memberCondition.getName(), memberCondition.getRelation(), memberCondition.getRange());
            memberCondition2.setProp(memberCondition.isProp());
            memberCondition2.setLongnumber(memberCondition.getLongnumber());
            memberCondition2.setRange(Convert.toStr(RangeEnum.ALL_DETAIL_INCLUDE.getIndex()));
            memberList2.add(memberCondition2);
        }
        int size = ExecuteRuleUtils.calcConditionRange2(modelCache, memberPropCache, varValues, this.getBizModelId(), dimension, memberList2, null);
        doj.set("membercount", size);
    }

    /**
     * Rows whose rule reference is null are removed through the iterator, which keeps the
     * iteration valid. Every other row gets its number and status reread from eb_bizruleset and
     * the link text of the expression column.
     */
    private void rebuildSelectRuleEntity() {
        DynamicObjectCollection selectRuleEntity = this.getModel().getEntryEntity(SELECTRULEENTITY);
        if (selectRuleEntity.isEmpty()) {
            return;
        }
        for (Iterator<DynamicObject> iterator = selectRuleEntity.iterator(); iterator.hasNext(); ) {
            DynamicObject doj = iterator.next();
            DynamicObject rule = doj.getDynamicObject("rulename");
            if (rule != null) {
                DynamicObject dbObj = queryData(rule);
                doj.set("rulenumber", dbObj.getString("number"));
                doj.set("rulestatus", dbObj.getBoolean("status"));
                doj.set("ruleop", ResManager.loadKDString("计算表达式", "RuleCase_12", "epm-eb-formplugin"));
            } else {
                iterator.remove();
            }
        }
        this.getView().updateView(SELECTRULEENTITY);
    }

    /**
     * Reads number and status of one rule by id.
     */
    private DynamicObject queryData(DynamicObject rule) {
        return QueryServiceHelper.queryOne("eb_bizruleset", "number,status",
                new QFilter[]{
                        new QFilter("id", "=", rule.getLong("id"))
                }
        );
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().deleteEntryData(RULERANGEENTITY);
        // 去除ui绑定字段的脏数据
        setBizChanged(this.getModel().getDataEntity(), Lists.newArrayList("currstep", "updatedetail"));
    }

    /**
     * Clears the business-changed flag of each named property. For a BasedataProp it also clears
     * the matching _id property when one exists. Keys that the entity type does not have are
     * skipped.
     */
    public static void setBizChanged( DynamicObject dataEntity, List<String> propKeys ) {

        DataEntityState dataEntityState = dataEntity.getDataEntityState();

        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();

        for(String propKey : propKeys) {

            IDataEntityProperty property = properties.get(propKey);

            if(property == null) {

                continue;

            }

            dataEntityState.setBizChanged(property.getOrdinal(), false);

            if(property instanceof BasedataProp) {

                property = properties.get(propKey + "_id");

                Optional.ofNullable(property).ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), false));

            }

        }

    }

    /**
     * Dispatches on the action id set when each dialog was opened. Returns of a select_rule dialog
     * are appended as new selected-rule rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if ("clickMembers".equals(actionId)) {
            this.clickMembersBack(closedCallBackEvent.getReturnData());
        } else if ("clickRuleMembers".equals(actionId)) {
            this.clickRuleMembersBack(closedCallBackEvent.getReturnData());
        } else if ("btnImport".equals(actionId)) {
            this.btnImportBack(closedCallBackEvent.getReturnData());
        } else if ("genCase".equals(actionId)) {
            // UPDATE_END is recorded before the result is inspected, so it is set whether
            // generation succeeded or failed.
            this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.UPDATE_END.getCode());
            this.genCaseBack(closedCallBackEvent.getReturnData());
        }else if ( "select_rule".equals(actionId) ) {
            LambdaUtils.run(()->{
                // Returns without change if the dialog sent nothing, nothing was selected, or the
                // rule query is empty.
                String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                if(org.apache.commons.lang3.StringUtils.isBlank(jsonString)){
                   return;
                }
                DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                if(CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)){
                    return;
                }
                List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
                if(CollectionUtils.isEmpty(rowMapList)){
                    return;
                }
                // Each row map is paired with its index, and only rows whose index is among the
                // returned selections contribute their fid.
                List<Long> selectedRuleIdLongList = LambdaUtils.getTargetPojoList(rowMapList).stream().filter(item->outputSelectRowIndexIntegerList.contains(item.getIndexInteger())).map(item->ObjUtils.getLong(item.getTarget().get("fid"))).collect(Collectors.toList());
                if(CollectionUtils.isEmpty(selectedRuleIdLongList)){
                    return;
                }
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid","fnumber","fstatus").whereIn("fid",selectedRuleIdLongList).toRowList();
                if(CollectionUtils.isEmpty(ebBizrulesetList)){
                    return;
                }
                // The rows are filled inside beginInit and endInit, so setting rulename does not
                // run proChangeRuleNames for each new row. The values are written in the order the
                // query returns, and status becomes true only when the stored status equals the
                // ENABLE status string.
                this.getModel().beginInit( );
                int[] indexIntArray = this.getModel().batchCreateNewEntryRow(SELECTRULEENTITY,selectedRuleIdLongList.size());
                int sizeInt = ebBizrulesetList.size();
                for(int i = 0 ; i < sizeInt ; i++){
                    EbBizruleset ebBizruleset = ebBizrulesetList.get(i);
                    int indexInt = indexIntArray[i];
                    this.getModel().setValue("rulename", ebBizruleset.getIdLong(),indexInt);
                    this.getModel().setValue("rulenumber", ebBizruleset.getNumberString(),indexInt);
                    this.getModel().setValue("rulestatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(ebBizruleset.getStatusString()),indexInt);
                }
                this.getModel().endInit();
                this.getView().updateView(SELECTRULEENTITY);
            });
        }
    }

    /**
     * A null result closes the form at once, with the dirty flag cleared so no save prompt
     * appears.
     */
    private void genCaseBack(Object returnData) {

//        无返回数据时直接关闭页面
        if (returnData == null) {
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }

        // The return data is a map whose taskinfo value is a JSON string holding another JSON
        // string under data. Either layer being absent returns without the refresh below.
        @SuppressWarnings("unchecked")
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        Map<String, String> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
        if (taskInfo == null) {
            return;
        }
        Map<String, String> data = SerializationUtils.fromJsonString(taskInfo.get("data"), HashMap.class);
        if (data == null) {
            return;
        }

//        status 当前任务完成状态， true: 成功，其他表示失败。
        String status = data.get("status");
        // Only the exact status string "true" counts as success; any other value shows an error
        // that includes result.
        String result = data.get("result");

        if (!"true".equals(status)) {
            this.getView().showErrorNotification(ResManager.loadResFormat("生成规则失败,请查询后台日志:%1", "RuleCase_16","epm-eb-formplugin", result));
        }

        // 刷新页面数据
        this.getView().getControl("toolbarap1");
        // The toolbar refresh reloads the case after generation, and the dirty flag is then
        // cleared so the reload does not count as an edit.
        Toolbar bar = (Toolbar) this.getView().getControl("toolbarap1");
        bar.addItemClickListener(this);
        this.addItemClickListeners("toolbarap1");
        bar.itemClick("refresh","refresh");
        this.getModel().setDataChanged(false);
    }


    /*
     * 【导入】按钮回调
     */
    private void btnImportBack(Object returnData) {
        // Continues only when the picker returned a Long id that still exists in
        // eb_executecaserange.
        if (!(returnData instanceof Long) || !QueryServiceHelper.exists("eb_executecaserange", returnData)) {
            return;
        }
        DynamicObject executeCaseDoj = BusinessDataServiceHelper.loadSingle(returnData, "eb_executecaserange",
                "scope");
        String scope = executeCaseDoj.getString("scope");
        List<FormulaCondition> conditions = RuleManageJsonUtil.getConditions2(scope);
        ExecuteVo executeVo = this.getCurrRule();
        if (executeVo == null) {
            return;
        }

        IModelCacheHelper modelCache = this.getIModelCacheHelper();

        // Imported conditions fill only gaps in the focused rule's range. A dimension is taken
        // only if it belongs to the rule's dataset and is not already overridden, is not the main
        // dimension, and is not limited by the rule's left members. For example, if the scope
        // names Entity and Account and Account has left members, only Entity is added, provided it
        // has no override.
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(executeVo.ruleDataSetId());
        Long mainDimensionId = executeVo.getRuleDto().getMainDimensionId();
        Dimension mainDimension = modelCache.getDimension(mainDimensionId);
        Map<String, List<MemberCondition>>  memberListMap = executeVo.getMemberListMap();

        Map<String, Set<String>> leftMembers = executeVo.getRuleDto().getLeftMembers();

        for (FormulaCondition condition : conditions) {
            String dimensionNumber = condition.getDimensionNumber();
            // 维度匹配且规则的范围默认设置中不存在
            if (dimensionMap.containsKey(dimensionNumber) && !memberListMap.containsKey(dimensionNumber) && !mainDimension.getNumber().equals(dimensionNumber) && !leftMembers.containsKey(dimensionNumber)) {
                memberListMap.put(dimensionNumber, ExecuteRuleUtils.rebuildConditonList(condition.getMemberList(),dimensionNumber));
            }
        }
        // The merged map is written back to the rule row's rangejson, and the range grid is
        // rebuilt from it.
        this.getModel().setValue("rangejson", JsonUtils.getJsonString(memberListMap), executeVo.getRowIndex());
        this.proChangeRuleNamesToRuleRangeEntity();
    }

    /**
     * The result is a collection of picked members. An empty result, or a cancel that returns
     * null, leaves the focused row unchanged.
     */
    public void clickMembersBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        // 设置成员
        DynamicObjectCollection dyObjs = (DynamicObjectCollection) returnData;
        if (dyObjs.isEmpty()) {
            return;
        }
        EntryGrid entry = (EntryGrid) this.getControl(RANGEENTITY);
        int rowIndex = entry.getEntryState().getFocusRow();
        String dimNumber = (String) this.getModel().getValue("dimnumber",rowIndex);

        Long datasetId  = null;
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        // For Account, each picked member's dataset is looked up. Members from two datasets are
        // rejected, and the single dataset found is applied to the case below.
        if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            Set<Long> dataSetIdLongSet = dyObjs.stream().map(doj->modelCache.getMember(SysDimensionEnum.Account.getNumber(),doj.getString("number")).getDatasetId()).collect(Collectors.toSet());
            if(dataSetIdLongSet.size() != 1){
                throw new KDBizException(ResManager.loadResFormat("成员范围中‘科目’的所有成员需要同属于一个数据集，请检查",  "RuleCase_17", "epm-eb-formplugin"));
            }
            datasetId = dataSetIdLongSet.iterator().next();
        }


        List<MemberCondition> memberList = new ArrayList<>(dyObjs.size());

        // 属性成员通过属性缓存组装长编码
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), getModelId());

        // Property-value rows are flagged as properties and get a long number of property number,
        // "!", and value number, found by their mid in the property cache. For example, a property
        // P with value V gives "P!V".
        for (DynamicObject dyObj : dyObjs) {
            String name = dyObj.getString("name");
            String number = dyObj.getString("number");
            String range = dyObj.getString("scope");
            MemberCondition memberCondition = new MemberCondition(number, name,"",range);
            String typeString = dyObj.getString("type");
            if ( RangeF7PropertyCataEnum.Property.getIndex().equals( typeString ) ) {
                memberCondition.setProp(true);
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(Long.valueOf(dyObj.getLong("mid")));
                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber()+"!"+customPropertyValue.getNumber());
            }
            memberList.add(memberCondition);
        }
        Dimension dimension = modelCache.getDimension(dimNumber);
        // memberjson and the counts are written to the focused row before dataset is set. Setting
        // dataset starts reBuildRangeEntity, which copies rows by dimnumber, so this row's new
        // values survive the rebuild.
        this.getModel().setValue("memberjson", JsonUtils.getJsonString(memberList),rowIndex);

        DynamicObject doj = this.getModel().getEntryRowEntity(RANGEENTITY,rowIndex);
        setRangeMemberCount(modelCache, memberPropCache, varValues, doj, dimension, memberList);
        if(datasetId != null){
            this.getModel().setValue("dataset",datasetId);
        }
        this.getView().updateView(RANGEENTITY);
    }

    /**
     * Builds conditions the same way as clickMembersBack. The display text joins each condition's
     * string form with commas; the last comma is cut, and the list is known to be non-empty.
     */
    public void clickRuleMembersBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        // 设置成员
        DynamicObjectCollection dyObjs = (DynamicObjectCollection) returnData;
        if (dyObjs.isEmpty()) {
            return;
        }
        EntryGrid entry = (EntryGrid) this.getControl(RULERANGEENTITY);
        int rowIndex = entry.getEntryState().getFocusRow();
        String dimNumber = (String) this.getModel().getValue("ruledimnumber",rowIndex);
        List<MemberCondition> memberList = new ArrayList<>(dyObjs.size());
        StringBuilder sb = new StringBuilder();

        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        //存在变量的情况下重新计算维度范围差异
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), getModelId());

        for (DynamicObject dyObj : dyObjs) {
            String name = dyObj.getString("name");
            String number = dyObj.getString("number");
            String range = dyObj.getString("scope");
            MemberCondition memberCondition = new MemberCondition(number, name,"",range);
            String typeString = dyObj.getString("type");
            if ( RangeF7PropertyCataEnum.Property.getIndex().equals( typeString ) ) {
                memberCondition.setProp(true);
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(Long.valueOf(dyObj.getLong("mid")));
                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber()+"!"+customPropertyValue.getNumber());
            }
            memberList.add(memberCondition);
            sb.append(memberCondition).append(",");
        }
        sb.setLength(sb.length() - 1);
        String memberShow = sb.toString();
        this.getModel().setValue("rulemembers", memberShow,rowIndex);

        Dimension dimension = modelCache.getDimension(dimNumber);

        // The count is limited by the rule's left members for this dimension, and the new
        // conditions replace this dimension's entry in the rule row's rangejson. The Cartesian
        // label is refreshed even when no rule is focused.
        ExecuteVo executeVo = this.getCurrRule();
        if(executeVo != null){
            // 计算条件范围
            int size = ExecuteRuleUtils.calcConditionRange2(modelCache, memberPropCache, varValues, this.getBizModelId(), dimension, memberList,executeVo.getRuleDto().getLeftMembers().get(dimension.getNumber()));
            this.getModel().setValue("rulemembercount",size,rowIndex);
            // 回写执行范围

            Map<String, List<MemberCondition>> memberListMap = executeVo.getMemberListMap();
            memberListMap.put(dimNumber, memberList);
            this.getModel().setValue("rangejson", JsonUtils.getJsonString(memberListMap), executeVo.getRowIndex());
        }
        this.putLabelDescartes(this.calcDesCartes());
    }


    /**
     * A new ExecuteVo is queried on every call, so changes to its maps survive only if written
     * back to rangejson. Focus -1, an empty rule cell, or a result other than exactly one rule all
     * yield null.
     */
    private ExecuteVo getCurrRule() {
        EntryGrid entry = (EntryGrid) this.getControl(SELECTRULEENTITY);
        int rowIndex = entry.getEntryState().getFocusRow();
        if (rowIndex == -1) {
            return null;
        }
        DynamicObject ruleDoj = (DynamicObject) this.getModel().getValue("rulename", rowIndex);
        if (ruleDoj == null) {
            return null;
        }
        List<ExecuteVo> executeVoList = ExecuteRuleServiceImpl.getInstance().queryExecuteVos(Lists.newArrayList(ruleDoj.getLong("id")));
        if (executeVoList.size() == 1) {
            ExecuteVo executeVo = executeVoList.get(0);
            executeVo.setRowIndex(rowIndex);
            String rangeJson = (String) this.getModel().getValue("rangejson", rowIndex);
            if (StringUtils.isNotEmpty(rangeJson)) {
                Map<String, List<MemberCondition>> memberListMap = JsonUtils.readValue(rangeJson, new TypeReference<Map<String, List<MemberCondition>>>() {
                });
                executeVo.setMemberListMap(memberListMap);
            }
            executeVo.setRowIndex(rowIndex);
            return executeVo;
        } else {
            return null;
        }
    }


    private void putLabelDescartes(BigInteger descartes) {
        // With the pattern "#,####" digits are grouped in fours, so 123456789 is shown as
        // 1,2345,6789.
        DecimalFormat decimalFormat = new DecimalFormat("#,####");

        String format = decimalFormat.format(descartes);
        Label label3 = this.getControl("label5");
        label3.setText(ResManager.loadResFormat("笛卡尔积： %1", "RuleCase_18", "epm-eb-formplugin", format));
    }

    /**
     * Multiplies the rulemembercount of every row; an empty grid gives 0, and any zero count makes
     * the product 0. BigInteger avoids overflow: five dimensions of 10,000 members each give
     * 10^20, beyond the range of long.
     */
    private BigInteger calcDesCartes() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RULERANGEENTITY);
        BigInteger descartes = new BigInteger("1");
        if (entryEntity.isEmpty()) {
            return new BigInteger("0");
        }
        for (DynamicObject doj : entryEntity) {
            int rulemembercount = doj.getInt("rulemembercount");
            descartes = descartes.multiply(new BigInteger(String.valueOf(rulemembercount)));
        }
        return descartes;
    }

    /**
     * Establish, Rule and Generate always pass. Range passes only if each of the eight system
     * dimensions has a row with a non-zero count and non-empty memberjson. The names of the
     * failing dimensions are joined into one tip, in HashMap iteration order.
     */
    private boolean checkCardPage(ExecCaseWizardStepEnum stepEnum) {
        if (ExecCaseWizardStepEnum.Establish == stepEnum || ExecCaseWizardStepEnum.Rule == stepEnum) {
            return true;
        } else if (ExecCaseWizardStepEnum.Range == stepEnum) {
            DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
            Map<String, DynamicObject> entityMap = rangeEntity.stream().collect(Collectors.toMap(k -> k.getString("dimnumber"), v -> v));
            Map<String, String> map = new HashMap<String, String>() {
                {
                    put(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getChineseName());
                    put(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getChineseName());
                    put(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getChineseName());
                    put(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Version.getChineseName());
                    put(SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.AuditTrail.getChineseName());
                    put(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getChineseName());
                    put(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.DataType.getChineseName());
                    put(SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Metric.getChineseName());
                }
            };
            String collectStr = map.entrySet().stream().filter(entry -> {
                DynamicObject doj = entityMap.get(entry.getKey());
                if (doj == null || doj.getInt("membercount") == 0 || StringUtils.isEmpty(doj.getString("memberjson"))) {
                    return true;
                } else {
                    return false;
                }
            }).map(entry -> entry.getValue()).collect(Collectors.joining("，"));
            if (collectStr.length() != 0) {
                this.getView().showTipNotification(ResManager.loadResFormat("请选择[%1]的成员。", "RuleCase_19", "epm-eb-formplugin", collectStr));
                return false;
            }
        } else if (ExecCaseWizardStepEnum.Generate == stepEnum) {

        }

        return true;
    }

    /**
     * Maps the stored step number to its enum; the result is whatever getEnumByNumber returns for
     * an unknown or empty number.
     */
    private ExecCaseWizardStepEnum getCurrStep() {
        String stepNumber = (String) this.getModel().getValue("currStep");
        return ExecCaseWizardStepEnum.getEnumByNumber(stepNumber);
    }


    /**
     * Only saves are checked. The current step's required ranges must be complete, and saving from
     * Range sets STAGING while saving from Rule sets NONE, before the number is checked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        Object source = args.getSource();
        if (source instanceof Save) {
            // 要保存的步骤校验
            ExecCaseWizardStepEnum currStep = this.getCurrStep();
            if (!checkCardPage(currStep)) {
                args.setCancel(true);
                return;
            }

            if (currStep == ExecCaseWizardStepEnum.Range) {
                this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.STAGING.getCode());
            } else if (currStep == ExecCaseWizardStepEnum.Rule) {
                this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
            }

            Object id = this.getModel().getValue("id");
            // 检测编码是否重复
            QFBuilder qfBuilder = new QFBuilder();
            // On an already saved case its own id is excluded, so saving again with an unchanged
            // number is not reported as a duplicate. The check is limited to the case's model.
            if (id != null && (long) id != 0L) {
                qfBuilder.add("id", "!=", id);
            }
            qfBuilder.add("model", "=", getModelId());
            qfBuilder.add("number", "=", this.getModel().getValue("number"));

            if (QueryServiceHelper.exists("eb_ruleexeccase", qfBuilder.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码重复，请重新输入。", "RuleCase_20", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * After a successful save with an id, every earlier reference record of this case is deleted
     * and then rebuilt, so the records match the saved ranges or rules. Deleting entry rows
     * empties the rule range grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Object source = args.getSource();
        if (source instanceof Save) {
            Object id = this.getModel().getValue("id");
            if (id == null || (long) id == 0L) {
                return;
            }
            // 删除之前被引用的信息
            DispatchServiceHelper.invokeBizService( "epm", "eb","MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.RuleCase.getType(),
                    Lists.newArrayList(id)});

            menberQuote((Long) id);
        } else if (source instanceof DeleteEntry) {
            this.getModel().deleteEntryData(RULERANGEENTITY);
        }
    }


    /**
     * Opens the clicked row's rule read-only; rows without a rule id are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(SELECTRULEENTITY,hyperLinkClickEvent.getRowIndex());
        if(dynamicObject == null){
            return;
        }
        long ruleIdLong = dynamicObject.getLong("rulename_id");
        if(IDUtils.isEmptyLong(ruleIdLong)){
            return;
        }

        OpenRulePojo openRulePojo = new OpenRulePojo().setReadonlyBoolean(true);
        openRulePojo.singleRuleIdLong(ruleIdLong);
        RuleUtils.openRule(this.getView(),openRulePojo);
    }


    /*
     *   被引用
     *
     */
    private void menberQuote(Long id) {
        // Type "2" records each referenced member from the range grid; any other type records one
        // reference per selected rule with a non-zero id. Nothing is saved when the list ends up
        // empty.
        Long modelId = this.getModelId();
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        if (this.getModel().getValue("type").equals("2")) {
            DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
            if (rangeEntity.isEmpty()) {
                return;
            }
            IModelCacheHelper modelCache = this.getIModelCacheHelper();
            // 属性成员通过属性缓存查找属性值
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());

            for (DynamicObject doj : rangeEntity) {
                String memberjson = doj.getString("memberjson");
                if(StringUtils.isNotEmpty(memberjson)) {
                    String dimNumber = doj.getString("dimnumber");
                    Dimension dimension = modelCache.getDimension(dimNumber);

                    List<MemberCondition> memberList = JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() {
                    });

                    // Variables are skipped, and members no longer found in the cache are skipped
                    // too. A property condition is looked up by dimension number, "!", and its
                    // long number, e.g. "Entity!P!V", and is recorded only while that property
                    // value still exists.
                    for (MemberCondition memberCondition : memberList) {
                        if ( memberCondition.isProp() ) {
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber + "!" + memberCondition.getLongnumber());
                            //有存量的属性成员仍在生效中才记录引用关系
                            if(propertyValue != null){
                                memberQuoteDaoList.add(new MemberQuoteDao(modelId, 0L, 0L, propertyValue.getId(),
                                        MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.RuleCase,id));
                            }
                            continue;
                        } else if ( memberCondition.isVariable() ) {
                            continue;
                        }
                        Member member = modelCache.getMember(dimension.getNumber(), memberCondition.getNumber());
                        if (member == null) {
                            continue;
                        }

                        memberQuoteDaoList.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.RuleCase,id));

                    }
                }
            }
        } else {
            DynamicObjectCollection ruleEntity = this.getModel().getEntryEntity(SELECTRULEENTITY);
            if (ruleEntity.isEmpty()) {
                return;
            }
            for (DynamicObject doj : ruleEntity) {
                long ruleId = doj.getLong("rulename.id");
                if (ruleId == 0L) {
                    continue;
                }
                memberQuoteDaoList.add(new MemberQuoteDao(modelId, 0L, 0L, ruleId, MemberTypeEnum.RULE, MemberQuoteResourceEnum.RuleCase,id));
            }
        }

        if (!memberQuoteDaoList.isEmpty()) {
            DispatchServiceHelper.invokeBizService( "epm", "eb","MemberQuoteService", "save", new Object[]{memberQuoteDaoList});
        }
    }

    /**
     * All three ids are read from the case's own basedata fields on each call, so they follow any
     * change to model, bizmodel or dataset.
     */
    @Override
    public Long getModelId() {
        return (Long) this.getValue("model","id");
    }

    public Long getBizModelId() {
        return (Long) this.getValue("bizmodel","id");
    }

    public Long getDataSetId() {
        return (Long) this.getValue("dataset","id");
    }
}
