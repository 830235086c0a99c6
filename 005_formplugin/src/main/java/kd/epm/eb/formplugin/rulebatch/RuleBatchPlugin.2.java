package kd.epm.eb.formplugin.rulebatch;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.ImportUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RuleBatchPlugin extends AbstractListPlugin  implements RowClickEventListener, CommonMethod, BeforeF7SelectListener,
        SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    /**
     * Builds the tool tree breadth-first from ToolEnum. The root id is "", so top-level tools are
     * those whose parent key is "". The loop ends only if no tool is its own ancestor.
     */
    public void initToolTree() {
        TreeNode rootNode = new TreeNode(null, "", "root");
        rootNode.setIsOpened(true);
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(rootNode);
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
        TreeView toolTree = this.getControl("tooltree");
        toolTree.addNode(rootNode);
    }


    /**
     * 初始化维度成员树
     */
    public static void initDimMemberTree(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo templateRuleManageRowPojo,
                                         IFormView formView, Boolean fromNewEbFormBoolean) {
        TreeNode rootNode = new TreeNode(null, "", "root");

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(templateRuleManageRowPojo.getModelIdLongString()));

        Dimension dimension = modelCacheHelper.getDimension(templateRuleManageRowPojo.getDimensionNumberString());

        Long businessModelIdLong = ObjUtils.getLong(templateRuleManageRowPojo.getBusinessModelIdLongString());

        // The view comes from the template's business model and decides which member hierarchy the
        // root member is read from.
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(businessModelIdLong, dimension.getNumber());

        Member rootMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, dimension.getNumber());

        // The account dimension is grouped under one node per dataset. Any other dimension hangs
        // as a single subtree under the root.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            buildAccountTree(ruleBatchPlanPojo, templateRuleManageRowPojo, rootNode, ruleBatchPlanPojo.getBusinessModelIdLong(), rootMember, fromNewEbFormBoolean);

        }else{
            TreeNode childNode = buildTreeNode(rootMember, rootNode.getId());
            rootNode.addChild(childNode);
        }

        rootNode.setIsOpened(true);
        TreeView accountTree = formView.getControl("accounttree");
        // Clears the previous tree so a repeated init does not stack a second root.
        accountTree.deleteAllNodes();

        // Only the AuditTrail dimension with a "BudgetOccupation" child is filtered. The filter
        // runs before addNode, so the control receives the filtered tree.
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
            TreeNodeUtils.filter(rootNode, Sets.newHashSet(ObjUtils.getString(budgetOccupationMember.getId())));
        });

        accountTree.addNode(rootNode);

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

        // Only direct children of the account root are grouped by dataset; their subtrees come
        // from buildTreeNode.
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                // Account children whose dataset is not attached to this business model are left
                // out of the tree.
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }

                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);

                // 保存数据集下成员最小序号
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());

                // The first member of a dataset is always stored; later ones only replace it with
                // a strictly smaller seq.
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }
                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());

            }

        }

        // The map stays empty when the business model id is null or 0, when the root account has
        // no children, or when no child belongs to the model's datasets. All of these end in this
        // error.
        if(MapUtils.isEmpty(dataSetMemberMap)) {
            throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin", new Object[0]));

        }

        //数据源公式里面第一个行的成员所在数据集id
        Set<Long> datasetIdLongSet = LambdaUtils.get(()->{
            // Falls back to the plan's own dataset unless the first formula item is a member. That
            // member's account must also sit in the plan's dataset; only then are all datasets of
            // the business model shown.
            if(CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }

            FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
            if(!"member".equals(formulaPojo.getTypeString())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());

            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), formulaPojo.getNumberString());

            if(!ruleBatchPlanPojo.getDatasetIdLong().equals(accountMember.getDatasetId())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }

            // Returns the map's key set itself. It is only read by the query below.
            return dataSetMemberMap.keySet();
        });

        List<EbDataset> ebDatasetList = OrmBuilder.clazz(EbDataset.class)
                .field("fid", "fname", "fnumber")
                .whereIn("fid", datasetIdLongSet).toRowList();
        // If none of the ids match a stored dataset, the root is left without dataset nodes.
        if (CollectionUtils.isEmpty(ebDatasetList)) {
            return;
        }
        // Sorting by id keeps the order of dataset nodes stable between loads.
        ebDatasetList = ebDatasetList.stream()
                .sorted(Comparator.comparing(item -> item.getIdLong()))
                .collect(Collectors.toList());

        //来自新版分析表单时，数据集节点显示科目维度的编码和名称
        String rootNodeTextString = LambdaUtils.get(()->{
            // With the flag set, every dataset node shows the same account-dimension text instead
            // of the dataset name.
            if(BooleanUtils.isTrue(fromNewEbFormBoolean)){
                return SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName();
            }
            return null;

        });

        for (EbDataset ebDataset : ebDatasetList) {
            // Dataset nodes get the id "<datasetId>_D", so dealDimMemberClick can tell them apart
            // from member nodes, whose ids are plain member ids.
            TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), ebDataset.getIdLong()+ "_D", rootNodeTextString == null ? ebDataset.getNameString() : rootNodeTextString);
            dataSetTreeNode.setIsOpened(true);
            rootTreeNode.addChild(dataSetTreeNode);

            List<Member> memberList = dataSetMemberMap.get(ebDataset.getIdLong());

            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }
            // Children are added in ascending seq order. The sort collects into a new list, so the
            // member's own child list is untouched.
            memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
            for (Member member : memberList) {
                dataSetTreeNode.addChild(buildTreeNode(member, ebDataset.getIdLong().toString()));
            }
        }

    }


    /**
     * Recursive; the depth equals the depth of the member hierarchy. Each child node takes its
     * parent's node id, which is the parent member id.
     */
    public static TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        //构建下级
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()), parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();
        if(CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for(Member member : memberList) {
            TreeNode memberNode = buildTreeNode(member, treeNode.getId());
            treeNode.addChild(memberNode);
        }

        return treeNode;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();

        // 工具栏按钮
        switch (itemKeyString){
            case "barsave": {
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "saveModelPojo");
                break;
            }
            case "barexit": {
                getView().close();
                break;
            }
            case "btn_shownumber":
            case "btn_showname":
            case "btn_shownumname":
            case "btn_showall": {
                LambdaUtils.run(()->{
                    // Turns the item key into a ShowTypeEnum constant name. For example,
                    // "btn_shownumname" becomes "NUMNAME". Any key added to this group must map to
                    // an existing constant, or valueOf throws IllegalArgumentException.
                    String shonTypeNameString = itemKeyString.replaceAll("btn_show", "").toUpperCase();

                    ShowTypeEnum showTypeEnum = ShowTypeEnum.valueOf(shonTypeNameString);
                    // Read-modify-write on the page cache. The updated context must be put back,
                    // or the new show type is lost on the next request.
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                    ruleBatchPageContextPojo.setShowTypeEnumNameString(showTypeEnum.name());
                    CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                    // Updates the button metadata first, then asks the front end to redraw with
                    // the cached show type.
                    this.getView().updateControlMetadata("btn_showtype", RuleUtils.getParamMap(showTypeEnum));

                    // 刷新表格和表单的显示
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showtypeFunction");
                });
                break;
            }
            case "build_table": {
                LambdaUtils.run(()->{
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Building the form is refused while any batch rule of this plan is released.
                    List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                    if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                        getView().showErrorNotification(ResManager.loadKDString("存在已发布的批量规则，不允许构建表单，请先取消发布对应的规则", "RuleBatchPlugin_57", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "build_table");
                });
                break;
            }
            case "btn_rule_batch_release":
            case "btn_batch_cancel_release":
            case "btn_rule_batch_copy_rule":
            case "btn_rule_batch_deleterule":
            case "btn_rule_batch_add_rule": {
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // Every action in this group first requires the batch plan to be created.
                    RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    String commonComponentIdString = CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", getView().getPageId());
                    // These scripts run in the browser and pass the values of the checked row
                    // boxes, plus the component's width and height, back with the call.
                    evalStringList.add(StrUtils.format("argMap.set('{}', CommonUtils.getLambdaArray($(\"#{} input[type='checkbox']:checked\"), function(item) {return item.value}))", "select_row_array", commonComponentIdString));
                    evalStringList.add(StrUtils.format("argMap.set('{}', $('#{}').width())", "width", commonComponentIdString));
                    evalStringList.add(StrUtils.format("argMap.set('{}', $('#{}').height())", "height", commonComponentIdString));
                    evalPojo.setEvalStringList(evalStringList);
                    commonComponentModelPojo.setEvalPojo(evalPojo);
                    // The clicked item key is passed as the callback name, so the front end knows
                    // which action to finish.
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "saveModelPojo", commonComponentModelPojo, itemKeyString);
                });
                break;
            }
            case "btn_rule_batch_import": {
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                    ImportPojo importPojo = new ImportPojo();
                    importPojo.setSupportFileTypeStringSet(Sets.newHashSet("xlsx"));
                    // Exactly one .xlsx file is accepted. The plan goes to the check class as
                    // JSON.
                    importPojo.setMaximumQuantityInteger(1);
                    importPojo.setSupportDownloadTemplateBoolean(true);
                    importPojo.setCheckClassNameString(RuleBatchImportCheckFunction.class.getName());
                    importPojo.setCheckParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                    // The callback key matches the item key, so the close handler can recognise
                    // the import dialog.
                    ImportUtils.open(getView(), importPojo, new CloseCallBack(this, "btn_rule_batch_import"));
                });
                break;
            }
            case "btn_rule_batch_export": {
                LambdaUtils.run(() -> {
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                    XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, true));
                    // The file name carries the current date string.
                    WriteExcelUtil.downFile(getView(), xssfWorkbook, ResManager.loadResFormat("批量规则_%1.xlsx", "RuleBatchPlugin_13", "epm-eb-formplugin", new Object[]{StrUtils.getDataString()}));
                });
                break;
            }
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


    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String nodeKeyString = (String) treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        // Only "accounttree" is a member tree; a click in any other tree is handled as a tool
        // click.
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
            // The raw node id is cached under "memberIdLongString" before the custom control is
            // invoked. Blank ids are ignored as well.
            getPageCache().put("memberIdLongString", clickNodeIdString);
            //获取规则
            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "frontCallEndDealDimMemberClick");
        }
    }

}
