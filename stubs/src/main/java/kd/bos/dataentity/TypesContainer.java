/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity;

import kd.epm.eb.common.analysereport.pojo.formula.FunctionCalculate;

public class TypesContainer {

    public static FunctionCalculate createInstance(Class calculateClass) {
        return null;
    }

    public static Class<?> getOrRegister(String key) {
        return null;
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        return null;
    }
}
