/*
 * Drives a page that manages dimension relation schemes for one model: a tree lists the model's
 * schemes in dseq order, the root node shows the scheme list, and a scheme node shows that
 * scheme's member-relation grid. Clicking a scheme loads its dimension entries into a DimRelation,
 * which is Base64-serialized into the page cache under "dimRelation". Member pickers, search,
 * import, export and delete all read that cached copy back. The tree root is serialized into the
 * page cache as well, so focus and search logic can walk it without the view. Pickers,
 * confirmations and the import dialog report back through confirmCallBack and closedCallBack,
 * keyed by the callback ids set when they were opened.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * The class declares only static fields, so its handlers share state only through the page cache
 * and the data model. It listens for tree clicks, F7 opening, search enter, list row clicks and
 * hyperlinks.
 */
public class DimensionRelationListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener, SearchEnterListener, ListRowClickListener, HyperLinkClickListener {

    private static final String BTN_ADDDIMRELAT = "btn_adddimrelat";//新增维度关系
    private static final String BTN_EDITDIMRELAT = "btn_editdimrelat";//编辑维度关系
    private static final String BTN_DELDIMRELAT = "btn_deldimrelat";//删除维度关系
    private static final String BTN_REFRESH = "btn_refresh";//刷新
    private static final String BTN_ADDMEMBER = "btn_addmember";//新增成员
    private static final String BTN_DELMEMBER = "btn_delmember";//删除成员
    private static final String BTN_SAVEMEMBER = "btn_savemember";//保存成员
    private static final String BTN_ENABLE = "btn_enable";//启用
    private static final String BTN_DISABLE = "btn_disable";//禁用
    private static final String BTN_UPMOVE = "btn_upmove";//上移
    private static final String BTN_DOWNMOVE = "btn_downmove";//下移
    private static final String BTN_CUT = "btn_cut";//剪切
    private static final String BTN_PASTE = "btn_paste";//粘贴
    private static final String BTN_IMPORT = "btn_import";//导入
    private static final String BTN_EXPORT = "btn_export";//导出
    private static final String DIMRELATTREE = "dimrelattree";//维度关系树控件
    private static final String TREEENTRYENTITY = "treeentryentity";//维度关系成员Grid
    private static final String REALTIONSEARCH = "searchdimrelat";//维度关系搜索框
    private static final String MEMBERSEARCH = "searchmember";//维度成员搜索框
    private static final String UPDIMRELAT = "updimrelat";
    private static final String DOWNDIMRELAT = "downdimrelat";
    private static final String UPMEMBER = "upmember";
    private static final String DOWNMEMBER = "downmember";
    private static final String CURRENT_SCHEME_ID = "currentNodeId";
    private static final String CALLBCAK_IMPORT_CLOSE = "import_close";
    public static final String tempPath = "dimensionrelation/dimensionrelation.xlsx";//导出模板路径
    private static final String TOOLBARAP = "toolbarap";
    private static final String DIMENSION_CALLBACK = "dimension_callback";//维度回调
    private static final String START_PERIOD = "startperiod";//启用期间
    private static final String END_PERIOD = "endperiod";//禁用期间
    private static final String STATUS = "status";//状态
    private static final String SPILTSTR = "$_$";
    private static final Log log = LogFactory.getLog(DimensionRelationListPlugin.class);
    //维度关系可用的维度
    private static final Set<String> dimSet = new HashSet<>(
            Arrays.asList("entity", "account","year", "period", "budgetperiod", "version", "currency", "datatype",
                    "changetype", "audittrail","metric","internalcompany","scenario","process"));

    /**
     * Returns the shared mutable set itself. A caller that adds or removes entries changes which
     * field keys this page hides and hooks F7 listeners to.
     */
    public static  Set<String> getDimSet() {
		return dimSet;
	}

    /**
     * Keys of the six dimension columns of the member grid. cacheDimRelationInfo maps the i-th
     * scheme entry to dimension(i+1). Each key also names companion fields with the suffixes "id"
     * and "name".
     */
    public static final String DIMENSION1 ="dimension1";
    public static final String DIMENSION2 ="dimension2";
    public static final String DIMENSION3 ="dimension3";
    public static final String DIMENSION4 ="dimension4";
    public static final String DIMENSION5 ="dimension5";
    public static final String DIMENSION6 ="dimension6";
    /**
     * The same six keys as a set, used to hook click listeners, hide columns and recognise
     * dimension edits in propertyChanged. Each key is handled on its own, so the unordered
     * iteration of a HashSet does not matter here.
     */
    private static final Set<String> DIMENSION_SET=new HashSet<>(
            Arrays.asList("dimension1" ,"dimension2", "dimension3","dimension4","dimension5","dimension6"));


    /**
     * Hooks the scheme list before it loads: list data is always ordered by dseq and filtered to
     * the current model. The grid key is registered as a custom control, which goes with
     * onGetControl below, where the replacement grid for that key is built.
     */
    @Override
    public void initialize() {
        super.initialize();
        //设置排序
        BillList schemeBillList = (BillList) getControl("schemebilllist");
        schemeBillList.addCreateListDataProviderListener(this::schemeBeforeCreateListDataProvider);
        schemeBillList.addSetFilterListener(this::setSchemeFilter);
        schemeBillList.addListRowClickListener(this);
        schemeBillList.addHyperClickListener(this);

        String key = "treeentryentity";
        getView().addCustomControls(key);
    }

    /**
     * Replaces the member grid with a RelationEntryGridControl bound to this view and model, with
     * paging on. The column items of the designed EntryGrid are copied over so the replacement
     * keeps the same columns. When the event carries no control, the view's control tree is
     * searched for one.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if(StringUtils.equals(key,"treeentryentity")){
            RelationEntryGridControl entryGrid = new RelationEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setModel(this.getModel());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.setSplitPage(true);
            Control oldGrid = e.getControl();
            if(oldGrid == null) {
                oldGrid = findControl(key);
            }
            if(oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    /**
     * Starts the control search from the form root.
     */
    private Control findControl(String key){
        FormRoot root = (FormRoot)this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Pre-order depth-first search: each control is checked, then its container children, before
     * its next sibling. Returns null when no control at any depth has the key.
     */
    private Control findControl(String key, List<Control> items){
        for(Control ctl : items){
            if(StringUtils.equals(key, ctl.getKey())){
                return ctl;
            }
            if(ctl instanceof Container){
                Control subCtl = findControl(key, ((Container)ctl).getItems());
                if(subCtl != null){
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * Buttons are wired as click listeners, while btn_refresh and btn_savemember arrive as toolbar
     * item clicks in itemClick. Dimension text fields get click listeners so that click() can open
     * member pickers for them. Dimension keys absent from the form are skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_ADDDIMRELAT, BTN_EDITDIMRELAT, BTN_DELDIMRELAT, BTN_ADDMEMBER, BTN_DELMEMBER, BTN_UPMOVE,
                BTN_DOWNMOVE, BTN_CUT, BTN_PASTE, UPDIMRELAT, DOWNDIMRELAT, UPMEMBER, DOWNMEMBER,BTN_IMPORT,BTN_EXPORT,
                BTN_ENABLE,BTN_DISABLE);

        addItemClickListeners(TOOLBARAP);
        TreeView treeView = getView().getControl(DIMRELATTREE);
        treeView.addTreeNodeClickListener(this);
        addBeforeF7SelectListener();
        addEnterListeners(REALTIONSEARCH, MEMBERSEARCH);

        for (String dim : DIMENSION_SET) {
            TextEdit textEdit = getControl(dim);
            if(textEdit!=null){
                textEdit.addClickListener(this);
            }

        }
    }

    /**
     * Both search controls are expected to exist; a missing key would throw a NullPointerException
     * on addEnterListener.
     */
    private void addEnterListeners(String... keys) {
        for (String key : keys) {
            Search relationSearch = getControl(key);
            relationSearch.addEnterListener(this);
        }
    }

    /**
     * Attaches the F7 hook to every dimension field that exists on the form, skipping absent ones.
     * The model, startperiod and endperiod fields are expected to exist and are hooked
     * unconditionally.
     */
    private void addBeforeF7SelectListener() {
        BasedataEdit f7 = null;
        for (String dim : dimSet) {
          f7 = (BasedataEdit) getControl(dim);
            if(f7 != null){
                f7.addBeforeF7SelectListener(this);
            }
        }
        BasedataEdit model = (BasedataEdit) getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = (BasedataEdit) getControl(START_PERIOD);
        BasedataEdit endPeriod = (BasedataEdit) getControl(END_PERIOD);
        startPeriod.addBeforeF7SelectListener(this);
        endPeriod.addBeforeF7SelectListener(this);
    }

    /**
     * modelId is a required custom parameter; if it is absent, toString throws. getModelId reads
     * the page cache copy first, so the id is written there before initTree builds the tree for
     * that model.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("modelId", modelId.toString());
        this.initVisible();
        this.initTree();
    }

    /**
     * Hides every dimension field and its name column. cacheDimRelationInfo later shows only the
     * columns that the chosen scheme uses.
     */
    private void initVisible() {
        for (String dim : dimSet) {
            this.setVisible(Boolean.FALSE, dim);
        }

        for (String dim : DIMENSION_SET) {
            this.setVisible(Boolean.FALSE, dim);
        }
    }

    /**
     * Toggles a key and its companion "<key>name" control together, for example dimension3 and
     * dimension3name.
     */
    private void setVisible(Boolean visible, String key) {
        this.getView().setVisible(visible, key, StringUtils.join(key, "name"));
    }

    private void refreshAll() {
        this.refreshTree();
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        this.initTree();
    }

    /**
     * 初始化树
     */
    private void initTree() {
        int maxSeq = 0;
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        treeView.deleteAllNodes();
        String selects = "id, name,dseq";
        QFilter qfs = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection relationId = QueryServiceHelper.query("epm_dimensionrelation", selects, new QFilter[] {qfs}, "dseq");
        // Id "0" marks the root throughout. treeNodeClick, deleteRelationConfirm and
        // openDimensionPage treat it as "no scheme selected".
        String rootNodeId = "0";
        String text = ResManager.loadKDString("全部","DimensionRelationListPlugin_53","epm-eb-formplugin",new Object[0]);
        TreeNode root = createTreeNode("", rootNodeId, text, "1");
        if (relationId == null || relationId.size() == 0) {
            this.clearAllCache();
            this.getModel().deleteEntryData(TREEENTRYENTITY);
            treeView.addNode(root);
        } else {
            for (final DynamicObject relation : relationId) {
                String id = relation.getString("id");
                String name = relation.getString("name");
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList(16);
                    root.setChildren((List)children);
                }
                TreeNode relationNode = this.createTreeNode(rootNodeId, id, name, "2");
                ((List)children).add(relationNode);
            }
            // The query is ordered by dseq, so the last row holds the largest sequence. For
            // example, rows with dseq 1, 3 and 7 cache 7.
            maxSeq = relationId.get(relationId.size() - 1).getInt("dseq");
            treeView.addNode(root);
            treeView.expand(rootNodeId);
            this.getPageCache().put("biggestTreeSeq", String.valueOf(maxSeq));
        }
        // The root is cached in both branches, so getRootNode does not throw after a tree build,
        // even when the tree is empty.
        this.getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(root));
        this.setDefaultNode();
    }

    /**
     * Level "1" marks the root and level "2" a scheme node in the node data map; id and name are
     * copied there too.
     */
    private TreeNode createTreeNode(final String parentId, final String id, final String name, final String level) {
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(name);
        Map<String, Object> data = new HashMap<String, Object>(16);
        data.put("id", id);
        data.put("name", name);
        data.put("level", level);
        node.setData((Object)data);
        return node;
    }

    /**
     * 设置默认值
     */
    private void setDefaultNode() {
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        TreeNode root = this.getRootNode();
        treeView.focusNode(root);
        List<TreeNode> childNodeList = root.getChildren();
        String nodeId = null;
        DimRelation dimRelation = this.getCurRelation();
        if (dimRelation != null) {
            Long relateId = dimRelation.getRelateId();
            nodeId = String.valueOf(relateId);
        }
        TreeNode currentNode;
        if (StringUtils.isEmpty(nodeId)) {
            currentNode = root;
        } else {
            currentNode = this.getNode(nodeId);
            if (currentNode == null) {
                currentNode = childNodeList.get(0);
            }
        }
        treeView.focusNode(currentNode);
        // A synthetic event sends the focused node through the same path as a user click, so the
        // panels and caches match the focus.
        this.treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), currentNode.getId()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        if ("model".equals(f7Key)) {
            beforeF7SelectModel(event);
        } else {
            beforeF7SelectDim(event);
        }
    }

    /**
     * Appends the filters from ModelUtil.getModelFilter to any filters already set on the model
     * field. The picker therefore lists only models that pass both.
     */
    private void beforeF7SelectModel(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();

        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Adds model and level-above-1 filters to every dimension picker's filter list. Only
     * startperiod and endperiod get further handling. A click on the F7 button is cancelled and
     * replaced by a single-select, leaf-only member F7 of the budget-period dimension, whose
     * result comes back through closedCallBack under the field key. Other ways of opening the list
     * just add an isleaf filter to the standard picker.
     */
    private void beforeF7SelectDim(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        String dimNum="";
        long modelId = this.getModelId();
        qs.add(new QFilter("model", "=", modelId));
        qs.add(new QFilter("level", ">", 1));
        if (f7Key.equals(START_PERIOD)||f7Key.equals(END_PERIOD)) {
            dimNum= SysDimensionEnum.BudgetPeriod.getNumber();
            BasedataEdit basedataEdit = (BasedataEdit)event.getSource();
            if (basedataEdit.isF7Click()) {
                event.setCancel(true);
                MemberF7Parameter f7Param = NewF7Utils.singleF7(Long.valueOf(modelId),
                        NewF7Utils.getDimension(Long.valueOf(modelId), dimNum),
                        ListSelectedRow.class.getName());
                f7Param.setOnlySelLeaf(true);
                NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
            }else {
                qs.add(new QFilter("isleaf", "=", "1"));
                showP.setListFilterParameter(new ListFilterParameter(qs, null));
                event.setFormShowParameter(showP);
            }

        }
    }

    /**
     * 设置按照dseq排序
     *
     * @param args
     */
    private void schemeBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setOrderByExpr(String orderByExpr) {
                super.setOrderByExpr("dseq");
            }

            @Override
            public List<ListField> getKeyFields() {
                return super.getKeyFields();
            }
        });
    }

    /**
     * 方案单据的过滤条件,按照模型id过滤
     *
     * @param setFilterEvent
     */
    private void setSchemeFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        long modelId = this.getModelId();
        QFilter qModel = new QFilter("model", "=", modelId);
        qFilters.add(qModel);
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        this.getPageCache().remove("dimRelation");
        if ("0".equals(nodeId)) {
            this.getView().setVisible(true, "schemepanel");
            this.getView().setVisible(false, new String[] {"memberpanel"});
            this.getView().setEnable(false, new String[] {"btn_savemember"});
            BillList schemeBillList = (BillList) getControl("schemebilllist");
            schemeBillList.refresh();
            schemeBillList.clearSelection();
        } else {
            this.getView().setVisible(true, "memberpanel");
            this.getView().setVisible(false, new String[] {"schemepanel"});
            this.getView().setEnable(true, new String[] {"btn_savemember"});
            this.initVisible();
            this.cacheDimRelationInfo(nodeId);
            this.refreshBillList();
            this.clearMemberSearchCache();
        }
    }

    /**
     * 鼠标点击树节点,下方列表面板加载维度和成员
     *
     * @param nodeId
     */
    private void cacheDimRelationInfo(String nodeId) {
        EntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        Long pkId = IDUtils.toLong(nodeId);
        log.info("current relation scheme id = " + pkId);
        QFilter qFilter = new QFilter("id", "=", pkId);
        String select ="id,affectrange,businessmodel,entryentity,entryentity.dimension,entryentity.dimproperty,entryentity.seq";//根据选中的树节点获取其下的维度数据
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("epm_dimensionrelation", select, qFilter.toArray());
        if (doc != null) {
            DynamicObjectCollection dimCollection = doc.getDynamicObjectCollection("entryentity");
            DimRelation dimRelation = new DimRelation(this.getModelId(), pkId, dimCollection);
            dimRelation.setAffectrange(doc.getString("affectrange"));
            List<Long> businessmodels = doc.getDynamicObjectCollection("businessmodel").stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            dimRelation.setBizModel(businessmodels);
            this.getPageCache().put("dimRelation", SerializationUtils.serializeToBase64(dimRelation));//序列化
            //若是业务模型，隐藏期间
            if(DimRelationScope.BIZMODEL.getIndex().equals(dimRelation.getAffectrange())){
                this.getView().setVisible(false, new String[]{START_PERIOD, END_PERIOD});
            }else {
                this.getView().setVisible(true, new String[]{START_PERIOD, END_PERIOD});
            }
            //设置维度映射
            for (int i = 0; i < dimCollection.size(); i++) {
                DynamicObject object = dimCollection.get(i);
                DynamicObject dimension = object.getDynamicObject("dimension");
                if (dimension != null) {
                    String dimName = dimension.getString("name");
                    // The entry index drives the column key: the first entry (i = 0) fills
                    // dimension1 and dimension1name, and the sixth fills dimension6. An entry
                    // without a dimension leaves its column hidden but still uses up its slot.
                    String dimensionControl = StringUtils.join("dimension", i + 1);
                    String dimensionControlName = StringUtils.join(dimensionControl, "name");
                    this.setVisible(Boolean.TRUE, dimensionControl);
                    DynamicObject dimproperty = object.getDynamicObject("dimproperty");
                    if (dimproperty != null) {
                      dimName+=new LocaleString(ResManager.loadKDString("-","DimensionRelationListPlugin_40", "epm-eb-formplugin",  new Object[0]));

                        dimName += dimproperty.getString("name");
                    }
                    treeEntry.setColumnProperty(dimensionControlName, "header",
                        new LocaleString(StringUtils.join(dimName,
                            ResManager.loadKDString("名称","DimensionRelationListPlugin_1", "epm-eb-formplugin",  new Object[0]))));
                    treeEntry.setColumnProperty(dimensionControl, "header",
                        new LocaleString(StringUtils.join(dimName,
                            ResManager.loadKDString("编码","DimensionRelationListPlugin_2", "epm-eb-formplugin",  new Object[0]))));
                    // Runs after the scope branch above, so a budget-period entry hides the period
                    // columns even when the scope would show them.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))) {
                        this.getView().setVisible(false, new String[] {START_PERIOD, END_PERIOD});
                    }
                }
            }
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BTN_ADDDIMRELAT:
            case BTN_EDITDIMRELAT:
                this.openDimensionPage(key);
                break;
            case BTN_DELDIMRELAT:
                this.deleteRelationConfirm();
                break;
            case BTN_ADDMEMBER:
                this.addMemberEntry();
                break;
            case BTN_DELMEMBER:
                this.deleteMemberConfirm();
                break;
            case UPDIMRELAT:
            case DOWNDIMRELAT:
                this.dimUpAndDown(key);
                break;
            case UPMEMBER:
            case DOWNMEMBER:
                this.memberUpAndDown(key);
                break;
            case BTN_IMPORT:
               this.importExcel();
               break;
            case BTN_EXPORT:
                this.exportExcel();
                break;
            case DIMENSION1 :
            case DIMENSION2 :
            case DIMENSION3:
            case DIMENSION4:
            case DIMENSION5:
            case DIMENSION6:
                this.dimensionClick(key);
                break;
            case BTN_ENABLE:
                this.enableMember(true);
                break;
            case BTN_DISABLE:
                this.enableMember(false);
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String column = hyperLinkClickEvent.getFieldName();
        BillList billList = this.getControl("schemebilllist");
        String focusRowPkId = String.valueOf(billList.getFocusRowPkId());
        if ("number".equals(column)) {
            showSchemeForm(focusRowPkId);
        }
    }

    /**
     * 显示方案表单
     *
     * @param rowId
     */
    private void showSchemeForm(String rowId) {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId","epm_dimensionrelation");
        openParameter.put("pkId",rowId);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("pkId", rowId);
        formShowParameter.setFormId("epm_dimensionrelation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ADD&MODIFY"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 点击成员的维度字段
     *
     * @param key
     */
    private void dimensionClick(String key) {
        this.getPageCache().put("dimensionKey", key);
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String dimRelationStr = this.getPageCache().get("dimRelation");
        if (StringUtils.isEmpty(dimRelationStr)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择维度关系","DimensionRelationListPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DimRelation dimRelation = (DimRelation)SerializationUtils.deSerializeFromBase64(dimRelationStr);
        Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
        // dimMap is looked up by the clicked column key, dimension1 to dimension6, to find that
        // column's scheme entry.
        DimRelationEntry entry = dimMap.get(key);
        Long dimensionId = entry.getDimensionId();
        Long viewId = entry.getViewId();
        Long propertyId = entry.getPropertyId();
        Dimension dimension = modelCache.getDimension(dimensionId);
        //维度按属性取值时打开属性值选择
        if (propertyId != null && propertyId != 0) {
            this.showDimPropertyForm(propertyId);
        } else {
            Object memberId = null;
            // The "<key>id" field may not exist on the model, so it is probed first. Only a Long
            // value is later passed as the preselected member.
            if (this.getModel().getProperty(key + "id") != null) {
                memberId = this.getModel().getValue(key + "id");
            }

            //获取有权限的维度成员
            Map<String, Set<Long>> dimPermMembIdMap = DimensionRelationUtils.getDimPermMembIdMap(modelCache, dimRelation);
            Set<Long> permMembIds = dimPermMembIdMap.get(dimension.getNumber());

            MemberF7Parameter f7Param = NewF7Utils.singleF7(Long.valueOf(modelId),
                NewF7Utils.getDimension(dimensionId),
                ListSelectedRow.class.getName());
            f7Param.setCanSelectRoot(false);
            f7Param.setVerifyPermission(false);
            if (IDUtils.isNotNull(viewId)) {
                f7Param.setViewId(viewId);
            }
            if (permMembIds != null) {
                f7Param.setSelectRangeIds(permMembIds);
            }
            //若关系是业务模型且当前维度为科目，按关联业务模型的数据集限定范围
            if(DimRelationScope.BIZMODEL.getIndex().equals(dimRelation.getAffectrange())){
                if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                    Set<Long> datasetIds = new LinkedHashSet<>();
                    List<Long> bizModels = dimRelation.getBizModel();
                    for(Long bizModel : bizModels){
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        qFilter.and(new QFilter("businessmodel", "=", bizModel));
                        DynamicObjectCollection dataSets = QueryServiceHelper.query("eb_dataset", "id", qFilter.toArray());
                        Set<Long> dataSetIds = dataSets.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                        datasetIds.addAll(dataSetIds);
                    }
                    f7Param.setDatasetIds(new ArrayList<>(datasetIds));
                }
            }
            if (memberId instanceof Long) {
                f7Param.setSelectId((Long)memberId);
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "dimension_callback");
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }
    }

    /**
     * 维度属性值
     *
     * @param propertyId
     */
    private void showDimPropertyForm(final long propertyId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_cuspropertyvalueselect");
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, DIMENSION_CALLBACK));
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("property", "=", propertyId));
        //不需要添加默认过滤条件
        if (listShowParameter.getCustomParams() != null) {
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 确认删除关系成员
     */
    private void deleteMemberConfirm() {
        int[] rows = this.getSelectRows();
        if (rows.length == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择需要删除的行。","DimensionRelationListPlugin_14", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认删除所选中的行？","DimensionRelationListPlugin_15", "epm-eb-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteRelationMember", this));
    }

    private int[] getSelectRows() {
        EntryGrid entity = (EntryGrid) getView().getControl(TREEENTRYENTITY);
        return entity.getSelectRows();
    }

    /**
     * 删除关系前
     */
    private void deleteRelationConfirm() {
        TreeView treeView = this.getView().getControl(DIMRELATTREE);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择需要删除的维度关系方案。","DimensionRelationListPlugin_3", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("删除方案的同时会删除所有的成员关系 确认删除？","DimensionRelationListPlugin_4", "epm-eb-formplugin",  new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteRelation", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        if (mbce.getResult().equals(MessageBoxResult.Cancel)) {
            return;
        }
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deleteRelation":
                deleteRelation();
                break;
            case "deleteRelationMember":
                deleteRelationMember();
                break;
            case "refresh":
                refreshAll();
                break;
        }
    }

    /**
     * 删除维度关系
     */
    private void deleteRelation() {
        Long nodeId = IDUtils.toLong(getSchemeId());
        // The template check looks for template entities whose multi-select dimrelationinfo2 holds
        // this scheme id.
        QFilter qFilter = new QFilter("dimrelationinfo2.fbasedataid_id", "=", nodeId);
        DimRelation curRelation = this.getCurRelation();
        if (curRelation == null) {
            return;
        }
        if (DimRelationScope.TEMPLATE.getIndex().equals(curRelation.getAffectrange())
            && QueryServiceHelper.exists("eb_templateentity", qFilter.toArray())) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("方案已被模板使用，不可删除。","DimensionRelationListPlugin_46", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        int size =
            DeleteServiceHelper.delete("epm_dimensionrelation", new QFilter[] {new QFilter("id", "=", nodeId)});
        if (size > 0) {
            DeleteServiceHelper.delete("epm_dimmemberrelation", new QFilter[] {getMemberQFilter(nodeId)});
            log.info("DimensionRelationList.deleteRelation: " + nodeId);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","DimensionRelationListPlugin_5", "epm-eb-formplugin",  new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败","DimensionRelationListPlugin_6", "epm-eb-formplugin",  new Object[0]));
        }
        this.getView().getPageCache().remove("dimRelation");
        this.refreshAll();
    }

    /**
     * 删除关系成员
     */
    private void deleteRelationMember() {
        int[] rows = this.getSelectRows();
        Set<Long> ids = Sets.newHashSetWithExpectedSize(rows.length);
        for (int row : rows) {
            Object id = this.getModel().getValue("id", row);
            if (Objects.isNull(id) || Objects.equals("", id)) {
                continue;
            }
            ids.add(IDUtils.toLong(id));
        }
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl)getView().getControl(TREEENTRYENTITY);
        AbstractGrid.GridState entryState = entryGridControl.getEntryState();
        int pageRows = entryState.getPageRows();
        int entryRowCount = this.getModel().getEntryRowCount(TREEENTRYENTITY);
        Integer currentPageIndex = entryState.getCurrentPageIndex();
        // Page count rounds up. With 10 rows per page, 25 rows give 25 / 10 + 1 = 3 pages, and 30
        // rows give 30 / 10 = 3 pages.
        int maxPage = entryRowCount % pageRows == 0 ? entryRowCount / pageRows : entryRowCount / pageRows + 1;
        DeleteServiceHelper.delete("epm_dimmemberrelation", new QFilter[] {new QFilter("id", "in", ids)});
        // On a page before the last, the current page index is set again on the grid control. On
        // the last page, the rows are removed locally and the paging info is recomputed. For
        // example, 25 rows, page 3 of size 10 and two deleted rows leave 23 rows with the page
        // starting at row 20.
        if (currentPageIndex!= maxPage) {
            entryGridControl.setPageIndex(currentPageIndex);
        } else {
            entryRowCount -= rows.length ;
            int startRowIndex = (currentPageIndex - 1) * pageRows;
            this.getModel().deleteEntryRows(TREEENTRYENTITY, rows);
            entryGridControl.setEntryPageInfo(pageRows, entryRowCount, startRowIndex);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","DimensionRelationListPlugin_7", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_REFRESH:
                this.refresh();
                break;
            case BTN_SAVEMEMBER:
                RelationEntryGridControl entryGridControl = (RelationEntryGridControl)getView().getControl(TREEENTRYENTITY);
                List<Integer> rows = entryGridControl.getRowsToSave();
                if(rows.size()>0) {
                    entryGridControl.saveMember(rows,true);
                }else {
                    this.getView()
                        .showSuccessNotification(ResManager.loadKDString("保存成功。","DimensionRelationListPlugin_12", "epm-eb-formplugin", new Object[0]));
                }
                break;
        }
    }

    /**
     * 启用禁用
     * @param enable
     */
    private void enableMember(boolean enable) {
        int[] rows = this.getSelectRows();
        if (rows.length<1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要操作的行。","DimensionRelationListPlugin_56", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        Set<Long> ids = Sets.newHashSetWithExpectedSize(rows.length);
        for (int row : rows) {
            Object id = this.getModel().getValue("id", row);
            if (Objects.isNull(id) || Objects.equals("", id)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("所选数据包含未保存的数据，请保存后操作。","DimensionRelationListPlugin_55", "epm-eb-formplugin",  new Object[0]));
                return;
            }
            ids.add(IDUtils.toLong(id));
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load("epm_dimmemberrelation", "status", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject object:objects){
            object.set("status",enable);
        }
        SaveServiceHelper.save(objects);
        for(int row : rows){
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREEENTRYENTITY, row);
            entryRowEntity.set("status",enable);
        }
        getView().updateView(TREEENTRYENTITY);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","DimensionRelationListPlugin_54", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 刷新按钮
     */
    private void refresh() {
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl)getView().getControl(TREEENTRYENTITY);
        List<Integer> rowsToSave = entryGridControl.getRowsToSave();
        if (rowsToSave.size() !=0){
            this.getView().showConfirm(ResManager.loadKDString("存在未保存的数据，刷新不会保存这些修改，是否刷新？","DimensionRelationListPlugin_36", "epm-eb-formplugin",  new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refresh", this));
        }else {
            this.refreshTree();
        }

    }

    /**
     * 改变成员生效期间
     *
     * @param e
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            Object newValue = changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            if (START_PERIOD.equals(name)) {
                if (newValue instanceof DynamicObject) {
                    DynamicObject period = (DynamicObject) newValue;
                    this.validStartPeriod(rowIndex, period.getLong("id"));
                }
            }else if(END_PERIOD.equals(name)){
                if (newValue instanceof DynamicObject) {
                    DynamicObject period = (DynamicObject) newValue;
                    this.validEndPeriod(rowIndex, period.getLong("id"));
                }
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            if (model != null) {
                this.getPageCache().put("modelId", model.getString("id"));
            } else {
                this.getPageCache().put("modelId", "0");
            }
            this.initVisible();
            this.clearAllCache();
            this.refreshAll();
        } else if (DIMENSION_SET.contains(key) || STATUS.equals(key)||
            START_PERIOD.equals(key)||END_PERIOD.equals(key)) {
            this.rowValueChange(e, key);
        }
    }

    /**
     * Sets rowtype to 2 on an edited row that has a non-empty select id in the grid control.
     * Clearing a dimension cell also resets its id to 0 and its name to "", keeping the three
     * companion fields consistent.
     */
    private void rowValueChange(final PropertyChangedArgs e, final String key) {
        ChangeData changeData = e.getChangeSet()[0];
        int row = changeData.getRowIndex();
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl)getView().getControl(TREEENTRYENTITY);
        String selectId = entryGridControl.getSelectId(row);
        if (StringUtils.isNotEmpty(selectId)) {
            this.getModel().setValue("rowtype", "2", row);
        }
        if (DIMENSION_SET.contains(key) && (changeData.getNewValue() == null || StringUtils.isEmpty(String.valueOf(changeData.getNewValue())))) {
            this.getModel().setValue(key + "id", 0L, row);
            this.getModel().setValue(key + "name", "", row);
        }
    }

    /**
     * 清空缓存
     */
    private void clearAllCache() {
        this.getPageCache().remove("dimRelation");
        this.getPageCache().remove("biggestTreeSeq");
        this.clearAllSearchCache();
    }

    /**
     * 清空搜索缓存
     */
    private void clearAllSearchCache() {
        this.clearTreeSearchCache();
        this.clearMemberSearchCache();
    }

    /**
     * 清空树搜索缓存
     */
    private void clearTreeSearchCache() {
        Search search = getControl(REALTIONSEARCH);
        search.setSearchKey("");
        this.getPageCache().remove("relatSearchResult");
    }

    /**
     * 清空关系成员搜索缓存
     */
    private void clearMemberSearchCache() {
        Search search = getControl(MEMBERSEARCH);
        search.setSearchKey("");
        this.getPageCache().remove("memberSearchResult");
    }

    /**
     * 打开维度关系为新增/修改
     */
    private void openDimensionPage(final String key) {
        FormShowParameter formShowParameter = null;
        if (BTN_EDITDIMRELAT.equals(key)) {
            TreeView treeView = this.getView().getControl(DIMRELATTREE);
            String nodeId = treeView.getTreeState().getFocusNodeId();
            if (StringUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择维度关系","DimensionRelationListPlugin_8", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId","epm_dimensionrelation");
            openParameter.put("pkId",nodeId);
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setCustomParam("pkId", nodeId);
        } else {
            formShowParameter = new FormShowParameter();

            int seq = this.getIntCacheByKey("biggestTreeSeq");
            formShowParameter.setCustomParam("dseq", seq);
        }
        formShowParameter.setFormId("epm_dimensionrelation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ADD&MODIFY"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "ADD&MODIFY":
                //修改、新增、删除后刷新维度关系
                this.refreshTree();
                break;
            case "dimension_callback":
            case START_PERIOD:
            case END_PERIOD:
                //eb_cuspropertyvalueselect,维度成员f7的回调
                this.setSelectValue(key, closedCallBackEvent);
                break;
            case CALLBCAK_IMPORT_CLOSE:
                this.importCloseBack(closedCallBackEvent);
                break;
        }
    }

    /**
     * Writes the first picked row into the first selected grid row. A dimension result fills the
     * id, code and name fields of the column cached as dimensionKey. A period result is checked
     * against the row's other period before it is set, so an out-of-order pick throws and leaves
     * the cell unchanged. Other return types and empty selections are ignored.
     */
    private void setSelectValue(final String key, final ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if  (returnData.size()==0){
                return;
            }
            ListSelectedRow selectedRow = returnData.get(0);
            int[] rows = this.getSelectRows();
            int row = rows[0];

                if (DIMENSION_CALLBACK.equals(key)) {
                    String dimensionKey = this.getPageCache().get("dimensionKey");
                    this.getModel().setValue(dimensionKey + "id", selectedRow.getPrimaryKeyValue(), row);
                    this.getModel().setValue(dimensionKey, selectedRow.getNumber(), row);
                    this.getModel().setValue(dimensionKey + "name", selectedRow.getName(), row);
                } else if (START_PERIOD.equals(key)) {
                    Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                        this.validStartPeriod(row, primaryKeyValue);
                    this.getModel().setValue(START_PERIOD, selectedRow.getPrimaryKeyValue(), row);
                }else  if (END_PERIOD.equals(key)) {
                    Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                    this.validEndPeriod(row, primaryKeyValue);
                    this.getModel().setValue(END_PERIOD, primaryKeyValue, row);
                }


        }
    }

    /**
     * 验证开始期间与结束期间
     * @param row
     * @param
     */
    private void validStartPeriod(int row,Long endPeriodId) {
        DynamicObject endPeriod = (DynamicObject) getModel().getValue(END_PERIOD,row);
        if (endPeriod != null){
            String endNumber = endPeriod.getString("number");
            DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "epm_bperiodmembertree");
            if (startPeriod != null) {
                if (DimensionRelationUtils.comparePeriod(startPeriod.getString("number"), endNumber) > 0) {
                    throw new KDBizException(ResManager.loadResFormat("启用期间应小于或等于禁用期间。","DimensionRelationListPlugin_42", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 验证结束期间与开始期间
     * @param row
     * @param
     */
    private void validEndPeriod(int row,Long endPeriodId) {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue(START_PERIOD,row);
        if (startPeriod != null){
            String startNumber = startPeriod.getString("number");
            DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "epm_bperiodmembertree");
            if (endPeriod != null) {
                if (DimensionRelationUtils.comparePeriod(startNumber, endPeriod.getString("number")) > 0) {
                    throw new KDBizException(ResManager.loadResFormat("禁用期间应大于或等于启用期间。","DimensionRelationListPlugin_41", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Reads the import summary. A negative count shows an error, zero shows nothing, and a
     * positive count reports success, noting when duplicates were skipped, then reloads the grid
     * from page 1. When data is returned, count must be present (and repeat too for a positive
     * count), as both are unboxed directly.
     */
    private void importCloseBack(final ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData()==null){
            return;
        }
        Map<String, Object> resultMap = (Map)closedCallBackEvent.getReturnData();
        int count = (int)resultMap.get("count");
        if (count<0) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("引入文件数据有误，请检查。","DimensionRelationListPlugin_9", "epm-eb-formplugin", new Object[0]));
        } else if (count==0){
           return;
        } else {
            boolean repeat = (boolean) resultMap.get("repeat");
            if (repeat) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("引入成功，已跳过重复数据。", "DimensionRelationListPlugin_49", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("引入成功。", "DimensionRelationListPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
            refreshBillList();
        }
    }

    @Override
    public void search(final SearchEnterEvent event) {
        Search search = (Search)event.getSource();
        String key = search.getKey();
        String text = event.getText().trim().toLowerCase();
        if (MEMBERSEARCH.equals(key)) {
            this.memberSearch(text);
        } else {
            this.relationSearch(text);
        }
    }

    /**
     * Sends the member grid back to its first page.
     */
    private void refreshBillList() {
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl) this.getView().getControl(TREEENTRYENTITY);
        entryGridControl.setPageIndex(1,false);
    }

    /**
     * Deserializes a new copy on each call, so changes to the result are not written back to the
     * cache. Returns null when no scheme is cached.
     */
    private DimRelation getCurRelation() {
        DimRelation dimRelation = null;
        String relationCache = this.getPageCache().get("dimRelation");
        if (StringUtils.isNotEmpty(relationCache)) {
            dimRelation = (DimRelation)SerializationUtils.deSerializeFromBase64(relationCache);
        }
        return dimRelation;
    }

    @Override
    public Long getModelId() {
        Long model = IDUtils.toLong(this.getCacheByKey("modelId"));
        if (model == 0L) {
            DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
            model = modelObj != null ? modelObj.getLong("id") : 0L;
        }
        return model;
    }

    /**
     * The focused tree node id serves as the scheme id; it is "0" when the root has focus.
     */
    private String getSchemeId() {
        TreeView treeView = getView().getControl(DIMRELATTREE);
        return treeView.getTreeState().getFocusNodeId();
    }

    /**
     * Missing keys read as "", so getIntCacheByKey yields 0 for an unset sequence instead of
     * throwing.
     */
    private String getCacheByKey(String key) {
        String cacheValue = this.getPageCache().get(key);
        return cacheValue == null ? "" : cacheValue;
    }

    private int getIntCacheByKey(String key) {
        String cacheValue = this.getCacheByKey(key);
        return StringUtils.isEmpty(cacheValue) ? 0 : Integer.parseInt(cacheValue);
    }

    private void focusRow(int row) {
        EntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        treeEntry.selectRows(row);
    }

    /**
     * Only checks that some tree node has focus before asking the grid control to add a row.
     */
    private void addMemberEntry() {
        if (StringUtils.isNotEmpty(getSchemeId())) {
            RelationEntryGridControl entryGridControl =(RelationEntryGridControl)getView().getControl(TREEENTRYENTITY);
            entryGridControl.addRow();
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择维度关系。","DimensionRelationListPlugin_16", "epm-eb-formplugin",  new Object[0]));
        }
    }

    /**
     * Member relations point to their scheme through relationid; used both when a scheme is
     * deleted and when its relations are exported.
     */
    private QFilter getMemberQFilter(Long relationId) {
        QFilter qFilter = new QFilter("relationid", "=", relationId);
        return qFilter;
    }

    /**
     * 关系成员属性搜索,找到后选中第一个匹配行
     *
     * @param text
     */
    private void memberSearch(String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)getView().getControl(TREEENTRYENTITY);
        int startIndex = entryGrid.getEntryData().getStartIndex();
        int maxIndex = entryGrid.getEntryData().getEndIndex();
        int selectRow = -1;
        DimRelation curRelation = this.getCurRelation();
        if (curRelation == null) {
            return;
        }
        List<Integer> searchResult = new ArrayList<>(16);
        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();

        for (int row = startIndex; row < maxIndex; row++) {
            for (Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                String number = (String) this.getModel().getValue(entry.getKey(), row);
                String name = (String) this.getModel().getValue(entry.getKey() + "name", row);
                if (number.toLowerCase().contains(text.toLowerCase()) || name.toLowerCase().contains(text.toLowerCase())) {
                    if (selectRow == -1) {
                        selectRow = row;
                    }
                    searchResult.add(row);
                    break;
                }
            }
        }
        if (selectRow == -1) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("未查询到相关信息。","DimensionRelationListPlugin_20", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        this.focusRow(selectRow);
        this.getPageCache().put("memberSearchResult", ObjectSerialUtil.toByteSerialized(searchResult));
    }

    /**
     * 维度关系搜索,找到后聚焦第一个匹配节点
     *
     * @param text
     */
    private void relationSearch(String text) {
        if (StringUtils.isEmpty(text)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请先输入要查询的内容","DecomposeTaskProcessPlugin_4", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        if (this.checkSelectEntry()){
            return;
        }
        TreeView treeView = getControl(DIMRELATTREE);
        TreeNode focusNode = null;
        List<TreeNode> resultNode = new ArrayList<>(16);
        TreeNode root = this.getRootNode();
        List<TreeNode> childNode = root.getChildren();
        if (childNode != null) {
            for (TreeNode cNode : childNode) {
                String info = cNode.getText().trim();
                if (info.toLowerCase().contains(text.toLowerCase())) {
                    if (focusNode == null) {
                        focusNode = cNode;
                    }
                    resultNode.add(cNode);
                }
            }
        }
        if (focusNode == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("未查询到相关信息。","DimensionRelationListPlugin_20", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        treeView.focusNode(focusNode);
        this.getPageCache().put("relatSearchResult", ObjectSerialUtil.toByteSerialized(resultNode));
    }

    /**
     * 维度关系上移下移,涉及到搜索跳转
     *
     * @param key
     */
    private void dimUpAndDown(String key) {
        String resultCache = this.getCacheByKey("relatSearchResult");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        int currentNodeIndex = -1;
        List<TreeNode> nodes = (List)ObjectSerialUtil.deSerializedBytes(resultCache);
        TreeView treeView = this.getControl(DIMRELATTREE);
        String nodeId = this.getSchemeId();
        TreeNode node = null;
        for (int i = 0; i < nodes.size(); i++) {
            node = nodes.get(i);
            if (node.getId().equalsIgnoreCase(nodeId)) {
                currentNodeIndex = i;
                break;
            }
        }
        TreeNode root = this.getRootNode();
        if (currentNodeIndex == -1) {
            TreeNode searchedNode = nodes.get(0);
            treeView.focusNode(searchedNode);
            this.treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), searchedNode.getId()));
        } else if (currentNodeIndex == 0 && UPDIMRELAT.equals(key)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("已经是第一条数据。","DimensionRelationListPlugin_21", "epm-eb-formplugin", new Object[0]));
        } else if (currentNodeIndex == nodes.size() - 1 && DOWNDIMRELAT.equals(key)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("已经是最后一条数据。","DimensionRelationListPlugin_22", "epm-eb-formplugin", new Object[0]));
        } else {
            if (UPDIMRELAT.equals(key)) {
                currentNodeIndex--;
            } else {
                currentNodeIndex++;
            }
            TreeNode searchedNode = nodes.get(currentNodeIndex);
            treeView.focusNode(searchedNode);
            this.treeNodeClick(new TreeNodeEvent(new Object(), root.getId(), searchedNode.getId()));
        }
    }

    /**
     * 关系成员上移下移,是在搜索范围内查询
     *
     * @param key
     */
    private void memberUpAndDown(final String key) {
        String resultCache = this.getCacheByKey("memberSearchResult");
        if (StringUtils.isEmpty(resultCache)) {
            return;
        }
        int currentRowIndex = -1;
        List<Integer> rows = (List)ObjectSerialUtil.deSerializedBytes(resultCache);
        int[] selectRows = this.getSelectRows();
        if (selectRows.length != 1) {
            this.focusRow(rows.get(0));
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            int row = rows.get(i);
            if (row == selectRows[0]) {
                currentRowIndex = i;
                break;
            }
        }
        if (currentRowIndex == -1) {
            this.focusRow(rows.get(0));
        } else if (currentRowIndex == 0 && UPMEMBER.equals(key)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("已经是第一条数据。","DimensionRelationListPlugin_21", "epm-eb-formplugin",  new Object[0]));
        } else if (currentRowIndex == rows.size() - 1 && DOWNMEMBER.equals(key)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("已经是最后一条数据。","DimensionRelationListPlugin_22", "epm-eb-formplugin",  new Object[0]));
        } else {
            if (UPMEMBER.equals(key)) {
                currentRowIndex--;
            } else {
                currentRowIndex++;
            }
            this.focusRow(rows.get(currentRowIndex));
        }
    }

    /**
     * 从根节点查找
     *
     * @param nodeId
     * @return
     */
    private TreeNode getNode(String nodeId) {
        TreeNode root = this.getRootNode();
        return root.getTreeNode(nodeId, 10);
    }

    /**
     * Throws KDBizException when initTree has not yet cached the root, so every caller needs the
     * tree built first.
     */
    private TreeNode getRootNode() {
        TreeNode root = null;
        String rootCache = this.getCacheByKey("rootNode");
        if (StringUtils.isEmpty(rootCache)) {
            throw new KDBizException(ResManager.loadKDString("根节点为空。","DimensionRelationListPlugin_38", "epm-eb-formplugin",  new Object[0]));
        }
        root = (TreeNode)ObjectSerialUtil.deSerializedBytes(rootCache);
        return root;
    }

    /**
     * 存在新增或修改后未保存的行时提示先保存
     *
     * @return
     */
    private Boolean checkSelectEntry(){
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl)this.getView().getControl(TREEENTRYENTITY);
        List<Integer> rows = entryGridControl.getRowsToSave();
        if (rows.size() != 0) {
            this.getView()
                    .showTipNotification(ResManager.loadResFormat("已新增或修改第 %1 行的数据，请先保存。", "DimensionRelationListPlugin_25", "epm-eb-formplugin", new Object[]{rows.stream().map(e->e+1+"").collect(Collectors.joining(", "))}));
            return true;
        }
        return false;
    }

    /**
     * 导入excel
     */
    private void importExcel() {
        try {
            DimRelation curRelation = this.getCurRelation();
            if (curRelation == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择维度关系。","DimensionRelationListPlugin_16", "epm-eb-formplugin",  new Object[0]));
                return;
            }
            Long modelId = this.getModelId();
            String schemeId = this.getSchemeId();
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId","epm_import");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("model", modelId);
            showParameter.setCustomParam(CURRENT_SCHEME_ID, schemeId);
            showParameter.setCustomParam("head", Arrays.asList(getHeadDataList().get(0)));
            showParameter.setCustomParam("property", DimensionRelationUtils.getDimension(getSchemeId()).stream()
                    .collect(Collectors.toMap(key -> key.getString("entryentity.dimension.number"),
                            volue -> volue.getString("entryentity.dimproperty"))));
            FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
            formConfig.getPlugins().clear();
            showParameter.setFormConfig(formConfig);
            showParameter.addCustPlugin("kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUploadPlugin");
            showParameter.setCloseCallBack(new CloseCallBack(this, "import_close"));
            this.getView().showForm(showParameter);
            return;
        }catch (Exception e){
            log.info(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("方案数据异常，请修复后重试。","DimensionRelationListPlugin_51", "epm-eb-formplugin",  new Object[0]));
        }

    }

    /**
     * 导出excel
     */
    private void exportExcel() {
        DimRelation curRelation = this.getCurRelation();
        if (curRelation == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择维度关系。","DimensionRelationListPlugin_16", "epm-eb-formplugin",  new Object[0]));
            return;
        }

        List<String[]> dataLists = getExportRowDys(curRelation);
        List<String[]> headDataList = getHeadDataList();
        if(dataLists.isEmpty()){
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择导出数据。","DimensionRelationListPlugin_45", "epm-eb-formplugin",  new Object[0]));
            return;
        }
        String filename = getFileName("");
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 2, 0, 0, (short) 10);
        sheet.setTitle(ResManager.loadKDString("维度关系记录","DimensionRelationUploadPlugin_19", "epm-eb-formplugin",new Object[0]));
        sheet.setTip(ResManager.loadKDString("红色*必填","DimensionRelationUploadPlugin_20", "epm-eb-formplugin",new Object[0]));
        sheet.setTitlePosition(0, 0);
        sheet.setTipPosition(1, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, headDataList, dataLists,
                sheet, null, true);
        if(StringUtils.isNotEmpty(url)){
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 导出数据
     * @param curRelation
     * @return
     */
    private List<String[]> getExportRowDys(DimRelation curRelation) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<String[]> dataLists = new ArrayList<>(16);
        int[] rows = getSelectRows();
        IDataModel dataModel = this.getModel();
        dataModel.getDataEntity(true);
        boolean hasAccount =false;
        List<String> dimList=new ArrayList<>(10);
        for (Entry<String, DimRelationEntry> entry : curRelation.getDimMap().entrySet()) {
            dimList.add(entry.getKey());
            // The flag is set when any scheme entry is the budget-period dimension; the period
            // columns are then left out of every exported row.
            if ( SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getValue().getDimNumber())) {
                hasAccount = true;
            }
        }
        if(rows==null||rows.length==0) {
            //未选择导出数据时导出所有数据
            String sql="id,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,startperiod,endperiod,status,modifier,modifytime,dseq";
            ORM orm = ORM.create();
            QFilter qFilter = getMemberQFilter(curRelation.getRelateId());
            Map<String, Set<Long>> dimPermMembIdMap = DimensionRelationUtils.getDimPermMembIdMap(modelCache, curRelation);
            DimensionRelationUtils.addFilterByPerm(qFilter,curRelation,dimPermMembIdMap);
            DataSet ds = orm.queryDataSet("epm_dimmemberrelation", "epm_dimmemberrelation",sql, new QFilter[] {qFilter},"dseq");
            DynamicObjectCollection data = orm.toPlainDynamicObjectCollection(ds);
            Map<Long, PropertyInfo> propertyInfoMap = DimensionRelationUtils.getPropertyInfoMap(data,curRelation);
            for (DynamicObject doj : data) {
                List<String> dataList=new ArrayList<>(16);
                Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
                for (Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                    DimRelationEntry relationEntry = entry.getValue();
                    Long propertyId = relationEntry.getPropertyId();
                    Long viewId = relationEntry.getViewId();
                    Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
                    long memberId = doj.getLong(entry.getKey());
                    //维度按属性取值时导出属性值
                    if (propertyId != null && propertyId != 0) {
                        PropertyInfo propertyInfo = propertyInfoMap.get(memberId);
                        dataList.add(propertyInfo != null ? propertyInfo.getNumber() : "");
                        dataList.add(propertyInfo != null ? propertyInfo.getName() : "");
                    } else {
                        Member member;
                        if (viewId != null && viewId != 0) {
                            member = modelCache.getMember(dimension.getNumber(), viewId, memberId);
                        } else {
                            member = modelCache.getMember(dimension.getNumber(), memberId);
                        }
                        dataList.add(member != null ? member.getNumber() : "");
                        dataList.add(member != null ? member.getName() : "");
                    }
                }
                String stateStr = doj.getBoolean("status") ? ResManager.loadKDString("启用","DimensionRelationListPlugin_29", "epm-eb-formplugin",  new Object[0]):
                        ResManager.loadKDString("禁用","DimensionRelationListPlugin_30", "epm-eb-formplugin",  new Object[0]);
                dataList.add(stateStr);
                if(!hasAccount && !DimRelationScope.BIZMODEL.getIndex().equals(curRelation.getAffectrange())){
                    Member startperiod =modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),doj.getLong("startperiod"));
                    Member endperiod =modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),doj.getLong("endperiod"));
                    dataList.add(startperiod !=null ?startperiod.getNumber():"");
                    dataList.add(endperiod !=null ?endperiod.getNumber():"");
                }
                dataLists.add(dataList.toArray(new String[dataList.size()]));
            }
            ds.close();
        }else {
            for (int i : rows) {
                DynamicObject row = dataModel.getEntryRowEntity(TREEENTRYENTITY, i);
                List<String> dataList=new ArrayList<>(16);
                for (String entry : dimList) {
                    // Selected rows are exported from the code and name fields already shown in
                    // the grid, with no lookup in the model cache.
                    dataList.add(row.get(entry).toString());
                    dataList.add(row.get(entry+"name").toString());
                }
                String stateStr = "";
                if (row.getBoolean(STATUS)){
                    stateStr = ResManager.loadKDString("启用","DimensionRelationListPlugin_29", "epm-eb-formplugin",  new Object[0]);
                }else {
                     stateStr = ResManager.loadKDString("禁用","DimensionRelationListPlugin_30", "epm-eb-formplugin",  new Object[0]);

                }
                dataList.add(stateStr);
                if(!hasAccount && !DimRelationScope.BIZMODEL.getIndex().equals(curRelation.getAffectrange())){
                    dataList.add(row.getString("startperiod.number"));
                    dataList.add(row.getString("endperiod.number"));
                }
                dataLists.add(dataList.toArray(new String[dataList.size()]));
            }
        }

        return dataLists;
    }

    /**
     * Fills the localized file name pattern with the given extension text and the current date
     * formatted as yyyyMMdd.
     */
    private String getFileName(final String extName) {
        return ResManager.loadResFormat("维度成员关系%1_%2", "DimensionRelationUploadPlugin_21", "epm-eb-formplugin",
                new Object[] {extName, DateFormatUtils.format(new Date(), "yyyyMMdd")});
    }

    /**
     * 获取表头
     * @return
     */
    private List<String[]> getHeadDataList() {
        return DimensionRelationUtils.getHeadDataList(getSchemeId());
    }
}
