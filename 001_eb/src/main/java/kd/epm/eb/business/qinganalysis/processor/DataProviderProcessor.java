/*
 * Builds Qing analysis data from a model's dimension members. The constructor fixes the column
 * layout once, through buildDataIndex. buildTextFieldCell expands per-dimension member lists into
 * a window of member combinations and emits their text cells. process folds those cells, with the
 * value cells, into fixed-width rows and appends them to one shared QingData. buildQingMeta
 * describes the same columns in the same order. Cell rows are numbered from 1 within a batch,
 * which process relies on when it walks rows 1 to batchRow.
 */
package kd.epm.eb.business.qinganalysis.processor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.ParentChildDimension;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Turns dimension member combinations and data cells into Qing rows. Each text dimension takes
 * three columns (code, parent code, alias), except the budget period with any field type other than "1", which
 * takes only one. Value columns come after all text columns.
 */
public class DataProviderProcessor implements IQingAnalysisDSProcessor {

    private final DsDataModel dataModel;
    private final QingAnalysisDS qingAnalysisDS;
    private final QingData qingData;
    /**
     * Total columns per row, text plus value; every row array built in process has this length.
     */
    private final int colCount;
    /**
     * Index of the first value column; the columns before it are text columns and are never
     * checked for emptiness.
     */
    private final int textColCount;
    private final long modelId;
    private static final String POSTFIX_PARENT = "_parent";
    private static final String POSTFIX_ALIAS="_alias";
    /**
     * Joins a dimension number and a member number into the keys built by cartesianAndPartition,
     * which buildTextFieldCell splits again.
     */
    private static final String SPE_CHAR = "!";

    public DataProviderProcessor(QingAnalysisDS qingAnalysisDS) {
        this.qingAnalysisDS = qingAnalysisDS;
        this.dataModel = qingAnalysisDS.getDataModel();
        this.modelId = qingAnalysisDS.getModelId();
        qingData = new QingData();
        // The layout must exist before any call to process, because process sizes and checks its
        // rows from colCount and textColCount.
        Pair<Integer, Integer> colInfo = buildDataIndex();
        this.textColCount = colInfo.getLeft();
        this.colCount = colInfo.getRight();
    }

    @Override
    public void process(List<DataCell> dataCellList, int batchRow) {
        Map<Integer, Object[]> rowMap = new LinkedHashMap<>(batchRow);
        for (DataCell dataCell : dataCellList) {
            int cellRow = dataCell.getRow();
            int cellCol = dataCell.getCol();
            // Cells are grouped by row number, and a row array is created the first time one of
            // its cells appears. A later cell at the same row and column overwrites an earlier
            // one.
            Object[] row = rowMap.computeIfAbsent(cellRow, k -> new Object[colCount]);
            row[cellCol] = dataCell.getValue();
        }
        // Rows 1 to batchRow that got no cell are still created, so they can be zero-filled or
        // dropped; they go to the end of the insertion order. Rows numbered outside this range are
        // kept as built, without this step.
        for (int index = 1; index <= batchRow; index++) {
            final Object[] row = rowMap.computeIfAbsent(index, k -> new Object[colCount]);
            final boolean isEmptyRow = fillOneRow(row, qingAnalysisDS.getFilterEmpty());
            if (qingAnalysisDS.getFilterEmpty() && isEmptyRow) {
                rowMap.remove(index);
            }
        }
        //多个sheet有多条datacellist,矩阵最大数相加
        if (qingData.getRows() == null) {
            qingData.setRows(new ArrayList<Object[]>(rowMap.values()));
        } else {
            qingData.getRows().addAll(rowMap.values());
        }
    }

    /**
     * Checks only value columns. With filterEmpty, a row is empty when all its value columns are
     * null, and it is left unchanged. Without it, null values become 0 and the row is never
     * reported empty. Example: value columns 4 and 5 holding null and 12 make a kept row under
     * filtering; without filtering, column 4 becomes 0. With filtering on and no value columns,
     * every row counts as empty, so process drops them all.
     */
    private boolean fillOneRow(Object[] row, boolean filterEmpty) {
        boolean isEmptyRow = true;
        if (row != null) {
            for (int i = textColCount; i < colCount; i++) {
                if (filterEmpty) {
                    if (row[i] != null) {
                        isEmptyRow = false;
                    }
                } else {
                    isEmptyRow = false;
                    if (row[i] == null) {
                        row[i] = 0;
                    }
                }
            }
        }
        return isEmptyRow;
    }

    /**
     * 建立字段顺序，手工构建，循环构建，具体方式是按照字段顺序循环展开每个字段的编码、父级编码、别名
     */
    private Pair<Integer, Integer> buildDataIndex() {
        List<DimensionDto> textFields = dataModel.getTextFields();
        List<ValueFieldConfigDto> valueFieldConf = dataModel.getValueFieldConf();
        Map<String, Integer> dataIndex = new HashMap<>(textFields.size() + valueFieldConf.size());
        // Example: text fields D and the budget period with field type "2", plus one value field
        // K, give D→0, D_parent→1, D_alias→2, budget period→3, textColCount 4, K→4 and a total of
        // 5. A repeated key overwrites its map entry while the counter still advances.
        AtomicInteger colIndex = new AtomicInteger(0);
        for (DimensionDto dto : textFields) {
            String dimNumber = dto.getDimNumber();
            dataIndex.put(dimNumber, colIndex.getAndIncrement());
            // Budget period with any field type other than "1" gets only its own column. This must match
            // buildQingMeta and buildTextFieldCell, or values land in the wrong columns.
            if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    || "1".equals(qingAnalysisDS.getBpFieldType())) {
                dataIndex.put(dimNumber + POSTFIX_PARENT, colIndex.getAndIncrement());
                dataIndex.put(dimNumber + POSTFIX_ALIAS, colIndex.getAndIncrement());
            }
        }
        final int _textColCount = colIndex.get();
        for (ValueFieldConfigDto dto : valueFieldConf) {
            dataIndex.put(dto.getKey(), colIndex.getAndIncrement());
        }
        qingData.setDataindex(dataIndex);
        return Pair.of(_textColCount, colIndex.get());
    }

    /**
     * Adds columns in the same order as buildDataIndex, so metadata positions match the data
     * index. Each three-column dimension is also registered as a required parent-child dimension.
     * It links the code field to the hidden parent-code field, is shown by alias and sorts by
     * code. A null dimension name from the model cache becomes an empty string.
     */
    public QingMeta buildQingMeta(String dsName) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QingMeta meta = new QingMeta();
        for (DimensionDto dto : dataModel.getTextFields()) {
            String dimNumber = dto.getDimNumber();
            final Dimension dimension = modelCache.getDimension(dimNumber);
            String dimName = dimension.getName() == null ? "" : dimension.getName();
            Field field = new Field();
            field.setKey(dimNumber);
            // Note that the test here is "not 1", like the index, while the cells write a date
            // value only for "equals 2". Any other type value gets one column here and in the index.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) &&
                    !"1".equals(qingAnalysisDS.getBpFieldType())) {
                // 动态时间，不写编码，直接写名称
                field.setFieldType(QingFieldType.Date.toNumber());
                field.setName(new LocaleString(dimName));
            } else {
                // 非动态时间，写编码，显示名称
                field.setFieldType(QingFieldType.String.toNumber());
                field.setName(
                        new LocaleString(ResManager.loadResFormat(
                                "%1编码", "QingAnalysisDSService_6", "epm-eb-business", dimName)));
            }
            meta.addColumn(field);
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) &&
                    !"1".equals(qingAnalysisDS.getBpFieldType())) {
                // A single-column budget period gets no parent or alias field and no parent-child
                // dimension.
                continue;
            }
            // 父级编码
            Field parentField = new Field();
            parentField.setKey(dimNumber + POSTFIX_PARENT);
            parentField.setName(new LocaleString(dimNumber + POSTFIX_PARENT));
            parentField.setFieldType(QingFieldType.String.toNumber());
            parentField.setHide(true);
            // 别名
            Field aliasField = new Field();
            aliasField.setKey(dimNumber + POSTFIX_ALIAS);
            aliasField.setName(
                    new LocaleString(
                            ResManager.loadResFormat("%1名称", "QingAnalysisDSService_7", "epm-eb-business", dimName)));
            aliasField.setFieldType(QingFieldType.String.toNumber());
            aliasField.setHide(false);
            meta.addColumn(parentField);
            meta.addColumn(aliasField);
            ParentChildDimension pcd = new ParentChildDimension(dimNumber, dimName, field, parentField);
            // 是否必填：必填
            pcd.setNecessary(ParentChildDimension.Necessary.Indispensable);
            pcd.setDefaultDisplayName(aliasField);
            pcd.setSortAccording(field);
            meta.addParentChildDimension(pcd);
        }
        // Value fields become numeric columns keyed by their config key.
        for (ValueFieldConfigDto dto : dataModel.getValueFieldConf()) {
            Field column = new Field();
            column.setKey(dto.getKey());
            column.setFieldType(QingFieldType.Number.toNumber());
            column.setName(new LocaleString(dto.getName()));
            meta.addColumn(column);
        }
        return meta;
    }

    /**
     * Emits text cells for the combinations from startRow up to startRow+limit, numbering rows
     * from 1. Returns the first row's column count with the cells. Columns are numbered by
     * position within a combination, so memberMap's iteration order decides where cells land. They
     * match the data index only when that order follows the text fields. Each row's key and the
     * member numbers used per dimension are also appended, for paging.
     */
    @Override
    public Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> memberMap,
                                                            List<String> pageMemRowKeyList,
                                                            Map<String, Set<String>> pageMemNumberMap, int startRow, int limit) {
        Map<String, Pair<String, String>> memObjMap = new HashMap<>(memberMap.size());
        Map<String, Set<String>> memNumberMap = new HashMap<>(memberMap.size());
        // These sets include every member, even those later skipped for a blank name, and are used
        // only to validate parent codes.
        memberMap.forEach((dimNumber, members) -> {
            Set<String> memNumberSet = members.stream().map(BaseCache::getNumber)
                    .collect(Collectors.toSet());
            memNumberMap.put(dimNumber, memNumberSet);
        });
        List<List<String>> subNumberList = cartesianAndPartition(memberMap, startRow, limit, memObjMap);
        List<DataCell> cellList = new ArrayList<>(subNumberList.size());
        AtomicInteger colCount = new AtomicInteger(0);
        AtomicInteger numberRow = new AtomicInteger(1);
        subNumberList.forEach(list -> {
            AtomicInteger dataCol = new AtomicInteger(0);
            StringBuilder rowKey = new StringBuilder();
            list.forEach(str -> {
                String[] arr = str.split(SPE_CHAR);
                String dimNumber = arr[0];
                String memNumber = arr[1];
                // Type "2" writes the period date as epoch milliseconds. Other budget period types
                // fall to the else branch and write the member number.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) &&
                        "2".equals(qingAnalysisDS.getBpFieldType())) {
                    // 动态时间，写日期值
                    Date date = BgPeriodHelper.periodNumberToDate(memNumber);
                    // 日期为空时写0
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(),
                            date == null ? 0L : date.getTime()));
                } else {
                    // 非动态时间，只写编码
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), memNumber));
                }
                // Only keys that carry a name and parent add two more cells. A single-column
                // budget period has none, so it takes one column instead of three.
                final Pair<String, String> memInfo = memObjMap.get(str);
                if (memInfo != null) {
                    String parentNumber = memInfo.getRight() == null ? "" : memInfo.getRight();
                    // 父级编码，需要校验列表内的成员的父级编码数据是否在列表内存在
                    if (StringUtils.isNotBlank(parentNumber)) {
                        Set<String> memNumberSet = memNumberMap.get(dimNumber);
                        // A parent code not among this dimension's members is written as an empty
                        // string. When the dimension has no number set, the parent code is kept.
                        if (memNumberSet != null && !memNumberSet.contains(parentNumber)) {
                            parentNumber = "";
                        }
                    }
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), parentNumber));
                    cellList.add(new DataCell(numberRow.get(), dataCol.getAndIncrement(), memInfo.getLeft()));
                }
                //填充关键字用于计算分页行号
                Set<String> memList = pageMemNumberMap.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                memList.add(memNumber);
                // Example: a row with members M1 and P3 gets the key "M1!P3!".
                rowKey.append(memNumber).append('!');
            });
            numberRow.incrementAndGet();
            // The count comes from the first row only; with no rows it stays 0.
            if (colCount.get() == 0) {
                colCount.set(dataCol.get());
            }
            pageMemRowKeyList.add(rowKey.toString());
        });
        return Pair.of(colCount.get(), cellList);
    }

    /**
     * Builds one key list per dimension in memberMap's order, takes their Cartesian product and
     * returns the slice from startRow, capped at the product size. Members with blank names are
     * skipped, and so are non-leaf members of a type "2" budget period. If any dimension ends with
     * no keys, the result is empty. Example: 3 and 4 kept members give 12 combinations, so
     * startRow 8 with limit 10 gives rows 8 to 11.
     */
    private List<List<String>> cartesianAndPartition(Map<String, List<Member>> memberMap, int startRow, int limit,
                                                     Map<String, Pair<String, String>> memObjMap) {
        List<List<String>> numberList = new ArrayList<>(memberMap.size());
        memberMap.forEach((dimNumber, memberList) -> {
            List<String> memNumberList = new ArrayList<>(memberList.size());
            memberList.forEach(m -> {
                if (StringUtils.isBlank(m.getName())) {
                    return;
                }
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) &&
                        "2".equals(qingAnalysisDS.getBpFieldType())) {
                    if (!m.isLeaf()) {
                        return;
                    }
                }
                String key = dimNumber + SPE_CHAR + m.getNumber();
                memNumberList.add(key);
                if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) ||
                        "1".equals(qingAnalysisDS.getBpFieldType())) {
                    // Level 2 members are stored with no parent, which later becomes an empty
                    // parent-code cell.
                    String parentNumber = m.getLevel() == 2 ? null : m.getParentNumber();
                    memObjMap.put(key, Pair.of(m.getName(), parentNumber));
                }
            });
            numberList.add(memNumberList);
        });
        List<List<String>> numberCartesianList = Lists.cartesianProduct(numberList);
        int endRow = startRow + limit;
        // A startRow beyond the product size makes subList throw.
        if (endRow > numberCartesianList.size()) {
            endRow = numberCartesianList.size();
        }
        return numberCartesianList.subList(startRow, endRow);
    }

    /**
     * The accumulator shared with process, holding the data index and every row appended so far.
     */
    public QingData getQingData() {
        return qingData;
    }

    @Override
    public Long getQingDsId() {
        return qingAnalysisDS.getId();
    }

    @Override
    public QingAnalysisDS getQingAnalysisDS() {
        return qingAnalysisDS;
    }
}
