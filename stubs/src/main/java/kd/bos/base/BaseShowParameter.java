/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.base;

import java.util.Map;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    public void setPkId(Object pk) {
    }

    public Object getPkId() {
        return null;
    }

    public void setBillStatus(Object billStatus) {
    }
}
