/*
 * Validates each data row of the first sheet of the first uploaded workbook and returns either the
 * accepted mappings or all refusals as one text. The valid source and target account codes arrive
 * as JSON lists and the budget periods as a Base64-serialized list, all as custom parameters of
 * the opener; a missing one leaves an empty list, so every row fails that check. Unlike the base
 * class's returnData, the page closes in both cases and the parent tells a String from a list.
 */
package kd.epm.eb.formplugin.dataUpload.importandexport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.dataUpload.EbDataUploadEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * The import page of a data upload scheme's account mapping: reads the workbook the scheme exports (title, tip, header,
 * then source account, target account, status, start and end period a row, each code with its name beside it), checks
 * the codes against the accounts of the scheme's business models and the budget periods its opener passes, and hands
 * the rows (or the refusal) back to the scheme page.
 */
public class DataUploadAccountImportPlugin extends BaseImportPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The base class is built with importOnOk false, so the OK button and the attachment panel
        // are wired here.
        this.addClickListeners(BTN_OK);
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            this.importData();
        }
    }

    private void importData() {
        // Only the first sheet of the first uploaded file is read; getXSSFWorkbooks throws when
        // nothing readable was uploaded.
        XSSFSheet sheet = getXSSFWorkbooks().get(0).getSheetAt(0);
        List<String> sourceAccount = this.getJsonList("sourceAccount");
        List<String> targetAccount = this.getJsonList("targetAccount");
        String periodCache = this.getView().getFormShowParameter().getCustomParam("BudgetPeriodCache");
        List<String> periods = StringUtils.isEmpty(periodCache) ? new ArrayList<>(0) : (List<String>) SerializationUtils.deSerializeFromBase64(periodCache);
        // Status cells are compared with these localised labels, so the file must carry the labels
        // in the same language the page uses.
        String enable = ResManager.loadKDString("启用", "EbDataUploadSchemeEditPlugin_3", "epm-eb-formplugin");
        String delete = ResManager.loadKDString("删除", "EbDataUploadSchemeEditPlugin_6", "epm-eb-formplugin");
        DataFormatter formatter = new DataFormatter();
        List<String> errors = new ArrayList<>(16);
        List<EbDataUploadEntity> accountList = new ArrayList<>(16);
        // Index 3 is the fourth sheet row, the first after title, tip and header; getLastRowNum is
        // the last index itself, hence <=.
        for (int i = 3; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            // Columns 0, 2, 4, 5 and 7 hold source code, target code, status, start period and end
            // period; the other four are read but never checked.
            String[] values = new String[9];
            for (int c = 0; c < values.length; c++) {
                // DataFormatter returns the text as Excel shows it, so a numeric code such as 1001
                // stays "1001" rather than 1001.0; an absent cell becomes an empty string.
                values[c] = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
            }
            // A row blank in all nine columns is skipped without an error.
            if (StringUtils.isAllBlank(values)) {
                continue;
            }
            List<String> rowErrors = new ArrayList<>(4);
            if (!sourceAccount.contains(values[0])) {
                rowErrors.add(ResManager.loadResFormat("源科目编码“%1”不存在", "DataUploadAccountImportPlugin_1", "epm-eb-formplugin", values[0]));
            }
            if (!targetAccount.contains(values[2])) {
                rowErrors.add(ResManager.loadResFormat("目标科目编码“%1”不存在", "DataUploadAccountImportPlugin_2", "epm-eb-formplugin", values[2]));
            }
            if (!enable.equals(values[4]) && !delete.equals(values[4])) {
                rowErrors.add(ResManager.loadResFormat("状态应为“%1”或“%2”", "DataUploadAccountImportPlugin_3", "epm-eb-formplugin", enable, delete));
            }
            // The start period must be a known code; the end period may be empty, but when filled
            // it must also be known.
            if (!periods.contains(values[5]) || StringUtils.isNotEmpty(values[7]) && !periods.contains(values[7])) {
                rowErrors.add(ResManager.loadKDString("期间编码不存在", "DataUploadAccountImportPlugin_4", "epm-eb-formplugin"));
            }
            if (!rowErrors.isEmpty()) {
                // All problems of one row go into one message with the Excel row number i + 1, so
                // the first data row, i = 3, is reported as row 4.
                errors.add(ResManager.loadResFormat("第%1行：%2。", "DataUploadAccountImportPlugin_5", "epm-eb-formplugin", i + 1, String.join("，", rowErrors)));
                continue;
            }
            EbDataUploadEntity entity = new EbDataUploadEntity();
            entity.setSrcdimNumber(values[0]);
            entity.setTrgdimNumber(values[2]);
            entity.setAccountStatus(values[4]);
            entity.setStartDate(values[5]);
            entity.setEndDate(values[7]);
            accountList.add(entity);
        }
        // A file with a refused row imports none of its rows: the scheme page shows why.
        this.getView().returnDataToParent(errors.isEmpty() ? accountList : String.join("\n", errors));
        this.getView().close();
    }

    private List<String> getJsonList(String key) {
        String json = this.getView().getFormShowParameter().getCustomParam(key);
        // A missing parameter yields an empty list, which makes every lookup against it fail.
        return StringUtils.isEmpty(json) ? new ArrayList<>(0) : SerializationUtils.fromJsonStringToList(json, String.class);
    }
}
