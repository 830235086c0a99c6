/*
 * Accumulates the amount that may be occupied from one or more control amounts and keeps the first
 * of them as the associated control object. The occupied value starts at zero and is set
 * separately through setOccValue.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;

import kd.epm.eb.control.face.IControlAmount;

import org.jetbrains.annotations.NotNull;

public class ControlOccRecord {

    /**
     * Constructor delegates to addRecord, which is final so a subclass cannot change this during
     * construction.
     */
    public ControlOccRecord(@NotNull IControlAmount amount){
        addRecord(amount);
    }

    private BigDecimal canOccValue = BigDecimal.ZERO;

    /**
     * 本次可占用的
     */
    public BigDecimal getCanOccValue() {
        return canOccValue;
    }

    private BigDecimal occValue = BigDecimal.ZERO;

    /**
     * 本次占用的
     */
    public BigDecimal getOccValue() {
        return occValue;
    }

    protected void setOccValue(BigDecimal occValue) {
        this.occValue = occValue;
    }

    //关联控制对象
    private IControlAmount amount = null;

    public IControlAmount getAmount() {
        return this.amount;
    }

    //记录首个控制对象，并累加可占用金额
    protected final void addRecord(IControlAmount amount) {
        // Null amounts are ignored; a null occupied value adds nothing. Adding amounts 100 and
        // then 50 gives canOccValue 150, while amount stays the first object.
        if(amount == null) return;
        if (this.amount == null) {
            this.amount = amount;
        }
        if (amount.getOccValue() != null) {
            canOccValue = canOccValue.add(amount.getOccValue());
        }
    }
}
