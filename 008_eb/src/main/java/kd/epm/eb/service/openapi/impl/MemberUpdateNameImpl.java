package kd.epm.eb.service.openapi.impl;

import kd.epm.eb.common.utils.LogStats;

public class MemberUpdateNameImpl {

    public static Object get(LogStats stats) {
        // GAP: body to write
        return null;
    }
}
