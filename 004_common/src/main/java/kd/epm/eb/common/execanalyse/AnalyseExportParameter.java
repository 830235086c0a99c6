/*
 * Carries what one analysis export needs: the query parameter, scheme name and dimensions, period
 * range and row show type. It also holds running export state, such as the current row index, tip
 * messages, row limits, completion percent and a stop flag. It is built either from its parts or
 * from a flat map, and toMapValues writes exactly the keys the map constructor reads, so the two
 * must change together. Only that subset survives the map round trip; an instance rebuilt from a
 * map starts with default progress fields, empty detail and first-row maps, and no main dimension
 * key or replace list.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.utils.convert.Convert;

public class AnalyseExportParameter {

    /**
     * 查询参数
     */
    private AnalyseQueryParameter queryParameter;

    /**
     * 方案名称
     */
    private String schemeName;

    /**
     * 方案维度
     */
    private SchemeDimension schemeDimension;

    /**
     * 查询期间范围
     */
    private Map<String, String> periodRange;

    /**
     * 主维度关键字，默认取第一个行维度
     */
    private String mainDimKey;

    /**
     * 需要查询明细的成员映射
     */
    private Map<String, List<String>> detailMemberMap = new HashMap<>(16);

    /**
     * 行维度的显示模式
     */
    private MemberShowType showType;

    /**
     * 列编码和序号的映射
     */
    private Map<String, Integer> dataColMapping = new HashMap<>(16);

    /**
     * 针对第一行成员汇总的序号
     */
    private Map<String, Integer> firstRowMemberSum = new HashMap<>(16);

    /**
     * 行序号
     */
    private int rowIndex = 5;

    /**
     * 需要单独查询替换显示的成员
     */
    private List<String> toReplaceQueryMembers;

    /**
     * 第一行成员映射
     */
    private Map<String, List<String>> firstRowMemberMap = new HashMap<>(16);

    /**
     * 是否超过数量限制
     */
    private boolean isOverLimit = false;

    /**
     * 提示信息
     */
    private List<String> tipMessages = new ArrayList<>(16);

    /**
     * 最大导出行数
     */
    private int maxExportRow = 500000;

    /**
     * 导出数据完成百分比
     */
    private int exportTaskPercent = 0;

    /**
     * 数据总行数
     */
    private int allRowCount = 0;

    /**
     * 停止导出
     */
    private boolean isStop = false;

    /**
     * 单窗口最大行数
     */
    private int maxWindowRow = 1000;

    /**
     * 选中导出
     */
    private boolean isSelExport = false;

    /**
     * 选中导出传入数据
     */
    private List<Object[]> selExportData = new ArrayList<>(10);

    /**
     * 显示总计
     */
    private boolean showTotal = false;


    /**
     * The selection-export flag, its data and showTotal stay at their defaults of false, an empty
     * list and false.
     */
    public AnalyseExportParameter(AnalyseQueryParameter queryParameter, SchemeDimension schemeDimension,
                                  Map<String, String> periodRange, MemberShowType showType, String schemeName) {
        this.queryParameter = queryParameter;
        this.schemeDimension = schemeDimension;
        this.periodRange = periodRange;
        this.showType = showType;
        this.schemeName = schemeName;
    }

    /**
     * Reverses toMapValues key by key. Every key read with toString() must be present, or a
     * NullPointerException is thrown. isSelExport and needShowTotal instead go through
     * Convert.toBool with false passed as the default. schemeDimension and selExportData come back
     * from Base64 text, and periodRange is parsed from JSON into a HashMap.
     */
    public AnalyseExportParameter(Map<String, Object> mapValues) {
        this.queryParameter = new AnalyseQueryParameter(mapValues);
        this.schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(mapValues.get("schemeDimension").toString());
        this.schemeName = mapValues.get("schemeName").toString();
        // showType travels as its value string and is turned back into the enum through
        // getEnumByValue.
        this.showType = MemberShowType.getEnumByValue(mapValues.get("showType").toString());
        this.periodRange = (Map<String, String>) SerializationUtils.fromJsonString(mapValues.get("periodRange").toString(), HashMap.class);
        this.isSelExport = Convert.toBool(mapValues.get("isSelExport"), false);
        this.selExportData = (List<Object[]>) SerializationUtils.deSerializeFromBase64(mapValues.get("selExportData").toString());
        // The map key is needShowTotal although the field is showTotal, and toMapValues writes the
        // same key.
        this.showTotal = Convert.toBool(mapValues.get("needShowTotal"), false);
    }

    public Map<String, Object> toMapValues() {
        // Starts from the query parameter's own map, so the export keys are put beside the query
        // keys and would overwrite a query key with the same name. Both queryParameter and
        // showType must be non-null here.
        Map<String, Object> mapValues = queryParameter.toMapValues();
        mapValues.put("schemeDimension", SerializationUtils.serializeToBase64(schemeDimension));
        mapValues.put("schemeName", schemeName);
        mapValues.put("showType", showType.getValue());
        mapValues.put("periodRange", SerializationUtils.toJsonString(periodRange));
        mapValues.put("isSelExport", isSelExport);
        // selExportData is written even when isSelExport is false, because the map constructor
        // reads this key unconditionally.
        mapValues.put("selExportData", SerializationUtils.serializeToBase64(selExportData));
        mapValues.put("needShowTotal", showTotal);
        return mapValues;
    }

    public AnalyseQueryParameter getQueryParameter() {
        return queryParameter;
    }

    public void setQueryParameter(AnalyseQueryParameter queryParameter) {
        this.queryParameter = queryParameter;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public SchemeDimension getSchemeDimension() {
        return schemeDimension;
    }

    public void setSchemeDimension(SchemeDimension schemeDimension) {
        this.schemeDimension = schemeDimension;
    }

    public Map<String, String> getPeriodRange() {
        return periodRange;
    }

    public void setPeriodRange(Map<String, String> periodRange) {
        this.periodRange = periodRange;
    }

    public String getMainDimKey() {
        // Derived lazily from the first row dimension key of the query, then cached. Later changes
        // to the query parameter are therefore not picked up, while setMainDimKey(null) makes the
        // next call derive it again.
        if (this.mainDimKey == null) {
            this.mainDimKey = queryParameter.getRowDimKeys().get(0);
        }
        return mainDimKey;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }

    public Map<String, List<String>> getDetailMemberMap() {
        return detailMemberMap;
    }

    public void setDetailMemberMap(Map<String, List<String>> detailMemberMap) {
        this.detailMemberMap = detailMemberMap;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public void setShowType(MemberShowType showType) {
        this.showType = showType;
    }

    public Map<String, Integer> getDataColMapping() {
        return dataColMapping;
    }

    public void setDataColMapping(Map<String, Integer> dataColMapping) {
        this.dataColMapping = dataColMapping;
    }

    public Map<String, Integer> getFirstRowMemberSum() {
        return firstRowMemberSum;
    }

    public void setFirstRowMemberSum(Map<String, Integer> firstRowMemberSum) {
        this.firstRowMemberSum = firstRowMemberSum;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * rowIndex starts at 5, not 0, and only changes through setRowIndex or increaseRowIndex, one
     * step per call. It is not carried through toMapValues.
     */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void increaseRowIndex() {
        this.rowIndex++;
    }

    public List<String> getToReplaceQueryMembers() {
        return toReplaceQueryMembers;
    }

    public void setToReplaceQueryMembers(List<String> toReplaceQueryMembers) {
        this.toReplaceQueryMembers = toReplaceQueryMembers;
    }

    public Map<String, List<String>> getFirstRowMemberMap() {
        return firstRowMemberMap;
    }

    public void setFirstRowMemberMap(Map<String, List<String>> firstRowMemberMap) {
        this.firstRowMemberMap = firstRowMemberMap;
    }

    public boolean isOverLimit() {
        return isOverLimit;
    }

    public void setOverLimit(boolean overLimit) {
        isOverLimit = overLimit;
    }

    public List<String> getTipMessages() {
        return tipMessages;
    }

    /**
     * Replaces the list that addTipMessage appends to, so passing null makes a later addTipMessage
     * throw a NullPointerException.
     */
    public void setTipMessages(List<String> tipMessages) {
        this.tipMessages = tipMessages;
    }

    public void addTipMessage(String tipMessage) {
        this.tipMessages.add(tipMessage);
    }

    /**
     * The defaults of 500000 export rows and 1000 rows per window apply to every instance,
     * including one rebuilt from a map, until a setter changes them. Nothing in this class checks
     * a row count against them.
     */
    public int getMaxExportRow() {
        return maxExportRow;
    }

    public void setMaxExportRow(int maxExportRow) {
        this.maxExportRow = maxExportRow;
    }

    public int getExportTaskPercent() {
        return exportTaskPercent;
    }

    /**
     * No range is enforced; the percent is stored as given.
     */
    public void setExportTaskPercent(int exportTaskPercent) {
        this.exportTaskPercent = exportTaskPercent;
    }

    public int getAllRowCount() {
        return allRowCount;
    }

    public void setAllRowCount(int allRowCount) {
        this.allRowCount = allRowCount;
    }

    public boolean isStop() {
        return isStop;
    }

    /**
     * Only stores the flag; within this class nothing but isStop reads it.
     */
    public void setStop(boolean stop) {
        isStop = stop;
    }

    public int getMaxWindowRow() {
        return maxWindowRow;
    }

    public void setMaxWindowRow(int maxWindowRow) {
        this.maxWindowRow = maxWindowRow;
    }

    public boolean isSelExport() {
        return isSelExport;
    }

    /**
     * The flag and selExportData are set independently, so setting the flag neither clears nor
     * checks the data.
     */
    public void setSelExport(boolean selExport) {
        isSelExport = selExport;
    }

    public List<Object[]> getSelExportData() {
        return selExportData;
    }

    public void setSelExportData(List<Object[]> selExportData) {
        this.selExportData = selExportData;
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

}
