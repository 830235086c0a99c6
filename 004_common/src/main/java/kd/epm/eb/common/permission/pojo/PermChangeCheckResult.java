/*
 * Immutable result of a permission change check: how references are to be updated, whether the
 * change is allowed and which permission types apply upward.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.RefUpdateType;

public class PermChangeCheckResult {
    private RefUpdateType refUpdateType;
    private boolean canChange;
    private DimMembPermType[] permTypesForUp;

    /**
     * With no permission types passed, the varargs array is empty rather than null.
     */
    public PermChangeCheckResult(RefUpdateType refUpdateType, boolean canChange, DimMembPermType... permTypes) {
        this.refUpdateType = refUpdateType;
        this.canChange = canChange;
        this.permTypesForUp = permTypes;
    }

    public RefUpdateType getRefUpdateType() {
        return refUpdateType;
    }

    public boolean canChange() {
        return canChange;
    }

    public DimMembPermType[] getPermTypesForUp() {
        return permTypesForUp;
    }
}
