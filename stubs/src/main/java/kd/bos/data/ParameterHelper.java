/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.data;

import kd.bos.entity.param.FuzzySearch;

public class ParameterHelper {

    public static void addItem(FuzzySearch setting, String fieldName, String caption, float value3) {
    }
}
