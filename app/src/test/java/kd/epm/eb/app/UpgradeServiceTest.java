/*
 * Runs the deploy-time upgrade services and the model upgrade tasks against seeded data and checks
 * the database state they leave. The approve-bill and open API tests call a named service's
 * beforeExecuteSqlWithResult through the Launcher, then read tables directly with DB.query. The
 * task tests seed an old-style model through a command file and insert legacy rows with plain SQL.
 * They then run the listed task classes for the model's id and compare the converted rows. Two
 * tests share failedControlUpgrade to check that a failing control upgrade is rolled back, and the
 * id helper turns a one-value query into a long.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The deploy-time upgrades: approve bills without a sort value get one, the older bill the smaller; the open API sort is upgraded;
 * a model's upgrade tasks convert its old data. */
class UpgradeServiceTest {

    @Test
    void approveBillsAreSortedByTheirCreationDate() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.save("epm_model", List.of("number=M01,name=M01,reporttype=4"));
        // The later bill is saved before the older one, so an ordering that followed save order
        // would give the reverse of the expected list; only ordering by createdate passes.
        Object later = launcher.save("eb_approvebill", List.of("billno=AB2,billstatus=B,modelid=M01,createdate=2024-03-02")).get(0).getPkValue();
        Object older = launcher.save("eb_approvebill", List.of("billno=AB1,billstatus=B,modelid=M01,createdate=2024-03-01")).get(0).getPkValue();

        // The four string arguments are passed to the upgrade hook in this order: a version, a
        // second value, the app and the script name.
        assertTrue(launcher.service("ApproveBillSortValUpService", "beforeExecuteSqlWithResult", List.of("1.0", "1", "epm", "upgrade.sql")));

        // Both the returned flag and the printed result line must report success; the whole output
        // serves as the failure message.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("result: success=true"), out.toString(StandardCharsets.UTF_8));
        // Collects bill ids in sort-value order; with the older bill ranked first, the list must
        // equal [older, later].
        List<Object> sorted = DB.query(null, "select fid from t_eb_approvebill order by fsortval", rs -> {
            List<Object> bills = new ArrayList<>();
            while (rs.next()) {
                bills.add(rs.getLong(1));
            }
            return bills;
        });
        assertEquals(List.of(older, later), sorted);
        // A null and a 0 both count as a missing sort value, so neither bill may be left with
        // either. A result of -1 would mean the count query returned no row.
        assertEquals(0L, (long) DB.query(null, "select count(*) from t_eb_approvebill where fsortval is null or fsortval = 0", rs -> rs.next() ? rs.getLong(1) : -1L));
    }

    /** The open API upgrade inserts this application's API sort and its name, and updates them when run again. */
    @Test
    void openApiSortIsInsertedThenUpdated() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        // Runs twice. The second run must update the existing sort instead of adding one, because
        // the join check below needs exactly one row.
        launcher.service("OpenApiUpgradeService", "beforeExecuteSqlWithResult", List.of("1.0", "1", "sys", "upgrade.sql"));
        launcher.service("OpenApiUpgradeService", "beforeExecuteSqlWithResult", List.of("1.0", "1", "sys", "upgrade.sql"));

        String shown = out.toString(StandardCharsets.UTF_8);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of success lines. Both runs must report success.
        assertEquals(2, shown.split("result: success=true", -1).length - 1, shown);
        // The lambda yields null unless the join returns exactly one row, since isLast must
        // already be true right after the first next.
        assertEquals("eb 预算管理", DB.query(null, "select s.fnumber, l.fname from t_openapi_custom_sort s join t_openapi_custom_sort_l l on l.fid = s.fid",
                rs -> rs.next() && rs.isLast() ? rs.getString(1) + " " + rs.getString(2) : null));
    }

    /** A model's upgrade runs its four upgrade tasks in one group over old data: its account gets a default data set,
     * its control dimensions keep their order with the data type and metric after them,
     * its control version reads AuditTrail's total and Budget under the default business model and its old control record
     * moves to the business model's control record table under the budget period of its year and period, its old adjust
     * bill's detail and budget periods take the budget period of its year and period and the Money metric, and its member permission
     * record gets the business model. */
    @Test
    void upgradeTasksConvertAModelsOldData(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The seed builds M06 with seven dimensions at dseq 0 to 6. It also adds separate year and
        // period trees, a control version that names only its version, three control dimensions
        // with seq 1 to 3, and an adjust bill whose detail row names a period and the bill a year.
        launcher.runFile(Files.writeString(dir.resolve("old.txt"), String.join("\n",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M06,shownumber=M06,name=M06,reporttype=7,datasource=@epm_datasource:ds",
                "save eb_businessmodel model=@epm_model:M06,number=AunnalBudget,name=AunnalBudget",
                "save epm_dimension model=@epm_model:M06,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:M06,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:M06,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=E1,longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_dimension model=@epm_model:M06,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1,issysdimension=true",
                "save epm_accountmembertree model=@epm_model:M06,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save epm_accountmembertree model=@epm_model:M06,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=A1,longnumber=Account!A1,level=2,isleaf=true",
                "save epm_dimension model=@epm_model:M06,number=BudgetPeriod,name=BudgetPeriod,shortnumber=BudgetPeriod,membermodel=epm_bperiodmembertree,dseq=2,issysdimension=true",
                "save epm_bperiodmembertree model=@epm_model:M06,dimension=@epm_dimension:BudgetPeriod,number=BudgetPeriod,name=BudgetPeriod,longnumber=BudgetPeriod,level=1",
                "save epm_bperiodmembertree model=@epm_model:M06,dimension=@epm_dimension:BudgetPeriod,parent=@epm_bperiodmembertree:BudgetPeriod,number=FY2024,name=FY2024,longnumber=BudgetPeriod!FY2024,level=2,isleaf=false",
                "save epm_bperiodmembertree model=@epm_model:M06,dimension=@epm_dimension:BudgetPeriod,parent=@epm_bperiodmembertree:FY2024,number=FY2024.M06,name=FY2024.M06,longnumber=BudgetPeriod!FY2024!FY2024.M06,level=3,isleaf=true",
                "save epm_dimension model=@epm_model:M06,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=3,issysdimension=true",
                "save epm_metricmembertree model=@epm_model:M06,dimension=@epm_dimension:Metric,number=Metric,name=Metric,longnumber=Metric,level=1",
                "save epm_metricmembertree model=@epm_model:M06,dimension=@epm_dimension:Metric,parent=@epm_metricmembertree:Metric,number=Money,name=Money,longnumber=Metric!Money,level=2,isleaf=true,datatype=1",
                "save epm_dimension model=@epm_model:M06,number=DataType,name=DataType,shortnumber=DataType,membermodel=epm_datatypemembertree,dseq=4,issysdimension=true",
                "save epm_datatypemembertree model=@epm_model:M06,dimension=@epm_dimension:DataType,number=DataType,name=DataType,longnumber=DataType,level=1",
                "save epm_datatypemembertree model=@epm_model:M06,dimension=@epm_dimension:DataType,parent=@epm_datatypemembertree:DataType,number=Budget,name=Budget,longnumber=DataType!Budget,level=2,isleaf=true",
                "save epm_dimension model=@epm_model:M06,number=AuditTrail,name=AuditTrail,shortnumber=AuditTrail,membermodel=epm_audittrialmembertree,dseq=5,issysdimension=true",
                "save epm_audittrialmembertree model=@epm_model:M06,dimension=@epm_dimension:AuditTrail,number=AuditTrail,name=AuditTrail,longnumber=AuditTrail,level=1",
                "save epm_audittrialmembertree model=@epm_model:M06,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrialmembertree:AuditTrail,number=ATTotal,name=ATTotal,longnumber=AuditTrail!ATTotal,level=2,isleaf=false",
                "save epm_audittrialmembertree model=@epm_model:M06,dimension=@epm_dimension:AuditTrail,parent=@epm_audittrialmembertree:ATTotal,number=EntityInput,name=EntityInput,longnumber=AuditTrail!ATTotal!EntityInput,level=3,isleaf=true",
                "save epm_dimension model=@epm_model:M06,number=Version,name=Version,shortnumber=Version,membermodel=epm_versionmembertree,dseq=6,issysdimension=true",
                "save epm_versionmembertree model=@epm_model:M06,dimension=@epm_dimension:Version,number=Version,name=Version,longnumber=Version,level=1",
                "save epm_versionmembertree model=@epm_model:M06,dimension=@epm_dimension:Version,parent=@epm_versionmembertree:Version,number=V1,name=V1,longnumber=Version!V1,level=2,isleaf=true",
                "save epm_yearmembertree model=@epm_model:M06,number=FY2024,name=FY2024,longnumber=FY2024,level=1",
                "save epm_periodmembertree model=@epm_model:M06,number=M_M06,name=June,longnumber=M_M06,level=1",
                "save eb_controlversion model=@epm_model:M06,version=@epm_versionmembertree:V1",
                "save eb_bgmcontroldimension model=@epm_model:M06,entryentity[0].dimensionid=${@epm_dimension:Entity}L,entryentity[0].dimensionnumber=Entity,entryentity[0].seq=1,entryentity[1].dimensionid=${@epm_dimension:Account}L,entryentity[1].dimensionnumber=Account,entryentity[1].seq=2,entryentity[2].dimensionid=${@epm_dimension:BudgetPeriod}L,entryentity[2].dimensionnumber=BudgetPeriod,entryentity[2].seq=3",
                "save eb_adjustbill billno=OLD1,billstatus=C,model=@epm_model:M06,year=@epm_yearmembertree:FY2024,adjdetailentity[0].entity=@epm_entitymembertree:E1,adjdetailentity[0].account=@epm_accountmembertree:A1,adjdetailentity[0].period=@epm_periodmembertree:M_M06,adjdetailentity[0].adjustdata=10")).toString());
        // Member ids are looked up by number so that the legacy rows inserted below can reference
        // them. The old control record carries amount 40, E1 and A1 as both its own and its
        // requested org and account, and FY2024 and June as its year and period.
        long model = id("select fid from t_eb_model where fnumber = 'M06'");
        long e1 = id("select fid from t_eb_structofent where fnumber = 'E1'");
        long a1 = id("select fid from t_eb_structofaccount where fnumber = 'A1'");
        long year = id("select fid from t_eb_structoffy where fnumber = 'FY2024'");
        long june = id("select fid from t_eb_structofperiod where fnumber = 'M_M06'");
        // the old control record (org, account, year and period) and member permission record the upgrade converts
        DB.execute(DBRoute.of("epm"), "insert into t_eb_bgcontrolrecord (fid, fmodelid, forgunitid, freqorgunitid, faccountid, freqaccountid, fyearid, fperiodid,"
                + " foccperiodid, famount, fbizid, fbiznumber, fentitynumber, foperation, fentryid, fversionid, fcurrencyid, fdatatypeid, faudittrailid, fctid,"
                + " fruleid, fcreatetime, focctype, frefbizid, frequestid, fstatus, fbgmemberjson) values (?, ?, ?, ?, ?, ?, ?, ?, 0, 40, 'B1', 'EX1',"
                + " 'er_expensebill', 'submit', 0, 0, 0, 0, 0, 0, 0, current_timestamp, '0', ' ', ' ', '1', ' ')", 9001L, model, e1, e1, a1, a1, year, june);
        // The permission record starts with a range id of 0; the check at the end requires the
        // business model's id there after the upgrade.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_membpermrecord (fid, fmodelid, fpermgroup, fbizctrlrangeid) values (?, ?, 'D', 0)", 9002L, model);

        // The placeholder resolves to M06's id. The tasks are listed in this order: account,
        // control, adjust bill, member permission.
        launcher.runFile(Files.writeString(dir.resolve("upgrade.txt"), "task kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.AccountUpgradesTask,"
                + "kd.epm.eb.business.ebupgrades.tasks.control.ControlUpgradesTask,kd.epm.eb.business.ebupgrades.tasks.AdjustBillUpgradeTask,"
                + "kd.epm.eb.business.ebupgrades.tasks.MembPermUpgradesTask models=${@epm_model:M06}").toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("upgrade succeeded"), shown);
        // These ids are read after the run because the checks compare converted rows against the
        // business model, the FY2024.M06 budget period and the Money metric.
        long busModel = id("select fid from t_eb_businessmodel where fnumber = 'AunnalBudget'");
        long june2024 = id("select fid from t_eb_structofbperiod where fnumber = 'FY2024.M06'");
        long money = id("select fid from t_eb_structofmetric where fnumber = 'Money'");
        // A data set value of 0 would mean the account never got its default data set. id also
        // returns 0 for a SQL NULL, because that is what JDBC's getLong returns.
        assertTrue(id("select fdataset from t_eb_structofaccount where fid = " + a1) != 0L, shown);
        // The account's metric row must point at Money, the only leaf under Metric in the seed.
        assertEquals(money, id("select fmetric from t_eb_accountmetric where fid = " + a1), shown);
        // An empty filter is enough here because the seed saves a single control version.
        DynamicObject version = QueryServiceHelper.queryOne("eb_controlversion", "audittrail.number a,datatype.number d,bussmodel.number b", new QFilter[0]);
        assertEquals("ATTotal Budget AunnalBudget", version.getString("a") + " " + version.getString("d") + " " + version.getString("b"), shown);
        // The business model's control record table is named t_eb_cr followed by the business
        // model's id. The old record's year FY2024 and period June become budget period
        // FY2024.M06, and its amount of 40 is kept.
        assertEquals(List.of(june2024, 40L), List.of(id("select fbgperiodid from t_eb_cr" + busModel), id("select famount from t_eb_cr" + busModel)), shown);
        // The bill's old year column must be cleared to 0, and the bill must gain the business
        // model.
        assertEquals(List.of(0L, busModel), List.of(id("select fyear from t_eb_adjustbill"), id("select fbizmodelid from t_eb_adjustbill")), shown);
        // The detail row's period June combined with the bill's year FY2024 gives budget period
        // FY2024.M06. The metric becomes Money, and the old period column is cleared to 0.
        assertEquals(List.of(june2024, money, 0L), List.of(id("select fbudgetperiod from t_eb_adjdetail"), id("select fmetric from t_eb_adjdetail"),
                id("select fperiod from t_eb_adjdetail")), shown);
        // the bill's budget periods, as the bill reads them back
        assertEquals(june2024, BusinessDataServiceHelper.load("eb_adjustbill", "budgetperiods", null)[0].getDynamicObjectCollection("budgetperiods")
                .get(0).getDynamicObject("fbasedataid").getPkValue(), shown);
        // The range id of 0 inserted before the run must now hold the business model's id.
        assertEquals(busModel, id("select fbizctrlrangeid from t_eb_membpermrecord"), shown);
        // the control dimensions keep their order, the data type and metric added after them
        assertEquals(List.of("1 Entity", "2 Account", "3 BudgetPeriod", "4 DataType", "5 Metric"), QueryServiceHelper.query("eb_bgmcontroldimension",
                "entryentity.seq s,entryentity.dimensionnumber d", null).stream().map(r -> r.getInt("s") + " " + r.getString("d")).sorted().toList(), shown);
    }

    /** The control upgrade of a model without the Metric dimension fails after it has filled the model's empty control
     * dimensions: its transaction is rolled back, so the control dimensions stay empty. */
    @Test
    void aFailedControlUpgradeKeepsNothingOfTheModel(@TempDir Path dir) throws Exception {
        // An empty suffix saves the control dimension record with no entries, which is the case
        // the upgrade fills before failing.
        String shown = failedControlUpgrade(dir, "");
        assertTrue(shown.contains("upgrade failed and rolled back"), shown);
        // Index [0] reads the model's only control dimension record; an entry count of zero shows
        // that the filled rows did not survive the rollback.
        assertEquals(0, BusinessDataServiceHelper.load("eb_bgmcontroldimension", "entryentity.dimensionnumber", null)[0]
                .getDynamicObjectCollection("entryentity").size(), shown);
    }

    /** The rollback of a failed control upgrade gives the control dimensions back their backed-up order, whatever order their rows were stored in. */
    @Test
    void aRolledBackControlUpgradeKeepsTheDimensionsOrder(@TempDir Path dir) throws Exception {
        // AuditTrail is stored at entry index 0 with seq 2, and Entity at index 1 with seq 1, so
        // storage order and seq disagree. After the rollback, the sorted pairs must still read 1
        // Entity, 2 AuditTrail.
        String shown = failedControlUpgrade(dir, ",entryentity[0].dimensionid=${@epm_dimension:AuditTrail}L,entryentity[0].dimensionnumber=AuditTrail,"
                + "entryentity[0].seq=2,entryentity[1].dimensionid=${@epm_dimension:Entity}L,entryentity[1].dimensionnumber=Entity,entryentity[1].seq=1");
        assertTrue(shown.contains("upgrade failed and rolled back"), shown);
        // The strings sort by their leading seq, which orders them correctly only while every seq
        // is a single digit.
        assertEquals(List.of("1 Entity", "2 AuditTrail"), QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.seq s,entryentity.dimensionnumber d", null)
                .stream().map(r -> r.getInt("s") + " " + r.getString("d")).sorted().toList(), shown);
    }

    /** Runs the control upgrade of a model without the Metric dimension, its control dimension saved with the fields given. */
    private static String failedControlUpgrade(Path dir, String ctrlDims) throws Exception {
        // The helper resets the store itself, so each caller starts from an empty model M07.
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // M07 gets a data source and a business model, and the loop below adds only Entity,
        // DataType and AuditTrail. No Metric dimension is ever created.
        List<String> lines = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M07,shownumber=M07,name=M07,reporttype=7,datasource=@epm_datasource:ds",
                "save eb_businessmodel model=@epm_model:M07,number=AunnalBudget,name=AunnalBudget"));
        // Each triple holds a dimension number, its member tree form and one leaf. Every triple
        // writes three lines: the dimension, its root member, and the leaf under the root with
        // long number root!leaf, for example AuditTrail!ATTotal.
        for (String[] d : new String[][] {{"Entity", "epm_entitymembertree", "E1"}, {"DataType", "epm_datatypemembertree", "Budget"},
                {"AuditTrail", "epm_audittrialmembertree", "ATTotal"}}) {
            lines.add("save epm_dimension model=@epm_model:M07,number=" + d[0] + ",name=" + d[0] + ",shortnumber=" + d[0] + ",membermodel=" + d[1]
                    + ",issysdimension=true");
            lines.add("save " + d[1] + " model=@epm_model:M07,dimension=@epm_dimension:" + d[0] + ",number=" + d[0] + ",name=" + d[0] + ",longnumber=" + d[0]
                    + ",level=1");
            lines.add("save " + d[1] + " model=@epm_model:M07,dimension=@epm_dimension:" + d[0] + ",parent=@" + d[1] + ":" + d[0] + ",number=" + d[2]
                    + ",name=" + d[2] + ",longnumber=" + d[0] + "!" + d[2] + ",level=2,isleaf=true");
        }
        // ctrlDims is appended directly after the model field, so a non-empty value must begin
        // with a comma.
        lines.addAll(List.of("save eb_controlversion model=@epm_model:M07", "save eb_bgmcontroldimension model=@epm_model:M07" + ctrlDims,
                "task kd.epm.eb.business.ebupgrades.tasks.control.ControlUpgradesTask models=${@epm_model:M07}"));
        // Files.write puts each element of lines on its own line, giving one command per line.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("control.txt"), lines).toString());
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns the first column of the first row as a long, or -1 when the query returns no rows.
     */
    private static long id(String sql) {
        return DB.query(null, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }
}
