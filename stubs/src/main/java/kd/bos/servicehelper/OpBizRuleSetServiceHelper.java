/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.ArrayList;

public class OpBizRuleSetServiceHelper {

    public static void saveOpBizRuleSet(String entityNumber, String rule, ArrayList arrayList) {
    }

    public static void deleteOpBizRuleSet(String entityNumber, String value) {
    }
}
