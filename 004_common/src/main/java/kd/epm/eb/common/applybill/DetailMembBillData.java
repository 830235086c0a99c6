/*
 * Holds all entry rows of a bill as Object arrays together with a per-row status map keyed by
 * string, and derives from them a second status map keyed by each row's id in column 0.
 * initRowStatusByRowId must run after allRowData and detailRowStatus are filled and before
 * sourceDataRowStatus is read. iteratorMembersOnRow uses the transient template config, which must
 * be set first, to resolve one dimension column into member objects row by row.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

public class DetailMembBillData implements Serializable {

    private Map<String, RowDataStatus> detailRowStatus = new HashMap<>();


    /**
     * 这个map是为了设置分录详情使用<br/>
     * 通过核对[0]的值来获取对应的行状态<br/>
     * <p>
     *     key值是行数据[0]的行Id
     * </p>
     */
    private transient Map<Long, RowDataStatus> sourceDataRowStatus = new HashMap<>();

    /**
     * 所有分录数据
     */
    private List<Object[]> allRowData = new ArrayList<>();
    public List<Object[]> getAllRowData() {
        return allRowData;
    }
    public Map<String, RowDataStatus> getDetailRowStatus() {
        return detailRowStatus;
    }

    public Map<Long, RowDataStatus> getSourceDataRowStatus() {
        return sourceDataRowStatus;
    }

    /**
     * Rebuilds the id-keyed map from scratch: each status's rowIndex picks a row from allRowData,
     * and that row's first element, cast to Long, becomes the key. For example, a status with
     * rowIndex 2 over a row whose [0] is 1001 is stored under 1001. An index beyond the list
     * throws, and two statuses whose rows share an id leave only the later one.
     */
    public void initRowStatusByRowId(){
        // The field is transient, so after deserialization it is null and is recreated here.
        if(null == sourceDataRowStatus){
            sourceDataRowStatus = new HashMap<>();
        }else{
            sourceDataRowStatus.clear();
        }
        for (Map.Entry<String, RowDataStatus> rowDataEntry : detailRowStatus.entrySet()) {
            RowDataStatus rowDataStatus = rowDataEntry.getValue();
            Object[] rowData = allRowData.get(rowDataStatus.getRowIndex());
            if(null!=rowData){
                // 行Id ==> 行状态
                sourceDataRowStatus.put((Long) rowData[0],rowDataStatus);
            }
        }
    }

    // 该属性可能在某些情况下（如页面加载信息获取时）不可用，需要合理设置保证在后续操作可用
    private transient EntryTemplateConfig templateConfig;

    public EntryTemplateConfig getTemplateConfig() {
        return templateConfig;
    }

    public void setTemplateConfig(EntryTemplateConfig templateConfig) {
        this.templateConfig = templateConfig;
    }

    /**
     * 遍历所有行的指定维度成员列
     * @param modelCacheHelper
     * @param dimColKey 列key
     * @param memberConsumer
     */
    public void iteratorMembersOnRow(IModelCacheHelper modelCacheHelper,String dimColKey, Consumer<Member> memberConsumer){
        // Maps the column key to a dimension number and a column position through templateConfig;
        // if templateConfig is null, as it is after deserialization, this line throws
        // NullPointerException.
        String dimNum = templateConfig.selectColumnMapDimNum().get( dimColKey );
        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber( templateConfig.getDatasetId() , dimNum );
        int rowDimIndex = templateConfig.getColumnIndex().get( dimColKey );
        Member memberObj;
        Long membId;
        for(Object[] rowData : allRowData){
            // 分录的成员维度Id 准备赋值操作
            membId = (Long) rowData[rowDimIndex];
            memberObj = modelCacheHelper.getMember( dimNum , viewId , membId );
            memberConsumer.accept( memberObj );
        }
    }


}
