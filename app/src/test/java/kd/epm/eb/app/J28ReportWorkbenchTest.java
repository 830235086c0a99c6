package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

/** J28: the report-preparation workbench of the bgm app is behind the product licence; opened in the eb app on a model
 * whose scheme assigns a template to an org and is released (J27), the org clicked in its tree lists the report of that
 * template and org, and the report selected and submitted is confirmed: it is submitted on an approve bill. */
class J28ReportWorkbenchTest {

    @Test
    void refusedUnderBgmListsAndSubmitsReportsOfClickedOrgUnderEb(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("workbench.txt"), String.join("\n",
                "# a model its user manages, its Entity, BudgetPeriod, Version and DataType members, an org view, a template of D1",
                "save epm_model number=RW,shownumber=RW,name=RW,reporttype=4",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:RW,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                dimension("Entity", "epm_entitymembertree", 0),
                "save epm_entitymembertree model=@epm_model:RW,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:RW,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2",
                dimension("BudgetPeriod", "epm_bperiodmembertree", 1),
                "save epm_bperiodmembertree model=@epm_model:RW,dimension=@epm_dimension:BudgetPeriod,number=FY2024,name=FY2024,longnumber=FY2024,level=1",
                dimension("Version", "epm_versionmembertree", 2),
                "save epm_versionmembertree model=@epm_model:RW,dimension=@epm_dimension:Version,number=V1,name=Plan,longnumber=V1,level=1",
                dimension("DataType", "epm_datatypemembertree", 3),
                "save epm_datatypemembertree model=@epm_model:RW,dimension=@epm_dimension:DataType,number=Budget,name=Budget,longnumber=Budget,level=1",
                "save eb_businessmodel model=@epm_model:RW,number=B1,name=B1",
                "save eb_dataset model=@epm_model:RW,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity",
                "save eb_dimensionview model=@epm_model:RW,dimension=@epm_dimension:Entity,number=V1,name=Orgs",
                "save eb_viewmember model=@epm_model:RW,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:Entity}L,number=Entity,"
                        + "name=Entity,longnumber=Entity,level=1,dseq=0",
                "save eb_viewmember model=@epm_model:RW,dimension=@epm_dimension:Entity,view=V1,memberid=${@epm_entitymembertree:E1}L,number=E1,"
                        + "name=East,longnumber=Entity!E1,level=2,dseq=1,isleaf=true,parent=Entity",
                "save eb_templatecatalog model=@epm_model:RW,number=root,name=All,parent=0L,longnumber=root,level=1,sequence=0",
                "save eb_templateentity model=@epm_model:RW,number=T1,name=Plan,templatecatalog=@eb_templatecatalog:root,dataset=D1,templatetype=0,"
                        + "templatestatus=1",
                "# the scheme S1 (J27) assigns T1 to E1; it is assigned for FY2024, V1 and Budget, and its report of T1 and E1 is to be prepared",
                "form eb_rptscheme kd.epm.eb.formplugin.reportscheme.ReportSchemeEditPlugin app:bgmd param:model=${@epm_model:RW} number=S1 "
                        + "name=Scheme status=true bizrange=B1 orgview=V1 select:templatetree=${@eb_templateentity:T1} "
                        + "select:orgtree=${@epm_entitymembertree:E1} item:btn_allocate item:btn_save",
                "form eb_rptschemelist kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin app:eb param:model=${@epm_model:RW} item:btn_assign",
                "form eb_assignscheme_new kd.epm.eb.formplugin.reportscheme.ReportSchemeAssignPlugin name=S1-2024 year=FY2024 version=V1 "
                        + "datatype=Budget click:btn_ok",
                "save bos_coderule bizobject=eb_approvebill,prefix=SP,serial=0L",
                "form bgm_rptpreparation kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin app:bgm",
                "form bgm_rptpreparation kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin app:eb param:model=${@epm_model:RW} "
                        + "node:orgtree=${@eb_rptscheme:S1}#${@epm_entitymembertree:E1} select:billlist_entity=0 item:btn_batchcommit",
                "form bgm_dimrangeselect kd.epm.eb.formplugin.approveBill.DimRangeSelectPlugin click:btnok"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
        assertTrue(shown.contains("reportnumber=T1, reportname=Plan, approvedesc=, entityname=East, status=未编制"), shown);
        assertTrue(shown.contains("view bgm_rptpreparation form opened: bgm_dimrangeselect {selectOrg=null, submitType=batchCommit, rptinfo="), shown);
        assertTrue(shown.contains("view bgm_rptpreparation success: 提交成功。"), shown);
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "id,billno,billstatus,eborgid.number", null);
        assertEquals(List.of("SP1", "B", "E1"), List.of(bill.getString("billno"), bill.getString("billstatus"), bill.getString("eborgid.number")), shown);
        assertEquals(List.of("3", bill.getLong("id")), DB.query(null, "select fstatus, fapprovebill from t_eb_reportprocess",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));
    }

    private static String dimension(String number, String memberEntity, int seq) {
        return "save epm_dimension model=@epm_model:RW,number=" + number + ",name=" + number + ",shortnumber=" + number + ",membermodel="
                + memberEntity + ",dseq=" + seq + ",issysdimension=true";
    }
}
