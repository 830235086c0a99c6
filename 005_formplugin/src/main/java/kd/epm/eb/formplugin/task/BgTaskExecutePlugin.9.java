package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("unchecked")
public class BgTaskExecutePlugin extends AbstractListPlugin
		implements BeforeF7SelectListener,EBPermission, BgTaskExecuteConstant, HyperLinkClickListener
		, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener
		, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);
    /**
     * 4个状态tab按钮的id
     */
    private static final String[] STATUSPANEL_CONTROL_KEYS = new String[]{"submittedpanel", "notsubmittedpanel", "allpanel", "overduepanel"};

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
		switch (key) {
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.LEFT));
                afterSearchTree();
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.RIGHT));
                afterSearchTree();
                break;
            case "expand_all":
                spreadAll();
                break;
            case "shrink_all":
                collapseAll();
                break;
            case "expand_current":
                expandCurrentNode();
                break;
            case "shrink_current":
                shrinkCurrentNode();
                break;
            case "submittednum":
            case "notsubmittednum":
            case "allnum":
            case "overduenum":
                statusNumberClick(key);
                break;
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
            case "treepanelswitch":
                switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                lockunlockLeftTree(key);
                break;
            case "hasattachementicon":
                getReportProcessPlugin().showAttchement("","callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue());
                break;
            case "orgcommit": {
                // 找出所选的组织
                TreeView orgtree = getView().getControl("tasktree");
                // The submit type is written to the page cache before any validation, so it stays
                // set even when one of the checks below returns early.
                getPageCache().put("submitType", "batchCommit");
                if (orgtree != null) {
                    List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();

                    if (selectedNodes.size() != 1) {
                        getView().showMessage(ResManager.loadKDString("请选中组织，再点击按组织提交", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Map<String, Object> map = selectedNodes.get(0);
                    String nodeId = (String) map.get("id");
                    // The node id must end in "2" to count as an organization node; any other
                    // suffix stops here with the same prompt as a wrong selection.
                    String type = nodeId.substring(nodeId.length() - 1);
                    if (!"2".equals(type)) {
                        getView().showMessage(ResManager.loadKDString("请选中组织，再点击按组织提交", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                    String[] ids = map.get("id").toString().split("_");
                    // The id has to split into exactly three parts on "_"; the middle part is
                    // parsed as the Entity member id, so a different shape would make that lookup
                    // fail.
                    if (ids.length != 3) {
                        getView().showMessage(ResManager.loadKDString("请选中组织，再点击按组织提交", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), Long.valueOf(ids[1]));
                    getPageCache().put("select_org", member.getNumber());

                    // 获取当前年度
                    DynamicObject year = (DynamicObject) this.getModel().getValue("year");
                    String yearNumber = "";
                    if (year != null) {
                        yearNumber = year.getString("number");
                    }
                    // 数据锁定和审计追踪参数设置
                    Map paramMap = ControlParamsSettingUtil.getParamMap(getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
                    // 子任务名称信息
                    TreeNode cacheLeftRoot = getCacheLeftRoot();

                    StringBuilder stringBuilder = new StringBuilder();
                    Set<Long> subTaskIds = new HashSet<Long>(16);

                    if (cacheLeftRoot != null) {
                        // nodeId是组织节点的Id
                        TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, 20);
                        List<TreeNode> children = treeNode.getChildren();
                        if (CollectionUtils.isNotEmpty(children)) {
                            for (TreeNode child : children) {
                                stringBuilder.append(child.getText()).append("、");
                                String[] split = child.getId().split("_");
                                // Only child ids with three "_"-separated parts contribute a
                                // subtask id; the name is appended for every child regardless.
                                if (split.length == 3){
                                    subTaskIds.add(IDUtils.toLong(split[1]));
                                }
                            }
                        }
                    }

                    // 校验任务是否已禁用
                    String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(subTaskIds);
                    if (StringUtils.isNotEmpty(closeTaskNameStr)) {
                        getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。",
                            "SaveCommand_2", "epm-eb-formplugin", new Object[] {closeTaskNameStr}));
                        return;
                    }

                    String taskName = "";
                    if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                        // Every child name is followed by "、", so the last character is dropped to
                        // remove the trailing separator; for children "A" and "B", "A、B、" becomes
                        // "A、B".
                        taskName = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
                    }
                    // 当前的任务包信息
                    Map<String, String> dvbNameByCurrentTaskp = getDVBNameByCurrentTaskp();
                    // 数据类型
                    String dataType = dvbNameByCurrentTaskp.get(SysDimensionEnum.DataType.getNumber());
                    String version = dvbNameByCurrentTaskp.get(SysDimensionEnum.Version.getNumber());
                    // 不考虑数据锁定开关打开 展示的提示信息
                    String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织，其中子任务为“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？",
                            "BgTaskExecutePlugin_90", "epm-eb-formplugin", new Object[]{member.getName(),taskName, yearNumber, version, dataType});
                    // 数据锁定开关
                    if (Objects.nonNull(paramMap) && (Boolean)paramMap.get("datalockswitch") ) {
                        // 审计追踪信息
                        Map audittrail = (Map)paramMap.get("audittrail");
                        tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织，其中子任务为“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？",
                                "BgTaskExecutePlugin_91", "epm-eb-formplugin", new Object[]{member.getName(),taskName, yearNumber, version, dataType, ((Map)audittrail.get("name")).get(Lang.get().name())});
                    }

                    CommitCommandBGMTaskOrg commitCommandBGMTaskOrg = new CommitCommandBGMTaskOrg("orgcommit");
                    // beforeExecute must run before getRptTemps, because the report templates are
                    // collected from the command after it has been prepared against this plugin.
                    commitCommandBGMTaskOrg.beforeExecute(this);
                    Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMTaskOrg.getRptTemps("orgcommit", getView(), this, getPageCache());
                    // 批量提交
                    ApproveBillUtil.doEntityCommitClick(rptTemps, this,getView(), getPageCache(), getModelId(), getUserId(), tip, key);
                }
                break;
            }
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float": {
                String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            }
            case "lab_tasktransfer":
                showTaskTransferDialog();
                break;
            case "lab_all":
            case "lab_notprepared":
            case "lab_prepared":
            case "lab_submitted":
            case "lab_checked":
            case "lab_overdue":
            case "lab_readonly":
            case "lab_incomplete":
                clickStatusLab(key);
                break;
            case "designer_float": {
                CommandParam commandParam = new CommandParam("eb_executetask",
                        "eb_examine_report_sketch", "float");
                sendMsg(getView(), commandParam);
                break;
            }
            case "designer_switchlist": {
                CommandParam commandParam = new CommandParam("eb_executetask",
                        "eb_examine_report_sketch", "openList");
                sendMsg(getView(), commandParam);
                break;
            }
            default:
                if (key.startsWith("filter_")) {
                    RptPluginCommonLogic.getInstance(this).filterClick(evt);
                    break;
                }
        }
    }

    /**
     * 根据任务包获取业务模型Id
     * @param taskPackId 任务包
     * @return  long
     */
    protected long getBizModelByTaskPack(long taskPackId){
        // Reads from cache, not the database. A task pack that cannot be found returns 0 rather
        // than throwing.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist",
            "id,bizmodel", new QFilter("id","=",taskPackId).toArray());
        if (dynamicObject != null){
            return dynamicObject.getLong("bizmodel.id");
        }
        return 0L;
    }

    /**
     * 锁定/取消锁定
     * @param key               锁定image key
     */
    private void lockunlockLeftTree(String key){
        // The cached flag is the opposite of the icon clicked. Clicking "lockicon" stores "false"
        // and shows "unlockicon"; clicking "unlockicon" stores "true" and shows "lockicon".
        this.getPageCache().put("lockLeftTree","lockicon".equals(key) ? "false" : "true");
        // 锁定逻辑
        this.getView().setVisible(true, new String[]{"lockicon".equals(key) ? "unlockicon" : "lockicon"});
        this.getView().setVisible(false, new String[]{"lockicon".equals(key) ? "lockicon" : "unlockicon"});
    }

    /**
     * Reports locked only when the cache holds "true"; a missing entry counts as unlocked.
     */
    private boolean isLeftTreeLocked(){
        return "true".equals(this.getPageCache().get("lockLeftTree"));
    }

    /**
     * 当前节点展开
     */
    private void expandCurrentNode() {
        TreeView tree = (TreeView) this.getControl("tasktree");
        if(StringUtils.isBlank(tree.getTreeState().getFocusNodeId())){
            this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再展开当前下级。", "BgTaskExecutePlugin_32", "epm-eb-formplugin"));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }

        // When the focused id is not found within depth 20, a null node is passed on. The
        // recursive helper ignores it, but updateNode and focusNode still receive null.
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);
        spreadOrcollapseAllNode(currentNode, true);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    /**
     * 当前节点收缩
     */
    private void shrinkCurrentNode() {
        TreeView tree = (TreeView) this.getControl("tasktree");
        if(StringUtils.isBlank(tree.getTreeState().getFocusNodeId())){
            this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再收缩当前下级。", "BgTaskExecutePlugin_33", "epm-eb-formplugin"));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);
        spreadOrcollapseAllNode(currentNode, false);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    private void spreadAll() {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        spreadOrcollapseAllNode(root, true);
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    private void collapseAll() {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        // Only the root's children and their subtrees are closed, so the first level stays visible
        // after collapsing.
        root.setIsOpened(true);
        if (null != root.getChildren()) {
            root.setIsOpened(true);
            List<TreeNode> secondLevelNodes = root.getChildren();
            for (TreeNode node : secondLevelNodes) {
                spreadOrcollapseAllNode(node, false);
            }
        }
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    private void focusFirstChildNode(TreeView tree, TreeNode root) {
        if (root.getChildren() != null && !root.getChildren().isEmpty() && root.getChildren().get(0) != null) {
            tree.focusNode(root.getChildren().get(0));
            // Focusing alone does not trigger the node click handling, so a click on the first
            // child is simulated to refresh whatever depends on the selected node.
            tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
        }
    }

    // 当前任务信息信息保存至缓存
    private void cacheLeftRoot(TreeNode rootleft) {
        try {
            // The tree is stored as JSON, then GZIP-compressed, then Base64-encoded.
            // getCacheLeftRoot must undo these steps in reverse order.
            String _cacheTreeNode = SerializationUtils.toJsonString(rootleft);
            getPageCache().put("tasktree", SerializationUtils.serializeToBase64(GZIPUtils.compress(_cacheTreeNode)));
        } catch (KDException exception) {
            // Only the cache-size-exceeded error becomes a user message. Any other KDException is
            // swallowed here and the tree is left uncached.
            if (exception.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(exception.getErrorCode().getCode())) {
                throw new KDBizException(ResManager.loadKDString("当前任务大小超出限制，请减少任务下达已选择的任务或已下达的组织数量或联系运维人员增加系统缓存最大值限制。", "BgTaskExecutePlugin_100", "epm-eb-formplugin"));
            }
        } catch (Throwable ex) {
            log.error("my_task_cacheLeftRoot_error:", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    // 获取缓存的任务节点信息
    private TreeNode getCacheLeftRoot() {
        String taskTreeCache = getPageCache().get("tasktree");
        if (StringUtils.isNotEmpty(taskTreeCache)) {
            TreeNode node = null;
            try {
                // If decompression fails, the raw Base64 text is left in place and the JSON parse
                // below fails too, so the method returns null. Callers treat null as "no tree".
                taskTreeCache = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(taskTreeCache));
            } catch (Exception ex) {
                log.error("gzip-uncompress-error:", ex);
            }
            try {
                node = SerializationUtils.fromJsonString(taskTreeCache, TreeNode.class);
            } catch (Exception ex) {
                log.error("json-parse-error:", ex);
            }
            return node;
        }
        return null;
    }

    /**
     * 展开或合并当节点
     *
     * @param treenode treenode
     * @param state    展开或合并状态
     */
    private void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                spreadOrcollapseAllNode(node, state);
            }
        }
    }

    /**
     * 点击选中状态
     *
     * @param key 点击的件数控件key
     */
    private void statusNumberClick(String key) {
        List<QFilter> qFilters = new ArrayList<QFilter>(2);

        String state = this.getPageCache().get("state");
        if (StringUtils.isNotEmpty(state)) {
            QFilter qFilter = transStateFilter(state);
            qFilters.add(qFilter);
        }

        // The filter list is written only when a state is cached. Otherwise the earlier "qFilters"
        // entry in the cache is kept unchanged.
        if (!qFilters.isEmpty()) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        }

        // 1、得到选中件数的panel Key
        String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key);
        // 2、选中状态,刷新样式
        updateStatusNumberBC(panelKey);
        // The clicked key is cached before the refresh so that refreshTaskTree can read the active
        // status filter.
        this.getPageCache().put("filterCache", key);
        // 3、刷新数据
        refreshTaskTree();
    }

    /**
     * 更新状态的背景颜色
     *
     * @param panelKey panel的名字
     */
    private void updateStatusNumberBC(String panelKey) {
        Map<String, Object> parmClearBc = new HashMap<>(16);
        parmClearBc.put("bc", "");// 清空

        Map<String, Object> parmSetBc = new HashMap<>(16);
        parmSetBc.put("bc", "#e5e5e5");

        // 循环panel，选中的设置颜色，其余清空颜色
        for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
            if (ctrlKey.equals(panelKey)) {
                this.getView().updateControlMetadata(ctrlKey, parmSetBc);
            } else {
                this.getView().updateControlMetadata(ctrlKey, parmClearBc);
            }
        }

    }
}
