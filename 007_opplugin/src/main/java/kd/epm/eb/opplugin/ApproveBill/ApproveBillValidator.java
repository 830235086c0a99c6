/*
 * Blocks withdraw, unaudit, submit and delete operations on approval bills when the bills'
 * submission dimensions do not allow them. For those keys, validate runs checkBillsValid on every
 * selected entity. getSubMitDimsByBills queries the bills by primary key and maps each bill number
 * to its submission dimension. canUndo then runs CommitCheck for each bill and collects its
 * errors. checkBillsValid is public, so a caller can also use it directly and get the first error
 * text back through a one-element array.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.utils.StringUtils;

public class ApproveBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The key is lower-cased so that the keys below match whatever case the operation was
        // configured with. Keys not listed pass without any check.
        String key = getOperateKey().toLowerCase(Locale.getDefault());
        switch (key){
            case "unsubmit01":
            case "unsubmit":
            case "unaudit":
            case "submit":
            case "delete":
                doValidate(key);
                break;
            default:break;
        }
    }

    private void doValidate(String key){
        ExtendedDataEntity[] dataEntities = getDataEntities();
        checkBillsValid(dataEntities,key,null);
    }

    /**
     * 返回true表示单据验证不通过，否则通过
     * @param dataEntities
     * @param key
     * @param errorMsg   错误消息，一个长度的数组，或者null
     * @return
     */
    public boolean checkBillsValid(ExtendedDataEntity[] dataEntities, String key,String[] errorMsg){
        boolean flag = false;

        Map<String, ApproveBillSubMitDim> subMitDims = getSubMitDimsByBills(dataEntities);
        // When the query finds none of the bills (null map), every bill passes and the method
        // returns false.
        if (subMitDims !=null && subMitDims.size() != 0){
            CommitCheck checkObj = new CommitCheck();
            for (ExtendedDataEntity dataEntitie : dataEntities) {
                if(dataEntitie != null){
                    String billNo = dataEntitie.getBillNo();
                    // If the entity has no bill number, it is read from the bill's "billno" field,
                    // or becomes "" when there is no data entity. A number with no entry in the
                    // map yields an empty result, so that bill passes.
                    if(StringUtils.isEmpty(billNo)){
                        billNo = dataEntitie.getDataEntity() != null ? dataEntitie.getDataEntity().getString("billno") : "";
                    }
                    // The primary key is cast straight to Long here, so this path requires Long
                    // keys. getSelBillIds converts through toString instead.
                    OperationResult result = canUndo(subMitDims.get(billNo),(Long)dataEntitie.getBillPkId(),checkObj,key);

                    if (!result.getAllErrorInfo().isEmpty()){
                        String allErrorInfo = result.getAllErrorInfo().toString();
                        // Strips the brackets from the list's string form, so that a list printing
                        // as "[a, b]" becomes "a, b".
                        String errMsg = allErrorInfo.replace("[","").replace("]","");
                        // With a one-element array, the text goes to the caller instead of
                        // becoming a validation error. When several bills fail, only the last
                        // bill's text is kept.
                        if(errorMsg!=null && errorMsg.length == 1){
                            errorMsg[0] = errMsg;
                        } else {
                            addErrorMessage(dataEntitie,errMsg);
                        }
                        flag = true;

                    }

                }
            }
            return flag;
        }
        return false;
    }


    private Set<Long> getSelBillIds(ExtendedDataEntity[] dataEntitiess){
        Set<Long> returns = new HashSet<>(dataEntitiess.length * 2 + 1);
        if (dataEntitiess.length > 0){
            for (ExtendedDataEntity dataEntity : dataEntitiess){
                Long billId = Long.valueOf(dataEntity.getBillPkId().toString());
                returns.add(billId);
            }
        }

        return returns;
    }

    private Map<String, ApproveBillSubMitDim> getSubMitDimsByBills(ExtendedDataEntity[] dataEntitiess){
        ApproveBillQuery queryObject = ApproveBillQuery.getInstance();
        DynamicObject[] billInfos = queryObject.queryBillInfsByIds(getSelBillIds(dataEntitiess));
        if (billInfos != null && billInfos.length != 0){
            // Bills that share a bill number keep only the last dimension read.
            Map<String, ApproveBillSubMitDim> returns = new HashMap<>(billInfos.length);
            for (DynamicObject billInfo : billInfos){
                returns.put(billInfo.getString("billno"),queryObject.getApproveBillSubMitDim(billInfo));
            }
            return returns;
        }
        return null;
    }

    private OperationResult canUndo(ApproveBillSubMitDim subMitDim,Long billId,CommitCheck checkObj,String key) {
        OperationResult opResult = new OperationResult();

        // A bill with no dimension gets an empty result, which counts as passing.
        if (subMitDim == null){
            return opResult;
        }

        checkObj.canBillDoOperate(subMitDim,billId,opResult,key);
        return opResult;
    }

}
