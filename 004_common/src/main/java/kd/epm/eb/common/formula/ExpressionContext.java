/*
 * Carries what a formula needs at evaluation time: the row index of the current reference point,
 * the form view and its data model, the local-currency column keys, and a unit value that starts
 * at 1. It reaches the expression tree through setContext.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class ExpressionContext {

    /**
     * 当前引用点的行
     */
    private int currentRowIndex;
    private IFormView iFormView;
    private IDataModel iDataModel;
    /**
     * 本位币列id
     */
    private Set<String> currencyColumnKeys;
    /**
     * 单位，默认为1
     */
    private BigDecimal unitData= BigDecimal.ONE;

    /**
     * Leaves the row index at 0 and the view and model null. Neither the view nor the model has a
     * setter, so only the three-argument constructor supplies them.
     */
    public ExpressionContext(){

    }

    public ExpressionContext(int currentRowIndex, IFormView iFormView, IDataModel iDataModel) {
        this.currentRowIndex = currentRowIndex;
        this.iFormView = iFormView;
        this.iDataModel = iDataModel;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public IFormView getiFormView() {
        return iFormView;
    }

    public IDataModel getDataModel() {
        return iDataModel;
    }

    public Set<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public void setCurrencyColumnKeys(Set<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    public BigDecimal getUnitData() {
        return unitData;
    }

    public void setUnitData(BigDecimal unitData) {
        this.unitData = unitData;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }
}
