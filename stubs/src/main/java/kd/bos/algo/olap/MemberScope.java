/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** A named range of cells: for each dimension (by short number) named, the members it holds. */
public class MemberScope {

    private final String name;

    private final Map<String, Set<String>> members;

    public MemberScope(String name, Map<String, Set<String>> members) {
        this.name = name;
        this.members = members;
    }

    public Collection<?> getMemberExpressions() {
        return members.entrySet();
    }

    public Object getName() {
        return name;
    }

    /** Whether the cell of these members (by dimension) lies in the scope. */
    public boolean contains(Map<String, String> cell) {
        for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
            if (!entry.getValue().contains(cell.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
