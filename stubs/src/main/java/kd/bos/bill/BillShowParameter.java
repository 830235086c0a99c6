/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;

public class BillShowParameter extends BaseShowParameter {

    /** The status the bill opens in. */
    public int getBillStatusValue() {
        return getStatusValue();
    }
}
