/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class Cell {

    public Member[] getMemberContext() {
        return null;
    }

    public Object getValue() {
        return null;
    }
}
