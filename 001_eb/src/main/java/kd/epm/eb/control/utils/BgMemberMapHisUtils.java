package kd.epm.eb.control.utils;

import kd.epm.eb.common.model.Member;

public class BgMemberMapHisUtils {

    public static void write(Long id, String entityNumber, String value, Member member) {
        // GAP: body to write
    }
}
