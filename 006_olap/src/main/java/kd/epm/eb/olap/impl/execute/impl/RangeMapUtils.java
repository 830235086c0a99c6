package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Joins the member ranges (dimension number to member numbers) two operands of an expression
 * touch. A null range means it could not be worked out, the single key "ignore" means the operand
 * does not limit the range (a constant), and a dimension left out is not limited.
 */
public class RangeMapUtils {

    private static final String IGNORE = "ignore";

    /**
     * Cells either operand touches: per dimension the members of both sides; a dimension one side
     * leaves open stays open.
     */
    public static Map<String, Set<String>> union(String[] dimensionNums, Map<String, Set<String>> left,
                                                 Map<String, Set<String>> right) {
        if (left == null || right == null) {
            return null;
        }
        if (isIgnore(left)) {
            return right;
        }
        if (isIgnore(right)) {
            return left;
        }
        Map<String, Set<String>> result = new HashMap<>(16);
        for (String dimNumber : dimensionNums) {
            Set<String> leftMembers = left.get(dimNumber);
            Set<String> rightMembers = right.get(dimNumber);
            if (leftMembers == null || rightMembers == null) {
                continue;
            }
            Set<String> members = new LinkedHashSet<>(leftMembers);
            members.addAll(rightMembers);
            result.put(dimNumber, members);
        }
        return result;
    }

    /**
     * Cells both operands touch: per dimension the members common to both sides; a dimension one
     * side leaves open takes the other side's members. An empty intersection gives an empty map.
     */
    public static Map<String, Set<String>> intersection(String[] dimensionNums, Map<String, Set<String>> left,
                                                        Map<String, Set<String>> right) {
        if (left == null || right == null) {
            return null;
        }
        if (isIgnore(left)) {
            return right;
        }
        if (isIgnore(right)) {
            return left;
        }
        Map<String, Set<String>> result = new HashMap<>(16);
        for (String dimNumber : dimensionNums) {
            Set<String> leftMembers = left.get(dimNumber);
            Set<String> rightMembers = right.get(dimNumber);
            if (leftMembers == null && rightMembers == null) {
                continue;
            }
            Set<String> members;
            if (leftMembers == null) {
                members = new LinkedHashSet<>(rightMembers);
            } else if (rightMembers == null) {
                members = new LinkedHashSet<>(leftMembers);
            } else {
                members = new LinkedHashSet<>(leftMembers);
                members.retainAll(rightMembers);
            }
            if (members.isEmpty()) {
                return new HashMap<>(0);
            }
            result.put(dimNumber, members);
        }
        return result;
    }

    private static boolean isIgnore(Map<String, Set<String>> range) {
        return range.size() == 1 && range.containsKey(IGNORE);
    }
}
