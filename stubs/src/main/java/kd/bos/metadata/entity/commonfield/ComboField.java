/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class ComboField extends Field {

    private List<ComboItem> items = new java.util.ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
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
        this.items = list;
    }

    public void setName(LocaleString name) {
    }
}
