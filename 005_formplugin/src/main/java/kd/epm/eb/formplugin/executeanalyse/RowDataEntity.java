package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.Map;

public class RowDataEntity {

    public Map<String, String> getDimMemberValueMap() {
        // GAP: body to write
        return null;
    }

    public Object getBudget() {
        // GAP: body to write
        return null;
    }

    public Object getOccupy() {
        // GAP: body to write
        return null;
    }

    public Object getExecute() {
        // GAP: body to write
        return null;
    }

    public Object getInitActual() {
        // GAP: body to write
        return null;
    }

    public Object getBudOccupy() {
        // GAP: body to write
        return null;
    }

    public void setDimMemberValueMap(Map baseSrcMemberMap) {
        // GAP: body to write
    }

    public void setOccupy(BigDecimal cellAmount) {
        // GAP: body to write
    }

    public void setExecute(BigDecimal cellAmount) {
        // GAP: body to write
    }

    public void setInitActual(BigDecimal cellAmount) {
        // GAP: body to write
    }

    public void setBudOccupy(BigDecimal budOccupy) {
        // GAP: body to write
    }

    public void setBudget(BigDecimal budget) {
        // GAP: body to write
    }
}
