/*
 * Serializable result of an adjust-bill operation, holding the bill number and the status after
 * the operation as plain strings.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;

/**
 * 调整单操作接口的返回：单据编号及操作后的单据状态
 */
public class AdjustBillResponseDto implements Serializable {

    /**
     * A fixed version id keeps serialized instances compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String billNumber;

    private String billStatus;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
