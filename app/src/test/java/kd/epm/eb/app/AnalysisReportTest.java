package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/** Saving a judge condition records the dimension groups it refers to, as the operation's variable names them. */
class AnalysisReportTest {

    @Test
    void savedConditionIsFoundAsTheQuoterOfItsDimensionGroups() throws Exception {
        Models.reset();
        DynamicObject model = Models.save("epm_model", "number", "AR", "name", "AR");

        // the dimension groups the condition refers to come as the save operation's option variable
        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)).runOperation(
                "kd.epm.eb.opplugin.analysisReport.JudgeConditionSaveOp", "save", "eb_judgecondition",
                List.of("id=80,model=@epm_model:AR", "option:conditionRefDimGroupIds=[1800000000005,1800000000006]"));

        Set<Long> quoters = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                model.getLong("id"), 0L, Set.of(1800000000006L), MemberQuoteResourceEnum.JudgeCondition.getType());
        assertEquals(Set.of(80L), quoters);
    }

    /** The template list under the eb app: a template is copied; an enabled one is not deleted, once disabled it is;
     * one a report was generated from is kept. */
    @Test
    void templatesAreCopiedAndOnlyUnusedDisabledOnesDeleted(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("templates.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save eb_analysereporttemplate number=RT1,name=Monthly,model=@epm_model:M01,status=1 number=RT2,name=Weekly,model=@epm_model:M01,status=1"
                        + " number=RT3,name=Old,model=@epm_model:M01,status=0",
                "save eb_analysereport number=R1,name=Jan,rpttemp=@eb_analysereporttemplate:RT3",
                "form eb_analyserpttemplatelist kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateListPlugin model=M01 select:billlistap=RT1 item:btn_copy"
                        + " select:billlistap=RT2 item:btn_delete item:btn_disable select:billlistap=RT2 item:btn_delete confirm:btn_delete=Yes"
                        + " select:billlistap=RT3 item:btn_delete"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(Set.of("RT1", "RT1copy", "RT3"), QueryServiceHelper.query("eb_analysereporttemplate", "number", null).stream()
                .map(r -> r.getString("number")).collect(Collectors.toSet()), shown);
        assertTrue(shown.contains("所选数据存在启用模板") && shown.contains("已经存在报告，不能删除"), shown);
    }

    /** The delete confirmation of a disabled template closed without Yes (Cancel) keeps the template. */
    @Test
    void deleteConfirmationClosedWithoutYesKeepsTheTemplate(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("cancel.txt"), String.join("\n",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save eb_analysereporttemplate number=RT2,name=Weekly,model=@epm_model:M01,status=0",
                "form eb_analyserpttemplatelist kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateListPlugin model=M01"
                        + " select:billlistap=RT2 item:btn_delete confirm:btn_delete=Cancel"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertEquals(Set.of("RT2"), QueryServiceHelper.query("eb_analysereporttemplate", "number", null).stream()
                .map(r -> r.getString("number")).collect(Collectors.toSet()), shown);
    }

    /** The user makes a template from the template list: its base info given (a number missing is refused), the
     * template's settings page opens on it, where the user maps the bookmark sales to the variable ORG and uploads the
     * template's Word document into its web office editor, which saves the template; then a report is generated from
     * the template on the template list: its number and name given, the generation page opens on the
     * template's document; generating without the org the variable refers to is refused, with it the document's
     * bookmarks reach the page's plug-in, the variable's value (the org's name) goes into its bookmark and the report is
     * saved with its document, which the report's page shows when the report is opened again. */
    @Test
    void generatingAReportReadsTheTemplateDocumentsBookmarks(@TempDir Path dir) throws Exception {
        Models.reset();
        // the user's template document: a Word file with two variables marked as bookmarks
        Path plan = dir.resolve("plan.docx");
        try (XWPFDocument document = new XWPFDocument(); java.io.OutputStream docx = Files.newOutputStream(plan)) {
            for (String mark : new String[] {"sales", "cost"}) {
                XWPFParagraph paragraph = document.createParagraph();
                paragraph.getCTP().addNewBookmarkStart().setName(mark);
                paragraph.createRun().setText(mark + " value");
            }
            document.write(docx);
        }
        Path commands = Files.writeString(dir.resolve("generate.txt"), String.join("\n",
                "save bos_user id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=me,name=Me",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,longnumber=Entity!E1,level=2,isleaf=true",
                "save eb_dimensionparameter model=@epm_model:M01,dimension=@epm_dimension:Entity,number=ORG,name=Org",
                "form eb_analyserpttemplatelist kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateListPlugin model=M01 item:btn_add",
                "form eb_analysereporttemplate kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateEditPlugin name=Monthly item:btn_ok number=RT1 item:btn_ok",
                "form eb_analyserpttempsetting kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptTmpWebOfficePlugin varselentity[0].varselkey=sales"
                        + " varselentity[0].varidsel=${@eb_dimensionparameter:ORG} varselentity[0].vartypesel=v_parameter upload:webofficeap=" + plan,
                "form eb_analyserpttemplatelist kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateListPlugin model=M01 select:billlistap=RT1 item:btn_genrpt",
                "bill eb_analysereport kd.epm.eb.formplugin.analysereport.AnalyseReportEditPlugin number=R01 name=January item:btn_ok",
                "form eb_analyserptgen kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptGenWebOfficePlugin item:btn_gen entity=E1 item:btn_gen",
                // the saved report opened again on its page, as its opener passes it
                "form eb_analyserptgen kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptGenWebOfficePlugin param:id=${@eb_analysereport:R01}"
                        + " param:tempid=${@eb_analysereporttemplate:RT1} param:rptnumber=R01 param:rptname=January param:isnew=false"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("tip: 编码不能为空。") && shown.contains("view eb_analyserpttempsetting success: 保存成功"), shown);
        assertTrue(shown.contains("list row: eb_analysereporttemplate{id=" + QueryServiceHelper.queryOne("eb_analysereporttemplate", "id", null).get("id")
                + ", number=RT1"), shown);
        assertTrue(shown.contains("tip: 存在没有设置值的维度，不能生成报告。") && shown.contains("success: 报告生成成功"), shown);
        DynamicObject report = QueryServiceHelper.queryOne("eb_analysereport", "id,number,name,rpttemp", null);
        assertEquals("R01 January Monthly", report.getString("number") + " " + report.getString("name") + " "
                + QueryServiceHelper.queryOne("eb_analysereporttemplate", "name", new kd.bos.orm.query.QFilter("id", "=", report.getLong("rpttemp")).toArray())
                .getString("name"), shown);
        // the report's document as its page shows it when opened again: the template's, the variable's bookmark holding
        // its value (the name of the org chosen)
        String reopened = shown.substring(shown.lastIndexOf("> form eb_analyserptgen"));
        assertTrue(reopened.contains("view eb_analyserptgen document webofficeap: East | cost value"), shown);
    }

    /** A template is edited from its list's link by a user who holds the list's modify permission (refused before its
     * grant): its settings page opens on the template, and the document uploaded saves it with the variable mapped. */
    @Test
    void grantedUserEditsATemplateFromItsLink(@TempDir Path dir) throws Exception {
        Models.reset();
        Path plan = dir.resolve("plan.docx");
        try (XWPFDocument document = new XWPFDocument(); java.io.OutputStream docx = Files.newOutputStream(plan)) {
            document.createParagraph().getCTP().addNewBookmarkStart().setName("sales");
            document.write(docx);
        }
        String list = "form eb_analyserpttemplatelist kd.epm.eb.formplugin.analysereport.AnalyseReportTemplateListPlugin model=M01 link:number=RT1";
        Path commands = Files.writeString(dir.resolve("edit.txt"), String.join("\n",
                "save bos_user number=u2,name=Second",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=4",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree",
                "save eb_dimensionparameter model=@epm_model:M01,dimension=@epm_dimension:Entity,number=ORG,name=Org",
                "save eb_analysereporttemplate number=RT1,name=Monthly,model=@epm_model:M01,status=1",
                "user u2", list,
                "save perm_userperm user=@bos_user:u2,org=@epm_model:M01,entryentity[0].bizapp=eb,entryentity[0].entitytype=eb_analyserpttemplatelist,"
                        + "entryentity[0].permitem=4715a0df000000ac",
                list,
                "form eb_analyserpttempsetting kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptTmpWebOfficePlugin varselentity[0].varselkey=sales"
                        + " varselentity[0].varidsel=${@eb_dimensionparameter:ORG} varselentity[0].vartypesel=v_parameter upload:webofficeap=" + plan,
                "user " + kd.bos.context.RequestContext.get().getCurrUserId()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(commands.toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("的'修改'操作权限") && shown.contains("form opened: eb_analyserpttempsetting {data={\"id\":"), shown);
        assertTrue(shown.contains("isnew=false") && shown.contains("view eb_analyserpttempsetting success: 保存成功"), shown);
        assertEquals("sales", QueryServiceHelper.queryOne("eb_analysevarsel", "varkey", null).getString("varkey"), shown);
    }

    /** A report formula is worked out as written: multiplication before addition, a bracketed part first. */
    @Test
    void formulaMultipliesBeforeItAdds() {
        String results = "";
        for (String formula : new String[] {"2+3*4", "(2+3)*4"}) {
            DimGroupResult result = new DimGroupResult();
            AnalyseReportUtil.getInstance().parseToFormulaNode(formula, 0L, 0L, false).getFormulaNode()
                    .calculate(new HashMap<>(), result, LogicOperationEnum.PLUS, 2);
            results += formula + "=" + result.getResult() + " ";
        }
        assertEquals("2+3*4=14.00 (2+3)*4=20.00 ", results);
    }
}
