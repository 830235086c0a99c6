/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import kd.bos.algo.olap.collection.IMemberList;

public class Hierarchy {

    public IMemberList getMembers() {
        return null;
    }
}
