package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.opplugin.Adjust.SubmitOp;
import kd.epm.eb.opplugin.Adjust.UnSubmitOp;

/** J42: submitting an adjust bill books its cut as budget occupation in the cube; taking the submit back releases it. */
class J42AdjustBillTest {

    @Test
    void submitOccupiesTheCutAndUnsubmitReleasesIt() {
        Models.reset();
        DynamicObject model = Models.model("AM", "4", new String[][] {{"Year", "FY2024"}, {"Version", "V1"}, {"Currency", "CNY"},
            {"Scenario", "NoScenario"}, {"Process", "IRpt"}, {"ChangeType", "CurrentPeriod"}, {"InternalCompany", "ICNone"},
            {"DataType", "Budget"}, {"AuditTrail", "BudgetOccupation"}, {"Period", "M01"}, {"Entity", "E1"}, {"Account", "A1"}});
        DynamicObject bill = Models.row("eb_adjustbill", "model", model, "year", Models.row("x", "number", "FY2024"),
                "version", Models.row("x", "number", "V1"), "currency", Models.row("x", "number", "CNY"));
        bill.getDynamicObjectCollection("adjdetailentity").add(Models.row("adjdetailentity", "period", Models.row("x", "number", "M01"),
                "entity", Models.row("x", "number", "E1"), "account", Models.row("x", "number", "A1"), "adjustdata", new BigDecimal("-30")));
        DynamicObject[] bills = {bill};

        new SubmitOp().beginOperationTransaction(new BeginOperationTransactionArgs("submit", bills));
        String submitted = occupation(model) + " " + bill.getDynamicObjectCollection("adjdetailentity").get(0).getBigDecimal("submitvalue");
        new UnSubmitOp().beginOperationTransaction(new BeginOperationTransactionArgs("unsubmit", bills));

        assertEquals("-30 -30", submitted);
        assertEquals("0 0", occupation(model) + " " + bill.getDynamicObjectCollection("adjdetailentity").get(0).getBigDecimal("submitvalue"));
    }

    private static String occupation(DynamicObject model) {
        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        select.addFilter("AuditTrail", "BudgetOccupation");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        return cells.isEmpty() ? "none" : new BigDecimal(String.valueOf(cells.get(0).getValue().getValue())).stripTrailingZeros().toPlainString();
    }
}
