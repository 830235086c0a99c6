/*
 * Drives the business-rule editor form. It loads one or more rules into a ModelPojo according to
 * how the page was opened, builds a dimension-member tree and a tool tree, and keeps that model in
 * step with a front-end custom control. Most user actions make a round trip: the server calls
 * invokeCustom with "saveModelPojo" and an action name, and the matching case of customEvent then
 * receives the front end's current ModelPojo and does the work, either inline or through the
 * range, text and button action classes. The page cache carries the shared state between these
 * events: OpenRulePojo, ModelPojo and RuleCachePojo are set when the page is created, and
 * short-lived keys such as "modelPojo", "dimensionNumberString" and "formulaPojoListJsonString"
 * are written by one step and read by a later callback. Saves and release cancellations run under
 * a lock keyed by the model id. Rules opened for editing are marked with a mutex that beforeClosed
 * removes.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.action.RuleButtonJsAction;
import kd.epm.eb.formplugin.rulemanage.action.RuleRangeJsAction;
import kd.epm.eb.formplugin.rulemanage.action.RuleTextJsAction;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleFuzzyMatchingUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务规则插件
 */
public class RuleManagePlugin3 extends MainSubAbstractListPlugin implements RowClickEventListener, CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {
    private static final Log log = LogFactory.getLog(RuleManagePlugin3.class);

    public static final String pkid = "pkid";
    public static final String dimmembentity = "dimmembentity";

    /**
     * Keys of the two tree controls. treeNodeClick compares the event source key with
     * ACCOUNTTREE_KEY, and the account tree's JSON copy used for search is cached under this key
     * plus "_cache".
     */
    private static final String TOOLTREE_KEY = "tooltree";
    private static final String ACCOUNTTREE_KEY = "accounttree";
    /**
     * Suffix added to dataset node ids in the account tree. A node id such as "1001_D" is then
     * recognised by dealDimMemberClick as a dataset grouping node and ignored, while member nodes
     * carry bare numeric member ids.
     */
    private static final String DATASET_NODE_SIGN = "_D";

    /**
     * 自定义控件标识
     */
    public static final String customControlKey = "examineformultext";

    /**
     * 分录实体字符串
     */
    public static final String ENTRYENTITY = "dimmembentity";

    /**
     * Hidden together with the advanced toolbar as soon as new data is created.
     */
    public static final String basepanel = "basepanel";

    public static final String advcontoolbarap21 = "advcontoolbarap21";

    /**
     * 左树的名称
     */
    public static final String labelap1 = "labelap1";

    /**
     * 规则发布传输的ModelPojo键
     */
    public static final String releaseModelPojoJsonString = "releaseModelPojoJsonString";

    public RuleAuditPojo ruleAuditPojo;


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Wires the controls whose events this plugin handles: toolbar items go to itemClick, buttons
     * to click, both trees to treeNodeClick, the search box to search and the tab to tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap", advcontoolbarap21});
        // click() switches on these control keys. The cases there are "dimmember", "searchbefore"
        // and "searchnext".
        this.addClickListeners("range", "condition_dimrange", "dimmember", "searchbefore", "searchnext");

        // Both trees share this plugin as their listener, and treeNodeClick tells them apart by
        // the source control key.
        TreeView treeView = this.getControl(ACCOUNTTREE_KEY);
        treeView.addTreeNodeClickListener(this);
        treeView = this.getControl(TOOLTREE_KEY);
        treeView.addTreeNodeClickListener(this);

        // Pressing Enter in the search box runs search(), which looks up members in the cached
        // account tree.
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

    }

    /**
     * Sets up the page when it opens. It reads the OpenRulePojo passed in the custom parameters,
     * builds the ModelPojo for the open type, decides the read-only state and the rule mutexes,
     * and marks data enlargement. It then caches the three state objects and builds both trees
     * before sending the model to the front end. The order matters because later handlers,
     * including getModelId and beforeClosed, read RuleCachePojo from the page cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置基础面板与高级工具栏不可见
        this.getView().setVisible(false, basepanel, advcontoolbarap21);

        // 获得传入参数
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // The caller passes OpenRulePojo as JSON under its fully qualified class name. Its
        // typeString selects which branch below builds the model, and its readonly flag may be
        // changed by several of the steps that follow.
        String openRulePojoJsonString = ObjUtils.getString(customParamMap.get(OpenRulePojo.class.getName()));
        OpenRulePojo openRulePojo = JsonUtils.readValue(openRulePojoJsonString, OpenRulePojo.class);
        // Collects the rule ids, the mutex ids, the saved ids and the model ids as the steps below
        // run. It is cached only after all of those steps finish.
        RuleCachePojo ruleCachePojo = new RuleCachePojo();

        // 获得 ModelPojo
        ModelPojo modelPojo = LambdaUtils.get(() -> {
            // 预览规则时,仅仅读取对象
            if (OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())) {
                // 设置为只读状态
                openRulePojo.setReadonlyBoolean(true);
                // Preview uses the ModelPojo supplied by the caller as it is and forces read-only
                // mode, so a preview never checks or takes a rule mutex.
                return openRulePojo.getPreviewModelPojo();
            }

            // Every type except preview fills a fresh ModelPojo with its own row list.
            ModelPojo _modelPojo = new ModelPojo();

            // 新增
            if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())) {
                // 新增一条空规则
                RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(openRulePojo.getModelIdLong(), openRulePojo.getBusinessModelIdLong(),
                        SysDimensionEnum.Account.getNumber());
                // A new page starts with one empty rule on the Account dimension for the given
                // model and business model.
                _modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));

                return _modelPojo;
            }

            // 编辑
            if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
                // The page is already in edit mode, so the button that opens edit mode is hidden.
                this.getView().setVisible(false, "btn_edit_rule");
                // Edit mode loads its rows through the edit-specific query. Only the first
                // requested id decides which row gets the focus.
                _modelPojo.setRuleManageRowPojoList(RuleManageQueryOp.getEditRuleManageRowPojoList(openRulePojo.getRuleIdLongList()));

                // 获得编辑的规则信息,然后把焦点行定好
                RuleManageRowPojo focusRuleManageRowPojo = LambdaUtils.getTarget(_modelPojo.getRuleManageRowPojoList(),
                        item -> item.getIdString().equals(ObjUtils.getString(openRulePojo.getRuleIdLongList().get(0))));
                // The focus row is the row whose id matches the first requested id. If no row
                // matches, the focus stays blank and is filled with the first row further down.
                if (focusRuleManageRowPojo != null) {
                    _modelPojo.setFocusIdString(focusRuleManageRowPojo.getIdString());
                    // 缓存焦点行
                    BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(focusRuleManageRowPojo.getIdString(), focusRuleManageRowPojo.getNumberString(), this.getPageCache());
                }

                return _modelPojo;
            }

            // 其他情况从数据库查询规则
            List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(openRulePojo.getRuleIdLongList());
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                throw new KDBizException(ResManager.loadResFormat("%1业务规则不存在", "RuleManagePlugin3_9", "epm-eb-formplugin", new Object[]{
                        openRulePojo.getRuleIdLongList().stream().map(item -> ObjUtils.getString(item)).collect(Collectors.joining(","))
                }));
            }
            //复制规则
            if (OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())) {
                // For a copy, each loaded row is replaced by a deep clone made by RuleUtils, and
                // the editor works on those clones.
                ruleManageRowPojoList = ruleManageRowPojoList.stream().map(item -> RuleUtils.getDeepCloneRuleManageRowPojo(item)).collect(Collectors.toList());
            }

            // 批量打开的规则视为只读状态
            if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
                // Rules opened as a batch are shown read-only, so this type takes no mutex either.
                openRulePojo.setReadonlyBoolean(true);
            }

            _modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
            return _modelPojo;
        });

        // Records the id of every row for the page. For editable pages only, it then claims the
        // rules against other editors.
        LambdaUtils.run(() -> {
            List<Long> ruldIdLongList = modelPojo.getRuleManageRowPojoList().stream().map(item -> ObjUtils.getLong(item.getIdString()))
                    .collect(Collectors.toList());
            // Unsaved rows are included here too. ObjUtils.getLong converts each id string taken
            // from the rows.
            ruleCachePojo.setRuldIdLongList(ruldIdLongList);

            // 只读状态不需要互斥校验
            if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                // Read-only pages never check or take the mutex, so viewing a rule does not block
                // a page that is editing it.
                return;
            }

            // The check and the set run under one lock per model, keyed by this class name plus
            // the first row's model id. Two pages opening the same rule at the same moment
            // therefore cannot both pass the check before either one has registered its mutex.
            LockUtils.lock(RuleManagePlugin3.class.getName() + modelPojo.getRuleManageRowPojoList().get(0).getModelIdLongString(), () -> {
                // A non-blank message means another page already holds one of these rules. This
                // page then shows the message, switches to read-only and registers nothing.
                String mutexMessageString = RuleUtils.getMutexMessageString(ruldIdLongList);
                if (StringUtils.isNotBlank(mutexMessageString)) {
                    this.getView().showTipNotification(mutexMessageString);
                    openRulePojo.setReadonlyBoolean(true);
                    return;
                }

                // 互斥校验通过后,设置规则互斥缓存
                if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                    return;
                }

                // Only rows that have a number are registered, so a new unsaved rule with a blank
                // number takes no mutex. toMap would throw if two rows shared the same id.
                Map<Long, String> ruleIdAndNumberMap = modelPojo.getRuleManageRowPojoList().stream().filter(item -> StringUtils.isNotBlank(item.getNumberString()))
                        .collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item.getNumberString()));
                RuleUtils.setRuleMutexPojoList(ruleIdAndNumberMap);
                // The registered ids are kept in RuleCachePojo so that beforeClosed releases
                // exactly these ids when the page closes.
                ruleCachePojo.setMutexRuleIdLongSet(ruleIdAndNumberMap.keySet());
            });
        });

        // 新窗口打开时隐藏新增与退出按钮
        if (ShowType.NewWindow.name().equals(openRulePojo.getShowTypeString())) {
            this.getView().setVisible(false, "btn_add_rule", "barexit");
        }

        LambdaUtils.run(() -> {
            if (!Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                return;
            }

            // Read-only pages lose every button that would save, release, edit or add rules.
            this.getView().setVisible(false, "barsave", "btn_release", "btn_edit_rule", "btn_add_rule");
        });

        LambdaUtils.run(() -> {
            // Rows whose enable flag is set are treated as published and locked one by one.
            // saveModelPojo later saves only the rows without the read-only flag.
            List<RuleManageRowPojo> enableRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream()
                    .filter(item -> Boolean.TRUE.equals(item.getEnableBoolean())).collect(Collectors.toList());
            for (RuleManageRowPojo enableRuleManageRowPojo : enableRuleManageRowPojoList) {
                enableRuleManageRowPojo.setReadOnlyBoolean(true);
            }
        });

        // 检测规则是否数据放大,保存到数据库的数据才会走数据放大的逻辑
        LambdaUtils.run(() -> {
            // Only rows already stored in the database are checked for enlargement. The map keys
            // are row id strings, so duplicate ids would make toMap throw.
            Map<String, RuleManageRowPojo> ruleManageRowPojoMap = modelPojo.getRuleManageRowPojoList().stream().filter(item -> Boolean.TRUE.equals(item.getSavedInDbBoolean()))
                    .collect(Collectors.toMap(item -> item.getIdString(), item -> item));
            if (MapUtils.isEmpty(ruleManageRowPojoMap)) {
                return;
            }

            Set<Long> savedInDbRuleIdLongSet = ruleManageRowPojoMap.values().stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(savedInDbRuleIdLongSet)) {
                return;
            }

            // 缓存已保存到数据库的规则 ID
            ruleCachePojo.setSavedInDbRuleIdLongSet(savedInDbRuleIdLongSet);

            // 查询规则数据放大信息
            RuleManageRowPojo firstRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
            // The business model of the first row is used for the whole query, so every row is
            // expected to belong to it.
            Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());
            LambdaUtils.runWithError(() -> {
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(businessModelIdLong, null, savedInDbRuleIdLongSet);
                if (CollectionUtils.isEmpty(ruleDtoList)) {
                    return;
                }

                // getRuleEnlargePojo yields null for rules without enlargement, and those are
                // dropped. The rest are keyed by the rule id as a string so they can be matched
                // against RuleManageRowPojo.getIdString.
                Map<String, RuleEnlargePojo> ruleEnlargePojoMap = ruleDtoList.stream().map(item -> RuleUtils.getRuleEnlargePojo(item)).filter(Objects::nonNull)
                        .collect(Collectors.toMap(item -> ObjUtils.getString(item.getRuleIdLong()), item -> item));
                if (MapUtils.isEmpty(ruleEnlargePojoMap)) {
                    return;
                }

                // 设置数据是否放大
                for (RuleManageRowPojo ruleManageRowPojo : modelPojo.getRuleManageRowPojoList()) {
                    RuleEnlargePojo ruleEnlargePojo = ruleEnlargePojoMap.get(ruleManageRowPojo.getIdString());
                    if (ruleEnlargePojo == null) {
                        continue;
                    }

                    // Flags the row and builds its tip from the rule number, the set of enlarged
                    // dimension numbers and the factor. For rule "R001", enlarged on dimensions D1
                    // and D2 by a factor of 12, the tip lists "R001", "[D1, D2]" and "12" in the
                    // resource text.
                    ruleManageRowPojo.setExpandBoolean(true);
                    ruleManageRowPojo.setExpandTipString(ResManager.loadResFormat("%1规则数据放大，放大维度为：%2,放大倍数为:%3",
                            "RuleErrorInfo_27", "epm-eb-formplugin",
                            new Object[]{ruleManageRowPojo.getNumberString(), ruleEnlargePojo.getDimensionNumberStringSet(),
                                    ruleEnlargePojo.getMagnificationTimesBigInteger().toString()}));
                }
            });
        });

        // These cache entries are the page's shared state. itemClick and beforeClosed read
        // OpenRulePojo for the read-only flag, while getModelId, getBizCtrlRangeId and
        // beforeClosed read RuleCachePojo.
        CacheUtils.put(this.getPageCache(), openRulePojo);
        CacheUtils.put(this.getPageCache(), modelPojo);

        // The first row supplies the model and the business model for the whole page, and its
        // dimension is used for the first member tree.
        RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
        ruleCachePojo.setModelIdLong(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        ruleCachePojo.setBusinessModelIdLong(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        CacheUtils.put(this.getPageCache(), ruleCachePojo);

        // 初始化左树成员
        if (StringUtils.isBlank(modelPojo.getFocusIdString())) {
            // If no focus has been chosen yet, the first row becomes the focus and is recorded in
            // the page cache through the main-sub control helper.
            modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
            BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleManageRowPojo.getIdString(), ruleManageRowPojo.getNumberString(), this.getPageCache());
        }
        // The member tree is built for the first row's dimension. fromNewEbFormBoolean only
        // changes the labels of dataset nodes when that dimension is Account.
        initDimMemberTree(ruleManageRowPojo, this.getView(), openRulePojo.getFromNewEbFormBoolean());

        // 初始化中间工具树
        initToolTree();

        // 将 modelPojo 传回给前端
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 构建工具树
     */
    public void initToolTree() {

        // 使用队列逐层构建
        TreeNode rootNode = new TreeNode(null, "", "root");
        // Builds the tool tree breadth first from a root whose id is the empty string.
        // ToolEnum.getToolsByParentKey is called first with "" and then with each child's code, so
        // each level is found through the codes of the level above.
        rootNode.setIsOpened(true);
        Queue<TreeNode> queue = new LinkedList<TreeNode>();

        queue.add(rootNode);

        while (!queue.isEmpty()) {
            TreeNode pNode = queue.poll();
            String parentKey = pNode.getId();
            List<ToolEnum> toolEnums = ToolEnum.getToolsByParentKey(parentKey);
            if (toolEnums.isEmpty()) {
                continue;
            }
            for (ToolEnum toolEnum : toolEnums) {
                // A child node's id is the tool code. dealToolClick looks up the same code when
                // the node is clicked, and the loop uses it as the parent key for the next level.
                TreeNode childNode = new TreeNode(parentKey, toolEnum.getCode(), toolEnum.getName());
                childNode.setIsOpened(true);
                pNode.addChild(childNode);
                queue.add(childNode);
            }
        }

        // The finished tree is added in a single call after the loop, with every node already
        // opened.
        TreeView toolTree = this.getControl(TOOLTREE_KEY);
        toolTree.addNode(rootNode);
    }

    /**
     * Rebuilds the member tree for the dimension of the given row, using the form view passed in.
     * It finds the dimension's view in the row's business model, builds the nodes, clears the
     * control, narrows the AuditTrail dimension, adds the nodes, resets the search state, caches
     * the tree JSON and sets the label to the dimension name.
     */
    public static void initDimMemberTree(RuleManageRowPojo ruleManageRowPojo, IFormView formView, Boolean fromNewEbFormBoolean) {
        TreeNode rootNode = new TreeNode(null, "", "root");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());

        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
        // With this view id, getMember returns the dimension's root member as seen in that
        // business model. The root member's number equals the dimension number.
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(businessModelIdLong, dimension.getNumber());
        Member rootMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, dimension.getNumber());

        // 构建成员树,科目维度按数据集构建树
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            // Account members are grouped by dataset. Every other dimension shows its whole member
            // hierarchy under the root member.
            buildAccountTree(rootNode, businessModelIdLong, rootMember, fromNewEbFormBoolean);
        } else {
            rootNode.addChild(buildTreeNode(rootMember, rootNode.getId()));
        }
        rootNode.setIsOpened(true);
        TreeView accountTree = formView.getControl(ACCOUNTTREE_KEY);
        // The old nodes are removed first, so switching a row to another dimension replaces the
        // tree instead of adding to it.
        accountTree.deleteAllNodes();

        // 审计追踪维度按预算占用额成员过滤成员树
        LambdaUtils.run(() -> {
            // Only the AuditTrail dimension is narrowed, and only when its root has a direct child
            // numbered "BudgetOccupation". Otherwise the tree is left whole.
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

            // TreeNodeUtils.filter receives only the budget-occupation member id and runs before
            // the nodes reach the control.
            TreeNodeUtils.filter(rootNode, Sets.newHashSet(ObjUtils.getString(budgetOccupationMember.getId())));
        });

        accountTree.addNode(rootNode);
        // The first-level nodes are opened in memory, and this flag is part of the JSON that is
        // cached next.
        List<TreeNode> childrenTreeNodeList = rootNode.getChildren();

        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            for (TreeNode treeNode : childrenTreeNodeList) {
                treeNode.setIsOpened(true);
            }
        }
        // Search state from the previous tree is cleared so that searchbefore and searchnext start
        // over on the new tree. The new tree is then stored under "accounttree_cache" through
        // getOrCacheTreeNode.
        TreeSearchUtil.clearSearchPageCache(formView.getPageCache(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache"));
        //缓存树
        getOrCacheTreeNode(formView.getPageCache(), ACCOUNTTREE_KEY, rootNode);

        // The label above the tree shows the name of the dimension.
        Label label = formView.getControl(labelap1);
        label.setText(dimension.getName());

    }

    /**
     * 构建科目树
     *
     * @param rootTreeNode
     * @param bizModelIdLong
     * @param rootAccountMember
     * @param fromNewEbFormBoolean
     */
    public static void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember, Boolean fromNewEbFormBoolean) {
        // 数据集与成员数据的映射
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
        // 在数据集下最小成员顺序的映射
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);

        // 如果树不为 null 的时候构建树
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L) //
                && rootAccountMember.getChildren() != null) {
            // Only the direct children of the Account root are grouped, and only when the business
            // model id is set and nonzero. Children whose number ends in "._inv" are skipped, and
            // so are children whose dataset does not belong to this business model.
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                if (member.getNumber().endsWith("._inv")) {
                    continue;
                }
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }

                // 如果业务模型包含这个数据集才会显示出来
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new LinkedList<>()).add(member);

                // 记录数据集下的最小成员顺序
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                // Keeps the smallest seq seen for each dataset. Members with seq 5 and then 3
                // leave 3, and a later member with seq 4 changes nothing because 3 <= 4.
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }

                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
            }
        }
        // No groups here means there was no business model, the Account root had no children, or
        // no child belonged to the model's datasets. In any of these cases the page cannot open.
        if (MapUtils.isEmpty(dataSetMemberMap)) {
            throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin", new Object[]{}));
        }

        // The names and numbers of the grouped datasets are read in one query. If none come back,
        // the root keeps no dataset nodes.
        List<EbDataset> ebDatasetList = OrmBuilder.clazz(EbDataset.class).field("fid", "fname", "fnumber")
                .whereIn("fid", dataSetMemberMap.keySet()).toRowList();
        if (CollectionUtils.isEmpty(ebDatasetList)) {
            return;
        }

        // Datasets are shown in ascending id order.
        ebDatasetList = ebDatasetList.stream().sorted(Comparator.comparing(item -> item.getIdLong())).collect(Collectors.toList());
        // When fromNewEbFormBoolean is true, every dataset node is labelled with the Account
        // dimension number and its Chinese name instead of the dataset name, so all dataset nodes
        // show the same text. Otherwise the label is null and the dataset name is used.
        String rootNodeTextString = LambdaUtils.get(() -> {
            if (BooleanUtils.isTrue(fromNewEbFormBoolean)) {
                return SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName();
            }

            return null;
        });

        for (EbDataset ebDataset : ebDatasetList) {
            // The node id is the dataset id plus "_D", for example "1001_D", so it cannot equal a
            // numeric member id.
            TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), ebDataset.getIdLong() + DATASET_NODE_SIGN,
                    rootNodeTextString == null ? ebDataset.getNameString() : rootNodeTextString);
            dataSetTreeNode.setIsOpened(true);
            rootTreeNode.addChild(dataSetTreeNode);
            List<Member> memberList = dataSetMemberMap.get(ebDataset.getIdLong());
            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }

            // Members under a dataset are sorted by seq. Their nodes take the bare dataset id,
            // without the suffix, as their parent id.
            memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
            for (Member member : memberList) {
                dataSetTreeNode.addChild(buildTreeNode(member, ebDataset.getIdLong().toString()));
            }
        }
    }

    /**
     * 构建树
     *
     * @param parentMember       父成员
     * @param parentIdString 根节点 Id
     */
    public static TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        // Builds a node and, recursively, its subtree. The id is the member id and the text is the
        // number and name, so member "A01" named "Sales" shows "A01 Sales". Children are sorted by
        // seq, and a child whose number ends in "._inv" is dropped together with its whole
        // subtree.
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()), parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();

        if (CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }

        memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member member : memberList) {
            // 去除inv版成员
            if (member.getNumber().endsWith("._inv")) {
                continue;
            }

            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }

        return treeNode;
    }

    /**
     * 树缓存
     *
     * @param pageCache
     * @param treeKeyString
     * @param treeNode
     */
    public static TreeNode getOrCacheTreeNode(IPageCache pageCache, String treeKeyString, TreeNode treeNode) {
        // Works in two modes under the key treeKeyString + "_cache". A non-null node is serialized
        // and stored, and the method returns null. A null node reads the cached JSON back as a
        // TreeNode, or returns null when nothing is cached.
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
     * Toolbar handler. Most buttons do not act here. They ask the front end, through saveModelPojo
     * and an action name, to send back its current ModelPojo, and the matching customEvent case
     * does the work, so those handlers see the front end's current edits.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            // 保存
            case "barsave": {
                // The "saveModelPojo" reply reaches customEvent, which saves the model under the
                // model lock.
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "saveModelPojo");
                break;
            }

            // 退出,非只读时由 JS 提交后判断
            case "barexit": {
                LambdaUtils.run(() -> {
                    OpenRulePojo openRulePojo = CacheUtils.get(this.getPageCache(), OpenRulePojo.class);
                    // Read-only pages close at once. Otherwise the front end's model goes to
                    // barexit, which checks savedBoolean and the model version before closing.
                    if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                        this.getView().close();
                        return;
                    }

                    RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "barexit");
                });
                break;
            }

            // 增加规则
            case "newrule":
            case "btn_add_rule": {
                // Clearing savedBoolean means a later exit no longer closes straight away. barexit
                // then checks the model version and may ask for confirmation.
                CacheUtils.setBoolean(this.getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "newrule");
                break;
            }

            // 删除业务规则
            case "delrule":
            case "btn_delete_rule": {
                CacheUtils.setBoolean(this.getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "delrule");
                break;
            }

            // 复制业务规则
            case "copyrule":
            case "btn_copy_rule": {
                CacheUtils.setBoolean(this.getPageCache(), "savedBoolean", false);
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "copyrule");
                break;
            }

            // 编辑规则
            case "btn_edit_rule": {
                // The focused rule opens in edit mode once the front end has returned the model;
                // the btn_edit_rule case of customEvent does this.
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "btn_edit_rule");

                break;
            }

            // 设置显示类型
            case "btn_shownumber":
            case "btn_showname":
            case "btn_shownumname":
            case "btn_showall": {
                LambdaUtils.run(() -> {

                    // The show type comes from the button key. "btn_shownumname" becomes "NUMNAME"
                    // for ShowTypeEnum.valueOf, so the key of each such button must end in an enum
                    // constant name.
                    String shonTypeNameString = itemKeyString.replaceAll("btn_show", "").toUpperCase();

                    ShowTypeEnum showTypeEnum = ShowTypeEnum.valueOf(shonTypeNameString);

                    // The chosen value is written to the "showtype" field, and showtypeFunction
                    // reads it when the front end replies.
                    this.getModel().setValue("showtype", showTypeEnum.getValue());
                    Map<String, Object> parmMap = new HashMap<>();
                    Map<String, Object> languageMap = new HashMap<>();
                    // The button caption gets a zh_CN text from the resources and a fixed en_US
                    // text for each of the four types.
                    languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90", "epm-eb-formplugin", new Object[]{showTypeEnum.getName()}));
                    if (ShowTypeEnum.NAME == showTypeEnum) {
                        languageMap.put("en_US", "Display Name");
                    } else if (ShowTypeEnum.NUMBER == showTypeEnum) {
                        languageMap.put("en_US", "Display Code");
                    } else if (ShowTypeEnum.NUMNAME == showTypeEnum) {
                        languageMap.put("en_US", "Display Code Name");
                    } else if (ShowTypeEnum.ALL == showTypeEnum) {
                        languageMap.put("en_US", "Display All");
                    }

                    parmMap.put("text", languageMap);
                    this.getView().updateControlMetadata("btn_showtype", parmMap);

                    // After the caption changes, the round trip lets showtypeFunction store the
                    // type name in the model's RuleManagePojo.
                    RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "showtypeFunction");
                });
                break;
            }

            // 发布
            case "btn_release": {
                // Release saves first and then opens the release page; the btn_release case of
                // customEvent does this.
                LambdaUtils.run(() -> RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "btn_release"));

                break;
            }

            // 取消发布
            case "btn_cancel_release": {
                // Cancelling a release runs under the model lock in the btn_cancel_release case of
                // customEvent.
                LambdaUtils.run(() -> RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "btn_cancel_release"));
                break;
            }

            // 规则测试
            case "btn_test": {
                LambdaUtils.run(() -> {
                });

                break;
            }
        }
    }

    /**
     * Both trees report here. The source control's key selects member handling for the account
     * tree and tool handling for any other tree.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String nodeKeyString = ((String) treeNodeEvent.getNodeId());
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        if (treeView.getKey().equals(ACCOUNTTREE_KEY)) {
            dealDimMemberClick(nodeKeyString);
        } else {
            dealToolClick(nodeKeyString);
        }
    }

    public void dealDimMemberClick(String clickNodeIdString) {
        // 空节点与数据集节点不处理
        if (StringUtils.isBlank(clickNodeIdString) || clickNodeIdString.endsWith(DATASET_NODE_SIGN)) {
            // The root node has the id "" and dataset nodes end with "_D". Neither is a member, so
            // both are ignored.
            return;
        }

        // 前端将点击的成员缓存后,向后台提交更改信息后,构造 FormulaPojo
        this.getPageCache().put("memberIdLongString", clickNodeIdString);
        // The clicked member id is left in the cache under "memberIdLongString" for the
        // frontCallEndDealDimMemberClick handler, which runs once the front end has returned its
        // model.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "frontCallEndDealDimMemberClick");
    }


    /**
     * Turns a click in the tool tree into formula tokens, or opens a function page. A tool with a
     * show string becomes tokens, cached under "formulaPojoListJsonString" for
     * frontCallEndUpdateFormulaOrFunction. A tool without one that is ALL itself, or lies one or
     * two levels below ALL, opens the page for adding a function.
     */
    public void dealToolClick(String nodeKeyString) {
        // A key with no matching ToolEnum does nothing.
        ToolEnum toolEnum = ToolEnum.getToolEnumByKey(nodeKeyString);
        if (toolEnum == null) {
            return;
        }
        if (StringUtils.isNotEmpty(toolEnum.getShowStr())) {
            List<FormulaPojo> formulaPojoList = new LinkedList<>();
            // 组合公式
            if (toolEnum.getParent() == ToolEnum.COMPUTE) {
                // 一个公式一个图标
                FormulaPojo formulaPojo = new FormulaPojo();
                // A child of COMPUTE becomes a single text token that holds the whole show string.
                formulaPojo.setValueString(toolEnum.getShowStr());
                formulaPojo.setTypeString("text");
                formulaPojoList.add(formulaPojo);
            }
            // 非组合公式
            else if (toolEnum.isShowInPage()) {
                String showStrString = toolEnum.getShowStr();
                // A show string shorter than three characters is split into one text token per
                // character, so "<=" yields "<" and "=".
                if (showStrString.length() < 3) {
                    // 图标1个,2个字符的情况,将显示多个图标
                    for (String itemString : showStrString.split("")) {
                        FormulaPojo formulaPojo = new FormulaPojo();
                        formulaPojo.setValueString(itemString);
                        formulaPojo.setTypeString("text");
                        formulaPojoList.add(formulaPojo);
                    }
                } else {
                    // 公式类似 IF(，用来做匹配获得函数
                    String newShowStrString = showStrString.replaceAll(" ", "");
                    // A longer string loses its spaces and is split at the first "(". For "IF("
                    // the function token is "IF", and "(" follows as a text token.
                    String[] newShowStrItemStringArray = newShowStrString.split("\\(", 2);

                    FormulaPojo formulaPojo = new FormulaPojo();
                    formulaPojo.setValueString(newShowStrItemStringArray[0]);

                    // Children of LOGIC are typed "logic", and children of MATH, FINANCE and
                    // DateFun are typed "other". Tools under any other parent get no type.
                    if (toolEnum.getParent() == ToolEnum.LOGIC) {
                        formulaPojo.setTypeString("logic");
                    } else if (toolEnum.getParent() == ToolEnum.MATH || toolEnum.getParent() == ToolEnum.FINANCE || toolEnum.getParent() == ToolEnum.DateFun) {
                        formulaPojo.setTypeString("other");
                    }

                    // The function token's tip text comes from the ToolEnum.
                    RuleUtils.setTipString(toolEnum, formulaPojo);

                    formulaPojoList.add(formulaPojo);

                    // 函数名后的剩余字符逐个作为文本
                    for (String itemString : newShowStrString.substring(newShowStrItemStringArray[0].length()).split("")) {
                        FormulaPojo itemFormulaPojo = new FormulaPojo();

                        itemFormulaPojo.setValueString(itemString);
                        itemFormulaPojo.setTypeString("text");
                        formulaPojoList.add(itemFormulaPojo);
                    }
                }
            }
            // The round trip starts only when the token list is not empty.
            if (CollectionUtils.isNotEmpty(formulaPojoList)) {
                this.getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(formulaPojoList));
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
            }
        }
        else if (toolEnum == ToolEnum.ALL || toolEnum.getParent() == ToolEnum.ALL ||
                (toolEnum.getParent() != null && toolEnum.getParent().getParent() == ToolEnum.ALL)) {
            // The clicked category code is cached under "functiontype" for the showFunctionNewPage
            // handler.
            String functionKey = toolEnum.getCode();
            this.getPageCache().put("functiontype", functionKey);
            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "showFunctionNewPage");
        }
    }

    @Override
    public void click(EventObject evt) {
        // Handles the button clicks registered in registerListener, keyed by the control key.
        Control control = (Control) evt.getSource();
        String keyString = control.getKey();
        switch (keyString) {

            //成员 成员范围
            case "dimmember": {
                // A blank dimension on the current range row stops here with an error that asks
                // the user to reopen the member range.
                String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                if (StringUtils.isBlank(dimensionNumberString)) {
                    throw new KDBizException(ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围", "RuleManagePlugin3_41", "epm-eb-formplugin", new Object[]{}));
                }
                // Otherwise the front end returns its model, and the dimmember case of customEvent
                // prepares the member selector.
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "dimmember");
                break;
            }

            case "searchnext": {
                // Next and previous move through the search hits in the cached account tree. The
                // cache key given here must match the key used when the tree was stored.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            }
            case "searchbefore": {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the "dimmember" field of the range entry is watched.
        String nameString = e.getProperty().getName();
        switch (nameString) {

            case "dimmember": {
                dealRangeDimMembClean(e);
                break;
            }
        }
    }


    public void dealRangeDimMembClean(PropertyChangedArgs e) {
        // Only the first change in the set is read. A null or empty new value on a row that has a
        // dimension counts as a clear, and the round trip ends in
        // dealSelectMemberReturnData(null). Setting a non-empty value does nothing here.
        Object newVal = e.getChangeSet()[0].getNewValue();
        if (newVal == null || "".equals(newVal)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String dimNum = (String) this.getModel().getValue("dimensionnum", rowIndex);
            if (dimNum != null) {
                // 清空后触发后台自保存
                RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "dealRangeDimMembClean");
            }
        }
    }

    /**
     * Handles pages this form opened, keyed by the action id given to their CloseCallBack.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {

            // 返回 F7 的成员与变量成员
            case "selectMemberOrVariable": {
                // The selector for members and period variables returns a Pair whose key says
                // which kind of item was picked.
                selectMemberOrVariable(closedCallBackEvent);
                break;
            }

            case "selectMember": {
                selectMember(closedCallBackEvent);
                break;
            }

            case "rangeDimForRuleRow": {
                // A cancelled or empty selection leaves the rule unchanged.
                ListSelectedRowCollection listSelectedRowCollection = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
                if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                    return;
                }

                new RuleRangeJsAction(this, null).rangeDimForRuleRow(listSelectedRowCollection);

                break;
            }

            case "backRangeDimMember": {
                new RuleRangeJsAction(this, null).backRangeDimMember(closedCallBackEvent);
                break;
            }

            case "functionNew": {
                dealFunctionNewBack(closedCallBackEvent);
                break;
            }

            case "functionEdit": {
                dealFunctionEditBack(closedCallBackEvent);
                break;
            }

            // 规则发布界面关闭后的回调
            case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING": {
                // The release page returns a JSON ReturnDataToParentPojo. Blank data or a blank
                // type string means nothing is done.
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
                        // 发布后重新打开规则
                        case "btn_release": {

                            LambdaUtils.run(() -> {
                                // This model was cached by the btn_release handler before it
                                // saved, so the reopened page follows the rows as they were when
                                // release was pressed.
                                ModelPojo modelPojo = CacheUtils.get(this.getPageCache(), releaseModelPojoJsonString, ModelPojo.class);

                                String paramString = returnDataToParentPojo.getParamString();
                                if (StringUtils.isBlank(paramString)) {
                                    return;
                                }

                                // Release can give a rule a new id. Each change maps an input id
                                // to an output id, and duplicate input ids would make toMap throw.
                                List<RuleReleaseChangePojo> ruleReleaseChangePojoList = JsonUtils.readValue(paramString, new TypeReference<List<RuleReleaseChangePojo>>() {
                                });
                                Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = ruleReleaseChangePojoList.stream()
                                        .collect(Collectors.toMap(item -> item.getInputRuleIdLong(), item -> item));

                                // Replaces released ids with their new ids. Rows 11 and 12 with a
                                // change from 11 to 21 give [21, 12], and distinct drops repeats
                                // when two rows map to the same id.
                                List<Long> ruleIdLongList = modelPojo.getRuleManageRowPojoList().stream().map(item -> {
                                    Long ruleIdLong = ObjUtils.getLong(item.getIdString());
                                    RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ruleIdLong);
                                    if (ruleReleaseChangePojo != null) {
                                        return ruleReleaseChangePojo.getOutputRuleIdLong();
                                    }
                                    return ruleIdLong;
                                }).distinct().collect(Collectors.toList());

                                // Ids that no longer exist are dropped. If none remain, the user
                                // gets an error and this page stays open.
                                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid").whereIn("fid", ruleIdLongList).toRowList();
                                if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                                    throw new KDBizException(ResManager.loadKDString("待打开的规则不存在", "RuleManagePlugin3_36", "epm-eb-formplugin", new Object[]{}));
                                }

                                // 打开规则插件
                                OpenRulePojo openRulePojo = new OpenRulePojo();
                                // 按原有规则顺序打开
                                List<Long> openRuleIdLongList = ebBizrulesetList.stream().map(item -> item.getIdLong())
                                        .sorted(Comparator.comparing(item -> ruleIdLongList.indexOf(item))).collect(Collectors.toList());
                                // The results are sorted by their position in ruleIdLongList, so
                                // the reopened page keeps the row order whatever order the query
                                // returns.
                                openRulePojo.setRuleIdLongList(openRuleIdLongList);
                                openRulePojo.setTypeString(OpenRulePojoTypeEnum.NORMAL.name());
                                // Opens a fresh editor in normal mode for these ids and then
                                // closes this one, whose beforeClosed releases the mutexes it
                                // holds.
                                RuleUtils.openRule(this.getView(), openRulePojo);

                                // 关闭当前界面
                                this.getView().close();
                            });
                            break;
                        }

                        // 发布并执行
                        case "btn_release_and_execute": {

                            LambdaUtils.run(() -> {
                                // Release-and-execute opens the execute-case page with the
                                // parameters returned by the release page, then closes this
                                // editor.
                                ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
                                ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);

                                // 关闭当前界面
                                this.getView().close();
                            });
                            break;
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * 函数编辑界面的回调
     */
    public void dealFunctionEditBack(ClosedCallBackEvent event) {
        // The function editor returns its function as a Base64-serialized IRuleFunction, or null
        // when nothing comes back. The function is turned into one FormulaPojo, cached under
        // "formulaPojoJsonString" and applied by the functionChangeUpdate handler after the round
        // trip.
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(this.getIModelCacheHelper(), ruleFunction);
            this.getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(functionFormulaPojo));

            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "functionChangeUpdate");
        }
    }

    /**
     * 函数新增界面的回调
     */
    public void dealFunctionNewBack(ClosedCallBackEvent event) {
        // Unlike the edit callback, a new function is cached as a one-item list under
        // "formulaPojoListJsonString", the key that tool clicks also use, so
        // frontCallEndUpdateFormulaOrFunction inserts it the same way.
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(this.getIModelCacheHelper(), ruleFunction);
            this.getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(Collections.singletonList(functionFormulaPojo)));

            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
        }
    }

    /**
     * 成员选择框
     *
     * @param event
     */
    public void selectMember(ClosedCallBackEvent event) {
        // A null return leaves everything as it is. An empty collection is passed on and clears
        // the current range field.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData != null) {
            dealSelectMemberReturnData(returnData);
        }
    }


    /**
     * 成员与变量选择框
     *
     * @param event
     */
    public void selectMemberOrVariable(ClosedCallBackEvent event) {
        // The key picks the branch: "selectMember" carries member rows and "selectPeriodVariable"
        // carries a period variable. Any other key is ignored.
        Pair<String, Object> returnData = (Pair<String, Object>) event.getReturnData();
        if (returnData == null) {
            return;
        }
        String keyString = returnData.getKey();
        if ("selectMember".equals(keyString)) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData.getValue();
            if (listSelectedRowCollection != null) {
                dealSelectMemberReturnData(listSelectedRowCollection);
            }
        } else if ("selectPeriodVariable".equals(keyString)) {
            // Period variables always belong to the BudgetPeriod dimension. A null value clears
            // the range field but still sends a FormulaMembPojo with no member.
            Object value = returnData.getValue();
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            formulaMembPojo.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
            formulaMembPojo.setDimensionNameString(SysDimensionEnum.BudgetPeriod.getChineseName());
            if (value != null) {
                ListSelectedRowCollection row = (ListSelectedRowCollection) value;
                // Only the first selected row is used. Its primary key is read as a Long, and the
                // variable's name and number come from its eb_periodvariable record.
                Long id = (Long) row.get(0).getPrimaryKeyValue();
                formulaMembPojo.setVariable(true);
                formulaMembPojo.setMemberIdString(id.toString());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_periodvariable");
                String name = dynamicObject.getString("name");
                String numberString = dynamicObject.getString("number");
                formulaMembPojo.setNumberString(numberString);
                formulaMembPojo.setNameString(name);
                //跟新分录字段
                setDimMember(name, numberString);
            } else {
                //跟新分录字段
                setDimMember(null, null);
            }

            // The pojo is handed to the entryEntityRowChangeUpdate handler through the cache, and
            // that handler runs after the front end replies.
            this.getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "entryEntityRowChangeUpdate");
        }

    }

    /**
     * Turns a member selection, or a clear when returnData is null or empty, into a
     * FormulaMembPojo for the current range row. It reads "modelPojo" and "dimensionNumberString"
     * from the page cache; the dimmember and dealRangeDimMembClean handlers store these before
     * this method runs.
     */
    public void dealSelectMemberReturnData(ListSelectedRowCollection returnData) {
        ListSelectedRow listSelectedRow = returnData != null && returnData.size() >= 1 ? returnData.get(0) : null;
        ModelPojo modelPojo = JsonUtils.readValue(this.getPageCache().get("modelPojo"), ModelPojo.class);
        String dimensionNumberString = this.getPageCache().get("dimensionNumberString");

        // The focus row of the cached model supplies the model id and the rule's dimension.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

        // 未选择成员且为规则目标维度时不处理
        if (listSelectedRow == null && dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
            // Clearing the range row that belongs to the rule's own dimension is ignored, so both
            // the field and the model stay unchanged.
            return;
        }

        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimensionNumberString);
        // The dimension name is filled in only when the dimension number is set and the model
        // cache knows that dimension.
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
            if (dimension == null) {
                return;
            }
            formulaMembPojo.setDimensionNameString(dimension.getName());
        });

        if (listSelectedRow != null) {
            formulaMembPojo.setMemberIdString(listSelectedRow.getPrimaryKeyValue().toString());
            String numberString = listSelectedRow.getNumber();
            formulaMembPojo.setNumberString(numberString);
            String name = listSelectedRow.getName();
            formulaMembPojo.setNameString(name);
            // A number that starts with "@" sets the variable flag, so "@P1" gives true and "P1"
            // gives false.
            formulaMembPojo.setVariable(StringUtils.isNotBlank(numberString) && numberString.startsWith("@"));
            //跟新分录字段
            setDimMember(name, numberString);
        } else {
            //跟新分录字段
            setDimMember(null, null);
        }

        // The entryEntityRowChangeUpdate handler picks this pojo up from the cache after the front
        // end returns its model.
        this.getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "entryEntityRowChangeUpdate");
    }

    /**
     * 为成员范围分录赋值
     */
    public void setDimMember(String name, String number) {
        // Writes the display text and the number to the current row of the range entry. A null
        // name and a null number clear both fields.
        String nameNum = formatNameAndNum(name, number);
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        // The end index of the grid's entry data bounds the row. With an end index of 3, row 3
        // gives 4 > 3 and throws, asking the user to reopen the member range.
        int sizeInt = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getEntryData().getEndIndex();
        if (rowIndex + 1 > sizeInt) {
            throw new KDBizException(ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围", "RuleManagePlugin3_41", "epm-eb-formplugin", new Object[]{}));
        }
        getModel().setValue("dimmember", nameNum, rowIndex);
        // When only a name is given, the text is set and dimmembernum receives the null number.
        if (nameNum == null) {
            getModel().setValue("dimmembernum", null, rowIndex);
        } else {
            getModel().setValue("dimmembernum", number, rowIndex);
        }
    }

    /**
     * 拼接格式: 名称(number)
     *
     * @param name   名称
     * @param number number
     */
    public String formatNameAndNum(String name, String number) {
        // Joins the parts as name(number). ("Sales", "A01") gives "Sales(A01)", (null, "A01")
        // gives "(A01)" and ("Sales", null) gives "Sales". Two nulls give null rather than "".
        StringBuilder stringBuilder = new StringBuilder();
        if (name != null) {
            stringBuilder.append(name);
        }
        if (number != null) {
            stringBuilder.append('(').append(number).append(')');
        }
        if (stringBuilder.length() == 0) {
            return null;
        }
        return stringBuilder.toString();
    }

    @Override
    public void search(SearchEnterEvent event) {
        // The search text is trimmed and lower-cased before it is matched against the cached
        // account tree.
        TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache"));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }


    /**
     * 确认框的回调事件
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles the answers to confirmations raised by this form, keyed by callback id.
        String callBackIdString = event.getCallBackId();
        switch (callBackIdString) {

            // 切换维度确认
            case "changeDimenson": {
                LambdaUtils.run(() -> {
                    // Only a Yes answer switches the dimension. Any other answer keeps the rule as
                    // it was.
                    if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        return;
                    }

                    // Reads the event arguments that the changeDimensionNumberString handler
                    // stored before it showed this confirmation.
                    JsonNode jsonNode = JsonUtils.readTree(this.getPageCache().get("customEventArgs"));

                    // 先把规则改一下,在做同步到前端
                    ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                    RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(), modelPojo);

                    String selectDimensionNumberString = jsonNode.get("selectDimensionNumberString").asText();
                    // The focus row is replaced by an empty row for the new dimension. Only the
                    // id, number, name and note are kept, so the formula and member ranges are
                    // dropped, as the confirmation warned.
                    RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(
                            ObjUtils.getLong(focusRuleManageRowPojo.getModelIdLongString()),
                            ObjUtils.getLong(focusRuleManageRowPojo.getBusinessModelIdLongString()),
                            selectDimensionNumberString
                    );
                    emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());
                    // 旧的编号与名称保留
                    emptyRuleManageRowPojo.setNumberString(focusRuleManageRowPojo.getNumberString());
                    emptyRuleManageRowPojo.setNameString(focusRuleManageRowPojo.getNameString());
                    // 备注保留
                    emptyRuleManageRowPojo.setNoteString(focusRuleManageRowPojo.getNoteString());

                    // Rows are matched by id, so only the focus row is swapped and the list keeps
                    // its order.
                    List<RuleManageRowPojo> newRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream().map(item -> {
                        if (emptyRuleManageRowPojo.getIdString().equals(item.getIdString())) {
                            return emptyRuleManageRowPojo;
                        }
                        return item;
                    }).collect(Collectors.toList());
                    modelPojo.setRuleManageRowPojoList(newRuleManageRowPojoList);

                    OpenRulePojo openRulePojo = CacheUtils.get(this.getPageCache(), OpenRulePojo.class);

                    // 初始化成员树
                    initDimMemberTree(emptyRuleManageRowPojo, this.getView(), openRulePojo.getFromNewEbFormBoolean());
                    // The member tree is rebuilt for the new dimension before the changed model
                    // goes back to the front end.
                    RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                });

                break;
            }


            // 退出确认
            case "barexit": {
                LambdaUtils.run(() -> {
                    if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        return;
                    }

                    this.getView().close();
                });

                break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * Entry point for replies from the front end. The event name is the action name given to
     * invokeCustom, and the arguments carry the front end's current ModelPojo or a JSON object
     * that holds it. Range, text and button actions are delegated to helper classes built with
     * this plugin and the arguments, and the remaining events are handled inline.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);
        String eventNameString = customEventArgs.getEventName();
        // Events with no name are ignored.
        if (StringUtils.isBlank(eventNameString)) {
            return;
        }

        switch (eventNameString) {


            //显示规则范围成员
            case "showDimForRuleRow": {
                new RuleRangeJsAction(this, customEventArgs).showDimForRuleRow();
                break;
            }
            //删除成员范围内的单个成员
            case "deleteRuleRangMember": {
                new RuleRangeJsAction(this, customEventArgs).deleteRuleRangMember();
                break;
            }
            //删除范围成员
            case "deleteRuleRangPojo": {
                new RuleRangeJsAction(this, customEventArgs).deleteRuleRangPojo();
                break;
            }
            //删除成员范围中的排除成员
            case "deleteRemoveRuleRangMember": {
                new RuleRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMember();
                break;
            }
            //删除多个指定的成员范围集合
            case "deleteRemoveRuleRangMemberPojoList": {
                new RuleRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMemberPojoList();
                break;
            }
            //显示成员范围维度
            case "showRangeDimMembForm": {
                new RuleRangeJsAction(this, customEventArgs).showRangeDimMembForm();
                break;
            }
            // 显示成员范围
            case "showMembRange": {
                new RuleTextJsAction(this, customEventArgs).showMembRange();
                break;
            }
            // 清空成员范围
            case "clearMemberRange": {
                new RuleTextJsAction(this, customEventArgs).clearMemberRange();
                break;
            }
            // 点击成员树后的回调
            case "frontCallEndDealDimMemberClick": {
                new RuleTextJsAction(this, customEventArgs).frontCallEndDealDimMemberClick();
                break;
            }

            // 更新公式区
            case "frontCallEndUpdateFormulaOrFunction": {
                new RuleTextJsAction(this, customEventArgs).frontCallEndUpdateFormulaOrFunction();
                break;
            }

            // 成员范围分录行更新
            case "entryEntityRowChangeUpdate": {
                new RuleTextJsAction(this, customEventArgs).entryEntityRowChangeUpdate();
                break;
            }

            // 打开函数新增界面
            case "showFunctionNewPage": {
                new RuleTextJsAction(this, customEventArgs).showFunctionNewPage();
                break;
            }

            // 打开函数编辑界面
            case "showFunctionEditPage": {
                new RuleTextJsAction(this, customEventArgs).showFunctionEditPage();
                break;
            }

            // 函数保存后触发的方法
            case "functionChangeUpdate": {
                new RuleTextJsAction(this, customEventArgs).functionChangeUpdate();
                break;
            }

            // 新增业务规则
            case "newrule": {
                new RuleButtonJsAction(this, customEventArgs).newRule();
                break;
            }
            // 删除业务规则
            case "delrule": {
                new RuleButtonJsAction(this, customEventArgs).delRule();
                break;
            }

            // 复制业务规则
            case "copyrule": {
                new RuleButtonJsAction(this, customEventArgs).copyRule();
                break;
            }

            // 保存
            case "saveModelPojo": {
                LambdaUtils.run(() -> {
                    // Saves through saveModelPojoByLock, which runs the save inside
                    // KdUtils.dealCustomException under the model lock.
                    ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                    saveModelPojoByLock(modelPojo);
                });

                break;
            }

            // 界面关闭
            case "barexit": {
                barexit(customEventArgs);
                break;
            }

            // 设置显示类型
            case "showtypeFunction": {
                showtypeFunction(customEventArgs);
                break;
            }

            // 模糊匹配成员
            case "fuzzyMatching": {
                fuzzyMatching(customEventArgs);
                break;
            }

            // 将模糊匹配的成员写入公式编辑器
            case "selectFuzzyMatchingMember": {
                selectFuzzyMatchingMember(customEventArgs);
                break;
            }

            case "clickRuleRangMemberPojo": {
                LambdaUtils.run(() -> {
                    // Lists the members whose custom property has the clicked value. The arguments
                    // hold the rule row, the clicked range member and its range, each keyed by its
                    // front-end name.
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                    Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                    RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
                    RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);

                    // 获取当前自定义属性值包含的主成员
                    RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();

                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

                    // 找到包含这个自定义属性的成员列表
                    Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());
                    // Members come from the view of the range dimension in the rule's business
                    // model and are matched on the property member number and the clicked value
                    // number.
                    List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong,
                            ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(),
                            ruleRangMemberPojo.getNumberString());

                    // The title reads "(range name-property name-value name)" followed by a
                    // resource text. Names A, B and C give "(A-B-C)".
                    List<String> pageTitleStringList = new LinkedList<>();
                    pageTitleStringList.add("(");
                    pageTitleStringList.add(ruleRangePojo.getNameString());
                    pageTitleStringList.add("-");
                    pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
                    pageTitleStringList.add("-");
                    pageTitleStringList.add(ruleRangMemberPojo.getNameString());
                    pageTitleStringList.add(")");

                    // When there are no members, only a tip with the title and an empty-result
                    // text is shown, and no dialog opens.
                    if (CollectionUtils.isEmpty(memberList)) {
                        pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空", "RuleManagePlugin3_5", "epm-eb-formplugin", new Object[]{}));
                        this.getView().showTipNotification(String.join("", pageTitleStringList));
                        return;
                    }

                    DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                    pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin", new Object[]{}));
                    dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));

                    // Two columns, number and then name, in insertion order. Each member becomes
                    // one row.
                    Map<String, String> headerMap = new LinkedHashMap<>(16);
                    headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin", new Object[]{}));
                    headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin", new Object[]{}));
                    dynamicEntryEntityPojo.setHeaderMap(headerMap);
                    List<Map<String, String>> rowMapList = new LinkedList<>();
                    dynamicEntryEntityPojo.setRowMapList(rowMapList);

                    for (Member member : memberList) {
                        Map<String, String> rowMap = new LinkedHashMap<>(2);
                        rowMap.put("number", member.getNumber());
                        rowMap.put("name", member.getName());

                        rowMapList.add(rowMap);
                    }
                    // The dialog is a plain list with only a close button.
                    dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);

                    //打开动态实体
                    DynamicEntryEntityUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, null);
                });
                break;
            }

            case "clickRuleManageRowPojo": {
                LambdaUtils.run(() -> {
                    // Runs when a rule row is clicked on the front end. It records the row as the
                    // focus and rebuilds the member tree only when the row's dimension differs
                    // from the one last stored under "dimension_member_tree_key".
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
                    RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                    RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
                    // An id that is not in the model leaves everything as it is.
                    if (focusRuleManageRowPojo == null) {
                        return;
                    }
                    // 缓存焦点行
                    BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(focusRuleManageRowPojo.getIdString(), focusRuleManageRowPojo.getNumberString(), this.getPageCache());
                    String dimensionMemberTreeKeyString = CacheUtils.get(this.getPageCache(), "dimension_member_tree_key");
                    // afterCreateNewData does not set this key, so the first row click rebuilds
                    // the tree even for the same dimension. Later clicks within one dimension keep
                    // the tree.
                    if (focusRuleManageRowPojo.getDimensionNumberString().equals(dimensionMemberTreeKeyString)) {
                        return;
                    }
                    OpenRulePojo openRulePojo = CacheUtils.get(this.getPageCache(), OpenRulePojo.class);
                    // 维度变化时重新构建成员树
                    initDimMemberTree(focusRuleManageRowPojo, this.getView(), openRulePojo.getFromNewEbFormBoolean());
                    CacheUtils.put(this.getPageCache(), "dimension_member_tree_key", focusRuleManageRowPojo.getDimensionNumberString());
                });

                break;
            }

            // 打开成员选择 F7
            case "selectMember": {
                LambdaUtils.run(() -> {
                    // The dimension was put in the cache by the dimmember handler before this
                    // round trip.
                    String dimensionNumberString = this.getPageCache().get("dimensionNumberString");
                    ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

                    Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                    Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());

                    // A single-select member selector for that dimension, which returns
                    // ListSelectedRow values and is tied to the rule's business model.
                    MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong, NewF7Utils.getDimension(modelIdLong, dimensionNumberString), ListSelectedRow.class.getName());
                    f7Param.setBusModelId(businessModelIdLong);

                    // 科目维度按业务模型的数据集过滤
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                        // Account members are limited to the business model's datasets. When the
                        // rule's own dimension is not Account, only the datasets that also contain
                        // that dimension are kept, so {1, 2, 3} and {2, 3, 4} give {2, 3}.
                        List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelIdLong);

                        // 规则维度不是科目维度时,与规则维度所在的数据集取交集
                        if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                            Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                            Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                            f7Param.setDatasetIds(new ArrayList<>(CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet)));
                        } else {
                            f7Param.setDatasetIds(dataSetIdLongList);
                        }
                    } else {
                        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                            // Metric members are limited to the datatype codes listed here.
                            f7Param.addCustomFilter(new QFilter("datatype", "in", Lists.newArrayList("1", "2", "3", "5", "6", "4")));
                        }

                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            // The period dimension also lists period variables, using variable
                            // type 1 as the line's own note says.
                            f7Param.setShowVariable(true);// 期间需要获取期间变量
                            f7Param.setVariableType(1);//期间变量
                        }
                        // Other dimensions use the view bound to the business model, and a missing
                        // view falls back to 0.
                        Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                        Long viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                        if (viewIdLong == null) {
                            viewIdLong = 0L;
                        }
                        f7Param.setViewId(viewIdLong);
                    }
                    // Permission checks are switched off for this selector.
                    f7Param.setVerifyPermission(false);
                    // Closing the selector calls closedCallBack with the action id "selectMember",
                    // which runs selectMember().
                    NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "selectMember"));

                    // 把前端显示的参数缓存了, 给回调方法取用
                    this.getPageCache().put("selectMember", JsonUtils.getMapString("dimensionNumberString", dimensionNumberString, "modelPojo", modelPojo));
                });


                break;
            }

            // 点击分录成员
            case "dimmember": {
                LambdaUtils.run(() -> {
                    // 获取当前分录行对应的维度
                    String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                    // Without a dimension on the current row it returns silently, whereas the
                    // click handler raises an error in the same case.
                    if (StringUtils.isBlank(dimensionNumberString)) {
                        return;
                    }

                    // The model and the dimension are cached for dealSelectMemberReturnData. The
                    // next round trip reaches the selectMember case, which opens the selector.
                    ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                    this.getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                    this.getPageCache().put("dimensionNumberString", dimensionNumberString);
                    RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "selectMember");
                });

                break;
            }

            // 清空范围成员
            case "dealRangeDimMembClean": {
                LambdaUtils.run(() -> {
                    // 获取当前分录行对应的维度
                    String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                    if (StringUtils.isBlank(dimensionNumberString)) {
                        return;
                    }


                    ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                    this.getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                    this.getPageCache().put("dimensionNumberString", dimensionNumberString);

                    // Passing null clears the current range row, using the model and dimension
                    // just cached.
                    dealSelectMemberReturnData(null);


                });
                break;
            }

            // 切换规则维度
            case "changeDimensionNumberString": {
                LambdaUtils.run(() -> {
                    JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                    ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
                    RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                    RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(), modelPojo);
                    String selectDimensionNumberString = jsonNode.get("selectDimensionNumberString").asText();
                    // Choosing the rule's current dimension again does nothing.
                    if (focusRuleManageRowPojo.getDimensionNumberString().equals(selectDimensionNumberString)) {
                        return;
                    }

                    // The raw arguments are kept for the changeDimenson case of confirmCallBack,
                    // which rebuilds the row only after a Yes answer.
                    this.getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                    this.getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式，是否继续？", "RuleManagePlugin2_89", "epm-eb-formplugin", new Object[]{}),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeDimenson", this));
                });

                break;
            }

            // 按下发布事件
            case "btn_release": {
                LambdaUtils.run(() -> {

                    ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                    RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    if (focusRuleManageRowPojo == null) {
                        return;
                    }

                    // A focus row that is already enabled gets a tip and is not released again.
                    if (Boolean.TRUE.equals(focusRuleManageRowPojo.getEnableBoolean())) {
                        this.getView().showTipNotification(ResManager.loadKDString("该业务规则已是发布状态", "RuleManagePlugin3_10", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }

                    // 缓存当前的 modelPojo,发布界面关闭后使用
                    CacheUtils.put(this.getPageCache(), releaseModelPojoJsonString, modelPojo);

                    // 先保存,保存成功后打开规则发布界面
                    if (saveModelPojoByLock(modelPojo)) {
                        // The release page opens only when the save succeeds. Its close comes back
                        // through closedCallBack with the release action id and uses the model
                        // cached just above.
                        RuleReleaseUtils.openRuleReleasePlugin(this.getView(), Lists.newArrayList(ObjUtils.getLong(focusRuleManageRowPojo.getIdString())), new CloseCallBack(this,
                                "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                    }
                });

                break;
            }

            // 按下取消发布
            case "btn_cancel_release": {
                LambdaUtils.run(() -> {
                    // Uses the same lock key as saveModelPojoByLock, so cancelling a release and
                    // saving share one lock per model.
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                        ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

                        // 未保存过的规则不能取消发布
                        if (StringUtils.isBlank(focusRuleManageRowPojo.getNumberString())) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先保存该规则", "RuleManagePlugin3_37", "epm-eb-formplugin", new Object[]{}));
                            return;
                        }

                        // The release is cancelled in storage and logged. The row is then marked
                        // as disabled and editable again, and the updated model is sent to the
                        // front end.
                        RuleUtils.cancelRelease(Lists.newArrayList(ObjUtils.getLong(focusRuleManageRowPojo.getIdString())));
                        writeLog(ResManager.loadKDString("取消发布", "RuleReleasePlugin_15", "epm-eb-formplugin", new Object[]{}),
                                ResManager.loadKDString("取消发布成功", "RuleReleasePlugin_16", "epm-eb-formplugin", new Object[]{}));
                        focusRuleManageRowPojo.setEnableBoolean(false);
                        focusRuleManageRowPojo.setReadOnlyBoolean(false);

                        this.getView().showTipNotification(ResManager.loadKDString("取消发布成功", "RuleManagePlugin3_23", "epm-eb-formplugin", new Object[]{}));
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                    });
                });
                break;
            }

            // 编辑规则
            case "btn_edit_rule": {
                LambdaUtils.run(() -> {

                    // Opens the focused rule in a new edit-mode page once it has been saved. A row
                    // without a number gets a tip instead, and this page stays open in either
                    // case.
                    ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                    RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                    if (focusRuleManageRowPojo == null) {
                        return;
                    }
                    if (StringUtils.isBlank(focusRuleManageRowPojo.getNumberString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先保存该规则", "RuleManagePlugin3_37", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.singleRuleIdLong(ObjUtils.getLong(focusRuleManageRowPojo.getIdString()));
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
                    RuleUtils.openRule(this.getView(), openRulePojo);

                });
                break;
            }

            default: {
                break;
            }
        }
    }

    public String getEntryEntityCurrentDimensionNumber() {
        // Reads the dimension number of the current row of the range entry, or returns null when
        // there is no row entity at that index.
        int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("dimmembentity");
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
        if (dynamicObject == null) {
            return null;
        }

        return dynamicObject.getString("dimensionnum");
    }

    /**
     * 将模糊匹配选中的成员写入公式
     *
     * @param customEventArgs
     */
    public void selectFuzzyMatchingMember(CustomEventArgs customEventArgs) {
        // Replaces the text typed after the last compute node with the member picked from the
        // fuzzy-match list. The popup data is cleared first, and every path past the model check
        // ends in the finally block that sends the model back, so the popup closes even when a
        // check returns early.
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        // 获取参数
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        try {
            modelPojo.setFuzzyMatchingPojo(null);

            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
            if (fuzzyMatchingMemberPojo == null) {
                return;
            }

            // 获取到焦点行
            RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
            if (ruleManageRowPojo == null) {
                return;
            }

            // 找到公式起始位置
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            // The last compute node is the token before the typed text, and the next node is the
            // token after it. Both are found by uuid.
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();

            // 没有下个节点就用长度兜底
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // Without a next node, the last token stands in for it and is dropped later, so
                // every token after the compute node is replaced.
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }

            // If either anchor is missing, or the first lies after the second, the formula is left
            // unchanged.
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }

            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()),
                    ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());
            // The picked member is looked up by its number in the rule dimension's view for this
            // business model.
            Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewIdLong, fuzzyMatchingMemberPojo.getNumberString());

            FormulaPojo newFormulaPojo = new FormulaPojo();
            newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            // Clicking the new token calls showMembRange on the front end.
            newFormulaPojo.setCallbackMethodNameString("showMembRange");
            newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            newFormulaPojo.setValueString(member.getName());
            newFormulaPojo.setNumberString(member.getNumber());
            newFormulaPojo.setTypeString("member");

            List<FormulaPojo> newFormulaPojoList = new LinkedList<>();
            // Keeps the tokens up to and including the compute node, inserts the new member right
            // after it, drops the typed tokens in between and keeps the rest. [m0, "Sa", "l", n3]
            // with anchors 0 and 3 becomes [m0, new, n3].
            for (int i = 0; i < formulaPojoList.size(); i++) {
                // 保留匹配文本前后的节点,并在其后插入新成员
                if (i <= lastComputeFormulaPojoIndexInteger || i >= nextNodeFormulaPojoIndexInteger) {
                    // With no next node, the fallback last token is skipped, so [m0, "Sa", "l"]
                    // becomes [m0, new].
                    if ((StringUtils.isBlank(nextNodeUuidString)) && (i == nextNodeFormulaPojoIndexInteger)) {
                        continue;
                    }
                    newFormulaPojoList.add(formulaPojoList.get(i));

                    if (i == lastComputeFormulaPojoIndexInteger) {
                        newFormulaPojoList.add(newFormulaPojo);
                    }
                }
            }
            // 去除空文本
            newFormulaPojoList = newFormulaPojoList.stream().filter(formulaPojo -> {
                // Null entries and blank text tokens are removed from the new formula.
                if (formulaPojo == null) {
                    return false;
                }

                if ("text".equals(formulaPojo.getTypeString())) {
                    return StringUtils.isNotBlank(formulaPojo.getValueString());
                }

                return true;
            }).collect(Collectors.toList());


            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
        } finally {
            // 将 modelPojo 传回给前端
            RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
        }
    }

    /**
     * 按当前输入的文本模糊匹配维度成员
     *
     * @param customEventArgs
     */
    public void fuzzyMatching(CustomEventArgs customEventArgs) {
        // Finds the members that match the text typed after the last compute node and sends them
        // to the front end as a fuzzy-match popup placed at the selection.
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        // 获取参数,并负责模糊匹配的值的获取
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }

        // 获取到焦点行
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }

        // The popup needs the client height and the top and left of the selection. Without them no
        // popup is built and the model is not sent back.
        SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
        // 选区位置不完整时不处理
        if (selectionPojo == null || selectionPojo.getClientHeightInteger() == null
                || selectionPojo.getActualTopInteger() == null || selectionPojo.getActualLeftInteger() == null) {
            return;
        }

        try {
            FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
            fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            // The popup is made visible before the matching checks, so an early return still sends
            // a visible popup with no members.
            fuzzyMatchingPojo.setShowBoolean(true);
            fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
            // 设置模糊匹配
            modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);

            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }

            // 找到公式起始位置
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }

            String nextNodeUuidString = modelPojo.getNextNodeUuidString();

            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;

            // 没有下个节点就用长度兜底
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }

            // If either anchor is missing, or the first lies after the second, the popup stays
            // empty.
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }

            List<FormulaPojo> fuzzyMatchingFormulaPojoList;
            // 将 formulaPojoList 的索引为 lastComputeFormulaPojoIndexInteger 的右边的连续文本都取出来备用
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // The typed text is the run of tokens after the compute node, up to the next node
                // or to the end. For [m0, "S", "a", n3] that run is "S" and "a".
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, formulaPojoList.size());
            } else {
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, nextNodeFormulaPojoIndexInteger);
            }

            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }

            // Only non-blank text tokens count, and their values are joined, so "S" and "a" give
            // "Sa".
            fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream()
                    .filter(formulaPojo -> {
                        if (formulaPojo == null) {
                            return false;
                        }

                        if (!"text".equals(formulaPojo.getTypeString())) {
                            return false;
                        }

                        return StringUtils.isNotBlank(formulaPojo.getValueString());
                    }).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }

            String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString).collect(Collectors.joining(""));
            if (StringUtils.isBlank(fuzzyMatchingString)) {
                return;
            }

            Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = BusinessModelServiceHelper.getInstance().getViewId(bizModelIdLong,
                    ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());

            // The candidates are all members of the rule's dimension in its business-model view.
            List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());
            List<Long> dataSetIdLongList = null;

            // 科目维度需按业务模型的数据集过滤
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            }

            List<Member> matchMemberList = new LinkedList<>();
            for (Member member : memberList) {
                // 科目必须属于数据集
                if (dataSetIdLongList != null && (!dataSetIdLongList.contains(member.getDatasetId()))) {
                    // Account members outside the business model's datasets are skipped.
                    continue;
                }

                // 编码或名称包含匹配文本
                if (member.getNumber().contains(fuzzyMatchingString) || member.getName().contains(fuzzyMatchingString)) {
                    // Matching is a case-sensitive substring test on the number or the name, so
                    // "Sa" matches "Sales" but not "sales".
                    matchMemberList.add(member);
                }
            }

            // 如果是指标维度,需要取特殊过滤
            if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                // For the Metric dimension, only members whose datatype property equals the index
                // of CURRENCY, NONMONETARY or RATE are kept.
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                        .map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
                matchMemberList = matchMemberList.stream().filter(member -> {
                    Map<String, String> propertieMap = member.getProperties();
                    return MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
                }).collect(Collectors.toList());
            }

            if (CollectionUtils.isEmpty(matchMemberList)) {
                return;
            }

            // Results keep the member order, and the first result is marked as the default
            // selection.
            List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new LinkedList<>();
            for (Member member : matchMemberList) {
                FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
                fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
                fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
                fuzzyMatchingMemberPojo.setNameString(member.getName());
            }
            // 设置默认选中行
            fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
            // 设置模糊匹配结果
            fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
        } finally {
            // 将 modelPojo 传回给前端
            RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
        }
    }

    /**
     * 退出前判断数据是否已经保存过
     *
     * @param customEventArgs
     */
    public void barexit(CustomEventArgs customEventArgs) {
        // 如果已经保存过,直接退出
        if (CacheUtils.getBoolean(this.getPageCache(), "savedBoolean")) {
            // Closes at once when savedBoolean is true, which saveModelPojo sets after a
            // successful save.
            this.getView().close();
            return;
        }

        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
        Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
        // Otherwise a version of 2 or more asks for confirmation with callback "barexit", and a
        // missing or lower version closes straight away.
        if (versionLong != null && versionLong >= 2L) {
            this.getView().showConfirm(ResManager.loadKDString("数据未保存，是否退出？", "RuleManagePlugin2_72", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("barexit", this));
            return;
        }
        this.getView().close();
        return;
    }

    /**
     * 设置显示类型
     *
     * @param customEventArgs
     */
    public void showtypeFunction(CustomEventArgs customEventArgs) {
        // 获取规则显示状态并判空
        Object showTypeEnumValueObject = this.getModel().getValue("showtype");
        // Applies the show type chosen in itemClick. The "showtype" value must be a String equal
        // to the value of one ShowTypeEnum, or nothing happens and no update is sent.
        if (showTypeEnumValueObject == null) {
            return;
        } else {
            if (!(showTypeEnumValueObject instanceof String)) {
                return;
            }
        }

        // 获取传递来的参数
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }

        String showTypeEnumValueString = (String) showTypeEnumValueObject;
        ShowTypeEnum targetShowTypeEnum = null;
        for (ShowTypeEnum showTypeEnum : ShowTypeEnum.values()) {
            if (showTypeEnum.getValue().equals(showTypeEnumValueString)) {
                targetShowTypeEnum = showTypeEnum;
                break;
            }
        }
        if (targetShowTypeEnum == null) {
            return;
        }

        // 设置显示类型
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        RuleManagePojo ruleManagePojo = modelPojo.getRuleManagePojo();
        if (ruleManagePojo == null) {
            ruleManagePojo = new RuleManagePojo();
            modelPojo.setRuleManagePojo(ruleManagePojo);
        }
        // The enum name, not its value, is stored on the RuleManagePojo, which is created when the
        // model has none.
        ruleManagePojo.setShowtypeString(targetShowTypeEnum.name());

        // 将 modelPojo 传回给前端
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 业务规则保存方法入口
     *
     * @param modelPojo
     */
    public void saveModelPojo(ModelPojo modelPojo) {
        // Saves the model sent by the front end. When every row is read-only nothing is written,
        // but success is still shown.
        List<RuleManageRowPojo> notReadOnlyRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream().filter(item ->
                !Boolean.TRUE.equals(item.getReadOnlyBoolean())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notReadOnlyRuleManageRowPojoList)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleManagePlugin2_75", "epm-eb-formplugin", new Object[]{}));
            return;
        }

        // 如果没有编号生成编号
        LambdaUtils.run(() -> {
            // Numbers are generated only for blank-number rows whose formula starts with a member
            // token. Other unnumbered rows stay blank, and cancel release and edit refuse such
            // rows.
            List<RuleManageRowPojo> blankNumberRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream().filter(item -> StringUtils.isBlank(item.getNumberString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(blankNumberRuleManageRowPojoList)) {
                return;
            }

            // 仅针对公式以成员开头的规则
            for (RuleManageRowPojo ruleManageRowPojo : blankNumberRuleManageRowPojoList) {
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    continue;
                }

                FormulaPojo formulaPojo = formulaPojoList.get(0);
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }

                ruleManageRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleManageRowPojo));
            }
        });

        // 规则审计
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        // The snapshot is taken after numbering and before the save, and the snapshot is what gets
        // sent back, so changes the save makes to modelPojo itself are not part of the reply.
        ModelPojo deepCloneModelPojo = JsonUtils.deepClone(modelPojo);
        ruleAuditPojo.setModelPojo(modelPojo);
        // 保存规则
        new RuleManageSaveOp(this).saveRuleAuditPojo(ruleAuditPojo);

        // After the save, the enlargement flags are recomputed for every row in the snapshot and
        // cleared on rows that are no longer enlarged.
        LambdaUtils.run(() -> {
            RuleManageRowPojo firstRuleManageRowPojo = deepCloneModelPojo.getRuleManageRowPojoList().get(0);
            Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());
            Set<Long> ruleIdLongSet = deepCloneModelPojo.getRuleManageRowPojoList().stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
            // Queries with the snapshot's ids and the first row's business model, in the same way
            // afterCreateNewData checks saved rules.
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(businessModelIdLong, null, ruleIdLongSet);
            if (CollectionUtils.isEmpty(ruleDtoList)) {
                return;
            }

            Map<String, RuleEnlargePojo> ruleEnlargePojoMap = ruleDtoList.stream().map(item -> RuleUtils.getRuleEnlargePojo(item)).filter(Objects::nonNull)
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getRuleIdLong()), item -> item));
            if (MapUtils.isEmpty(ruleEnlargePojoMap)) {

                for (RuleManageRowPojo ruleManageRowPojo : deepCloneModelPojo.getRuleManageRowPojoList()) {
                    ruleManageRowPojo.setExpandBoolean(false);
                    ruleManageRowPojo.setExpandTipString(null);
                }

                return;
            }

            // 设置数据是否放大
            for (RuleManageRowPojo ruleManageRowPojo : deepCloneModelPojo.getRuleManageRowPojoList()) {
                RuleEnlargePojo ruleEnlargePojo = ruleEnlargePojoMap.get(ruleManageRowPojo.getIdString());
                if (ruleEnlargePojo == null) {
                    ruleManageRowPojo.setExpandBoolean(false);
                    ruleManageRowPojo.setExpandTipString(null);
                    continue;
                }

                ruleManageRowPojo.setExpandBoolean(true);
                ruleManageRowPojo.setExpandTipString(ResManager.loadResFormat("%1规则数据放大，放大维度为：%2,放大倍数为:%3",
                        "RuleErrorInfo_27", "epm-eb-formplugin",
                        new Object[]{ruleManageRowPojo.getNumberString(), ruleEnlargePojo.getDimensionNumberStringSet(),
                                ruleEnlargePojo.getMagnificationTimesBigInteger().toString()}));
            }

        });

        // 保存开关
        CacheUtils.setBoolean(this.getPageCache(), "savedBoolean", true);
        // 将 modelPojo 传回给前端
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", deepCloneModelPojo, null);
    }

    /**
     * 业务规则保存方法,带锁
     */
    public boolean saveModelPojoByLock(ModelPojo modelPojo) {
        // Saves under a lock named after this class and the model id, inside
        // KdUtils.dealCustomException. It returns true only when that call returns TRUE, so a save
        // that does not complete gives false, and btn_release then does not open the release page.
        Boolean resultBoolean = KdUtils.dealCustomException(this.getView(), () -> {
            LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + getModelId(), () -> {
                saveModelPojo(modelPojo);
            });

            return true;
        });

        return Boolean.TRUE.equals(resultBoolean);
    }

    /**
     * 获取自定义控件
     */
    public CustomControl getCustomControl() {
        // The front-end control that every invokeCustom call goes through.
        return (CustomControl) this.getView().getControl(customControlKey);
    }

    @Override
    public Long getModelId() {
        // Needs the RuleCachePojo that afterCreateNewData caches, and the lock keys are built from
        // this id.
        return CacheUtils.get(this.getPageCache(), RuleCachePojo.class).getModelIdLong();
    }

    public Long getBizCtrlRangeId() {
        // The business model id that was cached when the page was created.
        return CacheUtils.get(this.getPageCache(), RuleCachePojo.class).getBusinessModelIdLong();
    }

    /**
     * On close, releases the rule mutexes this page registered. Pages that registered none, and
     * read-only pages, release nothing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 关闭界面时移除本界面设置的规则互斥缓存
        RuleCachePojo ruleCachePojo = CacheUtils.get(this.getPageCache(), RuleCachePojo.class);
        if (ruleCachePojo == null || CollectionUtils.isEmpty(ruleCachePojo.getMutexRuleIdLongSet())) {
            return;
        }

        OpenRulePojo openRulePojo = CacheUtils.get(this.getPageCache(), OpenRulePojo.class);
        if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
            return;
        }

        // 如果能执行,表示已经缓存了规则互斥缓存,取消互斥缓存
        RuleUtils.removeRuleMutexPojoList(ruleCachePojo.getModelIdLong(), Lists.newArrayList(ruleCachePojo.getMutexRuleIdLongSet()));
    }
}
