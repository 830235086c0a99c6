/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public void setText(LocaleString text) {
    }
}
