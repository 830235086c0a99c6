/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap.collection;

import java.util.Iterator;

public interface IMemberList {

    default Iterator iterator() {
        return null;
    }
}
