/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DateTimeProp {

    public void setName(String key) {
    }

    public void setDisplayName(LocaleString displayName) {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setAlias(String alias) {
    }

    public void setDbType(int dbType) {
    }
}
