/*
 * Builds a component id by joining the component key and page id with an underscore, encoding the
 * result with StrUtils.getBase64EncodeString and replacing each '=' with 'a'.
 */
package kd.epm.eb.common.utils.base;

/**
 *  通用控件工具类
 */
public class CommonComponentUtils {

    public static String getCommonComponentIdString(String componentKeyString, String pageIdString) {
        String allKeyString = componentKeyString + "_" + pageIdString;
        return StrUtils.getBase64EncodeString(allKeyString)
                .replaceAll("=", "a");
    }

}
