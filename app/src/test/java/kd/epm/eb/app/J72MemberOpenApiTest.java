/*
 * Posts one member, V2 named Forecast with parent Version, to the member addnew of model OA by
 * calling MemberController directly with a map body. The result must succeed and list V2 under
 * success with no errors. The stored row must sit under the Version root, with long number
 * Version!V2 at level 2.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.service.openapi.controller.MemberController;

/** J72: a member posted to the open API's member/addnew is created under its parent and reported as a success. */
class J72MemberOpenApiTest {

    @Test
    void postedMemberIsCreatedUnderItsParent() {
        Models.reset();
        DynamicObject model = Models.model("OA", "4", new String[][] {{"Version", "V1"}, {"Currency", "CNY"}});
        Models.dataset(model, "OA", "Version", "Currency");
        // the request body as the host hands it over
        Map<String, Object> member = new LinkedHashMap<>(Map.of("number", "V2", "name", "Forecast", "parent", "Version"));
        // The Map.of and List.of values are wrapped in a LinkedHashMap and an ArrayList, so the
        // controller receives mutable collections.
        Map<String, Object> body = new LinkedHashMap<>(Map.of("modelNumber", "OA", "dimNumber", "Version", "members", new ArrayList<>(List.of(member))));

        CustomApiResult<Map<String, Object>> result = new MemberController().addnew(body);

        assertTrue(result.getStatus(), result.getMessage());
        assertEquals("{success=[V2], errors={}}", String.valueOf(result.getData()));
        DynamicObject root = QueryServiceHelper.queryOne("epm_versionmembertree", "id", new QFilter("number", "=", "Version").toArray());
        DynamicObject saved = QueryServiceHelper.queryOne("epm_versionmembertree", "name,parent,longnumber,level", new QFilter("number", "=", "V2").toArray());
        // Level 2 and long number Version!V2 match how Models stores direct children of a root, so
        // the new member should look like V1.
        assertEquals("Forecast " + root.getLong("id") + " Version!V2 2",
                saved.getString("name") + " " + saved.getLong("parent") + " " + saved.getString("longnumber") + " " + saved.getInt("level"));
    }
}
