/*
 * Drives a parameter-settings page: a tree of categories read from eb_param_tree on the left, and
 * the form tied to the selected leaf embedded in a panel on the right. The page cache holds the
 * shared state: the tree as JSON, the embedded form's pageId, the focused node and a pending
 * target node. Clicking a node or closing the page first checks the embedded form's "dataChange"
 * flag, and a confirm dialog decides whether to save, discard or stay. Saving runs version and
 * period checks, then a required-field check. It then upserts the entity as JSON into
 * t_eb_param_setting, keyed by node and model, and clears model-level caches.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.memberf7.newf7.MemberParamSetPlugin;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.olap.service.pkgversioncheck.PkgVersionCheckService;

import org.apache.commons.collections4.CollectionUtils;

public class EbParamSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Used only to record failures of the business-rule dependency update after a save.
     */
    private static Log log = LogFactory.getLog(EbParamSettingPlugin.class);
    /**
     * Page-cache key for the pageId of the currently embedded settings form; it is absent while no
     * form is open, and every lookup of the embedded view goes through it.
     */
    private static final String SETTING_PAGE_CACHE = "settingPageCache";
    /**
     * Page-cache key for the whole tree serialized as JSON, so click handlers can rebuild it
     * without querying again.
     */
    private static final String TREE_NODE_CACHE = "treenodecache";
    private static final String TREE_VIEW = "treeviewap";
    private static final String SETTINGS_PANEL = "settingspanel";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_REFRESH = "btn_refresh";
    /**
     * Form id that triggers the client and server version checks before save and the dataset
     * metadata refresh after save.
     */
    private static final String PAGE_SHREK_PARAM_EPM = "epm_cube_param";

    @Override
    public void registerListener(EventObject e) {
        // Hooks tree clicks to treeNodeClick and toolbar items to beforeItemClick/itemClick;
        // without these the save button and node switching would do nothing.
        super.registerListener(e);
        TreeView tree = this.getControl(TREE_VIEW);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built once per page and cached; later handlers only deserialize the cached
        // copy, so changes to eb_param_tree appear only after reopening.
        TreeNode root = buildRootNode();
        IPageCache pageCache = this.getPageCache();
        pageCache.put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
        TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW);
        tree.addNode(root);
        //默认禁用保存、刷新按钮
        this.getView().setEnable(false, new String[]{BTN_SAVE, BTN_REFRESH});
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //先校验节点是否有更改？
        String nodeId =  (String) evt.getNodeId();
        // Re-clicking the already focused node is ignored, so it neither prompts nor reopens the
        // same form.
        final String lastNodeId = this.getPageCache().get("focusedNodeId");
        if (StringUtils.equals(nodeId, lastNodeId)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        IFormView parameterView = getView().getViewNoPlugin(pageCache.get(SETTING_PAGE_CACHE));
        // Unsaved edits block the switch: the target node is parked under "currentNodeId" and the
        // click is cancelled. confirmCallBack then finishes, or undoes, the switch according to
        // the answer.
        if (parameterView != null && Boolean.parseBoolean(parameterView.getPageCache().get("dataChange"))) {
            //提示数据是否需要保存？
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？", "EbParamSettingPlugin_31", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("treeClick_confirm", this));
            // 未处理节点切换
            getPageCache().put("currentNodeId", nodeId);
            evt.setCancel(true);
            return;
        }
        // 切换 form
        doTreeNodeClick(nodeId);
        // 含子节点的节点禁用保存、刷新按钮
        final TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        // Runs after doTreeNodeClick, which enabled the buttons if the node carries a form id; a
        // node with children gets them disabled again here.
        TreeNode checkedNode = root.getTreeNode(nodeId,10);
        final List<TreeNode> children = checkedNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            this.getView().setEnable(false, new String[]{BTN_SAVE, BTN_REFRESH});
        }
    }

    private void doTreeNodeClick(String nodeId) {
        // 关闭 form
        closeParameterForm();
        final TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        TreeNode checkedNode = root.getTreeNode(nodeId,10);
        // 聚焦节点
        TreeView tree = (TreeView) this.getControl(TREE_VIEW);
        tree.focusNode(checkedNode);
        // An id missing from the cached tree leaves the buttons disabled and the previous focus id
        // in the cache.
        if (checkedNode == null) {
            this.getView().setEnable(false, new String[]{BTN_SAVE, BTN_REFRESH});
            return;
        }
        // 缓存聚焦节点ID
        this.getPageCache().put("focusedNodeId", nodeId);
        String formId = (String) checkedNode.getData();
        if (StringUtils.isEmpty(formId)) {
            return;
        }

        // The node id travels to the embedded form as the "nodeid" custom parameter; saveData
        // reads it back as the row key.
        FormShowParameter showParameter = getFormShowParameter(nodeId, formId);
        this.getView().showForm(showParameter);
        this.getView().setEnable(true, new String[]{BTN_SAVE, BTN_REFRESH});
        // 缓存页面pageId
        this.getPageCache().put(SETTING_PAGE_CACHE, showParameter.getPageId());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Only the save item has pre-checks. beforeSaveData's boolean is ignored here; its effect
        // is the cancel flag it sets on the event.
        switch (key) {
            case BTN_SAVE:
                beforeSaveData(evt);
                break;
        }
    }

    /**
     * 保存前校验
     * @return	标记是否继续，true 允许执行保存，false 不允许再执行保存
     */
    private boolean beforeSaveData(BeforeItemClickEvent evt) {
        // Without an embedded form there is nothing to check, so the save is allowed.
        IFormView parameterView = getView().getViewNoPlugin(getPageCache().get(SETTING_PAGE_CACHE));
        if (parameterView == null) {
            return true;
        }
        boolean result = true;
        final String formId = parameterView.getFormShowParameter().getFormId();
        // For this form, both checks always run, even after the first fails, so the user may see
        // two tips. Either failure cancels the event and makes the result false.
        if (PAGE_SHREK_PARAM_EPM.equals(formId)) {
            // 检查客户端版本
            if (!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault("kd.bos.olap.dataSources.MetadataCommandInfo", "2.8.3",
                    false)) {
                result = false;
                if (evt!=null) {
                    evt.setCancel(true);
                }
                String showMsg = ResManager.loadResFormat("多维数据库动态存储且计算需要客户端版本在(%1)以上，请升级多维数据库客版本。", "EbParamSettingPlugin_39", "epm-eb-formplugin", new Object[]{"2.8.3"});
                this.getView().showTipNotification(showMsg);
            }
            final IDataModel parameterModel = parameterView.getService(IDataModel.class);
            if (parameterModel != null) {
                final DynamicObject dataEntity = parameterModel.getDataEntity();
                if (dataEntity != null) {
                    final DynamicObject model = dataEntity.getDynamicObject("model");
                    if (model != null) {
                        // The model comes from the embedded entity's "model" field. Without a data
                        // model, an entity or a model, the server check is skipped and the client
                        // result stands.
                        final Long modelId = model.getLong("id");
                        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                        // 获取默认数据集
                        DynamicObject dataset = DataSetServiceHelper.loadDefault(modelId);
                        // 检查服务端版本
                        if (!ShrekServerHelper.get()
                                .equalsVersion(modelCacheHelper.getModelobj(), Dataset.of(dataset), 9, 2, 5)) {
                            result = false;
                            if (evt!=null) {
                                evt.setCancel(true);
                            }
                            String showMsg = ResManager.loadResFormat("多维数据库动态存储且计算需要服务端版本在(%1)以上，请升级多维数据库客版本。", "EbParamSettingPlugin_40", "epm-eb-formplugin", new Object[]{"9.2.5"});
                            this.getView().showTipNotification(showMsg);
                        }
                    }
                }
            }
        }
        else if ("bgm_eb_f7_param".equals(formId) || "eb_f7_param".equals(formId)) {
            // Both member-F7 parameter forms share one check: only when "perioduserdefine" is
            // exactly FALSE is checkPeriodUserDefine consulted, and a true answer blocks the save.
            // A null value skips it.
            final IDataModel parameterModel = parameterView.getService(IDataModel.class);
            // 未启用自定义期间时校验期间设置
            if (Boolean.FALSE.equals(parameterModel.getValue("perioduserdefine")) && MemberParamSetPlugin.checkPeriodUserDefine(parameterView, getView())) {
                result = false;
                // evt is null when called from confirmCallBack; there the return value alone tells
                // the caller whether to go on.
                if (evt!=null) {
                    evt.setCancel(true);
                }
            }
        }
        return result;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE:
                saveData();
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Set just before a deliberate close, so the close triggered by confirmCallBack passes
        // through without asking again.
        if (Boolean.parseBoolean(this.getPageCache().get("isClosed"))) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        IFormView parameterView = getView().getViewNoPlugin(pageCache.get(SETTING_PAGE_CACHE));
        if (parameterView != null && Boolean.parseBoolean(parameterView.getPageCache().get("dataChange"))) {
            //提示数据是否需要保存？
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？", "EbParamSettingPlugin_31", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("dataChange_comfirm", this));
            // The close is cancelled while the dialog is open; only confirmCallBack closes the
            // page afterwards.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        // For the close prompt, No discards and closes, Yes saves and closes, and Cancel does
        // nothing, so the page stays open.
        if ("dataChange_comfirm".equals(confirmId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                getPageCache().put("isClosed", "true");
                this.getView().close();
            } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // "Yes" closes the page only when the pre-save checks pass and the save succeeds.
                if (beforeSaveData(null)) {
                    saveData();
                    // saveData resets "dataChange" only after a successful write. A flag still
                    // true means required fields were missing or the write failed, so the page
                    // stays open.
                    if (!isDataChanged()) {
                        getPageCache().put("isClosed", "true");
                        this.getView().close();
                    }
                }
            }
        } else if ("treeClick_confirm".equals(confirmId)) {
            final String currentNodeId = getPageCache().get("currentNodeId");
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // As on close, the node switch goes ahead after "Yes" only when the checks allowed
                // the save and it succeeded.
                if (beforeSaveData(null)) {
                    saveData();
                    if (!isDataChanged()) {
                        doTreeNodeClick(currentNodeId);
                    }
                }
            } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.No)) {
                // No discards the edits: doTreeNodeClick closes the embedded form without saving
                // and opens the parked target node.
                doTreeNodeClick(currentNodeId);
            } else {
                // 恢复节点选中
                final String lastNodeId = this.getPageCache().get("focusedNodeId");
                final TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
                final TreeView tree = this.getControl(TREE_VIEW);
                TreeNode treeNode = leftRoot.getTreeNode(lastNodeId);
                tree.focusNode(treeNode);
            }
        }
    }

    private void saveData() {
        IPageCache pageCache = this.getPageCache();
        // Called only from itemClick and confirmCallBack; it reads the embedded view without its
        // plugins to get the data model directly.
        IFormView parameterView = getView().getViewNoPlugin(pageCache.get(SETTING_PAGE_CACHE));
        if (parameterView == null) {
            return;
        }
        IDataModel parameterModel = parameterView.getService(IDataModel.class);
        DynamicObject dataEntity = parameterModel.getDataEntity();
        //检查必填字段
        List<FieldTip> fieldKeys = getMustInputKey(dataEntity);
        // Any blank required field stops the save before the database is touched. The names are
        // joined as “name”, pairs and the final comma is replaced by a full stop. For fields A and
        // B the tip reads: prefix“A”,“B”。
        if (fieldKeys.size() != 0) {
            StringBuilder errorDesc = new StringBuilder().append(ResManager.loadKDString("请按要求填写", "EbParamSettingPlugin_30", "epm-eb-formplugin", new Object[0]));
            for (FieldTip fieldKey : fieldKeys) {
                String paramKey = fieldKey.getFieldKey();
                String paramName = dataEntity.getDataEntityType().getProperties().get(paramKey)
                        .getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”,");
            }
            errorDesc.setCharAt(errorDesc.length() -1, '。');
            this.getView().showTipNotification(errorDesc.toString());
            return;
        }
        // A settings form without a model field is stored under model id 0.
        long modelId = 0;
        final DynamicObject model = dataEntity.getDynamicObject("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        final Long nodeId = IDUtils.toLong(parameterView.getFormShowParameter().getCustomParam("nodeid"));
        boolean isExist = false;
        final String querySql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        // The existence check only tests for at least one matching row; the dataset is closed by
        // try-with-resources.
        try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{IDUtils.toLong(nodeId), modelId})) {
            if (ds != null && ds.hasNext()) {
                isExist = true;
            }
        }
        String sql;
        Object[] params;
        // The whole data entity is stored as one JSON document in fparams, for both insert and
        // update.
        String jsonString = SerializationUtils.toJsonString(dataEntity);
        Date date = new Date();
        // An update touches fmodifydate only. An insert gets a new global id and the same
        // timestamp for creation and modification.
        if (isExist) {
            sql = "update t_eb_param_setting set fparams = ?, fmodifydate = ? where fnodeid = ? and fmodelid = ?";
            params = new Object[]{jsonString, date, nodeId, modelId};
        } else {
            sql = "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams, fcreatedate, fmodifydate) values (?,?,?,?,?,?)";
            params = new Object[]{DBServiceHelper.genGlobalLongId(), nodeId, modelId, jsonString, date, date};
        }
        boolean result = DB.execute(BgBaseConstant.epm, sql, params);
        if (result) {
            // Resetting the flag is what lets isDataChanged report success to confirmCallBack.
            parameterView.getPageCache().put("dataChange", "false");
            final String formId = parameterView.getFormShowParameter().getFormId();

            // Only the rule-parameter form clears the audit cache, keyed by the model's
            // "shownumber".
            if ("eb_rule_param".equals(formId)) {
                // 清理控制参数日志缓存
                OlapDataAuditService.getInstance()
                        .clearCache(dataEntity.getDynamicObject("model").getString("shownumber"));
            }
            //更新缓存
            BgLockCacheServiceHelper.reloadCacheByParam(dataEntity);

            // 保存后清理相关缓存
            afterSave(modelId, nodeId, formId);

            // 关联属性有修改时更新业务规则依赖
            long finalModelId = modelId;
            // The dependency graph is rebuilt only if the embedded page recorded a change to
            // "custom_attribute_relation". The key is removed and the pojo written back after
            // success, so the next save does not rebuild again. On failure the key stays and the
            // error text is shown, using toString when the message is blank.
            LambdaUtils.run(() -> {
                ParamShowPageCachePojo paramShowPageCachePojo = CacheUtils.get(parameterView.getPageCache(), ParamShowPageCachePojo.class);
                if (paramShowPageCachePojo!=null && paramShowPageCachePojo.getPropertyChangedKeyStringSet().contains("custom_attribute_relation")) {
                    try {
                        RuleGraphService.getInstance().updateGraphByModel(finalModelId);
                        paramShowPageCachePojo.getPropertyChangedKeyStringSet().remove("custom_attribute_relation");
                        CacheUtils.put(parameterView.getPageCache(), paramShowPageCachePojo);
                        this.getView().showSuccessNotification(ResManager.loadKDString("升级业务规则依赖成功", "EbParamSettingPlugin_36", "epm-eb-formplugin", new Object[0]));
                    } catch (Throwable throwable) {
                        log.info("updateGraphByModel", throwable);
                        String throwableMessageString = throwable.getMessage();
                        if (org.apache.commons.lang3.StringUtils.isBlank(throwableMessageString)) {
                            throwableMessageString = throwable.toString();
                        }
                        throwableMessageString = ":" + throwableMessageString;
                        this.getView().showErrorNotification(ResManager.loadResFormat("升级业务规则依赖失败%1", "EbParamSettingPlugin_37", "epm-eb-formplugin", new Object[]{throwableMessageString}));
                    }
                }
            });

            final FormConfig formConfig = parameterView.getFormShowParameter().getFormConfig();
            // The operation log is written only when the embedded form has a caption, which is
            // used as the saved item's name.
            if (formConfig!=null && formConfig.getCaption()!=null) {
                this.writeLog(
                        ResManager.loadKDString("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("保存%1成功", "EbParamSettingPlugin_38", "epm-eb-formplugin", formConfig.getCaption().getLocaleValue())
                );
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EbParamSettingPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Protected so subclasses can add cleanup. The three F7, report-confirm and long-name caches
     * are cleared per model after every successful save, whatever the form.
     */
    protected void afterSave(long modelId, long nodeId, String formId) {
        MemberParamsUtils.clearF7ParamsByCache(modelId);
        ControlParamsSettingUtil.clearUnWeaveReportConfirmByCache(modelId);
        MemberParamsUtils.clearLongNameNumDisplayParamsByCache(modelId);

        if (PAGE_SHREK_PARAM_EPM.equals(formId)) {
            // 更新资源表数据
            ShrekParamUtils.updateDatasetMeta(modelId);
        }
    }

    private FormShowParameter getFormShowParameter(String nodeId, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens inside the settings panel instead of a new tab, so each node's form replaces the
        // previous one in the same area.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SETTINGS_PANEL);
        showParameter.setFormId(formId);
        // 参数
        showParameter.setCustomParam("nodeid", nodeId);
        return showParameter;
    }

    private void closeParameterForm() {
        final String pageId = getPageCache().get(SETTING_PAGE_CACHE);
        // Asks the client to close the window by pageId and forgets the id at once, so later
        // lookups return no view even before the client acts.
        if (pageId != null) {//在tab页签中有打开表单，就关闭
            final Map<String, Object> arg = new HashMap<>(16);
            arg.put("pageId", pageId);
            this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
            this.getPageCache().remove(SETTING_PAGE_CACHE);
        }
    }

    private boolean isDataChanged() {
        IFormView parameterView = getView().getViewNoPlugin(getPageCache().get(SETTING_PAGE_CACHE));
        // A missing view counts as unchanged, so with no embedded form a Yes answer proceeds
        // straight to the close or switch.
        return parameterView != null && Boolean.parseBoolean(parameterView.getPageCache().get("dataChange"));
    }

    /************ tree构建方法 ***************/
    private TreeNode buildRootNode() {
        TreeNode treeNode = new TreeNode();
        treeNode.setParentid("");
        List<Map<String, String>>  treeList = new ArrayList<>(16);
        String headId = "";
        // 排除缓存多账号节点
        QFilter qFilter = new QFilter("code", "!=", "CACHE_PERM_PATH_EPM_KEY");
        DynamicObjectCollection categoryCollection =
                QueryServiceHelper.query("eb_param_tree", "id,code,name,formid,parentid", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : categoryCollection) {
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id",dynamicObject.getString("id"));
            memberMap.put("code", dynamicObject.getString("code"));
            // Each node's label is localized under a resource key built from its row id,
            // "EbParamSettingPlugin_" + id.
            memberMap.put("name", ResManager.loadKDString(dynamicObject.getString("name"), "EbParamSettingPlugin_" + dynamicObject.getString("id"), "epm-eb-formplugin", new Object[0]));
            memberMap.put("formid", dynamicObject.getString("formid"));
            memberMap.put("parentid", dynamicObject.getString("parentid"));
            treeList.add(memberMap);
            // 找到根节点
            if ("0".equals(dynamicObject.getString("parentid"))) {
                headId = dynamicObject.getString("id");
                treeNode.setId(headId);
                treeNode.setText(ResManager.loadKDString(dynamicObject.getString("name"), "EbParamSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
                // 初始化展开状态
                treeNode.setIsOpened(true);
            }
        }
        // 递归构造节点
        setEntryNode(treeNode, treeList, headId);
        return treeNode;
    }
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId){
        // Groups rows by parentid so each level is a single map lookup rather than a scan of the
        // whole list; row order within a group follows the query result.
        Map<String, List<Map<String,String>>> nodeMap = new HashMap<>();
        for (Map<String,String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String,String>> nodeList = nodeMap.get(parentId);
            if(nodeList == null) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root,nodeMap,headId);
    }

    private TreeNode createNode(TreeNode root, Map<String,List<Map<String,String>>> nodeMap, String headId){
        // Depth-first: the children of headId are appended in list order, and each child's subtree
        // is filled in by the recursive call before the child is added.
        List<Map<String, String>>  list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if(children == null) {
                children = new ArrayList<TreeNode>(list.size());
                root.setChildren(children);
            }

            for (Map<String,String> map : list) {
                TreeNode entry = new TreeNode();

                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                // The form id is stored as node data; doTreeNodeClick opens this form, and a blank
                // value marks a pure category node.
                entry.setData(map.get("formid"));

                String entryHeadId = map.get("id");
                createNode(entry,nodeMap,entryHeadId);

                children.add(entry);
            }
        }
        return root;
    }
    /*--------------- tree构建方法 end ---------------------*/

    /*--------------- 必填校验 start ---------------------*/
    private List<FieldTip> getMustInputKey(DynamicObject dataEntity) {
        List<FieldTip> keys = new ArrayList<>();
        IDataEntityType type = dataEntity.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();
        Iterator iterator = props.iterator();

        while (iterator.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) iterator.next();
            // Boolean properties are skipped outright, so they never produce a missing-value tip
            // whatever their value.
            if (prop instanceof BooleanProp) {
                continue;
            }
            if (prop instanceof FieldProp) {
                FieldProp fieldProp = (FieldProp) prop;
                // A field counts as missing when it is flagged must-input and its value is blank.
                // Only the field key is used later; saveData looks up its display name.
                if (fieldProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(fieldProp.getName()))) {
                    keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, fieldProp.getName(),
                            new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                }
                continue;
            }
            // Base-data references get the same blank test; a property of any other type is not
            // checked.
            if (prop instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) prop;
                if (basedataProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataEntity.get(basedataProp.getName()))) {
                    keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, basedataProp.getName(),
                            new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                }
            }
        }
        return keys;
    }
    /*--------------- 必填校验 end ---------------------*/

    @Override
    public boolean isCheckModel() {
        return false;
    }
}
