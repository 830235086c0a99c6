/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.util.Collection;

public class MemberScope {

    public Collection<?> getMemberExpressions() {
        return null;
    }

    public Object getName() {
        return null;
    }
}
