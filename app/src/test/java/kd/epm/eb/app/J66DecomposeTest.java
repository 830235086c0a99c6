package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.opplugin.decomposeScheme.DecSchemeSaveQuoteOp;

/** J66: a decompose scheme's version is quoted while the scheme lives; deleting the scheme frees the member. */
class J66DecomposeTest {

    @Test
    void deletingTheSchemeReleasesTheQuotedVersion() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("DM", "4", new String[][] {{"Version", "V1"}});
        DynamicObject v1 = QueryServiceHelper.queryOne("epm_versionmembertree", "id,dimension", new QFilter("number", "=", "V1").toArray());
        DynamicObject scheme = Models.row("eb_decompose_scheme", "id", 50L, "model", model,
                "bizmodel", Models.row("eb_businessmodel", "id", 7L), "version", v1);
        Object[] check = {model.getPkValue(), v1.getLong("dimension"), 0L, new Long[] {v1.getLong("id")}};

        new DecSchemeSaveQuoteOp().beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[] {scheme}));
        assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkDeleteMember", check));
        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.decomposeScheme.DecSchemeDeleteQuoteOp", "delete", "eb_decompose_scheme", List.of("id=50"));

        assertDoesNotThrow(() -> DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkDeleteMember", check));
    }
}
