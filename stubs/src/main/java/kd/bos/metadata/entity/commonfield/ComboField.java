/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class ComboField {

    public Object getItems() {
        return null;
    }

    public void setId(String key) {
    }

    public void setKey(String key) {
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
    }

    public void setMustInput(Boolean mustInput) {
    }

    public void setEditable(boolean editable) {
    }

    public void setItems(List list) {
    }

    public void setName(LocaleString name) {
    }
}
