package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import org.jetbrains.annotations.NotNull;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport  {

    private Set<Integer> insertedRowCols = null;
    private Set<Integer> updatedRowCols = null;

    @NotNull
    private FormShowParameter createForm(List<FloatPasteInfo> floatPasteInfos) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        // Without a parent plugin, the close callback goes to the first plugin registered on this
        // view, which then receives "floatpasteupdate".
        IFormPlugin callBackPlugin = (parentPlugin == null ? (IFormPlugin) ((FormViewPluginProxy) getView().getService(FormViewPluginProxy.class)).getPlugIns().get(0) : parentPlugin);
        CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);

        // The paste infos travel as serialized bytes in the custom parameters, so the target form
        // must deserialize them with the same utility.
        form.setCustomParam("floatPasteInfos", ObjectSerialUtil.toByteSerialized(floatPasteInfos));  // 序列化
        form.setCustomParam("modelid", getModelCacheHelper().getModelobj().getId());// 模型
        form.setCustomParam("reportVersion",  getView().getService(IPageCache.class).get("reportVersion"));// 报表版本
        form.setCaption(ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin", new Object[0]));
        return form;
    }

    protected void replaceFormulaCellValue(int displayTypeIndex) {
        ITemplateModel templateModel = getTemplateModel();
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();
        // Stays 0 when no entity view is selected. A blank id is never parsed.
        Long entityViewId = 0L;
        // 实体视图
        String currentEntityViewId = getCurrentEntityViewId();
        if (StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), getSpreadManager().getFormulaMap(),
                getProcessType(), getTaskProcessId(), getCurrentEntityNumber(), dataUnit,
                modelId, displayTypeIndex, entityViewId);
    }

    /**
     * 查看详情
     */
    public void dataDetailsItem(Object param) {
        FormShowParameter showParameter = new FormShowParameter();
        // 维度数据
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList<>(10);
        for (MultiAreaManager areaManager : multiAreaManager) {
            addDims(rowAndColDims, areaManager.getRowpartitionDims());
            addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        // The dimension list, dimension name map and cell data are handed to the details page
        // through these page cache keys. The data key is written only when at least one cell has
        // dimension data.
        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));

        // 存储中文
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> dimenCnName.put(dimension.getNumber(), dimension.getName()));
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));

        // 选中区域处理:获取datasetId
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = getSpreadSelector().getStartCol(), endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow(), endRow = getSpreadSelector().getEndRow();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                // Cells with no dimension data are left out, so the map holds only cells that have
                // members.
                if (dimenData == null || dimenData.size() == 0) {
                    continue;
                }
                dimensionData.put(indexName, dimenData);
            }
        }
        if (dimensionData.size() > 0) {
            // SortField gives a stable field order in the serialized JSON.
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData, new SerializerFeature[]{SerializerFeature.SortField}));
        }
        visitDataDetailsPage(showParameter);
    }

    /**
     * 根据变动类型维度或行列维度显示或隐藏数据明细
     */
    protected void hideOrShowMenu() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null || hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        if (pageViewDimMember == null) {
            //存在一个单元格，两个维度来自于页面，一个来自于行或者列的情况；
            List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                boolean flag = checkRowAndCol(areaManager.getRowpartitionDims(),
                        areaManager.getRowpartitionDimMems(),
                        areaManager.getColpartitionDims(),
                        areaManager.getColpartitionDimMems());
                // Visibility follows the latest area checked. The loop stops at the first area
                // that yields false, leaving data details hidden.
                hideOrShowDataDetails(flag);
                if (!flag) {
                    break;
                }
            }
        } else {
            String number = pageViewDimMember.getNumber();
            // A change type of DataIntegration on the page hides data details. Any other member
            // shows them.
            hideOrShowDataDetails(!"DataIntegration".equals(number));
        }
    }

    /**
     * 构造数据更新页面参数
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {
        FormShowParameter formShowParameter = new FormShowParameter();
        //组织实体是否是页面维度 ：true ：页面 false ： 行列
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        // When entity is a page dimension, only that one member is sent. Otherwise members are
        // gathered from the areas' rows or columns.
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            entitys.add(number);
        } else {
            List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
            if (multiAreaManager != null) {
                for (MultiAreaManager areaManager : multiAreaManager) {
                    int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
                            areaManager.getRowpartitionDimMems(),
                            SysDimensionEnum.Entity.getNumber());
                    // A negative index means the entity is not among the row dimensions, so the
                    // column dimensions are searched instead.
                    if (indexOf < 0) {
                        collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                                areaManager.getRowpartitionDimMems(),
                                SysDimensionEnum.Entity.getNumber());
                    }
                }
            }
        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        // Orders budget period leaves by their Double key, largest first. Only the first entry's
        // Long value is sent as BUDGETPERIOD_KEY, so it is the member with the highest key. Leaves
        // sharing a key overwrite each other, and the later one wins.
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        }); // 降序排序
        //预算期间是否是页面维度 ：true ：页面 false ： 行列
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        IEbSpreadManager spreadManager = getSpreadManager();
        PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            Member member = modelCacheHelper.getMember(periodDimKey, number);
            loadAllLeafMember(map, Collections.singletonList(member));
        }else{
            //获取行列中的预算期间
            Set<String> entitys = new HashSet<>(10);
            List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
                        areaManager.getRowpartitionDimMems(),
                        periodDimKey);
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                            areaManager.getRowpartitionDimMems(),
                            periodDimKey);

                    List<Member> collect = entitys.stream().map(number -> {
                        return modelCacheHelper.getMember(periodDimKey, number);
                    }).collect(Collectors.toList());
                    loadAllLeafMember(map, collect);
                }
            }
        }
        if(map.size() > 0){
            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            // The head of the descending map gives the single period passed on. If no leaf was
            // collected, the parameter is never set.
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY",  periodList.get(0));
        }
    }

    /**
     * 浮动表F7设置
     */
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds) {
        // The base implementation accepts every scope. Subclasses override this to restrict it.
        return true;
    }

    /**
     * 后台计算F7成员结果
     */
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        // The F7 helper reads its parameter from this page cache entry during initialize, so this
        // must be written first.
        getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        // An empty filter event that setFilter fills with the query filters used below.
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(getView());
        F7List.initialize();
        F7List.setFilter(evt);
        return queryF7Members(evt, F7List.getF7Parameter());
    }

    /**
     * 按过滤条件查询F7成员编码
     */
    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {
        List<String> data = new ArrayList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                f7Param.entityNumber(),
                "number",
                builder.toArrays(),
                f7Param.orderBy())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Only member numbers are collected, in the F7 parameter's sort order. No rows
                // gives an empty list.
                data.add(row.getString("number"));
            }
        }
        return data;
    }


    /**
     * 是否有插入的浮动成员
     */
    public boolean floatMembersInserted() {
        // A null set counts as nothing inserted.
        return insertedRowCols != null && insertedRowCols.size() >0;
    }

    /**
     * 是否有更新的浮动成员
     */
    public boolean floatMembersUpdated() {
        // A null set counts as nothing updated.
        return updatedRowCols != null && updatedRowCols.size() >0;
    }


    /**
     * 获取需要更新的单元格
     */
    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        FixSpreadManager spreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
        //可以更新的行列
        List<CellArea> needUpdateCellArea = new ArrayList<>(10);
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            //定位需要更新的行和列
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            // These are the area's start coordinates used to convert absolute matched rows and
            // columns into area-relative indexes. They are separate from the data start used in
            // findMatchRowCols.
            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();
            Set<String> matchRowDimGroup = new HashSet<>(16);
            Set<String> matchColDimGroup = new HashSet<>(16);
            Set<Map<String, String>> noPassRowColDimGroup = new HashSet<>(16);
            //获取需要匹配的行列维度；
            getMatchRowDimGroupMap(pageViewDims, noPassMemberGroup, multiAreaManager, matchRowDimGroup, matchColDimGroup, noPassRowColDimGroup);
            //获取匹配的行列；
            List<Integer> matchRows = new ArrayList<>(10);
            List<Integer> matchCols = new ArrayList<>(10);
            //找到行列
            findMatchRowCols(multiAreaManager, matchRowDimGroup, matchColDimGroup, matchRows, matchCols);
            addExamineCheckMatchLog(noPassMemberGroup, matchRows, matchCols, matchRowDimGroup, matchColDimGroup);
            if(matchCols.size() < 1 || matchRows.size() < 1){
                continue;
            }
            for (Integer matchRow:matchRows) {
                for (Integer matchCol : matchCols) {
                    // When this check returns true, the row/column pair is not treated as a
                    // failing combination and the cell is not marked. Row and column numbers are
                    // turned back into offsets inside the area before the lookup.
                    if(checkExamineMatchCell(multiAreaManager.getRowpartitionDimMemsByRow(matchRow - rowStart),
                            multiAreaManager.getColpartitionDimMemsByCol(matchCol - colStart), noPassRowColDimGroup)){
                        continue;
                    }

                    //若标记的单元格超过100,则不再标记
                    if(needUpdateCellArea.size() > 99){
                        getView().showTipNotification(ResManager.loadKDString("需要标记的单元格过多，仅对前100个进行标记，详情请查看检查报告。", "DynamicReportProcess_39", "epm-eb-formplugin", new Object[0]),5000);
                        return needUpdateCellArea;
                    }

                    needUpdateCellArea.add(new CellArea(matchRow,matchCol,1,1));
                }
            }
        }
        return needUpdateCellArea;
    }

    /**
     * 获取匹配的行列
     */
    private void findMatchRowCols(MultiAreaManager multiAreaManager,
                                  Set<String> matchRowDimGroup,
                                  Set<String> matchColDimGroup,
                                  List<Integer> matchRows,
                                  List<Integer> matchCols) {
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        List<String> rowDims= multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        // Matched positions are data start plus the index in the member list. For example, data
        // row start 5 and list index 2 gives row 7.
        int rowStart  = valueAreaStart.getData_row_start();
        int colStart  = valueAreaStart.getData_col_start();

        //找到匹配的行
        List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
        // Row members are looked up by header position per dimension. Column members below are
        // taken in plain dimension order.
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        int rowIndex = -1;
        for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
            rowIndex++;
            // A row whose member list is missing or shorter than the row dimension count cannot
            // form a full key, so it never matches.
            if(oneRowDimMembers == null || oneRowDimMembers.size() < rowDims.size()){
                continue;
            }
            StringBuilder matchRowDimGroupStr = new StringBuilder();
            for (String dimNumber : rowDims) {
                Integer position = rowDimIndex.get(dimNumber);
                CellDimMember cellDimMember = oneRowDimMembers.get(position);
                // A null member stops key building early. The partial key then only matches if an
                // identical partial key exists in the group set.
                if(cellDimMember == null){
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchRowDimGroupStr.append(memNumber).append(",");
            }
            // Drops the trailing comma so the key has the same "A,B" form as the keys built in
            // getMatchRowDimGroupMap. Both sides must join members in the same dimension order to
            // compare equal.
            if(matchRowDimGroupStr.length() > 0){
                matchRowDimGroupStr.deleteCharAt(matchRowDimGroupStr.length() - 1);
            }

            if(matchRowDimGroup.contains(matchRowDimGroupStr.toString())){
                matchRows.add(rowStart + rowIndex);
            }
        }

        //找匹配的列
        List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();
        int colIndex = -1;
        for (List<CellDimMember> oneColDimMembers : colDimMems) {
            colIndex++;
            if (oneColDimMembers == null || oneColDimMembers.size() < colDims.size()) {
                continue;
            }

            StringBuilder matchColDimGroupStr = new StringBuilder();
            for (int i = 0; i < colDims.size(); i++) {
                CellDimMember cellDimMember = oneColDimMembers.get(i);
                if(cellDimMember == null){
                    break;
                }
                String memNumber = cellDimMember.getDimMemberNumber();
                matchColDimGroupStr.append(memNumber).append(",");
            }

            if (matchColDimGroupStr.length() > 0) {
                matchColDimGroupStr.deleteCharAt(matchColDimGroupStr.length() - 1);
            }
            if (matchColDimGroup.contains(matchColDimGroupStr.toString())) {
                matchCols.add(colStart + colIndex);
            }
        }
    }

    /**
     * 获取匹配行维度所需要的维度组合；
     */
    private void getMatchRowDimGroupMap(Map<String, PageViewDimMember> pageViewDims,
                                        ExamineCheckMemGroup noPassMemberGroup,
                                        MultiAreaManager multiAreaManager,
                                        Set<String> matchRowDimGroup,
                                        Set<String> matchColDimGroup,
                                        Set<Map<String, String>> noPassRowColDimGroup) {
        List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
        Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();
        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<String> colDims = multiAreaManager.getColpartitionDims();
        Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
        // Each member key array is one failing combination. It is indexed through dimIndex, so
        // every page, area page, row and column dimension must have an entry there.
        for (String[] memberKeys : memberKeyList) {
            //匹配页面维度，如果维度不匹配，则不符合标记要求
            boolean isMatchPageViewDiMem = true;
            boolean isMatchAreaPageViewDiMem = true;
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                // Any single mismatch on a page dimension discards the whole combination, because
                // its cell cannot appear in this view.
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchPageViewDiMem = false;
                    break;
                }
            }
            //匹配区域页面维度，如果维度不匹配，则不符合标记要求
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();
                if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
                    isMatchAreaPageViewDiMem = false;
                    break;
                }
            }
            if(!isMatchPageViewDiMem || !isMatchAreaPageViewDiMem){
                continue;
            }

            //匹配行维度
            Map<String, String> rowColDimMap = new HashMap<>(16);
            StringBuilder rowDimStr = new StringBuilder();
            for (String rowColDim : rowDims) {
                Integer index = dimIndex.get(rowColDim);
                rowDimStr.append(memberKeys[index]).append(",");
                rowColDimMap.put(rowColDim, memberKeys[index]);
            }
            // With no row dimensions the key would be empty, so nothing is added and no row can
            // match for this area.
            if(rowDimStr.length() > 0){
                rowDimStr.deleteCharAt(rowDimStr.length() - 1);
                matchRowDimGroup.add(rowDimStr.toString());
            }

            //匹配列维度
            StringBuilder colDimStr = new StringBuilder();
            for (String rowColDim : colDims) {
                Integer index = dimIndex.get(rowColDim);
                colDimStr.append(memberKeys[index]).append(",");
                rowColDimMap.put(rowColDim, memberKeys[index]);
            }
            // The map is added even when there are no column dimensions. Identical maps collapse
            // in the set.
            noPassRowColDimGroup.add(rowColDimMap);
            if(colDimStr.length() > 0){
                colDimStr.deleteCharAt(colDimStr.length() - 1);
                matchColDimGroup.add(colDimStr.toString());
            }
        }
    }

}
