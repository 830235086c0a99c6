/*
 * Checks the approval type quote upgrade in two ways. One case clicks the upgrade button on
 * ApprovalTypeListPluginNew over a bare FormView and counts the rows in t_eb_memberquoteentry. The
 * other runs ApproveTypeUpgradeService through a Launcher service command and reads its last
 * printed line. Both cases first save approval type 900 of a one-dimension model, with one record
 * in entryentity.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.formplugin.approveType.ApprovalTypeListPluginNew;

/** The upgrade button of the approval type list reaches "ApproveTypeUpgradeService": quotes of a type are rebuilt from its current records. */
class ApproveTypeUpgradeServiceTest {

    /**
     * Type 900's current data version is 2, while its only record has data version 1, so no
     * current record backs the quote saved for it. The click takes the count from 1 to 0.
     */
    @Test
    void aQuoteNoCurrentRecordBacksIsDropped() {
        Models.reset();
        DynamicObject model = Models.model("AT", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject type = Models.row("eb_approvaltypeentity", "id", 900L, "model", model, "audit_type", "1", "curdataversion", 2L);
        type.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "dataversion", 1L, "audittype", "1"));
        SaveServiceHelper.save(new DynamicObject[] {type});
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] {List.of(
                new MemberQuoteDao(model.getLong("id"), 0L, 1L, 2L, MemberQuoteResourceEnum.APPROVE_TYPE, 900L))});
        // Confirms the quote was stored, so the later 0 comes from the upgrade rather than from a
        // failed save.
        assertEquals(1L, quotesOf(900L));

        ApprovalTypeListPluginNew plugin = new ApprovalTypeListPluginNew();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_approvaltypelist");
        // The plugin gets a view on an eb_approvaltypelist show parameter before itemClick is
        // called directly. The click passes btn_update as both the item key and the operation key.
        plugin.setView(new FormView(parameter));
        plugin.itemClick(new ItemClickEvent(this, "btn_update", "btn_update"));

        assertEquals(0L, quotesOf(900L));
    }

    /** Run as a deploy-time upgrade from the start, the service reports what it upgraded. */
    @Test
    void theDeployUpgradeReportsItsCount() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("AT", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject type = Models.row("eb_approvaltypeentity", "id", 900L, "model", model, "audit_type", "1", "curdataversion", 1L);
        type.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "dataversion", 1L, "audittype", "1"));
        SaveServiceHelper.save(new DynamicObject[] {type});
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The command names the service and its beforeExecuteSqlWithResult method, followed by the
        // arguments handed to it.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(new String[] {"service", "ApproveTypeUpgradeService",
                "beforeExecuteSqlWithResult", "v1", "i1", "epm", "upgrade.sql"});

        String printed = out.toString(StandardCharsets.UTF_8).trim();
        // Only the text after the last newline is compared, and the whole trimmed text is compared
        // when there is none. Here curdataversion and the record's dataversion are both 1, and the
        // count expected is 1.
        assertEquals("result: success=true, log=approve type quote upgrade, count = 1", printed.substring(printed.lastIndexOf('\n') + 1), printed);
    }

    /**
     * Counts quote entries whose fsourceid equals the given id, giving 0 when the query returns no
     * row. The id is a long, so it is appended to the SQL as a plain number.
     */
    private static long quotesOf(long sourceId) {
        return DB.query(null, "select count(*) from t_eb_memberquoteentry where fsourceid = " + sourceId, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
