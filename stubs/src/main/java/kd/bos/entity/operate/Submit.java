/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** The host's submit operation of a form, under the operation key the form gives it. */
public class Submit extends FormOperate {

    public Submit(String operateKey) {
        super(operateKey, "submit");
    }
}
