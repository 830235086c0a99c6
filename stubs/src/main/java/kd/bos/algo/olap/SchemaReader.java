/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class SchemaReader {

    public Cube getCube() {
        return new Cube();
    }
}
