/*
 * Runs as a scheduled task that writes a budget execution analysis report into a streaming Excel
 * workbook and returns a file URL and tip messages through the task's custom data. execute turns
 * the task map into an AnalyseExportParameter and fills in the row, page and column dimension
 * keys. export then writes a title row, collapsed page-dimension rows 1–2, a group header row 3
 * and a column title row 4. Data rows come either from the rows the user selected or from a full
 * query that drops members without cube data, can split row combinations into bounded query
 * ranges, and walks the row dimensions recursively. Column positions, the row index, the stop and
 * over-limit flags and the tip messages are all shared through exportParameter.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * The scheduler calls execute with the task's parameter map. Progress, stop checks and custom data
 * go through the inherited task methods, wrapped by the guarded helpers below.
 */
public class ExecAnalyseExportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ExecAnalyseExportTask.class);
    /**
     * Fixed order for writing page dimensions across rows 1 and 2. Each entry is passed to
     * getDimensions, so a page dimension is written only if one of these entries returns it.
     * Position in this list decides its column.
     */
    private final List<String> queryDimOrder = Arrays.asList("Entity", "Account", "BudgetPeriod", "custom",
            "Version", "DataType", "Currency", "ChangeType", "AuditTrail", "Metric", "InternalCompany");
    /**
     * Created fresh by each export call and read by the three style helpers at the end of the
     * class. Those helpers must therefore run only after export has assigned it.
     */
    private SXSSFWorkbook workBook = null;
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * Each guarded wrapper does nothing when notNeedFeedBack is true, so the task can run without
     * reporting to a scheduler. In that mode the wrapped isStop returns false, and only
     * exportParameter's own stop flag can halt the export.
     */
    private void feedbackProgress(int progress, String desc, boolean notNeedFeedBack){
        if(notNeedFeedBack){
            return;
        }
        feedbackProgress(progress, desc,null);
    }

    private void feedbackProgress(int progress, boolean notNeedFeedBack){
        if(notNeedFeedBack){
            return;
        }
        feedbackProgress(progress);
    }

    private void feedbackCustomdata(Map<String, Object> customData, boolean notNeedFeedBack){
        if(notNeedFeedBack){
            return;
        }
        feedbackCustomdata(customData);
    }

    private boolean isStop(boolean notNeedFeedBack){
        if(notNeedFeedBack){
            return false;
        }
        return isStop();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        AnalyseExportParameter exportParameter = new AnalyseExportParameter(map);

        preDealQueryParameter(exportParameter);
        // Only the presence of the key matters. A value of false or any other non-null value still
        // turns feedback off.
        boolean notNeedFeedBack = map.get("notNeedFeedBack") != null;
        feedbackProgress(0, ResManager.loadKDString("导出数据中，请耐心等待", "ExecAnalyseExportTask_10",
                "epm-eb-formplugin"), notNeedFeedBack);
        Map<String, Object> result = new HashMap<>(16);
        try{
            export(exportParameter,result,notNeedFeedBack);
            // isStop
            if(exportParameter.isStop()){
                return;
            }
            feedbackCustomdata(result, notNeedFeedBack);
            feedbackProgress(100, ResManager.loadKDString("导出数据完成", "ExecAnalyseExportTask_11",
                    "epm-eb-formplugin"), notNeedFeedBack);
        }catch (Exception ex){
            log.error(ex);
            // The message is stored on the parameter object. tipMessage in the result map is
            // filled only at the end of export, which a thrown exception never reaches.
            exportParameter.addTipMessage(ex.getMessage());
            result.put("success",false);
            feedbackCustomdata(result,notNeedFeedBack);
        }
    }

    /**
     * Copies dimension numbers from the scheme into the query parameter. Only the first column
     * dimension is used as the column key, so the scheme must have at least one column dimension
     * or get(0) throws. The row control keys set at the end are indexed by row-dimension depth in
     * fillMemberData.
     */
    private void preDealQueryParameter(AnalyseExportParameter exportParameter) {
        SchemeDimension schemeDimension = exportParameter.getSchemeDimension();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber)
                .collect(Collectors.toList());
        List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber)
                .collect(Collectors.toList());
        List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber)
                .collect(Collectors.toList());
        queryParameter.setRowDimKeys(rowDimKeys);
        queryParameter.setPageDimKeys(pageDimKeys);
        queryParameter.setColDimKey(colDimKeys.get(0));
        // The business model id is resolved from the dataset. replaceDetailMembers later uses it
        // to look up view ids for dimensions that have views.
        queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        queryParameter.setRowDimControlKeys(instance.getRowDimControlKeys(rowDimKeys, queryParameter.getColKeys()));
    }


    /**
     * Lays out the sheet, fills data rows by one of two paths, then writes the file unless the
     * export was stopped or the data step failed. SXSSFWorkbook keeps only the given number of
     * recent rows in memory and flushes older rows to temp files. Those temp files are deleted on
     * every normal return path.
     */
    public void export(AnalyseExportParameter exportParameter, Map<String, Object> result, boolean notNeedFeedBack) {
        boolean exportDataSuccessful = true;
        workBook = new SXSSFWorkbook(exportParameter.getMaxWindowRow());
        CellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // The sheet takes the scheme name. exportAll replaces an empty scheme name with a default
        // only after the sheet has already been created here.
        SXSSFSheet sheet = workBook.createSheet(exportParameter.getSchemeName());
        sheet.setDefaultColumnWidth(30);
        //创建标题行
        createFirstSheetRow(sheet);
        //创建页维度行
        createPageDimRows(sheet, exportParameter);
        // 折叠页维度
        sheet.groupRow(1, 2);
        sheet.setRowGroupCollapsed(1, true);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<SchemeColSetting> schemeColSettings = queryParameter.getColSettings();
        // Because && binds tighter than ||, a setting is kept if it is shown, or if it is a preset
        // column other than the budget/actual rate and balance presets. Hidden settings of other
        // kinds are dropped. Title layout and data filling both use this filtered list.
        List<SchemeColSetting> schemeCol_afterFilter = schemeColSettings.stream()
                .filter(e -> e.getShow()
                        ||SchemeColType.PRESET == e.getColType() && !(AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber()))
                        && !(AnalysePreColType.BALANCE.getNumber().equals(e.getNumber()))
                ).collect(Collectors.toList());
        //创建列分组和标题行 即前几行
        createTitleRows(sheet, exportParameter, schemeCol_afterFilter);

        //是否勾选导出
        if (exportParameter.isSelExport()) {
            //导出勾选数据
            exportDataSuccessful = exportSelRow(sheet, exportParameter);
        } else {
            //不是勾选导出 是全部或当前页
            exportDataSuccessful = exportAll(exportParameter, result, notNeedFeedBack, sheet, queryParameter, schemeCol_afterFilter);
        }
        // A stop requested during filling discards the workbook: temp files are removed, the
        // inherited stop() is called, and no file or result entries are produced.
        if (exportParameter.isStop()) {
            executeAnalyseUtil.deleteSXSSFTempFiles(workBook);
            log.info("ExecAnalyseExportTask --- stop");
            stop();
            return;
        }
        // The file is written only when the data step succeeded. exportAll returns true even when
        // there was nothing to query, so that case still yields a workbook with headers and no
        // data rows.
        if (exportDataSuccessful) {
            String fileName = ResManager.loadKDString("预算执行分析报表导出数据", "ExecAnalyseExportTask_2", "epm-eb-formplugin");
            try {
                String url = ImportAndExportUtil.writeFile(workBook, fileName);
                result.put("success", true);
                result.put("fileUrl", url);
            } catch (IOException ex) {
                log.error(ex);
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success",false);
            }
        }
        executeAnalyseUtil.deleteSXSSFTempFiles(workBook);
        // Tip messages collected anywhere in the export are serialised to JSON so the caller can
        // show them next to the file link.
        result.put("tipMessage", SerializationUtils.toJsonString(exportParameter.getTipMessages()));
    }
    /**
     * 导出勾选
     * @param sheet
     * @param exportParameter
     */
    private boolean exportSelRow(SXSSFSheet sheet, AnalyseExportParameter exportParameter) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        MemberShowType showType = exportParameter.getShowType();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(queryParameter.getModelId());
        Map<String, List<PropertyObj>> dimProperties = exportParameter.getSchemeDimension().getDimProperties();
        int lastRowNum = sheet.getLastRowNum();
        List<Object[]> selExportData = exportParameter.getSelExportData();
        // Rows are created one after another starting at lastRowNum+1. Their order follows
        // selExportData exactly.
        for (Object[] exportDatum : selExportData) {
            lastRowNum++;
            SXSSFRow row = sheet.createRow(lastRowNum);
            for (int i = 0; i < colKeyList.size(); i++) {
                // Null values and keys with no mapped sheet column are skipped, leaving that cell
                // absent.
                if(exportDatum[i]==null){
                    continue;
                }
                String key = colKeyList.get(i);
                Integer cellIndex = dataColMapping.get(key);
                if(cellIndex==null){
                    continue;
                }
                String realKey = colKeys.get(key);
                SXSSFCell cell = row.createCell(cellIndex, CellType.STRING);
                String value = String.valueOf(exportDatum[i]);
                // Dimension cells arrive encoded as "<level>_<memberId>". For example "2_1001"
                // means member id 1001 indented two levels. A value that does not split into
                // exactly two parts is skipped and its cell stays empty, as does one whose member
                // is not found.
                if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                    String[] split = value.split("_");
                    if(split.length != 2){continue;}
                    String prefix = split[0];
                    Long memberId = IDUtils.toLong(split[1]);
                    Member member = modelCacheHelper.getMember(realKey, memberId);
                    if(member==null){
                        continue;
                    }
                    StringBuilder _prefix = new StringBuilder();
                    // The level string goes through Convert.toInt with 0 passed as the default.
                    // Each level adds two leading spaces, so level 2 gives a four-space prefix
                    // ahead of the member text.
                    int baseLevel = Convert.toInt(prefix,0);
                    for (int j = 0; j < baseLevel; j++) {
                        _prefix.insert(0, "  ");
                    }
                    setDimColCellValue(_prefix.toString(), row, rowDimKeys, showType, cellIndex, cell, realKey, member);
                    // After the member cell, any configured member-property columns for this
                    // dimension are written in the same row.
                    createDimPropValueCell(dataColMapping, row, dimProperties, memberPropCache, showType, realKey, member);
                } else {
                    // Non-dimension values are copied as text through String.valueOf, with no
                    // numeric formatting, unlike the full-export path.
                    cell.setCellValue(value);
                }
            }
        }
        return true;
    }

    /**
     * 导出所有
     * @param exportParameter
     * @param result
     * @param notNeedFeedBack
     * @param sheet
     * @param queryParameter
     * @param schemeCol_afterFilter
     */
    private boolean exportAll(AnalyseExportParameter exportParameter, Map<String, Object> result, boolean notNeedFeedBack, SXSSFSheet sheet, AnalyseQueryParameter queryParameter, List<SchemeColSetting> schemeCol_afterFilter) {
        boolean exportDataSuccessful = true;
        Long datasetId = queryParameter.getDatasetId();
        // The dataset is loaded once and wrapped in a one-element list. All the cube-existence
        // checks below share this list.
        List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(datasetId)));
        // 对明细成员列表 按存在数据过滤
        replaceDetailMembers(exportParameter, datasets);
        // 年度维度过滤(是否存在区间数据)
        filterRefPeriod(queryParameter.getRefPeriods(), queryParameter.getModelCacheHelper(), datasets);
        // 列维度过滤(是否存在区间数据)
        filterRangeData(queryParameter, datasets);
        // 校验是否存在导出数据
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        // Exporting is skipped when some dimension has no members left and no reference periods
        // remain, or when a row dimension has no members left. Otherwise the permission filters
        // run and can still empty the column members.
        boolean notNeedExport = !instance.isAllDimExistMember(queryParameter)
                && (queryParameter.getRefPeriods() == null
                || queryParameter.getRefPeriods().size() == 0)
                || queryParameter.getRowDimKeys().stream()
                .anyMatch(k -> queryParameter.getQueryParam().get(k).isEmpty());
        // The page and column permission filters run only when the data checks did not already
        // rule the export out. The column filter runs only when filterPageDimPerm returns false,
        // and its flag is true exactly when a period range was chosen.
        if (!notNeedExport) {
            if (!instance.filterPageDimPerm(queryParameter)) {
                instance.filterColDimPerm(queryParameter, exportParameter.getPeriodRange().size() == 0 ? false : true);
            }
            // Re-evaluated after the permission filters, which can leave the column dimension with
            // no members. Either condition means no data rows are written.
            notNeedExport =
                    instance.isAllColNotHasPerm("#", queryParameter)
                            || queryParameter.getQueryParam().get(queryParameter.getColDimKey()).size() == 0;
        }
        if (!notNeedExport) {
            //获取所有要查询的数据
            exportParameter.setToReplaceQueryMembers(getToReplaceQueryMembers(exportParameter));
            //行数
            exportParameter.setAllRowCount(getAllRowCount(queryParameter));
            if (queryParameter.isNeedSplit()) {
                //根据单行最大查询数据获取分段
                queryParameter.setSplitDimRanges(getSplitDimRanges(exportParameter));
            }
            if (StringUtils.isEmpty(exportParameter.getSchemeName())) {
                exportParameter.setSchemeName(ResManager.loadKDString("分析报表", "ExecAnalyseExportTask_8",
                        "epm-eb-formplugin"));
            }
            //olap查询数据
            List<Set<String>> dataKeyList = new ArrayList<>(16);
            Map<MembersKey, IKDCell> olapDataMap = new HashMap<>(16);
            // 不需要拆分时一次性查询全部数据
            if (!queryParameter.isNeedSplit()) {
                instance.reQueryOlap(queryParameter, exportParameter, olapDataMap, dataKeyList);
            }
            // Called before any rows are filled. fillBalanceValues later passes
            // queryParameter.getControlDimensions() to getCtlKey when building balance lookup
            // keys.
            instance.getControlDimensions(queryParameter);
            //填充导出数据
            fillMemberData(sheet, exportParameter, null, schemeCol_afterFilter, olapDataMap, dataKeyList, 0, notNeedFeedBack);
            try {
                // Passing null as the window size forces any balance rows still pending after the
                // last batch to be written, whatever their count.
                fillBalanceValues(sheet, exportParameter, null);
            } catch (Exception ex) {
                log.error(ex);
                exportParameter.addTipMessage(ex.getMessage());
                result.put("success", false);
                return false;
            }
        }
        return exportDataSuccessful;
    }
    /**
     * 校验是否存在区间数据
     * @param refPeriods 年度维度使用的成员
     * @param modelCacheHelper 缓存
     * @param datasets 数据集
     */
    private void filterRefPeriod(List<String> refPeriods,IModelCacheHelper modelCacheHelper,List<Dataset> datasets){
        // 未选择 区间范围 则不需要过滤
        if(refPeriods == null){
            return;
        }
        Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, refPeriods, SysDimensionEnum.BudgetPeriod.getNumber());
        //取交集
        refPeriods.retainAll(existMembers);
    }

    /**
     * 获得存在数据的成员
     * @param modelCacheHelper
     * @param datasets
     * @param memberList
     * @param dimNumber
     * @return
     */
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets, List<String> memberList, String dimNumber) {
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = new HashSet<>(16);
        if(memberList.size() == 0){
            return existDataMembers;
        }
        Set<String> detailMembers = new HashSet<>(16);
        for (String memberNumber : memberList) {
            Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
            //叶子成员暂存，统一查询
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }
            // Each non-leaf member costs one existCubeData query over all its detail descendants.
            List<Member> members = modelCacheHelper.getMember(dimNumber, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> collect = members.stream().map(Member::getNumber).collect(Collectors.toSet());
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
                existDataMembers.add(memberNumber);
            }
        }
        if (detailMembers.size() != 0) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model,datasets, dimNumber, detailMembers));
        }
       return existDataMembers;
    }

    /**
     * 校验是否存在区间数据
     * @param queryParameter 查询参数
     * @param datasets 数据集
     */
    private void filterRangeData(AnalyseQueryParameter queryParameter,List<Dataset> datasets){
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        if(amountPeriods == null){
            return;
        }
        if(queryParameter.getReferAmountPeriods()!=null && queryParameter.getReferAmountPeriods().size()!=0){
            return;
        }
        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(),datasets, queryParameter.getColDimKey(),amountPeriods);
        // The set is replaced by the query result, so periods without data disappear from the
        // later query.
        queryParameter.setAmountPeriods(existDataMember);
    }

    /**
     * 获取所有待查询的行
     * @param queryParameter
     * @return
     */
    private int getAllRowCount(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int maxSize = 1;
        for (String rowDimKey : rowDimKeys) {
            maxSize *= queryParam.get(rowDimKey).size();
        }
        return maxSize;
    }

    /**
     * 获取拆分区间
     * @param exportParameter
     * @return
     */
    private List<SplitDimRange> getSplitDimRanges(AnalyseExportParameter exportParameter) {
        long start = System.currentTimeMillis();
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        List<String> firstDimMemberList = queryParam.get(exportParameter.getMainDimKey());
        // Total work to cover: the descendant-weighted size of every first-dimension member,
        // multiplied by getNextAllDimMemberSize for index 1.
        int maxSize = getPreMemberSum(exportParameter, firstDimMemberList, firstDimMemberList.size() - 1)
                * AnalyseBudgetQueryService.getInstance().getNextAllDimMemberSize(queryParameter, 1);
        int firstDimSize = firstDimMemberList.size();
        int curSize = 0;
        SplitDimRange preRange = null;
        Stack<SplitMemberRange> stack = new Stack<>();
        //根据第一个维度的区间信息确定每一次查询的比例
        SplitMemberRange firstSplitRange = new SplitMemberRange(0, 0, false);
        //从后面的维度先处理，再处理前面的维度
        int retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter, queryParameter.getMaxQueryData());
        while (curSize < maxSize) {
            // Spreads retainSize over the dimensions from last to second, like digits. Example:
            // capacity 7 with a last dimension of 3 members gives an end of 1 and a carry of 2. A
            // next dimension of 5 members then gives an end of 2 and a carry of 0, which stops the
            // loop.
            for (int i = rowDimKeys.size() - 1; i > 0; i--) {
                String dimKey = rowDimKeys.get(i);
                List<String> memberList = queryParam.get(dimKey);
                int memberListSize = memberList.size();
                // rangeIndex 0 is the last row dimension, so the stack holds ranges from the last
                // dimension toward the second.
                int curDimRetainSize = retainSize % memberListSize;
                retainSize = retainSize / memberListSize;
                int preSize = 0;
                int rangeIndex = rowDimKeys.size() - i - 1;
                //当前维度还没有区间记录时，从上一次区间的结束位置开始
                if ((stack.size() == 0 || stack.size() <= rangeIndex) && preRange != null) {
                    preSize = preRange.getMemberRange(i).getEnd();
                }
                curDimRetainSize += preSize;
                if (curDimRetainSize >= memberListSize) {
                    //超过当前维度成员数时向前一维度进位
                    retainSize++;
                    curDimRetainSize = curDimRetainSize - memberListSize;
                }
                if (curDimRetainSize >= memberListSize) {
                    //仍然超过时取当前维度的最后一个成员
                    curDimRetainSize = memberListSize - 1;
                }
                // On a repeat pass after the first-dimension range was widened, the existing range
                // only gets a new end and keeps its start.
                if (stack.size() != 0 && stack.size() > rangeIndex) {
                    SplitMemberRange splitMemberRange = stack.get(rangeIndex);
                    splitMemberRange.setEnd(curDimRetainSize);
                } else {
                    boolean isContainsAll = AnalyseBudgetQueryService.getInstance().checkIsContainsAll(retainSize, preSize, curDimRetainSize);
                    stack.push(new SplitMemberRange(preSize, curDimRetainSize, isContainsAll));
                }
                if (retainSize == 0) {
                    break;
                }
            }
            // Capacity left after all later dimensions means more can fit. The first-dimension
            // range is widened by one member, the remaining capacity is recomputed, and the digit
            // pass repeats through continue.
            if (retainSize != 0) {
                int end = firstSplitRange.getEnd();
                //第一个维度还有剩余成员时扩展区间
                if (end < firstDimSize - 1) {
                    //第一个维度+1
                    retainSize = getPreMemberSum(exportParameter, firstDimMemberList, firstSplitRange.getEnd())
                            * AnalyseBudgetQueryService.getInstance().getNextAllDimMemberSize(queryParameter, 1) - curSize;
                    end++;
                    firstSplitRange.setEnd(end);
                    // When the remainder reaches maxQueryData, it is replaced by the size already
                    // covered by the stacked ranges. Each range's width is multiplied by the
                    // combinations of the dimensions after it, and ranges that wrapped past the
                    // end add the dimension size to their width.
                    if (queryParameter.getMaxQueryData() <= retainSize) {
                        //剩余数据超过最大查询数时，按当前已拆分的区间大小计算
                        int curRangeSize = 0;
                        int index = rowDimKeys.size();
                        for (int i = stack.size() - 1; i >= 0; i--) {
                            int nextAllDimMemberSize = AnalyseBudgetQueryService.getInstance().getNextAllDimMemberSize(queryParameter, index);
                            int curAllDimMemberSize = queryParam.get(rowDimKeys.get(index - 1)).size();
                            SplitMemberRange splitMemberRange = stack.elementAt(i);
                            if(splitMemberRange.getEnd() < splitMemberRange.getStart()){
                                //区间跨过了维度成员的末尾
                                curRangeSize += nextAllDimMemberSize * (splitMemberRange.getEnd() + curAllDimMemberSize - splitMemberRange.getStart());
                            } else {
                                curRangeSize += nextAllDimMemberSize * (splitMemberRange.getEnd() - splitMemberRange.getStart());
                            }
                            index--;
                        }
                        retainSize = curRangeSize;
                    }
                    // The next capacity is what is left of maxQueryData, divided by the weight of
                    // the newly included first-dimension member.
                    retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter,
                            queryParameter.getMaxQueryData() - retainSize);
                    continue;
                } else {
                    // A range that spans from its start across the full first dimension is flagged
                    // as containing all members.
                    if(end - firstSplitRange.getStart() >= firstDimSize - 1){
                        //第一个维度的值是 0 - 最后一个值
                        firstSplitRange.setContainAll(true);
                    }
                }
            }
            SplitDimRange range = new SplitDimRange();
            range.addMemberRange(firstSplitRange);
            //按行维度的位置 放入每次的拆分记录，保证区间的顺序跟行维度的顺序一致
            for (int i = rowDimKeys.size() - 1; i > 0; i--) {
                if (i > stack.size()) {
                    if (preRange == null) {
                        range.addMemberRange(new SplitMemberRange(0, 0, false));
                    } else {
                        range.addMemberRange(preRange.getMemberRange(rowDimKeys.size() - i));
                    }
                } else {
                    range.addMemberRange(stack.pop());
                }
            }
            // A repeated range means no progress was made, so the ranges so far are returned
            // instead of looping again.
            if (splitDimRanges.contains(range)) {
                return splitDimRanges;
            }
            splitDimRanges.add(range);
            preRange = range;
            // Covered size is recomputed from the new range. The while condition compares it
            // against maxSize.
            curSize = AnalyseBudgetQueryService.getInstance().getRangeSize(queryParameter, range, 0, exportParameter.getFirstRowMemberSum(), firstDimMemberList);
            retainSize = getRetainSize(firstDimMemberList, firstSplitRange, exportParameter, queryParameter.getMaxQueryData());
            // The next pass starts from a copy of the current first-dimension start and end, with
            // the contain-all flag reset.
            firstSplitRange = new SplitMemberRange(firstSplitRange.getStart(), firstSplitRange.getEnd(), false);
            long currentTimeMillis = System.currentTimeMillis();
            //超时保护，防止死循环
            if (currentTimeMillis - start >= 20000) {
                log.info("ExecAnalyseExportTask_getSplitDimRanges_inDeadLoop: " + (currentTimeMillis - start));
                throw new KDBizException("ExecAnalyseExportTask_getSplitDimRanges_inDeadLoop");
            }
        }
        return splitDimRanges;
    }

    /**
     * Sums the descendant-inclusive weights of first-dimension members at positions 0 through
     * endIndex. Example: weights [3,1,2] with endIndex 1 give 4. Every member must already have an
     * entry in firstRowMemberSum, since the Integer is unboxed.
     */
    private int getPreMemberSum(AnalyseExportParameter exportParameter, List<String> firstDimMemberList, int endIndex) {
        int sum = 0;
        for (int i = 0; i <= endIndex; i++) {
            sum += exportParameter.getFirstRowMemberSum().get(firstDimMemberList.get(i));
        }
        return sum;
    }

    /**
     * Ceiling division of queryDataSize by the weight of the first-dimension member at the range's
     * end. Example: 1000 with weight 3 gives 333 remainder 1, so 334. The weight is never zero,
     * because getToReplaceQueryMembers puts each member into its own child list.
     */
    private int getRetainSize(List<String> memberList, SplitMemberRange firstSplitRange,
                              AnalyseExportParameter exportParameter, int queryDataSize) {
        int curMemberIndex = firstSplitRange.getEnd();
        String curMember = memberList.get(curMemberIndex);
        int refMemberSize = exportParameter.getFirstRowMemberSum().get(curMember);
        // 向上取整
        int retain = queryDataSize % refMemberSize;
        int divide = queryDataSize / refMemberSize;
        if (retain != 0) {
            divide++;
        }
        return divide;
    }

    /**
     * 只有第一个维度的成员需要替换，因为多个成员公用同一个子集成员
     *
     * @param exportParameter
     * @return
     */
    private List<String> getToReplaceQueryMembers(AnalyseExportParameter exportParameter) {
        List<String> toReplaceQueryMembers = new ArrayList<>(16);
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> memberList = queryParam.get(exportParameter.getMainDimKey());
        for (String member : memberList) {
            List<String> child = new ArrayList<>(16);
            child.add(member);
            addMaxMonthMap(exportParameter, member);
            collectAllChild(child, exportParameter.getDetailMemberMap(), member, exportParameter);
            if (!queryParameter.isNeedSplit()) {
                toReplaceQueryMembers.addAll(child);
            }
            exportParameter.getFirstRowMemberSum().put(member, child.size());
            exportParameter.getFirstRowMemberMap().put(member, child);
        }
        return toReplaceQueryMembers;
    }

    /**
     * 主维度为期间维度时，记录成员对应的最大期间成员
     * @param exportParameter
     * @param member
     */
    private void addMaxMonthMap(AnalyseExportParameter exportParameter, String member) {
        String mainDimKey = exportParameter.getMainDimKey();
        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(mainDimKey)) {
            return;
        }
        exportParameter.getQueryParameter().getMaxMonthMap().put(member, AnalyseBudgetQueryService.getInstance().
                getMinOrMaxPeriodNumber(member, exportParameter.getQueryParameter().getModelCacheHelper(), false));
    }

    /**
     * 填充所有的子节点
     *
     * @param child
     * @param detailMemberMap
     * @param member
     * @param exportParameter
     */
    private void collectAllChild(List<String> child, Map<String, List<String>> detailMemberMap, String member,
                                 AnalyseExportParameter exportParameter) {
        List<String> members = detailMemberMap.get(member);
        if (members == null) {
            return;
        }
        for (String mem : members) {
            child.add(mem);
            addMaxMonthMap(exportParameter, mem);
            collectAllChild(child, detailMemberMap, mem, exportParameter);
        }
    }

    /**
     * Row 0 holds a single report title cell in column 0, styled with the filled top style.
     */
    private void createFirstSheetRow(SXSSFSheet sheet) {
        SXSSFRow row = ExcelWriter.getRow(sheet, 0);
        SXSSFCell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(getTopCellStyle());
        cell.setCellValue(ResManager.loadKDString("acme#执行分析报表", "ExecAnalyseExportTask_3",
                "epm-eb-formplugin"));
    }

    /**
     * Row 1 gets each page dimension as "name#number". Row 2 below it gets the first member
     * selected for that dimension, in the same format. Every page dimension written must have at
     * least one member in queryParam.
     */
    private void createPageDimRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter) {
        SXSSFRow dimRow = ExcelWriter.getRow(sheet, 1);
        SXSSFRow memberRow = ExcelWriter.getRow(sheet, 2);
        // An AtomicInteger is used because the lambda cannot change a local int. It keeps the
        // dimension and member cells in the same column.
        AtomicInteger index = new AtomicInteger();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        List<Dimension> pageDimensions = exportParameter.getSchemeDimension().getPageDimensions();
        //维度顺序按照显示规则排序
        queryDimOrder.forEach(e -> {
            List<Dimension> dimensions = executeAnalyseUtil.getDimensions(pageDimensions, e);
            if (dimensions.size() != 0) {
                for (Dimension dimension : dimensions) {
                    SXSSFCell dimCell = dimRow.createCell(index.get(), CellType.STRING);
                    SXSSFCell memberCell = memberRow.createCell(index.getAndIncrement(), CellType.STRING);
                    String number = dimension.getNumber();
                    String name = dimension.getName();
                    dimCell.setCellValue(name + "#" + number);
                    List<String> memberList = queryParameter.getQueryParam().get(number);
                    memberCell.setCellValue(getMemberStr(modelCacheHelper, memberList.get(0), number));
                }
            }
        });
        //添加区间维度
        addTotalCols(dimRow, memberRow, index.get(), exportParameter.getPeriodRange(), modelCacheHelper);
    }

    /**
     * Adds one more page column showing the chosen accumulation period as "start - end". It is
     * skipped when periodRange is empty, and needs both the range_pre and range_after keys to
     * resolve to BudgetPeriod members.
     */
    private void addTotalCols(SXSSFRow dimRow, SXSSFRow memberRow, int index, Map<String, String> periodRange,
                              IModelCacheHelper modelCacheHelper) {
        if (periodRange.size() == 0) {
            return;
        }
        SXSSFCell dimCell = dimRow.createCell(index, CellType.STRING);
        SXSSFCell memberCell = memberRow.createCell(index, CellType.STRING);
        dimCell.setCellValue(ResManager.loadKDString("累计期间#BudgetPeriod",
                "ExecAnalyseExportTask_4", "epm-eb-formplugin"));
        List<String> rangeList = new ArrayList<>(16);
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_pre"),
                SysDimensionEnum.BudgetPeriod.getNumber()));
        rangeList.add(getMemberStr(modelCacheHelper, periodRange.get("range_after"),
                SysDimensionEnum.BudgetPeriod.getNumber()));
        memberCell.setCellValue(String.join(" - ", rangeList));
    }

    /**
     * Formats a member as "name#number". The member must exist in the dimension, or getName fails.
     */
    private String getMemberStr(IModelCacheHelper modelCacheHelper, String memberNum, String number) {
        Member member = modelCacheHelper.getMember(number, memberNum);
        return member.getName() + "#" + member.getNumber();
    }

    /**
     * Header rows 3 (groups) and 4 (titles), laid out left to right: row-dimension and property
     * columns, then one group per column member, then an optional accumulated-total group. Each
     * step returns the next free column index.
     */
    private void createTitleRows(SXSSFSheet sheet, AnalyseExportParameter exportParameter, List<SchemeColSetting> schemeColSettings) {
        SXSSFRow groupRow = ExcelWriter.getRow(sheet, 3);
        SXSSFRow titleRow = ExcelWriter.getRow(sheet, 4);
        CellStyle groupSettingStyle = getGroupSettingStyle();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        int index = 0;
        boolean isShowTotal = true;
        String name = ResManager.loadKDString("累计期间", "ExecAnalyseExportTask_5",
                "epm-eb-formplugin");
        // The first amount-total setting, if present, supplies the total group's label and whether
        // it is shown. Without one, the default label is used and the group stays allowed.
        Optional<SchemeColSetting> first = schemeColSettings.stream().filter(executeAnalyseUtil::isAmountTotalColType).findFirst();
        if(first.isPresent()){
            SchemeColSetting schemeColSetting = first.get();
            name = schemeColSetting.getShowName();
            isShowTotal = schemeColSetting.getShow();
        }
        // 填充行维度的分组与标题，返回对应的起始index
        index = fillRowDimInfos(sheet, exportParameter, groupRow, groupSettingStyle, titleRow, index);
        index = fillColSettingInfos(sheet, exportParameter, schemeColSettings, groupRow, titleRow, groupSettingStyle, index);
        // The total group needs the export-level flag, a visible total setting and a non-empty
        // period range.
        if (exportParameter.isShowTotal() && isShowTotal && exportParameter.getPeriodRange().size() != 0) {
            addTotalCol(sheet, schemeColSettings, name, groupRow, titleRow, groupSettingStyle, dataColMapping, index);
        }
    }

    /**
     * One column per visible non-total setting, under a single group label. Keys are
     * "entryentity_amountrange_<setting number>". Example: starting at column 10 with three
     * settings fills columns 10–12 and merges row 3 across 10..12.
     */
    private void addTotalCol(SXSSFSheet sheet, List<SchemeColSetting> schemeColSettings, String name, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle groupSettingStyle, Map<String, Integer> dataMap, int index) {
        int beginIndex = index;
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (!schemeColSetting.getShow() || executeAnalyseUtil.isAmountTotalColType(schemeColSetting)) {
                continue;
            }
            SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
            groupCell.setCellValue(name);
            groupCell.setCellStyle(groupSettingStyle);
            dataMap.put("entryentity_amountrange_" + schemeColSetting.getNumber(), index);
            SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
            titleCell.setCellValue(schemeColSetting.getShowName());
            titleCell.setCellStyle(groupSettingStyle);
        }
        // 只有两列及以上时才合并
        if (index - beginIndex > 1) {
            CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
            sheet.addMergedRegion(titleRegion);
        }
    }

    /**
     * For each column-dimension member, one column per visible non-total setting. The member's
     * display text is repeated in row 3 and merged across its columns.
     */
    private int fillColSettingInfos(SXSSFSheet sheet, AnalyseExportParameter exportParameter, List<SchemeColSetting> schemeColSettings, SXSSFRow groupRow, SXSSFRow titleRow, CellStyle groupSettingStyle, int index) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        String number = queryParameter.getColDimKey();
        //获取列集合
        List<String> colMembers = queryParameter.getQueryParam().get(number);
        for (String colMember : colMembers) {
            Member member = queryParameter.getModelCacheHelper().getMember(number, colMember);
            String name = getShowValue(member, exportParameter.getShowType());
            int beginIndex = index;
            for (SchemeColSetting schemeColSetting : schemeColSettings) {
                if (!schemeColSetting.getShow() || executeAnalyseUtil.isAmountTotalColType(schemeColSetting)) {
                    continue;
                }
                SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
                groupCell.setCellValue(name);
                groupCell.setCellStyle(groupSettingStyle);
                // The key is built as entryentity_ + the member number lowercased with dots turned
                // into underscores + _ + the setting number. Member "A.B" with setting "bud" gives
                // "entryentity_a_b_bud". fillDataToSheet finds a value's column only if colKeyList
                // holds the same key.
                exportParameter.getDataColMapping().put("entryentity_" + colMember.toLowerCase().replaceAll("\\.", "_") + "_" + schemeColSetting.getNumber(), index);
                SXSSFCell titleCell = titleRow.createCell(index++, CellType.STRING);
                titleCell.setCellValue(schemeColSetting.getShowName());
                titleCell.setCellStyle(groupSettingStyle);
            }
            // 只有两列及以上时才合并
            if (index - beginIndex > 1) {
                CellRangeAddress titleRegion = new CellRangeAddress(3, 3, beginIndex, index - 1);
                sheet.addMergedRegion(titleRegion);
            }
        }
        return index;
    }

    /**
     * Any show type other than the three handled leaves the value null.
     */
    private String getShowValue(Member member, MemberShowType showType) {
        String value = null;
        switch (showType) {
            case NAME:
                value = member.getName();
                break;
            case NUMBER:
                value = member.getNumber();
                break;
            case NAME_NUMBER:
                value = member.getName() + "#" + member.getNumber();
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Writes the row-dimension and member-property columns in the order given by dimColOrder and
     * records each one's start column in dataColMapping. It then merges row 3 across columns that
     * share a group title, and returns the next free column.
     */
    private int fillRowDimInfos(SXSSFSheet sheet, AnalyseExportParameter exportParameter, SXSSFRow groupRow, CellStyle groupSettingStyle, SXSSFRow titleRow, int index) {
        SchemeDimension schemeDimension = exportParameter.getSchemeDimension();
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        MemberShowType showType = exportParameter.getShowType();
        // 行维度的顺序（维度/成员属性）
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        // 如果dimColOrder为空，则使用默认的顺序
        if (CollectionUtils.isEmpty(dimColOrder)) {
            dimColOrder = executeAnalyseUtil.getSchemeDefaultDimColOrder(schemeDimension);
        }
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(queryParameter.getModelId());
        Map<String, String> rowDimOrPropGroupTitle = executeAnalyseUtil.getRowDimOrPropGroupTitle(
                rowDimensions, dimColOrder, memberPropCache, modelCacheHelper);
        CellStyle cellStyle = getDimTitleStyle();
        // 按顺序处理列信息
        for (String dimOrder : dimColOrder) {
            String groupTitle = rowDimOrPropGroupTitle.get(dimOrder);
            // Entries of the form "rowdimprop_<propId>" are property columns. Properties that are
            // missing from the cache, or whose dimension is not a row dimension, are skipped.
            boolean isProp = dimOrder.startsWith("rowdimprop_");
            String colName = null;
            if (isProp) {
                Long propId = IDUtils.toLong(dimOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if(property == null){continue;}
                Dimension dimension = executeAnalyseUtil.getDimension(rowDimensions, property.getDimId());
                if (dimension == null) {continue;}
                dataColMapping.put("rowdimprop_" + property.getId(), index);
                // An ungrouped property column is labelled "<dimension name>_<property name>" so
                // it can be told apart. Inside a group, only the property name is used.
                colName = StringUtils.isEmpty(groupTitle) ? dimension.getName() + "_" + property.getName()
                        : property.getName();
            } else {
                Dimension dimension = executeAnalyseUtil.getDimension(rowDimensions, dimOrder);
                if (dimension == null) {continue;}
                dataColMapping.put("entryentity_" + dimension.getNumber().toLowerCase(), index);
                // Inside a group, a dimension column takes a generic localised member label, and
                // the group title in row 3 carries the dimension.
                colName = StringUtils.isEmpty(groupTitle) ? dimension.getName() : ResManager.loadKDString("成员", "ExecuteAnalyseSchemeEditPlugin_34", "epm-eb-formplugin");
            }
            if (StringUtils.isNotEmpty(colName)) {
                // NAME and NAME_NUMBER add a name column, and NUMBER and NAME_NUMBER add a number
                // column. NAME_NUMBER therefore takes two adjacent columns, and dataColMapping
                // points to the first. The cell writers rely on this when they use cellIndex + 1.
                if (MemberShowType.NAME == showType || MemberShowType.NAME_NUMBER == showType) {
                    index = addDimCol(sheet, groupRow, groupTitle, titleRow, cellStyle, colName, index);
                }
                if (MemberShowType.NUMBER == showType || MemberShowType.NAME_NUMBER == showType) {
                    String dimNumberName = ResManager.loadResFormat("%1编码", "ExecAnalyseExportTask_6",
                            "epm-eb-formplugin", colName);
                    index = addDimCol(sheet, groupRow, groupTitle, titleRow, cellStyle, dimNumberName, index);
                }
            }
        }
        // 按照GroupTitle,把同一个分组下的列标签分组
        Map<String, List<String>> groupTitleToColKeysMap = rowDimOrPropGroupTitle.entrySet().stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
        for (Map.Entry<String, List<String>> entry : groupTitleToColKeysMap.entrySet()) {
            String groupTitle = entry.getKey();
            List<String> colKeys = entry.getValue();
            // colKeys为空则不需要处理
            if(CollectionUtils.isEmpty(colKeys)){
                continue;
            }
            Set<Integer> colIndexs = new HashSet<>(colKeys.size());
            Integer colIndex;
            for (String colKey : colKeys) {
                boolean isProp = colKey.startsWith("rowdimprop_");
                if (isProp) {
                    colIndex = dataColMapping.get(colKey);
                } else {
                    colIndex = dataColMapping.get("entryentity_" + colKey.toLowerCase());
                }
                if (colIndex != null) {
                    colIndexs.add(colIndex);
                }
            }
            // A group with fewer than two placed columns is not merged.
            if (colIndexs.size() < 2) {
                continue;
            }
            // 找到最小和最大的index
            int mergerStartColIndex = colIndexs.stream().min(Integer::compareTo).get();
            int mergerEndColIndex = colIndexs.stream().max(Integer::compareTo).get();
            // In NAME_NUMBER mode the last grouped key also has a number column right after its
            // name column, so the merge extends one column further.
            if (MemberShowType.NAME_NUMBER == showType) {
                mergerEndColIndex = mergerEndColIndex + 1;
            }
            SXSSFCell groupCell = groupRow.createCell(mergerStartColIndex, CellType.STRING);
            groupCell.setCellStyle(groupSettingStyle);
            groupCell.setCellValue(groupTitle);
            CellRangeAddress titleRegion = new CellRangeAddress(3, 3, mergerStartColIndex, mergerEndColIndex);
            sheet.addMergedRegion(titleRegion);
        }
        return index;
    }

    /**
     * Writes one title cell in row 4 and returns index+1. When the column has no group, row 3
     * repeats the title and rows 3–4 are merged vertically. Grouped columns leave row 3 to the
     * group merge in fillRowDimInfos.
     */
    private int addDimCol(SXSSFSheet sheet, SXSSFRow groupRow, String groupName, SXSSFRow titleRow, CellStyle cellStyle, String name, int index) {
        SXSSFCell titleCell = titleRow.createCell(index, CellType.STRING);
        titleCell.setCellStyle(cellStyle);
        titleCell.setCellValue(name);

        //如果当前维度或属性有分组，先不赋值
        if(StringUtils.isEmpty(groupName)){
            SXSSFCell groupCell = groupRow.createCell(index, CellType.STRING);
            groupCell.setCellStyle(cellStyle);
            groupCell.setCellValue(StringUtils.isNotEmpty(groupName) ? groupName : name);
            CellRangeAddress titleRegion = new CellRangeAddress(3, 4, index, index);
            sheet.addMergedRegion(titleRegion);
        }
        index++;
        return index;
    }

    /**
     * Depth-first walk over row dimensions. dimSize is the current depth, and curData holds the
     * combination fixed by the outer levels, aligned with colKeyList. At the last dimension, each
     * combination with data becomes one sheet row, followed by rows for the children of that
     * combination's first-dimension member.
     */
    private void fillMemberData(SXSSFSheet sheet, AnalyseExportParameter exportParameter, Object[] curData,
                                List<SchemeColSetting> schemeColSettings, Map<MembersKey, IKDCell> olapDataMap,
                                List<Set<String>> dataKeyList, int dimSize, boolean notNeedFeedBack) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        //行维度的关键字
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        //最后一个维度的index
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        //获取当前行维度的成员列表
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        //行维度控制数据，用于过滤数据
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(dimSize);
        // The control key for this depth must appear in colKeyList. Its position is where this
        // level writes its member number into tmp.
        int dimIndex = colKeyList.indexOf(controlKey);
        StringBuilder memberKey = new StringBuilder();
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        List<Object[]> retData = new ArrayList<>(16);
        Map<Long, SchemeColSetting> colSettingMap = schemeColSettings.stream().collect(
                Collectors.toMap(SchemeColSetting::getId, e -> e, (n1, n2) -> n2));
        List<IDataRow> dataRows = instance.convertToDataRows(schemeColSettings, queryParameter);
        // tmp is reused for every member. It is reset from curData, or cleared at depth 0, at the
        // start of each iteration so no value leaks from the previous member.
        Object[] tmp = new Object[colKeyList.size()];
        for (String memberNumber : memberList) {
            // Setting the shared stop flag lets outer recursion levels return at their next
            // iteration as well.
            if (exportParameter.isStop() || isStop(notNeedFeedBack)) {
                exportParameter.setStop(true);
                return;
            }
            if(curData!=null){
                System.arraycopy(curData, 0, tmp, 0, colKeyList.size());
            } else{
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;
            updatePercent(sheet, exportParameter, notNeedFeedBack);

            try {
                //当前数据和后续拆分区间都不存在数据时跳过
                if (!instance.existOlapData(tmp, rowDimControlKeys, colKeyList, dataKeyList, memberKey, true, dimSize)) {
                    if (instance.isNotNextSplitExistData(queryParameter, exportParameter, olapDataMap, dataKeyList, tmp, memberKey, dimSize)) {
                        continue;
                    }
                }
            } catch (Exception ex){
                log.error(ex);
                throw ex;
            }
            if (dimSize < size) {
                //如果后面还有行维度 继续切分
                fillMemberData(sheet, exportParameter, tmp, schemeColSettings, olapDataMap, dataKeyList, dimSize + 1, notNeedFeedBack);
                if(exportParameter.isOverLimit()){
                    return;
                }
            } else if (dimSize == size) {
                //合并并分组查询，返回数据
                queryParameter.increaseRangeCount();
                instance.fillOtherData(queryParameter, retData, tmp, olapDataMap, colSettingMap, dataRows);
                if (retData.size() == 0) {
                    continue;
                }
                Object[] entryRow = retData.get(0);
                fillDataToSheet(sheet, entryRow, exportParameter, "");
                // Once fillDataToSheet marks the row limit as reached, each level returns at once
                // and no more rows are written.
                if(exportParameter.isOverLimit()){
                    return;
                }
                exportParameter.increaseRowIndex();
                // tmp is restored to this combination before the child pass. fillChildDataToSheet
                // takes the first row dimension's member from it and reads it as a String through
                // toString.
                if(curData!=null){
                    System.arraycopy(curData, 0, tmp, 0, curData.length);
                } else{
                    Arrays.fill(tmp, null);
                }
                tmp[dimIndex] = memberNumber;
                // 当层级到最后一层时，填充第一个维度的子成员
                fillChildDataToSheet(sheet, exportParameter, tmp, tmp[colKeyList.indexOf(rowDimControlKeys.get(0))].toString(), olapDataMap, colSettingMap, dataRows," ",false);
                retData.clear();
            }
        }
    }

    /**
     * Reports the larger of two percentages: combinations processed out of allRowCount, and sheet
     * rows out of maxExportRow. Example: 30 of 120 gives 25 and 500 of 1000 rows gives 50, so 50
     * is sent. Feedback is sent only when the value changes.
     */
    private void updatePercent(SXSSFSheet sheet, AnalyseExportParameter exportParameter, boolean notNeedFeedBack) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        int curRangeCount = queryParameter.getCurRangeCount();
        int allRowCount = exportParameter.getAllRowCount();
        int curPercent = getPercent(curRangeCount, allRowCount);
        int lastRowNum = sheet.getLastRowNum();
        int curPercent_sheet = getPercent(lastRowNum, exportParameter.getMaxExportRow());
        if(curPercent_sheet>curPercent){
            curPercent = curPercent_sheet;
        }
        if (exportParameter.getExportTaskPercent() != curPercent) {
            feedbackProgress(curPercent, notNeedFeedBack);
            exportParameter.setExportTaskPercent(curPercent);
        }
    }

    /**
     * Rounds divider/toDivider to two decimals half-up and scales it to a whole percent. Example:
     * 1/3 gives 0.33, so 33. toDivider must be non-zero, since BigDecimal.divide throws
     * ArithmeticException otherwise.
     */
    private int getPercent(int divider, int toDivider) {
        BigDecimal bigDecimal = new BigDecimal(divider);
        BigDecimal toDivide = new BigDecimal(toDivider);
        BigDecimal divide = bigDecimal.divide(toDivide, 2, BigDecimal.ROUND_HALF_UP);
        return divide.multiply(BigDecimal.TEN.pow(2)).intValue();
    }

    /**
     * Writes one row for each child of a first-dimension member that replaceDetailMembers recorded
     * as data-bearing, in model order, recursing into each. detailMemberMap holds a list for every
     * non-leaf member reached here, because a non-leaf child is recorded only after an entry was
     * stored for it.
     */
    private void fillChildDataToSheet(SXSSFSheet sheet, AnalyseExportParameter exportParameter, Object[] curData,
                                      String memberNumber, Map<MembersKey, IKDCell> olapDataMap,
                                      Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows, String prefix, boolean needGroupCollapsed) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        //行维度控制数据，用于过滤数据
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        String controlKey = rowDimControlKeys.get(0);
        int dimIndex = colKeyList.indexOf(controlKey);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        List<Object[]> retData = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Member member = modelCacheHelper.getMember(exportParameter.getMainDimKey(), memberNumber);
        if (member.isLeaf()) {
            return;
        }
        List<String> childMembers = exportParameter.getDetailMemberMap().get(memberNumber);
        int beginIndex = exportParameter.getRowIndex();
        List<Member> children = member.getChildren(true);
        Object[] tmp = new Object[colKeyList.size()];
        for (Member child : children) {
            // Children without data are skipped so the sheet mirrors only data-bearing branches.
            if (!childMembers.contains(child.getNumber())) {
                continue;
            }
            if(curData!=null){
                System.arraycopy(curData, 0, tmp, 0, curData.length);
            } else{
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = child.getNumber();
            instance.fillOtherData(queryParameter, retData, tmp, olapDataMap, colSettingMap, dataRows);
            if (retData.size() != 0) {
                Object[] entryRow = retData.get(0);
                fillDataToSheet(sheet, entryRow, exportParameter, prefix);
                if(exportParameter.isOverLimit()){
                    return;
                }
                exportParameter.increaseRowIndex();
            }else if(!queryParameter.isCheckDimPerm()){
                 continue;
            }
            // The recursion passes the original curData, not tmp, so each level starts from the
            // same outer combination. Each level adds one more leading space.
            fillChildDataToSheet(sheet, exportParameter, curData, child.getNumber(), olapDataMap, colSettingMap, dataRows," "+prefix,true);
            retData.clear();
        }
        // beginIndex was captured before this member's children were written. Grouping covers
        // exactly the rows this call added, and is skipped when none were added.
        if (needGroupCollapsed && beginIndex < exportParameter.getRowIndex()) {
            //折叠
            sheet.groupRow(beginIndex, exportParameter.getRowIndex() - 1);
        }
    }

    /**
     * Prunes row-dimension member lists in place using cube data. The first dimension keeps each
     * selected member whose own data or descendant data exists, and records data-bearing children
     * in detailMemberMap. Every other dimension is expanded to its sorted detail members and
     * filtered to those with data. View ids are used only for dimensions that have views, and
     * default to 0.
     */
    private void replaceDetailMembers(AnalyseExportParameter exportParameter, List<Dataset> datasets) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Model model = modelCacheHelper.getModelobj();
        for (int i = 0; i < rowDimKeys.size(); i++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> membersList = queryParameter.getQueryParam().get(rowDimKey);
            Long viewId = 0L;
            if(SysDimensionEnum.dimHasView(rowDimKey)){
                viewId = executeAnalyseUtil.getViewIdByDim(rowDimKey, queryParameter.getBizModelId());
            }
            //第一个维度保留存在数据的成员并记录其存在数据的下级，其余维度展开为存在数据的明细成员
            if (i == 0) {
                // The list is copied before clearing because it is the same object held in
                // queryParam, and it is refilled in its original order.
                List<String> tmp = new ArrayList<>(membersList);
                membersList.clear();
                for (String memberNumber : tmp) {
                    if (isNotDetailExistDataMember(model, datasets, rowDimKey, exportParameter.getDetailMemberMap(), viewId, memberNumber)) {
                        membersList.add(memberNumber);
                    }
                }
            } else {
                //展开为所有明细成员
                List<Member> member = new ArrayList<>(16);
                for(String memberNumber : membersList) {
                    member.addAll(modelCacheHelper.getMemberSort(rowDimKey, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex()));
                }
                membersList.clear();
                member.forEach(e -> membersList.add(e.getNumber()));
                // 剔除不存在数据的成员
                Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model,datasets, rowDimKey,new HashSet<>(membersList));
                membersList.retainAll(existDataMember);
                // 期间维度的成员记录到最大期间映射中
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rowDimKey)) {
                    Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
                    // Detail BudgetPeriod members map to themselves, so fillBalanceValues finds a
                    // period key for them as well.
                    membersList.forEach(e -> maxMonthMap.put(e,e));
                }
            }
        }
    }

    /**
     * 判断成员（或其下级）是否存在数据，并记录存在数据的直接下级成员
     * @param model
     * @param datasets
     * @param rowDimKey
     * @param detailMemberMap
     * @param viewId
     * @param memberNumber
     * @return
     */
    private boolean isNotDetailExistDataMember(Model model, List<Dataset> datasets, String rowDimKey, Map<String, List<String>> detailMemberMap, Long viewId, String memberNumber){
        kd.epm.eb.common.cache.impl.Dimension dimension = model.getDimension(rowDimKey);
        Member member = dimension.getMember(viewId, memberNumber);
        if(member.isLeaf()){
            Set<String> memberList = new HashSet<>(16);
            memberList.add(memberNumber);
            Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model, datasets, rowDimKey, memberList);
            return existDataMember.size() == 0 ? false : true;
        }
        Set<String> existDataMember = new HashSet<>(16);
        Set<String> detailMembers = new HashSet<>(16);
        List<Member> children = member.getChildren(true);
        for(Member child : children){
            String number = child.getNumber();
            if(child.isLeaf()){
                // 暂存明细成员
                detailMembers.add(number);
                continue;
            }
            if(isNotDetailExistDataMember(model, datasets, rowDimKey, detailMemberMap, viewId, number)){
                existDataMember.add(number);
            }
        }
        // Leaf children of this parent are checked in one batched query.
        existDataMember.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, rowDimKey,detailMembers));
        List<String> collect = children.stream().map(Member::getNumber).filter(existDataMember::contains).collect(Collectors.toList());
        if(collect.size()!=0){
            detailMemberMap.put(memberNumber,collect);
            return true;
        }
        return false;
    }



    /**
     * Writes one data row at the current row index. Once rowIndex reaches maxExportRow, it sets
     * the over-limit flag and adds the tip message only the first time, and writes nothing from
     * then on. Callers check isOverLimit to stop recursing.
     */
    private void fillDataToSheet(SXSSFSheet sheet, Object[] entryRow, AnalyseExportParameter exportParameter, String prefix) {
        if(exportParameter.getRowIndex() >= exportParameter.getMaxExportRow()){
            if(!exportParameter.isOverLimit()){
                exportParameter.setOverLimit(true);
                exportParameter.addTipMessage(ResManager.loadResFormat("本次需要导出的总数据行数超出最大行数限制： %s行，请合理设置过滤条件，分批导出。",
                        "ExecAnalyseExportTask_9", "epm-eb-formplugin",exportParameter.getMaxExportRow()));
            }
            return;
        }
        SXSSFRow row = ExcelWriter.getRow(sheet, exportParameter.getRowIndex());
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(queryParameter.getModelId());
        Map<String, List<PropertyObj>> dimProperties = exportParameter.getSchemeDimension().getDimProperties();
        Map<String, Integer> dataColMapping = exportParameter.getDataColMapping();
        MemberShowType showType = exportParameter.getShowType();
        for (int i = 0; i < colKeyList.size(); i++) {
            String key = colKeyList.get(i);
            Integer cellIndex = dataColMapping.get(key);
            if(cellIndex==null){
                continue;
            }
            SXSSFCell cell = row.createCell(cellIndex);
            String realKey = queryParameter.getColKeys().get(key);
            if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                // Dimension values hold member numbers here, not the "<level>_<id>" form used for
                // selected rows. An unknown member leaves the cell empty.
                Member member = modelCacheHelper.getMember(realKey, entryRow[i].toString());
                if(member!=null){
                    //Key是维度的value值是成员
                    setDimColCellValue(prefix, row, rowDimKeys, showType, cellIndex, cell, realKey, member);
                    createDimPropValueCell(dataColMapping, row, dimProperties, memberPropCache, showType, realKey, member);
                }
            } else {
                Object cellValue = entryRow[i];
                // Values ending in "%" are already formatted ratios and are written unchanged as
                // text.
                if(cellValue != null && cellValue.toString().endsWith("%")){
                    cell.setCellValue(cellValue.toString());
                 } else{
                    // Other values are written as text with at least two decimals: null becomes
                    // "0.00", 5 becomes "5.00", and 1.234 keeps its scale as "1.234". Only a scale
                    // of zero is widened to 2.
                    BigDecimal bigDecimal = ConvertUtils.toDecimal(cellValue);
                    if (bigDecimal == null) {
                        bigDecimal = BigDecimal.ZERO;
                    }
                    int scale = bigDecimal.scale();
                    if (scale == 0) {
                        scale = 2;
                    }
                    bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
                    cell.setCellValue(bigDecimal.toString());
                }
            }
        }
        // Called after every row with the window size. Pending balances are written only when
        // their count equals maxWindowRow, which keeps the rows they are written back onto within
        // SXSSF's in-memory window.
        fillBalanceValues(sheet, exportParameter, exportParameter.getMaxWindowRow());
    }

    /**
     * Writes member-property values for one dimension member into the property columns recorded by
     * fillRowDimInfos. In NAME_NUMBER mode the value's name goes in the mapped column and its
     * number in the next one. Properties with no value for this member leave their cells blank.
     */
    private void createDimPropValueCell(Map<String, Integer> dataColMapping, SXSSFRow row, Map<String, List<PropertyObj>> dimProperties, MemberPropCache memberPropCache, MemberShowType showType, String dimNumber, Member dimMember) {
        if(dimProperties==null){
           return;
        }
        List<PropertyObj> propertyObjs = dimProperties.get(dimNumber);
        if(CollectionUtils.isEmpty(propertyObjs)){
            return;
        }
        for(PropertyObj propertyObj : propertyObjs){
            Integer propCellIndex = dataColMapping.get("rowdimprop_"+propertyObj.getId());
            if(propCellIndex==null){
               continue;
            }
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValueByMemNumber(dimNumber, propertyObj.getNumber(), dimMember.getNumber());
            if(propertyValue!=null){
                if (MemberShowType.NAME == showType || MemberShowType.NAME_NUMBER == showType) {
                    SXSSFCell cell = row.createCell(propCellIndex++, CellType.STRING);
                    cell.setCellValue(propertyValue.getName());
                }
                if (MemberShowType.NUMBER == showType || MemberShowType.NAME_NUMBER == showType) {
                    SXSSFCell cell = row.createCell(propCellIndex, CellType.STRING);
                    cell.setCellValue(propertyValue.getNumber());
                }
            }
        }
    }

    /**
     * The first row dimension shows the indented short text: the number in NUMBER mode, otherwise
     * the name. Other dimensions show the member's full path. In NAME_NUMBER mode the number goes
     * in the adjacent column, reserved by fillRowDimInfos.
     */
    private void setDimColCellValue(String prefix, SXSSFRow row, List<String> rowDimKeys, MemberShowType showType, Integer cellIndex, SXSSFCell cell, String realKey, Member member) {
        if(rowDimKeys.get(0).equals(realKey)){
            cell.setCellValue(prefix+(MemberShowType.NUMBER==showType? member.getNumber():member.getName()));
        } else{
            cell.setCellValue(getMemberLongValue(member, showType));
        }

        if (MemberShowType.NAME_NUMBER == showType) {
            cell = row.createCell(cellIndex + 1);
            if(rowDimKeys.get(0).equals(realKey)){
                cell.setCellValue(prefix+member.getNumber());
            }else{
                cell.setCellValue(getMemberLongValue(member, MemberShowType.NUMBER));
            }

        }
    }

    /**
     * Fills balance columns for the batch of rows waiting in balanceMemberList. With a non-null
     * window size, it waits until the batch is exactly that size. Balances for the whole batch
     * come from one getAllBalances call, each value is looked up by control key, missing values
     * become 0.00, and the list is cleared afterwards.
     */
    private void fillBalanceValues(SXSSFSheet sheet, AnalyseExportParameter exportParameter, Integer maxWindowRow) {
        AnalyseQueryParameter queryParameter = exportParameter.getQueryParameter();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        if (balanceMemberList.size() == 0) {
            return;
        }
        if (maxWindowRow != null && balanceMemberList.size() != maxWindowRow) {
            //未达到阈值时不处理，待行数与阈值相等时再执行
            return;
        }
        Map<String, BigDecimal> allBalances = AnalyseBudgetQueryService.getInstance().getAllBalances(queryParameter);
        // The pending entries are taken to be the last rows written, in order. Example: last row
        // 120 with 5 pending entries maps them to rows 116–120.
        int curRowIndex = sheet.getLastRowNum() - balanceMemberList.size() + 1;
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        for (int i = 0; i < balanceMemberList.size(); i++) {
            Map<String, String> balanceMemberMap = balanceMemberList.get(i);
            for (String balanceCol : analyseColTypeGroup.getBalanceCols()) {
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                // The period comes from the fixed "amountRange" key when the column has no member.
                // It is the column's own member when the column dimension is BudgetPeriod.
                // Otherwise the row's period is used, and the row map is also given the column
                // member for the column dimension.
                if(colMember == null){
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    bPeriod = colKeys.get(colMember);
                } else {
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }
                // A copy with BudgetPeriod replaced through maxMonthMap keeps the period lookup
                // from changing the shared row map.
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                SXSSFRow curRow = ExcelWriter.getRow(sheet, curRowIndex + i);
                Integer cellIndex = exportParameter.getDataColMapping().get(balanceCol);
                SXSSFCell cell = curRow.createCell(cellIndex);
                BigDecimal bigDecimal = allBalances.get(AnalyseBudgetQueryService.getInstance().
                        getCtlKey(balanceMemberMap_new, queryParameter.getControlDimensions()));
                if (bigDecimal == null) {
                    bigDecimal = BigDecimal.ZERO;
                }
                bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                cell.setCellValue(bigDecimal.toString());
            }
        }
        balanceMemberList.clear();
    }

    /**
     * Splits the member's longNumber on "!" and looks up each segment in the member's dimension.
     * The numbers or names are joined with "-", so longNumber "Root!A!A1" in NUMBER mode becomes
     * "Root-A-A1".
     */
    private String getMemberLongValue(Member member, MemberShowType showType) {
        List<String> parentNames = new ArrayList<>(16);
        String longNumber = member.getLongNumber();
        String[] parents = longNumber.split("!");
        kd.epm.eb.common.cache.impl.Dimension dimension = member.getDimension();
        for (String parent : parents) {
            Member parentMember = dimension.getMember(parent);
            if (MemberShowType.NUMBER == showType) {
                parentNames.add(parentMember.getNumber());
            } else {
                parentNames.add(parentMember.getName());
            }
        }
        return String.join("-", parentNames);
    }

    /**
     * Solid fill in RGB (0,176,240) behind a left-aligned, vertically centred title cell. Reads
     * the workBook field, so export must have created it first.
     */
    private CellStyle getTopCellStyle() {
        CellStyle cellStyle = workBook.createCellStyle();
        XSSFColor xssfColor = new XSSFColor(new Color(0, 176, 240), new DefaultIndexedColorMap());
        ((XSSFCellStyle) cellStyle).setFillForegroundColor(xssfColor);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    private CellStyle getDimTitleStyle() {
        CellStyle cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        // POI font height is in twentieths of a point, so 280 gives a 14-point font.
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Same 14-point font as the dimension title style, but centred horizontally for group headers
     * and setting titles that sit over merged ranges.
     */
    private CellStyle getGroupSettingStyle() {
        CellStyle cellStyle = workBook.createCellStyle();
        Font font = workBook.createFont();
        font.setFontHeight((short) 280);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
    }

}
