/*
 * Saves target scheme 60 for version V1 through the save op, then asks the quote service which
 * quoters hold V1, expecting exactly scheme 60.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** J67: saving a target scheme records the members it targets, so the quote service names the scheme for them. */
class J67TargetSchemeTest {

    @Test
    void savedSchemeIsFoundAsTheQuoterOfItsVersion() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("TM", "4", new String[][] {{"Version", "V1", "V2"}});
        DynamicObject v1 = QueryServiceHelper.queryOne("epm_versionmembertree", "id,dimension", new QFilter("number", "=", "V1").toArray());

        // The op row passes model and version as raw keys; V2 is left out and stays unquoted.
        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.targetScheme.TargetSchemeSaveOp", "save", "bgm_targetscheme",
                        List.of("id=60,model_id=" + model.getPkValue() + ",bizmodel_id=7,version_id=" + v1.getLong("id")));

        // Arguments are the model key, the version dimension's id, a set holding V1's id, and -1.
        // The result is the set of quoting scheme ids.
        Set<Long> quoters = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                model.getPkValue(), v1.getLong("dimension"), Set.of(v1.getLong("id")), -1);
        assertEquals(Set.of(60L), quoters);
    }
}
