/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

/** A server function call by name, with its arguments. */
public class FunctionCommandInfo extends CommandInfo {

    private String name;
    private PropertyBag arguments = new PropertyBag();

    public FunctionCommandInfo() {
    }

    public FunctionCommandInfo(String value, PropertyBag propertyBag) {
        this.name = value;
        if (propertyBag != null) {
            this.arguments = propertyBag;
        }
    }

    public static int getCubeCount(OlapConnection conn) {
        return OlapMetadata.cubeCount();
    }

    public FunctionCommandInfo(String value) {
        this(value, null);
    }

    public String getName() {
        return name;
    }

    public PropertyBag getArguments() {
        return arguments;
    }
}
