/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.base;

import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;

    public void setPkId(Object pk) {
        this.pkId = pk;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setBillStatus(Object billStatus) {
    }
}
