/*
 * Describes one row or column insert or delete request on a spreadsheet. It is built either from
 * explicit arguments or from posted spread data, whose "method" and "data" parameters are decoded
 * into an operation kind, an action name and a method enum. Single index lists are kept in
 * descending order. Batch requests are held as position and size pairs that iterate in ascending
 * position order.
 */
package kd.epm.eb.budget.formplugin.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.ebSpread.domain.view.event.EventConstant.ActionName;

public class AskExcuteInfo {
    /**
     *0 表示行
     *1 表示列
     */
    private int operation=-1;
    private RowColExcuteEnum excutemethod;//操作的方法
    private ActionName actionname;
    /**
     * Starts as an empty list, so the getter returns null only if a caller sets null.
     */
    private List<Integer> operationdata=new ArrayList<>(1);
    private BatchOperationList batchOperationData = new BatchOperationList();
    private boolean isCon=false;
    private boolean isCheck=true;


    public AskExcuteInfo(){

    }
    /**
     * Sorts the caller's own list in place into descending order and keeps that same list, so the
     * caller sees the reordering; actionname stays null with this constructor.
     */
    public AskExcuteInfo(int operation,RowColExcuteEnum method,List<Integer> operationdata) {
        this.operation = operation;
        this.excutemethod = method;
        operationdata.sort(compare());
        this.operationdata = operationdata;
    }

    /**
     * The batch list is stored as given and not sorted here; its ordering happens each time it is
     * iterated.
     */
    public AskExcuteInfo(int operation,RowColExcuteEnum method,BatchOperationList batchOperationData) {
        this.operation = operation;
        this.excutemethod = method;
        this.batchOperationData = batchOperationData;
    }

    public AskExcuteInfo(SpreadPostDataInfo data){
        cacheInfo(data);
    }

    private void cacheInfo(SpreadPostDataInfo data) {

        LinkedHashMap<String,Object> e= data.getInvokeParams();
        List<Integer> val=(List<Integer>)e.get("data");
        // Descending sort, e.g. posted data [2, 7, 5] becomes [7, 5, 2]; the posted list itself is
        // reordered and kept as operationdata.
        val.sort(compare());

        this.operationdata =val;

        String method=(String)e.get("method");
        // Any method name other than the four cases leaves operation at -1 and both actionname and
        // excutemethod null.
        switch (method){
            // Column methods set operation to 1 and row methods set it to 0, matching the field's
            // comment.
            case "deleteCol":this.operation=1;
                this.actionname = ActionName.REMOVE_COL;
                this.excutemethod = RowColExcuteEnum.DELETECOL; break;
            case "insertCol":this.operation=1;
                this.actionname = ActionName.ADD_COL;
                this.excutemethod = RowColExcuteEnum.INSERTCOL; break;
            case "deleteRow":this.operation=0;
                this.actionname = ActionName.REMOVE_ROW;
                this.excutemethod = RowColExcuteEnum.DELETEROW; break;
            case "insertRow":this.operation=0;
                this.actionname = ActionName.ADD_ROW;
                this.excutemethod = RowColExcuteEnum.INSERTROW; break;
            default:
        }

    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }



    public ActionName getActionname() {
        return actionname;
    }

    public void setActionname(ActionName actionname) {
        this.actionname = actionname;
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public BatchOperationList getBatchOperationData() {
        return batchOperationData;
    }

    public void setOperationdata(List<Integer> operationdata) {
        this.operationdata = operationdata;
    }

    public void setBatchOperateData(BatchOperationList batchOperationData) {
        this.batchOperationData = batchOperationData;
    }

    public RowColExcuteEnum getMethod() {
        return excutemethod;
    }

    public void setMethod(RowColExcuteEnum method) {
        this.excutemethod = method;
    }


    /**
     * The reversed comparison gives descending order: compare(3, 8) returns Integer.compare(8, 3)
     * = 1, so 8 sorts before 3.
     */
    private Comparator<Integer> compare(){
        return new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return Integer.compare(y, x);
            }
        };
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }
    public boolean isCheck() {
        return isCheck;
    }

    public void setCon(boolean con) {
        isCon = con;
    }
    public boolean isCon() {
        return isCon;
    }

    public static class BatchOperateInfo {

        private int oprtPosition = -1;
        private int size = 0;

        /**
         * Private, so only code inside AskExcuteInfo can create one, which here is
         * addBatchOperationInfo.
         */
        private BatchOperateInfo(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }

    public static class BatchOperationList implements Iterable<BatchOperateInfo> {

        private List<BatchOperateInfo> batchOperationData;

        public BatchOperationList() {
            batchOperationData = new ArrayList<>();
        }

        @Override
        public Iterator<BatchOperateInfo> iterator() {

            // Sorts the backing list in place by ascending position on every iteration, so entries
            // added as (9, 2) then (3, 1) come out as (3, 1) then (9, 2); equal positions keep
            // insertion order because List.sort is stable.
            batchOperationData.sort(Comparator.comparingInt(BatchOperateInfo::getOprtPosition));
            return batchOperationData.iterator();
        }

        /**
         * Values are not checked, so duplicate positions or negative sizes are kept as given.
         */
        public void addBatchOperationInfo(int oprtPosition, int batchSize) {
            batchOperationData.add(new BatchOperateInfo(oprtPosition, batchSize));
        }

        public boolean isEmpty() {
            return batchOperationData.isEmpty();
        }
    }
}
