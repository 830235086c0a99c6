/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {

    public void setTitle(LocaleString title) {
    }

    public void setDescription(LocaleString description) {
    }

    public void setStatus(String status) {
    }
}
