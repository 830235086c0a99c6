package kd.epm.eb.service.openapi.adjust.service;

import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;

public interface AdjustBillOperateService {

    default AdjustBillResponseDto submitBill(String billNumber) {
        // GAP: body to write
        return null;
    }

    default AdjustBillResponseDto unsubmitBill(String billNumber) {
        // GAP: body to write
        return null;
    }

    default AdjustBillResponseDto auditBill(String billNumber) {
        // GAP: body to write
        return null;
    }

    default AdjustBillResponseDto unauditBill(String billNumber) {
        // GAP: body to write
        return null;
    }

    default AdjustBillResponseDto deleteBill(String billNumber) {
        // GAP: body to write
        return null;
    }
}
