/*
 * Runs the analysis canvas list page: a left tree picks a category, a filter container narrows the
 * rows, and the rows show either in a bill list or in a card entry. Tree clicks, filter searches,
 * tab switches and view toggles all end in refreshData. refreshData builds one QFilter from the
 * page cache keys currNode, tree_toolbar, qFilters and fastFilters. Toolbar and card buttons check
 * the selection, then call the canvas, share, collect and category services; deletes and
 * un-collects wait for a confirm box. initTree caches the tree as JSON under treeCacheName, and
 * the expand, root and level checks read that copy, so initTree must run before them.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCateService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCollectService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasShareService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasShare;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasType;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 沙盘模拟列表页
 **/
public class AnalysisCanvasListPlugin extends AbstractListPlugin implements TreeNodeClickListener, FilterContainerInitListener, TabSelectListener {

    /**
     * These keys are matched against control and item keys in click and itemClick, so renaming a
     * control in the form needs the same string changed here.
     */
    private static final String TREE_NAME = "treeviewap";
    private static final String EXPAND_ALL = "expand_all";
    private static final String SHRINK_ALL = "shrink_all";
    private static final String EXPAND_CURRENT = "expand_current";
    private static final String SHRINK_CURRENT = "shrink_current";

    /**
     * Field and child-control keys of the card entry rows: refreshEntryEntity writes id through
     * modifydate into each row, and hides enjoy/self and publish/staging per row to show the
     * canvas state.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PUBLISH = "publish";
    private static final String STAGING = "staging";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String DESCRIPTION = "description";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_DATE = "modifydate";
    private static final String ENJOY = "enjoy";
    private static final String SELF = "self";
    /**
     * Card-row buttons; click handles them against the focused card row (getFocusId), not against
     * the checked rows.
     */
    private static final String B_VIEW = "b_view";
    private static final String B_DELETE = "b_delete";
    private static final String B_ENJOY = "b_enjoy";
    private static final String B_PUBLISH = "b_publish";
    private static final String B_STAGING = "b_staging";

    private static final String BTN_LIST = "btn_list";
    private static final String BTN_CARD = "btn_card";

    /**
     * Page-cache key holding the id of the last clicked tree node; getQFilter turns it into the
     * filter and initTree uses it to put focus back after a rebuild.
     */
    private static final String CURR_NODE = "currNode";

    /**
     * Depth limit passed to every TreeNode.getTreeNode lookup and checked by isFiveLevel, so a
     * category already at this level cannot get a new child.
     */
    private static final int MAX_LEVEL = 5;

    private static final String TAB = "tabap";
    private static final String TAB_ALL = "tab_all";
    private static final String TAB_COLLECT = "tab_collect";

    /**
     * Used both as the key of the tree toolbar control and as the page-cache key that stores the
     * selected tab key; getTreeNode and getQFilter read that cached value to tell the collect tab
     * from the all tab.
     */
    private static final String TREE_TOOLBAR = "tree_toolbar";
    private static final String CATE_ADD = "cate_add";
    private static final String CATE_MODIFY = "cate_modify";
    private static final String CATE_DELETE = "cate_delete";


    @Override
    public void initialize() {
        // Binds the filter container to the canvas entity so its fields and schemes come from that
        // form, then routes its search clicks to filterContainerSearchClick.
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_analysiscanvas");
            fc.addFilterContainerInitListener(this);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            fc.addSearchClickListener(this::filterContainerSearchClick);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts in card mode: switchListOrCard stores "false" under listStatus, which
        // getListStatus, getCanvasIds and getFocusId all read.
        super.afterCreateNewData(e);
        switchListOrCard(Boolean.FALSE);

        // The tab key is not cached yet, so getTreeNode builds the fixed type tree; the category
        // toolbar and the un-collect button belong to the collect tab and start hidden.
        getView().setVisible(false,TREE_TOOLBAR);
        getView().setVisible(false,"btn_uncollect");
        // Takes the first default filter scheme and caches its QFilter under qFilters, so the
        // first refresh uses the same conditions as the filter container's default scheme.
        List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_analysiscanvas");
        Optional<FilterScheme> optional = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
        if (optional.isPresent()) {
            QFilter defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(optional.get(), "eb_analysiscanvas", null);
            if (defaultFilter != null) {
                getPageCache().put("qFilters", SerializationUtils.serializeToBase64(Lists.newArrayList(defaultFilter)));
            }
        }
        // Must come last: initTree fires treeNodeClick and so refreshData, which needs listStatus
        // and qFilters already in the page cache.
        initTree();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners(B_VIEW, B_DELETE, B_ENJOY, B_PUBLISH, B_STAGING, EXPAND_ALL, SHRINK_ALL, EXPAND_CURRENT, SHRINK_CURRENT,
                "searchbefore", "searchnext", BTN_LIST, BTN_CARD, CATE_ADD, CATE_MODIFY, CATE_DELETE);

        TreeView treeView = this.getControl(TREE_NAME);
        treeView.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        // Enter in the tree search box passes lowercased, trimmed text to TreeSearchUtil, which
        // uses the page cache to keep its place for the previous/next buttons.
        search.addEnterListener((SearchEnterEvent args) -> TreeSearchUtil.searchMember(args.getText().toLowerCase().trim(),getView(),
                getPageCache(),new TreeSearchUtil.TreeSearchParam(TREE_NAME)));

        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
        // Each time the bill list loads, getQFilter is added to its filters, so list mode and card
        // mode are filtered by the same conditions.
        billList.addSetFilterListener(evt -> evt.getQFilters().add(getQFilter()));

        CardEntry cardEntry =  getView().getControl(ENTRY_ENTITY);
        cardEntry.addHyperClickListener(this);

        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(this);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The ids come from the checked bill-list rows or from the checked card rows, depending on
        // the current mode; they are read once, before any case runs.
        List<Long> canvasIds = getCanvasIds();
        switch (key){
            case "btn_new":
                //新增
                openEditPage(null);
                break;
            case "btn_copy":
                //复制
                checkIsSelectOneData(canvasIds);
                copyData();
                break;
            case "btn_del":
                //删除
                checkIsSelectData(canvasIds);
                // Nothing is deleted here: checkCanvasDel only opens a confirm box whose callback
                // id is btn_del, and delData reads the selection again once the user confirms.
                checkCanvasDel("btn_del",canvasIds);
                break;
            case "btn_modify":
                //修改
                checkIsSelectOneData(canvasIds);
                this.openEditPage(getFocusId().toString());
                break;
            case "btn_refresh":
                //刷新
                refreshData();
                break;
            case "btn_pub_cancel":
                //取消发布
                checkIsSelectData(canvasIds);
                // Un-publish goes through the same check as publish, but checkCanvasPublish
                // returns at once for every row when the status is SAVE.
                checkCanvasPublish(AnalysisCanvasConstants.Status.SAVE,canvasIds);
                publish(AnalysisCanvasConstants.Status.SAVE,canvasIds);
                break;
            case "btn_publish":
                //发布
                checkIsSelectData(canvasIds);
                // The check throws if any chosen canvas has an edit lock in the cache, so publish
                // is never reached for a locked canvas.
                checkCanvasPublish(AnalysisCanvasConstants.Status.RELEASE,canvasIds);
                publish(AnalysisCanvasConstants.Status.RELEASE,canvasIds);
                break;
            case "btn_enjoy":
                //分享
                checkIsSelectData(canvasIds);
                // The key travels as the close callback id so shareRecord later knows to use the
                // checked rows rather than the focused row.
                openEnjoyUserPage("btn_enjoy");
                break;
            case "btn_share":
                //分享列表
                openEnjoyRecordPage();
                break;
            case "btn_collect":
                //收藏
                checkIsSelectData(canvasIds);
                // Opens the move form with the checked ids; the collect record itself is made by
                // that form.
                openAddCollectPage();
                break;
            case "btn_uncollect":
                //取消收藏
                checkIsSelectData(canvasIds);
                // Only a confirm box here; unCollectData runs from confirmCallBack on Yes.
                checkCanvasUnCollect();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key){
            case B_VIEW:
                // Card buttons act on the focused card row, since getFocusId reads the card
                // entry's focus row in card mode.
                openDesignPage(getFocusId());
                break;
            case B_DELETE:
                checkCanvasDel(B_DELETE, Collections.singletonList(getFocusId()));
                break;
            case B_ENJOY:
                openEnjoyUserPage(B_ENJOY);
                break;
            case B_PUBLISH:
                checkCanvasPublish(AnalysisCanvasConstants.Status.RELEASE,Collections.singletonList(getFocusId()));
                publish(AnalysisCanvasConstants.Status.RELEASE,Collections.singletonList(getFocusId()));
                break;
            case B_STAGING:
                checkCanvasPublish(AnalysisCanvasConstants.Status.SAVE,Collections.singletonList(getFocusId()));
                publish(AnalysisCanvasConstants.Status.SAVE,Collections.singletonList(getFocusId()));
                break;
            case BTN_LIST:
                // The data is queried again after a switch because the list and the card entry are
                // filled separately and the newly shown control may be stale.
                switchListOrCard(Boolean.TRUE);
                refreshData();
                break;
            case BTN_CARD:
                switchListOrCard(Boolean.FALSE);
                refreshData();
                break;
            case CATE_ADD:
                openCatePage(true);
                break;
            case CATE_MODIFY:
                openCatePage(false);
                break;
            case CATE_DELETE:
                checkCateDelete();
                break;
            case EXPAND_ALL:
                expendNode(true, true);
                break;
            case SHRINK_ALL:
                expendNode(true, false);
                break;
            case EXPAND_CURRENT:
                expendNode(false, true);
                break;
            case SHRINK_CURRENT:
                expendNode(false, false);
                break;
            case "searchbefore":
                // Previous/next search hits walk the cached result of the last search in this
                // tree.
                TreeSearchUtil.getLeftOrRight(getPageCache(),getView(),new TreeSearchUtil.TreeSearchParam(TREE_NAME,TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(),getView(),new TreeSearchUtil.TreeSearchParam(TREE_NAME,TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Only the key tab_all counts as the all tab; any other tab key is treated as the collect
        // tab, which shows the category toolbar and the un-collect button.
        String tabKey = tabSelectEvent.getTabKey();
        if ("tab_all".equals(tabKey)) {
            getView().setVisible(true,"btn_collect");
            getView().setVisible(false,TREE_TOOLBAR,"btn_uncollect");
        }else {
            getView().setVisible(true,TREE_TOOLBAR,"btn_uncollect");
            getView().setVisible(false,"btn_collect");
        }
        Search search = this.getControl("searchap");
        // The search box is emptied because the tree it searched is replaced below.
        search.setSearchKey("");
        // The tab key is cached before initTree so that getTreeNode and getQFilter build the tree
        // and filter for the new tab.
        getPageCache().put(TREE_TOOLBAR,tabKey);
        initTree();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Each confirm box routes back here by its callback id; any answer other than Yes leaves
        // the data untouched.
        if (("btn_del".equals(key) || B_DELETE.equals(key)) &&
                MessageBoxResult.Yes.equals(evt.getResult())) {
            delData(key);
        }
        if ("btn_uncollect".equals(key) &&
                MessageBoxResult.Yes.equals(evt.getResult())){
            unCollectData();
            refreshData();
        }
        if (CATE_DELETE.equals(key) &&
                MessageBoxResult.Yes.equals(evt.getResult())){
            // The category tree must be rebuilt after the delete, since the deleted node and its
            // children are gone and focus falls back to the root if the cached node is missing.
            deleteCate();
            initTree();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        // Reads the clicked row's primary key from the bill-list event and opens that canvas's
        // design page, which may be refused by the edit-lock check.
        Object pkId = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        this.openDesignPage(IDUtils.toLong(pkId));
    }

    /**
     * Converts the filter container's fast and normal conditions and caches each under its own
     * key; an empty string marks "none", because getDealProcessFilter skips empty cache values.
     */
    private void filterContainerSearchClick(SearchClickEvent args) {
        FilterParameter filterParameter = args.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<QFilter> fastQFilters = args.getFastQFilters();

        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = this.translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }

        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }

        refreshData();
    }

    /**
     * 快速过滤值格式为"字段1,字段2#值"，多个值以\b分隔，转为like条件
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // Example: value "name,number#ab\bcd" gives property "name,number" and value "ab\bcd", so
        // the group holds name like ab, name like cd, number like ab and number like cd. The value
        // must contain '#'; the % wildcards are only added later in getDealProcessFilter.
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                String property = valueStr.substring(0, valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                if (property.contains(",")) {
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(s, "like", value);
                            filters.add(qFilter);
                        }
                    }
                } else if (value.contains("\b")) {
                    String[] strings = value.split("\b");
                    for (String string : strings) {
                        QFilter qFilter = new QFilter(property, "like", string);
                        filters.add(qFilter);
                    }
                } else {
                    QFilter qFilter = new QFilter(property, "like", value);
                    filters.add(qFilter);
                }
            }
            // The group is added even when the value is empty, so each fast filter item keeps its
            // own group.
            qFilters.add(filters);
        }

        return qFilters;
    }

    /**
     * Joins the cached normal filters with AND, ORs the conditions inside each fast-filter group
     * and ANDs the groups together, then ANDs both parts. It returns null when neither cache key
     * holds anything. Example: qFilters [A, B] and groups [[x1, x2], [y]] give A and B and ((x1 or
     * x2) and y).
     */
    private QFilter getDealProcessFilter() {
        QFilter qFilter = null;

        String qFilterStr = this.getPageCache().get("qFilters");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(qFilterStr)) {
            // The list is deserialized anew on each call, so and() on the first filter changes
            // only this call's copy, not the cached string.
            List<QFilter> qFilters = (List) SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                if (qFilter == null) {
                    qFilter = filter;
                    continue;
                }
                qFilter.and(filter);
            }
        }

        QFilter fastQFilter = null;

        String fastFilterStr = this.getPageCache().get("fastFilters");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = (List) SerializationUtils.deSerializeFromBase64(fastFilterStr);
            for (List<QFilter> fastFilter : fastFilters) {
                // 同一快速过滤项内的条件取或，不同项之间取与
                QFilter orFilter = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (StringUtils.equals("like", cp)) {
                        // Example: a stored value 50%_a becomes %50\%\_a%, so the user's % and _
                        // match literally and the whole value may sit anywhere in the field.
                        filter.__setValue("%" + this.escape(filter.getValue() + "") + "%");
                    }
                    if (orFilter == null) {
                        orFilter = filter;
                        continue;
                    }
                    orFilter.or(filter);
                }
                if (fastQFilter == null) {
                    fastQFilter = orFilter;
                    continue;
                }
                fastQFilter.and(orFilter);
            }
        }

        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
        }
        return qFilter;
    }

    /**
     * Backslashes are doubled first so the backslashes added for _, % and ' are not doubled again;
     * null or blank input comes back as it was.
     */
    private String escape(String content) {
        if (content != null && !content.trim().isEmpty()) {
            // replaceAll takes regex and replacement strings, so this line turns each single
            // backslash into two.
            content = content.replaceAll("\\\\", "\\\\\\\\");
            content = content.replaceAll("_", "\\\\_");
            content = content.replaceAll("%", "\\\\%");
            content = content.replaceAll("'", "\\\\'");
            return content;
        } else {
            return content;
        }
    }


    /**
     * An empty or null id opens the canvas form in add mode; any other id opens it in edit mode on
     * that primary key. Both cases report back through addCloseCallback.
     */
    private void openEditPage(String id) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas");
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            // isAdd tells the opened form which mode it is in, next to the page status set just
            // above.
            showParameter.setCustomParam("isAdd", false);
            showParameter.setCustomParam(ID, id);
            showParameter.setCaption(ResManager.loadKDString("修改沙盘模拟画布", "AnalysisCanvasListPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("isAdd", true);
            showParameter.setCaption(ResManager.loadKDString("新增沙盘模拟画布", "AnalysisCanvasListPlugin_2",
                    "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    private void openEnjoyRecordPage() {
        // Opens the share record list in a new main tab; no close callback is set, so this list is
        // not refreshed when it closes.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_analysiscanvas_record");
        parameter.setCaption(ResManager.loadKDString("沙盘模拟分享列表", "AnalysisCanvasListPlugin_26",
                "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }


    /**
     * Only canvases in SAVE status get the edit lock: the cache key analysisCanvas:lock:<id> holds
     * JSON with userId and userName. Another user's entry blocks the open with a tip. Otherwise a
     * non-blocking distributed lock is taken, the cache is checked again inside it, and the
     * current user's info is written. Released canvases open with no lock.
     */
    private void openDesignPage(Long id) {
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(id);
        String status = canvas.getStatus();
        //暂存态画布进入设计页前需加编辑锁
        if (AnalysisCanvasConstants.Status.SAVE.getValue().equals(status)) {
            String userId = String.valueOf(UserUtils.getUserId());
            String userInfo = AnalysisCanvasControlHelper.getUserInfo();
            String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            // The cached userId is compared with Object.equals against a String, so the current
            // user is only recognised when the stored value is that same string; a matching entry
            // lets the same user reopen and renew the lock.
            if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！", "AnalysisCanvasListPlugin_12",
                        "epm-eb-formplugin", getUserInfo.get("userName")));
                return;
            } else {
                DLock dLock = DLock.createReentrant("analysisCanvas:dLock:" + id);
                dLock.fastMode();
                boolean locked = dLock.tryLock();
                try {
                    if (locked) {
                        // The second read inside the distributed lock catches a user who wrote the
                        // cache entry between the first check and tryLock.
                        fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                        getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                        if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                            this.getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！", "AnalysisCanvasListPlugin_12",
                                    "epm-eb-formplugin", getUserInfo.get("userName")));
                            return;
                        }
                        // Writes the current user's info as the lock holder with a timeout
                        // argument of 1800, so an entry that is never cleared expires.
                        CacheServiceHelper.put("analysisCanvas:lock:" + id, userInfo, 1800);
                    } else {
                        // tryLock failed, meaning another request holds the distributed lock at
                        // this moment; the holder's name is read from the cache for the tip.
                        fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                        getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                        this.getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！", "AnalysisCanvasListPlugin_12",
                                "epm-eb-formplugin", getUserInfo.get("userName")));
                        return;
                    }
                } finally {
                    dLock.unlock();
                }
            }
        }


        FormShowParameter showParameter = new FormShowParameter();
        // The page id is built from this list's page id and the canvas id, so each canvas opened
        // from this list gets a distinct, repeatable page id.
        showParameter.setPageId("eb_analysiscanvas_design" + "_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_analysiscanvas_design");
        CloseCallBack closeCallBack = new CloseCallBack(this, "openDesignCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadResFormat("沙盘模拟-%1", "AnalysisCanvasListPlugin_3",
                "epm-eb-formplugin", canvas.getName()));
        showParameter.setCustomParam(ID, id);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    private void openEnjoyUserPage(String key) {
        // The toolbar key shares the checked rows; the card button shares only the focused card
        // row.
        List<Long> canvasIds = "btn_enjoy".equals(key) ? getCanvasIds() : Collections.singletonList(getFocusId());

        List<AnalysisCanvas> canvasList = AnalysisCanvasService.getInstance().load(canvasIds);
        // allMatch is true when every chosen canvas is already of share type SHARE, so no user
        // list is opened; it is also true for an empty list.
        if (canvasList.stream().allMatch(c -> AnalysisCanvasConstants.ShareType.SHARE.getValue().equals(c.getShare()))) {
            this.getView().showTipNotification(ResManager.loadKDString("共享画布无需分享即可查看。", "AnalysisCanvasListPlugin_45",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Multi-select user list; the current user is filtered out, and closing it calls
        // shareRecord with this key as the action id.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        //过滤掉当前用户
        qFilters.add(new QFilter(ID, "!=", this.getUserId()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(listShowParameter);
    }

    private void openCatePage(boolean isAddNew) {
        // Category add and modify act on the focused tree node, read from the tree control's
        // state.
        String nodeId = ((TreeView) this.getControl(TREE_NAME)).getTreeState().getFocusNodeId();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_cate");
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCateCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (!isAddNew) {
            // The root is the node with an empty parent id (see isRootCatalog); it cannot be
            // edited, and the exception ends the handler.
            if (isRootCatalog(nodeId)) {
                throw new KDBizException(ResManager.loadKDString("根节点不能修改。", "AnalysisCanvasListPlugin_28", "epm-eb-formplugin", new Object[0]));
            }
            showParameter.setPkId(nodeId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("修改沙盘分类", "AnalysisCanvasListPlugin_29",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            // The new category would sit under the focused node, so that node must be below
            // MAX_LEVEL; the focused id is passed as the parent custom parameter.
            if (isFiveLevel(nodeId)) {
                throw new KDBizException(ResManager.loadKDString("沙盘分类只能新增至第5级。", "AnalysisCanvasListPlugin_39", "epm-eb-formplugin", new Object[0]));
            }
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("parent", nodeId);
            showParameter.setCaption(ResManager.loadKDString("新增沙盘分类", "AnalysisCanvasListPlugin_30",
                    "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    private void openAddCollectPage() {
        List<Long> ids = getCanvasIds();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_analysiscanvas_move");
        showParameter.setCustomParam(ID, ids);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCollectCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Only release is checked: for SAVE every row returns early. For release, the first canvas
     * that has an entry in the edit-lock cache throws KDBizException naming the canvas and the
     * lock holder, which stops the caller before publish runs.
     */
    private void checkCanvasPublish(AnalysisCanvasConstants.Status status, List<Long> canvasIds) {
        DynamicObjectCollection dynamicObjects = AnalysisCanvasService.getInstance().queryCanvasCreator(canvasIds);
        dynamicObjects.forEach(d ->{
            if (d == null) {
                return;
            }
            if (status == AnalysisCanvasConstants.Status.SAVE) {
                return;
            }
            long id = d.getLong(ID);
            String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);

            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            if (getUserInfo != null) {
                Object name = d.getString(NAME);
                String opDesc = ResManager.loadResFormat("沙盘：[%1]，被用户：[%2]编辑中，不能发布。",
                        "AnalysisCanvasListPlugin_16", "epm-eb-formplugin",String.valueOf(name),getUserInfo.get("userName"));
                throw new KDBizException(opDesc);
            }
        });
    }

    private void checkCanvasDel(String key, List<Long> canvasIds) {
        DynamicObjectCollection status = AnalysisCanvasService.getInstance().queryCanvasStatus(canvasIds);
        status.forEach(d ->{
            // Any released canvas among the chosen ids aborts the whole delete before the confirm
            // box is shown.
            if (AnalysisCanvasConstants.Status.RELEASE.getValue().equals(d.getString("status"))) {
                throw new KDBizException(ResManager.loadKDString("已发布状态分析画布不可删除。", "AnalysisCanvasListPlugin_13",
                        "epm-eb-formplugin", new Object[0]));
            }
        });

        // The key becomes the confirm callback id, and delData later uses it to choose checked
        // rows or the focused row.
        this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "AnalysisCanvasListPlugin_5",
                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
    }

    private void checkCanvasUnCollect() {
        this.getView().showConfirm(ResManager.loadKDString("请确认是否取消收藏数据？", "AnalysisCanvasListPlugin_8",
                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_uncollect", this));
    }

    private void checkCateDelete() {
        String nodeId = ((TreeView) this.getControl(TREE_NAME)).getTreeState().getFocusNodeId();

        // Tips rather than exceptions: root and default categories end the method quietly without
        // a confirm box.
        if (isRootCatalog(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AnalysisCanvasListPlugin_28",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (AnalysisCanvasCateService.getInstance().isDefault(IDUtils.toLong(nodeId))) {
            this.getView().showTipNotification(ResManager.loadKDString("默认分类不能删除。", "AnalysisCanvasListPlugin_43",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("被删除分类下的沙盘将会被移动到上级分类下，是否继续删除？", "AnalysisCanvasListPlugin_31",
                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CATE_DELETE, this));
    }

    private void delData(String key) {
        // The selection is read again when the user confirms, so rows checked or focused while the
        // box was open are the ones deleted.
        List<Long> ids = key.equals("btn_del") ? getCanvasIds() : Collections.singletonList(getFocusId());
        AnalysisCanvasService.getInstance().delete(ids);

        String opName = ResManager.loadKDString("删除", "AnalysisCanvasListPlugin_19", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("沙盘模拟id:%1删除成功。", "AnalysisCanvasListPlugin_7",
                "epm-eb-formplugin", new Object[]{ids.toString()});
        AnalysisLogService.getInstance().writeOperateLog(opName,opDesc,getView());

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisCanvasListPlugin_23",
                "epm-eb-formplugin", new Object[0]));
        // initTree also fires treeNodeClick, which reloads the rows so the deleted canvases
        // disappear.
        initTree();
    }

    private void copyData() {
        Long id = getFocusId();
        // Copies the focused canvas; itemClick has already checked that exactly one row is chosen.
        AnalysisCanvasService.getInstance().copy(id);

        String opName = ResManager.loadKDString("复制", "AnalysisCanvasListPlugin_10", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("沙盘模拟id：%1复制成功。", "AnalysisCanvasListPlugin_9",
                "epm-eb-formplugin", new Object[]{id});
        AnalysisLogService.getInstance().writeOperateLog(opName,opDesc,getView());

        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisCanvasListPlugin_20",
                "epm-eb-formplugin", new Object[0]));
        initTree();
    }

    private void publish(AnalysisCanvasConstants.Status status, List<Long> ids) {
        // An empty id list does nothing and shows no message.
        if(CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Only one of the two branches runs, since status is either RELEASE or SAVE; each writes
        // an operation log and shows its own success message.
        if (status == AnalysisCanvasConstants.Status.RELEASE) {
            AnalysisCanvasService.getInstance().updateStatus(AnalysisCanvasConstants.Status.RELEASE, ids);
            String opName = ResManager.loadKDString("发布", "AnalysisCanvasListPlugin_17", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("沙盘模拟id：%1发布成功。", "AnalysisCanvasListPlugin_14",
                    "epm-eb-formplugin", new Object[]{ids.toString()});
            AnalysisLogService.getInstance().writeOperateLog(opName,opDesc,getView());
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisCanvasListPlugin_21",
                    "epm-eb-formplugin", new Object[0]));
        }
        if (status == AnalysisCanvasConstants.Status.SAVE) {
            AnalysisCanvasService.getInstance().updateStatus(AnalysisCanvasConstants.Status.SAVE, ids);
            String opName = ResManager.loadKDString("取消发布", "AnalysisCanvasListPlugin_18", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("沙盘模拟id：%1取消发布成功。", "AnalysisCanvasListPlugin_11",
                    "epm-eb-formplugin", new Object[]{ids.toString()});
            AnalysisLogService.getInstance().writeOperateLog(opName,opDesc,getView());
            this.getView().showSuccessNotification(ResManager.loadKDString("取消发布成功。", "AnalysisCanvasListPlugin_22",
                    "epm-eb-formplugin", new Object[0]));
        }
        refreshData();
    }

    private void unCollectData() {
        // Removes the collect records that link the checked canvases to the focused category or to
        // any category below it, since getChildrenIds returns the node and all its descendants.
        List<Long> canvasIds = getCanvasIds();
        String nodeId = ((TreeView) this.getControl(TREE_NAME)).getTreeState().getFocusNodeId();
        List<Long> childrenIds = getChildrenIds(nodeId);
        AnalysisCanvasCollectService.getInstance().delete(childrenIds, canvasIds);
        String opName = ResManager.loadKDString("取消收藏", "AnalysisCanvasListPlugin_32",
                "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("沙盘模拟id：%1取消收藏成功。", "AnalysisCanvasListPlugin_33",
                "epm-eb-formplugin", new Object[]{canvasIds.toString()});
        AnalysisLogService.getInstance().writeOperateLog(opName,opDesc,getView());
        this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "AnalysisCanvasListPlugin_34",
                "epm-eb-formplugin", new Object[0]));
    }

    private void deleteCate() {
        String nodeId = ((TreeView) this.getControl(TREE_NAME)).getTreeState().getFocusNodeId();
        // The category and all its descendant ids go to the service together; the confirm text
        // says canvases under them move to the parent category.
        List<Long> childrenIds = getChildrenIds(nodeId);
        AnalysisCanvasCateService.getInstance().delete(IDUtils.toLong(nodeId), childrenIds);
        String opName = ResManager.loadKDString("分类删除", "AnalysisCanvasListPlugin_36",
                "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("沙盘模拟id：%1分类删除成功。", "AnalysisCanvasListPlugin_37",
                "epm-eb-formplugin", new Object[]{childrenIds.toString()});
        AnalysisLogService.getInstance().writeOperateLog(opName,opDesc,getView());
        this.getView().showSuccessNotification(ResManager.loadKDString("分类删除成功。", "AnalysisCanvasListPlugin_38",
                "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both branches rebuild the tree; the new or edited canvas id, when returned, also opens
        // its design page after the tree is rebuilt.
        if ("addCloseCallback".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (MapUtils.isEmpty(returnData)) {
                initTree();
                return;
            }
            Long id = IDUtils.toLong(returnData.get("id"));
            // A zero or empty id leaves the tree as it was and opens nothing.
            if (IDUtils.isNotEmptyLong(id)) {
                initTree();
                this.openDesignPage(id);
            }
        }
        if ("btn_enjoy".equals(actionId) || B_ENJOY.equals(actionId)) {
            shareRecord(actionId,closedCallBackEvent);
        }
        // The category form returns null when closed without saving, and then the tree is not
        // rebuilt.
        if ("addCateCloseCallback".equals(actionId) &&closedCallBackEvent.getReturnData() != null) {
            initTree();
        }
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A null node id is ignored; otherwise the id is cached so getQFilter and a later initTree
        // know the current node.
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        getPageCache().put(CURR_NODE, nodeId.toString());
        refreshData();
    }

    /**
     * Starts from the filter-container conditions, or a 1 = 1 filter so there is always a QFilter
     * to AND onto. In the all tab the node type decides which canvases the user may see; in the
     * collect tab the node is a category and only canvases collected under it or its descendants
     * are kept.
     */
    private QFilter getQFilter() {
        String nodeId = getPageCache().get(CURR_NODE);
        AnalysisCanvasType type = AnalysisCanvasType.getEnumByValue(nodeId);
        QFilter qFilter = getDealProcessFilter();

        if (qFilter == null) {
            qFilter = new QFilter("1", "=", 1);
        }

        if (!TAB_COLLECT.equals(getPageCache().get(TREE_TOOLBAR))) {
            // Root node: canvases the user created, canvases with share "1", and canvases in
            // successful shares.
            if (type == AnalysisCanvasType.ALL) {
                List<Long> ids = AnalysisCanvasShareService.getInstance().querySuccessShareIds();
                QFilter qFilter1 = new QFilter("creater", "=", RequestContext.get().getCurrUserId());
                qFilter1.or(new QFilter("share", "=", "1"));
                if (CollectionUtils.isNotEmpty(ids)) {
                    qFilter1.or(ID,"in",ids);
                }
                qFilter.and(qFilter1);
            }

            //创建沙盘
            if (type == AnalysisCanvasType.CREATE ||
                    type == AnalysisCanvasType.C_PRIVATE ||
                    type == AnalysisCanvasType.C_SHARE) {
                qFilter.and(new QFilter("creater", "=", RequestContext.get().getCurrUserId()));
                if (type == AnalysisCanvasType.C_PRIVATE || type == AnalysisCanvasType.C_SHARE) {
                    qFilter.and("share", "=", type == AnalysisCanvasType.C_PRIVATE ? "0" : "1");
                }
            }
            //他人共享或分享给当前用户的沙盘
            if (type == AnalysisCanvasType.PRIVATE ||
                    type == AnalysisCanvasType.P_PRIVATE ||
                    type == AnalysisCanvasType.P_SHARE) {
                List<Long> ids = AnalysisCanvasShareService.getInstance().querySuccessShareIds();
                // Canvases shared by other users, widened with the ids of successful shares;
                // P_PRIVATE and P_SHARE then narrow by the share flag "0" or "1".
                QFilter qFilter1 = new QFilter("share", "=", "1").and("creater", "!=", RequestContext.get().getCurrUserId());
                if (CollectionUtils.isNotEmpty(ids)) {
                    qFilter1.or(ID,"in",ids);
                }
                qFilter.and(qFilter1);
                if (type == AnalysisCanvasType.P_PRIVATE || type == AnalysisCanvasType.P_SHARE) {
                    qFilter.and("share", "=", type == AnalysisCanvasType.P_PRIVATE ? "0" : "1");
                }
            }
        } else {
            // The focused category plus all its descendants, so a parent category shows canvases
            // collected under any sub-category.
            List<Long> childrenIds = getChildrenIds(nodeId);
            List<Long> ids = AnalysisCanvasCollectService.getInstance().queryCanvasIdByCate(childrenIds);
            qFilter.and(ID, "in", ids);
        }
        return qFilter;
    }

    private void refreshData() {
        QFilter qFilter = getQFilter();
        // The mode flag picks the target: in list mode the bill list gets the filter and reloads
        // itself; in card mode the rows are queried here and written into the card entry.
        if (getListStatus()) {
            this.refreshListData(qFilter);
        } else {
            DynamicObject[] data = AnalysisCanvasService.getInstance().queryAllData(qFilter);
            this.refreshEntryEntity(data);
        }
    }

    private void refreshEntryEntity(DynamicObject[] data) {
        // All card rows are removed first, so an empty or null result leaves an empty card list.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (data == null || data.length == 0) {
            return;
        }

        // All rows are created in one batch and then filled by index, so row i always holds
        // data[i].
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, data.length);
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRY_ENTITY);
        AtomicInteger row = new AtomicInteger(0);
        for (DynamicObject e : data) {
            int i = row.getAndIncrement();
            getModel().setValue(ID,e.getString(ID),i);
            getModel().setValue(NAME,e.getString(NAME),i);
            // Each text field gets a localized label prefix, so the card shows for example "编码："
            // followed by the number rather than the bare value.
            getModel().setValue(NUMBER,ResManager.loadResFormat("编码：%1", "AnalysisCanvasListPlugin_49",
                    "epm-eb-formplugin", new Object[]{e.getString(NUMBER)}),i);
            getModel().setValue(MODEL,ResManager.loadResFormat("体系：%1", "AnalysisCanvasListPlugin_50",
                    "epm-eb-formplugin", new Object[]{e.getString(MODEL)}),i);
            getModel().setValue(DESCRIPTION,ResManager.loadResFormat("描述：%1", "AnalysisCanvasListPlugin_51",
                    "epm-eb-formplugin", new Object[]{e.getString(DESCRIPTION)}),i);
            getModel().setValue(MODIFIER,ResManager.loadResFormat("修改人：%1", "AnalysisCanvasListPlugin_52",
                    "epm-eb-formplugin", new Object[]{e.getString("modifier.name")}),i);
            getModel().setValue(MODIFY_DATE,ResManager.loadResFormat("修改时间：%1", "AnalysisCanvasListPlugin_53",
                    "epm-eb-formplugin", new Object[]{DateTimeUtils.format(e.getDate(MODIFY_DATE))}),i);

            // Released rows hide the staging label and the publish button, leaving the publish
            // label and the un-publish (b_staging) button; saved rows show the reverse.
            if (AnalysisCanvasConstants.Status.RELEASE.getValue().equals(e.getString("status"))) {
                //已发布
                cardEntry.setChildVisible(false,i,STAGING,B_PUBLISH);
            } else {
                //保存
                cardEntry.setChildVisible(false,i,PUBLISH,B_STAGING);
            }

            // share "0" hides the enjoy marker and any other value hides the self marker, so each
            // card shows exactly one of the two.
            if ("0".equals(e.getString("share"))) {
                //私有
                cardEntry.setChildVisible(false,i,ENJOY);
            } else {
                //共享
                cardEntry.setChildVisible(false,i,SELF);
            }
        }
        // Pushes the filled rows and the per-row visibility changes to the client in one update.
        getView().updateView(ENTRY_ENTITY);
    }

    private void refreshListData(QFilter qFilter) {
        BillList billList = this.getView().getControl("billlistap");
        billList.setFilter(qFilter);
        // Clearing the selection keeps getCanvasIds from returning ids of rows that may no longer
        // be shown.
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Rebuilds the tree for the current tab and puts focus back on the cached node if it still
     * exists within MAX_LEVEL, otherwise on the root. It fires treeNodeClick to reload data,
     * caches the tree JSON for later reads, resets the tree search, expands all nodes and focuses
     * the chosen node.
     */
    private void initTree() {
        TreeView treeView = this.getControl(TREE_NAME);
        treeView.deleteAllNodes();

        TreeNode root = getTreeNode();
        treeView.addNode(root);

        TreeNode focusNode = root;
        String curNodeId = getPageCache().get(CURR_NODE);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(curNodeId)) {
            focusNode = root.getTreeNode(curNodeId, MAX_LEVEL);
            if (focusNode == null) {
                focusNode = root;
            }
        }

        // A made-up node-click event reuses treeNodeClick, so the focused node is cached and the
        // rows are reloaded exactly as on a real click.
        TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
        this.treeNodeClick(evt);
        // The tree JSON must be cached before expendNode below, which reads it through
        // getLeftTree.
        getPageCache().put("treeCacheName", SerializationUtils.toJsonString(root));
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam());
        this.expendNode(true, true);
        treeView.focusNode(focusNode);
    }

    /**
     * Sets the open flag on the node and, recursively, on every node under it; a null node is
     * ignored.
     */
    private void expandCurrentNode(TreeNode treenode,boolean state){
        if (treenode == null){
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()){
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node:nodes){
                expandCurrentNode(node,state);
            }
        }
    }

    /**
     * Works on a copy read from the page cache, not on the tree control: isAll starts at the root,
     * otherwise at the focused node, and the changed subtree is sent back with updateNode.
     */
    private void expendNode(boolean isAll,boolean isExpand){
        TreeView tree = this.getControl(TREE_NAME);
        TreeNode root = getLeftTree();

        TreeNode currentNode = isAll?root:root.getTreeNode(tree.getTreeState().getFocusNodeId(),MAX_LEVEL);
        expandCurrentNode(currentNode,isExpand);

        tree.updateNode(currentNode);
    }
    private TreeNode getLeftTree() {
        String cache = getPageCache().get("treeCacheName");
        // The tree cache is written by initTree; if it is missing, the page is treated as expired.
        if (cache == null) {
            throw new KDBizException(ResManager.loadKDString("页面过期，请关闭页面重新进入。","AnalysisCanvasListPlugin_24","epm-eb-formplugin",new Object[0]));
        }
        // Each call deserializes a new TreeNode, so changes to it reach the control only through
        // updateNode.
        return SerializationUtils.fromJsonString(cache, TreeNode.class);
    }


    private TreeNode getTreeNode() {
        // The collect tab shows the category tree from the category service; every other state,
        // including no cached tab, shows the fixed type tree.
        if (TAB_COLLECT.equals(getPageCache().get(TREE_TOOLBAR))) {
            return AnalysisCanvasCateService.getInstance().getCateTree();
        } else {
            return getRootNode();
        }
    }


    private TreeNode getRootNode() {
        //根节点
        TreeNode root = new TreeNode();
        AnalysisCanvasType all = AnalysisCanvasType.ALL;
        root.setId(all.getValue());
        // The empty parent id is what isRootCatalog checks to spot the root.
        root.setParentid("");
        root.setText(all.getName());
        root.setIsOpened(true);

        List<TreeNode> children = new ArrayList<>(16);
        root.setChildren(children);

        //增加根节点下的子节点
        this.addAnalysisCanvasTypes(children);
        return root;
    }

    /**
     * Adds the two branches of the all root, created canvases and others' canvases, each with a
     * private and a shared leaf, so the tree is three levels deep.
     */
    private void addAnalysisCanvasTypes(List<TreeNode> children) {
        TreeNode createNode = new TreeNode();
        createNode.setId(AnalysisCanvasType.CREATE.getValue());
        createNode.setParentid(AnalysisCanvasType.ALL.getValue());
        createNode.setText(AnalysisCanvasType.CREATE.getName());
        createNode.setChildren(addCreateChild());
        createNode.setIsOpened(true);
        children.add(createNode);

        TreeNode privateNode = new TreeNode();
        privateNode.setId(AnalysisCanvasType.PRIVATE.getValue());
        privateNode.setParentid(AnalysisCanvasType.ALL.getValue());
        privateNode.setText(AnalysisCanvasType.PRIVATE.getName());
        privateNode.setChildren(addPrivateChild());
        privateNode.setIsOpened(true);
        children.add(privateNode);
    }

    private List<TreeNode> addCreateChild() {
        TreeNode privateNode = new TreeNode();
        privateNode.setId(AnalysisCanvasType.C_PRIVATE.getValue());
        privateNode.setParentid(AnalysisCanvasType.CREATE.getValue());
        privateNode.setText(AnalysisCanvasType.C_PRIVATE.getName());
        privateNode.setIsOpened(true);

        TreeNode shareNode = new TreeNode();
        shareNode.setId(AnalysisCanvasType.C_SHARE.getValue());
        shareNode.setParentid(AnalysisCanvasType.CREATE.getValue());
        shareNode.setText(AnalysisCanvasType.C_SHARE.getName());
        shareNode.setIsOpened(true);

        List<TreeNode> children = new ArrayList<>(2);
        children.add(privateNode);
        children.add(shareNode);
        return children;
    }

    /**
     * The P_PRIVATE and P_SHARE leaves have no children, so no open flag is set on them.
     */
    private List<TreeNode> addPrivateChild() {
        TreeNode privateNode = new TreeNode();
        privateNode.setId(AnalysisCanvasType.P_PRIVATE.getValue());
        privateNode.setParentid(AnalysisCanvasType.PRIVATE.getValue());
        privateNode.setText(AnalysisCanvasType.P_PRIVATE.getName());

        TreeNode shareNode = new TreeNode();
        shareNode.setId(AnalysisCanvasType.P_SHARE.getValue());
        shareNode.setParentid(AnalysisCanvasType.PRIVATE.getValue());
        shareNode.setText(AnalysisCanvasType.P_SHARE.getName());

        List<TreeNode> children = new ArrayList<>(2);
        children.add(privateNode);
        children.add(shareNode);
        return children;
    }

    private List<Long> getCanvasIds() {
        if (getListStatus()) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // List mode reads the primary keys of the checked bill-list rows.
            return selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString()))
                    .collect(Collectors.toList());
        }
        CardEntry cardEntry = this.getView().getControl(ENTRY_ENTITY);
        int[] selectedRows = cardEntry.getEntryState().getSelectedRows();
        // Card mode reads the id field of each checked card row by row index.
        return Arrays.stream(selectedRows).mapToObj(i -> IDUtils.toLong(getModel().getValue(ID, i)))
                .collect(Collectors.toList());
    }

    private Long getFocusId() {
        if (getListStatus()) {
            // The focused row, not the checked rows: the bill list's focus row key in list mode,
            // the focused card row's id field in card mode.
            return IDUtils.toLong(((BillList) this.getControl("billlistap")).getFocusRowPkId());
        }
        CardEntry cardEntry = this.getView().getControl(ENTRY_ENTITY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        return IDUtils.toLong(getModel().getValue(ID, focusRow));
    }

    private void shareRecord(String key, ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // A null return means the user list was closed without choosing anyone.
        if (returnData == null) {
            return;
        }
        List<Long> receivers = new ArrayList<>(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }
        // The canvases are read again at close time, and only those with share type SELF are
        // shared; the others are dropped without a message.
        List<Long> canvasIds = "btn_enjoy".equals(key) ? getCanvasIds() : Collections.singletonList(getFocusId());
        List<AnalysisCanvas> canvasList = AnalysisCanvasService.getInstance().load(canvasIds);
        List<AnalysisCanvas> shareCanvasList = canvasList.stream().filter(c -> AnalysisCanvasConstants.ShareType.SELF.getValue().equals(c.getShare())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(shareCanvasList)) {
            return;
        }
        canvasIds = shareCanvasList.stream().map(AnalysisCanvas::getId).collect(Collectors.toList());
        DynamicObjectCollection queryReceiver = AnalysisCanvasShareService.getInstance().querySuccessReceiver(canvasIds);
        DynamicObjectCollection creators = AnalysisCanvasService.getInstance().queryCanvasCreator(canvasIds);
        List<AnalysisCanvasShare> dataList = new ArrayList<>();
        Long userId = this.getUserId();
        // One record per canvas and receiver pair. Example: 2 canvases and 3 receivers give 6
        // records, each marked SUCCESS unless a check below marks it FAIL.
        canvasIds.forEach(id -> receivers.forEach(receiverId -> {
            String status = AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue();
            String reason = "";
            // A receiver who created the canvas gets a FAIL record.
            if (creators.stream().anyMatch(p -> id.equals(p.getLong(ID)) && receiverId.equals(p.getLong("creater")))) {
                status = AnalysisCanvasConstants.ShareStatus.FAIL.getValue();
                reason = ResManager.loadKDString("创建人已有沙盘权限，无需进行分享", "AnalysisCanvasListPlugin_48",
                        "epm-eb-formplugin", new Object[0]);
            }
            // A receiver who already has a successful share of the canvas gets a FAIL record; this
            // check runs second, so its reason replaces the creator reason when both hold.
            if (queryReceiver.stream().anyMatch(p -> id.equals(p.getLong("canvasid")) && receiverId.equals(p.getLong("receiver")))) {
                status = AnalysisCanvasConstants.ShareStatus.FAIL.getValue();
                reason = ResManager.loadKDString("当前用户已有沙盘权限，无需进行分享", "AnalysisCanvasListPlugin_46",
                        "epm-eb-formplugin", new Object[0]);
            }
            AnalysisCanvasShare share = new AnalysisCanvasShare();
            share.setCanvasId(id);
            share.setSharers(userId);
            share.setReceiver(receiverId);
            share.setLook("0");
            share.setStatus(status);
            share.setReason(reason);
            dataList.add(share);
        }));
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // The error is shown only when every record failed; a mix of success and failure counts as
        // success.
        if (dataList.stream().allMatch(e -> AnalysisCanvasConstants.ShareStatus.FAIL.getValue().equals(e.getStatus()))) {
            this.getView().showErrorNotification(ResManager.loadKDString("分享失败。", "AnalysisCanvasListPlugin_47",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "AnalysisCanvasListPlugin_42",
                    "epm-eb-formplugin", new Object[0]));
        }
        // All records are saved, failed ones too, with their reasons.
        AnalysisCanvasShareService.getInstance().save(dataList);

        String opName = ResManager.loadKDString("分享", "AnalysisCanvasListPlugin_40", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("沙盘模拟id：%1被用户：%2分享给%3",
                "AnalysisCanvasListPlugin_41", "epm-eb-formplugin", new Object[]{canvasIds.toString(),userId, receivers.toString()});
        AnalysisLogService.getInstance().writeOperateLog(opName,opDesc,getView());
    }

    private Boolean getListStatus() {
        String listStatus = getPageCache().get("listStatus");
        // parseBoolean gives false for a missing value, so card mode is the default when
        // listStatus was never cached.
        return Boolean.parseBoolean(listStatus);
    }

    /**
     * Rebuilds both toggle buttons' metadata with their icons, highlights the active mode's
     * button, shows the matching control and caches the mode as "true" or "false".
     */
    private void switchListOrCard(Boolean status) {
        VectorAp list = new VectorAp();
        VectorAp card = new VectorAp();
        list.setKey(BTN_LIST);
        card.setKey(BTN_CARD);

        list.setfontClass("kdfont kdfont-shitu_liebiao3");
        card.setfontClass("kdfont kdfont-shitu_kapian2");

        if (status) {
            list.setForeColor("#76a4e9");
            card.setForeColor("#cccccc");
            this.getView().setVisible(true, "billlistap");
            this.getView().setVisible(false, ENTRY_ENTITY);
        } else {
            list.setForeColor("#cccccc");
            card.setForeColor("#76a4e9");
            this.getView().setVisible(false, "billlistap");
            this.getView().setVisible(true, ENTRY_ENTITY);
        }
        getPageCache().put("listStatus", status.toString());
        getView().updateControlMetadata(BTN_LIST, list.createControl());
        getView().updateControlMetadata(BTN_CARD, card.createControl());
    }

    private boolean isRootCatalog(String nodeId) {
        TreeNode leftTree = getLeftTree();
        TreeNode focusNode = leftTree.getTreeNode(nodeId, MAX_LEVEL);
        // A node whose parent id is the empty string counts as the root.
        return "".equals(focusNode.getParentid());
    }

    private boolean isFiveLevel(String nodeId) {
        TreeNode leftTree = getLeftTree();
        // Level reported by the tree's getNodeLevel with a start value of 0; a result of MAX_LEVEL
        // or more blocks adding a child category.
        int nodeLevel = leftTree.getNodeLevel(nodeId, 0);
        return nodeLevel >= MAX_LEVEL;
    }

    /**
     * Returns the node id first, then all its descendants in pre-order. Example: node 10 with
     * children 11 (child 12) and 13 gives [10, 11, 12, 13]. The tree comes from getTreeNode, not
     * from the page cache.
     */
    private List<Long> getChildrenIds(String pNodeId) {
        TreeNode root = getTreeNode();
        TreeNode current = root.getTreeNode(pNodeId, MAX_LEVEL);
        List<Long> children = new ArrayList<>();
        children.add(IDUtils.toLong(pNodeId));
        cycleNode(current, c -> children.add(IDUtils.toLong(c.getId())));
        return children;
    }

    private void cycleNode(TreeNode pNode, Consumer<TreeNode> cs) {
        // A node with no children list ends the recursion for that branch.
        if (pNode.getChildren() == null) {
            return;
        }
        pNode.getChildren().forEach(c -> {
            cs.accept(c);
            cycleNode(c, cs);
        });
    }

    /**
     * The thrown KDBizException ends the calling handler before any action runs.
     */
    private void checkIsSelectData(List<Long> canvasIds) {
        if (CollectionUtils.isEmpty(canvasIds)) {
            throw new KDBizException(ResManager.loadKDString("请选择数据。", "AnalysisCanvasListPlugin_4",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    private void checkIsSelectOneData(List<Long> canvasIds) {
        // Exactly one id is needed; zero or several both throw.
        if (canvasIds.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "AnalysisCanvasListPlugin_6",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

}
