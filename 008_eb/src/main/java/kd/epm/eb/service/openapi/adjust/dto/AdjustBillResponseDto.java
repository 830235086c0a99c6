package kd.epm.eb.service.openapi.adjust.dto;

public class AdjustBillResponseDto {

    public void setBillNumber(String billNumber) {
        // GAP: body to write
    }

    public void setBillStatus(String shortNumber) {
        // GAP: body to write
    }
}
