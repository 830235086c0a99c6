/*
 * Checks of the open API member calls. Four tests call MemberController directly with a map body
 * (addnew under the root, addnew by a user given by number, addnew of a chain within one request,
 * and move), then read getStatus, getData and the stored rows. One test runs a command file of
 * MemberService addNew requests and checks the printed output and the number of Entity rows.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.service.openapi.controller.MemberController;

/** A member posted to the open API's member/addnew is created under its parent and reported as a success. */
class MemberOpenApiTest {

    @Test
    void postedMemberIsCreatedUnderItsParent() {
        Models.reset();
        DynamicObject model = Models.model("OA", "4", new String[][] {{"Version", "V1"}, {"Currency", "CNY"}});
        Models.dataset(model, "OA", "Version", "Currency");
        // the request body as the host hands it over
        Map<String, Object> member = new LinkedHashMap<>(Map.of("number", "V2", "name", "Forecast", "parent", "Version"));
        Map<String, Object> body = new LinkedHashMap<>(Map.of("modelNumber", "OA", "dimNumber", "Version", "members", new ArrayList<>(List.of(member))));

        CustomApiResult<Map<String, Object>> result = new MemberController().addnew(body);

        assertTrue(result.getStatus(), result.getMessage());
        // The result prints the list of numbers it created and a map of errors; an empty {} means
        // no member was refused.
        assertEquals("{success=[V2], errors={}}", String.valueOf(result.getData()));
        DynamicObject root = QueryServiceHelper.queryOne("epm_versionmembertree", "id", new QFilter("number", "=", "Version").toArray());
        DynamicObject saved = QueryServiceHelper.queryOne("epm_versionmembertree", "name,parent,longnumber,level", new QFilter("number", "=", "V2").toArray());
        // The expected parent is the root's id; "Version!V2" and level 2 follow from placing V2
        // directly under the level-1 root.
        assertEquals("Forecast " + root.getLong("id") + " Version!V2 2",
                saved.getString("name") + " " + saved.getLong("parent") + " " + saved.getString("longnumber") + " " + saved.getInt("level"));
    }

    /** The open API's member service adds org members (Entity, their currency given) under their parent; a number longer
     * than the member entity's number field holds is refused. */
    @Test
    void orgMembersAreAddedAndATooLongNumberRefused(@TempDir Path dir) throws Exception {
        Models.reset();
        // Start of an addNew command; the members array and the closing brackets are appended per
        // request.
        String add = "service MemberService addNew {\"modelNumber\":\"OA\",\"dimNumber\":\"Entity\",\"members\":[";
        // Start of one member object; each use appends the quoted number and then the name.
        String member = "{\"parent\":\"Entity\",\"currency\":\"CNY\",\"number\":";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first addNew carries E1 and E2 in one request. The second carries a single number,
        // "E3_" plus 50 x, which is 53 characters.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("members.txt"), String.join("\n",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=OA,shownumber=OA,name=OA,reporttype=4,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=me,name=Me", "save epm_modelperm model=@epm_model:OA,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save epm_dimension model=@epm_model:OA,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0",
                "save epm_entitymembertree model=@epm_model:OA,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_dimension model=@epm_model:OA,number=Currency,name=Currency,shortnumber=Currency,membermodel=epm_currencymembertree,dseq=1",
                "save epm_currencymembertree model=@epm_model:OA,dimension=@epm_dimension:Currency,number=CNY,name=CNY,longnumber=CNY,level=1",
                add + member + "\"E1\",\"name\":\"East\"}," + member + "\"E2\",\"name\":\"West\"}]}",
                add + member + "\"E3_" + "x".repeat(50) + "\",\"name\":\"Long\"}]}")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The first request reports both members as created, in the order sent.
        assertTrue(shown.contains("result: {success=[E1, E2], errors={}}"), shown);
        // The length error comes from the second request.
        assertTrue(shown.contains("的编码长度大于元数据定义长度"), shown);
        // Three rows: the root Entity saved by the commands, plus E1 and E2. The 53-character
        // member is not stored.
        assertEquals(3, QueryServiceHelper.query("epm_entitymembertree", "id", null).size(), shown);
    }

    /** A user who does not manage the model still adds a member under a dimension exempt from the manager check (Version). */
    @Test
    void memberOfAnExemptDimensionIsAddedByAPlainUser() {
        Models.reset();
        DynamicObject model = Models.model("OA", "4", new String[][] {{"Version", "V1"}, {"Currency", "CNY"}});
        Models.dataset(model, "OA", "Version", "Currency");
        // Clerk is saved with its own id and is given no model permission here; the request below
        // acts as clerk through userNumber.
        Models.save("bos_user", "id", 20002L, "number", "clerk", "name", "Clerk");
        Map<String, Object> member = new LinkedHashMap<>(Map.of("number", "V2", "name", "Forecast", "parent", "Version"));
        Map<String, Object> body = new LinkedHashMap<>(Map.of("modelNumber", "OA", "dimNumber", "Version", "userNumber", "clerk",
                "members", new ArrayList<>(List.of(member))));

        CustomApiResult<Map<String, Object>> result = new MemberController().addnew(body);

        assertTrue(result.getStatus(), result.getMessage());
        assertEquals("{success=[V2], errors={}}", String.valueOf(result.getData()));
    }

    /** One addnew request brings V2 under the root Version and V3 under V2: both are created, V3 under the new V2. */
    @Test
    void aMemberIsAddedUnderAnotherOfTheSameRequest() {
        Models.reset();
        DynamicObject model = Models.model("OA", "4", new String[][] {{"Version", "V1"}, {"Currency", "CNY"}});
        Models.dataset(model, "OA", "Version", "Currency");
        Map<String, Object> v2 = new LinkedHashMap<>(Map.of("number", "V2", "name", "Forecast", "parent", "Version"));
        Map<String, Object> v3 = new LinkedHashMap<>(Map.of("number", "V3", "name", "Outlook", "parent", "V2"));
        // V3's parent V2 does not exist before this request; the list puts V2 first.
        Map<String, Object> body = new LinkedHashMap<>(Map.of("modelNumber", "OA", "dimNumber", "Version", "members", new ArrayList<>(List.of(v2, v3))));

        CustomApiResult<Map<String, Object>> result = new MemberController().addnew(body);

        assertTrue(result.getStatus(), result.getMessage());
        assertEquals("{}", String.valueOf(result.getData().get("errors")));
        DynamicObject saved = QueryServiceHelper.queryOne("epm_versionmembertree", "longnumber,level", new QFilter("number", "=", "V3").toArray());
        // Traced: V2 goes under the root as Version!V2 at level 2, and V3 under it as
        // Version!V2!V3 at level 3.
        assertEquals("Version!V2!V3 3", saved.getString("longnumber") + " " + saved.getInt("level"));
    }

    /** V2 (level 2, with its child V3) moved under V1 goes to level 3 and V3 to level 4, its long number under V1. */
    @Test
    void aMovedMembersChildrenFollowItsLevel() {
        Models.reset();
        // Version is given both V1 and V2 here, so V2 starts as a level-2 sibling of V1.
        DynamicObject model = Models.model("OA", "4", new String[][] {{"Entity", "E1"}, {"Version", "V1", "V2"}, {"Currency", "CNY"}});
        Models.dataset(model, "OA", "Version", "Currency");
        // V2 is loaded as a full object so that V3 can copy its model and dimension and refer to
        // it as parent.
        DynamicObject v2 = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("epm_versionmembertree", "id,number,model,dimension",
                new QFilter("number", "=", "V2").toArray());
        // V3 is saved as V2's child with the long number and level it has before the move.
        Models.save("epm_versionmembertree", "model", v2.get("model"), "dimension", v2.get("dimension"), "number", "V3", "name", "V3", "parent", v2,
                "longnumber", "Version!V2!V3", "level", 3, "dseq", 0, "storagetype", "0", "aggoprt", "0", "disable", false, "enable", true);
        // The move request names only the member and its new parent; V3 is not mentioned.
        Map<String, Object> move = new LinkedHashMap<>(Map.of("number", "V2", "parent", "V1"));
        Map<String, Object> body = new LinkedHashMap<>(Map.of("modelNumber", "OA", "dimNumber", "Version", "members", new ArrayList<>(List.of(move))));

        CustomApiResult<Map<String, Object>> result = new MemberController().move(body);

        assertTrue(result.getStatus(), result.getMessage());
        DynamicObject child = QueryServiceHelper.queryOne("epm_versionmembertree", "longnumber,level", new QFilter("number", "=", "V3").toArray());
        // Traced: V2 becomes Version!V1!V2 at level 3, so V3 must become Version!V1!V2!V3 at level
        // 4. The result data is the failure message.
        assertEquals("Version!V1!V2!V3 4", child.getString("longnumber") + " " + child.getInt("level"), String.valueOf(result.getData()));
    }
}
