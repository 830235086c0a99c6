/*
 * Budget template list with a model selector, a template catalog tree and a bill list filtered to
 * the selected model. The model is restored from, and saved back to, the user's last choice
 * through UserSelectUtils. Each refresh rebuilds the tree, resets the page cache's catalog to the
 * root node and reloads the list. Clicking a tree node replaces that catalog id, and the add
 * button passes it to the modal basic-info page. The serialized BgTemplate that page returns is
 * handed by closedCallBack to the fixed template designer in a new main tab. Clicking a template's
 * hyperlink opens it through TemplateHelper instead of the list's default action.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.template.helper.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * 预算模板列表（eb_templatelist）：左边是体系的模板分类树；新增固定模板先填基本信息（eb_templateentity，DynamicTemplateEdit，
 * 分类为树上选中的，未选时为根分类），再打开模板设计页（eb_fixtemplate）；点模板编码打开其设计页.
 */
public class BgTemplateListPlugin extends AbstractListPlugin implements SetFilterListener, TreeNodeClickListener {

    private static final String MODEL = "model";
    private static final String BILLLIST = "billlistap";
    private static final String BTN_ADD = "btn_addcustomtemplate";
    private static final String BTN_REFRESH = "btn_refrush";
    private static final String TREE = "treeview";
    /**
     * This is a page cache key, not a field; it holds the id of the catalog node a new template
     * goes into.
     */
    private static final String CATALOG = "focusnodeid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getControl(BILLLIST);
        billList.addSetFilterListener(this);
        TreeView tree = this.getControl(TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A model id of 0 means there is no saved choice, so the field stays empty and refresh
        // only reloads the list.
        long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (modelId != 0) {
            this.getModel().setValue(MODEL, modelId);
        }
        refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (MODEL.equals(e.getProperty().getName())) {
            // Only a real selection is remembered for the user, but the tree and list are
            // refreshed on every change, including a cleared field.
            if (getModelId() != 0) {
                UserSelectUtils.saveUserSelectModelId(this.getView(), getModelId());
            }
            refresh();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The clicked node's id replaces the root id that refresh stored, so the next added
        // template goes into that catalog.
        this.getPageCache().put(CATALOG, String.valueOf(e.getNodeId()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With no model selected, getModelId returns 0, so the list is filtered to model = 0.
        e.getQFilters().add(new QFilter(MODEL, "=", getModelId()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar item, including refresh, is blocked until a model is chosen.
        if (getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTemplateListPlugin_26", "epm-eb-formplugin"));
            return;
        }
        switch (evt.getItemKey()) {
            case BTN_ADD:
                // 新模板的基本信息：体系由列表给出，作为固定模板新增
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eb_templateentity");
                parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                parameter.setCustomParam("isfixtemplate", "1");
                // The catalog is whichever node is stored in the page cache: the clicked node, or
                // the root after the last refresh.
                parameter.setCustomParam("KEY_TEMPLATE_CATALOG_ID", this.getPageCache().get(CATALOG));
                parameter.setCaption(ResManager.loadKDString("基本信息", "BgTemplateListPlugin_28", "epm-eb-formplugin"));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // Using BTN_ADD as the action id is what closedCallBack matches to start the
                // second step.
                parameter.setCloseCallBack(new CloseCallBack(this, BTN_ADD));
                this.getView().showForm(parameter);
                break;
            case BTN_REFRESH:
                refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Nothing happens when the basic-info page closes without returning data.
        if (BTN_ADD.equals(evt.getActionId()) && evt.getReturnData() != null) {
            // 基本信息页返回的模板（序列化的 BgTemplate）交给模板设计页
            String templateInfo = (String) evt.getReturnData();
            // The template is deserialized only to read its name for the caption; the same string
            // is forwarded to the designer.
            BgTemplate template = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateInfo);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BgConstant.EB_FIXTEMPLATE);
            parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
            parameter.setCustomParam("bgtemplate_info", templateInfo);
            parameter.setCustomParam("parentpageid", this.getView().getPageId());
            parameter.setCaption(ResManager.loadResFormat("编辑模板-%1 %2", "BgTemplateListPlugin_31", "epm-eb-formplugin",
                    template.getName(), ""));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(), "eb_templateentity");
        TemplateHelper.handleOpenTemplateProcess(template, this.getView(), null);
        args.setCancel(true);
    }

    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        return model == null ? 0L : model.getLong("id");
    }

    /** 体系的模板分类树（没有分类时建根分类），根分类为新模板的默认分类；刷新模板列表 */
    private void refresh() {
        // The tree and the default catalog are set only when a model is selected; the list is
        // cleared of its selection and refreshed either way.
        if (getModelId() != 0) {
            TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(getModelId(), this.getClass().getName());
            TreeView tree = this.getControl(TREE);
            new TreeModel((ITreeNode) root).buildEntryTree(tree);
            this.getPageCache().put(CATALOG, String.valueOf(root.getId()));
        }
        BillList billList = this.getControl(BILLLIST);
        billList.clearSelection();
        billList.refresh();
    }
}
