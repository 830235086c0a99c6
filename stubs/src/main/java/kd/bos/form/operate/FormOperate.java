/** Stand-in for the host platform's class of this name: an operation of a form, by its key. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final String operateKey;
    private final String type;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
