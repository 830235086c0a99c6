package kd.epm.eb.olap.impl.utils;

import java.util.Set;
import kd.epm.eb.common.cache.impl.Dimension;

public class OlapTableUtils {

    public static Set<Long> filterMemberId(long value, long value2, Dimension dim, Set memberIds, Set versionMemberIds) {
        // GAP: body to write
        return null;
    }
}
