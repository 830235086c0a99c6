package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
    /**
     * Memo of computed grid row numbers keyed by a "...!childIndex" string; getFilterRelRow,
     * countRelRow and getCurStartRow read and fill it, and it lives as long as this plugin
     * instance.
     */
    private final Map<String,Integer> rowCountMap = new HashMap<>(16);
    /**
     * Child index set as a side effect of getFilterRelRow and read right after it by the expand
     * branch of updateCachedExpandRowsByExpand, so the two calls must stay in that order.
     */
    private int position;
    private Map<String, List<ExpandRow>> expandRows;
    private Integer cellClickRow;
    /**
     * Passed to the fill threads; it is reassigned only on the "show more" path, otherwise the
     * previous value carries over.
     */
    private int baseLevel =0;

    private void initRows(AnalyseQueryParameter queryParameter,LoadRowParameter loadRowParameter) {
        // 优先取缓存的展开数据，其次取参数中的数据，最后重新查询
        boolean needReCache = false;
        String expandKey = getExpandKey(queryParameter,loadRowParameter);
        Map<String, Object[]> curShowDataMap = getAnalyseExpandDataMap(expandKey);
        if (curShowDataMap == null) {
            curShowDataMap = loadRowParameter.getAnalyseDataMap();
            needReCache = true;
        }
        if(null == curShowDataMap){
            List<Dataset> datasets = java.util.Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(this.getDataSetId())));
            curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
        }

        int needToShowSize = curShowDataMap.size();
        log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: "+ needToShowSize);

        if (checkReachMaxShowEntry(needToShowSize,loadRowParameter.getClearAll())) return;

        if (loadRowParameter.canClearAll()) {
            this.getModel().deleteEntryData("entryentity1");
        }
        List<String> insertEntryValues = new ArrayList<>(16);
        collectInsertRowKey(insertEntryValues,curShowDataMap.keySet(),queryParameter, null, 0);

        if (needReCache){
            cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
        }
        cacheCurExpandKey(expandKey);

        // 计算一页展示成员的记录数
        int insertSize = insertEntryValues.size();
        // Page-row cache is dropped unless this is a capped (isSign) load of at least 10000 rows.
        if (insertSize<10000 || !queryParameter.isSign()) {
            clearPageRowCache();
        }

        if(loadRowParameter.getClearAll() && queryParameter.isSign()) {
            this.getView().showTipNotification(ResManager.loadResFormat("加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看",
                    "ExecuteAnalyseReportPlugin_29", "epm-eb-formplugin", 10000));
        }
        // Nothing to insert: stop before touching the grid; the "all loaded" tip is skipped when
        // the load replaced the whole entry.
        if (insertSize==0) {
            if (!loadRowParameter.getClearAll()) {
                this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。",
                        "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
            }
            return;
        }
        getModel().beginInit();

        String curMember;
        List<String> memberList = loadRowParameter.getMemberList();
        if (memberList != null) {
            curMember = memberList.get(loadRowParameter.getDimIndex());
        } else {
            // Without a member list, fall back to the member of the previous capped load, or "" if
            // none was cached.
            curMember = this.getCache("expandMember", String.class, () -> {
                return "";
            });
        }
        int[] newEntryRows;
        if (loadRowParameter.getSameDim()) {
            // 同一维度展开，在焦点行之后插入记录
            int focusRow = cellClickRow == null ? 0 : cellClickRow;
            EntryProp entryProp = (EntryProp) this.getModel().getProperty("entryentity1");
            if (loadRowParameter.getClearAll()){
                // 删除焦点行，新记录插入到它的位置
                this.getModel().deleteEntryRow("entryentity1", focusRow);
                // Step back one so that inserting at focusRow + 1 puts the new rows where the
                // deleted row was, e.g. focus row 7 deleted, new rows start at 7.
                focusRow--;
            }else {
                // 从上次插入的最后一行之后继续插入
                focusRow = (Integer)this.getCache("insertMaxLimitRow", Integer.class, () -> {
                    return 0;
                });
                // 以展开焦点行的层级作为基础层级
                Integer expandFocusRow = this.getCache("expandFocusRow", Integer.class, () -> {
                    return 0;
                });
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", expandFocusRow);
                baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
            }
            DynamicObjectCollection insertDynamics = new DynamicObjectCollection();
            for (int i = 0; i < insertSize; i++) {
                // 插入记录行
                insertDynamics.add(new DynamicObject(entryProp.getDynamicCollectionItemPropertyType()));
            }
            // 在焦点行之后插入记录
            newEntryRows = getModel().batchInsertEntryRow(entryProp, focusRow + 1, insertDynamics);
            try {
                updateCachedExpandRows(focusRow + 1, newEntryRows, curMember, loadRowParameter);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("加载数据失败，请联系管理员。","", "", new Object[0]));
            }
            if (queryParameter.isSign()) {
                // 加载的行数超过最大加载行数，才记录这些缓存
                this.putCache("insertMaxLimitRow", newEntryRows[newEntryRows.length - 1]);
                if (this.getCache("expandFocusRow", Integer.class)==null){
                    this.putCache("expandFocusRow", focusRow + 1);
                }
                this.putCache("expandMember", curMember);
            } else {
                this.removeCache("insertMaxLimitRow");
            }
        } else {
            // 追加新记录行
            newEntryRows = this.getModel().batchCreateNewEntryRow("entryentity1", insertSize);
            // Appended rows update the expand caches only for an expand action, after clearing the
            // optimization caches.
            if(loadRowParameter.getExpand()){
                removeExpandOptimizationCaches();
                updateCachedExpandRows(0,newEntryRows, curMember,loadRowParameter);
            }
        }

        this.getModel().endInit();

        // 批量填充数据
        int groupSize = insertSize / 5000;
        int retainSize=insertSize % 5000;
        if (retainSize == 0){
            groupSize =groupSize-1;
        }
        FillRowValueParameter fillRowValueParameter = this.fillParams(queryParameter, newEntryRows, insertEntryValues, curShowDataMap, loadRowParameter);
        CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
        ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(this.getView(), fillRowValueParameter, countDownLatch, groupSize,baseLevel);

        boolean isNotTimeOut;
        try {
            // On timeout the grid is still refreshed with whatever was filled and the timeout is
            // only logged.
            isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // An interrupt while waiting aborts the load as a business exception.
            throw new KDBizException(e.getMessage());
        }

        getModel().updateCache();
        this.getView().updateView("entryentity1");
        // Styling runs after the view refresh and uses the red cells collected by the fill
        // threads.
        setEntryGridColor(fillRowValueParameter);

        if (!isNotTimeOut) {
            log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
        }
    }

    /**
     * 获取当前查询范围内有调整的成员组合
     */
    public Map<String,Map<String,String>> getHasAdjustMemberMap(AnalyseQueryParameter queryParameter) {
        Map<String,Map<String,String>> hasAdjustMemberMap = new HashMap<>(16);
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        long dataSetId = this.getDataSetId();
        Long bizModelId = getBizModelId();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper,bizModelId, dataSetId, queryParameter.getDimMembers());
        // No adjusted combinations in this model, dataset and member scope: empty result.
        if (adjustMemberMap.isEmpty()) {
            return hasAdjustMemberMap;
        }
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        // 展示的列维信息
        String colDimKey = queryParameter.getColDimKey();
        if (StringUtils.isEmpty(colDimKey)){
            List<Dimension> colDimensions = this.getSchemeDimension().getColDimensions();
            // 未指定列维时取第一个列维
            if (colDimensions.size()>0){
                colDimKey = colDimensions.get(0).getNumber();
            }
        }
        List<String> colMembers = queryParam.get(colDimKey);
        // Column dimension not in the query parameters: nothing can match, empty result.
        if (colMembers == null){
            return hasAdjustMemberMap;
        }
        for (Set<Map<String, String>> mapSet : adjustMemberMap.values()) {
            StringBuilder memKey =new StringBuilder();
            memberLoop:
            for (Map<String, String> memberMap : mapSet) {
                String colMember = memberMap.get(colDimKey);
                if (!colMembers.contains(colMember)){
                    // 不包含列维，不继续
                    continue;
                }
                // Key text is the column member then each row member in rowDimKeys order, each
                // followed by "!".
                memKey.append(colMember).append("!");
                for (String rowDimKey : rowDimKeys) {
                    String rowMember = memberMap.get(rowDimKey);
                    List<String> members = queryParam.get(rowDimKey);
                    if (members.contains(rowMember)){
                        memKey.append(rowMember).append("!");
                    }else {
                        // 行维成员不在查询范围内，跳过该组合
                        continue memberLoop;
                    }
                }
                hasAdjustMemberMap.put(memKey.toString(),memberMap);
            }
        }
        return hasAdjustMemberMap;
    }

    /**
     * 将需要标红的单元格设置为红色字体
     */
    public void setEntryGridColor(FillRowValueParameter fillRowValueParameter) {
        try {
            Map<Integer, List<String>> redRolCols = new HashMap<>(16);
            // A null parameter means a redraw without refill: reuse the red cells cached by the
            // last fill.
            if (fillRowValueParameter != null) {
                // 缓存本次的标红单元格
                redRolCols.putAll(fillRowValueParameter.getRedRolCols());
                this.putBase64Cache("redRolCols", redRolCols);
            } else {
                // 取缓存的标红单元格
                redRolCols =this.getBase64Cache("redRolCols",()->{return new HashMap<>(16);});
            }
            if (!redRolCols.isEmpty()) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
                List<CellStyle> cellStyles = new ArrayList<>(10);
                for (Map.Entry<Integer, List<String>> entry : redRolCols.entrySet()) {
                    CellStyle cellStyle;
                    Integer row = entry.getKey();
                    List<String> cols = entry.getValue();
                    for (String col : cols) {
                        cellStyle = new CellStyle();
                        String color = "red";
                        cellStyle.setForeColor(color);
                        cellStyle.setRow(row);
                        cellStyle.setFieldKey(col);
                        cellStyles.add(cellStyle);
                    }
                }
                entryGrid.setCellStyle(cellStyles);
            }
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
        }
    }

    private void updateCachedExpandRows(int focusRow, int[] newEntryRows, String member, LoadRowParameter loadRowParameter) {
        if(loadRowParameter.getLoadMore()){
            updateCachedExpandRowsByLoadMore(newEntryRows);
        } else{
            updateCachedExpandRowsByExpand(focusRow,newEntryRows,member, loadRowParameter.getExpand());
        }
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_after", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        // The expandRows field is written to the base64 cache after either update path.
        this.putBase64Cache("expandRows",expandRows);
    }

    /**
     * 显示更多后更新缓存的展开行
     * @param newEntryRows：新插入的记录行
     */
    private void updateCachedExpandRowsByLoadMore(int[] newEntryRows) {
        List<ExpandRow> expandRows = this.getCachedExpandRows();
        List<ExpandRow> relExpandRows = this.getCachedRelExpandRows();
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        int rowSize=newEntryRows.length;
        // Uses the focus row stored by the first capped load; the group just grows by the number
        // of new rows.
        int focusRow = this.getCache("expandFocusRow",Integer.class,()->{return 0;});
        // 查找焦点行所在的展开行
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
        // No group contains the focus row: the cache is left unchanged.
        if(filterRow==null){
            return;
        }
        filterRow.setSum(filterRow.getSum() + rowSize);
        updateMainExpandRows(filterRow,expandRows, true, rowSize);
    }

    /**
     * 展开或收起成员后更新缓存的展开行
     * @param focusRow：需要插入的焦点行
     * @param newEntryRows：新插入的记录行
     * @param member：当前展开成员
     * @param isExpand：是否展开
     */
    private void updateCachedExpandRowsByExpand(int focusRow, int[] newEntryRows, String member, Boolean isExpand) {
        List<ExpandRow> expandRows = this.getCachedExpandRows();
        List<ExpandRow> relExpandRows = this.getCachedRelExpandRows();
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_expandRow_before", expandRows::toString, "ExecuteAnalyseReportPlugin", "expandRows");
        CommonServiceHelper.handleLogBySign(log, "ExecuteAnalyseReportPlugin_relExpandRow_before", relExpandRows::toString, "ExecuteAnalyseReportPlugin", "relExpandRows");

        Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
        // Stored size is one less than the rows inserted, e.g. 5 new rows gives 4.
        int rowSize=newEntryRows.length-1;
        // 查找焦点行所在的展开行
        ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);
        if(isExpand){
            ExpandRow toAddFilterRow=null;
            boolean needUpdate = true;
            // Focus row is in no group: start a new top-level group at the focus row.
            if(filterRow == null){
                toAddFilterRow = new ExpandRow(focusRow,member,rowSize);
                expandRows.add(toAddFilterRow);
            }else{
                // 新增子节点
                List<Integer> children = filterRow.getChildren();
                // 已经录入过该子节点，不做处理
                if(!children.contains(position)){
                    children.add(position);
                    toAddFilterRow = new ExpandRow(position,filterRow,member,rowSize);
                    if(!relExpandRows.contains(toAddFilterRow)){
                        relExpandRows.add(toAddFilterRow);
                    }
                }else{
                    needUpdate = false;
                }
            }
            // 当前展开成员 已经在缓存中并录入 不重复处理
            if(needUpdate){
                updateMainExpandRows(toAddFilterRow,expandRows, true);
            }
        }else{
            // 收起
            if(filterRow==null){
                // A collapse must find an existing group.
                throw new KDBizException("error_expand");
            }
            // 计算关联行和当前开始行
            int relRow = getRelRow(filterRow, filterRow.getSum() - 1);
            int preRow = getCurStartRow(filterRow);
            ExpandRow toRemoveRow=null;
            ExpandRow parent = filterRow.getParent();
            if(parent!=null){
                parent.getChildren().remove((Integer)filterRow.getRow());
                relExpandRows.remove(filterRow);
            }else{
                toRemoveRow=filterRow;
            }
            // 更新主line的位置
            updateMainExpandRows(filterRow,expandRows, false);
            if(toRemoveRow!=null){
                expandRows.remove(toRemoveRow);
            }
            // 递归移除其下的子展开行
            removeRelRow(filterRow,relExpandRowMap,relExpandRows);

            List<Integer> toDeleteRows = new ArrayList<>(16);
            // 删除起始行之后到结束行之间的记录行
            if(relRow!=preRow){
                // Deletes everything after the start row through the last row, e.g. start 5 and
                // last 9 delete rows 6 to 9.
                for(int i = preRow+1;i<=relRow;i++){
                    toDeleteRows.add(i);
                }
                int[] rows = new int[toDeleteRows.size()];
                for(int i = 0;i<toDeleteRows.size();i++){
                    rows[i] = toDeleteRows.get(i);
                }
                this.getModel().deleteEntryRows("entryentity1", rows);
            }
        }
    }



    /**
     * Walks each child index of the group and removes nested groups depth first.
     */
    private void removeRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, List<ExpandRow> relExpandRows) {
        String member = filterRow.getMember();
        int sum = filterRow.getSum();
        for(int i =0;i<sum;i++){
            String sign = member + "!" + i;

            ExpandRow expandRow = relExpandRowMap.get(sign);
            if(expandRow!=null){
                relExpandRows.remove(expandRow);
                removeRelRow(expandRow,relExpandRowMap,relExpandRows);
            }
        }
    }

    /**
     * 将副展开行转换为以"父行hashCode!行号"为键的map，方便快速查询对应展开成员
     */
    private Map<String,ExpandRow> convertToMap(List<ExpandRow> relExpandRows){
        if(relExpandRows==null || relExpandRows.size()==0){
            return new HashMap<>(16);
        }
        // Duplicate keys keep the later entry; null or empty input gives an empty map.
        return relExpandRows.stream().collect(Collectors.toMap(e-> e.getParent().hashCode()+"!"+ e.getRow(),e->e,(n1,n2)->n2));
    }

    /**
     * 查找焦点行所在的展开行
     * @param expandRows：主展开行集合
     * @param relExpandRowMap：副展开行集合
     * @param focusRow：焦点行
     * @return：焦点行所在的展开行
     */
    private ExpandRow getFilterRow(List<ExpandRow> expandRows, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        if(expandRows==null||expandRows.size()==0){
            return null;
        }
        // Main groups starting below the focus row are skipped; the first group that resolves it
        // wins.
        for(ExpandRow row : expandRows){
            if(focusRow<row.getRow()){
                continue;
            }
            ExpandRow filterRelRow = getFilterRelRow(row, relExpandRowMap, focusRow);
            if (filterRelRow != null) {
                return filterRelRow;
            }
        }
        return null;
    }

    /**
     * 在指定展开行及其子展开行中查找焦点行所在的展开行
     * @param filterRow：要查找的展开行
     * @param relExpandRowMap：副展开行集合
     * @param focusRow：焦点行
     * @return：焦点行所在的展开行
     */
    private ExpandRow getFilterRelRow(ExpandRow filterRow, Map<String, ExpandRow> relExpandRowMap, int focusRow) {
        int row = filterRow.getRow();
        ExpandRow parent = filterRow.getParent();
        int sum = filterRow.getSum();
        List<Integer> children=filterRow.getChildren();
        // 起始行已在焦点行之后，则不在该展开行内
        int curRow = getCurStartRow(filterRow);
        if(curRow>focusRow){
            return null;
        }
        if(curRow==focusRow){
            position=0;
            return filterRow;
        }
        for(int i = 0;i<sum;i++){
            if(curRow == focusRow){
                position = i;
                return filterRow;
            }
            if (!children.contains(i)) {
                curRow +=1;
                if(curRow==focusRow){
                    position = i;
                    return filterRow;
                }
                continue;
            }
            String sign = filterRow.hashCode() + "!" + i;
            ExpandRow expandRow = relExpandRowMap.get(sign);
            if(expandRow==null){
                curRow +=1;
                if(curRow==focusRow){
                    position=i;
                    return filterRow;
                }
                continue;
            }
            ExpandRow filterRelRow = getFilterRelRow(expandRow, relExpandRowMap, focusRow);
            if (filterRelRow != null) {
                return filterRelRow;
            }
            curRow=getRelRow(expandRow,expandRow.getSum()-1);
        }
        // Focus row not found: the last row reached is memoized for the parent.
        if(parent!=null){
            rowCountMap.put(parent.getMember()+"!"+row, curRow);
        }
        return null;
    }

    /**
     * 查找展开行中指定子成员在表格中的实际行号
     * @param expandRow：展开行信息
     * @param row：对应子成员
     */
    private int getRelRow(ExpandRow expandRow,int row) {
        // Memoized value first; otherwise it is recomputed from the cached sub groups.
        Integer relRow = rowCountMap.get(expandRow.hashCode()+"!"+row);
        if(relRow==null){
            List<ExpandRow> cachedRelExpandRows = this.getCachedRelExpandRows();
            Map<String, ExpandRow> relExpandRows = convertToMap(cachedRelExpandRows);
            return countRelRow(relExpandRows,expandRow,row);
        }
        return relRow;
    }

    // 逐个子成员累计实际行号，子展开行按其最后一行计算并缓存
    private int countRelRow(Map<String, ExpandRow> relExpandRows, ExpandRow expandRow, int row) {
        // Example with no expanded children: start row 10 and child index 2 give 10 + 3 = 13.
        int preRow = getCurStartRow(expandRow);
        for(int i =0;i<=row;i++){
            ExpandRow relExpandRow = relExpandRows.get(expandRow.hashCode() + "!" + i);
            if(relExpandRow==null){
                preRow+=1;
                continue;
            }
            preRow = getRelRow(relExpandRow,relExpandRow.getSum()-1);
            rowCountMap.put(expandRow.hashCode()+"!"+relExpandRow.getRow(),preRow);
        }
        return preRow;
    }

    /**
     * 计算展开行在表格中的起始行号
     * @param expandRow：展开行信息
     * @return：起始行号
     */
    private int getCurStartRow(ExpandRow expandRow) {
        ExpandRow parent = expandRow.getParent();
        // A top-level group starts at its own row; a first child starts one below its parent's
        // start; any other child starts one below the last row of its previous sibling.
        if(parent==null){
            return expandRow.getRow();
        }
        int preRowIndex = expandRow.getRow()-1;
        if(preRowIndex<0){
            return getCurStartRow(parent)+1;
        }
        Integer preRow = rowCountMap.get(parent.getMember()+"!"+preRowIndex);
        if(preRow==null){
            preRow=getRelRow(parent,preRowIndex);
        }
        return preRow+1;
    }

    /**
     * 按展开行的子成员数更新主展开行集合
     * @param filterRow：展开成员对应的展开行信息
     * @param expandRows：主展开行集合
     * @param expand：展开/收起
     */
    private void updateMainExpandRows(ExpandRow filterRow,List<ExpandRow> expandRows, boolean expand) {
        // A null group is a no-op; the shift size is the group's stored sum.
        if (filterRow == null){
            return;
        }
        updateMainExpandRows(filterRow, expandRows, expand, filterRow.getSum());
    }

}
