/*
 * A form plugin for editing one examine formula. The user picks templates from a catalog tree or a
 * related-template tree, picks members of the main dimension from a member tree, and fills one
 * dynamic text field per business-model dimension through member F7 dialogs. The chosen members
 * are gathered into a DynamicInfoCollection and wrapped in an ExamineFormulaInfo. That object is
 * stored in a map keyed by formula key, serialized to Base64 in the parent view's page cache, and
 * its display text is pushed to the parent's custom control. State between requests lives in page
 * caches: model ids, the main dimension, the current formula key, per-field member lists, the tab
 * manager and tree snapshots. afterCreateNewData must build the dynamic field page before the
 * trees and the stored formula are shown, because the later steps read those fields.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.report.IReportHelper;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The plugin also acts as a tab, tree-click and F7 listener and as a sub page that takes commands
 * from its parent. It is Serializable because showPreviewForm serializes the plugin instance
 * itself into the "parentplugin" custom parameter of the preview form.
 */
public class ExamineFormulaSettingPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, DynamicPage, TabSelectListener, SubPage,
        TreeNodeClickListener, Serializable {

    /**
     * There are three trees: template catalog, related templates and dimension members. Each has
     * its own control key and its own cache, list, focus and old-node keys. TreeSearchUtil keeps
     * search state per tree through these keys, so a search in one tree does not disturb the
     * others.
     */
    private static final String TREEVIEWAP = "treeviewap";
    private static final String TREEVIEWAP1 = "treeviewap1";
    private static final String TREEVIEWAP2 = "treeviewap2";
    private static final String SEARCHBEFORE1 = "searchbefore1";
    private static final String SEARCHBEFORE2 = "searchbefore2";
    private static final String SEARCHNEXT1 = "searchnext1";
    private static final String SEARCHNEXT2 = "searchnext2";
    /**
     * These keys hold the JSON of each tree's root node. The init methods write them and
     * TreeSearchUtil reads them when searching.
     */
    private static final String TREEVIEWAPCACHE = "treeviewapCacheKey";
    private static final String TREEVIEWAPCACHE1 = "treeviewapCacheKey1";
    private static final String TREEVIEWAPCACHE2 = "treeviewapCacheKey2";
    private static final String TREEVIEWAPLIST = "treeviewapList";
    private static final String TREEVIEWAPLIST1 = "treeviewapList1";
    private static final String TREEVIEWAPLIST2 = "treeviewapList2";

    private static final String TREEVIEWAPFOCUS = "treeviewapFocus";
    private static final String TREEVIEWAPFOCUS1 = "treeviewapFocus1";
    private static final String TREEVIEWAPFOCUS2 = "treeviewapFocus2";

    private static final String TREEVIEWAPOLDNODECACHE = "treeviewapOldNodeCache";
    private static final String TREEVIEWAPOLDNODECACHE1 = "treeviewapOldNodeCache1";
    private static final String TREEVIEWAPOLDNODECACHE2 = "treeviewapOldNodeCache2";

    /**
     * The template entity that template nodes and tab keys are looked up in. Its "templatetype"
     * decides which preview form a tab opens.
     */
    private static final String TEMPLATEENTITY = "eb_templateentity";
    /**
     * Suffix added to dataset group nodes in the account member tree, for example "12_D".
     * treeNodeClick skips ids that end with it, so a dataset node is never parsed as a member id.
     */
    private static final String DATASET_NODE_SIGN  = "_D";

    /**
     * Container panel that shows the opened template preview. It is hidden when no template is
     * available or when the last tab is closed.
     */
    private static final String FLEXPANELAP4 = "flexpanelap4";

    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";
    private static final String TEMPLATE_MODEL_DYNAMIC = "TemplateModel";
    private static final String TEMPLATE_MODEL = "TemplateModel";
    private static final String EB_FIXTEMPPREVIEW_EXAMINE = "eb_fixtemppreview_examine";

    /**
     * Key in the parent view's page cache that holds the Base64-serialized map from formula key to
     * ExamineFormulaInfo. The parent and this sub page share the formulas through this key.
     */
    public static final String formulaInfo_cache = "formulaInfo_cache";
    /**
     * Dimensions of the current business model. click, showFormulaDim and buildDimList each load
     * it on first use if it is still null.
     */
    private List<Dimension> bizAllDims = null;

    /**
     * While true, propertyChanged skips handleDimMemberChange. showFormulaDim sets it before it
     * writes field values, so those writes are not handled as user edits of a dimension member.
     */
    private boolean notChange;

    /**
     * The dynamic text fields exist only in the page stored by buildDimList. The control mapping
     * is rebound on every initialize so the fields resolve to controls. getPage returns null until
     * that page has been stored.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    /**
     * Wires every listener. The three tabs go to tabSelected, the six previous/next search buttons
     * go to click, the three trees go to treeNodeClick, and the three search boxes are bound to
     * their own tree's search keys.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabap1 = this.getControl("tabap1");
        tabap1.addTabSelectListener(this);
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
        Tab tabap2 = this.getControl("tabap2");
        tabap2.addTabSelectListener(this);
        this.addClickListeners(new String[]{"searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2"});
        final TreeView tview = this.getControl(TREEVIEWAP);
        tview.addTreeNodeClickListener(this);

        final TreeView treeView = this.getControl(TREEVIEWAP1);
        treeView.addTreeNodeClickListener(this);

        final TreeView treeView2 = this.getControl(TREEVIEWAP2);
        treeView2.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        // Empty text shows a prompt instead of searching. Otherwise the trimmed, lowercased text
        // is searched in the template catalog tree using that tree's cache and focus keys.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
                } else {
                    //传进来的搜索文本都是小写
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST, TREEVIEWAPFOCUS,
                                    TREEVIEWAPOLDNODECACHE) );
                }

            }
        });

        // Same search handler as above, bound to the related-template tree and its "1" keys.
        Search search1 = this.getControl("searchap1");
        search1.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
                } else {
                    //传进来的搜索文本都是小写
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1, TREEVIEWAPFOCUS1,
                                    TREEVIEWAPOLDNODECACHE1) );
                }

            }
        });
        // Same search handler, bound to the dimension member tree and its "2" keys.
        Search search2 = this.getControl("searchap2");
        search2.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
                } else {
                    //传进来的搜索文本都是小写
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2, TREEVIEWAPFOCUS2,
                                    TREEVIEWAPOLDNODECACHE2) );
                }

            }
        });
    }

    /**
     * A control key that matches an element of the dynamic page gets a TextEdit built from that
     * element, with this plugin added as click listener. That is how a click on a dimension field
     * reaches the F7 branch of click.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (getPage(getView()) != null) {
            Element element = getPage(getView()).findElementBySign(e.getKey());
            if (element != null) {
                TextEdit textEdit = (TextEdit) element.getControl(getView());
                textEdit.addClickListener(this);
                e.setControl(textEdit);
            }
        }
    }

    /**
     * Handles client events. "closeTab" carries one tab key. "closeTabs" carries a JSON array
     * whose map items supply "id". For example '[{"id":"101"},{"x":1}]' closes only "101". Input
     * that is not a list, or has no ids, closes nothing.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        String key = e.getEventArgs();
        switch (actionName) {
            case "closeTab":
                this.closeTabs(Collections.singleton(key));
                break;
            case "closeTabs":
                // Only the "id" of map items is collected. Other items and maps without "id" are
                // skipped, and keys stays empty when nothing qualifies.
                Set<String> keys = new HashSet(16);
                Object keysObj = JSONUtils.parse(key, Object.class);
                if (keysObj instanceof List) {
                    List<Object> keyList = (List) keysObj;
                    Iterator it = keyList.iterator();

                    while (it.hasNext()) {
                        Object item = it.next();
                        Object idObj;
                        if (item instanceof Map && (idObj = ((Map) item).get("id")) != null) {
                            keys.add(String.valueOf(idObj));
                        }
                    }
                }

                if (keys.size() > 0) {
                    this.closeTabs(keys);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Releases the given tabs from the cached TabManager and rebuilds the "tabap1" metadata from
     * the tabs that remain. It reselects the first tab if the current one was closed, caches the
     * manager again, and then tells the client to close the tabs. A null or empty key set does
     * nothing.
     */
    public void closeTabs(Set<String> keys) {
        if (keys != null && !keys.isEmpty()) {
            // The tab container metadata is built again from the manager's remaining tabs, each
            // becoming a TabPageAp with the tab's key and name, plus a busy tip.
            TabAp tabap = new TabAp();
            tabap.setKey("tabap1");
            tabap.setName(new LocaleString("tabap1"));
            tabap.setGrow(0);
            TabManager tabManager = this.getTabManager();
            keys.forEach((k) -> {
                tabManager.releaseTabByKey(k);
            });
            Iterator it = tabManager.iterator();

            while (it.hasNext()) {
                TabInfo tab = (TabInfo) it.next();
                TabPageAp page = new TabPageAp();
                page.setKey(tab.getTabKey());
                page.setName(new LocaleString(tab.getTabName()));
                tabap.getItems().add(page);
            }

            Map<String, Object> features = tabap.createControl();
            Map<String, Object> busyTips = new HashMap(1);
            busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
            features.put("busyTip", busyTips);
            this.getView().updateControlMetadata("tabap1", features);
            // "tabKey" is the key that handleTabs last opened. The first remaining tab becomes
            // active only when that key is among the closed ones.
            String currentTabKey = this.getPageCache().get("tabKey");
            String activeTabKey = null;
            if (keys.contains(currentTabKey)) {
                TabInfo tabInfo = tabManager.getFirstTabInfo();
                if (tabInfo != null) {
                    tabManager.setSelectTabInfo(tabInfo.getTabKey());
                    activeTabKey = tabInfo.getTabKey();
                }
            }

            // getTabManager deserializes a new object from the page cache on each call. The
            // released tabs and the new selection only persist if the manager is written back
            // here.
            this.cacheTabManager(tabManager);
            if (tabManager.getTabCount() > 0) {
                //控制关闭按钮
                tabManager.iterator().forEachRemaining((tabInfo) -> {
                    Map<String, Object> closeMap = new HashMap(1);
                    closeMap.put("closable", true);
                    this.getView().updateControlMetadata(tabInfo.getTabKey(), closeMap);
                });
                Tab reporttab = this.getView().getControl("tabap1");
                if (reporttab != null && activeTabKey != null) {
                    reporttab.activeTab(activeTabKey);
                }
            } else {
                // No tabs are left, so the preview container is hidden.
                this.getView().setVisible(false, new String[]{"flexpanelap4"});
                this.clearSelects(keys);
            }

            this.clearSelects(keys);
            // The client command receives the same key set, so the browser removes the same tabs
            // that were released on the server.
            this.getView().executeClientCommand("closeTab", new Object[]{keys});
        }

    }

    /**
     * "totalSelect" holds a Base64-serialized Set of Long ids, and the ids parsed from the closed
     * tab keys are removed from it. For example, a cached {101, 102} with keys {"101"} becomes
     * {102}. When nothing was cached, an empty set is written back.
     */
    public void clearSelects(Set<String> keys) {
        if (keys != null && !keys.isEmpty()) {
            String totalSelectStr = this.getPageCache().get("totalSelect");
            Set<Long> processIds = new HashSet(16);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(totalSelectStr)) {
                processIds = (Set) SerializationUtils.deSerializeFromBase64(totalSelectStr);
            }

            if (processIds != null) {
                ((Set) processIds).removeAll(IDUtils.toLongs(keys));
                String cache = SerializationUtils.serializeToBase64(processIds);
                this.getPageCache().put("totalSelect", cache);
            }

        }
    }

    /**
     * Runs commands sent by the parent page. "isDim" and "mainDimensionChange" store the first
     * parameter as the main dimension number when one is given. Each branch then shows exactly one
     * of the member tab ("tabpageap1") and the template tab ("tabpageap") and hides the other.
     */
    public void dealMsg(CommandParam commandParam) {
        String operation = commandParam.getOperation();
        List<Object> param;
        switch (operation) {
            case "isDim":
                this.selectTab("tabpageap1");
                param = commandParam.getParam();
                if (CollectionUtils.isNotEmpty(param)) {
                    String mainDimension = (String) param.get(0);
                    this.getPageCache().put("mainDimensionNumber", mainDimension);
                }
                this.getView().setVisible(true, new String[]{"tabpageap1"});
                this.getView().setVisible(false, new String[]{"tabpageap"});
                break;
            case "isTemplate":
                this.selectTab("tabpageap");
                this.getView().setVisible(true, new String[]{"tabpageap"});
                this.getView().setVisible(false, new String[]{"tabpageap1"});
                break;
            case "initTemplate":
                this.initTemplate();
                break;
            case "mainDimensionChange":
                param = commandParam.getParam();
                if (CollectionUtils.isNotEmpty(param)) {
                    String mainDimension = (String) param.get(0);
                    this.getPageCache().put("mainDimensionNumber", mainDimension);
                }
                this.selectTab("tabpageap");
                this.getView().setVisible(true, new String[]{"tabpageap"});
                this.getView().setVisible(false, new String[]{"tabpageap1"});
                break;
            default:
        }

    }

    /**
     * Startup order matters. buildDimList creates the dimension fields first, then the three trees
     * and the first template tab are built. Only after that are the stored formula's values
     * written into the fields. Without a "currentmemberkey" parameter, edit status finds no stored
     * formula and showFormulaDim returns at once.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        String mainDimensionNumber = (String) this.getView().getFormShowParameter().getCustomParam("mainDimensionNumber");

        String currentmemberkey = (String) this.getView().getFormShowParameter().getCustomParam("currentmemberkey");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(currentmemberkey)) {
            this.getPageCache().put("currentmemberkey", currentmemberkey);
        }

        // In edit status this flag is unboxed, and when true the dimension panel is shown
        // disabled, so the formula can only be viewed.
        Boolean isViewStatus = (Boolean) this.getView().getFormShowParameter().getCustomParam("isViewStatus");
        this.buildDimList();

        // 初始化第一个页签
        this.initTree(null);
        // 初始化第二个页签
        this.initRelationTempateTree();
        // 初始化第三个页签
        this.initDimMemberTree(mainDimensionNumber);
        // 初始化报表页签
        initTemplate();
        // In edit status the member tab is always activated and the template tab hidden. In add
        // status the "openType" parameter decides: "isDim" opens the member tab and anything else
        // opens the template tab.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            showFormulaDim(getFormulaInfo().get(currentmemberkey));
            if (isViewStatus) {
                getView().setEnable(false, "flexpanelap6");
            }
            this.getView().setVisible(true, new String[]{"flexpanelap6"});
            Tab tab = (Tab) this.getView().getControl("tabap2");
            String tab2ActivityKey = this.getPageCache().get("tab2_activity_key");
            if ("tabpageap1".equals(tab2ActivityKey)) {
                tab.selectTab("tabpageap1");
            }
            tab.activeTab("tabpageap1");
            this.getView().setVisible(false, new String[]{"tabpageap"});
        } else {
            String openType = (String) this.getView().getFormShowParameter().getCustomParam("openType");
            this.getView().setVisible(false, new String[]{"flexpanelap6"});

            Tab tab = (Tab) this.getView().getControl("tabap2");
            String tab2ActivityKey = this.getPageCache().get("tab2_activity_key");
            if ("tabpageap1".equals(tab2ActivityKey)) {
                tab.selectTab("tabpageap1");
            } else if ("tabpageap".equals(tab2ActivityKey)) {
                tab.selectTab("tabpageap");
            }

            if ("isDim".equals(openType)) {
                tab.activeTab("tabpageap1");
                this.getView().setVisible(false, new String[]{"tabpageap"});
            } else {
                tab.activeTab("tabpageap");
                this.getView().setVisible(false, new String[]{"tabpageap1"});
            }

        }

    }

    /**
     * 选中tab
     * @param tabKey
     */
    private void selectTab(String tabKey) {
        Tab tab = (Tab) this.getView().getControl("tabap2");
        String tab2ActivityKey = this.getPageCache().get("tab2_activity_key");
        if ("tabpageap1".equals(tab2ActivityKey)) {
            tab.selectTab(tabKey);
        }
        tab.activeTab(tabKey);
    }

    /**
     * The six search buttons step to the previous (LEFT) or next (RIGHT) match in their own tree.
     * Any other key is a dynamic dimension field. For those, the field's cached member list
     * preselects ids in a single-member F7. The callback action id is the field key, so
     * closedCallBack writes the result back to the same field.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("searchbefore")) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST, TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE,
                            TreeSearchUtil.SearchBtnStatus.LEFT) );
        } else if (key.equals("searchnext")) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST, TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE,
                            TreeSearchUtil.SearchBtnStatus.RIGHT) );
        } else if (key.equals("searchbefore1")) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1, TREEVIEWAPFOCUS1, TREEVIEWAPOLDNODECACHE1,
                            TreeSearchUtil.SearchBtnStatus.LEFT));
        } else if (key.equals("searchnext1")) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1, TREEVIEWAPFOCUS1, TREEVIEWAPOLDNODECACHE1,
                            TreeSearchUtil.SearchBtnStatus.RIGHT) );
        } else if (key.equals("searchbefore2")) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2, TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2,
                            TreeSearchUtil.SearchBtnStatus.LEFT) );
        } else if (key.equals("searchnext2")) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2, TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2,
                            TreeSearchUtil.SearchBtnStatus.RIGHT) );
        } else {
            if(bizAllDims == null){
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
            }
            String dimKey = getCurrentDimNumber(key);

            // Insertion order of the earlier selection is kept. Cached JSON that fails to parse is
            // ignored, so the F7 opens with nothing preselected.
            Set<Long> selectIds = Sets.newLinkedHashSet();
            {
                String oldValueStr = getPageCache().get(key);
                if( kd.bos.util.StringUtils.isNotEmpty(oldValueStr)){
                    try{
                        List<Map<String, Object>> valueList = SerializationUtils.fromJsonString(oldValueStr, List.class);
                        if(valueList!= null && !valueList.isEmpty()){
                            for( Map<String, Object> entry : valueList ){
                                selectIds.add(IDUtils.toLong(entry.get("id")) );
                            }
                        }
                    }catch (Exception ignore){
                    }
                }
            }
            openSingleViewpointF7(getModelId(), dimKey, selectIds, new CloseCallBack(this, key));
        }

    }

    /**
     * 打开单个维度的F7
     * @param modelid
     * @param dimKey 维度编码
     * @param oldValues 之前已选的项
     * @param closeCallBack
     */
    public void openSingleViewpointF7(Long modelid, String dimKey, Set<Long> oldValues, CloseCallBack closeCallBack){
        if (modelid == null || closeCallBack == null) {
            return;
        }
        Long businessModelId = getBizModelId();

        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, NewF7Utils.getDimension(modelid, dimKey));
        f7Param.setHideDecompose(false);
        // The business model is passed only when it is a real id, so a missing business model
        // leaves the F7 unrestricted by it.
        if (IDUtils.isNotNull(businessModelId)) {
            f7Param.setBusModelId(businessModelId);
        }
        if (!("Account").equals(dimKey) && !(SysDimensionEnum.Metric.getNumber()).equals(dimKey)) {
            f7Param.setShowVariable(true);
        } else {
            f7Param.setCanSelectRoot(false);
            f7Param.setShowVariable(false);
        }
        f7Param.setSelectIds(oldValues);

        //返回值设置
        f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setVerifyPermission(true);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(getView(), f7Param, closeCallBack);
    }


    /**
     * On the member tree, a click adds the member as a new formula. A blank id or a dataset node
     * such as "12_D" is ignored, and any other id is read as a member id of the main dimension.
     * Clicks in the other two trees treat the node id as a template id and open that template as a
     * tab. If no template row has that id, handleTabs gets null and does nothing.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("treeviewap2".equals(key)) {
            String nodeId = evt.getNodeId().toString();
            if(StringUtils.isBlank(nodeId) || nodeId.endsWith(DATASET_NODE_SIGN)){
                return;
            }
            DynamicInfoCollection membInfo = new DynamicInfoCollection(
                    ResManager.loadKDString("勾稽成员信息","ExamineServiceHelper_1", "epm-eb-business"),
                    new String[]{"id", "number", "name", "dimNum"});

            // The member is looked up in the current main dimension. If it is not found, the
            // collection stays empty and the formula text holds only the dimension name.
            Member member = this.getIModelCacheHelper().getMember(getMainDimensionNumber(), Long.valueOf(evt.getNodeId().toString()));

            if(member != null){
                membInfo.addInfo(new Object[]{member.getId(), member.getNumber(),member.getName(), member.getDimension().getNumber()});
                // An Account member also records its dataset and account id on the collection, and
                // showFormulaDim later uses the dataset to decide which dimension fields are
                // visible.
                if(SysDimensionEnum.Account.getNumber().equals(member.getDimension().getNumber())){
                    membInfo.setDatasetId(member.getDatasetId());
                    membInfo.setAccountId(member.getId());
                }
            }

            // A tree click always uses "add", so each click creates a new formula key instead of
            // changing the one being edited.
            this.newDealFormulaMembBackInfo(membInfo, "add");

        } else {
            String nodeId = evt.getNodeId().toString();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TEMPLATEENTITY, "id,name,templatetype", (new QFilter("id", "=", Long.valueOf(nodeId))).toArray());
            this.handleTabs(dynamicObject);
        }

    }

    /**
     * Field changes go to handleDimMemberChange unless notChange was set by showFormulaDim's
     * programmatic writes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
       if(!notChange) {
           this.handleDimMemberChange(propKey);
       }
    }

    /*
    处理维度成员变更事件
    * */
    private void handleDimMemberChange(String propKey){
//        1、获取当前维度的number
//       2、如果缓存中没有值，则说明删除
//        3、根据number更新缓存信息
//        4、如果维度为科目，则需要判断更新数据集和过滤出来的公式数
        List<DimensionItem> dimensionList = getAllDims(null, getBizModelId());
        // The changed property is matched back to its dimension through the same "cus_item_" key
        // scheme that buildDimList used.
        dimensionList = dimensionList.stream().filter(x -> {
            return getControlKey(x.getMemberModel(),x.getSeq()).equals(propKey);
        }).collect(Collectors.toList());
        if (dimensionList == null ||  dimensionList.size() <= 0) {
            return;
        }

        //获取维度number，置于缓存的memberInfo中
        String dimNum = dimensionList.get(0).getNumber();
        //判断缓存中是否存在当前维度
        String infoString = getPageCache().get(propKey);
        // With no cached selection there is no member data to apply, so the change is ignored.
        if(kd.epm.eb.common.utils.StringUtils.isEmpty(infoString)){
            return;
        }
        String value = (String)getModel().getValue(propKey);

        List<Map<String, Object>> list = SerializationUtils.fromJsonString(infoString, List.class);
        Map<String , Object> map = list.get(0);

        //获取模型
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        String currentmemberkey = this.getPageCache().get("currentmemberkey");
        String optionType = "add";
        DynamicInfoCollection formulaInfo = null;
        ExamineFormulaInfo examineFormulaInfo = null;
        // A known formula key means edit mode, "formulaEdit", even when its stored info is
        // missing, in which case a new collection is started below.
        if(!StringUtils.isEmpty(currentmemberkey)){
            examineFormulaInfo = this.getFormulaInfo().get(currentmemberkey);
            if(examineFormulaInfo != null){
                formulaInfo = examineFormulaInfo.getDynamicInfoCollection();
            }
            optionType = "formulaEdit";
        }
        if(formulaInfo == null) {

            formulaInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息","ExamineMemberEditPlugin_0", "epm-eb-formplugin"),
                    new String[]{"id", "number", "name", "dimNum", "templateId", "templateName"});
        }

        // There is at most one row per dimension here, and it is found by "dimNum".
        DynamicInfoCollection.InfoObject infoObject = formulaInfo.getInfoByOneProp("dimNum", dimensionList.get(0).getNumber());

        if (kd.epm.eb.common.utils.StringUtils.isEmpty(value)) {
            // 维度成员为空，移除该维度
            if(infoObject != null) {
                // Removing the Account row also zeroes the dataset and account ids, because they
                // come from the chosen account.
                if (SysDimensionEnum.Account.getNumber().equals(dimNum)){
                    formulaInfo.setAccountId(0L);
                    formulaInfo.setDatasetId(0L);
                }
                formulaInfo.removeInfoByOneProp("dimNum", dimensionList.get(0).getNumber());
            }

        } else {
            if(infoObject == null){
                formulaInfo.addInfo(new Object[]{map.get("id"), map.get("number"),map.get("name"), dimNum});

            }else{
                infoObject.setValueByPropName("id", Long.parseLong(map.get("id").toString()));
                infoObject.setValueByPropName("number", map.get("number").toString());
                infoObject.setValueByPropName("name", map.get("name").toString());

            }
            // The account is resolved by number to get its dataset. If it cannot be resolved, a
            // prompt is shown and the method returns before anything is saved.
            if (SysDimensionEnum.Account.getNumber().equals(dimNum)){
                Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), map.get("number").toString());
                if(account == null){
                    getView().showTipNotification(ResManager.loadKDString("请先选择科目。","ExamineMemberEditPlugin_2", "epm-eb-formplugin"));
                    return;
                }
                formulaInfo.setAccountId(account.getId());
                formulaInfo.setDatasetId(account.getDatasetId());
            }
        }


        // A new account can change the dataset and so the visible dimensions. For a new formula
        // examineFormulaInfo is still null here, so the refresh comes from
        // newDealFormulaMembBackInfo instead.
        if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            // 控制界面维度的显隐
            this.showFormulaDim(examineFormulaInfo);
        }

        this.newDealFormulaMembBackInfo(formulaInfo, optionType);

    }

    /**
     * Dynamic dimension fields have keys of the form "cus_item_" plus member model plus sequence.
     * Keys ending in "_id" are excluded, so "cus_item_M3" is true, while "cus_item_M3_id" and null
     * are false.
     */
    static  boolean isCustomItem(String controlKey ){
        if (controlKey == null ){
            return false;
        }
        return controlKey.startsWith("cus_item_") && !controlKey.endsWith("_id") ;
    }



    /**
     * 设置公式中某维度的显隐
     * @param examineFormulaInfo
     */
    private void showFormulaDim(ExamineFormulaInfo examineFormulaInfo) {

        if(examineFormulaInfo == null){
            return;
        }

        long datasetId = examineFormulaInfo.getDynamicInfoCollection().getDatasetId();
        // 获取数据集管理的维度
        Set<String> dataSetDims = getAllDims(datasetId, null).stream().map(x ->x.getNumber()).collect(Collectors.toSet());
        if(bizAllDims == null){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        }
        this.getView().setVisible(true, new String[]{"flexpanelap6"});
            // This is set before the setValue calls below so propertyChanged does not treat them
            // as edits.
            notChange = true;

        for (Dimension dimension : bizAllDims) {

            String controlKey = getControlKey(dimension);

            // The field is cleared first, so a dimension with no rows in the formula ends up
            // empty.
            this.getModel().setValue(controlKey, null);

            if(dataSetDims.contains(dimension.getNumber())) {
                this.getView().setVisible(true, new String[]{controlKey});
            }else{
                this.getView().setVisible(false, new String[]{controlKey});
            }
            if (examineFormulaInfo == null  || examineFormulaInfo.getDynamicInfoCollection() == null || examineFormulaInfo.getDynamicInfoCollection().isEmpty()) {
                continue;
            }
            List<Map<String , Object>> list = new ArrayList<>(examineFormulaInfo.getDynamicInfoCollection().getValues().size());
            StringBuilder sb = new StringBuilder();
            for (DynamicInfoCollection.InfoObject infoObject : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                if (!dimension.getNumber().equals(infoObject.getValueByPropName("dimNum").toString())) {
                    continue;
                }
                HashMap<String, Object> map = new HashMap<>(16);
                map.put("id", infoObject.getValueByPropName("id").toString());
                if(infoObject.getValueByPropName("number") != null) {
                    map.put("number", infoObject.getValueByPropName("number").toString());
                }
                if(infoObject.getValueByPropName("name") != null) {
                    map.put("name", infoObject.getValueByPropName("name").toString());
                    sb.append(infoObject.getValueByPropName("name").toString()).append(",");
                }
                list.add(map);
            }
            // The cache entry is written even when the list is empty, which replaces any earlier
            // selection for that field.
            this.getPageCache().put(controlKey, SerializationUtils.toJsonString(list));
            this.getPageCache().put(controlKey, SerializationUtils.toJsonString(list));
            // The trailing comma is cut, and the text is set only if at least one row had a name.
            if(org.apache.commons.lang.StringUtils.isNotEmpty(sb.toString())) {
                this.getModel().setValue(controlKey, sb.substring(0, sb.length() - 1));
            }

            this.getModel().setValue("formulaname", getFormulaName(examineFormulaInfo));
        }
        this.getView().updateView("flexpanelap6");
    }

    /**
     * Builds "template|dimension|member|…" from the formula, using only rows of the main
     * dimension. For example, template "T1", dimension "Entity" and members A and B give
     * "T1|Entity|A|B". If the main dimension cannot be found, the text built so far is returned,
     * such as "T1|".
     */
    private String getFormulaName(ExamineFormulaInfo examineFormulaInfo) {
        StringBuilder showVal = new StringBuilder();

        if (examineFormulaInfo.getTemplateName() != null ){
            showVal.append(examineFormulaInfo.getTemplateName()).append('|');
        }

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(getMainDimensionNumber());
        if (dimension == null) {
            return showVal.toString();
        }
        showVal.append(dimension.getName()).append('|');

        for (DynamicInfoCollection.InfoObject info : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
            if(getMainDimensionNumber().equals(info.getValueByPropName("dimNum")) ) {
                showVal.append((String) info.getValueByPropName("name"));
                showVal.append('|');
            }
        }

        return showVal.substring(0, showVal.length() - 1 );

    }

    /**
     * 根据数据集ID获取维度Id
     * @param dataSetId
     */
    private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel) {
        List<Dimension> dimensionList;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (dataSetId != null) {
            dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        } else if(bizModel != null && bizModel != 0l) {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
        }  else{
            dimensionList = modelCacheHelper.getDimensionList();
        }
        List<DimensionItem> dimensionItems = dimensionList.stream().map(d -> {
            return new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(),
                    "flexpanelap13");
        }).collect(Collectors.toList());

        return dimensionItems;
    }

    /**
     * Builds the formula's display text from the parent's main dimension and the first row for it,
     * then sends it to the parent's "examineformultext" control. Parent "showType" "1" (the
     * default when empty) shows names, "2" shows numbers, and any other value shows "name:number".
     * For example, "Entity:E|North:N01". The collection is then stored under the formula key in
     * the shared map.
     */
    private void newDealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {

        String showType = this.getView().getParentView().getPageCache().get("showType");
        showType = kd.epm.eb.common.utils.StringUtils.isEmpty(showType) ? "1" : showType;
        StringBuilder showVal = new StringBuilder();
        Object maindimension = this.getView().getParentView().getModel().getValue("maindimension");
        if(maindimension == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。","FixTemplatePreview_0", "epm-eb-formplugin"));
            return;
        }
        // The parent's "maindimension" value is split on "-", and its first part is taken as the
        // dimension id.
        String[] split = maindimension.toString().split("-");

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.parseLong(split[0]));

        if("1".equals(showType)){
            showVal.append(dimension.getName());
        }else if("2".equals(showType)){
            showVal.append(dimension.getNumber());
        }else {
            showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
        }
        showVal.append('|');

        for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
            if(!dimension.getNumber().equals((String) info.getValueByPropName("dimNum")) ) {
                continue;
            }
            if("1".equals(showType)){
                showVal.append((String) info.getValueByPropName("name"));
            }else if("2".equals(showType)){
                showVal.append((String) info.getValueByPropName("number"));
            }else {
                showVal.append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
            }
            showVal.append('|');

            // Only the first matching row is shown, so the text carries at most one member.
            break;
        }
        if (showVal.length() == 0) {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错","EbExamineEditPlugin_18", "epm-eb-formplugin"));
        } else {
            CustomControl customControl = this.getView().getParentView().getControl("examineformultext");
            // A new formula key is "formult" plus the current milliseconds. In edit mode it is
            // replaced below by the cached current key.
            String memberKey = "formult" + System.currentTimeMillis();
            Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
            String newShowVal = showVal.substring(0, showVal.length() - 1);

            // 这里判断是新增还是修改，新增的话key是+时间，修改的话key是选择的key
            if (backKey.equals("formulaEdit")) {
                memberKey = this.getPageCache().get("currentmemberkey");
                JSONObject data = new JSONObject();
                data.put("operate","updateText");
                StringBuilder sb = new StringBuilder();
                sb.append("{\"");
                sb.append(memberKey);
                sb.append("\",\"");
                sb.append(newShowVal);
                sb.append("\"}");
                data.put("data",sb.toString());
                customControl.setData(data);
            } else {
                customControl.setData(EbExamineEditPlugin.packAddText(memberKey, newShowVal));
            }
            // 将最新的key值存入缓存
            this.getPageCache().put("currentmemberkey", memberKey);

            // 触发前端事件，把组件里的文本同步到前端页面
            this.getView().sendFormAction(this.getView().getParentView());

            formulaMemberInfo.setName(newShowVal);


            // An edited formula keeps its stored ExamineFormulaInfo, so its template id and name
            // are carried over. A new formula gets a new ExamineFormulaInfo.
            ExamineFormulaInfo examineFormulaInfo = backKey.equals("formulaEdit") ? formultInfo.get(memberKey) : null;
            if (examineFormulaInfo == null) {
                examineFormulaInfo = new ExamineFormulaInfo();
            }
            examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
            formultInfo.put(memberKey, examineFormulaInfo);
            this.updataFormulaInfoCache(formultInfo);
            // 修改引入缓存的标志位，点击保存后才保存缓存
            this.getView().getParentView().getPageCache().put("datachange", "true");

            // 控制界面维度的显隐
            showFormulaDim(examineFormulaInfo);
            this.getView().setVisible(true, new String[]{"flexpanelap6"});
        }


    }

    /**
     * A null map removes the shared formula cache from the parent view. Otherwise the whole map is
     * serialized to Base64 and replaces the cached one.
     */
    private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
        if (info == null) {
            this.getView().getParentView().getPageCache().remove(formulaInfo_cache);
        } else {
            this.getView().getParentView().getPageCache().put(formulaInfo_cache, SerializationUtils.serializeToBase64(info));
        }

    }

    /**
     * The page cache value, which dealMsg updates, takes priority over the value the form was
     * opened with.
     */
    private String getMainDimensionNumber() {
        String mainDimensionNumber = this.getPageCache().get("mainDimensionNumber");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(mainDimensionNumber)) {
            mainDimensionNumber = (String) this.getView().getFormShowParameter().getCustomParam("mainDimensionNumber");
        }
        return mainDimensionNumber;
    }

    /**
     * The first template selected on the parent form, read from its "fbasedataid", opens as a tab.
     * If the parent has none, the preview container is hidden.
     */
    private void initTemplate() {

        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getView().getParentView().getModel().getValue("ebtemplates");
        if(ebtemplates == null || (ebtemplates).size() <= 0){
            //无数据模板 默认
            this.getView().setVisible(false, new String[]{FLEXPANELAP4});
        }else {
            this.handleTabs(ebtemplates.get(0).getDynamicObject("fbasedataid"));
        }


    }

    /**
     * Opens a template as a tab of "tabap1". Its type is cached, the tab is added to the manager
     * unless it is already there, and the whole tab strip metadata is rebuilt with every tab
     * closable. The tab is then made the selected one. A null template does nothing.
     */
    private void handleTabs(DynamicObject template) {
        if (template == null) {
            return;
        }

        List<TabInfo> tabInfos =new ArrayList<>(16);
        String tabName = template.getString("name");
        // "templatetype" is cached for the selected template. tabSelected reads the type again
        // from the database row.
        this.getPageCache().put("templatetype", template.getString("templatetype"));
        TabInfo tabInfo = new TabInfo(template.getString("id"), tabName);
        tabInfo.putUserObject("templateObj", template);
        tabInfos.add(tabInfo);
        if (tabInfos.isEmpty()) {
            return;
        }
        TabAp tabap = new TabAp();
        tabap.setKey("tabap1");
        tabap.setName(new LocaleString("tabap1"));
        tabap.setGrow(0);
        TabManager tabManager = this.getTabManager();
        String tabKey = null;
        for(TabInfo t : tabInfos) {
            tabKey = t.getTabKey();
            TabInfo tabInfo1 = tabManager.searchTab(tabKey);
            if (tabInfo1 == null) {
                tabManager.addTabInfo(t);
            }
        }

        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();

        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("tabap1", features);
        Map<String, Object> closeMap = new HashMap(1);
        closeMap.put("closable", true);
        keys.forEach((key) -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
        // The current tab key is cached for closeTabs, and the manager is written back so the
        // selection persists.
        this.getPageCache().put("tabKey", tabKey);
        tabManager.setSelectTabInfo(tabKey);
        this.cacheTabManager(tabManager);
        Tab reporttab = this.getView().getControl("tabap1");
        if (reporttab != null) {
//            是否发送激活事件
            String tab1LastActiveTab = this.getPageCache().get("tab1_lastActiveTab");
            // When this tab is already the one tabSelected last recorded, tabSelected is called
            // directly to load its content. Otherwise the client is asked to activate it.
            if (StringUtil.equals(tabKey, tab1LastActiveTab)) {
                TabSelectEvent event = new TabSelectEvent(reporttab, tabKey);
                this.tabSelected(event);
            } else {
               reporttab.activeTab(tabKey);
            }

        }
    }

    /**
     * The whole TabManager is kept byte-serialized in the page cache, because the plugin keeps no
     * state between requests except the page cache.
     */
    public void cacheTabManager(TabManager tabManager) {
        this.getPageCache().put("tabManager", ObjectSerialUtil.toByteSerialized(tabManager));
    }


    /**
     * Returns a new deserialized copy on each call, or an empty manager when nothing is cached.
     * Changes to the returned object must be saved with cacheTabManager.
     */
    public TabManager getTabManager() {
        TabManager tabManager = null;
        String str = this.getPageCache().get("tabManager");
        if (StringUtils.isNotEmpty(str)) {
            tabManager = (TabManager)ObjectSerialUtil.deSerializedBytes(str);
        }

        if (tabManager == null) {
            tabManager = new TabManager();
        }

        return tabManager;
    }

    /**
     * Rebuilds the member tree of the main dimension under an unnamed root. Account members are
     * grouped under dataset nodes by buildAccountTree. Every other dimension gets the full member
     * subtree from the root member of the business model's view. The tree is then sent to the
     * client, snapshotted for search, and the label is set to the dimension name.
     */
    private void initDimMemberTree(String mainDimensionNumber) {

        TreeNode rootNode = new TreeNode(null, "", "root");

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(mainDimensionNumber);

        // The view id comes from the business model, so the root member is the one seen through
        // that model's view of the dimension.
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(getBizModelId(), dimension.getNumber());
        Member rootMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, dimension.getNumber());
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            buildAccountTree(rootNode, getBizModelId(), rootMember);
        } else {

            TreeNode treeNode = buildTreeNode(rootMember, rootNode.getId());
            rootNode.addChild(treeNode);
        }

        rootNode.setIsOpened(true);

        TreeView accountTree = this.getControl(TREEVIEWAP2);
        accountTree.deleteAllNodes();
        // 审计跟踪特殊处理
        LambdaUtils.run(() -> {
            // For the AuditTrail dimension only, if a child numbered "BudgetOccupation" exists,
            // its id is passed to TreeNodeUtils.filter on the root before the tree is added.
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                return;
            }

            List<Member> childrenMemberList = rootMember.getChildren();
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(childrenMemberList)) {
                return;
            }

            Member budgetOccupationMember = childrenMemberList.stream()
                    .filter(item -> "BudgetOccupation".equals(item.getNumber()))
                    .findFirst()
                    .orElse(null);
            if (budgetOccupationMember == null) {
                return;
            }

            Set<String> filterIdStringSet = new LinkedHashSet<>(16);
            filterIdStringSet.add(ObjUtils.getString(budgetOccupationMember.getId()));
            TreeNodeUtils.filter(rootNode, filterIdStringSet);
        });
        accountTree.addNode(rootNode);

// 展开数据集节点

        List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
        // First-level nodes are marked opened after the tree was sent, so the flag affects only
        // the cached snapshots written below.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            for (TreeNode treeNode : childrenTreeNodeList) {
                treeNode.setIsOpened(true);
            }
        }
        // The JSON snapshot for search is written and the old search state is cleared, so
        // previous/next does not use matches from an earlier tree.
        this.getPageCache().put(TREEVIEWAPCACHE2, SerializationUtils.toJsonString(rootNode));
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2, TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2));

        getOrCacheTreeNode(TREEVIEWAP2, rootNode);

        Label label = this.getControl("labelap");

        label.setText(dimension.getName());

    }

    private  static final String TREE_NODE_CACHE_VALUE_SEGMENT_NAME = "_cache";

    /**
     * Called with a node, it stores the node's JSON under the tree key plus "_cache" and returns
     * null. Called with null, it returns the stored node, or null when nothing is stored.
     */
    private TreeNode getOrCacheTreeNode(String treeKeyString, TreeNode treeNode) {
        if (treeNode == null) {
            String cacheString = getPageCache().get(treeKeyString+ TREE_NODE_CACHE_VALUE_SEGMENT_NAME );
            if (cacheString != null) {
                return SerializationUtils.fromJsonString(cacheString, TreeNode.class);
            }
        } else {
            getPageCache().put(treeKeyString + TREE_NODE_CACHE_VALUE_SEGMENT_NAME, SerializationUtils.toJsonString(treeNode));
        }
        return null;
    }

    /**
     * Groups the account root's children by dataset, keeping only datasets of the business model,
     * and records each dataset's lowest member seq. Datasets are ordered by that seq: dataset 7 at
     * seq 5 and dataset 3 at seq 2 give the order 3, 7. Each becomes an opened "<id>_D" node with
     * its members sorted by seq below it. With no business model or no children, no groups are
     * built.
     */
    private void buildAccountTree(
            TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember) {
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
        if (bizModelIdLong != null
                && !bizModelIdLong.equals(0L)
                && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildrenNotWithCosmic()) {
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);

                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                if (minMemberSeqInteger == null || minMemberSeqInteger > member.getSeq()) {
                    dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
                }
            }
        }
        String selectFieldArrayString = "id,name,number";
        // Dataset names come from eb_dataset in one query, keyed by id string. The
        // try-with-resources closes the DataSet.
        try (DataSet dataSet =
                     QueryServiceHelper.queryDataSet(
                             "getdataset",
                             "eb_dataset",
                             selectFieldArrayString,
                             new QFilter("id", "in", dataSetMemberMap.keySet()).toArray(),
                             null)) {
            Map<String, Map<String, Object>> columnMap =
                    DbUtils.getColumnMap(dataSet, selectFieldArrayString, "id");
            // No dataset rows means no dataset nodes, and the root is left without children.
            if (MapUtils.isEmpty(columnMap)) {
                return;
            }
            List<Long> dataSetIdLongList =
                    dataSetIdMinMemberSeqMap.entrySet().stream()
                            .sorted(Entry.comparingByValue())
                            .map(Entry::getKey)
                            .collect(Collectors.toList());
            // On the new form style every dataset node shows the fixed Account number and name.
            // Otherwise it shows the dataset's own name.
            String rootNodeText =
                    isNewEbForm()
                            ? SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName()
                            : null;
            for (Long dataSetIdLong : dataSetIdLongList) {
                Map<String, Object> map = columnMap.get(ObjUtils.getString(dataSetIdLong));
                TreeNode dataSetTreeNode =
                        new TreeNode(
                                rootTreeNode.getId(),
                                dataSetIdLong + DATASET_NODE_SIGN,
                                rootNodeText == null ? ObjUtils.getString(map.get("name")) : rootNodeText);
                dataSetTreeNode.setIsOpened(true);
                rootTreeNode.addChild(dataSetTreeNode);
                List<Member> memberList = dataSetMemberMap.get(dataSetIdLong);
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
                    continue;
                }
                memberList =
                        memberList.stream()
                                .sorted(Comparator.comparing(BaseCache::getSeq))
                                .collect(Collectors.toList());
                for (Member member : memberList) {
                    dataSetTreeNode.addChild(buildTreeNode(member, dataSetIdLong.toString()));
                }
            }
        }
    }

    /**
     * Builds a member's subtree recursively. Node id is the member id and text is "number name".
     * Children are sorted by seq at every level.
     */
    private TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        TreeNode treeNode =
                new TreeNode(
                        parentIdString,
                        String.valueOf(parentMember.getId()),
                        parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildrenNotWithCosmic();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        memberList =
                memberList.stream()
                        .sorted(Comparator.comparing(BaseCache::getSeq))
                        .collect(Collectors.toList());
        for (Member member : memberList) {
            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
        return treeNode;
    }

    /**
     * Creates one text field per business-model dimension in panel "flexpanelap6". The field key
     * comes from getControlKey, and the dimension id, number and name are kept as user objects.
     * setPage stores the page for initialize and onGetControl, and updatePage sends it to the
     * client.
     */
    public void buildDimList(){
        if(bizAllDims == null){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        }
        Page page = new Page();
        Area area = new Area("flexpanelap6");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        margin.setBottom("0");
        margin.setRight("20px");
        margin.setLeft("5px");
        style.setMargin(margin);
        for (Dimension info : bizAllDims) {
            String number = info.getNumber();
            String name = info.getName();
            Long id = info.getId();
            String membermodel = info.getMemberModel();
            TextEditElement textElement = new TextEditElement(name, getControlKey(info), membermodel);
            // The fields are marked db-ignored, so their text is not saved as entity data. The
            // member selection lives in the page cache instead.
            textElement.setDbIgnore(true);
            textElement.addUserObject("id", id);
            textElement.addUserObject("number", number);
            textElement.addUserObject("displayName", number);
            textElement.addUserObject("name", name);
            textElement.setLabelDirection("v");
            textElement.setMustInput(false);
            textElement.setWidth(new LocaleString("215px"));
            textElement.setStyle(style);
            textElement.setQuickAddNew(false);
            area.addElement(textElement);

        }
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());

    }

    /**
     * Queues an "updateControlMetadata" client action. An empty "items" array is added when the
     * map has none.
     */
    protected void updateControlMetadata(String key, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }
        paras.add(ctl);
        this.getView().getService(IClientViewProxy.class).addAction("updateControlMetadata", paras);
    }

    /**
     * Field key of a dimension: member model "M" and seq 3 give "cus_item_M3".
     */
    private String getControlKey(Dimension dimension) {
        return "cus_item_" + dimension.getMemberModel() + dimension.getSeq();
    }

    private String getControlKey(String memberModel, Integer seq) {
        return "cus_item_" + memberModel + seq;
    }

    /**
     * 初始化树
     * @param selecttreeNode
     */
    private void initTree(final TreeNode selecttreeNode) {

        TreeView treeview = this.getControl(TREEVIEWAP);
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(getModelId(),this.getClass().getName());
        if (null == root) {
            return ;
        }
        TreeModel treeModel = new TreeModel((ITreeNode) root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);

        DynamicObjectCollection query = QueryServiceHelper.query(TEMPLATEENTITY, "id,name,templatecatalog", new QFilter("model", "=", getModelId()).and("isreadonly", "!=", "1").and("dataset.businessmodel.id", "=", getBizModelId()).toArray());
        HashMap<String, List<TreeNode>> maps = new HashMap<>();
        for (DynamicObject dyn : query) {
            List<TreeNode> templates = maps.get(dyn.getString("templatecatalog"));
            if (null == templates) {
                templates = new ArrayList<>(16);
                maps.put(dyn.getString("templatecatalog"),templates);
            }
            TreeNode treeNode1 = new TreeNode();
            treeNode1.setData(dyn);
            treeNode1.setText(dyn.getString("name"));
            treeNode1.setId(dyn.getString("id"));
            treeNode1.setParentid(dyn.getString("templatecatalog"));
            templates.add(treeNode1);
        }
        for(Entry<String , List<TreeNode>> entry: maps.entrySet()){
            TreeNode treeNode1 = treeNode.getTreeNode(entry.getKey());
            if(null != treeNode1){
                treeNode1.addChildren(entry.getValue());
            }
        }
        this.getPageCache().put(TREEVIEWAPCACHE,SerializationUtils.toJsonString(treeNode));
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST, TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE));
        treeModel.cache2page(this.getPageCache());
        if(null == selecttreeNode){
            treeview.focusNode(new TreeNode(null,String.valueOf(root.getId()),null));
        }else{
            treeview.focusNode(selecttreeNode);
        }

        treeview.expand(root.getId().toString());

    }

    /**
     * For "tabap1" it records the last active tab. If the tab is in the manager, the template row
     * is loaded: type "1" opens the dynamic template form, type "4" opens the fixed preview, and
     * other types show nothing. For "tabap" and "tabap2" the matching tree is rebuilt from scratch
     * on every selection.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();
        if (tabKey == null) {
            return;
        }
        if ("tabap1".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            this.getPageCache().put("tab1_lastActiveTab", tabKey);
            this.getTabManager().getSelectedTabInfo();
            this.getTabManager().setSelectTabInfo(tabKey);
            TabInfo tabInfo = this.getTabManager().searchTab(tabKey);
            if (tabInfo != null) {
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tabKey, "eb_templateentity");
                if(dyna == null){
                    return;
                }
                if("1".equals(dyna.getString("templatetype"))){
                    showDynaTemplate(dyna);
                }else if("4".equals(dyna.getString("templatetype"))){
                    showPreviewForm(dyna);
                }
            }

        } else if ("tabap".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            //先判断选择哪个页签
            if("relatetemplate".equals(tabKey)){
                initRelationTempateTree();
            } else if("selecttemplate".equals(tabKey)){
                this.initTree(null);
            }
        } else if ("tabap2".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            if ("tabpageap1".equals(tabKey)) {
                String mainDimensionNumber = getMainDimensionNumber();
                initDimMemberTree(mainDimensionNumber);
            } else if ("tabpageap".equals(tabKey)) {
                initTree(null);
            }
        }


    }

    /**
     * Builds the related-template tree: a root with id "0" whose children are the parent's
     * selected templates followed by templates referenced by stored formulas. A template already
     * present, matched by id, is not added twice, and formulas without a template id are skipped.
     * All nodes are then expanded.
     */
    private void initRelationTempateTree() {

        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText("test");

        Map<String, Object> data = new HashMap(16);
        data.put("id", root.getId());
        data.put("name", root.getText());
        data.put("level", "1");
        root.setData(data);

        // 添加上级页面已选模板的节点
        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getView().getParentView().getModel().getValue("ebtemplates");
        if(ebtemplates != null){

            for (DynamicObject dynamicObject : ebtemplates) {
                TreeNode treeNode = root.getTreeNode(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
                if (treeNode == null) {
                    treeNode = new TreeNode();
                    treeNode.setParentid(root.getId());
                    treeNode.setId(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
                    treeNode.setText(dynamicObject.getDynamicObject("fbasedataid").getString("name"));

                    data.put("id", treeNode.getId());
                    data.put("name", treeNode.getText());
                    data.put("level", "2");
                    treeNode.setData(data);

                    root.addChild(treeNode);
                }
            }
        }
        // 添加公式中引用的模板节点
        Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
        if(examineFormulaInfoMap != null ){

            for (ExamineFormulaInfo examineFormulaInfo : examineFormulaInfoMap.values()) {
                if (examineFormulaInfo.getTemplateId() == null){
                    continue;
                }
                TreeNode treeNode = root.getTreeNode(examineFormulaInfo.getTemplateId().toString());
                if (treeNode == null) {
                    treeNode = new TreeNode();
                    treeNode.setParentid(root.getId());
                    treeNode.setId(examineFormulaInfo.getTemplateId().toString());
                    treeNode.setText(examineFormulaInfo.getTemplateName());

                    data.put("id", treeNode.getId());
                    data.put("name", treeNode.getText());
                    data.put("level", "2");
                    treeNode.setData(data);

                    root.addChild(treeNode);
                }
            }
        }


        this.getPageCache().put(TREEVIEWAPCACHE1,SerializationUtils.toJsonString(root));
        TreeView tree = this.getView().getControl(TREEVIEWAP1);
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.focusNode(root);
        tree.expand(root.getId());
        if (root.getChildren() != null) {
            for (TreeNode treeNode : root.getChildren()) {
                tree.expand(treeNode.getId());
            }
        }

    }

    /**
     * Reads the shared formula map from the parent view's cache, or an empty LinkedHashMap when
     * absent, so callers never get null. Changes must be written back with updataFormulaInfoCache.
     */
    private Map<String, ExamineFormulaInfo> getFormulaInfo() {
        Map<String, ExamineFormulaInfo> fromulaInfo = null;
        String infoStr = this.getView().getParentView().getPageCache().get(formulaInfo_cache);
        if (infoStr != null){
            fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
        }
        if (fromulaInfo == null) {
            fromulaInfo = new LinkedHashMap<>();
        }
        return fromulaInfo;
    }

    /**
     * Prefers the page-cached id and otherwise reads the "model" parameter and caches it. Returns
     * null when neither exists.
     */
    public Long getModelId() {
        String modelIdString = this.getPageCache().get("model");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(modelIdString)) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            if (modelId != null) {
                this.getPageCache().put("model", modelId.toString());
            }
            return modelId;
        } else {
            return Long.valueOf(modelIdString);
        }
    }

    /**
     * Same lookup for the business model id under "bizModelId". Returns null when neither the
     * cache nor the parameter has one.
     */
    public Long getBizModelId() {
        String bizModelIdString = this.getPageCache().get("bizModelId");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(bizModelIdString)) {
            Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
            if (bizModelId != null) {
                this.getPageCache().put("bizModelId", bizModelId.toString());
            }
            return bizModelId;
        } else {
            return Long.valueOf(bizModelIdString);
        }
    }

    /**
     * Opens the fixed-template preview inside the preview container. It passes the model id, the
     * serialized plugin itself, the template id and spread data. When the template model loads, it
     * also passes its base info and JSON.
     */
    public void showPreviewForm(DynamicObject dyna) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("parentplugin", ObjectSerialUtil.toByteSerialized(this));
        this.getView().setVisible(true, new String[]{FLEXPANELAP4});
        formShowParameter.setCustomParam("parentform", "examine");
        formShowParameter.setCustomParam("templateid", dyna.getLong("id"));
        formShowParameter.setCustomParam("spreadserial", dyna.getString("spreadserial"));
        ITemplateModel templateModel = getTemplateModel(dyna.getString("id"));
        if (templateModel != null){
            formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            formShowParameter.setCustomParam("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
        }
        StyleCss css = new StyleCss();
        css.setHeight("100%");
        formShowParameter.setFormId(EB_FIXTEMPPREVIEW_EXAMINE);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(FLEXPANELAP4);

        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(formShowParameter);
    }

    /**
     * An empty id gives null. Otherwise the template model is the left part of the pair from
     * IReportHelper.
     */
    private ITemplateModel getTemplateModel(String temId) {
        if (org.apache.commons.lang.StringUtils.isEmpty(temId)){
            return null;
        }
        Pair<ITemplateModel, String> templateModel = IReportHelper.getTemplateModel(temId);
        return templateModel.getLeft();
    }

    /**
     * Copies the template row into a BgTemplate and opens the dynamic template form inside the
     * preview container. Empty "dataunit" becomes "0". The page id joins the current page id, the
     * template id and the current milliseconds, so each opening is a new page.
     */
    private void showDynaTemplate(DynamicObject dyna) {
        this.getView().setVisible(true, new String[]{FLEXPANELAP4});

        BgTemplate templateBaseInfo = new BgTemplate();
        // True only when the row type has the property and its value is not null. It guards the
        // model and catalog reads below.
        Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(	kd.bos.util.StringUtils.isEmpty(dyna.getString("dataunit")) ? "0" : dyna.getString("dataunit"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        templateBaseInfo.setModelID(defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id") ));
        templateBaseInfo.setCatalog(defaultIfNotExist(pexist, "templateCatalog", 0L, () -> dyna.getDynamicObject("templateCatalog").getLong("id")));
        templateBaseInfo.setStatus(dyna.getString("templatestatus"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        DynamicObjectCollection dynamicObjectCollection = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = dynamicObjectCollection.stream()
                .map(e -> e.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dyna.getLong("dataset.id")));
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));

        String data = (String) dyna.get("data");
        templateBaseInfo.setVarBase((String)dyna.get("varbaseforeb"));

        String pageId = this.getView().getPageId() + templateBaseInfo.getId() + System.currentTimeMillis();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setCustomParam("RealParentPageId", this.getView().getPageId());
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("eb_dynamictemp_examine");
        StyleCss css = new StyleCss();
        css.setHeight("100%");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(FLEXPANELAP4);
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin", new Object[]{templateBaseInfo.getName()}));
        formShowParameter.setCustomParam("KEY_MODEL_ID", templateBaseInfo.getModelID());
        formShowParameter.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        formShowParameter.setCustomParam("varbaseforeb", (String) dyna.get("varbaseforeb"));
        formShowParameter.setCustomParam("TemplateModel", data);

        formShowParameter.setCustomParam("parentpageid", this.getView().getPageId());
        formShowParameter.setCustomParam("templateid", dyna.getString("id"));
        formShowParameter.setCustomParam("parentform", "examine");
        this.getView().showForm(formShowParameter);
    }

    /**
     * The supplier runs only when the predicate passes. For example, a row without
     * "templateCatalog" gets 0 and getDynamicObject is never called.
     */
    private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue,
                                    Supplier<R> supplier) {
        if (!p.test(prop)) {
            return defaultValue;
        }
        return supplier.get();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        long bizModelId = getBizModelId();
        switchDimNewF7(event, bizModelId);
    }

    /**
     * The model receives a clone of the original entity type instead of the original instance.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The action id is the field key, or a dimension number from switchDimNewF7. An empty or
     * missing result, as when the F7 is cancelled, changes nothing. The member JSON is cached
     * before setValue because setValue triggers propertyChanged, and handleDimMemberChange reads
     * that cache. For example, rows A and B give the field text "A,B".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        if (rows == null || rows.size() <= 0) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : rows) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("id", dynamicObject.getLong("id"));
            map.put("number", dynamicObject.getString("number"));
            map.put("name", dynamicObject.getString("name"));
            sb.append(dynamicObject.getString("name"));
            sb.append(",");
            list.add(map);
        }
        this.getPageCache().put(key, SerializationUtils.toJsonString(list));
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(sb.toString())) {
            this.getModel().setValue(key, sb.subSequence(0, sb.length() - 1));
        }

        this.getPageCache().put("datachange", "true");
    }
    /**
     * Replaces a list F7 on a dimension field with the member F7. It returns when the bill form's
     * tree number maps to no system dimension, or when the dimension or model cannot be found.
     * Custom fields use their own key as callback action id, and other fields use the dimension
     * number.
     */
    @Override
    public void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
        FormShowParameter showParameter = evt.getFormShowParameter();
        String f7Key = evt.getProperty().getName();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            String billFormId = listShowParameter.getBillFormId();

            SysDimensionEnum EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            //当前维度
            String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
            if (dimNumber == null) {
                return;
            }
            if (EbDimensionEnum == null) {
                return;
            }

            String closeBackMethod =  "";
            if( isCustomItem(f7Key)){
                closeBackMethod = f7Key;
            }else {
                closeBackMethod = SysDimensionEnum.getNumberByLowerCaseNumber(dimNumber);
            }

            Long modelId = getModelId();
            if (IDUtils.isNull(modelId)) {
                return;
            }

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            if (busModelId != null) {
                f7Param.setBusModelId(busModelId);
            }
            f7Param.setShowVariable(true);
            NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, closeBackMethod));
        }
    }


    /**
     * For "cus_item_" keys the number comes from the matching DimensionItem. Any other key is
     * looked up in the dynamic page, and its "number" user object is returned as a string.
     */
    public String getCurrentDimNumber(String controlKey) {
        if( isCustomItem(controlKey)){
            DimensionItem dimItem = findItemByKey(controlKey);
            return dimItem.getNumber();
        }
        Element element = getPage(getView()).findElementBySign(controlKey);
        return String.valueOf(element.getUserObject("number"));
    }

    /**
     * First dimension of the business model whose field key equals the given key, or null when
     * none matches.
     */
    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = getAllDims(null, getBizModelId());
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

}
