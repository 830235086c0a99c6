/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class Cube {

    public Dimension getDimension(String name) {
        return new kd.bos.algo.olap.impl.DimensionImpl();
    }

    public Dimension[] getDimensions(boolean value) {
        return null;
    }
}
