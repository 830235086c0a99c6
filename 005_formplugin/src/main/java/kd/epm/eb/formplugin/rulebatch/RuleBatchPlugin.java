/*
 * Runs the batch rule plan page. afterCreateNewData loads, copies or creates a RuleBatchPlanPojo,
 * fills the belonging-dimension, left-dataset and execute-range combos, builds the member and
 * function trees, and pushes the template rule to the editor control and the plan table to the
 * table control. Handlers share two page-cache objects: the plan (RuleBatchPlanPojo) and the page
 * context (RuleBatchPageContextPojo). Each handler reads them, changes them and writes them back.
 * Most clicks and field changes first ask the editor control for its current model through
 * saveModelPojo with a callback key; the case of the same name in customEvent does the real work.
 * Dialog results return through closedCallBack and confirmCallBack by action id, and a cache flag
 * lets rollbacks restore a field without propertyChanged reacting to it.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBusinessmodel;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.ComboItemPojo;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.InjectCssUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.ImportUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import com.fasterxml.jackson.core.type.TypeReference;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import org.apache.commons.lang3.tuple.Pair;
import java.util.Collections;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.LinkedHashMap;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.DynamicEditUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.eb.common.rule.edit.RuleManagePojo;

/**
 * Form plugin for the rule batch page. Most actions end by calling the custom control's
 * saveModelPojo with a callback name, so the front end decides what happens next for that key.
 *
 * Handles closing callbacks of the dialogs opened from the rule batch page. Plan state lives in
 * the page cache as RuleBatchPlanPojo, with release bookkeeping in RuleBatchPageContextPojo.
 *
 * List plugin behind the batch rule page. It takes back the results of the function editor and the
 * member picker, and acts on the confirm boxes for changing the belonging dimension, the left
 * dataset or leaving the page.
 *
 * 批量规则方案
 *
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
        BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    private final static Log log = LogFactory.getLog(RuleBatchPlugin.class);

    public static final String pkid = "pkid";//主键
    public static final String dimmembentity = "dimmembentity";
    public static final String tooltree = "tooltree";//函数树
    public static final String accounttree = "accounttree";//维度成员树
    /**
     * Same suffix that buildAccountTree appends to dataset node ids and that dealDimMemberClick
     * checks for, so dataset grouping nodes can be told apart from real member nodes, whose ids
     * are member ids.
     */
    private static final String DATASET_NODE_SIGN = "_D";// 用于区分维度成员第一层的数据集和科目维度

    public static final String labelap1 = "labelap1";
    public static final String searchap = "searchap";

    /**
     * Both trees send their node clicks to treeNodeClick, which tells them apart by the source
     * control key. Without these registrations the toolbar, the member-entry buttons, the search
     * arrows, Enter in the search box and the tab switch would reach none of the handlers below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "individual_toolbarap");
        addClickListeners("dimmember","searchbefore","searchnext","checkboxfield");

        TreeView treeView = getControl(accounttree);
        treeView.addTreeNodeClickListener(this);
        treeView = getControl(tooltree);
        treeView.addTreeNodeClickListener(this);
        Search search = getControl(searchap);
        search.addEnterListener(this);
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Builds the whole page state once per open. The steps run in a fixed order: choose the plan
     * by open type, sort its rows, fill the combos, derive dataset and business model, complete
     * the template row, build the trees, then cache both pojos and push both controls.
     * initBaseInfoByBelongDimension must run before the template row is completed, because the
     * template copies the business model id that it sets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Opens the container expanded.
        AdvContainer advcon = getControl("advconap11");
        advcon.setCollapse(false);


        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParamMap = formShowParameter.getCustomParams();
        // The opener passes its request as JSON in the custom parameters under the
        // OpenRuleBatchPojo class name; its type string selects one of the branches below.
        String jsonString = ObjUtils.getString(customParamMap.get(OpenRuleBatchPojo.class.getName()));
        OpenRuleBatchPojo openRuleBatchPojo = JsonUtils.readValue(jsonString, OpenRuleBatchPojo.class);

        // The context is created fresh on every open. Each branch seeds its dimension and execute
        // range, and later steps overwrite the dimension from the template row.
        RuleBatchPageContextPojo ruleBatchPageContextPojo = new RuleBatchPageContextPojo();

        // 查看、复制是从数据库获取的，如果是新增的，默认创建一个对象
        RuleBatchPlanPojo ruleBatchPlanPojo = LambdaUtils.get(() -> {
            // 查看
            if (OpenRuleBatchPojoTypeEnum.OPEN.name().equals(openRuleBatchPojo.getTypeString())) {
                // OPEN branch: the stored plan is used as is. Its template row supplies the
                // dimension and execute range that the combos show.
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(
                        openRuleBatchPojo.getRuleBatchIdLong());

                ruleBatchPageContextPojo.setDimensionNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
                ruleBatchPageContextPojo.setExecuterangeString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getExecuterangeString());

                return _ruleBatchPlanPojo;
            }
            // 复制
            if (OpenRuleBatchPojoTypeEnum.COPY.name().equals(openRuleBatchPojo.getTypeString())) {
                // COPY branch: the stored plan is loaded and then given new identities. Saving the
                // copy then creates a separate plan and leaves the source plan alone.
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(
                        openRuleBatchPojo.getRuleBatchIdLong());

                // 对模板分配新的id和编号
                _ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setModelIdLongString(ObjUtils.getString(_ruleBatchPlanPojo.getModelIdLong()));
                // A fresh plan id and plan number separate the copy from the source in storage.
                _ruleBatchPlanPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                _ruleBatchPlanPojo.setNumberString(GlobalIdUtil.genStringId());

                // 对数据重新分配id和编号
                ruleBatchPageContextPojo.setDimensionNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
                ruleBatchPageContextPojo.setExecuterangeString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getExecuterangeString());
                // Every copied row gets a new rule id, an id string equal to that rule id, a new
                // auto-increment number taken from the template, and the disabled flag, because
                // none of the copied rules has been published yet.
                LambdaUtils.run(() -> {
                    List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = _ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                    if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                        return;
                    }
                    for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
                        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                        ruleBatchPlanRowPojo.setEnableBoolean(false);
                    }
                });

                // 业务规则id清空
                _ruleBatchPlanPojo.setReleaseRuleIdLongList(null);

                return _ruleBatchPlanPojo;
            }
            // 新增
            if (OpenRuleBatchPojoTypeEnum.NEW.name().equals(openRuleBatchPojo.getTypeString())) {
                // NEW branch: an empty plan with a new id, bound to the model from the request.
                // The context defaults to the Account dimension and the LEAF execute range, and
                // the template row is created further down.
                RuleBatchPlanPojo _ruleBatchPlanPojo = new RuleBatchPlanPojo();
                _ruleBatchPlanPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                _ruleBatchPlanPojo.setModelIdLong(openRuleBatchPojo.getModelIdLong());
                ruleBatchPageContextPojo.setDimensionNumberString(SysDimensionEnum.Account.getNumber());
                ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                return _ruleBatchPlanPojo;
            }

            // Only the OPEN, COPY and NEW type strings produce a plan object.
            return null;
        });

        // Ties the plan to this page instance through the page id.
        ruleBatchPlanPojo.setPageIdString(getView().getPageId());

        // 按编号最后一段的数字对规则行排序
        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }
            // The list size is the sort key for rows with no usable number. Such rows sort among
            // numbered rows by that value, not always last.
            int ruleBatchPlanRowPojoListSizeInt = ruleBatchPlanRowPojoList.size();
            if (ruleBatchPlanRowPojoListSizeInt == 1) {
                return;
            }

            // Sorts rows by the integer after the last colon of their number. Example with three
            // rows numbered "X:0002", "X:abc", "X:0010": the keys are 2, 3 (the list size, because
            // "abc" is not numeric) and 10, so the order stays the same. The stream sort is
            // stable, so rows with equal keys keep their loaded order.
            ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList.stream()
                    .sorted(Comparator.comparing(item -> {
                                String numberString = item.getNumberString();
                                if (StringUtils.isBlank(numberString)) {
                                    // A blank number falls back to the list size.
                                    return ruleBatchPlanRowPojoListSizeInt;
                                }
                                String[] itemNumberStringArray = numberString.split(":");
                                if (ArrayUtils.isEmpty(itemNumberStringArray)) {
                                    return ruleBatchPlanRowPojoListSizeInt;
                                }
                                numberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                                // Leading zeros are stripped so that "0012" sorts as 12. An
                                // all-zero segment such as "000" becomes empty, fails the numeric
                                // test and falls back to the list size.
                                numberString = numberString.replaceAll("^(0+)", "");
                                if (!NumberUtils.isCreatable(numberString)) {
                                    return ruleBatchPlanRowPojoListSizeInt;
                                }
                                // Numeric segments sort by their integer value, not by text, so
                                // "X:9" comes before "X:10".
                                return NumberUtils.createInteger(numberString);
                            }
                    )).collect(Collectors.toList());

            // The sorted list replaces the row list on the plan, so the table and the saved plan
            // use this order.
            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
        });

        // 规则方案设置
        LambdaUtils.run(() -> {
            // NEW plans have no number yet, so one is generated here before it is shown in the
            // number field.
            if (StringUtils.isBlank(ruleBatchPlanPojo.getNumberString())) {
                ruleBatchPlanPojo.setNumberString(GlobalIdUtil.genStringId());
            }
            this.getModel().setValue("number", ruleBatchPlanPojo.getNumberString());
        });

        // The model cache for the plan's model serves the dimension combo and, through
        // initBaseInfoByBelongDimension, the dataset lookup.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        LambdaUtils.run(() -> {
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();

            // BudgetPeriod is left out of the combo, so it can never be chosen as the belonging
            // dimension. Every other model dimension appears with its name as the label and its
            // number as the value.
            List<ComboItemPojo> comboItemPojoList = dimensionList.stream()
                    .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                    .map(item -> {
                        ComboItemPojo comboItemPojo = new ComboItemPojo();
                        comboItemPojo.setNameString(item.getName());
                        comboItemPojo.setValueString(item.getNumber());
                        return comboItemPojo;
                    }).collect(Collectors.toList());

            KdUtils.setComboItems(comboItemPojoList, getView(), "belongdimension");

            // Selects the dimension the branch above put in the context: the stored template's
            // dimension, or Account for a new plan.
            this.getModel().setValue("belongdimension", ruleBatchPageContextPojo.getDimensionNumberString());
        });

        initBaseInfoByBelongDimension(this.getModel(), getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

        // 规则方案名称设置
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(ruleBatchPlanPojo.getNameString())) {
                return;
            }

            // A new plan has no name, so the name field is left untouched.
            this.getModel().setValue("name", ruleBatchPlanPojo.getNameString());
        });

        // 已经生成过规则就是编辑
        ruleBatchPlanPojo.setCreatedBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()));



        // New plans, and stored plans without a template, get an empty Account template row to
        // edit.
        if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
            ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo,SysDimensionEnum.Account.getNumber()));
        }
        // The editor control works from string ids, so the plan's model and business model ids are
        // copied onto the template in string form.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getModelIdLong()));
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setBusinessModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getBusinessModelIdLong()));
        // Once the table is built the template is read-only. Changing it then goes through
        // re_edit_rule_template, which clears the generated rows.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setReadOnlyBoolean(Boolean.TRUE.equals( ruleBatchPlanPojo.getCreatedBoolean()));
        // Any released rule locks the template's common scope. The release callback and the
        // cancel-release flow update this flag in the same way.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));

        // While released rules exist, the fields that reshape the plan and the build and re-edit
        // buttons are disabled. The release callback disables them too, and cancel release enables
        // them again once the release list is empty.
        if(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())){
            this.getView().setEnable(Boolean.FALSE, "belongdimension","leftdataset","executerange");
            this.getView().setEnable(Boolean.FALSE, "build_table","re_edit_rule_template");
        }

        // The editor model holds only the template row and focuses it. The focused id and number
        // are also stored in the page cache by BgmdMainSubControlHelper.
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
        BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(),ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(),this.getPageCache());
        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

        // The context model id is what getModelId returns for this page. The context dimension is
        // resynced to the template row, whose dimension the tree build also uses.
        ruleBatchPageContextPojo.setModelIdLong(ruleBatchPlanPojo.getModelIdLong());
        ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());

        // 初始化维度成员树
        initDimMemberTree(ruleBatchPlanPojo,ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());

        // Builds the function tree from ToolEnum; its node ids are the tool codes that
        // dealToolClick resolves.
        this.initToolTree();

        // Shows the template rule in the editor control (key "examineformultext").
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);

        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();

        // Page-specific CSS for the table control is looked up by page id and injected with the
        // table markup.
        Map<String, RuleBatchStylePojo> injectCssMap = RuleBatchUtils.getInjectCssMap(this.getView().getPageId());
        commonComponentModelPojo.setInjectCssString(InjectCssUtils.getInjectCssString(injectCssMap));

        // 表组件
        ElementPojo elementPojo = LambdaUtils.get(() -> {
            if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                return ElementUtils.createDivElementPojo();
            }

            return RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo);
        });
        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(elementPojo, false));

        // Both pojos are cached before either control is updated, because every later handler,
        // including the controls' replies, reads them from the page cache.
        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

        // The table control receives the component model as JSON with null fields left out.
        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);


    }

    /**
     * Serves as both setter and getter. With a node it stores the node's JSON under the tree key
     * plus "_cache" and returns null. With null it returns the stored tree, or null when nothing
     * is stored. For "accounttree" the key is "accounttree_cache", the same name the
     * TreeSearchUtil calls in this class use.
     */
    public static TreeNode getOrCacheTreeNode(IPageCache pageCache,String treeKeyString, TreeNode treeNode) {
        if (treeNode == null) {
            String cacheString = pageCache.get(treeKeyString + "_cache");
            if (cacheString != null) {
                return SerializationUtils.fromJsonString(cacheString, TreeNode.class);
            }
        } else {
            pageCache.put(treeKeyString + "_cache", SerializationUtils.toJsonString(treeNode));
        }

        return null;
    }

    /**
     * Returns the model's datasets that can host a rule for the given dimension. A dataset must
     * pass three tests: the model cache lists dimensions for it, the Account root has a top-level
     * child bound to it, and its dimensions include the given number. Example: with dataset A
     * holding Entity and Account and dataset B holding only Account, asking for Entity returns
     * only A.
     */
    public static List<EbDataset> getEbDatasetList(IModelCacheHelper modelCacheHelper,Long modelIdLong,String dimensionNumberString){
        List<EbDataset> ebDatasetList =  OrmBuilder.clazz(EbDataset.class)
                .field("fid", "fname", "fnumber", "fbizmodelid")
                .whereEqual("fmodel", modelIdLong)
                .toRowList();

        // Filtering is done in memory after one query for all of the model's datasets.
        return ebDatasetList.stream().filter(item -> {
            // 维度包含的维度
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(item.getIdLong());
            if (CollectionUtils.isEmpty(dimensionList)) {
                return false;
            }

            // 科目下的维度包含的维度
            Member rootMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                    SysDimensionEnum.Account.getNumber());
            // Finds the first top-level Account child whose dataset id equals this dataset, or
            // null. A dataset with no such child is dropped even when it holds the dimension.
            Member firstMember = LambdaUtils.getTarget(rootMember.getChildren(),
                    accountMember -> accountMember.getDatasetId().equals(item.getIdLong()));

            if (firstMember == null) {
                return false;
            }

            // Matches the dimension number exactly against the dataset's dimension numbers.
            return LambdaUtils.getTarget(dimensionList, dimension ->
                    dimensionNumberString.equals(dimension.getNumber())) != null;
        }).collect(Collectors.toList());
    }

    /**
     * Static so the belonging-dimension and left-dataset confirmations can rerun it after they
     * reset the plan. It writes the plan's dataset and business model ids and the leftdataset,
     * bizmodel and executerange field values.
     */
    public static void initBaseInfoByBelongDimension(IDataModel dataModel,IFormView formView,IModelCacheHelper modelCacheHelper ,RuleBatchPlanPojo ruleBatchPlanPojo,RuleBatchPageContextPojo ruleBatchPageContextPojo){
        // 当前数据集在维度包含和科目数据集下都有
        LambdaUtils.run(() -> {
            // The dataset list depends on the dimension in the context, so callers update the
            // context dimension before calling.
            List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper,ruleBatchPlanPojo.getModelIdLong(),ruleBatchPageContextPojo.getDimensionNumberString());

            List<ComboItemPojo> comboItemPojoList = ebDatasetList.stream().map(item -> {
                ComboItemPojo comboItemPojo = new ComboItemPojo();
                comboItemPojo.setNameString(item.getNameString());
                comboItemPojo.setValueString(item.getNumberString());
                return comboItemPojo;
            }).collect(Collectors.toList());
            KdUtils.setComboItems(comboItemPojoList, formView, "leftdataset");

            // A plan without a dataset (null or 0) takes the first dataset in the list. Otherwise
            // its current dataset is looked up in the list. The belonging-dimension confirmation
            // checks that the list is not empty and clears a dataset that is not in the list
            // before calling, so this falls back to the first entry.
            EbDataset ebDataset = LambdaUtils.get(() -> {
                if (ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                    return ebDatasetList.get(0);
                }

                return LambdaUtils.getTarget(ebDatasetList,
                        item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong()));
            });

            // The chosen dataset decides the business model as well, so the two ids on the plan
            // always come from the same dataset row.
            ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
            ruleBatchPlanPojo.setBusinessModelIdLong(ebDataset.getBizmodelidLong());

            dataModel.setValue("leftdataset", ebDataset.getNumberString());
        });

        // 业务模型
        LambdaUtils.run(() -> {
            // Only the name is needed, to show the business model in the bizmodel field.
            EbBusinessmodel ebBusinessmodel = OrmBuilder.clazz(EbBusinessmodel.class).field("fname")
                    .whereEqual("fid", ruleBatchPlanPojo.getBusinessModelIdLong()).getTarget();

            dataModel.setValue("bizmodel", ebBusinessmodel.getNameString());
        });

        // 执行范围
        LambdaUtils.run(() -> {
            // Offers every LeafFeature value with the enum name as the stored value. ALL, LEAF and
            // NOTLEAF get localized labels; any other value would keep a null label.
            List<ComboItemPojo> comboItemPojoList = Arrays.stream(LeafFeature.values()).map(
                    item -> {
                        ComboItemPojo comboItemPojo = new ComboItemPojo();
                        LambdaUtils.run(() -> {
                            if (LeafFeature.ALL == item) {
                                comboItemPojo.setNameString(ResManager.loadKDString("都适用", "RuleManagePlugin3_42", "epm-eb-formplugin", new Object[0]));
                                return;
                            }
                            if (LeafFeature.LEAF == item) {
                                comboItemPojo.setNameString(ResManager.loadKDString("仅明细", "RuleManagePlugin3_46", "epm-eb-formplugin", new Object[0]));
                                return;
                            }

                            if (LeafFeature.NOTLEAF == item) {
                                comboItemPojo.setNameString(ResManager.loadKDString("仅非明细", "RuleManagePlugin3_44", "epm-eb-formplugin", new Object[0]));
                                return;
                            }
                        });
                        comboItemPojo.setValueString(item.name());
                        return comboItemPojo;
                    }
            ).collect(Collectors.toList());

            // The combo items are replaced before the value is set, so the value is one of the
            // offered items.
            KdUtils.setComboItems(comboItemPojoList, formView, "executerange");

            dataModel.setValue("executerange", ruleBatchPageContextPojo.getExecuterangeString());
        });
    }

    /**
     * Builds the function tree breadth first. Each node polled from the queue asks ToolEnum for
     * the tools under its id, attaches them opened, and queues them, so nesting follows ToolEnum's
     * parent keys to any depth. The finished tree is added to the control in one call.
     */
    public void initToolTree() {
        TreeNode rootNode = new TreeNode(null, "", "root");
        rootNode.setIsOpened(true);
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(rootNode);
        // Ends when a level adds no children; nodes whose tools list is empty add nothing to the
        // queue.
        while (!queue.isEmpty()) {
            TreeNode pNode = queue.poll();
            String parentKey = pNode.getId();
            List<ToolEnum> toolEnums = ToolEnum.getToolsByParentKey(parentKey);
            // 子节点不为空时则加入树在队列中
            if (!toolEnums.isEmpty()){
                for (ToolEnum toolEnum : toolEnums) {
                    TreeNode childNode = new TreeNode(parentKey, toolEnum.getCode(), toolEnum.getName());
                    childNode.setIsOpened(true);
                    pNode.addChild(childNode);
                    queue.add(childNode);
                }
            }
        }
        // The tree is complete before it is added, so the control receives the whole hierarchy at
        // once.
        TreeView toolTree = this.getControl("tooltree");
        toolTree.addNode(rootNode);
    }

    /**
     * 初始化维度成员树
     */
    public static void initDimMemberTree(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo templateRuleManageRowPojo,
                                         IFormView formView, Boolean fromNewEbFormBoolean) {
        // Rebuilds the member tree for the template's dimension. Account gets one node per dataset
        // with the top-level accounts under it; any other dimension gets its root member subtree.
        // The finished tree is cached for search, and the label shows the dimension name.
        TreeNode rootNode = new TreeNode(null, "", "root");

        // Model, dimension and business model all come from the template row's string ids, so
        // callers must pass a template that carries them.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(templateRuleManageRowPojo.getModelIdLongString()));

        Dimension dimension = modelCacheHelper.getDimension(templateRuleManageRowPojo.getDimensionNumberString());

        Long businessModelIdLong = ObjUtils.getLong(templateRuleManageRowPojo.getBusinessModelIdLongString());

        // The member view is the one the business model uses for this dimension, so the tree shows
        // that view's hierarchy.
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(businessModelIdLong, dimension.getNumber());

        Member rootMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, dimension.getNumber());

        // Account is grouped by dataset because its top-level members each belong to a dataset;
        // see buildAccountTree.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            buildAccountTree(ruleBatchPlanPojo, templateRuleManageRowPojo, rootNode, ruleBatchPlanPojo.getBusinessModelIdLong(), rootMember, fromNewEbFormBoolean);

        }else{
            TreeNode childNode = buildTreeNode(rootMember, rootNode.getId());
            rootNode.addChild(childNode);
        }

        rootNode.setIsOpened(true);
        TreeView accountTree = formView.getControl("accounttree");
        // Old nodes are removed first so that a rebuild after switching dimension or dataset does
        // not stack trees.
        accountTree.deleteAllNodes();

        // Applies only to the AuditTrail dimension, and only when its root has a child numbered
        // BudgetOccupation. That child's id is passed to TreeNodeUtils.filter before the tree
        // reaches the control.
        LambdaUtils.run(() -> {
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                return;
            }
            List<Member> childrenMemberList = rootMember.getChildren();
            if (CollectionUtils.isEmpty(childrenMemberList)) {
                return;
            }
            Member budgetOccupationMember = LambdaUtils.getTarget(childrenMemberList, item -> "BudgetOccupation".equals(item.getNumber()));
            if (budgetOccupationMember == null) {
                return;
            }
            // Filtering happens on the node structure before addNode, so the control and the
            // search cache both get the filtered tree.
            TreeNodeUtils.filter(rootNode, Sets.newHashSet(ObjUtils.getString(budgetOccupationMember.getId())));
        });

        // The first-level nodes are opened after this call. The cache write below happens later
        // still, so the cached copy carries the opened flags.
        accountTree.addNode(rootNode);

        // First-level nodes are the dataset nodes for Account, or the dimension's root node
        // otherwise.
        List<TreeNode> childrenTreeNodeList = rootNode.getChildren();

        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            for (TreeNode treeNode : childrenTreeNodeList) {
                treeNode.setIsOpened(true);
            }
        }

        //之前的查询节点id缓存，每次清空
        TreeSearchUtil.clearSearchPageCache(formView.getPageCache(), new TreeSearchUtil.TreeSearchParam("accounttree","accounttree_cache"));
        //缓存根节点
        getOrCacheTreeNode(formView.getPageCache(), "accounttree", rootNode);

        // The label above the tree names the current dimension.
        Label label = (Label) formView.getControl("labelap1");
        label.setText(dimension.getName());
    }

    /**
     * 构建科目树
     * @param rootTreeNode 根节点
     * @param bizModelIdLong 业务模型
     * @param rootAccountMember 科目维度根成员
     */
    public static void buildAccountTree( RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo, TreeNode rootTreeNode,
                                        Long bizModelIdLong, Member rootAccountMember, Boolean fromNewEbFormBoolean ) {
        //数据集成员集合
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);

        //数据集下成员最小序号
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);

        // Collects top-level Account members that belong to one of the business model's datasets,
        // grouped by dataset id. A null or 0 business model id, or an Account root without
        // children, leaves the map empty, and the check below then throws.
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                // Members of datasets outside the business model are skipped.
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }

                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);

                // 保存数据集下成员最小序号
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());

                // Keeps the smallest seq per dataset. Example: members of one dataset with seq 5,
                // 2 and 7 store 5, then 2, then keep 2.
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }
                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());

            }

        }

        // With no dataset members the tree cannot be built, so the user gets a business error
        // instead of an empty tree.
        if(MapUtils.isEmpty(dataSetMemberMap)) {
            throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin", new Object[0]));

        }

        //数据源公式里面第一个行的成员所在数据集id
        Set<Long> datasetIdLongSet = LambdaUtils.get(()->{
            // Decides which datasets appear as tree groups. The default is only the plan's
            // dataset. When the template's first formula item is an Account member from the plan's
            // dataset, every dataset collected above appears. Example: plan dataset 10 and first
            // item from dataset 10 gives all collected datasets; first item from dataset 20, or a
            // first item that is not a member, gives only 10.
            if(CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }

            FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
            // Only a "member" item names an account, so text, function or other items keep the
            // single-dataset view.
            if(!"member".equals(formulaPojo.getTypeString())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());

            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());

            // A first member from another dataset keeps the single-dataset view.
            if(!ruleBatchPlanPojo.getDatasetIdLong().equals(accountMember.getDatasetId())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }

            // Returns the grouping map's key set, so the datasets are those that actually have
            // top-level members here.
            return dataSetMemberMap.keySet();
        });

        // Loads names for the chosen dataset ids. If none are found the tree is left with no group
        // nodes.
        List<EbDataset> ebDatasetList = OrmBuilder.clazz(EbDataset.class)
                .field("fid", "fname", "fnumber")
                .whereIn("fid", datasetIdLongSet).toRowList();
        if (CollectionUtils.isEmpty(ebDatasetList)) {
            return;
        }
        // Sorting by id keeps the group order stable between rebuilds.
        ebDatasetList = ebDatasetList.stream()
                .sorted(Comparator.comparing(item -> item.getIdLong()))
                .collect(Collectors.toList());

        //来自新版分析表单时，数据集节点显示科目维度的编码和名称
        String rootNodeTextString = LambdaUtils.get(()->{
            // Pages opened from the new analysis form label every dataset node with the Account
            // number and name instead of the dataset name.
            if(BooleanUtils.isTrue(fromNewEbFormBoolean)){
                return SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName();
            }
            return null;

        });

        for (EbDataset ebDataset : ebDatasetList) {
            // Node id is the dataset id plus "_D", so clicks on group nodes are ignored. Member
            // nodes under it record the bare dataset id string as their parent id.
            TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), ebDataset.getIdLong()+ "_D", rootNodeTextString == null ? ebDataset.getNameString() : rootNodeTextString);
            dataSetTreeNode.setIsOpened(true);
            rootTreeNode.addChild(dataSetTreeNode);

            // A dataset with no collected members keeps an empty group node.
            List<Member> memberList = dataSetMemberMap.get(ebDataset.getIdLong());

            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }
            // Top-level accounts follow their seq order within each dataset.
            memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
            for (Member member : memberList) {
                dataSetTreeNode.addChild(buildTreeNode(member, ebDataset.getIdLong().toString()));
            }
        }

    }

    /**
     * Recursively turns a member and its descendants into tree nodes. Each node id is the member
     * id and its text is number, space, name; for example a member numbered A01 named Cash shows
     * "A01 Cash". Children are ordered by seq at every level.
     */
    public static TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        //构建下级
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()), parentMember.getNumber() + " " + parentMember.getName());
        // Leaf members end the recursion.
        List<Member> memberList = parentMember.getChildren();
        if(CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        // The sort runs on a new list, so the member cache's own child order is not changed.
        memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for(Member member : memberList) {
            TreeNode memberNode = buildTreeNode(member, treeNode.getId());
            treeNode.addChild(memberNode);
        }

        return treeNode;
    }

    /**
     * Handles toolbar buttons. Most cases only start a round trip to the editor or table control
     * whose callback key names the customEvent case that continues the work. The buttons that act
     * on rows first require a built table.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();

        // 工具栏按钮
        switch (itemKeyString){
            // Save takes three steps: the editor's model arrives in customEvent "saveModelPojo",
            // that case asks the table control for its checked rows, and
            // "ruleBatchCustomControlSaveModelPojo" finally stores the plan.
            case "barsave": {
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "saveModelPojo");
                break;
            }
            // Closes without asking. The Yes/No box with the same key is handled in
            // confirmCallBack.
            case "barexit": {
                getView().close();
                break;
            }
            // All four display buttons share one path; the show type is derived from the button
            // key.
            case "btn_shownumber":
            case "btn_showname":
            case "btn_shownumname":
            case "btn_showall": {
                LambdaUtils.run(()->{
                    // Example: "btn_shownumname" loses "btn_show" and becomes "NUMNAME", which
                    // must be a ShowTypeEnum constant; valueOf throws IllegalArgumentException
                    // otherwise.
                    String shonTypeNameString = itemKeyString.replaceAll("btn_show", "").toUpperCase();

                    ShowTypeEnum showTypeEnum = ShowTypeEnum.valueOf(shonTypeNameString);
                    // The chosen type is kept in the context because showtypeFunction reads it
                    // when the editor model comes back.
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setShowTypeEnumNameString(showTypeEnum.name());
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // The dropdown button's metadata is updated so it shows the chosen display
                    // type.
                    this.getView().updateControlMetadata("btn_showtype", RuleUtils.getParamMap(showTypeEnum));

                    // 刷新表格和表单的显示
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showtypeFunction");
                });
                break;
            }
            // Rebuilding the table would discard the generated rows, so it is refused while any
            // rule of this plan is published. Otherwise the editor's model is fetched and
            // customEvent "build_table" continues.
            case "build_table": {
                LambdaUtils.run(()->{
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Enabled rulesets are looked up by model and plan id.
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许构建表单，请先取消发布对应的规则", "RuleBatchPlugin_57", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "build_table");
                });
                break;
            }
            // These row actions run on the table's selection, so the table control is asked for
            // it. Eval scripts put the checked checkbox values under select_row_array and the
            // component's width and height into argMap. The reply returns under the button key to
            // the customEvent case of the same name.
            case "btn_rule_batch_release":
            case "btn_batch_cancel_release":
            case "btn_rule_batch_copy_rule":
            case "btn_rule_batch_deleterule":
            case "btn_rule_batch_add_rule": {
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Throws when the table has not been built, because these actions need plan
                    // rows.
                    RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    // The DOM id of the table component is derived from its control key and the
                    // page id, so the scripts address this page's table only.
                    String commonComponentIdString = CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", getView().getPageId());
                    // Collects the value of every checked checkbox inside the table.
                    evalStringList.add(StrUtils.format("argMap.set('{}', CommonUtils.getLambdaArray($(\"#{} input[type='checkbox']:checked\"), function(item) {return item.value}))", "select_row_array", commonComponentIdString));
                    evalStringList.add(StrUtils.format("argMap.set('{}', $('#{}').width())", "width", commonComponentIdString));
                    evalStringList.add(StrUtils.format("argMap.set('{}', $('#{}').height())", "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    commonComponentModelPojo.setEvalPojo(evalPojo);
                    // The button key is passed as the callback key, so the reply arrives in the
                    // matching customEvent case.
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "saveModelPojo", commonComponentModelPojo, itemKeyString);
                });
                break;
            }
            // Opens the import dialog for a built plan. The result returns to closedCallBack
            // "btn_rule_batch_import".
            case "btn_rule_batch_import": {
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                    ImportPojo importPojo = new ImportPojo();
                    // Exactly one .xlsx file is accepted, and the dialog offers a template
                    // download.
                    importPojo.setSupportFileTypeStringSet(Sets.newHashSet("xlsx"));
                    importPojo.setMaximumQuantityInteger(1);
                    importPojo.setSupportDownloadTemplateBoolean(true);
                    // The import dialog validates rows with RuleBatchImportCheckFunction and
                    // receives the plan JSON as its check parameter.
                    importPojo.setCheckClassNameString(RuleBatchImportCheckFunction.class.getName());
                    importPojo.setCheckParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                    ImportUtils.open(getView(), importPojo, new CloseCallBack(this, "btn_rule_batch_import"));
                });
                break;
            }
            // Exports the built plan as a workbook; the file name carries the current date string.
            case "btn_rule_batch_export": {
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                    // Passes true to getSheetPojo; the template download in closedCallBack passes
                    // false.
                    XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, true));
                    WriteExcelUtil.downFile(getView(), xssfWorkbook, ResManager.loadResFormat("批量规则_%1.xlsx", "RuleBatchPlugin_13", "epm-eb-formplugin", new Object[]{StrUtils.getDataString()}));
                });
                break;
            }
            // Re-editing the template needs the built table and the editor's current model;
            // customEvent "re_edit_rule_template" checks for published rules and asks for
            // confirmation.
            case "re_edit_rule_template": {
                LambdaUtils.run(()->{
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "re_edit_rule_template");
                });

                break;
            }
            default:
                break;
        }

    }

    /**
     * Both trees use this one listener, so the source control's key picks the handler.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String nodeKeyString = (String) treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        // Any tree other than the member tree is treated as the function tree.
        if(treeView.getKey().equals("accounttree")) {
            dealDimMemberClick(nodeKeyString);
        }else {
            dealToolClick(nodeKeyString);
        }
    }

    /**
     * 处理维度成员树的点击事件
     * @param clickNodeIdString id
     */
    public void dealDimMemberClick(String clickNodeIdString){
        // 数据集节点（以_D结尾）不处理
        if (!StringUtils.isBlank(clickNodeIdString) && !clickNodeIdString.endsWith("_D")) {
            // The clicked member id is left in the page cache under memberIdLongString for the
            // follow-up step, which customEvent hands to RuleBatchTextJsAction once the editor
            // model arrives. Blank ids and dataset group nodes end here.
            getPageCache().put("memberIdLongString", clickNodeIdString);
            //获取规则
            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "frontCallEndDealDimMemberClick");
        }
    }

    /**
     * Turns a function-tree click into formula tokens or opens the new-function page. Tools with a
     * show string become tokens that are inserted through a round trip. Tools without one that sit
     * at most two levels under ALL open the function editor. Unknown node keys are ignored.
     */
    public void dealToolClick(String nodeKey) {

        ToolEnum tool = ToolEnum.getToolEnumByKey(nodeKey);
        if (null == tool) {
            return;
        }

        // A non-empty show string means the tool inserts text directly.
        if (StringUtils.isNotEmpty(tool.getShowStr())) {
            List<FormulaPojo> fpl = new ArrayList<>(16);
            // Children of COMPUTE insert their whole show string as one text token.
            if (tool.getParent() == ToolEnum.COMPUTE) {
                FormulaPojo fp = new FormulaPojo();
                fp.setValueString(tool.getShowStr());
                fp.setTypeString("text");
                fpl.add(fp);
            } else if (tool.isShowInPage()) {
                String showStr1 = tool.getShowStr();
                // Show strings shorter than three characters become one text token per character;
                // a two-character string such as "<>" gives "<" and ">".
                if (showStr1.length() < 3) {
                    // 当单项的字方只有一个或两个字时,直接将每个文字单独显示
                    for (String item : showStr1.split("")) {
                        FormulaPojo fp = new FormulaPojo();
                        fp.setValueString(item);
                        fp.setTypeString("text");
                        fpl.add(fp);
                    }
                } else {
                    // 将名称内的空格去除
                    String showStr = showStr1.replaceAll(" ", "");
                    // 将函数名称和括号部分分开再次展示
                    String[] str = showStr.split("\\(", 2);

                    // Longer show strings lose their spaces and are split at the first "(". The
                    // name becomes one token typed by the tool's parent, and each later character
                    // becomes a text token. Example: "ROUND( x , n )" gives "ROUND" plus "(", "x",
                    // ",", "n", ")".
                    FormulaPojo fp = new FormulaPojo();
                    fp.setValueString(str[0]);

                    // LOGIC children get type "logic" and MATH, FINANCE or DateFun children get
                    // "other". Other parents leave the type unset.
                    if (tool.getParent() == ToolEnum.LOGIC) {
                        fp.setTypeString("logic");
                    } else if (tool.getParent() == ToolEnum.MATH || tool.getParent() == ToolEnum.FINANCE
                            || tool.getParent() == ToolEnum.DateFun) {
                        fp.setTypeString("other");
                    }
                    RuleUtils.setTipString(tool, fp);
                    fpl.add(fp);

                    // The rest of the string starts at the "(" itself, so the brackets and
                    // arguments become separate editable tokens.
                    String otherStr = showStr.substring(str[0].length());
                    for (String item : otherStr.split("")) {
                        FormulaPojo fp1 = new FormulaPojo();
                        fp1.setValueString(item);
                        fp1.setTypeString("text");
                        fpl.add(fp1);
                    }
                }
            }
            // The tokens travel through the page cache under formulaPojoListJsonString, the same
            // key dealFunctionNewBack uses, and the editor inserts them after its model comes
            // back.
            if (CollectionUtils.isNotEmpty(fpl)) {
                getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(fpl));
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
            }
        } else if (tool == ToolEnum.ALL
                || (tool.getParent() == ToolEnum.ALL)
                || (null != tool.getParent()
                && tool.getParent().getParent() == ToolEnum.ALL)) {
            // The tool code is kept as functiontype for the page that customEvent
            // "showFunctionNewPage" opens.
            String functionKey = tool.getCode();
            getPageCache().put("functiontype", functionKey);
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showFunctionNewPage");
        }
    }

    /**
     * Handles the member-entry picker button and the tree search arrows. Other keys are ignored.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // F7维度成员
            case "dimmember":
                LambdaUtils.run(() -> {
                    // Rows without a dimension number have nothing to pick.
                    String currentDimensionNumber = getEntryEntityCurrentDimensionNumber();
                    if (StringUtils.isBlank(currentDimensionNumber)) {
                        return;
                    }
                    // 交互-F7弹框成员受个性维度影响，互斥。
                    int currentDimRow = this.getModel().getEntryCurrentRowIndex("dimmembentity");
                    DynamicObject currentRow = this.getModel().getEntryRowEntity("dimmembentity", currentDimRow);
                    boolean indivi = currentRow.getBoolean("checkboxfield");
                    if (Boolean.TRUE.equals(indivi)) {
                        getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅能二选一", "RuleBatchPlugin_15", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // Starts the member pick. customEvent "dimmember" caches the editor model and
                    // dimension, asks again under "selectMember" to open the F7, and its result
                    // comes back to closedCallBack "selectMember".
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "dimmember");
                });
                break;
            // Moves to the next or previous search hit in the member tree, using the tree cached
            // under accounttree_cache.
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("accounttree",
                        "accounttree_cache", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("accounttree",
                        "accounttree_cache", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to field edits. The three plan-shaping fields share one pattern: ignore blank or
     * unchanged values, skip a change produced by a rollback, record new and old values in the
     * context, refuse while rules are published, and otherwise continue through a round trip.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // A cleared member on an entry row also clears that dimension's member in the formula.
            case "dimmember":
                dealRangeDimMembClean(e);
                break;
            case "checkboxfield":
                // Changing the individual-dimension box is checked in customEvent "checkboxfield",
                // which may uncheck it again.
                LambdaUtils.run(() -> {
                    // 交互-个性维度影响F7弹框维度成员，互斥。
                    // 获取分录值变化的行号
                    ChangeData changeData = e.getChangeSet()[0];
                    // The changed row's index is taken from the first change entry.
                    int rowIndex = changeData.getRowIndex();
                    String number = (String) getModel().getValue("dimensionnum", rowIndex);
                    // The row's dimension number is checked before the skip flag, so a change on a
                    // row without one leaves the flag in place.
                    if (StringUtils.isBlank(number)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    // The editor model is needed to update the formula, so the work continues in
                    // customEvent "checkboxfield".
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "checkboxfield");
                });
                break;
            // Switching the left dataset clears the template, so it goes through a confirmation.
            case "leftdataset":
                LambdaUtils.run(() -> {
                    ChangeData changeData = e.getChangeSet()[0];
                    String newDateSet = ObjUtils.getString(changeData.getNewValue());
                    String oldDateSet = ObjUtils.getString(changeData.getOldValue());
                    // A blank old value is ignored, so filling the field from empty on first load
                    // does not start this flow.
                    if (StringUtils.isBlank(newDateSet) || StringUtils.isBlank(oldDateSet) || newDateSet.equals(oldDateSet)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    // The context keeps both values: confirmCallBack uses the new one and the
                    // rollback restores the old one.
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setLeftdatasetNumberString(newDateSet);
                    ruleBatchPageContextPojo.setOldLeftdatasetNumberString(oldDateSet);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // 规则批量，若存在已发布的批量规则，则不允许切换，需要用户先取消发布
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // While any rule of this plan is published, the switch is undone at once and
                    // an error is shown.
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        // 回滚修改
                        rollbackDeftDataset(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许切换，请先取消发布对应的规则",
                                "RuleBatchPlugin_53", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                    // customEvent "leftdataset" stores the editor model and shows the Yes/No box
                    // whose answer confirmCallBack handles.
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "leftdataset");

                });
                break;
            // Switching the belonging dimension follows the same pattern as the left dataset, with
            // its own confirmation.
            case "belongdimension":
                LambdaUtils.run(() -> {
                    ChangeData changeData = e.getChangeSet()[0];
                    String newVal = ObjUtils.getString(changeData.getNewValue());
                    String oldVal = ObjUtils.getString(changeData.getOldValue());
                    if (StringUtils.isBlank(newVal) || StringUtils.isBlank(oldVal) || newVal.equals(oldVal)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    // The context is updated before the published check, so the rollback has the
                    // old value to restore.
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setDimensionNumberString(newVal);
                    ruleBatchPageContextPojo.setOldDimensionNumberString(oldVal);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // 规则批量，若存在已发布的批量规则，则不允许切换，需要用户先取消发布
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        // 回滚「所属维度」
                        rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许切换，请先取消发布对应的规则",
                                "RuleBatchPlugin_53", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                    // customEvent "belongdimension" stores the editor model and asks for
                    // confirmation.
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "belongdimension");

                });
                break;
            // The execute range needs no confirmation. customEvent "executerange" validates the
            // template with the new range and rolls back if validation fails.
            case "executerange":
                LambdaUtils.run(() -> {
                    ChangeData changeData = e.getChangeSet()[0];
                    String newVal = ObjUtils.getString(changeData.getNewValue());
                    String oldVal = ObjUtils.getString(changeData.getOldValue());
                    if (StringUtils.isBlank(newVal) || StringUtils.isBlank(oldVal) || newVal.equals(oldVal)) {
                        return;
                    }
                    // 页面缓存中有标记时不处理本次变更
                    if (StringUtils.isNotBlank(CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed"))) {
                        return;
                    }
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setExecuterangeString(newVal);
                    ruleBatchPageContextPojo.setOldExecuterangeString(oldVal);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // 规则批量，若存在已发布的批量规则，则不允许切换，需要用户先取消发布
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        // 回滚「执行范围」
                        rollbackExecuterange(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许切换，请先取消发布对应的规则",
                                "RuleBatchPlugin_53", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                    // The template must be rechecked with the new range, so the editor model is
                    // fetched first.
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "executerange");
                });
                break;
            default:
                break;
        }
    }

    /**
     * Only an emptied member field matters here, that is a null or empty new value. Rows without a
     * dimension number are ignored.
     */
    public void dealRangeDimMembClean(PropertyChangedArgs e) {
        //清空成员要清空表中的数据
        Object newVal = e.getChangeSet()[0].getNewValue();
        if (null == newVal || "".equals(newVal)) {
            // 获取分录值变化的行号
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String dimNum = (String) getModel().getValue("dimensionnum", rowIndex);
            // customEvent "dealRangeDimMembClean" caches the editor model and then calls
            // dealSelectMemberReturnData with null, which clears the formula member.
            if (null != dimNum) {
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "dealRangeDimMembClean");
            }
        }
    }

    /**
     * Receives the results of dialogs opened from this page, keyed by the action id given to their
     * CloseCallBack. Ids that are not listed are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            // Result of the single-member F7 opened by customEvent "selectMember".
            case "selectMember":
                selectMember(closedCallBackEvent);
                break;
            // Nothing selected means the dialog was closed without a choice.
            case "rangeDimForRuleRow": {
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                        return;
                    }
                    // No custom event is involved here, so the action helper gets null event
                    // arguments.
                    new RuleBatchRangeJsAction(this, null).rangeDimForRuleRow(listSelectedRowCollection);

                });
                break;
            }
            case "backRangeDimMember": {//返回接收规则范围成员
                new RuleBatchRangeJsAction(this, null).backRangeDimMember(closedCallBackEvent);
                break;
            }
            // Results of the new-function and edit-function editors.
            case "functionNew":
                dealFunctionNewBack(closedCallBackEvent);
                break;
            case "functionEdit":
                dealFunctionEditBack(closedCallBackEvent);
                break;
            // Result of the release dialog opened by customEvent
            // "btn_rule_batch_release_rule_template". Released rules are added to the plan, their
            // relations are updated, their rows are enabled, the plan-shaping fields are locked
            // and the table is redrawn. For release-and-execute the execution page opens and this
            // page closes.
            case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    // The dialog returns a ReturnDataToParentPojo whose type string tells plain
                    // release from release-and-execute.
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    LambdaUtils.run(() -> {
                        String paramString = returnDataToParentPojo.getParamString();
                        if (StringUtils.isBlank(paramString)) {
                            return;
                        }
                        // Both pojos come from the cache because this callback runs in a new
                        // request.
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                        ExecuteRuleCasePojo executeRuleCasePojo = null;
                        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = null;
                        // Plain release sends the change list directly. Release-and-execute wraps
                        // it in an ExecuteRuleCasePojo, which is also kept for opening the
                        // execution page. Any other type leaves the list null and ends here.
                        if ("btn_release".equals(returnDataToParentPojo.getTypeString())) {
                            ruleReleaseChangePojoList = JsonUtils.readValue(paramString, new TypeReference<List<RuleReleaseChangePojo>>() {
                            });
                        } else if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
                            executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
                            ruleReleaseChangePojoList = executeRuleCasePojo.getRuleReleaseChangePojoList();
                        }
                        // No change list, or no context, means nothing to apply.
                        if (ruleReleaseChangePojoList == null || CollectionUtils.isEmpty(ruleReleaseChangePojoList) || ruleBatchPageContextPojo == null) {
                            return;
                        }
                        // The context holds the rule ids that this page sent to the release
                        // dialog.
                        List<Long> releaseRuleIdLongList = ruleBatchPageContextPojo.getReleaseRuleIdLongList();
                        if (releaseRuleIdLongList == null) {
                            return;
                        }
                        //释放也可能只是释放了批量规则以外的其他规则，需要过滤
                        List<Long> releasedRuleIdLongList = ruleReleaseChangePojoList
                                .stream()
                                .filter(item -> item != null && item.getInputRuleIdLong() != null && releaseRuleIdLongList.contains(item.getInputRuleIdLong()))
                                .map(item -> item.getInputRuleIdLong())
                                .collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(releasedRuleIdLongList)) {
                            return;
                        }
                        // The rules released from this page are added to the plan's release list.
                        // Example: plan list [1], page context [1, 2, 3] and change entries for
                        // rules [2, 5] give [1, 2].
                        List<Long> mergedReleaseRuleIdLongList = ruleBatchPlanPojo.getReleaseRuleIdLongList() == null
                                ? new ArrayList<>(16) : new ArrayList<>(ruleBatchPlanPojo.getReleaseRuleIdLongList());
                        for (Long releasedRuleIdLong : releasedRuleIdLongList) {
                            if (!mergedReleaseRuleIdLongList.contains(releasedRuleIdLong)) {
                                mergedReleaseRuleIdLongList.add(releasedRuleIdLong);
                            }
                        }
                        ruleBatchPlanPojo.setReleaseRuleIdLongList(mergedReleaseRuleIdLongList);
                        //已发布的批量规则更新生成规则关联关系
                        LambdaUtils.run(() -> {
                            // Only rows whose rule was released have their relations updated.
                            List<RuleBatchPlanRowPojo> needReleaseRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                                    .getRuleBatchPlanRowPojoList()
                                    .stream()
                                    .filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
                                    .collect(Collectors.toList());
                            RuleBatchUtils.updateRuleBatchRelation(ruleBatchPlanPojo.getIdLong(), needReleaseRuleBatchPlanRowPojoList);
                        });
                        // The same released rows are enabled in the table.
                        List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                                .getRuleBatchPlanRowPojoList()
                                .stream()
                                .filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
                                .collect(Collectors.toList());
                        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
                            ruleBatchPlanRowPojo.setEnableBoolean(true);
                        }
                        // The plan is cached before the controls update, so later clicks see the
                        // released state.
                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        // Released rules lock the fields that would rebuild the template, as in
                        // afterCreateNewData.
                        getView().setEnable(false, "belongdimension", "leftdataset", "executerange");
                        getView().setEnable(false, "build_table", "re_edit_rule_template");
                        // Switches back to the first tab and empties the member entry.
                        clearDimmembentity();
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                        // The template's common scope is locked, and the editor updated, only on
                        // the first release; later releases find the flag already set.
                        if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDisableCommonScopeBoolean())) {
                            ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
                            ModelPojo modelPojo = new ModelPojo();
                            modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
                            BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(), ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString()
                                    , getPageCache());
                            modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
                        }
                        // Redraws the table with the released rows enabled.
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                        // Only release-and-execute leaves the page, after the execution page is
                        // opened.
                        if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
                            //打开执行规则用例界面
                            ExecuteRuleCaseUtils.open(getView(), executeRuleCasePojo, null);
                            getView().close();
                        }
                    });
                });
                break;
            }
            // Adding an individual dimension uses the same selection handling as
            // rangeDimForRuleRow.
            case "add_individual_dimension": {
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                        return;
                    }
                    new RuleBatchRangeJsAction(this, null).rangeDimForRuleRow(listSelectedRowCollection);
                });
                break;
            }
            // Result of the cell editors opened by customEvent "edit_rule_batch_cell". That case
            // cached the clicked cell as RuleBatchCellPojo. The early returns below leave only the
            // inner block, so the plan is always re-cached and the table always redrawn
            // afterwards.
            case "edit_rule_batch_cell": {
                LambdaUtils.run(() -> {
                    // The cell pojo in the cache identifies the row and dimension that were
                    // clicked.
                    RuleBatchCellPojo ruleBatchCellPojo = CacheUtils.get(getPageCache(), RuleBatchCellPojo.class);
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    //取消勾选已选全部
                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                    //取消勾选一些行
                    ruleBatchPlanPojo.setSelectRowIdStringList(null);
                    // The row is found by the cell's row id; every branch below edits this row.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                    modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
                    LambdaUtils.run(() -> {
                        // Text cells come back from the text-edit dialog. The return data nests a
                        // DynamicEditPojo whose parameter is the cell JSON passed in when the
                        // dialog opened, and whose message is the edited text. The nested cell
                        // type picks the field.
                        if (StringUtils.equalsAny(ruleBatchCellPojo.getTypeString(), "rule_batch_rule_info_name", "rule_batch_rule_info_status", "rule_batch_rule_info_note")) {
                            String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                            if (StringUtils.isBlank(jsonString)) {
                                return;
                            }
                            ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                            if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                                return;
                            }

                            // Two levels of JSON are decoded: dialog result to DynamicEditPojo,
                            // then its parameter to the original cell.
                            DynamicEditPojo dynamicEditPojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), DynamicEditPojo.class);
                            RuleBatchCellPojo currentRuleBatchCellPojo = JsonUtils.readValue(dynamicEditPojo.getParamString(), RuleBatchCellPojo.class);
                            // Name, status and note each take the edited text unchanged.
                            if ("rule_batch_rule_info_name".equals(currentRuleBatchCellPojo.getTypeString())) {
                                ruleBatchPlanRowPojo.setNameString(dynamicEditPojo.getMessageString());
                                return;
                            }
                            if ("rule_batch_rule_info_status".equals(currentRuleBatchCellPojo.getTypeString())) {
                                ruleBatchPlanRowPojo.setStatusString(dynamicEditPojo.getMessageString());
                                return;
                            }
                            if ("rule_batch_rule_info_note".equals(currentRuleBatchCellPojo.getTypeString())) {
                                ruleBatchPlanRowPojo.setNoteString(dynamicEditPojo.getMessageString());
                                return;
                            }
                            return;
                        }

                        // Left scope: the range F7 result replaces this row's members for the
                        // cell's dimension. Missing left formula or scope list is created first. A
                        // null result changes nothing.
                        if ("rule_batch_rule_left_scope".equals(ruleBatchCellPojo.getTypeString())) {
                            if (closedCallBackEvent.getReturnData() == null) {
                                return;
                            }
                            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                            if (leftRuleBatchPlanFormulaPojo == null) {
                                leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
                                ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
                            }

                            // One scope per dimension. Example: scopes for Entity and Account,
                            // editing Account, leaves Entity and a new Account scope at the end.
                            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                            if (ruleBatchPlanScopePojoList == null) {
                                ruleBatchPlanScopePojoList = new ArrayList<>(16);
                                leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                            }
                            String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                            //过滤掉原来同维度的单元范围
                            ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream().filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString())).collect(Collectors.toList());
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                            ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                            ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
                            // RuleBatchUtils converts the raw F7 result into member pojos for this
                            // dimension, model and business model.
                            ruleBatchPlanScopePojo.setMemberPojoList(RuleBatchUtils.getMemberPojoList(closedCallBackEvent.getReturnData(), ruleBatchCellPojo.getDimensionNumberString(), ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong()));
                            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                            return;
                        }

                        // Right scope: a single-member F7 result fills one formula item of the
                        // row. The item is matched by the cell's unique key against the formula
                        // uuid.
                        if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
                            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                            if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
                                return;
                            }
                            // Only the first selected member is used.
                            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);

                            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                            if (rightRuleBatchPlanFormulaPojoList == null) {
                                rightRuleBatchPlanFormulaPojoList = new ArrayList<>(16);
                                ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(rightRuleBatchPlanFormulaPojoList);
                            }
                            // A row that has not overridden this formula item yet gets a new entry
                            // that reuses the head row's formula pojo with the same uuid.
                            RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> ruleBatchCellPojo.getUniqueKeyString().equals(item.getFormulaPojo().getUuidString()));
                            if (ruleBatchPlanFormulaPojo == null) {
                                ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
                                // The head row built in buildTable holds one entry for each
                                // right-hand formula item, so the uuid lookup resolves there.
                                RuleBatchPlanFormulaPojo headRuleBatchPlanFormulaPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo().getRightRuleBatchPlanFormulaPojoList(), item -> ruleBatchCellPojo.getUniqueKeyString().equals(item.getFormulaPojo().getUuidString()));
                                ruleBatchPlanFormulaPojo.setFormulaPojo(headRuleBatchPlanFormulaPojo.getFormulaPojo());
                                rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);
                            }
                            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                            if (ruleBatchPlanScopePojoList == null) {
                                ruleBatchPlanScopePojoList = new ArrayList<>(16);
                                ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                            }
                            String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                            //过滤掉原来同维度的单元范围
                            ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream().filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString())).collect(Collectors.toList());
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                            ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                            ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
                            MemberPojo memberPojo = new MemberPojo();
                            memberPojo.setMemberIdLong(ObjUtils.getLong(listSelectedRow.getPrimaryKeyValue()));
                            memberPojo.setMemberNameString(listSelectedRow.getName());
                            memberPojo.setMemberNumberString(listSelectedRow.getNumber());
                            // Members whose number starts with "@" are marked as variables.
                            memberPojo.setVariableBoolean(StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@"));
                            ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
                            ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                        }
                    });
                    // Runs after every branch, including the early returns in the block above, so
                    // the cache and the table always match the plan in memory.
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                });
                break;
            }

            // Result of the import dialog. "btnok" appends the imported rows and
            // "download_template" sends an empty template workbook.
            case "btn_rule_batch_import": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    switch (returnDataToParentPojo.getTypeString()) {
                        case "btnok": {
                            LambdaUtils.run(() -> {
                                try {
                                    // Inside the try, a business exception is rethrown so its own
                                    // message reaches the user. Any other failure becomes a
                                    // generic import error.
                                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                                    String paramString = returnDataToParentPojo.getParamString();
                                    ImportPojo importPojo = JsonUtils.readValue(paramString, ImportPojo.class);
                                    // The pair's left value says whether the import may go ahead
                                    // and its right value holds the new rows. A left value that is
                                    // not TRUE ends the import.
                                    Pair<Boolean, List<RuleBatchPlanRowPojo>> needCreateNewRuleBatchPlanRowPojoListPair = RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(getView(), importPojo, ruleBatchPlanPojo);
                                    if (!Boolean.TRUE.equals(needCreateNewRuleBatchPlanRowPojoListPair.getLeft())) {
                                        return;
                                    }
                                    List<RuleBatchPlanRowPojo> importPojoRuleBatchPlanRowPojoList = needCreateNewRuleBatchPlanRowPojoListPair.getRight();

                                    if (CollectionUtils.isNotEmpty(importPojoRuleBatchPlanRowPojoList)) {
                                        if (ruleBatchPlanPojo.getRuleBatchPlanRowPojoList() == null) {
                                            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(new ArrayList<>(importPojoRuleBatchPlanRowPojoList.size()));
                                        }
                                        // One auto-increment number per imported row, assigned by
                                        // index. Example: three rows take the first, second and
                                        // third numbers of the list.
                                        List<String> autoIncrementRuleNumberStringList = RuleUtils.getAutoIncrementRuleNumberStringList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), importPojoRuleBatchPlanRowPojoList.size());
                                        LambdaUtils.forEach(importPojoRuleBatchPlanRowPojoList, (indexInteger, item) -> item.setNumberString(autoIncrementRuleNumberStringList.get(indexInteger)));
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(importPojoRuleBatchPlanRowPojoList);
                                    }
                                    // The cell-count limit is checked on the enlarged plan, before
                                    // it is written back to the page cache.
                                    RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                                    //新导入行，取消勾选已选全部
                                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                    getView().showSuccessNotification(ResManager.loadKDString("引入成功", "RuleBatchPlugin_39", "epm-eb-formplugin"));
                                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));

                                } catch (KDBizException kdBizException) {
                                    // Keeps the business message, such as the cell-count limit
                                    // error.
                                    throw kdBizException;
                                } catch (Throwable throwable) {
                                    // Any other failure shows a generic import error.
                                    getView().showErrorNotification(ResManager.loadKDString("导入文件有误，请查看报错信息。", "ImportPlugin_4", "epm-eb-formplugin"));
                                }
                            });
                            break;
                        }
                        // Passes false to getSheetPojo, the counterpart of the export's true.
                        case "download_template": {
                            LambdaUtils.run(() -> {
                                RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                                XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, false));
                                WriteExcelUtil.downFile(getView(), xssfWorkbook, ResManager.loadResFormat("批量规则模板_%1.xlsx", "RuleBatchPlugin_12", "epm-eb-formplugin", StrUtils.getDataString()));
                            });
                            break;
                        }
                        default:
                            break;
                    }
                });
                break;
            }
            // Confirmed re-edit of the template. Relations generated from the plan are deleted,
            // the template becomes editable again and the plan returns to its not-built state.
            case "re_edit_rule_template": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    switch (returnDataToParentPojo.getTypeString()) {
                        case "btnok": {
                            LambdaUtils.run(() -> {
                                RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);

                                // Wrapped in LockUtils.lockWithTxHandle under RuleManagePlugin3's
                                // class name plus the model id, the key every locked block in this
                                // class uses.
                                LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(), () -> {
                                    //重新编辑会删除原有模板生成的单元，故这里重新编辑点确定后需要删除模板编辑状态模板生成的所有单元
                                    RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                                    // customEvent "re_edit_rule_template" stored the editor model
                                    // under customEventArgs before opening the confirmation.
                                    ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("customEventArgs"), ModelPojo.class);
                                    RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                                    // Unlocks the template for editing again.
                                    ruleManageRowPojo.setReadOnlyBoolean(false);
                                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                                    // Resetting these fields returns the page to the state before
                                    // the table was built; the table area already shows an empty
                                    // div.
                                    ruleBatchPlanPojo.setCreatedBoolean(false);
                                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                                    ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                                    ruleBatchPlanPojo.setSelectRowIdStringList(null);
                                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                    clearDimmembentity();
                                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
                                });
                            });
                            break;
                        }
                        default:
                            break;
                    }
                });
                break;
            }


            // Confirmation for rebuilding a table that already has rows; only "btnok" proceeds.
            case "build_table_confirm": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    // Any answer other than "btnok" keeps the current rows.
                    if (!"btnok".equals(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // The template was validated and cached by customEvent "build_table" before
                    // the dialog opened.
                    buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
                });

                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * 处理函数编辑器回传
     * @param event 基础组件的编辑器回传事件
     */
    public void dealFunctionEditBack(ClosedCallBackEvent event) {
        // Null return data ends here. Otherwise the data is a Base64-serialized IRuleFunction,
        // converted to one function formula item.
        String backData = (String) event.getReturnData();
        if(backData != null) {
            // Deserialized with the platform's SerializationUtils, the counterpart of the editor's
            // encoding.
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            // The single edited item is stored under formulaPojoJsonString, and
            // "functionChangeUpdate" applies it after the editor model returns.
            this.getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(functionFormulaPojo));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                    "functionChangeUpdate");
        }
    }

    /**
     * 处理新建函数编辑器回传
     * @param event 基础组件的编辑器回传事件
     */
    public void dealFunctionNewBack(ClosedCallBackEvent event) {
        // Same decoding as dealFunctionEditBack, but the item is inserted as new.
        String backData = (String) event.getReturnData();
        if(backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            // Stored as a one-item list under formulaPojoListJsonString, the key the function-tree
            // insertion also uses, so both inserts share one handler.
            this.getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(Collections.singletonList(functionFormulaPojo)));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                    "frontCallEndUpdateFormulaOrFunction");
        }
    }

    /**
     * 选择成员
     * @param event 基础组件回传事件
     */
    public void selectMember(ClosedCallBackEvent event) {
        // Null return data changes nothing.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)(event.getReturnData());
        if(returnData != null) {
            dealSelectMemberReturnData(returnData);
        }
    }

    /**
     * 处理选择成员回传的数据
     * @param returnData 选择成员列表返回的数据
     */
    public void dealSelectMemberReturnData(ListSelectedRowCollection returnData) {
        // Sets or clears the fixed member of the current entry row's dimension. It relies on the
        // editor model and dimension number that customEvent "dimmember" or
        // "dealRangeDimMembClean" cached. The result travels through the page cache to
        // "entryEntityRowChangeUpdate". An empty collection counts as no selection.
        ListSelectedRow listSelectedRow = returnData == null || returnData.size() < 1 ? null : returnData.get(0);
        // The page-cache copy of the editor model is used because the F7 result arrives in a later
        // request.
        ModelPojo modelPojo = JsonUtils.readValue(this.getPageCache().get("modelPojo"), ModelPojo.class);
        String dimensionNumberString = getPageCache().get("dimensionNumberString");
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        // Clearing the member of the rule's own belonging dimension does nothing. Example: an
        // Account template with an emptied Account row returns here.
        if(listSelectedRow == null && dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
            return;
        }
        // The formula member always carries the dimension number. The name is added when the
        // dimension exists in the model.
        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimensionNumberString);
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                    ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
            if (dimension == null) {
                return;
            }
            formulaMembPojo.setDimensionNameString(dimension.getName());
        });
        // A selection fills id, number, name and the variable flag ("@" prefix) and shows the
        // member on the entry row.
        if(listSelectedRow != null) {
            formulaMembPojo.setMemberIdString(listSelectedRow.getPrimaryKeyValue().toString());
            String numberString = listSelectedRow.getNumber();
            formulaMembPojo.setNumberString(numberString);
            String name = listSelectedRow.getName();
            formulaMembPojo.setNameString(name);
            formulaMembPojo.setVariable(StringUtils.isNotBlank(numberString) && numberString.startsWith("@"));
            setDimMember(name, numberString);
        } else {
            // No selection clears the member shown on the entry row.
            setDimMember(null, null);
        }
        // The editor applies this member to the formula once it returns its model under
        // "entryEntityRowChangeUpdate".
        this.getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                "entryEntityRowChangeUpdate");
    }

    /**
     * Writes the member to the current entry row.
     */
    public void setDimMember(final String name, final String number) {
        // RuleUtils formats name and number into the display text.
        String nameNum = RuleUtils.formatNameAndNum(name, number);
        int  rowIndex = this.getModel().getEntryCurrentRowIndex("dimmembentity");
        this.getModel().setValue("dimmember",nameNum,rowIndex);
        // When there is no display text the stored number is cleared too, so the two columns never
        // disagree.
        if (nameNum == null){
            this.getModel().setValue("dimmembernum",null,rowIndex);
        }else{
            this.getModel().setValue("dimmembernum",number,rowIndex);
        }
    }

    @Override
    public void search(SearchEnterEvent event){
        // The keyword is trimmed and lowercased before searching the cached member tree.
        String key = event.getText().toLowerCase().trim();
        TreeSearchUtil.searchMember(key, this.getView(), this.getPageCache(),
                new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The context remembers the active tab key.
        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
        ruleBatchPageContextPojo.setTabKeyString(tabSelectEvent.getTabKey());
        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles the Yes/No boxes for switching the belonging dimension, switching the left
        // dataset and leaving the page. For the two switches, No rolls back the field; Yes resets
        // the plan to an empty template, deletes generated relations and rebuilds trees, combos
        // and both controls.
        String callBackIdString = event.getCallBackId();
        switch (callBackIdString) {
            case "belongdimension": {
                LambdaUtils.run(() -> {
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                    // Any answer other than Yes restores the old dimension.
                    if(MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        rollbackBelongDimension(getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                    // The new dimension must belong to at least one usable dataset, otherwise
                    // initBaseInfoByBelongDimension would have no dataset to pick.
                    List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper, ruleBatchPlanPojo.getModelIdLong(), ruleBatchPageContextPojo.getDimensionNumberString());
                    if(CollectionUtils.isEmpty(ebDatasetList)) {
                        // The new dimension's name is read before the rollback, which puts the old
                        // number back into the context.
                        String dimensionNumberString = ruleBatchPageContextPojo.getDimensionNumberString();
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        rollbackBelongDimension(getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                        this.getView().showErrorNotification(
                                ResManager.loadResFormat("%1维度不存在于任何一个数据集，请检查。", "RuleBatchPlugin_51", "epm-eb-formplugin",
                                        dimension.getName()));
                        return;
                    }
                    // All locked blocks in this class share this per-model key.
                    String mutex = RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong();
                    LockUtils.lockWithTxHandle(mutex, () -> {
                        // customEvent "belongdimension" stored the editor model under
                        // customEventArgs before asking.
                        ModelPojo modelPojo = JsonUtils.readValue(this.getPageCache().get("customEventArgs"), ModelPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        // The new empty template keeps the focused row's id, so the editor
                        // replaces the row it shows.
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));
                        // Switching the dimension discards the table and all generated rows.
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);
                        // A dataset that does not hold the new dimension is cleared, so
                        // initBaseInfoByBelongDimension falls back to the first valid dataset. A
                        // dataset that is still valid is kept.
                        LambdaUtils.run(() -> {
                            if(ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                                return;
                            }
                            EbDataset ebDataset = LambdaUtils.getTarget(ebDatasetList,
                                    item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong()));
                            if(ebDataset != null) {
                                return;
                            }
                            ruleBatchPlanPojo.setDatasetIdLong(null);
                        });
                        // Generated relations of the old template are removed from storage.
                        RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                        // The tree is built from the empty template with the new dimension.
                        initDimMemberTree(ruleBatchPlanPojo, emptyRuleManageRowPojo, this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                        // The execute range goes back to LEAF, the default for new plans.
                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                        initBaseInfoByBelongDimension(this.getModel(), this.getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                        // The editor shows the empty template and the table area is cleared.
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
                    });
                });
                break;
            }
            // Yes applies the chosen left dataset: its business model is looked up and shown, then
            // the plan is reset as for a dimension switch.
            case "leftdataset": {
                LambdaUtils.run(() -> {
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                    if(MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        rollbackDeftDataset(getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                    String mutex = RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong();
                    LockUtils.lockWithTxHandle(mutex, () -> {
                        String customEventArgsString = this.getPageCache().get("customEventArgs");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgsString, ModelPojo.class);
                        RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        String leftdatasetNumberString = ruleBatchPageContextPojo.getLeftdatasetNumberString();
                        // The dataset is found by model and by the number held in the context.
                        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class)
                                .field("fid", "fbizmodelid")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereEqual("fnumber", leftdatasetNumberString)
                                .getTarget();
                        EbBusinessmodel ebBusinessmodel = OrmBuilder.clazz(EbBusinessmodel.class)
                                .field("fid", "fname")
                                .whereEqual("fid", ebDataset.getBizmodelidLong())
                                .getTarget();
                        this.getModel().setValue("bizmodel", ebBusinessmodel.getNameString());
                        // The focused template row takes the new business model so the tree below
                        // uses that model's views and datasets.
                        templateRuleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBusinessmodel.getIdLong()));
                        templateRuleManageRowPojo.setBusinessModelNameString(ebBusinessmodel.getNameString());
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                        ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
                        ruleBatchPlanPojo.setBusinessModelIdLong(ebBusinessmodel.getIdLong());
                        // As in the dimension switch, the empty template keeps the focused row's
                        // id.
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));
                        // The plan returns to its not-built state.
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);
                        RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                        // The tree is built from the focused row carrying the new business model,
                        // not from the empty row.
                        initDimMemberTree(ruleBatchPlanPojo, templateRuleManageRowPojo, this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                        initBaseInfoByBelongDimension(this.getModel(), this.getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
                    });
                });
                break;
            }
            // Only Yes closes the page.
            case "barexit": {
                LambdaUtils.run(() -> {
                    if(MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        return;
                    }
                    this.getView().close();
                });
                break;
            }
        }
    }

    /**
     * The skip flag is set before the field is restored, so the propertyChanged fired by setValue
     * consumes the flag and starts no new switch. Example: Entity to Account refused, the field
     * goes back to Entity and the context dimension is Entity again.
     */
    public static void rollbackBelongDimension(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        // The flag's value only has to be non-blank.
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("belongdimension", ruleBatchPageContextPojo.getOldDimensionNumberString());
        ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPageContextPojo.getOldDimensionNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * Same rollback for the left dataset.
     */
    public static void rollbackDeftDataset(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("leftdataset", ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        ruleBatchPageContextPojo.setLeftdatasetNumberString(ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * Same rollback for the execute range.
     */
    public static void rollbackExecuterange(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("executerange", ruleBatchPageContextPojo.getOldExecuterangeString());
        ruleBatchPageContextPojo.setExecuterangeString(ruleBatchPageContextPojo.getOldExecuterangeString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * Receives the controls' replies and front-end events by name. Simple cases delegate to
     * RuleBatchRangeJsAction, RuleBatchTextJsAction or RuleUtils. The rest continue the flows
     * started by toolbar clicks, field changes and tree clicks, usually by reading the editor
     * model from the event arguments. Blank or unknown names are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        String eventNameString = customEventArgs.getEventName();
        if (StringUtils.isBlank(eventNameString)) {
            return;
        }
        switch (eventNameString) {
            //增加个性维度
            case "showDimForRuleRow":
                // Range and text actions get this plugin and the event, and read their arguments
                // from it.
                new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow();
                break;
            //删除个性维度
            case "deleteRuleRangMember":
                new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangMember();
                break;
            //删除个性维度
            case "deleteRuleRangPojo":
                new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo();
                break;
            case "showRangeDimMembForm":
                new RuleBatchRangeJsAction(this, customEventArgs).showRangeDimMembForm();
                break;
            case "showMembRange":
                new RuleBatchTextJsAction(this, customEventArgs).showMembRange();
                break;
            case "clearMemberRange":
                new RuleBatchTextJsAction(this, customEventArgs).clearMemberRange();
                break;
            //处理维度成员选中的节点
            case "frontCallEndDealDimMemberClick":
                new RuleBatchTextJsAction(this, customEventArgs).frontCallEndDealDimMemberClick();
                break;
            case "frontCallEndUpdateFormulaOrFunction":
                new RuleBatchTextJsAction(this, customEventArgs).frontCallEndUpdateFormulaOrFunction();
                break;
            case "entryEntityRowChangeUpdate":
                new RuleBatchTextJsAction(this, customEventArgs).entryEntityRowChangeUpdate();
                break;
            case "showFunctionNewPage":
                new RuleBatchTextJsAction(this, customEventArgs).showFunctionNewPage();
                break;
            case "showFunctionEditPage":
                new RuleBatchTextJsAction(this, customEventArgs).showFunctionEditPage();
                break;
            case "functionChangeUpdate":
                new RuleBatchTextJsAction(this, customEventArgs).functionChangeUpdate();
                break;
            case "saveModelPojo":
                // First half of the save flow. The editor model is cached, and the table control
                // is asked for its checked rows. Its reply arrives as
                // "ruleBatchCustomControlSaveModelPojo", which stores the plan.
                LambdaUtils.run(() -> {
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    CacheUtils.put(getPageCache(), modelPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    EvalPojo evalPojo = new EvalPojo();
                    // The table's DOM id here is its control key and the page id joined by an
                    // underscore.
                    String string = StrUtils.format(
                            "argMap.set('{}', CommonUtils.getLambdaArray($(\"#{}_{} input[type='checkbox']:checked\"), function(item) {return item.value}))",
                            "select_row_array", "rulebatch_customcontrolap", getView().getPageId());
                    evalPojo.setEvalStringList(Lists.newArrayList(string));
                    commonComponentModelPojo.setEvalPojo(evalPojo);
                    // The table control replies under the name that finishes the save.
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "saveModelPojo", commonComponentModelPojo,
                            "ruleBatchCustomControlSaveModelPojo");
                });
                break;
            // The editor model arrives; showtypeFunction applies the type stored earlier.
            case "showtypeFunction":
                showtypeFunction(customEventArgs);
                break;
            // Fuzzy member search, selecting a fuzzy match and opening member property details are
            // handled by RuleUtils.
            case "fuzzyMatching":
                RuleUtils.fuzzyMatching(getCustomControl(), customEventArgs);
                break;
            case "selectFuzzyMatchingMember":
                RuleUtils.selectFuzzyMatchingMember(getCustomControl(), customEventArgs);
                break;
            case "clickRuleRangMemberPojo":
                RuleUtils.openPropDynamicEntryEntity(getView(), customEventArgs);
                break;
            //选择成员
            case "selectMember":
                // Opens the single-member F7 for the dimension cached by "dimmember". Its result
                // returns to closedCallBack "selectMember". Account choices are limited to
                // datasets; other dimensions use the business model's view. Permission checks are
                // off.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    String dimensionNumberString = getPageCache().get("dimensionNumberString");
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                    Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                    MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong,
                            NewF7Utils.getDimension(modelIdLong, dimensionNumberString), ListSelectedRow.class.getName());
                    f7Param.setBusModelId(businessModelIdLong);
                    // Account members are filtered by dataset, not by view.
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                        LambdaUtils.run(() -> {
                            // Once rules are released or the table is built, only the plan's own
                            // dataset is offered.
                            if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())
                                    || Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                                //模板规则行 关联的数据集
                                f7Param.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                            } else {
                                // Before that, the choice depends on the template's belonging
                                // dimension.
                                List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance()
                                        .getDataSetIdByBizModelId(businessModelIdLong);
                                if (SysDimensionEnum.Account.getNumber()
                                        .equals(ruleManageRowPojo.getDimensionNumberString())) {
                                    //左=科目，取业务模型下的全部数据集
                                    f7Param.setDatasetIds(dataSetIdLongList);
                                } else {
                                    //左!=科目
                                    //获取该维度所在的数据集
                                    Dimension dimension = modelCacheHelper
                                            .getDimension(ruleManageRowPojo.getDimensionNumberString());
                                    // Datasets that hold the belonging dimension are intersected
                                    // with those of the business model. Example: model datasets 1,
                                    // 2, 3 and dimension datasets 2, 3, 4 give 2 and 3.
                                    Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance()
                                            .queryDataSetsByDimId(dimension.getId());
                                    //取交集
                                    f7Param.setDatasetIds(new ArrayList<>(
                                            CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet)));
                                }
                            }
                        });
                    } else {
                        // BudgetPeriod also offers variables, with variable type 1.
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            f7Param.setShowVariable(true);
                            f7Param.setVariableType(1);
                        }
                        // Other dimensions use the business model's view; the view id is 0L when
                        // the map has no entry for the dimension.
                        Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                        Long viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                        if (viewIdLong == null) {
                            viewIdLong = 0L;
                        }
                        f7Param.setViewId(viewIdLong);
                    }
                    // Permission checks are turned off for this F7.
                    f7Param.setVerifyPermission(false);
                    NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "selectMember"));
                });
                break;
            case "dimmember":
                // Caches the editor model and the current row's dimension for
                // dealSelectMemberReturnData, then asks again under "selectMember" to open the F7.
                LambdaUtils.run(() -> {
                    String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                    if (StringUtils.isBlank(dimensionNumberString)) {
                        return;
                    }
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    // Stored as JSON because the F7 result is handled in a later request.
                    getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                    getPageCache().put("dimensionNumberString", dimensionNumberString);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "selectMember");
                });
                break;
            // Same caching as "dimmember", but the member is cleared right away instead of picked.
            case "dealRangeDimMembClean":
                LambdaUtils.run(() -> {
                    String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                    if (StringUtils.isBlank(dimensionNumberString)) {
                        return;
                    }
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                    getPageCache().put("dimensionNumberString", dimensionNumberString);
                    // Null stands for "no member selected".
                    dealSelectMemberReturnData(null);
                });
                break;
            //增加个性维度
            case "add_individual_dimension":
                LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow());
                break;
            //删除个性维度
            case "deleteIndividualRuleRangePojo":
                LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo());
                break;
            //切换当前的维度
            case "belongdimension":
                // The editor model is kept under customEventArgs for confirmCallBack, which needs
                // it after the user answers.
                LambdaUtils.run(() -> {
                    getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                    getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式，是否继续？",
                                    "RuleManagePlugin2_89", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("belongdimension", this));
                });
                break;
            case "checkboxfield":
                // Applies a change of the individual-dimension box to the formula item whose uuid
                // is cached under currentFormulaPojo. A checked box is refused when that item
                // already has a fixed member for the dimension.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Row, dimension and box state are read from the entry's current row.
                    int currentDimRowInt = getModel().getEntryCurrentRowIndex("dimmembentity");
                    DynamicObject dynamicObject = getModel().getEntryRowEntity("dimmembentity",
                            currentDimRowInt);
                    String dimensionNumberString = dynamicObject.getString("dimensionnum");
                    boolean individualDimensionBoolean = dynamicObject.getBoolean("checkboxfield");
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    // The uuid of the formula item being edited was stored in the page cache
                    // earlier.
                    String currentFormulaPojoUuidString = CacheUtils.get(getPageCache(),
                            "currentFormulaPojo");
                    FormulaPojo formulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(), item -> {
                        return currentFormulaPojoUuidString.equals(item.getUuidString());
                    });
                    // A missing list starts empty so the dimension can be added.
                    List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                    if (individualDimensionNumberStringList == null) {
                        individualDimensionNumberStringList = new ArrayList<>(1);
                    }
                    // True means go on with the change. An unchecked box always goes on. A checked
                    // box goes on unless the formula item already has a non-main member for this
                    // dimension.
                    Boolean continueBoolean = LambdaUtils.get(() -> {
                        //不启用-0
                        if (!individualDimensionBoolean) {
                            return true;
                        }
                        //成员维度中找
                        FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
                                item -> dimensionNumberString.equals(item.getDimNumber()));
                        // No fixed member: the box may stay checked. For Account a tip reminds
                        // that individual accounts must come from the left side's dataset.
                        if (formulaMembPojo == null) {
                            //启用 and 科目：提示后继续
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                getView().showTipNotification(ResManager.loadKDString(
                                        "科目为个性维度时，仅支持选择与左等式成员为同一数据集的科目。", "RuleBatchPlugin_62",
                                        "epm-eb-formplugin", new Object[0]));
                            }
                            return true;
                        }
                        //存在维度成员-1
                        CacheUtils.put(getPageCache(), "no_operation_property_changed",
                                "no_operation_property_changed");
                        // A fixed member exists, so the box is unchecked again. The skip flag set
                        // just before keeps propertyChanged from starting another round trip.
                        getModel().setValue("checkboxfield", null, currentDimRowInt);
                        getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅能二选一",
                                "RuleBatchPlugin_15", "epm-eb-formplugin", new Object[0]));
                        return false;
                    });
                    // A refused change leaves the formula as it was.
                    if (!continueBoolean) {
                        return;
                    }
                    //更新公式上的个性维度
                    if (individualDimensionBoolean && !individualDimensionNumberStringList
                            .contains(dimensionNumberString)) {
                        // The dimension is added when the box is checked and it is not listed yet;
                        // in every other case it is removed.
                        individualDimensionNumberStringList.add(dimensionNumberString);
                    } else {
                        individualDimensionNumberStringList.remove(dimensionNumberString);
                    }
                    // The list is set back in case it was newly created.
                    formulaPojo.setIndividualDimensionNumberStringList(individualDimensionNumberStringList);
                    // A checked dimension that is not the belonging dimension and is in neither
                    // range list is added to the rule range, but only when the plan's dataset can
                    // use it.
                    LambdaUtils.run(() -> {
                        if (!individualDimensionBoolean) {
                            return;
                        }
                        if (dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
                            return;
                        }
                        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList,
                                item -> dimensionNumberString.equals(item.getNumberString()));
                        if (ruleRangePojo != null) {
                            return;
                        }
                        RuleRangePojo individualRuleRangePojo = LambdaUtils
                                .getTarget(ruleManageRowPojo.getIndividualRuleRangePojoList(),
                                        item -> dimensionNumberString.equals(item.getNumberString()));
                        if (individualRuleRangePojo != null) {
                            return;
                        }
                        // A missing range list is created and attached before it is added to.
                        if (ruleRangePojoList == null) {
                            ruleRangePojoList = new ArrayList<>(16);
                            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
                        }
                        IModelCacheHelper modelCacheHelper = ModelCacheContext
                                .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
                        // Dimensions the plan's dataset cannot use are not added to the range.
                        Set<String> canUsedDimensionNumberStringSet = RuleBatchUtils
                                .getCanUsedDimensionNumberStringSet(ruleBatchPlanPojo.getDatasetIdLong());
                        //可用维度才加入规则范围
                        if (CollectionUtils.isNotEmpty(canUsedDimensionNumberStringSet)
                                && canUsedDimensionNumberStringSet.contains(dimensionNumberString)) {
                            // The new range entry copies the dimension's id, number and name.
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            RuleRangePojo newRuleRangePojo = new RuleRangePojo();
                            ruleRangePojoList.add(newRuleRangePojo);
                            newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                            newRuleRangePojo.setNumberString(dimension.getNumber());
                            newRuleRangePojo.setNameString(dimension.getName());
                        }
                    });
                    // The editor shows the updated formula and ranges.
                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);
                });
                break;
            case "build_table":
                // Completes the build request. The focused row becomes the template with the
                // context's execute range and is validated and cached. A plan that already has
                // rows asks for confirmation through closedCallBack "build_table_confirm"; an
                // empty plan builds at once.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(ruleManageRowPojo);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    // The template carries the range chosen in the combo, so validation and the
                    // generated rules use it.
                    ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                    // Validation throws on an invalid template, before anything is cached.
                    RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // Existing rows would be replaced, so the user confirms first.
                    if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                        dynamicAlertPojo.setPageTitleString(
                                ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin",
                                        new Object[0]));
                        dynamicAlertPojo.setTitleString(ResManager
                                .loadKDString("确认重新构建表单？", "RuleBatchListPlugin_8", "epm-eb-formplugin",
                                        new Object[0]));
                        dynamicAlertPojo.setMessageString(ResManager
                                .loadKDString("已构建表单，再次构建表单所有已设置的个性设置内容将会被清空，请确认是否要继续操作？",
                                        "RuleBatchListPlugin_11", "epm-eb-formplugin", new Object[0]));
                        DynamicAlertUtils
                                .openDynamicAlert(getView(), dynamicAlertPojo,
                                        new CloseCallBack(this, "build_table_confirm"));
                        return;
                    }
                    // With no rows yet the table is built straight away.
                    buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
                });
                break;
            case "btn_rule_batch_add_rule":
                // Adds one blank row after the selection and page size from the table control have
                // been recorded. Selection is kept and select-all is cleared.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    //选中的行
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    //已选
                    ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                    //取消全选
                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                    if (ruleBatchPlanRowPojoList == null) {
                        ruleBatchPlanRowPojoList = new ArrayList<>(1);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
                    }
                    // The new row gets an id string and a rule id from two separate generator
                    // calls. Copied rows, by contrast, use the rule id as id string.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
                    ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                    ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                    // RuleBatchUtils assigns the row number from the plan.
                    RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo, ruleBatchPlanRowPojo);
                    ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
                    //check 最大设置单元格数量
                    RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // The cell-count limit is checked after adding and before caching; the table
                    // is then redrawn.
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    commonComponentModelPojo.setVueHtmlString(ElementUtils
                            .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                });
                break;
            case "btn_rule_batch_copy_rule":
                // Copies the selected rows. At least one row must be selected, and the cell-count
                // limit is checked before the copies are added.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    if (CollectionUtils.isEmpty(idStringList)) {
                        getView().showTipNotification(ResManager.loadKDString("请至少选择一行", "RuleBatchPlugin_31",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // The limit check here sees the plan before the copies.
                    RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    //已选
                    ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                    //取消全选
                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                    // Each copy is deep-cloned through JSON so its scopes do not share objects
                    // with the source row.
                    List<RuleBatchPlanRowPojo> deepCloneRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                            .getRuleBatchPlanRowPojoList().stream().filter(
                                    item -> idStringList.contains(item.getIdString())).map(item -> {
                                RuleBatchPlanRowPojo deepCloneRuleBatchPlanRowPojo = JsonUtils
                                        .deepClone(item);
                                // The copy gets a new rule id, an id string equal to it, the
                                // disabled flag and a new number, so it becomes a separate
                                // unpublished rule.
                                deepCloneRuleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                                deepCloneRuleBatchPlanRowPojo
                                        .setIdString(ObjUtils.getString(deepCloneRuleBatchPlanRowPojo.getRuleIdLong()));
                                deepCloneRuleBatchPlanRowPojo.setEnableBoolean(false);
                                RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo,
                                        deepCloneRuleBatchPlanRowPojo);
                                return deepCloneRuleBatchPlanRowPojo;
                            }).collect(Collectors.toList());
                    // Copies are appended after all existing rows.
                    ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(deepCloneRuleBatchPlanRowPojoList);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    commonComponentModelPojo.setVueHtmlString(ElementUtils
                            .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                });
                break;
            case "btn_rule_batch_deleterule":
                // Deletes the selected rows under the per-model lock. If any selected rule is
                // published the whole delete is refused, listing their numbers. Otherwise the
                // relations are deleted and only the unselected rows stay.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                                if (CollectionUtils.isEmpty(idStringList)) {
                                    getView().showTipNotification(ResManager.loadKDString("请至少选择一行",
                                                    "RuleBatchPlugin_31", "epm-eb-formplugin", new Object[0]));
                                    return;
                                }
                                ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                                //设置页面高宽
                                RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                                // The left list holds the selected rows and the right list the
                                // ones that stay.
                                Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>>
                                        matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                        item -> idStringList.contains(item.getIdString()));
                                //查询是否存在已发布的记录
                                Set<Long> ruleIdLongSet = matchedAndNotMatchedListPair.getLeft().stream()
                                        .map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                                // Published means status ENABLE in the ruleset table for this
                                // model.
                                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                        .field("fid", "fnumber")
                                        .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                        .whereIn("fid", ruleIdLongSet)
                                        .whereEqual("fstatus",
                                                EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
                                if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                                    String messageString = ebBizrulesetList.stream()
                                            .map(item -> item.getNumberString())
                                            .collect(Collectors.joining(","));
                                    throw new KDBizException(ResManager
                                            .loadResFormat("%1为已发布的规则，不允许删除，请先取消发布",
                                                    "RuleBatchPlugin_36", "epm-eb-formplugin",
                                                    new Object[]{messageString}));
                                }
                                // Relations are deleted by the rows' id strings converted to Long.
                                List<Long> ruleBatchRelationIdList = matchedAndNotMatchedListPair.getLeft().stream()
                                        .map(item -> ObjUtils.getLong(item.getIdString()))
                                        .collect(Collectors.toList());
                                //删除批量规则关系
                                RuleBatchUtils.deleteRuleBatchRelation(ruleBatchPlanPojo.getModelIdLong(),
                                        ruleBatchRelationIdList);
                                // The rows that were not selected become the plan's rows.
                                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(matchedAndNotMatchedListPair.getRight());
                                //刷新控件数据
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                });
                break;
            case "delete_rule_batch_cell_content":
                // Empties one scope cell. The cell description arrives Base64-encoded in the event
                // arguments under ruleBatchCellPojo.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // The page size is recorded and cached before the cell is decoded.
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    String ruleBatchCellPojoJsonString = StrUtils
                            .getBase64unEncodeString(jsonNode.get("ruleBatchCellPojo").asText());
                    RuleBatchCellPojo ruleBatchCellPojo = JsonUtils
                            .readValue(ruleBatchCellPojoJsonString, RuleBatchCellPojo.class);
                    // Only left-scope and right-scope cells can be emptied; other types are
                    // ignored.
                    switch (ruleBatchCellPojo.getTypeString()) {
                        case "rule_batch_rule_left_scope":
                            LambdaUtils.run(() -> {
                                CacheUtils.put(getPageCache(), ruleBatchCellPojo);
                                // Left scope: the row's left formula drops the scope for this
                                // dimension.
                                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                        item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanRowPojo
                                        .getLeftRuleBatchPlanFormulaPojo()
                                        .getRuleBatchPlanScopePojoList().stream().filter(
                                                item -> !ruleBatchCellPojo.getDimensionNumberString()
                                                        .equals(item.getDimensionNumberString()))
                                        .collect(Collectors.toList());
                                ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo()
                                        .setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                            break;
                        case "rule_batch_rule_right_scope":
                            LambdaUtils.run(() -> {
                                CacheUtils.put(getPageCache(), ruleBatchCellPojo);
                                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                        item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                // Right scope: the formula item matched by uuid drops its scope
                                // for this dimension.
                                List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo
                                        .getRightRuleBatchPlanFormulaPojoList();
                                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils
                                        .getTarget(rightRuleBatchPlanFormulaPojoList,
                                                item -> ruleBatchCellPojo.getUniqueKeyString()
                                                        .equals(item.getFormulaPojo().getUuidString()));
                                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo
                                        .getRuleBatchPlanScopePojoList();
                                // Only this dimension's scope is removed; other dimensions' scopes
                                // stay.
                                ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream().filter(
                                        item -> !ruleBatchCellPojo.getDimensionNumberString()
                                                .equals(item.getDimensionNumberString()))
                                        .collect(Collectors.toList());
                                ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                            break;
                        default:
                            break;
                    }
                });
                break;
            case "edit_rule_batch_cell":
                //名称 文件维度和范围 公式维度和范围 注释
                LambdaUtils.run(() -> {
                    // Starts editing a table cell. The cell is decoded and cached for
                    // closedCallBack "edit_rule_batch_cell". Its type decides between toggling
                    // select-all, opening the rule preview, a text dialog, a single-member F7 or a
                    // range F7.
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    //设置页面高宽
                    RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                    //刷新控件数据
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    String ruleBatchCellPojoJsonString = StrUtils
                            .getBase64unEncodeString(jsonNode.get("ruleBatchCellPojo").asText());
                    RuleBatchCellPojo ruleBatchCellPojo = JsonUtils
                            .readValue(ruleBatchCellPojoJsonString, RuleBatchCellPojo.class);
                    CacheUtils.put(getPageCache(), ruleBatchCellPojo);
                    // The select-all header toggles: on selects every row id, off clears the
                    // selection.
                    if ("select_all".equals(ruleBatchCellPojo.getTypeString())) {
                        //切换全选
                        ruleBatchPlanPojo
                                .setSelectAllBoolean(!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean()));
                        // The row id list is rebuilt from the current rows, so rows added later
                        // are not selected until the header is toggled again.
                        LambdaUtils.run(() -> {
                            if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                                //取消全选时清空选中
                                ruleBatchPlanPojo.setSelectRowIdStringList(null);
                                return;
                            }
                            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo
                                    .getRuleBatchPlanRowPojoList();
                            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                                return;
                            }
                            List<String> rowIdStringList = ruleBatchPlanRowPojoList.stream()
                                    .map(item -> item.getIdString())
                                    .collect(Collectors.toList());
                            ruleBatchPlanPojo.setSelectRowIdStringList(rowIdStringList);
                        });
                        //刷新控件数据
                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils
                                .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                        return;
                    }
                    // All later types work on the row with the cell's row id.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(
                            ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                            item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                    // The number cell opens the rule. The row is cached and the editor model is
                    // fetched under "preview_or_open_batch_rule".
                    if ("rule_batch_rule_info_number".equals(ruleBatchCellPojo.getTypeString())) {
                        CacheUtils.put(getPageCache(), ruleBatchPlanRowPojo);
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                                "preview_or_open_batch_rule");
                        return;
                    }
                    //名称-弹出编辑
                    if ("rule_batch_rule_info_name".equals(ruleBatchCellPojo.getTypeString())) {
                        // The name dialog starts with the current name, allows up to 50 characters
                        // and carries the cell JSON back to the callback.
                        DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                        dynamicEditPojo.setParamString(ruleBatchCellPojoJsonString);
                        dynamicEditPojo.setTitleString(ResManager
                                .loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin", new Object[0]));
                        if (ruleBatchPlanRowPojo != null) {
                            dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNameString());
                        }
                        // The name allows 50 characters; the note dialog below allows 300.
                        dynamicEditPojo.setMaxLenthInteger(50);
                        DynamicEditUtils
                                .open(getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    //注释-弹出编辑
                    if ("rule_batch_rule_info_note".equals(ruleBatchCellPojo.getTypeString())) {
                        // The note dialog works like the name dialog.
                        DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                        dynamicEditPojo.setParamString(ruleBatchCellPojoJsonString);
                        dynamicEditPojo.setTitleString(ResManager
                                .loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin", new Object[0]));
                        if (ruleBatchPlanRowPojo != null) {
                            dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNoteString());
                        }
                        // The note allows 300 characters.
                        dynamicEditPojo.setMaxLenthInteger(300);
                        DynamicEditUtils
                                .open(getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    // Right-scope cells pick one member with the same dataset and view rules as
                    // the formula member F7.
                    if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
                        String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                        RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
                        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong,
                                NewF7Utils.getDimension(modelIdLong, dimensionNumberString),
                                ListSelectedRow.class.getName());
                        f7Param.setBusModelId(businessModelIdLong);
                        // Account is limited to the template's dataset.
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            //模板规则行 关联的数据集
                            f7Param.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                        } else {
                            // BudgetPeriod shows variables; other dimensions use the business
                            // model's view, or 0L when it has none.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                                f7Param.setShowVariable(true);
                                f7Param.setVariableType(1);
                            }
                            // The view map maps dimension numbers to view ids for this business
                            // model.
                            Map<String, Long> viewsByBusModelMap = modelCacheHelper
                                    .getViewsByBusModel(businessModelIdLong);
                            Long viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                            if (viewIdLong == null) {
                                viewIdLong = 0L;
                            }
                            f7Param.setViewId(viewIdLong);
                        }
                        f7Param.setVerifyPermission(false);
                        NewF7Utils
                                .openF7(getView(), f7Param, new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    // Left-scope cells: Metric uses a single-member F7 and every other dimension a
                    // range F7.
                    String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                    // Metric allows only one leaf member.
                    if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                        MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(ruleBatchPlanPojo.getModelIdLong(),
                                NewF7Utils.getDimension(ruleBatchPlanPojo.getModelIdLong(),
                                        SysDimensionEnum.Metric.getNumber()),
                                ListSelectedRow.class.getName());
                        memberF7Parameter.setBusModelId(ruleBatchPlanPojo.getBusinessModelIdLong());
                        // Only leaf members may be chosen.
                        memberF7Parameter.setOnlySelLeaf(true);
                        // The F7 preselects the first member already in the row's Metric scope,
                        // when the scope exists and the member is found in the business model's
                        // view.
                        LambdaUtils.run(() -> {
                            if (ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo() == null) {
                                return;
                            }
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(
                                    ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo()
                                            .getRuleBatchPlanScopePojoList(),
                                    item -> item.getDimensionNumberString().equals(dimensionNumberString));
                            if (ruleBatchPlanScopePojo == null) {
                                return;
                            }
                            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                            if (CollectionUtils.isEmpty(memberPojoList)) {
                                return;
                            }
                            IModelCacheHelper modelCacheHelper1 = ModelCacheContext
                                    .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                            Map<String, Long> viewMap = modelCacheHelper1
                                    .getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
                            // The first member's number is looked up in the business model's
                            // Metric view.
                            Member member = modelCacheHelper1.getMember(SysDimensionEnum.Metric.getNumber(),
                                    viewMap.get(SysDimensionEnum.Metric.getNumber()),
                                    memberPojoList.get(0).getMemberNumberString());
                            if (member != null) {
                                memberF7Parameter.setSelectIds(Collections.singleton(member.getId()));
                            }
                        });
                        memberF7Parameter.setVerifyPermission(false);
                        NewF7Utils.openF7(getView(), memberF7Parameter,
                                new CloseCallBack(this, "edit_rule_batch_cell"));
                        return;
                    }
                    // Other dimensions open a compact range F7 on the business model's view.
                    Long viewIdLong = RuleJsUtils
                            .getViewId(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(),
                                    dimensionNumberString);
                    RangeF7Param rangeF7Param = new RangeF7Param();
                    // Uses the MINI range F7 layout.
                    rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
                    rangeF7Param.setCloseCallBack(new CloseCallBack(this, "edit_rule_batch_cell"));
                    //设置成员过滤条件-按数据集过滤
                    LambdaUtils.run(() -> {
                        // Account members are filtered to the plan's dataset. Other dimensions
                        // take the datasets that hold the dimension, narrowed to the business
                        // model's datasets.
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            rangeF7Param.setqFilters(Lists.newArrayList(
                                    new QFilter("dataset", "=",
                                            ruleBatchPlanPojo.getDatasetIdLong())));
                            return;
                        }
                        // Only datasets of this business model that hold the dimension are
                        // offered.
                        IModelCacheHelper modelCacheHelper1 = ModelCacheContext
                                .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        Dimension dimension1 = modelCacheHelper1.getDimension(dimensionNumberString);
                        Set<Long> dataSetIdLongSet = DatasetServiceHelper.getInstance()
                                .queryDataSetsByDimId(dimension1.getId());
                        List<Long> dataSetIdByBizModelIdLongList = DatasetServiceHelper.getInstance()
                                .getDataSetIdByBizModelId(ruleBatchPlanPojo.getBusinessModelIdLong());
                        // Keeps only the dimension's datasets that are also in the business model.
                        dataSetIdLongSet.retainAll(dataSetIdByBizModelIdLongList);
                        rangeF7Param.setqFilters(
                                Lists.newArrayList(new QFilter("dataset", "in", dataSetIdLongSet)));
                    });
                    IModelCacheHelper modelCacheHelper = ModelCacheContext
                            .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                    // Property filtering is offered when the dimension has custom properties.
                    rangeF7Param.setOpenProperty(dimension.hasCustomProperty());
                    // BudgetPeriod allows variables, several at a time.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                        rangeF7Param.setIsNeedVar("isNeedVar");
                        rangeF7Param.setMultiVariable(true);
                    }
                    // ChangeType additionally enables view selection.
                    LambdaUtils.run(() -> {
                        if (!SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumberString)) {
                            return;
                        }
                        rangeF7Param.setEnableView(true);
                    });
                    // Preselects the row's current scope for this dimension as member conditions.
                    LambdaUtils.run(() -> {
                        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo
                                .getLeftRuleBatchPlanFormulaPojo();
                        if (leftRuleBatchPlanFormulaPojo == null) {
                            return;
                        }
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(
                                leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(),
                                item -> dimensionNumberString.equals(item.getDimensionNumberString()));
                        if (ruleBatchPlanScopePojo == null) {
                            return;
                        }
                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            return;
                        }
                        // Each scope member becomes a condition with number, name, range index, id
                        // and variable flag.
                        List<MemberCondition> memberConditionList = new ArrayList<>(16);
                        MemberPropCache memberPropCache = MemberPropCacheService
                                .getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        // The member's range string selects the RangeEnum whose index the
                        // condition stores.
                        for (MemberPojo memberPojo : memberPojoList) {
                            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, memberPojo.getRangeString());
                            MemberCondition memberCondition = new MemberCondition(memberPojo.getMemberNumberString(),
                                    memberPojo.getMemberNameString(), "",
                                    ObjUtils.getString(rangeEnum.getIndex()));
                            memberCondition.setProp(Boolean.TRUE.equals(memberPojo.getPropBoolean()));
                            // Property members get a long number of property number, "!", value
                            // number; for example property Color with value Red gives "Color!Red".
                            if (memberCondition.isProp()) {
                                CustomPropertyValue customPropertyValue = MemberPropCache
                                        .getCustomPropertyValue(memberPropCache,
                                                memberPojo.getLongMemberNumberString());
                                // The long number joins property number and value number with "!".
                                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!"
                                        + customPropertyValue.getNumber());
                            }
                            // The condition keeps the member id and its variable flag.
                            memberCondition.setId(ObjUtils.getString(memberPojo.getMemberIdLong()));
                            memberCondition.setVariable(Boolean.TRUE.equals(memberPojo.getVariableBoolean()));
                            memberConditionList.add(memberCondition);
                        }
                        rangeF7Param.setCon_list(memberConditionList);
                    });
                    // The result returns to closedCallBack "edit_rule_batch_cell".
                    CustomF7utils.openCustomF7Range(ruleBatchPlanPojo.getModelIdLong(), dimensionNumberString,
                            viewIdLong, getView(), rangeF7Param);
                });
                break;
            case "ruleBatchCustomControlSaveModelPojo":
                // Last step of the save flow, under the per-model lock. The template comes from
                // the editor model cached in "saveModelPojo", and the name comes from the name
                // field. The plan is stored and the save is logged.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // The same per-model lock key as the other locked blocks.
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                // The table control's own reply is not read here; the template
                                // comes from the editor model cached one step earlier.
                                ModelPojo modelPojo = CacheUtils.get(getPageCache(), ModelPojo.class);
                                ruleBatchPlanPojo
                                        .setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                                // The name field is copied onto the plan before saving.
                                ruleBatchPlanPojo.setNameString(ObjUtils.getString(getModel().getValue("name")));
                                //保存已有规则
                                RuleBatchUtils.save(ruleBatchPlanPojo);
                                writeLog(ResManager
                                                .loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget",
                                                        new Object[0]),
                                        ResManager.loadKDString("保存成功", "AbstractMultiReportPlugin_85",
                                                "epm-eb-budget", new Object[0]));
                                getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                                        "RuleBatchPlugin_5", "epm-eb-formplugin", new Object[0]));
                            });
                });
                break;
            case "leftdataset":
                // The editor model is kept under customEventArgs for confirmCallBack
                // "leftdataset".
                LambdaUtils.run(() -> {
                    getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                    getView().showConfirm(ResManager.loadKDString("切换左等式所属数据集会清空当前的公式，是否继续？",
                                    "RuleBatchPlugin_29", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("leftdataset", this));
                });
                break;
            case "executerange":
                // Validates the template with the new execute range. On success the plan is cached
                // and the editor is updated. On any failure the field is rolled back and the
                // failure message is shown.
                LambdaUtils.run(() -> {
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    // The context already holds the new range set in propertyChanged.
                    templateRuleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                    // Every Throwable is caught, so validation failures become a rollback and a
                    // message.
                    Throwable throwable = null;
                    try {
                        RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
                    } catch (Throwable checkThrowable) {
                        throwable = checkThrowable;
                    }
                    // The field goes back to the old range before the message is shown.
                    if (throwable != null) {
                        rollbackExecuterange(getPageCache(), getModel(), ruleBatchPageContextPojo);
                        getView().showErrorNotification(throwable.getMessage());
                        return;
                    }
                    // Only a valid template is cached.
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);
                });
                break;
            case "btn_rule_batch_release":
                // Release step one. Needs a selection, requires a left scope on every selected row
                // and requires that none of their rules is already released. The selection is kept
                // in the context for step two.
                LambdaUtils.run(() -> {
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    if (CollectionUtils.isEmpty(idStringList)) {
                        getView().showTipNotification(ResManager.loadKDString("请至少选择一行", "RuleBatchPlugin_31",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    //check 选中行是否都存在左等式范围
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Every selected row must have a left scope before it can be released.
                    RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo, idStringList);
                    //check 选中行是否存在已发布的规则
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
                            .get(getPageCache(), RuleBatchPageContextPojo.class);
                    // The context keeps the selection because step two runs in a later request.
                    ruleBatchPageContextPojo.setSelectRowIdStringList(idStringList);
                    List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(
                            item -> ruleBatchPageContextPojo.getSelectRowIdStringList()
                                    .contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(Collectors.toList());
                    // RuleBatchUtils.checkExistReleasedRule is applied to the selected rows' rule
                    // ids.
                    RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
                    // The editor model is needed for step two.
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                            "btn_rule_batch_release_rule_template");
                });
                break;
            case "btn_rule_batch_release_rule_template":
                // Release step two. The current template is validated, and rule rows are generated
                // for the selected rows and stored. The plan is saved, and the release dialog
                // opens. Its result goes to closedCallBack
                // "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING".
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // The template is cached before validation, so the latest edits are kept even
                    // when validation throws.
                    RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    // Generation and storage run under the per-model lock.
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                // Rule ids of the rows selected in step one.
                                List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                                        .filter(item -> ruleBatchPageContextPojo.getSelectRowIdStringList()
                                                .contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(
                                                Collectors.toList());
                                //规则ID -> 行序号
                                Map<Long, Integer> ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                                // Maps each rule id to its 1-based row position. Example: rows
                                // with rule ids 10, 20, 30 give 10 to 1, 20 to 2, 30 to 3. The
                                // generated rules take these as order numbers.
                                int sizeInt = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().size();
                                for (int i = 0; i < sizeInt; i++) {
                                    ruleBatchPlanRowPojoMap.put(
                                            ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().get(i).getRuleIdLong(),
                                            i + 1);
                                }
                                // RuleBatchUtils expands the template and the row settings into
                                // one rule row per selected rule id.
                                List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils
                                        .getRuleManageRowPojoList(ruleBatchPlanPojo, ruleIdLongList);
                                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                                    // Generated rules are saved editable.
                                    ruleManageRowPojo.setReadOnlyBoolean(false);
                                    // Every generated rule must have a name; a single missing name
                                    // stops the whole release.
                                    if (StringUtils.isBlank(ruleManageRowPojo.getNameString())) {
                                        //选中的规则里面存在未设置规则信息中的名称项，无法发布
                                        throw new KDBizException(ResManager.loadKDString("规则信息中的名称未设置",
                                                "RuleBatchPlugin_6", "epm-eb-formplugin", new Object[0]));
                                    }
                                    // The position in the table becomes the rule's order number.
                                    ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                                    ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                                }
                                // Stale accessory rows in eb_bizrulesetacc and
                                // eb_rulefunctionsentity for these rule ids are deleted before the
                                // rows are saved. dealCustomException shows any failure on the
                                // view and returns a value that is not TRUE.
                                Boolean successBoolean = KdUtils.dealCustomException(getView(), () -> {
                                    Set<Long> ruleIdLongSet = ruleManageRowPojoList.stream()
                                            .map(item -> ObjUtils.getLong(item.getIdString()))
                                            .collect(Collectors.toSet());
                                    // Accessory rows are deleted by rule id so they can be saved
                                    // again.
                                    DeleteServiceHelper.delete("eb_bizrulesetacc",
                                            CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                    DeleteServiceHelper.delete("eb_rulefunctionsentity",
                                            CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                    RuleUtils.saveRuleManageRowPojoList(ruleManageRowPojoList);
                                    return true;
                                });
                                // A failed save stops here without saving the plan or opening the
                                // dialog.
                                if (!Boolean.TRUE.equals(successBoolean)) {
                                    return;
                                }
                                // Checked again after saving, still inside the lock.
                                RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                                ruleBatchPlanPojo.setSelectRowIdStringList(ruleBatchPageContextPojo.getSelectRowIdStringList());
                                ruleBatchPlanPojo.setNameString(ObjUtils.getString(getModel().getValue("name")));
                                //保存已有规则
                                RuleBatchUtils.save(ruleBatchPlanPojo);
                                writeLog(ResManager
                                                .loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget",
                                                        new Object[0]),
                                        ResManager.loadKDString("保存成功", "AbstractMultiReportPlugin_85",
                                                "epm-eb-budget", new Object[0]));
                                getView().showSuccessNotification(ResManager
                                        .loadKDString("保存批量规则方案成功", "RuleBatchPlugin_50",
                                                "epm-eb-formplugin", new Object[0]));
                                //规则发布
                                ruleBatchPageContextPojo.setReleaseRuleIdLongList(ruleIdLongList);
                                // The released rule ids are kept in the context for the release
                                // callback to match against.
                                CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                //发布自定义
                                RuleReleasePojo ruleReleasePojo = RuleReleaseUtils.getRuleReleasePojo(ruleIdLongList);
                                // The release dialog is told this is a batch release and receives
                                // the plan JSON as its parameter.
                                ruleReleasePojo.setTypeString("RULE_BATCH");
                                //发布批量公式字符串
                                ruleReleasePojo.setParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                                // Opens the release dialog; its result returns to closedCallBack.
                                RuleReleaseUtils.openRuleReleasePlugin(getView(), ruleReleasePojo,
                                        new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                            });
                });
                break;
            case "btn_batch_cancel_release":
                // Cancel-release step one. Needs a selection and passes
                // RuleBatchUtils.ruleBatchCancelReleaseCheck. Then the editor model is fetched for
                // step two.
                LambdaUtils.run(() -> {
                    List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                    if (CollectionUtils.isEmpty(idStringList)) {
                        getView().showTipNotification(ResManager.loadKDString("请至少选择一行", "RuleBatchPlugin_31",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                    //check 存在未发布的规则，阻止取消发布
                    //check ruleBatchPlanPojo.getReleaseRuleIdLongList()是否包含 选中的其中至少一个规则
                    RuleBatchUtils.ruleBatchCancelReleaseCheck(ruleBatchPlanPojo);
                    //通过前端获取行状态
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // Step two needs the editor model.
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                            "btn_batch_cancel_release_template");
                });
                break;
            case "btn_batch_cancel_release_template":
                // Cancel-release step two, under the per-model lock. The selected rows' published
                // rules are unpublished and deleted. They are removed from the plan's release list
                // and their rows disabled. Once nothing remains released, the locked fields are
                // enabled again.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    // The template from the editor is cached before the lock is taken.
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(),
                            () -> {
                                // Uses the selection stored in step one.
                                List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                                        .getRuleBatchPlanRowPojoList().stream().filter(
                                                item -> ruleBatchPlanPojo.getSelectRowIdStringList()
                                                        .contains(item.getIdString())).collect(Collectors.toList());
                                if (CollectionUtils.isEmpty(filterRuleBatchPlanRowPojoList)) {
                                    return;
                                }
                                //check下是否有没发布的
                                //查询规则是否已发布
                                Set<Long> ruleIdLongSet = filterRuleBatchPlanRowPojoList.stream()
                                        .map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                                if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                                    return;
                                }
                                // checkExistNotReleasedRule is applied before the published rules
                                // are looked up.
                                RuleBatchUtils.checkExistNotReleasedRule(ruleIdLongSet);
                                // Only rules with status ENABLE are unpublished.
                                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                        .field("fid").whereIn("fid", ruleIdLongSet)
                                        .whereEqual("fstatus",
                                                EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
                                // A selection with no published rule is refused.
                                if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                                    throw new KDBizException(ResManager
                                            .loadKDString("选择的规则都是未发布状态，请选择已发布的规则",
                                                    "RuleReleasePlugin_18", "epm-eb-formplugin", new Object[0]));
                                }
                                //取消发布已发布的规则
                                Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream()
                                        .map(item -> item.getIdLong()).collect(Collectors.toSet());
                                // Published rules are unpublished first and then deleted with
                                // their relations.
                                RuleUtils.cancelRelease(enableRuleIdLongSet);
                                //删除规则及关联
                                RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), enableRuleIdLongSet);
                                //回写发布规则
                                List<Long> releaseRuleIdLongList = ruleBatchPlanPojo.getReleaseRuleIdLongList().stream()
                                        .filter(item -> !enableRuleIdLongSet.contains(item))
                                        .collect(Collectors.toList());
                                // Only the rules actually cancelled leave the release list.
                                ruleBatchPlanPojo.setReleaseRuleIdLongList(releaseRuleIdLongList);
                                // The selected rows show as unpublished.
                                for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
                                    ruleBatchPlanRowPojo.setEnableBoolean(false);
                                }
                                CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                commonComponentModelPojo.setVueHtmlString(ElementUtils
                                        .getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                //更新控件状态
                                if (CollectionUtils.isEmpty(releaseRuleIdLongList)) {
                                    // With no released rules left, the fields, the buttons and the
                                    // template's common scope are unlocked again, and the editor
                                    // is updated.
                                    getView()
                                            .setEnable(true, "belongdimension", "leftdataset", "executerange");
                                    getView().setEnable(true, "build_table", "re_edit_rule_template");
                                    ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(
                                            CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
                                    modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
                                    BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo
                                                    .getTemplateRuleManageRowPojo().getIdString(),
                                            ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(),
                                            getPageCache());
                                    modelPojo.setRuleManageRowPojoList(Lists
                                            .newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
                                }
                                //清空个性设置
                                clearDimmembentity();
                                // The cancel is logged and confirmed, and the table is redrawn
                                // with the rows disabled.
                                writeLog(ResManager
                                                .loadKDString("取消发布", "AbstractMultiReportPlugin_77", "epm-eb-budget",
                                                        new Object[0]),
                                        ResManager.loadKDString("取消发布成功", "AbstractMultiReportPlugin_85",
                                                "epm-eb-budget", new Object[0]));
                                getView().showSuccessNotification(ResManager
                                        .loadKDString("取消发布成功", "RuleBatchPlugin_33", "epm-eb-formplugin",
                                                new Object[0]));
                                RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                                        JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            });
                });
                break;
            case "re_edit_rule_template":
                // Re-editing is refused while the plan has published rules. Otherwise the editor
                // model is stored and the confirmation opens; its result goes to closedCallBack
                // "re_edit_rule_template".
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Published rules are looked up by model and plan id.
                    List<EbBizruleset> enableEbBizrulesetList = RuleBatchUtils
                            .getEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(),
                                    Lists.newArrayList(ruleBatchPlanPojo.getIdLong()));
                    if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                        throw new KDBizException(ResManager.loadKDString("批量规则方案存在已发布的规则，不允许重新编辑规则模板",
                                "RuleBatchPlugin_56", "epm-eb-formplugin", new Object[0]));
                    }
                    // Stored under customEventArgs for the confirmation callback.
                    getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                    DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                    dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                    dynamicAlertPojo.setPageTitleString(
                            ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin",
                                    new Object[0]));
                    dynamicAlertPojo.setTitleString(ResManager
                            .loadKDString("确认是否重新编辑规则模板？", "RuleBatchPlugin_38", "epm-eb-formplugin",
                                    new Object[0]));
                    dynamicAlertPojo.setMessageString(ResManager
                            .loadKDString("重新编辑规则模板后，所有已设置的个性设置内容将会被清空，请确认是否要继续操作",
                                    "RuleBatchPlugin_37", "epm-eb-formplugin", new Object[0]));
                    // The 350 by 460 alert warns that individual settings will be cleared.
                    DynamicAlertUtils
                            .openDynamicAlert(getView(), dynamicAlertPojo,
                                    new CloseCallBack(this, "re_edit_rule_template"));
                });
                break;
            case "preview_or_open_batch_rule":
                // Opens the rule behind a number cell. An unpublished rule is generated from the
                // current template and row and opened as a preview. A published rule opens
                // read-only from storage.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    // The row was cached when the number cell was clicked.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPlanRowPojo.class);
                    //如果存在已发布的规则则跳转查看
                    Long ruleIdLong = ruleBatchPlanRowPojo.getRuleIdLong();
                    // Published means an ENABLE ruleset with this rule id in this model.
                    EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fid")
                            .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                            .whereEqual("fid", ruleIdLong)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .getTarget();
                    if (ebBizruleset == null) {
                        // The preview also needs a left scope on its row.
                        RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo,
                                Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
                        //生成规则预览
                        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo
                                .getRuleBatchPlanRowPojoList();
                        // The order map covers all rows so the preview shows the row's real
                        // position.
                        Map<Long, Integer> ruleBatchPlanRowPojoMap = LambdaUtils.get(() -> {
                            Map<Long, Integer> _ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                            int sizeInt = ruleBatchPlanRowPojoList.size();
                            for (int i = 0; i < sizeInt; i++) {
                                _ruleBatchPlanRowPojoMap.put(ruleBatchPlanRowPojoList.get(i).getRuleIdLong(), i + 1);
                            }
                            return _ruleBatchPlanRowPojoMap;
                        });
                        // Only the clicked row's rule is generated, but the editor model is reused
                        // to carry it.
                        List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils
                                .getRuleManageRowPojoList(ruleBatchPlanPojo, Lists.newArrayList(ruleIdLong));
                        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
                        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                            ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                        }
                        // checkAndReorganize validates the generated rule. A failure is shown on
                        // the view and stops the preview.
                        Boolean successBoolean = KdUtils.dealCustomException(getView(), () -> {
                            RuleUtils.checkAndReorganize(null, modelPojo);
                            return true;
                        });
                        if (!Boolean.TRUE.equals(successBoolean)) {
                            return;
                        }
                        // The preview rows are editable.
                        LambdaUtils.forEach(ruleManageRowPojoList, (i, item) -> item.setReadOnlyBoolean(false));
                        // The preview opens from the generated model, not from stored data.
                        OpenRulePojo openRulePojo = new OpenRulePojo();
                        openRulePojo.setTypeString(OpenRulePojoTypeEnum.PREVIEW.name());
                        openRulePojo.setPreviewModelPojo(modelPojo);
                        RuleUtils.openRule(getView(), openRulePojo);
                        return;
                    }
                    //已发布-只读打开
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    // Published rules open read-only by id.
                    openRulePojo.singleRuleIdLong(ruleIdLong);
                    openRulePojo.setReadonlyBoolean(true);
                    RuleUtils.openRule(getView(), openRulePojo);
                });
                break;
            case "clearFormulaPojoList":
                // Clears the template's formula and refreshes the member tree. This happens only
                // when the belonging dimension is Account.
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                            RuleBatchPageContextPojo.class);
                    // Other dimensions are left untouched.
                    if (!SysDimensionEnum.Account.getNumber()
                            .equals(ruleBatchPageContextPojo.getDimensionNumberString())) {
                        return;
                    }
                    // A missing template is created empty; an existing one loses only its formula
                    // items.
                    if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils
                                .getEmptyRuleManageRowPojo(ruleBatchPlanPojo, SysDimensionEnum.Account.getNumber()));
                    } else {
                        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setFormulaPojoList(null);
                    }
                    //清空成员界面数据
                    getModel().deleteEntryData("dimmembentity");
                    // Rebuilding matters because the Account tree's datasets depend on the first
                    // formula item; with no formula the tree shows only the plan's dataset.
                    initDimMemberTree(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), getView(),
                            ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                });
                break;
            default:
                break;
        }
    }

    /**
     * 获取维度成员表格当前行的维度编码
     */
    public String getEntryEntityCurrentDimensionNumber() {
        // Reads the dimension number of the entry's current row.
        int currentDimRowInt = getModel().getEntryCurrentRowIndex("dimmembentity");
        DynamicObject dynamicObject = getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
        return dynamicObject.getString("dimensionnum");
    }

    /**
     * 构建规则维度表格
     */
    public void buildTable(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo) {
        // Builds the table from the template. The template becomes read-only, and the head row
        // holds the template's formula items for right-scope lookups. The plan starts with one
        // selected row and is marked built.
        ruleManageRowPojo.setReadOnlyBoolean(true);
        // The head row derives from the template so right-scope edits can copy its formula items.
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(RuleBatchUtils.getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        // The single starting row gets an id, a rule id and a number, like rows added later.
        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

        // The first row starts selected.
        ruleBatchPlanPojo.setSelectRowIdStringList(Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(Lists.newArrayList(ruleBatchPlanRowPojo));
        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
        // Marked built before caching, so the row actions' checkCreatedBoolean passes.
        ruleBatchPlanPojo.setCreatedBoolean(true);
        clearDimmembentity();
        // The plan is cached before both controls are updated.
        CacheUtils.put(getPageCache(),ruleBatchPlanPojo);
        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(),
                "updateModelPojo",
                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
        // The editor shows the read-only template model built by RuleBatchUtils.
        RuleJsUtils.invokeCustom(getCustomControl(),
                "updateModelPojo", RuleBatchUtils.getModelPojo(ruleManageRowPojo));
    }

    /**
     * 更改显示类型
     */
    public void showtypeFunction(CustomEventArgs customEventArgs){
        // The editor's reply to a display-type button. Blank arguments, or no stored display type,
        // end here.
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)){
            return;
        }
        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
        // The display type was stored in the context by itemClick.
        ShowTypeEnum targetShowTypeEnum = EnumUtils.getEnum(ShowTypeEnum.class,ruleBatchPageContextPojo.getShowTypeEnumNameString());
        if (targetShowTypeEnum == null){
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);

        // A missing RuleManagePojo is created so the type can be set.
        RuleManagePojo ruleManagePojo = modelPojo.getRuleManagePojo();
        if (ruleManagePojo == null){
            ruleManagePojo = new RuleManagePojo();
            modelPojo.setRuleManagePojo(ruleManagePojo);
        }
        // The type is set on the editor model and the editor is redrawn.
        ruleManagePojo.setShowtypeString(targetShowTypeEnum.name());
        RuleJsUtils.invokeCustom(getCustomControl(),
                "updateModelPojo",
                modelPojo, null);
    }

    /**
     * 获取规则预览自定义控件
     */
    public CustomControl getCustomControl() {
        // The rule editor control that all saveModelPojo round trips go through.
        return (CustomControl) this.getView().getControl("examineformultext");
    }

    /**
     * 获取批量规则表格自定义控件
     */
    public CustomControl getRuleBatchCustomControl() {
        // The table control that shows the plan rows.
        return (CustomControl) this.getView().getControl("rulebatch_customcontrolap");
    }

    @Override
    public Long getModelId() {
        // The model id comes from the page context that afterCreateNewData cached.
        return CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class).getModelIdLong();
    }

    /**
     * 清空维度树维度表格
     */
    public void clearDimmembentity() {
        // Used after release, cancel release, build and re-edit. It brings back the first tab and
        // empties the member entry, so no member settings from the old template remain.
        Tab tab = this.getControl("tabap");
        tab.activeTab("tabpageap");
        getModel().deleteEntryData("dimmembentity");
    }
}
