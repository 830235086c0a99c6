/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static String getDateFormat(Long userId) {
        return null;
    }

    public static FormatObject getUserFormat(Long userId) {
        return null;
    }
}
