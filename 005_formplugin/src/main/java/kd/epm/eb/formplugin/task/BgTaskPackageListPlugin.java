/*
 * Drives the budget task list page: a filter panel picks a model, business model, periods and
 * creator, and a tree grid lists task packages whose sub tasks are loaded when a package row is
 * expanded. Filter setup writes the chosen ids to the page cache under "model", "busmodel",
 * "period" and "creator", and the query and action methods read them back through getModelId,
 * getBizModelId and getPeriodIds, so filter init has to run before any query. Searches build a
 * QFilter list, cache it serialized under "filters" and refill the grid, and later refreshes
 * replay that cached list. Toolbar buttons route to the inner Task helper for sub task actions and
 * to TaskPack for package copy, delete and dispatch. Child forms and confirm boxes report back
 * through closedCallBack and confirmCallBack, which usually end in a refresh.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.WorkdayUtils;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.common.utils.task.BgTaskServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements the filter, toolbar, search and tree node listener interfaces, so one instance
 * answers filter init, item clicks and child row loading for the grid.
 */
public class BgTaskPackageListPlugin extends AbstractListPlugin implements FilterContainerInitListener, ItemClickListener, SearchClickListener, TreeNodeQueryListener {

    /**
     * Key in the map returned by the copy form; copyTask reads it as a Boolean and, when it is
     * true, loads the field list that includes isclosed.
     */
    public static final String TASKSTATE = "taskstate";

    /**
     * Key in the copy form's return map; when its Boolean is true, copyTask also clones the saved
     * dispatch rows of the package and of each sub task.
     */
    public static final String ORGSCOPE = "orgscope";

    private static final String MODEL_COMBO_ITEMS = "model_comboItem";

    private static final String PERIOD = "period";

    private static final String CREATOR = "creator";

    private static final String CREATE_DATE = "create_date";

    private static final String TASK_LIST = "task_list";

    private static final String FILTER_CONTAINER = "filtercontainerap";

    /**
     * Close callback id for the package copy form; closedCallBack matches it to run copyTask.
     */
    private static final String TASK_PACK_COPY = "taskPackCopy";

    /**
     * Confirm callback id for package deletion; confirmCallBack runs TaskPack.delete only when the
     * user answers Yes.
     */
    private static final String TASK_PACK_DEL = "taskPackDel";

    private static final Log log = LogFactory.getLog(BgTaskPackageListPlugin.class);

    /**
     * Shared service that supplies package, sub task and period data and the task permission
     * switch used across the page.
     */
    private final BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();

    /**
     * Created on first use by getTaskPack and then reused for the life of this plugin instance.
     */
    private TaskPack taskPack = null;

    /**
     * Created on first use by getTask, so all sub task actions share one helper.
     */
    private Task task = null;

    @Override
    public void initialize() {
        super.initialize();

        // When the filter container exists, it is bound to the eb_tasklist bill so its columns
        // describe task packages. Its search is split into a hook that runs before the search and
        // prunes custom filter values, and a hook that runs after it and builds and runs the
        // query.
        FilterContainer fc = this.getControl(FILTER_CONTAINER);
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_tasklist");
            fc.addFilterContainerInitListener(this);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addAfterSearchClickListener(this::afterFilterContainerSearchClick);

        }
        // Cell clicks on the tree grid are routed to this plugin.
        TreeEntryGrid memberTree = this.getControl(TASK_LIST);
        memberTree.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏暂不支持调整图标
        this.getView().setVisible(false, new String[]{"task_up"});
    }

    /**
     * Builds the query after a search: common and quick filters are merged, then rewritten from
     * the page cache instead of using the panel values as they are. If the first cached period id
     * is 0, year.id conditions are dropped. Otherwise each year.id becomes an "in" over all cached
     * periods; for example, cached ["11","12"] turns year.id = 11 into year.id in [11, 12]. When
     * both filter lists are empty, nothing is cached or refreshed.
     */
    private void afterFilterContainerSearchClick(SearchClickEvent args) {
        List<QFilter> qFilters = new ArrayList<>(10);
        List<QFilter> commonFilters = args.getFilterParameter().getQFilters();
        List<QFilter> fastQFilters = args.getFastQFilters();

        if (CollectionUtils.isNotEmpty(commonFilters)) {
            qFilters.addAll(commonFilters);
        }
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            qFilters.addAll(fastQFilters);
        }
        List<Long> periodIds = getPeriodIds();
        //查询条件可能会被缓存，这里需要对数据进行过滤
        if (CollectionUtils.isNotEmpty(qFilters)) {
            // The size check guards get(0); with no cached periods, year.id filters stay and are
            // rewritten below to an empty in-list.
            if (periodIds.size() > 0 && 0L == periodIds.get(0)) {
                qFilters.removeIf(e -> "year.id".equals(e.getProperty()));
            }
            boolean isExistModelFilter = false;
            // bizmodel.id is forced to the cached business model. A model.id equality is added
            // afterwards only when neither model.name nor model.id appears.
            for (QFilter qFilter : qFilters) {
                if ("model.name".equals(qFilter.getProperty()) || "model.id".equals(qFilter.getProperty())) {
                    isExistModelFilter = true;
                }
                if ("bizmodel.id".equals(qFilter.getProperty())) {
                    // __setValue and __setCP change the QFilter in place, so the list now carries
                    // the page's own business model and period choice.
                    qFilter.__setValue(this.getBizModelId());
                } else if ("year.id".equals(qFilter.getProperty())) {
                    qFilter.__setCP("in");
                    qFilter.__setValue(periodIds);
                }
            }
            if (!isExistModelFilter) {
                qFilters.add(new QFilter("model.id", "=", this.getModelId()));
            }

            // Caching happens before refreshListEntry appends the permission filter to this same
            // list. The cached copy therefore stays without it, and each replay adds it exactly
            // once.
            cacheFilter(qFilters);
            refreshListEntry(qFilters);
        }
    }

    /**
     * Stores the whole QFilter list as Base64 in the page cache; getFilter reads it back.
     */
    private void cacheFilter(List<QFilter> qFilters) {
        this.getPageCache().put("filters", SerializationUtils.serializeToBase64(qFilters));
    }

    /**
     * Returns the last cached filter list, or an empty list when neither a search nor the first
     * load has cached one. In that case a refresh queries with only the permission filter, if any.
     */
    private List<QFilter> getFilter() {
        List<QFilter> qFilters = new ArrayList<>(10);
        String cache = this.getPageCache().get("filters");
        if (cache != null) {
            qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return qFilters;
    }

    /**
     * Runs before the search. When a business model value is present, custom filter rows whose
     * first field name is bizmodel.id or year.id are removed from the panel values;
     * afterFilterContainerSearchClick then supplies both from the page cache.
     */
    private void filterContainerSearchClick(SearchClickEvent args) {
        Object busModelValue = args.getFilterValue("bizmodel.id");
        if (busModelValue != null) {
            ((List<Map<String, Object>>) args.getFilterValues().get("customfilter"))
                    .removeIf(t ->
                            t.get("FieldName") != null
                                    && ((List) t.get("FieldName")).size() > 0
                                    && ("bizmodel.id".equals(((List) t.get("FieldName")).get(0)) || "year.id".equals(((List< Object>) t.get("FieldName")).get(0)))
                    );
        }
    }

    /**
     * Sets up the filter panel on each init, and the order matters. The model combo caches
     * "model", which the business model query reads, and the business model ends up in "busmodel",
     * which the period combo and initRefreshPage read. The map holds the user's saved selections;
     * each setter reads and updates it, and it is saved under the chosen model before the first
     * refresh.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, Object> map = new HashMap<>(16);
        // If the saved selection is not a Map, the empty map is kept, so every setter falls back
        // to panel values or defaults.
        Object userSelect = UserSelectUtils.getWholeUserSelect(this.getView(), HashMap.class);
        if (userSelect instanceof Map) {
            map = (Map) userSelect;
        }
        // 获取当前用户上一次选择的体系
        this.setModelFilterComboItem(commonFilterColumns);
        // 获取当前用户上一次选择的业务模型
        this.setBizModelFilterComboItem(commonFilterColumns, map);
        //设置上一次选择的期间
        this.setPeriodFilterComboItem(commonFilterColumns, map);
        //设置默认创建人默认值
        this.setDefaultCreator(commonFilterColumns, map);
        UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), map);
        //设置“任务授权”按钮可见性
        this.getView().setVisible(taskDeployService.isOpenTaskPermControl(this.getModelId()), new String[]{"btn_taskempover"});
        initRefreshPage();
    }

    /**
     * Chooses the create date default: the panel's last createdate value, or the remembered one on
     * the first init of the page, else blank. The choice is cached and remembered. A column named
     * createdate must exist, since get(0) on an empty match throws.
     */
    private void setCreateDate(List<FilterColumn> commonFilterColumns, Map<String, Object> userMemory) {
        List<FilterColumn> createDateFilterColList = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("createdate")).collect(Collectors.toList());
        CommonFilterColumn createDateFilterCol = (CommonFilterColumn) createDateFilterColList.get(0);
        //初始默认创建日期
        String selectCreateDate = "";
        ControlFilters filters = createDateFilterCol.getContext().getControlFilters();
        if (filters != null && filters.getFilter("createdate") != null && filters.getFilter("createdate").size() > 0) {
            selectCreateDate = filters.getFilter("createdate").get(0).toString();
        }
        // The page cache check limits the memory override to the first init of this page; later
        // inits keep what the panel holds.
        if (this.getPageCache().get(CREATE_DATE) == null && userMemory.get(CREATE_DATE) != null) {
            selectCreateDate = userMemory.get(CREATE_DATE).toString();
        }

        createDateFilterCol.setDefaultValue(selectCreateDate);
        this.getPageCache().put(CREATE_DATE, selectCreateDate);
        userMemory.put(CREATE_DATE, selectCreateDate);

    }

    /**
     * 设置默认创建人默认值
     *
     * @param commonFilterColumns
     */
    private void setDefaultCreator(List<FilterColumn> commonFilterColumns, Map<String, Object> userMemory) {
        // Takes the default creator from the panel's last creater.id value, or the remembered
        // value on the first init, falling back to the constant "103". initRefreshPage turns "103"
        // into creater.id = current user and "104" into creater.id != current user.
        List<FilterColumn> creatorFilterColList = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("creater.name")).collect(Collectors.toList());
        CommonFilterColumn creatorFilterCol = (CommonFilterColumn) creatorFilterColList.get(0);
        //初始默认创建人
        String selectCreator = "103";
        ControlFilters filters = creatorFilterCol.getContext().getControlFilters();
        if (filters != null && filters.getFilter("creater.id") != null && filters.getFilter("creater.id").size() > 0) {
            selectCreator = filters.getFilter("creater.id").get(0).toString();
        }
        // As with the other setters, remembered values win only while the page cache has no
        // creator yet, that is, on the first init of the page.
        if (this.getPageCache().get(CREATOR) == null && userMemory.get(CREATOR) != null) {
            selectCreator = userMemory.get(CREATOR).toString();
        }
        // The value is mirrored into the page cache and the memory map, so initRefreshPage and the
        // next visit see the same choice.
        creatorFilterCol.setConstantDefaultValue(selectCreator);
        this.getPageCache().put(CREATOR, selectCreator);
        userMemory.put(CREATOR, selectCreator);
    }

    /**
     * 初始化页面刷新数据
     */
    private void initRefreshPage() {
        //第一次打开刷新页面设置默认选中我负责的
        if (this.getPageCache().get("init") == null) {
            // Runs only on the first init of the page, because the "init" flag is set afterwards,
            // and builds the initial query directly from the cached ids. A year.id filter is added
            // only when the first cached period is not 0, matching the drop rule in
            // afterFilterContainerSearchClick; for example, cached periods [0] give no period
            // condition.
            List<Long> periodIds = this.getPeriodIds();
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(new QFilter("model.id", "=", this.getModelId()));
            qFilters.add(new QFilter("bizmodel.id", "=", this.getBizModelId()));
            if (CollectionUtils.isNotEmpty(periodIds) && 0L != periodIds.get(0)) {
                qFilters.add(new QFilter("year.id", "in", periodIds));
            }
            String cacheCreator = this.getPageCache().get(CREATOR);
            Long userId = this.getUserId();
            // A creator value other than "103" or "104" adds no creator condition.
            if ("103".equals(cacheCreator)) {
                qFilters.add(new QFilter("creater.id", "=", userId));
            } else if ("104".equals(cacheCreator)) {
                qFilters.add(new QFilter("creater.id", "!=", userId));
            }
            this.refreshListEntry(qFilters);
            // The flag and the cached filters are set after the refresh, so btn_refresh replays
            // this same query until a search replaces it.
            this.getPageCache().put("init", "1");
            this.cacheFilter(qFilters);
        }

    }


    /**
     * 设置期间的默认过滤条件
     *
     * @param commonFilterColumns 过滤控件
     * @param userMemory          内存中保存的最后一次选中的值
     */
    private void setPeriodFilterComboItem(List<FilterColumn> commonFilterColumns, Map<String, Object> userMemory) {
        // Collects candidate period ids from the panel's last year.id values. The panel's
        // year.name values are also mapped to ids through a lookup in epm_bperiodmembertree under
        // the current model. A column named year.name must exist.
        List<FilterColumn> periodFilterColList = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("year.name")).collect(Collectors.toList());
        CommonFilterColumn periodFilterCol = (CommonFilterColumn) periodFilterColList.get(0);
        //尝试从最后一次查询中获取过滤条件中的期间
        List<String> selectPeriodFilterIds = new ArrayList<>(10);
        ControlFilters filters = periodFilterCol.getContext().getControlFilters();
        if (filters != null && filters.getFilter("year.id") != null && filters.getFilter("year.id").size() > 0) {
            List<Object> periodFilters = filters.getFilter("year.id");
            for (Object ft : periodFilters) {
                selectPeriodFilterIds.add(String.valueOf(ft));
            }
        }
        if (filters != null) {
            List<Object> filter = filters.getFilter("year.name");
            if (CollectionUtils.isNotEmpty(filter)) {
                DynamicObjectCollection query = QueryServiceHelper.query("epm_bperiodmembertree", "id", new QFilter("model", "=", this.getModelId()).and("name", "in", filter).toArray());
                if (CollectionUtils.isNotEmpty(query)) {
                    for (DynamicObject object : query) {
                        selectPeriodFilterIds.add(object.getString("id"));
                    }
                }
            }
        }
        // Combo items come only from periods that have task package data for the current model and
        // business model. They are de-duplicated by year.id while keeping the order the service
        // returns them in.
        DynamicObjectCollection hasDataTaskPagePeriods = taskDeployService.getHasDataTaskPagePeriods(this.getModelId(), this.getBizModelId());
        List<ComboItem> period_comboItems = new ArrayList<>(10);
        Set<String> periodIds = new HashSet<>(16);
        periodFilterCol.setComboItems(period_comboItems);
        if (CollectionUtils.isNotEmpty(hasDataTaskPagePeriods)) {
            hasDataTaskPagePeriods.forEach(period -> {
                if (!periodIds.contains(period.getString("year.id"))) {
                    periodIds.add(period.getString("year.id"));
                    period_comboItems.add(new ComboItem(new LocaleString(period.getString("year.name")), period.getString("year.id")));
                }
            });
        }
        //只保留以下拉数据为准，其余脏数据删除
        selectPeriodFilterIds.removeIf(e -> !periodIds.contains(e) && !e.equals(""));
        //如果和过滤控件已经无关，则单独设置默认值
        if (selectPeriodFilterIds.size() == 0 && period_comboItems.size() > 0) {
            // With no usable selection, the first combo item becomes the default. For example,
            // combo ids ["11","12"] and a stale selection "99" end up as ["11"].
            selectPeriodFilterIds.add(period_comboItems.get(0).getValue());
        }
        //页面缓存中没有期间时重新获取，一个页面生命周期只需获取一次即可
        if (this.getPageCache().get(PERIOD) == null) {
            // On the first init, everything gathered above is discarded. Memory may hold a List of
            // id strings or a single Long; failing that, the service's default period is used only
            // if it is in the combo. If none of these applies, the list stays empty, so no default
            // is set and PERIOD remains uncached for the next init.
            selectPeriodFilterIds.clear();
            //如果过滤控件没有选中的数据，则取缓存中已经使用过的
            Object userMemoryPeriod = userMemory.get("Period");
            if (userMemoryPeriod == null) {
                //如果缓存中都没有，则获取上次使用默认期间
                Long userInitDefaultPeriod = taskDeployService.getUserInItDefaultPeriod(this.getModelId(), this.getBizModelId());
                if (IDUtils.isNotEmptyLong(userInitDefaultPeriod) && periodIds.contains(userInitDefaultPeriod.toString())) {
                    selectPeriodFilterIds.add(userInitDefaultPeriod.toString());
                }
            } else {
                if (userMemoryPeriod instanceof List) {
                    selectPeriodFilterIds = (List<String>) userMemoryPeriod;
                } else if (userMemoryPeriod instanceof Long) {
                    selectPeriodFilterIds.add(userMemoryPeriod.toString());
                }
                // Remembered ids are checked against the current combo as well, so periods that no
                // longer have task packages are dropped.
                selectPeriodFilterIds.removeIf(e -> !periodIds.contains(e) && !e.equals(""));
            }
        }
        // PERIOD in the page cache holds the serialized list of id strings that getPeriodIds turns
        // back into longs. Memory stores the same list under "Period".
        if (selectPeriodFilterIds.size() > 0) {
            periodFilterCol.setDefaultValues(selectPeriodFilterIds.toArray());
            this.getPageCache().put(PERIOD, SerializationUtils.serializeToBase64(selectPeriodFilterIds));
            userMemory.put("Period", selectPeriodFilterIds);
        }
    }

    /**
     * 设置业务建模默认选中的选中项
     *
     * @param commonFilterColumns 过滤控件
     * @param userMemory          内存变量中的内容
     */
    private void setBizModelFilterComboItem(List<FilterColumn> commonFilterColumns, Map<String, Object> userMemory) {
        // Picks the business model: the panel's last bizmodel.id, which a lookup of its
        // bizmodel.name under the current model overrides when found. A column named bizmodel.name
        // must exist.
        List<FilterColumn> bizModelFilterColList = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("bizmodel.name")).collect(Collectors.toList());
        CommonFilterColumn bizModelFilterCol = (CommonFilterColumn) bizModelFilterColList.get(0);
        //尝试从最后一次查询中获取过滤条件中的业务模型
        String selectBizModelFilterId = null;
        ControlFilters filters = bizModelFilterCol.getContext().getControlFilters();
        if (filters != null && filters.getFilter("bizmodel.id") != null && filters.getFilter("bizmodel.id").size() > 0) {
            selectBizModelFilterId = filters.getFilter("bizmodel.id").get(0).toString();
        }
        if (filters != null && filters.getFilter("bizmodel.name") != null && filters.getFilter("bizmodel.name").size() > 0) {
            String bizModelName = filters.getFilter("bizmodel.name").get(0).toString();
            DynamicObject object = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter("model", "=", this.getModelId()).and("name", "=", bizModelName).toArray());
            if (object != null) {
                selectBizModelFilterId = object.getString("id");
            }
        }
        //采用查询而非使用过滤控件的默认字段属性
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        // All business models of the current model fill the combo, oldest first by createdate.
        // bizModelIds records their ids so the selection can be validated.
        DynamicObjectCollection col = QueryServiceHelper.query("model", "eb_businessmodel", "id,name", qFilter.toArray(), "createdate asc");
        List<ComboItem> bizModel_comboItems = new ArrayList<>(10);
        //所有业务模型数据, 用于进行数据检查
        Set<String> bizModelIds = new HashSet<>(16);
        bizModelFilterCol.setComboItems(bizModel_comboItems);
        if (CollectionUtils.isNotEmpty(col)) {
            col.forEach(biz -> {
                bizModelIds.add(biz.getString("id"));
                bizModel_comboItems.add(new ComboItem(new LocaleString(biz.getString("name")), biz.getString("id")));
            });
        }
        //当取到的数据为空时（属于脏数据），或当前combo中不包含所有数据时，选择第一项
        if ((selectBizModelFilterId == null || !bizModelIds.contains(selectBizModelFilterId)) && bizModel_comboItems.size() > 0) {
            selectBizModelFilterId = bizModel_comboItems.get(0).getValue();
        }
        // Only on the first init of the page may the remembered "bussmodel" Long override the
        // choice, and only if it is still one of the current model's business models. For example,
        // memory 42 with combo ids 40 and 41 keeps the earlier choice.
        if (this.getPageCache().get("busmodel") == null) {
            //如果过滤控件没有选中的数据，则采用缓存中已存在的数据
            Long userMemoryId = (Long) userMemory.get("bussmodel");
            if (userMemoryId != null && bizModelIds.contains(userMemoryId.toString())) {
                selectBizModelFilterId = userMemoryId.toString();
            }
        }
        bizModelFilterCol.setDefaultValue(selectBizModelFilterId);
        // May store null if the combo is empty and no business model was found in the panel.
        this.getPageCache().put("busmodel", selectBizModelFilterId);
        // Memory stores the id as a Long via IDUtils.toLong, which is the type the cast above
        // expects when it is read back.
        userMemory.put("bussmodel", IDUtils.toLong(selectBizModelFilterId));
    }

    /**
     * 设置体系默认的加载数据
     *
     * @param commonFilterColumns 过滤控件
     */
    private void setModelFilterComboItem(List<FilterColumn> commonFilterColumns) {
        // Chooses the model: first the panel's last model.id, then a lookup of its model.name in
        // epm_model, each cached at once under "model". The combo is then rebuilt from the models
        // the user may access.
        List<FilterColumn> modelFilterColList = commonFilterColumns.stream().filter(e -> e.getFieldName().equals("model.name")).collect(Collectors.toList());
        CommonFilterColumn modelFilterCol = (CommonFilterColumn) modelFilterColList.get(0);
        //尝试从最后一次查询中获取过滤条件中的模型
        String selectModelFilterId = null;
        ControlFilters filters = modelFilterCol.getContext().getControlFilters();
        if (filters != null && filters.getFilter("model.id") != null && filters.getFilter("model.id").size() > 0) {
            selectModelFilterId = filters.getFilter("model.id").get(0).toString();
            // A non-empty id is cached right away, before it is checked against the models the
            // user may access. If the check below rejects it, the cached value is replaced as
            // well.
            if (!"".equals(selectModelFilterId)) {
                this.getPageCache().put("model", selectModelFilterId);
            }
        }
        if (filters != null && filters.getFilter("model.name") != null && filters.getFilter("model.name").size() > 0) {
            String modelName = filters.getFilter("model.name").get(0).toString();
            DynamicObject object = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("name", "=", modelName).toArray());
            if (object != null) {
                selectModelFilterId = object.getString("id");
                this.getPageCache().put("model", selectModelFilterId);
            }
        }
        //获取体系下拉框中的默认数据值（当前用户拥有权限的体系数据）
        List<QFilter> modelQFilters = ModelUtil.getModelFilter(getView());
        log.info("modelFilter:" + modelQFilters.toString());
        // ModelUtil.getModelFilter limits epm_model to the current user's permitted models; the
        // same filter is reused for model F7 lookups.
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
        //清空体系下拉框原有选项
        modelFilterCol.getComboItems().clear();
        List<ComboItem> model_comboItems = new ArrayList<>(16);

        if (CollectionUtils.isNotEmpty(col)) {
            col.forEach(e -> model_comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
        }
        log.info("model_comboItems:" + modelQFilters.size());
        if (!model_comboItems.isEmpty()) {
            //数据初始化,用于进行过滤控件的默认值设置
            Set<String> modelIds = new HashSet<>(16);
            model_comboItems.forEach(e -> modelIds.add(e.getValue()));
            //当取到的数据为空时（属于脏数据），或当前combo中不包含所有数据时，选择第一项
            if (selectModelFilterId == null || !modelIds.contains(selectModelFilterId)) {
                String staleModelId = selectModelFilterId;
                selectModelFilterId = model_comboItems.get(0).getValue();
                // The cache is replaced by the first permitted model only when it still holds the
                // rejected id.
                if (staleModelId != null && staleModelId.equals(this.getPageCache().get("model"))) {
                    this.getPageCache().put("model", selectModelFilterId);
                }
            }
            modelFilterCol.setComboItems(model_comboItems);
            modelFilterCol.setDefaultValue(selectModelFilterId);
            // Reached when the panel gave neither a model id nor a name that resolved. When a
            // model id is found here, the combo default is replaced as well, so the panel, the
            // cache and later queries agree.
            if (this.getPageCache().get("model") == null) {
                //如果为空，则尝试获取最后一次创建/修改体系的ID
                Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
                if (IDUtils.isNotNull(modelId)) {
                    selectModelFilterId = modelId.toString();
                    modelFilterCol.setDefaultValue(selectModelFilterId);
                    this.getPageCache().put("model", selectModelFilterId);
                } else {
                    this.getPageCache().put("model", selectModelFilterId);
                }
            }
            // The selection is saved for the user only for a real, non-zero id.
            if (null != selectModelFilterId && IDUtils.isNotEmptyLong(IDUtils.toLong(selectModelFilterId))) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), IDUtils.toLong(selectModelFilterId));
            }
        } else {
            // With no permitted model, the init stops with a business exception, and the page
            // loads no task data.
            throw new KDBizException(ResManager.loadKDString("当前无任何体系", "BgTaskPackageListPlugin_0", "epm-eb-formplugin"));
        }
    }

    /**
     * F7选择前按字段添加过滤条件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Lookups on creater.name keep the platform's filters untouched. For other fields, the
        // list is set back on the event, so additions made here apply even when the event carried
        // no filters.
        super.filterContainerBeforeF7Select(args);


        String fieldName = args.getFieldName();
        if ("creater.name".equals(fieldName)) {
            return;
        }
        List<QFilter> qFilters = args.getQfilters() == null ? new ArrayList<>(16) : args.getQfilters();
        args.setQfilters(qFilters);

        if ("model.id".equals(fieldName) || "model.name".equals(fieldName)) {
            qFilters.addAll(ModelUtil.getModelFilter(getView()));
        } else {
            // Every other lookup is limited to the cached model. Period lookups are further
            // limited to periods that have task package data, mirroring the period combo. Data
            // type and version lookups are limited to leaf members.
            qFilters.add(new QFilter("model", "=", IDUtils.toLong(this.getPageCache().get("model"))));
            if ("year.id".equals(fieldName) || "year.name".equals(fieldName)) {
                Set<Long> periods = new HashSet<>(16);
                DynamicObjectCollection hasDataTaskPagePeriods = taskDeployService.getHasDataTaskPagePeriods(this.getModelId(), this.getBizModelId());
                if (CollectionUtils.isNotEmpty(hasDataTaskPagePeriods)) {
                    hasDataTaskPagePeriods.forEach(e -> periods.add(e.getLong("year.id")));
                }
                qFilters.add(new QFilter("id", "in", periods));

            } else if ("datatype.id".equals(fieldName) || "datatype.name".equals(fieldName)
                    || "version.id".equals(fieldName) || "version.name".equals(fieldName)) {
                qFilters.add(new QFilter("isleaf", "=", true));
            }
        }
        log.info("BgTaskPackageListPlugin:filterContainerBeforeF7Select----" + SerializationUtils.toJsonString(qFilters));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Hyperlink clicks on the grid reach hyperLinkClick, and toolbar clicks reach
        // beforeItemClick and itemClick.
        TreeEntryGrid billList = this.getControl(TASK_LIST);
        billList.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
    }

    /**
     * Refills the grid from qFilters and reopens the packages that were expanded before. qFilters
     * is extended in place with the permission filter.
     */
    private void refreshListEntry(List<QFilter> qFilters) {
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        List<String> expandIds = (List) entryGrid.getExpandNodes();
        if (expandIds == null) {
            expandIds = new ArrayList<>();
        }

        //添加其它查询条件
        this.addTaskPackageOtherFilter(qFilters);

        this.refreshTskPageData(qFilters);
        entryGrid = this.getControl(TASK_LIST);
        List<Integer> rowIndexs = new ArrayList<>();
        DynamicObjectCollection objs = null;
        // For each previously expanded id, the loop finds the first row whose id is among the
        // expanded ids and has not been chosen yet, loads its children and records that row. objs
        // is set back to null after each load, so the next pass rereads the rows and sees any the
        // load added. For example, with expanded [A, B], A on row 0 and B on row 3: pass one picks
        // row 0, and pass two skips row 0 as taken and goes on to B's current row.
        for (int i = 0; i < expandIds.size(); i++) {
            int row = -1;
            if (objs == null) {
                objs = this.getModel().getEntryEntity(TASK_LIST);
            }

            for (int j = 0; j < objs.size(); j++) {
                if (expandIds.contains(objs.get(j).getString("id"))) {
                    row = j;
                    if (!rowIndexs.contains(row)) {
                        rowIndexs.add(row);
                        break;
                    } else {
                        row = -1;
                        continue;
                    }
                }
            }

            if (row >= 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("rowkey", row);
                map.put("id", objs.get(row).get("id"));
                entryGrid.loadChildrenData(map);
                objs = null;
            }

        }
        // All recorded rows are expanded in one call, after every child load is done.
        entryGrid.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());

    }

    /**
     * 添加任务包其它查询条件
     *
     * @param qFilters
     */
    private void addTaskPackageOtherFilter(List<QFilter> qFilters) {
        // Model managers, and models without task permission control, get no extra condition.
        // Otherwise packages are limited, in one OR filter, to those the user created or whose
        // receiver is the user or one of the user's groups. For example, user 7 in groups 20 and
        // 21 gives creater = 7 or receiver.receiveruser in [20, 21, 7].
        Long modelId = getModelId();
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        if (!modelManager) {
            boolean openTaskPermControl = taskDeployService.isOpenTaskPermControl(modelId);
            if (openTaskPermControl) {
                Long userId = UserUtils.getUserId();
                QFilter qFilter = new QFilter("creater", "=", userId);
                //接收人同时匹配用户本身及其所属用户组
                Set<Long> userGroupIds = UserUtils.queryAllGroupByUserId(userId);
                userGroupIds.add(userId);
                qFilter.or("receiver.receiveruser", "in", userGroupIds);
                qFilters.add(qFilter);
            }
        }
    }

    /**
     * Rebuilds the top-level rows from scratch, with packages ordered by assignment time. Rows are
     * bulk created and filled inside a beginInit/endInit pair, followed by a single updateView of
     * the grid.
     */
    private void refreshTskPageData(List<QFilter> qFilters) {
        log.info("BgTaskPackageListPlugin:qFilters--" + qFilters.toString());
        DynamicObject[] taskPackageData = taskDeployService.getTaskPackageDataOrderByAssignTime(qFilters);
        //将已下达的任务包ID,判断任务包下是否存在子任务
        Set<Long> existSubTaskId = taskDeployService.getExistSubTask(taskPackageData);
        IDataModel model = this.getModel();
        model.beginInit();
        // All rows are deleted, including sub task rows loaded under expanded packages, so
        // children have to be reloaded afterwards; refreshListEntry does this.
        model.deleteEntryData(TASK_LIST);
        if (taskPackageData.length > 0) {
            // 添加任务包数据条数
            model.batchCreateNewEntryRow(TASK_LIST, taskPackageData.length);

            // 创建一个行数
            int row = 0;

            // 数据填充
            for (DynamicObject taskPackage : taskPackageData) {
                // row is the position among the newly created rows and follows the order of the
                // packages.
                DynamicObject newEntry = model.getEntryRowEntity(TASK_LIST, row);
                String id = taskPackage.getString("id");
                newEntry.set("id", id);
                newEntry.set("task_package", taskPackage);
                newEntry.set("taskname", taskPackage.getString("name"));
                newEntry.set("datatype", taskPackage.getString("datatype.name"));
                newEntry.set("period", taskPackage.getString("year.name"));
                newEntry.set("version", taskPackage.getString("version.name"));
                newEntry.set("creator", taskPackage.getDynamicObject("creater"));
                newEntry.set("createtime", taskPackage.getDate("createdate"));
                newEntry.set("modifier", taskPackage.getDynamicObject("modifier"));
                newEntry.set("modifytime", taskPackage.getDate("modifydate"));
                // isgroupnode is set only for packages found in existSubTaskId, the packages the
                // service reports as having sub tasks.
                if (existSubTaskId.contains(taskPackage.getLong("id"))) {
                    newEntry.set("isgroupnode", Boolean.valueOf(true));
                }
                row++;
            }
        }
        model.endInit();
        this.getView().updateView(TASK_LIST);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Loads a package's sub tasks when its row is expanded. The rows are inserted at rowKey,
        // and each takes the parent row's data type, period and version texts. Dispatch org,
        // executor and supervisor are filled only for sub tasks that have saved dispatch data.
        int rowKey = evt.getRowKey();
        Long modelId = getModelId();

        Long taskPackageId = (Long) this.getModel().getValue("task_package_id", rowKey);
        DynamicObject[] subTaskData = taskDeployService.getSubTaskData(modelId, taskPackageId);
        //获取已保存的任务下达数据
        Map<Long, Map<String, String>> taskDisPatchSaveData = taskDeployService.getSubTaskDisPatchInfo(taskPackageId);
        IDataModel model = this.getModel();
        model.beginInit();
        if (subTaskData != null && subTaskData.length > 0) {
            // 获取父节点信息
            String dataType = (String) this.getModel().getValue("datatype", rowKey);
            String period = (String) this.getModel().getValue("period", rowKey);
            String version = (String) this.getModel().getValue("version", rowKey);
            int[] subTaskRows = model.batchInsertEntryRow(TASK_LIST, rowKey, subTaskData.length);
            int index = 0;
            for (DynamicObject subTask : subTaskData) {
                // 添加子数据数据条数
                DynamicObject rowEntity = model.getEntryRowEntity(TASK_LIST, subTaskRows[index]);
                String id = subTask.getString("id");
                rowEntity.set("id", id);
                rowEntity.set("sub_task", subTask);
                rowEntity.set("datatype", dataType);
                rowEntity.set("period", period);
                rowEntity.set("version", version);
                Map<String, String> subDisPatchInfo = taskDisPatchSaveData.get(subTask.getLong("id"));
                if (subDisPatchInfo != null) {
                    rowEntity.set("distorg", subDisPatchInfo.get("disPatchOrg"));
                    rowEntity.set("executor", subDisPatchInfo.get("executor"));
                    rowEntity.set("supervisor", subDisPatchInfo.get("supervisor"));
                }
                rowEntity.set("taskname", subTask.getString("name"));
                rowEntity.set("creator", subTask.getDynamicObject("creater"));
                rowEntity.set("createtime", subTask.getDate("createdate"));
                rowEntity.set("modifier", subTask.getDynamicObject("modifier"));
                rowEntity.set("modifytime", subTask.getDate("modifydate"));
                // status is "0" for a closed sub task and "1" otherwise.
                rowEntity.set("status", subTask.getBoolean("isclosed") ? "0" : "1");
                rowEntity.set("subtasktext", subTask.getString("description"));
                index++;
            }
        }
        model.endInit();
        this.getView().updateView(TASK_LIST);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Every toolbar item except btn_close needs a cached model and business model; the checks
        // throw a business exception that ends the click handling.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (!"btn_close".equals(itemKey)) {
            checkModel();
            checkBizModel();
        }
    }

    private void checkModel() {
        // 体系是否为空
        Long model = getModelId();
        if (IDUtils.isEmptyLong(model)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "BgTaskPackageListPlugin_1", "epm-eb-formplugin"));
        }
    }

    private void checkBizModel() {
        // 业务模型是否为空
        Long bizModelId = getBizModelId();
        if (IDUtils.isEmptyLong(bizModelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型", "BgTaskPackageListPlugin_2", "epm-eb-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Sub task actions go through Task, and package copy, delete and dispatch through
        // TaskPack. task_copy and task_delete first decide by the kind of the selected row.
        // Unknown keys are ignored.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "task_addnew":
                this.openTaskPackageEditPage(null, null,false);
                break;
            case "task_copy":
                this.executeCopyTask();
                break;
            case "btn_approvetype":
                this.openApprovalList();
                break;
            case "task_dispatch":
                this.getTaskPack().distPatch();
                break;
            case "task_cancelclose":
                this.getTask().cancelClose();
                break;
            case "task_close":
                this.getTask().close();
                break;
            case "task_up":
                this.getTask().up();
                break;
            case "task_down":
                this.getTask().down();
                break;
            case "task_delete":
                this.executeDeleteTask();
                break;
            case "btn_refresh":
                this.refreshListEntry();
                break;
            case "btn_taskempover":
                this.taskEmpower();
                break;
            default:
                break;
        }

    }

    /**
     * Authorization requires task permission control on the model and exactly one selected package
     * row with a non-zero task_package_id; sub task rows and multiple selections only get a tip.
     * The package is queried again so its current creator is checked: only that creator or a model
     * manager may open the authorization form.
     */
    private void taskEmpower() {
        boolean openTaskPermControl = taskDeployService.isOpenTaskPermControl(this.getModelId());
        if (!openTaskPermControl) {
            throw new KDBizException(ResManager.loadKDString("当前体系未开启任务受控，请在【基础设置-参数设置-任务配置】中开启后进行任务授权。", "BgTaskPackageListPlugin_33", "epm-eb-formplugin"));
        }
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 1 && !IDUtils.isEmptyLong((Long) this.getModel().getValue("task_package_id", selectRows[0]))) {
            Long taskPackageId = (Long) this.getModel().getValue("task_package_id", selectRows[0]);
            DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "creater", new QFilter("id", "=", taskPackageId).toArray());
            if (query == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务包数据不存在。", "BgTaskPackageListPlugin_34", "epm-eb-formplugin"));
                return;
            }
            if (!UserUtils.getUserId().equals(query.getLong("creater")) && !MemberPermHelper.isModelManager(this.getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有任务包的创建人和体系管理员可以对任务包进行授权。", "BgTaskPackageListPlugin_37", "epm-eb-formplugin"));
                return;
            }
            this.openTaskEmpowerForm(taskPackageId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个任务包进行任务授权。", "BgTaskPackageListPlugin_35", "epm-eb-formplugin"));
        }
    }

    /**
     * Opens the authorization dialog modally with the package id; its Boolean result comes back to
     * closedCallBack under "taskempower".
     */
    private void openTaskEmpowerForm(Long taskPackageId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_taskempower");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("taskPackageId", taskPackageId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "taskempower"));
        this.getView().showForm(showParameter);
    }

    /**
     * Every selected row must be a sub task, recognized by an empty task_package reference; a
     * single package row in the selection fails the whole call. Ids are read from sub_task_id in
     * selection order.
     */
    private Long[] getSelTaskIds() {
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择子任务进行操作。", "BgTaskPackageListPlugin_4", "epm-eb-formplugin"));
        }
        Long[] taskIds = new Long[selectRows.length];

        boolean isSubTask;
        for (int i = 0; i < taskIds.length; i++) {
            isSubTask = this.getModel().getValue("task_package", selectRows[i]) == null;
            if (!isSubTask) {
                throw new KDBizException(ResManager.loadKDString("请选择子任务进行操作。", "BgTaskPackageListPlugin_4", "epm-eb-formplugin"));
            }
            taskIds[i] = IDUtils.toLong(this.getModel().getValue("sub_task_id", selectRows[i]));
        }
        return taskIds;
    }

    /**
     * Delete works on exactly one row. A sub task is checked and then confirmed under "del_task";
     * a package goes through deleteTaskPack, which checks and confirms under TASK_PACK_DEL. The
     * actual delete happens later, in confirmCallBack.
     */
    private void executeDeleteTask() {
        boolean isSubTask;
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            throw new KDBizException(ResManager.loadKDString("请选中一条任务进行删除", "BgTaskPackageListPlugin_5", "epm-eb-formplugin"));
        }
        isSubTask = this.getModel().getValue("task_package", selectRows[0]) == null;
        if (isSubTask) {
            // verifyBeforeDeleteSubTask returns true once it has shown why the delete is refused.
            if (this.verifyBeforeDeleteSubTask()) {
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("是否删除当前选择的子任务?", "BgTaskPackageListPlugin_6", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_task", this));
        } else {
            this.deleteTaskPack();
        }
    }

    /**
     * Returns true to block the delete, after showing a tip. Only a package with sub tasks is
     * checked for saved dispatch rows. getSelModel throws first when the cached model no longer
     * exists.
     */
    private boolean verifyBeforeDeleteTaskPack(DynamicObject taskPack) {
        DynamicObject model = getSelModel();
        if (taskPack == null) {
            throw new KDBizException(ResManager.loadKDString("当前任务数据不存在", "BgTaskPackageListPlugin_31", "epm-eb-formplugin"));
        }
        Long taskPackId = taskPack.getLong("id");
        boolean hasTask = taskDeployService.existSubTask(model.getLong("id"), taskPackId);
        if (hasTask) {
            // 删除之前状态校验
            boolean isExist = this.beforeDelTaskListCheck(taskPackId);
            if (isExist) {
                this.getView().showTipNotification(ResManager.loadKDString("删除失败，存在待下达或已下达的任务，请进入任务下达页面查看。", "BgTaskPackageListPlugin_19", "epm-eb-formplugin"), 3000);
                return true;
            }
        }
        return false;
    }

    /**
     * A sub task referenced by another task, or one already dispatched, blocks the delete. The
     * reference check runs first, so a task that fails both shows only the reference message.
     */
    private boolean verifyBeforeDeleteSubTask() {
        // 如果类型为子任务，弹出提示框
        Long[] taskIds = this.getSelTaskIds();
        if (BgTaskServiceHelper.checkRefTask(taskIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择删除的任务被其它任务引用，不能删除", "BgTaskPackageListPlugin_28", "epm-eb-formplugin"));
            return true;
        }
        if (BgTaskServiceHelper.checkTaskDisPatch(taskIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择删除的任务已被下达，不能删除", "BgTaskPackageListPlugin_29", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Copy also needs exactly one row. A sub task row opens the edit page in copy mode for its
     * package and sub task; a package row opens the package copy dialog through TaskPack.copy.
     */
    private void executeCopyTask() {
        boolean isSubTask;
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            throw new KDBizException(ResManager.loadKDString("请选中一条任务进行复制", "BgTaskPackageListPlugin_7", "epm-eb-formplugin"));
        }
        isSubTask = this.getModel().getValue("task_package", selectRows[0]) == null;
        if (isSubTask) {
            //判断当前子任务数据是否存在
            long taskPackageId = 0L;
            //将关联的子任务ID传递
            long subTaskId = 0L;
            DynamicObject subTaskObject = (DynamicObject) this.getModel().getValue("sub_task", selectRows[0]);
            if (subTaskObject != null) {
                taskPackageId = subTaskObject.getLong("tasklist_id");
                subTaskId = subTaskObject.getLong("id");

            }
            // A missing sub task object leaves taskPackageId at 0, so the grid is refreshed from
            // the cached filters and an error is shown.
            if (IDUtils.isEmptyLong(taskPackageId)) {
                //提示信息刷新当前任务列表
                this.refreshListEntry();
                this.getView().showErrorNotification(ResManager.loadKDString("当前任务数据不存在", "BgTaskPackageListPlugin_8", "epm-eb-formplugin"));
                return;
            }
            this.openTaskPackageEditPage(taskPackageId, subTaskId, true);
        } else {
            this.getTaskPack().copy();
        }
    }

    /**
     * Replays the filters cached by the last search or by the first load.
     */
    private void refreshListEntry() {
        this.refreshListEntry(this.getFilter());
    }

    private void deleteTaskPack() {
        // getSelTaskPack returns null for a sub task row or for any selection other than one row.
        DynamicObject taskPack = this.getSelTaskPack();

        if (taskPack == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一条任务进行删除", "BgTaskPackageListPlugin_5", "epm-eb-formplugin"));
            return;
        }

        if (this.verifyBeforeDeleteTaskPack(taskPack)) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否删除当前选择的任务?", "BgTaskPackageListPlugin_9", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TASK_PACK_DEL, this));
    }

    /**
     * Copy results arrive as a Map and are applied to the package selected in the grid at that
     * moment, so the selection has to stay the same while the copy dialog is open. Edit and
     * dispatch closes always refresh, and a String result from dispatch is shown as a success
     * message. Authorization reports success only for a true result.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        if (TASK_PACK_COPY.equals(action)) {
            if (e.getReturnData() instanceof Map) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                getTaskPack().copyTask(returnData, this.getSelTaskPack());
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功", "BgTaskPackageListPlugin_10", "epm-eb-formplugin"));
                this.refreshListEntry();
            }
        } else if ("taskPackEdit".equals(action) || "taskDisPatch".equals(action)) {
            if ("taskDisPatch".equals(action) && e.getReturnData() instanceof String) {
                String returnData = (String) e.getReturnData();
                this.getView().showSuccessNotification(returnData);
            }
            this.refreshListEntry();
        } else if ("taskempower".equals(action) && e.getReturnData() instanceof Boolean) {
            if ((Boolean) e.getReturnData()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("授权成功。", "BgTaskPackageListPlugin_36", "epm-eb-formplugin"));
            }
        }
    }


    /**
     * Only a Yes answer acts. The delete helpers read the current selection again instead of
     * receiving it from the confirm.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();


        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("del_task".equals(callBackId)) {
                getTask().delete();
            } else if (TASK_PACK_DEL.equals(callBackId)) {
                getTaskPack().delete();
            }
        }
    }

    /**
     * Clicking a task name opens the edit page. A row with an empty task_package_id is a sub task
     * and opens its package focused on that sub task; otherwise the package itself opens. A row
     * whose reference is gone raises an exception.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);

        String fieldName = e.getFieldName();
        if ("taskname".equals(fieldName)) {
            //判断节点类型，如果为子任务，打开任务详情
            boolean isSubTask = IDUtils.isEmptyLong((Long) this.getModel().getValue("task_package_id", e.getRowIndex()));
            if (isSubTask) {
                //从子任务中获取任务包信息
                DynamicObject subTaskObject = (DynamicObject) this.getModel().getValue("sub_task", e.getRowIndex());
                if (subTaskObject == null) {
                    throw new KDBizException(ResManager.loadKDString("当前任务数据不存在，可能已经被删除。", "BgTaskPackageListPlugin_11", "epm-eb-formplugin"));
                }
                Long taskPackageId = subTaskObject.getLong("tasklist_id");
                Long subTaskId = subTaskObject.getLong("id");
                this.openTaskPackageEditPage(taskPackageId, subTaskId,false);

            } else {
                Object taskPackage = this.getModel().getValue("task_package", e.getRowIndex());
                if (taskPackage == null) {
                    throw new KDBizException(ResManager.loadKDString("当前任务数据不存在，可能已经被删除。", "BgTaskPackageListPlugin_11", "epm-eb-formplugin"));
                }
                Long taskPackageId = IDUtils.toLong(this.getModel().getValue("task_package_id", e.getRowIndex()));
                this.openTaskPackageEditPage(taskPackageId, null,false);
            }
        }
    }

    /**
     * 打开任务新增/编辑界面
     *
     * @param taskPackageId
     */
    private void openTaskPackageEditPage(Long taskPackageId, Long subTaskId,Boolean isCopySubTask) {
        // Opens the package create or edit page in a new main tab. For an existing package, the
        // package's model, busmodel and year are passed, but model and busmodel are put again
        // below from the page cache, so only year keeps the package's value.
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_taskcreate");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (IDUtils.isNotNull(taskPackageId)) {
            // The package is loaded in full. A sub task id is passed only if the sub task still
            // exists; otherwise an exception stops the open.
            DynamicObject taskPackage = BusinessDataServiceHelper.loadSingle(taskPackageId, "eb_tasklist");
            showParameter.setCustomParam("model", taskPackage.getString("model.id"));
            showParameter.setCustomParam("busmodel", taskPackage.getString("bizmodel.id"));
            showParameter.setCustomParam("year", taskPackage.getString("year.id"));

            showParameter.setCustomParam("taskPackageId", taskPackageId);
            if (IDUtils.isNotNull(subTaskId)) {
                if (!taskDeployService.existCurSubTask(subTaskId)) {
                    throw new KDBizException(ResManager.loadKDString("当前子任务数据不存在，已经被删除。", "BgTaskPackageListPlugin_11", "epm-eb-formplugin"));
                }
                showParameter.setCustomParam("subTaskId", subTaskId);
            }
            if(isCopySubTask){
                //任务包是否处于复制子任务状态
                showParameter.setCustomParam("isCopySubTask","1");
            }
            // The page id is this page's id followed by the package id, giving each package its
            // own page id. No page id is set here for a new package.
            showParameter.setPageId(this.getView().getPageId() + taskPackageId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("任务编辑", "BgTaskPackageListPlugin_12", "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("任务新增", "BgTaskPackageListPlugin_13", "epm-eb-formplugin"));
        }
        // getModelId and getBizModelId return 0 rather than null, so toString is safe here. Edits
        // and new packages both report back as "taskPackEdit".
        showParameter.setCustomParam("model", modelId.toString());
        showParameter.setCustomParam("busmodel", bizModelId.toString());
        showParameter.setCloseCallBack(new CloseCallBack(this, "taskPackEdit"));
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取得体系ID
     *
     * @return 不返回空
     */
    public Long getModelId() {
        // Parses the id cached by setModelFilterComboItem; 0 means nothing is cached.
        String strModelId = this.getPageCache().get("model");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        }
        return 0L;
    }

    /**
     * 获取业务模型ID
     *
     * @return
     */
    private Long getBizModelId() {
        // Parses the id cached by setBizModelFilterComboItem; 0 means nothing is cached.
        String strBusModelId = this.getPageCache().get("busmodel");
        if (StringUtils.isNotEmpty(strBusModelId)) {
            return Long.valueOf(strBusModelId);
        }
        return 0L;
    }

    /**
     * 获取上一次过滤控件选中的期间数据
     *
     * @return
     */
    private List<Long> getPeriodIds() {
        // The cached value is the Base64-serialized list of id strings written by
        // setPeriodFilterComboItem. For example, ["11","12"] comes back as [11, 12], and nothing
        // cached gives an empty list.
        List<String> list = new ArrayList<>(10);
        String strPeriodId = this.getPageCache().get("period");
        if (StringUtils.isNotEmpty(strPeriodId)) {
            list = (List<String>) SerializationUtils.deSerializeFromBase64(strPeriodId);
        }
        return IDUtils.toLongs(list);
    }

    /**
     * 获取选中的体系模型
     *
     * @return 体系DynamicObject
     */
    @SuppressWarnings("lgtm[java/dereferenced-value-may-be-null]")
    public DynamicObject getSelModel() {
        // Queries the cached model again on each call. Id 0 or a deleted model finds nothing and
        // raises the same message as checkModel.
        Long modelId = this.getModelId();

        DynamicObject object = QueryServiceHelper.queryOne("epm_model", "id,shownumber,name", new QFilter("id", "=", modelId).toArray());

        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "BgTaskPackageListPlugin_1", "epm-eb-formplugin"));
        }
        return object;
    }


    /**
     * 获取选中的业务模型
     *
     * @return 业务建模的DynamicObject，不存在时抛出异常
     */
    @SuppressWarnings("lgtm[java/dereferenced-value-may-be-null]")
    public DynamicObject getSelBizModel() {
        // Same pattern for the business model, returning id, number and name or throwing the same
        // message as checkBizModel.
        Long bizModelId = this.getBizModelId();
        DynamicObject object = QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name", new QFilter("id", "=", bizModelId).toArray());
        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型", "BgTaskPackageListPlugin_2", "epm-eb-formplugin"));
        }
        return object;
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {

    }


    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        // The model cache is looked up by the cached model id, so it follows the model chosen in
        // the filter.
        return ModelCacheContext.getOrCreate(this.getModelId());
    }

    /**
     * 打开审批类型列表界面
     */
    private void openApprovalList() {
        // The page id is the form id joined with this page's id. A second click therefore finds
        // the open view and activates it instead of showing the form again.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvaltypelist_new");
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(formShowParameter.getFormId(), "_", this.getView().getPageId()));
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Returns null unless exactly one package row is selected. Otherwise it builds an unsaved
     * eb_tasklist object from the service's flat row. Year, datatype, version and group are nested
     * as new objects carrying only id, name and number (code for group); orgview is nested the
     * same way only when orgview.id is non-zero.
     */
    private DynamicObject getSelTaskPack() {
        EntryGrid entryGrid = this.getControl("task_list");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            return null;
        }
        boolean isSubTask = this.getModel().getValue("task_package", selectRows[0]) == null;
        if (isSubTask) {
            return null;
        }
        Long id = IDUtils.toLong(this.getModel().getValue("task_package_id", selectRows[0]));
        DynamicObject data = taskDeployService.getTaskPackageData(this.getModelId(), id);
        DynamicObject taskPack = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_tasklist"));
        taskPack.set("id", data.getLong("id"));
        taskPack.set("name", data.getString("name"));
        taskPack.set("number", data.getString("number"));
        taskPack.set("description", data.getString("description"));
        taskPack.set("catalog", data.getString("catalog"));

        // Member entity types come from SysDimensionEnum, so year, datatype and version use the
        // member tree models of those dimensions.
        DynamicObject year = new DynamicObject(MetadataServiceHelper.getDataEntityType(SysDimensionEnum.Year.getMemberTreemodel()));
        year.set("id", data.getLong("year.id"));
        year.set("name", data.getString("year.name"));
        year.set("number", data.getString("year.number"));
        taskPack.set("year", year);

        DynamicObject datatype = new DynamicObject(MetadataServiceHelper.getDataEntityType(SysDimensionEnum.DataType.getMemberTreemodel()));
        datatype.set("id", data.getLong("datatype.id"));
        datatype.set("name", data.getString("datatype.name"));
        datatype.set("number", data.getString("datatype.number"));
        taskPack.set("datatype", datatype);

        DynamicObject version = new DynamicObject(MetadataServiceHelper.getDataEntityType(SysDimensionEnum.Version.getMemberTreemodel()));
        version.set("id", data.getLong("version.id"));
        version.set("name", data.getString("version.name"));
        version.set("number", data.getString("version.number"));
        taskPack.set("version", version);

        if (IDUtils.isNotEmptyLong(data.getLong("orgview.id"))) {
            DynamicObject orgView = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_dimensionview"));
            orgView.set("id", data.getLong("orgview.id"));
            orgView.set("name", data.getString("orgview.name"));
            orgView.set("number", data.getString("orgview.number"));
            taskPack.set("orgview", orgView);
        }

        DynamicObject group = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_tasklistgroup"));
        group.set("id", data.getLong("group.id"));
        group.set("name", data.getString("group.name"));
        group.set("code", data.getString("group.code"));
        taskPack.set("group", group);

        return taskPack;
    }


    /**
     * Created on first use and kept, so every sub task action uses the same Task.
     */
    public Task getTask() {
        if (task == null) {
            task = new Task(this);
        }
        return task;
    }


    /**
     * Created on first use and kept; it holds this plugin for the close callbacks of the forms it
     * opens.
     */
    public TaskPack getTaskPack() {
        if (taskPack == null) {
            taskPack = new TaskPack(this);
        }
        return taskPack;
    }

    /**
     * Field list for loading the eb_task rows to copy when the copy keeps task state; unlike the
     * inline list in copyTask, it includes isclosed.
     */
    private String getFields() {
        return "id, number, name, description, relytasks, entryentity.templateid, entryentity.seq, entryentity.templatetype, " +
                "begintime, time, deadline, taskseq, creater, createdate, modifier, modifydate, org, tasklist, model, approvaltype, " +
                "tasktemplate, isclosed, monitorop, pretaskstatus";
    }

    /**
     * Fields of the eb_taskdispatchsave rows cloned by copyTaskOrg, including executors and the
     * supervisor entries.
     */
    private String getFieldAndOrg() {

        return "id, task, taskid ,distorg, rangevalue, creater, createdate, modifier,modifydate,executors,entryentity.supervisor,taskstatus,orgview,sourcetype";
    }

    /**
     * True when any dispatch save row refers to the package, whatever its status.
     */
    private boolean beforeDelTaskListCheck(Long taskPackId) {
        // 校验任务下达数据是否存在未下达或已下达的数据
        return QueryServiceHelper.exists("eb_taskdispatchsave", new QFilter[]{new QFilter("task", "=", taskPackId)});
    }

    /**
     * Sub task actions on the selected grid rows. The constructor does not keep its plugin
     * argument; each method reaches the page through BgTaskPackageListPlugin.this.
     */
    class Task {

        public Task(IFormPlugin plugin) {

        }

        public BaseShowParameter getDefault() {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("eb_task");
            return parameter;
        }

        /**
         * Closes every selected sub task, then logs, notifies and refreshes. getSelTaskIds throws
         * first if any selected row is a package.
         */
        public void close() {
            Long[] taskIds = BgTaskPackageListPlugin.this.getSelTaskIds();
            BgTaskServiceHelper.setTaskClosed(taskIds, true);
            BgTaskPackageListPlugin.this.writeLog(ResManager.loadKDString("禁用", "BgTaskPackageListPlugin_40", "epm-eb-formplugin"), ResManager.loadKDString("任务禁用成功", "BgTaskPackageListPlugin_26", "epm-eb-formplugin"));
            BgTaskPackageListPlugin.this.getView().showSuccessNotification(ResManager.loadKDString("任务禁用成功", "BgTaskPackageListPlugin_26", "epm-eb-formplugin"));
            BgTaskPackageListPlugin.this.refreshListEntry();
        }

        /**
         * Mirror of close with false, reopening the selected sub tasks.
         */
        public void cancelClose() {
            Long[] taskIds = BgTaskPackageListPlugin.this.getSelTaskIds();
            BgTaskServiceHelper.setTaskClosed(taskIds, false);
            BgTaskPackageListPlugin.this.writeLog(ResManager.loadKDString("启用", "BgTaskPackageListPlugin_39", "epm-eb-formplugin"), ResManager.loadKDString("任务启用成功", "BgTaskPackageListPlugin_27", "epm-eb-formplugin"));
            BgTaskPackageListPlugin.this.getView().showSuccessNotification(ResManager.loadKDString("任务启用成功", "BgTaskPackageListPlugin_27", "epm-eb-formplugin"));
            BgTaskPackageListPlugin.this.refreshListEntry();
        }


        /**
         * Deletes the selected sub tasks in one call. Only a true result refreshes the grid;
         * success and failure are both logged.
         */
        public void delete() {
            Long[] taskIds = BgTaskPackageListPlugin.this.getSelTaskIds();
            boolean re = BgTaskServiceHelper.delete(taskIds);
            if (re) {
                BgTaskPackageListPlugin.this.writeLog(ResManager.loadKDString("删除", "BgTaskPackageListPlugin_22", "epm-eb-formplugin"), ResManager.loadKDString("删除成功", "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
                BgTaskPackageListPlugin.this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
                BgTaskPackageListPlugin.this.refreshListEntry();
            } else {
                BgTaskPackageListPlugin.this.writeLog(ResManager.loadKDString("删除", "BgTaskPackageListPlugin_22", "epm-eb-formplugin"), ResManager.loadKDString("删除失败", "BgTaskPackageListPlugin_21", "epm-eb-formplugin"));
                BgTaskPackageListPlugin.this.getView().showTipNotification(ResManager.loadKDString("删除失败", "BgTaskPackageListPlugin_21", "epm-eb-formplugin"));
            }
        }

        /**
         * Up and down move one sub task at a time. More than one selected id, or a sub task that
         * no longer exists, raises an exception.
         */
        private DynamicObject onlySingleSubTask() {
            Long[] selTaskIds = BgTaskPackageListPlugin.this.getSelTaskIds();
            if (selTaskIds.length > 1) {
                throw new KDBizException(ResManager.loadKDString("请选择一条子任务进行移动", "BgTaskPackageListPlugin_30", "epm-eb-formplugin"));
            }


            DynamicObject subTaskData = taskDeployService.getSubTaskData(selTaskIds[0]);

            if (subTaskData == null) {
                throw new KDBizException(ResManager.loadKDString("当前子任务数据不存在，已经被删除。", "BgTaskPackageListPlugin_11", ""));
            }
            return subTaskData;
        }

        /**
         * Moves the sub task within its package, identified by tasklist_id; the grid refreshes
         * only when the helper returns true.
         */
        public void up() {
            DynamicObject subTask = onlySingleSubTask();
            boolean re = BgTaskServiceHelper.up(subTask.getLong("tasklist_id"), subTask.getLong("id"));
            if (re) {
                BgTaskPackageListPlugin.this.refreshListEntry();
            }
        }

        public void down() {
            DynamicObject subTask = onlySingleSubTask();
            boolean re = BgTaskServiceHelper.down(subTask.getLong("tasklist_id"), subTask.getLong("id"));
            if (re) {
                BgTaskPackageListPlugin.this.refreshListEntry();
            }

        }


    }


    /**
     * Package-level actions. It keeps the plugin so that close callbacks from the forms it opens
     * come back to this page.
     */
    class TaskPack {
        private IFormPlugin plugin = null;

        public TaskPack(IFormPlugin plugin) {
            this.plugin = plugin;
        }

        public BaseShowParameter getDefault() {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("eb_tasklist");
            return parameter;
        }

        /**
         * Opens the eb_tasklist form modally in add-new mode with the model, the source package,
         * the business model and isCopy "1"; its close returns to closedCallBack under
         * TASK_PACK_COPY. getSelModel and getSelBizModel run before the null check, so a missing
         * model or business model throws even when no package is selected.
         */
        public void copy() {
            DynamicObject model = BgTaskPackageListPlugin.this.getSelModel();
            DynamicObject taskPack = BgTaskPackageListPlugin.this.getSelTaskPack();
            DynamicObject bizModel = BgTaskPackageListPlugin.this.getSelBizModel();
            if (taskPack == null) {
                return;
            }

            Map<String, Object> params = new HashMap<>(16);

            params.put("MODEL", model);
            params.put("TASKPACK", taskPack);
            params.put("TASKPACK_NAME", taskPack.getString("name"));
            params.put("TASKPACK_DESC", taskPack.getString("description"));
            params.put("bizmodel", bizModel);
            params.put("isCopy", "1");


            BaseShowParameter parameter = this.getDefault();
            parameter.setCustomParams(params);
            parameter.setCaption(ResManager.loadKDString("任务列表复制", "BgTaskPackageListPlugin_15", "epm-eb-formplugin"));
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this.plugin, TASK_PACK_COPY);
            parameter.setCloseCallBack(closeCallBack);
            BgTaskPackageListPlugin.this.getView().showForm(parameter);
        }


        /**
         * Copies every sub task of the source package into the package the copy form returned as
         * "data". Nothing is copied unless "data" is a DynamicObject and the source package has at
         * least one eb_task row.
         */
        public void copyTask(Map<String, Object> destTaskPack, DynamicObject srcTaskPack) {

            if (destTaskPack == null || srcTaskPack == null) {
                return;
            }

            long taskPackId = srcTaskPack.getLong("id");

            Boolean taskstate = false;
            Boolean orgscope = false;

            if (destTaskPack.get(TASKSTATE) instanceof Boolean) {
                taskstate = (Boolean) destTaskPack.get(TASKSTATE);
            }
            if (destTaskPack.get(ORGSCOPE) instanceof Boolean) {
                orgscope = (Boolean) destTaskPack.get(ORGSCOPE);
            }

            Object dataEntity = destTaskPack.get("data");
            if (dataEntity instanceof DynamicObject) {

                DynamicObject _destTaskPack = (DynamicObject) dataEntity;
                long _destTaskPackId = _destTaskPack.getLong("id");

                List<Long> ids = new ArrayList<>(16);

                {
                    QFBuilder builder = new QFBuilder();
                    builder.add(new QFilter("tasklist.id", "=", taskPackId));

                    // Source sub task ids are collected first; try-with-resources closes the
                    // DataSet.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("taskCopy", "eb_task", "id", builder.toArrays(), null)) {
                        if (ds != null) {
                            Row row = null;
                            while (ds.hasNext()) {
                                row = ds.next();
                                ids.add(row.getLong("id"));
                            }
                        }
                    }
                }

                if (!ids.isEmpty()) {
                    QFBuilder builder = new QFBuilder();
                    builder.add(new QFilter("id", "in", ids));

                    DynamicObject[] tasks = null;
                    // With taskstate true, the shared field list, which includes isclosed, is
                    // used; otherwise the inline list, which leaves isclosed out.
                    if (taskstate) {
                        tasks = BusinessDataServiceHelper.load("eb_task",
                                BgTaskPackageListPlugin.this.getFields(),
                                builder.toArrays());
                    } else {
                        tasks = BusinessDataServiceHelper.load("eb_task",
                                "id, number, name, description, relytasks, entryentity.templateid, entryentity.seq, entryentity.templatetype, " +
                                        "begintime, time, deadline, taskseq, creater, createdate, modifier, modifydate, org, tasklist, model, approvaltype, " +
                                        "tasktemplate,, monitorop, pretaskstatus",
                                builder.toArrays());
                    }

                    if (tasks != null && tasks.length > 0) {
                        Long userId = getUserId();
                        Date time = new Date();
                        Date date = null;
                        {
                            // date is today with the time cleared. It becomes the begin time of
                            // every copy and the base for its deadline, which WorkdayUtils
                            // computes from the source task's time value.
                            CalendarHelper helper = new CalendarHelper(time);
                            helper.processClearTime();
                            date = helper.getTime();
                        }

                        // taskIdMap maps each source task id to its clone, so dependencies can be
                        // repointed once all clones exist.
                        Map<Long, DynamicObject> taskIdMap = new HashMap<>(16);
                        try {
                            //开始复制
                            DynamicObjectCollection _tasks = new DynamicObjectCollection();
                            DynamicObjectCollection _taskDispatchs = new DynamicObjectCollection();
                            for (DynamicObject task : tasks) {
                                long subTaskId = DBServiceHelper.genGlobalLongId();
                                // Each clone gets a new global id, the current user and time as
                                // creator and modifier, the destination package and its model.
                                // Both the reference and its _id field are set for creator and
                                // modifier.
                                DynamicObject _task = (DynamicObject) OrmUtils.clone(task, true, true);
                                _task.set("id", subTaskId);

                                _task.set("creater", userId);
                                _task.set("creater_id", userId);

                                _task.set("createdate", time);

                                _task.set("modifier", userId);
                                _task.set("modifier_id", userId);

                                _task.set("modifydate", time);
                                _task.set("tasklist", dataEntity);

                                _task.set("begintime", date);


                                _task.set("deadline", WorkdayUtils.calcDeadByWork(null, date, task.getInt("time")));

                                _task.set("model", _destTaskPack.getDynamicObject("model"));
                                taskIdMap.put(task.getLong("id"), _task);
                                _tasks.add(_task);

                                //复制子任务的任务下达数据
                                if (orgscope) {
                                    // Dispatch rows saved for this source sub task are cloned and
                                    // linked to the new sub task id.
                                    List<DynamicObject> taskDisPatchSave = copyTaskOrg(taskPackId, task.getLong("id"), _destTaskPackId, subTaskId, userId);
                                    _taskDispatchs.addAll(taskDisPatchSave);
                                }
                            }
                            if (orgscope) {
                                // Package-level dispatch rows are found by a taskid equal to the
                                // package id itself, and are linked to the destination package in
                                // both task and taskid.
                                List<DynamicObject> taskPackDisPatchSave = copyTaskOrg(taskPackId, taskPackId, _destTaskPackId, _destTaskPackId, userId);
                                _taskDispatchs.addAll(taskPackDisPatchSave);
                            }

                            //更新前置任务
                            for (DynamicObject _task : _tasks) {
                                // Each dependency in the cloned relytasks has its fbasedataid
                                // swapped from the source task to that task's clone, looked up in
                                // taskIdMap.
                                DynamicObjectCollection relys = _task.getDynamicObjectCollection("relytasks");
                                for (DynamicObject rely : relys) {
                                    rely.set("fbasedataid", taskIdMap.get(rely.getDynamicObject("fbasedataid").getLong("id")));
                                }
                            }

                            // Fills the tasks array with the clones in order, so the time update
                            // and the save below work on the copies rather than the loaded
                            // sources; there is one clone per task, so the sizes match.
                            _tasks.toArray(tasks);
                            //获取复制任务的映射
                            Map<Long, DynamicObject> taskMap = BgTaskServiceHelper.getTaskMap(tasks);
                            //获取各任务的被引用关系
                            Map<Long, Set<Long>> refMap = BgTaskServiceHelper.getRefMap(tasks);

                            // _tasks is emptied before it is passed to updateTaskTime as its
                            // collection argument.
                            _tasks.clear();

                            //更新任务时间
                            for (DynamicObject task : tasks) {
                                BgTaskServiceHelper.updateTaskTime(task, refMap, taskMap, _tasks);
                            }

                            // Tasks are saved before the dispatch rows, and both saves run only
                            // when no earlier step threw.
                            SaveServiceHelper.save(tasks);
                            //保存任务下达数据
                            if (_taskDispatchs.size() > 0) {
                                SaveServiceHelper.save(_taskDispatchs.toArray(new DynamicObject[0]));
                            }

                            BgTaskPackageListPlugin.this.writeLog(ResManager.loadKDString("复制", "BgTaskPackageListPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("复制任务成功", "BgTaskPackageListPlugin_17", "epm-eb-formplugin"));

                        } catch (Throwable ex) {
                            // Any failure removes the destination package through delete(Long),
                            // logs the copy failure and rethrows only the message as a business
                            // exception.
                            this.delete(((DynamicObject) dataEntity).getLong("id"));
                            BgTaskPackageListPlugin.this.writeLog(ResManager.loadKDString("复制", "BgTaskPackageListPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("复制任务失败", "BgTaskPackageListPlugin_18", "epm-eb-formplugin"));
                            throw new KDBizException(ex.getMessage());
                        }


                    }
                }
            }

        }

        /**
         * Loads the eb_taskdispatchsave rows that match both the source package and the given
         * taskid. Each clone gets a new id, the destination package and taskid links, taskstatus
         * "0", and the current user and time as modifier, while the creator fields stay as cloned.
         */
        private List<DynamicObject> copyTaskOrg(Long srcTaskPackId, Long srcSubTaskId, Long _destTaskPackId, Long _destSubTaskId, Long userId) {
            QFBuilder builder = new QFBuilder("task", "=", srcTaskPackId);
            //添加子任务ID查询，兼容部分任务包有子任务，部分无子任务数据
            builder.add("taskid", "=", srcSubTaskId);
            DynamicObject[] objects = BusinessDataServiceHelper.load(
                    "eb_taskdispatchsave",
                    BgTaskPackageListPlugin.this.getFieldAndOrg(),
                    builder.toArrays()
            );
            List<DynamicObject> copyTask = new ArrayList<>(16);

            for (DynamicObject task : objects) {
                DynamicObject taskCopy = (DynamicObject) OrmUtils.clone(task, true, true);
                taskCopy.set("id", DBServiceHelper.genGlobalLongId());
                taskCopy.set("task_id", _destTaskPackId);
                taskCopy.set("taskid_id", _destSubTaskId);
                taskCopy.set("taskstatus", "0");
                taskCopy.set("modifier", userId);
                taskCopy.set("modifier_id", userId);

                taskCopy.set("modifydate", new Date());
                copyTask.add(taskCopy);
            }
            return copyTask;
        }

        /**
         * 当前选中的数据进行删除
         */
        public void delete() {
            // Deletes the selected package after the confirm. If the selection no longer is
            // exactly one package row, this throws. Success refreshes the grid; failure leaves it
            // as it is.
            DynamicObject taskPack = BgTaskPackageListPlugin.this.getSelTaskPack();

            if (taskPack == null) {
                throw new KDBizException(ResManager.loadKDString("当前任务数据不存在", "BgTaskPackageListPlugin_31", "epm-eb-formplugin"));
            }
            Long taskPackId = taskPack.getLong("id");
            if (delete(taskPackId)) {
                BgTaskPackageListPlugin.this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
                BgTaskPackageListPlugin.this.refreshListEntry();
            } else {
                BgTaskPackageListPlugin.this.getView().showTipNotification(ResManager.loadKDString("删除失败", "BgTaskPackageListPlugin_21", "epm-eb-formplugin"));
            }
        }

        /**
         * 如果Id是空，不执行删除
         *
         * @param taskPackId
         * @return
         */
        public boolean delete(Long taskPackId) {
            // Null or 0 returns false without calling the helper or logging.
            boolean re = false;
            if (taskPackId == null || taskPackId == 0) {
                return re;
            }
            re = BgTaskPackServiceHelper.delete(taskPackId);
            BgTaskPackageListPlugin.this.writeLog(ResManager.loadKDString("删除", "BgTaskPackageListPlugin_22", "epm-eb-formplugin"), ResManager.loadKDString("删除成功", "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
            return re;
        }

        /**
         * 开启任务下达界面
         */
        @SuppressWarnings("lgtm[java/unchecked-in-conditional]")
        public void distPatch() {

            // Dispatch needs exactly one row of either kind. For a sub task row, the package is
            // fetched by the sub task's tasklist_id. The model and business model must exist, the
            // package must have sub tasks, and no sub task may have incomplete monitor fields;
            // otherwise a tip or an exception ends the action.
            TreeEntryGrid entryGrid = BgTaskPackageListPlugin.this.getControl(TASK_LIST);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length != 1) {
                BgTaskPackageListPlugin.this.getView().showErrorNotification(ResManager.loadKDString("请选中一条任务进行下达。", "BgTaskPackageListPlugin_23", "epm-eb-formplugin"));
                return;
            }

            DynamicObject subTask = (DynamicObject) BgTaskPackageListPlugin.this.getModel().getValue("sub_task", selectRows[0]);
            DynamicObject taskPack = (DynamicObject) BgTaskPackageListPlugin.this.getModel().getValue("task_package", selectRows[0]);
            //子任务数据获取时没有关联任务包
            if (taskPack == null && subTask != null) {
                taskPack = taskDeployService.getTaskPackageData(BgTaskPackageListPlugin.this.getModelId(), subTask.getLong("tasklist_id"));
            }
            DynamicObject model = BgTaskPackageListPlugin.this.getSelModel();
            DynamicObject bizModel = BgTaskPackageListPlugin.this.getSelBizModel();
            if (taskPack == null) {
                throw new KDBizException(ResManager.loadKDString("当前任务数据不存在", "BgTaskPackageListPlugin_31", "epm-eb-formplugin"));
            }
            Long taskPackId = taskPack.getLong("id");
            // 验证所选任务包中是否含有子任务 没有则无法下达
            boolean hasTask = taskDeployService.existSubTask(BgTaskPackageListPlugin.this.getModelId(), taskPackId);
            if (!hasTask) {
                BgTaskPackageListPlugin.this.getView().showTipNotification(ResManager.loadKDString("当前选中任务不存在子任务，请添加子任务后再进行下达", "BgTaskPackageListPlugin_24", "epm-eb-formplugin"));
                return;
            } else {
                //校验当前任务包下有没有未完成信息填写完整的子任务
                Set<String> taskNames = taskDeployService.checkSubTaskMonitorComplete(BgTaskPackageListPlugin.this.getModelId(), taskPackId);
                if (CollectionUtils.isNotEmpty(taskNames)) {
                    // The names of incomplete sub tasks are joined with "、" into the message.
                    BgTaskPackageListPlugin.this.getView().showTipNotification(ResManager.loadResFormat("当前任务包子任务【%1】受控操作相关字段未填写完整，请填写完整后再下达。", "BgTaskPackageListPlugin_38", "epm-eb-formplugin", StringUtils.join(taskNames.toArray(), "、")));
                    return;
                }

            }

            // The dispatch page receives string ids for the model and business model but a Long
            // for the package. subTaskId is added only when a sub task row was chosen.
            Map<String, Object> params = new HashMap<>(16);
            params.put("KEY_MODEL_ID", model.getString("id"));
            params.put("TASKPACK", taskPackId);
            params.put("TASKPACK_DESC", taskPack.getString("description"));
            params.put("parent.pageid", BgTaskPackageListPlugin.this.getView().getPageId());
            params.put("bizmodel", bizModel.getString("id"));
            params.put("year", taskPack.getString("year.id"));
            if (null != subTask) {
                params.put("subTaskId", subTask.getLong("id"));
            }

            FormShowParameter parameter = new FormShowParameter();
            IFormView parentView = BgTaskPackageListPlugin.this.getView().getParentView();
            if (parentView != null) {
                parameter.setParentPageId(BgTaskPackageListPlugin.this.getView().getParentView().getPageId());
            }
            parameter.setFormId("eb_taskdispatch");
            // The page id combines the form id, this page's id and the package id, so each package
            // has its own dispatch page. Its close comes back as "taskDisPatch", and a String
            // result is shown as a success message.
            parameter.setPageId(parameter.getFormId() + "_" + BgTaskPackageListPlugin.this.getView().getPageId() + taskPackId);

            parameter.setCustomParams(params);
            parameter.setCaption(ResManager.loadKDString("任务下达", "BgTaskPackageListPlugin_25", "epm-eb-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            CloseCallBack closeCallBack = new CloseCallBack(this.plugin, "taskDisPatch");
            parameter.setCloseCallBack(closeCallBack);
            BgTaskPackageListPlugin.this.getView().showForm(parameter);
        }
    }

}
