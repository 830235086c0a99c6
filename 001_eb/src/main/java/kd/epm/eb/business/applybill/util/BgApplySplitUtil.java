/*
 * Supports budget decomposition bills (eb_bgdecompose) in three ways: it reads a decomposition
 * scheme's saved steps, builds an unsaved bill for one step, and checks a batch of new bills for
 * duplicates. The duplicate check treats source bill id, scheme id, step number and split org
 * together as a bill's identity. It compares the new bills against one another and against bills
 * already stored for the same model.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.common.applybill.ApplyBillStatusEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 预算分解单工具
 */
public class BgApplySplitUtil {

    /**
     * 预算分解单
     */
    private static final String EB_BGDECOMPOSE = "eb_bgdecompose";

    private static final BgApplySplitUtil INSTANCE = new BgApplySplitUtil();

    private BgApplySplitUtil() {
    }

    public static BgApplySplitUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 读取分解方案中保存的分解步骤
     */
    public DecpStepManager getStepDatasBySchemeObj(DynamicObject schemeDy) {
        // A missing scheme or blank rowsdata yields an empty manager instead of null, so callers
        // can read steps without a null check.
        String rowsData = schemeDy == null ? null : schemeDy.getString("rowsdata");
        if (StringUtils.isEmpty(rowsData)) {
            return new DecpStepManager();
        }
        DecpStepManager stepManager = SerializationUtils.fromJsonString(rowsData, DecpStepManager.class);
        // A JSON string that deserializes to null also falls back to an empty manager.
        return stepManager == null ? new DecpStepManager() : stepManager;
    }

    /**
     * 根据分解方案的步骤行生成一张预算分解单（未保存）
     *
     * @param parentBill       上一步的分解单，第一步时为空
     * @param stepNumber       分解步骤编码
     * @param schemeId         分解方案id
     * @param orderOrgId       下达组织
     * @param splitOrgId       分解组织
     * @param chargePersonsId  收发人员
     * @param appBill          来源审批单
     * @param bgApplyScheme    申报方案
     * @param isFirstStep      是否第一步
     * @param remark           备注
     */
    public DynamicObject createBgDecomposeBillNew(DynamicObject parentBill, String stepNumber, Long schemeId, Long orderOrgId,
                                                  Long splitOrgId, List<Long> chargePersonsId, ApproveBill appBill,
                                                  DynamicObject bgApplyScheme, boolean isFirstStep, String remark) {
        // appBill must not be null: model, year, version and data type are copied from it, and it
        // is the source on the first step.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(EB_BGDECOMPOSE);
        bill.set("model", appBill.getModel());
        bill.set("billtype", ApplyBillType.SPLIT.getNumber());
        bill.set("billstatus", ApplyBillStatusEnum.CREATION.getNumber());
        bill.set("decomposescheme", schemeId);
        bill.set("stepnumber", stepNumber);
        bill.set("org", orderOrgId);
        bill.set("splitorg", splitOrgId);
        bill.set("bgapplyscheme", bgApplyScheme);
        bill.set("year", appBill.getYear());
        bill.set("version", appBill.getVersion());
        bill.set("datatype", appBill.getDatatype());
        bill.set("remark", remark);
        // A null parent also counts as a first step, so the approval bill becomes the source even
        // when isFirstStep is false.
        if (isFirstStep || parentBill == null) {
            // 第一步直接来源于审批单
            bill.set("sourcebillid", String.valueOf(appBill.getId()));
            bill.set("srcbillnumber", appBill.getBillNo());
        } else {
            // Later steps point to the previous decomposition bill by id and number, so each bill
            // links back toward the approval bill.
            bill.set("sourcebillid", parentBill.getString("id"));
            bill.set("srcbillnumber", parentBill.getString("billnumber"));
        }
        if (chargePersonsId != null) {
            // Each person id becomes a new row of the multi-select chargeperson collection.
            DynamicObjectCollection chargePersons = bill.getDynamicObjectCollection("chargeperson");
            for (Long personId : chargePersonsId) {
                DynamicObject person = chargePersons.addNew();
                person.set("fbasedataid_id", personId);
            }
        }
        bill.set("creator", UserUtils.getUserId());
        bill.set("createdate", TimeServiceHelper.now());
        // The bill number is generated last, after every other field is set, with the bill itself
        // passed to the code rule.
        bill.set("billnumber", CodeRuleUtil.getCodeRuleNumber(EB_BGDECOMPOSE, bill));
        return bill;
    }

    /**
     * 校验待生成的分解单是否已存在（同一来源单据、分解方案、步骤与分解组织）
     *
     * @return 存在重复时返回提示信息，否则返回空串
     */
    public String checkCreateBillsRepeat(List<DynamicObject> bgDecomposeDys, Long modelId) {
        if (bgDecomposeDys == null || bgDecomposeDys.isEmpty()) {
            // An empty string means no duplicates, and the method never returns null.
            return "";
        }
        Set<String> sourceBillIds = new HashSet<>(16);
        Set<String> newKeys = new HashSet<>(16);
        List<String> repeatBills = new ArrayList<>(16);
        for (DynamicObject bill : bgDecomposeDys) {
            sourceBillIds.add(bill.getString("sourcebillid"));
            String key = getRepeatKey(bill.getString("sourcebillid"), bill.getLong("decomposescheme"),
                    bill.getString("stepnumber"), bill.getLong("splitorg"));
            // A false result from add marks a repeat within the batch itself, and the later bill's
            // number is recorded; two new bills keyed "100|5|S1|7" add the second one's number.
            if (!newKeys.add(key)) {
                repeatBills.add(bill.getString("billnumber"));
            }
        }
        // Querying only by the batch's source bill ids narrows stored bills before the full key is
        // compared.
        QFilter filter = new QFilter("sourcebillid", QCP.in, sourceBillIds);
        filter.and(new QFilter("model", QCP.equals, modelId));
        DynamicObjectCollection existBills = QueryServiceHelper.query(EB_BGDECOMPOSE,
                "billnumber,sourcebillid,decomposescheme,stepnumber,splitorg", filter.toArray());
        for (DynamicObject existBill : existBills) {
            String key = getRepeatKey(existBill.getString("sourcebillid"), existBill.getLong("decomposescheme"),
                    existBill.getString("stepnumber"), existBill.getLong("splitorg"));
            if (newKeys.contains(key)) {
                repeatBills.add(existBill.getString("billnumber"));
            }
        }
        if (repeatBills.isEmpty()) {
            return "";
        }
        // The repeated bill numbers are joined with commas into the %1 placeholder of the
        // localized message.
        return ResManager.loadResFormat("已存在相同的预算分解单：%1", "BgApplySplitUtil_0", "epm-eb-business",
                String.join(",", repeatBills));
    }

    private String getRepeatKey(String sourceBillId, long schemeId, String stepNumber, long splitOrgId) {
        // The '|' separators keep the four parts apart; source "100", scheme 5, step "S1" and org
        // 7 give "100|5|S1|7".
        return sourceBillId + "|" + schemeId + "|" + stepNumber + "|" + splitOrgId;
    }
}
