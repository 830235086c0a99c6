/*
 * Maintains log parameter settings per model: a two-level tree built from LogParamEnum lists each
 * category, and clicking a category opens its own parameter form inside the settings panel. The
 * tree is kept as JSON in the page cache so node clicks can look nodes up again. The page id of
 * the open form is cached so that the next click can close it and Save can reach its view. Save
 * hands the click to the child form's plugin, checks required fields, then inserts or updates one
 * t_eb_param_setting row keyed by node id and model id, holding the form's data as JSON.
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
import kd.bos.form.FieldTip;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 控制参数设置插件
 */
public class LogParamSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Page-cache key for the page id of the embedded parameter form; closeParameterForm reads and
     * removes the same key through the literal string.
     */
    private final static String SETTING_PAGE_CACHE = "settingPageCache";
    /**
     * Page-cache key holding the serialized tree built by buildRootNode.
     */
    private final static String TREE_NODE_CACHE = "treenodecache";
    private static final String TREE_VIEW = "treeviewap";
    /**
     * Container key that receives each category form opened in InContainer mode.
     */
    private final static String SETTINGS_PANEL = "settingspanel";
    private final static String BTN_SAVE = "btn_save";
    /**
     * This button is only enabled or disabled here; itemClick acts only on save.
     */
    private final static String BTN_REFRESH = "btn_refresh";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getControl(TREE_VIEW);
        tree.addTreeNodeClickListener(this);
        // Routes clicks on the toolbar "toolbarap" to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeNode root = this.buildRootNode();

        IPageCache pageCache = this.getPageCache();
        // The tree is cached as JSON because treeNodeClick rebuilds it from this entry rather than
        // from the control.
        pageCache.put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));

        TreeView tree = this.getView().getControl(TREE_VIEW);
        tree.addNode(root);
        // "0" is the root id set in buildRootNode, so this expands the root and shows every
        // category.
        tree.expand("0");
        // Save and refresh stay disabled until a category that has a form is opened.
        this.getView().setEnable(Boolean.FALSE, BTN_SAVE, BTN_REFRESH);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // The form opened earlier is closed before anything else, so clicking the root or an
        // unknown node still clears the panel.
        closeParameterForm();
        String nodeId = (String) evt.getNodeId();
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);

        // The root carries no form, so it only disables the buttons.
        if (root.getId().equalsIgnoreCase(nodeId)) {
            this.getView().setEnable(Boolean.FALSE,BTN_SAVE,BTN_REFRESH);
            return;
        }

        TreeNode checkedNode = root.getTreeNode(nodeId, 10);

        TreeView tree = this.getControl(TREE_VIEW);
        tree.focusNode(checkedNode);

        if (checkedNode == null) {
            this.getView().setEnable(Boolean.FALSE,BTN_SAVE,BTN_REFRESH);
            return;
        }

        // Node data is the form id that buildRootNode copied from the enum; an empty id means
        // there is nothing to show.
        String formId = (String) checkedNode.getData();
        if(StringUtils.isEmpty(formId)){
            this.getView().setEnable(Boolean.FALSE,BTN_SAVE,BTN_REFRESH);
            return;
        }

        FormShowParameter showParameter = this.getFormShowParameter(nodeId, formId);
        this.getView().showForm(showParameter);
        this.getView().setEnable(Boolean.TRUE,BTN_SAVE,BTN_REFRESH);

        // The page id is stored so saveData can find this view and the next click can close it.
        this.getPageCache().put(SETTING_PAGE_CACHE, showParameter.getPageId());

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // Only the save key is handled; every other toolbar key falls through with no effect.
        switch (key) {
            case BTN_SAVE:
                this.saveData(evt);
        }

    }

    /**
     * With a plugin name, that plugin is fetched from the view's plugin proxy; with no name, the
     * first registered plugin is used, and null is returned when there is none.
     */
    private IFormPlugin getFormPlugin(IFormView view, String pluginName){
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        if(StringUtils.isNotEmpty(pluginName)){
            plugin = pluginProxy.getPlugin(pluginName);
        } else if(pluginProxy!=null && pluginProxy.getPlugIns().size()>0){
            plugin = pluginProxy.getPlugIns().get(0);
        }
        return plugin;
    }

    private void saveData(ItemClickEvent evt) {
        IPageCache pageCache = this.getPageCache();
        // No cached page or no live view means no category form is open, so saving does nothing.
        IFormView parameterView = this.getView().getView(pageCache.get(SETTING_PAGE_CACHE));
        if(parameterView == null){
            return;
        }

        // The node id was stored as a String in getFormShowParameter and is converted to long here
        // for the enum lookup and the SQL keys.
        Object nodeIdObj = parameterView.getFormShowParameter().getCustomParam("nodeid");
        long nodeId = Convert.toLong(nodeIdObj);

        LogParamEnum logParamEnum = LogParamEnum.getEnumByNodeId(nodeId);

        if(logParamEnum!=null){
            // The same click event is passed to the category form's own plugin before its data is
            // read, so changes that plugin makes on save are included in the validation and JSON
            // below.
            IFormPlugin plugin = this.getFormPlugin(parameterView, logParamEnum.getPlugin());
            if(plugin!=null){
                plugin.itemClick(evt);
            }
        }

        IDataModel parameterModel = parameterView.getService(IDataModel.class);
        DynamicObject dataObj = parameterModel.getDataEntity();
        // One FieldTip comes back for each required field that is blank; any such field blocks the
        // save.
        List<FieldTip> fieldKeys = this.getMustInputKey(dataObj);
        if(fieldKeys.size() != 0){
            // The message is the prefix followed by each field's display name in quotes plus a
            // comma; for fields A and B it reads prefix“A”,“B”, and the final comma then becomes a
            // full stop.
            StringBuilder errorDesc = new StringBuilder()
                    .append(ResManager.loadKDString("请按要求填写", "EbParamSettingPlugin_30", "epm-eb-formplugin", new Object[0]));
            for(FieldTip fieldKey: fieldKeys){
                String paramKey = fieldKey.getFieldKey();
                String paramName = dataObj.getDataEntityType().getProperties().get(paramKey).getDisplayName().getLocaleValue();
                errorDesc.append("“").append(paramName).append("”,");
            }
            errorDesc.setCharAt(errorDesc.length() - 1, '。');
            getView().showTipNotification(errorDesc.toString());
            return;
        }

        // Every category form must have a "model" basedata field, because its id is half of the
        // row key.
        Long modelId = dataObj.getDynamicObject("model").getLong("id");

        boolean isExist = false;
        String querySql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
        // The query only checks whether a row exists for this node and model; try-with-resources
        // closes the DataSet.
        try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{nodeId, modelId})) {
            isExist = ds != null && ds.hasNext();
        }

        // The whole data entity is stored as one JSON string in fparams.
        String jsonStr = SerializationUtils.toJsonString(dataObj);
        Date dateNow = new Date();
        String sql;
        Object[] params;

        if (isExist) {

            // An update rewrites the params and modify date and leaves fid and fcreatedate as they
            // were.
            sql = "update t_eb_param_setting set fparams = ?, fmodifydate = ? where fnodeid = ? and fmodelid = ?";
            params = new Object[]{jsonStr, dateNow, nodeId, modelId};
        } else {
            sql = "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams, fcreatedate, fmodifydate) values (?,?,?,?,?,?)";
            // A new row gets a global id, and its create and modify dates are the same timestamp.
            params = new Object[]{DBServiceHelper.genGlobalLongId(), nodeId, modelId, jsonStr, dateNow, dateNow};
        }

        boolean result = DB.execute(BgBaseConstant.epm, sql, params);
        // When execute returns false, no cache is cleared, no log is written and no message is
        // shown.
        if(result) {
            //规则参数设置保存后删除模型对应审计日志缓存
            if ("eb_rule_param".equals(parameterView.getFormShowParameter().getFormId())){
                OlapDataAuditService.getInstance().clearCache(dataObj.getDynamicObject("model").getString("shownumber"));
            }
            FormConfig formConfig = parameterView.getFormShowParameter().getFormConfig();
            // The log is written only when the form has a caption; the success tip is shown either
            // way.
            if(formConfig!=null && formConfig.getCaption()!=null){
                this.writeLog(ResManager.loadKDString("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("保存%1成功", "EbParamSettingPlugin_38", "epm-eb-formplugin", new Object[]{formConfig.getCaption().getLocaleValue()}));
            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功", "EbParamSettingPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
    }

    private FormShowParameter getFormShowParameter(String nodeId, String formId) {

        FormShowParameter showParameter = new FormShowParameter();
        // The form opens inside the settings panel rather than in a new window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SETTINGS_PANEL);
        showParameter.setFormId(formId);
        // The node id travels with the form so saveData can read it back from the child view.
        showParameter.setCustomParam("nodeid", nodeId);
        return showParameter;
    }

    private void closeParameterForm() {
        String pageId = this.getPageCache().get("settingPageCache");
        // A null page id means no form is open, so nothing is closed.
        if (pageId != null) {
            Map<String, Object> arg = new HashMap<>(16);

            arg.put("pageId", pageId);

            IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
            // The close is sent as a client "closeWindow" action for that page id.
            viewProxy.addAction("closeWindow", arg);

            // The key is removed so a later save or click does not reach a closed page.
            this.getPageCache().remove("settingPageCache");
        }
    }

    private TreeNode buildRootNode() {
        TreeNode treeNode = new TreeNode();
        // The root has an empty parent id and id "0", the id that afterCreateNewData expands.
        treeNode.setParentid("");
        treeNode.setId("0");
        treeNode.setText(ResManager.loadKDString("分类", "EbParamSettingPlugin_1", "epm-eb-formplugin", new Object[0]));

        // Each enum value becomes a direct child of the root: id is its node id as a string, text
        // is its localized name, and data is its form id.
        for (LogParamEnum v : LogParamEnum.values()) {
            TreeNode value = new TreeNode();
            value.setParentid(treeNode.getId());
            value.setId(v.getNodeId().toString());
            value.setText(v.getName().loadKDString());
            value.setData(v.getFormId());
            treeNode.addChild(value);
        }
        return treeNode;
    }

    /**
     * Only FieldProp and BasedataProp properties marked required are checked; a value counts as
     * missing when StringUtils.isBlank accepts it.
     */
    private List<FieldTip> getMustInputKey(DynamicObject dataObject) {
        List<FieldTip> keys = new ArrayList<>();
        IDataEntityType type = dataObject.getDataEntityType();
        DataEntityPropertyCollection props = type.getProperties();
        Iterator itor = props.iterator();

        while (itor.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) itor.next();
            // Boolean properties are skipped, so they never appear as missing.
            if (prop instanceof BooleanProp) {
                continue;
            }

            if (prop instanceof FieldProp) {
                FieldProp fieldProp = (FieldProp) prop;
                if (fieldProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataObject.get(fieldProp.getName()))) {
                    keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull,
                            fieldProp.getName(),
                            new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                }
                // A property that is a FieldProp stops here and never reaches the BasedataProp
                // check below.
                continue;
            }

            if (prop instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) prop;
                if (basedataProp.isMustInput() && kd.bos.dataentity.utils.StringUtils.isBlank(dataObject.get(basedataProp.getName()))) {
                    keys.add(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull,
                            basedataProp.getName(),
                            new LocaleString(ResManager.loadKDString("值不能为空", "EbParamSettingPlugin_33", "epm-eb-formplugin", new Object[0])).getLocaleValue()));
                }
            }
        }
        return keys;
    }

    @Override
    public boolean isCheckModel(){
        return false;
    }
}
