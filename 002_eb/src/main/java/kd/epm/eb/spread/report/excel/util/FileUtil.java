/*
 * Replaces a fixed set of characters in a string so it can serve as a file name, or returns a
 * localized default name when the input is empty.
 */
package kd.epm.eb.spread.report.excel.util;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;

public class FileUtil {

    public static String filterSpecialCharacter(String val, String replace) {
        if (StringUtils.isEmpty(val)) {
            return ResManager.loadKDString("未命名", "FileUtil_0", "epm-eb-business");
        }
        // 不支持作为文件名
        String regEx = "[`*:\\[\\]/?*——：？]";
        // The split and join turn each match into one `replace`. With "_", "a::b" gives "a__b" and
        // ":a" gives "_a", but "a/b/" gives "a_b" because split drops trailing empty pieces.
        String[] split = val.split(regEx);
        return String.join(replace, split);
    }
}
