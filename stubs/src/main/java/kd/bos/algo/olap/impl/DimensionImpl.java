/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap.impl;

import java.util.Iterator;
import java.util.Map;
import kd.bos.algo.olap.Member;

public class DimensionImpl extends kd.bos.algo.olap.Dimension {

    public Iterator<Member> leafMemberIterator() {
        return java.util.Collections.emptyIterator();
    }

    public Map<Integer, Member> getRealMapOrderToMember() {
        return null;
    }
}
