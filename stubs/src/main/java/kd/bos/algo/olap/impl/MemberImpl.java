/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap.impl;

public class MemberImpl {

    public boolean getUniqueName() {
        return false;
    }
}
