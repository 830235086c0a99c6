/*
 * Base for bill plugins on period variable and dimension variable bills that take part in main/sub
 * model control. Views that isMainSubPlugin rejects are left alone. For other views, every
 * operation first goes through canDoOperation with the operation type, and afterwards through
 * updateSubSign with the operate key and the bill's main number. The overrides supply what that
 * control logic asks for: the base entity name, a control message per operation key, and the set
 * of affected numbers. Each of them is chosen by the base name of the current view.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

import org.apache.commons.lang3.StringUtils;

public abstract class MainSubAbstractBillPlugin extends AbstractBillPlugIn implements BgmdMainSubController, IBgmdMainSubPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!isMainSubPlugin(this.getView())) {
            return ;
        }
        String type = ((FormOperate) args.getSource()).getType();
        // The operation type, not the operate key, is passed on.
        this.canDoOperation(type);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (!isMainSubPlugin(this.getView())) {
            return ;
        }
        String baseName = getBaseNameByView(this.getView());
        if (StringUtils.equals(baseName, "eb_periodvariable")) {
            // 期间变量仅在校验成功的保存操作后更新标记
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
            // The property checks keep getValue from being called with an empty key or a field the
            // bill does not have.
            if (isSuccess && "save".equals(afterDoOperationEventArgs.getOperateKey())
                    && StringUtils.isNotEmpty(this.getMainNumberKey())
                    && this.getModel().getDataEntity().containsProperty(this.getMainNumberKey())){
                updateSubSign(afterDoOperationEventArgs.getOperateKey(), (String) this.getModel().getValue(getMainNumberKey()), null);
            }
        }else {
            // Other bills update the sign after every operation, with no check on success or on
            // the operate key.
            updateSubSign(afterDoOperationEventArgs.getOperateKey(), (String) this.getModel().getValue(getMainNumberKey()), null);
        }
    }

    @Override
    public String getBaseName(String controlType) {
        switch (getBaseNameByView(this.getView())) {
            case "eb_periodvariable": {
                return "eb_periodvariable";
            }
            case "eb_dimensionvariable": {
                return "eb_dimensionvariable";
            }
            default:
                // Any other bill yields null. The controlType argument plays no part in the
                // choice.
                return null;
        }
    }

    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {

        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        switch (getBaseNameByView(this.getView())) {
            case "eb_periodvariable": {
                long id = IDUtils.toLong(this.getModel().getValue("id"));
                // An id of 0 marks a bill not yet saved. New period variables get "0" and existing
                // ones "1", for both save keys.
                boolean isSave = (id == 0);
                controlTypeMap.put("bar_save", new MainSubControlMsg(isSave ? "0" : "1"));
                controlTypeMap.put("save", new MainSubControlMsg(isSave ? "0" : "1"));
                break;
            }
            case "eb_dimensionvariable": {
                // Dimension variables map only the save key, always to "0"; other bills get an
                // empty map.
                controlTypeMap.put("save", new MainSubControlMsg("0"));
                break;
            }
        }

        return controlTypeMap;
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> set = new HashSet<>(16);
        switch (getBaseNameByView(this.getView())) {
            case "eb_periodvariable": {
                // Both handled bills contribute just their own number. String.valueOf turns a
                // missing number into the text "null", and other bills get an empty set.
                set.add(String.valueOf(this.getModel().getValue("number")));
                break;
            }
            case "eb_dimensionvariable": {
                set.add(String.valueOf(this.getModel().getValue("number")));
                break;
            }
        }

        return set;
    }


}
