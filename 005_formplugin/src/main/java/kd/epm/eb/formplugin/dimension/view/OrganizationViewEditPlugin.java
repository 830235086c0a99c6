/*
 * Edits one dimension view in a form: a left tree of base members or of another view's members,
 * and either an entry grid of members with range and level (usage "0") or a right tree (usage
 * "1"), which save writes to eb_dimensionview and eb_viewmember inside a new transaction. Trees
 * and number-to-id maps live as JSON in the page cache, so each handler deserializes a fresh copy,
 * changes it and must write it back. afterCreateNewData has to run first, because it caches the
 * model, dimension and view ids that nearly every other method reads. For the Entity dimension,
 * saves also maintain a paired "IC_" view.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.dimension.view.ViewMemberSelectedPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.epm.eb.common.utils.GlobalIdUtil;
import com.google.common.collect.Maps;
import java.util.Collections;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.convert.Convert;
import com.google.common.collect.Lists;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import com.google.common.collect.Sets;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import org.apache.commons.collections4.CollectionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.member.opertion.MemberDeleteUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import java.util.Objects;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import org.jetbrains.annotations.NotNull;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.EntityVersioningUtil;
import java.util.Arrays;
import java.util.Queue;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 组织维度视图编辑
 *
 * 组织视图编辑
 *
 * Edits the right-hand view tree of an organization dimension. Manually added view members are
 * marked with membersource "1". Tree state and id maps are held in the page cache, so every change
 * is written back through setTreeCache/cacheIdsMap.
 *
 *    维度视图编辑插件
 *
 * 组织自定义视图Plugin
 *
 * @Desc：编辑保存节点
 * @description: 组织视图编辑
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    /**
     * Button keys for stepping through tree search results; search() picks the tree from the
     * "left"/"right" prefix and the step direction from the "pre"/"next" suffix.
     */
    protected static final String LEFT_PRE = "leftpre";
    protected static final String LEFT_NEXT = "leftnext";
    protected static final String RIGHT_PRE = "rightpre";
    protected static final String RIGHT_NEXT = "rightnext";
    protected static final String TOOLBAR = "toolbarap";
    /**
     * Page cache key that stores the key of the last editing action; propertyChanged and itemClick
     * write the same key as the literal "viewchange", and a successful entry save clears it.
     */
    private static final String VIEW_CHANGE = "viewchange";
    /**
     * Entry grid field keys. "memberid" holds the dimension member id and "curlevel" the member's
     * level in the dimension; both stay hidden and are only read when saving and when resolving
     * the grid into a tree.
     */
    private static final String MEMBERID = "memberid";
    private static final String RIGHT_MEMBER = "rightmember";
    private static final String NUMBER = "vnumber";
    private static final String NAME = "vname";
    /**
     * Range "0" means the member alone and leaves level empty; any other range needs a level
     * count, which checkEntry enforces before saving.
     */
    private static final String RANGE = "range";
    private static final String LEVEL = "level";
    /**
     * Source "1" marks a preset row, which isRemoveRightEntry refuses to remove; rows copied from
     * left members get "1" only when the member itself has membersource "1".
     */
    private static final String SOURCE = "source";
    private static final String CUR_LEVEL = "curlevel";
    /**
     * Cache key of a JSON map from member id to member number for the rows currently in the entry
     * grid; getCacheRightIds rebuilds it from the grid while the key is absent.
     */
    private static final String RIGHT_IDS = "rightIds";
    /**
     * Cache key of the same map as loaded from the saved selection; rows whose member id is in it
     * are treated as original and are skipped by the overlap and data checks at save.
     */
    private static final String INIT_RIGHT_IDS = "initRightIds";
    /**
     * PRESET and NEWADD serve three fields: usage ("0" entry mode, "1" tree mode), range ("0"
     * member only) and source ("1" preset).
     */
    private static final String PRESET = "1";
    private static final String NEWADD = "0";
    private static final String RIGHTHASROOT = "rightHasRoot";
    private static final String REBUILD = "rebuild";

    /**
     * 获取生效日期
     */
    private Date beginDate = null;
    /**
     * 获取外币中的本位币id
     */
    private String CNYID = null;
    /**
     * Callback id that confirmCallBack matches; deleteDimensionView passes the same text as a
     * literal when it shows the confirmation.
     */
    private static final String CONFIRM_DELMEMBER = "delMemberConfirmBack";

    // 组织成员的合并节点及内外部往来属性
    private static final String[] property = new String[]{"isinnerorg",
            "isouterorg", "mergernode"};

    // 复制内部往来默认成员时读取的字段
    private static final String[] fieldsArr = new String[]{"id", "number", "name", "longnumber", "dseq", "level", "aggoprt", "isleaf", "parent"};

    /**
     * Logger for save failures; each logged failure is also rethrown or shown to the user.
     */
    private static final Log log = LogFactory.getLog(OrganizationViewEditPlugin.class);


    /**
     * Wires every interactive control: the add and remove buttons, both toolbars, the four search
     * step buttons, node clicks on both trees and the enter key in both search boxes.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"add", "remove"});
        this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
        addClickListeners(new String[]{LEFT_PRE, LEFT_NEXT, RIGHT_PRE, RIGHT_NEXT});
        TreeView leftTree = (TreeView) this.getControl("lefttreeview");
        leftTree.addTreeNodeClickListener(this);
        TreeView rightTree = (TreeView) this.getControl("righttreeview");
        rightTree.addTreeNodeClickListener(this);
        Search sl = getControl("searchapleft");
        // The view and page cache go into locals so the anonymous listeners below reach the same
        // instances.
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Each tree search keeps its own result, focus and previous-cache page entries
                // ("lresult", "lfocus", "loldcache" here), so left and right searches do not
                // disturb each other; the typed text is lowercased and trimmed before the search.
                TreeSearchUtil.TreeSearchParam LParam = new TreeSearchUtil.TreeSearchParam("lefttreeview","lefttreeview",
                        "lresult", "lfocus", "loldcache");
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, LParam);
            }
        });
        Search sr = getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Same search for the right tree, with its own "r"-prefixed cache entries.
                TreeSearchUtil.TreeSearchParam RParam = new TreeSearchUtil.TreeSearchParam("righttreeview","righttreeview",
                        "rresult", "rfocus", "roldcache");
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, RParam);
            }
        });
    }

    /**
     * Initializes the form from the custom parameters "model", "dimensionId", "viewId" (or
     * "copyViewId") and "memberSync". The ids cached here are what getModelId, getDimensionId and
     * getDimensionNumber return for the rest of the form's life.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Member id, current level and source are bookkeeping columns read at save, so they stay
        // hidden.
        getView().setVisible(false, CUR_LEVEL, MEMBERID, SOURCE);
        // Starts in entry layout: right-tree panels hidden, entry panel shown, base-view combo
        // disabled and "contain" false; tree mode switches these later.
        this.setVisibleAndEnable(false);
        IFormView view = getView();
        boolean isCopy = false;
        Long model = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        Long dimensionId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("dimensionId"));
        Long viewId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("viewId"));
        // 新增时若传入了复制视图，则按复制处理
        if (viewId == 0L) {
            // When only copyViewId is given, the source view's content is loaded and the "isCopy"
            // flag is cached, so number and name are cleared and new ids are generated at save.
            Object copyView = view.getFormShowParameter().getCustomParam("copyViewId");
            if (copyView != null) {
                viewId = IDUtils.toLong(copyView);
                isCopy = true;
            }
        }
        // A zero model or dimension id stops initialization with a tip before anything is cached,
        // so later handlers find no model in the page cache.
        if (model == 0L) {
            view.showTipNotification(ResManager.loadKDString("加载体系失败", "OrganizationViewEditPlugin_0",
                    "epm-eb-formplugin"));
            return;
        }
        if (dimensionId == 0L) {
            view.showTipNotification(ResManager.loadKDString("加载维度失败", "OrganizationViewEditPlugin_1",
                    "epm-eb-formplugin"));
            return;
        }
        // Setting the id on the basedata field loads the dimension record read back on the next
        // line; a null result means the id matched nothing and the form stays empty.
        getModel().setValue("dimension", dimensionId);
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        String dimNumber = dimension.getString("number");
        // The member entity name depends on the dimension number, for example the user-defined
        // member tree for custom dimensions.
        String memberKey = DimensionServiceHelper.getMemberKeyByDimNum(dimNumber);
        getModel().setValue("dimname", dimension.getString("name"));
        // These three entries back getModelId, getDimensionId and getDimensionNumber; getModelId
        // returns 0 while "model" is absent.
        getPageCache().put("model", model.toString());
        getPageCache().put("dimensionId", dimensionId.toString());
        getPageCache().put("dimensionNumber", dimNumber);
        // An existing or copied view loads its saved content; a new view starts with the dimension
        // root row (plus the None member for custom dimensions) and the plain base tree on the
        // left.
        if (viewId != 0L) {
            this.setPageValue(viewId, memberKey, isCopy);
            getPageCache().put("viewId", viewId.toString());
        } else {
            this.setEntryDefault(memberKey, dimNumber);
            this.initLeftTree();
        }
        // For new-model bodies usage is forced to tree mode "1" and hidden, and
        // selectCountAnalyseView builds the left tree from the analyze-by view and the right tree
        // when none is cached.
        if (NewEbAppUtil.isNewEbModel(model)) {
            getView().setVisible(false, "usage");
            getModel().setValue("usage", PRESET);
            this.selectCountAnalyseView();
        }
        // 成员同步时直接保存视图
        if (view.getFormShowParameter().getCustomParam("memberSync") != null) {
            // On success saveDimensionView itself returns the view id to the parent and closes; on
            // failure the parent instead gets a map with state false, the view id and a message,
            // and the form still closes.
            try {
                this.saveDimensionView();
            } catch (Exception ex) {
                log.error(CommonServiceHelper.getStackTraceStr(ex));
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("state", false);
                returnData.put("viewId", viewId);
                returnData.put("msg", ResManager.loadResFormat("视图[%1]同步失败:%2", "OrganizationViewEditPlugin_57",
                        "epm-eb-formplugin", getModel().getValue("name"), ex.getMessage()));
                getView().returnDataToParent(returnData);
                getView().close();
            }
        }
    }


    /**
     * Loads a stored view into the form. Usage "0" fills the entry grid from the saved selection;
     * any other usage builds the left tree from the view's base view and the right tree from this
     * view's members, then shows the tree layout. A missing view only shows a tip.
     */
    private void setPageValue(Long viewId, String memberKey, boolean isCopy) {
        DynamicObject dimensionView = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        if (dimensionView == null) {
            getView().showTipNotification(ResManager.loadKDString("视图不存在或已被删除", "OrganizationViewEditPlugin_2", "epm-eb-formplugin"));
            return;
        }
        String usage = dimensionView.getString("usage");
        // Cached before initRightTree runs, because that method reads "viewId" to decide whether
        // to load saved members.
        getPageCache().put("viewId", viewId.toString());
        if (isCopy) {
            // Only the presence of "isCopy" matters; isCopy() tests for a non-empty value.
            getPageCache().put("isCopy", "true");
        }
        if (NEWADD.equals(usage)) {
            this.isPageValueByEntry(viewId, memberKey, dimensionView, isCopy);
            this.initLeftTree();
        } else {
            IDataModel dataModel = getModel();
            String number = dimensionView.getString("number");
            String name = dimensionView.getString("name");
            DynamicObject baseview = (DynamicObject) dimensionView.get("baseview");

            // A base view whose own source is "1" shows the plain dimension tree on the left;
            // otherwise that view's members are shown.
            if (isViewByBenchmark(baseview.getLong("id"))) {
                this.initLeftTree();
            } else {
                this.createLeftViewTree(baseview.getLong("id"));
            }

            //基准视图
            setComboEdit(baseview);
            initRightTree();
            dataModel.setValue("usage", PRESET);
            // A copy clears number and name so the user must enter new ones and locks only usage;
            // an edit also locks the number.
            String[] unableKeys = null;
            if (isCopy) {
                name = "";
                number = "";
                unableKeys = new String[]{"usage"};
            } else {
                unableKeys = new String[]{"number", "usage"};
            }
            dataModel.setValue("number", number);
            dataModel.setValue("name", name);
            getView().setEnable(false, unableKeys);
            //显示右树相关面板，隐藏条目面板
            this.getView().setVisible(true, "contain", "flexrighttree", "advcontoolbarap", "flexsearchap", "flexplefttree");
            this.getView().setVisible(false, "flexpanelap161");
            getModel().setValue("contain", true);
        }
    }

    /**
     * Cuts the value to at most length characters, e.g. "ABCDEFG" with length 5 becomes "ABCDE";
     * propertyValue must not be null.
     */
    private String limitLength(String propertyValue, int length) {
        if (propertyValue.length() > length) {
            propertyValue = propertyValue.substring(0, length);
        }
        return propertyValue;
    }

    //判断视图的来源是否为基准
    private boolean isViewByBenchmark(Long viewId) {
        // Returns false when no view with this id exists.
        QFBuilder qfBuilder = new QFBuilder("id", "=", viewId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview",
                "source", qfBuilder.toArray());
        if (dynamicObject != null) {
            // 1-来源于基准
            return StringUtils.equals("1", dynamicObject.getString("source"));
        }
        return false;
    }

    /**
     * Maps the dimension number to its member entity through SysDimensionEnum; several checks
     * compare the result with "epm_userdefinedmembertree".
     */
    private String getMemberTreeModel() {
        return SysDimensionEnum.getMemberTreemodelByNumber(getDimensionNumber());
    }

    /**
     * Entry-mode load: reads the view's saved eb_membersaveselect rows in curlevel order, re-reads
     * those members for current number, name and level, and writes one grid row per member.
     * Editable cells are then locked by range, by the preset None rule and by business-model use.
     */
    private void isPageValueByEntry(Long viewId, String memberKey,
                                    DynamicObject dimensionView, boolean isCopy) {
        IDataModel dataModel = getModel();
        String number = dimensionView.getString("number");
        String name = dimensionView.getString("name");
        if (isCopy) {
            name = "";
            number = "";
        } else {
            // Editing locks number and usage; a copy leaves them editable.
            getView().setEnable(false, "number", "usage");
        }
        dataModel.setValue("number", number);
        dataModel.setValue("name", name);

        String fields = "id,memberid,dimension,range,levelcount,curlevel,source,view";
        QFilter qFilter = new QFilter("view", "=", viewId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_membersaveselect",
                fields, new QFilter[]{qFilter}, "curlevel asc");
        // 没有已选成员时按默认成员初始化
        if (dynamicObjects.size() == 0) {
            this.setEntryDefault(memberKey, getDimensionNumber());
            return;
        }

        // A view already used in t_eb_viewentry gets range and level locked on every row, so its
        // saved coverage cannot be changed through this grid.
        boolean hasRefByBusModel = false;
        if (!isCopy) {
            //视图是否被业务模型引用
            hasRefByBusModel = checkUsedInBizModel(viewId);
        }

        // Keyed by member id so each member row below can find its saved selection.
        Map<String, ViewMemberSelectedPojo> map =
                new LinkedHashMap<>(dynamicObjects.size());
        List<Long> memIds = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dy : dynamicObjects) {
            String id = dy.getString("id");
            String memberId = dy.getString(MEMBERID);
            ViewMemberSelectedPojo viewMem =
                    new ViewMemberSelectedPojo(id, memberId, dy.getLong("dimension"),
                            dy.getString("range"), dy.getString("levelcount"), dy.getInt("curlevel"),
                            dy.getString(SOURCE), viewId);
            map.put(memberId, viewMem);
            // Member ids are stored as strings and must parse as long.
            memIds.add(Long.parseLong(memberId));
        }

        // Members come back ordered by level and dseq, so the grid follows the dimension tree
        // order rather than the saved order.
        QFilter qFilter1 = new QFilter("id", "in", memIds);
        DynamicObjectCollection
                members = QueryServiceHelper.query(memberKey,
                "id,number,name,level", new QFilter[]{qFilter1}, "level,dseq");
        // When no member survives, the grid stays untouched and rightIds is not cached, so
        // getCacheRightIds falls back to reading the grid.
        if (members.size() == 0) {
            return;
        }
        // The grid is cleared and one row is created per member before filling; the row index only
        // advances when a member matched its saved selection.
        getModel().deleteEntryData("entryentity");
        int[] row = getModel().batchCreateNewEntryRow("entryentity", members.size());
        int i = 0;
        Map<String, String> existMap = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            ViewMemberSelectedPojo viewSelect = map.get(member.getString("id"));
            if (viewSelect == null) {
                continue;
            }

            String memNumber = member.getString("number");
            String menName = member.getString("name");

            getModel().setValue("id", viewSelect.getId(), row[i]);
            getModel().setValue(NUMBER, memNumber, row[i]);
            getModel().setValue(NAME, menName, row[i]);
            getModel().setValue(RANGE, viewSelect.getRange(), row[i]);
            getModel().setValue(LEVEL, viewSelect.getLevelCount(), row[i]);
            // Current level comes from the member record, not from the saved curlevel, so a moved
            // member shows its present depth.
            getModel().setValue(CUR_LEVEL, member.getInt(LEVEL), row[i]);
            getModel().setValue(MEMBERID, viewSelect.getMemberId(), row[i]);
            getModel().setValue(SOURCE, viewSelect.getSource(), row[i]);
            existMap.put(viewSelect.getMemberId(), memNumber);
            if (NEWADD.equals(viewSelect.getRange())) {//范围为0时层级不可编辑
                this.getView().setEnable(Boolean.FALSE, row[i], LEVEL);
            }
            if (viewSelect.getCurLevel() == 2 &&
                    MemberSourceEnum.PRESET.getIndex().equals(viewSelect.getSource()) &&
                    "epm_userdefinedmembertree".equals(memberKey)) {//自定义成员树中预置的第二级成员范围不可编辑
                this.getView().setEnable(Boolean.FALSE, row[i], RANGE);
            }
            //视图已被引用时范围和层级不可编辑
            if (hasRefByBusModel) {
                this.getView().setEnable(Boolean.FALSE, row[i], RANGE);
                this.getView().setEnable(Boolean.FALSE, row[i], LEVEL);
            }
            i++;
        }
        // Both maps start equal; rightIds follows later edits while initRightIds keeps the loaded
        // state for checks against original members.
        this.cacheRightIds(existMap);
        this.cacheInitRightIds(existMap);
    }


    /**
     * Seeds the grid of a new view with the member whose number equals the dimension number (the
     * root) as a preset, member-only row, plus the None member for custom dimensions, then caches
     * their ids as rightIds.
     */
    private void setEntryDefault(String entity, String dimNumber) {
        // 默认带出维度根节点
        DynamicObject object = DimensionServiceHelper.queryMemberByNumber(entity,
                getModelId(), dimNumber, "id,number,name,level");
        Map<String, String> defaultMap = new HashMap<>();
        if (object != null) {
            getModel().beginInit();
            int row = getModel().createNewEntryRow("entryentity");
            getModel().endInit();
            String id = object.getString("id");
            String number = object.getString("number");
            getModel().setValue(NUMBER, number, row);
            getModel().setValue(NAME, object.getString("name"), row);
            // Range "0" with an empty level makes the row cover only the member itself, so the
            // level cell is locked.
            getModel().setValue(RANGE, NEWADD, row);
            getModel().setValue(LEVEL, null, row);
            getModel().setValue(CUR_LEVEL, object.getInt(LEVEL), row);
            getModel().setValue(MEMBERID, id, row);
            getModel().setValue(SOURCE, PRESET, row);
            defaultMap.put(id, number);
            getView().setEnable(false, row, LEVEL);
            // The root's name is cached as "viewName"; entitrySave refuses an empty selection
            // while the view name still equals it.
            getPageCache().put("viewName", object.getString("name"));
        }
        //自定义成员树时默认加入不区分成员
        if ("epm_userdefinedmembertree".equals(this.getMemberTreeModel())) {

            // The None member gets both range and level locked, so it always stays a single-member
            // row.
            DynamicObject noneMember = getNoneMember();
            if (noneMember != null) {
                getModel().beginInit();
                int row = getModel().createNewEntryRow("entryentity");
                getModel().endInit();
                String id = noneMember.getString("id");
                String number = noneMember.getString("number");
                getModel().setValue(NUMBER, number, row);
                getModel().setValue(NAME, noneMember.getString("name"), row);
                getModel().setValue(RANGE, NEWADD, row);
                getModel().setValue(LEVEL, null, row);
                getModel().setValue(CUR_LEVEL, noneMember.getInt(LEVEL), row);
                getModel().setValue(MEMBERID, id, row);
                getModel().setValue(SOURCE, PRESET, row);
                defaultMap.put(id, number);
                getView().setEnable(false, row, LEVEL, RANGE);
            }

        }
        this.cacheRightIds(defaultMap);
    }

    /**
     * Finds the preset level-2 member of this custom dimension in this model, caches its number
     * under "NoneNumber" and returns it, or null when there is none. Many guards read "NoneNumber"
     * to stop removing that member or adding children under it.
     */
    protected DynamicObject getNoneMember() {
        String dimensionNumber = getDimensionNumber();
        String selectFields = "id,id as memberid,number,name,longnumber," +
                "parent,level,isleaf,aggoprt,dseq,enable,status,membersource";
        QFilter dimQf = new QFilter("dimension.number", "=", dimensionNumber);
        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("level", "=", 2);
        QFilter qFilter1 = new QFilter("membersource", "=", MemberSourceEnum.PRESET.getIndex());
        QFilter[] filters = new QFilter[]{dimQf, modelQf, qFilter, qFilter1};

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_userdefinedmembertree",
                selectFields, filters);
        if (dynamicObject != null) {
            //缓存不区分节点编码
            getPageCache().put("NoneNumber", dynamicObject.getString("number"));
        }
        return dynamicObject;
    }


    /**
     * Routes button clicks: add and remove change the selection and record their key under
     * "viewchange"; the four step buttons page through search results.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("add".equals(key)) {
            this.selectGoRight();
            getPageCache().put(VIEW_CHANGE, key);
        } else if ("remove".equals(key)) {
            this.backSelect();
            getPageCache().put(VIEW_CHANGE, key);
        } else if (LEFT_PRE.equals(key)
                || LEFT_NEXT.equals(key)
                || RIGHT_PRE.equals(key)
                || RIGHT_NEXT.equals(key)
        ) {
            this.search(key);
        }
    }

    /**
     * Entry mode removes grid rows; tree mode removes right tree nodes.
     */
    private void backSelect() {
        if (this.isUsage()) {
            this.isRemoveRightEntry();
        } else {
            this.isRemoveRightTree();
        }
    }

    /**
     * Removes checked right tree nodes that come from base members. The root, the None member,
     * manually added view members and members still referenced elsewhere each cancel the whole
     * removal before anything changes.
     */
    private void isRemoveRightTree() {
        TreeView treeRight = (TreeView) getView().getControl("righttreeview");
        List<String> selectIds = treeRight.getTreeState().getCheckedNodeIds();
        if (selectIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "OrganizationViewEditPlugin_3",
                    "epm-eb-formplugin"));
            return;
        }
        // The cached tree, not the control, is the source of truth; it is changed below and
        // written back at the end.
        TreeNode rightRoot = this.getCacheTree("righttreeview");
        //移除根节点无意义
        if (selectIds.contains(rightRoot.getId())) {
            getView().showTipNotification(ResManager.loadKDString("不可移除根节点。", "OrganizationViewEditPlugin_4",
                    "epm-eb-formplugin"));
            return;
        }
        //不可移除不区分节点
        Map<String, String> cache = this.getCacheIds("righttreeids");
        String noneNumber = getPageCache().get("NoneNumber");
        if (StringUtils.isNotEmpty(noneNumber)) {
            String noneId = cache.get(noneNumber);
            if (selectIds.contains(noneId)) {
                getView().showTipNotification(ResManager.loadKDString("不可移除不区分节点。", "OrganizationViewEditPlugin_5",
                        "epm-eb-formplugin"));
                return;
            }
        }
        // recursionRemoveTreeNode collects checked nodes with membersource "1"; any such node
        // blocks the removal because those must go through delete. It works on its own copy of the
        // cached tree, so rightRoot here is unaffected.
        List<String> selectList = new LinkedList<>();
        this.recursionRemoveTreeNode(selectList, selectIds);
        if (!selectList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("不可移除包含手工新增的视图成员。", "OrganizationViewEditPlugin_6",
                    "epm-eb-formplugin"));
            return;
        }

        // The reference check only runs for a saved view and asks about the checked members with
        // child checking switched on, ignoring references by view members and by the view itself.
        // Nodes added in this session (data key "addnew") are left out of the id set.
        Long viewId = getViewId();
        if (IDUtils.isNotNull(viewId)) {
            CheckQuote checkQuote = QuoteBuilder.build(getModelId(), getDimensionId(), this.getViewId(),
                    this.getSelectViewMemberId(rightRoot, selectIds), MemberTypeEnum.MEMBER);
            checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
            checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
            checkQuote.setCheckChild(true);

            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);

            if (quote.isHasQuote()) {
                getView().showMessage(
                        ResManager.loadKDString("成员已被引用，不可移除", "OrganizationViewEditPlugin_43", "epm-eb-formplugin")
                        , quote.getMsg()
                        , MessageTypes.Default);
                return;
            }
        }

        // A checked node below another checked node is already gone once its ancestor is deleted,
        // so getTreeNode returns null and it is skipped.
        for (String selectId : selectIds) {
            TreeNode rightFocusNode = rightRoot.getTreeNode(selectId);
            if (rightFocusNode == null) {
                continue;
            }
            // deleteChildNode returns the parent, which is then refocused, clicked, redrawn and
            // expanded so the control matches the cached tree.
            TreeNode parentNode = rightRoot.deleteChildNode(selectId);
            //缓存移除
            this.removeRightCache(cache, rightFocusNode);
            treeRight.deleteNode(selectId);
            //防止treeview移除最后一个子节点后，children为空仍画出左侧的“+”
            if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                parentNode.setChildren(null);
            }
            //树节点聚焦状态更新
            treeRight.focusNode(parentNode);
            treeRight.treeNodeClick(null, parentNode.getId());
            treeRight.updateNode(parentNode);
            treeRight.expand(parentNode.getId());
        }
        //更新右树缓存
        setTreeCache("righttreeview", rightRoot);
        this.cacheIdsMap("righttreeids", cache);
    }

    /**
     * Recursively drops the number of the node and of every descendant from the number-to-id map;
     * numbers are read with getNodeProperty, so an upper-case "NUMBER" key also works.
     */
    public void removeRightCache(Map<String, String> cache, TreeNode copy) {
        String number = this.getNodeProperty("number", copy);
        cache.remove(number);
        List<TreeNode> children = copy.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.removeRightCache(cache, child);
            }
        }
    }

    /**
     * Removes selected grid rows except preset ones. For a saved view already used in
     * t_eb_viewentry, the view and then the removed members are checked for references first, and
     * any reference cancels the whole removal.
     */
    private void isRemoveRightEntry() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据", "OrganizationViewEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<Integer> removes = new ArrayList<>(rows.length);
        Set<Long> removeIds = new HashSet<>(rows.length);
        Map<String, String> map = getCacheRightIds();
        for (int i = 0; i < rows.length; i++) {
            String id = (String) getModel().getValue("id", rows[i]);
            String source = (String) getModel().getValue("source", rows[i]);
            // A preset row shows a tip but does not stop the other selected rows from being
            // removed.
            if ("1".equals(source)) {
                this.getView().showTipNotification(ResManager.loadKDString("不可移除预置节点", "OrganizationViewEditPlugin_8", "epm-eb-formplugin", new Object[0]));
            } else {
                removes.add(rows[i]);
                String memberId = (String) getModel().getValue("memberid", rows[i]);
                map.remove(memberId);
                // Only rows loaded from a saved selection carry an "id", so only their members are
                // checked for references; rows added in this session are removed without a check.
                if (StringUtils.isNotEmpty(id)) {
                    removeIds.add(Long.valueOf(memberId));
                }
            }
        }

        Long modelId = this.getModelId();
        Long dimensionId = this.getDimensionId();
        Long viewId = getViewId();
        if (hasEditView() && !removeIds.isEmpty()) {
            CheckQuote checkQuote = QuoteBuilder.build(modelId, dimensionId, viewId, MemberTypeEnum.VIEW);
            QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
            if (quote.isHasQuote()) {
                this.getView().showMessage(ResManager.loadKDString("视图已被引用，不可移除", "OrganizationViewEditPlugin_44", "epm-eb-formplugin", new Object[0]), quote.getMsg(), MessageTypes.Default);
                return;
            }
            checkQuote = QuoteBuilder.build(modelId, dimensionId, removeIds);
            checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
            quote = MemberQuote.get().checkQuoteResult(checkQuote);
            if (quote.isHasQuote()) {
                this.getView().showMessage(ResManager.loadKDString("成员已被引用，不可移除", "OrganizationViewEditPlugin_43", "epm-eb-formplugin", new Object[0]), quote.getMsg(), MessageTypes.Default);
                return;
            }
        }
        // rightIds is stored before the rows are deleted; the collected row indexes are turned
        // into an int array for deleteEntryRows.
        cacheRightIds(map);
        getModel().deleteEntryRows("entryentity", removes.stream().mapToInt(Integer::valueOf).toArray());
    }

    /**
     * Moves selected left tree nodes to the right side: into grid rows in entry mode, or under the
     * single checked right node in tree mode. Moved nodes are unchecked on the left unless a
     * tree-mode check failed.
     */
    protected void selectGoRight() {
        TreeView treeleft = this.getView().getControl("lefttreeview");
        String leftRootId = this.getPageCache().get("left_rootNodeId");
        List<String> selectIds = treeleft.getTreeState().getSelectedNodeId();
        // The condition reduces to tree mode or a right side that already holds the root; then the
        // left root is dropped from the selection and something else must remain. In entry mode
        // with no root yet, the root itself may be added.
        if (!isUsage() || (isUsage() && rightHasRoot())) {
            if (selectIds.size() > 0) {
                selectIds.remove(leftRootId);
            }
            if (selectIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择左树非根节点。", "OrganizationViewEditPlugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        TreeNode leftRoot = getCacheTree("lefttreeview");
        if (leftRoot == null) {
            return;
        }
        boolean interrupt = true;
        List<String> actSelectIds = new ArrayList<>(16);
        List<TreeNode> actSelectNodes = new ArrayList<>(16);
        if (isUsage()) {
            isHasRighEntry(selectIds, leftRoot, actSelectIds, actSelectNodes);
        } else {
            interrupt = isHasRighTree(selectIds, leftRoot, actSelectIds, actSelectNodes);
        }
        // interrupt stays true in entry mode; in tree mode it is false when a check failed,
        // leaving the left selection for the user to fix.
        if (interrupt) {
            treeleft.uncheckNodes(actSelectIds);
        }
    }

    /**
     * Tells whether the right side holds the dimension root, worked out from the rightIds map (any
     * cached number equal to the dimension number) while the "rightHasRoot" flag is absent; the
     * flag is then set.
     */
    private boolean rightHasRoot() {
        String hasRoot = this.getPageCache().get("rightHasRoot");
        if (StringUtils.isEmpty(hasRoot)) {
            Map<String, String> cacheRightIds = getCacheRightIds();
            boolean flag = cacheRightIds.values().contains(getDimensionNumber());
            this.getPageCache().put("rightHasRoot", "1");
            return flag;
        }
        return "1".equals(hasRoot);
    }

    /**
     * Tree-mode add: validates the target right node and each selected left node, clones the
     * accepted nodes under the target and caches the result. Returns false when a check fails; a
     * failure before the merge leaves the tree unchanged.
     */
    private boolean isHasRighTree(List<String> selectIds, TreeNode leftRoot, List<String> actSelectIds, List<TreeNode> actSelectNodes) {
        boolean hasSkip = false;
        TreeNode rightRoot = getCacheTree("righttreeview");
        Map<String, String> cacheRight = getCacheIds("righttreeids");
        TreeView treeright = this.getView().getControl("righttreeview");
        List<String> selectId = treeright.getTreeState().getCheckedNodeIds();
        // No checked right node means the right root is the target; the list from
        // getCheckedNodeIds is extended in place for that.
        if (selectId.size() == 0) {
            selectId.add(rightRoot.getId());
        } else if (selectId.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右侧单个节点添加下级成员。", "OrganizationViewEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // 当前右树选中的节点
        String rightFocusId = selectId.get(0);
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId);
        Map<String, String> rightData = (Map<String, String>) rightFocusNode.getData();
        // The target counts as a leaf when its left counterpart is marked leaf, or, when it is
        // absent on the left, when it is a base member whose longnumber has two or more parts.
        if (isIsleaf(leftRoot, rightData)) {
            this.getView().showTipNotification(ResManager.loadKDString("明细节点下无法添加成员。", "OrganizationViewEditPlugin_11", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // The "contain" checkbox decides whether each clone takes the whole left subtree or only
        // the descendants that are also selected.
        boolean contain = (Boolean) getModel().getValue("contain");
        for (String id : selectIds) {
            // 当前左树的节点
            TreeNode selectNode = leftRoot.getTreeNode(id);
            if (selectNode == null) {
                return false;
            }
            List<TreeNode> levelNode = new ArrayList<>(16);
            // Finds the top-level branch of the left tree (a child of the left root) that holds
            // the selected node.
            getLevelNodeTree(leftRoot, selectNode, levelNode);

            TreeNode levelNodeTree = levelNode.get(0);
            if (levelNodeTree == null) {
                return false;
            }
            // When the selected node's branch is not the target itself and the target is a base
            // member, the target's member is looked up in that branch so the two cannot end up
            // upside down. Example: target at level 4 and selected node at level 3 give 3 < 4, and
            // the add is refused.
            if (levelNodeTree.getChildren() != null && !levelNodeTree.getText().equals(rightFocusNode.getText()) && !"1".equals(rightData.get("membersource"))) {
                List<TreeNode> clickNode = new ArrayList<>(16);
                getLevelNodeTree(levelNodeTree, (String) getNodeProperty("number", rightFocusNode), clickNode);
                if (!clickNode.isEmpty()) {
                    TreeNode nodeTree = clickNode.get(0);
                    if (nodeTree != null) {
                        Map<String, String> levelData = (Map<String, String>) selectNode.getData();
                        Map<String, String> nodeData = (Map<String, String>) nodeTree.getData();
                        //判断是否上下级关系
                        int rightLevel = Integer.parseInt(levelData.get("level"));
                        int leftLevel = Integer.parseInt(nodeData.get("level"));
                        // 所选左树节点的层级高于右树目标节点在左树中的层级时，提示上下级颠倒
                        if (rightLevel < leftLevel) {
                            this.getView().showTipNotification(ResManager.loadKDString("上下级存在颠倒，请重新选择。", "OrganizationViewEditPlugin_12", "epm-eb-formplugin", new Object[0]));
                            return false;
                        }
                    }
                }
            }

            //获取右树是否有不区分节点
            String number = rightData.get("number");
            String noneNumber = this.getPageCache().get("NoneNumber");
            if (StringUtils.isNotEmpty(noneNumber) && noneNumber.equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("不区分成员无法添加下级成员。", "OrganizationViewEditPlugin_13", "epm-eb-formplugin", new Object[0]));
                return false;
            }

            //选择的左树节点层级关系，过滤掉上下级
            if (!selectIds.contains(selectNode.getParentid())) {
                actSelectIds.add(id);
                actSelectNodes.add(selectNode);
            }
            // hasSkip only drives the tip below; already present members are actually dropped
            // during the merge.
            if (!hasSkip && isNodeExists(cacheRight, selectNode)) {
                hasSkip = true;
            }
        }
        // After the merge the tree and the map are written back and the target is checked again,
        // so a repeated add goes to the same place.
        wholeOne(treeright, rightRoot, rightFocusNode, cacheRight, actSelectNodes, contain);
        // 修改右侧树结构后重新缓存
        setTreeCache("righttreeview", rightRoot);
        cacheIdsMap("righttreeids", cacheRight);
        // 添加完成后重新选中右树目标节点
        treeright.checkNode(rightFocusNode);
        if (hasSkip) {
            this.getView().showTipNotification(ResManager.loadKDString("已经跳过已存在（或因权限问题无法查看）的成员。", "OrganizationViewEditPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * Climbs parent ids from treeNode until reaching the node whose parent is rootTree and adds
     * that top-level ancestor. treeNode must be a descendant of rootTree, not the root, and every
     * ancestor must be present, or a parent lookup fails.
     */
    private void getLevelNodeTree(TreeNode rootTree, TreeNode treeNode, List<TreeNode> treeNews) {
        if (!treeNode.getParentid().equals(rootTree.getId())) {
            TreeNode node = rootTree.getTreeNode(treeNode.getParentid());
            getLevelNodeTree(rootTree, node, treeNews);
        } else {
            treeNews.add(treeNode);
        }
    }

    /**
     * Depth-first search for nodes whose "number" equals text; a matching node is collected
     * without searching inside it, and matches in separate branches are all collected in visiting
     * order.
     */
    private void getLevelNodeTree(TreeNode rootTree, String text, List<TreeNode> clickNode) {
        List<TreeNode> children = rootTree.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                if (StringUtils.equals(text, (String) getNodeProperty("number", child))) {
                    clickNode.add(child);
                } else {
                    getLevelNodeTree(child, text, clickNode);
                }
            }
        }
    }

    /**
     * 从左树选择节点 批量添加 右树集合
     */
    public void wholeOne(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cacheRight, List<TreeNode> actSelectNodes, boolean isAllgo) {
        // Nodes are merged one by one, so later nodes see the numbers recorded for earlier ones.
        for (TreeNode actSelectNode : actSelectNodes) {
            this.singleGo(rightFocusNode, actSelectNode, cacheRight, isAllgo, rightRoot);
        }
        // The target is redrawn and expanded once, after all merges.
        treeright.updateNode(rightFocusNode);
        treeright.expand(rightFocusNode.getId());
    }

    /**
     * 从左树选择一个节点 添加到 右树指定节点
     */
    protected List<TreeNode> singleGo(TreeNode rightFocusNode, TreeNode actSelectNode, Map<String, String> cacheRight, boolean isAllgo, TreeNode rightRoot) {
        // Clones with the left tree's current selection and the cached "right_curNode" as
        // provisional parent; totalMerge replaces the parent id when the clone is attached.
        TreeView treeleft = this.getView().getControl("lefttreeview");
        List<String> selectIds = treeleft.getTreeState().getSelectedNodeId();
        String rightFocusId = this.getPageCache().get("right_curNode");
        TreeNode copy = this.cloneNode(actSelectNode, selectIds, isAllgo, rightFocusId);
        return totalMerge(true, rightFocusNode, cacheRight, copy, rightRoot);
    }

    /**
     * Merges one clone under rightFocusNode in one of three ways, chosen by the right tree's
     * number map. Example: clone A with child B where neither exists attaches A with B and records
     * both. If A is already a direct child of the target, only B is merged under that child. If A
     * exists elsewhere, A is dropped and B is lifted directly under the target. Returns the newly
     * attached top nodes, or null when nothing was attached at this level.
     */
    protected List<TreeNode> totalMerge(boolean isTree, TreeNode rightFocusNode, Map<String, String> cacheRight, TreeNode copy, TreeNode rightRoot) {
        if (!this.isNodeExists(cacheRight, copy)) {
            // Descendants already in the right tree are cut out first and their children lifted,
            // so no number appears twice.
            this.slipTreeNode(cacheRight, copy);
            copy.setParentid(rightFocusNode.getId());//copy的父ID改为选中的右树的ID
            formalAddChild(rightFocusNode, copy);
            this.addRightCache(cacheRight, copy);
            // Longnumbers below the target are recomputed from the target's own longnumber.
            rightTreeLongnumber(rightFocusNode);
            List<TreeNode> copys = new ArrayList<>();
            copys.add(copy);
            return copys;
        } else {
            TreeNode matchNode = isMatch(rightFocusNode, copy);
            if (matchNode != null) {
                if (copy.getChildren() != null) {
                    // isTree picks how the recursion continues: merging into the tree control, or
                    // merging rows taken from the left tree-entry grid.
                    if (isTree) {
                        TreeView treeright = this.getView().getControl("righttreeview");
                        this.wholeOne(treeright, rightRoot, matchNode, cacheRight, copy.getChildren(), true);
                    } else {
                        this.moveEntryRow(rightRoot, matchNode, cacheRight, copy.getChildren(), true);
                    }
                }
                return null;
            } else {
                this.slipTreeNode(cacheRight, copy);
                if (copy.getChildren() != null) {
                    rightFocusNode.addChildren(copy.getChildren());
                    copy.getChildren().forEach(node -> node.setParentid(rightFocusNode.getId()));
                    copy.getChildren().forEach(node -> this.addRightCache(cacheRight, node));
                    return copy.getChildren();
                }
                return null;
            }
        }
    }

    private void formalAddChild(TreeNode rightFocusNode, TreeNode copy) {
        rightFocusNode.addChild(copy);
    }

    /**
     * Returns the direct child of rightFocusNode with the clone's id or number, or null; deeper
     * descendants are not searched.
     */
    protected TreeNode isMatch(TreeNode rightFocusNode, TreeNode copy) {
        List<TreeNode> children = rightFocusNode.getChildren();
        if (children != null) {
            for (TreeNode focusChild : children) {
                String Fnumber = getNodeProperty("number", focusChild);
                String Cnumber = getNodeProperty("number", copy);
                if (focusChild.getId().equals(copy.getId()) || Fnumber.equals(Cnumber)) {
                    return focusChild;
                }
            }
        }
        return null;
    }

    /**
     * Row-based counterpart of wholeOne, used when the source is the left tree-entry grid; it does
     * not redraw the tree control.
     */
    private void moveEntryRow(TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cacheRight, List<TreeNode> actSelectNodes, boolean isAllgo) {
        for (TreeNode actSelectNode : actSelectNodes) {
            this.singleRowGo(rightFocusNode, actSelectNode, cacheRight, isAllgo, rightRoot);
        }
    }

    /**
     * Same as singleGo, but the selected ids come from rows of the left tree-entry grid.
     */
    protected List<TreeNode> singleRowGo(TreeNode rightFocusNode, TreeNode actSelectNode, Map<String, String> cacheRight, boolean isAllgo, TreeNode rightRoot) {
        List<String> selectIds = getLeftRowSelect();
        String rightFocusId = this.getPageCache().get("right_curNode");
        TreeNode copy = this.cloneNode(actSelectNode, selectIds, isAllgo, rightFocusId);
        return totalMerge(false, rightFocusNode, cacheRight, copy, rightRoot);
    }

    /**
     * Returns the "id" value of each selected row of treeentryentity, in selection order.
     */
    private List<String> getLeftRowSelect() {
        TreeEntryGrid entryleft = this.getView().getControl("treeentryentity");
        int[] selects = entryleft.getSelectRows();
        List<String> selectIds = new ArrayList<>(16);
        for (int selectRow : selects) {
            DynamicObject rowData = getModel().getEntryRowEntity("treeentryentity", selectRow);
            String selectId = rowData.getString("id");
            selectIds.add(selectId);
        }
        return selectIds;
    }

    /**
     * Records number to node id for the node and all its descendants; an existing number is
     * overwritten with the new id.
     */
    private void addRightCache(Map<String, String> cache, TreeNode copy) {
        String number = getNodeProperty("number", copy);
        cache.put(number, copy.getId());
        if (copy.getChildren() != null) {
            for (TreeNode child : copy.getChildren()) {
                addRightCache(cache, child);
            }
        }
    }

    /**
     * Recursively sets each child's longnumber to its parent's longnumber plus "!" plus its own
     * number, e.g. parent "Root!A" and child "B" give "Root!A!B".
     */
    private void rightTreeLongnumber(TreeNode copy) {
        Map<String, String> data = (Map<String, String>) copy.getData();
        if (copy.getChildren() != null) {
            for (TreeNode child : copy.getChildren()) {
                Map<String, String> childData = (Map<String, String>) child.getData();
                childData.put("longnumber", data.get("longnumber") + "!" + childData.get("number"));
                rightTreeLongnumber(child);
            }
        }
    }

    /**
     * Prunes from the clone every descendant whose number is already in the right tree, lifting
     * that node's children up to the clone so they are checked in turn. Example: clone A with
     * children B (present, with children C and D) and E ends with children E, C and D, each
     * examined in the same loop.
     */
    protected void slipTreeNode(Map<String, String> cacheRight, TreeNode copy) {
        if (copy.getChildren() != null) {
            for (int i = 0; copy.getChildren() != null && i < copy.getChildren().size(); i++) {
                TreeNode t = copy.getChildren().get(i);
                if (this.isNodeExists(cacheRight, t)) {
                    copy.deleteChildNode(t.getId());
                    // The index steps back because removing the child shifts the next one into
                    // this position; lifted children are appended at the end and reached later in
                    // the same loop.
                    i--;
                    if (t.getChildren() != null) {
                        copy.addChildren(t.getChildren());//将t的子节点上移一层，挂到copy下
                        t.getChildren().forEach(node2 -> node2.setParentid(copy.getId()));//t的子节点的父ID改为copy的ID
                    }
                    // An emptied child list goes back to null, the form other code checks for a
                    // node without children.
                    if (copy.getChildren() != null && copy.getChildren().size() == 0) {
                        copy.setChildren(null);
                    }
                } else {
                    this.slipTreeNode(cacheRight, t);//向下递归
                }
            }
        }
    }

    /**
     * 克隆左树的节点
     */
    @SuppressWarnings ("unchecked") protected TreeNode cloneNode(TreeNode actSelectNode, List<String> selectIds, boolean isAllGo, String parentId) {
        // Deep-clones a left node and, recursively, the children that are selected, or all
        // children when isAllGo is set. Each clone gets a new global id, a copied data map, parent
        // set to parentId and the marker "addnew"="1", which the reference checks use to skip
        // nodes added in this session.
        TreeNode copy = new TreeNode();
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        Object data = actSelectNode.getData();
        Map<String, Object> sourceData = (Map<String, Object>) data;
        Map<String, Object> copyData = new HashMap<>(sourceData.size());
        copyData.putAll(sourceData);
        // Base member trees have no "memberid" in node data, so the left node id, which is then
        // the member id, is used; view-based left trees already carry one.
        if (((Map<?, ?>) sourceData).get("memberid") == null) {
            copyData.put("memberid", actSelectNode.getId());
        }

        copyData.put("parent", parentId);
        copyData.put("addnew", "1");

        copy.setParentid(parentId);
        copy.setData(copyData);
        copy.setText(actSelectNode.getText());

        List<TreeNode> children = actSelectNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                // A child that is neither selected nor covered by isAllGo is dropped with its
                // whole subtree, even if some of its descendants are selected.
                if (selectIds.contains(child.getId()) || isAllGo) {// 选中或全量添加
                    copy.addChild(cloneNode(child, selectIds, isAllGo, copy.getId()));//向下递归，将子节点添加到上一层级
                }
            }
        }

        //把之前勾选的节点标为蓝色
        String addViewNode = getPageCache().get("addViewNode");
        // Clones whose number was earlier added through the add dialog (the "addViewNode" list)
        // get the highlight colour also used for new view members.
        if (StringUtils.isNotEmpty(addViewNode)) {
            List<String> addViewNodes = (List<String>) SerializationUtils.deSerializeFromBase64(addViewNode);
            Map<String, Object> dataMap = (Map<String, Object>) copy.getData();
            String number = (String) dataMap.get("number");
            if (addViewNodes.contains(number)) {
                copy.setColor("#5797ff");
            }
        }
        return copy;
    }

    /**
     * Returns a fresh LinkedHashMap copy of a cached number-to-id map; "lefttreeids" selects the
     * left map and any other key, "rightIds" included, selects "righttreeids". Changes only
     * persist through cacheIdsMap.
     */
    protected Map<String, String> getCacheIds(String number) {
        Map<String, String> ids = new LinkedHashMap<>();
        if ("lefttreeids".equals(number)) {
            Map<String, String> leftIds = SerializationUtils.fromJsonString(this.getPageCache().get("lefttreeids"), Map.class);
            ids.putAll(leftIds);
        } else {
            Map<String, String> rightIds = SerializationUtils.fromJsonString(this.getPageCache().get("righttreeids"), Map.class);
            ids.putAll(rightIds);
        }
        return ids;
    }

    /**
     * Reads a value from the node's data map, trying the key as given and then in upper case, e.g.
     * "number" then "NUMBER"; the result is cast unchecked to the caller's type.
     */
    @SuppressWarnings ("unchecked") protected <T> T getNodeProperty(String key, TreeNode node) {
        Object data = node.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        return nodeData.get(key) != null ? (T) nodeData.get(key) : (T) nodeData.get(key.toUpperCase());
    }

    /**
     * 右树是否存在
     */
    protected boolean isNodeExists(Map<String, String> cacheRight, TreeNode selectNode) {
        // Existence is judged by member number, not node id, since clones get fresh ids.
        String number = getNodeProperty("number", selectNode);
        return cacheRight.containsKey(number);
    }

    /**
     * Collects the ids of all children of each selected node's parent, the node included; a node
     * without a parent id adds nothing. Example: selecting B whose parent A has children B and C
     * yields B and C.
     */
    private Set<String> getSameLevelId(List<String> selectIds, TreeNode root) {
        Set<String> set = new LinkedHashSet<>();
        for (String selectId : selectIds) {
            TreeNode selectNode = root.getTreeNode(selectId);
            if (!set.contains(selectId) && StringUtils.isNotEmpty(selectNode.getParentid())) {
                TreeNode parent = root.getTreeNode(selectNode.getParentid());
                List<TreeNode> child = parent.getChildren();
                for (TreeNode treeNode : child) {
                    set.add(treeNode.getId());
                }
            }
        }
        return set;
    }

    /**
     * Entry-mode add: each selected left node whose id is not yet a key of rightIds becomes a
     * member-only row with level locked; the others are skipped with a tip. The id map is cached
     * even when no row was added.
     */
    private void isHasRighEntry(List<String> selectIds, TreeNode leftRoot, List<String> actSelectIds, List<TreeNode> actSelectNodes) {
        boolean hasSkip = false;
        Map<String, String> exists = getCacheRightIds();
        for (String id : selectIds) {
            // In entry mode the left tree is the base member tree, so node ids are member ids and
            // compare directly with rightIds keys.
            if (exists.containsKey(id)) {
                hasSkip = true;
            } else {
                TreeNode selectNode = leftRoot.getTreeNode(id);
                actSelectIds.add(id);
                actSelectNodes.add(selectNode);
            }
        }

        if (actSelectNodes.size() > 0) {
            int[] row = getModel().batchCreateNewEntryRow("entryentity", actSelectNodes.size());
            int i = 0;
            IDataModel iDataModel = getModel();
            for (TreeNode actSelectNode : actSelectNodes) {
                Map<String, String> map = (Map<String, String>) actSelectNode.getData();
                String membersource = map.get("membersource");
                iDataModel.setValue("memberid", map.get("id"), row[i]);
                iDataModel.setValue("vnumber", map.get("number"), row[i]);
                iDataModel.setValue("vname", map.get("name"), row[i]);
                iDataModel.setValue("range", "0", row[i]);
                iDataModel.setValue("level", null, row[i]);
                iDataModel.setValue("curlevel", map.get("level"), row[i]);
                // The row is marked preset only when the member itself has membersource "1".
                iDataModel.setValue("source", "1".equals(membersource) ? "1" : "0", row[i]);
                this.getView().setEnable(false, row[i], new String[] { "level" });

                // The new id is recorded at once so the cached map keeps matching the grid.
                exists.put(map.get("id"), map.get("number"));

                i++;
            }
        }
        cacheRightIds(exists);
        if (hasSkip) {
            this.getView().showTipNotification(ResManager.loadKDString("右侧已存在的成员不会重复添加", "OrganizationViewEditPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
    }

	/**
	 * Returns a modifiable copy of rightIds; while the cache entry is absent the map is rebuilt
	 * from grid rows without being cached.
	 */
	private Map<String, String> getCacheRightIds() {

		Map<String, String> idMap = new HashMap<>(16);
		if (getPageCache().get("rightIds") ==null) {
			idMap =	getRightIds();
			return  idMap;
		}
		Map<String, String> map =  (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("rightIds"), Map.class);
		idMap.putAll(map);
		
		return idMap;
	}

	/**
	 * Builds member id to vnumber from the grid rows; an empty grid gives an empty map.
	 */
	private Map<String, String> getRightIds() {
		Map<String, String> idMap = new HashMap<>(16);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		if (entryEntity==null || entryEntity.size()==0) {
			return idMap;
		}
		for (DynamicObject dynamicObject : entryEntity) {
			idMap.put(dynamicObject.getString("memberid"), dynamicObject.getString("vnumber"));
		}
		return idMap;
	}

	/**
	 * 获得打开表单时的右树节点缓存
	 */
	private Map<String, String> getInitRightIds() {
		// An absent snapshot gives an immutable empty map, which callers only read.
		if (getPageCache().get("initRightIds") == null) {
			return Collections.emptyMap();
		}
		Map<String, String> idMap = Maps.newLinkedHashMap();
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("initRightIds"), Map.class);
		idMap.putAll(map);
		return idMap;
	}

	/**
	 * Stores the member id to number map as JSON; grid edits end with this call so later checks
	 * see the change.
	 */
	private void cacheRightIds(Map<String, String> ids) {
		getPageCache().put("rightIds", SerializationUtils.toJsonString(ids));
	}

	private void cacheInitRightIds(Map<String, String> ids) {
		getPageCache().put("initRightIds", SerializationUtils.toJsonString(ids));
	}

	/**
	 * Reacts to field edits. A range change resets its row: "0" clears and locks level, any other
	 * range sets level to "1" and unlocks it. Base-view combo changes rebuild the left tree and
	 * then the right tree, and the show-disabled checkbox rebuilds only the left tree.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		
		if ("range".equals(key)) {
			// Only the first change in the set is used, so one row is handled per event.
			String range = (String) e.getChangeSet()[0].getNewValue();
			int row = e.getChangeSet()[0].getRowIndex();
			if ("0".equals(range)) {
				getModel().setValue("level", null, row);
				getView().setEnable(false, row, "level");
			} else {
				getModel().setValue("level", "1", row);
				getView().setEnable(true, row, "level");
			}
			getPageCache().put("viewchange", key);
		} else if ("name".equals(key) || "level".equals(key)) {
			getPageCache().put("viewchange", key);
		} else if ("usage".equals(key)) {
			selectCountAnalyseView();
		} else if ("combofield".equals(key)) {
			// The "sign" flag is set around programmatic combo changes in setComboEdit and
			// selectCountAnalyseView, so those do not rebuild the trees.
			if (StringUtils.isNotEmpty(getPageCache().get("sign")))
				return;
			
			String combofield = (String) getModel().getValue("combofield");
			if ("0".equals(combofield)) {
				initLeftTree();
			} else {

				// Choosing the view item shows the analyze-by view's members, unless that view is
				// the base view, in which case the left tree stays as it is.
				Long analyzeByViewId = getAnalyzeByViewId();
				if (!isAnalyzeIdBybaseId(analyzeByViewId)) {
					//获取基准组织视图
					createLeftViewTree(analyzeByViewId);
				}
			}
			// The right tree is rebuilt from the saved view, or from the cached root for a new
			// view, so right-side edits not yet saved are dropped.
			initRightTree();

		} else if ("cbshowdisable".equals(key)) {
			// The checkbox rebuilds only the left tree with the current combo choice; the base
			// view always gets the plain dimension tree.
			String combofield = (String) getModel().getValue("combofield");
			if ("0".equals(combofield)) {
				initLeftTree();
			} else {
				Long analyzeByViewId = getAnalyzeByViewId();
				if (isAnalyzeIdBybaseId(analyzeByViewId)) {
					initLeftTree();
				}else{
					createLeftViewTree(analyzeByViewId);
				}
			}
			
		}
	}

	/**
	 * True when the analyze-by view is the dimension's base view as reported by
	 * DimensionViewServiceHelper.
	 */
	private boolean isAnalyzeIdBybaseId(Long analyzeByViewId) {
		//是否为基准组织视图
		Long viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(),getDimensionId());
		return analyzeByViewId.compareTo(viewId)==0;
	}

	/**
	 * Fills the combo with the two items and selects "1" (the given view) while "sign" is set, so
	 * propertyChanged ignores the change.
	 */
	private void setComboEdit(DynamicObject view) {
		setComboEditItems(view);
		
		getPageCache().put("sign", "1");
		getModel().setValue("combofield", "1");
		getPageCache().remove("sign");

	}

	/**
	 * Item "0" is the base view label and item "1" carries the given view's name.
	 */
	private void setComboEditItems(DynamicObject view) {
		ComboEdit cmb = (ComboEdit) this.getControl("combofield");
		List<ComboItem> dimmemitems = new ArrayList<>();
		dimmemitems.add(new ComboItem(new LocaleString(ResManager.loadKDString("基准视图", "OrganizationViewEditPlugin_16", "epm-eb-formplugin", new Object[0])), "0"));
		dimmemitems.add(new ComboItem(new LocaleString(view.getString("name")), "1"));
		cmb.setComboItems(dimmemitems);
	}

	/**
	 * Rebuilds the right tree. A new view (no cached viewId) starts from the cached left
	 * "rootNode", given a new id with its original id kept as memberid, plus the None member for
	 * custom dimensions; a saved view loads its view members. The tree, its number-to-id map and
	 * the root id are cached and the root is checked.
	 */
	private void initRightTree() {
		TreeView tree = (TreeView) this.getControl("righttreeview");
		// 清除所有节点
		tree.deleteAllNodes();
		TreeNode rootRight = null;
		// 获取树形数据
		String _view = this.getPageCache().get("viewId");
		
		long view = (_view != null ? Long.parseLong(_view) : 0);
		DynamicObjectCollection members = null;
		if (view == 0) {
			members = new DynamicObjectCollection();

			String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
			// rootNode is stored before any children are attached on the left, so it holds the
			// root alone; initLeftTree or createLeftViewTree must have run first.
			rootRight = SerializationUtils.fromJsonString(this.getPageCache().get("rootNode"), TreeNode.class);
			Map<String, String> memberMap = (Map<String, String>) rootRight.getData();
			memberMap.put("memberid", memberMap.get("id"));
			memberMap.put("id", id);
			rootRight.setId(id);
			rootRight.setData(memberMap);
			
			/** 自定义成员树模型时，添加不区分节点 **/
			if ("epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(getDimensionNumber()))) {
				DynamicObject dynamicObject = getNoneMember();
				if (dynamicObject != null) {
					// The None member gets a fresh node id and the new root as parent, so
					// setTreeNode places it directly under the root.
					dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
					dynamicObject.set("parent", id);
					members.add(dynamicObject);
				}
			}

		} else {
			// For a saved view the first row in parent, dseq order is taken as the root, which
			// relies on the root's parent value sorting lowest.
			members = getViewExistDimMembers(view, false);
			//实体维度时缓存右树成员
			if(SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
				// saveViewMember later reads these rows to restore merger, inner and outer org
				// flags by number.
				getPageCache().put("rightmember", SerializationUtils.serializeToBase64(members));
			}
			DynamicObject rightRoot = members.iterator().next();	
			String rightRootId = rightRoot.getString("id");
			String name = rightRoot.getString("name");
			rootRight = new TreeNode();
			rootRight.setId(rightRootId);
			rootRight.setText(rightRoot.getString("number")+" "+name);
			Map<String, String> memberMap = createMap(rightRoot);
			memberMap.put("memberid", rightRoot.getString("memberid"));
			rootRight.setData(memberMap);
		}
		// The one-argument createMemberMapList also registers manually added members in
		// "newViewList" and, for a copy, renames them and gives them new member ids.
		List<Map<String, String>> memberMapList = createMemberMapList(members);
		Map<String, String> rightIds = new HashMap<>(16);
		// setTreeNode attaches rows by parent id and fills rightIds with number to node id.
		setTreeNode(rootRight, memberMapList, rightIds);
		cacheIdsMap("righttreeids", rightIds);

		tree.addNode(rootRight);
		setTreeCache("righttreeview", rootRight);
		tree.checkNode(rootRight);
		getPageCache().put("right_rootNodeId",rootRight.getId());
		rootRight.setIsOpened(true);
		
	}

	/**
	 * Rebuilds the left tree from the members of a stored view instead of the base dimension,
	 * hiding disabled members unless "cbshowdisable" is set. Node ids are view member ids and each
	 * node carries its member id as "memberid".
	 */
	private void createLeftViewTree(Long baseView) {
		TreeView tree = (TreeView) this.getControl("lefttreeview");
		// 清除所有节点
		tree.deleteAllNodes();
		TreeNode rootLeft = new TreeNode();
		Long dimensionId = getDimensionId();
		if (dimensionId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("获取维度失败","OrganizationViewEditPlugin_17","epm-eb-formplugin",new Object[0]));
			return;
		}
		// The first row in parent, dseq order is taken as the root.
		DynamicObjectCollection members = getViewExistDimMembers(baseView, true);
		DynamicObject leftRoot = members.iterator().next();
		String leftRootId = leftRoot.getString("id");
		String name = leftRoot.getString("name");
		List<Map<String, String>> memberMapList = createMemberMapList(members, true);
		rootLeft.setId(leftRootId);
		rootLeft.setText(leftRoot.getString("number")+" "+name);
		Map<String, String> memberMap = createMap(leftRoot);
		// The root's data id becomes the member id, so a new right tree built from the cached
		// rootNode points at the dimension member rather than at this view's row.
		memberMap.put("id", leftRoot.getString("memberid"));
		rootLeft.setData(memberMap);
		// Cached before children are attached, so "rootNode" holds the root alone.
		getPageCache().put("rootNode", SerializationUtils.toJsonString(rootLeft));
		Map<String, String> leftIds = new HashMap<>(16);
		setTreeNode(rootLeft, memberMapList, leftIds);
		cacheIdsMap("lefttreeids", leftIds);

		tree.addNode(rootLeft);
		setTreeCache("lefttreeview", rootLeft);
		tree.focusNode(rootLeft);
		getPageCache().put("left_curNode", rootLeft.getId());
		getPageCache().put("left_rootNodeId",rootLeft.getId());
		rootLeft.setIsOpened(true);
	}

	/**
	 * Resolves the view whose members feed the left tree: without the "analyzeByViewId" parameter
	 * it is the base view; a given view with usage "1" and a parent resolves to that parent;
	 * otherwise the given view itself. Example: a tree-mode view 10 with parent 5 gives 5.
	 */
	private Long getAnalyzeByViewId() {
		
		Long analyzeByViewId = Convert.toLong(getView().getFormShowParameter().getCustomParam("analyzeByViewId"),0L);
		if(analyzeByViewId==0) {
			return DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(), getDimensionId());
		}
		//要校验是基准视图还是基准组织视图
		QFBuilder qfBuilder = new QFBuilder("id", "=", analyzeByViewId);
		
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "usage,parent", qfBuilder.toArray());
		if (query.size() > 0) {
			DynamicObject dynamicObject = query.get(0);
			String usage = dynamicObject.getString("usage");
			Long parent = dynamicObject.getLong("parent");
			if ("1".equals(usage) && IDUtils.isNotEmptyLong(parent)) {
				return parent;
			}
		}

		return analyzeByViewId;
	}

	/**
	 * true shows the tree layout and enables the combo; false shows the entry panel
	 * (flexpanelap161) and disables it; "contain" follows the flag.
	 */
	private void setVisibleAndEnable(boolean flse) {
		
		this.getView().setVisible(flse, "contain", "flexrighttree", "advcontoolbarap", "flexsearchap", "flexplefttree");
		this.getView().setVisible(!flse, "flexpanelap161");

		this.getView().setEnable(flse, "combofield");
		this.getModel().setValue("contain", flse);
	}

	/**
	 * Toolbar dispatch. Save errors are logged and shown as a tip, and the form stays open for
	 * correction.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_confirm":
			try {
				saveDimensionView();
			} catch (Exception e) {
				log.error(CommonServiceHelper.getStackTraceStr(e));
				this.getView().showTipNotification(e.getMessage());
			}
			break;
		case "btn_add":
		case "btn_modify":
			addOrModifyDimensionView(key);
			break;
		case "btn_delete":
			deleteDimensionView();
			break;
		// Rebuild refills the grid from the saved view and records "rebuild" as the last change.
		case "rebuild":{
			rebuild();
			getPageCache().put("viewchange", "rebuild");
			break;
		}
		}

	}

	/**
	 * Refills the entry grid from the saved view's non-offset members plus the dimension root, one
	 * member-only row each in level, dseq order, and replaces rightIds. Does nothing without a
	 * cached view or saved members; throws when the members cannot be found. initRightIds keeps
	 * its loaded state.
	 */
	private void rebuild() {
		String viewId = getPageCache().get("viewId");
		if(StringUtils.isEmpty(viewId)) {
			return;
		}
		QFilter qf1 = new QFilter("view","=",IDUtils.toLong(viewId));
		QFilter qf2 = new QFilter("isoffsetentry","=","0");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "memberid", new QFilter[] {qf1,qf2});
		if(dynamicObjects==null || dynamicObjects.size()==0) {
			return;
		}
		List<Long> list = dynamicObjects.stream().map(dy->dy.getLong("memberid")).collect(Collectors.toList());
		
		QFilter qf3 = new QFilter("id","in",list);
		QFilter qf4 = new QFilter("number","=",getDimensionNumber());
		QFilter qf5 = new QFilter("model","=",getModelId());
		
		// The filter reads (member among the view's members or number equal to the dimension
		// number) and model, so the root is always included.
		DynamicObjectCollection levelObjs = QueryServiceHelper.query(getDimMemberKey(), "id,number,name,level,membersource", new QFilter[] {qf3.or(qf4),qf5},"level,dseq");
		if(levelObjs==null || levelObjs.size()==0) {
			throw new KDBizException("rebuild error");
		}
		getModel().deleteEntryData("entryentity");
		
		int[] index = getModel().batchCreateNewEntryRow("entryentity", levelObjs.size());
		int row = 0;
		Map<String, String> map = new HashMap<>(16);
		for (DynamicObject levelObj : levelObjs) {
			String id = levelObj.getString("id");
			String number = levelObj.getString("number");
			getModel().setValue("vnumber", number, index[row]);
			getModel().setValue("vname", levelObj.getString("name"), index[row]);
			getModel().setValue("range", "0", index[row]);
			getModel().setValue("level",null, index[row]);
			getModel().setValue("curlevel", levelObj.getInt("level"), index[row]);
			getModel().setValue("memberid", id, index[row]);
			// Source "1" follows the member's own membersource.
			getModel().setValue("source", "1".equals(levelObj.getString("membersource"))?"1":"0", index[row]);
			getView().setEnable(Boolean.FALSE, row, "level");
			map.put(id, number);
			++row;
		}
		
		cacheRightIds(map);
		
	}

	/**
	 * Only a Yes answer continues; the delete confirmation then removes the checked manual nodes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (MessageBoxResult.Yes != evt.getResult()) {
			return;
		}
		String actionId = evt.getCallBackId();
		if ("delMemberConfirmBack".equals(actionId)) {
			removeRightTreeNode();
		}
	}

	/**
	 * Deletes manually added view members from the right tree after checks: at least one checked
	 * node, not the root, not the None member, no base member among the checked nodes or their
	 * descendants, and no outside reference. The actual removal waits for the confirmation.
	 */
	private void deleteDimensionView() {
		TreeView treeRight = (TreeView) this.getView().getControl("righttreeview");
		List<String> selectIds = treeRight.getTreeState().getCheckedNodeIds();
		if (selectIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "OrganizationViewEditPlugin_3","epm-eb-formplugin",  new Object[0]));
			return;
		}
		TreeNode rightRoot = getCacheTree("righttreeview");
		if (selectIds.contains(rightRoot.getId())) {
			this.getView().showTipNotification(ResManager.loadKDString("不可删除根节点。","OrganizationViewEditPlugin_18","epm-eb-formplugin",new Object[0]));
			return;
		}
		Map<String,String> cacheMap=getCacheIds("righttreeids");
		String noneNumber = getPageCache().get("NoneNumber");
		if(StringUtils.isNotEmpty(noneNumber)&&selectIds.contains(cacheMap.get(noneNumber))) {
			this.getView().showTipNotification(ResManager.loadKDString("不可删除不区分节点。","OrganizationViewEditPlugin_19","epm-eb-formplugin",new Object[0]));
			return;
		}
		// Member ids of the checked nodes and all their descendants, leaving out nodes added in
		// this session.
		Set<Long> memberIds = getSelectViewMemberId(rightRoot, selectIds, true);
		
		// hasStandardNode looks for any stored view member of this model and dimension with these
		// member ids and membersource "0"; one hit means a base member is involved. With no ids at
		// all it answers false, so session-added nodes go straight to the reference check and
		// confirmation.
		if (!hasStandardNode(memberIds)) {
			//如果都是视图增加的成员
			
			Long modelId = getModelId();
			Long dimensionId = getDimensionId();
			Long viewId = getViewId();
			CheckQuote checkQuote;
			// A saved view scopes the reference check to itself; a new view checks the members
			// alone.
			if(IDUtils.isNotNull(viewId)) {
				checkQuote = QuoteBuilder.build(modelId, dimensionId, viewId, memberIds, MemberTypeEnum.MEMBER);
			}else{
				checkQuote = QuoteBuilder.build(modelId, dimensionId, memberIds, MemberTypeEnum.MEMBER);
			}
			checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
			checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
			QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
			if(quote.isHasQuote()) {
				getView().showMessage(ResManager.loadKDString("成员已被引用，不可移除","OrganizationViewEditPlugin_43","epm-eb-formplugin",new Object[0]), quote.getMsg(),MessageTypes.Default);
				return;
			}else {
				getView().showConfirm(ResManager.loadKDString("将会删除当前成员及其所有下级成员，是否继续删除？","OrganizationViewEditPlugin_20","epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("delMemberConfirmBack", this));
			}
		} else {
			// 提示：只能删除手工新增视图成员节点。
			this.getView().showTipNotification(ResManager.loadKDString("只能删除手工新增视图成员节点。", "OrganizationViewEditPlugin_50", "epm-eb-formplugin", new Object[0]));
		}
	}

    /**
     * 右侧删除
     */
    private void removeRightTreeNode() {
        // Deletes checked manually added nodes after the confirmation. A candidate is skipped when
        // any manual member in its subtree is used by a template of this model; otherwise it
        // leaves the tree, the number map and "newViewList". One tip then explains what was
        // skipped and the whole tree is redrawn.
        boolean quote = false;
        int quoteCount = 0;
        boolean skip = false;
        TreeView treeright = (TreeView) this.getView().getControl("righttreeview");
        List<String> selectIds = treeright.getTreeState().getCheckedNodeIds();
        TreeNode rightRoot = getCacheTree("righttreeview");
        Map<String, String> cache = getCacheIds("righttreeids");
        //选节点
        List<String> selectTreeNode = new ArrayList<>(16);
        // Only checked nodes with membersource "1" become candidates, collected shallowest first;
        // a checked descendant of a candidate is covered by its ancestor.
        recursionRemoveTreeNode(selectTreeNode, selectIds);
        for (String selectId : selectTreeNode) {
            TreeNode rightFocusNode = rightRoot.getTreeNode(selectId);
            if (rightFocusNode == null) {
                continue;
            }
            List<TreeNode> treeNodes = new ArrayList<>(16);
            recursionTreeNode(rightFocusNode, treeNodes);
            List<String> treeNodeRecur = new ArrayList<>(16);
            for (TreeNode treeNode : treeNodes) {
                Map<String, String> data = (Map<String, String>) treeNode.getData();
                treeNodeRecur.add(data.get("number"));
            }
            // Templates are read and parsed for every candidate; their quoted member numbers for
            // this dimension are pooled and intersected with the subtree's manual numbers.
            DynamicObjectCollection query = getTemplateData();
            ITemplateModel templateModel = null;
            String dimensionNumber = getDimensionNumber();
            List<String> set = new ArrayList<>(16);
            for (DynamicObject object : query) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(object.getString("data"));
                if (templateModel != null) {
                    Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
                    Collection<String> strings = quoteMembers.get(dimensionNumber);
                    if (strings != null) {
                        set.addAll(strings);
                    }
                }
            }
            // 保留
            set.retainAll(treeNodeRecur);
            if (set.size() > 0) {
                quote = true;
                quoteCount++;
                continue;
            }
            TreeNode parentNode = rightRoot.deleteChildNode(selectId);
            removeRightCache(cache, rightFocusNode);
            treeright.deleteNode(selectId);
            removeNewViewList(selectId);
            if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                parentNode.setChildren(null);
            }
            treeright.focusNode(parentNode);
            treeright.treeNodeClick(null, parentNode.getId());
            treeright.updateNode(parentNode);
            treeright.expand(parentNode.getId());
            skip = true;
        }
        // Tips in priority order: every candidate (or every checked node) referenced; no candidate
        // at all, meaning only base members were checked; some nodes deleted while other checked
        // nodes were not candidates.
        if ((quote && quoteCount == selectIds.size()) ||
                quote && quoteCount == selectTreeNode.size())
        {
            this.getView().showTipNotification(ResManager.loadKDString("存在被引用的维度不允许删除。", "OrganizationViewEditPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        else if (selectTreeNode.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请使用“移除”功能删除视图成员。", "OrganizationViewEditPlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        else if (skip && selectIds.size() != selectTreeNode.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("已跳过视图维度成员(或已经被引用)，请使用“移除”功能删除视图成员。", "OrganizationViewEditPlugin_23", "epm-eb-formplugin", new Object[0]));
        }
        setTreeCache("righttreeview", rightRoot);
        cacheIdsMap("righttreeids", cache);
        // The control is cleared and redrawn from the cached tree, then the root is checked.
        treeright.deleteAllNodes();
        treeright.addNode(rightRoot);
        treeright.checkNode(rightRoot);
        rightRoot.setIsOpened(true);
    }

    /**
     * Removes the node id from "newViewList" so checkNewViewMember no longer requires children for
     * it.
     */
    private void removeNewViewList(String selectId) {
        String newViewList = getPageCache().get("newViewList");
        if (StringUtils.isNotEmpty(newViewList)) {
            List<String> newView = (List<String>) SerializationUtils.deSerializeFromBase64(newViewList);
            Iterator<String> iterator = newView.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (StringUtils.equals(next, selectId)) {
                    iterator.remove();
                }
            }
            getPageCache().put("newViewList", SerializationUtils.serializeToBase64(newView));
        }
    }

    /**
     * Loads every template of the current model with its JSON layout in "data".
     */
    private DynamicObjectCollection getTemplateData() {
        return QueryServiceHelper.query("eb_templateentity", "id,name,number,data",
                new QFilter[]{new QFilter("model", "=", getModelId())});
    }

    /**
     * 移除右树节点
     */
    private void recursionRemoveTreeNode(List<String> selectTreeNode, List<String> selectIds) {
        // Collects, shallowest first, the checked nodes whose membersource is "1". It works on its
        // own copy of the cached tree and deletes each collected node from that copy, so a checked
        // descendant is no longer found and is not collected twice. Example: checked manual nodes
        // X and its child Y give only X.
        TreeNode rightRoot = getCacheTree("righttreeview");
        List<TreeNode> children = null;
        Map<Integer, List<TreeNode>> treeNodeLevel = new HashMap<>(16);
        for (String s : selectIds) {
            // getNodeLevel counts from 1 at the root, so nodes are grouped by depth.
            int nodeLevel = rightRoot.getNodeLevel(s, 1);
            if (treeNodeLevel.get(nodeLevel) == null) {
                children = new ArrayList<>(16);
                children.add(rightRoot.getTreeNode(s));
                treeNodeLevel.put(nodeLevel, children);
            } else {
                List<TreeNode> treeNodes = treeNodeLevel.get(nodeLevel);
                treeNodes.add(rightRoot.getTreeNode(s));
                treeNodeLevel.put(nodeLevel, treeNodes);
            }
        }
        List<Integer> collect = treeNodeLevel.keySet().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        for (int i = 0; i < collect.size(); i++) {
            List<TreeNode> treeNodes = treeNodeLevel.get(collect.get(i));
            for (TreeNode treeNode : treeNodes) {
                TreeNode treeNode1 = rightRoot.getTreeNode(treeNode.getId());
                if (treeNode1 != null) {
                    Map<String, String> data = (Map<String, String>) treeNode1.getData();
                    if ("1".equals(data.get("membersource"))) {
                        rightRoot.deleteChildNode(treeNode.getId());
                        selectTreeNode.add(treeNode.getId());
                    }
                }
            }
        }
    }

    /**
     * Pre-order collection of the node and its descendants with membersource "1".
     */
    private void recursionTreeNode(TreeNode treeNode, List<TreeNode> treeNodes) {
        Map<String, String> data = (Map<String, String>) treeNode.getData();
        if ("1".equals(data.get("membersource"))) {
            treeNodes.add(treeNode);
        }
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                recursionTreeNode(child, treeNodes);
            }
        }
    }

    /**
     * 右树节点添加和选定节点修改
     */
    private void addOrModifyDimensionView(String key) {
        // Opens the eb_addanalyzeview dialog to add a manual member under the checked node (or the
        // root), or to edit a checked manual member. The chosen node, the whole right tree, model,
        // dimension and the right number map travel as Base64 or plain custom parameters;
        // closedCallBack handles the result.
        TreeView treeright = (TreeView) this.getView().getControl("righttreeview");
        TreeNode cacheTree = getCacheTree("righttreeview");
        List<String> selectId = treeright.getTreeState().getCheckedNodeIds();
        if (selectId.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右侧单个节点。", "OrganizationViewEditPlugin_24", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addanalyzeview");
        TreeNode treeNode = null;
        if ("btn_add".equals(key)) {//新增
            showParameter.setStatus(OperationStatus.ADDNEW);
            if (selectId.size() == 0) {
                selectId.add(cacheTree.getId());
            }
            treeNode = cacheTree.getTreeNode(selectId.get(0));
            Map<String, String> data = (Map<String, String>) treeNode.getData();
            String number = data.get("number");
            String noneNumber = getPageCache().get("NoneNumber");
            if (StringUtils.isNotEmpty(noneNumber) && noneNumber.equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("不区分成员无法新增下级成员。", "OrganizationViewEditPlugin_25", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // New children are refused under a leaf, judged against the left tree.
            if(isIsleaf(getCacheTree("lefttreeview"), data)) {
                this.getView().showTipNotification(ResManager.loadKDString("明细节点下无法新增下级。", "OrganizationViewEditPlugin_26", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else {//修改
            if (selectId.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "OrganizationViewEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            treeNode = cacheTree.getTreeNode(selectId.get(0));
            Map<String, String> data = (Map<String, String>) treeNode.getData();
            if (StringUtils.isEmpty(treeNode.getParentid())) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点无法修改。", "OrganizationViewEditPlugin_27", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //判断手工新增的视图成员
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            //获取成员
            Dimension dimension = modelCacheHelper.getDimension(getDimensionNumber());
            // Only a node with membersource "1" whose number getMemberByNoView does not find in
            // the dimension may be edited.
            Member member = dimension != null ? dimension.getMemberByNoView(data.get("number")) : null;
            if (!"1".equals(data.get("membersource")) || member != null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择手工新增的视图成员。", "OrganizationViewEditPlugin_28", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String parentid = treeNode.getParentid();
            TreeNode node = cacheTree.getTreeNode(parentid);
            showParameter.setStatus(OperationStatus.EDIT);
            // Editing also sends the parent node.
            showParameter.setCustomParam("parentNode", SerializationUtils.serializeToBase64(node));
        }
        if (treeNode != null) {
            //选择的右树节点
            showParameter.setCustomParam("rightTree", SerializationUtils.serializeToBase64(treeNode));
        }
        showParameter.setCustomParam("cacheTree", SerializationUtils.serializeToBase64(cacheTree));
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("dimension", this.getDimensionNumber());
        // getCacheIds with "rightIds" returns the right tree's number-to-id map.
        showParameter.setCustomParam("treeRedis", SerializationUtils.serializeToBase64(getCacheIds("rightIds")));
        if (isCopy()) {
            showParameter.setCustomParam("isFromCopy", "true");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addanalyzeview");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Decides whether a right node is a leaf: when the left tree has a node with its number, that
     * node's isleaf decides; otherwise a base member whose longnumber has at least two parts.
     * Example: longnumber "Root!A" with membersource "0" is a leaf, "Root" is not, and a manual
     * member never is.
     */
    private boolean isIsleaf(TreeNode treeNode, Map<String, String> data) {
        String text = data.get("number");
        List<TreeNode> treeNews = Lists.newLinkedList();
        getLevelNodeTree(treeNode, text, treeNews);
        // 左树中存在该成员时，取其明细标识
        if (!treeNews.isEmpty()) {
            TreeNode treeNode1 = treeNews.get(0);
            Map<String, String> leftNodeData = (Map<String, String>) treeNode1.getData();
            return Boolean.parseBoolean(leftNodeData.get("isleaf"));
        }
        // 如果不存在，且层级大于等于第2层, 且成员来源不为手工新增, 则认为是明细节点
        String longnumber= data.get("longnumber");
        String[] split = longnumber.split("!");
        return !"1".equals(data.get("membersource")) && split.length >= 2;
    }

    /**
     * Handles the add/edit dialog result. An edit updates name and simple name of the first
     * checked node (and number for a copy); an add creates a manual child under the checked node
     * or the root, caches it and redraws the tree with its ancestors opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("addanalyzeview".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) evt.getReturnData();
                OperationStatus status = (OperationStatus) returnDataMap.get("status");
                if (OperationStatus.EDIT.equals(status)) {
                    // 判断是修改还是新增
                    TreeNode cacheTree = getCacheTree("righttreeview");
                    TreeView treeright = (TreeView) this.getView().getControl("righttreeview");
                    List<String> selectId = treeright.getTreeState().getCheckedNodeIds();
                    // The edited node is again the first checked node, the one the dialog was
                    // opened for.
                    TreeNode treeNode = cacheTree.getTreeNode(selectId.get(0));
                    Map<String, String> data = (Map<String, String>) treeNode.getData();
                    if (isCopy()) {
                        data.put("number", (String) returnDataMap.get("number"));
                    }
                    data.put("name", (String) returnDataMap.get("name"));
                    data.put("simplename", (String) returnDataMap.get("simplename"));
                    treeNode.setText(data.get("number") + " " + (String) returnDataMap.get("name"));
                    setTreeCache("righttreeview", cacheTree);
                    treeright.updateNode(treeNode);
                    treeright.checkNode(treeNode);
                } else {
                    TreeNode cacheTree = getCacheTree("righttreeview");
                    //已选成员的number/id
                    Map<String, String> cacheIds = getCacheIds("righttreeids");
                    TreeView rightTree = (TreeView) this.getControl("righttreeview");
                    List<String> selectedNodeId = rightTree.getTreeState().getCheckedNodeIds();
                    String treeNodeId = null;
                    // The new node goes under the checked node, or under the root when nothing is
                    // checked.
                    if (selectedNodeId.size() == 0) {
                        treeNodeId = cacheTree.getId();
                    } else {
                        treeNodeId = selectedNodeId.get(0);
                    }
                    TreeNode treeNode = cacheTree.getTreeNode(treeNodeId);
                    Map<String, String> nodeData = (Map<String, String>) treeNode.getData();
                    List<TreeNode> children = treeNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode.setChildren(children);
                    }
                    TreeNode newTree = new TreeNode();
                    // An empty result adds nothing; the child list set above lives only in this
                    // deserialized copy, which is then dropped.
                    if (returnDataMap.size() == 0) {
                        return;
                    }
                    String name = (String) returnDataMap.get("name");
                    String number = (String) returnDataMap.get("number");
                    String simpleName = (String) returnDataMap.get("simplename");
                    // Node id and member id are separate global ids; the member id is used when
                    // the member is created in the dimension at save.
                    String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
                    //存储新增的维度
                    putCacheNewView(id);
                    cacheIds.put(number, id);
                    newTree.setId(id);
                    newTree.setText(number + " " + name);
                    newTree.setParentid(treeNode.getId());
                    Map<String, String> data = new HashMap<>(16);
                    data.put("number", number);
                    data.put("simplename", simpleName);
                    data.put("parent", treeNode.getId());
                    // Example: a parent at level "3" with longnumber "Root!A" and two children
                    // gives a child with level 4, longnumber "Root!A!X" and dseq 3.
                    data.put("dseq", String.valueOf(children.size() + 1));
                    data.put("level", String.valueOf(Integer.parseInt(nodeData.get("level")) + 1));
                    data.put("longnumber", nodeData.get("longnumber") + "!" + number);
                    data.put("enable", "1");
                    data.put("name", name);
                    data.put("id", id);
                    data.put("aggoprt", "1");
                    // The new member starts as non-leaf and manual; checkNewViewMember refuses to
                    // save it until it has children.
                    data.put("isleaf", "false");
                    data.put("status", "C");
                    data.put("membersource", "1");
                    String memberId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                    data.put("memberid", memberId);
                    newTree.setData(data);
                    newTree.setColor("#5797ff");
                    children.add(newTree);
                    // 记录添加  视图维度成员
                    setViewNode(number);
                    setTreeCache("righttreeview", cacheTree);
                    cacheIdsMap("righttreeids", cacheIds);
                    // The control is cleared and redrawn from the cache, then the parent is
                    // checked and opened up to the root.
                    rightTree.deleteAllNodes();
                    rightTree.addNode(cacheTree);
                    TreeNode node = cacheTree.getTreeNode(treeNodeId);
                    node.setIsOpened(true);
                    rightTree.checkNode(node);
                    node.setIsOpened(true);
                    recursionIsOpened(node, cacheTree);
                }
            }
        }
    }

    /**
     * Appends a node id to the Base64 "newViewList", creating the list on first use.
     */
    private void putCacheNewView(String id) {
        String newViewList = getPageCache().get("newViewList");
        if (StringUtils.isNotEmpty(newViewList)) {
            List<String> newView = (List<String>) SerializationUtils.deSerializeFromBase64(newViewList);
            newView.add(id);
            getPageCache().put("newViewList", SerializationUtils.serializeToBase64(newView));
        } else {
            List<String> newView = new ArrayList<>(16);
            newView.add(id);
            getPageCache().put("newViewList", SerializationUtils.serializeToBase64(newView));
        }
    }

    // 新增节点后，父级树需要被展开，递归处理
    private void recursionIsOpened(TreeNode node, TreeNode root) {
        node.setIsOpened(true);
        String parentid = node.getParentid();
        if (StringUtils.isNotEmpty(parentid)) {
            TreeNode treeNode = root.getTreeNode(parentid);
            recursionIsOpened(treeNode, root);
        }
    }

    // 记录添加视图维度成员
    private void setViewNode(String number) {
        // Appends the number to the Base64 "addViewNode" list; cloneNode colours clones with these
        // numbers.
        String addViewNode = getPageCache().get("addViewNode");
        if (StringUtils.isNotEmpty(addViewNode)) {
            List<String> numbers = (List<String>) SerializationUtils.deSerializeFromBase64(addViewNode);
            numbers.add(number);
            getPageCache().put("addViewNode", SerializationUtils.serializeToBase64(numbers));
        } else {
            List<String> numbers = new ArrayList<>(16);
            numbers.add(number);
            getPageCache().put("addViewNode", SerializationUtils.serializeToBase64(numbers));
        }
    }

    /**
     * Returns the "addViewNode" numbers, or an empty list.
     */
    private List<String> getViewNode() {
        String addViewNode = getPageCache().get("addViewNode");
        if (StringUtils.isNotEmpty(addViewNode)) {
            return (List<String>) SerializationUtils.deSerializeFromBase64(addViewNode);
        }
        return new ArrayList<>(16);
    }

    /**
     * 保存
     */
    private void saveDimensionView() {
        // Entry mode saves the grid, tree mode the right tree.
        if (isUsage()) {
            entitrySave();
        } else {
            treeViewSave();
        }
    }

    /**
     * Entry mode is usage "0", compared case-insensitively.
     */
    private boolean isUsage () {
        return "0".equalsIgnoreCase((String) getModel().getValue("usage"));
    }

    /**
     * 使用已选树形列表保存视图及视图成员
     */
    private void treeViewSave() {
        // Tree-mode save: checks number format, uniqueness and name, requires at least one child
        // and children under new members, then in a new transaction writes the view, replaces its
        // members and updates copy-table flags, including those of removed numbers. Afterwards
        // unused analyze-view members are deleted, a log entry is written and the view id goes
        // back to the parent.
        String viewId = getPageCache().get("viewId");
        String number = (String) getModel().getValue("number");
        // Tree mode checks the number with checkAllowNumStart, entry mode with checkNumber5.
        if(!CheckStringsUtil.checkAllowNumStart(number)){
            throw new KDBizException(ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试。", "OrganizationViewEditPlugin_29", "epm-eb-formplugin", new Object[0]));
        }
        if (checkNumberExist(number)) {
            throw new KDBizException(ResManager.loadKDString("已存在此编码的维度视图，请修改后重试。", "OrganizationViewEditPlugin_30", "epm-eb-formplugin", new Object[0]));
        }
        String name = (String) getModel().getValue("name");
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode cacheTree = getCacheTree("righttreeview");
        checkNewViewMember(cacheTree);
        // A right tree holding only its root cannot be saved.
        if (cacheTree.getChildren() == null) {
            throw new KDBizException(ResManager.loadKDString("请先添加已选视图成员。",
                    "OrganizationViewEditPlugin_31", "epm-eb-formplugin", new Object[0]));
        } else {
            if (isCopy()) {
                // A copy saves as a new view, so the id is cleared and saveByTreeView creates and
                // caches one.
                viewId = null;
            }
            // Numbers stored before the save; getDeleteData compares them with the saved ones to
            // find removed members.
            Set<String> dbData = getDBData(IDUtils.toLong(viewId));//视图保存前的成员
            String modelId = getPageCache().get("model");
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    saveByTreeView(viewId);//把成员添加到维度模型中
                    saveViewMember(viewId);//保存视图成员
                    updateSubSign("btn_confirm", "", Sets.newHashSet(IDUtils.toLong(viewId)));  //更新维度成员副本表标志
                    Set<String> set = getDeleteData(IDUtils.toLong(viewId), dbData);
                    if (CollectionUtils.isNotEmpty(set)) {
                        QFilter qFilter = new QFilter("view.number", "=", getModel().getValue("number"));
                        updateSubSign("btn_confirm_delete", set, null, qFilter);//视图被删除成员的副本表状态更新
                    }

                    if (null != getView().getParentView() && null == getView().getFormShowParameter().getCustomParam("memberSync")) {
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("视图保存成功。", "OrganizationViewEditPlugin_49", "epm-eb-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    // Any failure marks rollback and is rethrown carrying only its message.
                    txHandle.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            } finally {
                // Runs whether the transaction committed or rolled back, so the cube view check
                // and the OLAP sync happen even after a failed save. When the view is new or
                // copied, the local viewId is still null here, so the id cached by the save is used.
                CubeUtils.get().checkView(Long.valueOf(modelId), getDimensionId(), IDUtils.toLong(getPageCache().get("viewId")));
                synzOlapData(viewId);
            }
            // Runs after the transaction, so it sees the committed members.
            updataJuneMember();
            //写操作日志
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(modelId));
            String modelNumber = modelCache.getModelobj().getNumber();
            String op = ResManager.loadResFormat("体系：%1，视图：%2", "OrganizationViewEditPlugin_61", "epm-eb-formplugin", new Object[]{modelNumber, number});
            writeLog(ResManager.loadKDString("保存视图", "OrganizationViewEditPlugin_60", "epm-eb-formplugin", new Object[]{}), op);
            // The cached id is returned because a new or copied view only gets it during save.
            getView().returnDataToParent(getPageCache().get("viewId"));
            getView().close();
        }
    }

    /**
     * Each manual member added in this session and still in the tree must have children; for a
     * copy their numbers must also be unused by any view member of the model. Example: a new
     * member X without children stops the save with a message.
     */
    private void checkNewViewMember(TreeNode cacheTree) {
        String newViewList = getPageCache().get("newViewList");
        if (StringUtils.isNotEmpty(newViewList)) {
            List<String> addViewMemberNumbers = new ArrayList<>(16);
            List<String> newView = (List<String>) SerializationUtils.deSerializeFromBase64(newViewList);
            for (String id : newView) {
                TreeNode treeNode = cacheTree.getTreeNode(id);
                if (null != treeNode) {
                    if (treeNode.getChildren() == null || treeNode.getChildren().size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("新增成员没有下级无法保存,请先添加下级成员", "OrganizationViewEditPlugin_42", "epm-eb-formplugin", new Object[]{}));
                    }
                    Map<String, String> data = (Map<String, String>) treeNode.getData();
                    String number = data.get("number");
                    addViewMemberNumbers.add(number);
                }
            }
            //复制视图时需要校验编码是否重复
            if (isCopy()) {
                QFilter qFilter = new QFilter("number", "in", addViewMemberNumbers);
                qFilter.and("model", "=", getModelId());
                DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "number", new QFilter[]{qFilter});
                if (query.size() != 0) {
                    List<String> collect = query.stream().map(e -> e.getString("number")).collect(Collectors.toList());
                    throw new KDBizException(ResManager.loadResFormat("视图成员编码%1已存在，无法保存", "OrganizationViewEditPlugin_46", "epm-eb-formplugin", new Object[]{String.join("、", collect)}));
                }
            }
        }
    }

    /**
     * 将视图变化同步到引用该视图的数据集的OLAP维度
     */
    private void synzOlapData(String viewId) {
        // Pushes the view change to OLAP for datasets analyzed by this view, only when the model
        // needs OLAP DML; an empty viewId falls back to the cached id.
        Long modelId = IDUtils.toLong(getPageCache().get("model"));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        Long _viewId = StringUtils.isEmpty(viewId) ? Long.valueOf(getPageCache().get("viewId")) : Long.valueOf(viewId);
        if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            List<Dataset> datasets = DatasetServiceHelper.getDatasetsByAnalyzeViewId(modelId, _viewId);
            if (!datasets.isEmpty()) {
                String dimNumber = ((DynamicObject) this.getModel().getValue("dimension")).getString("number");
                //更新数据集相关的维度视图
                ShrekOlapServiceHelper.updateAnalyzeViewDimension(Model.of(model), datasets, dimNumber, _viewId, ShrekConfigServiceHelper.getBgMDConfig());
            }
        }
    }

    /**
     * 删除不再被视图成员引用的视图来源成员
     */
    private void updataJuneMember() {
        // Deletes analyze-view members of the entity or Project member tree in this model that no
        // eb_viewmember row references any more; other tree models are left alone.
        QFilter qfBuilder = new QFilter("model", "=", getModelId());
        QFilter qfb = new QFilter("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        DynamicObject[] dimensionMemberId = null;
        if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
            dimensionMemberId = BusinessDataServiceHelper.load("epm_entitymembertree", "id", new QFilter[]{qfBuilder, qfb});
        } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
            dimensionMemberId = BusinessDataServiceHelper.load("epm_userdefinedmembertree", "id", new QFilter[]{qfBuilder, qfb});
        }
        if (null != dimensionMemberId && dimensionMemberId.length > 0) {
            List<Long> memberId = new ArrayList<>(16);
            for (DynamicObject object : dimensionMemberId) {
                memberId.add(object.getLong("id"));
            }
            QFilter qFilter = new QFilter("memberid", "in", memberId);
            //视图成员
            DynamicObject[] memberIds = BusinessDataServiceHelper.load("eb_viewmember", "memberid", new QFilter[]{qFilter});
            List<Long> jundeMemberId = new ArrayList<>(16);
            for (DynamicObject object : memberIds) {
                jundeMemberId.add(object.getLong("memberid"));
            }
            List<Long> deleteJundeMemberId = new ArrayList<>(16);
            // Example: candidates 1, 2 and 3 with view rows using 2 leave 1 and 3 for deletion.
            for (Long member : memberId) {
                if (!jundeMemberId.contains(member)) {
                    deleteJundeMemberId.add(member);
                }
            }
            if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
                DeleteServiceHelper.delete("epm_entitymembertree", new QFilter[]{new QFilter("id", "in", deleteJundeMemberId)});
            } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
                DeleteServiceHelper.delete("epm_userdefinedmembertree", new QFilter[]{new QFilter("id", "in", deleteJundeMemberId)});
            }
        }
    }

    /**
     * 校验明细是否符合条件
     */
    private boolean checkEntry() {
        // False for an empty grid or for any row with range "1" and no level; e.g. a row covering
        // descendants without a level count fails.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() != 0) {
            for (DynamicObject dynamicObject : entryEntity) {
                String range = dynamicObject.getString("range");
                String level = dynamicObject.getString("level");
                if ("1".equals(range) && StringUtils.isEmpty(level)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

	/**
	 * 保存编辑界面的数据：新增/修改
	 */
	private void entitrySave(){
		
		// Entry-mode save. Order: number format and uniqueness, name, ranges with levels, extra
		// checks for a view in business use, turning the grid into a tree, protection of removed
		// members against references, data and analyse views, then one transaction saving view,
		// members and selection. OLAP sync and logging follow.
		boolean isCopy=isCopy();
		String viewId = getPageCache().get("viewId");

		//验证编码
		String number = (String) getModel().getValue("number");
		if(!CheckStringsUtil.checkNumber5(number)){
			throw new KDBizException(
					ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试。", "OrganizationViewEditPlugin_29", "epm-eb-formplugin", new Object[0])
			);
		}
		if(checkNumberExist(number)){
			throw new KDBizException(
					ResManager.loadKDString("已存在此编码的维度视图，请修改后重试。", "OrganizationViewEditPlugin_30", "epm-eb-formplugin", new Object[0])
			);
		}
		String name = (String) getModel().getValue("name");
		if(StringUtils.isEmpty(name)){
			throw new KDBizException(
					ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0])
			);
		}
		if(!checkEntry()){
			throw new KDBizException(
					ResManager.loadKDString("选择包含下级后请选择所包含的级次。", "OrganizationViewEditPlugin_41", "epm-eb-formplugin", new Object[0])
			);
		}
		if(isCopy) {
			viewId = null;
		}
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
		// For a saved view used in t_eb_viewentry, new rows may not overlap the coverage already
		// selected, and their parents must hold no data or control records.
		if(StringUtils.isNotEmpty(viewId) && checkUsedInBizModel(Long.parseLong(viewId))) {
			if(checkTreeNodeContains(entity)) {
				throw new KDBizException(
						ResManager.loadKDString("添加的成员与已选成员存在包含关系，不允许保存", "OrganizationViewEditPlugin_41", "epm-eb-formplugin", new Object[0])
				);
			}
			checkTreeNodeHasDataOrRef(viewId, entity);
		}
		// resolvingData returns an empty map for an empty grid and a one-entry map when a row's
		// parent is missing from the selection.
		Map<String, TreeNode> map = this.resolvingData(entity);
		if(map == null){
			throw new KDBizException(
					ResManager.loadKDString("已选列表数据无法构成树，存在断层，请修改后重试。", "OrganizationViewEditPlugin_32", "epm-eb-formplugin", new Object[0])
			);
		} else if(map.size() == 0){
			String viewName = getPageCache().get("viewName");
			if(getModel().getValue("name").equals(viewName)){
				//没做修改,也不保存
				throw new KDBizException(
						ResManager.loadKDString("已选列表为空。", "OrganizationViewEditPlugin_33", "epm-eb-formplugin", new Object[0])
				);
			}
		}
		// A one-entry map from a gap normally fails here too, since its parent id is not among the
		// nodes.
		TreeNode root = this.dealTreeNode(map);
		if(root == null){
			throw new KDBizException(
					ResManager.loadKDString("已选列表数据无法构成树，存在断层，请修改后重试。", "OrganizationViewEditPlugin_32", "epm-eb-formplugin", new Object[0])
			);
		}
		Long _modelId = this.getModelId();
		Long _dimensionId = getDimensionId();
		if (StringUtils.isNotEmpty(viewId)) {
		    Long _viewId = IDUtils.toLong(viewId);
            Map<Long, String> oldMemberMap = null;
		    // Removed-member checks apply only when the view already has rows in t_eb_viewentry
		    // for this dimension.
		    if(filterByViewId(_dimensionId, _viewId)) {
                // 检查删除的数据是否被引用
                oldMemberMap = getOldMember(_modelId, _viewId);
                Map<Long, String> oldMemberIds = new HashMap<>(oldMemberMap);
                Set<String> oldMemberNumbers = new HashSet<>(oldMemberMap.values());

                // The resolved map is keyed by member id, so removing those keys leaves the
                // members that will disappear. Example: old 1, 2, 3 and new 1, 3 leave 2.
                Set<Long> _tmpSet = IDUtils.toLongs(map.keySet());
                _tmpSet.forEach(oldMemberIds::remove);

                if(!oldMemberIds.isEmpty()) { //有删除的成员
                    CheckQuote checkQuote = QuoteBuilder.build(
                            _modelId, _dimensionId, _viewId, oldMemberIds.keySet(), MemberTypeEnum.MEMBER);
                    checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
                    checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
                    checkQuote.addExclude(MemberQuoteResourceEnum.BizRule);
                    QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
                    if(quote.isHasQuote()) {
                        throw new KDBizException(ResManager.loadResFormat("成员(%1)被引用，不能重新生成编制视图。",
                                "OrganizationViewEditPlugin_58", "epm-eb-formplugin", quote.getMsg()));
                    }

                    // 组织维度还需检查往来组织视图（IC_编码）中对应的删除成员是否被引用
                    if(getDimensionNumber().equals(SysDimensionEnum.Entity.getNumber())) {
                        // The paired IC view is found by "IC_" plus this view's number; its
                        // members with the removed numbers are then checked for references in the
                        // InternalCompany dimension.
                        Dimension icDim = getModelCache(_modelId, false)
                                .getDimension(SysDimensionEnum.InternalCompany.getNumber());
                        if(icDim != null) {
                            QFBuilder builder = new QFBuilder();
                            builder.add("model", "=", _modelId);
                            builder.add("dimension", "=", icDim.getId());
                            builder.add("number", "=", "IC_" + number);
                            DynamicObject icView = QueryServiceHelper.queryOne("eb_dimensionview", "id",
                                    builder.toArray());
                            if(icView != null) {
                                Set<Long> icMemberIds = Sets.newLinkedHashSet();
                                SqlBuilder sql = new SqlBuilder();
                                sql.append("select fmemberid from t_eb_viewmember where fmodelid = ? and fviewid = ?",
                                        _modelId, icView.getLong("id"));
                                sql.append(" and ");
                                sql.appendIn("fnumber", oldMemberIds.values().toArray());
                                try(DataSet ds = DB.queryDataSet("queryViewMemberNum", BgBaseConstant.epm, sql)) {
                                    if(ds != null) {
                                        for(Row row : ds) {
                                            icMemberIds.add(row.getLong("fmemberid"));
                                        }
                                    }
                                }
                                if(!icMemberIds.isEmpty()) {
                                    checkQuote = QuoteBuilder.build(_modelId, icDim.getId(), icView.getLong("id"),
                                            icMemberIds, MemberTypeEnum.MEMBER);
                                    checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
                                    quote = MemberQuote.get().checkQuoteResult(checkQuote);
                                    if(quote.isHasQuote()) {
                                        throw new KDBizException(ResManager.loadResFormat("往来组织成员(%1)被引用，不能重新生成编制视图。",
                                                "OrganizationViewEditPlugin_59", "epm-eb-formplugin", quote.getMsg()));
                                    }
                                }
                            }
                        }
                    }
                }

                // 判断删除数据是否存在数据
                List<Dataset> datasets = DatasetServiceHelper.getDatasetsByViewId(_modelId, _viewId);
                // Members with data are looked up among all old numbers in the datasets that use
                // this view.
                Set<String> existDataNumbers = ShrekOlapServiceHelper.getExistDataMember(
                        getModelCache(_modelId, false).getModelobj(), datasets, getDimensionNumber(), oldMemberNumbers);
                if(existDataNumbers != null && !existDataNumbers.isEmpty()) { // 有数据
                    Set<String> noLeafNumbers = Sets.newLinkedHashSet();
                    // A member with data may neither become a parent in the new tree nor disappear
                    // from it; either case stops the save with the member list.
                    filterNoLeafNode(root, existDataNumbers, noLeafNumbers);
                    if(!noLeafNumbers.isEmpty()) {
                        throw new KDBizException(ResManager.loadResFormat(
                                "维度成员(%1)已存在数据，不能重新生成编制视图，如仍需继续操作请联系运维人员于多维数据库中删除数据，数据删除不可逆，请谨慎操作。",
                                "OrganizationViewEditPlugin_55", "epm-eb-formplugin",
                                StringUtils.join(noLeafNumbers, ',')));
                    }

                    Set<String> noExistNumbers = Sets.newLinkedHashSet();
                    filterNotExistNode(root, existDataNumbers, noExistNumbers);
                    if(!noExistNumbers.isEmpty()) {
                        throw new KDBizException(ResManager.loadResFormat(
                                "维度成员(%1)已存在数据，并且重新保存后不存在，不能重新生成编制视图，如仍需继续操作请联系运维人员于多维数据库中删除数据，数据删除不可逆，请谨慎操作。",
                                "OrganizationViewEditPlugin_56", "epm-eb-formplugin",
                                StringUtils.join(noExistNumbers, ',')));
                    }

                }
            }

			// 检查自定义分析视图是否被引用
            Map<Long, String> analyseViews = DimensionViewServiceHelper.getAnalyseViews(_modelId, _viewId);
            // Removed members are matched by number against each analyse view built on this view.
            if(!analyseViews.isEmpty()) {
			    // 上面未查询过原成员时在此查询
                if(oldMemberMap == null) {
                    oldMemberMap = getOldMember(_modelId, _viewId);
                }
                Set<Long> _tmpSet = IDUtils.toLongs(map.keySet());
                _tmpSet.forEach(oldMemberMap::remove);

                if(!oldMemberMap.isEmpty()) { // 如果有删除的成员，要判断是否被分析视图引用
                    for(Map.Entry<Long, String> analyseView : analyseViews.entrySet()) {
                       Map<String, String> checkMembers = checkAnalyseViewRefMember(_modelId, analyseView.getKey(),
                               oldMemberMap);
                       if(!checkMembers.isEmpty()) { //有被引用的
                           StringBuilder msg = new StringBuilder();
                           int index = 0;
                           boolean isBreak = false;
                           for(Map.Entry<String, String> entry : checkMembers.entrySet()) {
                               msg.append(entry.getKey()).append('-').append(entry.getValue()).append(',');
                               // At most 26 entries are listed: the counter rises after each
                               // append and stops once it passes 25, and "......" then marks the
                               // rest.
                               if((++index) > 25) {
                                   isBreak = true;
                                   break;
                               }
                           }
                           if(msg.length() > 0) { // 去除,
                               msg.setLength(msg.length() - 1);
                           }
                           if(isBreak) {
                               msg.append("......");
                           }
                           throw new KDBizException(ResManager.loadResFormat("维度成员(%1)被分析视图(%2)引用，不能删除，请检查。",
                                   "OrganizationViewEditPlugin_62", "epm-eb-formplugin",
                                   msg.toString(), analyseView.getValue()));
                       }
                    }
                }
            }
        }

		Long _viewId = IDUtils.toLong(viewId);
		QFilter modelFilter = new QFilter("model", "=",_modelId);
        Set<String> dbData = getDBData(_viewId);
		QFilter viewFilter = new QFilter("view", "=",_viewId);
		// Sync status by number for the current rows; a removed member that carries any sync
		// status stops the save inside the transaction.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "number, syncstatus", new QFilter[]{modelFilter, viewFilter});
		Map<String, String> viewMemberMap = new HashMap<>(16);
		if(CollectionUtils.isNotEmpty(dynamicObjects)){
			for(DynamicObject dynamicObject : dynamicObjects){
				viewMemberMap.put(dynamicObject.getString("number"), dynamicObject.getString("syncstatus"));
			}
		}

		Map<String, Member> oldMembers;
		// Everything inside commits together; a check that throws after members were deleted still
		// rolls them back.
		try (TXHandle txHandle = TX.requiresNew()) {
			try{
				saveByEntryView(viewId);
				// Returns the pre-save members when OLAP datasets use the view, for the sync
				// below.
				oldMembers = saveViewMember(root);
				saveSelect();
				updateSubSign("btn_confirm", "", Sets.newHashSet(_viewId));

				Set<String> set = getDeleteData(_viewId, dbData);
				if(CollectionUtils.isNotEmpty(set)){
					// Removed members are deleted through MemberDeleteUtils and their copy-table
					// flags updated.
					MemberDeleteUtils.get().deleteMember(_modelId, _dimensionId, _viewId, set, getModelCache(_modelId, false));
					QFilter qFilter = new QFilter("view.number", "=", getModel().getValue("number"));
					updateSubSign("btn_confirm_delete", set, null, qFilter);
					String errorInfo = ResManager.loadKDString("主体系管控的视图成员不允许删除。", "", "epm-eb-formplugin", new Object[0]);
					if(viewMemberMap.size() > 0){
						for(String s : set){
							if(StringUtils.isNotEmpty(viewMemberMap.get(s))){
								throw new KDBizException(errorInfo);
							}
						}
					}
				}
				if(getView().getParentView() != null && getView().getFormShowParameter().getCustomParam("memberSync") == null){
					getView().getParentView().showSuccessNotification(
							ResManager.loadKDString("视图保存成功。", "OrganizationViewEditPlugin_49", "epm-eb-formplugin", new Object[0])
					);
				}
			} catch (Exception e){
				txHandle.markRollback();
				throw new KDBizException(e.getMessage());
			}
		} finally {
			// 更新维度版本
			CubeUtils.updateDimensionVersion(_modelId, _dimensionId);
		}

		// Runs after commit; a new or copied view has a null viewId here and skips the sync.
		syncOlapData(viewId, oldMembers);

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(_modelId);
		String modelNumber = modelCache.getModelobj().getNumber();
		String op = ResManager.loadResFormat("体系：%1，视图：%2", "OrganizationViewEditPlugin_61", "epm-eb-formplugin", modelNumber, number);
		writeLog(ResManager.loadKDString("保存视图", "OrganizationViewEditPlugin_60", "epm-eb-formplugin", new Object[0]), op);

		this.getView().returnDataToParent(getPageCache().get("viewId"));
		// The change marker is cleared only on this successful path; a failed save keeps it.
		getPageCache().put("viewchange", null);
		this.getView().close();
	}

    /**
     * 获取视图原成员信息
     */
	protected Map<Long, String> getOldMember(Long modelId, Long viewId) {
	    // Reads member id to number for the view's current rows straight from t_eb_viewmember,
	    // keeping the order returned.
	    Map<Long, String> oldMemberMap = Maps.newLinkedHashMap();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fmemberid, fnumber from t_eb_viewmember where fmodelid = ? and fviewid = ?",
                modelId, viewId);
        try (DataSet ds = DB.queryDataSet("queryViewMemberNum", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    oldMemberMap.put(row.getLong("fmemberid"), row.getString("fnumber"));
                }
            }
        }
        return oldMemberMap;
    }

    /**
     * 检查分析视图是否引用了删除的成员
     */
	protected Map<String, String> checkAnalyseViewRefMember(Long modelId, Long viewId, Map<Long, String> members) {
	    // Returns number to name for the given members' numbers found in the analyse view; empty
	    // input gives an empty map without a query.
	    if(members == null || members.isEmpty()) {
	        return Collections.emptyMap();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fnumber, fname from t_eb_viewmember where fmodelid = ? and fviewid = ?", modelId, viewId);
        sql.append("and ");
        sql.appendIn("fnumber", members.values().toArray());

        Map<String, String> checkMember = Maps.newHashMapWithExpectedSize(members.size());
        try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
            if(ds != null) {
                for(Row row : ds) {
                    checkMember.put(row.getString("fnumber"), row.getString("fname"));
                }
            }
        }
        return checkMember;
    }

    /**
     * 判断维度视图在视图分录中是否已有记录
     * @param dimensionId 维度ID
     * @param viewId 视图ID
     * @return true：有记录，false：无记录
     */
	protected boolean filterByViewId(Long dimensionId, Long viewId) {
	    if(IDUtils.isNull(dimensionId) || IDUtils.isNull(viewId)) {
	        return false;
        }
        boolean refCheck = false;
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_viewentry where fdimensionid = ? and fviewid = ?",
                dimensionId, viewId);
        try (DataSet ds = DB.queryDataSet("queryRefView", BgBaseConstant.epm, sql)) {
            if(ds != null && ds.hasNext()) {
                refCheck = true;
            }
        }
        return refCheck;
    }

    /**
     * Pre-order walk over nodes with children only; a non-leaf whose number has data is recorded
     * as "number-name". Leaves are never recorded.
     */
    protected void filterNoLeafNode(TreeNode root, Set<String> existDataNumbers, Set<String> noLeafNumbers){
        if (root==null || existDataNumbers==null || existDataNumbers.isEmpty() || noLeafNumbers==null){
            return;
        }
        if (root.getChildren()!=null && !root.getChildren().isEmpty()) {
            if (root.getData() instanceof Map) {
                Map data = (Map) root.getData();
                String number = (String)data.get("number");
                String name = (String)data.get("name");
                if (existDataNumbers.contains(number)){
                    noLeafNumbers.add(number+'-'+name);
                }
            }
            for (TreeNode child : root.getChildren()) {
                filterNoLeafNode(child, existDataNumbers, noLeafNumbers);
            }
        }
    }

    /**
     * Records each number with data that no node of the new tree carries.
     */
    protected void filterNotExistNode(TreeNode root, Set<String> existDataNumbers, Set<String> noExistNumbers){
        Set<Object> _allNumbers = TreeNodeUtils.getNodeProperty(root, "number");
        existDataNumbers.forEach(num->{
            if (!_allNumbers.contains(num)){
                noExistNumbers.add(num);
            }
        });
    }

    /*
    * 校验新增成员的父成员是否已存在数据或被控制记录、控制映射、调整记录、申报数据引用，
    * 若已存在，则不允许新增下级成员
    * */
    private void checkTreeNodeHasDataOrRef(String viewId,DynamicObjectCollection entity) {
        // Rows present since load are skipped; every other row's member must be in the model
        // cache, and its parent id is collected. If MemberCheckUtils reports any such parent as
        // not a leaf (it holds data or records), the save stops.
        if(entity==null || entity.isEmpty()){
            return;
        }
        IModelCacheHelper modelCache = getModelCache(getModelId(), false);
        Dimension dimension = modelCache.getDimension(getDimensionNumber());

        Map<Long,String> parentMap = Maps.newHashMapWithExpectedSize(entity.size());

        Map<String, String> initRightIds = this.getInitRightIds();
        for (DynamicObject entry : entity) {
            String memberId = entry.getString("memberid");
            if(initRightIds.containsKey(memberId)){// 初始化的节点  不用校验
                continue;
            }
            Member member = dimension.getMember(IDUtils.toLong(memberId));
            if(member==null){
                throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败，请检查","OrganizationViewEditPlugin_48",
                        "epm-eb-formplugin", new Object[0]));
            }
            parentMap.put(member.getParentId(),member.getNumber());
        }

        if(!parentMap.isEmpty()){// 判断父成员是否已经存在数据或者控制记录、控制映射、调整记录、申报数据
            Set<Long> memberIds = new HashSet<>(parentMap.keySet());
            Long modelId = this.getModelId();
            Long dimensionId = this.getDimensionId();
            Long _viewId = IDUtils.toLong(viewId);
            boolean isRefLeaf = !MemberCheckUtils.get().checkIsLeaf(modelId,dimensionId,_viewId,memberIds);
            if (isRefLeaf) {// 已存在数据
                throw new KDBizException(ResManager.loadKDString("新增成员的父成员已存在数据或者控制记录、控制映射、调整记录、申报数据，不可新增下级成员，如仍需继续操作请联系运维人员于多维数据库中删除数据，数据删除不可逆，请谨慎操作。","OrganizationViewEditPlugin_54",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Model cache reused within this form instance; getModelCache replaces it only when absent or
     * when a rebuild is asked for.
     */
    private IModelCacheHelper modelCache = null;

    /**
     * 获取模型缓存
     */
    public IModelCacheHelper getModelCache(Long modelId, boolean reBuilder) {
        if(this.modelCache==null || reBuilder){
            modelCache = ModelCacheContext.getOrCreate(modelId, reBuilder);
        }
        return modelCache;
    }

    /**
     * 判断树结构是否包含成员使用范围内的成员
     * @param entity
     * @return
     */
    private boolean checkTreeNodeContains(DynamicObjectCollection entity) {
        // True when a new row overlaps coverage already selected. A row covers its member alone
        // for range 0, or the member with all descendants down to level for other ranges; each new
        // row is compared with the original rows' coverage plus that of earlier new rows, so two
        // overlapping new rows are caught as well.
        Set<String> tmpSets = Sets.newLinkedHashSet();
        Map<String, String> initRightIds = this.getInitRightIds();

        Long modelId = this.getModelId();
        String dimensionNumber = this.getDimensionNumber();
        IModelCacheHelper modelCacheHelper = getModelCache(modelId, false);

        Set<String> allNumbers = this.getAllSelectedMemberNumbers(entity, initRightIds.keySet(),modelCacheHelper,dimensionNumber);

        for (DynamicObject entry : entity) {
            String memberId = entry.getString("memberid");
            if(initRightIds.containsKey(memberId)){// 初始化的节点  不用校验
                continue;
            }
            // 判断范围内的成员是否存在
            Member member = modelCacheHelper.getMember(dimensionNumber, Long.parseLong(memberId));
            if(member==null){
                throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败，请检查","OrganizationViewEditPlugin_48",
                        "epm-eb-formplugin", new Object[0]));
            }
            tmpSets.clear();
            int range = entry.getInt("range");
            if(range==0){// 自定义节点  仅判断自身节点
                tmpSets.add(member.getNumber());
            }else{//判断范围内
                int level = entry.getInt("level");
                List<Member> _members = modelCacheHelper.getMember(dimensionNumber, 0L, member.getNumber(), RangeEnum.ALL.getIndex(), level);
                tmpSets.addAll(_members.stream().filter(Objects::nonNull).map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            if(kd.epm.eb.common.utils.CollectionUtils.include(allNumbers,tmpSets)){
                return true;
            }
            allNumbers.addAll(tmpSets);
        }
        return false;
    }

    /**
     * Coverage of the rows whose member id is in memberIds, by the same range and level rule.
     */
    private Set<String> getAllSelectedMemberNumbers(DynamicObjectCollection entries, Set<String> memberIds,IModelCacheHelper modelCacheHelper,String dimensionNumber){
        if(entries==null || entries.isEmpty()){
            return Collections.emptySet();
        }
        Set<String> numbers = Sets.newLinkedHashSet();
        for (DynamicObject entry : entries) {
            if(memberIds.contains(entry.getString("memberid"))){
                String memberNumber = entry.getString("vnumber");
                int range = entry.getInt("range");
                if(range==0){
                    numbers.add(memberNumber);
                    continue;
                }
                int level = entry.getInt("level");
                List<Member> _members = modelCacheHelper.getMember(dimensionNumber, 0L, memberNumber, RangeEnum.ALL.getIndex(), level);
                numbers.addAll(_members.stream().filter(Objects::nonNull).map(BaseCache::getNumber).collect(Collectors.toSet()));

            }
        }
        return numbers;
    }

    /**
     * True when any t_eb_viewentry row uses this view, whatever its dimension.
     */
    private boolean checkUsedInBizModel(Long viewId) {
        boolean hasRefByBusModel = false;
        try (DataSet ds = DB.queryDataSet("queryRefBusModel", BgBaseConstant.epm, "select top 1 fviewid from t_eb_viewentry where fviewid = ?", new Object[]{viewId})) {
            if (ds == null || !ds.hasNext()) {
                return false;
            }

            hasRefByBusModel = true;

        }
        return hasRefByBusModel;
    }

    /**
     * Entry-mode OLAP sync for an existing view, given the members as they were before the save so
     * the change can be applied.
     */
    private void syncOlapData(String viewId, Map<String, Member> oldMembers) {
        Long modelId = this.getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if(StringUtils.isNotEmpty(viewId) && ShrekOlapServiceHelper.needDMLOlap(model)){
            List<Dataset> datasets =  DatasetServiceHelper.getDatasets(model, Long.valueOf(viewId));
            if(datasets.isEmpty()){
                return ;
            }
            String dimNumber = ((DynamicObject)this.getModel().getValue("dimension")).getString("number");
            ShrekOlapServiceHelper.updateDimension(Model.of(model),datasets, dimNumber,oldMembers, ShrekConfigServiceHelper.getBgMDConfig());
        }
    }

    /**
     * 查询视图中已有的维度成员，左树且未勾选显示禁用时过滤禁用成员
     */
    private DynamicObjectCollection getViewExistDimMembers(Long viewId,boolean isLeftTree) {
        // Offset entry rows are left out for the Entity dimension, and disabled members only for
        // the left tree while "cbshowdisable" is off.
        QFilter viewQf = new QFilter("view", "=", viewId);
        viewQf.and(new QFilter("model", "=", this.getModelId()));
        if (SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())) {
            viewQf.and(new QFilter("isoffsetentry", "=", false));
        }
        Boolean showDisable= (Boolean) this.getModel().getValue("cbshowdisable");
        if(isLeftTree && !showDisable){
            viewQf.and("disable", "=", false);
        }

        QFilter[] filters = {viewQf};
        String selectFields = "id,memberid,number,name,simplename,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,isinnerorg,isouterorg,mergernode,membersource,disable";
        // Sync status is read only when not copying, so a copy starts without it.
        if (!isCopy()) {
            selectFields += ",syncstatus,syncdate";
        }
        return QueryServiceHelper.query("eb_viewmember", selectFields, filters, "parent,dseq");
    }

    /**
     * Replaces the view's eb_membersaveselect rows with one row per grid row; without a cached
     * view id it only shows a tip. It runs inside the save transaction, after saveByEntryView has
     * cached the id.
     */
    private void saveSelect() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        String viewId = getPageCache().get("viewId");
        if (StringUtils.isEmpty(viewId)) {
            this.getView().showTipNotification(ResManager.loadKDString("视图为空", "OrganizationViewEditPlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject object : dynamicObjects) {

            DynamicObject save = BusinessDataServiceHelper.newDynamicObject("eb_membersaveselect");
            save.set("memberid", object.getString("memberid"));
            save.set("dimension", this.getDimensionId());
            save.set("range", object.getString("range"));
            save.set("levelcount", object.getString("level"));
            save.set("curlevel", object.getInt("curlevel"));
            save.set("source", object.getString("source"));
            save.set("view", viewId);
            list.add(save);
        }
        QFilter qFilter = new QFilter("view", "=", Long.parseLong(viewId));
        DeleteServiceHelper.delete("eb_membersaveselect", new QFilter[]{qFilter});
        SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));
    }

    /**
     * Turns the resolved nodes into the saved tree: each gets a new t_eb_viewmember id, keeps its
     * member id as "memberid", has "parent" remapped to the new ids and is attached to its parent.
     * Example: A (parent "0") and B (parent A) get ids 101 and 102, and B's parent becomes 101. A
     * parent outside the map returns null; otherwise the first root is returned after depth values
     * are filled.
     */
    private TreeNode dealTreeNode(Map<String, TreeNode> nodeMap) {
        if (nodeMap == null || nodeMap.isEmpty()) {
            return null;
        }
        long[] ids = DBServiceHelper.genLongIds("t_eb_viewmember", nodeMap.size());
        int index = 0;

        Map<String, String> idMap = Maps.newHashMapWithExpectedSize(nodeMap.size());
        Map<String, TreeNode> newNodeMap = Maps.newLinkedHashMapWithExpectedSize(nodeMap.size());
        List<TreeNode> roots = new ArrayList<>();

        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            String newId = String.valueOf(ids[index++]);
            idMap.put(entry.getKey(), newId);
            TreeNode node = copy(entry.getValue());
            Map<String, String> mapData = (Map<String, String>) node.getData();
            mapData.put("id", newId);
            mapData.put("memberid", entry.getKey());
            newNodeMap.put(newId, node);
        }

        for (TreeNode _node : newNodeMap.values()) {
            Map<String, String> mapData = (Map<String, String>) _node.getData();
            String parentId = mapData.get("parent");
            if (StringUtils.isEmpty(parentId) || "0".equals(parentId)) {
                roots.add(_node);
                continue;
            }
            parentId = idMap.get(parentId);
            if (parentId != null) {
                mapData.put("parent", parentId);
                TreeNode parent = newNodeMap.get(parentId);
                if (parent != null) {
                    parent.addChild(_node);
                }
            } else {
                return null;
            }
        }

        for (TreeNode _root : roots) {
            dealTreeNode(_root);
        }
        return roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * Copies id, text, parent and a new HashMap of the data; children are not copied, so the copy
     * can be attached elsewhere.
     */
    private TreeNode copy(@NotNull TreeNode node) {
        TreeNode _node = new TreeNode();
        _node.setId(node.getId());
        _node.setText(node.getText());
        _node.setParentid(node.getParentid());
        if (node.getData() instanceof Map) {
            _node.setData(new HashMap<>((Map) node.getData()));
        }
        return _node;
    }

    /**
     * Fills isleaf, longnumber, level and dseq below node; node needs "level" and "longnumber".
     * Example: root level "1" and longnumber "Root" with children X and Y gives X "Root!X", level
     * 2, dseq 1, and Y dseq 2.
     */
    private void dealTreeNode(TreeNode node) {
        if (node == null) {
            return;
        }

        Map<String, String> mapData = (Map<String, String>) node.getData();
        mapData.put("isleaf", String.valueOf(node.getChildren() == null || node.getChildren().isEmpty()));

        TreeNode child;
        Map<String, String> childData;
        if (node.getChildren() != null) {
            for (int i = 0, in = node.getChildren().size(); i < in; i++) {
                child = node.getChildren().get(i);
                childData = (Map<String, String>) child.getData();
                childData.put("longnumber", mapData.get("longnumber") + '!' + childData.get("number"));
                childData.put("level", String.valueOf(Integer.parseInt(mapData.get("level")) + 1));
                childData.put("dseq", String.valueOf(i + 1));
                dealTreeNode(child);
            }
        }
    }

    /**
     * 将分录中选择的成员及其范围解析为按层级排序的树节点集合
     *
     * @param dynamicObjects
     * @return
     */
    public Map<String, TreeNode> resolvingData(DynamicObjectCollection dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new LinkedHashMap<>();
        }
        // Nodes come from the cached "baseNode" tree, which always includes disabled members.
        TreeNode leftRoot = this.getCacheTree("baseNode");
        Map<String, Integer> levelMap = new HashMap<>(dynamicObjects.size());
        Map<String, Integer> rangeMap = new HashMap<>(dynamicObjects.size());
        boolean rootIsSelf = false;
        boolean isUserDim = this.isUserDimension();
        String noneMemberId = null;
        String rootId = "";
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 自定义维度第二层的自定义成员单独处理，避免同层重复生成
            if (isUserDim && 2 == dynamicObject.getInt("curlevel") && "1".equals(dynamicObject.getString("source"))) {
                noneMemberId = dynamicObject.getString("memberid");
                continue;
            }
            levelMap.put(dynamicObject.getString("memberid"), dynamicObject.getInt("curlevel"));
            if (StringUtils.isEmpty(dynamicObject.getString("level"))) {
                // The first preset row without a level count becomes the root of the selection.
                if (!rootIsSelf && "1".equals(dynamicObject.getString("source"))) {//用户自定义根节点可能有多个
                    rootIsSelf = true;
                    rootId = dynamicObject.getString("memberid");
                }
                rangeMap.put(dynamicObject.getString("memberid"), 0);
            } else {
                rangeMap.put(dynamicObject.getString("memberid"), dynamicObject.getInt("level"));
            }
        }
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>();

        // Rows are handled by increasing member level so parents come before their children.
        Map<String, Integer> mapLevelOrder = MapUtils.sortByValueAsc(levelMap);
        int secondLevel = -1;
        if (rootIsSelf && mapLevelOrder.size() > 1) {// 根为自定义成员时，前两个成员中层级大于2的层级挂到根节点下
            // Only the first two rows in level order are scanned; the first with level above 2
            // sets secondLevel, and every member at that level is then hung directly under the
            // root. Example: root at level 1 and C at level 3 give secondLevel 3.
            int i = 2;
            for (Map.Entry<String, Integer> entry : mapLevelOrder.entrySet()) {
                if (i > 0 && entry.getValue() > 2) {
                    secondLevel = entry.getValue();
                    break;
                }
                i--;
            }
        }
        for (Map.Entry<String, Integer> entry : mapLevelOrder.entrySet()) {
            String memberId = entry.getKey();
            TreeNode node = leftRoot.getTreeNode(memberId);
            if (secondLevel == entry.getValue() && node != null) {
                ((Map<String, Object>) node.getData()).put("parent", rootId);
            }
            int level = rangeMap.get(memberId);
            // getNodesByLevel gives the member plus its descendants for range generations.
            Map<String, TreeNode> map = this.getNodesByLevel(node, level);
            if (nodeMap.size() == 0) {
                nodeMap.putAll(map);
                continue;
            }
            // A node already present is skipped, one whose parent is present is added, and
            // anything else ends the walk with a one-entry map as gap marker.
            for (Map.Entry<String, TreeNode> nodeEntry : map.entrySet()) {
                Map<String, String> dataMap = (Map<String, String>) nodeEntry.getValue().getData();
                if (nodeMap.containsKey(nodeEntry.getKey())) {
                    continue;
                }
                if (dataMap != null && nodeMap.containsKey(dataMap.get("parent"))) {
                    nodeMap.put(nodeEntry.getKey(), nodeEntry.getValue());
                    continue;
                }
                Map<String, TreeNode> data = new HashMap<>(1);
                data.put(nodeEntry.getKey(), nodeEntry.getValue());
                return data;
            }
        }
        // The None member is placed right after the first (root) entry, ahead of all others.
        if (StringUtils.isNotEmpty(noneMemberId)) {
            TreeNode noneNode = leftRoot.getTreeNode(noneMemberId);
            Map<String, TreeNode> nodeMap1 = new LinkedHashMap<>();
            if (nodeMap.entrySet().iterator().hasNext()) {
                Map.Entry<String, TreeNode> rootEntry = nodeMap.entrySet().iterator().next();//全员的根成员
                nodeMap1.put(rootEntry.getKey(), rootEntry.getValue());
                nodeMap1.put(noneMemberId, noneNode);
                nodeMap.remove(rootEntry.getKey());
                nodeMap1.putAll(nodeMap);
                return nodeMap1;
            }
        }
        return nodeMap;
    }

    protected boolean isUserDimension() {
        return "epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(this.getDimensionNumber()));
    }

    /**
     * Writes the tree-mode eb_dimensionview row; a new view gets a global id cached as "viewId"
     * before the members are saved. Usage is "1", the base view is both baseview and parent, and
     * dseq is one more than the largest among views of this dimension with parent 0.
     */
    private void saveByTreeView(String id) {
        IDataModel dataModel = this.getModel();
        DynamicObject view;
        if (StringUtils.isEmpty(id)) {
            id = String.valueOf(GlobalIdUtil.genGlobalLongId());
            this.getPageCache().put("viewId", id);
            view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            view.set("id", Long.parseLong(id));
        } else {
            view = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview");

        }
        Long userId = UserUtils.getUserId();
        String number = (String) dataModel.getValue("number");
        DynamicObject dimension = (DynamicObject) dataModel.getValue("dimension");

        view.set("number", number);
        view.set("name", dataModel.getValue("name"));
        view.set("model", this.getModelId());
        view.set("dimension", dimension.get("id"));
        view.set("source", 0);
        view.set("creater", userId);
        view.set("createdate", TimeServiceHelper.now());
        view.set("modifier", userId);
        view.set("modifydate", TimeServiceHelper.now());
        view.set("isleaf", true);
        Long parentId = 0L;
        int parentLevel = 0;
        view.set("usage", "1");
        view.set("longnumber", "!" + number);
        view.set("level", parentLevel + 1);
        Long baseViewId = this.getBaseViewId();
        view.set("baseview", baseViewId);
        view.set("parent", baseViewId);
        int dseq = this.getMaxDseq(parentId, dimension.getLong("id"));
        view.set("dseq", dseq + 1);

        SaveServiceHelper.save(new DynamicObject[]{view});
    }

    /**
     * Combo "0" means the dimension's base view, otherwise the resolved analyze-by view.
     */
    private Long getBaseViewId() {
        String combofield = (String) this.getModel().getValue("combofield");
        if ("0".equals(combofield)) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(this.getModelId(), this.getDimensionId());
        } else {
            return this.getAnalyzeByViewId();
        }
    }

    /**
     * 保存右树成员到视图
     */
    private void saveViewMember(String viewId) {
        // Replaces all eb_viewmember rows of the view with the right tree's nodes. For the Entity
        // dimension the members cached at load restore merger and inner/outer flags. Failures are
        // logged and rethrown.
        if (getPageCache().get("righttreeview") == null) {
            throw new KDBizException(ResManager.loadKDString("获取已选数据失败", "OrganizationViewEditPlugin_36", "epm-eb-formplugin"));
        }
        // An empty argument falls back to the id saveByTreeView cached.
        Long _viewId = StringUtils.isEmpty(viewId) ? Long.valueOf(getPageCache().get("viewId")) : Long.valueOf(viewId);
        TreeNode rightRoot = getCacheTree("righttreeview");
        List<TreeNode> treeNodes = new LinkedList<>();
        List<String> needUpdate = new ArrayList<>();
        getAllNode(rightRoot, treeNodes);

        List<DynamicObject> saves = new ArrayList<>();

        String dimensionNumber = getDimensionNumber();
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) && getPageCache().get("rightmember") != null) {
            DynamicObjectCollection members = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get("rightmember"));
            saves.addAll(packageViewMember(treeNodes, rightRoot, getPropertyMap(members)));
        } else {
            saves.addAll(packageViewMember(treeNodes, rightRoot,null));
        }

        if (needUpdate.size() > 0) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(needUpdate.toArray(new String[0]), BusinessDataServiceHelper.newDynamicObject("eb_viewmember").getDynamicObjectType());
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("isleaf", false);
                saves.add(dynamicObject);
            }
        }

        try {
            //先删除后插入吧
            DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("view", "=", _viewId)});
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            log.error("save view member error:", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取数据库的节点
     */
    private Set<String> getDBData(Long _viewId) {
        // Numbers of the view's stored members in this model.
        Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "number", new QFilter[]{qFilter, new QFilter("view", "=", _viewId)});
        Set<String> set = new HashSet<>(dynamicObjects.size());
        dynamicObjects.forEach(e -> set.add(e.getString("number")));
        return set;
    }

    /**
     * 获取需要删除的节点
     */
    private Set<String> getDeleteData(Long _viewId, Set<String> dbData) {
        // Numbers present before but not after the save. Example: before A, B, C and after A, C
        // gives B.
        Set<String> set = new HashSet<>(16);
        Set<String> newData = getDBData(_viewId);
        dbData.forEach(e -> {
            if (!newData.contains(e)) {
                set.add(e);
            }
        });
        return set;
    }

    /**
     * 获取右树的viewmember
     */
    private List<DynamicObject> packageViewMember(List<TreeNode> nodes, TreeNode rightRoot, Map<String, Map<String, String>> properMap) {
        // Builds eb_viewmember rows in pre-order from the right tree. Root rows get parent "0",
        // level 1 and their number as longnumber; child rows take longnumber and level from the
        // already built parent row. Manual members are also created or updated in the dimension
        // member tree, and Entity merger nodes get an offset entry row.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(nodes.size());
        Long modelId = getModelId();
        Long dimensionId = getDimensionId();
        Long userId = UserUtils.getUserId();
        Long viewId = IDUtils.toLong(getPageCache().get("viewId"));
        Date modifyDate = TimeServiceHelper.now();
        String dimNumber = getDimensionNumber();
        QFBuilder qfBuilder = new QFBuilder("id", "=", dimensionId);
        DynamicObject queryOne = QueryServiceHelper.queryOne("epm_dimension", "id,number,shortnumber,issysdimension", qfBuilder.toArray());
        if (queryOne == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到维度%1", "OrganizationViewEditPlugin_39", "epm-eb-formplugin", dimensionId));
        }
        // The dimension root number and, for non-system dimensions, the short number plus "None"
        // are never created as manual members.
        Set<String> numbers = new LinkedHashSet<>(2);
        numbers.add(dimNumber);
        if (!queryOne.getBoolean("issysdimension")) {
            numbers.add(queryOne.getString("shortnumber") + "None");
        }
        long[] pkIds = null;
        //如果是复制则生成主键
        if(isCopy()){
            pkIds = DB.genGlobalLongIds(nodes.size());
        }
        //如果是公司维度，单独在处理一些字段
        if (SysDimensionEnum.Entity.getNumber().equals(queryOne.getString("number"))) {
            // Model begin date and the CNY currency member id ("0" when absent) go into fields for
            // saveSelfData, which runs later in this loop.
            beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
            QFilter qfNumber = new QFilter("number", "=", "CNY");
            QFilter qfModel = new QFilter("model", "=", modelId);
            QFilter[] qFilters = {qfNumber, qfModel};
            DynamicObject object = QueryServiceHelper.queryOne("epm_currencymembertree", "id", qFilters);
            if (object == null) {
                CNYID = "0";
            } else {
                CNYID = object.getString("id");
            }
        }
        // On copy each node gets a new key and idMap maps old node ids to new ones; pre-order
        // means a parent is mapped before its children.
        Map<Long,Long> idMap = Maps.newHashMapWithExpectedSize(nodes.size());
        Map<String,DynamicObject> objectMap = Maps.newHashMapWithExpectedSize(nodes.size());
        for(int i = 0; i < nodes.size(); i++) {
            TreeNode node = nodes.get(i);
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            long pkId = Long.parseLong(node.getId());
            if(pkIds != null){
                pkId = pkIds[i];
                idMap.put(Long.parseLong(node.getId()), pkId);
            }
            member.set("id", pkId);
            Map<String, String> memberMap = (Map<String, String>) node.getData();
            if (StringUtils.isEmpty(node.getParentid())) {
            	member.set("parent", "0");	
                member.set("longnumber", memberMap.get("number"));
                member.set("level", 1);
            } else {
                String parentId = node.getParentid();
                if(isCopy()){
                    Long parentId_new = idMap.get(Long.parseLong(parentId));
                    if(parentId_new != null){
                        parentId = parentId_new.toString();
                    }
                }
                member.set("parent", parentId);
                DynamicObject parent = objectMap.get(parentId);
                if(parent != null){
                    member.set("longnumber", parent.getString("longnumber") + '!' + memberMap.get("number"));
                    member.set("level", parent.getInt("level") + 1);
                }
            }
            String number = memberMap.get("number");
            member.set("name", memberMap.get("name"));
            member.set("number", number);
            member.set("aggoprt", memberMap.get("aggoprt"));
            member.set("enable", memberMap.get("enable"));
            member.set("status", memberMap.get("status"));
            String memberid = memberMap.get("memberid");
            member.set("memberid", memberid);
            if (node.getChildren() != null && node.getChildren().size() > 0) {
                member.set("isleaf", "0");
            } else {
                member.set("isleaf", "1");
            }
            member.set("dseq", memberMap.get("dseq"));
            Map<String, String> data = (Map<String, String>) node.getData();
            String membersource = data.get("membersource");
            if ("1".equals(membersource)) {

            }
            member.set("membersource", "0");
            String viewNumber = data.get("number");
            // A manual member not yet in the member tree is created with the member id from the
            // node; an existing one gets its name, modifier and source updated.
            if ("1".equals(membersource) && !numbers.contains(viewNumber)) {
                member.set("membersource", "1");
                DynamicObject dynamicObject = null;
                QFilter qfId = new QFilter("id", "=", IDUtils.toLong(memberid));
                qfId.and(new QFilter("model", "=", getModelId()));
                //如果是公司
                if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle("epm_entitymembertree", "id,number,name,modifier,modifytime,membersource", qfId.toArray());
                } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", "id,number,name,modifier,modifytime,membersource", qfId.toArray());
                }
                //成员已存在则直接更新，否则新增
                if(dynamicObject != null) {
                    dynamicObject.set("name",data.get("name"));
                    dynamicObject.set("modifier",userId);
                    dynamicObject.set("modifytime",modifyDate);
                    dynamicObject.set("membersource", MemberSourceEnum.ANALYZE_VIEW.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }else {
                    saveJuneDimensionMember(memberid, data);
                }
            }
            member.set("model", modelId);
            member.set("dimension", dimensionId);
            member.set("view", viewId);
            member.set("modifier", userId);
            member.set("modifydate", modifyDate);
            member.set("disable", Boolean.valueOf(memberMap.get("disable")));
            //如果是公司维度还需要增加一些内容
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)&& properMap != null) {
                Map<String, String> map = properMap.get(number);
                if (map != null) {
                    member.set("mergernode", map.get("mergernode"));
                    member.set("isinnerorg", map.get("isinnerorg"));
                    member.set("isouterorg", map.get("isouterorg"));
                    // 合并节点需增加抵销成员
                    if ("1".equals(map.get("mergernode")) || "true".equals(map.get("mergernode"))) {
                        // The offset row is added to the list before its parent row.
                        DynamicObject offsetEntry = createOffsetEntry(member);
                        dynamicObjectList.add(offsetEntry);
                    }
                }
            } else {
                member.set("mergernode", "0");
                member.set("isinnerorg", "0");
                member.set("isouterorg", "0");
            }
            // 如果是公司或者其他的支持简称
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)|| !SysDimensionEnum.include(dimNumber,true)) {
                member.set("simplename", memberMap.get("simplename"));
            }
            dynamicObjectList.add(member);
            objectMap.put(member.getString("id"),member);
        }
        return dynamicObjectList;
    }

    /**
     * 将维度成员插入到对应的维度中
     */
    private void saveJuneDimensionMember(String memberid, Map<String, String> data) {
        // Creates a dimension member for a manual view member directly under the member whose
        // number equals the dimension number, using the node's member id. That root must be in
        // getStructOfMember's map.
        Map<String, MemberEntity> sysMember = getStructOfMember();
        MemberEntity tempEntity = new MemberEntity();
        String number = data.get("number");
        tempEntity.setNumber(number);
        tempEntity.setId(Long.parseLong(memberid));
        tempEntity.setName(data.get("name"));
        String dimensionNumber = getDimensionNumber();
        MemberEntity parent = sysMember.get(dimensionNumber);
        tempEntity.setParentnumber(dimensionNumber);
        tempEntity.setLongnumber(parent.getLongnumber() + "!" + number);
        tempEntity.setLevel(parent.getLevel() + 1);
        // dseq is the next free value among the root's current children.
        tempEntity.setDseq(getDseq(parent));

        tempEntity.setParent(parent);
        tempEntity.setIsleaf(false);
        parent.getChildren().add(tempEntity);
        Map<String, Object> orgCata = tempEntity.getData();
        //业务已经设置为元数据的公司类别
        if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
            orgCata.put("orgCata", "0");
        } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
            orgCata.put("datatype", "0");
        }
        tempEntity.setRowIndex(3);
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(getDimMemberKey());
        DimensionServiceHelper.initDimensionDyObject(object);
        DimensionServiceHelper.initDimensionAndModel(object, getModelId(), getDimensionId());
        saveCommonData(object, tempEntity);
        saveSelfData(object, orgCata);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 保存自定义属性
     */
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        //业务已经设置为元数据的公司类别
        if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
            // Entity members: orgCata "1" makes an inner org, anything else neither inner nor
            // outer; currency and the first name record use CNYID and beginDate, which
            // packageViewMember set beforehand.
            String orgCata = data.get("orgCata").toString();
            if ("1".equals(orgCata)) {
                object.set("isinnerorg", true);
                object.set("isouterorg", false);
            } else {
                object.set("isinnerorg", false);
                object.set("isouterorg", false);
            }
            object.set("isoffsetentry", false);
            object.set("mergernode", false);
            object.set("currency", CNYID);
            DynamicObjectCollection namechangerds = object.getDynamicObjectCollection("namechangerds");
            DynamicObject entryEntity = namechangerds.addNew();
            entryEntity.set("namerds", object.getString("name"));
            entryEntity.set("seq", 1);
            entryEntity.set("simplenamerds", object.getString("simplename"));
            entryEntity.set("nameeffdate", beginDate);
            entryEntity.set("namemodifier", object.getString("modifier.id"));
            entryEntity.set("namemodifytime", object.getDate("modifytime"));
        } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
            object.set("datatype", data.get("datatype"));
        }
        // An empty property map is passed on, so any property rows are cleared.
        Map<String, Long> customPropertyValues = new LinkedHashMap<>(16);
        data.put("customProperty", customPropertyValues);
        saveCustomPropertyValues(data, object);
    }

    /**
     * 添加自定义属性值
     */
    protected void saveCustomPropertyValues(Map<String, Object> data, DynamicObject object) {
        // Clears propertyentry when the entity has it and writes one row per value with seq
        // starting at 1.
        Map<String, Long> customPropertyValues = (Map<String, Long>) data.get("customProperty");
        if (object.getDataEntityType().getProperties().containsKey("propertyentry")) {
            DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
            propertyentry.clear();
            int dseq = 1;
            for (Long customPropertyValue : customPropertyValues.values()) {
                DynamicObject propertyValue = propertyentry.addNew();
                propertyValue.set("seq", dseq);
                propertyValue.set("propertyvalue", customPropertyValue);
                dseq++;
            }
        }
    }

    /**
     * 保存公共属性
     */
    protected void saveCommonData(DynamicObject object, MemberEntity value) {
        // masterid equals id for these new members, and the source marks them as analyze-view
        // members.
        object.set("id", value.getId());
        object.set("masterid", value.getId());
        object.set("number", value.getNumber());
        object.set("name", value.getName());
        object.set("parent", value.getParent().getId());
        object.set("longnumber", value.getLongnumber());
        object.set("level", value.getLevel());
        object.set("dseq", value.getDseq());
        object.set("isleaf", value.isIsleaf());
        object.set("membersource", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        object.set("aggoprt", "1");
    }

    /**
     * 获取父节点下一个可用的dseq
     */
    protected int getDseq(MemberEntity parent) {
        // Next free dseq under parent. Example: children with dseq 1 and 4 give 5; no children
        // give 1; children only at dseq 0 or 1 give 2.
        List<MemberEntity> children = parent.getChildren();
        if (children.size() < 1) {
            return 1;
        }
        int temp = 2;
        for (MemberEntity memberEntity : children) {
            int dseq = memberEntity.getDseq();
            if (dseq >= temp) {
                temp = dseq + 1;
            }
        }
        return temp;
    }

    /**
     * 获取成员的结构
     */
    protected Map<String, MemberEntity> getStructOfMember() {
        // Links members by parent number into a tree keyed by number; any failure becomes a
        // message about inconsistent existing data.
        Map<String, MemberEntity> map = packageCommonProperties();
        try {
            for (Map.Entry<String, MemberEntity> entry : map.entrySet()) {
                MemberEntity memberEntity = entry.getValue();
                String parentNumber = memberEntity.getParentnumber();
                if (StringUtils.isNotEmpty(parentNumber)) {
                    MemberEntity parent = map.get(parentNumber);
                    if (parent != null) {
                        memberEntity.setParent(parent);
                        parent.getChildren().add(memberEntity);
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("系统已经存在的数据存在脏数据，构造树形结构失败", "OrganizationViewEditPlugin_37", "epm-eb-formplugin"));
        }
        return map;
    }

    /**
     * 将业务属性都包装成元数据的属性
     */
    protected Map<String, MemberEntity> packageCommonProperties() {
        // Members are keyed by number, so a repeated number keeps the last row.
        DynamicObjectCollection members = getDimMembers();
        Map<String, MemberEntity> temp = new HashMap<>(16);
        for (DynamicObject member : members) {
            MemberEntity entity = new MemberEntity();
            entity.setId(member.getLong("id"));
            String number = member.getString("number");
            entity.setNumber(number);
            entity.setName(member.getString("name"));
            entity.setLongnumber(member.getString("longnumber"));
            entity.setLevel(member.getInt("level"));
            entity.setIsleaf(member.getBoolean("isleaf"));
            entity.setDseq(member.getInt("dseq"));
            entity.setParentnumber(member.getString("parent.number"));
            entity.setAggoprt(member.getString("aggoprt"));
            temp.put(number, entity);
        }
        return temp;
    }

    protected DynamicObjectCollection getDimMembers() {
        QFilter qfModel = new QFilter("model", "=", getModelId());
        QFilter qfDimension = new QFilter("dimension", "=", getDimensionId());
        // Ordered by level.
        return QueryServiceHelper.query(getDimMemberKey(), getSelectFields(), new QFilter[]{qfModel, qfDimension}, "level");
    }

    protected String getDimMemberKey() {
        return getMemberTreeModel();
    }

    protected String getSelectFields() {
        return "id,name,number,longnumber,parent.number,dseq,isleaf,level,aggoprt";
    }

    /**
     * Entry-mode member save: builds rows from the resolved tree, deletes the view's old rows in
     * this model, saves, checks the view in the cube and, for an Entity copy, also saves rows into
     * the paired IC view and syncs it. Returns the pre-save members when OLAP datasets use the
     * view, otherwise null.
     */
    private Map<String, Member> saveViewMember(TreeNode tree) {
        if (tree == null) {
            throw new KDBizException(ResManager.loadKDString("获取已选数据失败", "OrganizationViewEditPlugin_36", "epm-eb-formplugin"));
        }
        String viewId = getPageCache().get("viewId");
        Long _viewId = Long.parseLong(viewId);
        List<TreeNode> treeNodes = new LinkedList<>();
        getAllNode(tree, treeNodes);

        List<DynamicObject> saves = new LinkedList<>();
        //保存互转的数据,段取新建视图的数据保存在互转视图里面
        List<DynamicObject> saveRefICEntities = new LinkedList<>();
        //记录互转视图里面的父节点主键
        List<Long> updateParentIds = new LinkedList<>();
        //如果是公司维度，则需要获取原数据中的属性
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber()) && !StringUtils.isEmpty(viewId)) {
            // Merger and org flags come from the view's current rows, or from the source view's
            // rows when copying, matched by number.
            DynamicObjectCollection members = getViewExistDimMembers(_viewId, false);
            boolean copy = isCopy();
            if(copy){
                Object copyView = getView().getFormShowParameter().getCustomParam("copyViewId");
                if(copyView !=  null){
                    Long copyViewId = IDUtils.toLong(copyView);
                    members = getViewExistDimMembers(copyViewId, false);
                }
            }
            saves.addAll(packageViewMember(treeNodes, getPropertyMap(members)));
            //如果是复制互转视图需要保存一份
            if (copy) {
                saveRefICEntities.addAll(packageRefICViewMember(saves, updateParentIds));
            }
        } else {
            saves.addAll(packageViewMember(treeNodes, null));
        }

        //获取原有的数据
        Map<String, Member> oldMembers = null;
        try {
            // The "dimensionId" custom parameter must hold a Long.
            Object dimensionId = PluginUtils.getCustomParams(this.getView(), "dimensionId");
            Long _dimensionId = (Long) dimensionId;
            String dimNumber = ((DynamicObject) getModel().getValue("dimension")).getString("number");
            Long modelId = getModelId();
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
            //如果是修改才需要删除原有的
            if (StringUtils.isNotEmpty(viewId)) {
                //如果支持olap需要获取原有成员
                if (StringUtils.isNotEmpty(viewId) && ShrekOlapServiceHelper.needDMLOlap(model)) {
                    List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, viewId);
                    if (!datasets.isEmpty()) {
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                        // Captured before the rows are deleted, so the OLAP sync can compare old
                        // and new members.
                        oldMembers = modelCache.getMemberMap(_viewId, dimNumber);
                    }
                }
                // 删除原有视图成员
                QFilter qFilter = new QFilter("model", "=", modelId);
                DeleteServiceHelper.delete("eb_viewmember",new QFilter[]{qFilter, new QFilter("view", "=", _viewId) });
            }
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            //校验视图成员
            CubeUtils.get().checkView(modelId,_dimensionId,_viewId);
            //保存互转的视图，与当前的视图类似
            if(saveRefICEntities.size() != 0){
                SaveServiceHelper.save(saveRefICEntities.toArray(new DynamicObject[0]));
                // ICEntity and ICOEntity gain children here, so their leaf flag is recalculated.
                updateParentIds.forEach(e -> CommonServiceHelper.updateParentIsLeaf("eb_viewmember",e));
                //同一个视图，只要同步一次就可以
                DynamicObject refICViewMember = saveRefICEntities.get(0);
                //同步互转的视图
                long iCViewId = refICViewMember.getLong("view");
                long iCDimensionId = refICViewMember.getLong("dimension");
                CubeUtils.get().checkView(modelId, iCDimensionId, iCViewId);
                syncOlapDataIcEntity(iCViewId);
            }
            return oldMembers;
        } catch (Exception ex) {
            log.error("save view member error:", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 同步内部往来组织维度到OLAP
     *
     * @param viewId 视图ID
     */
    private void syncOlapDataIcEntity(Long viewId) {
        // Syncs the InternalCompany dimension of datasets using the IC view, with the model's
        // default OLAP config.
        Long modelId = getModelId();
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(modelObj, viewId);
        ShrekOlapServiceHelper.updateDimension(Model.of(modelObj), datasets, SysDimensionEnum.InternalCompany.getNumber(), config);
    }

    /**
     * 处理关联内部往来组织视图的关联的组织视图成员
     *
     * @param viewMembers   组织视图成员
     * @param updateParentIds 收集内部往来组织视图分录成员ID
     * @return {@link List}<{@link DynamicObject}> 组织视图成员
     */
    private List<DynamicObject> packageRefICViewMember(List<DynamicObject> viewMembers,
                                                       List<Long> updateParentIds) {
        // Finds the "IC_" view and its ICEntity and ICOEntity members, then creates one IC row per
        // inner org member under ICEntity and per outer org member under ICOEntity; inner wins
        // when both flags are set. Throws when neither parent exists.
        String number = getModel().getValue("number").toString();
        String ICViewNumber = "IC_" + number;
        Long modelId = getModelId();
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview",
                "id", "number,model", new Object[]{ICViewNumber, modelId});
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter qFilter = new QFilter("number", "in", new String[]{"ICEntity", "ICOEntity"});
        qFilter.and("view", "=", viewId);
        DynamicObjectCollection parents = QueryServiceHelper.query("eb_viewmember", "id, number, longnumber",
                new QFilter[]{modelFilter, qFilter});
        if (parents.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未获取到内部往来组织和外部往来组织的视图成员",
                    "OrganizationViewEditPlugin_47", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, DynamicObject> parentKeyMap = new HashMap<>(16);
        parents.forEach(e -> {
            parentKeyMap.put(e.getString("number"), e);
            updateParentIds.add(e.getLong("id"));
        });
        List<DynamicObject> refICViewMembers = new ArrayList<>(16);
        for (DynamicObject viewMember : viewMembers) {
            boolean isInnerOrg = viewMember.getBoolean("isinnerorg");
            boolean isOuterOrg = viewMember.getBoolean("isouterorg");
            if (isInnerOrg) {
                refICViewMembers.add(createICMember(viewId, parentKeyMap.get("ICEntity"), modelId, viewMember));
            } else if (isOuterOrg) {
                refICViewMembers.add(createICMember(viewId, parentKeyMap.get("ICOEntity"), modelId, viewMember));
            }
        }
        return refICViewMembers;
    }

    /**
     * 创建内部往来组织视图分录下的组织成员
     *
     * @param viewId 关联的内部往来组织视图ID
     * @param parent 分录节点成员
     * @param modelId modelId
     * @param viewMember viewMember
     * @return {@link DynamicObject} 内部往来组织视图成员
     */
    private DynamicObject createICMember(Long viewId, DynamicObject parent, Long modelId, DynamicObject viewMember) {
        // Builds one IC view row from an org view member: same number, name, aggregation and
        // disable flag, a leaf with status "C", and longnumber under the IC parent.
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
        long parentId = parent.getLong("id");
        String name = viewMember.getString("name");
        String number = viewMember.getString("number");
        member.set("parent", parentId);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("membersource", 0);
        member.set("model", modelId);
        member.set("dimension", CommonServiceHelper.getValueFromDB("epm_dimension", "id",
                "number,model", new Object[]{SysDimensionEnum.InternalCompany.getNumber(), modelId}));
        member.set("enable", 1);
        member.set("status", "C");
        member.set("level", 4);
        // The member id is the IC base member with the same number, created when missing.
        member.set("memberid", DimensionServiceHelper.getOrNewICBaseMember(number, modelId));
        member.set("view", viewId);
        member.set("longnumber", parent.getString("longnumber") + "!" + number);
        member.set("aggoprt", viewMember.get("aggoprt"));
        member.set("name", name);
        // dseq is one more than the largest stored dseq under the parent.
        member.set("dseq", CommonServiceHelper.getMaxDseqOfSameLevel("eb_viewmember", parentId, null) + 1);
        member.set("isleaf", 1);
        member.set("number", number);
        member.set("modifier", UserUtils.getUserId());
        member.set("modifydate", TimeServiceHelper.now());
        member.set("disable", viewMember.getBoolean("disable"));
        return member;
    }

    /**
     * Entry-mode rows: every value comes from node data prepared by dealTreeNode; a properMap
     * restores sync status and, for the Entity dimension, merger and org flags by number.
     */
    private List<DynamicObject> packageViewMember(List<TreeNode> nodes,
                                                  Map<String, Map<String, String>> properMap) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        Long modelId = getModelId();
        Long dimensionId = getDimensionId();
        Long viewId = IDUtils.toLong(getPageCache().get("viewId"));
        Long userId = UserUtils.getUserId();
        Date modifyDate = TimeServiceHelper.now();
        String dimNumber = getDimensionNumber();
        for (TreeNode treeNode : nodes) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            Map<String, String> nodeData = (Map<String, String>) treeNode.getData();
            member.set("parent", nodeData.get("parent"));
            member.set("longnumber", nodeData.get("longnumber"));
            String number = nodeData.get("number");
            member.set("id", nodeData.get("id"));
            member.set("name", nodeData.get("name"));
            member.set("number", number);
            member.set("aggoprt", nodeData.get("aggoprt"));
            member.set("enable", nodeData.get("enable"));
            member.set("status", nodeData.get("status"));
            member.set("memberid", nodeData.get("memberid"));
            member.set("isleaf", Boolean.valueOf(nodeData.get("isleaf")));
            member.set("dseq", Integer.parseInt(nodeData.get("dseq")));
            member.set("level", Integer.parseInt(nodeData.get("level")));
            member.set("membersource", "0");
            member.set("model", modelId);
            member.set("dimension", dimensionId);
            member.set("view", viewId);
            member.set("modifier", userId);
            member.set("modifydate", modifyDate);
            member.set("disable", Boolean.valueOf(nodeData.get("disable")));
            if (null != properMap) {
                Map<String, String> mainSubModelProp = properMap.get(number);
                if (null != mainSubModelProp) {
                    member.set("syncstatus", mainSubModelProp.get("syncstatus"));
                }
            }
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && null != properMap && properMap.size() > 0) {
                Map<String, String> map = properMap.get(number);
                if (null != map) {
                    member.set("mergernode", map.get("mergernode"));
                    member.set("isinnerorg", map.get("isinnerorg"));
                    member.set("isouterorg", map.get("isouterorg"));
                    if ("1".equals(map.get("mergernode")) || "true".equals(map.get("mergernode"))) {
                        DynamicObject offsetEntry = createOffsetEntry(member);
                        dynamicObjectList.add(offsetEntry);
                    }
                }
            } else {
                member.set("mergernode", "0");
                member.set("isinnerorg", "0");
                member.set("isouterorg", "0");
            }
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) ||
                    !SysDimensionEnum.include(dimNumber, true)) {
                member.set("simplename", nodeData.get("simplename"));
            }
            dynamicObjectList.add(member);
        }
        return dynamicObjectList;
    }

    /**
     * @param members 要处理的集合
     * @return {@link Map}<{@link String}, {@link Map}<{@link String}, {@link String}>>
     */
    private Map<String, Map<String, String>> getPropertyMap(DynamicObjectCollection members) {
        // Maps number to isinnerorg, isouterorg and mergernode, plus syncstatus and syncdate
        // unless copying.
        Map<String, Map<String, String>> map = new HashMap<>(16);
        if (members == null || members.size() == 0) {
            return map;
        }
        List<String> list = Arrays.asList(property);
        for (DynamicObject member : members) {
            String number = member.getString("number");
            Map<String, String> propertyMap = new HashMap<>(list.size());
            for (String string : list) {
                propertyMap.put(string, member.getString(string));
            }
            if (!isCopy()) {
                propertyMap.put("syncstatus", member.getString("syncstatus"));
                propertyMap.put("syncdate", member.getString("syncdate"));
            }
            map.put(number, propertyMap);
        }
        return map;
    }

    /**
     * 根据树结构root和指定的层级值，返回该层级的节点map，key值为树节点的id
     * 保持原有节点顺序
     *
     * @param root            树结构根节点
     * @param levelCount      指定的层级值
     * @return 该层级的节点map，key值为树节点id  <TreeNode.id, TreeNode>
     */
    protected Map<String, TreeNode> getNodesByLevel(TreeNode root, int levelCount) {
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(1000);

        if (root == null) {
            return nodeMap;
        }

        // Breadth-first walk; the level counter rises each time the first node of a new generation
        // is dequeued, and nodes are collected until a generation beyond levelCount. Example: root
        // R with children A (child A1) and B and levelCount 1 gives R, A, B.
        int level = 0;

        if (level == levelCount) {
            nodeMap.put(root.getId(), root);
            return nodeMap;
        }

        TreeNode nextLevelFirstNode = root;

        //使用LinkedList保持原有顺序
        Queue<TreeNode> queue = new LinkedList<>();
        queue.offer(root);

        while (!queue.isEmpty()) {
            TreeNode head = queue.poll();

            // nextLevelFirstNode is reset to the first child queued after the level changes, which
            // is the first node of the next generation.
            if (nextLevelFirstNode != null && Objects.equals(head.getId(), nextLevelFirstNode.getId())) {
                level++;
                nextLevelFirstNode = null;
            }

            if (level > levelCount + 1) {
                return nodeMap;
            }

            nodeMap.put(head.getId(), head);

            if (head.getChildren() != null && head.getChildren().size() > 0) {
                for (TreeNode child : head.getChildren()) {
                    queue.offer(child);
                    if (nextLevelFirstNode == null) {
                        nextLevelFirstNode = child;
                    }
                }
            }
        }
        return nodeMap;
    }

    /**
     * 保存时按分录维度保存视图基本信息
     *
     * @param dialogReturnData 视图ID，为空时新建视图
     */
    private void saveByEntryView(String dialogReturnData) {
        // Writes the entry-mode eb_dimensionview row; a new view gets a global id cached as
        // "viewId", root placement and the next dseq. Usage becomes "0", and for Entity views the
        // paired IC view follows.
        IDataModel dataModel = this.getModel();
        Long userId = UserUtils.getUserId();
        DynamicObject dimension = (DynamicObject) dataModel.getValue("dimension");
        String viewId;
        DynamicObject view;
        if (StringUtils.isEmpty(dialogReturnData)) {
            viewId = String.valueOf(GlobalIdUtil.genGlobalLongId());
            getPageCache().put("viewId", viewId);
            // 创建视图管理新视图
            view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            view.set("id", viewId);
            view.set("creater", userId);
            view.set("createdate", TimeServiceHelper.now());
            String number = (String) dataModel.getValue("number");
            view.set("number", number);
            view.set("name", dataModel.getValue("name"));
            view.set("model", this.getModelId());
            view.set("dimension", dimension.get("id"));
            view.set("longnumber", "!" + number);
            Long parentId = 0L;
            Integer parentLevel = 0;
            view.set("level", parentLevel + 1);
            view.set("parent", parentId);
            int dseq = this.getMaxDseq(parentId, dimension.getLong("id"));
            view.set("dseq", dseq + 1);
        } else {
            view = BusinessDataServiceHelper.loadSingle(dialogReturnData, "eb_dimensionview");
        }
        view.set("source", 0);
        view.set("modifier", userId);
        view.set("modifydate", TimeServiceHelper.now());
        view.set("isleaf", Boolean.valueOf(true));
        view.set("usage", "0");

        // Save errors, including those raised while syncing the inner-company view, are logged
        // and rethrown, so the surrounding save fails.
        try {
            SaveServiceHelper.save(new DynamicObject[]{view});
            //保存后事件处理
            this.afterSaveView(view, dimension);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 保存组织视图后事件处理 ：内部往来组织视图关联处理
     *
     * @param viewObj      视图实体
     * @param dimensionObj 视图维度
     */
    private void afterSaveView(DynamicObject viewObj, DynamicObject dimensionObj) {
        // Only the Entity dimension has a paired IC view.
        String dimNum = dimensionObj.getString("number");
        if (dimNum.equals(SysDimensionEnum.Entity.getNumber())) {
            updateRefICView(viewObj);
        }
    }

    /**
     * 关联更新内部往来组织视图，编码为"IC_"加组织视图编码，名称与组织视图一致
     *
     * @param entityViewObj 实体视图
     */
    private void updateRefICView(DynamicObject entityViewObj) {
        // An existing "IC_" view is renamed when its name differs; otherwise a new IC view is
        // created in the InternalCompany dimension with this form's usage and receives the default
        // IC members.
        String entityViewNum = entityViewObj.getString("number");
        String entityViewName = entityViewObj.getString("name");
        String icViewNum = "IC_" + entityViewNum;
        Long modelId = getModelId();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "=", icViewNum);
        DynamicObject icViewObj = BusinessDataServiceHelper.loadSingle("eb_dimensionview", "name", qfBuilder.toArrays());
        if (icViewObj != null) {
            if (!entityViewName.equals(icViewObj.getString("name"))) {
                icViewObj.set("name", entityViewName);
                SaveServiceHelper.save(new DynamicObject[]{icViewObj});
            }
        } else {
            icViewObj = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            icViewObj.set("name", entityViewName);
            icViewObj.set("number", icViewNum);
            icViewObj.set("id", GlobalIdUtil.genGlobalLongId());
            icViewObj.set("parent", 0L);
            icViewObj.set("model", modelId);
            icViewObj.set("source", 0);
            boolean usage = isUsage();
            if (usage) {
                icViewObj.set("usage", "0");
            } else {
                icViewObj.set("usage", "1");
            }
            Long userId = UserUtils.getUserId();
            icViewObj.set("creater", userId);
            icViewObj.set("createdate", TimeServiceHelper.now());
            icViewObj.set("isleaf", Boolean.valueOf(true));
            Long dimensonId = (Long) CommonServiceHelper.getValueFromDB("epm_dimension", "id",
                    "model,number", new Object[]{this.getModelId(), SysDimensionEnum.InternalCompany.getNumber()});
            icViewObj.set("dimension", dimensonId);
            int dseq = this.getMaxDseq(0L, dimensonId);
            icViewObj.set("dseq", dseq + 1);
            icViewObj.set("level", 1);
            icViewObj.set("longnumber", "!" + icViewObj.getString("number"));
            SaveServiceHelper.save(new DynamicObject[]{icViewObj});
            this.addDefaultICViewMember(userId, icViewObj.getString("id"), modelId, dimensonId);
        }
    }

    /**
     * 为内部往来组织新增的默认的成员
     *
     * @param userId 用户Id
     * @param viewId 视图Id
     * @param modelId modelId
     * @param dimensionId dimensionId
     */
    private void addDefaultICViewMember(Long userId, String viewId, Long modelId, Long dimensionId) {
        // Copies the five base members InternalCompany, ICTotal, ICNone, ICEntity and ICOEntity
        // into the view with new ids, keeping the base id as memberid. Parents are remapped
        // through the old-to-new id map, and a parent outside the five maps to null. ICEntity and
        // ICOEntity are leaves until members are added under them.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("dimension", "=", dimensionId);
        qb.add("number", "in", new String[]{"InternalCompany", "ICTotal", "ICNone",
                "ICEntity", "ICOEntity"});
        List<DynamicObject> saveICmembObj = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getDefaultIcMember",
                SysDimensionEnum.InternalCompany.getMemberTreemodel(), String.join(",", fieldsArr), qb.toArrays(), null)) {
            Map<Long, Long> idMap = new HashMap<>(16);
            for (Row row : dataSet) {
                DynamicObject membObj = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                for (String key : fieldsArr) {
                    if ("id".equals(key)) {
                        Long newId = GlobalIdUtil.genGlobalLongId();
                        membObj.set("id", newId);
                        membObj.set("memberid", row.getLong(key));
                        idMap.put(row.getLong(key), newId);
                    } else {
                        membObj.set(key, row.get(key));
                    }
                }
                saveICmembObj.add(membObj);
            }
            for (DynamicObject memb : saveICmembObj) {
                Long parentId = memb.getLong("parent");
                memb.set("parent", idMap.get(parentId));
                memb.set("membersource", 0);
                memb.set("model", modelId);
                memb.set("dimension", dimensionId);
                memb.set("enable", 1);
                memb.set("status", "C");
                memb.set("view", viewId);
                memb.set("modifier", userId);
                memb.set("modifydate", TimeServiceHelper.now());
                String number = memb.getString("number");
                if ("ICEntity".equals(number) || "ICOEntity".equals(number)) {
                    memb.set("isleaf", Boolean.valueOf(true));
                }
            }
        }
        if (!saveICmembObj.isEmpty()) {
            SaveServiceHelper.save(saveICmembObj.toArray(new DynamicObject[1]));
        }
    }

    /**
     * The suffix sets the step direction and the prefix the tree; "leftnext" steps forward through
     * left tree results.
     */
    protected void search(String btnKey) {

        TreeSearchUtil.SearchBtnStatus index = null;
        if (btnKey.endsWith("pre")) {
            index = TreeSearchUtil.SearchBtnStatus.LEFT;
        } else if (btnKey.endsWith("next")) {
            index = TreeSearchUtil.SearchBtnStatus.RIGHT;
        }

        if ("leftpre".equals(btnKey) || "leftnext".equals(btnKey)) {
            TreeSearchUtil.TreeSearchParam LParam = new TreeSearchUtil.TreeSearchParam("lefttreeview", "lefttreeview", "lresult", "lfocus", "loldcache", index);
            TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), LParam);
        }
        if ("rightpre".equals(btnKey) || "rightnext".equals(btnKey)) {
            TreeSearchUtil.TreeSearchParam RParam = new TreeSearchUtil.TreeSearchParam("righttreeview", "righttreeview", "rresult", "rfocus", "roldcache", index);
            TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), RParam);
        }
    }

    /**
     * Builds the left tree from base dimension members, skipping analyze-view members, offset
     * entries for Entity, and disabled members unless shown. The first row in level, dseq, number
     * order is the root. Also caches the childless root as "rootNode" and a full "baseNode" tree.
     */
    protected void initLeftTree() {
        // 初始化左树
        TreeView tree = this.getControl("lefttreeview");
        tree.deleteAllNodes();
        TreeNode rootLeft = new TreeNode();

        Long dimensionId = this.getDimensionId();
        if (dimensionId == null || dimensionId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("获取维度失败", "OrganizationViewEditPlugin_17", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String selectFields = "id,number,name,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,membersource,disable";
        // 获取根节点数据
        DynamicObjectCollection members = getRootViewDimMembers(dimensionId, selectFields, true);

        if (members.isEmpty()) {
            return;
        }
        DynamicObject leftRoot = members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");
        List<Map<String, String>> memberMapList = createMemberMapList(members, false);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number") + " " + name);
        rootLeft.setData(this.createMap(leftRoot));
        // 根节点结构
        this.getPageCache().put("rootNode", SerializationUtils.toJsonString(rootLeft));

        // 构造Ids集合对象
        Map<String, String> leftIds = new HashMap<>(memberMapList.size());
        // 递归树结构
        this.setTreeNode(rootLeft, memberMapList, leftIds);
        // 缓存左树的ids集合
        this.cacheIdsMap("lefttreeids", leftIds);

        tree.addNode(rootLeft);
        this.setTreeCache("lefttreeview", rootLeft);
        // 缓存基础树
        this.cacheBaseTreeNode(dimensionId, selectFields);

        this.getPageCache().put("left_curNode", rootLeft.getId());
        this.getPageCache().put("left_rootNodeId", rootLeft.getId());
        rootLeft.setIsOpened(Boolean.valueOf(true));
        tree.focusNode(rootLeft);
    }

    /**
     * Caches under "baseNode" the same tree with disabled members always included; resolvingData
     * resolves grid rows against it.
     */
    protected void cacheBaseTreeNode(Long dimensionId, String selectFields) {
        // 初始化基础树
        TreeNode rootLeft = new TreeNode();

        // 获取根节点数据
        DynamicObjectCollection members = getRootViewDimMembers(dimensionId, selectFields, false);

        if (members.isEmpty()) {
            return;
        }
        DynamicObject leftRoot = members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");
        List<Map<String, String>> memberMapList = createMemberMapList(members, false);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number") + " " + name);
        rootLeft.setData(this.createMap(leftRoot));

        // 构造Ids集合对象
        Map<String, String> leftIds = new HashMap<>(memberMapList.size());
        // 递归树结构
        this.setTreeNode(rootLeft, memberMapList, leftIds);
        this.setTreeCache("baseNode", rootLeft);
    }

    protected void cacheIdsMap(String number, Map<String, String> nodeIds) {
        this.getPageCache().put(number, SerializationUtils.toJsonString(nodeIds));
    }

    /**
     * Pre-order list of the node and all descendants; the save code relies on parents coming
     * before children.
     */
    public List<TreeNode> getAllNode(TreeNode treeNode, List<TreeNode> treeNodes) {
        treeNodes.add(treeNode);
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getAllNode(child, treeNodes);
            }
        }
        return treeNodes;
    }

    /**
     * Trees are stored as JSON; getCacheTree returns a new copy each time, so changes only count
     * after setTreeCache.
     */
    protected void setTreeCache(String treeNumber, TreeNode root) {
        this.getPageCache().put(treeNumber, SerializationUtils.toJsonString(root));
    }

    protected TreeNode getCacheTree(String treeNumber) {
        return SerializationUtils.fromJsonString(this.getPageCache().get(treeNumber), TreeNode.class);
    }

    //根据dynamicObject生成map
    protected List<Map<String,String>> createMemberMapList (DynamicObjectCollection dynamicObjects, boolean isFromView) {
        // With isFromView each map also gets the row's member id, since view node ids are not
        // member ids.
        List<Map<String,String>> list = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> memberMap = createMap(dynamicObject);
            if (isFromView) {
                memberMap.put("memberid", dynamicObject.getString("memberid"));
            }
            list.add(memberMap);
        }
        return list;
    }

    /**
     * Right-tree rows from a view: the member id is copied when the row has an aggregation
     * operator. Manual members other than the None member are added to "newViewList"; on copy they
     * also get new member ids and "copy" numbers.
     */
    protected List<Map<String, String>> createMemberMapList(DynamicObjectCollection dynamicObjects) {
        Map<String, String> memberMap = null;
        List<Map<String, String>> list = new ArrayList<>(dynamicObjects.size());
        List<Map<String, String>> toUpdateMemberIds = new ArrayList<>(16);
        Map<String, Map<String, String>> copyMap = new HashMap<>(16);
        boolean copy = isCopy();
        for (DynamicObject dynamicObject : dynamicObjects) {
            memberMap = createMap(dynamicObject);
            String aggoprt = dynamicObject.getString("aggoprt");
            if (StringUtils.isNotEmpty(aggoprt)) {
                memberMap.put("memberid", dynamicObject.getString("memberid"));
            }

            String memberSource = memberMap.get("membersource");
            String userDefined = getPageCache().get("NoneNumber");
            if (StringUtils.isNotEmpty(userDefined)) {
                // 自定义成员中排除NoneNumber对应的成员
                if ("1".equals(memberSource) && !memberMap.get("number").equals(userDefined)) {
                    copyMap.put(memberMap.get("number"), memberMap);
                    putCacheNewView(memberMap.get("id"));
                    if (copy) {
                        // 复制时需要重新生成memberid
                        toUpdateMemberIds.add(memberMap);
                    }
                }
            } else {
                if ("1".equals(memberSource)) {
                    copyMap.put(memberMap.get("number"), memberMap);
                    putCacheNewView(memberMap.get("id"));
                    if (copy) {
                        // 复制时需要重新生成memberid
                        toUpdateMemberIds.add(memberMap);
                    }
                }
            }
            list.add(memberMap);
        }
        // 为复制的自定义成员生成新的memberid
        int size = toUpdateMemberIds.size();
        if (size != 0) {
            long[] pkIds = DB.genGlobalLongIds(size);
            for (int i = 0; i < toUpdateMemberIds.size(); i++) {
                Map<String, String> memberMap_toReplace = toUpdateMemberIds.get(i);
                memberMap_toReplace.put("memberid", String.valueOf(pkIds[i]));
            }
        }
        if (copy && copyMap.size() != 0) { // 复制 且 为自定义成员才添加
            replaceCopyNumAndName(copyMap);
        }
        return list;
    }

    // 替换复制节点 编码 名称
    private void replaceCopyNumAndName(Map<String, Map<String, String>> copyMap) {
        // Gives copied manual members unused numbers from existing view members numbered
        // "<number>copy%". Example: for A with "Acopy" and "Acopy2" present, "Acopy" yields 1 and
        // "Acopy2" yields 3, so the copy becomes "Acopy3"; with none present it becomes "Acopy".
        // Number and name are cut to 50 characters.
        Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", getDimensionId());
        qFilter.and(getNumberQFilter(copyMap));

        Map<String, Long> memberIndexMap = new HashMap<>(16);
        DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "number", new QFilter[]{qFilter});
        for (DynamicObject viewMember : viewMembers) {
            String number = viewMember.getString("number");
            for (Map.Entry<String, Map<String, String>> entry : copyMap.entrySet()) {
                String memberNumber = entry.getKey();
                String copyNumber = memberNumber + "copy";
                String replace = number.replace(copyNumber, "");

                Long indexKey = 0L;
                Long index = memberIndexMap.getOrDefault(memberNumber, 0L);
                if (StringUtils.isNotEmpty(replace)) {
                    // A remainder that isNotLong reports as non-numeric belongs to another pattern
                    // and is skipped.
                    if (ExecuteAnalyseUtil.getInstance().isNotLong(replace)) {
                        continue;
                    }
                    indexKey = ConvertUtils.toLong(replace);
                }
                if (index <= indexKey) {
                    index = indexKey + 1;
                    memberIndexMap.put(memberNumber, index);
                    break;
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : copyMap.entrySet()) {
            String memberNumber = entry.getKey();
            Map<String, String> memberInfo = entry.getValue();
            String copyNumber = "copy";
            Long index = memberIndexMap.get(memberNumber);
            if (index != null) {
                copyNumber = copyNumber + index;
            }
            String number = memberInfo.get("number") + copyNumber;
            String name = memberInfo.get("name");

            memberInfo.put("number", limitLength(number, 50));
            memberInfo.put("name", limitLength(name, 50));
        }
    }

    /**
     * ORs one like-pattern per member number; an empty map gives null.
     */
    private QFilter getNumberQFilter(Map<String, Map<String, String>> copyMap) {
        QFilter qFilter = null;
        for (String memberNumber : copyMap.keySet()) {
            String copyNumber = memberNumber + "copy%";
            if (qFilter == null) {
                qFilter = new QFilter("number", "like", copyNumber);
            } else {
                qFilter.or("number", "like", copyNumber);
            }
        }
        return qFilter;
    }

    /**
     * Turns a member row into the string map the trees use as node data.
     */
    protected Map<String, String> createMap(DynamicObject dynamicObject) {
        Map<String, String> memberMap = new HashMap<>(16);
        memberMap.put("id", dynamicObject.getString("id"));
        memberMap.put("number", dynamicObject.getString("number"));
        memberMap.put("name", dynamicObject.getString("name"));
        memberMap.put("longnumber", dynamicObject.getString("longnumber"));
        memberMap.put("parent", dynamicObject.getString("parent"));
        memberMap.put("level", dynamicObject.getString("level"));
        memberMap.put("isleaf", dynamicObject.getString("isleaf"));
        memberMap.put("aggoprt", dynamicObject.getString("aggoprt"));
        memberMap.put("dseq", dynamicObject.getString("dseq"));
        memberMap.put("enable", dynamicObject.getString("enable"));
        memberMap.put("status", dynamicObject.getString("status"));
        memberMap.put("membersource", dynamicObject.getString("membersource"));
        try {
        memberMap.put("disable", dynamicObject.getString("disable"));
        }catch (Exception e){
            //防止该对象无disable字段
            log.info(e.getMessage());
        }
        if (dynamicObject.getDataEntityType().getProperties().containsKey("simplename")) {
            memberMap.put("simplename", dynamicObject.getString("simplename"));
        }
        return memberMap;
    }

    // 根据selectFields 查询行数据
    protected DynamicObjectCollection getRootViewDimMembers(Long dimId, String selectFields, boolean checkDisable) {
        // Queries base members of a dimension, excluding analyze-view members, ordered so the root
        // comes first.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", dimId);
        builder.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());

        Boolean showDisable = (Boolean) getModel().getValue("cbshowdisable");
        if (checkDisable && !showDisable) {
            builder.and("disable", "=", false);
        }
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
            builder.and("isoffsetentry","=",false);
        }
        String dimensionNumber = getDimensionNumber();
        String entity = DimensionServiceHelper.getMemberKeyByDimNum(dimensionNumber);

        // For custom dimensions this caches "NoneNumber" before createNode colours manual members.
        if (entity.equals("epm_userdefinedmembertree")) {
            getNoneMember();
        }
        //实体维度或非内置维度，树形展示带出【简称】
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) || !SysDimensionEnum.include(dimensionNumber,true)) {

            selectFields = selectFields+",simplename";
        }
        return QueryServiceHelper.query(entity,
                selectFields, builder.toArray(), "level,dseq,number");
    }

    /**
     * Cached dimension number, otherwise read from the dimension field and cached; the field must
     * be set.
     */
    protected String getDimensionNumber () {
        String dimensionNumber = getPageCache().get("dimensionNumber");
        if (StringUtils.isEmpty(dimensionNumber)) {
            DynamicObject dimension = ((DynamicObject)getModel().getValue("dimension"));
            dimensionNumber = dimension.getString("number");
            getPageCache().put("dimensionNumber", dimensionNumber);
        }
        return dimensionNumber;
    }

    /**
     * Cached dimension id, otherwise read from the dimension field and cached.
     */
    protected Long getDimensionId () {
        String dimensionId = getPageCache().get("dimensionId");
        if (StringUtils.isEmpty(dimensionId)) {
            DynamicObject dimension = ((DynamicObject)getModel().getValue("dimension"));
            dimensionId = dimension.getString("id");
            getPageCache().put("dimensionId",dimensionId);
        }
        return Long.valueOf(dimensionId);
    }

    /**
     * Null until a view is loaded or saved.
     */
    protected Long getViewId () {
        Long viewId=null;
        String _viewId = getPageCache().get("viewId");
        if (StringUtils.isNotEmpty(_viewId)) {
            viewId = Long.valueOf(_viewId);
        }
        return viewId;
    }

    /**
     * 判断方案是否已经被编辑使用，新增、复制的视图才代表没有被编辑使用
     * true 有编辑
     * false 没有编辑
     */
    protected boolean hasEditView() {
        // A copy or unsaved view counts as unused; otherwise any t_eb_viewentry row for this
        // dimension and view counts as used.
        Long viewId = getViewId();
        if (isCopy() || !IDUtils.isNotNull(viewId)) {
            return false;
        } else {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select top 1 fid from t_eb_viewentry where fdimensionid = ? and fviewid = ?",
                new Object[]{getDimensionId(), viewId});
            return DB.query(BgBaseConstant.epm,sql, rs -> rs.next());
        }
    }

    /**
     * 获取选中节点对应的viewMember的memberId信息
     * @param root 根节点 左树
     * @param selectIds 选中节点集合
     */
    protected Set<Long> getSelectViewMemberId(@NotNull TreeNode root, List<String> selectIds) {
        return getSelectViewMemberId(root, selectIds, false);
    }

    /**
     * 获取选中节点对应的viewMember的memberId信息
     * @param root 根节点 左树
     * @param selectIds 选中节点集合
     * @param include false 只包含选中节点，true 包含选中节点以下所有子节点
     */
    protected Set<Long> getSelectViewMemberId(@NotNull TreeNode root, List<String> selectIds, boolean include) {
        // Null or empty selection gives an immutable empty set.
        if (selectIds == null || selectIds.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> removeIds = new HashSet<>(selectIds.size());
        for (String selectId : selectIds) {
            TreeNode _node = root.getTreeNode(selectId);
            if (_node == null) {
                continue;
            }
            if (_node.getData() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nodeData = (Map<String, Object>) _node.getData();
                    // Nodes added in this session carry "addnew" and have no stored member to
                    // check.
                    if (nodeData != null && !nodeData.containsKey("addnew")) {
                        removeIds.add(Long.valueOf((String)getNodeProperty("memberid", _node)));
                    }
            }
            if (include) {
                getSelectViewMemberId(_node, removeIds);
            }
        }
        return removeIds;
    }

    /**
     * Recursive helper adding the member ids of root and all descendants, except session-added
     * nodes.
     */
    private void getSelectViewMemberId(@NotNull TreeNode root, Set<Long> removeIds) {
        if (root == null) {
            return;
        }
        if (root.getData() instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nodeData = (Map<String, Object>) root.getData();
            if (nodeData != null && !nodeData.containsKey("addnew")) {
                removeIds.add(Long.valueOf((String)getNodeProperty("memberid", root)));
            }
        }
        if (root == null || root.getChildren() == null) {
            return;
        }
        for (TreeNode child : root.getChildren()) {
            getSelectViewMemberId(child,removeIds);
        }
    }

    /**
     * 判断是否包含标准节点
     * @param memberIds 成员id集合
     */
    protected boolean hasStandardNode(Set<Long> memberIds) {
        // Any stored view member of this model and dimension, in any view, with one of the ids and
        // membersource "0" counts.
        if (memberIds == null || memberIds.isEmpty()) {
            return false;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and ",
            new Object[]{getModelId(), getDimensionId()});
        sql.appendIn("fmemberid", memberIds.toArray());
        sql.append(" and fmembersource = '0'", new Object[0]);
        return DB.query(BgBaseConstant.epm, sql, rs -> rs.next());
    }

    /**
     * Groups rows by parent id, records number to id for every row and builds children below root
     * recursively; a repeated number keeps the last id.
     */
    protected TreeNode setTreeNode(TreeNode root, List<Map<String, String>> rootNodeList,
                                   Map<String, String> numberMap) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(512);

        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parent");
            numberMap.put(node.get("number"), node.get("id"));
            List<Map<String, String>> nodeList = nodeMap.computeIfAbsent(parentId, k -> new ArrayList<>());
            nodeList.add(node);
        }

        return createNode(root, nodeMap);
    }

    /**
     * Children are added in row order; manual members, except the None member, get the highlight
     * colour.
     */
    protected TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap) {
        List<Map<String, String>> list = nodeMap.get(root.getId());
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(16);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                entry.setParentid(root.getId());
                entry.setId(map.get("id"));
                entry.setText(map.get("number") + " " + map.get("name"));
                entry.setData(map);
                String membersource = map.get("membersource");
                String userdefined = getPageCache().get("NoneNumber");
                if (StringUtils.isNotEmpty(userdefined)) {

                    if ("1".equals(membersource) && !map.get("number").equals(userdefined)) {
                        // 更改左树染色前景色
                        entry.setColor("#5797ff");
                    }
                } else {
                    if ("1".equals(membersource)) {
                        // 更改左树染色前景色
                        entry.setColor("#5797ff");
                    }
                }
                createNode(entry, nodeMap);
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * Largest dseq among views of the dimension and model with this parent, or 0.
     */
    protected int getMaxDseq(Long parentId, Long dimId){
        QFilter dimQf = new QFilter("dimension","=",dimId);
        QFilter modelQf = new QFilter("model","=",getModelId());
        QFilter parentQf = new QFilter("parent","=",parentId);

        QFilter[] filters = new QFilter[]{dimQf,modelQf,parentQf};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"eb_dimensionview",
            "dseq",filters,"dseq desc");
        if(dcs != null){
            if(dcs.size() == 0){
                return 0;
            }
            return dcs.get(0).getInt("dseq");
        }
        return 0;
    }

    /**
     * True when another view of this model and dimension already uses the number; the current view
     * is excluded except when copying.
     */
    public boolean checkNumberExist(String number){
        String modelId = getPageCache().get("model");
        String id = getPageCache().get("viewId");
        DynamicObject dimension = ((DynamicObject)getModel().getValue("dimension"));

        QFilter modelQf = new QFilter("model","=",Long.parseLong(modelId));
        QFilter numberQf = new QFilter("number","=",number);
        QFilter dimQf = new QFilter("dimension","=",dimension.get("id"));

        if(StringUtils.isNotEmpty(id) && !isCopy()){
            numberQf.and(new QFilter("id","!=",Long.parseLong(id)));
        }

        return QueryServiceHelper.exists("eb_dimensionview",new QFilter[]{modelQf,numberQf,dimQf});
    }

    /**
     * Builds the offset entry row below a merger node: number is the parent number plus
     * "offsetentry", member id from the entity member with that number, dseq after the parent's
     * stored children, level one deeper. Throws when that entity member is missing.
     */
    protected DynamicObject createOffsetEntry(DynamicObject parent){
        String parentNumber = parent.getString("number");
        String parentLongNumber = parent.getString("longnumber");
        String viewId = parent.getString("view");
        Long parentId  = parent.getLong("id");
        DynamicObject offsetentry = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");

        String number = parentNumber+"offsetentry";
        DynamicObject baseOffsetentry = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree",
            "id", new QFilter[]{new QFilter("number","=",number)});
        if (baseOffsetentry == null) {//实体成员中没有对应的抵销分录成员
            throw new KDBizException(ResManager.loadKDString("\u62b5\u9500\u5206\u5f55\u4e3a\u7a7a","OrganizationViewEditPlugin_40", "epm-eb-formplugin", new Object[0]));
        }

        offsetentry.set("number", number);
        offsetentry.set("name", ResManager.loadKDString("\u62b5\u9500\u5206\u5f55","OrganizationViewEditPlugin_38", "epm-eb-formplugin", new Object[0]));
        offsetentry.set("parent",parentId);
        offsetentry.set("enable","1");
        offsetentry.set("status","C");
        offsetentry.set("view",viewId);
        offsetentry.set("dimension",parent.getString("dimension"));
        offsetentry.set("model",parent.getString("model"));
        offsetentry.set("membersource","1");
        offsetentry.set("isleaf", true);
        offsetentry.set("dseq",getMemberMaxDseq(parentId)+1);
        offsetentry.set("level", parent.getInt("level")+1);
        offsetentry.set("longnumber", parentLongNumber+"!"+number);
        offsetentry.set("memberid", baseOffsetentry.get("id"));
        offsetentry.set("aggoprt", "1");
        offsetentry.set("modifier",parent.get("modifier"));
        offsetentry.set("modifydate", parent.get("modifydate"));
        offsetentry.set("isoffsetentry", true);
        offsetentry.set("isinnerorg", false);
        offsetentry.set("isouterorg", false);
        offsetentry.set("mergernode", false);
        return offsetentry;
    }

    /**
     * Largest stored dseq under the parent, or 0.
     */
    private int getMemberMaxDseq(Long parentId) {
        QFilter qFilter = new QFilter("parent","=",parentId);
        DynamicObjectCollection maxDseq = QueryServiceHelper.query("eb_viewmember","dseq",new QFilter[]{qFilter},"dseq desc",1);
        if (maxDseq != null && maxDseq.size() > 0 ) {
            return maxDseq.get(0).getInt("dseq");
        } else {
            return 0;
        }
    }

    @Override
    public Long getModelId() {
        String model = getPageCache().get("model");
        if (model == null) {
            return 0L;
        }
        return Long.valueOf(model);
    }

	/**
	 * Sets up the left side for the current usage. Entry mode resets the combo to base without
	 * reaction and shows the base tree. Tree mode shows the analyze-by view, or its parent when
	 * that view is itself a tree-mode view, and uses it for the combo; with the base view the
	 * combo is disabled. The right tree is built only when none is cached, so switching usage
	 * keeps right-side edits.
	 */
	private void selectCountAnalyseView() {
        if (isUsage()) {
            //设置标记，值改变时据此判断
            getPageCache().put("sign", "1");
            getModel().setValue("combofield","0");
            //移除标记
            getPageCache().remove("sign");
            setVisibleAndEnable(false);
            initLeftTree();
        } else {
            Long analyzeByViewId = getAnalyzeByViewId();
            if(!isAnalyzeIdBybaseId(analyzeByViewId)) {
                DynamicObject view = BusinessDataServiceHelper.loadSingle(analyzeByViewId, "eb_dimensionview");
                String usageView = view.getString("usage");
                if ("0".equals(usageView)) {
                    //展示方案自身
                    createLeftViewTree(analyzeByViewId);
                    setComboEdit(view);
                    setComboEditItems(view);
                } else {
                    DynamicObject parent = (DynamicObject) view.get("parent");
                    //展示上级方案
                    createLeftViewTree(parent.getLong("id"));
                    setComboEdit(parent);
                    setComboEditItems(parent);
                }
                setVisibleAndEnable(true);
            } else {
                getView().setVisible(true, new String[]{"contain",
                    "flexrighttree","advcontoolbarap","flexsearchap","flexplefttree"});
                getView().setVisible(false,new String[] {"flexpanelap161"});
                getView().setEnable(false, new String[]{"combofield"});
                getModel().setValue("contain",true);
            }
            String cacheTree = getPageCache().get("righttreeview");
            if(StringUtils.isEmpty(cacheTree)) {
                initRightTree();
            }
        }
	}

    /**
     * True when a copy was requested when the form opened.
     */
    private boolean isCopy(){
        String isCopy = getPageCache().get("isCopy");
        return StringUtils.isNotEmpty(isCopy);
    }
}
