/*
 * Plain holder for one execution-record row. Every field starts null and changes only through its
 * setter, with no conversion or defaults.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One row of the execution record query: the members of its dimensions (dimension number to
 * member) and its budget, occupation, execution, initial actual and budget occupation amounts.
 */
public class RowDataEntity {

    /**
     * Keyed by dimension number. The setter stores the caller's map itself, so later changes to
     * that map show through this row.
     */
    private Map<String, String> dimMemberValueMap;

    /**
     * An amount stays null if its setter was never called, so callers must handle null before
     * summing.
     */
    private BigDecimal budget;

    private BigDecimal occupy;

    private BigDecimal execute;

    private BigDecimal initActual;

    private BigDecimal budOccupy;

    public Map<String, String> getDimMemberValueMap() {
        return dimMemberValueMap;
    }

    public void setDimMemberValueMap(Map<String, String> dimMemberValueMap) {
        this.dimMemberValueMap = dimMemberValueMap;
    }

    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getInitActual() {
        return initActual;
    }

    public void setInitActual(BigDecimal initActual) {
        this.initActual = initActual;
    }

    public BigDecimal getBudOccupy() {
        return budOccupy;
    }

    public void setBudOccupy(BigDecimal budOccupy) {
        this.budOccupy = budOccupy;
    }
}
