/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/**
 * Runs an operation on objects or ids of an entity: "save" stores the objects, "delete" removes the
 * ids, "submit" sets the bills' status to B and puts them into their process (WorkflowServiceHelper); other operations (audit, ...) have no
 * host-side effect here and succeed.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntitiesOrIds, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> objs = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object o : dataEntitiesOrIds == null ? new Object[0] : dataEntitiesOrIds) {
            if (o instanceof DynamicObject) {
                objs.add((DynamicObject) o);
                ids.add(((DynamicObject) o).getPkValue());
            } else {
                ids.add(o);
            }
        }
        if ("save".equals(operationKey)) {
            ids.clear();
            for (Object pk : ORM.saveAll(objs.toArray(new DynamicObject[0]))) {
                ids.add(pk);
            }
        } else if ("delete".equals(operationKey)) {
            ORM.deleteByIds(entityName, ids.toArray());
        } else if ("submit".equals(operationKey)) {
            // a bill submitted is in status B (billstatus, else status), as the host's submit sets it, and goes into its
            // process: its approver gets a task
            for (Object pk : ids) {
                DynamicObject bill = ORM.findById(entityName, pk);
                if (bill != null && (bill.containsProperty("billstatus") || bill.containsProperty("status"))) {
                    bill.set(bill.containsProperty("billstatus") ? "billstatus" : "status", "B");
                    ORM.saveAll(new DynamicObject[] {bill});
                }
                kd.bos.servicehelper.workflow.WorkflowServiceHelper.tryTriggerProcess(String.valueOf(pk), operationKey, entityName,
                        option == null ? null : option.getVariables());
            }
        }
        for (Object pk : ids) {
            result.addSuccessPkId(pk);
        }
        result.setBillCount(ids.size());
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntitiesOrIds) {
        return executeOperate(operationKey, entityName, dataEntitiesOrIds, null);
    }
}
