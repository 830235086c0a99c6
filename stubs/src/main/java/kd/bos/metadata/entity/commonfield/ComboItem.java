/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    public ComboItem() {
    }

    public ComboItem(int seq, LocaleString localeString, Object p1) {
    }
}
