/*
 * Delete operation for apply bills, run by the base class inside its OLAP transaction after
 * BgApplyBillDelValidator has checked each bill. Apply-type bills are collected by bill number
 * with their templates and grouped by scheme, year, version and data type. Their OLAP data and
 * entry rows are then cleared in one batch after the loop. Other bill types are handled one by
 * one: their central approval view is rebuilt, their data is rolled back, and their adjustment
 * records are removed. The dimension quote records of the bills are deleted last.
 */
package kd.epm.eb.opplugin.applybill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.ebSpread.common.util.StringUtil;

public class BgApplyBillDelOp extends BgApplyBillBaseOp {
    public BgApplyBillDelOp() {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the delete checks, so only bills in creation status that belong to the user,
        // are reject types, or are deleted by a model manager reach handleOperation.
        e.addValidator(new BgApplyBillDelValidator());
    }

    @Override
    protected void handleOperation(BeginOperationTransactionArgs e) {
        DynamicObject[] billObjects = e.getDataEntities();
        Long modelId = this.getModelId(billObjects);
        // Templates are looked up per bill from its org and apply scheme before the loop, keyed by
        // bill number.
        Map<String, Set<Long>> templateInBill = this.getTemplateByBill(billObjects, modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<Long>> applyBills = new HashMap(16);
        Map<SchemeAssignDimGroup, Set<String>> schemeAssignRecordIdToMapBills = new HashMap(16);

        for (DynamicObject billObj : billObjects) {
            String billType = billObj.getString("billtype");
            String billNumber = billObj.getString("billnumber");
            DynamicObject schemeobj = billObj.getDynamicObject("applyscheme");
            Long bizCtrlRangeId = schemeobj.getLong("bizrange.id");
            Long reportSchemeId = schemeobj.getLong("id");
            // Bills sharing model, scheme, year, version and data type map to one group, so their
            // OLAP data can be cleared together.
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, reportSchemeId, billObj.getLong("year.id"), billObj.getLong("version.id"), billObj.getLong("datatype.id"));
            // 判断是申报单/归集单/审批单， 如果是申报单执行以下操作
            if (ApplyBillType.isApplyBill(billType)) {
                applyBills.put(billNumber, templateInBill.get(billNumber));
                Set<String> billNums = schemeAssignRecordIdToMapBills.computeIfAbsent(schemeAssignDimGroup, (key) -> {
                    return new HashSet(16);
                });
                billNums.add(billNumber);
            } else {
                Long collectOrgId = billObj.getLong("collectorg.id");
                Set<Long> tempIds = templateInBill.get(billNumber);
                String selappbills = billObj.getString("selappbills");
                // An empty selappbills string yields an empty set; otherwise it is read as a JSON
                // set of IDs.
                Set<Long> selAppBills = StringUtil.isEmptyString(selappbills) ? new HashSet(16) : (Set) SerializationUtils.fromJsonString(selappbills, HashSet.class);
                CentralAppShowInfo showInfo = CentralAppBillService.getInstance().getCenAppInfosByEntity(billObj, collectOrgId, new ArrayList(tempIds), modelId, bizCtrlRangeId, true, (Set) selAppBills, schemeobj.getLong("id"), true);
                // The rollback is driven by the show info just built from the bill's collect org,
                // templates and selected apply bills.
                ApplyBillPluginUitl.rollbackBillData(billNumber, schemeAssignDimGroup, new HashSet(16), modelId, billType, showInfo);
                // 清理该单据号对应的归集调整记录
                DeleteServiceHelper.delete("eb_centralappadjrecord", new QFilter[]{new QFilter("approvebillno", "in", Collections.singleton(billNumber))});
            }
        }

        // Skipped when the batch has no apply-type bills; OLAP data is cleared before entry rows
        // are deleted.
        if (!applyBills.isEmpty()) {
            BgApplyBillUtils.getInstance().clearBillOlapData(applyBills, schemeAssignRecordIdToMapBills, modelCacheHelper, null, false);
            BgApplyBillUtils.getInstance().deleteBillEntryData(applyBills);
        }

        // Runs for every bill regardless of type, after all data changes.
        this.deleteMembQuote(billObjects);
    }

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("删除", "BgApplyBillBaseOp_3", "epm-eb-opplugin", new Object[0]);
    }

    private void deleteMembQuote(DynamicObject[] billObjects) {
        Set<Long> billIds = new HashSet(billObjects.length);

        for (DynamicObject billObj : billObjects) {
            billIds.add(billObj.getLong("id"));
        }

        BgApplyBillUtils.getInstance().deleteDimQuote(billIds);
    }

    private Map<String, Set<Long>> getTemplateByBill(DynamicObject[] bills, Long modelId) {
        // Null or empty input gives an empty map instead of failing.
        if (bills != null && bills.length != 0) {
            Map<String, Set<Long>> result = new HashMap(16);

            for (DynamicObject bill : bills) {
                String billNumber = bill.getString("billnumber");
                Long orgId = bill.getLong("org.id");
                Long applySchemeId = bill.getLong("applyscheme.id");
                result.put(billNumber, BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, applySchemeId, modelId));
            }

            return result;
        } else {
            return new HashMap(16);
        }
    }
}
