/*
 * Compares dot-separated version strings part by part, padding the shorter one with "0" parts, and
 * treats a blank version as lower than any non-blank one, with two blanks equal.
 */
package kd.epm.eb.common.utils;

/**
 * 版本号工具
 */
public class VersionUtils {

    private VersionUtils() {
    }

    /**
     * 比较两个以 "." 分隔的版本号，如 "2.7.10" 与 "2.7.2"：逐段按数字比较（非数字段按文本比较），缺少的段视为 0。
     *
     * @return -1 小于，0 等于，1 大于；version 为空时视为小于
     */
    public static int compareVersion(String version, String versionNum) {
        if (version == null || version.trim().isEmpty()) {
            return (versionNum == null || versionNum.trim().isEmpty()) ? 0 : -1;
        }
        if (versionNum == null || versionNum.trim().isEmpty()) {
            return 1;
        }
        String[] parts1 = version.trim().split("\\.");
        String[] parts2 = versionNum.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // Padding makes "1.0" equal "1"; "2.7.10" against "2.7.2" is decided at the third
            // part, 10 > 2, giving 1.
            String p1 = i < parts1.length ? parts1[i] : "0";
            String p2 = i < parts2.length ? parts2[i] : "0";
            int result = comparePart(p1, p2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int comparePart(String p1, String p2) {
        try {
            return Integer.signum(Long.compare(Long.parseLong(p1), Long.parseLong(p2)));
        } catch (NumberFormatException e) {
            // When either part is not a whole number the pair is compared as text: "1a" against
            // "2" gives -1; signum keeps the result to -1, 0 or 1.
            return Integer.signum(p1.compareTo(p2));
        }
    }
}
