/** Stand-in for the host platform's class of this name: the base of the validators an operation plug-in adds.
 * The host hands it the entity, operation key and data entities, calls validate(), and collects its errors. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String entityKey;
    private String operateKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<String> errors = new ArrayList<>();
    private final List<ExtendedDataEntity> errorDataEntities = new ArrayList<>();

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(dataEntity == null || dataEntity.getBillNo() == null ? message : dataEntity.getBillNo() + ": " + message);
        errorDataEntities.add(dataEntity);
    }

    /** The data entity each error of getErrors() is for, in the same order (null: the error names none). */
    public List<ExtendedDataEntity> getErrorDataEntities() {
        return errorDataEntities;
    }

    /** The error messages added by validate(). */
    public List<String> getErrors() {
        return errors;
    }
}
