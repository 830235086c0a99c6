/*
 * Runs a script on the central relations settings page and its embedded range, scheme and
 * batch-setting pages, then checks the outcome. It checks the success and refusal messages in the
 * printed log, the dimension views stored on the range, the schemes saved per org, and the
 * relations' org. It finally asks the member service whether orgs E1 and HQ may be deleted and
 * expects both to be refused because they are quoted. The script lines run in order, and later
 * "on" lines act on pages opened by earlier "form" lines.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * On the central relations settings page (under the bgm app, where it is not gated) the user saves a range of
 * central management over orgs E1 and E2 with the Entity dimension (its preset view) and Version (its default view),
 * then a relation scheme for each org (the second first without a name: refused); each embedded page tells the
 * settings page it saved. On the settings page E1's scheme gets two relations, their org HQ set by the batch setting (saving
 * a row without an org refused). The range's orgs and the relations' are quoted: the member delete check refuses E1 and HQ.
 */
class CentralRelationTest {

    /**
     * A single test drives the whole flow, because the later steps depend on the range and schemes
     * saved by the earlier ones.
     */
    @Test
    void aRangeAndItsSchemesAreSavedFromTheSettingsPage(@TempDir Path dir) throws Exception {
        Models.reset();
        // In business model BM1, Entity is bound to view EV and Version to VV, while Account has
        // no view. Only the Entity and Version rows end up on the range.
        Path commands = Files.write(dir.resolve("central.txt"), List.of(
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4,datasource=@epm_datasource:ds",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_dimension model=@epm_model:M01,number=Version,name=Version,shortnumber=Version,membermodel=epm_versionmembertree,dseq=1",
                "save epm_dimension model=@epm_model:M01,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=2",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=West,longnumber=Entity!E2,level=2,isleaf=true",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=HQ,name=Head,longnumber=Entity!HQ,level=2,isleaf=true",
                "save epm_versionmembertree model=@epm_model:M01,dimension=@epm_dimension:Version,number=Version,name=Version,longnumber=Version,level=1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save eb_dimensionview model=@epm_model:M01,dimension=@epm_dimension:Entity,number=EV,name=EntityView,usage=0,source=1",
                "save eb_dimensionview model=@epm_model:M01,dimension=@epm_dimension:Version,number=VV,name=VersionView,usage=0,source=1",
                "save eb_businessmodel model=@epm_model:M01,number=BM1,name=BM1,viewentry[0].dimension=@epm_dimension:Entity,viewentry[0].view=@eb_dimensionview:EV,viewentry[1].dimension=@epm_dimension:Version,viewentry[1].view=@eb_dimensionview:VV,viewentry[2].dimension=@epm_dimension:Account",
                "form eb_centralrela_setting kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin app:bgm param:model=${@epm_model:M01}L",
                "form eb_centralrelrange kd.epm.eb.formplugin.centralrelation.CentralRangePlugin number=R1 name=Range bizmodel=BM1 status=true entityrange=E1;E2 op:newentry=newentry:entryentity entryentity[1].dimension=Version op:save=kd.epm.eb.opplugin.CentralRangeSaveQuoteOp",
                "form eb_centralrela_setting kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin app:bgm param:model=${@epm_model:M01}L param:openType=edit param:centralrange=${@eb_centralrelrange:R1}L param:entity=${@epm_entitymembertree:E1}L",
                "form eb_centralrelscheme kd.epm.eb.formplugin.centralrelation.CentralRelationSchemePlugin op:save",
                // E1's relations on the settings page: two rows, the second's org empty (refused), then HQ set on both by the batch setting
                "on eb_centralrela_setting scheme=default_E1_1 op:newentry=newentry:entryentity op:newentry=newentry:entryentity entryentity[0].entity=E2 item:btn_save "
                        + "select:entryentity=0;1 item:btn_batchset",
                "form eb_centralrel_batchset kd.epm.eb.formplugin.centralrelation.CentralRelationBatchSetting basedatafield=HQ click:btnok",
                "on eb_centralrela_setting item:btn_save",
                // under eb the page is licensed: refused
                "form eb_centralrela_setting kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin app:eb param:model=${@epm_model:M01}L",
                "form eb_centralrela_setting kd.epm.eb.formplugin.centralrelation.CentralRelationSettingPlugin app:bgm param:model=${@epm_model:M01}L param:openType=edit param:centralrange=${@eb_centralrelrange:R1}L param:entity=${@epm_entitymembertree:E2}L",
                "form eb_centralrelscheme kd.epm.eb.formplugin.centralrelation.CentralRelationSchemePlugin name=' ' op:save name=West op:save"));
        // The log is collected here so the assertions can search it and include it in their
        // failure messages.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Four saves report success: the range, E1's scheme, E1's relations after the batch
        // setting, and E2's scheme once it is named West. split with limit -1 counts every
        // occurrence.
        assertEquals(4, printed.split("view eb_centralrela_setting success: 保存成功。", -1).length - 1, printed);
        // Three refusals are expected: the blank scheme name, row 2 without an org, and opening
        // the page under the eb app without a licence.
        assertTrue(printed.contains("tip: 方案名称不能为空") && printed.contains("tip: 第2行归口组织不能为空。")
                && printed.contains("open cancelled: No licence is installed for this product."), printed);
        // Only id and the entry rows are loaded, which is all the checks below need.
        DynamicObject range = BusinessDataServiceHelper.loadSingle("eb_centralrelrange", "id,entryentity", new QFilter("number", "=", "R1").toArray());
        StringBuilder views = new StringBuilder();
        for (DynamicObject row : range.getDynamicObjectCollection("entryentity")) {
            views.append(row.getString("dimension.number")).append(':').append(row.getString("dimensionview.number")).append(' ');
        }
        // Entity took its preset view EV, and the Version row added by newentry took its default
        // VV. Each pair ends with a space.
        assertEquals("Entity:EV Version:VV ", views.toString(), printed);
        StringBuilder schemes = new StringBuilder();
        // Schemes are filtered by the range's id, so only the two schemes saved under R1 are read.
        for (DynamicObject scheme : QueryServiceHelper.query("eb_centralrelscheme", "entity.number,name", new QFilter("centralrange", "=", range.getLong("id")).toArray())) {
            schemes.append(scheme.getString("entity.number")).append(' ');
        }
        assertEquals("E1 E2 ", schemes.toString(), printed);
        DynamicObject e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id,dimension,model", new QFilter("number", "=", "E1").toArray());
        // The arguments are model, dimension, 0L and the member ids. E1 is in the range's orgs, so
        // the check throws KDBizException.
        KDBizException refused = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb",
                "OlapMemberService", "checkDeleteMember", e1.getLong("model"), e1.getLong("dimension"), 0L, new Long[] {e1.getLong("id")}));
        assertTrue(refused.getMessage().contains("归口管控范围"), refused.getMessage());
        // The batch setting replaced E2 on row 0 and filled the empty row 1, so both relations
        // name HQ.
        assertEquals(List.of("HQ", "HQ"), QueryServiceHelper.query("eb_centralrelation", "entity.number", new QFilter("scheme.number", "=", "default_E1_1").toArray())
                .stream().map(r -> r.getString("entity.number")).toList());
        DynamicObject hq = QueryServiceHelper.queryOne("epm_entitymembertree", "id,dimension,model", new QFilter("number", "=", "HQ").toArray());
        // HQ is not in the range's orgs, so this refusal comes from the relations that quote it.
        KDBizException quoted = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb",
                "OlapMemberService", "checkDeleteMember", hq.getLong("model"), hq.getLong("dimension"), 0L, new Long[] {hq.getLong("id")}));
        assertTrue(quoted.getMessage().contains("归口"), quoted.getMessage());
    }
}
