/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

public class TextField extends Field {

    public void setId(String id) {
    }

    public void setKey(String fieldKey) {
    }

    public void setName(LocaleString name) {
    }

    public void setEntityMetadata(EntityMetadata entityMeta) {
    }

    public void setEditStyle(int editStyle) {
    }

    public void setMustInput(Boolean mustInput) {
    }

    public void setMaxLength(int maxLength) {
    }
}
