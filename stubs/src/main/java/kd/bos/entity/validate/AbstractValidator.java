/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

import java.util.Set;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    public void validate() {
    }

    public String getEntityKey() {
        return null;
    }

    public Set<String> preparePropertys() {
        return null;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return null;
    }

    public Object getOperateKey() {
        return null;
    }

    public void addErrorMessage(Object dataEntity, Object value) {
    }
}
