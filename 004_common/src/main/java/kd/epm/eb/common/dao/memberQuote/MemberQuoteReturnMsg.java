/*
 * Collects resource ids into a set, so a repeated id appears once and no order is kept.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.util.HashSet;
import java.util.Set;

public class MemberQuoteReturnMsg {

    private Set<Long> result = new HashSet<>();

    public Set<Long> getResult() {
        return result;
    }

    public void addResult(Long resourceId) {
        this.result.add(resourceId);
    }

}
