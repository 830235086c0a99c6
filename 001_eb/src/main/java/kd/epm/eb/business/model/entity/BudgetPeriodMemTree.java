package kd.epm.eb.business.model.entity;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class BudgetPeriodMemTree {

    public BudgetPeriodMemTree() {
        // GAP: body to write
    }

    public BudgetPeriodMemTree(DynamicObject dynamicObject, DynamicObject dynamicObject2) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setLongnumber(String longnumber) {
        // GAP: body to write
    }

    public void initYearTree(int value, int endYear, int value2) {
        // GAP: body to write
    }

    public List<AbstractDimensionMemTree> getChildren() {
        // GAP: body to write
        return null;
    }

    public void initPeriodTree(int value, boolean value2, boolean value3, boolean value4) {
        // GAP: body to write
    }
}
