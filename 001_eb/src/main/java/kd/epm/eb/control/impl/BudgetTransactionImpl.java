/*
 * Settles or undoes the budget control records written under one request for a set of business
 * IDs, using the control parameter given at construction. rollBack reads the current records for
 * those IDs, keeps the ones in status "2" from this request, groups them by business ID and passes
 * each group to the budget return utility. requestSuccess finds the record tables the IDs are
 * indexed in and sets status "1" on the matching rows in each of them. Both methods return early
 * when the entity number, the ID set or the request ID is missing.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgReturnBudgetUtils;

public class BudgetTransactionImpl {

    private static final Log log = LogFactory.getLog(BudgetTransactionImpl.class);

    /**
     * Both methods cast its calc parameter to CalcBizIdSetParameter, so any other type throws
     * ClassCastException.
     */
    private IControlParameter parameter;

    public BudgetTransactionImpl(IControlParameter parameter){
        this.parameter = parameter;
    }

    /**
     * 回滚
     */
    public void rollBack(){
        CalcBizIdSetParameter calcParameter = (CalcBizIdSetParameter)parameter.getCalcParameter();
        String requestId = calcParameter.getRequestId();
        if(calcParameter.getEntityNumber() == null
                ||calcParameter.getBizIds() == null
                ||calcParameter.getBizIds().isEmpty()
                ||requestId == null){
            return;
        }
        // 最新的所有数据
        List<BgControlRecord> records = BgControlRecordUtils.query(calcParameter.getBizIds());
        // Nothing was written under this request, so there is nothing to return.
        if(records.isEmpty() || records.stream().noneMatch(k-> requestId.equals(k.getRequestId()))){
            return;
        }
        // 本次请求下状态为2的数据
        List<BgControlRecord> recordList = records.stream().filter(k-> requestId.equals(k.getRequestId()) && "2".equals(k.getStatus())).collect(Collectors.toList());

        // 按单据ID分组
        Map<String,List<BgControlRecord>> groupBizIds = recordList.stream().collect(Collectors.groupingBy(AbstractBgControlRecord::getBizId));
        for(Map.Entry<String,List<BgControlRecord>> entrySet:groupBizIds.entrySet()){

            // 过滤出要退还的数据
            if(entrySet.getValue().stream().anyMatch(k->requestId.equals(k.getRequestId()) && "2".equals(k.getStatus()))){
                // Each call gets the entity number, one business ID and only that ID's filtered
                // records.
                BgReturnBudgetUtils.returnBudget(calcParameter.getEntityNumber(), entrySet.getKey(),entrySet.getValue());
            }
        }
    }

    /**
     * 请求成功
     */
    public void requestSuccess(){
        CalcBizIdSetParameter calcParameter = (CalcBizIdSetParameter)parameter.getCalcParameter();
        String requestId = calcParameter.getRequestId();
        if(calcParameter.getEntityNumber() == null
                ||calcParameter.getBizIds() == null
                ||calcParameter.getBizIds().isEmpty()
                ||requestId == null){
            return;
        }
        List<Object[]> updates = new ArrayList<>(16);
        Object[] bizIdParams = calcParameter.getBizIds().toArray();
        // One "?" per business ID, so three IDs give "?,?,?". The same placeholder list is used in
        // both the select and the update.
        String bizIdStr = calcParameter.getBizIds().stream().map(k-> "?").collect(Collectors.joining(","));
        String sql = "select distinct ftable from t_eb_bgcontrolindex where fbizid in (" + bizIdStr + ")";

        try(DataSet ds = DB.queryDataSet("queryIndex", BgBaseConstant.epm,sql,bizIdParams)){
            for(Row row:ds){
                String table = row.getString("ftable");
                if(StringUtils.isEmpty(table)){
                    // A row with an empty table name falls back to the default record table.
                    table = "t_eb_bgcontrolrecord";
                }
                // 参数依次为单据Id与请求Id
                Object[] updateParams = Arrays.copyOf(bizIdParams, bizIdParams.length + 1);
                updateParams[bizIdParams.length] = requestId;
                updates.add(updateParams);
                String updateSql = "update " + table + " set fstatus = '1' where fbizid in (" + bizIdStr + ") and frequestId = ?";
                 excuteSql(updateSql,updates);
            }

        }

    }

    private void excuteSql(String sql,List<Object[]> updates){
        // requiresNew gives the update its own transaction. An exception marks it for rollback and
        // is not rethrown to the caller.
        try(TXHandle tx = TX.requiresNew("updateRecordStatus")){
            try {
                DB.executeBatch(BgBaseConstant.epm,sql,updates);
            }catch (Exception e){
                tx.markRollback();
            }

        }

    }


}
