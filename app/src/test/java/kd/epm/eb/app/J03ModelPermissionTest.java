package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * J03: the manager of a model opens its managers from the model list, adds a user and saves; the user is granted, through
 * "EPMPermissionService.addEPMPermByUsers", the model's function permissions, and the service's permission check then lets
 * that user (and no other) through.
 */
class J03ModelPermissionTest {

    @Test
    void aDistributedUserIsGrantedTheModelsPermissions() throws Exception {
        Models.reset();
        Long modelId = (Long) Models.save("epm_model", "number", "DM", "name", "DM", "reporttype", "4").getPkValue();
        Long user = (Long) Models.save("bos_user", "number", "u2", "name", "U2").getPkValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // the current user manages the model
        launcher.save("bos_user", List.of("id=" + RequestContext.get().getCurrUserId() + ",number=admin"));
        launcher.save("epm_modelperm", List.of("model=DM,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin"));
        launcher.openList("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList", List.of("select:DM", "item:distribute"));
        FormView managers = launcher.openForm("epm_modelperm", "kd.epm.eb.formplugin.model.permission.ModelDistributeEditPlugin",
                List.of("closed:baseuser=selected:bos_user:u2", "op:save"));

        assertEquals(List.of("returned to parent: 分配完成。", "closed: epm_modelperm"), managers.getShown(), out.toString(StandardCharsets.UTF_8));
        assertDoesNotThrow(() -> check(modelId, user));
        assertThrows(KDBizException.class, () -> check(modelId, user + 1));
    }

    /** J03: saving the managers of a model the user does not manage is refused before the save. */
    @Test
    void onlyAManagerSavesTheModelsManagers() throws Exception {
        Models.reset();
        Models.save("epm_model", "number", "OM", "name", "OM", "reporttype", "4");
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("epm_modelperm", "kd.epm.eb.formplugin.model.permission.ModelDistributeEditPlugin", List.of("model=OM", "op:save"));

        assertEquals(List.of("tip: 当前用户不是OM的体系管理员，不可指定该体系的管理员。"), view.getShown());
    }

    private static void check(Long modelId, Long user) {
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", modelId, user, "eb", "eb_templatelist_bg", "btn_new");
    }
}
