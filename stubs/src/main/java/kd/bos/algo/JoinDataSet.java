/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

public class JoinDataSet {

    public Object on(String value, String value2) {
        return null;
    }
}
