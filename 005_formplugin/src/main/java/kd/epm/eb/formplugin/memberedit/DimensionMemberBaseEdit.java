/*
 * Backs the edit page of one dimension member. It fills defaults for a new member, locks or hides
 * fields by dimension, checks permission, parent and data source before a save, and updates
 * parents, views, log and model cache after one. Model and dimension ids come from the bound data
 * first, with the page's custom parameters as fallback. Custom property choices live in a
 * page-cache map keyed by property id: tree clicks fill the value grid, row clicks and list
 * removals edit the map, and saveCustomProperty copies it into propertyentry just before a save.
 * Add-and-continue serializes every field of the current member into a new page's parameters and
 * closes this page.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.DimMemberNumberUtil;

/**
 * Registers itself as the listener for toolbar clicks, parent F7 selection, custom-property tree
 * clicks, value-grid row clicks and removals from the selected-values list. Subclasses tailor it
 * per dimension through setParentFilter, setContinueAddDefaultValue and the other protected
 * methods.
 */
public class DimensionMemberBaseEdit extends AbstractBasePlugin implements ClickListener, BeforeF7SelectListener, TreeNodeClickListener,
        RowClickEventListener, F7SelectedListRemoveListener {

    /**
     * Custom-parameter keys read from the page that opens this form; openNewPage writes the same
     * keys for the next page, so the two sides must stay in step.
     */
    protected static final String DIMENSIONID = "dimensionId";
    protected static final String DIMENSIONNUMBER = "dimensionNumber";
    protected static final String DIMENSIONNAME = "dimensionName";
    protected static final String MEMBERKEY = "memberKey";
    protected static final String MODEL = "model";

    // 自定义属性相关
    protected static final String customProperty = "customproperty";
    /**
     * Control keys for the value grid, the property tree and the selected-values list.
     * cache_selectedProperties is the page-cache key for the Base64 map of property id to [value
     * id, "property:value" text].
     */
    protected static final String entry_customvalues = "customvalues";
    protected static final String tree_customtree = "customtree";
    protected static final String customselected = "customselected";
    protected static final String cache_selectedProperties = "selectedProperties";

    /**
     * 注册树节点事件
     */
    @Override
    public void initialize() {
        super.initialize();

        // treeNodeClick acts only on the customtree key, so this tree is the one whose clicks
        // reload the value grid.
        TreeView treeView = getControl(tree_customtree);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent comes from the caller's id parameter, so it cannot be changed on a new
        // member.
        getView().setEnable(Boolean.FALSE, "parent");
        // initbefore must run first: it writes model, dimension and parent into the data, and the
        // number rule below reads all three.
        this.initbefore();
        hiddenElements(); // 隐藏自定义属性、存储类型
        initCustomProperty(); // 自定义属性
        // The defaults set above are programmatic, so the flag is cleared to keep them from
        // counting as user changes.
        getModel().setDataChanged(false);

        String dimensionNumber = getDimensionNumber();
        Long modelId = getModelId();
        DynamicObject parent = (DynamicObject)getModel().getValue("parent");
        // Asks the model's coding rule for a generated number under this parent. A non-empty
        // result is written and locked. An empty result leaves number open for manual entry.
        String number = DimMemberNumberUtil.getCodeNumber(ModelCacheContext.getOrCreate(modelId), dimensionNumber, parent, true);
        if (StringUtils.isNotEmpty(number)) {
            this.getModel().setValue("number", number);
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        hiddenElements();
        initCustomProperty(); // 自定义属性
        // Runs after initCustomProperty and fills storagetype only when the loaded member has
        // none.
        autoFillValueWhenEdit(); // 自动补值
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus os = getView().getFormShowParameter().getStatus();
        // An existing member keeps its number, so the field is locked in EDIT status.
        if (OperationStatus.EDIT.equals(os)) {
            getView().setEnable(Boolean.FALSE, "number");
        }

        String dimensionNumber = getDimensionNumber();
        // aggoprt stays editable for Account, ChangeType and Entity, and for AuditTrail only when
        // isBGMD(). Every other system dimension locks it. Non-system dimensions are never locked
        // here, whatever their number.
        boolean bgmdAuditTrailAggFlag = "AuditTrail".equals(dimensionNumber) &&
                isBGMD();
        boolean entityAggFlag = SysDimensionEnum.Entity.getNumber().equals(dimensionNumber);
        if (!"Account".equals(dimensionNumber)
                && !"ChangeType".equals(dimensionNumber)
                && !bgmdAuditTrailAggFlag
                && !entityAggFlag
                && isSysDim()) {
            getView().setEnable(false, "aggoprt");
        }

        // 节点定位
        if (focusNode != null) {
            // focusNode was set by loadCustomPropertyTree while loading. Focusing it again after
            // binding keeps the tree pointing at the property whose values fill the grid.
            TreeView treeView = this.getControl(tree_customtree);
            treeView.focusNode(focusNode);
        }

        this.getView().setEnable(false, "parent");

        // The disable field is shown for Entity, Account, DataType, Version and for every
        // non-system dimension, and hidden for the other system dimensions.
        if (!SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                && !SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                && !SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)
                && !SysDimensionEnum.Version.getNumber().equals(dimensionNumber)
                && isSysDim()) {
            this.getView().setVisible(false, "disable");
        } else {
            this.getView().setVisible(true, "disable");
        }

        // Same rule as in propertyChanged: disabledate and disabler are visible only while disable
        // is true.
        Boolean disable = (Boolean) getModel().getValue("disable");
        if (disable) {
            this.getView().setVisible(true, "disabledate", "disabler");
        } else {
            this.getView().setVisible(false, "disabledate", "disabler");
        }

        getModel().setDataChanged(false);
    }

    /**
     * 注册工具栏、F7、多选移除及行点击等事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route their items to itemClick.
        this.addItemClickListeners("advcontoolbarap1","tbmain");
        BasedataEdit basedataEdit = this.getControl("parent");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // 添加多选F7移除监听
        F7SelectedList selectedList = getControl(customselected);
        // RemoveClick handles both single removal and remove-all; it treats a null param as
        // remove-all and clears the whole map.
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);

        // 添加行点击监听
        EntryGrid entryGrid = getControl(entry_customvalues);
        entryGrid.addRowClickListener(this);

        this.addClickListeners("btn_setproperty"); // 自定义属性设置
    }

    /**
     * 属性改变后更新级次、禁用信息
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A new parent puts this member one level below it and takes dseq from
        // DimensionServiceHelper for that parent and member entity. For example, a parent at level
        // 3 gives level 4. Clearing the parent leaves level and dseq unchanged.
        if ("parent".equals(key)) {
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("parent");
            if (dynamicObject != null) {
                int level = dynamicObject.getInt("level");
                long parentid = dynamicObject.getLong("id");
                int dseq = DimensionServiceHelper.getDSeq(parentid, this.getTreeModelType());
                this.getModel().setValue("level", level + 1);
                this.getModel().setValue("dseq", dseq);
            }
        } else if ("disable".equals(key)) {
            Boolean disable = (Boolean) getModel().getValue("disable");
            if (disable) {
                this.getView().setVisible(true, "disabledate", "disabler");
                getModel().setValue("disabledate", TimeServiceHelper.now());
                getModel().setValue("disabler", UserUtils.getUserId());
            } else {
                this.getView().setVisible(false, "disabledate", "disabler");
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // btn_setproperty is the only button handled here; it opens the custom property settings
        // dialog.
        if ("btn_setproperty".equals(key)) {
            defendCustomProperty();
        }
    }

    /**
     * 工具栏按钮事件监听
     * 关闭按钮
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        ((ClientViewProxy) getView().getService(IClientViewProxy.class)).removeAction("showConfirm");

        // Every toolbar click first drops a queued showConfirm client action. Of the item keys,
        // only bar_close is acted on, and it closes the page.
        if ("bar_close".equals(key)) {
            getView().close();
        }
    }

    /**
     * 操作前校验成员权限、上级成员及数据源
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 检查成员赋权
        String error = checkEbMembPerm(args.getSource());
        // A non-empty message from checkEbMembPerm cancels the operation, and the method then
        // carries on with the steps below.
        if (!error.equals("")) {
            this.getView().showTipNotification(error);
            args.setCancel(true);
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // For save and addcontinue, the parent must still exist in the member entity. A missing or
        // deleted parent cancels with a tip and returns before the remaining steps.
        if ("save".equals(operateKey)
                || "addcontinue".equals(operateKey)) {
            DynamicObject parent = (DynamicObject) getModel().getValue("parent");
            if (null == parent || !QueryServiceHelper.exists(getBizEntityNumber(), parent.getLong("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("上级成员不存在，请检查。", "DimensionMemberSaveValidator_12", "epm-eb-cube", new Object[0]));
                args.setCancel(true);
                return;
            }
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Only when editing: a member cannot be saved as enabled while its parent is disabled.
            if (OperationStatus.EDIT == status) {
                Boolean disable = (Boolean) getModel().getValue("disable");
                if (!disable && parent.getBoolean("disable")) {
                    this.getView().showTipNotification(ResManager.loadKDString("上级成员为禁用状态，当前成员不允许启用。", "DimensionMemberSaveValidator_17", "epm-eb-cube", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // 标记自定义属性值分录行的业务变更状态
        DynamicObjectCollection rows = getModel().getEntryEntity(entry_customvalues);
        rows.forEach(row -> row.getDataEntityState().setBizChanged(2, true));
        getModel().updateEntryCache(rows);

        // For isBGMD() models, the cached custom-property selection is written into propertyentry
        // so the save persists it. Otherwise the cube's data source must be online, or the
        // operation is cancelled.
        if (isBGMD()) {
            saveCustomProperty(); // 自定义属性保存
        } else {
            long modelId = getModelId();
            if (!OlapServiceHelper.checkIsOnlineByCube(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据源链接不可用", "DimensionMemberBaseEdit_6", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        // 设置状态和启用标识
        getModel().setValue("status", "C");
        getModel().setValue("enable", "1");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Nothing runs unless there is a result and its validation succeeded.
        if (e.getOperationResult() == null) {
            return;
        }
        if (!e.getOperationResult().getValidateResult().isSuccess()) {
            return;
        }

        String operateKey = e.getOperateKey();
        // The save case has no break and falls through into addcontinue. Both therefore share the
        // parent update, the log entry and the cache eviction, and the inner if separates the
        // save-only steps from opening a new page.
        switch (operateKey) {
            case "save":
                // After a save the tree and selected list are rebuilt from the saved data, so the
                // list reflects propertyentry as stored.
                if (isBGMD() && hasCustomProperty()) {
                    // 重新加载树节点和成员值
                    loadCustomPropertyTree();
                    loadCustomPropertySelected();
                }
            case "addcontinue":
                if ("save".equals(operateKey)) {
                    getView().setEnable(Boolean.FALSE, "number");// 禁用编码不可操作
                    this.getPageCache().put("addcontinue", "0");// 保存，初始化增加后继续状态
                    updateViewMember((Long) getModel().getValue("id"));// 更新视图关联的成员名称及聚合运算符
                    getView().setStatus(OperationStatus.EDIT); // 保存后，界面需要设为可编辑状态
                    IDataModel iDataModel = getModel();
                    iDataModel.setDataChanged(false);
                } else {
                    // addcontinue opens a new page prefilled from this member, under the same
                    // parent, and closes this one.
                    this.openNewPage();
                }
                mainSubUpdate();
                String number = getModel().getValue("number").toString();
                this.writeLog(ResManager.loadKDString("新增或修改成员", "DimensionMemberBaseEdit_0", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("维度%1：新增或修改一条成员%2", "DimensionMemberBaseEdit_1", "epm-eb-formplugin", new Object[]{getDimensionName(), number}));
                ModelCacheContext.removeModel(getModelId());// 移除模型对应的成员模型，让成员模型重新加载
                break;
        }
    }

    /**
     * 保存成功后，更新对应的上级成员
     */
    private void mainSubUpdate() {
        // Acts only when the parent is still marked as leaf and has a non-empty number and a
        // non-zero id; that parent's number is passed to updateSubSign with the save action.
        if (getModel().getValue("parent") != null) { // 上级成员
            if (((DynamicObject) getModel().getValue("parent")).getBoolean("isleaf")
                    && StringUtils.isNotEmpty(((DynamicObject) getModel().getValue("parent")).getString("number"))) {
                Long parentId = ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
                if (parentId != 0) {
                    this.updateSubSign("save", ((DynamicObject) getModel().getValue("parent")).getString("number"), null);
                }
            }
        }
    }

    /**
     * 检查成员赋权
     *
     * @param operation 操作
     * @return 有权限返回空字符串，否则返回权限错误信息
     */
    private String checkEbMembPerm(Object operation) {
        // Only Save operations are checked. addcontinue checks ADDAGAIN on the parent id, and save
        // in EDIT status checks EDIT on the member's own id. Any other case, such as saving a new
        // member, passes with an empty string.
        if (operation instanceof Save) {
            String operateKey = ((FormOperate) operation).getOperateKey();
            // 新增继续
            IDataModel dataModel = getModel();
            DimMembActionEnum actionEnum;
            long memberId;
            if ("addcontinue".equals(operateKey)) {
                actionEnum = DimMembActionEnum.ADDAGAIN;
                memberId = ((DynamicObject) dataModel.getValue("parent")).getLong("id");
            } else if ("save".equals(operateKey)
                    && getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                actionEnum = DimMembActionEnum.EDIT;
                memberId = Long.parseLong(dataModel.getValue("id").toString());
            } else {
                return "";
            }

            // The model id here comes from the bound model object, not from getModelId, so the
            // model field must be set.
            long modelId = ((DynamicObject) dataModel.getValue(MODEL)).getLong("id");
            long dimensionId = getDimensionId();
            DimManagerInfo dimInfo = new DimManagerInfo(modelId, dimensionId, memberId);
            // The action works against this page's view, model and cache under the btn_editmember
            // key. beforeAction must run before getResult, which returns the message it produced.
            IAction action = ActionFactory.getMemberPermAction(
                    this.getView(), this, this.getModel(), this.getPageCache(), dimInfo,
                    "btn_editmember", actionEnum);
            action.beforeAction();
            return action.getResult();
        }
        return "";
    }

    /**
     * 界面关闭（所有成员界面都会走这里）
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Refreshes the page named by the parentpageid parameter through CloseCallBackUtil
        // whenever this page closes, whether or not anything was saved.
        refreshEbTemplateListView();
    }

    /**
     * 刷新对应的列表界面（多个界面的刷新全部放在这处理）
     */
    private void refreshEbTemplateListView() {
        CloseCallBackUtil.reSetParentView(
                this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    /**
     * Overridable list of member columns for queries.
     */
    protected String getSelector() {
        return "id,name,number,description,aggoprt,level,longnumber,issysmember";
    }

    /**
     * 初始化模型、维度
     */
    public void initbefore() {
        // Copies the opener's parameters into a new member: model, dimension, leaf flag, the
        // parent from id, level (1 when the level parameter is empty) and dseq for that parent.
        Long modelId = getModelId();
        long dimensionId = getDimensionId();
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("dimension", dimensionId);
        this.getModel().setValue("isleaf", 1);
        int level = 1;
        String _level = (String) this.getView().getFormShowParameter().getCustomParam("level");
        if (StringUtils.isNotEmpty(_level)) {
            level = Integer.parseInt(_level);
        }
        // The id parameter is required: it holds the parent id and is parsed from its string form.
        long parentId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("id").toString());
        String openTarget = (String) this.getView().getFormShowParameter().getCustomParam("addcontinue");
        int dSeq;
        // An addcontinue value of "0" means a fresh page with nothing to copy. Any other value,
        // including none, first applies the Base64 map from openNewPage through
        // setContinueAddDefaultValue. Both branches compute dseq the same way.
        if ("0".equals(openTarget)) {// 新页面 模式 因为是新建了新的页面，所以没有缓存
            dSeq = DimensionServiceHelper.getDSeq(parentId, this.getTreeModelType());
        } else {
            String map = (String) this.getView().getFormShowParameter().getCustomParam("map");
            if (map != null) {
                Map<String, Object> temp = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(map);
                setContinueAddDefaultValue(temp);
            }
            dSeq = DimensionServiceHelper.getDSeq(parentId, this.getTreeModelType());
        }
        // Parent, dseq and level are written after the copied defaults, so they override anything
        // copied from the previous member.
        this.getModel().setValue("parent", parentId);
        this.getModel().setValue("dseq", dSeq);
        this.getModel().setValue("level", level);
    }

    /**
     * 增加并继续  打开新的页面
     */
    protected void openNewPage() {

        // Collects every property value of the current data entity into a map keyed by property
        // name. It is sent Base64-encoded as the map parameter, and initbefore on the new page
        // reads it back.
        DataEntityPropertyCollection procol = this.getModel().getDataEntityType().getProperties();
        DynamicObject dot = this.getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap<String, Object>(16);

        for (IDataEntityProperty iDataEntityProperty : procol) {
            String name = iDataEntityProperty.getName();
            teMap.put(name, dot.get(name));
        }

        long dimensionid = this.getDimensionId();
        String dimensionName = this.getDimensionName();
        String memberKey = this.getTreeModelType();
        long modelId = getModelId();
        String pageid = (String) this.getView().getFormShowParameter().getCustomParam("pageid");
        // The new page gets this member's parent and level, so repeated add-and-continue creates
        // siblings at the same level.
        String id = ((DynamicObject) this.getModel().getValue("parent")).getString("id");
        String level = this.getModel().getValue("level").toString();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(memberKey);
        showParameter.setCustomParam("id", id);
        showParameter.setCustomParam(DIMENSIONNAME, dimensionName);
        showParameter.setCustomParam(MEMBERKEY, memberKey);

        showParameter.setCustomParam(MODEL, String.valueOf(modelId));
        showParameter.setCustomParam(DIMENSIONID, dimensionid);
        showParameter.setCustomParam(DIMENSIONNUMBER, getDimensionNumber());
        showParameter.setCustomParam("viewId", getViewId());

        showParameter.setCustomParam("isSysDim", isSysDim() ? "1" : "0");
        // addcontinue=1 makes initbefore on the new page apply the copied map.
        showParameter.setCustomParam("addcontinue", "1");//表示新增继续 状态
        showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));
        // Account member pages also pass this member's number as parentNumber, plus the dataset id
        // when isBGMD(); the dataset field must then be set.
        if ("epm_accountmembertree".equals(memberKey)) {// 科目 左侧树形结构的模板名称不一样
            if (isBGMD()) {
                DynamicObject dataset = (DynamicObject) this.getModel().getValue("dataset");
                showParameter.setCustomParam("dataset", dataset.getString("id"));
            }
            showParameter.setCustomParam("parentNumber", this.getModel().getValue("number"));
        }
        // pageid is passed on unchanged, so every page in an add-and-continue chain reports to the
        // same parent page and reuses this page's close callback.
        showParameter.setCustomParam("pageid", pageid);
        showParameter.setParentPageId(pageid);// 设置父页面的id信息
        showParameter.setCustomParam("level", level);
        // 如果维度为空，比如科目体系下的科目，会进来为空的值
        if (StringUtils.isEmpty(dimensionName)) {
            // An empty name falls back to the Chinese name of the system dimension whose tree
            // number matches memberKey; requireNonNull throws if no entry matches.
            dimensionName = (Objects.requireNonNull(SysDimensionEnum.getEnumByTreeNumber(memberKey))).getChineseName();
        }
        showParameter.setCaption(ResManager.loadResFormat("%1成员",
                "DimensionMemberBaseEdit_3", "epm-eb-formplugin", new Object[]{dimensionName}));
        // Opens in the _submaintab_ target of the main tab page, then closes this page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
        getView().showForm(showParameter);
        getView().close();
    }

    /**
     * 隐藏元素
     */
    private void hiddenElements() {
        // The custom property panel always starts hidden; initCustomProperty shows it again when
        // the dimension supports custom properties. storagetype is hidden only when isBGMD().
        this.getView().setVisible(false, customProperty);
        if (isBGMD()) {
            this.getView().setVisible(false, "storagetype");
        }
    }

    /**
     * 监听F7选择前事件，用于设置上级成员的过滤并打开成员F7
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the parent field is handled. Subclasses first adjust the event in setParentFilter,
        // then a single-select member F7 opens for the dimension given by getCurrentDimNumber,
        // returning ListSelectedRow rows.
        String key = evt.getProperty().getName();
        if ("parent".equals(key)) {
            setParentFilter(evt);

            if (evt.getSource() instanceof BasedataEdit) {
                BasedataEdit source = (BasedataEdit)evt.getSource();

                String controlKey = source.getKey();
                Long modelId = getModelId();
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                        NewF7Utils.getDimension(modelId, getCurrentDimNumber(controlKey)),
                        ListSelectedRow.class.getName());
                NewF7Utils.openF7(evt, f7Param);
            }
        }
    }


    /**
     * 打开新的F7窗口的维度编码.
     *
     * @param controlKey controlKey
     * @return String 要打开的维度编码
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Every control maps to the edited member's own dimension in this class.
        return this.getDimensionNumber();
    }

    /**
     * Empty hook; subclasses can narrow the parent F7 here before it opens.
     */
    protected void setParentFilter(BeforeF7SelectEvent evt) {

    }

    /**
     * 更新视图关联的成员名称及聚合运算符
     */
    protected void updateViewMember(Long memberid) {
        // Skipped for isEB() and when the show parameter is in ADDNEW status. Otherwise every
        // eb_viewmember row linked to this member through a dimension view gets its current name
        // and aggoprt, saved in one batch.
        if (isEB()) {
            return;
        }
        // 新增状态不更新视图成员
        OperationStatus os = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(os)) {
            return;
        }
        List<Long> ids = DimensionViewServiceHelper.getInstance().queryViewIdsByMemberId(new Long[]{memberid});
        if (ids.size() > 0) {
            // A blank eb_viewmember object is created only to obtain the entity type that load
            // needs.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), object.getDynamicObjectType());
            if (load != null) {
                // name and aggoprt are read with toString, so both must hold values at this point.
                String name = this.getModel().getValue("name").toString();
                String aggoprt = this.getModel().getValue("aggoprt").toString();
                for (DynamicObject dynamicObject : load) {
                    dynamicObject.set("name", name);
                    dynamicObject.set("aggoprt", aggoprt);
                }
                SaveServiceHelper.save(load);
            }
        }
    }


    /**
     * 设置增加并继续默认值
     *
     * @param temp
     */
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        // The base version copies only aggoprt from the previous member; subclasses can copy more
        // fields from the same map.
        this.getModel().setValue("aggoprt", temp.get("aggoprt"));
    }

    /**
     * 初始化自定义属性相关
     */
    protected void initCustomProperty() {
        // Does nothing for isEB() or for dimensions without custom property support. Otherwise it
        // shows the panel, builds the tree and puts the member's saved values into the selected
        // list.
        if (isEB() || !hasCustomProperty()) {
            return;
        }
        this.getView().setVisible(true, customProperty);
        loadCustomPropertyTree();
        loadCustomPropertySelected();
    }

    /**
     * 是否支持自定义属性
     *
     * @return 是true
     */
    protected boolean hasCustomProperty() {
        return CustomPropertyUtils.hasCustomProperty(getDimensionNumber());
    }

    private TreeNode focusNode = null;// 定位focusNode节点

    /**
     * 查询树根节点对应的属性及取值
     */
    protected void loadCustomPropertyTree() {
        // Lists this model and dimension's eb_customproperty rows in dseq order as children of one
        // open root. It returns early, leaving the tree as it was, when there are none.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", this.getModelId());
        qfBuilder.add("dimension", "=", getDimensionId());
        DynamicObjectCollection properties = QueryServiceHelper.query("eb_customproperty", "id,number,name",
                qfBuilder.toArray(), "dseq");
        if (properties.size() == 0) {
            return;
        }
        TreeNode root = new TreeNode("", "root", "");
        root.setIsOpened(true);
        for (DynamicObject property : properties) {
            root.addChild(new TreeNode("root", property.getString("id"), property.getString("name")));
        }
        TreeView treeView = this.getControl(tree_customtree);
        // Clearing before adding keeps a reload, after a save or after the settings dialog, from
        // duplicating nodes.
        treeView.deleteAllNodes();
        treeView.addNode(root);

        // The first property is focused and its values loaded, so the grid and the focused node
        // agree right after loading.
        focusNode = root.getChildren().get(0);
        // 树节点定位到第一个元素
        treeView.focusNode(focusNode);

        loadCustomPropertyValue(focusNode.getId());
    }

    /**
     * 加载树节点下的自定义属性子项
     *
     * @param customPropertyId 自定义属性id
     */
    protected void loadCustomPropertyValue(String customPropertyId) {
        // The grid is cleared first, so a property with no values leaves it empty.
        getModel().deleteEntryData(entry_customvalues);
        QFBuilder qfBuilder = new QFBuilder("property", "=", Long.valueOf(customPropertyId));
        DynamicObjectCollection propertyValues = QueryServiceHelper.query("eb_custompropertyvalue",
                "id,name,number,property", qfBuilder.toArray());
        if (propertyValues.size() == 0) {
            return;
        }
        // The grid was just cleared, so the returned row indexes run from 0 to n-1; that is why
        // the same index also reads propertyValues.
        int[] rows = getModel().batchCreateNewEntryRow(entry_customvalues, propertyValues.size());
        for (int row : rows) {
            DynamicObject entryRow = getModel().getEntryRowEntity(entry_customvalues, row);
            entryRow.set("customnumber", propertyValues.get(row).getString("number"));
            entryRow.set("customname", propertyValues.get(row).getString("name"));
            // Each grid row's id holds the property value id, which entryRowClick reads back as
            // the chosen value.
            entryRow.set("id", propertyValues.get(row).getString("id"));
        }
        getView().updateView(entry_customvalues);
        // Filling the grid is for display only and must not mark the member as changed.
        getModel().setDataChanged(false);
    }

    /**
     * 加载当前成员属性和对应的自定义属性选中值
     */
    protected void loadCustomPropertySelected() {
        // Builds the selection map from propertyentry, skipping rows without a value. For example,
        // value 55 "Red" of property 10 "Color" becomes 10 -> [55, "Color:Red"]. A later row for
        // the same property replaces the earlier one, and LinkedHashMap keeps row order for the
        // list.
        Map<String, List<String>> map = new LinkedHashMap<>(16);
        DynamicObjectCollection propertyentry = getModel().getEntryEntity("propertyentry");
        if (propertyentry != null && propertyentry.size() > 0) {
            for (DynamicObject value : propertyentry) {
                DynamicObject propertyvalue = value.getDynamicObject("propertyvalue");
                if (propertyvalue == null) {
                    continue;
                }
                List<String> list = new ArrayList<>(4);
                list.add(propertyvalue.getString("id"));
                // 自定义属性成员值名称前加上属性名称显示，方便查找
                String sb = propertyvalue.getString("property.name") +
                        ':' +
                        propertyvalue.getString("name");
                list.add(sb);
                map.put(propertyvalue.getString("property.id"), list) ;
            }
        }
        // The list shows the map and the page cache keeps the same map, so later clicks and the
        // save all work from one copy.
        setCustomselected(map);
        // 当前多选集合
        getPageCache().put(cache_selectedProperties, SerializationUtils.serializeToBase64(map));
    }

    /**
     * 设置自定义属性多选选中项
     *
     * @param map 属性id 属性值id和名称
     *            1 1:a
     *            2 2:b
     */
    protected void setCustomselected(Map<String, List<String>> map) {
        // Rebuilds the list from scratch. Each item's value is the property id and its text is the
        // second list element, so RemoveClick receives a property id.
        F7SelectedList f7List = this.getControl(customselected);
        // 清空之前的数据
        f7List.removeAllItems();
        List<ValueTextItem> valueTextItems = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> value = entry.getValue();
            ValueTextItem item = new ValueTextItem(entry.getKey(), value.get(1));
            valueTextItems.add(item);
        }
        f7List.addItems(valueTextItems);
    }

    /**
     * 自定义属性保存
     */
    protected void saveCustomProperty() {
        // Replaces propertyentry with one row per map entry, each holding the chosen value id. An
        // empty map leaves propertyentry empty, which removes all the member's values. It depends
        // on loadCustomPropertySelected having put the map in the page cache.
        if (isEB() || !hasCustomProperty()) {
            return;
        }
        Map<String, List<String>> selectedValues = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(
                getPageCache().get(cache_selectedProperties));
        getModel().deleteEntryData("propertyentry");
        if (selectedValues.size() == 0) {
            return;
        }
        // Rows on the cleared entry start at 0 and are filled in map order, one value id each.
        getModel().batchCreateNewEntryRow("propertyentry", selectedValues.size());
        int row = 0;
        for (Map.Entry<String, List<String>> entry : selectedValues.entrySet()) {
            getModel().setValue("propertyvalue", Long.valueOf(entry.getValue().get(0)), row);
            row++;
        }
    }

    /**
     * 树选中后，加载右侧数据
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView) evt.getSource();
        String key = tree.getKey();
        // 选中的节点
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // A click with no focused node is ignored; only customtree reloads the grid, for the
        // clicked property.
        if (focusNodeId == null) {
            return;
        }
        if (tree_customtree.equals(key)) {
            loadCustomPropertyValue(focusNodeId);
        }
    }

    /**
     * 处理选中自定义属性值
     * 行点击处理自定义属性值，添加属性id：属性值id，选中的行name
     * 同一个属性id，选中不同的属性值，需要去重去掉，重新设置id和name（替换name ）
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid) evt.getSource()).getKey();
        int row = evt.getRow();
        // Negative rows are ignored.
        if (row < 0) {
            return;
        }
        if (entry_customvalues.equals(key)) {
            // 当前集合添加
            Map<String, List<String>> selected = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(
                    getPageCache().get(cache_selectedProperties));
            DynamicObject object = getModel().getEntryRowEntity(key, row);

            // The grid lists values of the property focused in the tree, so that node's id and
            // text label the choice.
            Map<String, Object> focusNode = getFocusNodeProperties();
            if (focusNode == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择自定义属性分类", "DimensionMemberBaseEdit_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String propertyId = focusNode.get("id").toString();
            String propertyName = focusNode.get("text").toString();
            String customid = object.getString("id");

            // One value per property: clicking the value already chosen does nothing, and a
            // different value replaces the entry. For example, 10 -> [55, "Color:Red"] followed by
            // a click on row id 56 "Blue" gives 10 -> [56, "Color:Blue"].
            List<String> values = selected.get(propertyId);
            if (values != null) {
                if (values.get(0).equals(customid)) {
                    return;
                }
                selected.remove(propertyId);
            }
            List<String> newSelected = new ArrayList<>(4);
            newSelected.add(customid);
            // 自定义属性成员值名称前加上属性名称显示，方便查找
            String sb = propertyName +
                    ':' +
                    object.getString("customname");
            newSelected.add(sb);
            selected.put(propertyId, newSelected);
            // The list and the cache are both refreshed, so saveCustomProperty sees the new
            // choice.
            setCustomselected(selected);
            getPageCache().put(cache_selectedProperties, SerializationUtils.serializeToBase64(selected));
        }
    }

    /**
     * 获取自定义属性树中左侧选中的元素
     *
     * @return id text
     */
    private Map<String, Object> getFocusNodeProperties() {
        TreeView leftTree = this.getControl(tree_customtree);
        return leftTree.getTreeState().getFocusNode();
    }

    /**
     * 选中的成员属性点击减号，remove对应的选中值
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        // The param is the removed item's value, which setCustomselected set to the property id; a
        // null param clears every choice. Only the cached map is updated here.
        Object param = evt.getParam();
        Map<String, List<String>> selected = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(
                getPageCache().get(cache_selectedProperties));
        if (param == null) {
            selected.clear();
        } else {
            // 属性id
            String removeIds = param.toString();
            selected.remove(removeIds);
        }
        getPageCache().put(cache_selectedProperties, SerializationUtils.serializeToBase64(selected));
    }

    /**
     * 打开自定义属性设置界面
     */
    private void defendCustomProperty() {
        // Opens eb_setcustomproperty modally for this model, dimension and member. Its close
        // callback, keyed defendCustomProperty, triggers the tree rebuild in closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_setcustomproperty");
        showParameter.setCustomParam(MODEL, String.valueOf(this.getModelId()));
        showParameter.setCustomParam(DIMENSIONID, this.getDimensionId());
        showParameter.setCustomParam("memberId", this.getModel().getValue("id"));
        showParameter.setCustomParam("dataMeta", this.getBizEntityNumber());
        showParameter.setCustomParam("membernumber", this.getModel().getValue("number"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "defendCustomProperty");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 自定义属性保存完之后，界面刷新
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the tree and grid are rebuilt; the selected list and cached map keep their entries.
        if ("defendCustomProperty".equals(actionId)) {
            loadCustomPropertyTree();
        }
    }


    @Override
    public Long getModelId() {
        // Prefers the bound model id. Otherwise it reads the model parameter, which arrives either
        // as a String (openNewPage and defendCustomProperty send it that way) or as a Long.
        Long modelId = (Long) this.getModel().getValue("model_id");
        if (IDUtils.isNotNull(modelId)) {
            return modelId;
        }
        Object customParam = this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (customParam instanceof String) {
            return Long.valueOf(customParam.toString());
        } else {
            return (Long) customParam;
        }
    }

    protected Long getDimensionId() {
        // Falls back to the dimensionId parameter, accepted in any type whose toString parses as a
        // long.
        Long dimensionId = (Long) this.getModel().getValue("dimension_id");
        if (IDUtils.isNotNull(dimensionId)) {
            return dimensionId;
        }
        Object customParam = this.getView().getFormShowParameter().getCustomParam(DIMENSIONID);
        return Long.valueOf(customParam.toString());
    }

    /**
     * Both getDimensionName and getDimensionNumber require the bound dimension object. The
     * parameter is used only when that object's name or number is empty.
     */
    protected String getDimensionName() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        String dimensionName = dimension.getString("name");
        if (StringUtils.isNotEmpty(dimensionName)) {
            return dimensionName;
        }
        return (String) this.getView().getFormShowParameter().getCustomParam(DIMENSIONNAME);
    }

    protected String getDimensionNumber() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
        String dimensionNumber = dimension.getString("number");
        if (StringUtils.isNotEmpty(dimensionNumber)) {
            return dimensionNumber;
        }
        return (String) this.getView().getFormShowParameter().getCustomParam(DIMENSIONNUMBER);
    }

    /**
     * 获取视图id
     *
     * @return viewId
     */
    protected Long getViewId() {
        // No parameter gives 0. A value of "0" is resolved to the dimension's base view through
        // DimensionViewServiceHelper. Any other value is parsed as the view id.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("viewId");
        if (customParam == null) {
            return 0L;
        }
        String viewId = customParam.toString();
        if("0".equals(viewId)){
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(), getDimensionId());
        }else {
            return Long.valueOf(viewId);
        }
    }

    /**
     * True when the dimension number matches a SysDimensionEnum entry, false otherwise.
     */
    protected boolean isSysDim() {
        String dimensionNumber = getDimensionNumber();
        if (SysDimensionEnum.getEnumByNumber(dimensionNumber) != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    protected String getTreeModelType() {
        // The memberKey parameter names the member entity. Without it, membermodel is read from
        // epm_dimension, and null is returned when neither is found.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(MEMBERKEY);
        if (StringUtils.isEmpty(entityNumber)) {
            long dimensionId = getDimensionId();
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id, membermodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
            if (dimension != null) {
                entityNumber = dimension.getString("membermodel");
            }
        }
        return entityNumber;
    }

    /**
     * 补值
     */
    protected void autoFillValueWhenEdit() {
        // A loaded member with an empty storagetype gets the default "2".
        IDataModel dataModel = getModel();
        Object storagetype = dataModel.getValue("storagetype");
        if (storagetype == null || StringUtils.isEmpty(storagetype.toString())) {
            dataModel.setValue("storagetype", "2");
        }
    }

    protected boolean isBGMD() {
        // A model for which NewEbAppUtil.isNewEbModel is true counts as BGMD even under the EB
        // app. isEB is true only for the EB app on a model that isEbModel marks as not new, so
        // another app on such a model is neither BGMD nor EB.
        return ApplicationTypeEnum.BGMD.getAppnum().equals(getAppNum()) ||
                NewEbAppUtil.isNewEbModel(getModelId());
    }

    protected boolean isEB() {
        return ApplicationTypeEnum.EB.getAppnum().equals(getAppNum()) &&
                !NewEbAppUtil.isNewEbModel(getModelId());
    }

    protected String getAppNum() {
        // App id of the show parameter, compared with the ApplicationTypeEnum numbers above.
        return getView().getFormShowParameter().getAppId();
    }

}
