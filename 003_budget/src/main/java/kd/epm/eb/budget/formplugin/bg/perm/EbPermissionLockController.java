/*
 * Raises a permission pack to the highest permission value found among a cell's dimension members.
 * Each member is looked up in the write, read and noperm member sets that the style context holds
 * for its dimension.
 */
package kd.epm.eb.budget.formplugin.bg.perm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.budget.formplugin.report.style.PermissionLockController;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.common.ebcommon.common.enums.PermEnum;
import kd.epm.eb.ebSpread.model.IDimMember;

public class EbPermissionLockController extends PermissionLockController {
    /**
     * The order matters: a key's position plus one is the value passed to
     * PermEnum.getPermTypeByVal, so write is 1, read is 2 and noperm is 3.
     */
    private static final String[] PERM_KEY_ARRAY = new String[] { "write", "read", "noperm" };

    @Override protected Object getNullValue() {
        return null;
    }

    @Override protected void cycleComparedPermType(StyleContext ctx, List<IDimMember> membs,
        PermTypePack remainPack) {
        membs.forEach(memb -> {
            // Once the pack reaches NOPERM, every remaining member is skipped.
            if (PermEnum.NOPERM == remainPack.getPermType()) {
                return;
            }

            Map<String, Set<String>> permInfo = ctx.getEbDimPermMng(memb.getDimension().getNumber());
            PermEnum membPerm = null;
            int permVal = 1;
            int emptyPermVal = 1;
            Set<String> membPermInfo = null;
            // The first set that contains the member decides. A key with no set is recorded as the
            // fallback, and the last missing key wins.
            for(String permKey : PERM_KEY_ARRAY) {
                membPermInfo = permInfo.get(permKey);
                if (membPermInfo != null) {
                    if (membPermInfo.contains(memb.getNumber())) {
                        membPerm = PermEnum.getPermTypeByVal(permVal);
                        break;
                    }
                } else {
                    emptyPermVal = permVal;
                }
                permVal++;
            }

            // Example: write holds A, read holds B and noperm has no set. Member C matches
            // neither, so it gets the fallback 3, while B gets 2.
            if (membPerm == null) {
                membPerm = PermEnum.getPermTypeByVal(emptyPermVal);
            }

            // The pack only ever moves to a higher value.
            if (membPerm.getValue() > remainPack.getPermType().getValue()) {
                remainPack.setPermType(membPerm);
            }
        });
    }

}
