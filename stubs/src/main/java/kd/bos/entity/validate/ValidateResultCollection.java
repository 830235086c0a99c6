/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

import java.util.List;

public class ValidateResultCollection implements java.io.Serializable {

    private final List<ValidateResult> validateErrors = new java.util.ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }
}
