/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class CheckBoxField extends Field {

    public void setId(String key) {
    }

    public void setKey(String key) {
    }

    public void setName(LocaleString name) {
    }

    public void setShowStyle(int showStyle) {
    }
}
