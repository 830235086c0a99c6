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
 * ids, "submit" sets the bills' status to B and puts them into their process (WorkflowServiceHelper), "unsubmit" takes them out of
 * it and sets their status back to A; other operations (audit, ...) have no
 * host-side effect here and succeed.
 */
public class OperationServiceHelper {

    /** The host's run of the operation plug-in an entity's metadata names for an operation (`opplugin <operation> <class>`):
     * its events raised around the operation, as the start raises them on its own operations (the start sets it). */
    public static OperationPlugins operationPlugins;
    private static final ThreadLocal<Boolean> RAISING = ThreadLocal.withInitial(() -> false);

    public interface OperationPlugins {
        OperationResult operate(String pluginClass, String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntitiesOrIds, OperateOption option) {
        String pluginClass = null;
        for (String[] line : kd.bos.metadata.dao.MetadataDao.lines(entityName)) {
            pluginClass = "opplugin".equals(line[0]) && line.length > 2 && line[1].equals(operationKey) ? line[2] : pluginClass;
        }
        if (pluginClass != null && operationPlugins != null && !RAISING.get()) {
            List<DynamicObject> data = new ArrayList<>();
            for (Object o : dataEntitiesOrIds == null ? new Object[0] : dataEntitiesOrIds) {
                DynamicObject bill = o instanceof DynamicObject ? (DynamicObject) o : ORM.findById(entityName, o);
                if (bill != null) {
                    data.add(bill);
                }
            }
            // the operation itself (below) is done inside the plug-in's events
            RAISING.set(true);
            try {
                return operationPlugins.operate(pluginClass, operationKey, entityName, data.toArray(new DynamicObject[0]), option);
            } finally {
                RAISING.set(false);
            }
        }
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
            // a bill submitted is in status B (billstatus, else status; or the status its entity's metadata names), as the host's
            // submit sets it, and goes into its process: its approver gets a task
            for (Object pk : ids) {
                DynamicObject bill = ORM.findById(entityName, pk);
                if (bill != null && (bill.containsProperty("billstatus") || bill.containsProperty("status"))) {
                    bill.set(bill.containsProperty("billstatus") ? "billstatus" : "status", kd.bos.metadata.dao.MetadataDao.opSetStatus(entityName, "submit", "B"));
                    ORM.saveAll(new DynamicObject[] {bill});
                }
                kd.bos.servicehelper.workflow.WorkflowServiceHelper.tryTriggerProcess(String.valueOf(pk), operationKey, entityName,
                        option == null ? null : option.getVariables());
            }
        } else if ("unsubmit".equals(operationKey)) {
            // the host withdraws the bills from their process, and their status is back in A (being created)
            List<DynamicObject> bills = new ArrayList<>();
            for (Object o : dataEntitiesOrIds == null ? new Object[0] : dataEntitiesOrIds) {
                DynamicObject bill = o instanceof DynamicObject ? (DynamicObject) o : ORM.findById(entityName, o);
                kd.bos.servicehelper.workflow.WorkflowServiceHelper.abandonByBusienssKey(String.valueOf(bill == null ? o : bill.getPkValue()));
                if (bill != null && (bill.containsProperty("billstatus") || bill.containsProperty("status"))) {
                    bill.set(bill.containsProperty("billstatus") ? "billstatus" : "status", "A");
                }
                if (bill != null) {
                    bills.add(bill);
                }
            }
            ORM.saveAll(bills.toArray(new DynamicObject[0]));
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
