package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();
    /**
     * Index of the last row expanded or collapsed.
     */
    private Integer cellClickRow;
    /**
     * Level count of the row last expanded or collapsed on the same dimension.
     */
    private int baseLevel = 0;

    @Override
    public void registerListener(EventObject e) {
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);

        Set<String> allF7Keys = getAllF7Keys();
        // The range fields are not in the F7 key set, so they are added here to get listeners too.
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        for (String f7Key : allF7Keys) {
            Control control = getControl(f7Key);
            if (control instanceof TextEdit) {
                addClickListeners(f7Key);
            } else if (control instanceof BasedataEdit) {
                addF7SelectListener(this::beforeF7Select, f7Key);
            }
        }
        addItemClickListeners("toolbarap");

        EntryGrid entryGrid = this.getView().getControl("entryentity1");
        // A filter scheme load marks the page for reset.
        if (isFilterSchemeLoadOp()) {
            getPageCache().put("isReset", "true");
        }
        EntryAp dynamicEntryAp = getEntryAp(getModelId(), null, getSchemeDimension(), getSchemeColSettings(null));
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        // Runtime controls built from the dynamic entry, and the items of any container among
        // them, get this view attached before being added to the grid.
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            if (fieldEdit instanceof Container) {
                Container container = (Container) fieldEdit;
                List<Control> items = container.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }
            }
        }

        entryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Clicks in field "0" are ignored.
                if ("0".equals(fieldKey)) {
                    return;
                }
                EntryGrid control = getView().getControl("entryentity1");
                int[] selectRows = control.getSelectRows();
                // Clicks while several rows are selected are ignored.
                if (selectRows != null && selectRows.length > 1) {
                    return;
                }
                int rowIndex = cellClickEvent.getRow();
                // A row index of -1 is not a data row.
                if (rowIndex == -1) {
                    return;
                }
                // The grid reports the "_text" display field; removing the suffix gives the bound
                // control key.
                String controlKey = fieldKey.replace("_text", "");
                Map<String, String> colKeyMap = getCurColKeyMap();
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance()
                        .getRowDimControlKeys(getRowDimKeys(), colKeyMap);
                // A row dimension cell expands or collapses the row
                if (rowDimControlKeys.contains(controlKey)) {
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex, true);
                } else {
                    String colKey = colKeyMap.get(controlKey);
                    if (StringUtils.isNotEmpty(colKey)) {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        // The member part is the control key without the prefix and the column
                        // suffix. For example, "entryentity_m1_pre" with colKey "pre" gives "m1".
                        String colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        if (preColType != null && ExecAnalyseConstant.canClickRows.contains(preColType)) {
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
            }
        });
    }

    /**
     * Expand or collapse a row
     */
    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex, boolean updatePath) {
        // Save the expanded or collapsed row
        cellClickRow = rowIndex;
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", rowIndex);
        String showName = entryRowEntity.getString(controlKey + "_text").trim();
        int type = getExpandOrShrinkType(showName);
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(),
                getDataSetId(),
                getCache("amountPeriods", HashSet.class,
                        () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class,
                        () -> new HashMap<>(16)), getRowDimKeys(), getPageIndex(),
                isShowEmpty());
        List<String> rowDimKeys = getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // This list is built without the leaf check, so the path panel still updates for leaf
        // rows. It is rebuilt with the check below, before any rows load.
        List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, false);
        Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class,
                () -> new HashMap<>(16));
        // Relies on rowDimControlKeys having the same order and length as rowDimKeys.
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        String dimKey = rowDimKeys.get(dimIndex);
        List<PathItem> pathItems = getPathItems();
        boolean isSameDim = isSameDim(pathItems, dimKey);
        // Row path optimization
        if (updatePath && (isSameDim || type != 0) && memberList.size() > dimIndex) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberList.get(dimIndex));
            updatePathPanel_new(member, dimKey, memberList, controlKey);
        }

        memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, true);
        // Leaf members and rows with empty dimension values cannot be expanded
        if (memberList.size() == 0) {
            return;
        }
        // The row is neither expandable nor collapsible
        if (type == 0) {
            return;
        }

        // 1 expands, -1 collapses; 0 has already returned above.
        boolean isExpand = (1 == type);
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setExpand(isExpand);
        // Verify whether the path pattern is the same
        loadRowParameter.setSameDim(isSameDim);

        // Set query conditions
        replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, loadRowParameter, dimIndex);
        putCache("curQueryParam", curQueryParam);
        queryParameter.setQueryParam(curQueryParam);

        if (isExpand) {
            // Set up the map for queried periods
            if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
                Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
                if (maxMonthMap == null) {
                    maxMonthMap = new HashMap<>(16);
                    queryParameter.setMaxMonthMap(maxMonthMap);
                }
                List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
                // Not null: replaceQueryParam has just put an entry for every row dimension,
                // including BudgetPeriod.
                for (String bPeriod : bPeriods) {
                    maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
                }
            }
        }

        // Staying on the same dimension keeps this row's level as the base. Switching dimension
        // drops the cached page rows so they reload.
        if (isSameDim) {
            baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
        } else {
            clearPageRowCache();
        }

        initRows(queryParameter, loadRowParameter);
        // Recorded only for a same-dimension expand; isSameDim reads it when the path has one
        // item.
        if (isExpand && isSameDim) {
            putCache("preExpandDim", dimKey);
        }
    }

    private void removeExpandOptimizationCaches() {
        removeCache("preExpandDim");
        removeCache("expandRows");
        removeCache("insertMaxLimitRow");
        removeCache("expandMember");
        removeCache("expandFocusRow");
    }

    /**
     * Verify whether the dimension and path are of the same pattern
     */
    private boolean isSameDim(List<PathItem> pathItems, String dimKey) {
        if (pathItems.size() == 0 || StringUtils.isEmpty(dimKey)) {
            return false;
        }
        String _dimKey;
        if (pathItems.size() == 1) {
            _dimKey = getCache("preExpandDim", String.class);
            if (StringUtils.isEmpty(_dimKey)) {
                return true;
            }
        } else {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            _dimKey = pathItem.getDimKey();
        }
        return dimKey.equals(_dimKey);
    }

    /**
     * Each row dimension is narrowed to this row's member, with that member always first. The
     * dimension being expanded also gets its direct children. memberList must hold one entry per
     * row dimension.
     */
    private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper,
                                   List<String> rowDimKeys, List<String> memberList,
                                   LoadRowParameter loadRowParameter, int dimIndex) {
        for (int i = 0; i < rowDimKeys.size(); i++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> tmp = new ArrayList<>(16);
            String member = memberList.get(i);
            tmp.add(member);
            if (dimIndex == i && loadRowParameter.getExpand()) {
                tmp.addAll(getDirectSortMember(modelCacheHelper, rowDimKey, member));
            }
            curQueryParam.put(rowDimKey, tmp);
        }
    }

    /**
     * A leading "+" means expandable (1), "-" means collapsible (-1); anything else is 0.
     */
    private int getExpandOrShrinkType(String showName) {
        int type = 0;
        if (showName.startsWith("+")) {
            type = 1;
        } else if (showName.startsWith("-")) {
            type = -1;
        }
        return type;
    }

    /**
     * Returns member numbers, one per row dimension, read by member id from the row's cells. Any
     * blank cell gives an empty list. So does a leaf member in the clicked column when checkLeaf
     * is set.
     */
    private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper,
                                          List<String> rowDimKeys, String controlKey, int rowIndex, boolean checkLeaf) {
        List<String> memberList = new ArrayList<>(16);
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            Object value = getModel().getValue(rowDimControlKey, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return new ArrayList<>(16);
            }
            String dimKey = rowDimKeys.get(i);
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, ConvertUtils.toLong(value));
            if (controlKey.equals(rowDimControlKey) && checkLeaf) {
                if (member.isLeaf()) {
                    return new ArrayList<>(16);
                }
            }
            memberList.add(member.getNumber());
        }
        return memberList;
    }

    /**
     * Handles clicks on member panels and path items
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // Member panels are keyed with a "panel_" prefix, path items with a "_path" suffix.
        if (controlKey.startsWith("panel_")) {
            memberF7Select(controlKey);
        } else if (controlKey.endsWith("_path")) {
            pathItemClick(controlKey);
        }
    }

    private void pathItemClick(String pathKey) {
        clearPageRowCache();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(),
                getDataSetId(),
                getCache("amountPeriods", HashSet.class,
                        () -> new HashSet<>(16)),
                getCache("maxMonthMap", HashMap.class,
                        () -> new HashMap<>(16)), getRowDimKeys(), getPageIndex(),
                isShowEmpty());
        // When clicking on the default path, obtain all
        if (executeAnalyseUtil.isDefaultPathItem(pathKey)) {
            HashMap<String, List<String>> params = getCache("initQueryParam", HashMap.class,
                    () -> new HashMap<>(16));
            queryParameter.setQueryParam(params);
            LoadRowParameter loadRowParameter = new LoadRowParameter();
            // Expand caches are dropped so the next expand starts a new path pattern.
            removeExpandOptimizationCaches();
            initRows(queryParameter, loadRowParameter);
            putCache("curQueryParam", params);
            updateDefaultPathPanel();
            return;
        }

        List<PathItem> pathItems = getPathItems();
        int index = executeAnalyseUtil.getPathItemIndex(pathKey, pathItems);
        // Clear the elements after the click path
        if (pathItems.size() > index + 1) {
            // Truncates the cached path list in place so the clicked item becomes the last one.
            pathItems.subList(index + 1, pathItems.size()).clear();
        }
        refreshPathPanel(pathItems);

        PathItem pathItem = pathItems.get(index);
        // A root item reloads from itself, a child item from its parent; expandToSpecMember then
        // opens the levels in between.
        clickPathItem(queryParameter, pathItem.getParentPath() == null ? pathItem : pathItem.getParentPath());
        cachePathItems(pathItems);
        // Expand down to the member of the path item
        expandToSpecMember(pathItem);
    }

    /**
     * Expands the rows level by level from the parent path's member down to the path item's member.
     */
    private void expandToSpecMember(PathItem pathItem) {
        if (pathItem.getParentPath() == null) {
            return;
        }
        String dimKey = pathItem.getDimKey();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        List<String> rowDimKeys = getRowDimKeys();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        String controlKey = rowDimControlKeys.get(dimIndex);

        // Path segments of the item minus those of its parent give the levels still to open, in
        // order. For example, an item long number "A!B!C!D" with parent "A!B" leaves ["C", "D"],
        // expanded one after the other.
        List<String> members = Lists.newArrayList(dimension.getMember(pathItem.getMember()).getLongNumber().split("!"));
        kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(pathItem.getParentPath().getMember());
        List<String> _members = Lists.newArrayList(_member.getLongNumber().split("!"));
        members.removeAll(_members);
        int baseRow = 0;
        for (String member : members) {
            baseRow = getRowIndex(_member, member, controlKey, baseRow);
            if (baseRow == -1) {
                return;
            }
            _member = dimension.getMember(member);
            // Expand row
            expandOrShrinkRow(rowDimControlKeys, controlKey, baseRow, false);
        }
    }

    /**
     * Walks the parent's children in order and moves down one row each time the next row holds
     * that child. Children with no row are skipped without moving. This relies on the rows being
     * listed in the same order as getChildren().
     */
    private int getRowIndex(kd.epm.eb.common.cache.impl.Member parent, String member, String controlKey, int baseRow) {
        List<kd.epm.eb.common.cache.impl.Member> children = parent.getChildren();
        for (kd.epm.eb.common.cache.impl.Member child : children) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity1", baseRow + 1);
            if (entryRowEntity == null) {
                // Running past the last row returns -1, which stops the expansion in
                // expandToSpecMember.
                return -1;
            }
            Long memberId = ConvertUtils.toLong(entryRowEntity.getString(controlKey));
            if (memberId.equals(child.getId())) {
                baseRow++;
            }
            if (child.getNumber().equals(member)) {
                return baseRow;
            }
        }
        // If the member is not among the children, the row reached so far is returned.
        return baseRow;
    }

    /**
     * Click on the path in the top area
     */
    private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {
        String dimKey = pathItem.getDimKey();
        List<String> rowDimKeys = getRowDimKeys();
        Map<String, List<String>> queryParam = getCache("initQueryParam", HashMap.class,
                () -> new HashMap<>(16));

        List<String> memberList = pathItem.getMemberList();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // A path click rebuilds every row from the path item's members, with the clicked dimension
        // opened one level.
        loadRowParameter.setClearAll(true);
        loadRowParameter.setExpand(true);

        replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(),
                rowDimKeys, memberList, loadRowParameter, dimIndex);
        queryParameter.setQueryParam(queryParam);

        // Set up the map for queried periods
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod,
                        queryParameter.getModelCacheHelper(), false));
            }
        }

        putCache("curQueryParam", queryParam);
        removeExpandOptimizationCaches();
        initRows(queryParameter, loadRowParameter);
    }

    private void memberF7Select(String controlKey) {
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        // Only panels mapped to a dimension number open a member selector.
        if (panelKeyMapping == null || panelKeyMapping.get(controlKey) == null) {
            return;
        }
        Long bizModelId = getBizModelId();
        String dimNumber = panelKeyMapping.get(controlKey);
        RangeF7Param param = new RangeF7Param();
        // The panel key is the callback id, so the close callback can tell which panel was used.
        param.setCloseCallBack(new CloseCallBack(this, controlKey));
        param.setBizModelId(getBizModelId());
        param.setDatasetId(getDataSetId());
        param.setEnableView(false);
        // Permission check
        param.setNeedPermCheck(true);
        param.setCon_list(getDimMemberQueryFilter(dimNumber));
        param.setLockRangeSelect(true);
        param.setOpenProperty(true);
        List<QFilter> filters = new ArrayList<>();
        // Choices are limited to the view's members of this dimension plus any dimension-specific
        // filters.
        filters.add(new QFilter("id", "in", getViewDimMembers(dimNumber, bizModelId)));
        addSpecialQFilter(filters, dimNumber);
        param.setqFilters(filters);
        Long viewId = executeAnalyseUtil.getViewIdByDim(dimNumber, bizModelId);
        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, this.getView(), param);
    }
}
