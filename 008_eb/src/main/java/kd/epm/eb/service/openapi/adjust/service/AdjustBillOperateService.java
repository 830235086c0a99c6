/*
 * Declares submit, unsubmit, audit, unaudit and delete operations on an adjust bill. Each takes a
 * bill number and reports back the bill number and the resulting status.
 */
package kd.epm.eb.service.openapi.adjust.service;

import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;

public interface AdjustBillOperateService {

    AdjustBillResponseDto submitBill(String billNumber);

    AdjustBillResponseDto unsubmitBill(String billNumber);

    AdjustBillResponseDto auditBill(String billNumber);

    AdjustBillResponseDto unauditBill(String billNumber);

    AdjustBillResponseDto deleteBill(String billNumber);
}
