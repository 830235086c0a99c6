/*
 * Serves decomposition tasks and their logs through one shared instance. It loads and updates
 * task, log and scheme records in the eb_decompose_task, eb_decompose_log and eb_decompose_scheme
 * entities. It spreads a value across a dimension's member tree through DataDecomposeService,
 * reads single cells, resolves dimension and member names from the model cache, and colours grid
 * rows by status. It also builds prior-year actual coordinates, applies aggregation operators, and
 * builds and writes an Excel import template. prepareTemplateData's header order sets the column
 * layout that exportData writes, locks and hides.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DecomposeTaskService {

    /**
     * Built eagerly when the class loads and returned by getInstance to every caller; the private
     * constructor below stops other instances, so callers share this object and its service
     * reference.
     */
    private static DecomposeTaskService instance = new DecomposeTaskService();
    /**
     * Used only as a literal substring test in getLastBudgetPeriod; the split there uses the
     * escaped regex form because String.split takes a regular expression.
     */
    private static final String SPLIT = ".";

    public static DecomposeTaskService getInstance() {
        return instance;
    }

    private DecomposeTaskService() {
    }

    /**
     * Set when the singleton is built, from DataDecomposeService's own getInstance; portionCells
     * uses it to average cells and getValueFromOlap uses it to read a single cell.
     */
    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

    
    /**
     * Loads one task entity by id, including viewjson, which the cache-based and batch loaders
     * below do not select.
     */
    public DynamicObject queryTaskById(long taskId) {
        QFilter qFilter = new QFilter("id", "=", taskId);
        String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust,viewjson";
        return BusinessDataServiceHelper.loadSingle("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    
    /**
     * Same field set as queryTaskById minus viewjson, but read through the cache-backed loader, so
     * it can return cached rather than freshly stored data.
     */
    public DynamicObject queryTaskByIdFromCache(long taskId) {
        QFilter qFilter = new QFilter("id", "=", taskId);
        String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    
    /**
     * Loads every task whose id is in the list with one "in" query instead of one call per id.
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        QFilter qFilter = new QFilter("id", "in", taskIds);
        String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust";
        return BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    
    /**
     * Uses QueryServiceHelper, which returns plain query rows rather than loaded business
     * entities, listing every log entry recorded under one pid.
     */
    public DynamicObjectCollection queryDecLogsByPid(long pid) {
        QFilter qFilter = new QFilter("pid", "=", pid);
        String selectProperties = "id,task,pid,parent,value,srcdimensionjson,status,issueflag,dimension,pendingtrial,change";
        return QueryServiceHelper.query("eb_decompose_log", selectProperties, qFilter.toArray());
    }


    
    /**
     * 批量查询分解过程
     * @param pids 分解数据pid
     * @return 根据条件查询的分解过程
     */
    public DynamicObjectCollection queryDecLogsByPids(Set<Long> pids) {
        // An empty pid set returns an empty collection at once, so no query is issued with an
        // empty "in" list.
        if (pids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter qFilter = new QFilter("pid", "in", pids);
        String selectProperties = "id,task,pid";
        return QueryServiceHelper.query("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    
    /**
     * Returns the child log entries of one log node, selected by their parent id.
     */
    public DynamicObject[] queryDecLogsByParent(long parent) {
        QFilter qFilter = new QFilter("parent", "=", parent);
        String selectProperties = "id,task,pid,parent,value,srcdimensionjson,decdimensionjson,status,issueflag,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    public DynamicObject[] queryDecLogsByIds(Set<Long> idList){
        QFilter qFilter = new QFilter("id","in",idList);
        String selectProperties = "id,task,pid,parent,value,srcdimensionjson,decdimensionjson, status, issueflag,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log",selectProperties,qFilter.toArray());
    }

    
    /**
     * Selects the log entries of one task at the previous decomposition level that are issued
     * (issueflag "1") and have a non-zero value. With no previous dimension the marker "0" is
     * used, e.g. previousDecDimen null gives the filter dimension = "0".
     */
    public DynamicObject[] queryDecLogsByTaskAndDim(long taskId, DecDimension previousDecDimen) {
        String previousDimNumber = "0";
        if (previousDecDimen != null) {
            previousDimNumber = previousDecDimen.getDimNumber();
        }
        QFilter qFilter = new QFilter("dimension", "=", previousDimNumber);
        qFilter.and(new QFilter("task", "=", taskId));
        qFilter.and(new QFilter("value", "!=", BigDecimal.ZERO));
        qFilter.and(new QFilter("issueflag", "=", "1"));
        String selectProperties = "id,task,pid,parent,value,target,srcdimensionjson,status,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    
    public DynamicObject[] queryTaskBySchemeId(long schemeId) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        return BusinessDataServiceHelper.load("eb_decompose_task", "id,status,modifier,modifydate", qFilter.toArray());
    }

    
    /**
     * Same selection as queryTaskBySchemeId, narrowed to tasks whose status is in statusList.
     */
    public DynamicObject[] queryTaskBySchemeIdAndStatusList(long schemeId, List<Integer> statusList) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        qFilter.and(new QFilter("status", "in", statusList));
        return BusinessDataServiceHelper.load("eb_decompose_task", "id,status,modifier,modifydate", qFilter.toArray());
    }

    
    /**
     * Answers the same question as queryTaskBySchemeIdAndStatusList with an existence check,
     * without loading any rows.
     */
    public boolean existsTaskByStatus(long schemeId, List<Integer> statusList) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        qFilter.and(new QFilter("status", "in", statusList));
        return QueryServiceHelper.exists("eb_decompose_task", qFilter.toArray());
    }

    
    /**
     * Reads the scheme through the cache, sets its status number and saves it; when no scheme has
     * that id nothing is written.
     */
    public void updateSchemeStatus(long schemeId, DecomposeSchemeStatus effStatus) {
        QFilter qFilter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("eb_decompose_scheme", "id,status", qFilter.toArray());
        if (scheme != null) {
            scheme.set("status", effStatus.getNumber());
            SaveServiceHelper.save(new DynamicObject[]{scheme});
        }
    }

    
    /**
     * Returns per-member totals for a value spread across dimNumber's subtree. A zero value
     * returns an empty map before any work. Otherwise avgCells spreads the value over detail
     * cells, the dimension's position in the dataset's dimension list is found, and
     * putMemberValueMap sums those cells upward from the member named in memberMap.
     */
    public Map<String, BigDecimal> portionCells(IModelCacheHelper modelCache, BigDecimal portionValue, Map<String, String> memberMap, String dimNumber, Long viewId) {
        Map<String, BigDecimal> memberValueMap = new HashMap<>(16);
        if (BigDecimal.ZERO.compareTo(portionValue) == 0) {
            return memberValueMap;
        }
        Long datasetId = DecDimensionUtil.getDatasetId(modelCache, memberMap);
        BgNumberCell numberCell = new BgNumberCell(datasetId, memberMap, portionValue);
        List<IKDCell> cells = dataDecomposeService.avgCells(modelCache, numberCell, false);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // The position stays 0 when dimNumber is not in the dataset's dimension list, so cells
        // would then be matched on the first dimension's coordinate.
        int index = 0;
        for (int i = 0; i < dimensionList.size(); i++) {
            if (dimNumber.equals(dimensionList.get(i).getNumber())) {
                index = i;
                break;
            }
        }
        // The start node is the member memberMap names for dimNumber under viewId; only its
        // descendants get entries, never the node itself.
        Member member = modelCache.getMember(dimNumber, viewId, memberMap.get(dimNumber));
        putMemberValueMap(modelCache, member, memberValueMap, cells, index);
        return memberValueMap;
    }

    /**
     * Walks the tree depth first. For each direct child it adds up every cell whose coordinate at
     * index equals one of the child's detail (leaf) members, or the child itself when it is a
     * leaf, and then recurses into that child. Example: child B with leaves B1 holding 30 and B2
     * holding 20 gives B=50, then B1=30 and B2=20.
     */
    private void putMemberValueMap(IModelCacheHelper modelCache, Member member, Map<String, BigDecimal> memberValueMap, List<IKDCell> cells, int index) {
        List<Member> childMembers = modelCache.getDirect(member);
        for (Member childMember : childMembers) {
            String memberNumber = childMember.getNumber();
            // Seeding zero keeps children with no matching cell in the result and guarantees
            // oldValue below is never null.
            memberValueMap.put(memberNumber, BigDecimal.ZERO);
            List<Member> detailChildren = new LinkedList<>();
            if (childMember.isLeaf()) {
                detailChildren.add(childMember);
            } else {
                detailChildren = modelCache.getDetailChildren(childMember);
            }
            for (Member detail : detailChildren) {
                for (IKDCell cell : cells) {
                    String[] number = cell.getMeta().getNumber();
                    if (detail.getNumber().equals(number[index])) {
                        BigDecimal oldValue = memberValueMap.get(memberNumber);
                        memberValueMap.put(memberNumber, oldValue.add(cell.getValue().getDecimal()));
                    }
                }
            }
            putMemberValueMap(modelCache, childMember, memberValueMap, cells, index);
        }
    }

    
    /**
     * Returns the cell's decimal value, or zero when no cell comes back or a KDBizException is
     * thrown; a real zero and a failed read therefore look the same. Other exceptions are not
     * caught.
     */
    public BigDecimal getValueFromOlap(Map<String, String> memberMap, IModelCacheHelper modelCacheContext) {
        try {
            IKDCell ikdCell = dataDecomposeService.queryCell(DecDimensionUtil.getDatasetId(modelCacheContext, memberMap), memberMap, modelCacheContext);
            if (ikdCell != null) {
                return ikdCell.getValue().getDecimal();
            }
            return BigDecimal.ZERO;
        } catch (KDBizException e) {
            return BigDecimal.ZERO;
        }
    }

    
    /**
     * Parses a JSON object string into a raw HashMap; the Map<String, String> result type is not
     * checked, so values are taken to be strings.
     */
    public Map<String, String> stringtoMap(String str) {
        return JSON.parseObject(str, HashMap.class);
    }

    
    public String getDimNameByDimNumber(IModelCacheHelper modelCacheContext, String dimNumber) {
        Dimension dimension = modelCacheContext.getDimension(dimNumber);
        return dimension == null ? "" : dimension.getName();
    }

    
    public String getMemberName(Member member) {
        return member == null ? "" : member.getName();
    }

    /**
     * A missing member yields id 0, matching getMemberName's empty-string fallback.
     */
    private long getMemberId(Member member) {
        return member == null ? 0 : member.getId();
    }

    
    /**
     * Looks the member up with view id 0L, the same lookup getMemberIdFromJson uses.
     */
    public String getMemberNameFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber) {
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, 0L);
        return getMemberName(member);
    }

    
    public Long getMemberIdFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber) {
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, 0L);
        return getMemberId(member);
    }

    
    /**
     * The member number is whatever the map holds for dimenNumber; the lookup is delegated to the
     * model cache with the given view.
     */
    public Member getMemberFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber, Long viewId) {
        String memberNumber = srcdimensionMap.get(dimenNumber);
        return modelCacheContext.getMember(dimenNumber, viewId, memberNumber);
    }


    
    /**
     * Joins dimension names in list order with a full-width comma and no trailing separator; an
     * unknown dimension adds an empty name but keeps its separator. Example: two dimensions named
     * A and B give "A，B".
     */
    public String getDecdimensionStr(IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions) {
        StringBuilder decdimensionStr = new StringBuilder();
        for (int i = 0; i < decDimensions.size(); i++) {
            DecDimension decDimension = decDimensions.get(i);
            String dimNumber = decDimension.getDimNumber();
            String dimName = getDimNameByDimNumber(modelCacheContext, dimNumber);
            decdimensionStr.append(dimName);
            if (i != decDimensions.size() - 1) {
                decdimensionStr.append("，");
            }
        }
        return decdimensionStr.toString();
    }

    /**
     * Resolves the member from the JSON coordinate map through the model cache without a view id
     * and returns its aggregation type.
     */
    public String getAggType(String srcdimensionjson , String dimNumber,IModelCacheHelper modelCacheContext) {
        Map<String, String> memberMap = stringtoMap(srcdimensionjson);
        String memberNumber = memberMap.get(dimNumber);
        Member member = modelCacheContext.getMember(dimNumber,memberNumber);
        return member.getAggType();
    }

    
    /**
     * WAIT and any unrecognised status share grey; only START (blue) and DONE (green) differ.
     */
    private String selectColor(String statusStr) {
        String color;
        if (TaskStatus.WAIT.getText().equals(statusStr)) {
            color = "#666666";
        } else if (TaskStatus.START.getText().equals(statusStr)) {
            color = "#55A0F5";
        } else if (TaskStatus.DONE.getText().equals(statusStr)) {
            color = "#26B175";
        } else {
            color = "#666666";
        }
        return color;
    }

    
    /**
     * Adds one style per row, with the row index taken from the position in the collection, so the
     * collection must be in the grid's row order for colours to land on the right rows.
     */
    public void setEntryGridColor(DynamicObjectCollection dynamicObjects, EntryGrid entryGrid,String fieldKey) {
        List<CellStyle> cellStyles = new ArrayList<>(dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            CellStyle cellStyle = new CellStyle();
            String status = dynamicObject.getString(fieldKey);
            String color = selectColor(status);
            cellStyle.setForeColor(color);
            cellStyle.setRow(i);
            cellStyle.setFieldKey(fieldKey);
            cellStyles.add(cellStyle);
        }
        entryGrid.setCellStyle(cellStyles);
    }

    
    /**
     * True only when the metric's data type is in AdjustServiceHelper's allowed set and the member
     * has aggregation.
     */
    public boolean metricIsCurrencyOrUnCurrencyAndHasAgg(Member metricMember) {
        return AdjustServiceHelper.ALLOW_ADJUST_METRIC_TYPE.contains(metricMember.getDatatype()) && metricMember.hasAgg();
    }

    /**
     * Copies the input and turns it into the same coordinates for last year's actuals.
     * BudgetPeriod moves back one year when present, and DataType, Version and ChangeType are
     * overwritten with the actual-data members. The caller's map is not changed, and a null or
     * empty input gives a new empty map.
     */
    public Map<String,String> getLastMember(Map<String,String> lastMemberMap){
        if(!CollectionUtils.isEmpty(lastMemberMap)){
            Map<String, String> hashMap = new HashMap(lastMemberMap);
            String budgetPeriod = hashMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if(StringUtils.isNotEmpty(budgetPeriod)){
                String lastBudgetPeriod = getLastBudgetPeriod(budgetPeriod);
                hashMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),lastBudgetPeriod);
            }
            hashMap.put(SysDimensionEnum.DataType.getNumber(),"Actual");
            hashMap.put(SysDimensionEnum.Version.getNumber(),"ACTUAL");
            hashMap.put(SysDimensionEnum.ChangeType.getNumber(),"EBChanges");
            return hashMap;
        }
        return new HashMap<>(16);

    }
    /**
     * Expects "FY" followed by a year and an optional ".suffix". Examples: "FY2024" gives
     * "FY2023", and "FY2024.Q1" gives "FY2023.Q1". Text after a second dot is dropped.
     */
    public String getLastBudgetPeriod(String budgetPeriod){
        String[] split = budgetPeriod.split("FY");
        StringBuilder lastBudgetPeriod = new StringBuilder("FY");
        String fy = split[1];
        if(fy.contains(SPLIT)){
            // Dot is escaped because split takes a regex; only the year part and the first suffix
            // part are used.
            String[] split1 = fy.split("\\.");
            String yearStr = split1[0];
            int year = Integer.parseInt(yearStr);
            year--;
            lastBudgetPeriod.append(year).append(".").append(split1[1]);
        }else{
            int year = Integer.parseInt(fy);
            year--;
            lastBudgetPeriod.append(year);
        }
        return lastBudgetPeriod.toString();

    }
    //根据聚合运算符，返回计算结果
    public BigDecimal getNewAmountByAggoprt(String tabAggoprt,BigDecimal newData,BigDecimal value){
        // No operator returns newData unchanged, while a sign matching no AggOprtEnum falls
        // through and returns zero.
        if(StringUtils.isEmpty(tabAggoprt)){
            return newData;
        }
        BigDecimal bigDecimal = BigDecimal.ZERO;
        // Matches the operator by its sign string and takes the first enum constant that carries
        // it.
        Optional<AggOprtEnum> aggOprtEnumOptional = Arrays.stream(AggOprtEnum.values()).filter(aggOprtEnum1 -> aggOprtEnum1.getSign().equals(tabAggoprt)).findFirst();
        if(aggOprtEnumOptional.isPresent()) {
            AggOprtEnum aggOprtEnum = aggOprtEnumOptional.get();
            switch (aggOprtEnum) {
                case ADD:
                    bigDecimal = newData.add(value);
                    break;
                case SUBSTRACT:
                    bigDecimal = newData.subtract(value);
                    break;
                case MULTI:
                    bigDecimal = newData.multiply(value);
                    break;
                case DIVIDE:
                    // Division keeps six decimals, rounding half up, e.g. 10 / 3 gives 3.333333; a
                    // zero divisor throws ArithmeticException.
                    bigDecimal = newData.divide(value, 6, RoundingMode.HALF_UP);
                    break;
                case SKIP:
                    bigDecimal = newData;
                    break;
                default:
                    break;
            }
        }
        return bigDecimal;
    }
    /**
     * Headers go into a LinkedHashMap whose insertion order is the column order. It runs: the
     * three code columns, then the decomposition dimension (which also sets the sheet title), then
     * the other dimensions, then the value columns for ADJUST or TARGET schemes, then pid and id.
     * Other scheme types get no value columns.
     */
    public ImportEntity prepareTemplateData(IModelCacheHelper modelCache, String schemeType, List<DecDimension> dimensionList, String dimNumber, String agent) {
        ImportEntity importData = new ImportEntity();
        importData.setSheetName("sheet0");
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        String noEditTip = ResManager.loadKDString("勿改","DecomposeTaskPlugin_38", "epm-eb-formplugin");
        String nokyNumberTip = ResManager.loadKDString("只能填数字","DecomposeTaskPlugin_48", "epm-eb-formplugin");
        headerMap.put("grandParentNumber", new Header(ResManager.loadKDString("上上级编码","DecomposeTaskPlugin_39", "epm-eb-formplugin"), noEditTip));
        headerMap.put("parentNumber", new Header(ResManager.loadKDString("上级编码","DecomposeTaskPlugin_40", "epm-eb-formplugin"), noEditTip));
        headerMap.put("number", new Header(ResManager.loadKDString("编码","DecomposeTaskPlugin_41", "epm-eb-formplugin"), noEditTip));
        for (DecDimension decDimension : dimensionList) {
            if (StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                String name = modelCache.getDimension(dimNumber).getName();
                importData.setSheetTitle(ResManager.loadResFormat("分解维度：%1","DecomposeTaskPlugin_37", "epm-eb-formplugin", name));
                headerMap.put(dimNumber, new Header(name, noEditTip));
                break;
            }
        }
        // Skips the decomposition dimension already placed first, so each remaining dimension
        // follows it in list order.
        for (DecDimension decDimension : dimensionList) {
            if (!StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                headerMap.put(decDimension.getDimNumber(), new Header(modelCache.getDimension(decDimension.getDimNumber()).getName(), noEditTip));
            }
        }
        if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
            headerMap.put("pendingtrial", new Header(ResManager.loadKDString("分解前值","DecomposeTaskPlugin_42", "epm-eb-formplugin"), noEditTip));
            headerMap.put("value", new Header(ResManager.loadKDString("分解目标值","DecomposeTaskPlugin_43", "epm-eb-formplugin"), noEditTip));
            headerMap.put("change", new Header(ResManager.loadKDString("分解值","DecomposeTaskPlugin_31", "epm-eb-formplugin"), nokyNumberTip));
            headerMap.put("result", new Header(ResManager.loadKDString("分解结果值","DecomposeTaskPlugin_44", "epm-eb-formplugin"), nokyNumberTip));
        } else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
            headerMap.put("value", new Header(ResManager.loadKDString("分解目标值","DecomposeTaskPlugin_43", "epm-eb-formplugin"), noEditTip));
            headerMap.put("change", new Header(ResManager.loadKDString("分解值","DecomposeTaskPlugin_31", "epm-eb-formplugin"), nokyNumberTip));
            headerMap.put("ratio", new Header(ResManager.loadKDString("分解比例","DecomposeTaskPlugin_46", "epm-eb-formplugin"), nokyNumberTip));
        }
        // pid and id must remain the last two headers, because exportData hides the final two
        // columns by position.
        headerMap.put("pid", new Header("pid", ""));
        headerMap.put("id", new Header("id", ""));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到标题行查看字段要求，引入时分解数据以分解值列为准, 本表为元表。","DecomposeTaskPlugin_47", "epm-eb-formplugin"));
        return importData;
    }

    /**
     * Writes one row per data map from row index 3, one cell per header in header order, then
     * protects the sheet and returns the saved file's URL. Locked cells, the default style, cannot
     * be edited once protected, so only the change, ratio and result cells stay editable.
     */
    public String exportData(ImportEntity importEntity, List<Map<String, Object>> dataList) {
        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
        XSSFWorkbook xssfWorkbook = fileImportUtils.createImportTemplate();
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        sheet.protectSheet("decompose");

        int rowNum = 3;
        for (Map<String, Object> data : dataList) {
            Row row = fileImportUtils.getRow(sheet, rowNum++);
            int columnIndex = 0;
            for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
                Cell cell = fileImportUtils.getCell(row, columnIndex++);
                if (headerEntry.getKey().equals("change") || headerEntry.getKey().equals("ratio") || headerEntry.getKey().equals("result")) {
                    // A fresh unlocked style replaces any style the template set on that cell and
                    // is created for each editable cell written.
                    XSSFCellStyle style = xssfWorkbook.createCellStyle();
                    style.setLocked(false);
                    cell.setCellStyle(style);
                }
                // Data keys must match header keys; a missing or null value leaves the cell empty,
                // though editable columns stay unlocked.
                Object value = data.get(headerEntry.getKey());
                if (value != null) {
                    fileImportUtils.setCellObjValue(cell, value);
                }
            }
        }
        // Hides the last two columns, which are pid and id in the order prepareTemplateData
        // builds.
        sheet.setColumnHidden(sheetHeaderMap.size() - 2, true);
        sheet.setColumnHidden(sheetHeaderMap.size() - 1, true);
        return fileImportUtils.saveFileAsUrl(xssfWorkbook, ResManager.loadKDString("目标分解", "DecomposeTaskPlugin_52", "epm-eb-formplugin"));
    }
}
