/*
 * Shows a summary of check results for a set of report processes, split into three grids by
 * behavior: submission forbidden, submission allowed after an annotation, and hint only. When new
 * data is created, the page reads a JSON list of report process ids from the form's custom
 * parameters, queries the check reports for them, fills each grid with unique number and name
 * rows, and hides the panel of any empty group. Clicking a row in any grid sends a "remarkColor"
 * command to the parent entity. dealMsg forwards navigation commands to the parent and then closes
 * this page.
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.SubPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表校验结果简图和呈现规则
 */
public class ExamineReportSketchPlugin extends AbstractFormPlugin implements EbMembPerm, CommonMethod, DynamicPage, SubPage, RowClickEventListener {
    //不允许提交panel
    private final static String FLEXPANELAP11 = "flexpanelap11";
    //点批注panel
    private final static String FLEXPANELAP111 = "flexpanelap111";
    //仅提示panel
    private final static String FLEXPANELAP1111 = "flexpanelap1111";
    /*校验结果数据：将校验结果分组展示，分别为不允许提交、点批注允许提交、仅提示三类 */
    //不允许提交数据
    private final static String ENTRYENTITY = "entryentity";
    //点批注允许提交数据
    private final static String ENTRYENTITY1 = "entryentity1";
    //仅提示数据
    private final static String ENTRYENTITY11 = "entryentity11";

    /**
     * Registers this plugin as the row click listener on all three result grids, so entryRowClick
     * receives clicks from each of them. A grid left out here would ignore clicks.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        EntryGrid entryGrid1 = getControl(ENTRYENTITY1);
        entryGrid1.addRowClickListener(this);
        EntryGrid entryGrid2 = getControl(ENTRYENTITY11);
        entryGrid2.addRowClickListener(this);
    }

    /**
     * 创建页面数据，填充界面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String reportProcessIdsJson = (String) this.getFormCustomParam("reportProcessIds");
        // With no ids passed in, no rows are created and nothing is hidden, because hiding empty
        // panels only happens in initExamineCheckResult.
        if (StringUtils.isEmpty(reportProcessIdsJson)) {
            return;
        }
        // The parameter holds a JSON array of report process ids, and the service returns the
        // check reports for all of them in one call.
        List<Long> reportProcessIds = SerializationUtils.fromJsonString(reportProcessIdsJson, List.class);
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportProcessIds);
        initExamineCheckResult(examineCheckReportV1List);
    }

    /**
     * 初始化校验结果面板检查数据
     *
     * @param examineCheckReports 校验结果数据
     */
    private void initExamineCheckResult(List<ExamineCheckReportV1> examineCheckReports) {
        // Each report goes into at most one group, chosen by its behavior. Reports whose behavior
        // is not FORBID, POSTIL or HINT appear in no grid.
        List<ExamineCheckReportV1> noSubmitList = examineCheckReports.stream()
                .filter(x -> x.getExamineBehaviorEnum() == ExamineBehaviorEnum.FORBID)
                .collect(Collectors.toList());
        List<ExamineCheckReportV1> annotationList = examineCheckReports.stream()
                .filter(x -> x.getExamineBehaviorEnum() == ExamineBehaviorEnum.POSTIL)
                .collect(Collectors.toList());
        List<ExamineCheckReportV1> onlyHintList = examineCheckReports.stream()
                .filter(x -> x.getExamineBehaviorEnum() == ExamineBehaviorEnum.HINT)
                .collect(Collectors.toList());

        //不允许提交
        if (CollectionUtils.isNotEmpty(noSubmitList)) {
            // Removes duplicates and sorts by copying into a TreeSet keyed on the string
            // "examineNumber:resultIndex". The first report for each key is kept, and later ones
            // are dropped. The order is by string, so "E10:1" sorts before "E2:1". Two reports
            // with the same number but different result indexes both survive, which gives two rows
            // with the same number and name. The set is then copied back into a list so the rows
            // can be read by index.
            noSubmitList = noSubmitList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getExamineNumber() + ":" + o.getExamineCheckResultEnum().getIndex()))), ArrayList::new));
            // Creates all rows of the forbidden grid in one batch. The loop then fills row indexes
            // 0 to size-1 in the list's order, which matches the newly created rows of a freshly
            // created entry.
            getModel().batchCreateNewEntryRow("entryentity", noSubmitList.size());
            for (int i = 0; i < noSubmitList.size(); ++i) {
                ExamineCheckReportV1 examineCheckReportV1 = noSubmitList.get(i);
                // The forbidden grid uses the fields "number" and "name". The other grids use
                // "number1"/"name1" and "number2"/"name2", and entryRowClick reads the same keys.
                getModel().setValue("number", examineCheckReportV1.getExamineNumber(), i);
                getModel().setValue("name", examineCheckReportV1.getExamineName(), i);
            }
        } else {
            //不允许提交的校验结果为空则隐藏
            getView().setVisible(false, new String[]{FLEXPANELAP11});
        }

        //点批注
        if (CollectionUtils.isNotEmpty(annotationList)) {
            // Uses the same number-and-result-index deduplication and ordering as the forbidden
            // group, applied to reports that allow submission after an annotation.
            annotationList = annotationList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getExamineNumber() + ":" + o.getExamineCheckResultEnum().getIndex()))), ArrayList::new));
            getModel().batchCreateNewEntryRow("entryentity1", annotationList.size());
            for (int i = 0; i < annotationList.size(); ++i) {
                ExamineCheckReportV1 examineCheckReportV1 = annotationList.get(i);
                getModel().setValue("number1", examineCheckReportV1.getExamineNumber(), i);
                getModel().setValue("name1", examineCheckReportV1.getExamineName(), i);
            }
        } else {
            //点批注的校验结果为空则隐藏
            getView().setVisible(false, new String[]{FLEXPANELAP111});
        }
        //仅提示
        if (CollectionUtils.isNotEmpty(onlyHintList)) {
            // Uses the same deduplication and ordering again, this time for hint-only reports.
            onlyHintList = onlyHintList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getExamineNumber() + ":" + o.getExamineCheckResultEnum().getIndex()))), ArrayList::new));
            getModel().batchCreateNewEntryRow("entryentity11", onlyHintList.size());
            for (int i = 0; i < onlyHintList.size(); ++i) {
                ExamineCheckReportV1 examineCheckReportV1 = onlyHintList.get(i);
                getModel().setValue("number2", examineCheckReportV1.getExamineNumber(), i);
                getModel().setValue("name2", examineCheckReportV1.getExamineName(), i);
            }
        } else {
            //仅提示的校验结果为空则隐藏
            getView().setVisible(false, new String[]{FLEXPANELAP1111});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Nothing extra is registered here, because the row click listeners are attached in
     * initialize.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 事件监听, 响应页面交互
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        e.getEventName();
    }

    /**
     * 响应行选中事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The event's source grid is used to find which entry was clicked. Its entry key decides
        // which number field is read from the clicked row.
        int row = evt.getRow();

        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryname = entryGrid.getEntryKey();
        DynamicObject dataentity = this.getModel().getEntryRowEntity(entryname, row);
        // The number starts empty, so a click from an unlisted entry, or on a row without a
        // number, sends no command.
        String number = "";
        switch (entryname) {
            case ENTRYENTITY:
                number = dataentity.getString("number");
                // A click in one grid refreshes the views of the other two grids from the model.
                getView().updateView(ENTRYENTITY1);
                getView().updateView(ENTRYENTITY11);
                break;
            case ENTRYENTITY1:
                number = dataentity.getString("number1");
                getView().updateView(ENTRYENTITY);
                getView().updateView(ENTRYENTITY11);
                break;
            case ENTRYENTITY11:
                number = dataentity.getString("number2");
                getView().updateView(ENTRYENTITY);
                getView().updateView(ENTRYENTITY1);
                break;
        }

        if (StringUtils.isNotEmpty(number)) {
            // The command carries this page's key, the parent view's entity id and the operation
            // "remarkColor". The clicked examine number is its only argument.
            CommandParam commandParam = new CommandParam("eb_examine_report_sketch", getView().getParentView().getEntityId(), "remarkColor", new Object[]{number});
            this.sendMsg(this.getView(), commandParam);
        }

    }

    /**
     * For "float", "openList", "tabSelect", "closeTab" and "closeTabs", the same operation name is
     * re-sent to the parent entity with no arguments, and then this page closes. The message is
     * sent before closing because the target id comes from this view's parent. "close" only closes
     * the page, and any other operation is ignored.
     */
    public void dealMsg(CommandParam com) {
        switch (com.getOperation()) {
            case "float": //侧边弹出
                // 创建参数对象
                CommandParam commandParam = new CommandParam("eb_examine_report_sketch", getView().getParentView().getEntityId(), "float", new Object[]{});
                sendMsg(getView(), commandParam);
                //关闭自身
                getView().close();
                break;
            case "openList": //打开列表
                CommandParam openListParam = new CommandParam("eb_examine_report_sketch", getView().getParentView().getEntityId(), "openList", new Object[]{});
                sendMsg(getView(), openListParam);
                //关闭自身
                getView().close();
                break;
            case "tabSelect": //选中Tab
                CommandParam tabSelectParam = new CommandParam("eb_examine_report_sketch", getView().getParentView().getEntityId(), "tabSelect", new Object[]{});
                sendMsg(getView(), tabSelectParam);
                //关闭自身
                getView().close();
                break;
            case "closeTab": //关闭Tab
                CommandParam closeTabParam = new CommandParam("eb_examine_report_sketch", getView().getParentView().getEntityId(), "closeTab", new Object[]{});
                sendMsg(getView(), closeTabParam);
                //关闭自身
                getView().close();
                break;
            case "closeTabs": //关闭整个容器
                CommandParam closeTabsParam = new CommandParam("eb_examine_report_sketch", getView().getParentView().getEntityId(), "closeTabs", new Object[]{});
                sendMsg(getView(), closeTabsParam);
                //关闭自身
                getView().close();
                break;
            case "close": //关闭页面
                // Closes the page without notifying the parent, unlike the other operations.
                getView().close();
                break;
        }
    }
}
