/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;

public class HasPermDimObjResult {

    private final boolean allDimObjPerm;
    private final Collection<Long> hasPermDimObjs;

    /** Permission on no object. */
    public HasPermDimObjResult() {
        this(false, new ArrayList<>());
    }

    public HasPermDimObjResult(boolean allDimObjPerm, Collection<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    /** The objects granted. */
    public Collection<? extends Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
