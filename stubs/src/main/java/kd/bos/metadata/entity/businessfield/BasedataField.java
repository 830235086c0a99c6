/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.dataentity.entity.LocaleString;

public class BasedataField extends Field {

    public void setKey(String key) {
    }

    public void setId(String id) {
    }

    public void setDisplayProp(String displayProp) {
    }

    public void setViewDetail(boolean viewDetail) {
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setName(LocaleString name) {
    }

    public void setBaseEntityId(String entity) {
    }
}
