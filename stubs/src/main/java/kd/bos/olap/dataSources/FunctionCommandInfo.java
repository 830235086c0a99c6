/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo extends CommandInfo {

    public FunctionCommandInfo() {
    }

    public FunctionCommandInfo(String value, PropertyBag propertyBag) {
    }

    public static int getCubeCount(OlapConnection conn) {
        return 0;
    }

    public FunctionCommandInfo(String value) {
    }
}
