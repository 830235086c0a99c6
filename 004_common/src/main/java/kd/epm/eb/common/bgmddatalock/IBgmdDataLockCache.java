/*
 * Lock checks for member combinations: by dimension-to-member map, by fixed member numbers or by
 * header members, plus an emptiness test.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

public interface IBgmdDataLockCache {
    boolean isDataLock(final Map<String, String> memberMap);

    boolean isDataLock(final String[] fixMemberNumbers);

    boolean checkUnLockByHeadDimension(String[] headDimensionMembers);

    boolean isEmpty();
}
