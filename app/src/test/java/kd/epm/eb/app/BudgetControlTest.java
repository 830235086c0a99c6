/*
 * Runs budget control end to end through one Launcher script. controlledModel() supplies save
 * commands for the model, its members, the control settings and three expense bills. The test
 * appends service and task commands that check the cube, run the control upgrade, post the budget,
 * request control for each bill and query the first bill's balance. The appended commands come
 * after every save and run in that order, so the balance read at the end follows all three
 * requests. Assertions search the printed output, which is also their failure message.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A budget of 100 is posted through the open API's cube save at the leaf EntityInput (org E1, account A1, June 2024)
 * of a model whose control was set up by its upgrade task (the control record table made, the control version read at
 * AuditTrail's total ATTotal); under the model's default rule (yearly total, month detail, over budget refused) an
 * expense bill of 40 passes and books its occupation, one of 150 is refused, one on account A2 without budget is
 * refused, and the balance query of the first bill shows 60 left. */
class BudgetControlTest {

    /**
     * Expected outcome per bill: EX1 asks for 40 of the 100 and passes. EX2 asks for 150, more
     * than both the 60 left and the whole 100, and is refused. EX3 is on account A2, where nothing
     * was posted, and is refused.
     */
    @Test
    void aBillWithinTheBudgetPassesAndOneOverItIsRefused(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The match rule's card takes the entity from the bill's org, the account from its
        // expenseitem and the currency from its currency. The bills' org, expense items and
        // currency carry the same numbers as the members E1, A1, A2 and CNY.
        List<String> lines = controlledModel();
        // The ShrekService payload lists nine dimension numbers. Each data row holds the value
        // first, then one member per dimension in that order, so 100 goes to E1, A1, FY2024.M06,
        // V1, Budget, CurrentPeriod, CNY, EntityInput and Money. Each ${@...} inserts the id of a
        // row the model lines saved, so these lines must follow them.
        lines.addAll(List.of(
                "service OlapCheckService checkCube ${@epm_model:M01}L 0L",
                "task kd.epm.eb.business.ebupgrades.tasks.control.ControlUpgradesTask models=${@epm_model:M01}",
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],\"data\":[[100,\"E1\",\"A1\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}",
                "service BgControlService requestBudget er_expensebill ${@er_expensebill:EX1} submit",
                "service BgControlService requestBudget er_expensebill ${@er_expensebill:EX2} submit",
                "service BgControlService requestBudget er_expensebill ${@er_expensebill:EX3} submit",
                "service BgControlService queryBalance er_expensebill ${@er_expensebill:EX1}"));
        // Files.write stores the lines one per line and returns the path, which runFile then
        // executes in order.
        launcher.runFile(Files.write(dir.resolve("control.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Printed by the control upgrade task.
        assertTrue(shown.contains("upgrade succeeded"), shown);
        // EX1's request must yield a passing ControlResult.
        assertTrue(shown.contains("result: ControlResult{result=PASS"), shown);
        // The over-budget message must list EX2's members: org E1, account A1 and month member
        // FY2024.M06.
        assertTrue(shown.contains("以下可用预算余额不足") && shown.contains("E1 - E1，A1 - A1，FY2024.M06 - FY2024.M06"), shown);
        // EX3's refusal lists account A2 with the same org and month members.
        assertTrue(shown.contains("E1 - E1，A2 - A2，FY2024.M06 - FY2024.M06"), shown);
        // The balance is budget minus occupation, 100 - 40 = 60, with the refused EX2 and EX3
        // adding no occupation.
        assertTrue(shown.contains("\"budget\":100") && shown.contains("\"occupation\":40") && shown.contains("\"balance\":60"), shown);
    }

    /** A budget model (bgmd) under budget control, as commands: its nine dimensions and members (ATTotal above EntityInput,
     * FY2024 above its months, the versions V1 and ACTUAL), its data set, control version, control dimensions, the default
     * control rule (yearly total, month detail, over budget refused), the expense bill's registration and dimension match
     * rule, and three expense bills (40 and 150 on account A1, 30 on account A2) of org E1 in June 2024. */
    static List<String> controlledModel() {
        // Returned as a new ArrayList because List.of is unmodifiable and the caller appends to
        // the result. Lines are ordered so each @form:number reference names a row saved above it.
        // Each dimension comes before its root member, and roots before children. The data set
        // comes before accounts A1 and A2, which point at it, and the bill registrations before
        // the control process and bill structure. The business model comes before the control
        // version, control dimensions and match rule, and items and currency before the three
        // bills. The nine control dimension entries give each dimension's id and number in
        // dimension order.
        return new ArrayList<>(List.of(
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_dimension model=@epm_model:M01,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1,issysdimension=true",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save epm_dimension model=@epm_model:M01,number=BudgetPeriod,name=BudgetPeriod,shortnumber=BudgetPeriod,membermodel=epm_bperiodmembertree,dseq=2,issysdimension=true",
                "save epm_bperiodmembertree model=@epm_model:M01,dimension=@epm_dimension:BudgetPeriod,number=BudgetPeriod,name=BudgetPeriod,longnumber=BudgetPeriod,level=1",
                "save epm_dimension model=@epm_model:M01,number=Version,name=Version,shortnumber=Version,membermodel=epm_versionmembertree,dseq=3,issysdimension=true",
                "save epm_versionmembertree model=@epm_model:M01,dimension=@epm_dimension:Version,number=Version,name=Version,longnumber=Version,level=1",
                "save epm_dimension model=@epm_model:M01,number=DataType,name=DataType,shortnumber=DataType,membermodel=epm_datatypemembertree,dseq=4,issysdimension=true",
                "save epm_datatypemembertree model=@epm_model:M01,dimension=@epm_dimension:DataType,number=DataType,name=DataType,longnumber=DataType,level=1",
                "save epm_dimension model=@epm_model:M01,number=ChangeType,name=ChangeType,shortnumber=ChangeType,membermodel=epm_changetypemembertree,dseq=5,issysdimension=true",
                "save epm_changetypemembertree model=@epm_model:M01,dimension=@epm_dimension:ChangeType,number=ChangeType,name=ChangeType,longnumber=ChangeType,level=1",
                "save epm_dimension model=@epm_model:M01,number=Currency,name=Currency,shortnumber=Currency,membermodel=epm_currencymembertree,dseq=6,issysdimension=true",
                "save epm_currencymembertree model=@epm_model:M01,dimension=@epm_dimension:Currency,number=Currency,name=Currency,longnumber=Currency,level=1",
                "save epm_dimension model=@epm_model:M01,number=AuditTrail,name=AuditTrail,shortnumber=AuditTrail,membermodel=epm_audittrialmembertree,dseq=7,issysdimension=true",
                "save epm_audittrialmembertree model=@epm_model:M01,dimension=@epm_dimension:AuditTrail,number=AuditTrail,name=AuditTrail,longnumber=AuditTrail,level=1",
                "save epm_dimension model=@epm_model:M01,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=8,issysdimension=true",
                "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,number=Metric,name=Metric,longnumber=Metric,level=1",
                "save eb_businessmodel model=@epm_model:M01,number=AunnalBudget,name=AunnalBudget",
                "save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:AunnalBudget,entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:BudgetPeriod,entryentity[2].datasetdim=@epm_dimension:Version,entryentity[3].datasetdim=@epm_dimension:DataType,entryentity[4].datasetdim=@epm_dimension:ChangeType,entryentity[5].datasetdim=@epm_dimension:Currency,entryentity[6].datasetdim=@epm_dimension:AuditTrail,entryentity[7].datasetdim=@epm_dimension:Metric",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=E1,longnumber=Entity!E1,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=A1,longnumber=Account!A1,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=true,dataset=@eb_dataset:DS1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=A2,longnumber=Account!A2,level=2,dseq=1,storagetype=0,aggoprt=0,isleaf=true,dataset=@eb_dataset:DS1",
                "save epm_bperiodmembertree model=@epm_model:M01,dimension=@epm_dimension:BudgetPeriod,parent=@epm_bperiodmembertree:BudgetPeriod,number=FY2024,name=FY2024,longnumber=BudgetPeriod!FY2024,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=false,effmonth=1,effday=1,expmonth=12,expday=31",
                "save epm_bperiodmembertree model=@epm_model:M01,dimension=@epm_dimension:BudgetPeriod,parent=@epm_bperiodmembertree:FY2024,number=FY2024.M01,name=FY2024.M01,longnumber=BudgetPeriod!FY2024!FY2024.M01,level=3,dseq=1,storagetype=0,aggoprt=0,isleaf=true,effmonth=1,effday=1,expmonth=1,expday=31",
                "save epm_bperiodmembertree model=@epm_model:M01,dimension=@epm_dimension:BudgetPeriod,parent=@epm_bperiodmembertree:FY2024,number=FY2024.M06,name=FY2024.M06,longnumber=BudgetPeriod!FY2024!FY2024.M06,level=3,dseq=6,storagetype=0,aggoprt=0,isleaf=true,effmonth=6,effday=1,expmonth=6,expday=30",
                "save epm_bperiodmembertree model=@epm_model:M01,dimension=@epm_dimension:BudgetPeriod,parent=@epm_bperiodmembertree:FY2024,number=FY2024.M07,name=FY2024.M07,longnumber=BudgetPeriod!FY2024!FY2024.M07,level=3,dseq=7,storagetype=0,aggoprt=0,isleaf=true,effmonth=7,effday=1,expmonth=7,expday=31",
                "save epm_versionmembertree model=@epm_model:M01,dimension=@epm_dimension:Version,parent=@epm_versionmembertree:Version,number=V1,name=V1,longnumber=Version!V1,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_versionmembertree model=@epm_model:M01,dimension=@epm_dimension:Version,parent=@epm_versionmembertree:Version,number=ACTUAL,name=ACTUAL,longnumber=Version!ACTUAL,level=2,dseq=1,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_datatypemembertree model=@epm_model:M01,dimension=@epm_dimension:DataType,parent=@epm_datatypemembertree:DataType,number=Budget,name=Budget,longnumber=DataType!Budget,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_changetypemembertree model=@epm_model:M01,dimension=@epm_dimension:ChangeType,parent=@epm_changetypemembertree:ChangeType,number=CurrentPeriod,name=CurrentPeriod,longnumber=ChangeType!CurrentPeriod,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_currencymembertree model=@epm_model:M01,dimension=@epm_dimension:Currency,parent=@epm_currencymembertree:Currency,number=CNY,name=CNY,longnumber=Currency!CNY,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_audittrialmembertree model=@epm_model:M01,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrialmembertree:AuditTrail,number=ATTotal,name=ATTotal,longnumber=AuditTrail!ATTotal,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=false",
                "save epm_audittrialmembertree model=@epm_model:M01,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrialmembertree:ATTotal,number=EntityInput,name=EntityInput,longnumber=AuditTrail!ATTotal!EntityInput,level=3,dseq=0,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,parent=@epm_metricmembertree:Metric,number=Money,name=Money,longnumber=Metric!Money,level=2,dseq=0,storagetype=0,aggoprt=0,isleaf=true,datatype=1",
                "save epm_datatypemembertree model=@epm_model:M01,dimension=@epm_dimension:DataType,parent=@epm_datatypemembertree:DataType,number=Actual,name=Actual,longnumber=DataType!Actual,level=2,dseq=1,storagetype=0,aggoprt=0,isleaf=true",
                "save epm_changetypemembertree model=@epm_model:M01,dimension=@epm_dimension:ChangeType,parent=@epm_changetypemembertree:ChangeType,number=Occupation,name=Occupation,longnumber=ChangeType!Occupation,level=2,dseq=1,storagetype=0,aggoprt=0,isleaf=true",
                "save bos_org number=E1,name=Org1",
                "save bos_org_structure org=@bos_org:E1,view=2L,longnumber=E1",
                "save eb_bgcontrolbizreg number=er_expensebill,name=Expense,fieldtable=er_expensebill,type=0",
                "save eb_bgcontrolprocess number=P1,name=P1,enable=1,entryentity[0].bill=@eb_bgcontrolbizreg:er_expensebill,entryentity[0].takeoperation=submit,entryentity[0].takevalue=amount,entryentity[0].priority=1",
                "save eb_bgcontrolprocessorg org=@bos_org:E1,controlprocess=@eb_bgcontrolprocess:P1",
                "save eb_bgcontrolbizreg number=org,name=Org,type=1",
                "save eb_bgcontrolbizreg number=bizdate,name=BizDate,type=2",
                "save eb_structofbill number=er_expensebill,name=Expense,billtype=bill,bizunitfield=@eb_bgcontrolbizreg:org,biztimefield=@eb_bgcontrolbizreg:bizdate",
                "save eb_controlversion model=@epm_model:M01,bussmodel=@eb_businessmodel:AunnalBudget,effectivetime=2024-01-01,invalidtime=2024-12-31,version=@epm_versionmembertree:V1,acversion=@epm_versionmembertree:ACTUAL,datatype=@epm_datatypemembertree:Budget,audittrail=@epm_audittrialmembertree:EntityInput",
                "save eb_bgmcontroldimension model=@epm_model:M01,businessmodel=@eb_businessmodel:AunnalBudget,entryentity[0].dimensionid=${@epm_dimension:Entity}L,entryentity[0].dimensionnumber=Entity,entryentity[1].dimensionid=${@epm_dimension:Account}L,entryentity[1].dimensionnumber=Account,entryentity[2].dimensionid=${@epm_dimension:BudgetPeriod}L,entryentity[2].dimensionnumber=BudgetPeriod,entryentity[3].dimensionid=${@epm_dimension:Version}L,entryentity[3].dimensionnumber=Version,entryentity[4].dimensionid=${@epm_dimension:DataType}L,entryentity[4].dimensionnumber=DataType,entryentity[5].dimensionid=${@epm_dimension:ChangeType}L,entryentity[5].dimensionnumber=ChangeType,entryentity[6].dimensionid=${@epm_dimension:Currency}L,entryentity[6].dimensionnumber=Currency,entryentity[7].dimensionid=${@epm_dimension:AuditTrail}L,entryentity[7].dimensionnumber=AuditTrail,entryentity[8].dimensionid=${@epm_dimension:Metric}L,entryentity[8].dimensionnumber=Metric",
                "save er_expenseitemedit number=A1,name=Taxi",
                "save er_expenseitemedit number=A2,name=Hotel",
                "save bd_currency number=CNY,name=CNY",
                "save eb_bgcontrolbizreg number=expenseitem,name=ExpenseItem,type=2",
                "save eb_bgcontrolbizreg number=currency,name=Currency,type=5",
                "save eb_adddimmaterule number=G1,name=G1,bill=@eb_structofbill:er_expensebill,status=true,isonlycheck=false,cardentity[0].number=R1,cardentity[0].title=R1,cardentity[0].model=@epm_model:M01,cardentity[0].bussmodel=@eb_businessmodel:AunnalBudget,cardentity[0].entityfield=@eb_bgcontrolbizreg:org,cardentity[0].accountfield=@eb_bgcontrolbizreg:expenseitem,cardentity[0].yearfield=@eb_bgcontrolbizreg:bizdate,cardentity[0].currencyfield=@eb_bgcontrolbizreg:currency,cardentity[0].effectivetime=2024-01-01,cardentity[0].priority=1,cardentity[0].isonlycontrolsuit=true,cardentity[0].metricfield=@epm_metricmembertree:Money",
                "save eb_bgcontrolrulemain model=@epm_model:M01,isdefault=true,periodclassify=1,controltype=3,coefficient=1,isbeyond=false,effectivedate=2024-01-01",
                "save er_expensebill billno=EX1,description=Taxi,org=@bos_org:E1,bizdate=2024-06-15,amount=40,expenseitem=@er_expenseitemedit:A1,currency=@bd_currency:CNY",
                "save er_expensebill billno=EX2,description=Taxi,org=@bos_org:E1,bizdate=2024-06-16,amount=150,expenseitem=@er_expenseitemedit:A1,currency=@bd_currency:CNY",
                "save er_expensebill billno=EX3,description=Hotel,org=@bos_org:E1,bizdate=2024-06-17,amount=30,expenseitem=@er_expenseitemedit:A2,currency=@bd_currency:CNY"));
    }
}
