/*
 * Manages the variables of one planning model through two linked views: a tree of the model's
 * variable dimensions and a grid of the variables under the focused tree node. initDimensionTree
 * rebuilds the tree and stores the serialized root in the page cache, and getCurrentNode, search
 * and getReference later read node data from that cache rather than from the control. Clicking a
 * node saves its id as currentNodeId and reloads the grid through refreshBillList. A later rebuild
 * refocuses that id, or the first dimension when the id has been cleared. Add, edit and delete
 * actions open modal forms or confirmation boxes whose callbacks refresh the tree or the grid.
 * Deletes first collect every descendant variable through parentid, and they stop when the
 * member-quote check finds references.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Listens to its own tree control and search box, so node clicks and search entries come back into
 * this plugin as well as the usual form events.
 */
public class VariableManagerList extends MainSubAbstractListPlugin implements TreeNodeClickListener, SearchEnterListener{

    /**
     * Control key of the button that opens the model picker; see showModelForm.
     */
    private static final String MODELSELECT = "modelselect";

    private static final String BAR_EDIT = "bar_edit";

    private static final String BAR_DEL = "bar_del";

    private static final String BAR_ADD = "bar_add";

    private static final String BAR_UP = "bar_up";

    private static final String BAR_DOWN = "bar_down";

    private static final String BTN_ADD = "btn_add";

    private static final String BTN_MODIFY = "btn_modify";

    private static final String BTN_DEL = "btn_del";

    private static final String BTN_REFRESH = "btn_refresh";

    private static final String TREEVIEW = "treeviewap";

    private static final String SEARCH = "searchap";

    /**
     * Callback id of the model picker; closedCallBack uses it to tell the picker apart from the
     * other modal forms.
     */
    private static final String MODELCLICK = "modelclick";

    /**
     * Page cache key holding the byte-serialized root TreeNode, written by initDimensionTree and
     * read wherever node data is needed.
     */
    private static final String ROOT = "rootNode";

    private static final String MODEL = "model";

    /**
     * Prefix of the period-variable group node that initMultiTree creates under the budget period
     * dimension; the rest of the id is that dimension node's id.
     */
    private static final String SINGLE_LEVEL_PREFIX = "singlelevel:";

    /**
     * Prefix of the year-variable group node under the budget period dimension; node ids are
     * tested with contains, so any id carrying this text counts as that group.
     */
    private static final String MULTI_LEVEL_PREFIX = "multilevel:";

    private static final Log log = LogFactory.getLog(VariableManagerList.class);

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first; then the toolbar, the buttons, the search box and the
        // tree are wired so that click, itemClick, search and treeNodeClick receive their events.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners(MODELSELECT, BAR_EDIT, BAR_DEL, BAR_ADD, BAR_UP, BAR_DOWN);
        Search dimensionSearch = getControl(SEARCH);
        dimensionSearch.addEnterListener(this);
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The offset column starts hidden and is shown again only when treeNodeClick lands on a
        // budget period node.
        this.getView().setVisible(false, "offset");
        // Without a model nothing can be queried, so the label and tree are left empty and the
        // user is only prompted.
        if(!setDefaultModel()){
            return;
        }
        updateModelLabel();
        this.refreshAll();
    }

    private boolean setDefaultModel() {
        // Reads the model the user last worked with, through the same utility that saves the
        // choice in propertyChanged.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "VariableManagerList_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // Setting the field here also fires propertyChanged, which refreshes the tree as well.
        getModel().setValue(MODEL, modelId);
        return true;
    }

    private void updateModelLabel() {
        // Assumes a model is already set; afterCreateNewData and propertyChanged call this only
        // after the model field has a value.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
        Label control = this.getControl("modellabel");
        control.setText(modelObj.getString("name"));
        
    }

    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
        // Returns 0 when no model is selected, so queries filtered by model return nothing instead
        // of failing.
        if (modelObj == null) {
            return 0L;
        } else {
            return modelObj.getLong("id");
        }
    }

    private void showModelForm(){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // The picker is modal and single-select; its result comes back to closedCallBack under
        // MODELCLICK.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, MODELCLICK));
        // Reuses the filters of the model field itself, so the picker offers the same models the
        // field would accept; a null list becomes an empty one so ListFilterParameter always gets
        // a list.
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl(MODEL)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case MODELSELECT:
                this.showModelForm();
                break;
            case BAR_ADD:
                // A null node id opens the dimension form for a new record.
                this.showAddDimensionPage(null);
                break;
            case BAR_DEL:
                this.deleteDimension();
                break;
            case BAR_EDIT:
                // Edit uses the focused node id as the primary key of the dimension record,
                // because dimension node ids in the tree are the ids of eb_dimensionvariable rows.
                TreeView treeView = this.getControl(TREEVIEW);
                String nodeId = treeView.getTreeState().getFocusNodeId();
                this.showAddDimensionPage(nodeId);
                break;
            case BAR_UP:
            // Both arrow buttons step through the last search result list stored in the page
            // cache.
            case BAR_DOWN:
                this.searchResultMove(key);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADD:
            // Add and modify share one opener; openAddNewPage decides from the key whether to load
            // an existing record.
            case BTN_MODIFY:
                this.openAddNewPage(key);
                break;
            case BTN_DEL:
                this.delete();
                break;
            case BTN_REFRESH:
                this.refreshAll();
                break;
            case "updatevar":
                // Runs the variable upgrade service once on demand.
                this.updateVar();
            default:
                break;
        }
    }

    private void updateVar() {
        final String service = "VariableMemberUpgradeService";
        // Calls the upgrade hook with four null arguments and only acts when the reply is an
        // UpgradeResult; any other return value leaves the page unchanged and shows no message.
        Object retData = DispatchServiceHelper.invokeBizService("epm", "eb", service, "beforeExecuteSqlWithResult",
                new Object[] {null, null, null, null});
        if (retData instanceof UpgradeResult) {
            UpgradeResult result = (UpgradeResult) retData;
            if (result.isSuccess()) {
                //日志
                this.writeLog(ResManager.loadKDString("变量升级", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("变量升级成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                this.getView().showSuccessNotification(ResManager.loadKDString("升级成功", "VariableManagerList_16", "epm-eb-formplugin", new Object[0]));
            } else {
                String errorInfo = result.getErrorInfo();
                // The error text hasUpdated means the upgrade already ran, so it is reported as a
                // success and not as a failure.
                if("hasUpdated".equals(errorInfo)){
                    this.getView().showSuccessNotification(ResManager.loadKDString("已经升级完成，无需再次升级", "VariableManagerList_17", "epm-eb-formplugin", new Object[0]));
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("升级失败, 请联系管理员", "VariableManagerList_18", "epm-eb-formplugin", new Object[0]));
                    log.info("VariableUpdateError: " + errorInfo);
                }
            }
        }
    }

    private void delete() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Works on the grid rows the user selected, not on the tree node.
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行。", "VariableManagerList_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> varIds = Sets.newHashSetWithExpectedSize(rows.length);
        Long dimensionId = 0L;
        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", row);
            // The preset year variables @BaseY and @NextY01 (grouptype 2) that initMultiVariable
            // creates cannot be deleted; one such row in the selection cancels the whole delete.
            if("2".equals(entryRowEntity.getString("grouptype")) && ("@BaseY".equals(entryRowEntity.get("number")) || "@NextY01".equals(entryRowEntity.get("number")))){
                this.getView().showTipNotification(ResManager.loadKDString("不可删除预置成员", "VariableManagerList_35", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Loads the full variable only to learn its dimension; the first row decides the
            // dimension passed to the quote check, on the basis that all rows in the grid belong
            // to the focused dimension.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entryRowEntity.getLong("id"), "eb_periodvariable");
            if(dimensionId == 0l) {
                dimensionId = dynamicObject.getDynamicObject("dimension").getLong("id");
            }
            varIds.add(entryRowEntity.getLong("id"));
        }
        // Adds every descendant of the selected variables, so that a reference to any child also
        // blocks deleting its parent.
        addAllChild(varIds, varIds);
            // The references are checked before the confirmation box; batchDeleteVariable checks
            // them again after the user confirms.
            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(
                    QuoteBuilder.build(getModelId(), dimensionId,
                            varIds, MemberTypeEnum.VARIABLE));
            if (quote.isHasQuote()) {
                this.getView().showMessage(ResManager.loadKDString("变量已被引用，不可删除", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]),  quote.getMsg(), MessageTypes.Default);
                return;
            }
        // The choice comes back to confirmCallBack under the id VariableDelete.
        this.getView().showConfirm(ResManager.loadKDString("确定删除选中的变量？", "VariableManagerList_13", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("VariableDelete"));
    }

    private void addAllChild(Set<Long> varIds, Set<Long> parentIds){
        // parentid is compared with string ids, so the Long ids are converted first.
        Set<String> varStringIds = parentIds.stream().map(x -> x.toString()).collect(Collectors.toSet());
        // Finds one level of children per call and recurses with those children as the next
        // parents, adding them into varIds. Example: selecting 10, whose child is 11 and
        // grandchild 12, gives {10,11,12} after three queries, the last one empty.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id", new QFilter("parentid", "in", varStringIds).toArray());
        Set<Long> childIds = query.stream().map(var -> var.getLong("id")).collect(Collectors.toSet());
        // Recursion stops at the first level that has no children; on a parentid cycle it would
        // not stop, because ids already collected are queried again.
        if(childIds ==null || childIds.isEmpty()){
            return;
        }
        varIds.addAll(childIds);
        addAllChild(varIds, childIds);
    }

    /**
     * Uses the focused tree node's dimension number and the model's display number to look up
     * which selected variables are referenced.
     */
    private Map<String, String> getReference(List<String> selectVarNums){
        TreeView treeView = this.getControl(TREEVIEW);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROOT));
        // Reads the node from the cached root, not from the control, because the node data map is
        // only in the cached copy.
        TreeNode node = root.getTreeNode(nodeId, 20);
        Map<String, String> data = (Map<String, String>) node.getData();
        String dimensionNum = data.get("dimensionNumber");
        DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
        return getReferVariable(model.getString("shownumber"), dimensionNum, selectVarNums);
    }

    /**
     * Builds a map from member number to the name of the resource that references it; when a
     * member is referenced several times, the last row read overwrites the earlier ones.
     */
    private Map<String, String> getReferVariable(String modelNumber, String dimensionNum, List<String> selectVarNums){
        Map<String, String> referVars = new HashMap<>(16);
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        qf.and("dimensionnumber", "=", dimensionNum);
        // A null list checks every member of the dimension instead of only the selected numbers.
        if(selectVarNums != null) {
            qf.and("membernumber", "in", selectVarNums);
        }
        DynamicObjectCollection results = QueryServiceHelper.query("eb_member_quote", "id,quotenumber,resource,membernumber", qf.toArray());
        if(!results.isEmpty()){
            results.forEach(e ->{
                String referSource = MemberQuoteResourceEnum.getEnumByIndex(e.getInt("resource")).getName();
                String memberNum = e.getString("membernumber");
                referVars.put(memberNum, referSource);
            });
        }
        return referVars;
    }

    private void openAddNewPage(String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        if (BTN_MODIFY.equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // Modify needs exactly one selected row; with zero or several rows only a tip is
            // shown.
            if (rows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请仅选择一行数据。", "VariableManagerList_5", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String id = this.getModel().getValue("id", rows[0]).toString();
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_periodvariable");
            openParameter.put("pkId", id);
            // Builds the parameter from formId and pkId so the form opens on the existing record;
            // setFormId below is applied to both the add and modify paths.
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setCustomParam("isModify", "1");
        }
        formShowParameter.setFormId("eb_periodvariable");
        // Closing the form returns addAndModifyMember, and closedCallBack then reloads only the
        // grid.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addAndModifyMember"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        TreeNode node = getCurrentNode();
        if(node == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分组。", "VariableManagerList_34", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Adding under the year-variable group switches to the multi-level variable form with
        // grouptype 2. Modify on that group keeps the single-variable form and sends no grouptype.
        if(node.getId().contains(MULTI_LEVEL_PREFIX) && BTN_ADD.equals(key)){
            formShowParameter.setFormId("eb_multivariable");
            formShowParameter.setCustomParam("grouptype", "2");
        }else if(node.getId().contains(SINGLE_LEVEL_PREFIX)){
            formShowParameter.setCustomParam("grouptype", "1");
        }
        Map<String, String> dataMap = (Map<String, String>) node.getData();
        // The preset child nodes share their parent's data map, whose id is the dimension node's
        // id. Equal ids therefore mean the budget period dimension node itself was chosen, and
        // variables must be added under one of its two groups instead.
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dataMap.get("dimensionNumber")) && node.getId().equals(dataMap.get("id"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择明细分组。", "VariableManagerList_33", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String dimensionId = dataMap.get("dimensionId");
        formShowParameter.setCustomParam("dimension", dimensionId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Deletes the focused dimension node together with all its variables, after a reference check
     * and a Yes/No confirmation.
     */
    private void deleteDimension() {
        TreeView treeView = this.getControl(TREEVIEW);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的维度。", "VariableManagerList_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The two preset group nodes carry the prefixes and exist only in the tree, so they cannot
        // be deleted.
        if(nodeId.contains(MULTI_LEVEL_PREFIX) || nodeId.contains(SINGLE_LEVEL_PREFIX)){
            this.getView().showTipNotification(ResManager.loadKDString("预置分组不可删除。", "VariableManagerList_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode node = getCurrentNode();
        if(node != null){
            Map<String, String> dataMap = (Map<String, String>) node.getData();
            String dimensionId = dataMap.get("dimensionId");
            // The root node has no dimensionId in its data, so focusing the root gives the same
            // tip as focusing nothing.
            if (StringUtils.isEmpty(dimensionId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的维度。", "VariableManagerList_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Checks references for every variable of this model in the dimension, not only the
            // ones shown in the grid.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id,number", new QFilter("model", "=", getModelId()).and("dimension", "=", Long.valueOf(dimensionId)).toArray());
            Set<Long> varIds = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(
                    QuoteBuilder.build(getModelId(), Long.parseLong(dimensionId),
                            varIds, MemberTypeEnum.VARIABLE));
                if (quote.isHasQuote()) {
                    this.getView().showMessage(ResManager.loadKDString("变量已被引用，不可删除", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]), quote.getMsg(), MessageTypes.Default);
                    return;
                }
        }
        // The answer comes back to confirmCallBack as dimensionDelete.
        this.getView().showConfirm(ResManager.loadKDString("删除维度同时将会删除该维度的所有变量，是否删除所选择的维度？", "VariableManagerList_8", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("dimensionDelete"));
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // Any answer other than Yes ends the callback with nothing deleted.
        if (MessageBoxResult.Yes != result) {
            return;
        }
        String callBackId = event.getCallBackId();
        // Filled by the batch delete methods with title and errMessage when they refuse.
        Map<String, String> operationResult = new HashMap<>(16);
        if ("dimensionDelete".equals(callBackId)) {
            TreeNode node = getCurrentNode();
            if(node != null){
                String nodeId = node.getId();
                Map<String, String> dataMap = (Map<String, String>) node.getData();
                String dimensionId = dataMap.get("dimensionId");
                // Variables are deleted before the dimension record; when the reference check
                // fails, the dimension record stays.
                if (batchDeleteVariableByDim(operationResult, null, dimensionId)) {
                    // The node id is the eb_dimensionvariable id, as built in initDimensionTree.
                    DeleteServiceHelper.delete("eb_dimensionvariable", new QFilter[]{new QFilter("id", "=", Long.valueOf(nodeId))});
                    // Clearing the remembered node makes the rebuild focus the first dimension,
                    // since the deleted node no longer exists.
                    this.getPageCache().put("currentNodeId", null);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "VariableManagerList_3", "epm-eb-formplugin", new Object[0]));
                    Set<Long> ids = new HashSet<>(16);
                    ids.add(Long.valueOf(nodeId));
                    // Removes member-quote records whose resource is a variable dimension, keyed
                    // by the deleted dimension record id.
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                            "delete", new Object[] {MemberQuoteResourceEnum.VarDimension.getType(), ids});
                    this.refreshAll();
                } else {
                    String message = StringUtils.join(new String[] {ResManager.loadKDString("删除变量管理的维度失败：\n", "VariableManagerList_2", "epm-eb-formplugin", new Object[0]), operationResult.get("errMessage")});
                    String title = ResManager.loadKDString("删除失败", "VariableManagerList_4", "epm-eb-formplugin", new Object[0]);
                    this.showOperationResult(title, message);
                }
                //日志
                this.writeLog(ResManager.loadKDString("变量分组删除", "ExamineListPlugin_50", "epm-eb-formplugin", new Object[]{node.getText()}), ResManager.loadResFormat("变量分组【%1】删除成功", "ExamineListPlugin_56", "epm-eb-formplugin", new Object[]{node.getText()}));
            }
        } else if ("VariableDelete".equals(callBackId)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // Reads the selection again at confirm time, so the rows deleted are the ones selected
            // when the user pressed the button.
            int[] rows = entryGrid.getSelectRows();
            if (batchDeleteVariable(operationResult, rows, rows.length)) {
                //日志
                this.writeLog(ResManager.loadKDString("变量删除", "ExamineListPlugin_50", "epm-eb-formplugin"), ResManager.loadKDString("变量删除成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "VariableManagerList_3", "epm-eb-formplugin", new Object[0]));
                this.refreshBillList();
            } else {
                showOperationResult(operationResult.get("title"), operationResult.get("errMessage"));
            }
        }
    }
    /**
     * Deletes every variable of this model in the given dimension, returning false and filling
     * operationResult when the quote check finds references.
     */
    private boolean batchDeleteVariableByDim(Map<String, String> operationResult, Object o, String dimensionId) {
        String title = null;
        String errMessage = null;
        DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id,number", new QFilter("model", "=", getModelId()).and("dimension", "=", Long.valueOf(dimensionId)).toArray());
        Set<Long> varIds = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Repeats the reference check so that a reference added while the confirmation box was
        // open still blocks the delete.
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(
                QuoteBuilder.build(getModelId(), Long.parseLong(dimensionId),
                        varIds, MemberTypeEnum.VARIABLE));
        if (quote.isHasQuote()) {
            operationResult.put("title", ResManager.loadKDString("变量已被引用，不可删除", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]));
            operationResult.put("errMessage",  quote.getMsg());
            return false;
        }
        QFilter qFilter = new QFilter("id", "in", varIds);
        DeleteServiceHelper.delete("eb_periodvariable", new QFilter[]{qFilter});
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(errMessage)) {
            operationResult.put("title", title);
            operationResult.put("errMessage", errMessage);
            return false;
        }
        return true;
    }


    private boolean batchDeleteVariable(Map<String, String> operationResult, int[] rows, int rowSum) {
        String title = null;
        String errMessage = null;
        // Converts the selected rows to ids, then adds all their descendants into the same query
        // collection.
        List<Long> selectIds = getSelectVarIds(rows, rowSum);
        Set<String> selectIdString = selectIds.stream().map(x -> x.toString()).collect(Collectors.toSet());
        // Only this first query selects dimension.id; rows added by queryAllChild carry only id
        // and number.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id,number,dimension.id", new QFilter("id", "in", selectIds).toArray());
        queryAllChild(query, selectIdString);
        Long dimensionid = 0L;
        // The dimension comes from the first selected variable; it stays 0 only when none of the
        // ids exist any more.
        if(CollectionUtils.isNotEmpty(query)){
            dimensionid = query.get(0).getLong("dimension.id");
        }
        // The merge function keeps the first entry when a child was itself selected and so appears
        // twice. Example: selecting 10 and its child 11 yields 11 from both queries but once in
        // the map.
        Map<Long, String> numberMap = query.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("number"), (a, b) -> a));
        Set<Long> varIds = numberMap.keySet();
        // Runs the quote check across all collected ids at once; a single reference cancels the
        // whole delete.
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(
                QuoteBuilder.build(getModelId(), dimensionid,
                        varIds, MemberTypeEnum.VARIABLE));
        if (quote.isHasQuote()) {
            operationResult.put("title", ResManager.loadKDString("变量已被引用，不可删除", "VariableManagerList_19", "epm-eb-formplugin", new Object[0]));
            operationResult.put("errMessage",  quote.getMsg());
            return false;
        }
        QFilter qFilter = new QFilter("id", "in", varIds);
        DeleteServiceHelper.delete("eb_periodvariable", new QFilter[]{qFilter});
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(errMessage)) {
            operationResult.put("title", title);
            operationResult.put("errMessage", errMessage);
            return false;
        }
        return true;
    }

    /**
     * Appends each level of children directly to baseQuery and recurses on their ids as strings,
     * because parentid holds string ids.
     */
    private void queryAllChild(DynamicObjectCollection baseQuery, Set<String> selectIdString){
        DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable", "id,number", new QFilter("parentid", "in", selectIdString).toArray());
        if(null == childQuery || childQuery.isEmpty()){
            return;
        }else{
            baseQuery.addAll(childQuery);
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            queryAllChild(baseQuery, childIds);
        }
    }

    private List<Long> getSelectVarIds(int[] rows, int rowSum) {
        List<Long> ids = new ArrayList<>(16);
        for (int i = 0; i < rowSum; i++) {
            // A null rows array means the first rowSum grid rows in order; otherwise rows[i] gives
            // the grid index. Rows with a null id are skipped.
            Object id = this.getModel().getValue("id", rows == null ? i : rows[i]);
            if (id != null) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    /**
     * Returns the ids of the given grid rows whose number appears in numberList; rows are chosen
     * the same way as in getSelectVarIds.
     */
    private Set<Long> getVariableIdByNumber(List<String> numberList, int[] rows, int rowSum) {
        Set<Long> varIdList = new HashSet<>(16);
        for (int i = 0; i < rowSum; i++) {
            int row = rows == null ? i : rows[i];
            String number = this.getModel().getValue("number", row).toString();
            if (!numberList.contains(number)) {
                continue;
            }
            varIdList.add(Long.valueOf(this.getModel().getValue("id", row).toString()));
        }
        return varIdList;
    }

    /**
     * Formats one line per entry, with the referencing source first and the referenced member
     * number second.
     */
    private String getErrMessage(Map<String, String> numberMap) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> info : numberMap.entrySet()) {
            builder.append(ResManager.loadResFormat("%1引用了成员%2\n", "VariableManagerList_15", "epm-eb-formplugin", new Object[] {info.getValue(), info.getKey()}));
        }
        return builder.toString();
    }

    /**
     * Shows the platform's operation result dialog, passing the title and error text as custom
     * parameters.
     */
    private void showOperationResult(String title, String errMessage) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.setCloseCallBack(new CloseCallBack(this, "OperationResult"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", title);
        showParameter.setCustomParam("errorMsg", errMessage);
        showParameter.setShowTitle(Boolean.FALSE);
        this.getView().showForm(showParameter);
    }

    private void showAddDimensionPage(String nodeId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // With a node id the form opens that dimension record; without one it creates a new
        // record.
        if(StringUtils.isNotEmpty(nodeId)){
            Map<String, Object> openParameter = new HashMap<>();
            openParameter.put("formId", "eb_dimensionvariable");
            openParameter.put("pkId", nodeId);
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        }
        formShowParameter.setFormId("eb_dimensionvariable");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addAndModifyDimension"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        String seq = this.getPageCache().get("newSeq");
        // newSeq is the next display order that initDimensionTree computed, so a new dimension is
        // sorted after the existing ones.
        formShowParameter.setCustomParam("dseq", SerializationUtils.fromJsonString(seq, Integer.class));
        // Passes the JSON set of dimension ids already in the tree, as cached by
        // initDimensionTree.
        formShowParameter.setCustomParam("dimensionIds", this.getPageCache().get("dimensionIds"));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if(MODELCLICK.equals(key)){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only a single selected model is applied; a cancelled or empty pick leaves the model
            // unchanged.
            if (returnData != null && returnData.size()==1) {
                // Setting the model fires propertyChanged, which rebuilds the tree, so nothing
                // more is needed here.
                getModel().setValue(MODEL, returnData.get(0).getPrimaryKeyValue());
            }
            return;
        }else if("addAndModifyDimension".equals(key)){
            this.refreshAll();
            return;
        }
        // All other callbacks, such as variable add or modify and the operation result dialog,
        // change only variables, so only the grid is reloaded.
        this.refreshBillList();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Rows filled by code are marked unchanged and the grid returns to its first page.
        this.getModel().setDataChanged(false);
        entryGrid.setPageIndex(1);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(MODEL.equals(key)){
            this.updateModelLabel();
            // Node ids from the previous model do not exist in the new tree, so the remembered
            // node is dropped before the rebuild.
            this.getPageCache().put("currentNodeId", null);
            this.refreshAll();
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), getModelId());
            TreeView treeView = this.getView().getControl(TREEVIEW);
            List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
            // When the rebuild focused no node, rows left from the previous model are removed.
            if (selectedNodes.isEmpty()) {
                this.getModel().deleteEntryData("entryentity");
            }
        }
    }

    /**
     * Rebuilding the tree is the whole refresh, because the rebuild also refocuses a node and
     * reloads the grid.
     */
    private void refreshAll(){
        this.refreshTree();
    }

    private void refreshTree() {
        this.initDimensionTree();
    }

    /** 初始化维度树 */
    private void initDimensionTree() {
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.deleteAllNodes();
        String selects = "id, number,dimension.name, dimension.id, dimension.number, dseq";
        // Sorted by dseq, so the last row holds the largest order value, which is used for newSeq.
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("eb_dimensionvariable", selects, new QFilter[] {new QFilter(MODEL, "=", getModelId())}, "dseq");

        // The root uses the fixed id 0 and has no dimensionId; refreshBillList and deleteDimension
        // use that absence to recognise it.
        String rootNodeId = "0";
        TreeNode root = new TreeNode();
        root.setId(rootNodeId);
        root.setParentid(null);
        root.setText(ResManager.loadKDString("维度", "VariableManagerList_9", "epm-eb-formplugin", new Object[0]));
        Map<String, Object> data = new HashMap<>(16);
        Set<String> dimensionSet = new HashSet<>(16);
        data.put("id", rootNodeId);
        data.put("name", root.getText());
        data.put("level", "1");
        root.setData(data);
        if(dimensionCollection == null || dimensionCollection.size() == 0){
            // With no dimensions, the first new dimension gets display order 1.
            this.getPageCache().put("newSeq", SerializationUtils.toJsonString(1));
        }else{
            for (DynamicObject dimensionObj : dimensionCollection) {
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>(16);
                    root.setChildren(children);
                }
                TreeNode relationNode = new TreeNode();
                relationNode.setParentid(rootNodeId);
                relationNode.setId(dimensionObj.getString("id"));
                // Node text is the dimension name followed by the record number in brackets;
                // search matches against this text.
                relationNode.setText(dimensionObj.getString("dimension.name") + "(" + dimensionObj.getString("number") + ")");
                Map<String, Object> data2 = new HashMap<>(16);
                data2.put("id", dimensionObj.getString("id"));
                data2.put("name", dimensionObj.getString("dimension.name"));
                data2.put("level", "2");
                // dimensionId and dimensionNumber are what the other handlers read from each
                // dimension node to filter variables.
                data2.put("dimensionId", dimensionObj.getString("dimension.id"));
                data2.put("dimensionNumber", dimensionObj.getString("dimension.number"));
                relationNode.setData(data2);
                //初始化预置节点
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("dimension.number"))){
                    this.initMultiTree(relationNode);
                }
                children.add(relationNode);
                dimensionSet.add(dimensionObj.getString("dimension.id"));
            }
            // Next order is the last dseq plus one; for example dseq values 1, 2 and 5 give 6.
            this.getPageCache().put("newSeq", SerializationUtils.toJsonString(dimensionCollection.get(dimensionCollection.size() - 1).getInt("dseq")+1));
        }
        treeView.addNode(root);
        treeView.expand(rootNodeId);
        // Caches the whole tree, so later events can read node data after the control has sent it
        // to the client.
        this.getPageCache().put(ROOT, ObjectSerialUtil.toByteSerialized(root));
        this.getPageCache().put("dimensionIds", SerializationUtils.toJsonString(dimensionSet));
        String beforeNodeId = this.getPageCache().get("currentNodeId");
        // A remembered node is focused again and its click handler is called directly, because
        // focusing by code does not fire treeNodeClick.
        if(StringUtils.isNotEmpty(beforeNodeId)){
            TreeNode treeNode = root.getTreeNode(beforeNodeId, 2);
            treeView.focusNode(treeNode);
            treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
        }else if(root.getChildren() != null && root.getChildren().size()>0){
            TreeNode node = root.getChildren().get(0);
            treeView.focusNode(node);
            treeNodeClick(new TreeNodeEvent(this, node.getParentid(), node.getId()));
        }else{
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * Adds the year group (type 2) and the period group (type 1) under the budget period node;
     * both share the parent's data map, so they resolve to the same dimension.
     */
    private void initMultiTree(TreeNode relationNode) {
        List<TreeNode> childs = new ArrayList<>(16);
        TreeNode childNode1 = new TreeNode();
        childNode1.setParentid(relationNode.getId());
        childNode1.setId(MULTI_LEVEL_PREFIX + relationNode.getId());
        childNode1.setText(ResManager.loadKDString("年变量", "VariableManagerList_31", "epm-eb-formplugin", new Object[0]));
        childNode1.setType("2");
        childNode1.setData(relationNode.getData());

        TreeNode childNode2 = new TreeNode();
        childNode2.setParentid(relationNode.getId());
        childNode2.setId(SINGLE_LEVEL_PREFIX + relationNode.getId());
        childNode2.setText(ResManager.loadKDString("期间变量", "VariableManagerList_32", "epm-eb-formplugin", new Object[0]));
        childNode2.setType("1");
        childNode2.setData(relationNode.getData());

        childs.add(childNode1);
        childs.add(childNode2);
        relationNode.addChildren(childs);
    }

    /** 刷新列表 */
    private void refreshBillList(){
        // The grid is cleared first, so an early return leaves it empty rather than stale.
        getModel().deleteEntryData("entryentity");
        TreeNode node = getCurrentNode();
        QFilter qFilter = new QFilter(MODEL, "=", getModelId());
        if(node == null){
            return;
        }
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // The root node has no dimension, so it lists no variables.
        if (data.get("dimensionId") == null) {
            return;
        }
        qFilter.and(new QFilter("dimension.id", "=", Long.valueOf(data.get("dimensionId").toString())));
        // The period group lists every variable that is not grouptype 2.
        if(node.getId().contains(SINGLE_LEVEL_PREFIX)){
            qFilter.and(new QFilter("grouptype", "!=", '2'));
        }else if(node.getId().contains(MULTI_LEVEL_PREFIX)){
            qFilter.and(new QFilter("grouptype", "=", '2').and("periodtype", "=", '0'));
        } else if(this.isBudgetPeriod()){
            qFilter.and(new QFilter("grouptype", "!=", '2').or(new QFilter("grouptype", "=", '2').and("periodtype", "=", '0')));
        }
        DynamicObjectCollection variableInfos = QueryServiceHelper.query("eb_periodvariable", "id, name, number, offset, description,grouptype", new QFilter[] {qFilter}, "number asc");
        if(variableInfos != null && variableInfos.size() != 0){
            getModel().batchCreateNewEntryRow("entryentity", variableInfos.size());
            int row = 0;
            for (DynamicObject variableInfo : variableInfos) {
                this.getModel().setValue("id", variableInfo.getString("id"), row);
                this.getModel().setValue("name", variableInfo.getString("name"), row);
                this.getModel().setValue("number", variableInfo.getString("number"), row);
                this.getModel().setValue("offset", variableInfo.getString("offset"), row);
                this.getModel().setValue("description", variableInfo.getString("description"), row);
                // Any grouptype other than 2 is shown as 1, matching the two group kinds in the
                // tree.
                this.getModel().setValue("grouptype", "2".equals(variableInfo.getString("grouptype"))?"2":"1", row);
                row++;
            }
            this.getView().updateView("entryentity");
            // The grid is read-only; edits go through the variable form.
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
    }

    private TreeNode getCurrentNode() {
        TreeView treeView = this.getControl(TREEVIEW);
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROOT));
        // Reads the focused node from the cached tree; returns null when no tree is cached yet.
        return root == null ? null : root.getTreeNode(treeView.getTreeState().getFocusNodeId(), 2);
    }
    /**
     * Besides answering, this creates the preset year variables whenever the focused node belongs
     * to the budget period dimension, which includes its two group nodes.
     */
    private Boolean isBudgetPeriod(){
        TreeNode node = getCurrentNode();
        if(node == null){
            return false;
        }
        Map<String, String> data = (Map<String, String>) node.getData();
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(data.get("dimensionNumber"))){
            this.initMultiVariable(data.get("dimensionId"));
            return true;
        }
        return false;
    }

    @Override
    public void search(SearchEnterEvent event) {
        Search search = (Search) event.getSource();
        String key = search.getKey();
        // Matches the trimmed text as typed or in lower case; other case mixes of the typed text
        // do not match.
        String textUpper = event.getText().trim();
        String text = textUpper.toLowerCase();
        List<TreeNode> searchResult = new ArrayList<>(16);
        if(SEARCH.equals(key)){
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROOT));
            // Only dimension nodes directly under the root are searched; the preset group nodes
            // are not.
            List<TreeNode> child = root.getChildren();
            if (child != null) {
                for (TreeNode node : child) {
                    String message = node.getText();
                    if (!message.contains(text) && !message.contains(textUpper)) {
                        continue;
                    }
                    searchResult.add(node);
                }
            }
        }

        if (searchResult.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无相关的维度。", "VariableManagerList_10", "epm-eb-formplugin", new Object[0]));
        } else {
            TreeView treeView = this.getControl(TREEVIEW);
            treeView.focusNode(searchResult.get(0));
            // The matches are cached so the up and down buttons can step through them later.
            this.getPageCache().put("searchResult", ObjectSerialUtil.toByteSerialized(searchResult));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // Saved before the grid reloads so a later tree rebuild can restore this node.
        this.getPageCache().put("currentNodeId", nodeId);
        // The offset and grouptype columns are shown only for budget period nodes; isBudgetPeriod
        // also creates any missing preset variables.
        if(isBudgetPeriod()){
            this.getView().setVisible(Boolean.TRUE, new String[]{"offset"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"grouptype"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"grouptype"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"offset"});
        }
        this.refreshBillList();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        this.getModel().setDataChanged(false);
        entryGrid.setPageIndex(1);
    }

    private void initMultiVariable(String dimensionId){
        // Collects the preset variables together with the children that VariableUtils.setChildrens
        // adds, so that all are saved in one call.
        Set<DynamicObject> saves = new HashSet<>(19);
        // Each preset is created only when no variable with that number exists in this model and
        // dimension; this lets the method run on every click without creating duplicates.
        if(!this.checkVariable(Long.valueOf(dimensionId), "@BaseY")){
            // @BaseY has offset 0 and @NextY01 offset 1; each new object's generated id is passed
            // to setChildrens as the parent id.
            DynamicObject dynamicObject = getVariableDynamicObject("@BaseY", ResManager.loadKDString("基准年", "VariableManagerList_36", "epm-eb-formplugin", new Object[0]), dimensionId, 0, 0);
            saves.add(dynamicObject);
            VariableUtils.setChildrens("@BaseY", ResManager.loadKDString("基准年", "VariableManagerList_36", "epm-eb-formplugin", new Object[0]),
                    dimensionId, 0, saves, getModelId(), getUserId(), dynamicObject.getLong("id"));
        }
        if(!this.checkVariable(Long.valueOf(dimensionId), "@NextY01")){
            DynamicObject dynamicObject = getVariableDynamicObject("@NextY01", ResManager.loadKDString("向后偏移1年", "VariableManagerList_37", "epm-eb-formplugin", new Object[0]), dimensionId, 1, 0);
            saves.add(dynamicObject);
            VariableUtils.setChildrens("@NextY01", ResManager.loadKDString("向后偏移1年", "VariableManagerList_37", "epm-eb-formplugin", new Object[0]),
                    dimensionId, 0, saves, getModelId(), getUserId(), dynamicObject.getLong("id"));
        }
        if(CollectionUtils.isNotEmpty(saves)){
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }


    }

    /**
     * Builds an unsaved grouptype 2 variable with a new global id; parentid is the char 0, so it
     * is a top-level variable. The caller saves it.
     */
    private DynamicObject getVariableDynamicObject(String number, String name, String dimensionId, int offset, int periodType) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        dynamicObject.set("number", number);
        dynamicObject.set("name", name);
        dynamicObject.set("dimension", dimensionId);
        dynamicObject.set("periodtype", periodType);
        dynamicObject.set("grouptype", 2);
        dynamicObject.set("offset", offset);
        dynamicObject.set("createtime", new Date(System.currentTimeMillis()));
        dynamicObject.set("creater", getUserId());
        dynamicObject.set(MODEL, getModelId());
        dynamicObject.set("parentid", '0');
        return dynamicObject;
    }

    private Boolean checkVariable(Long dimensionId, String number){
        // True when this model already has a variable with the given number in the given
        // dimension.
        return QueryServiceHelper.exists("eb_periodvariable", new QFilter(MODEL, "=", getModelId()).and("dimension", "=", dimensionId).and("number", "=",number).toArray());
    }

    private void searchResultMove(String key){
        int index = -1;
        // Nothing happens until a search has cached a result list.
        String result = this.getPageCache().get("searchResult");
        if(StringUtils.isEmpty(result)){
            return;
        }
        TreeView treeView = this.getControl(TREEVIEW);
        String currentNodeId = treeView.getTreeState().getFocusNodeId();
        List<TreeNode> resultNodes = (List<TreeNode>) ObjectSerialUtil.deSerializedBytes(result);
        for(int i=0; i<resultNodes.size(); i++){
            if(resultNodes.get(i).getId().equals(currentNodeId)){
                index = i;
                break;
            }
        }
        // When the focused node is not in the result list, focus returns to the first match.
        if(index == -1){
            treeView.focusNode(resultNodes.get(0));
            return;
        }
        // Steps one position within the result list. Example: with three matches and the focus on
        // the second, up goes to the first and down to the third; at either end only a tip is
        // shown.
        if("bar_up".equals(key)){
            if(index == 0){
                this.getView().showTipNotification(ResManager.loadKDString("当前已为第一个维度。", "VariableManagerList_11", "epm-eb-formplugin", new Object[0]));
                return;
            }
            treeView.focusNode(resultNodes.get(index-1));
        }else{
            if(index == resultNodes.size()-1){
                this.getView().showTipNotification(ResManager.loadKDString("当前已为最后一个维度。", "VariableManagerList_12", "epm-eb-formplugin", new Object[0]));
                return;
            }
            treeView.focusNode(resultNodes.get(index + 1));
        }
    }

}
