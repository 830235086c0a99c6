/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    public void setKey(Object key) {
    }

    public void setFieldType(Object fieldType) {
    }

    public void setName(LocaleString name) {
    }

    public void setHide(boolean hide) {
    }
}
