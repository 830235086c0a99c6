/*
 * One test of the dimension member mapping bill. The test builds a model whose Entity dimension
 * holds E1, then saves a business model BM1 and an org O1 through the launcher. It opens the
 * mapping bill, fills its header, adds a row and selects it, and picks O1 and E1 through the two
 * pickers' close callbacks. It then saves with the save operation and reads the stored pair back
 * with a SQL join of the bill and its rows.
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

/** A mapping of an org of the business data to an Entity member, picked in the two pickers of its row, is saved with its row. */
class MemberMappingTest {

    @Test
    void aPickedPairIsSavedAsTheMappingsRow() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MM", "4", new String[][] {{"Entity", "E1"}});
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.save("eb_businessmodel", List.of("model=MM,number=BM1,name=BM1"));
        launcher.save("bos_org", List.of("number=O1,name=Org1"));
        // E1's primary key is kept because the row stores the member's id, not its number.
        Object e1 = launcher.record("epm_entitymembertree", "E1").getPkValue();

        launcher.openBill("eb_dimmembermapping", "kd.epm.eb.formplugin.mapping.DimMemberMappingPlugin", List.of("param:KEY_MODEL_ID=" + model.getPkValue() + "L",
                "bussmodel=BM1", "number=MP1", "name=OrgMapping", "dimnumber=Entity", "businessbasedata=bos_org", "item:addentry", "select:entryentity=0",
                "click:showbizmember", "closed:showbizmember=selected:bos_org:O1", "closed:showdimmember=selected:epm_entitymembertree:E1",
                "op:save=kd.epm.eb.opplugin.mapping.BgMappingSaveOp"));

        // Only the first joined row is read. When there is none the lambda returns an empty list,
        // so the failure shows [] instead of throwing.
        assertEquals(List.of("O1", e1), DB.query(null, "select e.fbiznumber, e.fdimmemberid from t_eb_dimmembermapping m join t_eb_membermapping e on e.fid = m.fid"
                + " where m.fnumber = 'MP1'", rs -> rs.next() ? List.of(rs.getString(1), rs.getLong(2)) : List.of()));
    }
}
