/*
 * Aggregates and indexes an apply bill's detail rows, which DetailMembBillData holds as Object[]
 * arrays. Dimension and measure values sit at slots given by the template's column index map.
 * Fixed slots hold the row id (0), bill number (2), row data type (3), create time (5) and modify
 * time (7). initDetailDataGroup loads the rows: it rescales currency columns, stores the template
 * and rows on the bill data, and records a RowDataStatus per comma-joined key of member ids, which
 * getRowData later looks up. getData and the row-index queries turn a map of column key to member
 * number into sets of allowed member ids through getDetailChildMemb and matchParent, then keep the
 * rows that matchChildRow accepts.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyBillAggHelper {


    /**
     * Eagerly created shared instance; the class keeps no other state, so all callers use one
     * helper.
     */
    private static final ApplyBillAggHelper instance = new ApplyBillAggHelper();

    public static ApplyBillAggHelper getInstance(){
        return instance;
    }


    /**
     * Builds the lookup key from the member values in dimColumnKeyList order and returns the row
     * at the recorded index, or null when the key has no status. The values must be member ids in
     * the same comma-joined form initDetailDataGroup used when it filled getDetailRowStatus.
     */
    public Object[] getRowData(Map<String, String> members, DetailMembBillData billData, List<String> dimColumnKeyList){
        String rowDimMembIdStr = getRowDimMembIdStr(members, dimColumnKeyList);
        RowDataStatus rowDataStatus = billData.getDetailRowStatus().get(rowDimMembIdStr);
        if (rowDataStatus != null){
            return billData.getAllRowData().get(rowDataStatus.getRowIndex());
        }
        return null;
    }

    /**
     * Joins the id of each non-null member object in key order with commas. A null member is
     * skipped instead of leaving an empty slot, so a row missing one member yields a shorter key;
     * no members at all gives an empty string.
     */
    public String getRowDimMembIdStr(DynamicObject rowObj, List<String> dimColumnKeyList){
        StringBuilder sb = new StringBuilder();
        for (String key : dimColumnKeyList) {
            DynamicObject membObj = rowObj.getDynamicObject(key);
            if (membObj != null) {
                sb.append(membObj.getString("id")).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Same key form, read from a raw row. Each dimension key must exist in columnIndexs, because
     * the int unboxing fails otherwise, and its slot must hold a Long or null; null slots are
     * skipped.
     */
    public String getRowDimMembIdStr(Object[] rowData, List<String> dimColumnKeyList, Map<String, Integer> columnIndexs){
        StringBuilder sb = new StringBuilder();
        for (String key : dimColumnKeyList) {
            int index = columnIndexs.get(key);
            Long membId = (Long) rowData[index];
            if (membId != null) {
                sb.append(membId).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Maps each dimension column key to the member number in that cell of the given entity row;
     * one entry is put per key, so a repeated key just overwrites.
     */
    public Map<String, String> selectRowDimMembNums(ApplyBillEntityData entityData, int rowIndex, List<String> dimColumnKeyList){
        //成员标识,dimNum
        Map<String,String> reuslt = new HashMap<>(dimColumnKeyList.size());
        for (String key: dimColumnKeyList) {
            EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex,key);
            reuslt.put(key ,cellBaseData.getNumber());
        }
        return reuslt;
    }

    /**
     * Unlike the DynamicObject and raw-row overloads, ids are appended even when null. At least
     * one key is required because the trailing comma is removed unconditionally.
     */
    public String getRowDimMembIdStr(ApplyBillEntityData entityData, int rowIndex, List<String> dimColumnKeyList){

        StringBuilder sb = new StringBuilder();
        for (String key : dimColumnKeyList) {
            EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex,key);
            sb.append(cellBaseData.getId()).append(',');
        }
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }


    /**
     * Joins the mapped values in key order; a key absent from members contributes the text null.
     * An empty key list fails on the comma removal, as in the entity overload.
     */
    public String getRowDimMembIdStr(Map<String, String> members, List<String> dimColumnKeyList){
        StringBuilder sb = new StringBuilder();
        for (String key : dimColumnKeyList) {
            sb.append(members.get(key)).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }


    /**
     * 获取维度成员确定的行在指定列的聚合数据
     * @param members 指定的成员
     * @param billData 行信息
     * @param aggColumnKey 聚合列key
     * @param templateConfig 模板配置信息
     * @param needDefaultZero 一列都没数据时是否置 0=true ,否则返回默认值 null
     */
    public Map<String, BigDecimal> getData(Map<String, String> members, DetailMembBillData billData,
                                           Collection<String> aggColumnKey, EntryTemplateConfig templateConfig,
                                           boolean needDefaultZero,Set<Long> matchChildRowIds){

        // Per filtered column key, the set of member ids a row may hold; column keys absent from
        // members impose no condition.
        Map<String, Set<Long>> detailChildMemb = getDetailChildMemb(members,billData);
        List<String> dimColumnKeyList = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Map<String, BigDecimal> data = new HashMap<>();
        // With needDefaultZero, every requested column starts at 0.00, so a column without
        // matching values returns zero instead of being absent.
        if (needDefaultZero){
            for (String key : aggColumnKey) {
                data.put(key, BigDecimal.ZERO.setScale(2));
            }
        }
        // For each model-pulled measure column, collects its data-map dimensions that are not
        // column dimensions. The string form of that set becomes a group key, and columns whose
        // sets print alike share one group.
        Map<String,Set<String>> rowDimNumOnCol = new HashMap<>(16);
        Map<String,String> rowDimNumStrOnCol = new HashMap<>(16);
        Set<String> colDimNums = templateConfig.getColDimNums();
        templateConfig.getEntryColumns().forEach(col->{
            if (col.getIspullfrommodel()){
                ((MeasureColumn)col).getDataMapDimensions().forEach(dataMapDimension->{
                    String dimNum = dataMapDimension.getDimNum();
                    if (StringUtils.isNotEmpty(dimNum) && !colDimNums.contains(dimNum)){
                        rowDimNumOnCol.computeIfAbsent(col.getKey(),key->new HashSet<>(16)).add(dimNum);
                    }
                });
                Set<String> rowDimNums = rowDimNumOnCol.get(col.getKey());
                if (CollectionUtils.isNotEmpty(rowDimNums)) {
                    rowDimNumStrOnCol.put(col.getKey(), rowDimNums.toString());
                }
            }
        });
        // rowDimNums is indexed by the same position as dimColumnKeyList below, so the two lists
        // must be parallel. repeatableRow holds, per group key, the member strings already summed;
        // rowLoadInfo caches the current row's string per group.
        List<String> rowDimNums = templateConfig.getRowDimNums();
        Map<String,Set<String>> repeatableRow = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        Map<String,String> rowLoadInfo = new HashMap<>(16);
        for (Object[] rowData : billData.getAllRowData()) {
            // When matchChildRowIds is given, it collects the id of every matched row (0 for a
            // null id), whether or not that row adds to any sum.
            if (matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData)) {
                if (matchChildRowIds != null){
                    matchChildRowIds.add(getRowId(rowData));
                }
                for (String key : aggColumnKey) {
                    Set<String> rowDimNumsOnCol = rowDimNumOnCol.get(key);
                    if (rowDimNumsOnCol != null){
                        String rowDimNumStr = rowDimNumStrOnCol.get(key);
                        String rowMemberStr = rowLoadInfo.get(rowDimNumStr);
                        // The row string joins the row's ids on every dimension outside the
                        // column's mapped set and is built once per group per row. Example: keys
                        // org, account, project with the column mapped to project; rows (10,20,30)
                        // and (10,20,31) both give "10,20,", so only the first is summed for that
                        // column.
                        if (rowMemberStr == null){
                            sb.setLength(0);
                            for (int index = 0; index < dimColumnKeyList.size(); index++) {
                                String dimNum = rowDimNums.get(index);
                                if (!rowDimNumsOnCol.contains(dimNum)){
                                    sb.append(rowData[columnIndex.get(dimColumnKeyList.get(index))]).append(',');
                                }
                            }
                            rowMemberStr = sb.toString();
                            rowLoadInfo.put(rowDimNumStr,rowMemberStr);
                        }
                        Set<String> rowMembersStrSet = repeatableRow.computeIfAbsent(rowDimNumStr, k -> new HashSet<>(16));
                        // A row whose string an earlier matched row already recorded is skipped
                        // for this column only; its other columns are still summed.
                        if (rowMembersStrSet.contains(rowMemberStr)){
                            continue;
                        }
                    }
                    BigDecimal bigDecimal = data.get(key);
                    if (bigDecimal == null) {
                        bigDecimal = new BigDecimal(0);
                    }
                    // Every aggregated key must be a template column; otherwise the error lists
                    // the key, the index map and all requested keys.
                    if (!columnIndex.containsKey(key)){
                        throw new KDBizException("key:"+key+"index:" + columnIndex.toString() + "aggKeys:" + aggColumnKey.toString());
                    }
                    int valIndex = columnIndex.get(key);
                    // Only BigDecimal cells are added, and the sum is stored only then, so without
                    // the zero default a column whose matched cells are never BigDecimal stays
                    // absent from the result.
                    if (rowData[valIndex] instanceof BigDecimal) {
                        BigDecimal bigDecimal1 = (BigDecimal) rowData[valIndex];
                        if (bigDecimal1 != null){
                            bigDecimal = bigDecimal.add(bigDecimal1);
                        }
                        data.put(key, bigDecimal);
                    }

                }
                // Strings are recorded only after all columns of the row are done. Within one row,
                // several columns of the same group therefore all count, and repeats are detected
                // only across rows.
                if (rowLoadInfo.size() > 0) {
                    rowLoadInfo.forEach((rowDimStr,rowMemberIdStr)->{
                        repeatableRow.computeIfAbsent(rowDimStr, k -> new HashSet<>(16)).add(rowMemberIdStr);
                    });
                    rowLoadInfo.clear();
                }
            }
        }
        return data;
    }
    /**
     * Same aggregation without collecting the ids of matched rows.
     */
    public Map<String, BigDecimal> getData(Map<String, String> members, DetailMembBillData billData,
                                           Collection<String> aggColumnKey, EntryTemplateConfig templateConfig,
                                           boolean needDefaultZero){
        return getData(members,billData,aggColumnKey,templateConfig,needDefaultZero,null);
    }

    /**
     * Defaults to zero-filled results for every requested column.
     */
    public Map<String, BigDecimal> getData(Map<String, String> members, DetailMembBillData billData,
                                           Collection<String> aggColumnKey, EntryTemplateConfig templateConfig){
        return getData(members, billData, aggColumnKey, templateConfig,true);
    }


    /**
     * Returns positions in getAllRowData of rows that pass the member filter and whose slot-3 type
     * EntityRowDataType.isDetailData accepts. Rows with a null type are left out here, whereas
     * isDetailRow treats null as a new detail.
     */
    public List<Integer> getDetailRowDataIndex(Map<String, String> members, List<String> dimColumnKeyList, Map<String, Integer> columnIndex, DetailMembBillData billData){

        Map<String,Set<Long>> detailChildMemb = getDetailChildMemb(members,billData);

        List<Integer> result = new ArrayList<>();
        int index = 0;
        for (Object[] rowData:billData.getAllRowData()) {
            boolean match = matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData);
            String dataType = (String) rowData[3];
            if (match && dataType != null && EntityRowDataType.isDetailData(dataType)) {
                result.add(index);
            }
            index++;
        }

        return result;
    }

    /**
     * Same member filter as getDetailRowDataIndex, but any non-null row type is accepted, so
     * matching rows of non-detail types are included too.
     */
    public List<Integer> getRejectRowModifyRowDataIndex(Map<String, String> members, List<String> dimColumnKeyList, Map<String, Integer> columnIndex, DetailMembBillData billData){
        Map<String,Set<Long>> detailChildMemb = getDetailChildMemb(members,billData);
        List<Integer> result = new ArrayList<>();
        int index = 0;
        for (Object[] rowData:billData.getAllRowData()) {
            boolean match = matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData);
            String dataType = (String) rowData[3];
            if (match && dataType != null) {
                result.add(index);
            }
            index++;
        }
        return result;
    }

    /**
     * A row passes when, for every dimension key that has an id set in detailChildMemb, its slot
     * value is in that set; keys without a set impose no condition. An empty set therefore rejects
     * every row, and an empty key list accepts every row.
     */
    public boolean matchChildRow(List<String> dimColumnKeyList, Map<String, Integer> columnIndex, Map<String, Set<Long>> detailChildMemb, Object[] rowData) {
        boolean match = true;
        for (String dimColumnKey : dimColumnKeyList) {
            Integer index = columnIndex.get(dimColumnKey);
            Set<Long> detailChild = detailChildMemb.get(dimColumnKey);
            if (detailChild != null && !detailChild.contains(rowData[index])) {
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * For each requested column key, gathers the ids of members on the bill's rows for that column
     * whose long number places them at or under the requested number. A key the template does not
     * map to a dimension still gets an empty set, which makes matchChildRow reject every row.
     */
    public Map<String,Set<Long>> getDetailChildMemb(Map<String, String> member, DetailMembBillData billData) {
        Map<String,Set<Long>> result = new HashMap<>(16);
        EntryTemplateConfig templateConfig = billData.getTemplateConfig();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateConfig.getModelId());
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        for (Map.Entry<String, String> membInfo : member.entrySet()) {
            Set<Long> membNums = new HashSet<>();
            if (columnMapDimNum.containsKey(membInfo.getKey())) {
                billData.iteratorMembersOnRow(modelCacheHelper, membInfo.getKey(), memberObj -> {
                    if (memberObj != null && matchParent(memberObj.getLongNumber(),membInfo.getValue())) {
                        membNums.add(memberObj.getId());
                    }
                });
            }
            result.put(membInfo.getKey(),membNums);
        }

        return result;
    }

    /**
     * True when some '!'-separated segment of childLongNum equals parentNum exactly. A mismatch or
     * an over-long segment switches matching off until the next '!'. Example: child "A!A01!A0101"
     * with parent "A01" matches at the second segment; with parent "A0" no segment equals "A0", so
     * the result is false. An empty parentNum or childLongNum gives false.
     */
    public boolean matchParent(String childLongNum, String parentNum){
        int index2 = 0,endLength1 = childLongNum.length()-1,endLength2 = parentNum.length()-1;
        boolean beginMatch = true,match = false;
        for (int index1 = 0,cLength = childLongNum.length(),pLength=parentNum.length(); index1 < cLength && index2 < pLength; index1++) {
            char c1 = childLongNum.charAt(index1);
            if (c1 == '!'){
                beginMatch = true;
                index2 = 0;
                continue;
            }
            if (beginMatch){
                if (parentNum.charAt(index2)==c1){
                    // A full match needs the last parent character to meet the end of the segment,
                    // either the end of the string or a following '!'.
                    if (index2 == endLength2 && (endLength1==index1 || childLongNum.charAt(index1+1)=='!')){
                        match = true;
                        break;
                    }
                    //父级匹配到最后一位，重置开关
                    if ((++index2) >=pLength){
                        beginMatch = false;
                        index2 = 0;
                    }
                }else{
                    beginMatch = false;
                }
            }
        }

        return match;
    }

    /**
     * Resolves each requested number directly in the model cache for the column's dimension and
     * view id, and collects the ids the member's iterate callback reports. A number not found
     * there gives an empty set, which rejects every row in matchChildRow.
     */
    public Map<String,Set<Long>> getDetailChildMemb(Map<String, String> member, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIdMap, EntryTemplateConfig templateConfig) {
        Map<String,Set<Long>> result = new HashMap<>(16);
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        for (Map.Entry<String, String> membInfo : member.entrySet()) {
            String dimNum = columnMapDimNum.get(membInfo.getKey());
            Long viewId = viewIdMap.get(dimNum);
            Member memb = modelCacheHelper.getMember(dimNum, viewId, membInfo.getValue());
            Set<Long> childMembIds = new HashSet<>();
            if (memb != null) {
                memb.iterate(child -> {
                    childMembIds.add(child.getId());
                });
            }
            result.put(membInfo.getKey(),childMembIds);
        }

        return result;
    }

    public void initDetailData(DetailMembBillData billData){
    }

    /**
     * Loads rows into billData. For detail rows, returns a map from the comma-joined ids of the
     * non-tree dimension columns to, per tree dimension column, the set of member ids seen with
     * that combination. rowDatas is filtered and rescaled in place before it is appended to
     * getAllRowData.
     */
    public Map<String, Map<String, Set<Long>>> initDetailDataGroup(DetailMembBillData billData, List<Object[]> rowDatas,
                                                                   IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                                                   BigDecimal unitData, EntryTemplateConfig templateConfig){
        Map<String, String> keyMapDimNum = templateConfig.selectColumnMapDimNum();
        List<String> dimColumnKeys = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        //初始化过滤上下级数据
        Set<String> notTreeDimColumnKeys = new HashSet<>(templateConfig.getNotTreeDimKeys());
        ApplyTemplateUtils.qFlterNoDetailRecord(rowDatas, keyMapDimNum, modelCacheHelper, viewIds, dimColumnKeys, columnIndex);

        // Currency columns are multiplied by unitData before the rows are stored, so later sums
        // see the converted values.
        changeValByUnit(rowDatas,templateConfig.getEntryColumns(),columnIndex,templateConfig.getCurrencyColumnKeys(),unitData);

        billData.setTemplateConfig(templateConfig);
        billData.getAllRowData().addAll(rowDatas);
        Map<String, RowDataStatus> detailRowStatus = billData.getDetailRowStatus();
        //所有明细行明细数据
        Map<String,Map<String,Set<Long>>> detailRowMembIds = new HashMap<>();
        StringBuilder dimMembIdStr = new StringBuilder();
        // rowCount counts from zero over rowDatas; getRowData later uses the recorded value as a
        // position in getAllRowData.
        int rowCount = 0;
        StringBuilder sb = new StringBuilder();
        Map<String,Long> dimsMembIdOnRow = new HashMap<>(16);
        for (Object[] row : rowDatas) {
            // Slot 3 must be non-null here, since equals is called on it; only the NEW_DETAIL and
            // EDIT_DETAIL numbers mark a detail row.
            Object dataType = row[3];
            boolean isDetail = dataType.equals(EntityRowDataType.NEW_DETAIL.getNumber())
                    || dataType.equals(EntityRowDataType.EDIT_DETAIL.getNumber());
            for (String key : dimColumnKeys) {
                Long membId = (Long)row[columnIndex.get(key)];
                // Every dimension id goes into the row key, with null printed as null. For detail
                // rows, non-tree ids also build the group key, and tree ids are held for that
                // group's sets.
                dimMembIdStr.append(membId).append(',');
                if (isDetail){
                    if (notTreeDimColumnKeys.contains(key)){
                        sb.append(membId).append(',');
                    }else {
                        dimsMembIdOnRow.put(key,membId);
                    }
                }
            }
            if (isDetail){
                if (sb.length()>0){
                    sb.deleteCharAt(sb.length()-1);
                }
                // Example: non-tree keys org and currency, tree key account, in key order org,
                // account, currency. Detail rows (1,5,9) and (1,6,9) both land under "1,9" with
                // account set {5, 6}.
                Map<String, Set<Long>> dimsMembIds = detailRowMembIds.computeIfAbsent(sb.toString(), key -> new HashMap<>(16));
                for (Map.Entry<String, Long> entry : dimsMembIdOnRow.entrySet()) {
                    Set<Long> membIds = dimsMembIds.computeIfAbsent(entry.getKey(), key -> new HashSet<>(16));
                    membIds.add(entry.getValue());
                }
                // Buffers are reset after each detail row so its values do not leak into the next
                // row's group.
                dimsMembIdOnRow.clear();
                sb.setLength(0);
            }
            // Trims the trailing comma. With no dimension keys the buffer is empty and this read
            // fails, so at least one key is required.
            if (dimMembIdStr.charAt(dimMembIdStr.length()-1)==','){
                dimMembIdStr.deleteCharAt(dimMembIdStr.length()-1);
            }
            // A later row with the same id key replaces the earlier status.
            detailRowStatus.put(dimMembIdStr.toString(),new RowDataStatus(isDetail,rowCount++,false));
            dimMembIdStr.setLength(0);
        }
        return detailRowMembIds;
    }
    /**
     * Multiplies BigDecimal cells of currency columns by unitData in place. Other values and rows
     * too short to reach the slot are left as is, and no currency keys means no change. Example:
     * 12.50 times 10000 gives 125000.00, since the product's scale is the sum of both scales.
     */
    private void changeValByUnit(List<Object[]> rowVals , List<BaseColumn> columns, Map<String, Integer> columnIndex, Set<String> currencyKeys, BigDecimal unitData) {
        if (currencyKeys == null || currencyKeys.isEmpty()){
            return;
        }
        for (BaseColumn baseColumn : columns) {
            if (currencyKeys.contains(baseColumn.getKey())){
                int index = columnIndex.get(baseColumn.getKey());
                for (Object[] rowVal : rowVals) {
                    if (index > rowVal.length-1){
                        continue;
                    }
                    Object val = rowVal[index];
                    val = changeValByUnit(val, unitData);
                    rowVal[index] = val;
                }
            }
        }
    }

    private Object changeValByUnit(Object oldVal, BigDecimal unit) {
        if (oldVal instanceof BigDecimal){
            oldVal = ((BigDecimal)oldVal).multiply(unit);
        }
        return oldVal;
    }

    /**
     * Reads the type through getRowDataType, so a null type counts as a new detail row.
     */
    public boolean isDetailRow(Object[] rowData){
        String dataType = getInstance().getRowDataType(rowData);
        return EntityRowDataType.isDetailData(dataType);
    }

    public String getRowDataType(Object[] rowVal){
        String dataType = (String)rowVal[3];
        if (dataType == null){
            dataType = EntityRowDataType.NEW_DETAIL.getNumber();
        }
        return dataType;
    }

    /**
     * A null modify time falls back to one second after the epoch, so callers always get a
     * comparable value.
     */
    public Timestamp getModifTime(Object[] rowVal){
        Timestamp modifTime = (Timestamp)rowVal[7];
        if (modifTime == null){
            modifTime = new Timestamp(1000L);
        }
        return modifTime;
    }

    /**
     * The create time is parsed from the slot's text with Timestamp.valueOf, which accepts a
     * Timestamp's own toString form and throws IllegalArgumentException on other formats. Null
     * gets the same one-second fallback as the modify time.
     */
    public Timestamp getCreateTime(Object[] rowVal){
        Object time = (rowVal[5]);
        Timestamp createTime;
        if (time == null) {
            createTime = new Timestamp(1000L);
        }else {
            createTime = Timestamp.valueOf(time.toString());
        }
        return createTime;
    }

    /**
     * A null row id reads as 0.
     */
    public Long getRowId(Object[] rowVal){
        Long rowId = (Long)rowVal[0];
        if (rowId == null){
            rowId = 0L;
        }
        return rowId;
    }

    /**
     * A null bill number reads as the empty string.
     */
    public String getBillNumberOnRow(Object[] rowVal){
        String billNumber = (String)rowVal[2];
        if (billNumber == null){
            billNumber = "";
        }
        return billNumber;
    }



}
