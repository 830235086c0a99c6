/*
 * Sorts analysis column keys into five lists by kind (data, formula, pre-formula, balance, other)
 * and keeps two lookups beside them: formula key to column id, and column key to member number.
 * Each add method appends to or puts into a field created with the object. Each getter hands back
 * that same field, so a caller that edits a returned list or map changes the group's own contents.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyseColTypeGroup {

    private final List<String> dataCols = new ArrayList<>(16);

    private final List<String> formulaCols = new ArrayList<>(16);

    private final List<String> preFormulaCols = new ArrayList<>(16);

    private final List<String> balanceCols = new ArrayList<>(16);

    private final List<String> otherCols = new ArrayList<>(16);

    private final Map<String, Long> formulaMap = new HashMap<>(16);

    private final Map<String, String> colMemberMap = new HashMap<>(16);

    /**
     * The lists keep insertion order and accept duplicates and nulls, and nothing checks whether a
     * key already sits in another list.
     */
    public void addDataCol(String dataCol) {
        this.dataCols.add(dataCol);
    }

    public List<String> getDataCols() {
        return dataCols;
    }

    public void addFormulaCol(String formulaCol) {
        this.formulaCols.add(formulaCol);
    }

    public List<String> getFormulaCols() {
        return formulaCols;
    }

    public void addPreFormulaCol(String preFormulaCol) {
        this.preFormulaCols.add(preFormulaCol);
    }

    public List<String> getPreFormulaCols() {
        return preFormulaCols;
    }

    public void addBalanceCol(String balanceCol) {
        this.balanceCols.add(balanceCol);
    }

    public List<String> getBalanceCols() {
        return balanceCols;
    }

    public void addOtherCol(String otherCol) {
        this.otherCols.add(otherCol);
    }

    public List<String> getOtherCols() {
        return otherCols;
    }

    /**
     * A repeated formula key replaces the earlier column id, so only the last id added for that
     * key is kept.
     */
    public void addFormulaInfo(String formulaKey, Long colId) {
        this.formulaMap.put(formulaKey, colId);
    }

    public Map<String, Long> getFormulaMap() {
        return formulaMap;
    }

    public void addColMember(String colKey, String memberNumber) {
        this.colMemberMap.put(colKey, memberNumber);
    }

    public Map<String, String> getColMemberMap() {
        return colMemberMap;
    }
}
