/*
 * Drives an Excel import page. Uploads add their file URLs to a JSON list in the page cache, and
 * removals take them out. The OK button turns each URL back into a stream from the temp file cache
 * and hands it to the subclass's importFileData, one file at a time. Before that loop a fresh
 * error workbook and its red and bold styles are created, so each OK starts with no errors.
 * Subclasses report bad rows through recordErrorInfo, which lazily builds one error sheet per
 * import sheet with a header and copied title rows, and then call downLoadFailFile to push the
 * workbook to the browser.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the Excel import pages opened on the shared import form (epm_import): the uploaded
 * files are kept in the page cache, OK reads each file through importFileData, and rows that fail
 * are copied into an error workbook ("错误详情", "错误行" and the original cells) that is offered
 * for download.
 */
public abstract class BgApplyBillImportBasePlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(BgApplyBillImportBasePlugin.class);

    /**
     * Page cache key holding the uploaded file URLs as a JSON list of strings; upload, afterRemove
     * and getImportStreams all read or rewrite it.
     */
    private static final String FILE_URL = "file_url";

    private static final String BTN_OK = "btnok";

    private static final String BTN_DOWNLOAD = "btndownload";

    /**
     * Radio group that chooses the import mode; it is hidden unless showAddBtn returns true, and
     * isAddAndUpdate reads it.
     */
    private static final String IMPORT_TYPE = "radiogroupfield";

    /**
     * 错误数据：每个出错的导入 sheet 对应一个同名的 sheet.
     */
    protected XSSFWorkbook errorBook;

    /**
     * Red-font style for the error message cells; it belongs to errorBook, so it is rebuilt
     * whenever errorBook is replaced.
     */
    private CellStyle errorCellStyle;

    /**
     * Bold style for the header cells and the copied title rows of the error sheets.
     */
    private CellStyle titleCellStyle;

    /**
     * Turns a cell into the text Excel would display for it, so numbers and dates come back as
     * their formatted strings.
     */
    private final DataFormatter dataFormatter = new DataFormatter();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_DOWNLOAD);
        AttachmentPanel attachment = this.getControl("attachmentpanelap");
        // The upload panel may be absent from the form, so the listener is attached only when the
        // control exists.
        if (attachment != null) {
            attachment.addUploadListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The import mode choice is shown only to subclasses that override showAddBtn, because the
        // base returns false.
        this.getView().setVisible(showAddBtn(), IMPORT_TYPE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_DOWNLOAD.equals(key)) {
            downLoadTemplate();
        } else if (BTN_OK.equals(key)) {
            // Streams are resolved at click time from the cached URLs, so files removed before OK
            // are not read.
            List<InputStream> inputStreams = getImportStreams();
            if (inputStreams.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传文件。", "BgApplyBillImportBasePlugin_0", "epm-eb-formplugin"));
                return;
            }
            // A new workbook per OK discards errors from a previous run; the styles must be
            // created after it because POI styles and fonts belong to a single workbook.
            errorBook = new XSSFWorkbook();
            initErrorBookStyle();
            initCellStyle();
            // Files are imported in the order they were uploaded; an exception from one file ends
            // the loop for the remaining files.
            for (InputStream inputStream : inputStreams) {
                importFileData(inputStream);
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Each reported URL is either a map with a url entry or a plain value turned into a
        // string; duplicates are kept, and the whole list is written back to the cache.
        List<String> urls = getUploadUrls();
        for (Object url : evt.getUrls()) {
            urls.add(url instanceof Map ? (String) ((Map<?, ?>) url).get("url") : String.valueOf(url));
        }
        this.getPageCache().put(FILE_URL, SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // List.remove drops only the first equal URL, so a file uploaded twice needs two removals.
        List<String> urls = getUploadUrls();
        for (Object url : evt.getUrls()) {
            urls.remove(url instanceof Map ? (String) ((Map<?, ?>) url).get("url") : String.valueOf(url));
        }
        this.getPageCache().put(FILE_URL, SerializationUtils.toJsonString(urls));
    }

    private List<String> getUploadUrls() {
        String fileUrl = this.getPageCache().get(FILE_URL);
        // Without a cached list a new mutable list is returned, so callers can add to it directly.
        if (StringUtils.isEmpty(fileUrl)) {
            return new ArrayList<>(4);
        }
        return new ArrayList<>(SerializationUtils.fromJsonStringToList(fileUrl, String.class));
    }

    private List<InputStream> getImportStreams() {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<InputStream> inputStreams = new ArrayList<>(4);
        for (String url : getUploadUrls()) {
            try {
                Map<String, String> params = new HashMap<>(4);
                // The temp file key travels in the URL query: configKey and id are split out of
                // it, values are taken as they appear, and a parameter without a value reads as an
                // empty string.
                String query = new URL(url).getQuery();
                if (query != null) {
                    for (String param : query.split("&")) {
                        String[] pair = param.split("=", 2);
                        params.put(pair[0], pair.length > 1 ? pair[1] : "");
                    }
                }
                TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
                // A file that is no longer in the temp cache gives null and is skipped silently.
                if (content != null) {
                    inputStreams.add(content.getInputStream());
                }
            } catch (MalformedURLException e) {
                log.error(e);
            }
        }
        return inputStreams;
    }

    /**
     * 下载导入模板.
     */
    protected abstract void downLoadTemplate();

    /**
     * 导入一个文件.
     */
    protected abstract void importFileData(InputStream inputStream);

    /**
     * 是否显示导入方式（追加）的选项.
     */
    protected boolean showAddBtn() {
        return false;
    }

    /**
     * 标题行的起止行号（从 0 开始），出错时复制到错误文件.
     */
    protected Pair<Integer, Integer> getTitleRow() {
        // By default only row 0 is a title row, and it is copied once into each error sheet.
        return new Pair<>(0, 0);
    }

    @Override
    public Long getModelId() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        // A missing model parameter gives 0L rather than null.
        return modelId == null ? 0L : IDUtils.toLong(modelId);
    }

    /**
     * 编制任务分派的维度组（打开导入页面时传入）.
     */
    public SchemeAssignDimGroup getReportSchemeAssignGroup() {
        String group = (String) this.getView().getFormShowParameter().getCustomParam("schemeAssignDimGroup");
        // If no group was passed when the page was opened, this returns null; otherwise the value
        // is deserialized from Base64.
        if (StringUtils.isEmpty(group)) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(group);
    }

    public XSSFWorkbook getWorkBook(InputStream inputStream) {
        try {
            return new XSSFWorkbook(inputStream);
        } catch (IOException | RuntimeException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "BgApplyBillImportBasePlugin_1", "epm-eb-formplugin"));
        }
    }

    public void initErrorBookStyle() {
        errorCellStyle = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        errorCellStyle.setFont(font);
    }

    public void initCellStyle() {
        titleCellStyle = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        font.setBold(true);
        titleCellStyle.setFont(font);
    }

    public boolean isRowEmpty(XSSFRow row) {
        if (row == null) {
            return true;
        }
        // getFirstCellNum is -1 for a row without cells, hence the clamp to 0; getLastCellNum is
        // then also -1 and the loop is skipped, so such a row counts as empty. A row that holds
        // only blanks also counts as empty, because values are trimmed.
        for (int i = Math.max(row.getFirstCellNum(), 0); i < row.getLastCellNum(); i++) {
            if (existValueInRow(row, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单元格的文本值（去掉首尾空白），空单元格为空串.
     */
    public String getCellValue(XSSFCell cell, Integer colIndex) {
        if (cell == null) {
            return "";
        }
        return dataFormatter.formatCellValue(cell).trim();
    }

    public boolean existValueInRow(XSSFRow row, int colIndex) {
        if (row == null) {
            return false;
        }
        XSSFCell cell = row.getCell(colIndex);
        // A cell that exists but formats to blank text counts as having no value.
        return cell != null && StringUtils.isNotEmpty(getCellValue(cell, colIndex));
    }

    /**
     * 错误文件中与导入 sheet 同名的 sheet；第一次使用时写入表头（错误详情、错误行及导入 sheet 的标题行）.
     */
    public XSSFSheet getErrBookSheet(XSSFSheet sheet) {
        XSSFSheet errSheet = errorBook.getSheet(sheet.getSheetName());
        if (errSheet == null) {
            errSheet = errorBook.createSheet(sheet.getSheetName());
            // Row 0 holds the two fixed headers, column 0 for the message and column 1 for the row
            // label, which is why copied cells start at column 2.
            XSSFRow header = errSheet.createRow(0);
            setCell(header, 0, ResManager.loadKDString("错误详情", "BgApplyBillImportBasePlugin_2", "epm-eb-formplugin"), titleCellStyle);
            setCell(header, 1, ResManager.loadKDString("错误行", "BgApplyBillDataImportPlugin_18", "epm-eb-formplugin"), titleCellStyle);
            Pair<Integer, Integer> titleRow = getTitleRow();
            if (titleRow != null) {
                // The sheet already exists at this point, so addTitleRows finds it through
                // getErrBookSheetNoInit and does not call back into this method.
                addTitleRows(sheet, titleRow.p1, titleRow.p2);
            }
        }
        return errSheet;
    }

    /**
     * 把导入 sheet 的标题行（含起止行）复制到错误文件.
     */
    public void addTitleRows(XSSFSheet sheet, int startTitleNum, int endTitleNum) {
        XSSFSheet errSheet = getErrBookSheetNoInit(sheet);
        // Start and end are inclusive, and each title row goes after the current last row. With
        // the default (0, 0), a fresh sheet gets its title at row 1, below the header at row 0.
        for (int i = startTitleNum; i <= endTitleNum; i++) {
            XSSFRow errRow = errSheet.createRow(errSheet.getLastRowNum() + 1);
            setCell(errRow, 1, ResManager.loadKDString("错误行", "BgApplyBillDataImportPlugin_18", "epm-eb-formplugin"), titleCellStyle);
            // A title row missing from the import sheet still yields an error row that holds only
            // the label.
            copyCells(sheet.getRow(i), errRow, titleCellStyle);
        }
    }

    private XSSFSheet getErrBookSheetNoInit(XSSFSheet sheet) {
        XSSFSheet errSheet = errorBook.getSheet(sheet.getSheetName());
        return errSheet == null ? getErrBookSheet(sheet) : errSheet;
    }

    /**
     * 记录出错的一行：错误详情、行号（如 [5]）及该行的数据.
     */
    public void recordErrorInfo(XSSFSheet sheet, XSSFRow row, String errMsg) {
        XSSFSheet errSheet = getErrBookSheet(sheet);
        // Error rows are appended after the last row, so they follow the header and title rows in
        // the order they were reported.
        XSSFRow errRow = errSheet.createRow(errSheet.getLastRowNum() + 1);
        setCell(errRow, 0, errMsg, errorCellStyle);
        // For a null row only the message is recorded, with no row label or cells.
        if (row != null) {
            // Row numbers are shown one-based: zero-based row 4 of the import sheet is labelled
            // [5].
            setCell(errRow, 1, "[" + (row.getRowNum() + 1) + "]", null);
            copyCells(row, errRow, null);
        }
    }

    /**
     * 记录出错的一段行（如标题行）：allRows 为 true 时每行都写错误详情，否则只写第一行.
     */
    public void recordErrorInfo(XSSFSheet sheet, Integer startRow, int endRow, String errMsg, boolean allRows) {
        // A null start means row 0, and both ends are inclusive.
        int start = startRow == null ? 0 : startRow;
        for (int i = start; i <= endRow; i++) {
            XSSFRow row = sheet.getRow(i);
            // Rows absent from the sheet are skipped; if the start row itself is absent and
            // allRows is false, no row gets the message.
            if (row == null) {
                continue;
            }
            // Example: rows 2 to 4 with allRows false give the message on row 2 and empty messages
            // on rows 3 and 4.
            recordErrorInfo(sheet, row, allRows || i == start ? errMsg : "");
        }
    }

    private void copyCells(XSSFRow from, XSSFRow to, CellStyle style) {
        if (from == null) {
            return;
        }
        for (int i = Math.max(from.getFirstCellNum(), 0); i < from.getLastCellNum(); i++) {
            XSSFCell cell = from.getCell(i);
            if (cell != null) {
                // Columns shift by two: source column 0 lands in column 2, after the message and
                // the row label.
                setCell(to, i + 2, getCellValue(cell, i), style);
            }
        }
    }

    private void setCell(XSSFRow row, int colIndex, String value, CellStyle style) {
        XSSFCell cell = row.createCell(colIndex);
        cell.setCellValue(value);
        // A null style keeps the default look, as used for data cells.
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /**
     * 下载错误文件.
     */
    public void downLoadFailFile(String errFileName, boolean showTip) {
        try {
            // POIUtils.writeFile turns the workbook into a download URL; an empty result sends
            // nothing to the client.
            String url = POIUtils.writeFile(errorBook, errFileName);
            if (StringUtils.isNotEmpty(url)) {
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        } catch (IOException e) {
            log.error(e);
            // A write failure surfaces as a business exception, so the tip below is not shown.
            throw new KDBizException(ResManager.loadKDString("生成错误文件失败。", "BgApplyBillImportBasePlugin_3", "epm-eb-formplugin"));
        }
        if (showTip) {
            this.getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "DimMemImportBasePlugin_1", "epm-eb-formplugin"));
        }
    }

    /**
     * 导入方式为追加并更新.
     */
    public boolean isAddAndUpdate() {
        // Compares the enum's index with the radio group's current value; any other choice, or no
        // choice, gives false.
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue(IMPORT_TYPE));
    }
}
