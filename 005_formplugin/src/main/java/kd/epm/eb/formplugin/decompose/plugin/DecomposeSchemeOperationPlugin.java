/*
 * Before a save runs, each submitted record gets its modifier, modify time and status set, and its
 * creator and create time too if the record is new. The record count is kept in a field so that
 * after the operation the number of successful primary keys can be compared with it. When they
 * differ, a "not all completed" message is shown. The prepare step makes sure the modifier, modify
 * time and status fields are loaded before anything is written.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.utils.UserUtils;

public class DecomposeSchemeOperationPlugin extends AbstractOperationServicePlugIn {

    private static final String FIELD_MODIFYOPERATOR = "modifyoperator";
    private static final String FIELD_MODIFYTIME = "modifytime";
    private static final String FIELD_CREATEOPERATOR = "createoperator";
    private static final String FIELD_CREATETIME = "createtime";
    private static final String FIELD_STATUS = "status";

    /**
     * Number of records submitted to the most recent save; it is reset to zero at the start of
     * every operation and compared with the success count on return.
     */
    private int count = 0;


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        count = 0;
        String key = null;
        // A null operation key becomes an empty string, because a switch on a null String throws a
        // NullPointerException.
        if (args.getOperationKey() != null) {
            key = args.getOperationKey().toLowerCase(Locale.ENGLISH);
        } else {
            key = "";
        }
        switch (key) {
            case "save":
                this.saveData(args);
                break;
            default:
                break;
        }
        super.beforeExecuteOperationTransaction(args);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        addField(args);
        super.onPreparePropertys(args);
    }

    /**
     * Only the modifier, modify time and status fields are requested here; the creator fields are
     * not added to the load list.
     */
    private void addField(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        checkAndAdd(fieldKeys,FIELD_MODIFYOPERATOR);
        checkAndAdd(fieldKeys,FIELD_MODIFYTIME);
        checkAndAdd(fieldKeys,FIELD_STATUS);
        args.setFieldKeys(fieldKeys);
    }

    private void checkAndAdd(List<String> fieldKeys, String modifyoperator){
        // A null key list is left as is and nothing is added.
        if (fieldKeys != null){
            if (!fieldKeys.contains(modifyoperator)){
                fieldKeys.add(modifyoperator);
            }
        }
    }


    /**
     * Every save stamps modifier with the current user and timestamp, stamps creator the same way
     * only for a new scheme, and sets status to the SAVE status.
     */
    private void saveData(BeforeOperationArgs args) {
        Long userId = UserUtils.getUserId();
        Date nowDate = new Date();
        DynamicObject[] dataEntities = args.getDataEntities();
        count = dataEntities.length;
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            dataEntity.set(FIELD_MODIFYOPERATOR,userId);
            dataEntity.set(FIELD_MODIFYTIME,nowDate);
            // A record not loaded from the database is new, so only then are creator and create
            // time stamped, and existing creation stamps stay unchanged.
            if (!dataEntity.getDataEntityState().getFromDatabase()) {
                dataEntity.set(FIELD_CREATEOPERATOR,userId);
                dataEntity.set(FIELD_CREATETIME,nowDate);
            }
            dataEntity.set(FIELD_STATUS, DecomposeSchemeStatus.SAVE.getNumber());
        }
        super.beforeExecuteOperationTransaction(args);
    }


    public void onReturnOperation(ReturnOperationArgs operationArgs) {
        IOperationResult operationResult = operationArgs.getOperationResult();
        if (operationResult == null || operationResult.getSuccessPkIds() == null)
            return;
        List<Object> successPkIds = this.operationResult.getSuccessPkIds();
        // For example, if five records were submitted and three primary keys succeeded, the sizes
        // differ and the message is shown.
        if (successPkIds.size() != count){
            this.operationResult.setShowMessage(true);
            this.operationResult.setMessage(ResManager.loadKDString("未全部完成","DecomposeSchemeOperationPlugin_1","epm-eb-formplugin"));
        }
    }
}
