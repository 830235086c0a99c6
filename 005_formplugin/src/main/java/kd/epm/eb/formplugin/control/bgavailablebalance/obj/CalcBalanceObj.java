package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalcBalanceObj {

    public CalcBalanceObj() {
        // GAP: body to write
    }

    public CalcBalanceObj(Map balanceParams) {
        // GAP: body to write
    }

    public Object getCalObj() {
        // GAP: body to write
        return null;
    }

    public List<String> getTitle() {
        // GAP: body to write
        return null;
    }

    public String getUserDefinedDimStr() {
        // GAP: body to write
        return null;
    }

    public String getAccount() {
        // GAP: body to write
        return null;
    }

    public List<String> getPeriod() {
        // GAP: body to write
        return null;
    }

    public Map<String, BigDecimal> getBudgetMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, BigDecimal> getOccupationMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, BigDecimal> getExecuteMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, BigDecimal> getBudgetOccupation() {
        // GAP: body to write
        return null;
    }

    public Map<String, BigDecimal> getActualChanges() {
        // GAP: body to write
        return null;
    }

    public String getControlType() {
        // GAP: body to write
        return null;
    }

    public boolean hasGrpData() {
        // GAP: body to write
        return false;
    }

    public Map<String, Map<String, BigDecimal>> getExtBgMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, BigDecimal>> getExtOccupationMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, BigDecimal>> getExtExecuteMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, BigDecimal>> getExtBudgetOccupation() {
        // GAP: body to write
        return null;
    }

    public Map<String, Map<String, BigDecimal>> getExtActualChanges() {
        // GAP: body to write
        return null;
    }

    public String getMemberByDimNumber(String key, String value) {
        // GAP: body to write
        return null;
    }

    public Object getModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public String userDefinedDim(String pcdKey) {
        // GAP: body to write
        return null;
    }

    public String showAccount(Object name, String accountNumber) {
        // GAP: body to write
        return null;
    }

    public List<String> getHasActualPeriods() {
        // GAP: body to write
        return null;
    }

    public String getCurrPeriod() {
        // GAP: body to write
        return null;
    }

    public List<String> getPeriodListByCurPeriod(Object currPeriod, String value) {
        // GAP: body to write
        return null;
    }

    public boolean hasActual(Object k) {
        // GAP: body to write
        return false;
    }

    public BigDecimal getCoefficient() {
        // GAP: body to write
        return null;
    }

    public boolean getPeriodName(String period) {
        // GAP: body to write
        return false;
    }

    public Set<String> getAllPeriod() {
        // GAP: body to write
        return null;
    }

    public Object getModelType() {
        // GAP: body to write
        return null;
    }
}
