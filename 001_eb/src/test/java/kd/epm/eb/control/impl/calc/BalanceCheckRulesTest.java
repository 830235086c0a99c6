package kd.epm.eb.control.impl.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * The balance check a budget request of a business bill rests on: balance = budget × coefficient − occupied −
 * executed − actual changes, the rule's strictness deciding between refusal and warning, and the occupation logs.
 */
class BalanceCheckRulesTest {

    private BizModel model;

    private final Map<String, Long> memberIds = new HashMap<>();

    @BeforeEach
    void model() {
        ORM.clearAll();
        ModelCacheContext.removeAllModel();
        DB.reset();
        DynamicObject obj = save("epm_model", "number", "M7", "shownumber", "M7", "name", "M7", "reportType", "4", "version", 0L);
        List<Dimension> dimensions = new ArrayList<>();
        String[][] dimensionsAndMembers = {{"Entity", "ORG1"}, {"Account", "A1", "A2"}, {"Year", "FY2024"},
                {"Period", "M01", "M02"}, {"ChangeType", "Occupation", "Execute"}};
        for (String[] dm : dimensionsAndMembers) {
            String entity = "epm_" + dm[0].toLowerCase() + "membertree";
            DynamicObject dimension = save("epm_dimension", "model", obj, "number", dm[0], "name", dm[0], "shortnumber", dm[0],
                    "membermodel", entity, "dseq", dimensions.size(), "issysdimension", true);
            Dimension dim = new Dimension((Long) dimension.getPkValue(), dm[0], dm[0]);
            dim.setMemberModel(entity);
            dimensions.add(dim);
            DynamicObject root = member(entity, obj, dimension, dm[0], null, 1, 0);
            for (int i = 1; i < dm.length; i++) {
                memberIds.put(dm[i], (Long) member(entity, obj, dimension, dm[i], root, 2, i).getPkValue());
            }
        }
        model = new BizModel(obj);
        model.setDimension(dimensions);
    }

    /** Over the balance of a cell, its details taken together: a strict rule refuses, one that may be exceeded only warns unless the bill validates strictly. */
    @Test
    void overTheBalanceIsRefusedOrOnlyWarnedByTheRule() {
        // 100 × 1.2 − 20 occupied − 30 executed − 10 actual changes = 60
        ControlParameter atBalance = parameter();
        ControlParam exact = param(atBalance, "A1", 60, false);
        assertTrue(check(atBalance, exact));
        assertEquals(0, new BigDecimal(60).compareTo(exact.getBalance()));
        assertEquals(ControlResultEnum.PASS, atBalance.getResult().getResult());

        ControlParameter strict = parameter();
        ControlParam first = param(strict, "A1", 30, false);
        ControlParam second = param(strict, "A1", 31, false);
        assertFalse(check(strict, first, second));
        assertTrue(first.isBeyondBudget() && second.isBeyondBudget());
        assertEquals(ControlResultEnum.BEYOND, strict.getResult().getResult());
        assertEquals(ControlCauseEnum.BYOND, strict.getResult().getCause().get(0).getCause());
        assertEquals(0, BigDecimal.ONE.compareTo(first.getBeyondBalanceValue()));

        ControlParameter twoCells = parameter();
        assertTrue(check(twoCells, param(twoCells, "A1", 30, false), param(twoCells, "A2", 31, false)));

        ControlParameter permissive = parameter();
        ControlParam warned = param(permissive, "A1", 61, true);
        assertTrue(check(permissive, warned));
        assertEquals(ControlResultEnum.PASS, permissive.getResult().getResult());
        assertTrue(warned.isBeyondWarning());

        ControlParameter validated = parameter();
        validated.getControlManager().setValidBalance(true);
        assertFalse(check(validated, param(validated, "A1", 61, true)));
        assertEquals(ControlCauseEnum.PERMIT, validated.getResult().getCause().get(0).getCause());
    }

    /** A release passes even on an overspent cell; an adjustment may lower a budget only by what is left of it; uncontrolled details and bills without balance calculation pass. */
    @Test
    void decreasesAndUncontrolledDetails() {
        ControlParameter release = parameter();
        ControlParam overspent = param(release, "A1", -10, false);
        overspent.getActualValues().get("Execute").put("FY2024_M01", new BigDecimal(150));
        assertTrue(check(release, overspent));
        assertEquals(0, new BigDecimal(-60).compareTo(overspent.getBalance()));

        ControlParameter fits = parameter();
        assertTrue(check(fits, adjustment(fits, -60)));
        ControlParameter lowered = parameter();
        ControlParam adjusted = adjustment(lowered, -61);
        assertFalse(check(lowered, adjusted));
        assertTrue(adjusted.getAdjustCheckBeyond());
        assertEquals(0, new BigDecimal(-1).compareTo(adjusted.getAdjustCheckBalance()));

        ControlParameter uncontrolled = parameter();
        ControlParam notControlled = param(uncontrolled, "A1", 500, false);
        notControlled.setControlType(ControlTypeEnum.NOTCONTROL);
        assertTrue(check(uncontrolled, notControlled));

        ControlParameter noBalance = parameter();
        noBalance.getControlManager().setCalcBalance(false);
        assertTrue(check(noBalance, param(noBalance, "A1", 500, false)));
    }

    /**
     * A request logs its occupation, an execution its execution, details of a cell adding up to a decrease nothing; a bill
     * submitted again logs only the difference, and a closed bill may not occupy again until reopened.
     */
    @Test
    void occupationsAreLoggedOnceAndNotAfterClosing() {
        ControlParameter occupy = parameter();
        BalanceCheck occupied = balanceCheck(occupy, true, param(occupy, "A1", 50, false));
        occupied.calc();
        BgControlRecord log = occupied.getBgControlRecords().iterator().next();
        assertEquals(0, new BigDecimal(50).compareTo(log.getAmount()));
        assertEquals("Occupation", log.getMemberNumber("ChangeType"));
        assertEquals(BgControlRecord.OccupationType.INITOCC.getNumber(), log.getOccType());

        ControlParameter execute = parameter();
        ControlParam executed = param(execute, "A1", 50, false);
        executed.setControlType(ControlTypeEnum.EXECUTE);
        BalanceCheck execution = balanceCheck(execute, true, executed);
        execution.calc();
        log = execution.getBgControlRecords().iterator().next();
        assertEquals("Execute", log.getMemberNumber("ChangeType"));
        assertEquals(BgControlRecord.OccupationType.EXECUTE.getNumber(), log.getOccType());

        ControlParameter decrease = parameter();
        BalanceCheck decreased = balanceCheck(decrease, true, param(decrease, "A1", 20, false), param(decrease, "A1", -30, false));
        decreased.calc();
        assertTrue(decreased.getBgControlRecords().isEmpty());

        // submitted again: only the difference from the 80 occupied before is logged and checked, though 100 is over the balance
        record(1, "1001", null, "initocc", 80);
        ControlParameter again = parameter();
        again.getDataManager().getModel().put(model.getKey(), model);
        BalanceCheck resubmission = balanceCheck(again, true, param(again, "A1", 100, false));
        assertTrue(resubmission.calc());
        log = resubmission.getBgControlRecords().iterator().next();
        assertEquals(0, new BigDecimal(20).compareTo(log.getAmount()));
        assertEquals(BgControlRecord.OccupationType.REVOCC.getNumber(), log.getOccType());

        record(2, "1001", null, "clsocc", -80);
        ControlParameter closed = parameter();
        closed.getDataManager().getModel().put(model.getKey(), model);
        KDBizException refused = assertThrows(KDBizException.class, () -> balanceCheck(closed, true, param(closed, "A1", 100, false)).calc());
        assertEquals("单据已关闭，不允许重新占用，请先重启预算。", refused.getMessage());
    }

    /** An execution draws first on the open occupation of its source bill, logged as a write-off against it; only the rest is checked against the balance. */
    @Test
    void anExecutionDrawsOnItsSourceOccupationFirst() {
        record(1, "900", null, "initocc", 100);
        BalanceCheck check = execution(150);
        assertTrue(check.calc());
        BgControlRecord writeOff = check.getBgControlRecords().stream().filter(r -> "900".equals(r.getRefBizId())).findFirst().get();
        assertEquals(0, new BigDecimal(-100).compareTo(writeOff.getAmount()));
        assertEquals(BgControlRecord.OccupationType.WOOCC.getNumber(), writeOff.getOccType());
        assertEquals(0, new BigDecimal(50).compareTo(check.getControlParams().iterator().next().getAmend()));

        // another bill already drew 70 of the source's 100: the 150 - 30 left over the balance of 60 is refused
        record(2, "950", "900", "woocc", -70);
        check = execution(150);
        assertFalse(check.calc());
        writeOff = check.getBgControlRecords().stream().filter(r -> "900".equals(r.getRefBizId())).findFirst().get();
        assertEquals(0, new BigDecimal(-30).compareTo(writeOff.getAmount()));
        assertEquals(0, new BigDecimal(120).compareTo(check.getControlParams().iterator().next().getAmend()));
    }

    /** The time plan is the value calculator, listed by itself and not among all or the warning calculators. */
    @Test
    void theTimePlanIsListedAsTheValueCalculator() {
        assertEquals(List.of(CalculatorTypeEnum.TIME_PLAN), CalculatorTypeEnum.getValueTypes());
        assertFalse(CalculatorTypeEnum.getAllTypes().contains(CalculatorTypeEnum.TIME_PLAN)
                || CalculatorTypeEnum.getWaringTypes().contains(CalculatorTypeEnum.TIME_PLAN));
    }

    /** A check formula whose word AND after a comparison is followed by a bracket joins the two comparisons. */
    @Test
    void andBeforeABracketJoinsTwoComparisons() {
        kd.epm.eb.business.expr.parse.Parse2RPN parse = new kd.epm.eb.business.expr.parse.Parse2RPN("1=1 AND (2=2)");
        parse.parse();
        assertEquals(kd.epm.eb.business.expr.oper.OperationType.LOGIC_AND_OP,
                ((kd.epm.eb.business.expr.expr.BinaryExpr) parse.getExpr()).getOperType().getSID());
    }

    /** An occupation log of the bill on ORG1/A1/FY2024/M01, referring to the source bill when given. */
    private void record(long id, String bizId, String refBizId, String occType, int amount) {
        DB.update(null, "insert into t_eb_bgcontrolrecord(fid, fmodelid, fbizid, frefbizid, fentitynumber, forgunitid, faccountid, fyearid,"
                + " fperiodid, foccperiodid, focctype, fbgmemberjson, fctid, famount) values (?, ?, ?, ?, 'pm_purorderbill', ?, ?, ?, ?, 0, ?, '{}', ?, ?)",
                id, model.getId(), bizId, refBizId, memberIds.get("ORG1"), memberIds.get("A1"), memberIds.get("FY2024"), memberIds.get("M01"),
                occType, memberIds.get("Occupation"), amount);
    }

    /** This bill executing the amount, its source bill 900. */
    private BalanceCheck execution(int amount) {
        ControlParameter parameter = parameter();
        parameter.getDataManager().getModel().put(model.getKey(), model);
        parameter.getDataManager().setSourceBizUnit(new HashMap<>(Map.of("pm_requirapplybill", new HashSet<>(List.of(900L)))));
        ControlParam executed = param(parameter, "A1", amount, false);
        executed.setControlType(ControlTypeEnum.EXECUTE);
        return balanceCheck(parameter, true, executed);
    }

    private boolean check(ControlParameter parameter, IControlParam... params) {
        return balanceCheck(parameter, false, params).calc();
    }

    /** An adjust bill lowering the budget of the cell by the amount, as the adjustment check hands it over. */
    private ControlParam adjustment(ControlParameter parameter, int amount) {
        parameter.setHasAdjustCheck(true);
        ControlParam p = param(parameter, "A1", 0, false);
        p.setAdjustCheckFlag(true);
        p.setAdjustCheckAmount(new BigDecimal(amount));
        p.setAdjustCheckAmend(new BigDecimal(amount));
        return p;
    }

    private BalanceCheck balanceCheck(ControlParameter parameter, boolean occupy, IControlParam... params) {
        BalanceCheck check = BalanceCheck.getInterface(new LogStats("budget-control-log : ")).setParameter(parameter)
                .setControlParams(List.of(params));
        check.setNeedOccupation(occupy);
        return check;
    }

    private static ControlParameter parameter() {
        DynamicObject bill = new DynamicObject(new DynamicObjectType("pm_purorderbill"));
        bill.set("id", 1001L);
        bill.set("billno", "B1001");
        ControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bill, "submit"));
        return parameter;
    }

    /** A detail of the bill on ORG1/account/FY2024/M01 asking for the amount, its cell budgeted 100 under a coefficient of 1.2. */
    private ControlParam param(ControlParameter parameter, String account, int amount, boolean beyond) {
        ControlParam p = new ControlParam();
        p.setBizModel(model);
        p.setBizId(parameter.getBizId());
        for (Dimension dimension : model.getDimensions()) {
            String number = Map.of("Entity", "ORG1", "Account", account, "Year", "FY2024", "Period", "M01",
                    "ChangeType", "Occupation").get(dimension.getNumber());
            Member member = new Member(memberIds.get(number));
            member.setNumber(number);
            member.setDimension(dimension);
            p.setMember(true, member);
            p.setMember(false, member);
        }
        BgControlSetting setting = BgControlSetting.createDefault();
        setting.setBeyond(beyond);
        setting.setCoefficient(new BigDecimal("1.2"));
        p.setSetting(setting);
        p.setControlType(ControlTypeEnum.OCCUPATION);
        p.getBudgetValues().put("FY2024_M01", new BigDecimal(100));
        p.getActualValues().put("Occupation", new HashMap<>(Map.of("FY2024_M01", new BigDecimal(20))));
        p.getActualValues().put("Execute", new HashMap<>(Map.of("FY2024_M01", new BigDecimal(30))));
        p.getActualValues().put("ActualChanges", new HashMap<>(Map.of("FY2024_M01", new BigDecimal(10))));
        p.setAmount(new BigDecimal(amount));
        p.setAmend(new BigDecimal(amount));
        return p;
    }

    private static DynamicObject member(String entity, DynamicObject model, DynamicObject dimension, String number, DynamicObject parent, int level, int seq) {
        return save(entity, "model", model, "dimension", dimension, "number", number, "name", number, "parent", parent,
                "longnumber", parent == null ? number : parent.getString("number") + "!" + number, "level", level, "dseq", seq,
                "storagetype", "0", "aggoprt", "0", "disable", false, "enable", true, "isleaf", parent != null);
    }

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
