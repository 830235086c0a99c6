/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.validate;

import java.util.List;

public class ValidateResultCollection {

    public List<ValidateResult> getValidateErrors() {
        return new java.util.ArrayList<>();
    }
}
