package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.formplugin.model.permission.ModelDistributeEditPlugin;

/**
 * J03: a model distributed to a user is granted, through "EPMPermissionService.addEPMPermByUsers", the model's function
 * permissions of the EPM permission list, and the service's permission check then lets that user (and no other) through.
 */
class J03ModelPermissionTest {

    @Test
    void aDistributedUserIsGrantedTheModelsPermissions() {
        Models.reset();
        DynamicObject model = Models.save("epm_model", "number", "DM", "name", "DM", "reporttype", "4");
        Long modelId = (Long) model.getPkValue();
        Long user = (Long) Models.save("bos_user", "number", "u2", "name", "U2").getPkValue();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epm_modelperm");
        parameter.setAppId("eb");
        parameter.setCustomParam("modelId", String.valueOf(modelId));
        FormView view = new FormView(parameter);
        ModelDistributeEditPlugin plugin = new ModelDistributeEditPlugin();
        plugin.setView(view);
        view.getModel().setValue("model", model);
        view.getModel().setValue("creator_id", RequestContext.get().getCurrUserId());
        plugin.afterBindData(new EventObject(view));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(user));

        plugin.closedCallBack(new ClosedCallBackEvent(view, "baseuser", picked));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "save", new OperationResult()));

        assertDoesNotThrow(() -> check(modelId, user));
        assertThrows(KDBizException.class, () -> check(modelId, user + 1));
    }

    /** J03: saving the managers of a model the user does not manage is refused before the save; its manager's save goes on. */
    @Test
    void onlyAManagerSavesTheModelsManagers() {
        Models.reset();
        DynamicObject other = Models.save("epm_model", "number", "OM", "name", "OM", "reporttype", "4");
        DynamicObject managed = Models.model("MM", "4", new String[][] {{"Entity", "E1"}});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epm_modelperm");
        FormView view = new FormView(parameter);
        ModelDistributeEditPlugin plugin = new ModelDistributeEditPlugin();
        plugin.setView(view);

        view.getModel().setValue("model", other);
        BeforeDoOperationEventArgs refused = new BeforeDoOperationEventArgs(new Save("save"), null);
        plugin.beforeDoOperation(refused);
        view.getModel().setValue("model", managed);
        BeforeDoOperationEventArgs saved = new BeforeDoOperationEventArgs(new Save("save"), null);
        plugin.beforeDoOperation(saved);

        assertTrue(refused.isCancel());
        assertEquals(List.of("tip: 当前用户不是OM的体系管理员，不可指定该体系的管理员。"), view.getShown());
        assertFalse(saved.isCancel());
    }

    private static void check(Long modelId, Long user) {
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", modelId, user, "eb", "eb_templatelist_bg", "btn_new");
    }
}
