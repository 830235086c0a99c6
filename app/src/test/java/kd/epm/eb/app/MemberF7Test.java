package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.business.memberf7.NewF7Utils;

/** The member clicked in the picker's list (right-hand plug-in) is returned to the opener when the picker is confirmed (list plug-in). */
class MemberF7Test {

    @Test
    void clickedMemberIsReturnedOnConfirm() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MF", "4", new String[][] {{"Entity", "E1", "E2"}});
        Long modelId = (Long) model.getPkValue();
        // the picker's parameter, as its opener passes it
        String f7 = JSON.toJSONString(NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, "Entity")));
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_memberf7",
                "kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7",
                List.of("param:Member_F7_Param=" + f7, "row:billlistap=@epm_entitymembertree:E2", "click:btn_sure"));

        List<?> returned = (List<?>) view.getReturnData();
        assertEquals(1, returned.size(), view.getShown() + " " + f7);
        assertEquals("E2", ((Member) returned.get(0)).getNumber());
    }

    /** From the start: the picker opened by the relation page (a dimension column clicked) opens as its child,
     * and the member clicked in it is set on the opener's row when it is confirmed. */
    @Test
    void pickerOpenedByAFormReturnsTheMemberToIt(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("picker.txt"), String.join("\n",
                "save epm_model number=MF,shownumber=MF,name=MF,reporttype=4",
                "save epm_dimension model=@epm_model:MF,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0",
                "save epm_entitymembertree model=@epm_model:MF,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:MF,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,"
                        + "longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_entitymembertree model=@epm_model:MF,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=West,"
                        + "longnumber=Entity!E2,level=2,isleaf=true",
                "save epm_dimensionrelation model=@epm_model:MF,number=R1,name=R1,dseq=1,affectrange=1,entryentity[0].dimension=@epm_dimension:Entity",
                "form epm_dimensionrelation kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationListPlugin param:modelId=${@epm_model:MF}L "
                        + "node:dimrelattree=${@epm_dimensionrelation:R1} click:btn_addmember select:treeentryentity=0 click:dimension1",
                "form eb_memberf7 kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7 "
                        + "row:billlistap=@epm_entitymembertree:E2 click:btn_sure"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(commands.toString());

        FormView relations = launcher.actOn("epm_dimensionrelation", List.of());
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("closedCallBack dimension_callback (epm_dimensionrelation)"), printed);
        assertEquals(List.of("E2", "West"), List.of(relations.getModel().getValue("dimension1", 0), relations.getModel().getValue("dimension1name", 0)), printed);
    }

    /** From the start: the manager's disable opens the multi-select picker; the rows clicked in it add up, so E1 and E2 are both
     * disabled; a disable with no row picked is refused. */
    @Test
    void theRowsPickedInAMultiSelectPickerAreAllDisabled(@TempDir Path dir) throws Exception {
        Models.reset();
        String manager = "form epm_dimensionmanager kd.epm.eb.formplugin.dimension.DimensionManagerList param:model=${@epm_model:M1}L "
                + "node:dimtree=${@epm_dimension:Entity} item:btn_disable";
        String picker = "form eb_memberf7 kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7 ";
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("disable.txt"), MemberEditTest.model(manager,
                picker + "click:btn_disable", manager, picker + "row:billlistap=@epm_entitymembertree:E1 row:billlistap=@epm_entitymembertree:E2 "
                + "click:btn_disable")).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("tip: 请选择数据。") && printed.contains("success: 禁用成功。"), printed);
        assertEquals("[Entity false, E1 true, E2 true]", kd.bos.servicehelper.QueryServiceHelper.query("epm_entitymembertree", "number,disable", null)
                .stream().map(m -> m.getString("number") + " " + m.getBoolean("disable")).toList().toString(), printed);
    }

    /** Custom filters added to the picker's parameter one after another all restrict its list: with E1 and then E2 left out,
     * only E3 is listed. */
    @Test
    void customFiltersAddedInTurnAllRestrictTheList() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MF", "4", new String[][] {{"Entity", "E1", "E2", "E3"}});
        Long modelId = (Long) model.getPkValue();
        MemberF7Parameter param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, "Entity"));
        param.addCustomFilter(new QFilter("number", "!=", "E1"));
        param.addCustomFilter(new QFilter("number", "!=", "E2"));
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).openForm("eb_memberf7",
                "kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7",
                List.of("param:Member_F7_Param=" + JSON.toJSONString(param)));

        BillList list = view.getControl("billlistap");
        assertEquals(List.of("E3"), list.getCurrentListAllRowCollection().stream().map(ListSelectedRow::getNumber).toList(), view.getShown().toString());
    }

    /** The shared member picker opened as a member field opens it (no unchecked-permission parameter) for a user who manages
     * no model and may read no member lists the dimension's root alone, not E1 and E2. */
    @Test
    void theSharedMemberPickerListsOnlyTheMembersTheUserMayRead() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MF", "4", new String[][] {{"Entity", "E1", "E2"}});
        Object dimId = NewF7Utils.getDimension((Long) model.getPkValue(), "Entity").getPkValue();

        assertAReaderSeesTheRootAlone("eb_singlesharef7", "kd.epm.eb.budget.formplugin.sharememberf7.SingleShareMemberF7Plugin",
                List.of("param:modelId=" + model.getPkValue() + "L", "param:dimId=" + dimId + "L"));
    }

    /** The single member picker opened with its member entity but no dimension id, for a user who manages no model and may
     * read no member, finds the dimension by its entity and lists the root alone. */
    @Test
    void theSingleMemberPickerWithoutADimensionIdFindsItsDimensionByEntity() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("MF", "4", new String[][] {{"Entity", "E1", "E2"}});

        assertAReaderSeesTheRootAlone("eb_singlemember", "kd.epm.eb.budget.formplugin.dimension.SingleMemberF7Plugin",
                List.of("param:modelId=" + model.getPkValue() + "L"));
    }

    /** Opens the picker from a member field (the opener's parameters given) for a user who manages no model and may read no
     * member: its tree lists the Entity root alone. */
    private static void assertAReaderSeesTheRootAlone(String picker, String pluginClass, List<String> openerParams) throws Exception {
        long manager = kd.bos.context.RequestContext.get().getCurrUserId();
        kd.bos.context.RequestContext.get().setCurrUserId(manager + 1);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
            List<String> params = new java.util.ArrayList<>(openerParams);
            params.add("param:picker=" + picker);
            launcher.openForm("eb_crossdiminfo", PickerOpener.class.getName(), params);
            FormView view = launcher.openForm(picker, pluginClass, List.of());

            assertEquals(List.of("Entity"), view.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("number")).toList(),
                    out.toString(StandardCharsets.UTF_8));
        } finally {
            kd.bos.context.RequestContext.get().setCurrUserId(manager);
        }
    }

    /** Opens the member picker named (of its model's Entity member entity) with the parameters a member field gives it; the
     * dimension id only when the opener has one. */
    public static class PickerOpener extends kd.bos.form.plugin.AbstractFormPlugin {
        @Override
        public void afterCreateNewData(java.util.EventObject e) {
            kd.bos.form.FormShowParameter picker = new kd.bos.form.FormShowParameter();
            picker.setFormId(getView().getFormShowParameter().getCustomParam("picker"));
            picker.setCustomParam("modelId", getView().getFormShowParameter().getCustomParam("modelId"));
            picker.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("modelId"));
            picker.setCustomParam("dimId", getView().getFormShowParameter().getCustomParam("dimId"));
            picker.setCustomParam("entity", "epm_entitymembertree");
            picker.setCustomParam("f7Value", 0);
            getView().showForm(picker);
        }
    }

    /** A custom property value picked in a picker that returns plain objects comes back with its long number, a property its
     * object type declares (the return-all-data flag left off, as openers leave it). */
    @Test
    void aPickedPropertyValueIsReturnedAsAnObjectWithItsLongNumber() {
        Models.reset();
        DynamicObject model = Models.model("MF", "4", new String[][] {{"Entity", "E1"}});
        Long modelId = (Long) model.getPkValue();
        MemberF7Parameter param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, "Entity"));
        param.setReturnClassName(DynamicObject.class.getName());

        DynamicObject picked = ((kd.bos.dataentity.entity.DynamicObjectCollection) NewF7Utils.returnData(param,
                java.util.Map.of("7", List.of("7", "Red", "Red", "10", "C", "Color!Red")), new java.util.HashMap<>())).get(0);

        assertEquals("Color!Red", picked.getString("longnumber"));
        assertTrue(picked.getDynamicObjectType().declares("longnumber"));
    }
}
