/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class Dimension extends OlapElement {

    public Dimension() {
    }

    public Dimension(String name) {
        this.name = name;
    }

    public Hierarchy getDefaultHierarchy() {
        return null;
    }
}
