/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.permission.api;

import java.util.Collection;

public class HasPermDimObjResult {

    public boolean hasAllDimObjPerm() {
        return false;
    }

    /** The objects granted; none here: no role grants objects in this stand-in. */
    public Collection<? extends Long> getHasPermDimObjs() {
        return new java.util.ArrayList<>();
    }
}
