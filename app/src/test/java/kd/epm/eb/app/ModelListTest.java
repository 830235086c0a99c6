package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.BcmFunPermissionHelper;

/** The model list of the bgmd app is behind the product licence; without one it does not open. */
class ModelListTest {

    @Test
    void modelListIsRefusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
        assertTrue(!shown.contains("event: afterBindData"), shown);
    }

    /** With no model selected an item that needs one is cancelled before its click; the manager of the selected model
     * opens the form that assigns its managers, on the model's record, and the announcement that enters admin mode. */
    @Test
    void managerOpensTheAssignFormOfTheSelectedModel() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("M1", "4", new String[][] {{"Entity", "E1"}});
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openList("epm_model", "kd.epm.eb.formplugin.model.BgmdModelList",
                        List.of("item:btn_openadmin", "select:M1", "item:distribute", "item:btn_openadmin"));

        assertEquals(List.of("tip: 请选择一条执行数据。", "form opened: epm_modelperm {modelName=M1, modelId=" + model.getPkValue() + "}",
                "form opened: eb_announcement {modelid=" + model.getPkValue() + "}"), view.getShown());
    }

    /** Another user's model list (its setFilter) keeps the models that user manages, the user picks among them (the
     * other model is not among them); the model's number opens its home page under the list's parent view, the app's home page. */
    @Test
    void anotherUsersListKeepsItsModelsAndOpensTheHomePage(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("models.txt"), String.join("\n",
                "save bos_user number=u2,name=Second",
                "save epm_model number=M1,shownumber=M1,name=One,reporttype=4",
                "save epm_model number=M2,shownumber=M2,name=Two,reporttype=4",
                "save epm_modelperm model=@epm_model:M2,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=u2,modelpermentry[0].managetype=1",
                "user u2",
                "list epm_model kd.epm.eb.formplugin.model.BgmdModelList select:M1 select:M2 item:distribute link:shownumber=M2",
                "user " + RequestContext.get().getCurrUserId())).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        String listed = shown.substring(shown.indexOf("event: setFilter"));
        assertTrue(listed.contains("list row: epm_model{number=M2") && !listed.contains("number=M1"), shown);
        assertTrue(listed.contains("not among the rows billlistap shows: M1") && listed.contains("form opened: epm_modelperm {modelName=Two"), shown);
        assertTrue(listed.contains("form opened: epm_modelindexview {KEY_MODEL_ID=") && !listed.contains("failed:"), shown);
    }

    /** A model granted to a user after a request is the user's in the next request on the same thread: the model list lists
     * it, and the budget's lookup of the user's models gives it. */
    @Test
    void aModelGrantedAfterARequestIsTheUsersInTheNext(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        String list = "list epm_model kd.epm.eb.formplugin.model.BgmdModelList";
        long admin = RequestContext.get().getCurrUserId();
        launcher.runFile(Files.writeString(dir.resolve("first.txt"), String.join("\n",
                "save bos_user number=u2,name=Second",
                "save epm_model number=M1,shownumber=M1,name=One,reporttype=4",
                "save epm_model number=M2,shownumber=M2,name=Two,reporttype=4",
                "save perm_userperm user=@bos_user:u2,org=@epm_model:M1,dimtype=epm_model",
                "user u2", list)).toString());
        long user = RequestContext.get().getCurrUserId();
        long m1 = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "M1").toArray()).getLong("id");
        long m2 = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "M2").toArray()).getLong("id");
        assertEquals(Set.of(m1), BcmFunPermissionHelper.getRoleModel(user, "epm_model", ApplicationTypeEnum.EB));
        launcher.runFile(Files.writeString(dir.resolve("next.txt"), String.join("\n",
                "save perm_userperm user=@bos_user:u2,org=@epm_model:M2,dimtype=epm_model", list)).toString());
        launcher.runFile(Files.writeString(dir.resolve("back.txt"), "user " + admin).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        String listed = shown.substring(shown.lastIndexOf("event: setFilter"));
        assertTrue(listed.contains("list row: epm_model{number=M1") && listed.contains("list row: epm_model{number=M2"), shown);
        assertEquals(Set.of(m1, m2), BcmFunPermissionHelper.getRoleModel(user, "epm_model", ApplicationTypeEnum.EB));
    }
}
