/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class Dimension extends OlapElement {

    public String getName() {
        return null;
    }

    public Hierarchy getDefaultHierarchy() {
        return null;
    }
}
