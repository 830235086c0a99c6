/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object lastMemberMap) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(lastMemberMap);
    }

    public static boolean containsAny(List dimNums, Collection dimKeys) {
        return dimNums != null && dimKeys != null && !java.util.Collections.disjoint(dimNums, dimKeys);
    }
}
