/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp {

    public void setName(String name) {
    }

    public void setDisplayName(LocaleString displayName) {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setAlias(String alias) {
    }

    public void setDbType(int dbType) {
    }

    public void setComboItems(List comboItems) {
    }

    public void setDefaultValue(String defaultValue) {
    }

    public void setEditable(boolean editable) {
    }

    public List<ValueMapItem> getComboItems() {
        return null;
    }
}
