/*
 * Exports how one task is handed out as an Excel workbook and sends it to the client as a
 * download. loadData first loads the dispatch rows of the task from eb_taskdispatchsave; when that
 * gives none, it loads from eb_taskorg with the same fields and filter. With no rows at all it
 * shows a tip and stops. Each row becomes one sheet line: the organisation number and name, plus
 * comma-joined numbers and names of its executors and supervisors. The written file is registered
 * as a temporary file before the download action is sent.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 任务下达的引出：把一个任务的下达信息（下达组织、执行人、督办人）写成 Excel 并下载。
 * 下达信息表（eb_taskdispatchsave）没有数据时取任务分解的下达组织（eb_taskorg）。
 */
public class TaskDispatchExportPlugin {

    /**
     * Task whose dispatch rows are exported; fixed at construction, so each instance serves
     * exactly one task.
     */
    private final long taskId;

    private final IFormView view;

    /**
     * Private, so instances come only from getInstance.
     */
    private TaskDispatchExportPlugin(long taskId, IFormView view) {
        this.taskId = taskId;
        this.view = view;
    }

    /**
     * Returns a new instance on every call; no instance is shared between views.
     */
    public static TaskDispatchExportPlugin getInstance(long currentTaskId, IFormView view) {
        return new TaskDispatchExportPlugin(currentTaskId, view);
    }

    /**
     * 查询下达信息并引出
     */
    public void loadData() {
        DynamicObject[] rows = queryDispatchRows();
        // Both entities gave nothing, so no workbook is built and no file is written.
        if (rows == null || rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("无可引出数据。", "BgTaskDecomposePlugin_31", "epm-eb-formplugin"));
            return;
        }
        // Try-with-resources closes the workbook after the file is written, and also when writing
        // throws.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("任务下达", "TaskDispatchExportPlugin_0", "epm-eb-formplugin"));
            // Row 0 holds the six column titles, so data rows start at index 1.
            Row head = sheet.createRow(0);
            String[] titles = {
                    ResManager.loadKDString("组织编码", "TaskDispatchExportPlugin_1", "epm-eb-formplugin"),
                    ResManager.loadKDString("组织名称", "TaskDispatchExportPlugin_2", "epm-eb-formplugin"),
                    ResManager.loadKDString("执行人工号", "TaskDispatchExportPlugin_3", "epm-eb-formplugin"),
                    ResManager.loadKDString("执行人名称", "TaskDispatchExportPlugin_4", "epm-eb-formplugin"),
                    ResManager.loadKDString("督办人工号", "TaskDispatchExportPlugin_5", "epm-eb-formplugin"),
                    ResManager.loadKDString("督办人名称", "TaskDispatchExportPlugin_6", "epm-eb-formplugin")};
            for (int i = 0; i < titles.length; i++) {
                head.createCell(i).setCellValue(titles[i]);
            }
            int rowIndex = 1;
            for (DynamicObject dispatch : rows) {
                DynamicObject org = dispatch.getDynamicObject("distorg");
                // collectUsers fills numbers and names in step, so position i in both lists is the
                // same user.
                List<String> executorNumbers = new ArrayList<>(4);
                List<String> executorNames = new ArrayList<>(4);
                collectUsers(dispatch.getDynamicObjectCollection("executors"), executorNumbers, executorNames);
                List<String> supervisorNumbers = new ArrayList<>(4);
                List<String> supervisorNames = new ArrayList<>(4);
                DynamicObjectCollection entries = dispatch.getDynamicObjectCollection("entryentity");
                // A row without supervisor entries leaves both supervisor columns empty; entries
                // whose supervisor is null are skipped.
                if (entries != null) {
                    for (DynamicObject entry : entries) {
                        DynamicObject supervisor = entry.getDynamicObject("supervisor");
                        if (supervisor != null) {
                            supervisorNumbers.add(supervisor.getString("number"));
                            supervisorNames.add(supervisor.getString("name"));
                        }
                    }
                }
                Row row = sheet.createRow(rowIndex++);
                // A row with no organisation gets empty strings instead of failing on null.
                row.createCell(0).setCellValue(org == null ? "" : org.getString("number"));
                row.createCell(1).setCellValue(org == null ? "" : org.getString("name"));
                // Several users share one cell, joined by commas: executors 001 and 002 give
                // "001,002", and an empty list gives an empty cell.
                row.createCell(2).setCellValue(String.join(",", executorNumbers));
                row.createCell(3).setCellValue(String.join(",", executorNames));
                row.createCell(4).setCellValue(String.join(",", supervisorNumbers));
                row.createCell(5).setCellValue(String.join(",", supervisorNames));
            }
            // The %1 placeholder receives the .xlsx extension.
            String fileName = ResManager.loadResFormat("任务下达引出%1", "TaskDispatchExportPlugin_7", "epm-eb-formplugin", ".xlsx");
            String url = ImportAndExportUtil.writeFile(workbook, fileName);
            // Registers the written file as a temporary file for eb_executetask under the BGM
            // application before the client is told to fetch it.
            ImportAndExportUtil.addTempFileCheck(url, "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            // Write failures surface as a business exception carrying only the IO message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Appends the number and name of each user's fbasedataid together. A null collection adds
     * nothing, and users without base data are skipped, so both lists grow by the same count.
     */
    private void collectUsers(DynamicObjectCollection users, List<String> numbers, List<String> names) {
        if (users == null) {
            return;
        }
        for (DynamicObject user : users) {
            DynamicObject baseData = user.getDynamicObject("fbasedataid");
            if (baseData != null) {
                numbers.add(baseData.getString("number"));
                names.add(baseData.getString("name"));
            }
        }
    }

    /**
     * Loads from eb_taskdispatchsave ordered by sourcetype and then organisation number, both
     * descending. Only when that load is null or empty does it fall back to eb_taskorg, with no
     * order given. The same select list and taskid filter are used for both entities.
     */
    private DynamicObject[] queryDispatchRows() {
        String selects = "id,task,distorg,distorg.number,distorg.name,executors,entryentity.supervisor,taskstatus,taskid";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObject[] rows = BusinessDataServiceHelper.load("eb_taskdispatchsave", selects, filter.toArray(),
                "sourcetype desc, distorg.number desc");
        if (rows == null || rows.length == 0) {
            rows = BusinessDataServiceHelper.load("eb_taskorg", selects, filter.toArray());
        }
        return rows;
    }
}
