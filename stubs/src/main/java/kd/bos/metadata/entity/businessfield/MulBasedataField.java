/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;
public class MulBasedataField extends Field {

    public void setBaseEntityId(String entity) {
    }

    public void setId(String sign) {
    }

    public void setKey(String sign) {
    }

    public void setOpenFuzzyQuery(Boolean openFuzzyQueryBoolean) {
    }
}
