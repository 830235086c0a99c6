package kd.epm.eb.common.utils;

public class VersionUtils {

    public static int compareVersion(String version, String versionNum) {
        // GAP: body to write
        return 0;
    }
}
