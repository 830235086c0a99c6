package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * The manager of a model opens its managers from the model list, adds a user and saves; the user is granted, through
 * "EPMPermissionService.addEPMPermByUsers", the model's function permissions, and the service's permission check then lets
 * that user (and no other) through; a user group added as a manager grants its users.
 */
class ModelPermissionTest {

    @Test
    void aDistributedUserIsGrantedTheModelsPermissions() throws Exception {
        Models.reset();
        Long modelId = (Long) Models.save("epm_model", "number", "DM", "name", "DM", "reporttype", "4").getPkValue();
        Long user = (Long) Models.save("bos_user", "number", "u2", "name", "U2").getPkValue();
        Long member = (Long) Models.save("bos_user", "number", "u3", "name", "U3").getPkValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // the current user manages the model
        launcher.save("bos_user", List.of("id=" + RequestContext.get().getCurrUserId() + ",number=admin"));
        launcher.save("epm_modelperm", List.of("model=DM,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,creator=admin"));
        // u3 is in the user group G1
        launcher.save("bos_usergroup", List.of("number=G1,name=G1"));
        launcher.save("bos_usergroupstaff", List.of("usergroup=G1,user=u3"));
        launcher.openList("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList", List.of("select:DM", "item:distribute"));
        FormView managers = launcher.openForm("epm_modelperm", "kd.epm.eb.formplugin.model.permission.ModelDistributeEditPlugin",
                List.of("closed:baseuser=selected:bos_user:u2", "closed:baseusergroup=selected:bos_usergroup:G1", "op:save"));

        assertEquals(List.of("returned to parent: 分配完成。", "closed: epm_modelperm"), managers.getShown(), out.toString(StandardCharsets.UTF_8));
        assertDoesNotThrow(() -> check(modelId, user));
        assertDoesNotThrow(() -> check(modelId, member));
        assertThrows(KDBizException.class, () -> check(modelId, member + 1));
    }

    /** Saving the managers of a model the user does not manage is refused before the save. */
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

    /** On the user's permission page the EB application node is not added for a model of another type than BGMD
     * (the function tree keeps the other node ticked); with no model chosen the add is refused. */
    @Test
    void assignPageLeavesTheEbAppNodeOut() throws Exception {
        Models.reset();
        Object model = Models.save("epm_model", "number", "DM", "name", "DM", "reporttype", "4").getPkValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FormView page = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("epm_user_assignperm",
                "kd.epm.eb.formplugin.model.permission.EpmUserDirectAssignPermPlugin", List.of("click:btn_addnode", "op:newentry=newentry:orglist",
                        "orglist[0].org_id=" + model, "row:orglist=0", "check:allfuncpermtree=eb#app;bgc#app", "node:allfuncpermtree=eb#app", "click:btn_addnode"));

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("未获取到体系信息。"), printed);
        assertEquals(List.of("bgc#app"), ((kd.bos.form.control.TreeView) page.getControl("allfuncpermtree")).getTreeState().getCheckedNodeIds(), printed);
    }
}
