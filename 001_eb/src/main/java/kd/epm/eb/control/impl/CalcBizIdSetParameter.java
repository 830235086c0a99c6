/*
 * Carries an entity number, a set of bill ids and a request id for batch operations on control
 * records, such as those in BudgetTransactionImpl.
 */
package kd.epm.eb.control.impl;

import java.util.Set;

import kd.epm.eb.control.face.ICalcParameter;

public class CalcBizIdSetParameter implements ICalcParameter {
    private String entityNumber;
    /**
     * The caller's set is stored as given, without copying.
     */
    private Set<String> bizIds;
    private String requestId;

    public CalcBizIdSetParameter(String entityNumber, Set<String> bizIds,String requestId) {
        this.entityNumber = entityNumber;
        this.bizIds = bizIds;
        this.requestId = requestId;
    }

    /**
     * Always false, and the single-bill accessors below always return null.
     */
    @Override
    public boolean check() {
        return false;
    }

    @Override
    public String getBizId() {
        return null;
    }

    @Override
    public String getBizNumber() {
        return null;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<String> getBizIds() {
        return bizIds;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
