/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class OlapElement {

    protected String name;

    public String getName() {
        return name;
    }
}
