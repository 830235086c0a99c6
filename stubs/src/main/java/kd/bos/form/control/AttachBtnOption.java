/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class AttachBtnOption {

    public AttachBtnOption() {
    }

    public AttachBtnOption(String value, LocaleString localeString) {
    }
}
